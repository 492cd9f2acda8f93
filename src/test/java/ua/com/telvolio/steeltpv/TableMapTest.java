/*
 * Checks the table map of a terminal set to start from the map. It shows zone headers, a table's
 * open order total, and a tap on a table opens the order screen for it. setUp resets the database,
 * stores the server address, opens the shift and then turns the map setting on. The test parks one
 * order at Mesa 1 before starting the map, so the map's first load shows it.
 */
package ua.com.telvolio.steeltpv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import stubs.BackOfficeServer;

/** The table map a terminal set to start from the map opens after login. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class TableMapTest {

    private BackOfficeServer server;
    private DB db;

    @Before
    public void setUp() throws Exception {
        db = TestEnv.freshDB();
        server = TestEnv.startServer();
        Screens.requestsAtOnce();
        Till.openShift();
        // Stored locally only, after the shift is open; the map is started directly by intent
        // below.
        new Setting(TestEnv.app()).setValue(TestEnv.app().getString(R.string.setting_starts_from_map), true);
    }

    @After
    public void tearDown() {
        Screens.closeAll();
        server.stop();
        Perm.setPermissions(null);
    }

    @Test
    public void zonesAndTablesShowTheirOpenOrdersTotalsAndATableOpensItsOrder() throws Exception {
        // Two coffees at 1.20 and a tortilla at 4.50 at Mesa 1: 6.90.
        int order = Till.parkedOrder(db, 1, 1, new double[]{10, 2, 1.2}, new double[]{20, 1, 4.5});
        MapActivity map = Screens.start(new Intent(TestEnv.app(), MapActivity.class));
        View grid = map.findViewById(R.id.map_recycler_view);
        // The zone's name is shown upper-cased in its header cell.
        assertEquals("SALON", ((TextView) Screens.table(grid, "Salon").findViewById(R.id.tvNameZone)).getText().toString());
        assertEquals(View.VISIBLE, Screens.table(grid, "Terraza").findViewById(R.id.tvNameZone).getVisibility());
        View mesa1 = Screens.table(grid, "Mesa 1");
        // A table with an open order shows its total and the non-free marker.
        assertEquals("6.90", ((TextView) mesa1.findViewById(R.id.tvTotal)).getText().toString());
        assertEquals(View.VISIBLE, mesa1.findViewById(R.id.tblNonFree).getVisibility());
        // A table with no open order hides its total.
        assertEquals(View.GONE, Screens.table(grid, "Mesa 2").findViewById(R.id.tvTotal).getVisibility());

        Screens.click(mesa1);
        MainActivity screen = Screens.next(map);
        // The order screen gets the parked order's id through the orderId extra.
        assertEquals(order, screen.getIntent().getIntExtra("orderId", 0));
        assertEquals("Total:  6.90", ((TextView) screen.findViewById(R.id.tvOrderTotal)).getText().toString());
        assertEquals("Mesa 1", ((TextView) screen.findViewById(R.id.tvTable)).getText().toString());

        // Parking the order again brings the map back.
        Screens.click(screen, R.id.btnLeftOpened);
        assertTrue(screen.isFinishing());
        // T1 has no order, so it opens an empty order that totals 0.00.
        Screens.click(Screens.table(grid, "T1"));
        screen = Screens.next(map);
        assertEquals("T1", ((TextView) screen.findViewById(R.id.tvTable)).getText().toString());
        assertEquals("Total:  0.00", ((TextView) screen.findViewById(R.id.tvOrderTotal)).getText().toString());
    }
}
