/*
 * Runs a staged sign-in dialog in which one positive button drives a small state machine held in
 * currentAction. The first press posts the typed login and password; the server's next_action
 * reply switches the dialog to a start or finish step, and the returned user_id is kept in userId.
 * The second press posts that user id and the password as a start or finish session request, and a
 * reply flag of 1 closes the dialog. Every request shows a blocking progress dialog from
 * prepareSend and hides it in complete, and errors appear as top-centred toasts.
 */
package ua.com.telvolio.steeltpv;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

public class DialogStartFinish implements View.OnClickListener {

    private final static int ACTION_LOGIN = 0;
    private final static int ACTION_START = 1;
    private final static int ACTION_FINISH = 2;

    private Context context;
    private View dialogContents;
    private AlertDialog.Builder builder;
    private AlertDialog dialogStartFinish;
    private Setting setting;

    private Button btnNegative;
    private Button btnPositive;

    private EditText editPassword;
    private EditText editLogin;
    private TextView tvAction;

    /**
     * Step reached so far; it starts at ACTION_LOGIN and changes only when a login reply names
     * ACTION_START or ACTION_FINISH.
     */
    private int currentAction = ACTION_LOGIN;
    /**
     * Set from the login reply's user_id, or left at its earlier value when that key is absent,
     * and sent as start_user_id or finish_user_id.
     */
    private int userId = 0;

    private ProgressDialog progressDialog;

    /**
     * Api is configured here from the stored server URL and terminal id, with an empty string when
     * either is unset, so it is ready before any button press posts data.
     */
    public DialogStartFinish(Context context) {
        this.context = context;

        setting = new Setting(context);
        Api.init(setting.getValue(context.getString(R.string.setting_url), ""),
                setting.getValue(context.getString(R.string.setting_terminal_id), ""), context);
    }

    /**
     * Builds and shows the dialog, then styles its title, divider and buttons; the views it styles
     * can only be looked up after show().
     */
    public void showDialog() {
        prepareDialog();
        int divierId;
        int titleId;
        int textViewColor = context.getResources().getColor(R.color.colorBlue2);

        builder = new AlertDialog.Builder(context);
        builder.setTitle("MUNU HORARIOS");
        builder.setView(dialogContents);
        // Both buttons get null listeners here because real handlers are attached after show(),
        // when getButton returns the actual views.
        builder.setPositiveButton(R.string.button_yes, null);
        builder.setNegativeButton(R.string.button_cancel, null);
        dialogStartFinish = builder.create();
        dialogStartFinish.show();

        // The divider and title are platform views without public ids, so they are found by name
        // at runtime.
        divierId = context.getResources().getIdentifier("android:id/titleDivider", null, null);
        titleId = context.getResources().getIdentifier("android:id/alertTitle", null, null);

        View divider = dialogStartFinish.findViewById(divierId);
        // The divider does not exist in every theme, so a missing one is skipped.
        if (divider != null) {
            divider.setBackgroundColor(textViewColor);
        }

        TextView textView = (TextView) dialogStartFinish.findViewById(titleId);
        textView.setTextColor(textViewColor);

        btnNegative = dialogStartFinish.getButton(DialogInterface.BUTTON_NEGATIVE);
        btnNegative.setBackgroundResource(R.drawable.btn_grey);
        btnNegative.setTextColor(Color.WHITE);

        // The button margins are set through LinearLayout params, which requires the button bar to
        // be a LinearLayout.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) btnNegative.getLayoutParams();
        // Setting our own listener replaces the builder's default one, so pressing a button no
        // longer closes the dialog on its own; it stays open until onClick or a successful reply
        // calls cancel or dismiss.
        btnNegative.setOnClickListener(this);
        layoutParams.leftMargin = 15;
        layoutParams.rightMargin = 5;
        layoutParams.bottomMargin = 10;

        btnPositive = dialogStartFinish.getButton(DialogInterface.BUTTON_POSITIVE);
        btnPositive.setBackgroundResource(R.drawable.btn_yellow);
        btnPositive.setTextColor(Color.WHITE);
        btnPositive.setOnClickListener(this);
        btnPositive.setMinEms(8);
        layoutParams = (LinearLayout.LayoutParams) btnPositive.getLayoutParams();
        layoutParams.leftMargin = 5;
        layoutParams.rightMargin = 15;
        layoutParams.bottomMargin = 10;

        // The button bar's parent layout type differs between themes, so a failed cast only logs
        // and leaves the top margin unchanged.
        try {
            layoutParams = (LinearLayout.LayoutParams) ((LinearLayout) btnPositive.getParent()).getLayoutParams();
            layoutParams.topMargin = 10;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Each call inflates fresh views, but currentAction and userId are fields, so a second
     * showDialog on the same object continues from the step already reached.
     */
    private void prepareDialog() {
        dialogContents = View.inflate(context, R.layout.dialog_start_finish, null);
        editPassword = (EditText) dialogContents.findViewById(R.id.editPassword);
        editLogin = (EditText) dialogContents.findViewById(R.id.editLogin);
        tvAction = (TextView) dialogContents.findViewById(R.id.tvAction);
    }

    /**
     * A non-cancelable progress dialog keeps the user from pressing the buttons again while a
     * request runs.
     */
    private void showProgress() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getResources().getString(R.string.menu_sync));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Dismisses the dialog that showProgress created, so it relies on prepareSend having run
     * before complete.
     */
    private void hideProgress() {
        progressDialog.dismiss();
    }

    private void showError(String error) {
        Toast toast = Toast.makeText(context, error, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 15);
        toast.show();
    }

    private void showError(int error) {
        Toast toast = Toast.makeText(context, error, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 15);
        toast.show();
    }

    /**
     * Posts the typed credentials; the reply decides which step the positive button runs next.
     */
    private void login() {
        Api.Data data = new Api.Data();
        data.put("login", editLogin.getText().toString());
        data.put("password", editPassword.getText().toString());
        Api.post("", data, new Api.OnSendDataFinish() {
            @Override
            public void prepareSend() {
                super.prepareSend();
                showProgress();
            }

            @Override
            void onSuccess(Api.Response response) {
                JSONObject json = response.getJSON();
                // Missing keys fall back to current values: a reply without next_action keeps the
                // present step, which ends in the incorrect-login toast below.
                int nextActionId = json.optInt("next_action", currentAction);
                userId = json.optInt("user_id", userId);
                // Server-reported errors take precedence over the parsed step.
                if (response.hasError()) {
                    showError(response.getError());
                } else if (nextActionId == ACTION_START || nextActionId == ACTION_FINISH) {
                    editPassword.setVisibility(View.GONE);
                    editLogin.setVisibility(View.GONE);
                    tvAction.setVisibility(View.VISIBLE);
                    currentAction = nextActionId;
                    switch (currentAction) {
                        case ACTION_START:
                            tvAction.setText("ENTRADA VENDEDOR CLAVE ESTADO");
                            break;
                        case ACTION_FINISH:
                            tvAction.setText("SALIDA VENDEDOR CLAVE ESTADO");
                            break;
                    }
                } else {
                    // A next_action of 0 or any value other than 1 or 2 is treated as a failed
                    // login.
                    showError(R.string.message_incorrect_login_or_password);
                }
            }

            @Override
            public void onError(int error, String errorFull) {
                super.onError(error, errorFull);
                showError(R.string.message_incorrect_login_or_password);
            }

            @Override
            public void complete() {
                super.complete();
                hideProgress();
            }
        });

    }

    /**
     * The password input is hidden after login but still holds the text typed then, and that text
     * is sent again with the user id.
     */
    private void start() {
        Api.Data data = new Api.Data();
        data.put("start_user_id", userId);
        data.put("password", editPassword.getText().toString());
        Api.post("", data, new Api.OnSendDataFinish() {
            @Override
            public void prepareSend() {
                super.prepareSend();
                showProgress();
            }

            @Override
            void onSuccess(Api.Response response) {
                JSONObject json = response.getJSON();
                // The session counts as started only when start_user_session is exactly 1; a
                // missing key reads as 0 and shows a generic error.
                int result = json.optInt("start_user_session", 0);
                if (response.hasError()) {
                    showError(response.getError());
                } else if (result == 1) {
                    dialogStartFinish.dismiss();
                } else {
                    showError("Error");
                }
            }

            @Override
            public void onError(int error, String errorFull) {
                super.onError(error, errorFull);
                showError(errorFull);
            }

            @Override
            public void complete() {
                super.complete();
                hideProgress();
            }
        });
    }

    /**
     * Same flow as start(), using finish_user_id and the finish_user_session flag.
     */
    private void finish() {
        Api.Data data = new Api.Data();
        data.put("finish_user_id", userId);
        data.put("password", editPassword.getText().toString());
        Api.post("", data, new Api.OnSendDataFinish() {
            @Override
            public void prepareSend() {
                super.prepareSend();
                showProgress();
            }

            @Override
            void onSuccess(Api.Response response) {
                JSONObject json = response.getJSON();
                int result = json.optInt("finish_user_session", 0);
                if (response.hasError()) {
                    showError(response.getError());
                } else if (result == 1) {
                    dialogStartFinish.dismiss();
                } else {
                    showError("Error");
                }
            }

            @Override
            public void onError(int error, String errorFull) {
                super.onError(error, errorFull);
                showError(errorFull);
            }

            @Override
            public void complete() {
                super.complete();
                hideProgress();
            }
        });
    }

    /**
     * Cancel closes the dialog; the positive button dispatches on the current step.
     */
    @Override
    public void onClick(View v) {
        if (v.equals(btnNegative)) {
            dialogStartFinish.cancel();
        } else if (v.equals(btnPositive)) {
            switch (currentAction) {
                case ACTION_LOGIN:
                    login();
                    break;
                case ACTION_START:
                    start();
                    break;
                case ACTION_FINISH:
                    finish();
                    break;
            }
        }
    }

}
