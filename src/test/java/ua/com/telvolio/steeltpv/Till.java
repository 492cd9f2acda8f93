package ua.com.telvolio.steeltpv;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ListView;

/**
 * Where the screen tests start: the catalogue synced from the server stand-in, Ana (perm 9) logged in with
 * her shift open on it, and orders left as the order screen leaves them.
 */
final class Till {

    private Till() {
    }

    /** Syncs as after login, logs Ana in with 50 in the till, and keeps her id as the login screen does. */
    static void openShift() throws Exception {
        Context app = TestEnv.app();
        final boolean[] synced = {false};
        Sync sync = new Sync(app);
        sync.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                synced[0] = true;
            }
        });
        sync.updateMain();
        TestEnv.await("sync", () -> synced[0]);
        final int[] user = {-1};
        new Sync(app).auth("ana", "1234", 50, 0, (id, saldo) -> user[0] = id);
        TestEnv.await("login", () -> user[0] >= 0);
        new Setting(app).setValue(app.getString(R.string.setting_user_id), user[0]);
    }

    /** An order parked at a table with lines of {product id, quantity, price}, as the order screen saves it. */
    static int parkedOrder(DB db, long zone, long table, double[]... lines) {
        for (double[] line : lines) {
            db.addOrderProduct(0, (int) line[0], line[1], line[2], "", 0, 0, 0);
        }
        final long[] id = {0};
        db.saveOrder(0L, 1L, zone, table, 1L, 2, 1L, db.new OrderInfo(), new DB.OnOrderSaveListener() {
            public void onOrderSave(long order) { id[0] = order; }
            public void onError(String err) { }
        });
        return (int) id[0];
    }

    /** An order charged in cash with the shift's next ticket number, as the order screen closes it. */
    static int closedOrder(DB db, long zone, long table, double[]... lines) {
        int id = parkedOrder(db, zone, table, lines);
        db.makeNewTicketId(id, 0, new DB.OnMakeNewTicketIdListener() {
            public void onMakeNewTicketId(long order, long ticket) { }
            public void onError(String err) { }
        });
        db.updateOrderSetClosed(id, 0, "");
        return id;
    }

    /** Row `position` of a list once the loader has filled it and the list has laid it out. */
    static View row(ListView list, int position) throws InterruptedException {
        TestEnv.await("row " + position, () -> list.getChildCount() > position);
        return list.getChildAt(position);
    }
}
