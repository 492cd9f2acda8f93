/*
 * Builds a kitchen ticket for one order and sends it as raw bytes over TCP to a printer whose IP
 * comes from settings. The static printOrder reads the order and makes a header. It then walks the
 * order's product rows twice, menu rows first, and collects byte chunks per printer IP in the
 * static mPrintData map. For each collected IP it makes an instance, connects to port 9100,
 * appends the footer, writes with printBytes and disconnects, so connect must come before
 * printBytes. The order is marked printed to the kitchen only when every send succeeded.
 */
package ua.com.telvolio.steeltpv;

import android.content.Context;
import android.database.Cursor;
import android.os.StrictMode;
import android.view.Gravity;
import android.widget.Toast;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class PrinterKitchen {

    //Общие
    private Context context;
    private final String LOG_TAG = "dLog-GCPrintKitchen";

    private Socket sock = null;
    //Настройки
    private String mPrinterIP;
    /**
     * All text is encoded with this fixed charset; String.getBytes puts a replacement byte for any
     * character it cannot map. The code-page setting read in makeHeader is sent to the printer
     * separately.
     */
    private static String codePage = "WINDOWS-1252";

    //Для подключения
    private OutputStream mmOutputStream = null;
    /**
     * Guards connect: while true, connect returns at once and keeps the open socket.
     */
    private boolean isConnected = false;

    private static final byte[] DOUBLE_SIZE_ON = {0x1B, 0x21, 0x10};
    private static final byte[] DOUBLE_SIZE_OFF = {0x1B, 0x21, 0x00};
	private static final byte[] DOUBLE_WIDTH_ON = {0x1B, 0x21, 0x20};
	private static final byte[] DOUBLE_WIDTH_OFF = {0x1B, 0x21, 0x00};
    private static final byte[] FONT_SMALL_ON = {0x1B, 0x21, 0x01};
    private static final byte[] FONT_SMALL_OFF = {0x1B, 0x21, 0x00};
    private static final byte[] SET_LEFT = {0x1B, 0x61, 0x00};
    private static final byte[] SET_RIGHT = {0x1B, 0x61, 0x02};
    private static final byte[] SET_CENTER = {0x1B, 0x61, 0x01};
    private static final byte[] CUT = {0x1D, 0x56, 0x41, 0x10};

    /**
     * Maps a printer IP to the byte chunks queued for it, header first. Being static, it keeps the
     * last call's data until the next printOrder clears it.
     */
    private static HashMap<String, ArrayList<byte[]>> mPrintData = new HashMap<>();
    /**
     * Read from settings at the start of each printOrder; when true, menu section names are left
     * off the ticket.
     */
    private static boolean hideMenuOrder;

    public PrinterKitchen(Context context, String printerIP) {
        this.context = context;
        this.mPrinterIP = printerIP;
    }

    /**
     * Shows a short toast near the top centre. This overload takes a string resource; the static
     * one below takes text and can be called from the static printOrder.
     */
    private void showToast(int title, Context context) {
        final Toast toast = Toast.makeText(context, title, Toast.LENGTH_SHORT);
        // используем свое позиционирование
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 15);
        toast.show();
    }

    private static void showToast(String title, Context context) {
        final Toast toast = Toast.makeText(context, title, Toast.LENGTH_SHORT);
        // используем свое позиционирование
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 15);
        toast.show();
    }

    /**
     * Closes the socket and then the stream, logging any close error. It always nulls both fields
     * and clears isConnected, so the next connect starts a new socket.
     */
    private void disconnect() {
        try {
            if (sock != null) {
                sock.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            sock = null;
        }
        try {
            if (mmOutputStream != null) {
                mmOutputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            mmOutputStream = null;
        }
        isConnected = false;
    }

    private boolean connect() {
        if (isConnected) return isConnected;

        // Dropping anything left from an earlier failed attempt before opening a new socket.
        disconnect();


        // Lifts StrictMode checks for the calling thread, so the blocking socket calls below are
        // not flagged as a policy violation. The relaxed policy stays on that thread afterwards.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        StrictMode.setThreadPolicy(policy);


        try {
            sock = new Socket();
            sock.setSoTimeout(5000);
            // Both the connect and each read wait at most 5000 ms; the port is fixed at 9100.
            sock.connect(new InetSocketAddress(mPrinterIP, 9100), 5000);

            mmOutputStream = sock.getOutputStream();
            isConnected = true;
        } catch (IOException ie) {
            // On failure the message is shown as a toast and recorded in ErrorList, and false is
            // returned.
            isConnected = false;
            showToast(ie.getMessage(), context);
            ErrorList.add(PrinterKitchen.class.getName(), "printOrder.IOException", ie.getMessage());
        } catch (Exception e) {
            isConnected = false;
            showToast(e.getMessage(), context);
            ErrorList.add(PrinterKitchen.class.getName(), "printOrder.Exception", e.getMessage());
        }

        return isConnected;
    }

    public static void printOrder(long order_id, Context context, DB db, Setting settings) {
        // An id of 0 is rejected with a toast before any database access.
        if (order_id == 0) {
            showToast(context.getString(R.string.toast_incorrect_order_id), context);
            return;
        }

        DB.OrderInfo oInfo = db.getOrder(order_id, null);
        hideMenuOrder = settings.getValue(context.getString(R.string.setting_hide_menu_order), false);

        ArrayList<byte[]> header = makeHeader(order_id, oInfo, context, settings);
        // An empty header means makeHeader failed, so nothing is printed and the order stays
        // unmarked.
        if (header.isEmpty()) return;

        // Cleared only after the header check, dropping chunks left from the previous call.
        mPrintData.clear();

        String mPrinterIP = settings.getValue(context.getString(R.string.setting_printer_kitchen_ip), "");
        // Without a configured kitchen IP the method returns before reading products, leaving the
        // order unmarked.
        if (mPrinterIP == null || mPrinterIP.isEmpty()) return;

        Cursor cOrderProducts = db.getOrderProductsWithSorts(order_id, true);

        if (cOrderProducts == null) return;

        ArrayList<byte[]> lineForPrintOption = new ArrayList<>();
        ArrayList<byte[]> lineForPrintMenuOption = new ArrayList<>();
        // menu_order remembers the last section printed and starts at -1, so the first standalone
        // product whose section is not -1 gets a heading. hasNotes marks an open menu group that
        // still needs a closing separator, and it carries over from the first pass into the
        // second.
        int menu_order = -1;
        boolean hasNotes = false;

        // first pass prints menu items, second pass the rest
        for (int i = 0; i < 2; i++) {
            boolean printMenu = (i == 0);

            // Rewinds so the second pass sees every row again.
            cOrderProducts.moveToPosition(-1);

            while (cOrderProducts.moveToNext()) {
                lineForPrintOption.clear();

                double order_products_quantity = cOrderProducts.getDouble(cOrderProducts.getColumnIndex("orders_products_quantity"));
                double order_products_kitchen_quantity = cOrderProducts.getDouble(cOrderProducts.getColumnIndex("orders_products_kitchen_quantity"));
                // Only the part not yet sent is printed: 3 ordered with 1 already sent gives 2.0,
                // and a row with nothing new is skipped below.
                double product_quantity = order_products_quantity - order_products_kitchen_quantity;
                long order_products_depend_id = cOrderProducts.getLong(cOrderProducts.getColumnIndex("orders_products_depend_id"));
                boolean product_multiple = cOrderProducts.getInt(cOrderProducts.getColumnIndex("product_multiple")) > 0;
                // A row counts as menu when it is a menu head (product_multiple) or depends on
                // another row. The first pass takes these rows and the second pass the rest.
                boolean isMenu = product_multiple || order_products_depend_id != 0;
                boolean onKitchen = cOrderProducts.getInt(cOrderProducts.getColumnIndex("orders_products_kitchen")) > 0;
                if (printMenu != isMenu)
                    continue;

                // A menu head or a standalone row closes the group that earlier dependent rows
                // opened, so a separator goes first.
                if (hasNotes && (product_multiple || order_products_depend_id == 0)) {
                    hasNotes = false;
                    String product_line = line(settings, context);
                    lineForPrintOption.add(product_line.getBytes(Charset.forName(codePage)));
                }

                // A menu head's name is only staged here. It is printed when the first of its
                // dependent rows with new quantity arrives, so a menu with nothing new prints no
                // heading.
                if (product_multiple) {
                    lineForPrintMenuOption.clear();
                    // A separator added above waits with the header and goes out with it.
                    lineForPrintMenuOption.addAll(lineForPrintOption);
                    lineForPrintMenuOption.add(SET_LEFT);
                    String product_line = formatLine("     " + cOrderProducts.getString(cOrderProducts.getColumnIndex("product_name")) + "", "", 5, settings, context);
                    product_line += "\n";
                    lineForPrintMenuOption.add(Printer.replaceNonPrint(product_line).getBytes(Charset.forName(codePage)));
                } else if (onKitchen && product_quantity != 0.0) {
                    if (order_products_depend_id > 0) {
                        // The staged head, with any separator before it, moves into this row's
                        // output once; hasNotes then asks for a closing separator.
                        if (!lineForPrintMenuOption.isEmpty()) {
                            lineForPrintOption.addAll(lineForPrintMenuOption);
                            lineForPrintMenuOption.clear();
                            hasNotes = true;
                        }
                        String order = "";
                        int tramoOrder = cOrderProducts.getInt(cOrderProducts.getColumnIndex("orders_products_menu_order"));
                        // Dependent rows show the section name before the quantity and also update
                        // menu_order.
                        if (!hideMenuOrder) {
                            menu_order = tramoOrder;
                            order = db.getTramoName(menu_order);
                        }


                        String product_name = "      " + cOrderProducts.getString(cOrderProducts.getColumnIndex("product_name"));
                        String size_name = cOrderProducts.getString(cOrderProducts.getColumnIndex("size_name"));
                        if (size_name != null && size_name.length() > 0)
                            product_name += " " + size_name;
                        // The quantity is a double, so 2 prints as "2.0". With sections shown, the
                        // right-hand text is the section name, a space and the quantity.
                        String product_line = formatLine(product_name, order + " " + product_quantity, 5, settings, context);
                        product_line += "\n";
                        lineForPrintOption.add(Printer.replaceNonPrint(product_line).getBytes(Charset.forName(codePage)));
                        // The same indent-and-dash text is passed as the separator and added as
                        // the prefix of the first line.
                        String option_list = db.getOrderProductOptionString(cOrderProducts.getLong(cOrderProducts.getColumnIndex("orders_products_product")), cOrderProducts.getString(cOrderProducts.getColumnIndex("orders_products_options")), "\n         -", true);
                        if (option_list.length() > 0) {
                            String option_line = "         -" + option_list;
                            lineForPrintOption.add((option_line + "\n").getBytes(Charset.forName(codePage)));
                        }

                        String product_comment = cOrderProducts.getString(cOrderProducts.getColumnIndex("orders_products_comment"));
                        if (product_comment != null && product_comment.trim().length() > 0) {
                            lineForPrintOption.add(("         Coment: " + product_comment + "\n").getBytes(Charset.forName(codePage)));
                        }
                    } else {
                        // A standalone row drops any staged menu head that no dependent row
                        // printed.
                        lineForPrintMenuOption.clear();
                        int tramoOrder = cOrderProducts.getInt(cOrderProducts.getColumnIndex("orders_products_menu_order"));
                        // A section heading and separator are printed only when the section
                        // differs from the last one printed, including one set by a dependent row.
                        if (tramoOrder != menu_order && !hideMenuOrder) {
                            menu_order = tramoOrder;
                            String order = db.getTramoName(tramoOrder);
                            lineForPrintOption.add((order
                                    + "\n" + line(settings, context)).getBytes(Charset.forName(codePage)));
                        }
                        lineForPrintOption.add(SET_LEFT);
                        String product_name = "   " + cOrderProducts.getString(cOrderProducts.getColumnIndex("product_name"));
                        String size_name = cOrderProducts.getString(cOrderProducts.getColumnIndex("size_name"));
                        if (size_name != null && size_name.length() > 0)
                            product_name += " " + size_name;
                        String product_line = formatLine(product_name, "" + product_quantity, 5, settings, context);
                        product_line += "\n";
                        lineForPrintOption.add(Printer.replaceNonPrint(product_line).getBytes(Charset.forName(codePage)));
                        String option_list = db.getOrderProductOptionString(cOrderProducts.getLong(cOrderProducts.getColumnIndex("orders_products_product")), cOrderProducts.getString(cOrderProducts.getColumnIndex("orders_products_options")), "\n    -", true);
                        if (option_list.length() > 0) {
                            String option_line = "    -" + option_list;
                            lineForPrintOption.add((option_line + "\n").getBytes(Charset.forName(codePage)));
                        }

                        String product_comment = cOrderProducts.getString(cOrderProducts.getColumnIndex("orders_products_comment"));
                        if (product_comment != null && product_comment.trim().length() > 0) {
                            lineForPrintOption.add(("    Coment: " + product_comment + "\n").getBytes(Charset.forName(codePage)));
                        }
                        // Each standalone product ends with its own separator.
                        String product_line_last = line(settings, context);
                        lineForPrintOption.add(product_line_last.getBytes(Charset.forName(codePage)));
                    }
                    if (!lineForPrintOption.isEmpty()) {
                        // The first chunk for an IP creates its entry with the header, so a ticket
                        // exists only when at least one line was collected.
                        if (!mPrintData.containsKey(mPrinterIP)) {
                            ArrayList<byte[]> mPrint = new ArrayList<>();
                            mPrintData.put(mPrinterIP, mPrint);
                            mPrint.addAll(header);
                        }
                        mPrintData.get(mPrinterIP).addAll(lineForPrintOption);
                    }
                }
            }
        }
        // The map entry exists here, because hasNotes is set only on a path whose lines are then
        // stored for mPrinterIP.
        if(hasNotes) {
            hasNotes = false;
            String product_line = line(settings, context);
            mPrintData.get(mPrinterIP).add(product_line.getBytes(Charset.forName(codePage)));
        }

        cOrderProducts.close();

        // The footer adds a separator and three empty lines, resets alignment and size, and
        // includes CUT only when the cutter setting is on.
        ArrayList<byte[]> footer = new ArrayList<>();
        footer.add(SET_LEFT);
        footer.add((line(settings, context) + "\n\n\n").getBytes(Charset.forName(codePage)));
        footer.add(SET_RIGHT);
        footer.add(SET_LEFT);
        footer.add(DOUBLE_SIZE_OFF);

        if (settings.getValue(context.getString(R.string.setting_printer_use_cutter), false)) {
            footer.add(CUT);
        }

        // Each printer gets its own connection. The footer is appended only after a successful
        // connect, and a failed connect or write skips that printer.
        boolean sent = true;
        // Only mPrinterIP is ever put into the map above, so this loop runs once, or not at all
        // when nothing new was collected.
        for (String kitchenIP: mPrintData.keySet()) {
            ArrayList<byte[]> byteArrayList = mPrintData.get(kitchenIP);
            PrinterKitchen kitchenPrinter = new PrinterKitchen(context, kitchenIP);
            if (kitchenPrinter.connect()) {
                byteArrayList.addAll(footer);
                // printBytes is evaluated before the &&, so it runs even after an earlier failure.
                sent = kitchenPrinter.printBytes(byteArrayList) && sent;
                kitchenPrinter.disconnect();
            } else {
                sent = false;
            }
        }

        // This runs when nothing was new or every ticket went out, so what a printer did not get
        // stays pending and is printed with the next ticket.
        if (sent) db.setOrderPrintedToKitchen(order_id);
    }

    /**
     * Reads the row's product_printers column as a JSON array of IP strings and keeps each
     * non-empty value once, in first-seen order. A null column or text that is not a JSON array
     * gives an empty list, and an element that getString rejects is skipped.
     */
    private static ArrayList<String> getPrinterList(Cursor order_products) {
        ArrayList<String> printers = new ArrayList<>();
        String data = order_products.getString(order_products.getColumnIndex("product_printers"));
        if (data == null) return printers;

        JSONArray json = null;
        try {
            json = new JSONArray(data);
        } catch (Exception je) {
            je.printStackTrace();
        }

        if (json == null) json = new JSONArray();

        for (int i = 0; i < json.length(); i++) {
            try {
                String ip = json.getString(i);
                if (ip != null && !ip.equals("") && !printers.contains(ip)) {
                    printers.add(ip);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return printers;
    }

    /**
     * Builds the ticket head: alignment and size resets, a code-page command from the setting, the
     * "TICKET COCINA" title, then the date and ticket, local, and zone and table lines, and a
     * separator. Any exception clears the list, and that empty result makes printOrder stop.
     */
    private static ArrayList<byte[]> makeHeader(long order_id, DB.OrderInfo oInfo, Context context, Setting settings) {
        ArrayList<byte[]> lineForPrint = new ArrayList<>();
        try {
            lineForPrint.add(SET_LEFT);
            lineForPrint.add(DOUBLE_SIZE_OFF);
            // Byte.valueOf throws for text that is not a whole number in -128..127, for example
            // "300", and that empties the header.
            lineForPrint.add(new byte[]{0x1B, 0x74, Byte.valueOf(settings.getValue(context.getString(R.string.setting_printer_code_page), "0")).byteValue()});

            //Шапка
            lineForPrint.add(SET_LEFT);
            lineForPrint.add(DOUBLE_SIZE_OFF);
            lineForPrint.add(DOUBLE_SIZE_ON);
            lineForPrint.add(("TICKET COCINA" + "\n").getBytes(Charset.forName(codePage)));
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");

            String mText = "";

            lineForPrint.add(SET_LEFT);
            String hTemplate =
                    "$date N $ticket\n" +
                            "Local: $locale\n";

            hTemplate += "Zona: $zone Mesa: $table\n";

            if (hTemplate.length() > 0) {
                // replaceAll reads its replacement text as a regex replacement, so a '$' or '\' in
                // a zone, table or locale name throws and empties the header. $id, $total and
                // $count are not in this template, but their getters are still called.
                hTemplate = hTemplate
                        .replaceAll("\\$id", order_id + "")
                        .replaceAll("\\$date", oInfo.getOrderDate(dateFormat))
                        .replaceAll("\\$total", oInfo.getTotal().toString())
                        .replaceAll("\\$count", oInfo.getProductCount().toString())
                        .replaceAll("\\$zone", oInfo.getZoneName())
                        .replaceAll("\\$table", oInfo.getTableName())
                        .replaceAll("\\$ticket", oInfo.makeTicket())
                        .replaceAll("\\$locale", oInfo.getLocaleName());
                mText = hTemplate;
            }

            lineForPrint.add(mText.getBytes(Charset.forName(codePage)));

            String product_line = line(settings, context);
            lineForPrint.add(product_line.getBytes(Charset.forName(codePage)));
        } catch (Exception ex) {
            lineForPrint.clear();
            ex.printStackTrace();
        }

        return lineForPrint;
    }

    //Функция печати
    public boolean printBytes(ArrayList<byte[]> remainsBytes) {

        //Запись на принтер
        for (byte[] buff : remainsBytes) {
            // Writes the chunks in list order to the stream opened by connect, so it must follow a
            // successful connect. The first IOException stops the write and returns false, leaving
            // the remaining chunks unsent.
            try {
                mmOutputStream.write(buff);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }

        }
        return true;
    }

    /**
     * Returns a row of dashes as long as the characters-per-line setting, plus a newline; for
     * example 32 gives 32 dashes. A missing, unparsable or non-positive setting gives 20 dashes.
     */
    private static String line(Setting settings, Context context) {

        int line = 0;
        int i = 0;
        String product_line = "";
        try {
            line = Integer.parseInt(settings.getValue(context.getString(R.string.setting_printer_symbol_per_line), "0"));
        } catch (Exception ex) {
        }

        if (line <= 0) product_line = "--------------------\n";
        else {
            for (i = 1; i <= line; i++) {
                product_line += "-";
            }
            product_line += "\n";
        }

        return product_line;
    }

    /**
     * Pads str1 so that str1 and str2 fill the line width from settings when they fit with
     * iLineSpezes spare: width 32 with lengths 20 and 3 gives 5+23=28 ≤ 32, so 9 spaces and 32
     * characters in all. Otherwise str2 moves to a new line, padded by the width minus its length.
     * With width 0 (setting unset) every call takes that branch, and str2 starts the next line
     * unpadded.
     */
    private static String formatLine(String str1, String str2, int iLineSpezes, Setting settings, Context context) {
        int iLineLen = 0;
        try {
            iLineLen = Integer.parseInt(settings.getValue(context.getString(R.string.setting_printer_symbol_per_line), "0"));
        } catch (Exception ex) {
        }

        int iLen = str1.length() + str2.length();
        int i;

        if (iLineSpezes + iLen <= iLineLen) {
            for (i = 1; i <= iLineLen - iLen; i++) {
                str1 += " ";
            }
        } else {
            str1 += "\n";
            for (i = 1; i <= iLineLen - str2.length(); i++) {
                str1 += " ";
            }
        }
        return str1 + str2;
    }


}
