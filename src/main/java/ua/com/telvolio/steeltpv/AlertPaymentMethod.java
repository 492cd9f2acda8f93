/*
 * Lets the user pick an account for a given order from a spinner filled by a database cursor. The
 * choice is reported through OnSelect, and the negative button reports through OnCancel.
 * showDialog first inflates the layout and binds the adapter via prepareDialog, then builds and
 * shows the dialog. It restyles the title and buttons afterwards, because those views only exist
 * once the dialog is shown. The cursor is released when the dialog is dismissed.
 */
package ua.com.telvolio.steeltpv;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

public class AlertPaymentMethod implements View.OnClickListener {

    /**
     * Receives the order id given to the constructor and the spinner's selected item id, which for
     * a cursor adapter is the row's _id value.
     */
    interface OnSelect {
        void OnSelect(Context context, int orderId, long paymentMethodId);
    }

    /**
     * Fired only from the negative button; closing the dialog any other way does not call it.
     */
    interface OnCancel {
        void OnCancel();
    }

	private Context context;
	private AlertDialog.Builder builder;
    private AlertDialog paymentMethodDialog = null;
	private View dialogContents;

	private Spinner spPaymentMethod;
	private SimpleCursorAdapter scaPaymentMethod;

    private OnSelect onSelect;
	private OnCancel onCancel;

	private int orderId;

	private DB db;
	private Setting setting;


	public AlertPaymentMethod(Context context, int orderId, OnSelect onSelect, OnCancel onCancel) {
        this.context = context;
        this.onSelect = onSelect;
        this.onCancel = onCancel;
        this.orderId = orderId;
        db = DB.getInstance(context);
        setting = new Setting(context);
	}

    public void showDialog() {
        prepareDialog();

        builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.placeholder_password);
        builder.setView(dialogContents);
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The dialog is closed before the callback, but the spinner keeps its selection,
                // so the id read next is still the chosen one.
                dialog.cancel();
                if (onSelect != null) onSelect.OnSelect(context, orderId, spPaymentMethod.getSelectedItemId());
            }
        });
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                if (onCancel != null) onCancel.OnCancel();
            }
        });

        paymentMethodDialog = builder.create();
        // The accounts' cursor is closed with the dialog, however it is closed.
        paymentMethodDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                scaPaymentMethod.changeCursor(null);
            }
        });
        paymentMethodDialog.show();

        // Framework view ids are resolved by name at run time. If the theme has no divider,
        // findViewById returns null and the divider step is skipped.
        int titleDividerId = context.getResources().getIdentifier("android:id/titleDivider", null, null);
        int alertTitleId = context.getResources().getIdentifier("android:id/alertTitle", null, null);

        View titleDivider = paymentMethodDialog.findViewById(titleDividerId);
        if (titleDivider != null) titleDivider.setBackgroundColor(context.getResources().getColor(R.color.colorBlue2));

        TextView alertTitle = (TextView) paymentMethodDialog.findViewById(alertTitleId);
        alertTitle.setTextColor(context.getResources().getColor(R.color.colorBlue2));

        // Button NegativeButton
        Button btn = paymentMethodDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        btn.setBackgroundResource(R.drawable.btn_grey);
        btn.setTextColor(Color.WHITE);
        // The buttons are children of a LinearLayout, so their params are that class. Margins set
        // here are raw pixels, not dp.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) btn.getLayoutParams();
        params.leftMargin = 15;
        params.rightMargin = 5;
        params.bottomMargin = 10;
        // Button PositiveButton
        btn = paymentMethodDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        btn.setBackgroundResource(R.drawable.btn_yellow);
        btn.setTextColor(Color.WHITE);
        params = (LinearLayout.LayoutParams) btn.getLayoutParams();
        params.leftMargin = 5;
        params.rightMargin = 15;
        params.bottomMargin = 10;
        // Casting the button's parent to a LinearLayout can throw on another button bar layout;
        // the catch then loses only this top margin.
        try {
            params = (LinearLayout.LayoutParams) ((LinearLayout) btn.getParent()).getLayoutParams();
            params.topMargin = 10;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {

    }

    private void prepareDialog() {
        dialogContents = View.inflate(context, R.layout.dialog_payment_method, null);
        spPaymentMethod = (Spinner) dialogContents.findViewById(R.id.spPaymentMethod);

        // Starts with no cursor and shows the account_name column in the standard text1 view of
        // each row.
        scaPaymentMethod = new SimpleCursorAdapter(context,
                android.R.layout.simple_spinner_item, null, new String[]{"account_name"}, new int[]{android.R.id.text1}, 0);
        scaPaymentMethod.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
        // swapCursor does not close the previous cursor, which is null here. The dismiss
        // listener's changeCursor(null) later closes this one.
        scaPaymentMethod.swapCursor(db.getAccounts());

        spPaymentMethod.setAdapter(scaPaymentMethod);
    }

}
