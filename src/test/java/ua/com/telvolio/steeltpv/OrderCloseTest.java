/*
 * Walks an order through the order screen's closing paths, with a receipt printer and a kitchen
 * printer running beside the back-office server. It checks the order's status and ticket columns,
 * the text each printer received, what SyncService uploads and the job files under target/printed.
 * The first test builds an order from the product grid, parks it, recalls it from the list of open
 * orders and charges it. The second opens a parked order by id and tries the calculator, print,
 * proforma and cash drawer. Printing and upload finish off the test thread, so every check on them
 * waits through TestEnv.await.
 */
package ua.com.telvolio.steeltpv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ua.com.telvolio.steeltpv.TestEnv.await;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import stubs.BackOfficeServer;
import stubs.PrinterStub;

/** What the order screen does with an order: park it, recall it, charge it, print it; the till's calculator and drawer. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class OrderCloseTest {

    private BackOfficeServer server;
    private PrinterStub printer;
    private PrinterStub kitchen;
    private DB db;

    @Before
    public void setUp() throws Exception {
        db = TestEnv.freshDB();
        server = TestEnv.startServer();
        printer = TestEnv.startPrinter(R.string.setting_printer_ip);
        kitchen = TestEnv.startPrinter(R.string.setting_printer_kitchen_ip);
        Screens.requestsAtOnce();
        Till.openShift();
    }

    @After
    public void tearDown() {
        Screens.closeAll();
        server.stop();
        printer.stop();
        kitchen.stop();
        Perm.setPermissions(null);
    }

    /** status and ticket of the order. */
    private String state(int order) {
        Cursor c = db.rawQuery("SELECT orders_status, orders_ticket FROM orders WHERE _id = " + order);
        c.moveToFirst();
        String s = c.getInt(0) + " ticket " + c.getString(1);
        c.close();
        return s;
    }

    private String total(MainActivity screen) {
        return ((TextView) screen.findViewById(R.id.tvOrderTotal)).getText().toString();
    }

    @Test
    public void anOrderIsParkedRecalledAndChargedThenUploadedAndThePaymentReportPrinted() throws Exception {
        MainActivity screen = Screens.start(new Intent(TestEnv.app(), MainActivity.class));
        // Product 11 goes in directly; product 20 asks for a size, which is picked as Entera, and
        // the negative button then turns down its options.
        Screens.click(Screens.tagged(screen.findViewById(R.id.rvProducts), R.id.llButtonProduct, 11));
        Screens.click(Screens.tagged(screen.findViewById(R.id.rvProducts), R.id.llButtonProduct, 20));
        Screens.pick((GridView) Screens.dialog().findViewById(R.id.gvSizes), "Entera");
        Screens.press(DialogInterface.BUTTON_NEGATIVE);                 // no options
        Screens.click(screen, R.id.btnLeftOpened);
        // The database was fresh, so the only row in orders is the order just parked.
        Cursor c = db.rawQuery("SELECT _id FROM orders");
        c.moveToFirst();
        int order = c.getInt(0);
        c.close();
        assertEquals("1 ticket 0", state(order));
        // The kitchen ticket is printed off the test thread, so the check waits until the kitchen
        // printer has text.
        await("kitchen ticket", () -> !kitchen.text().isEmpty());
        assertTrue(kitchen.text(), kitchen.text().contains("Tortilla Entera\n1.0"));
        assertEquals("Total:  0.00", total(screen));                    // a new order is on screen

        Screens.click(screen, R.id.btnGetOpened);
        OrdersActivity opened = Screens.next(screen);
        ListView list = opened.findViewById(R.id.lvOrders);
        // Row 0 is the only open order; its click result reaches MainActivity through
        // Screens.back, which delivers the result and pauses and resumes the caller. Only after
        // that does the recalled total show.
        list.performItemClick(Till.row(list, 0), 0, list.getItemIdAtPosition(0));
        Screens.back(screen, opened);
        assertEquals("Total:  6.50", total(screen));

        // Asked to, the calculator opens before the close, and its OK closes.
        new Setting(TestEnv.app()).setValue(TestEnv.app().getString(R.string.setting_mostrar_calculadora_al_cerrar_ticket), true);
        // android.R.id.button1 is the calculator dialog's positive button, and pressing it is what
        // carries the close through.
        Screens.click(screen, R.id.btnCloseAndPrint);
        Screens.click(Screens.dialog().findViewById(android.R.id.button1));
        assertEquals("2 ticket 1", state(order));
        await("receipt", () -> printer.text().contains("Total  6.50"));
        // Builds SyncService and starts one command; destroy sits in finally so the service stops
        // even when the wait for the upload times out.
        ServiceController<SyncService> upload = Robolectric.buildService(SyncService.class).create().startCommand(0, 1);
        try {
            await("upload", () -> server.orders().size() == 1);
        } finally {
            upload.destroy();
        }
        // The uploaded order carries the local _id as "id" and the ticket number as a string.
        JSONObject sent = server.orders().get(0);
        assertEquals(order, sent.getInt("id"));
        assertEquals("1", sent.getString("ticket"));

        Screens.menu(screen, R.id.menuInformesDePago);
        await("payment report", () -> printer.text().contains("INFORMES MEDIOS DE PAGO"));
    }

    @Test
    public void aProformaAndAPrintLeaveTheOrderOpenTheCalculatorGivesChangeAndTheDrawerOpens() throws Exception {
        // Each array is {product, quantity, price}, so the total is 2 × 1.20 + 1 × 4.50 = 6.90.
        int order = Till.parkedOrder(db, 1, 1, new double[]{10, 2, 1.2}, new double[]{20, 1, 4.5});
        MainActivity screen = Screens.start(new Intent(TestEnv.app(), MainActivity.class).putExtra("orderId", order));

        // Typing 10 into the calculator gives 10 − 6.90 = 3.10 change.
        Screens.click(screen, R.id.btnCalculator);
        ((EditText) Screens.dialog().findViewById(R.id.etAmount)).setText("10");
        assertEquals("3.10", ((TextView) Screens.dialog().findViewById(R.id.tvChange)).getText().toString());
        Screens.click(Screens.dialog().findViewById(android.R.id.button1));

        // Printing the receipt leaves the order parked with no ticket number.
        Screens.click(screen, R.id.ibtnPrint);
        await("receipt", () -> printer.text().contains("Total  6.90"));
        assertEquals("1 ticket 0", state(order));

        Screens.click(screen, R.id.btnPrintNotClose);
        await("proforma", () -> printer.text().contains("FACTURA PROFORMA"));
        assertEquals("1 ticket 1", state(order));

        Screens.menu(screen, R.id.menuOpenCashDrawer);
        // Drawer commands go to the receipt printer, so only job files named after its host are
        // searched.
        String host = new Setting(TestEnv.app()).getValue(TestEnv.app().getString(R.string.setting_printer_ip), "");
        await("drawer", () -> {
            File[] jobs = new File("target/printed").listFiles((dir, name) -> name.startsWith(host + "-") && name.endsWith(".bin"));
            for (File job : jobs) {
                try {
                    // ISO-8859-1 maps each byte to one char, so the prefix check compares the
                    // job's first bytes exactly.
                    if (new String(Files.readAllBytes(job.toPath()), "ISO-8859-1").startsWith("\u001Bp")) return true;
                } catch (Exception e) {
                    // A file that cannot be read ends the wait with an unchecked exception instead
                    // of counting as not found.
                    throw new IllegalStateException(e);
                }
            }
            return false;
        });
    }
}
