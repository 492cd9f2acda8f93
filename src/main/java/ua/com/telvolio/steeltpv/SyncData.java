/*
 * Keeps the Context it is given, together with the shared DB instance and a Setting built from
 * that Context, for its methods to use.
 */
package ua.com.telvolio.steeltpv;

import android.content.Context;
import android.util.Log;

public class SyncData {
    private final String LOG_TAG = "dLog-SyncData";
    private Context mContext;
    private Setting settings;
    private DB db;

    public SyncData(Context context) {
        Log.d(LOG_TAG, "Create");
        mContext = context;
        db = DB.getInstance(mContext);
        settings = new Setting(mContext);
    }

    public void auth() {

    }
}
