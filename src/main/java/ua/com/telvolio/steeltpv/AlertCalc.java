/*
 * Shows a change calculator: the amount due is displayed and prefilled as cash, and a TextWatcher
 * parses each edit into mAmount and shows mAmount minus total as change. Both dialog buttons route
 * to onClick, which hands the last parsed amount to the optional listener only for button1, then
 * dismisses, so showDialog must run first.
 */
package ua.com.telvolio.steeltpv;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class AlertCalc implements View.OnClickListener 
{

	private Context context;
	private AlertDialog.Builder builder;
	private AlertDialog dialog = null;
	private double total;
	private double mAmount;
	
	
	/**
	 * listener may be null; confirming then just closes the dialog.
	 */
	public AlertCalc(Context argContext, double summa, OnClickListener listener)
	{	
		context = argContext;
		total = summa;
		mOnClickListener = listener;
	}
	
	public AlertCalc(Context argContext, double summa)
	{
		this(argContext, summa, null);
	}

	public void showDialog(){	
		builder = new AlertDialog.Builder(context);
		View view = View.inflate(context, R.layout.dialog_calc,  null);
		builder.setView(view);
		
		final EditText inputCashCalc = (EditText) view.findViewById(R.id.etAmount);
		final TextView tvTotal = (TextView) view.findViewById(R.id.tvTotal);
		final TextView tvChange = (TextView) view.findViewById(R.id.tvChange);
		
		tvTotal.setText(String.format("%.2f", total));

		
		inputCashCalc.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				if (editable.length() == 0){
					tvChange.setText("");
					return;
				}
				mAmount = 0;
				try
				{
					// A dot decimal parses here; on failure a comma is swapped for a dot, so
					// "12,50" gives 12.5, and if both fail mAmount stays 0 and the change shows
					// minus total.
					mAmount = Double.parseDouble(inputCashCalc.getText().toString());
				}catch (Exception e1){
					try
					{
						mAmount = Double.parseDouble(inputCashCalc.getText().toString().replace(",", "."));
					}catch (Exception e) {
						e.printStackTrace();
					}
				}

				String change = String.format("%.2f", mAmount - total);
				tvChange.setText(change);
			}	
			});
		// %.2f follows the default locale and may write a comma; this setText also fires
		// afterTextChanged, so mAmount starts equal to total and the change reads 0.00.
		inputCashCalc.setText(String.format("%.2f", total));
		
		Button btYes = ((Button) view.findViewById(android.R.id.button1));
		Button btNo = ((Button) view.findViewById(android.R.id.button2));
		
		btYes.setOnClickListener(this);
		btNo.setOnClickListener(this);
		
		dialog =  builder.create();
		
		dialog.show();
    }



    public void onClick(View v) {
		int viewId = v.getId();
		// button1 and button2 are the platform ids reused inside the inflated dialog layout.
		if ( viewId == android.R.id.button1){
            if (mOnClickListener != null){
                mOnClickListener.onClick(mAmount );
            }
        }
        dialog.dismiss();
	}

	public interface OnClickListener {
		public void onClick(double amount);
	}

    private OnClickListener mOnClickListener;
	
}
