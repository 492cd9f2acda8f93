/*
 * Loads one shift's money movements on a background thread for the money-move list, using the
 * shift id fixed when the loader is built.
 */
package ua.com.telvolio.steeltpv;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;

class MoneyMoveCursorLoader extends CursorLoader {

    DB db;
    int shiftId;

    public MoneyMoveCursorLoader(Context context, DB db, int shiftId) {
        super(context);

        this.db = db;
        this.shiftId = shiftId;
    }

    @Override
    public Cursor loadInBackground() {
        return db.getMoneyMoves(shiftId);
    }


}
