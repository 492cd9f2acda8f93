/*
 * Gives a support-library loader the money denominations from the shared DB, queried in
 * loadInBackground so the work stays off the main thread.
 */
package ua.com.telvolio.steeltpv;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;

/**
 * Loads the money denominations off the main thread.
 */
class MoneyCursorLoader extends CursorLoader {

    DB db;

    public MoneyCursorLoader(Context context, DB db) {
        super(context);

        this.db = db;
    }

    @Override
    public Cursor loadInBackground() {
        // Overriding this replaces CursorLoader's content-provider query, so its unset URI and
        // projection are never used.
        return db.getMoneys();
    }
}
