/*
 * Turns orders, shift reports, cash movements and barcode labels into ESC/POS byte streams and
 * sends them to a receipt printer over TCP or Bluetooth. The print methods share one pattern:
 * connect() opens the link chosen by the printer-type setting, or reuses one that is already open;
 * the content is written; and closeAll() tears the link down, so a caller needs nothing beyond the
 * constructor. The template-driven order methods first collect byte chunks in a list by expanding
 * dollar-separated templates through parseFormat, then pass the whole list to printBytes. The
 * standard layouts and reports write straight to the stream as they go. Line widths come from the
 * symbols-per-line setting, and failures are caught inside the methods and reported through
 * toasts, ErrorList or stack traces instead of being thrown.
 */
package ua.com.telvolio.steeltpv;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * Holds at most one printer connection at a time in its fields. Each order, report and drawer
 * method that reaches connect() calls closeAll() before it returns, so no connection outlives a
 * single print call.
 */
public class Printer {

    /**
     * connect() compares the printer-type setting with TYPE_BLUETOOTH only. Any other value,
     * including this one and the default, selects the TCP path, and that path also requires a
     * non-empty IP setting.
     */
    public static String TYPE_IP = "IP";
    /**
     * Only an exact, case-sensitive match of the printer-type setting with this string makes
     * connect() use connectBT() followed by openBT().
     */
    public static String TYPE_BLUETOOTH = "BLUETOOTH";

    /**
     * Tag used by the Log.d calls in openCashDrawer.
     */
    private final String LOG_TAG = "dLog-GCPrint";

    /**
     * Used to resolve every R.string key and setting name, to show toasts, and, in connectBT, to
     * start the Bluetooth enable request.
     */
    private Context context;
    /**
     * Every printer option is read from here at the moment of printing, so a changed setting takes
     * effect on the next print call without building a new Printer.
     */
    private Setting setting;
    private DB db;

    // ESC/POS printer commands
    private static final byte[] LINE_FEED = new byte[] { 0x0A };
    /**
     * Sent by printImage before the first 24-dot band, to match the band height built by
     * recollectSlice. SET_LINE_SPACE_30 is sent after the last band.
     */
    private static final byte[] SET_LINE_SPACE_24 = new byte[] { 0x1B, 0x33, 0x18 };
    private static final byte[] SET_LINE_SPACE_30 = new byte[] { 0x1B, 0x33, 0x1E };
    /**
     * DOUBLE_SIZE_OFF and DOUBLE_WIDTH_OFF hold the same three bytes, so either one clears both
     * enlarged modes. parseFormat's "N;" marker sends both.
     */
    private static final byte[] DOUBLE_SIZE_ON = new byte[] { 0x1B, 0x21, 0x10 };
    private static final byte[] DOUBLE_SIZE_OFF = new byte[] { 0x1B, 0x21, 0x00 };
    /**
     * Uses the same command bytes as DOUBLE_SIZE_ON with a different last byte, so sending one of
     * these replaces the other instead of combining with it.
     */
    private static final byte[] DOUBLE_WIDTH_ON = new byte[] { 0x1B, 0x21, 32 };
    private static final byte[] DOUBLE_WIDTH_OFF = new byte[] { 0x1B, 0x21, 0 };
    /**
     * Alignment commands. The jobs send SET_LEFT repeatedly so that each block starts from a known
     * alignment, whatever the previous chunk left behind.
     */
    private static final byte[] SET_LEFT = new byte[] { 0x1B, 'a', 0x00 };
    private static final byte[] SET_RIGHT = new byte[] { 0x1B, 'a', 0x02 };
    private static final byte[] SET_CENTER = new byte[] { 0x1B, 'a', 0x01 };
    /**
     * Appended last to a job, and before each barcode label, only when the cutter setting is true.
     */
    private static final byte[] CUT = new byte[] { 0x1D, 'V', 'A', 0x10 };
    /**
     * Sent centred near the top of every job, and before each barcode label in addBarcodeList.
     */
    private static final byte[] LOGO = new byte[] { 0x1C, 'p', 0x01, 0x00 };
    /**
     * In printImage this is followed by two width bytes (low byte first) and then three bytes per
     * pixel column.
     */
    private static final byte[] SELECT_BIT_IMAGE_MODE = new byte[] { 0x1B, 0x2A, 33 };
    /**
     * OPEN1 and OPEN2 are int arrays written one value at a time with OutputStream.write(int).
     * That call sends only the low eight bits, so 250 and 251 go out as single bytes.
     */
    private static final int[] OPEN1 = new int[] { 27, 112, 0, 48, 250 };
    private static final int[] OPEN2 = new int[] { 27, 112, 1, 49, 251 };

    /**
     * Assigned in connectBT. mmDevice is the bonded device whose address matches the printer MAC
     * setting, and openBT opens the RFCOMM socket on it.
     */
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothDevice mmDevice;
    /**
     * sock is set by connectIP and btSocket by openBT. mmOutputStream is the stream of whichever
     * one is open, and every write in this class goes through it. closeAll closes all three and
     * sets them to null.
     */
    Socket sock = null;
    BluetoothSocket btSocket = null;
    OutputStream mmOutputStream = null;

    /**
     * Scratch buffer shared by the print methods. Each method reassigns it before use, so its
     * value between calls carries no meaning.
     */
    String msg;

    /**
     * Charset used by every getBytes call that encodes text. The printer's own character table is
     * chosen separately by the cpNum command, which is built from the code-page setting.
     */
    private String codePage = "WINDOWS-1252";
    /**
     * Set from the result of connect() and cleared by closeAll(). While it is true, connect()
     * returns at once and the image methods are allowed to emit data.
     */
    private boolean isConnected = false;

    /**
     * Only stores the three references. No connection is opened until a print method calls
     * connect().
     */
    public Printer (Context context, DB db, Setting setting) {
        this.context = context;
        this.db = db;
        this.setting = setting;
    }

    /**
     * Shows a short toast, positioned top-centre and offset 15 pixels down, for a string resource
     * id.
     */
    private void showToast (int id) {
        Toast toast = Toast.makeText(context, id, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 15);
        toast.show();
    }

    /**
     * Long-duration version for ready-made text. The catch blocks pass exception messages to it.
     */
    private void showToast (String text) {
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 15);
        toast.show();
    }

    /**
     * Prints the per-account payment report for shift idx: one row per cursor row, from columns
     * account_name, count and orders_total, followed by a totals row. A null cursor or an empty
     * cursor returns without printing, and the cursor is closed on every path after that check.
     */
    public void printInformesDePago (int idx) {
        Cursor informes = db.getInformesDePago(idx);
        if (informes == null) return;
        if (informes.getCount() == 0) {
            informes.close();
            return;
        }

        // Column budget from the symbols-per-line setting. A non-numeric value leaves 48 in place,
        // and zero or a negative value is reset to 48.
        int chars = 48;
        try {
            String saved = setting.getValue(context.getString(R.string.setting_printer_symbol_per_line), "48");
            chars = Integer.parseInt(saved);
        } catch (Exception e) {}
        if (chars <= 0) chars = 48;

        try {
            // If connect() fails, nothing has been queued yet, so closing the cursor and the link
            // and returning loses nothing.
            if(!connect()) {
                closeAll();
                informes.close();
                return;
            }
            ArrayList<byte[]> content = new ArrayList<>();
            content.add(SET_LEFT);
            content.add(DOUBLE_SIZE_OFF);
            // ESC t command whose last byte is parsed from the code-page setting with
            // Byte.parseByte. A value outside -128..127, or one that is not numeric, throws
            // NumberFormatException, and the catch below swallows it before anything is written.
            byte[] cpNum = new byte[]{
                    0x1B,
                    0x74,
                    Byte.valueOf(
                            Byte.parseByte(
                                    setting.getValue(context.getString(R.string.setting_printer_code_page), "0")
                            )
                    )
            };
            content.add(cpNum);
            content.add(SET_LEFT);
            content.add(DOUBLE_SIZE_OFF);
            content.add(SET_CENTER);
            content.add(LOGO);
            content.add(SET_LEFT);
            content.add(SET_CENTER);
            content.add(DOUBLE_SIZE_ON);
            // A null shift makes the next line throw NullPointerException. Nothing has been sent
            // yet, because the content list is written only at the end.
            DB.DayShift shift = db.getShift(idx);
            msg = shift.getFirmName() + "\n";
            msg += shift.getLocaleName() + "\n";
            msg += "TERMINAL " + setting.getValue(context.getString(R.string.setting_terminal_id), "") + "\n";
            content.add(msg.getBytes(Charset.forName(codePage)));
            msg = "INFORMES MEDIOS DE PAGO\n";
            content.add(msg.getBytes(Charset.forName(codePage)));
            content.add(DOUBLE_SIZE_OFF);
            content.add(SET_LEFT);
            // Column widths for name, count and total. With fewer than 48 columns, cs takes ts's
            // value of 9, giving 14+9+9 = 32. Otherwise they become 26+11+11 = 48, which matches
            // the wide header string.
            int ns = 14;
            int cs = 11;
            int ts = 9;
            if (chars < 48) {
                msg = "                   Und.    Total\n";
                cs = ts;
            }
            else {
                msg = "                                 Und.      Total\n";
                ns = 26;
                ts = 11;
            }
            // The column header is enlarged. The separator and data rows after it are printed at
            // normal size.
            content.add(DOUBLE_SIZE_ON);
            content.add(msg.getBytes(Charset.forName(codePage)));
            content.add(DOUBLE_SIZE_OFF);
            msg = line();
            content.add(msg.getBytes(Charset.forName(codePage)));
            double total = 0;
            int cant = 0;

            // Example row at 32 columns: account "Tarjeta", count 3 and total 45.5 become
            // "Tarjeta" padded to 14, "        3" and "    45.50". formatRightString keeps the
            // last cs or ts characters of any longer value.
            while (informes.moveToNext()) {
                final String account_name = informes.getString(
                        informes.getColumnIndex("account_name"));
                final int count = informes.getInt(
                        informes.getColumnIndex("count"));
                final double orders_total = informes.getDouble(
                        informes.getColumnIndex("orders_total"));
                msg = formatLeftString(account_name, ns);
                msg += formatRightString("" + count, cs);
                msg += formatRightString(String.format("%.2f", orders_total), ts);
                msg += "\n";
                // Running sums for the totals row are built from the same values that were
                // printed, so the totals match the rows above them.
                cant += count;
                total += orders_total;
                content.add(msg.getBytes(Charset.forName(codePage)));
            }

            msg = line();
            content.add(msg.getBytes(Charset.forName(codePage)));
            // The totals row uses the same ns/cs/ts widths as the data rows, so its count and
            // amount line up under them.
            msg = formatLeftString("Totales", ns)
                    + formatRightString("" + cant, cs)
                    + formatRightString(String.format("%.2f", total), ts) + "\n";
            content.add(msg.getBytes(Charset.forName(codePage)));
            msg = line();
            content.add(msg.getBytes(Charset.forName(codePage)));
            // The timestamp is the print time, not the shift time. The three newlines feed paper
            // past the tear or cut point before CUT.
            @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
            String current = sdf.format(new Date());
            msg = current + "\n\n\n";
            content.add(msg.getBytes(Charset.forName(codePage)));
            if (setting.getValue(context.getString(R.string.setting_printer_use_cutter), false)) {
                content.add(CUT);
            }
            // The list becomes an array of chunks. printBytes writes them one by one, and a failed
            // write skips only that chunk.
            byte[][] bytes = new byte[content.size()][];
            content.toArray(bytes);
            printBytes(bytes);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The cursor is released before the connection. Both steps run after a success and after a
        // caught exception.
        informes.close();
        closeAll();
    }

    /**
     * Prints the closing breakdown for shift idx: one row per money entry showing its count, its
     * cash value (count times money_value) and its bank value (bank count times money_value),
     * followed by summed totals. A null or empty cursor returns before connecting.
     */
    public void printDetaleCierre (int idx) {
        Cursor moneys = db.getShiftMoneys(idx);
        if (moneys == null) return;
        if (moneys.getCount() == 0) {
            moneys.close();
            return;
        }

        // Same column-budget rule as printInformesDePago: a non-numeric setting keeps 48, and a
        // value of zero or below becomes 48.
        int chars = 48;
        try {
            String saved = setting.getValue(context.getString(R.string.setting_printer_symbol_per_line), "48");
            chars = Integer.parseInt(saved);
        } catch (Exception e) {}
        if (chars <= 0) chars = 48;

        try {
            // This early return happens before the cursor is closed further down.
            if(!connect()) {
                closeAll();
                return;
            }
            ArrayList<byte[]> content = new ArrayList<>();
            content.add(SET_LEFT);
            content.add(DOUBLE_SIZE_OFF);
            byte[] cpNum = new byte[]{
                    0x1B,
                    0x74,
                    Byte.valueOf(
                            Byte.parseByte(
                                    setting.getValue(context.getString(R.string.setting_printer_code_page), "0")
                            )
                    )
            };
            content.add(cpNum);
            content.add(SET_LEFT);
            content.add(DOUBLE_SIZE_OFF);
            content.add(SET_CENTER);
            content.add(LOGO);
            content.add(SET_LEFT);
            content.add(SET_CENTER);
            content.add(DOUBLE_SIZE_ON);
            DB.DayShift shift = db.getShift(idx);
            msg = shift.getFirmName() + "\n";
            msg += shift.getLocaleName() + "\n";
            msg += "TERMINAL " + setting.getValue(context.getString(R.string.setting_terminal_id), "") + "\n";
            content.add(msg.getBytes(Charset.forName(codePage)));
            msg = "DETALLE CIERRE\n";
            content.add(msg.getBytes(Charset.forName(codePage)));
            content.add(DOUBLE_SIZE_OFF);
            content.add(SET_LEFT);
            // Name, count, total and bank widths. Narrow is 11+7+7+7 = 32; wide is 18+10+10+10 =
            // 48. Each matches its header string character for character.
            int ns = 11;
            int cs = 10;
            int ts = 7;
            int bs = 7;
            if (chars < 48) {
                msg = "Moneda       Cant.  Total  Banco\n";
                cs = 7;
            }
            else {
                msg = "Moneda                 Cant.     Total     Banco\n";
                ns = 18;
                ts = 10;
                bs = 10;
            }
            content.add(msg.getBytes(Charset.forName(codePage)));
            msg = line();
            content.add(msg.getBytes(Charset.forName(codePage)));
            double total = 0, totalBank = 0;

            // Example: money_value 0.50, shift_money_count 3 and shift_money_count_bank 2 print as
            // "3.00", "1.50" and "1.00". The count is formatted with two decimals because it is
            // read as a double.
            while (moneys.moveToNext()) {
                final String money_name = moneys.getString(
                        moneys.getColumnIndex("money_name"));
                final double money_value = moneys.getDouble(
                        moneys.getColumnIndex("money_value"));
                final double shift_money_count = moneys.getDouble(
                        moneys.getColumnIndex("shift_money_count"));
                final double shift_money_count_bank = moneys.getDouble(
                        moneys.getColumnIndex("shift_money_count_bank"));
                msg = formatLeftString(money_name, ns);
                msg += formatRightString(String.format("%.2f", shift_money_count), cs);
                msg += formatRightString(String.format("%.2f", shift_money_count * money_value), ts);
                msg += formatRightString(String.format("%.2f", shift_money_count_bank * money_value), bs);
                msg += "\n";
                total += shift_money_count * money_value;
                totalBank += shift_money_count_bank * money_value;
                content.add(msg.getBytes(Charset.forName(codePage)));
            }
            msg = line();
            content.add(msg.getBytes(Charset.forName(codePage)));
            // The label spans ns+cs columns, because the totals row has no count column. Its two
            // sums then sit under the total and bank columns.
            msg = formatLeftString("Totales", ns + cs)
                    + formatRightString(String.format("%.2f", total), ts)
                    + formatRightString(String.format("%.2f", totalBank), bs) + "\n";
            content.add(msg.getBytes(Charset.forName(codePage)));
            msg = line();
            content.add(msg.getBytes(Charset.forName(codePage)));
            @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
            String current = sdf.format(new Date());
            msg = current + "\n\n\n";
            content.add(msg.getBytes(Charset.forName(codePage)));
            if (setting.getValue(context.getString(R.string.setting_printer_use_cutter), false)) {
                content.add(CUT);
            }
            byte[][] bytes = new byte[content.size()][];
            content.toArray(bytes);
            printBytes(bytes);

        } catch (Exception e) {
            e.printStackTrace();
        }

        moneys.close();
        closeAll();
    }

    /**
     * Prints an order through the configurable order templates, adding barcode labels and opening
     * the cash drawer. When the template setting is off, the work is handed to printOrderStandard,
     * which runs its own id and emptiness checks.
     */
    public void printOrder (int orderId) {

        // Without the custom template setting, print the standard layout
        String key = context.getString(R.string.setting_printer_use_order);
        if (setting.getValue(key, false) == false) {
            printOrderStandard(orderId);
            return;
        }

        // An id of 0 means no order was chosen. The call returns before touching the database or
        // the printer.
        if (orderId == 0) {
            showToast(context.getString(R.string.toast_incorrect_order_id));
            return;
        }

        // An order without products gets a toast and is not printed, so no printer connection is
        // made for it.
        DB.OrderInfo order = db.getOrder(orderId);
        if (!order.getHasProducts()) {
            showToast(context.getString(R.string.toast_order_is_empty));
            return;
        }

        try {
            if(!connect()) {
                closeAll();
                return;
            }

            // The whole receipt is built in memory first. An exception while a template is
            // expanded reaches the catch below before any byte has been sent.
            ArrayList<byte[]> content = new ArrayList<>();

            // Resets alignment and size, selects the character table, then prints the logo
            // centred, before any template output.
            content.add(SET_LEFT);
            content.add(DOUBLE_SIZE_OFF);
            byte[] cpNum = new byte[]{
                    0x1B,
                    0x74,
                    Byte.valueOf(
                            Byte.parseByte(
                                    setting.getValue(context.getString(R.string.setting_printer_code_page), "0")
                            )
                    )
            };
            content.add(cpNum);
            content.add(SET_LEFT);
            content.add(DOUBLE_SIZE_OFF);
            content.add(SET_CENTER);
            content.add(LOGO);
            content.add(SET_LEFT);

            // HEADER
            addHeader(content, order, "setting_printer_order_");

            // PRODUCTS
            addProductsWithPriceAndQuantity(content, order, "setting_printer_order_");

            // TAX
            addTax(content, order, "setting_printer_order_");

            // TAX PRODUCTS (если нужно)
            addTaxRows(content, order, "setting_printer_order_");

            // FOOTER
            addFooter(content, order, "setting_printer_order_");

            // Печать списка всех штрихкодов для каждой позиции
            addBarcodeList(content, order, "setting_printer_order_");

            // CUT
            if (setting.getValue(context.getString(R.string.setting_printer_use_cutter), false)) {
                content.add(CUT);
            }

            // Each section helper appends its own chunks in the order called above. This array
            // keeps that order for printBytes.
            byte[][] bytes = new byte[content.size()][];
            content.toArray(bytes);

            printBytes(bytes);

            // The order is marked printed only after printBytes returns. printBytes catches its
            // own write errors, so failed writes do not keep this line from running.
            db.setOrderPrinted(orderId);

        } catch (NullPointerException e) {
            showToast(e.getMessage());
            ErrorList.add(Printer.class.getName(), "printOrder.NullPointerException", e.getMessage());
        } catch (Exception e) {
            showToast(e.getMessage());
            ErrorList.add(Printer.class.getName(), "printOrder.Exception", e.getMessage());
        }

        // Open the cash drawer
        try {
            // The connection is usually still open here, so connect() inside openCashDrawer reuses
            // it. The drawer command is attempted even after a print failure, and openCashDrawer's
            // own closeAll leaves the final closeAll below nothing to close.
            this.openCashDrawer();
        } catch (Exception e) {
            e.printStackTrace();
            ErrorList.add(Printer.class.getName(), "printOrder.openCashDrawer", e.getMessage());
        }

        closeAll();
    }

    /**
     * Same flow as printOrder, but it uses the "setting_printer_orderlite_" template prefix, adds
     * no barcode labels and does not open the cash drawer.
     */
    public void printOrderLite (int orderId) {

        // Without the custom template setting, print the standard layout
        String key = context.getString(R.string.setting_printer_use_orderlite);
        if (setting.getValue(key, false) == false) {
            printOrderLiteStandard(orderId);
            return;
        }

        // The order-id and product checks apply only to the template path. The standard fallback
        // above runs without the id check.
        if (orderId == 0) {
            showToast(context.getString(R.string.toast_incorrect_order_id));
            return;
        }

        DB.OrderInfo order = db.getOrder(orderId);
        if (!order.getHasProducts()) {
            showToast(context.getString(R.string.toast_order_is_empty));
            return;
        }

        try {
            if(!connect()) {
                closeAll();
                return;
            }

            // Built in memory like printOrder, so a failure while a template is expanded sends
            // nothing to the printer.
            ArrayList<byte[]> content = new ArrayList<>();

            content.add(SET_LEFT);
            content.add(DOUBLE_SIZE_OFF);
            byte[] cpNum = new byte[]{
                    0x1B,
                    0x74,
                    Byte.valueOf(
                            Byte.parseByte(
                                    setting.getValue(context.getString(R.string.setting_printer_code_page), "0")
                            )
                    )
            };
            content.add(cpNum);
            content.add(SET_LEFT);
            content.add(DOUBLE_SIZE_OFF);
            content.add(SET_CENTER);
            content.add(LOGO);
            content.add(SET_LEFT);

            // HEADER
            addHeader(content, order, "setting_printer_orderlite_");

            // PRODUCTS
            addProductsWithPriceAndQuantity(content, order, "setting_printer_orderlite_");

            // TAX
            addTax(content, order, "setting_printer_orderlite_");

            // TAX PRODUCTS (если нужно)
            addTaxRows(content, order, "setting_printer_orderlite_");

            // FOOTER
            addFooter(content, order, "setting_printer_orderlite_");

            // CUT
            if (setting.getValue(context.getString(R.string.setting_printer_use_cutter), false)) {
                content.add(CUT);
            }

            byte[][] bytes = new byte[content.size()][];
            content.toArray(bytes);

            printBytes(bytes);

            // Marks the order printed in the same way as printOrder, even though this layout is
            // the short variant.
            db.setOrderPrinted(orderId);

        } catch (NullPointerException e) {
            showToast(e.getMessage());
            ErrorList.add(Printer.class.getName(), "printOrderLite.NullPointerException", e.getMessage());
        } catch (Exception e) {
            showToast(e.getMessage());
            ErrorList.add(Printer.class.getName(), "printOrderLite.Exception", e.getMessage());
        }

        closeAll();
    }

    /**
     * Invoice variant: the "setting_printer_invoice_" template prefix, no barcode labels, and the
     * cash drawer is opened afterwards.
     */
    public void printFactura (int orderId) {

        // Without the custom template setting, print the standard layout
        String key = context.getString(R.string.setting_printer_use_invoice);
        if (setting.getValue(key, false) == false) {
            printFacturaStandard(orderId);
            return;
        }

        if (orderId == 0) {
            showToast(context.getString(R.string.toast_incorrect_order_id));
            return;
        }

        DB.OrderInfo order = db.getOrder(orderId);
        if (!order.getHasProducts()) {
            showToast(context.getString(R.string.toast_order_is_empty));
            return;
        }

        try {
            if(!connect()) {
                closeAll();
                return;
            }

            // The chunk list gets the same preamble as the other template methods before the
            // invoice sections are appended.
            ArrayList<byte[]> content = new ArrayList<>();

            content.add(SET_LEFT);
            content.add(DOUBLE_SIZE_OFF);
            byte[] cpNum = new byte[]{
                    0x1B,
                    0x74,
                    Byte.valueOf(
                            Byte.parseByte(
                                    setting.getValue(context.getString(R.string.setting_printer_code_page), "0")
                            )
                    )
            };
            content.add(cpNum);
            content.add(SET_LEFT);
            content.add(DOUBLE_SIZE_OFF);
            content.add(SET_CENTER);
            content.add(LOGO);
            content.add(SET_LEFT);

            // HEADER
            addHeader(content, order, "setting_printer_invoice_");

            // PRODUCTS
            addProductsWithPriceAndQuantity(content, order, "setting_printer_invoice_");

            // TAX
            addTax(content, order, "setting_printer_invoice_");

            // TAX PRODUCTS (если нужно)
            addTaxRows(content, order, "setting_printer_invoice_");

            // FOOTER
            addFooter(content, order, "setting_printer_invoice_");

            // CUT
            if (setting.getValue(context.getString(R.string.setting_printer_use_cutter), false)) {
                content.add(CUT);
            }

            byte[][] bytes = new byte[content.size()][];
            content.toArray(bytes);

            printBytes(bytes);

            // Runs only when no exception was raised while building or sending the content.
            db.setOrderPrinted(orderId);

        } catch (NullPointerException e) {
            showToast(e.getMessage());
            ErrorList.add(Printer.class.getName(), "printFactura.NullPointerException", e.getMessage());
        } catch (Exception e) {
            showToast(e.getMessage());
            ErrorList.add(Printer.class.getName(), "printFactura.Exception", e.getMessage());
        }

        // Open the cash drawer
        try {
            // Attempted whether or not the invoice printed, as long as the catch above returned
            // control here.
            this.openCashDrawer();
        } catch (Exception e) {
            e.printStackTrace();
            ErrorList.add(Printer.class.getName(), "printFactura.openCashDrawer", e.getMessage());
        }

        closeAll();
    }

    /**
     * Customer-invoice variant with the "setting_printer_invcliente_" prefix. Client fields reach
     * the paper only where this template uses client tokens such as FACTNOMBRE; the method adds no
     * client block of its own.
     */
    public void printFacturaClient (int orderId) {

        // Without the custom template setting, print the standard layout
        String key = context.getString(R.string.setting_printer_use_invcliente);
        if (setting.getValue(key, false) == false) {
            printFacturaClientStandard(orderId);
            return;
        }

        if (orderId == 0) {
            showToast(context.getString(R.string.toast_incorrect_order_id));
            return;
        }

        DB.OrderInfo order = db.getOrder(orderId);
        if (!order.getHasProducts()) {
            showToast(context.getString(R.string.toast_order_is_empty));
            return;
        }

        try {
            if(!connect()) {
                closeAll();
                return;
            }

            // Same preamble and in-memory assembly as the other template-driven methods.
            ArrayList<byte[]> content = new ArrayList<>();

            content.add(SET_LEFT);
            content.add(DOUBLE_SIZE_OFF);
            byte[] cpNum = new byte[]{
                    0x1B,
                    0x74,
                    Byte.valueOf(
                            Byte.parseByte(
                                    setting.getValue(context.getString(R.string.setting_printer_code_page), "0")
                            )
                    )
            };
            content.add(cpNum);
            content.add(SET_LEFT);
            content.add(DOUBLE_SIZE_OFF);
            content.add(SET_CENTER);
            content.add(LOGO);
            content.add(SET_LEFT);

            // HEADER
            addHeader(content, order, "setting_printer_invcliente_");

            // PRODUCTS
            addProductsWithPriceAndQuantity(content, order, "setting_printer_invcliente_");

            // TAX
            addTax(content, order, "setting_printer_invcliente_");

            // TAX PRODUCTS (если нужно)
            addTaxRows(content, order, "setting_printer_invcliente_");

            // FOOTER
            addFooter(content, order, "setting_printer_invcliente_");

            // CUT
            if (setting.getValue(context.getString(R.string.setting_printer_use_cutter), false)) {
                content.add(CUT);
            }

            byte[][] bytes = new byte[content.size()][];
            content.toArray(bytes);

            printBytes(bytes);

            // Marked printed before the drawer command is sent, so a drawer failure does not undo
            // it.
            db.setOrderPrinted(orderId);

        } catch (NullPointerException e) {
            showToast(e.getMessage());
            ErrorList.add(Printer.class.getName(), "printFacturaClient.NullPointerException", e.getMessage());
        } catch (Exception e) {
            showToast(e.getMessage());
            ErrorList.add(Printer.class.getName(), "printFacturaClient.Exception", e.getMessage());
        }

        // Open the cash drawer
        try {
            this.openCashDrawer();
        } catch (Exception e) {
            e.printStackTrace();
            ErrorList.add(Printer.class.getName(), "printFacturaClient.openCashDrawer", e.getMessage());
        }

        closeAll();
    }

    /**
     * Reads the header template stored under the given prefix plus Setting.WHAT_HEADER, falling
     * back to Setting.getDefaultOrder. Both cursors are passed as null, so product and tax tokens
     * in a header stay unexpanded.
     */
    private void addHeader (ArrayList<byte[]> content, DB.OrderInfo order, String startString) {
        String headerStr = setting.getValue(startString + Setting.WHAT_HEADER, Setting.getDefaultOrder(Setting.WHAT_HEADER));
        // Splitting on "$" turns the template into segments. For example, "C;$IDXR6;\n" gives
        // "C;", which sends SET_CENTER, and "IDXR6;\n", which prints the ticket right-aligned in 6
        // columns followed by a newline.
        String[] headerArr = headerStr.split("\\$");
        for (int h = 0; h < headerArr.length; h ++) {
            // The segment index tells parseFormat whether a dollar sign preceded the segment;
            // index 0 is text that came before the first "$".
            parseFormat(content, headerArr[h], h, order, null,  null);
        }
    }

    /**
     * Expands the row template for every order product. Rows whose price is 0.01 or more in either
     * sign use the WHAT_ROW template. Zero-priced rows with a positive depend id use the
     * WHAT_DEPEND template. Any other row prints nothing.
     */
    private void addProductsWithPriceAndQuantity (ArrayList<byte[]> content, DB.OrderInfo order, String startString) {
        String productStrVisible = setting.getValue(startString + Setting.WHAT_ROW, Setting.getDefaultOrder(Setting.WHAT_ROW));
        String productStrHidden = setting.getValue(startString + Setting.WHAT_DEPEND, Setting.getDefaultOrder(Setting.WHAT_DEPEND));
        String[] productArrVisible = productStrVisible.split("\\$");
        String[] productArrHidden = productStrHidden.split("\\$");
        // This cursor is passed to parseFormat so that the PRODUCT, CANDIDAD, PRICE and COST
        // tokens can read the current row.
        Cursor orderProducts = db.getOrderProductsWithQuantity(order.getId());
        orderProducts.moveToFirst();
        // The loop is driven by getCount and advances with moveToNext at the end of each pass, so
        // every row is visited once, starting from the row chosen by moveToFirst.
        for (int p = 0; p < orderProducts.getCount(); p++) {
            // A price of 0.004 counts as zero here, while -0.01 counts as priced. The threshold
            // keeps tiny floating remainders from selecting the visible template.
            if (orderProducts.getDouble(orderProducts.getColumnIndex("orders_products_price")) >= 0.01 || orderProducts.getDouble(orderProducts.getColumnIndex("orders_products_price")) <= -0.01) {
                for (int o = 0; o < productArrVisible.length; o++) {
                    parseFormat(content, productArrVisible[o], o, order, orderProducts, null);
                }
            }
            else {
                // The depend id is read as a double and must be greater than 0. Zero-priced rows
                // without a parent row are skipped entirely.
                if (orderProducts.getDouble(orderProducts.getColumnIndex("orders_products_depend_id")) > 0) {
                    for (int o = 0; o < productArrHidden.length; o++) {
                        parseFormat(content, productArrHidden[o], o, order, orderProducts, null);
                    }
                }
            }
            orderProducts.moveToNext();
        }
        // The cursor is closed here because parseFormat only reads from it.
        orderProducts.close();
    }

    /**
     * Expands the single-pass tax summary template (WHAT_IVA). With no tax cursor passed, the
     * IVAS, IVAT, IVAB and IVAV tokens in it are printed back literally as "$KEY;".
     */
    private void addTax (ArrayList<byte[]> content, DB.OrderInfo order, String startString) {
        String taxStr = setting.getValue(startString + Setting.WHAT_IVA, Setting.getDefaultOrder(Setting.WHAT_IVA));
        String[] taxArr = taxStr.split("\\$");
        for (int t = 0;t < taxArr.length;t++) {
            parseFormat(content, taxArr[t], t, order, null, null);
        }
    }

    /**
     * Repeats the WHAT_IVA_ROW template once per row of the order's tax cursor, passing the cursor
     * so that the IVA tokens take that row's rate and total. An order with no tax rows adds
     * nothing.
     */
    private void addTaxRows (ArrayList<byte[]> content, DB.OrderInfo order, String startString) {
        String taxRowsStr = setting.getValue(startString + Setting.WHAT_IVA_ROW, Setting.getDefaultOrder(Setting.WHAT_IVA_ROW));
        String[] taxRowsArr = taxRowsStr.split("\\$");
        Cursor orderTaxes = db.getOrderTaxes(order.getId());
        for (int tr = 0; tr < orderTaxes.getCount();tr++) {
            // Positioning by index on each pass leaves the cursor on row tr while every segment of
            // the template is expanded.
            orderTaxes.moveToPosition(tr);
            for (int t = 0; t < taxRowsArr.length;t++) {
                parseFormat(content, taxRowsArr[t], t, order, null, orderTaxes);
            }
        }
        orderTaxes.close();
    }

    /**
     * Footer template, expanded like the header with no cursors, so only order-level tokens, date
     * tokens and control markers take effect.
     */
    private void addFooter (ArrayList<byte[]> content, DB.OrderInfo order, String startString) {
        String footerStr = setting.getValue(startString + Setting.WHAT_FOOTER, Setting.getDefaultOrder(Setting.WHAT_FOOTER));
        String[] footerArr = footerStr.split("\\$");
        for (int f = 0; f < footerArr.length; f++) {
            parseFormat(content, footerArr[f], f, order, null,  null);
        }
    }

    /**
     * When the barcode setting is on, prints up to 10 labels per order product, each with the
     * logo, an EAN-13 image and the product name. The codes combine the product's last article
     * character, the order time, the row index and the copy number.
     */
    private void addBarcodeList (ArrayList<byte[]> content, DB.OrderInfo order, String startString) {
        if (!setting.getValue(context.getResources().getString(R.string.setting_printer_print_barcodes), false)) {
            return;
        }
        // This uses the plain product cursor rather than the one with quantities that
        // addProductsWithPriceAndQuantity uses, and reads orders_products_quantity from it for the
        // copy count.
        Cursor orderProducts = db.getOrderProducts(order.getId().intValue());
        orderProducts.moveToFirst();

        //шаблон идентификатора ddHHmmss (день, часы, минуты, секунды)
        SimpleDateFormat sdf = new SimpleDateFormat("ddHHmmss", Locale.getDefault());
        // получим идентификатор из даты ордера
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Fallback used when the order date cannot be parsed. It has ten characters, while the
        // ddHHmmss format yields eight, so codes built from it are two characters longer.
        String dateCode = "0000000000";

        try {
            // The order date string must match yyyy-MM-dd HH:mm:ss. If it does not, the exception
            // is only printed and the fallback stays in place.
            java.util.Date date = sdf2.parse(order.getOrderDate());
            dateCode = sdf.format(date);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        String barcode;

        for (int i = 0; i < orderProducts.getCount(); i ++) {
            String article = orderProducts.getString(orderProducts.getColumnIndex("orders_products_product"));
            // Keeps the last character of the article code. An empty article makes substring
            // throw, and that exception ends the whole order print in the caller's catch.
            article = article.substring(article.length() - 1, article.length());
            // Example: article ending in "3", date code "07143015" and row index 2 give the prefix
            // "3071430152". The copy number is appended after it.
            String codePrefix = article + dateCode + i;
            // Quantities above 10 are capped at 10 labels. A quantity of 0 or less prints no label
            // for that row.
            final int count_prod = orderProducts.getInt(orderProducts.getColumnIndex("orders_products_quantity")) > 10 ? 10 : orderProducts.getInt(orderProducts.getColumnIndex("orders_products_quantity"));
            for (int k = 0; count_prod - k > 0; k ++) {
                // The cut is placed before each label, so the label is separated from the receipt
                // or the label printed before it.
                if (setting.getValue(context.getString(R.string.setting_printer_use_cutter), false)) {
                    content.add(CUT);
                }
                content.add(SET_CENTER);
                content.add(LOGO);
                content.add(SET_LEFT);
                // The copy index is written with two digits, so copy 0 of the example prefix
                // becomes "307143015200", which is 12 characters.
                if (k < 10) {
                    barcode = codePrefix + "0" + k;
                } else {
                    barcode = codePrefix + k;
                }
                // The bitmap's bytes are appended only while a connection is open and the bitmap
                // is non-null. Otherwise the label carries the logo and text without a barcode
                // image.
                Bitmap bitmap = BarcodeGenerator.bitmapEAN13(barcode, context, setting);
                printImage(bitmap, content);

                // Caption under the barcode: product name plus size when present, then a dash line
                // and two blank lines.
                String text = "\n" + orderProducts.getString(orderProducts.getColumnIndex("product_name"));
                final String size_name = orderProducts.getString(orderProducts.getColumnIndex("size_name"));
                if (size_name != null && size_name.length() > 0) text += " " + size_name;
                text += "\n";
                text += line();
                text += "\n\n";
                // The text always starts with a newline, so this check always passes here.
                if (text.length() > 0) {
                    text = replaceNonPrint(text);
                    content.add(text.getBytes(Charset.forName(codePage)));
                }
            }
            orderProducts.moveToNext();
        }
        orderProducts.close();
    }

    /**
     * Expands one template segment into printer chunks. A leading marker such as "C;" or "T;"
     * sends a command, a date marker is replaced by the order's date parts, and a "KEY;" token is
     * replaced by order, product or tax data with optional alignment, case and width operators.
     * Text with no token is printed as it stands.
     */
    private void parseFormat (ArrayList<byte[]> content, String format, int position, DB.OrderInfo order, Cursor cursorProducts, Cursor cursorTaxes) {
        String blockFormat = format;
        // Separator that ends every marker and token. Without it, a segment is treated as plain
        // text.
        final String DIVISOR= ";";

        // Date
        Date dateObject = order.getOrderDateDate();
        // With no order date, the calendar keeps the current time, so the date and time markers
        // print the moment of printing.
        Calendar cal = new GregorianCalendar();
        if (dateObject != null) cal.setTime(dateObject);

        // Controls
        if (format.startsWith("C" + DIVISOR)) {
            content.add(SET_CENTER);
            blockFormat = format.replace("C" + DIVISOR, "");
        }
        else if (format.startsWith("L" + DIVISOR)) {
            content.add(SET_LEFT);
            blockFormat = format.replace("L" + DIVISOR, "");
        }
        else if (format.startsWith("R" + DIVISOR)) {
            content.add(SET_RIGHT);
            blockFormat = format.replace("R" + DIVISOR, "");
        }
        else if (format.startsWith("B" + DIVISOR)) {
            content.add(DOUBLE_WIDTH_ON);
            blockFormat = format.replace("B" + DIVISOR, "");
        }
        else if (format.startsWith("T" + DIVISOR)) {
            content.add(DOUBLE_SIZE_ON);
            blockFormat = format.replace("T" + DIVISOR, "");
        }
        else if (format.startsWith("N" + DIVISOR)) {
            content.add(DOUBLE_WIDTH_OFF);
            content.add(DOUBLE_SIZE_OFF);
            blockFormat = format.replace("N" + DIVISOR, "");
        }
        // Date & Time
        else if (format.startsWith("DD" + DIVISOR)) {
            final int day = cal.get(Calendar.DATE);
            String sDay = "00" + day;
            sDay = sDay.substring(sDay.length() - 2);
            blockFormat = format.replace("DD" + DIVISOR, sDay);
        }
        else if (format.startsWith("MM" + DIVISOR)) {
            // Calendar.MONTH counts from 0, hence the +1 before the month is zero-padded to two
            // digits.
            final int month = cal.get(Calendar.MONTH) + 1;
            String sMonth = "00" + month;
            sMonth = sMonth.substring(sMonth.length() - 2);
            blockFormat = format.replace("MM" + DIVISOR, sMonth);
        }
        else if (format.startsWith("YY" + DIVISOR)) {
            final int year = cal.get(Calendar.YEAR);
            String sYear = "00" + year;
            sYear = sYear.substring(sYear.length() - 2);
            blockFormat = format.replace("YY" + DIVISOR, sYear);
        }
        else if (format.startsWith("YYYY" + DIVISOR)) {
            final int year = cal.get(Calendar.YEAR);
            String sYear = "0000" + year;
            sYear = sYear.substring(sYear.length() - 4);
            blockFormat = format.replace("YYYY" + DIVISOR, sYear);
        }
        else if (format.startsWith("TIME" + DIVISOR)) {
            final int tHour = cal.get(Calendar.HOUR);
            String sHour = "  " + tHour;
            sHour = sHour.substring(sHour.length() - 2);
            final int tMinute = cal.get(Calendar.MINUTE);
            String sMinute = "00" + tMinute;
            sMinute = sMinute.substring(sMinute.length() - 2);
            blockFormat = format.replace("TIME" + DIVISOR, (sHour + ":" + sMinute));
        }
        // Values
        else if (format.indexOf(DIVISOR) > 0) {
            // The key runs up to and including the first ";". Example: for "TOTALR10;\n" the key
            // is "TOTALR10;", and "\n" stays as following text.
            String key = format.substring(0, format.indexOf(DIVISOR) + 1);
            String insert = "", valueType = "";

            // The branches test prefixes in order and the first match wins. valueType keeps the
            // matched name so that it can be stripped from the key, leaving only the operator
            // letters and width.
            if (key.startsWith("IDX")) {
                insert = order.getTicket();
                valueType = "IDX";
            }
            else if (key.startsWith("NUM")) {
                insert = order.makeTicket();
                valueType = "NUM";
            }
            else if (key.startsWith("USER")) {
                insert = order.getUserName();
                valueType = "USER";
            }
            else if (key.startsWith("CLIENTE")) {
                insert = order.getClientName();
                valueType = "CLIENTE";
            }
            else if (key.startsWith("DNI")) {
                insert = order.getClientDni();
                valueType = "DNI";
            }
            else if (key.startsWith("ClteNombre".toUpperCase())) {
                insert = order.getClientValueIfExists("ClteNombre");
                valueType = "ClteNombre".toUpperCase();
            }
            else if (key.startsWith("ClteFNac".toUpperCase())) {
                insert = order.getClientValueIfExists("ClteFNac");
                valueType = "ClteFNac".toUpperCase();
            }
            else if (key.startsWith("cltedire".toUpperCase())) {
                insert = order.getClientValueIfExists("cltedire");
                valueType = "cltedire".toUpperCase();
            }
            else if (key.startsWith("cltepobl".toUpperCase())) {
                insert = order.getClientValueIfExists("cltepobl");
                valueType = "cltepobl".toUpperCase();
            }
            else if (key.startsWith("clteprov".toUpperCase())) {
                insert = order.getClientValueIfExists("clteprov");
                valueType = "clteprov".toUpperCase();
            }
            else if (key.startsWith("cltepostal".toUpperCase())) {
                insert = order.getClientValueIfExists("cltepostal");
                valueType = "cltepostal".toUpperCase();
            }
            else if (key.startsWith("cltetel".toUpperCase())) {
                insert = order.getClientValueIfExists("cltetel");
                valueType = "cltetel".toUpperCase();
            }
            else if (key.startsWith("cltemovil".toUpperCase())) {
                insert = order.getClientValueIfExists("cltemovil");
                valueType = "cltemovil".toUpperCase();
            }
            else if (key.startsWith("cltemail".toUpperCase())) {
                insert = order.getClientValueIfExists("cltemail");
                valueType = "cltemail".toUpperCase();
            }
            else if (key.startsWith("cltetipo".toUpperCase())) {
                insert = order.getClientValueIfExists("cltetipo");
                valueType = "cltetipo".toUpperCase();
            }
            else if (key.startsWith("ctrlActivo".toUpperCase())) {
                insert = order.getClientValueIfExists("ctrlActivo");
                valueType = "ctrlActivo".toUpperCase();
            }
            else if (key.startsWith("dnicif".toUpperCase())) {
                insert = order.getClientValueIfExists("dnicif");
                valueType = "dnicif".toUpperCase();
            }
            else if (key.startsWith("factNombre".toUpperCase())) {
                insert = order.getClientValueIfExists("factNombre");
                valueType = "factNombre".toUpperCase();
            }
            else if (key.startsWith("factdire".toUpperCase())) {
                insert = order.getClientValueIfExists("factdire");
                valueType = "factdire".toUpperCase();
            }
            else if (key.startsWith("factpobl".toUpperCase())) {
                insert = order.getClientValueIfExists("factpobl");
                valueType = "factpobl".toUpperCase();
            }
            else if (key.startsWith("factprov".toUpperCase())) {
                insert = order.getClientValueIfExists("factprov");
                valueType = "factprov".toUpperCase();
            }
            else if (key.startsWith("factpostal".toUpperCase())) {
                insert = order.getClientValueIfExists("factpostal");
                valueType = "factpostal".toUpperCase();
            }
            else if (key.startsWith("ZONE")) {
                insert = order.getZoneName();
                valueType = "ZONE";
            }
            else if (key.startsWith("MESA")) {
                insert = order.getTableName();
                valueType = "MESA";
            }
            else if (key.startsWith("CITES")) {
                // Seat count as plain integer text, without padding unless width operators follow.
                insert = "" + order.getSeats();
                valueType = "CITES";
            }
            else if (key.startsWith("TOTAL")) {
                // String.format without a Locale uses the device default, so the decimal separator
                // may be a comma here.
                insert = String.format("%.2f", order.getTotal());
                valueType = "TOTAL";
            }
            else if (
                    cursorProducts != null &&
                            key.startsWith("PRODUCT")
                    ) {
                insert = cursorProducts.getString(cursorProducts.getColumnIndex("product_name"));
                final String size_name = cursorProducts.getString(cursorProducts.getColumnIndex("size_name"));
                if (size_name != null && size_name.length() > 0) insert += " " + size_name;
                valueType = "PRODUCT";
            }
            else if (
                    cursorProducts != null &&
                            key.startsWith("CANDIDAD")
                    ) {
                // Quantity is taken as the raw cursor string, with no numeric formatting.
                insert = cursorProducts.getString(cursorProducts.getColumnIndex("orders_products_quantity"));
                valueType = "CANDIDAD";
            }
            else if (
                    cursorProducts != null &&
                            key.startsWith("PRICE")
                    ) {
                insert = String.format(
                        "%.2f",
                        cursorProducts.getDouble(cursorProducts.getColumnIndex("orders_products_price"))
                );
                valueType = "PRICE";
            }
            else if (
                    cursorProducts != null &&
                            key.startsWith("COST")
                    ) {
                insert = String.format(
                        "%.2f",
                        cursorProducts.getDouble(cursorProducts.getColumnIndex("orders_products_total"))
                );
                valueType = "COST";
            }
            else if (
                    cursorTaxes != null &&
                            key.startsWith("IVAS")
                    ) {
                // Tax rate read as an integer percentage from the current tax row.
                insert = "" + cursorTaxes.getInt(cursorTaxes.getColumnIndex("orders_products_tax"));
                valueType = "IVAS";
            }
            else if (
                    cursorTaxes != null &&
                            key.startsWith("IVAT")
                    ) {
                // Multiplying by 100 and dividing by 100 leaves the amount as it was. The row
                // total is printed with two decimals.
                insert = String.format(
                        "%.2f",
                        (
                                Double.valueOf(
                                        cursorTaxes.getDouble(cursorTaxes.getColumnIndex("orders_products_total")) * 100
                                ) / 100
                        )
                );
                valueType = "IVAT";
            }
            else if (
                    cursorTaxes != null &&
                            key.startsWith("IVAB")
                    ) {
                // Works in cents. A total of 12.10 at rate 21 gives value 1210, and value2 =
                // round(1210*21/121) = 210, so IVAB prints (1210-210)/100 = "10.00".
                Double value = cursorTaxes.getDouble(cursorTaxes.getColumnIndex("orders_products_total")) * 100;
                final int ivas = cursorTaxes.getInt(cursorTaxes.getColumnIndex("orders_products_tax"));
                Double value2 = Double.valueOf(value * ivas / (100 + ivas));
                value2 = (double) (Math.round(value2));
                insert = String.format("%.2f", ((value - value2) / 100));
                valueType = "IVAB";
            }
            else if (
                    cursorTaxes != null &&
                            key.startsWith("IVAV")
                    ) {
                // Same cent arithmetic as IVAB, but this prints the rounded tax share itself: the
                // 12.10 at 21 example gives "2.10".
                Double value = cursorTaxes.getDouble(cursorTaxes.getColumnIndex("orders_products_total")) * 100;
                final int ivas = cursorTaxes.getInt(cursorTaxes.getColumnIndex("orders_products_tax"));
                Double value2 = Double.valueOf(value * ivas / (100 + ivas));
                value2 = (double) (Math.round(value2));
                insert = String.format("%.2f", (value2 / 100));
                valueType = "IVAV";
            }
            else insert = '$' + key;
            // A null from any getter prints as nothing, and is still padded to the width if one is
            // given.
            if (insert == null) insert = "";

            // Операции
            if (valueType.length() > 0) {
                int charsCount = 0;
                String align = "L";
                String operStr = "";
                // Removing the type name leaves the operators. "TOTALR10;" leaves "R10;", and
                // "PRODUCTCU12;" leaves "CU12;".
                String operator = key.replace(valueType, "");

                // Each pass strips one leading letter kind, removing every occurrence of it, and
                // the loop stops when a pass changes nothing. Of L, C and R, the last one seen
                // sets the alignment, "l" lowercases the value and "U" uppercases it.
                while (operStr.length() != operator.length()) {
                    operStr = operator;
                    if (operator.startsWith("L")) {
                        operator = operator.replace("L", "");
                        align = "L";
                    }
                    else if (operator.startsWith("C")) {
                        operator = operator.replace("C", "");
                        align = "C";
                    }
                    else if (operator.startsWith("R")) {
                        operator = operator.replace("R", "");
                        align = "R";
                    }
                    else if (operator.startsWith("l")) {
                        operator = operator.replace("l", "");
                        insert = insert.toLowerCase();
                    }
                    else if (operator.startsWith("U")) {
                        operator = operator.replace("U", "");
                        insert = insert.toUpperCase();
                    }
                }

                // Число символов. Все что цифры
                operator = operator.replace(";", "");
                if (operator.length() > 0) {
                    try {
                        charsCount = Integer.parseInt(operator);
                    } catch (Exception e) {
                        charsCount = 0;
                    }
                }
                // Padding to charsCount. Centring alternates a trailing and a leading space: "AB"
                // at width 5 becomes "AB ", " AB ", then " AB  ", so any odd space goes on the
                // right.
                if (charsCount > 0) {
                    while (insert.length() < charsCount) {
                        if (align.equals("R"))
                            insert = " " + insert;
                        else if (align.equals("C")) {
                            insert += " ";
                            if (insert.length() < charsCount)
                                insert = " " + insert;
                        }
                        else
                            insert += " ";
                    }
                    // Values longer than the width are cut on the right, whatever the alignment.
                    // "ABCDEFG" at width 5 becomes "ABCDE".
                    insert = insert.substring(0, charsCount);
                }
            }

            // Only the key is replaced, so any text after the ";", such as a newline, stays in the
            // chunk.
            blockFormat = format.replace(key, insert);
        }
        else if (position > 0) {
            blockFormat = "$" + format;
        }

        // Empty results, such as a marker-only segment like "C;", add no text chunk. The command
        // chunk was already added above.
        if (blockFormat.length() > 0) {
            blockFormat = replaceNonPrint(blockFormat);
            content.add(blockFormat.getBytes(Charset.forName(codePage)));
        }
    }

    /**
     * Adds the bitmap's band bytes to the content list. It returns without adding anything when no
     * connection is open or the bitmap is null.
     */
    private void printImage(Bitmap bitmap, ArrayList<byte[]> content) {
        if (!isConnected) return;
        if (bitmap == null) return;
        try {
            printImage(content, getPixelsSlow(bitmap));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the bitmap straight to the current stream. It does nothing unless a connection is
     * already open, and it does not call connect() itself.
     */
    public void printImage(Bitmap bitmap) {
        if (!isConnected) return;
        if (bitmap == null) return;
        try {
            printImage(mmOutputStream, getPixelsSlow(bitmap));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Emits the image in bands of 24 pixel rows. Each band is a bit-image command, the width as
     * two bytes (low, high), three bytes per column, and a line feed. A 384-pixel width gives
     * 0x80, 0x01. A bitmap with zero height adds only the two spacing commands.
     */
    private void printImage(ArrayList<byte[]> content, int[][] pixels) {
        if (!isConnected) return;
        try{
            content.add(SET_LINE_SPACE_24);
            for (int row = 0; row < pixels.length; row += 24) {
                content.add(SELECT_BIT_IMAGE_MODE);
                content.add(new byte[]{(byte)(0x00ff & pixels[row].length)
                        , (byte)((0xff00 & pixels[row].length) >> 8)});
                for (int col = 0; col < pixels[row].length; col++) {
                    // Bands whose rows run past the bitmap's bottom are filled with blank bits by
                    // recollectSlice, so the last band can be shorter than 24 real rows.
                    content.add(recollectSlice(row, col, pixels));
                }
                content.add(LINE_FEED);
            }
            content.add(SET_LINE_SPACE_30);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stream version of the list builder above. Same byte sequence, but each piece is written at
     * once, so a failure midway leaves a partial image on the printer.
     */
    private void printImage(OutputStream mmOutputStream, int[][] pixels) {
        if (!isConnected) return;
        try{
            mmOutputStream.write(SET_LINE_SPACE_24);
            for (int row = 0; row < pixels.length; row += 24) {
                mmOutputStream.write(SELECT_BIT_IMAGE_MODE);
                mmOutputStream.write(new byte[]{(byte)(0x00ff & pixels[row].length)
                        , (byte)((0xff00 & pixels[row].length) >> 8)});
                for (int col = 0; col < pixels[row].length; col++) {
                    mmOutputStream.write(recollectSlice(row, col, pixels));
                }
                mmOutputStream.write(LINE_FEED);
            }
            mmOutputStream.write(SET_LINE_SPACE_30);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the three bytes for column x of the band starting at row y: byte i covers rows y+8i
     * to y+8i+7, with the top row in the most significant bit. Rows past the image bottom stay 0.
     * Dark pixels only at rows y and y+7 give 0x81 as the first byte.
     */
    private byte[] recollectSlice(int y, int x, int[][] img) {
        byte[] slices = new byte[] { 0, 0, 0 };
        for (int yy = y, i = 0; yy < y + 24 && i < 3; yy += 8, i++) {
            byte sliceByte = 0;
            for (int b = 0; b < 8; b++) {
                int yyy = yy + b;
                if (yyy >= img.length) {
                    continue;
                }
                int col = img[yyy][x];
                boolean v = shouldPrintColor(col);
                sliceByte |= (v ? 1 : 0) << (7 - b);
            }
            slices[i] = sliceByte;
        }
        return slices;
    }

    /**
     * A pixel prints only if it is fully opaque and its weighted luminance is below 127. Pure red
     * gives 0.299*255, about 76, so it prints; mid grey at 128 does not.
     */
    private boolean shouldPrintColor(int colorInt) {
        int threshold = 127;
        int a, r, g, b, luminance;
        a = (colorInt >> 24) & 0xff;
        if (a != 0xff) {// Ignore pixels that are not fully opaque
            return false;
        }
        r = (colorInt >> 16) & 0xff;
        g = (colorInt >> 8) & 0xff;
        b = colorInt & 0xff;
        luminance = (int) (0.299 * r + 0.587 * g + 0.114 * b);
        return luminance < threshold;
    }

    /**
     * Copies pixels into a [row][column] array. The Bitmap.getPixel arguments are (x, y), hence
     * (col, row).
     */
    private int[][] getPixelsSlow(Bitmap image) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[][] result = new int[height][width];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                result[row][col] = image.getPixel(col, row);
            }
        }
        return result;
    }

    /**
     * Returns its argument unchanged. The layouts pass text through it before encoding, so any
     * character filtering would belong here.
     */
    public static String replaceNonPrint(String string) {
        return string;
    }

    /**
     * Writes each chunk separately. An exception on one chunk, including a null stream, is printed
     * and the loop moves on to the next chunk.
     */
    private void printBytes(byte[][] bytes) {
        if (bytes == null) return;
        for (byte[] b : bytes) {
            try {
                mmOutputStream.write(b);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Built-in order receipt used when the custom order template is off. Output is written to the
     * stream as it is built, so an exception partway leaves a partial receipt. The layout depends
     * on whether the app_locale resource is "es".
     */
    public void printOrderStandard (int orderId) {
        if(orderId == 0) {
            showToast(context.getString(R.string.toast_incorrect_order_id));
            return;
        }

        DB.OrderInfo order = db.getOrder(orderId);
        if (!order.getHasProducts()) {
            showToast(context.getString(R.string.toast_order_is_empty));
            return;
        }

        try {
            if(!connect()){
                closeAll();
                return;
            }

            mmOutputStream.write(SET_LEFT);
            mmOutputStream.write(DOUBLE_SIZE_OFF);
            byte[] cpNum = new byte[]{
                    0x1B,
                    0x74,
                    Byte.valueOf(
                            Byte.parseByte(
                                    setting.getValue(context.getString(R.string.setting_printer_code_page), "0")
                            )
                    )
            };
            mmOutputStream.write(cpNum);
            mmOutputStream.write(SET_LEFT);
            mmOutputStream.write(DOUBLE_SIZE_OFF);
            mmOutputStream.write(SET_CENTER);
            mmOutputStream.write(LOGO);
            mmOutputStream.write(SET_LEFT);

            // Any locale other than "es" gets a header and footer from settings, with one
            // formatLine row per product and a large total.
            if (!context.getString(R.string.app_locale).equals("es")) {
                // Other countries
                msg = setting.getValue(context.getString(R.string.setting_printer_header), "");
                if (msg.length() > 0) {
                    msg = msg.replaceAll("\\$id", "" + orderId);
                    msg = msg.replaceAll("\\$date", order.getOrderDateEdit(true, context));
                    msg = msg.replaceAll("\\$total", order.getTotal().toString());
                    msg = msg.replaceAll("\\$count", order.getProductCount().toString());
                    msg = msg.replaceAll("\\$zone", order.getZoneName());
                    msg = msg.replaceAll("\\$table", order.getTableName());
                    msg += "\n";
                }
                mmOutputStream.write(msg.getBytes(Charset.forName(codePage)));
                msg = line();
                mmOutputStream.write(msg.getBytes(Charset.forName(codePage)));
                Cursor orderProducts = db.getOrderProducts(orderId);
                orderProducts.moveToFirst();
                // Each product row places name and size on the left and "qty x price = total" on
                // the right. formatLine moves the right part to its own line when fewer than 5
                // spaces would separate them.
                for (int i = 0; i < orderProducts.getCount(); i++) {
                    mmOutputStream.write(SET_LEFT);
                    msg = orderProducts.getString(orderProducts.getColumnIndex("product_name"));
                    final String size_name = orderProducts.getString(orderProducts.getColumnIndex("size_name"));
                    if (size_name != null && size_name.length() > 0) msg += " " + size_name;
                    msg = formatLine(
                            msg
                            , orderProducts.getString(orderProducts.getColumnIndex("orders_products_quantity")) +
                                    " x " +
                                    orderProducts.getString(orderProducts.getColumnIndex("orders_products_price")) +
                                    " = " +
                                    orderProducts.getString(orderProducts.getColumnIndex("orders_products_total"))
                            , 5);
                    msg += "\n";
                    mmOutputStream.write(msg.getBytes(Charset.forName(codePage)));
                    orderProducts.moveToNext();
                }
                orderProducts.close();
                mmOutputStream.write(SET_LEFT);
                msg = line();
                mmOutputStream.write(msg.getBytes(Charset.forName(codePage)));
                mmOutputStream.write(DOUBLE_SIZE_ON);
                mmOutputStream.write(SET_RIGHT);
                // The total here is getTotal().toString(), not the %.2f format used in the "es"
                // layout.
                msg = context.getString(R.string.order_total) + order.getTotal().toString() + "\n";
                mmOutputStream.write(msg.getBytes(Charset.forName(codePage)));
                mmOutputStream.write(SET_LEFT);
                mmOutputStream.write(DOUBLE_SIZE_OFF);
                msg = setting.getValue(context.getString(R.string.setting_printer_footer), "");
                if (msg.length() > 0) {
                    msg = msg.replaceAll("\\$id", "" + orderId);
                    msg = msg.replaceAll("\\$date", order.getOrderDateEdit(true, context));
                    msg = msg.replaceAll("\\$total", order.getTotal().toString());
                    msg = msg.replaceAll("\\$count", order.getProductCount().toString());
                    msg = msg.replaceAll("\\$zone", order.getZoneName());
                    msg = msg.replaceAll("\\$table", order.getTableName());
                    msg += "\n\n";
                }
                mmOutputStream.write(msg.getBytes(Charset.forName(codePage)));
            }
            else {
                // Spain
                msg = "FACTURA SIMPLIFICADA";
                msg += "\n";
                mmOutputStream.write(SET_CENTER);
                mmOutputStream.write(DOUBLE_WIDTH_ON);
                mmOutputStream.write(msg.getBytes(Charset.forName(codePage)));
                mmOutputStream.write(SET_LEFT);
                mmOutputStream.write(DOUBLE_WIDTH_OFF);
                msg = line();
                mmOutputStream.write(msg.getBytes(Charset.forName(codePage)));
                @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf1 = new SimpleDateFormat("dd/MM/yyyy");
                @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm");
                //Le atendio:
                String user = ("             " + order.getUserName());
                user = user.substring(user.length() - 13);
                // 1 + 10 (date) + 1 + 9 + 13 + 13 + 1 = 48 characters, which fills a 48-column
                // line.
                msg = "|" + order.getOrderDate(sdf1) + "|" + " Ticket: " + "|Le atendio: " + user + "|";
                msg += "\n";
                mmOutputStream.write(msg.getBytes(Charset.forName(codePage)));
                String h_m = ("             " + order.getOrderDate(sdf2));
                // The time is right-aligned in 8 columns and followed by two spaces, giving a
                // 12-character first cell.
                msg = "|" + h_m.substring(h_m.length() - 8) + "  |";
                h_m = order.getTicket();
                // Centres the ticket in 9 columns by adding a space on the left, then one on the
                // right. "123" becomes "   123   ". Tickets longer than 9 characters are printed
                // whole.
                while (h_m.length() < 9) {
                    h_m = " " + h_m;
                    if (h_m.length() < 9) h_m += " ";
                }
                msg += h_m + "|Posicion    ";
                h_m = ("             " + order.getZoneName());
                h_m = h_m.substring(h_m.length() - 13);
                msg += h_m + "|";
                msg += "\n";
                msg += line();
                mmOutputStream.write(msg.getBytes(Charset.forName(codePage)));
                // Ticket number left-aligned in exactly 29 columns, padded or cut. With "|N ", "
                // Comensales ", the 3-column seat count and "|", the row is 48 wide.
                msg = (order.makeTicket() + "                                         ").substring(0, 29);
                msg = "|N " + msg + " Comensales ";
                h_m = (order.getSeats() + "   ").substring(0, 3);
                msg += h_m + "|";
                msg += "\n";
                msg += line();
                mmOutputStream.write(msg.getBytes(Charset.forName(codePage)));
                Cursor orderProducts = db.getOrderProductsWithQuantity(orderId);
                orderProducts.moveToFirst();
                msg = " Description                      Uds     Total \n";
                mmOutputStream.write(msg.getBytes(Charset.forName(codePage)));
                for (int i = 0; i < orderProducts.getCount(); i++) {
                    // Same zero-price rule as addProductsWithPriceAndQuantity: priced rows show
                    // quantity and total, and zero-priced dependent rows are listed beneath them
                    // without figures.
                    if (
                        orderProducts.getDouble(orderProducts.getColumnIndex("orders_products_price")) >= 0.01
                        ||
                        orderProducts.getDouble(orderProducts.getColumnIndex("orders_products_price")) <= -0.01
                    ) {
                        mmOutputStream.write(SET_LEFT);
                        msg = " ";
                        h_m = orderProducts.getString(orderProducts.getColumnIndex("product_name"));
                        final String size_name = orderProducts.getString(orderProducts.getColumnIndex("size_name"));
                        if (size_name != null && size_name.length() > 0) h_m += " " + size_name;
                        // Padding with 30 spaces before cutting to 30 gives a fixed-width name
                        // column even for short or empty names.
                        for (int j = 0; j < 30; j++) h_m += " ";
                        msg += h_m.substring(0, 30);
                        h_m = ("      " + orderProducts.getString(orderProducts.getColumnIndex("orders_products_quantity")));
                        msg += h_m.substring(h_m.length() - 6);
                        // The total is right-aligned in 10 columns. Commas are turned into dots
                        // because String.format uses the default locale's decimal separator.
                        h_m = ("      " + String.format("%.2f", orderProducts.getDouble(orderProducts.getColumnIndex("orders_products_total"))).replace(",", "."));
                        msg += h_m.substring(h_m.length() - 10) + " ";
                        msg += "\n";
                        msg = replaceNonPrint(msg);
                        mmOutputStream.write(msg.getBytes(Charset.forName(codePage)));
                    }
                    else {
                        // Dependent (zero-priced) rows are indented five spaces, lowercased, and
                        // given blank quantity and total columns.
                        if (orderProducts.getDouble(orderProducts.getColumnIndex("orders_products_depend_id")) > 0) {
                            mmOutputStream.write(SET_LEFT);
                            msg = "     ";
                            h_m = orderProducts.getString(orderProducts.getColumnIndex("product_name"));
                            final String size_name = orderProducts.getString(orderProducts.getColumnIndex("size_name"));
                            if (size_name != null && size_name.length() > 0) h_m += " " + size_name;
                            for (int j = 0; j < 30; j++) h_m += " ";
                            msg += h_m.toLowerCase().substring(0, 30);
                            h_m = ("      ");
                            msg += h_m.substring(h_m.length() - 6);
                            h_m = ("          ");
                            msg += h_m.substring(h_m.length() - 10) + " ";
                            msg += "\n";
                            msg = replaceNonPrint(msg);
                            mmOutputStream.write(msg.getBytes(Charset.forName(codePage)));
                        }
                    }
                    orderProducts.moveToNext();
                }
                orderProducts.close();
                msg = line();
                mmOutputStream.write(msg.getBytes(Charset.forName(codePage)));
                // Tax breakdown per rate, using the same cent arithmetic as parseFormat's IVAB and
                // IVAV. The header names the columns rate, total, base and tax.
                Cursor orderTaxes = db.getOrderTaxes(orderId);
                orderTaxes.moveToFirst();
                mmOutputStream.write(DOUBLE_WIDTH_ON);
                msg = " IVA  TOTAL  BASE   IVA \n";
                mmOutputStream.write(msg.getBytes(Charset.forName(codePage)));
                mmOutputStream.write(DOUBLE_WIDTH_OFF);
                mmOutputStream.write(DOUBLE_SIZE_ON);
                msg = line();
                mmOutputStream.write(msg.getBytes(Charset.forName(codePage)));
                mmOutputStream.write(DOUBLE_SIZE_OFF);
                for (int i = 0; i < orderTaxes.getCount(); i++) {
                    msg = " ";
                    // Worked row: a total of 12.10 at rate 21 prints "21%", "12.10€", "10.00€"
                    // (the base) and "2.10€" (the tax).
                    Double value = orderTaxes.getDouble(orderTaxes.getColumnIndex("orders_products_total")) * 100;
                    final int ivas = orderTaxes.getInt(orderTaxes.getColumnIndex("orders_products_tax"));
                    Double value2 = Double.valueOf(value * ivas / (100 + ivas));
                    value2 = (double) (Math.round(value2));
                    h_m = ("       " + ivas + "%");
                    msg += h_m.substring(h_m.length() - 7);
                    // The euro sign is encoded with the Windows-1252 charset in codePage, which
                    // has a one-byte code for it.
                    h_m = ("              " + String.format("%.2f", (value / 100)) + "\u20ac");
                    msg += h_m.substring(h_m.length() - 14);
                    h_m = ("              " + String.format("%.2f", ((value - value2) / 100)) + "\u20ac");
                    msg += h_m.substring(h_m.length() - 12);
                    h_m = ("              " + String.format("%.2f", (value2 / 100)) + "\u20ac");
                    msg += h_m.substring(h_m.length() - 12);
                    msg += "\n";
                    mmOutputStream.write(msg.getBytes(Charset.forName(codePage)));
                    orderTaxes.moveToNext();
                }
                orderTaxes.close();
                mmOutputStream.write(DOUBLE_WIDTH_ON);
                mmOutputStream.write(SET_RIGHT);
                // The final total is double-width and right-aligned, with blank lines around it.
                msg = "\nTotal  " + String.format("%.2f", order.getTotal()) + "\u20ac\n\n";
                mmOutputStream.write(msg.getBytes(Charset.forName(codePage)));
                mmOutputStream.write(SET_LEFT);
                mmOutputStream.write(DOUBLE_WIDTH_OFF);
                msg = setting.getValue(context.getString(R.string.setting_printer_footer), "");
                if (msg.length() > 0) {
                    // In this layout $id in the footer becomes the formatted ticket from
                    // makeTicket, not the raw order id used in the other branch.
                    msg = msg.replaceAll("\\$id", "" + order.makeTicket());
                    msg = msg.replaceAll("\\$date", order.getOrderDateEdit(true, context));
                    msg = msg.replaceAll("\\$total", order.getTotal().toString());
                    msg = msg.replaceAll("\\$count", order.getProductCount().toString());
                    msg = msg.replaceAll("\\$zone", order.getZoneName());
                    msg = msg.replaceAll("\\$table", order.getTableName());
                    msg += "\n\n";
                }
                mmOutputStream.write(msg.getBytes(Charset.forName(codePage)));
            }

            // The cutter command is sent last, after the footer.
            if (setting.getValue(context.getString(R.string.setting_printer_use_cutter), false)) {
                mmOutputStream.write(CUT);
            }

            // Marked printed only if every write above completed without throwing.
            db.setOrderPrinted(orderId);

        } catch (NullPointerException e) {
            showToast(e.getMessage());
            ErrorList.add(Printer.class.getName(), "printOrderStandard.NullPointerException", e.getMessage());
        } catch (Exception e) {
            showToast(e.getMessage());
            ErrorList.add(Printer.class.getName(), "printOrderStandard.Exception", e.getMessage());
        }

        // Open the cash drawer
        try {
            this.openCashDrawer();
        } catch (Exception e) {
            e.printStackTrace();
            ErrorList.add(Printer.class.getName(), "printOrderStandard.openCashDrawer", e.getMessage());
        }

        closeAll();
    }

    /**
     * Standard customer invoice: identical to printOrderStandard outside "es". In "es" it adds a
     * double-size block of the client's billing name, tax id, address, town, province and postcode
     * after the title.
     */
    public void printFacturaClientStandard (int orderId) {
        if(orderId == 0) {
            showToast(context.getString(R.string.toast_incorrect_order_id));
            return;
        }

        DB.OrderInfo order = db.getOrder(orderId);
        if (!order.getHasProducts()) {
            showToast(context.getString(R.string.toast_order_is_empty));
            return;
        }

        try {
            if(!connect()){
                closeAll();
                return;
            }

            mmOutputStream.write(SET_LEFT);
            mmOutputStream.write(DOUBLE_SIZE_OFF);
            byte[] cpNum = new byte[]{
                    0x1B,
                    0x74,
                    Byte.valueOf(
                            Byte.parseByte(
                                    setting.getValue(context.getString(R.string.setting_printer_code_page), "0")
                            )
                    )
            };
            mmOutputStream.write(cpNum);
            mmOutputStream.write(SET_LEFT);
            mmOutputStream.write(DOUBLE_SIZE_OFF);
            mmOutputStream.write(SET_CENTER);
            mmOutputStream.write(LOGO);
            mmOutputStream.write(SET_LEFT);

            // Outside "es" this method ignores the client and prints the same header, rows, total
            // and footer as printOrderStandard.
            if (!context.getString(R.string.app_locale).equals("es")) {
                // Other countries
                msg = setting.getValue(context.getString(R.string.setting_printer_header), "");
                if (msg.length() > 0) {
                    msg = msg.replaceAll("\\$id", "" + orderId);
                    msg = msg.replaceAll("\\$date", order.getOrderDateEdit(true, context));
                    msg = msg.replaceAll("\\$total", order.getTotal().toString());
                    msg = msg.replaceAll("\\$count", order.getProductCount().toString());
                    msg = msg.replaceAll("\\$zone", order.getZoneName());
                    msg = msg.replaceAll("\\$table", order.getTableName());
                    msg += "\n";
                }
                mmOutputStream.write(msg.getBytes(Charset.forName(codePage)));
                msg = line();
                mmOutputStream.write(msg.getBytes(Charset.forName(codePage)));
                Cursor orderProducts = db.getOrderProducts(orderId);
                orderProducts.moveToFirst();
                for (int i = 0; i < orderProducts.getCount(); i++) {
                    mmOutputStream.write(SET_LEFT);
                    msg = orderProducts.getString(orderProducts.getColumnIndex("product_name"));
                    final String size_name = orderProducts.getString(orderProducts.getColumnIndex("size_name"));
                    if (size_name != null && size_name.length() > 0) msg += " " + size_name;
                    msg = formatLine(
                            msg
                            , orderProducts.getString(orderProducts.getColumnIndex("orders_products_quantity")) +
                                    " x " +
                                    orderProducts.getString(orderProducts.getColumnIndex("orders_products_price")) +
                                    " = " +
                                    orderProducts.getString(orderProducts.getColumnIndex("orders_products_total"))
                            , 5);
                    msg += "\n";
                    mmOutputStream.write(msg.getBytes(Charset.forName(codePage)));
                    orderProducts.moveToNext();
                }
                orderProducts.close();
                mmOutputStream.write(SET_LEFT);
                msg = line();
                mmOutputStream.write(msg.getBytes(Charset.forName(codePage)));
                mmOutputStream.write(DOUBLE_SIZE_ON);
                mmOutputStream.write(SET_RIGHT);
                msg = context.getString(R.string.order_total) + order.getTotal().toString() + "\n";
                mmOutputStream.write(msg.getBytes(Charset.forName(codePage)));
                mmOutputStream.write(SET_LEFT);
                mmOutputStream.write(DOUBLE_SIZE_OFF);
                msg = setting.getValue(context.getString(R.string.setting_printer_footer), "");
                if (msg.length() > 0) {
                    msg = msg.replaceAll("\\$id", "" + orderId);
                    msg = msg.replaceAll("\\$date", order.getOrderDateEdit(true, context));
                    msg = msg.replaceAll("\\$total", order.getTotal().toString());
                    msg = msg.replaceAll("\\$count", order.getProductCount().toString());
                    msg = msg.replaceAll("\\$zone", order.getZoneName());
                    msg = msg.replaceAll("\\$table", order.getTableName());
                    msg += "\n\n";
                }
                mmOutputStream.write(msg.getBytes(Charset.forName(codePage)));
            }
            else {
                // Spain
                msg = "FACTURA SIMPLIFICADA";
                msg += "\n";
                mmOutputStream.write(SET_CENTER);
                mmOutputStream.write(DOUBLE_WIDTH_ON);
                mmOutputStream.write(msg.getBytes(Charset.forName(codePage)));
                mmOutputStream.write(SET_LEFT);
                mmOutputStream.write(DOUBLE_WIDTH_OFF);
                mmOutputStream.write(DOUBLE_SIZE_ON);
                // Billing fields come from getClientValueIfExists with upper-case keys. The
                // DNI/NIF line uses getClientDni instead.
                msg = "NOMBRE " + order.getClientValueIfExists("FACTNOMBRE") + "\n";
                msg += "DNI/NIF " + order.getClientDni() + "\n";
                msg += "DIRECCION " + order.getClientValueIfExists("FACTDIRE") + "\n";
                msg += "POBLACION " + order.getClientValueIfExists("FACTPOBL") + "\n";
                msg += "PROVINCIA " + order.getClientValueIfExists("FACTPROV") + "\n";
                msg += "C.POSTAL " + order.getClientValueIfExists("FACTPOSTAL") + "\n";
                mmOutputStream.write(msg.getBytes(Charset.forName(codePage)));
                // Size is reset after the client block, so the framed order block below prints at
                // normal size.
                mmOutputStream.write(DOUBLE_SIZE_OFF);
                msg = line();
                mmOutputStream.write(msg.getBytes(Charset.forName(codePage)));
                @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf1 = new SimpleDateFormat("dd/MM/yyyy");
                @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm");
                //Le atendio:
                String user = ("             " + order.getUserName());
                user = user.substring(user.length() - 13);
                msg = "|" + order.getOrderDate(sdf1) + "|" + " Ticket: " + "|Le atendio: " + user + "|";
                msg += "\n";
                mmOutputStream.write(msg.getBytes(Charset.forName(codePage)));
                String h_m = ("             " + order.getOrderDate(sdf2));
                msg = "|" + h_m.substring(h_m.length() - 8) + "  |";
                h_m = order.getTicket();
                while (h_m.length() < 9) {
                    h_m = " " + h_m;
                    if (h_m.length() < 9) h_m += " ";
                }
                msg += h_m + "|Posicion    ";
                h_m = ("             " + order.getZoneName());
                h_m = h_m.substring(h_m.length() - 13);
                msg += h_m + "|";
                msg += "\n";
                msg += line();
                mmOutputStream.write(msg.getBytes(Charset.forName(codePage)));
                msg = (order.makeTicket() + "                                         ").substring(0, 29);
                msg = "|N " + msg + " Comensales ";
                h_m = (order.getSeats() + "   ").substring(0, 3);
                msg += h_m + "|";
                msg += "\n";
                msg += line();
                mmOutputStream.write(msg.getBytes(Charset.forName(codePage)));
                Cursor orderProducts = db.getOrderProductsWithQuantity(orderId);
                orderProducts.moveToFirst();
                msg = " Description                      Uds     Total \n";
                mmOutputStream.write(msg.getBytes(Charset.forName(codePage)));
                for (int i = 0; i < orderProducts.getCount(); i++) {
                    if (
                        orderProducts.getDouble(orderProducts.getColumnIndex("orders_products_price")) >= 0.01
                        ||
                        orderProducts.getDouble(orderProducts.getColumnIndex("orders_products_price")) <= -0.01
                    ) {
                        mmOutputStream.write(SET_LEFT);
                        msg = " ";
                        h_m = orderProducts.getString(orderProducts.getColumnIndex("product_name"));
                        final String size_name = orderProducts.getString(orderProducts.getColumnIndex("size_name"));
                        if (size_name != null && size_name.length() > 0) h_m += " " + size_name;
                        for (int j = 0; j < 30; j++) h_m += " ";
                        msg += h_m.substring(0, 30);
                        h_m = ("      " + orderProducts.getString(orderProducts.getColumnIndex("orders_products_quantity")));
                        msg += h_m.substring(h_m.length() - 6);
                        h_m = ("      " + String.format("%.2f", orderProducts.getDouble(orderProducts.getColumnIndex("orders_products_total"))).replace(",", "."));
                        msg += h_m.substring(h_m.length() - 10) + " ";
                        msg += "\n";
                        msg = replaceNonPrint(msg);
                        mmOutputStream.write(msg.getBytes(Charset.forName(codePage)));
                    }
                    else {
                        if (orderProducts.getDouble(orderProducts.getColumnIndex("orders_products_depend_id")) > 0) {
                            mmOutputStream.write(SET_LEFT);
                            msg = "     ";
                            h_m = orderProducts.getString(orderProducts.getColumnIndex("product_name"));
                            final String size_name = orderProducts.getString(orderProducts.getColumnIndex("size_name"));
                            if (size_name != null && size_name.length() > 0) h_m += " " + size_name;
                            for (int j = 0; j < 30; j++) h_m += " ";
                            msg += h_m.toLowerCase().substring(0, 30);
                            h_m = ("      ");
                            msg += h_m.substring(h_m.length() - 6);
                            h_m = ("          ");
                            msg += h_m.substring(h_m.length() - 10) + " ";
                            msg += "\n";
                            msg = replaceNonPrint(msg);
                            mmOutputStream.write(msg.getBytes(Charset.forName(codePage)));
                        }
                    }
                    orderProducts.moveToNext();
                }
                orderProducts.close();
                msg = line();
                mmOutputStream.write(msg.getBytes(Charset.forName(codePage)));
                Cursor orderTaxes = db.getOrderTaxes(orderId);
                orderTaxes.moveToFirst();
                mmOutputStream.write(DOUBLE_WIDTH_ON);
                msg = " IVA  TOTAL  BASE   IVA \n";
                mmOutputStream.write(msg.getBytes(Charset.forName(codePage)));
                mmOutputStream.write(DOUBLE_WIDTH_OFF);
                mmOutputStream.write(DOUBLE_SIZE_ON);
                msg = line();
                mmOutputStream.write(msg.getBytes(Charset.forName(codePage)));
                mmOutputStream.write(DOUBLE_SIZE_OFF);
                for (int i = 0; i < orderTaxes.getCount(); i++) {
                    msg = " ";
                    // Same per-rate cent calculation as the other standard layouts, so base plus
                    // tax adds up to the printed total for each rate.
                    Double value = orderTaxes.getDouble(orderTaxes.getColumnIndex("orders_products_total")) * 100;
                    final int ivas = orderTaxes.getInt(orderTaxes.getColumnIndex("orders_products_tax"));
                    Double value2 = Double.valueOf(value * ivas / (100 + ivas));
                    value2 = (double) (Math.round(value2));
                    h_m = ("       " + ivas + "%");
                    msg += h_m.substring(h_m.length() - 7);
                    h_m = ("              " + String.format("%.2f", (value / 100)) + "\u20ac");
                    msg += h_m.substring(h_m.length() - 14);
                    h_m = ("              " + String.format("%.2f", ((value - value2) / 100)) + "\u20ac");
                    msg += h_m.substring(h_m.length() - 12);
                    h_m = ("              " + String.format("%.2f", (value2 / 100)) + "\u20ac");
                    msg += h_m.substring(h_m.length() - 12);
                    msg += "\n";
                    mmOutputStream.write(msg.getBytes(Charset.forName(codePage)));
                    orderTaxes.moveToNext();
                }
                orderTaxes.close();
                mmOutputStream.write(DOUBLE_WIDTH_ON);
                mmOutputStream.write(SET_RIGHT);
                msg = "\nTotal  " + String.format("%.2f", order.getTotal()) + "\u20ac\n\n";
                mmOutputStream.write(msg.getBytes(Charset.forName(codePage)));
                mmOutputStream.write(SET_LEFT);
                mmOutputStream.write(DOUBLE_WIDTH_OFF);
                msg = setting.getValue(context.getString(R.string.setting_printer_footer), "");
                if (msg.length() > 0) {
                    msg = msg.replaceAll("\\$id", "" + order.makeTicket());
                    msg = msg.replaceAll("\\$date", order.getOrderDateEdit(true, context));
                    msg = msg.replaceAll("\\$total", order.getTotal().toString());
                    msg = msg.replaceAll("\\$count", order.getProductCount().toString());
                    msg = msg.replaceAll("\\$zone", order.getZoneName());
                    msg = msg.replaceAll("\\$table", order.getTableName());
                    msg += "\n\n";
                }
                mmOutputStream.write(msg.getBytes(Charset.forName(codePage)));
            }

            if (setting.getValue(context.getString(R.string.setting_printer_use_cutter), false)) {
                mmOutputStream.write(CUT);
            }

            // As in printOrderStandard, the order is marked printed before the drawer is opened.
            db.setOrderPrinted(orderId);

        } catch (NullPointerException e) {
            showToast(e.getMessage());
            ErrorList.add(Printer.class.getName(), "printFacturaClientStandard.NullPointerException", e.getMessage());
        } catch (Exception e) {
            showToast(e.getMessage());
            ErrorList.add(Printer.class.getName(), "printFacturaClientStandard.Exception", e.getMessage());
        }

        // Open the cash drawer
        try {
            this.openCashDrawer();
        } catch (Exception e) {
            e.printStackTrace();
            ErrorList.add(Printer.class.getName(), "printFacturaClientStandard.openCashDrawer", e.getMessage());
        }

        closeAll();
    }

    /**
     * Standard invoice with blank fill-in lines. In "es" it prints NOMBRE, DIRECCION and CIF
     * labels followed by underscores, for writing in by hand, before the usual framed order block.
     */
    public void printFacturaStandard (int orderId) {
        if (orderId == 0) {
            showToast(context.getString(R.string.toast_incorrect_order_id));
            return;
        }

        DB.OrderInfo order = db.getOrder(orderId);
        if (!order.getHasProducts()) {
            showToast(context.getString(R.string.toast_order_is_empty));
            return;
        }

        try {
            if (!connect()) {
                closeAll();
                return;
            }

            mmOutputStream.write(SET_LEFT);
            mmOutputStream.write(DOUBLE_SIZE_OFF);
            byte[] cpNum = new byte[]{
                    0x1B,
                    0x74,
                    Byte.valueOf(
                            Byte.parseByte(
                                    setting.getValue(context.getString(R.string.setting_printer_code_page), "0")
                            )
                    )
            };
            mmOutputStream.write(cpNum);
            mmOutputStream.write(SET_LEFT);
            mmOutputStream.write(DOUBLE_SIZE_OFF);
            mmOutputStream.write(SET_CENTER);
            mmOutputStream.write(LOGO);
            mmOutputStream.write(SET_LEFT);

            if (!context.getString(R.string.app_locale).equals("es")) {
                // Other countries
                msg = setting.getValue(context.getString(R.string.setting_printer_header), "");
                if (msg.length() > 0) {
                    msg = msg.replaceAll("\\$id", "" + orderId);
                    msg = msg.replaceAll("\\$date", order.getOrderDateEdit(true, context));
                    msg = msg.replaceAll("\\$total", order.getTotal().toString());
                    msg = msg.replaceAll("\\$count", order.getProductCount().toString());
                    msg = msg.replaceAll("\\$zone", order.getZoneName());
                    msg = msg.replaceAll("\\$table", order.getTableName());
                    msg += "\n";
                }
                mmOutputStream.write(msg.getBytes(Charset.forName(codePage)));
                msg = line();
                mmOutputStream.write(msg.getBytes(Charset.forName(codePage)));
                Cursor orderProducts = db.getOrderProducts(orderId);
                orderProducts.moveToFirst();
                for (int i = 0; i < orderProducts.getCount(); i++) {
                    mmOutputStream.write(SET_LEFT);
                    msg = orderProducts.getString(orderProducts.getColumnIndex("product_name"));
                    final String size_name = orderProducts.getString(orderProducts.getColumnIndex("size_name"));
                    if (size_name != null && size_name.length() > 0) msg += " " + size_name;
                    msg = formatLine(
                            msg
                            , orderProducts.getString(orderProducts.getColumnIndex("orders_products_quantity")) +
                                    " x " +
                                    orderProducts.getString(orderProducts.getColumnIndex("orders_products_price")) +
                                    " = " +
                                    orderProducts.getString(orderProducts.getColumnIndex("orders_products_total"))
                            , 5);
                    msg += "\n";
                    mmOutputStream.write(msg.getBytes(Charset.forName(codePage)));
                    orderProducts.moveToNext();
                }
                orderProducts.close();
                mmOutputStream.write(SET_LEFT);
                msg = line();
                mmOutputStream.write(msg.getBytes(Charset.forName(codePage)));
                mmOutputStream.write(DOUBLE_SIZE_ON);
                mmOutputStream.write(SET_RIGHT);
                msg = context.getString(R.string.order_total) + order.getTotal().toString() + "\n";
                mmOutputStream.write(msg.getBytes(Charset.forName(codePage)));
                mmOutputStream.write(SET_LEFT);
                mmOutputStream.write(DOUBLE_SIZE_OFF);
                msg = setting.getValue(context.getString(R.string.setting_printer_footer), "");
                if (msg.length() > 0) {
                    msg = msg.replaceAll("\\$id", "" + orderId);
                    msg = msg.replaceAll("\\$date", order.getOrderDateEdit(true, context));
                    msg = msg.replaceAll("\\$total", order.getTotal().toString());
                    msg = msg.replaceAll("\\$count", order.getProductCount().toString());
                    msg = msg.replaceAll("\\$zone", order.getZoneName());
                    msg = msg.replaceAll("\\$table", order.getTableName());
                    msg += "\n\n";
                }
                mmOutputStream.write(msg.getBytes(Charset.forName(codePage)));
            }
            else {
                // Spain
                msg = "FACTURA SIMPLIFICADA";
                msg += "\n";
                mmOutputStream.write(SET_CENTER);
                mmOutputStream.write(DOUBLE_WIDTH_ON);
                mmOutputStream.write(msg.getBytes(Charset.forName(codePage)));
                mmOutputStream.write(SET_LEFT);
                mmOutputStream.write(DOUBLE_WIDTH_OFF);
                mmOutputStream.write(DOUBLE_SIZE_ON);
                // line(title, false) fills the title's last line with underscores. At 48 columns,
                // "NOMBRE" gets 42 underscores.
                msg = line("NOMBRE", false);
                mmOutputStream.write(msg.getBytes(Charset.forName(codePage)));
                msg = line("DIRECCION", false);
                mmOutputStream.write(msg.getBytes(Charset.forName(codePage)));
                msg = line("CIF", false);
                mmOutputStream.write(msg.getBytes(Charset.forName(codePage)));
                mmOutputStream.write(DOUBLE_SIZE_OFF);
                msg = line();
                mmOutputStream.write(msg.getBytes(Charset.forName(codePage)));
                @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf1 = new SimpleDateFormat("dd/MM/yyyy");
                @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm");
                //Le atendio:
                String user = ("             " + order.getUserName());
                user = user.substring(user.length() - 13);
                msg = "|" + order.getOrderDate(sdf1) + "|" + " Ticket: " + "|Le atendio: " + user + "|";
                msg += "\n";
                mmOutputStream.write(msg.getBytes(Charset.forName(codePage)));
                String h_m = ("             " + order.getOrderDate(sdf2));
                msg = "|" + h_m.substring(h_m.length() - 8) + "  |";
                h_m = order.getTicket();
                while (h_m.length() < 9) {
                    h_m = " " + h_m;
                    if (h_m.length() < 9) h_m += " ";
                }
                msg += h_m + "|Posicion    ";
                h_m = ("             " + order.getZoneName());
                h_m = h_m.substring(h_m.length() - 13);
                msg += h_m + "|";
                msg += "\n";
                msg += line();
                mmOutputStream.write(msg.getBytes(Charset.forName(codePage)));
                msg = (order.makeTicket() + "                                         ").substring(0, 29);
                msg = "|N " + msg + " Comensales ";
                h_m = (order.getSeats() + "   ").substring(0, 3);
                msg += h_m + "|";
                msg += "\n";
                msg += line();
                mmOutputStream.write(msg.getBytes(Charset.forName(codePage)));
                Cursor orderProducts = db.getOrderProductsWithQuantity(orderId);
                orderProducts.moveToFirst();
                msg = " Description                      Uds     Total \n";
                mmOutputStream.write(msg.getBytes(Charset.forName(codePage)));
                for (int i = 0; i < orderProducts.getCount(); i++) {
                    if (
                        orderProducts.getDouble(orderProducts.getColumnIndex("orders_products_price")) >= 0.01
                        ||
                        orderProducts.getDouble(orderProducts.getColumnIndex("orders_products_price")) <= -0.01
                    ) {
                        mmOutputStream.write(SET_LEFT);
                        msg = " ";
                        h_m = orderProducts.getString(orderProducts.getColumnIndex("product_name"));
                        final String size_name = orderProducts.getString(orderProducts.getColumnIndex("size_name"));
                        if (size_name != null && size_name.length() > 0) h_m += " " + size_name;
                        for (int j = 0; j < 30; j++) h_m += " ";
                        msg += h_m.substring(0, 30);
                        h_m = ("      " + orderProducts.getString(orderProducts.getColumnIndex("orders_products_quantity")));
                        msg += h_m.substring(h_m.length() - 6);
                        // The total is padded with ten spaces instead of six before the 10-column
                        // cut. The result is the same because "%.2f" output is at least four
                        // characters.
                        h_m = ("          " + String.format("%.2f", orderProducts.getDouble(orderProducts.getColumnIndex("orders_products_total"))).replace(",", "."));
                        msg += h_m.substring(h_m.length() - 10) + " ";
                        msg += "\n";
                        msg = replaceNonPrint(msg);
                        mmOutputStream.write(msg.getBytes(Charset.forName(codePage)));
                    }
                    else {
                        if (orderProducts.getDouble(orderProducts.getColumnIndex("orders_products_depend_id")) > 0) {
                            mmOutputStream.write(SET_LEFT);
                            msg = "     ";
                            h_m = orderProducts.getString(orderProducts.getColumnIndex("product_name"));
                            final String size_name = orderProducts.getString(orderProducts.getColumnIndex("size_name"));
                            if (size_name != null && size_name.length() > 0) h_m += " " + size_name;
                            for (int j = 0; j < 30; j++) h_m += " ";
                            msg += h_m.toLowerCase().substring(0, 30);
                            h_m = ("      ");
                            msg += h_m.substring(h_m.length() - 6);
                            h_m = ("          ");
                            msg += h_m.substring(h_m.length() - 10) + " ";
                            msg += "\n";
                            msg = replaceNonPrint(msg);
                            mmOutputStream.write(msg.getBytes(Charset.forName(codePage)));
                        }
                    }
                    orderProducts.moveToNext();
                }
                orderProducts.close();
                msg = line();
                mmOutputStream.write(msg.getBytes(Charset.forName(codePage)));
                Cursor orderTaxes = db.getOrderTaxes(orderId);
                orderTaxes.moveToFirst();
                mmOutputStream.write(DOUBLE_WIDTH_ON);
                msg = " IVA  TOTAL  BASE   IVA \n";
                mmOutputStream.write(msg.getBytes(Charset.forName(codePage)));
                mmOutputStream.write(DOUBLE_WIDTH_OFF);
                mmOutputStream.write(DOUBLE_SIZE_ON);
                msg = line();
                mmOutputStream.write(msg.getBytes(Charset.forName(codePage)));
                mmOutputStream.write(DOUBLE_SIZE_OFF);
                for (int i = 0; i < orderTaxes.getCount(); i++) {
                    msg = " ";
                    Double value = orderTaxes.getDouble(orderTaxes.getColumnIndex("orders_products_total")) * 100;
                    final int ivas = orderTaxes.getInt(orderTaxes.getColumnIndex("orders_products_tax"));
                    Double value2 = Double.valueOf(value * ivas / (100 + ivas));
                    value2 = (double) (Math.round(value2));
                    h_m = ("       " + ivas + "%");
                    msg += h_m.substring(h_m.length() - 7);
                    h_m = ("              " + String.format("%.2f", (value / 100)) + "\u20ac");
                    msg += h_m.substring(h_m.length() - 14);
                    h_m = ("              " + String.format("%.2f", ((value - value2) / 100)) + "\u20ac");
                    msg += h_m.substring(h_m.length() - 12);
                    h_m = ("              " + String.format("%.2f", (value2 / 100)) + "\u20ac");
                    msg += h_m.substring(h_m.length() - 12);
                    msg += "\n";
                    mmOutputStream.write(msg.getBytes(Charset.forName(codePage)));
                    orderTaxes.moveToNext();
                }
                orderTaxes.close();
                mmOutputStream.write(DOUBLE_WIDTH_ON);
                mmOutputStream.write(SET_RIGHT);
                msg = "\nTotal  " + String.format("%.2f", order.getTotal()) + "\u20ac\n\n";
                mmOutputStream.write(msg.getBytes(Charset.forName(codePage)));
                mmOutputStream.write(SET_LEFT);
                mmOutputStream.write(DOUBLE_WIDTH_OFF);
                msg = setting.getValue(context.getString(R.string.setting_printer_footer), "");
                if (msg.length() > 0) {
                    msg = msg.replaceAll("\\$id", "" + order.makeTicket());
                    msg = msg.replaceAll("\\$date", order.getOrderDateEdit(true, context));
                    msg = msg.replaceAll("\\$total", order.getTotal().toString());
                    msg = msg.replaceAll("\\$count", order.getProductCount().toString());
                    msg = msg.replaceAll("\\$zone", order.getZoneName());
                    msg = msg.replaceAll("\\$table", order.getTableName());
                    msg += "\n\n";
                }
                mmOutputStream.write(msg.getBytes(Charset.forName(codePage)));
            }

            if (setting.getValue(context.getString(R.string.setting_printer_use_cutter), false)) {
                mmOutputStream.write(CUT);
            }

            db.setOrderPrinted(orderId);

        } catch (NullPointerException e) {
            showToast(e.getMessage());
            ErrorList.add(Printer.class.getName(), "printFacturaStandard.NullPointerException", e.getMessage());
        } catch (Exception e) {
            showToast(e.getMessage());
            ErrorList.add(Printer.class.getName(), "printFacturaStandard.Exception", e.getMessage());
        }

        // Open the cash drawer
        try {
            this.openCashDrawer();
        } catch (Exception e) {
            e.printStackTrace();
            ErrorList.add(Printer.class.getName(), "printFacturaStandard.openCashDrawer", e.getMessage());
        }

        closeAll();
    }

    /**
     * Standard short receipt. In "es" it prints a pro-forma with an empty number field, the item
     * table and the total, and no tax breakdown. Elsewhere it prints only the product rows and the
     * total. It does not mark the order printed or open the drawer.
     */
    public void printOrderLiteStandard (int orderId) {
        DB.OrderInfo order = db.getOrder(orderId);
        if (!order.getHasProducts()) {
            showToast(context.getString(R.string.toast_order_is_empty));
            return;
        }

        try {
            if (!connect()) {
                closeAll();
                return;
            }

            mmOutputStream.write(SET_LEFT);
            mmOutputStream.write(DOUBLE_SIZE_OFF);
            byte[] cpNum = new byte[]{
                    0x1B,
                    0x74,
                    Byte.valueOf(
                            Byte.parseByte(
                                    setting.getValue(context.getString(R.string.setting_printer_code_page), "0")
                            )
                    )
            };
            mmOutputStream.write(cpNum);
            mmOutputStream.write(SET_LEFT);
            mmOutputStream.write(DOUBLE_SIZE_OFF);
            mmOutputStream.write(SET_CENTER);
            mmOutputStream.write(LOGO);
            mmOutputStream.write(SET_LEFT);

            // Unlike the other standard layouts, the "es" test is not negated here, so the Spanish
            // layout comes first.
            if (context.getString(R.string.app_locale).equals("es")) {
                // Spain
                msg = "FACTURA PROFORMA";
                msg += "\n";
                mmOutputStream.write(SET_CENTER);
                mmOutputStream.write(DOUBLE_WIDTH_ON);
                mmOutputStream.write(msg.getBytes(Charset.forName(codePage)));
                mmOutputStream.write(SET_LEFT);
                mmOutputStream.write(DOUBLE_WIDTH_OFF);
                msg = line();
                mmOutputStream.write(msg.getBytes(Charset.forName(codePage)));
                @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf1 = new SimpleDateFormat("dd/MM/yyyy");
                @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm");
                //Le atendio:
                String user = ("             " + order.getUserName());
                user = user.substring(user.length() - 13);
                msg = "|" + order.getOrderDate(sdf1) + "|" + " Ticket: " + "|Le atendio: " + user + "|";
                msg += "\n";
                mmOutputStream.write(msg.getBytes(Charset.forName(codePage)));
                String h_m = ("             " + order.getOrderDate(sdf2));
                msg = "|" + h_m.substring(h_m.length() - 8) + "  |";
                h_m = order.getTicket();
                while (h_m.length() < 9) {
                    h_m = " " + h_m;
                    if (h_m.length() < 9) h_m += " ";
                }
                msg += h_m + "|Posicion    ";
                h_m = ("             " + order.getZoneName());
                h_m = h_m.substring(h_m.length() - 13);
                msg += h_m + "|";
                msg += "\n";
                msg += line();
                mmOutputStream.write(msg.getBytes(Charset.forName(codePage)));
                // The number field is left as 29 blank columns, keeping the 48-column frame
                // without a ticket number.
                msg = ("|N " + "                             " + " Comensales ");
                h_m = (order.getSeats() + "   ").substring(0, 3);
                msg += h_m + "|";
                msg += "\n";
                msg += line();
                mmOutputStream.write(msg.getBytes(Charset.forName(codePage)));
                Cursor orderProducts = db.getOrderProductsWithQuantity(orderId);
                orderProducts.moveToFirst();
                msg = " Description                      Uds     Total \n";
                mmOutputStream.write(msg.getBytes(Charset.forName(codePage)));
                for (int i = 0; i < orderProducts.getCount(); i++) {
                    if (
                        orderProducts.getDouble(orderProducts.getColumnIndex("orders_products_price")) >= 0.01
                        ||
                        orderProducts.getDouble(orderProducts.getColumnIndex("orders_products_price")) <= -0.01
                    ) {
                        mmOutputStream.write(SET_LEFT);
                        msg = " ";
                        h_m = orderProducts.getString(orderProducts.getColumnIndex("product_name"));
                        final String size_name = orderProducts.getString(orderProducts.getColumnIndex("size_name"));
                        if (size_name != null && size_name.length() > 0) h_m += " " + size_name;
                        for (int j = 0; j < 30; j++) h_m += " ";
                        msg += h_m.substring(0, 30);
                        h_m = ("      " + orderProducts.getString(orderProducts.getColumnIndex("orders_products_quantity")));
                        msg += h_m.substring(h_m.length() - 6);
                        h_m = ("      " + String.format("%.2f", orderProducts.getDouble(orderProducts.getColumnIndex("orders_products_total"))).replace(",", "."));
                        msg += h_m.substring(h_m.length() - 10) + " ";
                        msg += "\n";
                        msg = replaceNonPrint(msg);
                        mmOutputStream.write(msg.getBytes(Charset.forName(codePage)));
                    }
                    else {
                        if (orderProducts.getDouble(orderProducts.getColumnIndex("orders_products_depend_id")) > 0) {
                            mmOutputStream.write(SET_LEFT);
                            msg = "     ";
                            h_m = orderProducts.getString(orderProducts.getColumnIndex("product_name"));
                            final String size_name = orderProducts.getString(orderProducts.getColumnIndex("size_name"));
                            if (size_name != null && size_name.length() > 0) h_m += " " + size_name;
                            for (int j = 0; j < 30; j++) h_m += " ";
                            msg += h_m.toLowerCase().substring(0, 30);
                            h_m = ("      ");
                            msg += h_m.substring(h_m.length() - 6);
                            h_m = ("          ");
                            msg += h_m.substring(h_m.length() - 10) + " ";
                            msg += "\n";
                            msg = replaceNonPrint(msg);
                            mmOutputStream.write(msg.getBytes(Charset.forName(codePage)));
                        }
                    }
                    orderProducts.moveToNext();
                }
                orderProducts.close();
                msg = line();
                mmOutputStream.write(msg.getBytes(Charset.forName(codePage)));
                mmOutputStream.write(DOUBLE_WIDTH_ON);
                mmOutputStream.write(SET_RIGHT);
                msg = "\nTotal  " + String.format("%.2f", order.getTotal()) + "\u20ac\n\n";
                mmOutputStream.write(msg.getBytes(Charset.forName(codePage)));
                mmOutputStream.write(SET_LEFT);
                mmOutputStream.write(DOUBLE_WIDTH_OFF);
                msg = setting.getValue(context.getString(R.string.setting_printer_footer), "");
                if (msg.length() > 0) {
                    msg = msg.replaceAll("\\$id", "" + order.makeTicket());
                    msg = msg.replaceAll("\\$date", order.getOrderDateEdit(true, context));
                    msg = msg.replaceAll("\\$total", order.getTotal().toString());
                    msg = msg.replaceAll("\\$count", order.getProductCount().toString());
                    msg = msg.replaceAll("\\$zone", order.getZoneName());
                    msg = msg.replaceAll("\\$table", order.getTableName());
                    msg += "\n\n";
                }
                mmOutputStream.write(msg.getBytes(Charset.forName(codePage)));
            }
            else {
                // Other countries
                Cursor orderProducts = db.getOrderProducts(orderId);
                orderProducts.moveToFirst();
                for (int i = 0; i < orderProducts.getCount(); i++) {
                    mmOutputStream.write(SET_LEFT);
                    msg = orderProducts.getString(orderProducts.getColumnIndex("product_name"));
                    final String size_name = orderProducts.getString(orderProducts.getColumnIndex("size_name"));
                    if (size_name != null && size_name.length() > 0) msg += " " + size_name;
                    msg = formatLine(
                            msg
                            , orderProducts.getString(orderProducts.getColumnIndex("orders_products_quantity")) +
                                    " x " +
                                    orderProducts.getString(orderProducts.getColumnIndex("orders_products_price")) +
                                    " = " +
                                    orderProducts.getString(orderProducts.getColumnIndex("orders_products_total"))
                            , 5);
                    msg += "\n";
                    mmOutputStream.write(msg.getBytes(Charset.forName(codePage)));
                    orderProducts.moveToNext();
                }
                orderProducts.close();
                mmOutputStream.write(SET_LEFT);
                msg = line();
                mmOutputStream.write(msg.getBytes(Charset.forName(codePage)));
                mmOutputStream.write(DOUBLE_SIZE_ON);
                mmOutputStream.write(SET_RIGHT);
                msg = context.getString(R.string.order_total) + order.getTotal().toString() + "\n";
                mmOutputStream.write(msg.getBytes(Charset.forName(codePage)));
                mmOutputStream.write(SET_LEFT);
                mmOutputStream.write(DOUBLE_SIZE_OFF);
            }

            if (setting.getValue(context.getString(R.string.setting_printer_use_cutter), false)) {
                mmOutputStream.write(CUT);
            }

        } catch (NullPointerException e) {
            showToast(e.getMessage());
            ErrorList.add(Printer.class.getName(), "printOrderLiteStandard.NullPointerException", e.getMessage());
        } catch (Exception e) {
            showToast(e.getMessage());
            ErrorList.add(Printer.class.getName(), "printOrderLiteStandard.Exception", e.getMessage());
        }

        closeAll();
    }

    /**
     * Prints a cash-movement slip. A credit of exactly 0 returns before connecting. A positive
     * credit prints "PAGO" and a negative one "INGRESO", and the amount is multiplied by k so that
     * it prints as a positive number.
     */
    public void printMoneyMove (int money_move_id) {
        DB.MoneyMove moneyMove = db.getMoneyMove(money_move_id);
        if (moneyMove.getCredit() == 0) return;

        try {
            if (!connect()) {
                closeAll();
                return;
            }

            mmOutputStream.write(SET_LEFT);
            mmOutputStream.write(DOUBLE_SIZE_OFF);
            byte[] cpNum = new byte[]{
                    0x1B,
                    0x74,
                    Byte.valueOf(
                            Byte.parseByte(
                                    setting.getValue(context.getString(R.string.setting_printer_code_page), "0")
                            )
                    )
            };
            mmOutputStream.write(cpNum);
            mmOutputStream.write(SET_LEFT);
            mmOutputStream.write(DOUBLE_SIZE_OFF);
            mmOutputStream.write(SET_CENTER);
            mmOutputStream.write(LOGO);
            mmOutputStream.write(SET_LEFT);

            String text;
            int k;
            // Example: credit -20 gives "INGRESO", k = -1, and "Importe: 20.00". Credit 15.5 gives
            // "PAGO" and "15.50".
            if (moneyMove.getCredit() > 0) {
                text = "PAGO";
                k = 1;
            }
            else {
                text = "INGRESO";
                k = -1;
            }
            text += "\n";
            mmOutputStream.write(SET_CENTER);
            mmOutputStream.write(DOUBLE_WIDTH_ON);
            mmOutputStream.write(text.getBytes(Charset.forName(codePage)));
            mmOutputStream.write(SET_LEFT);
            mmOutputStream.write(DOUBLE_WIDTH_OFF);

            msg = "";
            // The slip is one chunk of labelled lines. Null getter results appear as "null"
            // because of string concatenation.
            msg += "N " + moneyMove.makeTicket() + "\n";
            msg += "Fecha: " + moneyMove.getDateAddedFormat() + "\n";
            msg += "Local: " + moneyMove.getLocal() + "\n";
            msg += "Terminal: " + moneyMove.getTerminal() + "\n";
            msg += "Usuario: " + moneyMove.getUserName() + "\n";
            msg += "Tipo pago: " + moneyMove.getPaymentTypeName() + "\n";
            msg += "Descripcion: " + moneyMove.getDescription() + "\n";
            msg += "Importe: " + String.format("%.2f", moneyMove.getCredit() * k) + "\n";
            mmOutputStream.write(msg.getBytes(Charset.forName(codePage)));

            msg = line();
            mmOutputStream.write(msg.getBytes(Charset.forName(codePage)));
            if (setting.getValue(context.getString(R.string.setting_printer_use_cutter), false)) {
                mmOutputStream.write(CUT);
            }

        } catch (NullPointerException e) {
            showToast(e.getMessage());
            ErrorList.add(Printer.class.getName(), "printMoneyMove.NullPointerException", e.getMessage());
        } catch (Exception e) {
            showToast(e.getMessage());
            ErrorList.add(Printer.class.getName(), "printMoneyMove.Exception", e.getMessage());
        }

        closeAll();
    }

    /**
     * Sends both drawer sequences. When a connection is already open, as after printing an order,
     * connect() reuses it. The closeAll at the end closes the connection whether or not it was
     * opened here.
     */
    public void openCashDrawer() {
        try {
            if(!connect()) {
                closeAll();
                return;
            }
            try {
                // Each sequence is in its own try, so a failure writing OPEN1 still lets OPEN2 be
                // attempted.
                for (int val : OPEN1) mmOutputStream.write(val);
            } catch (Exception e) {
                Log.d(LOG_TAG, e.getMessage());
            }
            try {
                for (int val : OPEN2) mmOutputStream.write(val);
            } catch (Exception e) {
                Log.d(LOG_TAG, e.getMessage());
            }

            Log.d(LOG_TAG, "Cash drawer opened");

        } catch (NullPointerException e) {
            showToast(e.getMessage());
            ErrorList.add(Printer.class.getName(), "openCashDrawer.NullPointerException", e.getMessage());
        } catch (Exception e) {
            showToast(e.getMessage());
            ErrorList.add(Printer.class.getName(), "openCashDrawer.Exception", e.getMessage());
        }

        closeAll();
    }

    /**
     * Prints the daily closing summary for a shift: title, registration and terminal details,
     * balances, sales, payments, income, final balance and difference, bank and cash totals, the
     * comment, and today's date from the device's date format.
     */
    public void printX (long shiftId) {
        DB.DayShift shift = db.getShift(shiftId);
        try {
            if(!connect()) {
                closeAll();
                return;
            }

            mmOutputStream.write(SET_LEFT);
            mmOutputStream.write(DOUBLE_SIZE_OFF);

            byte[] cpNum = new byte[]{
                    0x1B,
                    0x74,
                    Byte.valueOf(
                            Byte.parseByte(
                                    setting.getValue(context.getString(R.string.setting_printer_code_page), "0")
                            )
                    )
            };
            mmOutputStream.write(cpNum);
            mmOutputStream.write(SET_LEFT);
            mmOutputStream.write(DOUBLE_SIZE_OFF);

            // Заголовок
            msg = context.getString(R.string.print_closing_daily) + line();
            mmOutputStream.write(DOUBLE_SIZE_ON);
            mmOutputStream.write(SET_CENTER);
            // getBytes with a charset name can throw UnsupportedEncodingException. That exception
            // is caught below like the others.
            mmOutputStream.write(msg.getBytes(codePage));
            mmOutputStream.write(DOUBLE_SIZE_OFF);
            mmOutputStream.write(SET_LEFT);

            // Шапка
            msg = formatLine(context.getString(R.string.print_registration), shiftId + "\n");
            String terminal = shift.getLocaleName() + " - " + setting.getValue(context.getString(R.string.setting_terminal_id), "");
            msg += formatLine(context.getString(R.string.print_terminal), terminal + "\n");
            msg += formatLine(context.getString(R.string.print_date), shift.getDate() + "\n");
            msg += formatLine(context.getString(R.string.print_seller), shift.getUserId() + " " + shift.getUser() + "\n");
            // The opening balance printed is the real initial balance minus the recorded
            // difference.
            msg += formatLine(context.getString(R.string.print_initial_balance), String.format("%.2f", (shift.getInitialBalanceReal() - shift.getInitialBalanceDiff())).replace(",", ".") + "\n");
            msg += formatLine(context.getString(R.string.print_sales), String.format("%.2f", shift.getSales()).replace(",", ".") + "\n");
            msg += formatLine(context.getString(R.string.print_payments), String.format("%.2f", shift.getPayments()).replace(",", ".") + "\n");
            msg += formatLine(context.getString(R.string.print_income), String.format("%.2f", shift.getIncome()).replace(",", ".") + "\n");
            msg += line();
            msg += formatLine(context.getString(R.string.print_final_balance), String.format("%.2f", shift.getFinalBalance()).replace(",", ".") + "\n");
            msg += formatLine(context.getString(R.string.print_diference), String.format("%.2f", shift.getCashDifference()).replace(",", ".") + "\n");
            msg += line();
            msg += formatLine(context.getString(R.string.print_bank), String.format("%.2f", shift.getCashTotalBank()).replace(",", ".") + "\n");
            msg += formatLine(context.getString(R.string.print_cash), String.format("%.2f", shift.getCashTotalCashBox()).replace(",", ".") + "\n");
            msg += context.getString(R.string.print_comment) + shift.getComment() + "\n\n";

            @SuppressLint("SimpleDateFormat") DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
            msg += dateFormat.format(new Date()) + "\n\n";
            mmOutputStream.write(msg.getBytes(Charset.forName(codePage)));

            if (setting.getValue(context.getString(R.string.setting_printer_use_cutter), false)) {
                mmOutputStream.write(CUT);
            }

        } catch (NullPointerException e) {
            e.printStackTrace();
            showToast(e.getMessage());
            ErrorList.add(Printer.class.getName(), "printX.NullPointerException", e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            showToast(e.getMessage());
            ErrorList.add(Printer.class.getName(), "printX.Exception", e.getMessage());
        }

        closeAll();
    }

    /**
     * Dash separator exactly as wide as the symbols-per-line setting. A non-numeric setting, or
     * one of zero or below, gives 20 dashes.
     */
    private String line () {
        int charsCount = 0;
        try {
            String saved = setting.getValue(context.getString(R.string.setting_printer_symbol_per_line), "48");
            charsCount = Integer.parseInt(saved);
        } catch (Exception e) {}

        if (charsCount <= 0) return "--------------------\n";

        String row = "";
        for (int i = 1; i <= charsCount; i++) {
            row += "-";
        }
        return row + "\n";
    }

    /**
     * Pads the title with underscores to the end of its last printed line. A 50-character title at
     * 48 columns reduces row to 2 and adds 46 underscores. isCenter halves the width first. A
     * width of 0 or below returns the title alone.
     */
    private String line (String title, boolean isCenter) {
        int chars = 0;
        try {
            String saved = setting.getValue(context.getString(R.string.setting_printer_symbol_per_line), "48");
            chars = Integer.parseInt(saved);
        } catch (Exception e) {}
        if (isCenter) chars = chars / 2;

        if (chars <= 0) return title + "\n";

        int row = title.length();
        while (row > chars) {
            row -= chars;
        }

        // A title whose length is an exact multiple of the width gets no underscores, because the
        // pre-increment starts past the end.
        while (++row <= chars) {
            title += "_";
        }

        return title + "\n";
    }

    /**
     * Left-aligns into exactly length columns: longer text is cut on the right, shorter text is
     * padded with spaces.
     */
    private String formatLeftString (String str, int length) {
        if (str.length() >= length) return str.substring(0, length);

        while (str.length() < length) {
            str += " ";
        }

        return str;
    }

    /**
     * Right-aligns into exactly length columns: longer text keeps its last length characters, so
     * "12345.67" at width 5 becomes "45.67"; shorter text is padded on the left.
     */
    private String formatRightString (String str, int length) {
        if (str.length() >= length)
            return str.substring(str.length() - length, str.length());

        while (str.length() < length) {
            str = " " + str;
        }

        return str;
    }

    /**
     * Метод добавляет заданное строковое значение value к текущей строке str на определенном расстоянии друг от друга.
     *
     * @param str - текущая строка которой нужно добавить value
     * @param value - строка которую нужно добавить для str
     */
    private String formatLine (String str, String value) {
        // Width comes from the setting. If the setting fails to parse it stays 0, so every pair
        // falls into the wrapping branch below.
        final int chars;
        int item = 0;
        try {
            String saved = setting.getValue(context.getString(R.string.setting_printer_symbol_per_line), "48");
            item = Integer.parseInt(saved);
        } catch (Exception e) {}
        chars = item;
        final int l = str.length() + value.length();

        // When both parts fit, str is padded so that str plus value fill the width exactly. For
        // example, 6 and 6 characters at 48 get 36 spaces.
        if (l < chars) {
            for (int i = 1; i <= chars - l; i++) {
                str += " ";
            }
        }
        else {
            str += "\n";
            for (int i = 1; i <= chars - value.length(); i++) {
                str += " ";
            }
        }

        return str + value;
    }

    /**
     * Like formatLine above, but it wraps unless at least space columns of gap remain. At 48
     * columns a 20-character name and a 13-character value fit (20+13+5 ≤ 48, 15 spaces); a
     * 40-character name does not.
     */
    private String formatLine (String str, String value, int space) {
        final int chars;
        int item = 0;
        try {
            String saved = setting.getValue(context.getString(R.string.setting_printer_symbol_per_line), "48");
            item = Integer.parseInt(saved);
        } catch (Exception e) {}
        chars = item;
        final int l = str.length() + value.length();

        if (l + space <= chars) {
            for (int i = 1; i <= chars - l; i++) {
                str += " ";
            }
        }
        else {
            str += "\n";
            for (int i = 1; i <= chars - value.length(); i++) {
                str += " ";
            }
        }

        return str + value;
    }

    /**
     * Opens a TCP connection to port 9100 at the configured IP, trying up to three times. A
     * success stores the socket's stream and returns true; after three failures it returns false.
     */
    private boolean connectIP () {
        final String ip = setting.getValue(context.getString(R.string.setting_printer_ip), "");
        // Permits all operations on the calling thread's StrictMode policy, so the blocking socket
        // connect is not rejected when it runs on the main thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        int retry = 3;
        while (retry > 0) {
            try {
                sock = new Socket();
                // Both the read timeout and the connect timeout are 5000 ms. An unreachable
                // printer can therefore hold the caller for up to about 15 seconds across the
                // three attempts.
                sock.setSoTimeout(5000);
                SocketAddress socketAddress = new InetSocketAddress(ip, 9100);
                sock.connect(socketAddress, 5000);
                mmOutputStream = sock.getOutputStream();
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                ErrorList.add(Printer.class.getName(), "connectIP.IOException", e.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                ErrorList.add(Printer.class.getName(), "connectIP.Exception", e.getMessage());
            }
            // Each failed attempt clears the partly built socket and stream before the next try.
            closeAll();
            retry --;
        }

        return false;
    }

    /**
     * Closes the stream, the TCP socket and the Bluetooth socket independently. Each field is set
     * to null in a finally block even if its close throws, and isConnected is cleared so the next
     * connect() starts afresh.
     */
    private void closeAll () {

        if (mmOutputStream != null) {
            try {
                mmOutputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
                ErrorList.add(Printer.class.getName(), "closeAll.mmOutputStream.close", e.getMessage());
            }
            finally {
                mmOutputStream = null;
            }
        }

        if (sock != null) {
            try {
                sock.close();
            } catch (Exception e) {
                e.printStackTrace();
                ErrorList.add(Printer.class.getName(), "closeAll.sock.close", e.getMessage());
            }
            finally {
                sock = null;
            }
        }

        if (btSocket != null) {
            try {
                btSocket.close();
            } catch (Exception e) {
                e.printStackTrace();
                ErrorList.add(Printer.class.getName(), "closeAll.btSocket.close", e.getMessage());
            }
            finally {
                btSocket = null;
            }
        }

        isConnected = false;
    }

    /**
     * Checks that Bluetooth exists and is on, reads the printer MAC from settings, and picks the
     * bonded device with that address. It only locates the device; openBT makes the actual
     * connection.
     */
    private boolean connectBT () {
        try {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if(mBluetoothAdapter == null){
                showToast("PRINTER NOT FOUND");
                return false;
            }
            if(!mBluetoothAdapter.isEnabled()){
                // When Bluetooth is off, the system enable screen is requested on API 16 and
                // above, and a toast is shown on older versions. Either way this call returns
                // false, so the print must be repeated once Bluetooth is on.
                Intent turnOn = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

                    context.startActivity(turnOn);
                } else {
                    showToast("BLUETOOTH DISABLED");
                }
                return false;
            }

            String printer_mac = setting.getValue(context.getString(R.string.setting_printer_mac), "");
            if(printer_mac.equals("")) {
                showToast("PRINTER NOT SELECTED");
                return false;
            }
            // Only already paired devices are searched, and the address must equal the stored MAC
            // string exactly.
            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
            if(pairedDevices.size() > 0){
                for(BluetoothDevice device : pairedDevices){
                    if(device.getAddress().equals(printer_mac)){
                        mmDevice = device;
                        break;
                    }
                }
            }
            if (mmDevice == null) {
                showToast("PRINTER NOT FOUND");
                return false;
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            ErrorList.add(Printer.class.getName(), "connectBT.NullPointerException", e.getMessage());
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            ErrorList.add(Printer.class.getName(), "connectBT.Exception", e.getMessage());
            return false;
        }

        return true;
    }

    /*
     * Opens an RFCOMM connection to the selected Bluetooth printer
     */
    private boolean openBT() {
        // Opens an RFCOMM socket to mmDevice, keeps its output stream, and returns true. A null
        // mmDevice or a failed connect is recorded and returns false.
        try {
            // Standard SerialPortService ID
            UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
            btSocket = mmDevice.createRfcommSocketToServiceRecord(uuid);
            btSocket.connect();
            mmOutputStream = btSocket.getOutputStream();
            // Blocks the calling thread for one second after the stream is obtained and before
            // connect() reports success.
            Thread.sleep(1000);

        } catch (NullPointerException e) {
            e.printStackTrace();
            ErrorList.add(Printer.class.getName(), "openBT.NullPointerException", e.getMessage());
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            ErrorList.add(Printer.class.getName(), "openBT.Exception", e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Reuses an open connection. Otherwise it clears leftovers, then uses Bluetooth when the type
     * setting equals TYPE_BLUETOOTH, or TCP when an IP is set, and records the outcome in
     * isConnected.
     */
    private boolean connect () {
        if (isConnected) return isConnected;
        closeAll();

        boolean result;
        // A non-Bluetooth type with an empty IP shows a toast and fails without trying the
        // network.
        if (!setting.getValue(context.getString(R.string.setting_printer_type), TYPE_IP).equals(TYPE_BLUETOOTH) && setting.getValue(context.getString(R.string.setting_printer_ip), "").length() == 0) {
            showToast(context.getString(R.string.toast_printer_ip_is_empty));
            result = false;
        } else if (setting.getValue(context.getString(R.string.setting_printer_type), TYPE_IP).equals(TYPE_BLUETOOTH)) {
            result = connectBT();
            // openBT runs only after connectBT has found the device, so a missing device never
            // reaches the socket code.
            if (result) result = openBT();
        } else {
            result = connectIP();
        }
        isConnected = result;

        return result;
    }
}
