/*
 * Checks that charging part of a parked order splits it: the marked lines become a new closed
 * order with its own ticket and receipt, and the rest stays open. setUp stores the server and
 * printer addresses; the test then resets the database, opens the shift and parks the order before
 * opening the charge screen by intent with the order's id.
 */
package ua.com.telvolio.steeltpv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import stubs.BackOfficeServer;
import stubs.PrinterStub;

/** Charging part of an open order, as the order screen's "Cobro" menu item opens it. */
@RunWith(RobolectricTestRunner.class)
public class SplitPaymentTest {

    private BackOfficeServer server;
    private PrinterStub printer;

    @Before
    public void setUp() throws Exception {
        server = TestEnv.startServer();
        printer = TestEnv.startPrinter(R.string.setting_printer_ip);
    }

    @After
    public void tearDown() {
        server.stop();
        printer.stop();
        Perm.setPermissions(null);
    }

    @Test
    public void theTortillaIsChargedAsANewClosedOrderWithItsOwnTicketAndTheCoffeesStay() throws Exception {
        DB db = TestEnv.freshDB();
        Till.openShift();
        // Two coffees at 1.20 and a tortilla at 4.50 parked at Mesa 1, total 6.90.
        int open = Till.parkedOrder(db, 1, 1, new double[]{10, 2, 1.2}, new double[]{20, 1, 4.5});
        Intent charge = new Intent(TestEnv.app(), CobroActivity.class).putExtra("orderId", open);
        // Cancel leaves before anything is marked to charge.
        CobroActivity left = Robolectric.buildActivity(CobroActivity.class, charge).setup().get();
        // Cancelling before any line is marked finishes the screen with result 0 (RESULT_CANCELED)
        // and charges nothing.
        left.findViewById(R.id.btnCancel).performClick();
        assertTrue(left.isFinishing());
        assertEquals(0, shadowOf(left).getResultCode());

        // A second screen is opened with the same intent, since the first one has finished.
        CobroActivity screen = Robolectric.buildActivity(CobroActivity.class, charge).setup().get();
        // Close-and-print stays disabled until some quantity is marked to charge.
        assertFalse(screen.findViewById(R.id.btnCloseAndPrint).isEnabled());

        ListView lines = screen.findViewById(R.id.lvProducts);
        // Lines come newest first: the tortilla, then the coffees.
        assertEquals("Tortilla", ((TextView) Till.row(lines, 0).findViewById(R.id.tvItmOrderProductName)).getText().toString());
        // Plus marks one unit of the tortilla to charge, so the total is 1 × 4.50 = 4.50.
        Till.row(lines, 0).findViewById(R.id.ibPlus).performClick();
        assertEquals("Total: 4.50", ((TextView) screen.findViewById(R.id.tvTotals)).getText().toString());
        screen.findViewById(R.id.btnCloseAndPrint).performClick();

        assertTrue(screen.isFinishing());
        // The result code carries the id of the new closed order, not a success flag.
        int charged = shadowOf(screen).getResultCode();
        DB.OrderInfo paid = db.getOrder(charged);
        assertTrue(paid.isClosed());
        // "1" is the shift's first ticket number, as no ticket was issued before in this test.
        assertEquals("1", paid.getTicket());
        assertEquals(4.5, paid.getTotal(), 0.001);
        DB.OrderInfo rest = db.getOrder(open);
        assertTrue(rest.isOpened());
        // The open order keeps only the coffees: 2 × 1.20 = 2.40.
        assertEquals(2.4, rest.getTotal(), 0.001);

        // Printing runs in the background, so the test polls for the receipt's total line.
        TestEnv.await("receipt", () -> printer.text().contains("Total  4.50"));
        String receipt = printer.text();
        assertTrue(receipt, receipt.contains(" Tortilla                           1      4.50"));
        // The receipt lists only the charged line.
        assertFalse(receipt, receipt.contains("Cafe solo"));
    }
}
