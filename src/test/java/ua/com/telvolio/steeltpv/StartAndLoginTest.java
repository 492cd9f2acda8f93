/*
 * Walks from the launcher through login to the order screen or the table map, with a fresh
 * database and a running back-office server, on a large landscape screen. setUp stores the server
 * address and calls Screens.requestsAtOnce before the selector is launched. Screens follows the
 * chain: the selector opens login, login finishes when it succeeds, and going back to the selector
 * opens the next screen. Checks read the stored user id and the shifts the server recorded.
 */
package ua.com.telvolio.steeltpv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static ua.com.telvolio.steeltpv.TestEnv.TERMINAL_ID;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import stubs.BackOfficeServer;

/** From the launcher to the order screen: the login screen, the shift it opens, the sync, and logging out. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class StartAndLoginTest {

    private BackOfficeServer server;
    private DB db;
    private Setting setting;
    private Activity selector;

    @Before
    public void setUp() throws Exception {
        db = TestEnv.freshDB();
        server = TestEnv.startServer();
        setting = new Setting(TestEnv.app());
        Screens.requestsAtOnce();
        selector = Screens.launch();
    }

    @After
    public void tearDown() {
        Screens.closeAll();
        server.stop();
        Perm.setPermissions(null);
    }

    /**
     * The stored user id, or 0 when none is stored. Logout leaves 0, and admin leaves -1.
     */
    private int userId() {
        return setting.getValue(TestEnv.app().getString(R.string.setting_user_id), 0);
    }

    /** Types on the login screen the selector opened and taps Entrar. */
    private LoginActivity logIn(String user, String password, String cash) {
        // The login screen is the activity the selector started.
        LoginActivity login = Screens.next(selector);
        ((EditText) login.findViewById(R.id.editUser)).setText(user);
        ((EditText) login.findViewById(R.id.editPassword)).setText(password);
        ((EditText) login.findViewById(R.id.editInitCash)).setText(cash);
        Screens.click(login, R.id.btnLogin);
        return login;
    }

    @Test
    public void aRightLoginOpensTheShiftSyncsAndReachesTheOrderScreenOrTheMapAndLogOutReturnsToLogin() throws Exception {
        // A correct password with 0 as the initial cash, matching the last balance, so login
        // finishes with no question.
        LoginActivity login = logIn("ana", "1234", "0");
        assertTrue(login.isFinishing());
        assertEquals(1, userId());
        // The shift opened at login is recorded on the server with status "0".
        assertEquals("0", server.shifts(TERMINAL_ID).get(0).getString("status"));

        // Returning to the selector after login has finished makes it start the next screen.
        Screens.back(selector, login);
        Activity order = Screens.next(selector);
        assertTrue(order instanceof MainActivity);
        assertTrue(db.getOpenedShift(TERMINAL_ID) > 0);
        // The login sync filled the catalogue: this query returns 4 products.
        assertEquals(4, db.getProducts(0L, 1L, false).getCount());

        // Logging out finishes the order screen and clears the stored user to 0.
        Screens.menu(order, R.id.menuLogOut);
        assertTrue(order.isFinishing());
        assertEquals(0, userId());
        Screens.front(selector);
        // The shift stays open; the next user logs in on it, and this terminal starts from the map.
        new Sync(TestEnv.app()).sendConfigParam("s_comienza_desde_mapa", true);
        TestEnv.await("map setting", () -> "1".equals(server.terminalSettings(TERMINAL_ID).get("s_comienza_desde_mapa")));
        login = logIn("luis", "abcd", "0");
        Screens.back(selector, login);
        assertTrue(Screens.next(selector) instanceof MapActivity);
        // The second login reuses the open shift, so the server still has a single shift.
        assertEquals(1, server.shifts(TERMINAL_ID).size());
    }

    @Test
    public void aWrongPasswordIsRefusedAndABalanceUnlikeTheLastOneAsksFirst() throws Exception {
        // A wrong password keeps the screen open, shows a toast and opens no shift.
        LoginActivity login = logIn("ana", "4321", "0");
        assertFalse(login.isFinishing());
        assertEquals("Usuario o contraseña incorrectos", ShadowToast.getTextOfLatestToast());
        assertTrue(server.shifts(TERMINAL_ID).isEmpty());

        ((EditText) login.findViewById(R.id.editPassword)).setText("1234");
        ((EditText) login.findViewById(R.id.editInitCash)).setText("20");
        Screens.click(login, R.id.btnLogin);
        assertFalse(login.isFinishing());
        assertEquals("CONTINUAR", Screens.dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        // Only the dialog's CONTINUAR button lets the login finish.
        assertTrue(login.isFinishing());
        // The server is told the last balance and how much less was counted.
        JSONObject shift = server.shifts(TERMINAL_ID).get(0);
        // The entered 20 is recorded on the server as a difference of -20.0.
        assertEquals(-20.0, shift.getDouble("initialbalancediff"), 0.001);
    }

    @Test
    public void adminReachesTheOrderScreenWithItsSettingsButtonAndOrderActionsBlocked() throws Exception {
        // Admin logs in with 0 and reaches the order screen by the same selector hop.
        Screens.back(selector, logIn("admin", "admin", "0"));
        MainActivity order = Screens.next(selector);
        // Admin is stored as user -1, not a user id from the server.
        assertEquals(-1, userId());
        assertEquals(View.VISIBLE, order.findViewById(R.id.ibtnSetting).getVisibility());

        // Tapping product 10 and then park and get-opened must do nothing for admin.
        Screens.click(Screens.tagged(order.findViewById(R.id.rvProducts), R.id.llButtonProduct, 10));
        Screens.click(order, R.id.btnLeftOpened);
        Screens.click(order, R.id.btnGetOpened);
        // No line was added to the current order (id 0) and no screen was started.
        assertEquals(0, db.getOrderProductsWithQuantity(0).getCount());
        assertNull(shadowOf(order).getNextStartedActivity());
        Screens.click(order, R.id.ibtnSetting);
        // The settings button is the one action that works, and it starts the settings screen.
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(order).getNextStartedActivity().getComponent().getClassName());
    }
}
