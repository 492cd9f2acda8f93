/*
 * Drives the shift's ticket list against a fresh database, a running back-office server and a
 * printer listener. Each test acts on the first list row, which holds one cash-closed order of two
 * coffees at 1.20 and a tortilla at 4.50 (2 × 1.20 + 4.50 = 6.90). setUp has to run in order: the
 * database is reset, the server and printer addresses are stored, the shift is opened, the order
 * is closed, and only then is the activity built. Each test reaches a row action through the
 * dialog it opens, then checks the printed text or the order's columns read by raw query. In those
 * columns, orders_send 0 is what every requeue leaves.
 */
package ua.com.telvolio.steeltpv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import stubs.BackOfficeServer;
import stubs.PrinterStub;

/** The shift's tickets, as the menu's "Orders" item opens them. */
@RunWith(RobolectricTestRunner.class)
public class ShiftTicketsTest {

    private BackOfficeServer server;
    private PrinterStub printer;
    private DB db;
    /**
     * Row id of the closed order every test acts on; the one-argument column() reads this row.
     */
    private int order;
    private OrdersActivity screen;

    @Before
    public void setUp() throws Exception {
        // Reset first, so no orders from an earlier test reach the list and this test's order is
        // row 0.
        db = TestEnv.freshDB();
        server = TestEnv.startServer();
        // Receipts go to the address stored under this key, so the printer checks read what this
        // listener received.
        printer = TestEnv.startPrinter(R.string.setting_printer_ip);
        // Must come before closedOrder, which takes the shift's next ticket number and needs the
        // logged-in user.
        Till.openShift();
        // Two coffees and a tortilla at Mesa 1 (Salon), charged in cash.
        order = Till.closedOrder(db, 1, 1, new double[]{10, 2, 1.2}, new double[]{20, 1, 4.5});
        // Built last so the list's first load already includes the order; onlyOpened is false
        // because the order is already closed.
        screen = Robolectric.buildActivity(OrdersActivity.class,
                new Intent(TestEnv.app(), OrdersActivity.class).putExtra("onlyOpened", false)).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
        printer.stop();
        // Permissions are held statically, so they are cleared to keep them from carrying into the
        // next test.
        Perm.setPermissions(null);
    }

    /**
     * Waits for the loader to lay out row 0 and looks it up again on each call, so every action
     * uses the row as last drawn.
     */
    private View row() throws InterruptedException {
        return Till.row((ListView) screen.findViewById(R.id.lvOrders), 0);
    }

    @Test
    public void aTicketIsReprintedWithItsLinesAndTotalAndAsTheInvoiceOfAClientFoundOnTheServer() throws Exception {
        // Print opens a dialog that chooses the format; its negative button is the plain ticket.
        row().findViewById(R.id.btnPrint).performClick();
        AlertDialog format = ShadowAlertDialog.getLatestAlertDialog();
        format.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();     // "TIQUET"
        // Runs the work posted by the click, which starts the print.
        shadowOf(Looper.getMainLooper()).idle();

        // Printing finishes in the background, so the test polls until the total line arrives:
        // 6.90 as above.
        TestEnv.await("receipt", () -> printer.text().contains("Total  6.90"));
        String receipt = printer.text();
        assertTrue(receipt, receipt.contains("Le atendio:    Ana Garcia"));
        // Each line shows quantity and line total: 1 × 4.50 = 4.50 here and 2 × 1.20 = 2.40 for
        // the coffees.
        assertTrue(receipt, receipt.contains(" Tortilla                           1      4.50"));
        assertTrue(receipt, receipt.contains(" Cafe solo                          2      2.40"));

        // A client found on the server is set on the ticket, and the client's invoice carries their details.
        row().findViewById(R.id.btnCliente).performClick();
        // The client button opens a search dialog whose results come from the server.
        AlertDialog search = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) search.findViewById(R.id.etFilter)).setText("maria");
        ListView found = search.findViewById(R.id.lvClients);
        // Results load asynchronously; exactly one client on the server matches the filter.
        TestEnv.await("clients found", () -> found.getAdapter().getCount() == 1);
        // Picking the result sets that client on the ticket, which the invoice below prints.
        Screens.pick(found, 0);
        row().findViewById(R.id.btnPrint).performClick();
        // The neutral button of the same format dialog prints the client invoice.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();   // "FACTURA CLIENT"
        // The invoice carries the client's name, tax id and address lines in this order, each on
        // its own line.
        TestEnv.await("client's invoice", () -> printer.text().contains("NOMBRE Maria Lopez\nDNI/NIF 12345678Z\n"
                + "DIRECCION Calle Mayor 1\nPOBLACION Madrid\nPROVINCIA Madrid\nC.POSTAL 28013\n"));
    }

    /**
     * Changes the payment method of row 0's order to the given spinner position and confirms. The
     * looper is run so the change is saved before the caller reads the database.
     */
    private void payWith(int position) throws InterruptedException {
        row().findViewById(R.id.btnPago).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((Spinner) dialog.findViewById(R.id.spPaymentMethod)).setSelection(position);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void thePaymentMethodIsChangedAndAnInvitationChargesNothing() throws Exception {
        // Position 1 is stored as method id 2, and position 2 as id 3, so positions and ids differ
        // by one in this data.
        payWith(1);                     // Tarjeta
        DB.OrderInfo info = db.getOrder(order);
        assertEquals(2, (long) info.getPaymentMethod());
        // A card payment keeps the total at 6.90.
        assertEquals(6.9, info.getTotal(), 0.001);
        // Changing the method requeues the order, leaving orders_send at 0.
        assertEquals(0, sendFlag());

        payWith(2);                     // Invitacion, an account whose tickets total 0
        info = db.getOrder(order);
        assertEquals(3, (long) info.getPaymentMethod());
        // The invitation account brings the total to 0.
        assertEquals(0.0, info.getTotal(), 0.001);
    }

    @Test
    public void aTicketIsAnnulledWithTheReasonChosenAndACommentAndIsQueuedAgain() throws Exception {
        row().findViewById(R.id.btnAnular).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((Spinner) dialog.findViewById(R.id.spMotivo)).setSelection(1);             // Invitacion de la casa
        ((EditText) dialog.findViewById(R.id.etComment)).setText("Cliente habitual");
        // Confirming annuls the order with the chosen reason and the typed comment.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        DB.OrderInfo info = db.getOrder(order);
        assertTrue(info.isDelete());
        assertEquals("2", info.getNuloId());
        // An annulled ticket totals 0.
        assertEquals(0.0, info.getTotal(), 0.001);
        // orders_nulo_reason holds the free-text comment; the chosen reason is kept as the nulo
        // id.
        assertEquals("Cliente habitual", column("orders_nulo_reason"));
        assertEquals(0, sendFlag());
    }

    @Test
    public void withNoReasonToChooseTheTicketIsNotAnnulledAndTheDialogStays() throws Exception {
        // With the reasons table empty, the reason spinner has nothing to select.
        db.execSQL("DELETE FROM nulos", new String[0]);
        row().findViewById(R.id.btnAnular).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming with no reason selected must not annul the order.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The dialog stays open and a toast asks for the reason.
        assertTrue(dialog.isShowing());
        assertEquals("Indique el motivo", ShadowToast.getTextOfLatestToast());
        assertFalse(db.getOrder(order).isDelete());
    }

    @Test
    public void aTicketIsMovedToATableOfAnotherZone() throws Exception {
        row().findViewById(R.id.btnTransfer).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((Spinner) dialog.findViewById(R.id.spZone)).setSelection(1);               // Terraza
        ((Spinner) dialog.findViewById(R.id.spTable)).setSelection(0);              // T1
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("2", column("orders_zone"));
        assertEquals("3", column("orders_table"));
        // A move also requeues the order.
        assertEquals(0, sendFlag());
    }

    @Test
    public void aCheckedTicketIsQueuedToBeSentAgain() throws Exception {
        // Marked as sent first, so the resend shows as a change from 1 to 0.
        db.setOrderSendStatus((long) order, 1);
        Button resend = screen.findViewById(R.id.btnReSend);
        // Resend is enabled only while a row is checked.
        assertFalse(resend.isEnabled());
        ((CheckBox) row().findViewById(R.id.cbOrder)).setChecked(true);
        assertTrue(resend.isEnabled());
        resend.performClick();

        assertEquals(0, sendFlag());

        // A checked row drawn again for another ticket, as when the list scrolls, comes unchecked.
        int other = Till.closedOrder(db, 1, 2, new double[]{11, 1, 2.0});
        // Both are marked as sent, so any requeue would show as a 0.
        db.setOrderSendStatus((long) order, 1);
        db.setOrderSendStatus((long) other, 1);
        // Rebuilt so the new list loads both orders.
        screen = Robolectric.buildActivity(OrdersActivity.class,
                new Intent(TestEnv.app(), OrdersActivity.class).putExtra("onlyOpened", false)).setup().get();
        ListView list = screen.findViewById(R.id.lvOrders);
        View checked = Till.row(list, 0);
        // Waits until row 1 is laid out too before its view is reused.
        Till.row(list, 1);
        ((CheckBox) checked.findViewById(R.id.cbOrder)).setChecked(true);
        // Asks the adapter to draw position 1 into row 0's checked view, as a recycled row is
        // drawn; the adapter must clear the box.
        list.getAdapter().getView(1, checked, list);
        screen.findViewById(R.id.btnReSend).performClick();
        // With nothing left checked, resend requeues neither order, so both flags stay at 1.
        assertEquals(1, sendFlag());
        assertEquals("1", column("orders_send", other));
    }

    private String column(String name) {
        return column(name, order);
    }

    /**
     * Reads one column of one order row as a string. moveToFirst is not checked, so a missing row
     * makes getString throw.
     */
    private String column(String name, int order) {
        Cursor c = db.rawQuery("SELECT " + name + " FROM orders WHERE _id = " + order);
        c.moveToFirst();
        String value = c.getString(0);
        c.close();
        return value;
    }

    /**
     * orders_send as an int, parsed from the string value of the default order's row.
     */
    private int sendFlag() {
        return Integer.parseInt(column("orders_send"));
    }
}
