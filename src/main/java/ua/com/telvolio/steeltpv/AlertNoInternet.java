/*
 * Shows a modal dialog built from a freshly inflated layout on each showDialog call and tracks
 * whether it is on screen. Pressing the accept button closes the dialog and then passes the click
 * to an optional listener. mIsVisible is set when the dialog is shown and cleared both by
 * hideDialog and by a dismiss listener.
 */
package ua.com.telvolio.steeltpv;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

public class AlertNoInternet {

	private Context context;
	private AlertDialog.Builder builder;
	private AlertDialog noInternetDialog = null;
	private View dialogContents;
	private boolean mIsVisible = false;
	private View.OnClickListener mOnOkClickListener = null;

	public AlertNoInternet(Context context) {
		this.context = context;
	}

	public boolean isVisible() {
	    return mIsVisible;
	}

    /**
     * Call only after showDialog, because noInternetDialog stays null until then.
     */
    public void hideDialog() {
        noInternetDialog.dismiss();
        mIsVisible = false;
    }

    public void setOnOkClickListener(View.OnClickListener listener) {
        mOnOkClickListener = listener;
    }

    public void showDialog() {
        prepareDialog();
        builder = new AlertDialog.Builder(context);
        builder.setView(dialogContents);
        noInternetDialog = builder.create();
        noInternetDialog.show();
        mIsVisible = true;
        // Catches every way the dialog closes, including the cancel from the accept button, so
        // isVisible turns false even without hideDialog.
        noInternetDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mIsVisible = false;
            }
        });
        // Looked up in the layout inflated by this call, so the listener is attached to the view
        // actually shown.
        Button btnAccept = (Button) dialogContents.findViewById(R.id.btnAccept);
        btnAccept.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is cancelled before the listener runs, so the listener sees it
                // already closed and isVisible already false.
                noInternetDialog.cancel();
                if (null != mOnOkClickListener)
                    mOnOkClickListener.onClick(v);
            }
        });
    }

	private void prepareDialog() {
		dialogContents = View.inflate(context, R.layout.dialog_no_internet, null);
	}

}
