/*
 * Shows a confirmation dialog with a title, a message, Yes and No buttons and an optional third
 * button, styled with the same colours and margins as the other dialogs. The constructor stores
 * the texts and callbacks and takes the default button labels from string resources. The setters
 * change the icon and labels; they must be called before showDialog, which reads them when it
 * builds the dialog. Each button cancels the dialog and then calls its callback if one was given.
 * The neutral button appears only when its text is non-empty and its callback is set.
 */
package ua.com.telvolio.steeltpv;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AlertYesNo {
    private AlertDialog alertDialog = null;
    private AlertDialog.Builder builder;
    private Context context;
    private OnYes onYes;
    private OnNo onNo;
    private OnNeutral onNeutral;
    private DB db;
    private Setting setting;
    /**
     * Only textNeutral starts as ""; the empty text keeps the neutral button hidden until
     * setNeutralText gives it a label.
     */
    private String title, message, textYes, textNo, textNeutral = "";
    /**
     * 0 means no icon.
     */
    private int icoId = 0;

    interface OnYes {
        void OnYes();
    }

    interface OnNo {
        void OnNo();
    }

    interface OnNeutral {
        void OnNeutral();
    }

    public AlertYesNo(Context c, String t, String msg, OnYes yes, OnNo no, OnNeutral neutral) {
        context = c;
        onYes = yes;
        onNo = no;
        onNeutral = neutral;
        db = DB.getInstance(c);
        setting = new Setting(c);
        title = t;
        message = msg;
        textYes = c.getString(R.string.button_yes);
        textNo = c.getString(R.string.button_no);
    }

    /**
     * With no neutral callback, the neutral button never appears, whatever its text.
     */
    public AlertYesNo(Context c, String t, String msg, OnYes yes, OnNo no) {
        this(c, t, msg, yes, no, null);
    }

    public void setIcoId(int icId) {
        icoId = icId;
    }

    public void showDialog() {
        builder = new AlertDialog.Builder(context);
        // заголовок
        builder.setTitle(title);
        if (icoId != 0)
            builder.setIcon(icoId);
        builder.setPositiveButton(textYes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // [ENTER]
                dialog.cancel();
                if (onYes != null)
                    onYes.OnYes();
            }
        });
        builder.setNegativeButton(textNo, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // [ESC]
                dialog.cancel();
                if (onNo != null)
                    onNo.OnNo();
            }
        });
        // Both conditions are checked again when the buttons are styled below, so the two checks
        // must stay the same.
        if (!textNeutral.isEmpty() && onNeutral != null)
            builder.setNeutralButton(textNeutral, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    if (onNeutral != null)
                        onNeutral.OnNeutral();
                }
            });
        // The message goes into a plain TextView with 10 px side padding, set as the dialog's
        // view.
        TextView tvMessage = new TextView(context);
        tvMessage.setText(message);
        tvMessage.setPadding(10, 0, 10, 0);
        builder.setView(tvMessage);


        alertDialog = builder.create();
        // The dialog must be shown before getButton and findViewById can return its views.
        alertDialog.show();
        // стилизуем заголовок
        int dividerId = context.getResources().getIdentifier("android:id/titleDivider", null, null);
        int titleId = context.getResources().getIdentifier("android:id/alertTitle", null, null);
        View divider = alertDialog.findViewById(dividerId);
        if (divider != null) divider.setBackgroundColor(context.getResources().getColor(R.color.colorBlue2));
        TextView title = (TextView) alertDialog.findViewById(titleId);
        title.setTextColor(context.getResources().getColor(R.color.colorBlue2));

        // "No"
        Button bCancel = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        bCancel.setBackgroundResource(R.drawable.btn_grey);
        bCancel.setTextColor(Color.WHITE);
        LinearLayout.LayoutParams paramsCancel = (LinearLayout.LayoutParams)bCancel.getLayoutParams();
        paramsCancel.leftMargin = 15;
        paramsCancel.rightMargin = 5;
        paramsCancel.bottomMargin = 10;
        // Only the side padding changes; the button keeps its own top and bottom padding.
        setPadding(bCancel);
        // "Yes"
        Button bOk = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        bOk.setBackgroundResource(R.drawable.btn_yellow);
        bOk.setTextColor(Color.WHITE);
        LinearLayout.LayoutParams paramsOk = (LinearLayout.LayoutParams)bOk.getLayoutParams();
        paramsOk.leftMargin = 5;
        paramsOk.rightMargin = 15;
        paramsOk.bottomMargin = 10;
        setPadding(bOk);
        try {
            // контейнер кнопок
            LinearLayout buttonPanel = (LinearLayout) bOk.getParent();
            LinearLayout.LayoutParams paramsButtonPanel = (LinearLayout.LayoutParams) buttonPanel.getLayoutParams();
            paramsButtonPanel.topMargin = 10;
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!textNeutral.isEmpty() && onNeutral != null) {
            // "Neutral"
            Button bExit = alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
            // The neutral button gets the same white text and margins as Yes, but a red
            // background.
            bExit.setBackgroundResource(R.drawable.btn_red);
            bExit.setTextColor(Color.WHITE);
            LinearLayout.LayoutParams paramsExit = (LinearLayout.LayoutParams) bExit.getLayoutParams();
            paramsExit.leftMargin = 5;
            paramsExit.rightMargin = 15;
            paramsExit.bottomMargin = 10;
            setPadding(bExit);
            try {
                // This sets the same top margin as above; the panel is normally the same parent.
                LinearLayout buttonPanel = (LinearLayout) bExit.getParent();
                LinearLayout.LayoutParams paramsButtonPanel = (LinearLayout.LayoutParams) buttonPanel.getLayoutParams();
                paramsButtonPanel.topMargin = 10;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets left and right padding to the padSM dimension in pixels and keeps the current top and
     * bottom padding.
     */
    private void setPadding(Button button) {
        int padBottom = button.getPaddingBottom();
        int padTop = button.getPaddingTop();
        int pad = context.getResources().getDimensionPixelOffset(R.dimen.padSM);
        button.setPadding(pad, padTop, pad, padBottom);
    }

    /**
     * The label is read only when showDialog builds the dialog, so changes affect the next call,
     * not a dialog already shown.
     */
    public void setYesText(String s) {
        textYes = s;
    }

    public void setNoText(String s) {
        textNo = s;
    }

    /**
     * A non-empty text, together with a neutral callback from the constructor, makes the next
     * showDialog add the red third button.
     */
    public void setNeutralText(String s) {
        textNeutral = s;
    }
}
