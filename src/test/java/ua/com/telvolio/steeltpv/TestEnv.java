package ua.com.telvolio.steeltpv;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Random;
import java.util.function.BooleanSupplier;
import org.robolectric.RuntimeEnvironment;
import stubs.BackOfficeServer;
import stubs.PrinterStub;

/** What the tests share: a fresh DB, the device's ANDROID_ID, and the stand-ins the app's settings point at. */
public final class TestEnv {

    public static final String TERMINAL_ID = "5";
    public static final String DEVICE_ID = "3f1c2a9b7d4e6f80";
    private static final Random RANDOM = new Random();

    private TestEnv() {
    }

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** DB is a process-wide singleton; each test's application gets a fresh one. */
    public static DB freshDB() throws Exception {
        Field f = DB.class.getDeclaredField("mDB");
        f.setAccessible(true);
        f.set(null, null);
        return DB.getInstance(app());
    }

    /** Robolectric's device has no ANDROID_ID, and without one Sync and Api send nothing. */
    public static void giveDeviceId() {
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
    }

    /**
     * Gives the device its id, starts the back-office stand-in on a free port and stores its address as the
     * server and update addresses, with TERMINAL_ID, as the settings screen stores them.
     */
    public static BackOfficeServer startServer() throws IOException {
        giveDeviceId();
        BackOfficeServer server = BackOfficeServer.start(0);
        Setting setting = new Setting(app());
        setting.setValue(app().getString(R.string.setting_url), server.url());
        setting.setValue(app().getString(R.string.setting_update_url), server.url());
        setting.setValue(app().getString(R.string.setting_terminal_id), TERMINAL_ID);
        return server;
    }

    /**
     * Starts a printer stand-in on a loopback address of its own (so that parallel runs do not meet) and
     * stores that address under the setting key given, e.g. R.string.setting_printer_kitchen_ip.
     */
    public static PrinterStub startPrinter(int settingKey) throws IOException {
        String host = "127.0." + (1 + RANDOM.nextInt(250)) + "." + (1 + RANDOM.nextInt(250));
        PrinterStub printer = PrinterStub.start(host);
        new Setting(app()).setValue(app().getString(settingKey), host);
        return printer;
    }

    /** Runs what the main looper has queued until done holds, giving background work up to 20 s. */
    public static void await(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }
}
