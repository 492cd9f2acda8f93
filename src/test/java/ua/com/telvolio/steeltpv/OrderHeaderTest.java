/*
 * Opens one parked order on the order screen and changes its header fields through their dialogs
 * and spinners. The order holds product 10 twice at 1.20 and product 11 once at 2.00. Each change
 * is read back from the orders table with column. Spinner changes are followed by Screens.idle, so
 * the selection listener's write has run before the read. Lists filled from the server are awaited
 * before anything in them is selected. The client test also checks that the back-office server
 * received the client created on the tablet.
 */
package ua.com.telvolio.steeltpv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.test.platform.app.InstrumentationRegistry;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import stubs.BackOfficeServer;

/** The order's header on the order screen's first tab: where it is, who serves it, how it is priced and paid, for whom. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class OrderHeaderTest {

    private BackOfficeServer server;
    private DB db;
    /**
     * The order opened in setUp; column reads all its values by this id.
     */
    private int order;
    private MainActivity screen;

    @Before
    public void setUp() throws Exception {
        db = TestEnv.freshDB();
        server = TestEnv.startServer();
        Screens.requestsAtOnce();
        Till.openShift();
        // Two coffees and a beer at Mesa 1 (Salon), opened from the list of open orders.
        order = Till.parkedOrder(db, 1, 1, new double[]{10, 2, 1.2}, new double[]{11, 1, 2.0});
        screen = Screens.start(new Intent(TestEnv.app(), MainActivity.class).putExtra("orderId", order));
    }

    @After
    public void tearDown() {
        Screens.closeAll();
        server.stop();
        Perm.setPermissions(null);
    }

    /**
     * Every value comes back as a string, so ids and counts are compared as text, such as "2".
     */
    private String column(String name) {
        Cursor c = db.rawQuery("SELECT " + name + " FROM orders WHERE _id = " + order);
        c.moveToFirst();
        String value = c.getString(0);
        c.close();
        return value;
    }

    @Test
    public void theOrderMovesToAFreeTableAndOnTheMapATableWithAnOpenOrderOpensThatOrder() throws Exception {
        // A second parked order, at another table, which the map must open in place of the first.
        Till.parkedOrder(db, 2, 3, new double[]{11, 1, 2.0});                 // a beer at T1 (Terraza)
        // Tapped with a finger, as on the tablet: the grids keep no selection.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        Screens.click(screen, R.id.tvTable);
        // Cancel on the tables goes back to the zones.
        Screens.press(DialogInterface.BUTTON_NEGATIVE);
        // The zones dialog is back on top after the tables were cancelled.
        assertTrue(Screens.dialog().isShowing());
        // Zones and tables are shown in the same grid, so the second pick reads the grid again
        // after the first has refilled it.
        Screens.pick((GridView) Screens.dialog().findViewById(R.id.gvZoneTable), "Salon");
        Screens.pick((GridView) Screens.dialog().findViewById(R.id.gvZoneTable), "Mesa 2");
        assertEquals("2", column("orders_table"));
        assertEquals("Mesa 2", ((TextView) screen.findViewById(R.id.tvTable)).getText().toString());

        Screens.click(screen, R.id.btnViewMap);
        Screens.click(Screens.table(Screens.dialog().findViewById(R.id.map_recycler_view), "T1"));
        assertEquals("T1", ((TextView) screen.findViewById(R.id.tvTable)).getText().toString());
        // The screen now holds the other order: one product 11 at 2.00.
        assertEquals("Total:  2.00", ((TextView) screen.findViewById(R.id.tvOrderTotal)).getText().toString());
    }

    @Test
    public void sellerSeatsPriceListAndPaymentMethodAreKeptAndThePriceListRepricesTheLines() throws Exception {
        Screens.click(screen, R.id.tvUser);
        Screens.pick((GridView) Screens.dialog().findViewById(R.id.gvSellers), "Luis Perez");
        // Picking the seller stores user id 2 on the order.
        assertEquals("2", column("orders_user"));

        ((Spinner) screen.findViewById(R.id.srSeats)).setSelection(3);
        Screens.idle();
        assertEquals("3", column("orders_seats"));

        Spinner priceList = screen.findViewById(R.id.srPriceList);
        // The price lists come from the server, so the spinner is selected only once both entries
        // are in.
        TestEnv.await("price lists", () -> priceList.getCount() == 2);
        priceList.setSelection(1);                                      // Terraza: coffee 1.50, beer 2.50
        Screens.idle();
        assertEquals("2", column("orders_pricelist"));
        // Repricing gives 2 × 1.50 + 2.50 = 5.50; the cursor below returns the beer's line (2.50)
        // before the two coffees (3.00).
        assertEquals(5.5, Double.parseDouble(column("orders_total")), 0.001);
        Cursor c = db.getOrderProductsWithQuantity(order);
        c.moveToFirst();
        assertEquals(2.5, c.getDouble(c.getColumnIndex("orders_products_total")), 0.001);
        c.moveToNext();
        assertEquals(3.0, c.getDouble(c.getColumnIndex("orders_products_total")), 0.001);
        c.close();

        Spinner payment = screen.findViewById(R.id.srPaymentMethod);
        // Position 1 of the three payment methods is stored as method id 2.
        TestEnv.await("payment methods", () -> payment.getCount() == 3);
        payment.setSelection(1);                                        // Tarjeta
        Screens.idle();
        assertEquals("2", column("orders_payment_method"));
    }

    @Test
    public void aClientFoundOnTheServerAndThenANewOneAreSetOnTheOrder() throws Exception {
        EditText client = screen.findViewById(R.id.etClient);
        Screens.click(client);
        ((EditText) Screens.dialog().findViewById(R.id.etFilter)).setText("maria");
        ListView found = Screens.dialog().findViewById(R.id.lvClients);
        // The filter is looked up on the server, so the test waits for the one match before
        // picking it.
        TestEnv.await("clients found", () -> found.getAdapter().getCount() == 1);
        Screens.pick(found, 0);
        assertEquals("Maria Lopez", client.getText().toString());
        assertEquals("1", column("orders_client_id"));

        Screens.click(client);
        Screens.click(Screens.dialog().findViewById(R.id.btnNewClient));
        // Each field id is paired with the text at the same index of typed, so both arrays must
        // stay the same length and order.
        int[] fields = {R.id.etName, R.id.etDni, R.id.etNameF, R.id.etAddressF, R.id.etCityF, R.id.etRegionF, R.id.etPostCodeF};
        String[] typed = {"Pedro Ruiz", "87654321X", "Pedro Ruiz", "Calle Sol 2", "Toledo", "Toledo", "45001"};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) Screens.dialog().findViewById(fields[i])).setText(typed[i]);
        }
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Pedro Ruiz", client.getText().toString());
        // The new client gets id 3 on the order and its DNI is copied to the order's own column.
        assertEquals("3", column("orders_client_id"));
        assertEquals("87654321X", column("orders_client_dni"));
        // The server keeps clients as JSON, and the name arrives under cltenombre.
        assertTrue(server.clients().stream().anyMatch(c -> c.optString("cltenombre").equals("Pedro Ruiz")));
    }
}
