/*
 * Asks for one line of text in a styled dialog and passes it to callbacks. showDialog calls
 * prepareDialog to inflate a fresh field seeded with the text from setText and the hint, builds OK
 * and Cancel buttons, shows the dialog, then recolors its title, divider and buttons. OK sends the
 * field's current text to OnOk and Cancel calls OnCancel; either may be null, and setText only
 * takes effect if called before showDialog.
 */
package ua.com.telvolio.steeltpv;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AlertInputText implements View.OnClickListener {
	
	private Context context;
	private AlertDialog.Builder builder;
	private AlertDialog textDialog = null;
	private String text = "";
	private View dialogContents;
	private OnOk onOk;
	private OnCancel onCancel;
	private EditText etText;
    private String title;
    private String hint;
	
	
	
	interface OnOk 
	{
		abstract void OnOk(Context context, String value);
	}
	
	interface OnCancel 
	{
		abstract void OnCancel(Context context);
	}
	
	
	public AlertInputText(Context context, String argTitle, String argHint, OnOk argOk , OnCancel argCancel)
	{	
		this.context = context;
		this.onOk = argOk;
		this.onCancel = argCancel;
		this.title = argTitle;
		this.hint = argHint;
	}			
	
	
	public void setText(String text) {
		this.text = text;
    }
	
	public void showDialog() {
		
		prepareDialog();
		
		builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setView(dialogContents);
		builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The text is read after cancel, which works because etText stays
						// referenced by this object.
						dialog.cancel();
                        if (onOk != null) {
                            onOk.OnOk(context, etText.getText().toString());
                        }
					}
				});
		
		builder.setNegativeButton(R.string.button_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
                        if (onCancel != null) {
                            onCancel.OnCancel(context);
                        }
					}
				});
		textDialog = builder.create();
		textDialog.show();
		
		// getIdentifier returns 0 for an unknown name, so the divider lookup may give null and is
		// checked before use.
		int titleDividerId = context.getResources().getIdentifier("android:id/titleDivider", null, null);
		int titleTextId = context.getResources().getIdentifier("android:id/alertTitle", null, null);
		
		View titleDivider = textDialog.findViewById(titleDividerId);
		if (titleDivider != null)
		    titleDivider.setBackgroundColor(context.getResources().getColor(R.color.colorBlue2));
		
		TextView title = (TextView) textDialog.findViewById(titleTextId);
	    title.setTextColor(context.getResources().getColor(R.color.colorBlue2));
	    
	    // getButton returns the buttons only once the dialog is shown, so all styling has to
	    // follow show().
	    Button b = textDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
	    b.setBackgroundResource(R.drawable.btn_grey);
        b.setTextColor(Color.WHITE);
	    // Margins are written into the existing LayoutParams, which must be LinearLayout ones;
	    // negative gets 15 left and 5 right, positive the mirror, giving 15 on the outer edges and
	    // 5 on each inner side.
	    LinearLayout.LayoutParams params =  (LinearLayout.LayoutParams) b.getLayoutParams();
	    params.leftMargin = 15;
	    params.rightMargin = 5;
	    params.bottomMargin = 10;
	       
	    b = textDialog.getButton(AlertDialog.BUTTON_POSITIVE);
	    b.setBackgroundResource(R.drawable.btn_yellow);
	    b.setTextColor(Color.WHITE);
	    params = (LinearLayout.LayoutParams) b.getLayoutParams();
	    params.leftMargin = 5;
	    params.rightMargin = 15;
	    params.bottomMargin = 10;
	    
	    try 
	    {
	    	// The button bar's top margin is set through the parent; a failed cast is printed and
	    	// the dialog keeps its default spacing.
	    	LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) ((LinearLayout) b.getParent()).getLayoutParams(); 
		    params2.topMargin = 10;
	    }
	    catch (Exception e) 
	    {
			e.printStackTrace();
		}
	}
	
	public void onClick(View v) {
	
	}

	/**
	 * Inflating anew on each call means every showing starts from the text given to setText, not
	 * from earlier typing.
	 */
	private void prepareDialog() {
		dialogContents = View.inflate(context, R.layout.dialog_input_text, null);
		etText = (EditText) dialogContents.findViewById(R.id.etText);
		etText.setText(text);
		etText.setHint(hint);
    }	
}
