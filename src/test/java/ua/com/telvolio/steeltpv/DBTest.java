/*
 * Tests DB directly against a fresh Robolectric SQLite database: the schema, user login with MD5
 * password hashes, the upgrade that types cash moves, order lines and totals, and an order's life
 * from saving through ticket numbering, closing, the upload queue and annulment. Data is seeded
 * the way a sync would, with addUser or updateProducts followed by the matching remove call with
 * false, and checked through DB methods or raw SQL via count.
 */
package ua.com.telvolio.steeltpv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBTest {

    private DB db;

    @Before
    public void setUp() throws Exception {
        db = TestEnv.freshDB();
    }

    /**
     * Returns the first column of the first row, so it suits any single-value query such as SELECT
     * COUNT(*).
     */
    private int count(String sql) {
        Cursor c = db.rawQuery(sql);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    @Test
    public void schemaIsMadeOnAFreshDatabase() {
        for (String table : new String[]{"user", "category", "product", "zone", "tables", "pricelist", "prices",
                "orders", "orders_products", "money_move", "money", "shift", "shift_money", "shift_account",
                "options", "option_value", "product_option", "nulos", "suples", "payment_type", "tramos",
                "sizes", "product_sizes", "error_list"}) {
            // sqlite_master lists each table once, so a count of 1 means the table exists.
            assertEquals(table, 1, count("SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = '" + table + "'"));
        }
    }

    @Test
    public void usersFromTheServerListLogInWithTheirPasswordOnly() throws Exception {
        // removeUsers() before adding and removeUsers(false) after it form a sweep: users not
        // added in between are dropped, as Luis is in the second half.
        db.removeUsers();
        db.addUser(new JSONObject().put("id", 7).put("perm", 5).put("login", "Ana").put("name", "Ana")
                .put("password", DB.md5("1234")));
        db.addUser(new JSONObject().put("id", 8).put("perm", 1).put("login", "luis").put("name", "Luis")
                .put("password", DB.md5("abcd")));
        db.removeUsers(false);

        // The plain password is matched against the stored DB.md5 hash, and the login name matches
        // regardless of case.
        assertEquals(7, db.login("ana", "1234"));
        assertEquals(0, db.login("ana", "wrong"));
        // With a required permission of 5, Ana (perm 5) logs in and Luis (perm 1) gets 0 despite
        // the right password.
        assertEquals(7, db.login("ana", "1234", 5));
        assertEquals(0, db.login("luis", "abcd", 5));

        // A later list without Luis sweeps him away.
        db.removeUsers();
        db.addUser(new JSONObject().put("id", 7).put("perm", 5).put("login", "ana").put("name", "Ana")
                .put("password", DB.md5("1234")));
        db.removeUsers(false);
        assertEquals(0, db.login("luis", "abcd"));
    }

    @Test
    public void theUpgradeThatTypesCashMovesMakesPaymentsOfTheMovesThatAreNeitherOpeningNorSale() {
        // An in-memory database (null path) is built up to version 10, given two untyped moves,
        // then taken through the 10 to 11 step alone.
        SQLiteDatabase old = SQLiteDatabase.create(null);
        MyDBHandler handler = new MyDBHandler(RuntimeEnvironment.getApplication(), null);
        handler.onUpgrade(old, 0, 10);
        // The move with order 0 must become a payment and the one with order 4 a sale.
        old.execSQL("INSERT INTO money_move (money_move_description, money_move_order) VALUES ('Hielo', 0)");
        old.execSQL("INSERT INTO money_move (money_move_description, money_move_order) VALUES ('Venta', 4)");
        handler.onUpgrade(old, 10, 11);

        Cursor c = old.rawQuery("SELECT money_move_type FROM money_move ORDER BY _id", null);
        c.moveToFirst();
        assertEquals(MyDBHandler.MONEY_MOVE_TYPE_PAYMENT, c.getInt(0));
        c.moveToNext();
        assertEquals(MyDBHandler.MONEY_MOVE_TYPE_SALE, c.getInt(0));
        c.close();
        old.close();
    }

    @Test
    public void theLinesOfANewOrderAreSeenEachMenuKeepsItsLineAndARemovedProductChargesNothing() throws Exception {
        db.updateProducts(new JSONArray()
                .put(new JSONObject().put("id", 5).put("name", "Cafe").put("price", 1.5))
                .put(new JSONObject().put("id", 6).put("name", "Menu del dia").put("price", 10).put("multiple", 1)));
        db.removeProducts(false);
        db.addOrderProduct(0, 5, 2.0, 1.5, "", 0, 0, 0);
        // Lines added with order 0 belong to the order being built, which OrderInfo sees.
        assertTrue(db.new OrderInfo().getHasProducts());

        // Two identical adds of the menu product (multiple = 1) stay as two separate lines.
        db.addOrderProduct(0, 6, 1.0, 10.0, "", 0, 0, 0);
        db.addOrderProduct(0, 6, 1.0, 10.0, "", 0, 0, 0);
        assertEquals(2, count("SELECT COUNT(*) FROM orders_products WHERE orders_products_product = 6"));

        int order = Till.parkedOrder(db, 1, 3);
        // 2 × 1.5 + 10 + 10 = 23.0; removing the coffee leaves 20.0.
        assertEquals(23.0, db.getOrder(order).getTotal(), 0.001);
        db.removeOrderProduct(order, 5);
        assertEquals(20.0, db.getOrder(order).getTotal(), 0.001);
    }

    @Test
    public void anOrderIsSavedClosedWithTheNextTicketQueuedAndAnnulled() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        // The terminal id 5 set here is passed again to getNotSendedOrders below.
        new Setting(app).setValue(app.getString(R.string.setting_terminal_id), "5");
        db.addShift("11", "2026-12-17 08:00:00", "7", "0", "100,50", "0", 0, "1", "2", "Firma", "Local", 41);
        JSONArray products = new JSONArray()
                .put(new JSONObject().put("id", 5).put("name", "Cafe").put("price", 1.5).put("kitchen", 0));
        db.updateProducts(products);
        db.removeProducts(false);
        // An older closed order of the same shift holds ticket 41.
        db.execSQL("INSERT INTO orders (orders_ticket, orders_shift_id, orders_status, orders_send) VALUES ('41', 11, 2, 1)", new String[0]);

        // Two adds of the same ordinary product merge into one line of quantity 3, so the total is
        // 3 × 1.5 = 4.5.
        db.addOrderProduct(0, 5, 2.0, 1.5, "", 0, 0, 0);
        db.addOrderProduct(0, 5, 1.0, 1.5, "", 0, 0, 0);
        final long[] saved = new long[1];
        db.saveOrder(0L, 7L, 1L, 3L, 1L, 2, 1L, db.new OrderInfo(), new DB.OnOrderSaveListener() {
            public void onOrderSave(long id) { saved[0] = id; }
            public void onError(String err) { }
        });
        int orderId = (int) saved[0];
        DB.OrderInfo order = db.getOrder(orderId);
        assertTrue(order.isOpened());
        assertEquals(4.5, order.getTotal(), 0.001);
        assertEquals(1, order.getOrderProducts().size());
        // The saved order takes the id of the open shift, 11.
        assertEquals(11, (int) order.getShiftId());
        // The order screen reloads the same order with its lines.
        order.reloadOrderInfo();
        assertEquals(1, order.getOrderProducts().size());
        assertEquals(3.0, order.getOrderProducts().get(0).getQuantity(), 0.001);
        // Open orders are not uploaded.
        assertTrue(db.getNotSendedOrders("u1").isEmpty());

        final long[] ticket = new long[1];
        // Tickets continue from the highest number in the shift: 41 is held, so the next is 42.
        db.makeNewTicketId(orderId, 0, new DB.OnMakeNewTicketIdListener() {
            public void onMakeNewTicketId(long id, long ticketId) { ticket[0] = ticketId; }
            public void onError(String err) { }
        });
        assertEquals(42, ticket[0]);
        db.updateOrderSetClosed(orderId, 7, "");
        order = db.getOrder(orderId);
        assertTrue(order.isClosed());
        assertEquals("42", order.getTicket());

        // Only the closed, unsent order is queued; setting its send status to 1 takes it off the
        // queue.
        List<DB.OrderInfo> toSend = db.getNotSendedOrders("u2", 5);
        assertEquals(1, toSend.size());
        assertEquals(orderId, (int) toSend.get(0).getId());
        db.setOrderSendStatus((long) orderId, 1);
        assertTrue(db.getNotSendedOrders("u3").isEmpty());

        // Annulling sets the total to 0.0 and queues the order again, while its lines stay in
        // orders_products.
        db.setOrderDeleted(orderId, 3, "error", "");
        order = db.getOrder(orderId);
        assertTrue(order.isDelete());
        assertEquals(0.0, order.getTotal(), 0.001);
        // The annulment is queued again.
        assertEquals(1, db.getNotSendedOrders("u4").size());
        assertNotEquals(0, count("SELECT COUNT(*) FROM orders_products WHERE orders_products_order = " + orderId));
    }
}
