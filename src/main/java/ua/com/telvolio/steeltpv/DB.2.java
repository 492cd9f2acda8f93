package ua.com.telvolio.steeltpv;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DB {
    MyDBHandler db;
    Context con;

    /**
     * Sums count × face value for each column over the shift_money rows with shift id 0. For
     * example, 3 × 20 + 2 × 5 gives 70. With no rows, each SUM is NULL. On a query failure the
     * method returns null.
     */
    public Cursor getShiftMoneyTotals() {
        Cursor result = null;
        try {
            String q = "SELECT SUM(`shift_money_count` * `money_value`) AS `shift_money_count`, SUM(`shift_money_count_bank` * `money_value`) AS `shift_money_count_bank`, SUM(`shift_money_count_cashbox` * `money_value`) AS `shift_money_count_cashbox` FROM `shift_money` " +
                    "LEFT JOIN `money`" +
                    "    ON `shift_money_money` = `money`.`_id` " +
                    "WHERE `shift_money`.`shift_money_shift` = 0";
            Log.d("dLog-GCDB", q);
            result = db.rawQuery(q);
        } catch (Exception e) {
            Log.d("dLog-GCDB", e.getMessage());
        }
        return result;
    }

    public Cursor getShiftMoneyTotals(Long idShift) {
        Cursor result = null;
        try {
            String q = "SELECT SUM(`shift_money_count` * `money_value`) AS `shift_money_count`, SUM(`shift_money_count_bank` * `money_value`) AS `shift_money_count_bank`, SUM(`shift_money_count_cashbox` * `money_value`) AS `shift_money_count_cashbox` FROM `shift_money` " +
                    "LEFT JOIN `money`" +
                    "    ON `shift_money_money` = `money`.`_id` " +
                    "WHERE `shift_money`.`shift_money_shift` = " + idShift;
            Log.d("dLog-GCDB", q);
            result = db.rawQuery(q);
        } catch (Exception e) {
            Log.d("dLog-GCDB", e.getMessage());
        }
        return result;
    }

    public Cursor getShiftMoney(Long _shift_money_id){
        Cursor result = null;
        try {
            result = db.rawQuery("SELECT `shift_money`.*, `money`.`money_name`, `money`.`money_value`, `money`.`money_ctrl` FROM `shift_money`" +
                    " LEFT JOIN `money`" +
                    "    ON `shift_money_money` = `money`.`_id`" +
                    " WHERE `shift_money`.`_id` = " + _shift_money_id);
        } catch (Exception e) {
            Log.d("dLog-GCDB", e.getMessage());
        }
        return result;
    }

    /**
     * Lists shifts whose shift_send is 0.
     */
    public List<DayShift> getNotSendedDayShifts() {
        List<DayShift> shifts = new ArrayList<>();
        @SuppressLint("Recycle") Cursor c = db.rawQuery(
                "SELECT * FROM `shift` " +
                        "WHERE `shift_send` = 0");
        c.moveToFirst();
        for (int i = 0; i < c.getCount(); i++) {
            shifts.add(new DayShift(c.getLong(c.getColumnIndex("_id"))));
            c.moveToNext();
        }
        c.close();
        return shifts;
    }

    /**
     * Returns 0 when there are no users or the query fails.
     */
    public long getFirstUser() {
        long id = 0;
        @SuppressLint("Recycle") Cursor c = getUsers();
        if (c == null) return id;
        if (c.moveToFirst()) {
            id = c.getLong(c.getColumnIndex("_id"));
        }
        c.close();
        return id;
    }
    /**
     * Returns false when the query fails.
     */
    public boolean checkUserExists(long id) {
        boolean result = false;
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT * FROM `user` " +
                    "WHERE `_id` = " + id);
        } catch (Exception e) {
            Log.d("dLog-GCDB", e.getMessage());
        }
        if (c != null) {
            result = (c.getCount() > 0);
            c.close();
        }
        return result;
    }

    /**
     * Returns 0 when no zone matches.
     */
    public long getFirstZone() {
        long id = 0;
        Cursor c = getZones(true, new Setting(con).getValue(con.getString(R.string.setting_comandero), false));
        if (c == null) return id;
        if (c.moveToFirst()) {
            id = c.getLong(c.getColumnIndex("_id"));
        }
        c.close();
        return id;
    }

    /**
     * Returns 0 when the zone has no tables.
     */
    public long getFirstTable(long idzona) {
        long id = 0;
        Cursor c = getTables(idzona, 0);
        if (c == null) return id;
        if (c.moveToFirst()) {
            id = c.getLong(c.getColumnIndex("_id"));
        }
        c.close();
        return id;
    }

    /**
     * Favorite categories use negative ids. The one closest to zero is returned, so -1 wins over
     * -5, and 0 is returned when there are none.
     */
    public int getFirstFavoriteCategoryId() {
        long id = 0;
        Cursor c = db.rawQuery("SELECT * FROM category WHERE _id < 0 ORDER BY _id DESC LIMIT 1");
        if (c == null) return (int)id;
        if (c.moveToFirst()) {
            id = c.getLong(c.getColumnIndex("_id"));
        }
        c.close();
        return (int)id;
    }

    public interface OnMakeNewTicketIdListener {
        public void onMakeNewTicketId(long orderId, long ticketId);

        public void onError(String err);
    }

    /**
     * An order that already has a numeric ticket above 0 keeps it. Otherwise the next number comes
     * from the open shift for this terminal and is written to the order. A ticket that does not
     * parse is treated as having no ticket.
     */
    public void makeNewTicketId(long orderId, long user_id, final OnMakeNewTicketIdListener listener) {
        OrderInfo orderInfo = getOrder((int) orderId);
        long newTicketId = 0;
        try {
            newTicketId = Integer.parseInt(orderInfo.getTicket());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (newTicketId > 0) {
            try {
                // Exceptions from the listener are swallowed on this path only.
                listener.onMakeNewTicketId(orderId, newTicketId);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        String terminalId = new Setting(con).getValue(con.getString(R.string.setting_terminal_id), "");
        Log.d("dLog-GCDB", "get local new ticket id");
        DayShift dayShift = getShift((long) getOpenedShift(terminalId));
        newTicketId = dayShift.getInc();
        db.execSQL("UPDATE `orders` " +
                "SET `orders_ticket` = " + newTicketId +
                " WHERE `_id` = " + orderId);
        listener.onMakeNewTicketId(orderId, newTicketId);
    }

    public void resendOrders() {
        // Marks every order as unsent so all of them are sent again.
        db.execSQL("UPDATE orders SET orders_send = 0");
    }

    /**
     * Matches an incoming order to a local row by remote id first, then by ticket plus shift, then
     * by local id plus shift. Only ticket and local id values above 0 are tried. Everything,
     * including the product replacement, runs in one transaction.
     */
    public void addOrder(JSONObject jOrder) {
        db.beginTransaction();
        long shiftId = jOrder.optLong("idcabe");
        long ticketId = jOrder.optLong("ticket");
        long remoteId = jOrder.optLong("idx");
        long localId = jOrder.optLong("gcimporte");
        //find by remote id
        long remote = 0;
        Cursor c = db.rawQuery("SELECT _id FROM `orders` WHERE orders_remote_id = ?", new String[]{"" + remoteId});
        if (c != null) {
            if (c.moveToFirst()) {
                remote = c.getLong(0);
            }
            c.close();
        }
        //find by ticket id
        if (remote == 0 && ticketId > 0) {
            c = db.rawQuery("SELECT _id FROM `orders` WHERE orders_ticket = ? AND orders_shift_id = ?", new String[]{"" + ticketId, "" + shiftId});
            if (c != null) {
                if (c.moveToFirst()) {
                    remote = c.getLong(0);
                }
                c.close();
            }
        }
        //find by local id
        if (remote == 0 && localId > 0) {
            c = db.rawQuery("SELECT _id FROM `orders` WHERE _id = ? AND orders_shift_id = ?", new String[]{"" + localId, "" + shiftId});
            if (c != null) {
                if (c.moveToFirst()) {
                    remote = c.getLong(0);
                }
                c.close();
            }
        }
        if (remote == 0) {
            //add new
            ContentValues values = new ContentValues();
            values.put("orders_date_added", jOrder.optString("cabehora",getDateTime()));
            values.put("orders_remote_id", remoteId);
            // A row created here is marked as already sent, so an order that came from the server
            // is not pushed back to it.
            values.put("orders_send", 1); // no update to central
            remote = db.insert("orders", null, values);
        }
        //set new values
        ContentValues values = new ContentValues();
        values.put("orders_date_added", jOrder.optString("cabehora",getDateTime()));
        values.put("orders_ticket", ticketId);
        values.put("orders_shift_id", shiftId);
        values.put("orders_date_edit", jOrder.optString("cabehorafinal",getDateTime()));
        // Any "abierto" above 0 maps to status 1, and anything else maps to status 2.
        values.put("orders_status", (jOrder.optInt("abierto") > 0) ? 1 : 2);
        values.put("orders_remote_id", remoteId);
        values.put("orders_user", jOrder.optLong("idvendedor"));
        values.put("orders_zone", jOrder.optLong("idzona"));
        values.put("orders_table", jOrder.optLong("idmesa"));
        values.put("orders_pricelist", jOrder.optLong("idtarifa"));
        values.put("orders_payment_method", jOrder.optLong("idpago"));
        values.put("orders_printed", jOrder.optLong("impreso"));
        values.put("orders_total", jOrder.optDouble("cabetotal"));
        values.put("orders_seats", jOrder.optLong("comensales"));
        values.put("orders_client_id", jOrder.optLong("idcliente"));
        values.put("orders_nulo_id", jOrder.optLong("idmotivonulo"));
        values.put("orders_nulo_new_ticket", jOrder.optLong("pasaticket"));
        values.put("orders_nulo_reason", jOrder.optString("aclara"));
        values.put("orders_client", jOrder.optString("cltenombre"));
        values.put("orders_client_dni", jOrder.optString("dnicif"));
        values.put("orders_client_json", jOrder.optString("clientjson"));
        db.update("orders", values, "`_id` = ?", new String[]{"" + remote});
        //sync products
        updateOrderProducts(remote, jOrder.optJSONArray("products"), null);
        db.setTransactionSuccessful();
        db.endTransaction();
        Log.d("dLog-GCDB", "Add/Edit Order " + remoteId);
    }

    /**
     * Runs in two passes. The first call (mips null) deletes the order's existing lines and
     * inserts only top-level products (depende 0), recording each "indice" against the new local
     * _id. It then calls itself with that map, and the second pass inserts only the dependent
     * products. The recursion stops because the second call gets a non-null map.
     */
    private void updateOrderProducts(long remoteId, JSONArray jProducts, HashMap<Long,Long> mips) {
        if (mips == null) db.delete("orders_products", "orders_products_order = ?", new String[]{"" + remoteId});
        if (jProducts == null) return;
        ContentValues values = new ContentValues();
        HashMap<Long,Long> newMips = new HashMap<>();
        for (int pi = 0; pi < jProducts.length(); pi++) {
            JSONObject jProduct = jProducts.optJSONObject(pi);
            if (jProduct == null) {
                continue;
            }
            long depend = jProduct.optLong("depende", 0);
            // A dependent line is skipped in the first pass, and a top-level line is skipped in
            // the second.
            if (depend > 0 && mips == null) continue;
            if (depend == 0 && mips != null) continue;
            // The remote parent index is translated to the parent's local _id, for example depende
            // 7 becomes 153 if indice 7 was inserted as 153. If the parent was not in the first
            // pass, the link is stored as 0.
            if (depend > 0 && mips != null && mips.containsKey(depend)) {
                depend = mips.get(depend);
            } else {
                depend = 0;
            }
            values.clear();
            long jProductIdx = jProduct.optLong("indice");
            values.put("orders_products_order", remoteId);
            values.put("orders_products_remote_id", jProductIdx);
            values.put("orders_products_product", jProduct.optLong("idprod"));
            values.put("orders_products_quantity", jProduct.optDouble("detauds"));
            values.put("orders_products_kitchen_quantity", jProduct.optDouble("detauds"));
            values.put("orders_products_quantity_cobro", 0.0);
            values.put("orders_products_menu_order", jProduct.optLong("grupo"));
            values.put("orders_products_price", jProduct.optDouble("detaprecio"));
            values.put("orders_products_price_main", jProduct.optDouble("detaprecio"));
            values.put("orders_products_total", jProduct.optDouble("detatotal"));
            values.put("orders_products_tax", jProduct.optDouble("iva"));
            values.put("orders_products_datetime", jProduct.optString("entrehora", getDateTime()));
            values.put("orders_products_save", 1);
            values.put("orders_products_comment", jProduct.optString("fchasiento"));
            values.put("orders_products_options", jProduct.optString("talla"));
            values.put("orders_products_kitchen", jProduct.optString("prodcocina"));
            values.put("orders_products_size_id", jProduct.optString("idsize"));
            values.put("orders_products_depend_id", depend);
            long newId = db.insert("orders_products", null, values);
            newMips.put(jProductIdx, newId);
        }
        // second pass inserts the dependent products, linked to the local ids of the first pass
        if (mips == null) updateOrderProducts(remoteId, jProducts, newMips);
    }

    /**
     * Only flags every order. Rows stay in place until removeOrders(false) purges them, or
     * removeOrders(true) clears the flag.
     */
    public void removeOrders() {
        db.beginTransaction();
        db.execSQL("UPDATE `orders` SET `tmpdel` = 1");
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public void removeOrders(Boolean restore) {
        db.beginTransaction();
        if (restore) {
            db.execSQL("UPDATE `orders` SET `tmpdel` = 0");
        } else {
            // The lines are deleted first because the subquery needs the flagged order rows to
            // still exist.
            db.execSQL("DELETE FROM `orders_products` WHERE orders_products_order IN (SELECT _id FROM `orders` WHERE `tmpdel` = 1)");
            db.execSQL("DELETE FROM `orders` WHERE `tmpdel` = 1");
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Runs in two phases. First, every line that depends on another line of this order takes that
     * parent's quantity and has its prices and total set to 0. Second, a line with a negative _id
     * is copied into a new row with a real id, its dependents with a negative depend id are
     * relinked to that row, and the negative rows are removed.
     */
    public void saveOrderMultiplo(long orderId) {
        Cursor cP1;
        Cursor cP2;
        cP1 = db.rawQuery(""
                + " SELECT `orders_products_depend_id`"
                + " FROM `orders_products`"
                + " WHERE `orders_products_order` = '" + orderId + "' AND `orders_products_depend_id` > 0"
                + " GROUP BY `orders_products_depend_id`");
        if (cP1 != null) {
            while (cP1.moveToNext()) {
                long idDepend = cP1.getLong(0);
                cP2 = db.rawQuery("SELECT * FROM `orders_products` WHERE `orders_products_order` = '" + orderId + "' AND `_id` = '" + idDepend + "'");
                if (cP2 == null) continue;
                if (cP2.moveToFirst()) {
                    // The quantity is read as an int, so a parent quantity of 2.5 is written to
                    // its dependents as 2.
                    int quantity = cP2.getInt(cP2.getColumnIndex("orders_products_quantity"));
                    db.execSQL("UPDATE `orders_products` " +
                            "SET `orders_products_price` = 0, `orders_products_price_main` = 0, `orders_products_total` = 0, `orders_products_quantity` = '" + quantity + "'" +
                            " WHERE `orders_products_order` = '" + orderId + "'" +
                            " AND `orders_products_depend_id` = '" + idDepend + "'");
                }
                cP2.close();
            }
            cP1.close();
        }
        cP1 = db.rawQuery("SELECT * FROM `orders_products` WHERE `orders_products_order` = '" + orderId + "' AND `_id` < 0");
        if (cP1 == null) return;
        // Only the first negative-id row returned is promoted.
        if (!cP1.moveToFirst()) {
            cP1.close();
            return;
        }
        try {
            db.beginTransaction();
            ContentValues values = new ContentValues();
            for (int i = 0; i < cP1.getColumnCount(); i++) {
                String field = cP1.getColumnName(i);
                // Only "orders_products_" columns are copied, so _id is left out and the insert
                // gets a new id.
                if (field.toLowerCase().startsWith("orders_products_")) {
                    values.put(field, cP1.getString(i));
                }
            }
            long idDepend = db.insertWithOnConflict("orders_products", null, values);
            if (idDepend > 0) {
                int quantity = cP1.getInt(cP1.getColumnIndex("orders_products_quantity"));
                db.execSQL("UPDATE `orders_products`" +
                        " SET `orders_products_depend_id` = '" + idDepend + "',`orders_products_price` = 0, `orders_products_price_main` = 0, `orders_products_total` = 0, `orders_products_quantity` = '" + quantity + "'" +
                        " WHERE `orders_products_order` = '" + orderId + "'" +
                        " AND `orders_products_depend_id` < 0");
                db.execSQL("DELETE FROM `orders_products`" +
                        " WHERE `orders_products_order` = '" + orderId + "'" +
                        " AND `_id` < 0");
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        cP1.close();
    }

    /**
     * An order_id of 0 means a new order. Its lines are kept under order 0 until the order row
     * exists, and then they are moved to the new id. For an existing order, any leftover order-0
     * lines are discarded. Boxed arguments must be non-null because they are unboxed in
     * comparisons.
     */
    private void saveOrder(String dte, long ticket, Long order_id, long nid, long ntk, Long user_id, Long zone, Long table, Long pricelist, int tiket_nr, Long payment, OrderInfo orderInfo, OnOrderSaveListener onOrderSaveListener) {
        Cursor cP = getOrderProducts(order_id);
        // This runs before the total is read, so dependent lines already have zero prices when the
        // total is computed.
        saveOrderMultiplo(order_id);
        boolean isErr = true;
        // With no lines and order_id 0, nothing is written, and the listener and kitchen print
        // still receive id 0.
        if (cP.getCount() > 0 || order_id > 0) {
            try {
                Double total = Double.parseDouble(getOrderProductTotal(order_id));
                ContentValues values = new ContentValues();
                if (order_id == 0) {
                    values.put("orders_date_added", dte);
                    values.put("orders_ticket", ticket);
                    values.put("orders_remote_id", ntk);
                }
                values.put("orders_date_edit", getDateTime());
                values.put("orders_status", 1);
                values.put("orders_client_id", orderInfo.getClientId());
                values.put("orders_client", orderInfo.getClientName());
                values.put("orders_client_dni", orderInfo.getClientDni());
                values.put("orders_client_json", orderInfo.getClientJSON());
                // User, zone, table, pricelist and payment are written only when they are above 0,
                // so an update keeps the stored values otherwise.
                if (user_id > 0) {
                    values.put("orders_user", user_id);
                }
                if (zone > 0) {
                    values.put("orders_zone", zone);
                }
                if (table > 0) {
                    values.put("orders_table", table);
                }
                if (pricelist > 0) {
                    values.put("orders_pricelist", pricelist);
                }
                values.put("orders_seats", tiket_nr);
                if (payment > 0) {
                    values.put("orders_payment_method", payment);
                }
                // A payment method whose shift_account row has account_cabe0 = 1 stores a total of
                // 0.
                values.put("orders_total", totalShouldBeNull(payment) ? 0 : total);
                // Clearing the send flag and the sync uuid queues the order for sending again.
                values.put("orders_send", 0);
                values.put("orders_sync_uuid", "");
                values.put("orders_shift_id", getOpenedShift("t"));
                db.beginTransaction();
                if (order_id == 0) {
                    // A positive nid reuses an existing order row instead of inserting one.
                    if (nid > 0) {
                        order_id = nid;
                        db.update("orders", values, "`_id` = ?", new String[]{"" + order_id});
                    } else {
                        order_id = db.insert("orders", null, values);
                    }
                    db.execSQL("UPDATE `orders_products`" +
                            " SET `orders_products_order` = " + order_id +
                            " WHERE `orders_products_order` = 0");
                } else {
                    db.execSQL("DELETE FROM `orders_products`" +
                            " WHERE `orders_products_order` = 0");
                    db.update("orders", values, "`_id` = ?", new String[]{"" + order_id});
                }
                // Lines still marked unsaved become saved once they belong to a stored order.
                db.execSQL("UPDATE `orders_products` SET `orders_products_save` = 1 WHERE `orders_products_order` = '" + order_id + "' AND `orders_products_save` = 0");
                db.setTransactionSuccessful();
                Log.d("dLog-GCDB", "Save Order " + order_id);
                isErr = false;
            } catch (Exception e) {
                Log.d("dLog-GCDB", "Save Order Exception");
                Log.d("dLog-GCDB", e.getMessage());
                onOrderSaveListener.onError("");
            } finally {
                db.endTransaction();
            }
        } else {
            isErr = false;
        }
        if (!isErr) {
            PrinterKitchen.printOrder(order_id, con, this, new Setting(con));
            onOrderSaveListener.onOrderSave(order_id);
        }
    }

    /**
     * Returns false when the order is not found.
     */
    private boolean totalShouldBeNullByOrderId(long orderId) {
        Cursor cOrder;
        cOrder = db.rawQuery(""
                + " SELECT *"
                + " FROM orders"
                + " WHERE _id = "+orderId);
        if (cOrder == null) return false;
        boolean result = false;
        if (cOrder.moveToFirst()) {
            long orders_payment_method = cOrder.getLong(cOrder.getColumnIndex("orders_payment_method"));
            result = totalShouldBeNull(orders_payment_method);
        }
        cOrder.close();
        return result;
    }
    /**
     * Returns true only when a shift_account row with this id has account_cabe0 = 1.
     */
    private boolean totalShouldBeNull(long payment) {
        Cursor cAcc;
        cAcc = db.rawQuery(""
                + " SELECT *"
                + " FROM shift_account"
                + " WHERE _id = "+payment
                + " AND account_cabe0 = 1");
        if (cAcc == null) return false;
        boolean result = false;
        if (cAcc.getCount() > 0) {
            result = true;
        }
        cAcc.close();
        return result;
    }

    /**
     * Passes ticket, nid and remote id as 0, so a new order is always inserted rather than reused.
     */
    public void saveOrder(Long _order_id, Long user_id, Long id_zone, Long id_table, Long pricelist, int tiket_nr, Long payment, OrderInfo orderInfo, final OnOrderSaveListener onOrderSaveListener) {
        new Setting(con).getValue(con.getString(R.string.setting_terminal_id), "");
        saveOrder(getDateTime(),0, _order_id, 0, 0, user_id, id_zone, id_table, pricelist, tiket_nr, payment, orderInfo, onOrderSaveListener);
    }

    public void setOrderPrintedToKitchen(long _order_id) {
        db.beginTransaction();
        // Sets the kitchen quantity equal to the ordered quantity, so no amount is left pending
        // for the kitchen.
        db.execSQL("UPDATE `orders_products` SET `orders_products_kitchen_quantity` = orders_products_quantity WHERE `orders_products_order` = '" + _order_id + "'");
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public void setOrderPrinted(int order_id) {
        db.beginTransaction();
        // Besides the printed flag, this resets the send state, so the order is sent again.
        db.execSQL("UPDATE `orders` SET `orders_printed` = 1, orders_date_edit = '" + getDateTime() + "', orders_send = 0, orders_sync_uuid = '' WHERE `_id` = '" + order_id + "'");
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public interface OnOrderSaveListener {
        public void onOrderSave(long id_order);
        public void onError(String err);
    }
}
