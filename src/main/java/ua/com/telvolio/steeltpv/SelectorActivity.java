/*
 * Acts as the app's entry gate: on creation it installs crash logging, loads permissions from
 * stored settings and starts SyncService, and on every resume it either shows LoginActivity or
 * moves on to the map or main screen. A successful login sets afterLogin. The next onResume then
 * runs a sync through Sync and checks the login again from the handler callback before it
 * continues. SyncService runs from onCreate until onDestroy, which also closes the DB.
 */
package ua.com.telvolio.steeltpv;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import org.json.JSONObject;

public class SelectorActivity extends AppCompatActivity {

    private final static String LOG_TAG = "dLog-GCSelectActivity";
    private static final int ACTIVITY_LOGIN = 1;
    private boolean afterLogin = false;
    private Sync sync;
    private DB db;
    private Setting settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Для логирования сбоев
        Thread.UncaughtExceptionHandler currentHandler  = Thread.getDefaultUncaughtExceptionHandler();
        // The check stops a recreated activity from installing a second handler over one that is
        // already in place.
        if (!(currentHandler instanceof CustomExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(this));
        }
        sync = new Sync(this);
        db = DB.getInstance(getApplicationContext());
        settings = new Setting(getApplicationContext());
        JSONObject permission = null;
        // If the stored permissions are absent or are not a JSON object, parsing throws and Perm
        // receives null instead.
        try {
            String s = settings.getValue(Setting.PERMISSIONS, "");
            permission = new JSONObject(s);
        } catch (Exception e) {
            permission = null;
        }
        Perm.setPermissions(permission);
        startService(new Intent(this, SyncService.class));
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(LOG_TAG, "onResume");

        // The Comandero listener job is queued on every resume, not only the first.
        ServiceComandero.enqueueWork(this, new Intent());

        // onActivityResult runs before onResume, so after a RESULT_OK login this branch sees
        // afterLogin already true and skips the local check.
        if (!afterLogin && !checkLogged()) {
            Intent intent = new Intent(this, LoginActivity.class);
            // стандартный интент авторизации
            startActivityForResult(intent, ACTIVITY_LOGIN);
        } else {
            if (afterLogin) {
                Handler handler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        int result = msg.what;
                        // Only what == 1 from Sync leads on; any other result leaves the screen as
                        // it is.
                        if (result == 1) {
                            boolean logged = checkLogged();
                            if (!logged) {
                                Intent intent = new Intent(SelectorActivity.this,LoginActivity.class);
                                // стандартный интент авторизации
                                startActivityForResult(intent, ACTIVITY_LOGIN);
                            } else {
                                nextActivity();
                            }
                        }
                    }
                };
                sync.setShowProgress(true);
                sync.setHandler(handler);
                sync.updateMain();
            } else {
                nextActivity();
            }
        }
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        db.close();
        stopService(new Intent(this, SyncService.class));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.d(LOG_TAG, "onActivityResult");
        if (requestCode == ACTIVITY_LOGIN) {
            if (resultCode == RESULT_OK) {
                afterLogin = true;
            }
        }
    }

    /**
     * Neither branch finishes this activity, so returning to it goes through onResume and the
     * login check again.
     */
    private void nextActivity() {
        boolean start_from_map = settings.getValue(getString(R.string.setting_starts_from_map), false);
        if (start_from_map) {
            startActivity(new Intent(this, MapActivity.class));
        } else {
            startActivity(new Intent(this, MainActivity.class));
        }
    }

    private boolean checkLogged() {
        int userId = settings.getValue(getString(R.string.setting_user_id), 0);
        Integer shiftId = db.getOpenedShift(settings.getValue(getString(R.string.setting_terminal_id), ""));
        Log.d(LOG_TAG, "shiftId = " + shiftId);
        Log.d(LOG_TAG, "userId = " + userId);
        // Example: userId 5 with open shift 12 passes, userId 5 with shift 0 fails, and userId -1
        // passes whatever the shift.
        return ((shiftId > 0) && (userId > 0)) || userId == -1;
    }

}
