package ua.com.telvolio.steeltpv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import stubs.BackOfficeServer;
import stubs.PrinterStub;

/**
 * Starts the app as a tablet's launcher does, against the stand-ins, and draws the screen it reaches into
 * target/launcher.png. Not one of the tests; README gives the command that runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land")
public class Launcher {

    @Test
    public void start() throws Exception {
        TestEnv.freshDB();
        BackOfficeServer server = TestEnv.startServer();
        PrinterStub printer = TestEnv.startPrinter(R.string.setting_printer_ip);
        PrinterStub kitchen = TestEnv.startPrinter(R.string.setting_printer_kitchen_ip);
        try {
            Activity screen = Screens.launch();
            for (Intent next; (next = shadowOf(screen).getNextStartedActivity()) != null; ) {
                screen = Screens.start(next);
            }
            // Lets the screen's own requests to the server (users, shift, new version) come back.
            long end = System.currentTimeMillis() + 3000;
            while (System.currentTimeMillis() < end) {
                Screens.idle();
                Thread.sleep(50);
            }
            View root = screen.getWindow().getDecorView();
            Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(picture));
            File file = new File("target/launcher.png");
            try (OutputStream out = new FileOutputStream(file)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println(screen.getLocalClassName() + " drawn in " + file.getAbsolutePath());
        } finally {
            Screens.closeAll();
            server.stop();
            printer.stop();
            kitchen.stop();
        }
    }
}
