/*
 * Asks to annul an order, collecting a reason from a spinner backed by a database cursor, plus a
 * free-text comment and a ticket. Each delete press passes those values to the caller's
 * CheckSuccess. On true the dialog closes and OnYes fires; otherwise it stays open, and either
 * OnNo runs or a toast asks for a reason. The title adds the order's ticket read from the
 * database. The reasons cursor is released on dismiss, whichever button closed the dialog.
 */
package ua.com.telvolio.steeltpv;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

public class AlertRemoveOrder implements View.OnClickListener {

    interface OnYes {
        public void OnYes(Context context, int orderId, long selectedItemId, String comment, String ticket);
    }

    /**
     * Called on every delete press without a null check, so the constructor must get a non-null
     * one. Its result alone decides whether the dialog closes.
     */
    interface CheckSuccess {
        public boolean CheckSuccess(Context context, int orderId, long selectedItemId, String comment, String ticket);
    }

    /**
     * Called when the check fails. When it is null, a toast asking for a reason is shown instead.
     */
    interface OnNo {
        public void OnNo(Context context, int orderId, long selectedItemId, String comment, String ticket);
    }

	private Context context;
	private AlertDialog.Builder builder;
    private AlertDialog removeOrderDialog = null;
	private View dialogContents;

	private Spinner spMotivo;
	private SimpleCursorAdapter scaMotivo;
	private EditText etComment;
	private EditText etTicket;

	private OnYes onYes;
	private OnNo onNo;

	private CheckSuccess checkSuccess;
    private int orderId;

	private DB db;
	private Setting setting;


	public AlertRemoveOrder(Context context, int orderId, CheckSuccess checkSuccess, OnYes onYes, OnNo onNo) {
        this.context = context;
        this.onYes = onYes;
        this.onNo = onNo;
        this.checkSuccess = checkSuccess;
        this.orderId = orderId;
        db = DB.getInstance(context);
        setting = new Setting(context);
	}

    public void showDialog() {
        prepareDialog();

        builder = new AlertDialog.Builder(context);
        // Stays empty when the order is not found, so the title is then only the prefix string.
        String ticket = "";
        DB.OrderInfo orderInfo = db.getOrder(orderId);
        if (orderInfo != null) {
            ticket = orderInfo.getTicket();
        }
        builder.setTitle(context.getString(R.string.title_anular) + ticket);
        builder.setView(dialogContents);
        // Declared final so the positive button's replacement listener below can call the same
        // logic.
        final DialogInterface.OnClickListener onDelete = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // All values are read from the views on each press, so edits made after a failed
                // check count on the next press.
                if (checkSuccess.CheckSuccess(context, orderId, spMotivo.getSelectedItemId(), etComment.getText().toString(), etTicket.getText().toString())) {
                    dialog.cancel();
                    if (onYes != null) onYes.OnYes(context, orderId, spMotivo.getSelectedItemId(), etComment.getText().toString(), etTicket.getText().toString());
                }
                else {
                    if (onNo != null) onNo.OnNo(context, orderId, spMotivo.getSelectedItemId(), etComment.getText().toString(), etTicket.getText().toString());
                    else {
                        // The toast sits at the top, centred, 15 px down from the top edge. TOP
                        // and CENTER_HORIZONTAL share no bits, so adding them acts like OR.
                        int offset = 15;
                        Toast t = Toast.makeText(context, R.string.text_fill_reason, Toast.LENGTH_LONG);
                        t.setGravity(Gravity.TOP + Gravity.CENTER_HORIZONTAL, 0, offset);
                        t.show();
                    }
                }

            }
        };
        // This listener is also set on the builder, but after show its click handling is replaced
        // so the dialog no longer closes on every press.
        builder.setPositiveButton(R.string.button_delete, onDelete);
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Only closes the dialog; no caller callback runs, though the dismiss listener
                // still releases the cursor.
                dialog.cancel();
            }
        });

        removeOrderDialog = builder.create();
        // The reasons' cursor is closed with the dialog, however it is closed.
        removeOrderDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                scaMotivo.changeCursor(null);
            }
        });
        removeOrderDialog.show();

        // Resolved by name at run time; a missing divider gives null and is skipped.
        int titleDividerId = context.getResources().getIdentifier("android:id/titleDivider", null, null);
        int alertTitleId = context.getResources().getIdentifier("android:id/alertTitle", null, null);

        View titleDivider = removeOrderDialog.findViewById(titleDividerId);
        if (titleDivider != null) titleDivider.setBackgroundColor(context.getResources().getColor(R.color.colorBlue2));

        TextView alertTitle = (TextView) removeOrderDialog.findViewById(alertTitleId);
        alertTitle.setTextColor(context.getResources().getColor(R.color.colorBlue2));

        // Button NegativeButton
        Button btn = removeOrderDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        btn.setBackgroundResource(R.drawable.btn_grey);
        btn.setTextColor(Color.WHITE);
        // The buttons sit in a LinearLayout; margins here are raw pixels.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) btn.getLayoutParams();
        params.leftMargin = 15;
        params.rightMargin = 5;
        params.bottomMargin = 10;
        // Button PositiveButton
        btn = removeOrderDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // Replaces the default handler, which would close the dialog even when the check fails;
        // onDelete closes it only on success, so the reason and comment can be filled in.
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes this dialog as the DialogInterface, so a successful check cancels it. The
                // id argument is ignored by onDelete.
                onDelete.onClick(removeOrderDialog, AlertDialog.BUTTON_POSITIVE);
            }
        });
        btn.setBackgroundResource(R.drawable.btn_yellow);
        btn.setTextColor(Color.WHITE);
        params = (LinearLayout.LayoutParams) btn.getLayoutParams();
        params.leftMargin = 5;
        params.rightMargin = 15;
        params.bottomMargin = 10;
        // A parent that is not a LinearLayout throws here, and the catch drops only the top
        // margin.
        try {
            params = (LinearLayout.LayoutParams) ((LinearLayout) btn.getParent()).getLayoutParams();
            params.topMargin = 10;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {

    }

    private void prepareDialog() {
        dialogContents = View.inflate(context, R.layout.dialog_remove_order, null);

        spMotivo = (Spinner) dialogContents.findViewById(R.id.spMotivo);

        etComment = (EditText) dialogContents.findViewById(R.id.etComment);
        etTicket = (EditText) dialogContents.findViewById(R.id.etTicket);
        // Shows the nulos_name column of each reason row. The item ids passed to the callbacks are
        // the rows' _id values.
        scaMotivo = new SimpleCursorAdapter(context,
                android.R.layout.simple_spinner_item, null, new String[]{"nulos_name"}, new int[]{android.R.id.text1}, 0);
        scaMotivo.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
        // The cursor is swapped in after creating the adapter with none, and closed later by
        // changeCursor(null) on dismiss.
        scaMotivo.swapCursor(db.getNulos());

        spMotivo.setAdapter(scaMotivo);

    }

}
