/*
 * Adds products to an order from the order screen's product grid and edits the order's lines. Each
 * line is checked through line, which renders the newest orders_products row for a product. The
 * first test starts with no order, so its lines are read under order 0. The second opens a parked
 * order while user 2 (level 1) serves, so price changes and removals go through the level 5 login
 * dialog. The kitchen printer is started because removing a line that was sent to the kitchen
 * prints a negative kitchen ticket, which the second test waits for.
 */
package ua.com.telvolio.steeltpv;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import java.io.File;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import stubs.BackOfficeServer;
import stubs.PrinterStub;

/** Taking an order on the order screen: products from the grid and the order's lines edited. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class OrderTakingTest {

    private BackOfficeServer server;
    private PrinterStub kitchen;
    private DB db;

    @Before
    public void setUp() throws Exception {
        db = TestEnv.freshDB();
        server = TestEnv.startServer();
        kitchen = TestEnv.startPrinter(R.string.setting_printer_kitchen_ip);
        Screens.requestsAtOnce();
        Till.openShift();
    }

    @After
    public void tearDown() {
        Screens.closeAll();
        server.stop();
        kitchen.stop();
        Perm.setPermissions(null);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anImageAddressThatGivesNoImageLeavesNothingInTheImageCache() throws Exception {
        // Requests an address on the test server that does not answer with an image; both the
        // internal and external cache directories must then hold no upload_img file.
        new Image(TestEnv.app()).getImage(new ImageView(TestEnv.app()), server.url() + "apk.asp?version=1");
        for (File dir : new File[]{TestEnv.app().getCacheDir(), TestEnv.app().getExternalCacheDir()}) {
            assertEquals(0, dir.list((d, name) -> name.startsWith("upload_img")).length);
        }
    }

    /** {price, quantity, size, options, depend} of the order's line of the product, newest first. */
    private String line(int order, int product) {
        // Ordering by _id descending makes the first row the newest line, so a product tapped
        // twice is read as its latest line.
        Cursor c = db.rawQuery("SELECT orders_products_price, orders_products_quantity, orders_products_size_id, "
                + "orders_products_options, orders_products_depend_id, orders_products_comment FROM orders_products "
                + "WHERE orders_products_order = " + order + " AND orders_products_product = " + product + " ORDER BY _id DESC");
        c.moveToFirst();
        // A line of product 10 at 1.20, quantity 1, no size, no options and no parent reads "1.2
        // x1.0 size 0 [] on 0"; a null comment adds nothing.
        String s = c.getDouble(0) + " x" + c.getDouble(1) + " size " + c.getInt(2) + " [" + c.getString(3) + "] on "
                + c.getLong(4) + (c.getString(5) == null ? "" : " " + c.getString(5));
        c.close();
        return s;
    }

    private void tapProduct(MainActivity screen, int product) {
        Screens.click(Screens.tagged(screen.findViewById(R.id.rvProducts), R.id.llButtonProduct, product));
    }

    @Test
    public void productsAreTakenByCategoryWithASizeWithOptionsAndAsAMenuWithItsSteps() throws Exception {
        MainActivity screen = Screens.start(new Intent(TestEnv.app(), MainActivity.class));
        RecyclerView grid = screen.findViewById(R.id.rvProducts);
        // Category 1 shows 2 products and category 0 shows all of them, 5 items with the divider.
        Screens.click(Screens.tagged(screen.findViewById(R.id.gridCategories), R.id.llButtonCategory, 1));
        assertEquals(2, grid.getAdapter().getItemCount());             // Bebidas: Cafe solo, Cerveza
        Screens.click(Screens.tagged(screen.findViewById(R.id.gridCategories), R.id.llButtonCategory, 0));
        assertEquals(5, grid.getAdapter().getItemCount());             // all four, Cocina after a divider

        tapProduct(screen, 10);
        assertEquals("1.2 x1.0 size 0 [] on 0", line(0, 10));

        tapProduct(screen, 20);                                         // Tortilla: Media is 2.00 less
        Screens.pick((GridView) Screens.dialog().findViewById(R.id.gvSizes), 0);
        Screens.press(DialogInterface.BUTTON_POSITIVE);                 // yes, with its options
        LinearLayout values = Screens.dialog().findViewById(R.id.llOptionValues);
        View value = values.findViewById(R.id.llButtonCategory);
        Screens.click(value);
        // Size position 0 (Media) is 4.50 − 2.00 = 2.50 with size id 1, and the options column
        // holds the attr_int tag of the option value tapped.
        assertEquals("2.5 x1.0 size 1 [" + value.getTag(R.id.attr_int) + "] on 0", line(0, 20));

        tapProduct(screen, 21);                                         // the menu takes two more products
        View endMenu = screen.findViewById(R.id.btnMultiple);
        // The end-menu button shows while the menu still waits for its steps and hides once the
        // second step product is taken.
        assertEquals(View.VISIBLE, endMenu.getVisibility());
        tapProduct(screen, 11);
        tapProduct(screen, 10);
        assertEquals(View.GONE, endMenu.getVisibility());
        Cursor menu = db.rawQuery("SELECT _id FROM orders_products WHERE orders_products_product = 21");
        menu.moveToFirst();
        // Products taken as menu steps cost 0 and point at the menu's line through depend_id.
        assertEquals("0.0 x1.0 size 0 [] on " + menu.getLong(0), line(0, 11));
        assertEquals("12.0 x1.0 size 0 [] on 0", line(0, 21));
        // The total of 15.70 is 1.20 + 2.50 + 12.00, since the two menu steps add nothing.
        assertEquals("Total:  15.70", ((android.widget.TextView) screen.findViewById(R.id.tvOrderTotal)).getText().toString());
    }

    @Test
    public void aLinesQuantityPriceBehindThePermissionPasswordCommentAndRemovalAreEdited() throws Exception {
        // Each array is {product, quantity, price}: product 10 once at 1.20 and product 20 once at
        // 4.50.
        int order = Till.parkedOrder(db, 1, 1, new double[]{10, 1, 1.2}, new double[]{20, 1, 4.5});
        // Luis (level 1) serves: changing a price or removing a line asks for a level 5 password.
        new Setting(TestEnv.app()).setValue(TestEnv.app().getString(R.string.setting_user_id), 2);
        MainActivity screen = Screens.start(new Intent(TestEnv.app(), MainActivity.class).putExtra("orderId", order));
        ListView lines = screen.findViewById(R.id.lvOrder);
        // Row 1 is product 10; row 0 is product 20, which is removed later.
        View cafe = Till.row(lines, 1);

        // A tap on a line asks for its quantity in a one-field dialog.
        lines.performItemClick(cafe, 1, lines.getItemIdAtPosition(1));
        Screens.field().setText("3");
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("1.2 x3.0 size 0 [] on 0", line(order, 10));

        // The long-click listener is called directly rather than through Screens.click, so idle is
        // run by hand before the login dialog is read.
        lines.getOnItemLongClickListener().onItemLongClick(lines, cafe, 1, lines.getItemIdAtPosition(1));
        Screens.idle();
        ((EditText) Screens.dialog().findViewById(R.id.editLogin)).setText("ana");
        ((EditText) Screens.dialog().findViewById(R.id.editPassword)).setText("1234");
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        Screens.field().setText("1.5");
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        // The level 5 login lets the new price through, and the quantity of 3 stays.
        assertEquals("1.5 x3.0 size 0 [] on 0", line(order, 10));

        Screens.menu(screen, Till.row(lines, 1).findViewById(R.id.imgActionOrderProduct), R.menu.menu_order_product, R.id.menuComment);
        Screens.field().setText("Sin azucar");
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("1.5 x3.0 size 0 [] on 0 Sin azucar", line(order, 10));

        Screens.menu(screen, Till.row(lines, 0).findViewById(R.id.imgActionOrderProduct), R.menu.menu_order_product, R.id.menuRemove);
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        ((EditText) Screens.dialog().findViewById(R.id.editLogin)).setText("ana");
        ((EditText) Screens.dialog().findViewById(R.id.editPassword)).setText("1234");
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        // Removing a line keeps its row with quantity 0 rather than deleting it.
        assertEquals("4.5 x0.0 size 0 [] on 0", line(order, 20));
        // Only product 10's line counts: 3 × 1.50 = 4.50.
        assertEquals(4.5, db.getOrder(order).getTotal(), 0.001);
        // The kitchen, which had the tortilla when the order was parked, is told it is off.
        TestEnv.await("kitchen ticket of the removal", () -> kitchen.text().contains("Tortilla\n-1.0"));
    }
}
