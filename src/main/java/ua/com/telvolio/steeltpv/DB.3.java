package ua.com.telvolio.steeltpv;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;

/**
 * This is the Data base and utility class for the SteelTpv application.
 */
public class DB {
    
    MyDBHandler db;

    /**
     * update the order to indicate is annuled and indicate
     * id of authorization number and reason
     * @param orderId Id of order
     * @param nuloId Id of the autorization
     * @param nuloReason Reason of the annulation
     */
    public void setOrderDeleted(int orderId, long nuloId, String nuloReason, String nuloNewTicket) {
        // Annulment keeps the row but sets status -1, total 0, table 0 and the annulment zone.
        // Since the total is 0, the order adds nothing to getTotalSales. Resetting orders_send
        // re-queues the row so the annulment is synced.
        db.beginTransaction();
        ContentValues values = new ContentValues();
        values.put("orders_status", -1);
        values.put("orders_total", 0);
        values.put("orders_table", 0);
        values.put("orders_zone", String.valueOf(getZoneNulo()));
        values.put("orders_date_edit", getDateTime());
        values.put("orders_nulo_id", String.valueOf(nuloId));
        values.put("orders_nulo_reason", nuloReason);
        values.put("orders_nulo_new_ticket", nuloNewTicket);
        values.put("orders_send", 0);
        values.put("orders_sync_uuid", "");
        db.update("orders", values, "`_id` = ?", new String[]{String.valueOf(orderId)});

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Moves an open order to another zone and table without changing its status. It is re-queued
     * for sync like every other edit.
     */
    public void setOrderTransfer(int orderId, long zone, long table, String newTicket) {
        db.beginTransaction();
        ContentValues values = new ContentValues();
        values.put("orders_table", String.valueOf(table));
        values.put("orders_zone", String.valueOf(zone));
        values.put("orders_date_edit", getDateTime());
        values.put("orders_nulo_new_ticket", newTicket);
        values.put("orders_send", 0);
        values.put("orders_sync_uuid", "");
        db.update("orders", values, "`_id` = ?", new String[]{String.valueOf(orderId)});

        db.setTransactionSuccessful();
        db.endTransaction();
    }
    
    /**
     * Updates only the total and edit date. The send flag and sync id are left alone, so the
     * change is not re-queued for upload. Any parse or database error is logged and ignored.
     */
    public void updateOrderTotal(Long orderId) {


        if (orderId > 0) {
            try {
                Double orderTotal = Double.parseDouble(getOrderProductTotal(orderId));

                ContentValues values = new ContentValues();

                values.put("orders_date_edit", getDateTime());
                values.put("orders_total", orderTotal);

                db.update("orders", values, "`_id` = ?", new String[]{"" + orderId});
                
                Log.d("dLog-GCDB", "Update Order Total " + orderId);
            } catch (Exception e) {

                Log.d("dLog-GCDB", "Update Order Total Exception");
                Log.d("dLog-GCDB", e.getMessage());
            }
        }
    }

    /**
     * Unlike the Long overload, this one re-queues the order for sync by resetting orders_send and
     * clearing the sync id. It also forces the total to 0 when totalShouldBeNullByOrderId says so.
     * An int argument selects this overload and a long argument selects the other.
     */
    public void updateOrderTotal(Integer orderId) {

        if (orderId > 0) {
            try {
                Double orderTotal = Double.parseDouble(getOrderProductTotal(orderId));

                if( this.totalShouldBeNullByOrderId(orderId) )
                    orderTotal = 0.0;


                ContentValues values = new ContentValues();

                values.put("orders_date_edit", getDateTime());
                values.put("orders_total", orderTotal);
                values.put("orders_send", 0);
                values.put("orders_sync_uuid", "");


                db.update("orders", values, "`_id` = ?", new String[]{"" + orderId});

                Log.d("dLog-GCDB", "Update Order Total " + orderId);
            } catch (Exception e) {
                Log.d("dLog-GCDB", "Update Order Total Exception");
                Log.d("dLog-GCDB", e.getMessage());
            }
        }
    }

    /**
     * Recomputes the total from the order's products when the payment method is set. The total
     * becomes 0 for methods where totalShouldBeNull is true.
     */
    public void updateOrderPaymentMethod(Integer orderId, long paymentMethod) {

        if (orderId > 0) {
            try {
                Double orderTotal = Double.parseDouble(getOrderProductTotal(orderId));

                if( this.totalShouldBeNull(paymentMethod) )
                    orderTotal = 0.0;


                ContentValues values = new ContentValues();

                values.put("orders_total", orderTotal);
                values.put("orders_date_edit", getDateTime());
                values.put("orders_payment_method", paymentMethod);
                values.put("orders_send", 0);
                values.put("orders_sync_uuid", "");


                db.update("orders", values, "`_id` = ?", new String[]{"" + orderId});

                Log.d("dLog-GCDB", "Update Order Payment Method " + orderId);
            } catch (Exception e) {
                Log.d("dLog-GCDB", "Update Order Payment Method");
                Log.d("dLog-GCDB", e.getMessage());
            }
        }
    }

    /**
     * Status 2 marks the order closed. A status other than 1 makes it eligible for the next
     * getNotSendedOrders batch.
     */
    public void updateOrderSetClosed(Integer orderId, int shift, String paymentMethod) {

        if (orderId > 0) {
            try {
                getOrder(orderId);

                ContentValues values = new ContentValues();

                values.put("orders_date_edit", getDateTime());
                values.put("orders_status", 2);
                values.put("orders_send", 0);
                values.put("orders_sync_uuid", "");

                db.update("orders", values, "`_id` = ?", new String[]{"" + orderId});
                
                Log.d("dLog-GCDB", "Update Order To Closed " + orderId);
            } catch (Exception e) {
                Log.d("dLog-GCDB", "Update Order To Closed Exception");
                if (e.getMessage() != null) {
                    Log.d("dLog-GCDB", e.getMessage());
                }
            }
        }
    }
    
    /**
     * Clearing the sync id here means a later conditional update from an in-flight upload matches
     * no row.
     */
    public void setOrderSendStatus(Long orderId, int value) {
        
        if (orderId > 0) {
            try {
                ContentValues values = new ContentValues();
                
                values.put("orders_send", value);
                values.put("orders_date_edit", getDateTime());
                values.put("orders_sync_uuid", "");
                
                db.update("orders", values, "`_id` = ?", new String[]{orderId + ""});
                
                Log.d("dLog-GCDB", "Set Order Send Status " + value + " For Order " + orderId);
            } catch (Exception e) {
                Log.d("dLog-GCDB", "Set Order Send Status Exception");
                if (e.getMessage() != null) {
                    Log.d("dLog-GCDB", e.getMessage());
                }
            }
        }
    }

    /**
     * Stores the remote id unconditionally but marks the row as sent only if its sync id still
     * equals the one tagged by getNotSendedOrders. Every local edit in this class resets
     * orders_send to 0 and clears orders_sync_uuid, so an order changed during an upload keeps
     * orders_send = 0 and goes out again on the next sync.
     */
    public void setOrderSendStatus(Long orderId, Long remoteId, int value, String syncUuid) {

        if (orderId > 0) {
            try {
                ContentValues values = new ContentValues();

            values.put("orders_date_edit", getDateTime());
            values.put("orders_remote_id", remoteId);

            // This update has no sync id condition, so the remote id is kept even when the send
            // flag below is not applied.
            db.update("orders", values, "`_id` = ?", new String[]{orderId + ""});

            values = new ContentValues();

            values.put("orders_send", value);

            // Only mark as sent if the order was not re-synced meanwhile
            db.update("orders", values, "`_id` = ? AND `orders_sync_uuid` = ?", new String[]{orderId + "", syncUuid});

                Log.d("dLog-GCDB", "Set Order Send Status " + value + " For Order " + orderId);
            } catch (Exception e) {
                Log.d("dLog-GCDB", "Set Order Send Status Exception");
                if (e.getMessage() != null) {
                    Log.d("dLog-GCDB", e.getMessage());
                }
            }
        }
    }

    /**
     * "WHERE 1" lets the optional filters be appended as AND clauses. Returns null if the query
     * throws. The caller owns the cursor and must close it.
     */
    public Cursor getOrders(Boolean allOpen) {
        Cursor c = null;

        try {
            String queryLimit = "";

            if (allOpen) {
                queryLimit = " AND `orders_status` = 1 ";
                queryLimit += " AND `orders_shift_id` = '" + getOpenedShift("t") + "' ";
            }

            String query =
                    "SELECT `orders`.*, "
                    + "`user`.`user_name`, "
                    + "`zone`.`zone_name`, `tables`.`table_name`, `shift_account`.`account_name` AS orders_payment_method_name, "
                    + "`pricelist`.`pricelist_name` "
                    + "FROM `orders` "
                    + "LEFT JOIN `user`   " 
                    + " ON `orders_user` = `user`.`_id` "
                    + "LEFT JOIN `shift_account`   " 
                    + " ON `orders_payment_method` = `shift_account`.`_id` "
                    + "LEFT JOIN `zone`   " 
                    + " ON `orders_zone` = `zone`.`_id` "
                    + "LEFT JOIN `tables`   "
                    + " ON `orders_table` = `tables`.`_id` "
                    + "LEFT JOIN `pricelist`   "
                    + " ON `orders_pricelist` = `pricelist`.`_id` "
                    + "WHERE 1 "
                    + queryLimit
                    + "ORDER BY `orders`.`orders_date_added` DESC";
                            
            c = db.rawQuery(query);
        } catch (Exception e) {
            Log.d("dLog-GCDB", e.getMessage());
        }

        return c;
    }

    public Cursor getOrders(Boolean allOpen, int lastShift) {
        Cursor c = null;

        try {
            String queryLimit = "";

            // Open orders are those added in the last three days or belonging to lastShift.
            // Otherwise the query returns every non-open order of lastShift.
            if (allOpen) {
                // Open orders from the last three days or from the given shift
                Date previousDate = new Date();
                // 24 * 60 * 60 * 1000 * 3 = 259,200,000 ms, three days. This still fits in int
                // arithmetic.
                previousDate.setTime(previousDate.getTime() - (24 * 60 * 60 * 1000) * 3);

                queryLimit = "`orders_status` = 1 AND (`orders_date_added` >= '"
                        + this.getDateTime(previousDate)
                        + "' OR `orders_shift_id` = '"
                        + lastShift
                        + "')";
            } else {

                queryLimit = "`orders_shift_id` = '" + lastShift + "'  AND `orders_status` <> 1 ";
            }

            String query =
                    "SELECT `orders`.*, "
                            + "`user`.`user_name`, "
                            + "`zone`.`zone_name`, `tables`.`table_name`, `shift_account`.`account_name` AS orders_payment_method_name, "
                            + "`pricelist`.`pricelist_name` "
                            + "FROM `orders` "
                            + "LEFT JOIN `user`   "
                            + " ON `orders_user` = `user`.`_id` "
                            + "LEFT JOIN `shift_account`   "
                            + " ON `orders_payment_method` = `shift_account`.`_id` "
                            + "LEFT JOIN `zone`   "
                            + " ON `orders_zone` = `zone`.`_id` "
                            + "LEFT JOIN `tables`   "
                            + " ON `orders_table` = `tables`.`_id` "
                            + "LEFT JOIN `pricelist`   "
                            + " ON `orders_pricelist` = `pricelist`.`_id` "
                            + "WHERE "
                            + queryLimit
                            + "ORDER BY `orders`.`orders_date_added` DESC";

            c = db.rawQuery(query);
        } catch (Exception e) {
            Log.d("dLog-GCDB", e.getMessage());
        }

        return c;
    }

    /**
     * Sums every order of the shift whatever its status. Annulled orders count as 0 because their
     * total is zeroed.
     */
    public double getTotalSales(int shiftId)
    {
        double total = 0;

        String sql = "SELECT SUM(orders_total) AS total FROM orders WHERE orders_shift_id = "+shiftId;
        try {
            Cursor c = db.rawQuery(sql);
            if (c != null) {
                c.moveToFirst();
                total = c.getDouble(c.getColumnIndex("total"));
                c.close();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return total;
    }

    public MoneyMove getMoneyMove(int oId) {
        return new MoneyMove(oId);
    }

    /**
     * Returns the first open order at this zone and table in the currently opened shift, or null
     * when there is none.
     */
    public OrderInfo getOpenedOrderByZoneTable(int zoneId, int tableId) {

        int shiftId = getOpenedShift("t");

        Cursor cursor = db.rawQuery(
                "SELECT `orders`._id FROM `orders` "
                + "WHERE `orders`.`orders_zone` = "+zoneId+" "
                        + "AND `orders`.`orders_table` = "+tableId+" "
                        + "AND `orders`.`orders_shift_id` = "+shiftId+" "
                        + "AND `orders`.`orders_status` = 1 "
                );

        if(cursor == null)
            return null;
        else if (cursor.moveToFirst()) {

            return getOrder(cursor.getInt(0));

        } else
            return null;

    }

    public OrderInfo getOrder(int oId) {
        return getOrder(oId, null);
    }

    /**
     * Always returns an OrderInfo, never null. For id 0, or when no row matches, only products and
     * possibly the total are filled in.
     */
    public OrderInfo getOrder(long oId, JSONArray extraItems) {
    
        OrderInfo orderInfo = new OrderInfo(db);
        Cursor c = null;

        try {
            OrderProduct orderProduct = null;
            Cursor productsCursor = getOrderProductsWithSorts(oId);
            // Productos de la orden
            if (productsCursor != null) {
                while (productsCursor.moveToNext()) {
                    orderProduct = new OrderProduct(productsCursor);
                    orderInfo.addProduct(orderProduct);
                    // A product row with a negative _id and a positive quantity marks the order as
                    // having an opened multiple-step product.
                    if(productsCursor.getInt(productsCursor.getColumnIndex("_id")) < 0 && orderProduct.getQuantity() > 0.0){
                        orderInfo.mHasOpenedMultiple = true;
                    }
                }
                productsCursor.close();
            } 
            // Id 0 is an unsaved order, so there is no orders row and the total comes from its
            // product lines.
            if (oId == 0) {
                orderInfo.setTotal(Double.parseDouble(getOrderProductTotal(oId)));
            } else {
                c = db.rawQuery(
                        "SELECT "
                        + "`orders`.*, "
                        + "`user`.`user_name`, "
                        + "`zone`.`zone_name`, "
                        + "`tables`.`table_name`, "
                        + "`pricelist`.`pricelist_name` "
                        + "FROM `orders` "
                        + "LEFT JOIN `user` "
                        + "   ON `orders_user` = `user`.`_id` "
                        + "LEFT JOIN `zone` "
                        + "   ON `orders_zone` = `zone`.`_id` "
                        + "LEFT JOIN `tables` "
                        + "   ON `orders_table` = `tables`.`_id` "
                        + "LEFT JOIN `pricelist` "
                        + "   ON `orders_pricelist` = `pricelist`.`_id` "
                        + "WHERE `orders`.`_id` = " + oId);
                
                Log.d("dLog-GCDB", "oId == " + oId);
                
                if (c.moveToFirst()) {


                    db.rawQuery("DELETE FROM orders_products WHERE orders_products_order = 0");
                    
                    orderInfo.setId(c.getInt(c.getColumnIndex("_id")));
                    orderInfo.setRemoteId(c.getInt(c.getColumnIndex("orders_remote_id")));
                    orderInfo.setShiftId(c.getInt(c.getColumnIndex("orders_shift_id")));
                    orderInfo.setUserId(c.getInt(c.getColumnIndex("orders_user")));
                    orderInfo.setUserName(c.getString(c.getColumnIndex("user_name")));
                    orderInfo.setZoneId(c.getInt(c.getColumnIndex("orders_zone")));
                    orderInfo.setTableId(c.getInt(c.getColumnIndex("orders_table")));
                    orderInfo.setPriceListId(c.getInt(c.getColumnIndex("orders_pricelist")));
                    orderInfo.setPrinted((c.getInt(c.getColumnIndex("orders_printed")) == 1 ? true : false));
                    orderInfo.setStatusId(c.getInt(c.getColumnIndex("orders_status")));
                    orderInfo.setPaymentMethod(c.getInt(c.getColumnIndex("orders_payment_method")));
                    orderInfo.setOrderDate(c.getString(c.getColumnIndex("orders_date_added")));
                    orderInfo.setOrderDateEdit(c.getString(c.getColumnIndex("orders_date_edit")));
                    orderInfo.setTotal(c.getDouble(c.getColumnIndex("orders_total")));
                    orderInfo.setZoneName(c.getString(c.getColumnIndex("zone_name")));
                    orderInfo.setTableName(c.getString(c.getColumnIndex("table_name")));
                    orderInfo.setTicket(c.getString(c.getColumnIndex("orders_ticket")));

                    orderInfo.setSeats(c.getLong(c.getColumnIndex("orders_seats")));
                    orderInfo.setSendStatus(c.getInt(c.getColumnIndex("orders_send")));
                    orderInfo.setClient(c.getInt(c.getColumnIndex("orders_client_id")), c.getString(c.getColumnIndex("orders_client")), c.getString(c.getColumnIndex("orders_client_dni")), c.getString(c.getColumnIndex("orders_client_json")));
                    orderInfo.setNuloId(c.getString(c.getColumnIndex("orders_nulo_id")));
                    orderInfo.setNuloReason(c.getString(c.getColumnIndex("orders_nulo_reason")));
                    orderInfo.setNuloNewTicket(c.getString(c.getColumnIndex("orders_nulo_new_ticket")));

                }
            } 
        } catch (Exception e) {
            Log.d("dLog-GCDB", e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        
        return orderInfo;
    }

    public List<OrderInfo> getNotSendedOrders(String syncUuid) {
        return this.getNotSendedOrders(syncUuid, 0);
    }
    
    /**
     * Tags every row with a status other than 1 and orders_send = 0 with syncUuid, then reads
     * those rows back by that id. The LIMIT applies only to the read. All matching rows are
     * tagged, and rows left over from an earlier sync are tagged again. A maxOrders of 0 or less
     * means no limit.
     */
    public List<OrderInfo> getNotSendedOrders(String syncUuid, int maxOrders) {
        List<OrderInfo> returnOrders = new ArrayList<>();
        
        Date olderDate = new Date();
        Date previousDate = new Date();

        olderDate.setTime(olderDate.getTime() - (1000 * 30));
        previousDate.setTime(olderDate.getTime() - (1000 * 60 * 2));

        String nowDate = getDateTime();
        // Tag all closed, not yet sent orders with this sync id
        String updateQuery = "UPDATE orders "
                + "SET orders_sync_uuid = '" + syncUuid 
                + "', orders_sync_time = '" + nowDate + "' "
                + "WHERE orders_status <> 1"
                + " AND orders_send = 0";

        // The tag must be committed before the SELECT below, because that SELECT finds rows only
        // by their sync id.
        db.beginTransaction();
        try {
            db.execSQL(updateQuery);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        String getQuery =
                "SELECT * FROM `orders` WHERE `orders_sync_uuid` = '" + syncUuid + "'";


        if (maxOrders > 0)
            getQuery += " LIMIT " + maxOrders;

         
        Cursor cursor = db.rawQuery(getQuery);
        
        cursor.moveToFirst();

        for (int i = 0; i < cursor.getCount(); i++) {
            int oId = cursor.getInt(cursor.getColumnIndex("_id"));
            
            returnOrders.add(getOrder(oId));
            cursor.moveToNext();
        }
        
        cursor.close();
        
        return returnOrders;
    }

    /**
     * SELECT * brings in several _id columns. The explicit alias makes _id the option value id.
     */
    public Cursor getProductOptions(int productId) {
        return db.rawQuery("SELECT *, " 
                            + " ov._id AS _id " 
                            + "FROM product_option po " 
                            + " INNER JOIN options o" 
                            + " ON o._id = po.product_option_option " 
                            + "INNER JOIN option_value ov" 
                            + " ON ov.option_value_option = o._id " 
                            + "WHERE po.product_option_product = '" + productId + "' " 
                            + " ORDER BY po.product_option_sort_order ASC, " 
                            + "ov.option_value_name ASC");
    }
    
    public String getOrderProductOptionString(long productId, String orderProductOption, String glue) {
        return  this.getOrderProductOptionString(productId, orderProductOption, glue, false);
    }
    
    /**
     * orderProductOption is a comma-separated list of option value ids placed inside IN (...). A
     * blank string returns "", and null throws on trim(). The result joins "name: value" pairs
     * with glue, for example "Size: Large, Milk: Oat" with glue ", ".
     */
    public String getOrderProductOptionString(long productId,
                                              String orderProductOption, 
                                              String glue,
                                              boolean notPrint) {
        
        String orderProductOptionReturn = "";
        
        if (orderProductOption.trim().length() > 0) {
            String sql = "SELECT po.product_option_sort_order,"
                    + " o.option_name,"
                    + " ov.option_value_name"
                    + " FROM option_value ov"
                    + " INNER JOIN options o"
                    + " ON ov.option_value_option = o._id"
                    + " LEFT JOIN product_option po"
                    + "    ON po.product_option_product = " + productId + ""
                    + "    AND po.product_option_option = o._id"
                    + " WHERE ov._id IN (" + orderProductOption + ") ";
                    
            // With notPrint set, values flagged option_value_not_print are left out.
            if (notPrint)
                sql += " AND ov.option_value_not_print = 0 ";
            
            // Grouping by value id drops duplicate rows when several product_option rows match.
            sql +=  " GROUP BY ov._id"
                    + " ORDER BY po.product_option_sort_order ASC,"
                    + "    ov.option_value_name ASC";

            Cursor c = db.rawQuery(sql);
            
            if (c != null) {
                c.moveToFirst();
                
                while (c.isAfterLast() == false) {
                    if (orderProductOptionReturn.length() > 0) {
                        orderProductOptionReturn += glue;
                    }
                    
                    orderProductOptionReturn += c.getString(c.getColumnIndex("option_name"));
                    orderProductOptionReturn += ": ";
                    orderProductOptionReturn += c.getString(c.getColumnIndex("option_value_name"));
                    
                    c.moveToNext();
                }
                
                c.close();
            }
        }
        
        return orderProductOptionReturn;
    }

    public int getProductMultipleStepCount(long productId) {

        Cursor c = db.rawQuery("SELECT * FROM product WHERE _id = '" + productId + "'");

        int ret = 0;

        if (c != null) {

            if(c.moveToFirst())
                ret = c.getInt(c.getColumnIndex("product_multisteps"));

            c.close();
        }

        // Values outside 0..100, and products that are not found, give 0 steps.
        if(ret > 100 || ret < 0)
            ret = 0;

        return ret;
    }
}
