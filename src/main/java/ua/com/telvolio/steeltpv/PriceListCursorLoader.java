/*
 * Gives a support-library loader the price lists from the shared DB, queried in loadInBackground
 * so the work stays off the main thread.
 */
package ua.com.telvolio.steeltpv;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;

/**
 * Loads the price lists off the main thread.
 */
class PriceListCursorLoader extends CursorLoader {

    DB db;

    public PriceListCursorLoader(Context context, DB db) {
        super(context);

        this.db = db;
    }

    @Override
    public Cursor loadInBackground() {
        // Overriding this replaces CursorLoader's content-provider query, so its unset URI and
        // projection are never used.
        return db.getPriceLists();
    }
}
