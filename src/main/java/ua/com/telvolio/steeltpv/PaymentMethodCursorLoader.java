package ua.com.telvolio.steeltpv;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;

/**
 * Loads the payment accounts (the payment methods of an order) off the main thread.
 */
class PaymentMethodCursorLoader extends CursorLoader {

    DB db;

    public PaymentMethodCursorLoader(Context context, DB db) {
        super(context);

        this.db = db;
    }

    @Override
    public Cursor loadInBackground() {
        return db.getAccounts();
    }
}
