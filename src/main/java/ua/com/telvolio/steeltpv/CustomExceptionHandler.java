/*
 * Records uncaught crashes in the error_list table and uploads them. uncaughtException builds a
 * report from a timestamp, the app version and the stack trace. It stores the report, tries an
 * upload, then passes the crash to the handler that was default when this object was built. A
 * thread started by the constructor calls send every 15 seconds, so rows still in the table are
 * uploaded later. send takes one row per round, posts it through Api and deletes it on success;
 * the sended flag blocks a new upload until the previous one completes.
 */
package ua.com.telvolio.steeltpv;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;

public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {
    private Context mContext;
    private Thread.UncaughtExceptionHandler defaultUEH;
    private boolean sended = false;

    public CustomExceptionHandler(Context context) {
        mContext = context;
        // The handler that was default at construction time; every crash is passed on to it last.
        defaultUEH = Thread.getDefaultUncaughtExceptionHandler();

        Thread anotherThread = new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        // The loop has no exit; the thread retries pending rows for as long as the
                        // process lives.
                        while (true) {
                            send();
                            try {
                                Thread.sleep(15000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
        );
        anotherThread.start();
    }

    private void send() {
        if (sended) {
            return;
        }
        final DB db = DB.getInstance(mContext);
        // Only one row is taken per round, so N stored crashes need at least N rounds.
        final Cursor cursor = db.rawQuery("SELECT * FROM error_list LIMIT 1");
        if (cursor != null && cursor.moveToFirst()) {
            // Set before posting and cleared in complete, so this instance has at most one upload
            // in flight.
            sended = true;
            Setting setting = new Setting(mContext);
            String urlPrefix = setting.getValue(mContext.getString(R.string.setting_url), "");
            String terminalId = setting.getValue(mContext.getString(R.string.setting_terminal_id), "");
            Api.init(urlPrefix, terminalId, mContext);

            Api.Data data = new Api.Data();
            final int rowId = cursor.getInt(cursor.getColumnIndex("_id"));

            Api.OnSendDataFinish onSendDataFinish = new Api.OnSendDataFinish() {
                @Override
                public void onSuccess(Api.Response response) {
                    // The row is deleted only on success; a failed upload leaves it for a later
                    // round.
                    db.execSQL("DELETE FROM error_list WHERE _id = ?", new String[]{rowId + ""});
                }

                @Override
                public void complete() {
                    super.complete();
                    sended = false;
                    db.close();
                }
            };
            try {
                data.put("send", 1);
            } catch (Exception e) {
            }
            // The stored report is added to ErrorList and the whole list goes out as "errorlist";
            // the key is left out when the array is null or empty.
            ErrorList.add("FatalError", "FatalFunction", cursor.getString(cursor.getColumnIndex("value")));
            JSONArray el = ErrorList.asJsonArray();
            if (el != null && el.length() > 0) {
                try {
                    data.put("errorlist", el);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Api.post("", data, onSendDataFinish);
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
        final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        exception.printStackTrace(printWriter);

        // Tabs are removed and newlines become <br>, so the trace is stored as one line of
        // HTML-style text.
        String stacktrace = result.toString().replaceAll("\t", "").replaceAll("\n", "<br>");
        printWriter.close();

        PackageManager pm = mContext.getPackageManager();
        int versionCode = 0;
        String versionName = "";
        try {
            PackageInfo pi = pm.getPackageInfo(mContext.getPackageName(), 0);
            versionCode = pi.versionCode;
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String errorReport = "" + timestamp + "<br>";
        errorReport += "Version Code: " + versionCode + "<br>";
        errorReport += "Version Name: " + versionName + "<br>";
        errorReport += "======================<br>";
        errorReport += stacktrace;

        DB db = DB.getInstance(mContext);
        db.execSQL("INSERT INTO error_list (`date_added`, `value`) VALUES (?, ?)", new String[]{timestamp, errorReport});
        db.close();

        // Tries an upload now, before the crash is passed on, in case the process ends.
        send();

        defaultUEH.uncaughtException(thread, exception);
    }
}
