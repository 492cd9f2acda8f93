/*
 * Serves requests from remote order-taking clients against the local database. execute splits the
 * query string, checks the terminal id and the client version, and then dispatches on the "a"
 * parameter to one handler, which fills the JSONObject the caller passed in. Handlers report
 * through "success", "error" and "warning" keys plus their own payload keys, and several return
 * early with nothing written when a parameter is missing. Login chains into sync, which sends
 * users, terminal config, options, price lists, tramos, zones, tables and payment methods.
 * saveOrder writes orders and their product lines inside a transaction, and initOrder and
 * initOrderProduct turn stored orders back into JSON.
 */
package ua.com.telvolio.steeltpv;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps no request data between calls apart from mDB; every result goes into the response object
 * handed to execute.
 */
public class Comandero {
    private Context mContext;
    /**
     * Assigned at the start of every execute call from DB.getInstance, so each handler relies on
     * execute having run first.
     */
    private DB mDB;
    /**
     * Created once in the constructor; read for the terminal id, the stored config text and the
     * default price list.
     */
    private Setting mSetting;

    /**
     * Links one main order line to the dependent lines that name it through "depend", while
     * updateOrderProducts rewrites an order's lines.
     */
    class OrderProductRelation {
        /**
         * Row id of the reinserted main line; stays 0 when the request holds no main line whose
         * _id matches the dependents' "depend".
         */
        long mId = 0;
        /**
         * Quantity written for the main line, which is copied onto every dependent line of the
         * group.
         */
        double mQuantity = 0;
        ArrayList<JSONObject> mProducts = new ArrayList<>();
    }

    public Comandero(Context c) {
        mContext = c;
        mSetting  = new Setting(c);
    }

    /**
     * Turns null, empty or unparseable text into 0 after printing the stack trace, so callers
     * never see a NumberFormatException; "12" gives 12 and "x" gives 0. A stored 0 and a bad value
     * cannot be told apart afterwards.
     */
    private long parseLong(String value) {
        if (value == null) return 0;
        long lValue = 0;
        try {
            lValue = Long.valueOf(value);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return lValue;
    }

    /**
     * Same rules as parseLong for int; text outside the int range, such as "3000000000", also
     * fails to parse and gives 0.
     */
    private int parseInt(String value) {
        if (value == null) return 0;
        int lValue = 0;
        try {
            lValue = Integer.valueOf(value);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return lValue;
    }

    /**
     * Maps null to "" so the JSON built from nullable cursor columns holds an empty string in that
     * position instead of a null.
     */
    private String optString(String text) {
        return text == null ? "" : text;
    }

    /**
     * Splits a raw query string into name/value pairs without URL-decoding anything; doSaveOrder
     * decodes the "order" value itself. A later duplicate name overwrites the earlier value, and a
     * null query throws a NullPointerException at the split.
     */
    public static HashMap<String, String> getQueryMap(String query) {
        String[] params = query.split("&");
        HashMap<String, String> map = new HashMap<>();
        for (String param : params) {
            // String.split drops trailing empty strings, so "k=" yields a single element and is
            // stored as k mapped to "".
            String[] arr = param.split("=");
            String name = arr[0];
            String value = "";
            // A pair with no name, such as "=v", is skipped entirely.
            if ((name == null) || (name.equals(""))) continue;
            if (arr.length == 1) {
                map.put(name, "");
            } else {
                // Rejoins the pieces that split cut apart at every "=", so "f=a=b" stores f mapped
                // to "a=b".
                for (int i = 1; i < arr.length; i++) {
                    if (i > 1) value += "=";
                    value += arr[i];
                }
                map.put(name, value);
            }
        }
        return map;
    }

    /**
     * The action "a" and version "v" are read from the Uri, while every other parameter comes from
     * the raw query map. A null action or a failed terminal check ends the request with whatever
     * checkTerminal wrote.
     */
    public void execute(JSONObject response, Uri uri, String query) {
        mDB = DB.getInstance(mContext);
        HashMap<String, String> mapParams = getQueryMap(query);
        // Runs before any version or action handling, so a mismatched terminal id blocks every
        // action, including "internet".
        if (!checkTerminal(response, mapParams)) return;
        String action = uri.getQueryParameter("a");
        if (action == null) return;
        String versionS = uri.getQueryParameter("v");
        // A missing version becomes "0", which falls through to the default branch below.
        if (versionS == null) versionS = "0";
        long version = 0;
        try {
            version = parseLong(versionS);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The numeric version is split into major, minor and patch text; the patch width is always
        // two digits for five-digit values and three for seven- and eight-digit values.
        String strVersion[] = new String[3];
        // Five-digit values above 10000, for example 11019, split as "1", "10", "19" and print as
        // 1.10.19.
        if ((version <= 99999) && (version > 10000)) {
            strVersion[0] = ("" + version).substring(0, 1);
            strVersion[1] = ("" + version).substring(1, 3);
            strVersion[2] = ("" + version).substring(3, 5);
        } else if ((version >= 1000000) && (version <= 9999999)) {
            strVersion[0] = ("" + version).substring(0, 1);
            strVersion[1] = ("" + version).substring(1, 4);
            strVersion[2] = ("" + version).substring(4, 7);
        } else if ((version >= 10000000) && (version <= 99999999)) {
            strVersion[0] = ("" + version).substring(0, 2);
            strVersion[1] = ("" + version).substring(2, 5);
            strVersion[2] = ("" + version).substring(5, 8);
        } else {
            version = 1;
            strVersion[0] = "1";
            strVersion[1] = "0";
            strVersion[2] = "0";
        }
        try {
            // parseInt removes leading zeros from each part, and the formatted result replaces
            // strVersion[0] so the error message can use it.
            strVersion[0] = parseInt(strVersion[0]) + "." + parseInt(strVersion[1]) + "." + parseInt(strVersion[2]);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // 1001019 encodes 1.1.19. Five-digit and default versions are always below it and
        // eight-digit versions always above it, while actions starting with "internet" pass
        // regardless of version.
        if ((version >= 1001019) || (action.startsWith("internet"))) {
            // Actions match by prefix, so any text after the action name is ignored.
            if (action.startsWith("login")) {
                login(response, uri, mapParams);
                // sync runs only after a successful login; by then "user" is already in the
                // response, so sync skips its own user_id lookup.
                if (response.optBoolean("success", false)) sync(response, uri, mapParams);
            } else if (action.startsWith("sync")) {
                sync(response, uri, mapParams);
            } else if (action.startsWith("tableorders")) {
                tableOrders(response, uri, mapParams);
            } else if (action.startsWith("getorderbyzone")) {
                getOrderByZone(response, uri, mapParams);
            } else if (action.startsWith("getcatalog")) {
                getCatalog(response, uri, mapParams);
            } else if (action.startsWith("saveorder")) {
                saveOrder(response, uri, mapParams);
            } else if (action.startsWith("orderlist")) {
                getOrderList(response, uri, mapParams);
            } else if (action.startsWith("internet")) {
                try {
                    response.put("success", true);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        } else {
            // The formatted client version is placed into the string resource next to the required
            // 1.1.19.
            String strError = mContext.getString(R.string.errorMinVersion, "1.1.19", strVersion[0]);
            try {
                response.put("error", strError);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * All four parameters must be present; the terminal_id value itself was already compared in
     * checkTerminal.
     */
    private void login(JSONObject response, Uri uri, HashMap<String, String> mapParams) {
        String login = mapParams.get("login");
        String password = mapParams.get("password");
        String level = mapParams.get("level");
        String terminalID = mapParams.get("terminal_id");
        if ((login == null) || (password == null) || (level == null) || (terminalID == null)) {
            try {
                response.put("success", false);
                response.put("error", "Login and password required!");
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            return;
        }
        // A non-numeric level becomes 0 before it is passed to mDB.login.
        int iLevel = parseInt(level);
        int userID = mDB.login(login, password, iLevel);
        // mDB.login returns the user id, and any value of 0 or below is treated as failed
        // credentials.
        if (userID <= 0) {
            try {
                response.put("success", false);
                response.put("error", "Login or password incorrect!");
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            return;
        }
        // initUser adds the "user" object and sets success true.
        initUser(response, (long)userID);
    }

    /**
     * Sends the reference data a client needs. sync does not set success itself; that comes from
     * login or initUser, and each list below returns silently without its key when its cursor is
     * null.
     */
    private void sync(JSONObject response, Uri uri, HashMap<String, String> mapParams) {
        // Without a prior login, the caller must identify itself with user_id; a missing user_id
        // ends sync with nothing written.
        if (!response.has("user")) {
            String userID = mapParams.get("user_id");
            if (userID == null) return;
            initUser(response, userID);
            if (!response.optBoolean("success", false)) return;
        }
        syncUsers(response);
        //----------terminal----------------------
        JSONObject terminal = getTerminal(true);
        if (terminal == null) {
            try {
                response.put("success", false);
                response.put("error", "No terminal info available!");
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        } else {
            try {
                response.put("terminal", terminal);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        syncOptionList(response);
        syncPriceList(response);
        syncTramoList(response);
        syncZoneTableList(response);
        syncPaymentMethodList(response);
    }

    /**
     * Lists the tables that currently hold an order, with the order total, across every zone that
     * getZones returns. The shift must be open.
     */
    private void tableOrders(JSONObject response, Uri uri, HashMap<String, String> mapParams) {
        if (!checkShift(response)) return;
        Cursor cur = mDB.getZones(true, false);
        if (cur == null) return;
        Cursor subCur;
        int index, indexTable, indexOrderId, indexTotal;
        long zoneID, orderID;
        int tableID;
        double total;
        JSONArray arr = new JSONArray();
        JSONObject obj;
        HashMap<String, JSONObject> map = new HashMap<>();
        String key;
        while (cur.moveToNext()) {
            index = cur.getColumnIndex("_id");
            zoneID = cur.getLong(index);
            subCur = mDB.getTablesAndOrderByZone(zoneID);
            if (subCur == null) continue;
            while (subCur.moveToNext()) {
                indexTable = subCur.getColumnIndex("_id");
                tableID = subCur.getInt(indexTable);
                indexOrderId = subCur.getColumnIndex("order_id");
                orderID = subCur.getLong(indexOrderId);
                // Tables without an order read order_id as 0 and are left out.
                if (orderID <= 0) continue;
                indexTotal = subCur.getColumnIndex("total");
                total = subCur.getDouble(indexTotal);
                // String.format uses the default locale, so 12.5 becomes "12.50", or "12,50" where
                // the locale uses a decimal comma.
                String s = String.format("%.2f", total);
                // The key identifies zone and table, e.g. zone 3 and table 12 give "z-3-12"; a
                // repeated key keeps the total from the last row read.
                key = "z-" + zoneID + "-" + tableID;
                try {
                    obj = new JSONObject();
                    obj.put("id", key);
                    obj.put("total", s);
                    map.put(key, obj);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
            subCur.close();
        }
        // HashMap iteration gives no fixed order, so clients must not rely on the array order.
        for (JSONObject jsonObject : map.values()) {
            arr.put(jsonObject);
        }
        cur.close();
        try {
            response.put("tableOrders", arr);
            // success is true even when no table has an order and the array is empty.
            response.put("success", true);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns every order that getOrders yields for the terminal's opened shift, each fully
     * rebuilt with its product lines through initOrder.
     */
    private void getOrderList(JSONObject response, Uri uri, HashMap<String, String> mapParams) {
        if (!checkShift(response)) return;
        String terminalID = mSetting.getValue(mContext.getString(R.string.setting_terminal_id), "");
        int shiftID = mDB.getOpenedShift(terminalID);
        Cursor cur = mDB.getOrders(false, shiftID);
        if (cur == null) return;
        int index;
        long id;
        JSONArray arr = new JSONArray();
        DB.OrderInfo orderInfo;
        JSONObject objOrder;
        while (cur.moveToNext()) {
            index = cur.getColumnIndex("_id");
            id = cur.getLong(index);
            // Each order is reloaded by id so that initOrder receives complete OrderInfo,
            // including its products; ids that fail to load are skipped.
            orderInfo = mDB.getOrder(id, null);
            if (orderInfo == null) continue;
            objOrder = initOrder(orderInfo);
            try {
                arr.put(objOrder);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        cur.close();
        try {
            response.put("orderList", arr);
            response.put("success", true);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the open order for a zone and table, or a blank order when none exists. If zone_id,
     * table_id or user_id is missing, nothing is written, not even success false.
     */
    private void getOrderByZone(JSONObject response, Uri uri, HashMap<String, String> mapParams) {
        if (!checkShift(response)) return;
        String zoneID = mapParams.get("zone_id");
        String tableID = mapParams.get("table_id");
        String userID = mapParams.get("user_id");
        String action = "";
        if (mapParams.get("ignore") != null) action = mapParams.get("ignore");
        if ((zoneID == null) || (tableID == null) || (userID == null)) return;
        // When no open order exists, initOrder builds a blank one with id 0 and is_opened -1,
        // which saveOrder later treats as a new order.
        DB.OrderInfo orderInfo = mDB.getOpenedOrderByZoneTable(parseInt(zoneID), parseInt(tableID));
        JSONObject orderObj = initOrder(orderInfo, zoneID, tableID, userID);
        if (orderObj == null) return;
        try {
            response.put("order_info", orderObj);
            response.put("success", true);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends categories and the products valid for a zone and price list in a compact form: a
     * "structure" object maps each field name to its array position, and "data" holds one array
     * per row.
     */
    private void getCatalog(JSONObject response, Uri uri, HashMap<String, String> mapParams) {
        //get categories
        //get products
        String zoneID = mapParams.get("zone_id");
        String tarifID = mapParams.get("tarif_id");
        if ((zoneID == null) || (tarifID == null)) return;
        long iTarif = parseLong(tarifID);
        long iZoneID = parseLong(zoneID);
        Cursor cur;
        Cursor subCur;
        cur = mDB.getCategories();
        if (cur == null) return;
        JSONObject categoryStructureJSON = new JSONObject();
        try {
            // These positions must match the order of the put calls in the loop below; moving a
            // field in one place without the other shifts every later column for clients.
            categoryStructureJSON.put("category_id", 0);
            categoryStructureJSON.put("name", 1);
            categoryStructureJSON.put("bgcolor", 2);
            categoryStructureJSON.put("textcolor", 3);
            categoryStructureJSON.put("image", 4);
            categoryStructureJSON.put("sort_order", 5);
        } catch (JSONException ex) {
            ex.printStackTrace();
            return;
        }
        JSONArray categoriesJSON = new JSONArray();
        while (cur.moveToNext()) {
            JSONArray categoryArrJSON = new JSONArray();
            String s = cur.getString(cur.getColumnIndex("category_name"));
            // Categories without a name are skipped; a row looks like [5, "name", bgcolor,
            // textcolor, image, sort_order].
            if (s == null) continue;
            categoryArrJSON.put(cur.getInt(cur.getColumnIndex("_id")));
            categoryArrJSON.put(s);
            categoryArrJSON.put(optString(cur.getString(cur.getColumnIndex("category_background"))));
            categoryArrJSON.put(optString(cur.getString(cur.getColumnIndex("category_text_color"))));
            categoryArrJSON.put(optString(cur.getString(cur.getColumnIndex("category_image"))));
            categoryArrJSON.put(cur.getInt(cur.getColumnIndex("category_order")));
            categoriesJSON.put(categoryArrJSON);
        }
        cur.close();
        //-----------products-------------------------------------
        cur = mDB.getProducts(iZoneID, iTarif, false);
        if (cur == null) return;
        // Twenty-one positions, 0 to 20. A new product field must be added both here and in the
        // same place among the put calls in the loop.
        JSONObject productStructureJSON = new JSONObject();
        try {
            productStructureJSON.put("product_id", 0);
            productStructureJSON.put("bgcolor", 1);
            productStructureJSON.put("textcolor", 2);
            productStructureJSON.put("image", 3);
            productStructureJSON.put("parent_id", 4);
            productStructureJSON.put("name", 5);
            productStructureJSON.put("tax", 6);
            productStructureJSON.put("pricetext", 7);
            productStructureJSON.put("print_name", 8);
            productStructureJSON.put("kitchen_name", 9);
            productStructureJSON.put("kitchen", 10);
            productStructureJSON.put("sort_order", 11);
            productStructureJSON.put("price", 12);
            productStructureJSON.put("options", 13);
            productStructureJSON.put("printers", 14);
            productStructureJSON.put("sizes", 15);
            productStructureJSON.put("quantityPrinter", 16);
            productStructureJSON.put("multiple", 17);
            productStructureJSON.put("multiple_sup", 18);
            productStructureJSON.put("favorito_id", 19);
            productStructureJSON.put("multisteps", 20);
        } catch (JSONException ex) {
            ex.printStackTrace();
            return;
        }
        JSONArray productsJSON = new JSONArray();
        String strSql;
        while (cur.moveToNext()) {
            JSONArray productArrJSON = new JSONArray();
            int productID = cur.getInt(cur.getColumnIndex("_id"));
            String productName = cur.getString(cur.getColumnIndex("product_name"));
            // Products without a name are skipped before anything is added, so every data row has
            // the full column count.
            if (productName == null) continue;
            productArrJSON.put(productID);
            productArrJSON.put(optString(cur.getString(cur.getColumnIndex("product_background"))));
            productArrJSON.put(optString(cur.getString(cur.getColumnIndex("product_text_color"))));
            productArrJSON.put(optString(cur.getString(cur.getColumnIndex("product_image"))));
            productArrJSON.put(cur.getInt(cur.getColumnIndex("product_parent_id")));
            productArrJSON.put(productName);
            double value = cur.getDouble(cur.getColumnIndex("product_tax"));
            // JSONArray.put(double) throws for NaN and infinities, so such values are replaced by
            // 0 first; the catch adds 0 as well, keeping the column count.
            if ((Double.isInfinite(value)) || (Double.isNaN(value))) value = 0;
            try {
                productArrJSON.put(value);
            } catch (JSONException ex) {
                ex.printStackTrace();
                productArrJSON.put(0);
            }
            productArrJSON.put(optString(cur.getString(cur.getColumnIndex("product_price_text"))));
            productArrJSON.put(optString(cur.getString(cur.getColumnIndex("product_printname"))));
            productArrJSON.put(optString(cur.getString(cur.getColumnIndex("product_kitchenname"))));
            productArrJSON.put(cur.getInt(cur.getColumnIndex("product_kitchen")));
            productArrJSON.put(cur.getInt(cur.getColumnIndex("product_sort_order")));
            value = cur.getDouble(cur.getColumnIndex("product_price"));
            if ((Double.isInfinite(value)) || (Double.isNaN(value))) value = 0;
            try {
                productArrJSON.put(value);
            } catch (JSONException ex) {
                ex.printStackTrace();
                productArrJSON.put(0);
            }
            // Collects the product's option ids, each once because of the GROUP BY. The inner join
            // to option_value leaves out options that have no values.
            strSql = "SELECT po.`product_option_option` FROM `product_option` po INNER JOIN options o ON o._id = po.product_option_option INNER JOIN option_value ov ON ov.option_value_option = o._id WHERE po.`product_option_product` = " + productID + " GROUP BY po.`product_option_option` ORDER BY po.product_option_sort_order ASC, ov.option_value_name ASC";
            subCur = mDB.rawQuery(strSql);
            JSONArray subArr = new JSONArray();
            if (subCur != null) {
                while (subCur.moveToNext()) {
                    subArr.put(subCur.getInt(0));
                }
                subCur.close();
            }
            productArrJSON.put(subArr);
            // The printers column holds JSON array text; null, empty or invalid text yields an
            // empty array.
            String s = cur.getString(cur.getColumnIndex("product_printers"));
            s = optString(s);
            JSONArray arrPrinters = null;
            try {
                arrPrinters = new JSONArray(s);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (arrPrinters == null) arrPrinters = new JSONArray();
            // Starts each non-empty printer name at 0.0; initOrderProduct fills the same map with
            // the line quantity instead. Empty names stay in the printers array but get no entry
            // here.
            JSONObject quantityObj = new JSONObject();
            String strPrinters;
            for (int i = 0; i < arrPrinters.length(); i++) {
                try {
                    strPrinters = arrPrinters.getString(i);
                    if ((strPrinters == null) || (strPrinters.equals(""))) continue;
                    quantityObj.put(strPrinters, 0.0);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
            // Printers, sizes and quantityPrinter are added in this order to match positions 14,
            // 15 and 16.
            productArrJSON.put(arrPrinters);
            productArrJSON.put(getProductSizes(productID));
            productArrJSON.put(quantityObj);
            int iTemp = cur.getInt(cur.getColumnIndex("product_multiple"));
            productArrJSON.put(iTemp > 0);
            value = cur.getDouble(cur.getColumnIndex("product_prodsuplmultiple"));
            if ((Double.isInfinite(value)) || (Double.isNaN(value))) value = 0;
            try {
                productArrJSON.put(value);
            } catch (JSONException ex) {
                ex.printStackTrace();
                productArrJSON.put(0);
            }
            iTemp = cur.getInt(cur.getColumnIndex("product_favorite"));
            // A non-zero favorite value is sent negated, e.g. 3 becomes -3, while 0 stays 0.
            if (iTemp != 0) iTemp = -iTemp;
            productArrJSON.put(iTemp);
            iTemp = cur.getInt(cur.getColumnIndex("product_multisteps"));
            // Only 0 to 100 is accepted for multisteps; anything else, e.g. 150 or -1, is sent as
            // 0.
            if ((iTemp < 0) || (iTemp > 100)) iTemp = 0;
            productArrJSON.put(iTemp);
            productsJSON.put(productArrJSON);
        }
        cur.close();
        try {
            JSONObject categories = new JSONObject();
            categories.put("structure", categoryStructureJSON);
            categories.put("data", categoriesJSON);

            JSONObject products = new JSONObject();
            products.put("structure", productStructureJSON);
            products.put("data", productsJSON);

            response.put("categories", categories);
            response.put("products", products);
            // success is set only after both lists have been built and attached.
            response.put("success", true);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Wraps doSaveOrder so that any exception still produces an "error" message; a message that is
     * null or empty becomes "Unknown error!".
     */
    private void saveOrder(JSONObject response, Uri uri, HashMap<String, String> mapParams) {
        boolean error = false;
        String errorText = "";
        try {
            doSaveOrder(response, uri, mapParams);
        } catch (Exception ex) {
            ex.printStackTrace();
            error = true;
            errorText = ex.getMessage() == null || ex.getMessage().equals("") ? "Unknown error!" : ex.getMessage();
        }
        if (error) {
            try {
                // Ends the transaction without the setTransactionSuccessful call the normal path
                // makes; any exception from this call is caught and only printed.
                mDB.endTransaction();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // An error already written by doSaveOrder is kept rather than replaced by the
            // exception text.
            if (!response.has("error")) {
                if (errorText != null && !errorText.isEmpty()) {
                    try {
                        response.put("error", errorText);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Validates the request, decodes the "order" JSON and runs one or two saves. The shift is
     * checked before any transaction begins.
     */
    private void doSaveOrder(JSONObject response, Uri uri, HashMap<String, String> mapParams) {
        if (!checkShift(response)) return;
        String jsonOrder = mapParams.get("order");
        if (jsonOrder == null) {
            try {
                response.put("success", false);
                response.put("error", "Empty request!");
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            return;
        }
        String strIgnore = mapParams.get("ignore");
        String strTicket = mapParams.get("ticket");
        boolean ignoreCoci = false;
        if (strIgnore != null) ignoreCoci = strIgnore.equals("1");
        boolean forceTicket = false;
        // ticket forces ticket assignment only when it parses to a value above 0: "1" sets it,
        // while "0", "" or "abc" do not.
        if ((strTicket == null) || (strTicket.equals("")) || (parseInt(strTicket) <= 0)) forceTicket = false; else forceTicket = true;
        try {
            // getQueryMap leaves values encoded, so the JSON is decoded here; "+" becomes a space,
            // and malformed escapes leave the text unchanged after the catch.
            jsonOrder = URLDecoder.decode(jsonOrder, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        JSONObject orderObj = null;
        try {
            orderObj = new JSONObject(jsonOrder);
        } catch (JSONException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Both an absent parameter and text that does not parse as JSON produce the same "Empty
        // request!" error.
        if (orderObj == null) {
            try {
                response.put("success", false);
                response.put("error", "Empty request!");
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            return;
        }
        // A close_parcial above 0 splits the order. The partial save runs first and creates a new
        // order from the charged part (quantityC and totalC); the full save then keeps the
        // remainder on the original order with doneClear set.
        int closeType = orderObj.optInt("close_parcial", 0);
        if (closeType > 0) {
            doSaveOrder(orderObj, response, forceTicket, true, false);
        }
        doSaveOrder(orderObj, response, forceTicket, false, closeType > 0);
    }

    /**
     * Writes one order and its lines inside a transaction. parcial selects the charged amounts and
     * always creates a new order; doneClear stops the original order from moving to another zone
     * or table.
     */
    private void doSaveOrder(JSONObject orderObj, JSONObject jsonResponseOrderResult, boolean forceTicket, boolean parcial, boolean doneClear) {
        String terminalID = mSetting.getValue(mContext.getString(R.string.setting_terminal_id), "");
        int shiftID = mDB.getOpenedShift(terminalID);
        long orderID = 0;
        // A partial save ignores the request id, so orderID stays 0 and a new order is always
        // created.
        if (!parcial) orderID = orderObj.optInt("id");
        JSONObject zoneObj = orderObj.optJSONObject("zone");
        int zoneID = 0;
        if (zoneObj != null) zoneID = zoneObj.optInt("id");
        JSONObject tableObj = orderObj.optJSONObject("table");
        int tableID = 0;
        if (tableObj != null) tableID = tableObj.optInt("id");
        int userID = orderObj.optInt("user_id");
        int paymentMethodID = orderObj.optInt("payment_method_id");
        // A partial order is always dated now; a full save uses the client's date_added and falls
        // back to now.
        String dateAdded = getDateTime();
        if (!parcial) dateAdded = orderObj.optString("date_added", getDateTime());
        JSONArray products = orderObj.optJSONArray("products");
        long itemTicket = orderObj.optInt("ticket");
        int status = -1;
        // -1 means the status is left unchanged, and a partial save never changes it.
        if (!parcial) status = orderObj.optInt("is_opened", -1);
        // For a line with total 10 and totalC 4, the partial order adds 4 and the full save adds 6
        // to its total.
        double total = 0;
        if (products != null) {
            JSONObject prodJSON;
            for (int i = 0; i < products.length(); i++) {
                prodJSON = products.optJSONObject(i);
                if (prodJSON != null) {
                    if (parcial) {
                        total += prodJSON.optDouble("totalC", 0);
                    } else {
                        total += prodJSON.optDouble("total", 0) - prodJSON.optDouble("totalC", 0);
                    }
                }
            }
        }
        boolean isNewOrder = (orderID <= 0);
        // Every return from here on calls endTransaction, and only the normal end calls
        // setTransactionSuccessful first.
        mDB.beginTransaction();
        DB.OrderInfo foundOrderInfo;
        ContentValues cv;
        if (isNewOrder) {
            // A full save of a new order requires the zone and table to be free. The partial order
            // skips this check because the original order is still open there.
            foundOrderInfo = parcial ? null : mDB.getOpenedOrderByZoneTable(zoneID, tableID);
            if (foundOrderInfo != null) {
                try {
                    jsonResponseOrderResult.put("success", false);
                    jsonResponseOrderResult.put("error", "There is an active order for this zone/table!");
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                mDB.endTransaction();
                return;
            }
            cv = new ContentValues();
            // New orders start with ticket 0, and itemTicket is reset to match; a ticket is
            // assigned only in the update step below.
            cv.put("orders_ticket", 0L);
            cv.put("orders_date_added", dateAdded);
            cv.put("orders_shift_id", shiftID);
            cv.put("orders_user", userID);
            cv.put("orders_zone", zoneID);
            cv.put("orders_table", tableID);
            cv.put("orders_send", MyDBHandler.SEND_STATUS_TRUE);
            cv.put("orders_status", MyDBHandler.ORDER_STATUS_OPEN);
            orderID = mDB.insert("orders", null, cv);
            itemTicket = 0;
        } else {
            // An existing order cannot be saved onto a zone and table held by a different open
            // order, which also blocks moving it to an occupied table.
            foundOrderInfo = mDB.getOpenedOrderByZoneTable(zoneID, tableID);
            if ((foundOrderInfo != null) && (foundOrderInfo.getId() != orderID)) {
                try {
                    jsonResponseOrderResult.put("success", false);
                    jsonResponseOrderResult.put("error", "There is an active order for this zone/table!");
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                mDB.endTransaction();
                return;
            }
        }
        // Covers an insert that returned 0 or less as well as a request id that was never
        // positive.
        if (orderID <= 0) {
            try {
                jsonResponseOrderResult.put("success", false);
                jsonResponseOrderResult.put("error", "Undefined order id!");
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            mDB.endTransaction();
            return;
        }
        // The order is reloaded so changes apply only while it is still open.
        DB.OrderInfo orderInfo = mDB.getOrder(orderID, null);
        if ((orderInfo != null) && (orderInfo.isOpened())) {
            int tarifID = orderObj.optInt("tarif_id");
            int seats = orderObj.optInt("person_count");
            //update order
            cv = new ContentValues();
            cv.put("orders_pricelist", tarifID);
            cv.put("orders_total", total);
            cv.put("orders_seats", seats);
            cv.put("orders_payment_method", paymentMethodID);
            cv.put("orders_send", MyDBHandler.SEND_STATUS_FALSE);
            // When doneClear is set, the zone and table are left as stored, so the remainder of a
            // split order stays where it was.
            if (!doneClear) {
                if ((orderInfo.getZoneId() != zoneID) || (orderInfo.getTableId() != tableID)) {
                    cv.put("orders_zone", zoneID);
                    cv.put("orders_table", tableID);
                }
            }
            // is_opened above 0 keeps the order open, 0 closes it, and -1 leaves the status
            // unchanged.
            if (status >= 0) cv.put("orders_status", status > 0 ? MyDBHandler.ORDER_STATUS_OPEN : MyDBHandler.ORDER_STATUS_CLOSE);
            // A ticket is assigned only once, when the stored ticket is 0 or below and the order
            // is being closed or forceTicket is set; the number comes from getInc of the
            // terminal's opened shift.
            if ((parseInt(orderInfo.getTicket()) <= 0) && ((status == 0) || (forceTicket))) {
                itemTicket = mDB.getShift(mDB.getOpenedShift(terminalID)).getInc();
                cv.put("orders_ticket", itemTicket);
            }
            // Lines are rewritten before the header update, and both happen inside the same
            // transaction.
            updateOrderProducts(orderID, products, parcial);
            String[] whereArgs = {"" + orderID};
            mDB.update("orders", cv, "_id = ?", whereArgs);
        } else {
            // A closed order is left untouched; the response still ends with success true,
            // together with the warning.
            if ((orderInfo != null) && (!orderInfo.isOpened())) {
                try {
                    jsonResponseOrderResult.put("warning", "Order already closed! Changes has been skiped");
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        }
        mDB.setTransactionSuccessful();
        mDB.endTransaction();
        //response
        if (parcial) {
            JSONObject resultObj = new JSONObject();
            try {
                resultObj.put("id", orderID);
                resultObj.put("ticket", itemTicket);
                JSONObject innerOrderObj = initOrder(mDB.getOrder(orderID, null));
                resultObj.put("order", innerOrderObj);
                jsonResponseOrderResult.put("orderParcial", resultObj);
                jsonResponseOrderResult.put("success", true);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        } else {
            JSONObject resultObj = new JSONObject();
            try {
                resultObj.put("id", orderID);
                resultObj.put("ticket", itemTicket);
                jsonResponseOrderResult.put("order", resultObj);
                jsonResponseOrderResult.put("success", true);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    }

    private void updateOrderProducts(long orderID, JSONArray products, boolean parcial) {
        // A null products array keeps the stored lines; any array, even an empty one, replaces
        // them.
        if (products == null) return;
        // All lines are deleted and reinserted, so row ids change on every save; the relation map
        // carries each old _id over to its new row id.
        mDB.execSQL("DELETE FROM `orders_products` WHERE `orders_products_order` = ?", new String[]{"" + orderID});
        JSONObject prod;
        HashMap<Long, OrderProductRelation> relations = new HashMap<>();
        OrderProductRelation relation;
        double quantity, price, total;
        for (int i = 0; i < products.length(); i++) {
            prod = products.optJSONObject(i);
            if (prod == null) continue;
            // A line with depend above 0 belongs to the main line whose old _id equals that value;
            // dependent lines are only collected here and written in the second pass.
            long dependId = prod.optLong("depend", 0);

            if (dependId > 0) {
                if (relations.containsKey(dependId)) {
                    relation = relations.get(dependId);
                    relation.mProducts.add(prod);
                } else {
                    relation = new OrderProductRelation();
                    relation.mProducts.add(prod);
                    relations.put(dependId, relation);
                }
            } else {
                // A partial save writes only lines with a charged quantity above 0.
                if (parcial) {
                    quantity = prod.optDouble("quantityC", 0);
                    if (quantity <= 0) continue;
                } else {
                    // A full save writes the remainder, quantity minus quantityC, and still
                    // inserts a line whose remainder is 0.
                    quantity = prod.optDouble("quantity", 0) - prod.optDouble("quantityC", 0);
                }
                price = prod.optDouble("price");
                if (parcial) {
                    total = prod.optDouble("totalC", 0);
                } else {
                    total = prod.optDouble("total", 0) - prod.optDouble("totalC", 0);
                }
                // The old row id sent by the client, or -1 when absent; the group stores the new
                // row id under this key.
                long itemID = prod.optLong("_id", -1);
                long rowID = insertOrderProduct(orderID, prod, quantity, price, total, 0);
                if (relations.containsKey(itemID)) {
                    relation = relations.get(itemID);
                    relation.mId = rowID;
                    relation.mQuantity = quantity;
                } else {
                    relation = new OrderProductRelation();
                    relation.mId = rowID;
                    relation.mQuantity = quantity;
                    relations.put(itemID, relation);
                }
            }
        }
        // Dependents come second because they need the main line's new row id. Example: a main
        // line with _id 7, quantity 3 and quantityC 1 is written with quantity 2 as row 45, and a
        // line with depend 7 is then written with quantity 2, price 0, total 0 and depend 45.
        for (OrderProductRelation relationTemp : relations.values()) {
            // A partial close leaves out a main line with nothing to charge, and its dependents too.
            if (parcial && relationTemp.mId == 0) continue;
            for (JSONObject jsonObject : relationTemp.mProducts) {
                insertOrderProduct(orderID, jsonObject, relationTemp.mQuantity, 0, 0, relationTemp.mId);
            }
        }
    }

    /**
     * Builds one orders_products row from a client line and returns the row id from mDB.insert.
     * Quantity, price and total come from the caller, while the other fields come from the JSON.
     */
    private long insertOrderProduct(long orderID, JSONObject obj, double quantity, double price, double total, long depend) {
        ContentValues cv = new ContentValues();
        cv.put("orders_products_order", orderID);
        cv.put("orders_products_product", obj.optLong("product_id"));
        cv.put("orders_products_quantity", quantity);
        // Kitchen quantity starts equal to the quantity, and the charged quantity starts at 0.
        cv.put("orders_products_kitchen_quantity", quantity);
        cv.put("orders_products_quantity_cobro", 0.0);
        cv.put("orders_products_price", price);
        // price_main always comes from the line's own price, even for dependents written with
        // price 0.
        cv.put("orders_products_price_main", obj.optDouble("price"));
        cv.put("orders_products_total", total);
        cv.put("orders_products_datetime", obj.optString("date_added", getDateTime()));
        cv.put("orders_products_size_id", obj.optString("size_id"));
        cv.put("orders_products_tax", obj.optDouble("tax"));
        cv.put("orders_products_comment", obj.optString("comment"));
        cv.put("orders_products_depend_id", depend);
        //options
        JSONArray _opc = obj.optJSONArray("options");
        String opt = "";
        JSONObject _vOpc;
        int id_opc;
        if (_opc != null) {
            // Stores the option value ids as comma-separated text, e.g. values 4 and 9 give "4,9";
            // initOrderProduct places this text inside an IN list.
            for (int _i = 0; _i < _opc.length(); _i++) {
                _vOpc = _opc.optJSONObject(_i);
                if (_vOpc == null) continue;
                id_opc = _vOpc.optInt("value");
                if (!opt.isEmpty()) opt += ",";
                opt += id_opc;
            }
        }
        cv.put("orders_products_options", opt);
        JSONObject tramoObj = obj.optJSONObject("tramo");
        int iTemp = 0;
        // The tramo id goes into menu_order, or 0 when the line has no tramo object.
        if (tramoObj != null) iTemp = tramoObj.optInt("id");
        cv.put("orders_products_menu_order", iTemp);

        cv.put("orders_products_save", 1);
        cv.put("orders_products_kitchen", obj.optInt("kitchen"));
        return mDB.insert("orders_products", null, cv);
    }

    /**
     * Formats the current time as yyyy-MM-dd HH:mm:ss in the default locale and time zone, with a
     * new formatter on each call.
     */
    private String getDateTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
    }

    /**
     * Returns the product's sizes sorted by the product's own size order and then by the size's
     * global order; both the catalog and the order lines use this list.
     */
    private JSONArray getProductSizes(int productID) {
        String strSql = "SELECT ps.*, s.`size_name`,\n" +
                "    s.`_id` AS `size_value_id`\n" +
                "FROM `product_sizes` ps\n" +
                "    INNER JOIN `sizes` s\n" +
                "    ON s.`_id` = ps.`product_size_size_id`\n" +
                "WHERE ps.`product_size_product_id` = " + productID + "\n" +
                "ORDER BY ps.`product_size_sort_order` ASC,\n" +
                "    s.`size_sort_order` ASC";
        Cursor cur = mDB.rawQuery(strSql);
        JSONArray arr = new JSONArray();
        if (cur != null) {
            JSONObject obj;
            while (cur.moveToNext()) {
                obj = new JSONObject();
                try {
                    // size_id is the sizes row id taken from the size_value_id alias; suplem and
                    // escandallo are passed through from product_sizes.
                    obj.put("size_id", cur.getLong(cur.getColumnIndex("size_value_id")));
                    obj.put("suplem", cur.getDouble(cur.getColumnIndex("product_size_value")));
                    obj.put("escandallo", cur.getDouble(cur.getColumnIndex("product_size_escandallo")));
                    obj.put("strsize", cur.getString(cur.getColumnIndex("size_name")));
                    arr.put(obj);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
            cur.close();
        }
        return arr;
    }

    /**
     * Sends each account as a payment method; ids are read as strings, so clients receive them as
     * text.
     */
    private void syncPaymentMethodList(JSONObject response) {
        Cursor cur = mDB.getAccounts();
        if (cur == null) return;
        JSONArray arr = new JSONArray();
        JSONObject obj;
        String id, name;
        while (cur.moveToNext()) {
            id = cur.getString(cur.getColumnIndex("_id"));
            name = cur.getString(cur.getColumnIndex("account_name"));
            try {
                obj = new JSONObject();
                obj.put("id", id);
                obj.put("name", name);
                arr.put(obj);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        cur.close();
        try {
            response.put("payment_methods", arr);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends zones and their tables as two flat lists, with each table carrying its zone id. Zones
     * with no tables, or whose table cursor is null, are left out of both lists.
     */
    private void syncZoneTableList(JSONObject response) {
        Cursor zonesCur = mDB.getZones(true, false);
        if (zonesCur == null) return;
        JSONArray zonesArr = new JSONArray();
        JSONArray tablesArr = new JSONArray();
        Cursor cursor;
        long zoneID;
        String name, id;
        String zoneName;
        JSONObject jTable, jZone;
        while (zonesCur.moveToNext()) {
            zoneID = parseLong(zonesCur.getString(zonesCur.getColumnIndex("_id")));
            zoneName = zonesCur.getString(zonesCur.getColumnIndex("zone_name"));
            cursor = mDB.getTables(zoneID);
            if (cursor == null) continue;
            if (cursor.getCount() == 0) {
                cursor.close();
                continue;
            }
            while (cursor.moveToNext()) {
                id = cursor.getString(cursor.getColumnIndex("_id"));
                name = cursor.getString(cursor.getColumnIndex("table_name"));
                try {
                    jTable = new JSONObject();
                    jTable.put("id", id);
                    jTable.put("name", name);
                    jTable.put("zone", zoneID);
                    tablesArr.put(jTable);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            try {
                jZone = new JSONObject();
                jZone.put("id", zoneID);
                jZone.put("name", zoneName);
                // Every zone sent is marked active as the text "1".
                jZone.put("active", "1");
                zonesArr.put(jZone);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            cursor.close();
        }
        zonesCur.close();
        try {
            response.put("tables", tablesArr);
            response.put("zones", zonesArr);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The array from getTramoList is attached as it is; a null array leaves "tramos" out.
     */
    private void syncTramoList(JSONObject response) {
        JSONArray arr = mDB.getTramoList();
        if (arr == null) return;
        try {
            response.put("tramos", arr);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends the price lists under "tarifs", with ids as text.
     */
    private void syncPriceList(JSONObject response) {
        Cursor cur = mDB.getPriceLists();
        if (cur == null) return;
        JSONArray arr = new JSONArray();
        JSONObject obj;
        String t_id, name;
        while (cur.moveToNext()) {
            t_id = cur.getString(cur.getColumnIndex("_id"));
            name = cur.getString(cur.getColumnIndex("pricelist_name"));
            obj = new JSONObject();
            try {
                obj.put("tarif_id", t_id);
                obj.put("name", name);
                arr.put(obj);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        try {
            response.put("tarifs", arr);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        cur.close();
    }

    /**
     * Sends every option with its values under "coci"; an option whose value cursor is null is
     * left out.
     */
    private void syncOptionList(JSONObject response) {
        Cursor cur = mDB.getOptions();
        if (cur == null) return;
        JSONArray arr = new JSONArray();
        JSONObject obj;
        JSONObject item;
        JSONArray arrItem;
        long id;
        String valueId, name, valueName;
        Cursor curItem;
        boolean notPrint;
        while (cur.moveToNext()) {
            obj = new JSONObject();
            id = cur.getLong(cur.getColumnIndex("_id"));
            name = cur.getString(cur.getColumnIndex("option_name"));
            arrItem = new JSONArray();
            curItem = mDB.getOptionValues(id);
            if (curItem == null) continue;
            while (curItem.moveToNext()) {
                valueId = curItem.getString(curItem.getColumnIndex("_id"));
                valueName = curItem.getString(curItem.getColumnIndex("option_value_name"));
                // not_print is true for any stored value above 0.
                notPrint = curItem.getInt(curItem.getColumnIndex("option_value_not_print")) > 0;
                item = new JSONObject();
                try {
                    item.put("id", valueId);
                    item.put("name", valueName);
                    item.put("not_print", notPrint);
                    arrItem.put(item);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
            try {
                obj.put("id", id);
                obj.put("name", name);
                obj.put("values", arrItem);
                arr.put(obj);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            curItem.close();
        }
        cur.close();
        try {
            response.put("coci", arr);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A missing or non-numeric terminal id setting becomes 0.
     */
    private JSONObject getTerminal(boolean config) {
        long terminalID = parseLong(mSetting.getValue(mContext.getString(R.string.setting_terminal_id), ""));
        return getTerminal(terminalID, config);
    }

    /**
     * When getTerminalConfig returns null, org.json put with a null value leaves "config" out
     * instead of failing.
     */
    private JSONObject getTerminal(long terminalID, boolean config) {
        JSONObject obj;
        obj = new JSONObject();
        try {
            obj.put("idx", terminalID);
            if (config) obj.put("config", getTerminalConfig(terminalID));
        } catch (JSONException ex) {
            ex.printStackTrace();
            obj = null;
        }
        return obj;
    }

    /**
     * Parses the stored config text as a JSON object; an empty setting or invalid text gives null.
     */
    private JSONObject getTerminalConfig(long terminalID) {
        JSONObject obj;
        String strConfig = mSetting.getValue(mContext.getString(R.string.setting_config_comandero), "");
        try {
            obj = new JSONObject(strConfig);
        } catch (JSONException ex) {
            ex.printStackTrace();
            obj = null;
        }
        return obj;
    }

    /**
     * Sends every user with the login as name, built the same way as the single user returned at
     * login.
     */
    private void syncUsers(JSONObject response) {
        Cursor cur = mDB.getUsers();
        if (cur == null) return;
        JSONArray arr = new JSONArray();
        long userID;
        String userName;
        JSONObject obj;
        while (cur.moveToNext()) {
            userID = cur.getLong(cur.getColumnIndex("_id"));
            userName = cur.getString(cur.getColumnIndex("user_login"));
            obj = initUser(userID, userName);
            if (obj != null) arr.put(obj);
        }
        cur.close();
        try {
            response.put("users", arr);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A non-numeric user id becomes 0 before the lookup.
     */
    private void initUser(JSONObject response, String userID) {
        initUser(response, parseLong(userID));
    }

    /**
     * Sets success true whenever the JSON can be built; the result does not depend on what
     * getUserName finds.
     */
    private void initUser(JSONObject response, long userID) {
        JSONObject obj = initUser(userID, mDB.getUserName(userID));
        if (obj == null) return;
        try {
            response.put("user", obj);
            response.put("success", true);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns null only if JSON building fails; a null name simply leaves the "name" key out.
     */
    private JSONObject initUser(long userID, String userName) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("user_id", userID);
            obj.put("name", userName);
        } catch (JSONException ex) {
            ex.printStackTrace();
            obj = null;
        }
        return obj;
    }

    private JSONObject initOrder(DB.OrderInfo orderInfo) {
        return initOrder(orderInfo, "", "", "");
    }

    /**
     * Builds the order JSON the client edits and sends back to saveOrder. With no OrderInfo it
     * builds a blank order for the given zone, table and user; otherwise it copies the stored
     * order and its lines. Both branches write the same keys.
     */
    private JSONObject initOrder(DB.OrderInfo orderInfo, String zoneID, String tableID, String userID) {
        JSONObject obj = new JSONObject();
        String terminalID = mSetting.getValue(mContext.getString(R.string.setting_terminal_id), "");
        int shiftID = mDB.getOpenedShift(terminalID);
        // The terminal's opened shift supplies firm_id and locale_id in both branches.
        DB.DayShift shiftInfo = mDB.getShift(parseLong("" + shiftID));
        JSONArray arrProducts = new JSONArray();
        if (orderInfo == null) {
            String userName = mDB.getUserName(parseLong(userID));
            int priceListID;
            try {
                // The default price list comes from settings, and a non-numeric value gives 0.
                priceListID = Integer.parseInt(mSetting.getValue(mContext.getString(R.string.setting_default_price_list), "0"));
            } catch (Exception ex) {
                priceListID = 0;
            }
            try {
                String zoneName = mDB.getZoneName(parseLong(zoneID));
                String tableName = mDB.getTableName(parseLong(tableID));
                JSONObject zoneObj = new JSONObject();
                zoneObj.put("id", zoneID);
                zoneObj.put("name", zoneName);
                JSONObject tableObj = new JSONObject();
                tableObj.put("id", tableID);
                tableObj.put("name", tableName);
                tableObj.put("zone", zoneID);
                // id 0 and is_opened -1 make doSaveOrder create a new order and leave its status
                // as open.
                obj.put("id", 0);
                obj.put("total", 0);
                obj.put("date_added", getDateTime());
                obj.put("user_id", parseInt(userID));
                obj.put("username", userName);
                obj.put("client_id", 0);
                obj.put("shift_id", shiftID);
                obj.put("terminal_id", parseInt(terminalID));
                obj.put("firm_id", parseInt(shiftInfo.getFirm()));
                obj.put("locale_id", parseInt(shiftInfo.getLocale()));
                obj.put("tarif_id", priceListID);
                obj.put("person_count", 1);
                obj.put("ctrlactivo", 1);
                obj.put("ticket", 0);
                obj.put("is_opened", -1);
                obj.put("zone", zoneObj);
                obj.put("table", tableObj);
                obj.put("payment_method_id", 0);
                obj.put("clientname", "");
                obj.put("dni", "");
                //client info
                obj.put("cltenombre", "");
                obj.put("cltefnac", "");
                obj.put("cltedire", "");
                obj.put("cltepobl", "");
                obj.put("clteprov", "");
                obj.put("factpostal", "");
                obj.put("cltepostal", "");
                obj.put("cltetel", "");
                obj.put("cltemovil", "");
                obj.put("cltemail", "");
                obj.put("cltetipo", "");
                obj.put("dnicif", "");
                obj.put("factnombre", "");
                obj.put("factdire", "");
                obj.put("factpobl", "");
                obj.put("factprov", "");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            try {
                String zoneName = mDB.getZoneName(orderInfo.getZoneId());
                String tableName = mDB.getTableName(orderInfo.getTableId());
                JSONObject zoneObj = new JSONObject();
                zoneObj.put("id", orderInfo.getZoneId());
                zoneObj.put("name", zoneName);
                JSONObject tableObj = new JSONObject();
                tableObj.put("id", orderInfo.getTableId());
                tableObj.put("name", tableName);
                tableObj.put("zone", orderInfo.getZoneId());
                obj.put("id", orderInfo.getId());
                obj.put("total", orderInfo.getTotal());
                obj.put("date_added", orderInfo.getOrderDate());
                obj.put("user_id", orderInfo.getUserId());
                obj.put("username", orderInfo.getUserName());
                obj.put("client_id", orderInfo.getClientId());
                obj.put("shift_id", orderInfo.getShiftId());
                obj.put("terminal_id", parseInt(terminalID));
                obj.put("firm_id", parseInt(shiftInfo.getFirm()));
                obj.put("locale_id", parseInt(shiftInfo.getLocale()));
                obj.put("tarif_id", orderInfo.getPriceListId());
                obj.put("person_count", orderInfo.getSeats());
                obj.put("ctrlactivo", 1);
                obj.put("ticket", parseInt(orderInfo.getTicket()));
                // Stored orders report is_opened as 1 or 0, never -1.
                obj.put("is_opened", orderInfo.isOpened() ? 1 : 0);
                obj.put("zone", zoneObj);
                obj.put("table", tableObj);
                obj.put("payment_method_id", orderInfo.getPaymentMethod());
                obj.put("clientname", orderInfo.getClientName());
                obj.put("dni", orderInfo.getClientDni());
                //client info
                ObjClient client = orderInfo.getClient();
                obj.put("cltenombre", client == null ? "" : client.getKey("cltenombre"));
                obj.put("cltefnac", client == null ? "" : client.getKey("cltefnac"));
                obj.put("cltedire", client == null ? "" : client.getKey("cltedire"));
                obj.put("cltepobl", client == null ? "" : client.getKey("cltepobl"));
                obj.put("clteprov", client == null ? "" : client.getKey("clteprov"));
                obj.put("factpostal", client == null ? "" : client.getKey("factpostal"));
                obj.put("cltepostal", client == null ? "" : client.getKey("cltepostal"));
                obj.put("cltetel", client == null ? "" : client.getKey("cltetel"));
                obj.put("cltemovil", client == null ? "" : client.getKey("cltemovil"));
                obj.put("cltemail", client == null ? "" : client.getKey("cltemail"));
                obj.put("cltetipo", client == null ? "" : client.getKey("cltetipo"));
                obj.put("dnicif", client == null ? "" : client.getKey("dnicif"));
                obj.put("factnombre", client == null ? "" : client.getKey("factnombre"));
                obj.put("factdire", client == null ? "" : client.getKey("factdire"));
                obj.put("factpobl", client == null ? "" : client.getKey("factpobl"));
                obj.put("factprov", client == null ? "" : client.getKey("factprov"));
                JSONObject prodObj;
                // Each stored line goes through initOrderProduct, and lines that fail to convert
                // are skipped.
                for (DB.OrderProduct product : orderInfo.getOrderProducts()) {
                    prodObj = initOrderProduct(product);
                    if (prodObj == null) continue;
                    arrProducts.put(prodObj);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        try {
            // products is always present, empty for blank orders.
            obj.put("products", arrProducts);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return obj;
    }

    /**
     * Expands a stored line into the JSON shape that clients send back to saveOrder. Product
     * settings, tramo and options are looked up again, so edits to the catalog show up in open
     * orders.
     */
    private JSONObject initOrderProduct(DB.OrderProduct product) {
        JSONObject obj = new JSONObject();
        String strProd = "SELECT * FROM `product` WHERE `_id` = " + product.getProductId();
        Cursor cur = mDB.rawQuery(strProd);
        JSONArray arrPrinters = null;
        String printerName = "";
        int kitchen = 0;
        int multisteps = 0;
        // When the product row is missing, the line keeps an empty kitchen name, kitchen 0, no
        // printers and multisteps 0.
        if (cur != null) {
            if (cur.moveToNext()) {
                printerName = cur.getString(cur.getColumnIndex("product_kitchenname"));
                kitchen = cur.getInt(cur.getColumnIndex("product_kitchen"));
                String s = cur.getString(cur.getColumnIndex("product_printers"));
                s = optString(s);
                try {
                    arrPrinters = new JSONArray(s);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                multisteps = cur.getInt(cur.getColumnIndex("product_multisteps"));
                if ((multisteps < 0) || (multisteps > 100)) multisteps = 0;
            }
            cur.close();
        }
        if (arrPrinters == null) arrPrinters = new JSONArray();
        if (printerName == null) printerName = "";
        String strPrinters;
        JSONObject quantityObj = new JSONObject();
        for (int i = 0; i < arrPrinters.length(); i++) {
            try {
                strPrinters = arrPrinters.getString(i);
                if ((strPrinters == null) || (strPrinters.equals(""))) continue;
                // Each printer maps to the line's quantity, whereas the catalog maps them to 0.0.
                quantityObj.put(strPrinters, product.getQuantity().doubleValue());
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        JSONArray sizeArr = getProductSizes(product.getProductId());
        //----------------tramo------------------------------------------
        String tramo = "SELECT * FROM `tramos` WHERE `_id` = " + product.getMenuIndex();
        Cursor tramos = mDB.rawQuery(tramo);
        // A missing tramo row leaves an empty object.
        JSONObject tramoObj = new JSONObject();
        if (tramos != null) {
            if (tramos.moveToNext()) {
                try {
                    tramoObj.put("id", tramos.getInt(tramos.getColumnIndex("_id")));
                    tramoObj.put("name", tramos.getString(tramos.getColumnIndex("tramo_name")));
                    tramoObj.put("sort_order", tramos.getInt(tramos.getColumnIndex("tramo_sort_order")));
                } catch (JSONException ex) {
                    ex.printStackTrace();
                    tramoObj = new JSONObject();
                }
            }
            tramos.close();
        }
        //---------------options--------------------------------------
        JSONArray arrOptions = new JSONArray();
        String _options = product.getOptions();
        // The LEFT JOIN only supplies the product's option sort order, so selected values whose
        // option is no longer linked to the product still appear.
        String _opc = "SELECT o._id, ov._id AS ov_id, o.option_name, ov.option_value_name, ov.option_value_not_print FROM option_value ov INNER JOIN options o ON ov.option_value_option = o._id LEFT JOIN product_option po ON po.product_option_product = " + product.getProductId() + " ";
        // The stored comma list goes into the IN clause, e.g. "4,9" gives IN (4,9).
        _opc += "AND po.product_option_option = o._id WHERE ov._id IN (" + _options + ") ";
        _opc += "GROUP BY ov._id ORDER BY po.product_option_sort_order ASC, ov.option_value_name ASC";
        Cursor optCursor = mDB.rawQuery(_opc);
        if (optCursor != null) {
            while (optCursor.moveToNext()) {
                JSONObject jOpt = new JSONObject();
                try {
                    // Columns are read by position, so the SELECT order above must not change.
                    jOpt.put("id", optCursor.getLong(0));
                    jOpt.put("value", optCursor.getLong(1));
                    jOpt.put("idName", optCursor.getString(2));
                    jOpt.put("valueName", optCursor.getString(3));
                    // not_print is read as a string here, while sync sends it as a boolean.
                    jOpt.put("not_print", optCursor.getString(4));
                    arrOptions.put(jOpt);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
            optCursor.close();
        }
        try {
            obj.put("printers", arrPrinters);
            obj.put("quantityPrinter", quantityObj);
            obj.put("sizes", sizeArr);
            obj.put("tramo", tramoObj);
            obj.put("options", arrOptions);
            obj.put("_id", product.getId());
            obj.put("order_id", product.getOrderId());
            obj.put("product_id", product.getProductId());
            obj.put("name", product.getName());
            obj.put("kitchen_name", printerName);
            obj.put("kitchen", kitchen);
            obj.put("quantity", product.getQuantity().doubleValue());
            obj.put("quantity_k", product.getQuantity().doubleValue());
            obj.put("price", product.getPrice().doubleValue());
            obj.put("total", product.getTotal().doubleValue());
            obj.put("tax", product.getTaxValue());
            obj.put("size_id", product.getSizeId());
            obj.put("size_name", product.getSizeName());
            obj.put("depend", product.getDependedId());
            obj.put("multiple", product.isMultiple());
            obj.put("date_added", product.getDate());
            obj.put("multisteps", multisteps);
        } catch (JSONException ex) {
            ex.printStackTrace();
            // A null result makes initOrder skip this line.
            obj = null;
        }
        return obj;
    }

    /**
     * Requests without terminal_id pass; when it is present, it must match the stored setting
     * exactly as text, so "07" does not match "7".
     */
    private boolean checkTerminal(JSONObject response, Map<String, String> mapParams) {
        String terminalID = mapParams.get("terminal_id");
        if (terminalID == null) return true;
        String terminalCurID = mSetting.getValue(mContext.getString(R.string.setting_terminal_id), "");
        if (!terminalCurID.equals(terminalID)) {
            try {
                response.put("success", false);
                response.put("error", "Terminal ids does not equal!");
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            return false;
        }
        return true;
    }

    /**
     * Required by the order handlers, which are tableOrders, getOrderList, getOrderByZone and
     * doSaveOrder; login, sync and getCatalog work without an open shift.
     */
    private boolean checkShift(JSONObject response) {
        String terminalID = mSetting.getValue(mContext.getString(R.string.setting_terminal_id), "");
        if (mDB.getOpenedShift(terminalID) <= 0) {
            try {
                response.put("success", false);
                response.put("error", "There is no active shift!");
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            return false;
        }
        return true;
    }
}
