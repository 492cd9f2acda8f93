/*
 * Checks kitchen tickets sent to a stub network printer for an order holding a bar product and a
 * kitchen product. saveOrder sets up a shift, zone, table and both products and parks the order
 * through Till; in the first test saving alone makes the ticket reach the kitchen printer. In the
 * second the printer is off while saving, and a later PrinterKitchen.printOrder call sends the
 * lines it missed.
 */
package ua.com.telvolio.steeltpv;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.PrinterStub;

@RunWith(RobolectricTestRunner.class)
public class KitchenTicketTest {

    /** A coffee and two tortillas at Mesa 2 of the shift's Salon, saved as the order screen saves them; the id saved. */
    private static long saveOrder(DB db) throws Exception {
        db.addShift("3", "2026-12-17 08:00:00", "1", "0", "0", "0", 0, "1", "1", "Bar", "Centro", 0);
        db.addZone(new JSONObject().put("id", 1).put("name", "Salon").put("active", "1"));
        db.addTable(new JSONObject().put("id", 2).put("zone", 1).put("name", "Mesa 2"));
        db.updateProducts(new JSONArray()
                .put(new JSONObject().put("id", 10).put("name", "Cafe solo").put("price", 1.2))
                .put(new JSONObject().put("id", 20).put("name", "Tortilla").put("price", 4.5).put("kitchen", 1)));
        // Each array holds product id, quantity and price: one coffee at 1.2 and two tortillas at
        // 4.5.
        return Till.parkedOrder(db, 1, 2, new double[]{10, 1, 1.2}, new double[]{20, 2, 4.5});
    }

    @Test
    public void aSavedOrdersKitchenTicketReachesTheKitchenPrinterWithItsLines() throws Exception {
        DB db = TestEnv.freshDB();
        PrinterStub kitchen = TestEnv.startPrinter(R.string.setting_printer_kitchen_ip);
        try {
            saveOrder(db);

            TestEnv.await("kitchen ticket", () -> !kitchen.text().isEmpty());
            String ticket = kitchen.text();
            assertTrue(ticket, ticket.contains("TICKET COCINA"));
            assertTrue(ticket, ticket.contains("Local: Centro"));
            assertTrue(ticket, ticket.contains("Zona: Salon Mesa: Mesa 2"));
            // Only the tortilla, marked kitchen 1, appears, with its quantity printed as 2.0.
            assertTrue(ticket, ticket.contains("Tortilla") && ticket.contains("2.0"));
            // Only kitchen products go to the kitchen.
            assertFalse(ticket, ticket.contains("Cafe"));
        } finally {
            kitchen.stop();
        }
    }

    @Test
    public void whatTheKitchenPrinterDidNotGetGoesOutWithTheNextTicket() throws Exception {
        DB db = TestEnv.freshDB();
        PrinterStub kitchen = TestEnv.startPrinter(R.string.setting_printer_kitchen_ip);
        // Stopped at once so the ticket sent when the order is saved finds no printer.
        kitchen.stop();                                 // the kitchen printer is off
        long order = saveOrder(db);

        // A new stub listens at the address the kitchen printer setting already holds.
        kitchen = PrinterStub.start(new Setting(TestEnv.app()).getValue(TestEnv.app().getString(R.string.setting_printer_kitchen_ip), ""));
        try {
            PrinterKitchen.printOrder(order, TestEnv.app(), db, new Setting(TestEnv.app()));
            // Copied into an effectively final local because kitchen is reassigned, and the lambda
            // can only capture the former.
            PrinterStub on = kitchen;
            TestEnv.await("kitchen ticket", () -> on.text().contains("Tortilla"));
            assertTrue(on.text(), on.text().contains("2.0"));
        } finally {
            kitchen.stop();
        }
    }
}
