/*
 * Builds two screens directly with Robolectric and checks that they come up in the state they were
 * given. The count editor is opened on a shift and money counts written into the database by hand.
 * The no-internet dialog is shown over a PaymentActivity and then dismissed with its own button.
 */
package ua.com.telvolio.steeltpv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Screens that nothing in the app opens yet: they open with their resources. */
@RunWith(RobolectricTestRunner.class)
public class OrphanScreensTest {

    @Test
    public void theCountEditorOpensOnTheCountItIsGiven() throws Exception {
        DB db = TestEnv.freshDB();
        db.addShift("3", "2026-12-17 08:00:00", "1", "0", "0", "0", 0, "1", "1", "Bar", "Centro", 0);
        // Two denominations give the editor's money spinner two entries.
        db.addMoney(new JSONObject().put("id", 1).put("description", "50 EUR").put("value", 50));
        db.addMoney(new JSONObject().put("id", 2).put("description", "20 EUR").put("value", 20));
        // The editor is expected to open on money id 2 (spinner position 1) with counts 3 and 1,
        // the values passed here.
        db.addShiftMoney(0, 3, 2, 3, 1, 0);

        CloseShiftEditActivity editor = Robolectric.buildActivity(CloseShiftEditActivity.class,
                new Intent(TestEnv.app(), CloseShiftEditActivity.class).putExtra("_id", 1L)).setup().get();
        // Lets the editor's loaders finish before its fields are read.
        Screens.idle();

        assertFalse(editor.isFinishing());
        assertEquals(1, ((Spinner) editor.findViewById(R.id.srMoney)).getSelectedItemPosition());
        assertEquals("3", ((EditText) editor.findViewById(R.id.etCount1)).getText().toString());
        assertEquals("1", ((EditText) editor.findViewById(R.id.etCount2)).getText().toString());
    }

    @Test
    public void theNoInternetDialogClosesWithItsButton() {
        Activity screen = Robolectric.buildActivity(PaymentActivity.class).setup().get();
        AlertNoInternet dialog = new AlertNoInternet(screen);
        dialog.showDialog();
        assertTrue(dialog.isVisible());

        ShadowDialog.getLatestDialog().findViewById(R.id.btnAccept).performClick();
        // The dismissal runs on the main looper, so it is idled before visibility is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isVisible());
    }
}
