/*
 * Drives the cash count (CloseShiftActivity) and the shift's finish screen
 * (CloseShiftFinishActivity) with a fresh database, a stub back office and a stub printer. setUp
 * opens a shift and records one closed order before the count screen is built. Tests type counts
 * into the coin and note rows, wait for the totals to update, then press btnControl to reach the
 * finish screen. From there they print the X report or confirm the close, and check the stored
 * counts, the printed text or what the server received.
 */
package ua.com.telvolio.steeltpv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ua.com.telvolio.steeltpv.TestEnv.TERMINAL_ID;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stubs.BackOfficeServer;
import stubs.PrinterStub;

/** The cash count and the shift close, as the menu's "Arqueo" item opens them. */
@RunWith(RobolectricTestRunner.class)
public class ShiftCloseTest {

    private BackOfficeServer server;
    private PrinterStub printer;
    private DB db;
    private int shift;
    private CloseShiftActivity count;

    @Before
    public void setUp() throws Exception {
        db = TestEnv.freshDB();
        server = TestEnv.startServer();
        printer = TestEnv.startPrinter(R.string.setting_printer_ip);
        Till.openShift();                 // 50 in the till
        shift = db.getOpenedShift("t");
        // Each array reads as product, quantity and price: 2 × 1.20 + 1 × 4.50 = 6.90.
        Till.closedOrder(db, 1, 1, new double[]{10, 2, 1.2}, new double[]{20, 1, 4.5});      // 6.90 sold
        count = Robolectric.buildActivity(CloseShiftActivity.class,
                new Intent(TestEnv.app(), CloseShiftActivity.class)).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
        printer.stop();
        Perm.setPermissions(null);
    }

    /** Types a count into column 1 (total), 2 (bank) or 3 (cashbox) of a coin's or note's row. */
    private void type(int row, int column, String text) {
        // Rows are the children of llMoney in order; the column picks one of the three count
        // fields.
        View money = ((LinearLayout) count.findViewById(R.id.llMoney)).getChildAt(row);
        int[] fields = {R.id.etCount1, R.id.etCount2, R.id.etCount3};
        ((EditText) money.findViewById(fields[column - 1])).setText(text);
    }

    private String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Counts three 20 EUR notes, one of them in the bank bag, and four 0.50 EUR coins. */
    private void countTheTill() throws Exception {
        type(1, 1, "3");
        type(1, 2, "1");
        type(4, 1, "4");
        // Three 20 notes and four 0.50 coins make 60.00 + 2.00 = 62.00; the total is updated
        // asynchronously, so the test waits for it.
        TestEnv.await("totals", () -> text(count, R.id.textViewTotal).equals("62.00"));
    }

    @Test
    public void theCountOfEachCoinAndNoteIsKeptForTheShiftAndAddedUp() throws Exception {
        countTheTill();

        // Only one 20 note went in the bank bag: 1 × 20.00.
        assertEquals("20.00", text(count, R.id.textViewBank));
        Cursor c = db.rawQuery("SELECT shift_money_money, shift_money_count, shift_money_count_bank FROM shift_money"
                + " WHERE shift_money_shift = " + shift + " ORDER BY shift_money_money");
        // Only the two rows given a count are stored, ordered by their money column; the 20 notes'
        // row keeps 3 counted with 1 in the bank.
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("2 3.0 1.0", c.getInt(0) + " " + c.getDouble(1) + " " + c.getDouble(2));
        c.moveToNext();
        assertEquals("5 4.0 0.0", c.getInt(0) + " " + c.getDouble(1) + " " + c.getDouble(2));
        c.close();
    }

    /** Counts the till and goes on to the shift's totals. */
    private CloseShiftFinishActivity finishScreen() throws Exception {
        countTheTill();
        // btnControl starts the finish screen, which is then built from the started Intent.
        count.findViewById(R.id.btnControl).performClick();
        Intent started = shadowOf(count).getNextStartedActivity();
        return Robolectric.buildActivity(CloseShiftFinishActivity.class, started).setup().get();
    }

    @Test
    public void theXReportPrintsTheShiftsFigures() throws Exception {
        CloseShiftFinishActivity finish = finishScreen();
        // More was counted than expected, so the screen reports a surplus.
        assertEquals("Sobrante en caja", text(finish, R.id.tvInfo));
        finish.findViewById(R.id.btnPrintX).performClick();

        TestEnv.await("X report", () -> printer.text().contains("Efectivo"));
        // Each label is padded to its value at the end of the line.
        String report = printer.text().replaceAll(" +", " ");
        assertTrue(report, report.contains("CIERRE DIARIO"));
        assertTrue(report, report.contains("Vendedor 1 Ana Garcia\n"));
        assertTrue(report, report.contains("Saldo inicial 50.00\n"));
        assertTrue(report, report.contains("Ventas 6.90\n"));
        // 62.00 counted less 20.00 in the bank; 50.00 + 6.90 expected, 62.00 counted.
        assertTrue(report, report.contains("Saldo final 42.00\n"));
        assertTrue(report, report.contains("Diferencia -5.10\n"));
        assertTrue(report, report.contains("Banco 20.00\n"));
    }

    /** Taps "Cerrar turno" and confirms. */
    private void close(CloseShiftFinishActivity finish) {
        finish.findViewById(R.id.btnClose).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void closingSendsTheShiftWithItsCountsAndTheServerClosesIt() throws Exception {
        CloseShiftFinishActivity finish = finishScreen();
        ((EditText) finish.findViewById(R.id.etComment)).setText("Todo en orden");
        ((EditText) finish.findViewById(R.id.etInitialBalance)).setText("40.00");
        close(finish);

        // The screen finishes once the server has taken the close; then no shift is open.
        TestEnv.await("close", finish::isFinishing);
        assertEquals(0, db.getOpenedShift("t"));
        JSONObject sent = server.shifts(TERMINAL_ID).get(0);
        assertEquals("1", sent.getString("status"));
        // Spaces in the comment are sent as double underscores.
        assertEquals("Todo__en__orden", sent.getString("comment"));
        assertEquals("6.90", sent.getString("sales"));
        assertEquals("40.00", sent.getString("initialbalance"));
        // With 40.00 typed as the initial balance, 40.00 + 6.90 expected against 62.00 counted
        // gives -15.10.
        assertEquals("-15.10", sent.getString("difference"));
        assertEquals("42.00", sent.getString("finalbalance"));
        JSONArray counts = sent.getJSONArray("usermoneys");
        assertEquals(2, counts.length());
        assertEquals("3.00", counts.getJSONObject(0).getString("count"));
    }

    @Test
    public void aQuickCloseTheServerMissedIsTriedAgainWithThePaymentsCountedOnce() throws Exception {
        Setting setting = new Setting(TestEnv.app());
        // With this setting on, the count screen's button closes the shift itself after its
        // confirmation.
        setting.setValue(TestEnv.app().getString(R.string.setting_finish_from_bilet_list), true);
        db.addMoneyMove(1, 0.0, 5.0, 1, "Hielo", 0, 3, 2);
        CloseShiftActivity quick = Robolectric.buildActivity(CloseShiftActivity.class,
                new Intent(TestEnv.app(), CloseShiftActivity.class)).setup().get();
        View button = quick.findViewById(R.id.btnControl);
        String url = TestEnv.app().getString(R.string.setting_url);
        setting.setValue(url, "http://127.0.0.1:1/");             // no server there
        button.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Sending to an address with no server fails with this toast, and the button is enabled
        // again for another try.
        TestEnv.await("error", () -> "Error. Inténtelo de nuevo".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(button.isEnabled());

        setting.setValue(url, server.url());
        button.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestEnv.await("close", quick::isFinishing);
        assertEquals(0, db.getOpenedShift("t"));
        // After the retry, the 5.00 money move is sent once as the shift's payments.
        assertEquals("5.00", server.shifts(TERMINAL_ID).get(0).getString("payments"));
    }

    @Test
    public void theShiftStaysOpenWhileAnOrderIsOpenOrWhenTheServerDoesNotAnswer() throws Exception {
        // An order still open on the shift blocks the close.
        int parked = Till.parkedOrder(db, 1, 2, new double[]{11, 1, 2});
        CloseShiftFinishActivity finish = finishScreen();
        finish.findViewById(R.id.btnClose).performClick();
        // The close is refused with a toast and the shift stays open.
        assertEquals("Hay pedidos abiertos", ShadowToast.getTextOfLatestToast());
        assertEquals(shift, db.getOpenedShift("t"));

        // Closing the parked order leaves the server's silence as the only obstacle.
        db.updateOrderSetClosed(parked, 0, "");
        finish = finishScreen();
        server.stop();
        close(finish);
        TestEnv.await("no answer", () -> !ShadowDialog.getLatestDialog().isShowing());     // "Sincronizando…"
        // With no answer, the finish screen stays and the shift is still open.
        assertFalse(finish.isFinishing());
        assertEquals(shift, db.getOpenedShift("t"));
    }
}
