/*
 * Login screen that takes a user, a password and an opening cash amount. On each resume it asks
 * Sync to refresh users and closing data. From the result, the cash field is hidden while a shift
 * is open, or shown with the returned balance kept as lastSaldo. On login, a cash amount different
 * from lastSaldo needs confirmation in a dialog before Sync.auth gets the difference; an equal
 * amount is sent with difference 0. A non-zero auth result is stored as the user id, and the
 * activity finishes with RESULT_OK.
 */
package ua.com.telvolio.steeltpv;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

public class LoginActivity extends AppCompatActivity {

    private Button btnLogin, btnUpgrade;
    private ImageButton ibtnSetting;
    private EditText  editUser, editPassword, editCash;
    private Setting settings;
    private DB db;
    private Sync sync;
    private static final String LOG_TAG = "dLog-GCLoginActivity";
    /**
     * Starts at 0 and changes only when the resume-time callback finds no open shift.
     */
    private double lastSaldo=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        db = DB.getInstance( getApplicationContext());
        btnLogin = (Button) findViewById(R.id.btnLogin);
        btnUpgrade = (Button) findViewById(R.id.btnUpgrade);
        ibtnSetting = (ImageButton) findViewById(R.id.ibtnSetting);
        editUser = (EditText) findViewById(R.id.editUser);
        editPassword = (EditText) findViewById(R.id.editPassword);
        editCash = (EditText) findViewById(R.id.editInitCash);
        settings = new Setting(getApplicationContext());
        sync = new Sync(this);
        // Background checks run without a progress display; user actions such as login and upgrade
        // turn it on.
        sync.setShowProgress(false);

        btnUpgrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startUpgradeApplication();
            }
        });

        //настройки
        ibtnSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { showPref();}});

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String login = editUser.getText().toString();
                String password = editPassword.getText().toString();
                String newSaldo = editCash.getText().toString();
                double initCash;
                // Empty or unparseable input counts as 0, e.g. "abc" gives 0.0.
                try{initCash = Double.parseDouble(newSaldo);}
                catch(Exception e){initCash = 0;}
                auth(login,password,initCash);
            }
        });

        ImageView bg = (ImageView) findViewById(R.id.imgBgMain);
        boolean viewBg = settings.getValue(getString(R.string.setting_view_background), false);
        // The background image is hidden when this setting is true.
        if (viewBg) {bg.setVisibility(View.GONE);}

    }

    private void startUpgradeApplication() {
        sync.setShowProgress(true);
        sync.downloadNewVersion();
    }

    private void auth(String login, String password, double initCash){

        // Exact double comparison: with lastSaldo 100.0, typing 90 or 100.001 opens the
        // confirmation dialog.
        if (initCash !=lastSaldo){
            AlertYesNo.OnYes onYes = new AlertYesNo.OnYes() {
                @Override
                public void OnYes() {
                    Sync.OnAuthResult onAuthResult = new Sync.OnAuthResult() {
                        @Override
                        public void OnAuthResult(int result, double balance) {
                            // Any non-zero result is saved as the user id; 0 means the login was
                            // rejected and a toast is shown.
                            if (result != 0) {settings.setValue(getString(R.string.setting_user_id), result);
                                setResult(RESULT_OK);
                                finish();
                            } else {Toast toast = Toast.makeText(getApplicationContext(),
                                    R.string.message_incorrect_login_or_password, Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 15);
                                toast.show();
                            }
                        }
                    };
                    sync.setShowProgress(true);
                    // The difference sent is lastSaldo minus the typed amount, e.g. 100 - 90 = 10.
                    sync.auth(login, password,lastSaldo,(lastSaldo-initCash) ,onAuthResult);
                }
            };

            String message = "EL SALDO INICIAL NO COINCIDE CON EL SALDO FINAL ANTERIOR " + lastSaldo ;
            AlertYesNo dialog = new AlertYesNo(this,"EL SALDO INICIAL NO COINCIDE",message,onYes,null);
            dialog.setNoText("REVISE IMPORTE");
            dialog.setYesText("CONTINUAR");
            dialog.showDialog();

        } else {
            Sync.OnAuthResult onAuthResult = new Sync.OnAuthResult() {
                @Override
                public void OnAuthResult(int result, double balance) {
                    if (result != 0) {settings.setValue(getString(R.string.setting_user_id), result);
                        setResult(RESULT_OK);
                        finish();
                    } else {Toast toast = Toast.makeText(getApplicationContext(),
                            R.string.message_incorrect_login_or_password, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 15);
                       toast.show();
                    }
                }
            };
            sync.setShowProgress(true);
            // Amounts match, so the difference is 0.
            sync.auth(login, password,lastSaldo,(0) ,onAuthResult);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        db.close();
    }

    public void setVisibility(int visibility){

        try {editCash.setVisibility(visibility);}
        catch (Exception e){e.printStackTrace();}
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            String id = settings.getValue(getString(R.string.setting_terminal_id), "");
            // The settings button is shown only while no terminal id is stored, or when reading it
            // fails.
            if (id.length() > 0)ibtnSetting.setVisibility(View.GONE);
            else ibtnSetting.setVisibility(View.VISIBLE);
        }catch (Exception e){e.printStackTrace(); ibtnSetting.setVisibility(View.VISIBLE);}

        // Created in onResume on the main thread, so setVisibility runs there whatever thread
        // delivers the auth callback.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {setVisibility(msg.what);
            }
        };
        sync.setShowProgress(false);
        sync.checkNewVersion(btnUpgrade);
        Sync.OnAuthResult onAuthResult = new Sync.OnAuthResult() {
            @Override
            public void OnAuthResult(int result, double balance) {
                String terminalId = settings.getValue(getString(R.string.setting_terminal_id),"");
                // The open-shift check uses the terminal id stored in settings.
                int openedShift = db.getOpenedShift(terminalId);
                // The cash field is hidden while an open shift exists. Otherwise it is shown and
                // the balance becomes lastSaldo.
                if (openedShift>0){ handler.sendEmptyMessage(View.GONE);}
                else {handler.sendEmptyMessage(View.VISIBLE);
                    lastSaldo = balance;
                    Log.d(LOG_TAG, "lastSaldo = " + lastSaldo);
                }
            }
        };
        sync.updateUsersAndClosing(onAuthResult);

    }
    /**
     * Opens the settings screen without waiting for a result.
     */
    private void showPref() {
        Intent intent = new Intent().setClass(LoginActivity.this,SettingsActivity.class);
        startActivity(intent);
    }

}
