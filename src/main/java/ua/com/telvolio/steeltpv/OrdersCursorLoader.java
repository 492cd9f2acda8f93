/*
 * Loads the orders cursor on a background thread through db.getOrders, using the open-only flag
 * and a shift id. The shift id stays 0 when the three-argument constructor is used.
 */
package ua.com.telvolio.steeltpv;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;

class OrdersCursorLoader extends CursorLoader {

    DB db;
    Boolean onlyOpened;
    int dayShiftId;

    public OrdersCursorLoader(Context context, DB db, Boolean onlyOpened) {
        super(context);
        this.db = db;
        this.onlyOpened = onlyOpened;
    }

    public OrdersCursorLoader(Context context, DB db, Boolean onlyOpened, int dayShiftId) {
        super(context);
        this.db = db;
        this.onlyOpened = onlyOpened;
        this.dayShiftId = dayShiftId;
    }

    @Override
    public Cursor loadInBackground() {
        return db.getOrders(onlyOpened, dayShiftId);
    }
}
