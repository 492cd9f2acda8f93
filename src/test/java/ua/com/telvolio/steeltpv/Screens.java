package ua.com.telvolio.steeltpv;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Screens as the system starts them one from another, and what a user's finger does on them. */
final class Screens {

    private static final Map<Activity, ActivityController<? extends Activity>> OPEN = new IdentityHashMap<>();

    private Screens() {
    }

    /** The app as the launcher starts it: the manifest's launcher activity. */
    static Activity launch() {
        return start(TestEnv.app().getPackageManager().getLaunchIntentForPackage(TestEnv.app().getPackageName()));
    }

    /** Starts the screen the intent names, up to resumed and drawn. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T start(Intent intent) {
        try {
            Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
            OPEN.put(controller.get(), controller);
            idle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The screen that `from` started last, started in turn. */
    static <T extends Activity> T next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started from " + from.getLocalClassName(), intent);
        return start(intent);
    }

    /** Hands what the finished screen `done` set back to `caller`, which comes to the front again. */
    static void back(Activity caller, Activity done) {
        shadowOf(caller).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        front(caller);
    }

    /** `caller` comes to the front again, as when the screen above it finishes. */
    static void front(Activity caller) {
        OPEN.get(caller).pause().resume();
        idle();
    }

    /** Takes every screen still open down, so that their clocks and pollers stop. */
    static void closeAll() {
        for (ActivityController<? extends Activity> controller : OPEN.values()) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException e) {
                // Already finished by the app.
            }
        }
        OPEN.clear();
    }

    /**
     * The app's requests (AsyncTasks) run as soon as they are made, so that each step of a test sees their
     * answers; what they post back runs on the next idle().
     */
    static void requestsAtOnce() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Runs what the main thread has queued, drawing frames included, once the screens' cursor loaders, which
     * load on threads of their own, have loaded and handed over what they load.
     */
    static void idle() {
        do {
            try {
                TestEnv.await("the cursor loaders", () -> !loading());
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        } while (loading());
    }

    /** Whether a support library loader is loading: they all share one pool of threads. */
    private static boolean loading() {
        try {
            Field pool = Class.forName("android.support.v4.content.ModernAsyncTask").getField("THREAD_POOL_EXECUTOR");
            pool.setAccessible(true);
            ThreadPoolExecutor loaders = (ThreadPoolExecutor) pool.get(null);
            return loaders.getActiveCount() > 0 || !loaders.getQueue().isEmpty();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static void click(View view) {
        view.performClick();
        idle();
    }

    static void click(Activity screen, int id) {
        click(screen.findViewById(id));
    }

    /** The dialog on top. */
    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void press(int button) {
        click(dialog().getButton(button));
    }

    /** The first text field of the dialog on top. */
    static EditText field() {
        return first(dialog().getWindow().getDecorView(), EditText.class);
    }

    static <T extends View> T first(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = first(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps row `position` of a list or grid as its adapter draws it. */
    static void pick(AdapterView<?> list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        idle();
    }

    /** Taps the row of a list or grid that shows `text`. */
    static void pick(AdapterView<?> list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text.contentEquals(first(list.getAdapter().getView(i, null, list), TextView.class).getText())) {
                pick(list, i);
                return;
            }
        }
        fail(text + " is not listed");
    }

    /** The table (or zone) cell of a map grid whose item is named `name`. */
    static View table(View root, String name) {
        if (root.getId() == R.id.tableButton && root.getTag() instanceof JSONObject
                && name.equals(((JSONObject) root.getTag()).optString("name"))) return root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = table(group.getChildAt(i), name);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The view `id` under root whose R.id.attr_int tag (the app's id of what it shows) is `tag`. */
    static View tagged(View root, int id, int tag) {
        if (root.getId() == id && Integer.valueOf(tag).equals(root.getTag(R.id.attr_int))) return root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = tagged(group.getChildAt(i), id, tag);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the screen's menu button, then the item `item` of the menu it pops up. */
    static void menu(Activity screen, int item) {
        menu(screen, screen.findViewById(R.id.actionMenu), R.menu.menu, item);
    }

    /** Taps `button`, then the item `item` of the menu `menu` it pops up. */
    static void menu(Activity screen, View button, int menu, int item) {
        click(button);
        PopupMenu popup = new PopupMenu(screen, button);
        popup.getMenuInflater().inflate(menu, popup.getMenu());
        MenuItem tapped = popup.getMenu().findItem(item);
        ((PopupMenu.OnMenuItemClickListener) screen).onMenuItemClick(tapped);
        idle();
    }
}
