package ua.com.telvolio.steeltpv;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import org.json.JSONObject;

public class DB {
    MyDBHandler db;

    /**
     * Second phase of the suples mark-and-sweep: true clears every tmpdel mark and keeps all rows,
     * false deletes only the rows still marked.
     */
    public void removeSuples(Boolean is_undo)
    {
        db.beginTransaction();
        if (is_undo)
            db.execSQL("UPDATE `suples` SET `tmpdel` = 0");
        else
            db.execSQL("DELETE FROM `suples` WHERE `tmpdel` = 1");
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Stores one zone from a JSON object with id, name and active, with tmpdel 0, so a zone sent
     * again during a sync survives the sweep in removeZones(false). A missing key or failed insert
     * is only logged, and the transaction still ends as successful.
     */
    public void addZone(JSONObject result)
    {
        db.beginTransaction();
        try {
            int id  = result.getInt("id");
            String name  = result.getString("name");
            String active  = result.getString("active");

            ContentValues values = new ContentValues();
            values.put("_id", id);
            values.put("zone_name", name);
            values.put("zone_active", active);
            values.put("tmpdel", 0);
            Log.d("dLog-GCDB", "Add Zone " + db.insertWithOnConflict("zone", null, values).toString());
        } catch (Exception e) {
            Log.d("dLog-GCDB", "Add Zone Exception");
            Log.d("dLog-GCDB", e.getMessage());
        }
        db.setTransactionSuccessful();
        db.endTransaction();

    }

    public void removeZones()
    {
        db.beginTransaction();
        // Mark all zones for deletion; removeZones(Boolean) later undoes or commits it
        db.execSQL("UPDATE `zone` SET `tmpdel` = 1");
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Second phase of the zone sync: true restores every zone marked by removeZones(), false
     * deletes the zones that no addZone call reset to tmpdel 0.
     */
    public void removeZones(Boolean is_undo)
    {
        db.beginTransaction();
        if (is_undo)
            db.execSQL("UPDATE `zone` SET `tmpdel` = 0");
        else
            db.execSQL("DELETE FROM `zone` WHERE `tmpdel` = 1");
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Returns "" when no zone has this id or the query fails.
     */
    public String getZoneName(long zoneId)
    {
        Cursor mCursor = null;
        String name = "";
        try {
            mCursor = db.rawQuery("SELECT * FROM `zone` WHERE _id = " + zoneId);
            if (mCursor != null) {
                if(mCursor.moveToFirst()) {
                    name = mCursor.getString(mCursor.getColumnIndex("zone_name"));
                }

                mCursor.close();
            }
        } catch(Exception e) {
            Log.d("dLog-GCDB", e.getMessage());
        }
        return name;
    }

    /**
     * The caller owns the returned cursor and must close it. It is null if the query fails.
     */
    public Cursor getZones(boolean only_active, boolean add_all) {
        Cursor mCursor = null;
        try
        {
            // With add_all, a placeholder row with _id 0 and a name of spaces comes first. ORDER
            // BY applies to the whole UNION, and spaces sort before letters, so it stays at the
            // top. UNION also drops duplicate rows, so the query yields distinct rows.
            String all = add_all ? "SELECT 000000 AS _id, '                                  ' AS zone_name, 1 AS zone_active, 0 AS tmpdel UNION " : "";
            if (only_active)
                mCursor = db.rawQuery(all + "SELECT * FROM `zone` WHERE zone_active = 1 ORDER BY `zone_name`");
            else
                mCursor = db.rawQuery(all + "SELECT * FROM `zone` ORDER BY `zone_name`");
        }
        catch (Exception e)
        {
            Log.d("dLog-GCDB", e.getMessage());
        }

        return mCursor;
    }

    public Cursor getFreeZones(long zoneId)
    {
        return db.rawQuery("SELECT * FROM `zone` WHERE `zone_active` = 1 ORDER BY `zone_name`");
    }

    /**
     * Returns the lowest _id among inactive zones, or 0 when there is none or the query fails.
     */
    public int getZoneNulo()
    {
        Cursor mCursor = null;
        int id = 0;
        try {
            mCursor = db.rawQuery("SELECT * FROM `zone` WHERE zone_active = 0 ORDER BY `_id`");
            if (mCursor != null) {
                if (mCursor.getCount() > 0) {
                    mCursor.moveToFirst();
                    id = mCursor.getInt(mCursor.getColumnIndex("_id"));
                }

                mCursor.close();
            }
        }
        catch(Exception e) {
            Log.d("dLog-GCDB", e.getMessage());
        }

        return id;
    }

    /**
     * Same as addZone: a table from the JSON fields id, zone and name is stored with tmpdel 0 so
     * the sweep keeps it. Errors are only logged.
     */
    public void addTable(JSONObject result)
    {
        db.beginTransaction();
        try {
            int id  = result.getInt("id");
            int zone  = result.getInt("zone");
            String name  = result.getString("name");

            ContentValues values = new ContentValues();
            values.put("_id", id);
            values.put("table_zone", zone);
            values.put("table_name", name);
            values.put("tmpdel", 0);
            Log.d("dLog-GCDB", "Add Table " + db.insertWithOnConflict("tables", null, values).toString());
            Log.d("dLog-GCDB", "zone = " + zone);
            Log.d("dLog-GCDB", "name = " + name);
        } catch (Exception e) {
            Log.d("dLog-GCDB", "Add Table Exception");
            Log.d("dLog-GCDB", e.getMessage());
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * First phase of the table sync: marks every table. Follow with addTable calls, then
     * removeTables(Boolean) to commit or undo.
     */
    public void removeTables()
    {
        db.beginTransaction();
        db.execSQL("UPDATE `tables` SET `tmpdel` = 1");
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Second phase of the table sync: true clears the marks, false deletes tables that no addTable
     * call reset.
     */
    public void removeTables(Boolean is_undo)
    {
        db.beginTransaction();
        if (is_undo)
            db.execSQL("UPDATE `tables` SET `tmpdel` = 0");
        else
            db.execSQL("DELETE FROM `tables` WHERE `tmpdel` = 1");
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * The caller closes the cursor. It is null on query failure.
     */
    public Cursor getTables()
    {
        Cursor mCursor = null;
        try
        {
            mCursor = db.rawQuery("SELECT * FROM `tables` ORDER BY `table_name`");
        }
        catch (Exception e)
        {
            Log.d("dLog-GCDB", e.getMessage());
        }

        return mCursor;
    }

    /**
     * Returns "" when no table has this id or the query fails.
     */
    public String getTableName(long tableId)
    {
        Cursor mCursor = null;
        String name = "";
        try {
            mCursor = db.rawQuery("SELECT * FROM `tables` WHERE _id = " + tableId);
            if (mCursor != null) {
                if(mCursor.moveToFirst()) {
                    name = mCursor.getString(mCursor.getColumnIndex("table_name"));
                }

                mCursor.close();
            }
        } catch(Exception e) {
            Log.d("dLog-GCDB", e.getMessage());
        }
        return name;
    }

    /**
     * tableId is kept in the result even when it has an open order, so it can still be chosen.
     * Pass 0 or an unknown id to get only the free tables.
     */
    public Cursor getTables(long zoneId, long tableId)
    {
        Cursor mCursor = null;
        try
        {
            // Tables of the zone without an open order in the current shift, plus the given table
            mCursor = db.rawQuery("SELECT t.* FROM `tables` t WHERE t.`table_zone` = " + zoneId +
                    " AND ((t.`_id` NOT IN (SELECT o.orders_table FROM orders o WHERE o.orders_shift_id = '" + getOpenedShift("t") + "' AND o.orders_status = 1 AND o.orders_zone = " + zoneId + ") ) OR t._id = " + tableId + ") ORDER BY t.`table_name`");
        }
        catch (Exception e)
        {
            Log.d("dLog-GCDB", e.getMessage());
        }

        return mCursor;
    }

    public Cursor getTables(long zoneId)
    {
        Cursor mCursor = null;
        try
        {
            mCursor = db.rawQuery("SELECT t.* FROM `tables` t WHERE t.`table_zone` = " + zoneId + " ORDER BY t.`table_name`");
        }
        catch (Exception e)
        {
            Log.d("dLog-GCDB", e.getMessage());
        }

        return mCursor;
    }

    /**
     * Returns one row per table of the zone, with the open order of the current shift joined in.
     * order_id and total are NULL for a table without an open order. They are separate MAX
     * aggregates: with open orders 12 (total 40) and 15 (total 30) on one table, the row shows
     * order_id 15 and total 40.
     */
    public Cursor getTablesAndOrderByZone(long zoneId)
    {
        Cursor mCursor = null;
        try
        {
            // GROUP BY t._id collapses the LEFT JOIN back to one row per table.
            mCursor = db.rawQuery("SELECT t.*, MAX(o.`_id`) AS order_id, MAX(o.`orders_total`) AS total FROM `tables` t " +
                    "LEFT JOIN orders o ON (o.orders_shift_id = '" + getOpenedShift("t") + "' AND o.orders_status = 1 AND o.orders_table = t.`_id`) " +
                    "WHERE t.`table_zone` = " + zoneId + " " +
                    "GROUP BY t.`_id` ORDER BY t.`table_name`");
            if (mCursor != null) {
                if (mCursor.getCount() == 0) {
                    // The zone has no tables: use a single unnamed table with id 0
                    mCursor = db.rawQuery("SELECT t.*, MAX(o.`_id`) AS order_id, MAX(o.`orders_total`) AS total FROM (" +
                            "   SELECT" +
                            "        0 AS `_id`," +
                            "        " + zoneId + " AS `table_zone`," +
                            "        '' AS `table_name` ) t " +
                            "LEFT JOIN orders o ON (o.orders_shift_id = '" + getOpenedShift("t") + "' AND o.orders_status = 1 AND o.orders_table = t.`_id`) " +
                            "WHERE t.`table_zone` = " + zoneId + " " +
                            "GROUP BY t.`_id` ORDER BY t.`table_name`");

                }
            }
        }
        catch (Exception e)
        {
            Log.d("dLog-GCDB", e.getMessage());
        }

        return mCursor;
    }

    /**
     * Returns 32 lowercase hex digits, or "" if MD5 is unavailable. The string is encoded with the
     * platform default charset.
     */
    public static String md5(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // The mask turns the signed byte into 0..255, so -1 gives "ff" and not a
                // sign-extended "ffffffff".
                String h = Integer.toHexString(0xFF & aMessageDigest);
                // Pads single digits so every byte takes two characters: 0x0A gives "0a".
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    public void close() {

    }

    /**
     * One order line, read from the current row of a cursor that carries the orders_products
     * columns plus product_name, size_name and product_multiple.
     */
    class OrderProduct {
        private int orderId = 0;
        private int orderProductId = 0;
        private int productId = 0;
        private Double quantity = (double) 0;
        private Double quantityCobro = (double) 0;
        private Double price = (double) 0;
        private Double priceMain = (double) 0;
        private Double total = (double) 0;
        private boolean kitchen = false;
        private Double kitchenQuantity = (double) 0;
        private String datetime = "";
        private String options = "";
        private String comment = "";
        private String name = "";
        private int menuIndex = 0;
        private int sizeId = 0;
        private String sizeName = "";
        private long dependedId = 0;
        private double taxValue = 0;
        private boolean isMultiple = false;

        public OrderProduct(Cursor mCursor)
        {
            name = mCursor.getString(mCursor.getColumnIndex("product_name"));
            orderProductId = mCursor.getInt(mCursor.getColumnIndex("_id"));
            dependedId = mCursor.getInt(mCursor.getColumnIndex("orders_products_depend_id"));
            orderId = mCursor.getInt(mCursor.getColumnIndex("orders_products_order"));
            productId = mCursor.getInt(mCursor.getColumnIndex("orders_products_product"));
            quantity = mCursor.getDouble(mCursor.getColumnIndex("orders_products_quantity"));
            quantityCobro = mCursor.getDouble(mCursor.getColumnIndex("orders_products_quantity_cobro"));
            price = mCursor.getDouble(mCursor.getColumnIndex("orders_products_price"));
            priceMain = mCursor.getDouble(mCursor.getColumnIndex("orders_products_price_main"));
            total = mCursor.getDouble(mCursor.getColumnIndex("orders_products_total"));
            kitchen = mCursor.getInt(mCursor.getColumnIndex("orders_products_kitchen")) > 0;
            // Stores quantity minus orders_products_kitchen_quantity: quantity 3 with kitchen
            // quantity 1 gives 2.
            kitchenQuantity = mCursor.getDouble(mCursor.getColumnIndex("orders_products_quantity")) - mCursor.getDouble(mCursor.getColumnIndex("orders_products_kitchen_quantity"));
            datetime = mCursor.getString(mCursor.getColumnIndex("orders_products_datetime"));
            comment = mCursor.getString(mCursor.getColumnIndex("orders_products_comment"));
            options = mCursor.getString(mCursor.getColumnIndex("orders_products_options"));
            taxValue = mCursor.getDouble(mCursor.getColumnIndex("orders_products_tax"));
            menuIndex = mCursor.getInt(mCursor.getColumnIndex("orders_products_menu_order"));
            sizeId = mCursor.getInt(mCursor.getColumnIndex("orders_products_size_id"));
            sizeName = mCursor.getString(mCursor.getColumnIndex("size_name"));
            isMultiple = mCursor.getInt(mCursor.getColumnIndex("product_multiple")) > 0;

            // size_name comes from a LEFT JOIN and is NULL when the line has no matching size.
            if (sizeName == null) sizeName = "";
        }

        public int getSizeId() { return sizeId; }
        public long getDependedId() { return dependedId; }
        public boolean isMultiple() { return isMultiple; }
        public String getSizeName() {
            return sizeName;
        }
        public int getMenuIndex() {
            return menuIndex;
        }
        public double getTaxValue() {
            return taxValue;
        }
        public String getName()
        {
            return name;
        }
        public String getComment() { return comment; }
        public String getOptions() {return options; }
        public int getId() { return orderProductId; }
        public int getOrderId() { return orderId; }
        public int getProductId() { return productId; }
        public Double getQuantity() { return quantity; }
        /**
         * Reports 0 when the line's kitchen flag is not set, whatever the stored difference.
         */
        public Double getKitchenQuantity() { return (kitchen ? kitchenQuantity : 0); }
        public Double getPrice() { return price; }
        public Double getPriceMain() { return  priceMain; }
        public Double getTotal() { return total; }
        public String getDate() {
            return datetime != null && !datetime.isEmpty() ? datetime : getDateTime();
        }
    }

    /**
     * An order with its lines, loaded by reloadOrderInfo from the order id. Defaults are 1 seat
     * and status 1, the status the table queries treat as open.
     */
    public class OrderInfo
    {
        private MyDBHandler db;
        private int orderId = 0;
        private int remoteId = 0;
        private long seats = 1;
        private int shiftId = 0;
        private int userId = 0;
        private int zoneId = 0;
        private int tableId = 0;
        private int pricelistId = 0;
        private int orderPaymentMethod = 0;
        private int productCount = 0;
        private int sendStatus = 0;
        private int orderStatusId = 1;
        private Double orderTotal = 0.0;
        private Boolean printStatus = false;
        private Boolean hasProducts = false;
        private List<OrderProduct> orderProducts;
        private boolean hasKitchen = false;
        private String orderDate = "";
        private String orderDateEdit = "";
        private String zoneName = "";
        private String tableName = "";
        private String userName = "";
        private String ticket = "";
        private String nuloId = "";
        private String nuloReason = "";
        private String nuloNewTicket = "";
        private int clientId= 0;
        private String clientName = "";
        private String clientDni = "";
        private ObjClient client = null;
        private boolean mHasOpenedMultiple = false;

        public String getLocaleName() {
            DayShift shift = getShift((long)shiftId);
            return shift.getLocaleName();
        }

        /**
         * Local time, 24-hour clock, in the pattern stored in the date columns.
         */
        private String getDateTime() {
            SimpleDateFormat dateFormat = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Date date = new Date();
            return dateFormat.format(date);
        }

        /**
         * Leaves db unset. reloadOrderInfo needs the MyDBHandler constructor.
         */
        public OrderInfo() {
            orderProducts = new ArrayList<OrderProduct>();
        }

        public OrderInfo(MyDBHandler database) {
            orderProducts = new ArrayList<OrderProduct>();
            db = database;
        }

        public boolean hasOpenedMultiple() { return mHasOpenedMultiple; }

        /**
         * orderId is not reset, because reloadOrderInfo queries by it. The client fields and the
         * multiple flag are also left as they were.
         */
        private void clearValues()
        {
            orderProducts.clear();
            remoteId = 0;
            seats = 1;
            shiftId = 0;
            userId = 0;
            zoneId = 0;
            tableId = 0;
            pricelistId = 0;
            orderPaymentMethod = 0;
            productCount = 0;
            sendStatus = 0;
            orderStatusId = 1;
            orderTotal = (double) 0;
            printStatus = false;
            hasProducts = false;
            orderDate = "";
            orderDateEdit = "";
            zoneName = "";
            tableName = "";
            userName = "";
            ticket = "";
            hasKitchen = false;
            nuloId = "";
            nuloReason = "";
            nuloNewTicket = "";
        }

        /**
         * Reloads lines first, then the order header. If no order row matches orderId, only the
         * lines are loaded and the header fields keep their cleared defaults.
         */
        public void reloadOrderInfo()
        {

            clearValues();
            Cursor orderCursor = null;
            Cursor mCursor = null;
            try {
                try {
                    try {
                        // Lines are ordered by _id, so they come back in the order they were
                        // added.
                        mCursor = db.rawQuery("SELECT " +
                                "`orders_products`.*, " +
                                "`product`.`product_name`, " +
                                "`sizes`.`size_name`, " +
                                "`sizes`.`size_value` " +
                                "FROM `orders_products` " +
                                "LEFT JOIN `product` ON `orders_products_product` = `product`.`_id` " +
                                "LEFT JOIN `sizes` ON `orders_products_size_id` = `sizes`.`_id` " +
                                "WHERE `orders_products_order` = " + orderId + " " +
                                "ORDER BY `orders_products`.`_id`");
                    } catch (Exception e) {
                        Log.d("dLog-GCDB", e.getMessage());
                        mCursor = null;
                    }

                    if (mCursor != null) {
                        mCursor.moveToFirst();

                        for (int i = 0; i < mCursor.getCount(); i++) {
                            addProduct(new OrderProduct(mCursor));
                            mCursor.moveToNext();
                        }

                        mCursor.close();
                    }

                    // Order id 0 is an order with no saved row. Its lines carry order id 0, and
                    // the total is computed from them.
                    if (orderId == 0)
                        setTotal(Double.parseDouble(getOrderProductTotal()));
                    else {
                        orderCursor = db.rawQuery("SELECT " +
                                "`orders`.*, " +
                                "`user`.`user_name`, " +
                                "`zone`.`zone_name`, " +
                                "`tables`.`table_name`, " +
                                "`pricelist`.`pricelist_name` " +
                                "FROM `orders` " +
                                "LEFT JOIN `user`    ON `orders_user` = `user`.`_id` " +
                                "LEFT JOIN `zone`    ON `orders_zone` = `zone`.`_id` " +
                                "LEFT JOIN `tables`    ON `orders_table` = `tables`.`_id` " +
                                "LEFT JOIN `pricelist`    ON `orders_pricelist` = `pricelist`.`_id` " +
                                "WHERE `orders`.`_id` = " + orderId);

                        if (orderCursor.moveToFirst()) {
                            // Once a saved order is found, lines left under order id 0 are removed
                            // so they don't mix into the next unsaved order.
                            db.rawQuery("DELETE FROM orders_products WHERE orders_products_order = 0");

                            setId(orderCursor.getInt(orderCursor.getColumnIndex("_id")));
                            setRemoteId(orderCursor.getInt(orderCursor.getColumnIndex("orders_remote_id")));
                            setShiftId(orderCursor.getInt(orderCursor.getColumnIndex("orders_shift_id")));
                            setUserId(orderCursor.getInt(orderCursor.getColumnIndex("orders_user")));
                            setUserName(orderCursor.getString(orderCursor.getColumnIndex("user_name")));
                            setZoneId(orderCursor.getInt(orderCursor.getColumnIndex("orders_zone")));
                            setTableId(orderCursor.getInt(orderCursor.getColumnIndex("orders_table")));
                            setPriceListId(orderCursor.getInt(orderCursor.getColumnIndex("orders_pricelist")));
                            setPrinted(orderCursor.getInt(orderCursor.getColumnIndex("orders_printed")) == 1);
                            setStatusId(orderCursor.getInt(orderCursor.getColumnIndex("orders_status")));
                            setPaymentMethod(orderCursor.getInt(orderCursor.getColumnIndex("orders_payment_method")));
                            setOrderDate(orderCursor.getString(orderCursor.getColumnIndex("orders_date_added")));
                            setOrderDateEdit(orderCursor.getString(orderCursor.getColumnIndex("orders_date_edit")));
                            setTotal(orderCursor.getDouble(orderCursor.getColumnIndex("orders_total")));
                            setZoneName(orderCursor.getString(orderCursor.getColumnIndex("zone_name")));
                            setTableName(orderCursor.getString(orderCursor.getColumnIndex("table_name")));
                            setTicket(orderCursor.getString(orderCursor.getColumnIndex("orders_ticket")));
                            setSeats(orderCursor.getLong(orderCursor.getColumnIndex("orders_seats")));
                            setSendStatus(orderCursor.getInt(orderCursor.getColumnIndex("orders_send")));
                            setClient(orderCursor.getInt(orderCursor.getColumnIndex("orders_client_id")),
                                    orderCursor.getString(orderCursor.getColumnIndex("orders_client")),
                                    orderCursor.getString(orderCursor.getColumnIndex("orders_client_dni")),
                                    orderCursor.getString(orderCursor.getColumnIndex("orders_client_json")));
                            setNuloId(orderCursor.getString(orderCursor.getColumnIndex("orders_nulo_id")));
                            setNuloReason(orderCursor.getString(orderCursor.getColumnIndex("orders_nulo_reason")));
                            setNuloNewTicket(orderCursor.getString(orderCursor.getColumnIndex("orders_nulo_new_ticket")));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("dLog-GCDB", e.getMessage());
                }
            } finally {
                // mCursor is closed inside the try. Only the header cursor needs closing on every
                // path.
                if (orderCursor != null)
                    orderCursor.close();
            }
        }
    }

}
