/*
 * Checks ConnectionChecker and how the order screen and the map show whether the server is
 * reachable, through the ivInternet icon's enabled state and a no-connection dialog with an Accept
 * button. Tests run in a wide landscape configuration with a fresh database, a stub server and an
 * open shift, and tearDown closes every screen still shown. checkUntil forces checks so the tests
 * need not wait for the checker's own rounds.
 */
package ua.com.telvolio.steeltpv;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ua.com.telvolio.steeltpv.TestEnv.await;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import stubs.BackOfficeServer;

/** The connection icon and the no-connection dialog of the order screen and the map. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class ConnectionTest {

    private BackOfficeServer server;

    @Before
    public void setUp() throws Exception {
        TestEnv.freshDB();
        server = TestEnv.startServer();
        Screens.requestsAtOnce();
        Till.openShift();
    }

    @After
    public void tearDown() {
        Screens.closeAll();
        server.stop();
        Perm.setPermissions(null);
    }

    /** Checks the server at once, as the screen's checker does on its next round, until the icon shows `online`. */
    private void checkUntil(View icon, boolean online) throws InterruptedException {
        // Each poll asks for a new check before reading the icon, so await does not depend on the
        // checker's timer.
        await(online ? "online" : "offline", () -> {
            ConnectionChecker.checkNow();
            return icon.isEnabled() == online;
        });
    }

    private AlertDialog noConnection() {
        AlertDialog dialog = Screens.dialog();
        // Only a showing dialog that has an Accept button counts as the no-connection dialog;
        // anything else gives null.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.btnAccept) != null ? dialog : null;
    }

    @Test
    public void aCheckAskedForRunsOffTheScreensThreadAndAServerThatNeverAnswersIsReportedAway() throws Exception {
        Setting setting = new Setting(TestEnv.app());
        Thread[] checkedOn = new Thread[1];
        // The listener records the thread each check ran on; the constructor's own first check
        // sets it before checkNow is tried.
        ConnectionChecker checker = new ConnectionChecker(TestEnv.app(), setting, online -> checkedOn[0] = Thread.currentThread());
        await("first check", () -> checkedOn[0] != null);
        checkedOn[0] = null;
        ConnectionChecker.checkNow();
        await("check asked for", () -> checkedOn[0] != null);
        // The check asked for must not run on the main thread.
        assertNotSame(Looper.getMainLooper().getThread(), checkedOn[0]);
        checker.stop();

        // The socket is bound but never accepts, so connections sit in the backlog of 50 and never
        // get an answer; the map's icon must still turn off.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            setting.setValue(TestEnv.app().getString(R.string.setting_url), "http://127.0.0.1:" + silent.getLocalPort() + "/");
            View icon = Screens.start(new Intent(TestEnv.app(), MapActivity.class)).findViewById(R.id.ivInternet);
            await("offline", () -> !icon.isEnabled());
        }
    }

    @Test
    public void theServerStoppingShowsTheDialogAndTheIconAndItsReturnClearsThem() throws Exception {
        // Kept so the server can be restarted on the same port the settings point to.
        int port = URI.create(server.url()).getPort();
        // Both screens go through the same stop and restart; each is closed at the end of its
        // round.
        for (Class<? extends Activity> screen : new Class[]{MainActivity.class, MapActivity.class}) {
            Activity shown = Screens.start(new Intent(TestEnv.app(), screen));
            View icon = shown.findViewById(R.id.ivInternet);
            assertTrue(icon.isEnabled());

            server.stop();
            checkUntil(icon, false);
            assertNotNull(noConnection());
            if (screen == MainActivity.class) {
                // Accepted: the app now knows the server is away.
                Screens.click(noConnection().findViewById(R.id.btnAccept));
                assertNull(noConnection());
                // Accepting the dialog leaves the app-wide flag saying the server is away.
                assertFalse(ConnectionChecker.isInternetAvailable());
            }

            server = BackOfficeServer.start(port);
            checkUntil(icon, true);
            // Once the server answers again the dialog is gone without any tap.
            assertNull(noConnection());
            assertTrue(ConnectionChecker.isInternetAvailable());
            Screens.closeAll();
        }
    }
}
