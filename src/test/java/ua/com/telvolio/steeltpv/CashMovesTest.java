/*
 * Drives MoneyMoveActivity and the PaymentActivity it starts to record cash put into and taken out
 * of the till, under Robolectric with a stub server and a stub receipt printer. setUp opens a
 * shift and shows the moves list; each test taps a button, builds the payment screen itself from
 * the recorded intent, fills it in and then checks the money_move rows, the refusal toasts or the
 * printed slip.
 */
package ua.com.telvolio.steeltpv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import stubs.BackOfficeServer;
import stubs.PrinterStub;

/** Money put in and taken out of the till, as the menu's "Pagos / ingresos" item opens them. */
@RunWith(RobolectricTestRunner.class)
public class CashMovesTest {

    private BackOfficeServer server;
    private PrinterStub printer;
    private DB db;
    /**
     * Kept as a controller so tests can pause and resume the list around the payment screen, which
     * makes it reload.
     */
    private ActivityController<MoneyMoveActivity> moves;

    @Before
    public void setUp() throws Exception {
        db = TestEnv.freshDB();
        server = TestEnv.startServer();
        printer = TestEnv.startPrinter(R.string.setting_printer_ip);
        Till.openShift();
        moves = Robolectric.buildActivity(MoneyMoveActivity.class,
                new Intent(TestEnv.app(), MoneyMoveActivity.class)).setup();
    }

    @After
    public void tearDown() {
        server.stop();
        printer.stop();
        Perm.setPermissions(null);
    }

    /** Taps one of the two buttons and opens the payment screen it starts. */
    private PaymentActivity payment(int button) {
        // Robolectric does not launch started activities, so the intent is taken from the shadow
        // and the payment screen is built from it, with the list paused as it would be behind it.
        moves.get().findViewById(button).performClick();
        Intent started = shadowOf(moves.get()).getNextStartedActivity();
        moves.pause();
        return Robolectric.buildActivity(PaymentActivity.class, started).setup().get();
    }

    /**
     * paymentType is a spinner position, not a stored id: position 0 is stored as type 1 and
     * position 1 as type 2, as the first test shows.
     */
    private void enter(PaymentActivity screen, String amount, String description, int paymentType) {
        ((EditText) screen.findViewById(R.id.editAmount)).setText(amount);
        ((EditText) screen.findViewById(R.id.editDescription)).setText(description);
        ((Spinner) screen.findViewById(R.id.srPaymentType)).setSelection(paymentType);
        screen.findViewById(R.id.btnAddPayment).performClick();
    }

    @Test
    public void moneyPutInAndTakenOutIsKeptInTheShiftWithItsTypeAndTheTillTotal() throws Exception {
        PaymentActivity in = payment(R.id.btnAddDebitPayment);
        assertEquals("Entrada de dinero", ((TextView) in.findViewById(R.id.tvAction)).getText().toString());
        enter(in, "20", "Cambio", 0);                  // Proveedor
        assertTrue(in.isFinishing());
        moves.resume();
        PaymentActivity out = payment(R.id.btnAddCreditPayment);
        enter(out, "12.5", "Hielo", 1);                // Gastos
        assertTrue(out.isFinishing());
        moves.resume();

        // Columns are read by index below, so their order in this SELECT must not change.
        Cursor c = db.rawQuery("SELECT money_move_debet, money_move_credit, money_move_description, money_move_payment_type,"
                + " money_move_user, money_move_shift, money_move_type FROM money_move ORDER BY _id");
        assertEquals(2, c.getCount());
        c.moveToFirst();
        // Money put in is stored as a negative credit: 20 in becomes -20.0, while 12.5 taken out
        // stays positive.
        assertEquals(-20.0, c.getDouble(1), 0.001);
        // Description, payment type, user, shift and move type are checked as one joined string:
        // "Cambio", 1, 1, 1 and 3.
        assertEquals("Cambio 1 1 1 3", c.getString(2) + " " + c.getInt(3) + " " + c.getInt(4) + " " + c.getInt(5) + " " + c.getInt(6));
        c.moveToNext();
        assertEquals(12.5, c.getDouble(1), 0.001);
        assertEquals("Hielo 2", c.getString(2) + " " + c.getInt(3));
        c.close();
        Till.row((ListView) moves.get().findViewById(R.id.lvMoneyMove), 1);
        // The till total is the sum of the credits: -20.0 + 12.5 = -7.50.
        assertEquals("En caja: -7.50", ((TextView) moves.get().findViewById(R.id.tvMMTotal)).getText().toString());
    }

    @Test
    public void aMoveWithoutDescriptionOrAmountIsRefused() {
        PaymentActivity out = payment(R.id.btnAddCreditPayment);
        // A description of only spaces is refused like an empty one.
        enter(out, "5", "   ", 0);

        // After each refusal the screen stays open and no row reaches money_move.
        assertFalse(out.isFinishing());
        assertEquals("Introduzca una descripción", ShadowToast.getTextOfLatestToast());
        enter(out, "", "Hielo", 0);
        assertFalse(out.isFinishing());
        assertEquals("Introduzca la cantidad", ShadowToast.getTextOfLatestToast());
        Cursor c = db.rawQuery("SELECT * FROM money_move");
        assertEquals(0, c.getCount());
        c.close();
    }

    @Test
    public void aMoveIsPrintedFromTheList() throws Exception {
        // As the payment screen stores 12.50 taken out for ice.
        db.addMoneyMove(1, 0.0, 12.5, 1, "Hielo", 0, 3, 2);
        // Pausing and resuming makes the list reload and show the row added straight to the
        // database.
        moves.pause().resume();
        Till.row((ListView) moves.get().findViewById(R.id.lvMoneyMove), 0).findViewById(R.id.btnPrint).performClick();

        // Printing is asynchronous, so the test waits for "Importe" to reach the stub before
        // reading the whole slip.
        TestEnv.await("print", () -> printer.text().contains("Importe"));
        String slip = printer.text();
        assertTrue(slip, slip.contains("PAGO"));
        assertTrue(slip, slip.contains("Usuario: Ana Garcia"));
        assertTrue(slip, slip.contains("Tipo pago: Gastos"));
        assertTrue(slip, slip.contains("Descripcion: Hielo"));
        assertTrue(slip, slip.contains("Importe: 12.50"));
    }
}
