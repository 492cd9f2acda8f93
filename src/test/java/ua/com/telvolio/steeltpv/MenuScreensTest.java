/*
 * Drives the order screen's menu through Screens.menu and checks three things: which screen the
 * activity asks to start, the login dialog it puts up, and the database after a sync. Screens.menu
 * taps the menu button and hands the chosen item straight to the activity's menu listener. Each
 * test starts with a fresh database, a running back-office server, requests run at once and an
 * open shift, with user id 2 set as the one serving. tearDown takes the screens down, stops the
 * server and resets Perm.
 */
package ua.com.telvolio.steeltpv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import stubs.BackOfficeServer;

/** The order screen's menu: the screens behind a level, clocking in and out, and the sync. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class MenuScreensTest {

    private BackOfficeServer server;
    private DB db;
    private MainActivity screen;

    @Before
    public void setUp() throws Exception {
        db = TestEnv.freshDB();
        server = TestEnv.startServer();
        // Each AsyncTask then runs inline, so a server answer is in the database before the next
        // assertion; only what it posts back waits for Screens.idle.
        Screens.requestsAtOnce();
        Till.openShift();
        // Luis (level 1) serves.
        new Setting(TestEnv.app()).setValue(TestEnv.app().getString(R.string.setting_user_id), 2);
        // Started through Screens.start, so Screens.closeAll in tearDown also destroys it.
        screen = Screens.start(new Intent(TestEnv.app(), MainActivity.class));
    }

    @After
    public void tearDown() {
        Screens.closeAll();
        server.stop();
        Perm.setPermissions(null);
    }

    private void menu(int item) {
        Screens.menu(screen, item);
    }

    /**
     * Fills the login dialog on top and presses its positive button; the caller then reads the
     * toast or started() to see whether access was given.
     */
    private void password(String login, String password) {
        ((EditText) Screens.dialog().findViewById(R.id.editLogin)).setText(login);
        ((EditText) Screens.dialog().findViewById(R.id.editPassword)).setText(password);
        Screens.press(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Each call takes one intent off the activity's queue of started screens, so a second call
     * sees only what was started later; null means the last step started nothing.
     */
    private String started() {
        Intent next = shadowOf(screen).getNextStartedActivity();
        return next == null ? null : next.getComponent().getShortClassName();
    }

    @Test
    public void eachMenuScreenOpensForAUserWithItsLevelAndNotForOneWithout() throws Exception {
        menu(R.id.menuOrders);
        assertEquals(".OrdersActivity", started());

        menu(R.id.menuPago);                                            // level 5
        password("luis", "abcd");
        assertEquals("Acceso denegado", ShadowToast.getTextOfLatestToast());
        // A denied password must start nothing; this also empties the queue before the next
        // attempt.
        assertNull(started());
        menu(R.id.menuPago);
        password("ana", "1234");
        assertEquals(".MoneyMoveActivity", started());

        menu(R.id.menuPreferences);                                     // level 9, or the admin
        password("admin", "admin");
        assertEquals(".SettingsActivity", started());

        // Ana (level 9) serving needs no password.
        new Setting(TestEnv.app()).setValue(TestEnv.app().getString(R.string.setting_user_id), 1);
        // Keeping the latest dialog and comparing it after the menu tap shows that no new password
        // dialog was shown once user id 1 serves.
        AlertDialog last = Screens.dialog();
        menu(R.id.menuArqueo);
        assertEquals(last, Screens.dialog());
        assertEquals(".CloseShiftActivity", started());
    }

    @Test
    public void aSellerClocksInAndThenOut() throws Exception {
        // Runs the same credentials twice: the first pass is expected to show the clock-in action
        // and the second the clock-out action. The first positive press fills tvAction, and the
        // second closes the dialog.
        for (String action : new String[]{"ENTRADA VENDEDOR CLAVE ESTADO", "SALIDA VENDEDOR CLAVE ESTADO"}) {
            menu(R.id.menuStartFinish);
            AlertDialog clock = Screens.dialog();
            ((EditText) clock.findViewById(R.id.editLogin)).setText("luis");
            ((EditText) clock.findViewById(R.id.editPassword)).setText("abcd");
            Screens.click(clock.getButton(DialogInterface.BUTTON_POSITIVE));
            assertEquals(action, ((TextView) clock.findViewById(R.id.tvAction)).getText().toString());
            Screens.click(clock.getButton(DialogInterface.BUTTON_POSITIVE));
            assertFalse(clock.isShowing());
        }
    }

    @Test
    public void theMenusSyncBringsBackTheCatalogue() throws Exception {
        // With the product table empty, a count of 4 afterwards can only come from the sync.
        db.execSQL("DELETE FROM product", new String[0]);
        menu(R.id.menuSync);
        assertEquals(4, db.getProducts(0L, 1L, false).getCount());
        // The grid shows one item more than the 4 products, which the order-taking test puts down
        // to a divider before the Cocina products.
        assertEquals(5, ((android.support.v7.widget.RecyclerView) screen.findViewById(R.id.rvProducts)).getAdapter().getItemCount());
    }
}
