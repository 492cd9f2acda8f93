/*
 * Exercises the terminal's exchanges with a stub back-office server under Robolectric: the full
 * sync, login and shift opening, shift closing, order upload by SyncService, client search and
 * creation, crash reporting and the version check. Each test gets a fresh database and a newly
 * started server from TestEnv, and tearDown stops the server and resets the permissions so nothing
 * carries over to the next test. Asynchronous Sync calls answer through callbacks that write into
 * one-element arrays, and await polls until the array holds an answer.
 */
package ua.com.telvolio.steeltpv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ua.com.telvolio.steeltpv.TestEnv.TERMINAL_ID;
import static ua.com.telvolio.steeltpv.TestEnv.await;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import stubs.BackOfficeServer;

@RunWith(RobolectricTestRunner.class)
public class BackOfficeJobsTest {

    private BackOfficeServer server;
    private DB db;
    private Context app;

    @Before
    public void setUp() throws Exception {
        db = TestEnv.freshDB();
        server = TestEnv.startServer();
        app = TestEnv.app();
    }

    @After
    public void tearDown() {
        server.stop();
        // Permissions are set through a static method and a sync loads them, so they are reset
        // here with null to keep tests independent.
        Perm.setPermissions(null);
    }

    /**
     * from is pasted right after FROM, so it may carry a WHERE clause, as in "orders WHERE
     * orders_send = 0" below.
     */
    private int count(String from) {
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + from);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    /** Logs in as the login screen does and gives the user id the server answered. */
    private int auth(String login, String password, double saldo) throws Exception {
        // Starts at -1 so await can tell "no answer yet" from a real id; a wrong password answers
        // 0, not -1.
        final int[] user = {-1};
        // The callback arrives asynchronously; only userid is kept and the reported last balance
        // is ignored here.
        new Sync(app).auth(login, password, saldo, 0, (userid, lastSaldo) -> user[0] = userid);
        await("auth", () -> user[0] >= 0);
        return user[0];
    }

    @Test
    public void theSyncFillsCatalogueZonesMoneyPermissionsAndTerminalSettings() throws Exception {
        // A setting changed on this terminal is kept by the server and comes back with the next sync.
        new Sync(app).sendConfigParam("s_comienza_desde_mapa", true);
        // The server stores the boolean flag as the string "1", so the comparison is against text.
        await("save_config", () -> "1".equals(server.terminalSettings(TERMINAL_ID).get("s_comienza_desde_mapa")));

        final boolean[] done = {false};
        Sync sync = new Sync(app);
        // Any message posted to this handler counts as the sync having finished; its content is
        // not inspected.
        sync.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                done[0] = true;
            }
        });
        sync.updateMain();
        await("sync", () -> done[0]);

        // Expected row counts pair with table names by index, so both arrays must keep the same
        // length and order; for example money is the fifteenth entry and expects 5 rows.
        String[] tables = {"user", "category", "product", "prices", "pricelist", "options", "option_value", "suples",
                "tramos", "sizes", "product_sizes", "zone", "tables", "nulos", "money", "shift_account", "payment_type"};
        int[] rows = {2, 2, 4, 2, 2, 1, 3, 1, 2, 2, 2, 2, 3, 2, 5, 3, 2};
        for (int i = 0; i < tables.length; i++) {
            assertEquals(tables[i], rows[i], count(tables[i]));
        }
        // login returns the local user id, 1 for ana after the sync.
        assertEquals(1, db.login("ana", "1234"));
        assertEquals(5, Perm.ANUL_TICKET.getValue());
        Setting setting = new Setting(app);
        // The config, default zone and map-start flag all come back from the server as local
        // settings, including the flag sent at the start of this test.
        assertEquals("{\"mostrar_precios\":1}", setting.getValue(app.getString(R.string.setting_config_comandero), ""));
        assertEquals("1", setting.getValue(app.getString(R.string.setting_default_zone), ""));
        assertTrue(setting.getValue(app.getString(R.string.setting_starts_from_map), false));
    }

    @Test
    public void loginWithTheRightPasswordOpensTheShiftWithTheBalanceSentAndAWrongOneGetsNoUser() throws Exception {
        // A wrong password gives user id 0 and opens no shift on the server.
        assertEquals(0, auth("ana", "4321", 80));
        assertTrue(server.shifts(TERMINAL_ID).isEmpty());

        // The login name matches regardless of case: "Ana" logs in as "ana" and opens a shift with
        // status "0" and the 80 passed as its saldo.
        assertEquals(1, auth("Ana", "1234", 80));
        List<JSONObject> shifts = server.shifts(TERMINAL_ID);
        assertEquals(1, shifts.size());
        assertEquals("0", shifts.get(0).getString("status"));
        assertEquals(80.0, shifts.get(0).getDouble("saldo"), 0.001);
        int open = db.getOpenedShift("t");
        // The locally opened shift carries the server's shift id, the initial balance and the
        // local name "Centro".
        assertEquals(shifts.get(0).getInt("id"), open);
        assertEquals(80.0, db.getShift(open).getInitialBalance(), 0.001);
        assertEquals("Centro", db.getShift(open).getLocaleName());
    }

    @Test
    public void closingTheShiftClosesTheServersShiftWhoseBalanceTheLoginScreenThenReads() throws Exception {
        assertEquals(1, auth("ana", "1234", 50));
        int shiftId = db.getOpenedShift("t");
        // The 80 among updateShift's positional arguments is what reaches the server as
        // finalbalance below.
        db.updateShift(shiftId, 0, 0, 0, 50, 0, 0, 30, 0, 0, 80, "", "");

        // Boolean starts as null so await waits for either answer, true or false.
        final Boolean[] closed = {null};
        // sendShift is given a real Activity built by Robolectric as its context, unlike the other
        // Sync calls here.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        new Sync(screen).sendShift(new JSONObject().put("shift", db.getShift(shiftId).asJSON()),
                isClosed -> closed[0] = isClosed);
        await("shift", () -> closed[0] != null);
        assertTrue(closed[0]);
        JSONObject shift = server.shifts(TERMINAL_ID).get(0);
        assertEquals("1", shift.getString("status"));
        // The final balance is read as text and any decimal comma is turned into a point before
        // parsing, so "80,00" becomes 80.0.
        assertEquals(80.0, Double.parseDouble(shift.getString("finalbalance").replace(",", ".")), 0.001);

        final double[] lastSaldo = {-1};
        // After closing, the user sync reports the closed shift's final balance, and no local
        // shift remains open (0).
        new Sync(app).updateUsersAndClosing((userid, balance) -> lastSaldo[0] = balance);
        await("closing", () -> lastSaldo[0] >= 0);
        assertEquals(80.0, lastSaldo[0], 0.001);
        assertEquals(0, db.getOpenedShift("t"));
    }

    @Test
    public void theServiceUploadsAClosedOrderAndMarksItSent() throws Exception {
        // Sets up shift 3 and product 10, then one line of 2 at 1.2 for the order being built
        // (order 0).
        db.addShift("3", "2026-12-17 08:00:00", "1", "0", "0", "0", 0, "1", "1", "Bar", "Centro", 0);
        db.updateProducts(new JSONArray().put(new JSONObject().put("id", 10).put("name", "Cafe solo").put("price", 1.2)));
        db.addOrderProduct(0, 10, 2.0, 1.2, "", 0, 0, 0);
        final long[] saved = {0};
        // saved[0] is read right after the call without await, so the test relies on onOrderSave
        // running before saveOrder returns.
        db.saveOrder(0L, 1L, 1L, 1L, 1L, 2, 1L, db.new OrderInfo(), new DB.OnOrderSaveListener() {
            public void onOrderSave(long id) { saved[0] = id; }
            public void onError(String err) { }
        });
        int orderId = (int) saved[0];
        // Only a closed order is queued for upload; the 3 given here is sent as the order's
        // closingid.
        db.updateOrderSetClosed(orderId, 3, "");

        // The finally destroys the service even if await throws, so its background work does not
        // outlive the test.
        ServiceController<SyncService> service = Robolectric.buildService(SyncService.class).create().startCommand(0, 1);
        try {
            await("upload", () -> count("orders WHERE orders_send = 0") == 0);
        } finally {
            service.destroy();
        }
        List<JSONObject> orders = server.orders();
        assertEquals(1, orders.size());
        assertEquals(orderId, orders.get(0).getInt("id"));
        assertEquals(3, orders.get(0).getInt("closingid"));
        // Quantity is sent as text with three decimals: 2.0 becomes "2.000".
        assertEquals("2.000", orders.get(0).getJSONArray("products").getJSONObject(0).getString("quantity"));
        // The server's idx for the order is kept locally as its remote id.
        assertEquals(orders.get(0).getInt("idx"), (int) db.getOrder(orderId).getRemoteId());
    }

    @Test
    public void aClientIsFoundByNameAndANewOneIsSavedUnlessItHasNoName() throws Exception {
        Sync sync = new Sync(app);
        // request answers synchronously with the server's JSON, whereas saveOnServer below answers
        // through callbacks.
        JSONArray found = sync.request(new JSONObject().put("clientsearch", true).put("clienttext", "MARIA"))
                .getJSONArray("clients");
        assertEquals(1, found.length());
        ObjClient maria = new ObjClient(found.getJSONObject(0));
        assertEquals("Maria Lopez", maria.getClientName());
        assertEquals("12345678Z", maria.getClientDni());

        final ObjClient[] saved = {null};
        final String[] error = {null};
        ObjClient pedro = new ObjClient();
        pedro.set("cltenombre", "Pedro Ruiz");
        pedro.set("dnicif", "87654321X");
        pedro.saveOnServer(sync, obj -> saved[0] = obj, err -> error[0] = err);
        await("clientnew", () -> saved[0] != null || error[0] != null);
        // The new client gets id 3 from the server, and a search by its DNI finds it again.
        assertEquals(3, saved[0].getClientId());
        found = sync.request(new JSONObject().put("clientsearch", true).put("clienttext", "87654321X"))
                .getJSONArray("clients");
        assertEquals(3, new ObjClient(found.getJSONObject(0)).getClientId());

        saved[0] = null;
        // A client with no name is refused: the error callback carries the server's message,
        // nothing is passed to the success callback and the server still holds 3 clients.
        new ObjClient().saveOnServer(sync, obj -> saved[0] = obj, err -> error[0] = err);
        await("clientnew without a name", () -> saved[0] != null || error[0] != null);
        assertNull(saved[0]);
        assertEquals("El nombre del cliente es obligatorio", error[0]);
        assertEquals(3, server.clients().size());
    }

    @Test
    public void aKeptCrashReachesTheServerAndLeavesTheList() throws Exception {
        // Kept so the default handler can be restored in finally whatever happens.
        Thread.UncaughtExceptionHandler platform = Thread.getDefaultUncaughtExceptionHandler();
        // The platform's own handler, which would end the process.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> { });
        try {
            // The handler is called directly instead of throwing; success needs both the server to
            // hold the message and error_list to be empty again.
            new CustomExceptionHandler(app).uncaughtException(Thread.currentThread(), new IllegalStateException("Cajon sin papel"));
            await("crash upload", () -> count("error_list") == 0
                    && server.errors().stream().anyMatch(e -> e.optString("error").contains("Cajon sin papel")));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(platform);
        }
    }

    @Test
    public void aNewerVersionOnTheUpdateServerShowsTheUpgradeButton() throws Exception {
        // Starts hidden so only the version check can make it visible.
        View upgrade = new View(app);
        upgrade.setVisibility(View.GONE);
        new Sync(app).checkNewVersion(upgrade);
        await("version check", () -> upgrade.getVisibility() == View.VISIBLE);
    }
}
