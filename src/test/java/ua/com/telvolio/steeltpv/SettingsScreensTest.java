/*
 * Exercises SettingsActivity through Robolectric as a user would: page opens the activity and
 * clicks a header. Helpers tap a preference's row, type into its text dialog or pick from its list
 * dialog, idling the main looper so each page or dialog appears before the next step. Stored
 * values are read back through a Setting over the same preferences, and what reaches the back
 * office through the stub server. Teardown stops the server and resets Perm's permissions.
 */
package ua.com.telvolio.steeltpv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ua.com.telvolio.steeltpv.TestEnv.TERMINAL_ID;

import android.app.AlertDialog;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import java.util.Collections;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import stubs.BackOfficeServer;
import stubs.PrinterStub;

/** The settings screen, as the gear button opens it, and the Bluetooth printer picked from it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    private BackOfficeServer server;
    /**
     * Reads and writes the stored values that the settings screens show and change.
     */
    private Setting setting;

    @Before
    public void setUp() throws Exception {
        TestEnv.freshDB();
        server = TestEnv.startServer();
        setting = new Setting(TestEnv.app());
    }

    @After
    public void tearDown() {
        server.stop();
        Perm.setPermissions(null);
    }

    /** Opens the settings and taps the header at `position`, which shows its page. */
    private SettingsActivity page(int position) {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(TestEnv.app(), SettingsActivity.class)).setup().get();
        ListView headers = settings.getListView();
        // Header positions count from 0 in the activity's header list; a click shows that header's
        // fragment once the looper is idled.
        headers.performItemClick(null, position, headers.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
        return settings;
    }

    private static PreferenceFragment fragment(SettingsActivity page) {
        // The first PreferenceFragment attached is taken as the page on show.
        for (Fragment f : page.getFragmentManager().getFragments()) {
            if (f instanceof PreferenceFragment) return (PreferenceFragment) f;
        }
        throw new AssertionError("no settings page");
    }

    /** Taps the row of the preference with this key. */
    private static Preference tap(SettingsActivity page, String key) {
        PreferenceFragment f = fragment(page);
        Preference preference = f.findPreference(key);
        ListView list = f.getView().findViewById(android.R.id.list);
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            // Compared by identity, to find the row whose adapter item is the very preference
            // object.
            if (rows.getItem(i) == preference) {
                list.performItemClick(null, i, rows.getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return preference;
            }
        }
        throw new AssertionError("no row for " + key);
    }

    /** Taps a text setting, types the text and accepts it. */
    private static void type(SettingsActivity page, String key, String text) {
        EditTextPreference preference = (EditTextPreference) tap(page, key);
        preference.getEditText().setText(text);
        // The latest alert dialog is the one the text setting just opened; its positive button
        // stores the typed text.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a list setting and picks the entry at `position`. */
    private static void pick(SettingsActivity page, String key, int position) {
        tap(page, key);
        // The list setting's dialog shows its entries as a ListView; clicking one stores that
        // entry.
        ListView entries = ShadowAlertDialog.getLatestAlertDialog().getListView();
        entries.performItemClick(null, position, entries.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String key(int id) {
        // Preference keys are string resources.
        return TestEnv.app().getString(id);
    }

    @Test
    public void everyPageOpensAfterThePrinterPage() {
        // Each page writes its defaults as it first opens, while the printer page has not yet stopped listening.
        SettingsActivity settings = page(2);
        ListView headers = settings.getListView();
        for (int position = 0; position < headers.getCount(); position++) {
            // Alternates the printer page with each page in turn, so every page, the printer page
            // included, opens straight after it; the check is that the shown fragment's class is
            // the header's.
            for (int shown : new int[]{2, position}) {
                headers.performItemClick(null, shown, headers.getItemIdAtPosition(shown));
                shadowOf(Looper.getMainLooper()).idle();
                assertEquals(((PreferenceActivity.Header) headers.getItemAtPosition(shown)).fragment,
                        fragment(settings).getClass().getName());
            }
        }
    }

    /** Binds the row of the preference with this key again, as the list does on a scroll or a refresh, and counts the value lines it shows. */
    private static int valueLines(SettingsActivity page, String key) {
        PreferenceFragment f = fragment(page);
        ListView list = f.getView().findViewById(android.R.id.list);
        Preference preference = f.findPreference(key);
        // getView with null builds a fresh row; the second call binds that same row again, as a
        // recycled row is bound.
        View row = preference.getView(null, list);
        preference.getView(row, list);
        // The title's parent holds the row's texts; TextViews in it without an id are neither the
        // title nor the summary, and the test expects exactly one of them after the second bind.
        ViewGroup texts = (ViewGroup) row.findViewById(android.R.id.title).getParent();
        int lines = 0;
        for (int i = 0; i < texts.getChildCount(); i++) {
            if (texts.getChildAt(i) instanceof TextView && texts.getChildAt(i).getId() == View.NO_ID) lines++;
        }
        return lines;
    }

    @Test
    public void aRowBoundAgainShowsItsValueOnce() {
        assertEquals(1, valueLines(page(0), key(R.string.setting_terminal_id)));
        SettingsActivity printerPage = page(2);
        assertEquals(1, valueLines(printerPage, key(R.string.setting_printer_type)));
        assertEquals(1, valueLines(printerPage, key(R.string.setting_printer_mac)));
    }

    @Test
    public void theTerminalIdAndTheServerAddressAreKept() {
        // A new terminal: neither is set yet.
        setting.remove(key(R.string.setting_terminal_id));
        setting.remove(key(R.string.setting_url));
        SettingsActivity general = page(0);
        type(general, key(R.string.setting_terminal_id), "7");
        type(general, key(R.string.setting_url), server.url());

        assertEquals("7", setting.getValue(key(R.string.setting_terminal_id), ""));
        assertEquals(server.url(), setting.getValue(key(R.string.setting_url), ""));
    }

    @Test
    public void aSwitchAndADefaultListAreSentToTheServer() throws Exception {
        Till.openShift();
        SettingsActivity config = page(1);
        // Tapping the switch's row flips it on.
        tap(config, key(R.string.setting_starts_from_map));
        pick(config, key(R.string.setting_default_zone), 2);          // —, Salon, Terraza

        // Waits until the stub server holds two settings for this terminal before checking what
        // each was sent as.
        TestEnv.await("save_config", () -> server.terminalSettings(TERMINAL_ID).size() == 2);
        assertEquals("1", server.terminalSettings(TERMINAL_ID).get("s_comienza_desde_mapa"));
        assertEquals("2", server.terminalSettings(TERMINAL_ID).get("s_zona_por_defecto"));
        assertTrue(setting.getValue(key(R.string.setting_starts_from_map), false));
        assertEquals("2", setting.getValue(key(R.string.setting_default_zone), ""));
    }

    @Test
    public void theReceiptTemplateTypedIsTheOneTheReprintUses() throws Exception {
        // A stub printer listening at the address stored under the printer IP setting.
        PrinterStub printer = TestEnv.startPrinter(R.string.setting_printer_ip);
        try {
            Till.openShift();
            DB db = DB.getInstance(TestEnv.app());
            Till.closedOrder(db, 1, 1, new double[]{20, 1, 4.5});
            SettingsActivity template = page(3);
            // Turns on the use of a typed template for the printed order.
            tap(template, key(R.string.setting_printer_use_order));
            type(template, "setting_printer_order_0", "$C;BAR DE PRUEBA\n$L;Mesa $ZONE;\n");

            OrdersActivity orders = Robolectric.buildActivity(OrdersActivity.class,
                    new Intent(TestEnv.app(), OrdersActivity.class).putExtra("onlyOpened", false)).setup().get();
            Till.row((ListView) orders.findViewById(R.id.lvOrders), 0).findViewById(R.id.btnPrint).performClick();
            // The print button's dialog is answered with its negative button.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();

            // Waits until the receipt is complete enough to hold "Total".
            TestEnv.await("receipt", () -> printer.text().contains("Total"));
            String receipt = printer.text();
            // The typed template replaces the default header: its first lines are the template's,
            // with the table's zone filled in, and the default simplified-invoice heading is
            // absent.
            assertTrue(receipt, receipt.startsWith("BAR DE PRUEBA\nMesa Salon\n"));
            assertFalse(receipt, receipt.contains("FACTURA SIMPLIFICADA"));
            assertTrue(receipt, receipt.contains("Tortilla"));
        } finally {
            printer.stop();
        }
    }

    @Test
    public void theBluetoothPrinterIsPickedFromThePairedDevices() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A shadow adapter that is on, with one bonded device whose name and address are set here.
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice paired = adapter.getRemoteDevice("00:11:22:AA:BB:CC");
        shadowOf(paired).setName("Impresora barra");
        shadowOf(adapter).setBondedDevices(Collections.singleton(paired));

        SettingsActivity printerPage = page(2);
        pick(printerPage, key(R.string.setting_printer_type), 1);       // IP, BLUETOOTH
        tap(printerPage, key(R.string.setting_printer_mac));
        // Tapping the MAC setting starts BTDeviceList; it is built from that very Intent.
        Intent started = shadowOf(printerPage).getNextStartedActivity();
        BTDeviceList devices = Robolectric.buildActivity(BTDeviceList.class, started).setup().get();
        ListView list = devices.getListView();
        // Each entry shows the device name and address on two lines.
        assertEquals("Impresora barra\n00:11:22:AA:BB:CC", list.getAdapter().getItem(0));
        list.performItemClick(null, 0, list.getItemIdAtPosition(0));

        // Picking the device closes the list and stores both the printer type and the address.
        assertTrue(devices.isFinishing());
        assertEquals("BLUETOOTH", setting.getValue(key(R.string.setting_printer_type), ""));
        assertEquals("00:11:22:AA:BB:CC", setting.getValue(key(R.string.setting_printer_mac), ""));
    }
}
