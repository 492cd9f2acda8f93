/*
 * Runs ServiceComandero end to end over a real TCP socket on port 27010, the way a handheld talks
 * to the tablet. Each test starts from a fresh database and a stub back office and opens a shift.
 * It then runs the service's JobIntentService job by hand: it binds the service and calls startJob
 * with a proxy callback that hands out the one queued work item. Setup waits until the port
 * answers a ping. Every request goes through ask, which writes a raw HTTP POST with the version
 * and action in the query string and parses the JSON after the headers. tearDown ends the serving
 * thread by taking its server socket away.
 */
package ua.com.telvolio.steeltpv;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.IJobCallback;
import android.app.job.IJobService;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Binder;
import android.os.Looper;
import android.support.v4.app.JobIntentService;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.util.ArrayDeque;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import stubs.BackOfficeServer;

/** A handheld's requests to the tablet's port 27010, served by ServiceComandero as the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class ServiceComanderoTest {

    /**
     * The version that the two-argument ask sends; the service accepts it for every action these
     * tests call, while the minimum-version test sends 1001018 to be refused.
     */
    private static final String VERSION = "1001019";

    private BackOfficeServer server;
    private Context app;
    private ServiceComandero service;
    /**
     * Id of the shift opened in setUp; the empty order that getorderbyzone returns for a free
     * table is expected to carry it.
     */
    private int shiftId;

    @Before
    public void setUp() throws Exception {
        TestEnv.freshDB();
        server = TestEnv.startServer();
        app = TestEnv.app();
        // The tablet's sync and login open the shift.
        Till.openShift();
        // getOpenedShift("t") gives the open shift's id; a value above 0 shows openShift worked
        // before the service is started.
        shiftId = DB.getInstance(app).getOpenedShift("t");
        assertTrue(shiftId > 0);
        // Started last, so the service serves the fresh database and the shift already opened.
        startService();
    }

    @After
    public void tearDown() throws Exception {
        // Before the stub server stops; if startService failed before building the service,
        // service is null and stopService returns at once.
        stopService();
        server.stop();
    }

    /** SelectorActivity's call; Robolectric's JobScheduler keeps the job but drops its work, so the scheduler's part is done here. */
    private void startService() throws Exception {
        // JobIntentService keeps, per service, the JobScheduler of the first application that enqueued it.
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
        Intent work = new Intent();
        // Schedules the job under JOB_ID; the same Intent is queued by hand below as the job's
        // only work.
        ServiceComandero.enqueueWork(app, work);
        JobInfo job = shadowOf((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE))
                .getPendingJob(ServiceComandero.JOB_ID);
        assertEquals(ServiceComandero.class.getName(), job.getService().getClassName());
        // The one work item: the first dequeueWork returns it and every later call returns null,
        // which tells JobIntentService no work is left. The poll is synchronized because the
        // service may call dequeueWork from a thread other than the test's.
        final ArrayDeque<JobWorkItem> queue = new ArrayDeque<>();
        queue.add(new JobWorkItem(work));
        IJobCallback callback = (IJobCallback) Proxy.newProxyInstance(IJobCallback.class.getClassLoader(),
                new Class<?>[]{IJobCallback.class}, (proxy, method, args) -> {
                    if (method.getName().equals("dequeueWork")) {
                        synchronized (queue) {
                            return queue.poll();
                        }
                    }
                    // completeWork answers true; every other callback method gets null.
                    return method.getName().equals("completeWork") ? Boolean.TRUE : null;
                });
        Binder scheduler = new Binder();
        // With the callback attached under IJobCallback's descriptor, the service's asInterface on
        // this binder returns the proxy directly instead of a remote stub.
        scheduler.attachInterface(callback, IJobCallback.class.getName());
        // onBind gives the job engine's binder, and startJob on it hands the job to the service as
        // the platform would.
        service = Robolectric.buildService(ServiceComandero.class).create().get();
        IJobService.Stub.asInterface(service.onBind(new Intent().setComponent(job.getService())))
                .startJob(new JobParameters(scheduler, null, job.getId(), job.getExtras(), job.getTransientExtras(),
                        null, 0, false, false, false, null, null, null));
        // Runs what startJob posted to the main looper, which gets the service's background work
        // going.
        shadowOf(Looper.getMainLooper()).idle();
        // Until the service's socket listens, connecting throws an IOException; tries are retried
        // every 50 ms for up to 10 seconds, after which the last IOException is rethrown.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            try {
                ask("internet", "");
                return;
            } catch (IOException e) {
                if (System.currentTimeMillis() > end) throw e;
                Thread.sleep(50);
            }
        }
    }

    /**
     * onHandleWork serves until its socket fails with something other than an IOException: the socket is
     * taken away and closed, and the serving thread ends on the null it then meets.
     */
    private void stopService() throws Exception {
        if (service == null) return;
        Field field = ServiceComandero.class.getDeclaredField("mServerSocket");
        field.setAccessible(true);
        ServerSocket socket = (ServerSocket) field.get(service);
        CountDownLatch ended = new CountDownLatch(1);
        Thread.UncaughtExceptionHandler platform = Thread.getDefaultUncaughtExceptionHandler();
        // The serving thread's ending exception goes to this handler, which releases the latch;
        // the platform's handler is put back in finally so later tests keep it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> ended.countDown());
        try {
            // Nulled before the close, so that when the blocked accept fails the thread finds
            // null, as the method's comment describes.
            field.set(service, null);
            socket.close();
            // Fails the test if the serving thread has not ended within 10 seconds.
            assertTrue("the service's thread ends", ended.await(10, TimeUnit.SECONDS));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(platform);
        }
    }

    private JSONObject ask(String action, String body) throws Exception {
        return ask(VERSION, action, body);
    }

    /** One request as a handheld sends it; the reply is read until the tablet closes the connection. */
    private JSONObject ask(String version, String action, String body) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", 27010)) {
            // A 10 s read timeout makes a reply that never ends fail the test instead of hanging
            // it.
            socket.setSoTimeout(10000);
            OutputStream out = socket.getOutputStream();
            // Content-Length counts UTF-8 bytes, not chars:
            // "login=ana&password=contraseña&level=1&terminal_id=5" is 51 chars but 52 bytes,
            // since ñ takes two.
            out.write(("POST /?v=" + version + "&a=" + action + "& HTTP/1.1\r\nHost: tablet\r\nContent-Length: "
                    + body.getBytes(UTF_8).length + "\r\n\r\n" + body).getBytes(UTF_8));
            out.flush();
            // readAllBytes returns only when the tablet closes the connection, so reply holds the
            // status line, headers and body.
            String reply = new String(socket.getInputStream().readAllBytes(), UTF_8);
            assertTrue(reply, reply.startsWith("HTTP/1.1 200 OK\r\n"));
            // The JSON body starts 4 chars past the blank line that ends the headers.
            return new JSONObject(reply.substring(reply.indexOf("\r\n\r\n") + 4));
        }
    }

    private JSONObject saveOrder(JSONObject order) throws Exception {
        // The order travels URL-encoded in the form field "order".
        return ask("saveorder", "order=" + URLEncoder.encode(order.toString(), "UTF-8"));
    }

    /**
     * total is quantity × price; line(2, 10, 2, 1.2) gives a total of 2.4.
     */
    private static JSONObject line(int id, int product, double quantity, double price) throws Exception {
        return new JSONObject().put("_id", id).put("product_id", product).put("quantity", quantity)
                .put("price", price).put("total", quantity * price);
    }

    @Test
    public void handheldsBelowTheMinimumVersionOnlyGetThePing() throws Exception {
        // The ping is answered even below the minimum version; the error for sync names the
        // minimum and the handheld's version.
        assertTrue(ask("1001018", "internet", "").getBoolean("success"));
        JSONObject refused = ask("1001018", "sync", "user_id=1");
        assertFalse(refused.getBoolean("success"));
        assertTrue(refused.getString("error"), refused.getString("error").endsWith(" 1.1.19 (actual 1.1.18)"));
        assertFalse(refused.has("user"));
    }

    @Test
    public void loginNeedsTheRightPasswordTheLevelAndThisTerminal() throws Exception {
        JSONObject ok = ask("login", "login=Ana&password=1234&level=5&terminal_id=5");
        assertTrue(ok.getBoolean("success"));
        assertEquals(1, ok.getJSONObject("user").getInt("user_id"));
        assertEquals("Ana Garcia", ok.getJSONObject("user").getString("name"));
        // The login reply carries what sync gives.
        assertEquals(2, ok.getJSONArray("users").length());
        assertEquals(2, ok.getJSONArray("zones").length());

        for (String body : new String[]{"login=ana&password=4321&level=1&terminal_id=5",
                "login=luis&password=abcd&level=5&terminal_id=5"}) {
            JSONObject refused = ask("login", body);
            assertFalse(body, refused.getBoolean("success"));
            assertEquals(body, "Login or password incorrect!", refused.getString("error"));
        }
        assertTrue(ask("login", "login=luis&password=abcd&level=1&terminal_id=5").getBoolean("success"));

        // A body with letters beyond ASCII is read to its last byte and answered.
        assertFalse(ask("login", "login=ana&password=contraseña&level=1&terminal_id=5").getBoolean("success"));

        // The right credentials from terminal 6 are refused because sync reports this tablet as
        // terminal 5.
        JSONObject other = ask("login", "login=ana&password=1234&level=1&terminal_id=6");
        assertFalse(other.getBoolean("success"));
        assertEquals("Terminal ids does not equal!", other.getString("error"));
    }

    @Test
    public void syncGivesTheHandheldTheTerminalsUsersOptionsPriceListsZonesAndPaymentMethods() throws Exception {
        JSONObject sync = ask("sync", "user_id=2");
        assertTrue(sync.getBoolean("success"));
        assertEquals("Luis Perez", sync.getJSONObject("user").getString("name"));
        assertEquals(2, sync.getJSONArray("users").length());
        JSONObject terminal = sync.getJSONObject("terminal");
        assertEquals(5, terminal.getInt("idx"));
        assertEquals(1, terminal.getJSONObject("config").getInt("mostrar_precios"));
        JSONObject punto = sync.getJSONArray("coci").getJSONObject(0);
        assertEquals("Punto", punto.getString("name"));
        assertEquals(3, punto.getJSONArray("values").length());
        // The third value of the first option group is flagged not to print.
        assertTrue(punto.getJSONArray("values").getJSONObject(2).getBoolean("not_print"));
        assertEquals("General", sync.getJSONArray("tarifs").getJSONObject(0).getString("name"));
        assertEquals("Primero", sync.getJSONArray("tramos").getJSONObject(0).getString("name"));
        assertEquals(2, sync.getJSONArray("zones").length());
        JSONArray tables = sync.getJSONArray("tables");
        assertEquals(3, tables.length());
        // The third table belongs to zone 2.
        assertEquals(2, tables.getJSONObject(2).getInt("zone"));
        assertEquals(3, sync.getJSONArray("payment_methods").length());
    }

    @Test
    public void theCatalogPricesFollowTheZoneAndThePriceList() throws Exception {
        JSONObject catalog = ask("getcatalog", "zone_id=2&tarif_id=2");
        assertTrue(catalog.getBoolean("success"));
        assertEquals(2, catalog.getJSONObject("categories").getJSONArray("data").length());
        JSONObject products = catalog.getJSONObject("products");
        JSONArray data = products.getJSONArray("data");
        assertEquals(4, data.length());
        // structure maps each field name to its index in a data row, so price, options and sizes
        // are read by position.
        int price = products.getJSONObject("structure").getInt("price");
        // Cafe solo: list 2 price 1.50 and the Terraza supplement 0.30; Cerveza: list 2 price.
        assertEquals(10, data.getJSONArray(0).getInt(0));
        assertEquals(1.80, data.getJSONArray(0).getDouble(price), 0.001);
        assertEquals(2.50, data.getJSONArray(1).getDouble(price), 0.001);
        JSONArray tortilla = data.getJSONArray(2);
        assertEquals(4.50, tortilla.getDouble(price), 0.001);
        assertEquals(1, tortilla.getJSONArray(products.getJSONObject("structure").getInt("options")).getInt(0));
        JSONArray sizes = tortilla.getJSONArray(products.getJSONObject("structure").getInt("sizes"));
        assertEquals("Media", sizes.getJSONObject(0).getString("strsize"));
        assertEquals(-2.0, sizes.getJSONObject(0).getDouble("suplem"), 0.001);

        // Zone 1 with list 1 prices the first product at 1.20.
        JSONArray salon = ask("getcatalog", "zone_id=1&tarif_id=1").getJSONObject("products").getJSONArray("data");
        assertEquals(1.20, salon.getJSONArray(0).getDouble(price), 0.001);
    }

    @Test
    public void aPartialCloseChargesOnlyTheLinesWithSomethingToCharge() throws Exception {
        // A tortilla, and a beer with a coffee that goes with it.
        JSONArray lines = new JSONArray().put(line(1, 20, 1, 4.5)).put(line(2, 11, 1, 2.0))
                .put(line(3, 10, 1, 0).put("depend", 2));
        JSONObject order = new JSONObject().put("id", 0).put("zone", new JSONObject().put("id", 1))
                .put("table", new JSONObject().put("id", 1)).put("user_id", 1).put("is_opened", 1)
                .put("tarif_id", 1).put("person_count", 1).put("products", lines);
        // The id from the first save is written back so the later saves update this order instead
        // of opening another.
        order.put("id", saveOrder(order).getJSONObject("order").getLong("id"));

        // Only the tortilla gets a quantity and total to charge; the beer gets none, and the
        // coffee depends on the beer.
        lines.getJSONObject(0).put("quantityC", 1).put("totalC", 4.5);
        // close_parcial makes the service answer with a separate order, orderParcial, for the
        // charged lines.
        long charged = saveOrder(order.put("close_parcial", 1)).getJSONObject("orderParcial").getLong("id");
        Cursor c = DB.getInstance(app).rawQuery("SELECT orders_products_product FROM orders_products WHERE orders_products_order = " + charged);
        // Only the line with something to charge was moved, so the partial order holds the single
        // tortilla line (product 20).
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(20, c.getInt(0));
        c.close();
    }

    @Test
    public void aHandheldOpensATableAddsLinesAndClosesTheOrder() throws Exception {
        // A free table gives an order with id 0 and is_opened -1, carrying the open shift and list
        // 1.
        JSONObject free = ask("getorderbyzone", "zone_id=1&table_id=1&user_id=1").getJSONObject("order_info");
        assertEquals(0, free.getInt("id"));
        assertEquals(-1, free.getInt("is_opened"));
        assertEquals("Mesa 1", free.getJSONObject("table").getString("name"));
        assertEquals(shiftId, free.getInt("shift_id"));
        assertEquals(1, free.getInt("tarif_id"));

        JSONObject order = new JSONObject().put("id", 0).put("zone", new JSONObject().put("id", 1))
                .put("table", new JSONObject().put("id", 1)).put("user_id", 1).put("is_opened", 1)
                .put("tarif_id", 1).put("person_count", 2)
                .put("products", new JSONArray().put(line(1, 20, 1, 4.5).put("size_id", 2)
                        .put("options", new JSONArray().put(new JSONObject().put("value", 3)))
                        .put("tramo", new JSONObject().put("id", 1))));
        JSONObject saved = saveOrder(order).getJSONObject("order");
        long id = saved.getLong("id");
        assertTrue(id > 0);
        // An order still open has no ticket yet.
        assertEquals(0, saved.getInt("ticket"));

        JSONObject open = ask("getorderbyzone", "zone_id=1&table_id=1&user_id=1").getJSONObject("order_info");
        assertEquals(id, open.getLong("id"));
        assertEquals(1, open.getInt("is_opened"));
        assertEquals(4.5, open.getDouble("total"), 0.001);
        JSONObject tortilla = open.getJSONArray("products").getJSONObject(0);
        assertEquals("Tortilla", tortilla.getString("name"));
        assertEquals("Entera", tortilla.getString("size_name"));
        assertEquals("Normal", tortilla.getJSONArray("options").getJSONObject(0).getString("valueName"));
        assertEquals("Primero", tortilla.getJSONObject("tramo").getString("name"));
        JSONObject busyTables = ask("tableorders", "");
        assertTrue(busyTables.getBoolean("success"));
        JSONArray tableOrders = busyTables.getJSONArray("tableOrders");
        assertEquals(1, tableOrders.length());
        assertEquals("z-1-1", tableOrders.getJSONObject(0).getString("id"));
        // The busy table's total comes as a string with two decimals.
        assertEquals("4.50", tableOrders.getJSONObject(0).getString("total"));

        // Another handheld's new order for the same table is refused.
        JSONObject refused = saveOrder(new JSONObject(order.toString()));
        assertFalse(refused.getBoolean("success"));
        assertEquals("There is an active order for this zone/table!", refused.getString("error"));

        // With the saved id the save updates the order: the added line is 2 × 1.20 = 2.40, so the
        // total becomes 4.50 + 2.40 = 6.90.
        order.put("id", id);
        order.getJSONArray("products").put(line(2, 10, 2, 1.2));
        assertTrue(saveOrder(order).getBoolean("success"));
        open = ask("getorderbyzone", "zone_id=1&table_id=1&user_id=1").getJSONObject("order_info");
        assertEquals(2, open.getJSONArray("products").length());
        assertEquals(6.9, open.getDouble("total"), 0.001);

        // is_opened 0 with a payment method closes the order; the reply carries its ticket, 1, and
        // the table reads as free again.
        order.put("is_opened", 0).put("payment_method_id", 2);
        assertEquals(1, saveOrder(order).getJSONObject("order").getInt("ticket"));
        assertEquals(0, ask("getorderbyzone", "zone_id=1&table_id=1&user_id=1").getJSONObject("order_info").getInt("id"));
        assertEquals(0, ask("tableorders", "").getJSONArray("tableOrders").length());
        JSONArray closed = ask("orderlist", "").getJSONArray("orderList");
        assertEquals(1, closed.length());
        assertEquals(id, closed.getJSONObject(0).getLong("id"));
        assertEquals(0, closed.getJSONObject(0).getInt("is_opened"));
        assertEquals(1, closed.getJSONObject(0).getInt("ticket"));
        assertEquals(2, closed.getJSONObject(0).getInt("payment_method_id"));
    }
}
