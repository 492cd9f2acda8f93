package ua.com.telvolio.steeltpv;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import org.json.JSONException;
import org.json.JSONObject;

public class DB {
    Context con;

    MyDBHandler db;

    //region public class OrderInfo
    public class OrderInfo {
        private MyDBHandler db;
        private List<OrderProduct> orderProducts;

        private int orderId;
        private int remoteId;
        private int shiftId;
        private int userId;
        private String userName;
        private int zoneId;
        private int tableId;
        private int pricelistId;
        private int orderStatusId;
        private int orderPaymentMethod;
        private int clientId;
        private String clientName;
        private String clientDni;
        private ObjClient client;
        private int productCount;
        private boolean hasKitchen;
        private Double orderTotal;
        private String orderDate;
        private String orderDateEdit;
        private Boolean hasProducts;
        private int sendStatus;
        private Boolean printStatus;
        private long seats;
        private String zoneName;
        private String tableName;
        private String ticket;
        private String nuloId;
        private String nuloReason;
        private String nuloNewTicket;

        /**
         * Builds the printed ticket code as F.LL.TT followed by six date digits and five ticket
         * digits. Every part is left-padded with zeros and then cut to its width, so longer values
         * keep only their rightmost digits. For example, firm 3, locale 7, terminal "5" and ticket
         * "42" give "3.07.05" + yyMMdd + "00042".
         */
        public String makeTicket() {
            String res = "";
            String part;

            Setting setting = new Setting(con);

            String term = setting.getValue(con.getString(R.string.setting_terminal_id), "");

            DayShift ds = getShift((long) shiftId);

            part = "0" + ds.getFirm();
            // Only one digit is kept for the firm. Firm 12 becomes "012" and then "2".
            res = part.substring(part.length() - 1, part.length());
            res = res + ".";
            part = "00" + ds.getLocale();
            res = res + part.substring(part.length() - 2, part.length());
            res = res + ".";
            part = "000" + term;
            // The terminal is padded with three zeros but only two characters are kept. An unset
            // terminal setting gives "00", and terminal "123" gives "23".
            res = res + part.substring(part.length() - 2, part.length());

            SimpleDateFormat curFormater = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
            SimpleDateFormat oldDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date od;
            // If orderDate cannot be parsed (including when it is null), the date part stays
            // "000000".
            String od_s = "000000";
            try {
                od = oldDateFormat.parse(orderDate);
                od_s = "000000" + curFormater.format(od);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The format produces yyyyMMdd, and the last six characters turn it into yyMMdd.
            res = res + od_s.substring(od_s.length() - 6, od_s.length());

            part = "00000" + ticket;
            res = res + part.substring(part.length() - 5, part.length());

            return res;
        }

        public void setId(Integer id) {
            this.orderId = id;
        }

        public void setRemoteId(Integer id) {
            this.remoteId = id;
        }

        public void setShiftId(Integer id) {
            this.shiftId = id;
        }

        public void setUserId(Integer id) {
            this.userId = id;
        }

        public void setUserName(String v) {
            this.userName = v;
        }

        public void setZoneId(Integer id) {
            this.zoneId = id;
        }

        public void setTableId(Integer id) {
            this.tableId = id;
        }

        public void setPriceListId(Integer id) {
            this.pricelistId = id;
        }

        public void setStatusId(Integer id) {
            this.orderStatusId = id;
        }

        public void setSendStatus(Integer st) {
            this.sendStatus = st;
        }

        public void setNuloId(String st) {
            this.nuloId = st;
        }

        public void setNuloReason(String st) {
            this.nuloReason = st;
        }

        public void setNuloNewTicket(String st) {
            this.nuloNewTicket = st;
        }

        public void setPaymentMethod(Integer id) {
            this.orderPaymentMethod = id;
        }

        /**
         * Null name and dni are stored as "", and getters return them without null checks.
         */
        public void setClient(int id, String name, String dni, String json) {
            this.clientId = id;
            this.clientName = name == null ? "" : name;
            this.clientDni = dni == null ? "" : dni;
            // Both a null JSON string and malformed JSON leave the order with no client object.
            if (json == null) {
                this.client = null;
                return;
            }
            try {
                JSONObject j = new JSONObject(json);
                this.client = new ObjClient(j);
            } catch (JSONException e) {
                this.client = null;
                e.printStackTrace();
            }
        }

        public void setProductCount(Integer id) {
            this.productCount = id;
        }

        public void setTotal(Double val) {
            this.orderTotal = val;
        }

        public void setPrinted(boolean val) {
            this.printStatus = val;
        }

        public void setOrderDate(String val) {
            this.orderDate = val;
        }

        public void setOrderDateEdit(String val) {
            this.orderDateEdit = val;
        }

        public void setHasProducts(Boolean val) {
            this.hasProducts = val;
        }

        public void setZoneName(String val) {
            this.zoneName = val;
        }

        public void setTableName(String val) {
            this.tableName = val;
        }

        public void setTicket(String val) {
            this.ticket = val;
        }

        public void setSeats(long val) {
            this.seats = val;
        }

        /**
         * Any nonzero kitchen quantity, including a negative one, sets hasKitchen. Only a positive
         * quantity sets hasProducts and counts toward productCount. Neither flag is cleared here.
         */
        public void addProduct(OrderProduct op) {
            if (op.getKitchenQuantity() != 0) hasKitchen = true;
            if (op.getQuantity() > 0) {
                hasProducts = true;
                productCount += 1;
            }
            orderProducts.add(op);
        }

        public Integer getId() {
            return orderId;
        }

        public Integer getRemoteId() {
            return remoteId;
        }

        public Integer getShiftId() {
            return shiftId;
        }

        public Integer getUserId() {
            return userId;
        }

        public Integer getZoneId() {
            return zoneId;
        }

        public Integer getTableId() {
            return tableId;
        }

        public Integer getPriceListId() {
            return pricelistId;
        }

        public Integer getStatusId() {
            return orderStatusId;
        }

        public Integer getPaymentMethod() {
            return orderPaymentMethod;
        }

        public Integer getProductCount() {
            return productCount;
        }

        public Double getTotal() {
            return orderTotal;
        }

        /**
         * Zero or negative seat counts are reported as 1. The long is converted to int through its
         * text, so a value beyond int range throws NumberFormatException.
         */
        public int getSeats() {
            return Integer.valueOf(seats <= 0 ? "1" : "" + seats);
        }

        public String getOrderDate() {
            return orderDate;
        }

        /**
         * Returns null when orderDate does not match "yyyy-MM-dd HH:mm:ss".
         */
        public Date getOrderDateDate() {
            SimpleDateFormat oldDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date od = null;
            try {
                od = oldDateFormat.parse(orderDate);
            } catch (Exception e) {
                Log.d("dLog-GCDB", e.getMessage());
            }
            return od;
        }

        public String getUserName() {
            return userName;
        }

        public int getClientId() {
            return this.clientId;
        }

        public String getClientName() {
            return this.clientName;
        }

        /**
         * The key is lowercased before lookup. The method returns "" when there is no client
         * object or the key is absent.
         */
        public String getClientValueIfExists(String k) {
            if (client == null) return "";

            k = k.toLowerCase();

            return client.keyExists(k) ? client.getKey(k) : "";
        }

        public String getClientDni() {
            return this.clientDni;
        }

        /**
         * A client counts only with a positive id and with both name and dni non-empty.
         */
        public boolean hasClient() {
            return clientId > 0 && this.clientDni != null && this.clientDni.length() != 0 && this.clientName != null && this.clientName.length() != 0;
        }

        /**
         * When dt is true, the date uses the context's locale date format and the time is added as
         * 24-hour HH:mm:ss. If parsing fails, the raw stored string is returned.
         */
        public String getOrderDate(Boolean dt, Context c) {
            if (dt) {
                SimpleDateFormat oldDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date od;
                try {
                    od = oldDateFormat.parse(orderDate);
                } catch (Exception e) {
                    Log.d("dLog-GCDB", e.getMessage());

                    return getOrderDate();
                }
                String df = android.text.format.DateFormat.getDateFormat(c).format(od);

                return df + " " + new SimpleDateFormat("HH:mm:ss").format(od);

            } else {
                return getOrderDate();
            }
        }

        /**
         * If the stored date cannot be parsed, the raw string is returned instead of the given
         * format.
         */
        public String getOrderDate(SimpleDateFormat dt) {
            SimpleDateFormat oldDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date od;
            try {
                od = oldDateFormat.parse(orderDate);
            } catch (Exception e) {
                Log.d("dLog-GCDB", e.getMessage());

                return getOrderDate();
            }
            return dt.format(od);
        }

        public String getOrderDateEdit() {
            return orderDateEdit;
        }

        public String getOrderDateEdit(Boolean dt, Context c) {
            if (dt) {
                SimpleDateFormat oldDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date od;
                try {
                    od = oldDateFormat.parse(orderDateEdit);
                } catch (Exception e) {
                    Log.d("dLog-GCDB", e.getMessage());

                    return getOrderDateEdit();
                }
                String df = android.text.format.DateFormat.getDateFormat(c).format(od);

                return df + " " + new SimpleDateFormat("HH:mm:ss").format(od);

            } else {
                return getOrderDateEdit();
            }
        }

        public String getZoneName() {
            return zoneName == null ? "" : zoneName;
        }

        public String getTableName() {
            return tableName == null ? "" : tableName;
        }

        public String getTicket() {
            return ticket;
        }

        public String getNuloId() {
            return nuloId;
        }

        public String getNuloReason() {
            return nuloReason;
        }

        public String getNuloNewTicket() {
            return nuloNewTicket;
        }

        /**
         * Reads the orders_products rows instead of the hasProducts field. Only rows with a
         * quantity above zero count. It returns false when no cursor is returned.
         */
        public Boolean getHasProducts() {
            boolean res = false;

            Cursor c = db.rawQuery("SELECT * FROM `orders_products` WHERE `orders_products_order` = " + this.orderId + " AND `orders_products_quantity` > 0");
            if (c != null) {
                res = c.getCount() > 0;
                c.close();
            }

            return res;
        }

        public boolean isSaved() {
            return this.orderId > 0;
        }

        /**
         * For a saved order, the status is read from the orders row, so a change written elsewhere
         * is seen. The in-memory orderStatusId is used only when the order is unsaved or its row
         * is not found. isClosed and isDelete follow the same rule for statuses 2 and -1.
         */
        public Boolean isOpened() {
            if (this.orderId > 0) {
                Cursor c = db.rawQuery("SELECT orders_status FROM orders WHERE _id = ?", new String[]{"" + this.orderId});
                if (c != null && c.moveToFirst()) {
                    return c.getInt(0) == 1;
                }
            }
            return this.orderStatusId == 1;
        }

        public Boolean isClosed() {
            if (this.orderId > 0) {
                Cursor c = db.rawQuery("SELECT orders_status FROM orders WHERE _id = ?", new String[]{"" + this.orderId});
                if (c != null && c.moveToFirst()) {
                    return c.getInt(0) == 2;
                }
            }
            return this.orderStatusId == 2;
        }

        public Boolean isDelete() {
            if (this.orderId > 0) {
                Cursor c = db.rawQuery("SELECT orders_status FROM orders WHERE _id = ?", new String[]{"" + this.orderId});
                if (c != null && c.moveToFirst()) {
                    return c.getInt(0) == -1;
                }
            }
            return this.orderStatusId == -1;
        }

        /**
         * Only send status 1 counts as sent.
         */
        public Boolean isSended() {
            return this.sendStatus == 1;
        }

        public Boolean isPrinted() {
            return this.printStatus;
        }

        public boolean hasKitchen() {
            return this.hasKitchen;
        }

        public List<OrderProduct> getOrderProducts() {
            return orderProducts;
        }

        /**
         * The in-memory client fields always change. The orders row is written only when the order
         * is saved. A failure is logged and rolls back the write, but the in-memory fields keep
         * the new values.
         */
        public void updateClient(int clId, String clName, String clDni, ObjClient client) {
            this.clientId = clId;
            this.clientName = clName;
            this.clientDni = clDni;
            this.client = client;

            if (orderId > 0) {
                // Every row update in this class also sets orders_send to 0 and clears
                // orders_sync_uuid, marking the order as not yet sent.
                String q = "UPDATE `orders` SET orders_client_id = " + clId + ", orders_client = ?, orders_client_dni = ?, orders_client_json = ?, orders_date_edit = '" + getDateTime() + "', orders_send = 0, orders_sync_uuid = '' WHERE _id = " + orderId;

                db.beginTransaction();
                try {
                    // With no client object, an empty string is stored as the client JSON.
                    String clJSON = client == null ? "" : client.asJSON();
                    // Name and dni are concatenated with "", so a null value is written as the
                    // text "null".
                    db.execSQL(q, new String[]{"" + clName, "" + clDni, clJSON});
                    Log.d("dLog-GCDB", q);

                    refreshOrderProductPrices(orderId, zoneId, pricelistId);

                    db.setTransactionSuccessful();

                } catch (Exception e) {
                    Log.d("dLog-GCDB", e.getMessage());
                } finally {
                    db.endTransaction();
                }

            }
        }

        /**
         * Works only for opened orders. It returns true only when the zone actually changed, and
         * an equal value writes nothing. A value outside int range fails parseInt, so the method
         * returns false and zoneId is unchanged.
         */
        public boolean updateZone(long val) {
            if (!isOpened()) return false;

            boolean res = false;

            if (zoneId != val) {
                try {
                    zoneId = Integer.parseInt("" + val);
                    res = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (res) {
                String q = "UPDATE `orders` SET orders_zone = " + zoneId + ", orders_date_edit = '" + getDateTime() + "', orders_send = 0, orders_sync_uuid = '' WHERE _id = " + orderId;

                db.beginTransaction();
                try {
                    db.execSQL(q);
                    Log.d("dLog-GCDB", q);
                    // Product prices are refreshed inside the same transaction as the zone change,
                    // so both commit or roll back together.
                    refreshOrderProductPrices(orderId, zoneId, pricelistId);

                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    Log.d("dLog-GCDB", e.getMessage());
                } finally {
                    db.endTransaction();
                }
            }

            return res;
        }

        /**
         * Follows the same rules as updateZone, but there is no catch here. After the rollback in
         * finally, an SQL exception reaches the caller.
         */
        public boolean updatePriceList(long val) {
            if (!isOpened()) return false;

            boolean res = false;

            if (pricelistId != val) {
                try {
                    pricelistId = Integer.parseInt("" + val);
                    res = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (res) {
                String q = "UPDATE `orders` SET orders_pricelist = " + pricelistId + ", orders_date_edit = '" + getDateTime() + "', orders_send = 0, orders_sync_uuid = '' WHERE _id = " + orderId;

                db.beginTransaction();
                try {
                    Log.d("dLog-GCDB", q);
                    db.execSQL(q);
                    refreshOrderProductPrices(orderId, zoneId, pricelistId);

                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }

            }

            return res;
        }

        /**
         * Unlike zone and price list changes, a table change does not refresh prices. SQL
         * exceptions reach the caller after rollback.
         */
        public boolean updateTable(long val) {
            if (!isOpened()) return false;

            boolean res = false;

            if (tableId != val) {
                try {
                    tableId = Integer.parseInt("" + val);
                    res = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (res) {
                String q = "UPDATE `orders` SET orders_table = " + tableId + ", orders_date_edit = '" + getDateTime() + "', orders_send = 0, orders_sync_uuid = '' WHERE _id = " + orderId;

                db.beginTransaction();
                try {
                    Log.d("dLog-GCDB", q);
                    db.execSQL(q);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }

            }

            return res;
        }

        /**
         * Payment method follows the same pattern as updateTable. There is no price refresh, and
         * SQL exceptions propagate.
         */
        public boolean updatePaymentMethod(long val) {
            if (!isOpened()) return false;

            boolean res = false;

            if (orderPaymentMethod != val) {
                try {
                    orderPaymentMethod = Integer.parseInt("" + val);
                    res = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (res) {
                String q = "UPDATE `orders` SET orders_payment_method = " + orderPaymentMethod + ", orders_date_edit = '" + getDateTime() + "', orders_send = 0, orders_sync_uuid = '' WHERE _id = " + orderId;

                db.beginTransaction();
                try {
                    Log.d("dLog-GCDB", q);
                    db.execSQL(q);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }

            }

            return res;
        }

        /**
         * User follows the same pattern as updateTable. There is no price refresh, and SQL
         * exceptions propagate.
         */
        public boolean updateUser(long val) {
            if (!isOpened()) return false;

            boolean res = false;

            if (userId != val) {
                try {
                    userId = Integer.parseInt("" + val);
                    res = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (res) {
                String q = "UPDATE `orders` SET orders_user = " + userId + ", orders_date_edit = '" + getDateTime() + "', orders_send = 0, orders_sync_uuid = '' WHERE _id = " + orderId;

                db.beginTransaction();
                try {
                    Log.d("dLog-GCDB", q);
                    db.execSQL(q);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }

            }

            return res;
        }

        /**
         * An int always fits the long seats field, so no parse step is needed here.
         */
        public boolean updateSeat(int val) {
            if (!isOpened()) return false;

            boolean res = false;

            if (seats != val) {
                seats = val;
                res = true;
            }

            if (res) {
                String q = "UPDATE `orders` SET orders_seats = " + seats + ", orders_date_edit = '" + getDateTime() + "', orders_send = 0, orders_sync_uuid = '' WHERE _id = " + orderId;

                db.beginTransaction();
                try {
                    Log.d("dLog-GCDB", q);
                    db.execSQL(q);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }

            }

            return res;
        }

        /**
         * Recomputes orders_total from the product rows rather than from orderTotal. It runs only
         * for saved orders. It marks the row unsent and clears orders_sync_uuid. Failures are
         * logged and not rethrown.
         */
        private void updateOrderTotal() {
            if (orderId > 0) {
                try {
                    Double t = Double.parseDouble(getOrderProductTotal());

                    ContentValues cv = new ContentValues();
                    cv.put("orders_date_edit", getDateTime());
                    cv.put("orders_total", t);
                    cv.put("orders_send", 0);
                    cv.put("orders_sync_uuid", "");
                    db.update("orders", cv, "`_id` = ?", new String[]{orderId + ""});

                    Log.d("dLog-GCDB", "OrderInfo Update Order Total " + orderId);
                } catch (Exception e) {
                    Log.d("dLog-GCDB", "OrderInfo Update Order Total Exception");
                    Log.d("dLog-GCDB", e.getMessage());
                }
            }
        }

        /**
         * Sums the stored line totals for this order and returns the sum as a two-decimal string.
         * The total stays 0 when the query throws or returns no row.
         */
        private String getOrderProductTotal() {
            String res = "";

            Double total = 0d;
            Cursor c = null;
            try {
                c = db.rawQuery("SELECT SUM(`orders_products_total`) FROM `orders_products` WHERE `orders_products_order` = " + orderId);
                if (c != null && c.moveToFirst()) {
                    total = c.getDouble(0);
                }
            } catch (Exception e) {
                Log.d("dLog-GCDB", e.getMessage());
            } finally {
                if (c != null) c.close();
            }

            // String.format uses the default locale, which may write a decimal comma. The comma is
            // turned into a dot so Double.parseDouble in updateOrderTotal accepts it. For example,
            // 12.5 may format as "12,50" and ends as "12.50".
            res = String.format("%.2f", total);
            res = res.replace(",", ".");

            return res;
        }

        public String getClientJSON() {
            if (client == null) return "";

            return client.asJSON();
        }

        public ObjClient getClient() {
            return client;
        }

        public boolean isNew() {
            return getId() == 0;
        }

        private void refreshOrderProductPrices(int orderId, long zoneId, long priceListId) {

        }
    }
    //endregion public class OrderInfo

}
