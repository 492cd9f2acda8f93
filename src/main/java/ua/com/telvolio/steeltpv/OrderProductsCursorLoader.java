/*
 * Loads the products of one order with their quantities on a background thread, using the order id
 * fixed when the loader is created.
 */
package ua.com.telvolio.steeltpv;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;

class OrderProductsCursorLoader extends CursorLoader {

    DB db;
    int order;

    public OrderProductsCursorLoader(Context context, DB db, int order) {
        super(context);

        this.db = db;
        this.order = order;
    }

    @Override
    public Cursor loadInBackground() {
        return db.getOrderProductsWithQuantity(order);
    }


}
