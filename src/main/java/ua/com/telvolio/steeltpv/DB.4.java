package ua.com.telvolio.steeltpv;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import java.util.HashMap;

public class DB {
    Context con;
    MyDBHandler db;

    public interface OnCobroOrderListener {
        void onCobroOrder(int order_id);

        void onError(String message);
    }

    /**
     * Adds a product to an order, either by increasing the quantity of a matching line or by
     * inserting a new line, and then recomputes the order total. Returns true only when the
     * product is flagged multiple and no exception occurred.
     */
    public boolean addOrderProduct(int order_id, int product_id, Double product_quantity, Double product_price, String product_options, int product_menu_order, int product_size, long order_product_depend_id) {
        boolean order_product_multiple = false;
        int order_product_kitchen = 0;
        double order_product_tax = 0;
        int op_id = 0;

            Cursor cursor;
            Cursor cursor1;
            try {
                // A dependent line is never merged into an existing line of the order
                op_id = order_product_depend_id == 0 ? getOPID(order_id, product_id, product_options, product_price, product_size):0;
                // A dependent line takes its quantity from the line it depends on, whatever
                // quantity was passed in.
                if (order_product_depend_id != 0) {
                    cursor = db.rawQuery("SELECT * FROM `orders_products` WHERE `_id` = '" + order_product_depend_id + "'");
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            product_quantity = cursor.getDouble(cursor.getColumnIndex("orders_products_quantity"));
                        }
                        cursor.close();
                    }
                }
                cursor1 = db.rawQuery("SELECT * FROM product WHERE _id = '" + product_id + "'");
                if (cursor1 != null) {
                    if (cursor1.moveToFirst()) {
                        order_product_kitchen = cursor1.getInt(cursor1.getColumnIndex("product_kitchen"));
                        order_product_tax = cursor1.getDouble(cursor1.getColumnIndex("product_tax"));
                        order_product_multiple = cursor1.getInt(cursor1.getColumnIndex("product_multiple")) > 0;
                    }
                    cursor1.close();
                }
                // Products flagged multiple never merge with an existing line, so each add creates
                // a new line.
                if (order_product_multiple) {
                    op_id = 0;
                }
                if (op_id > 0) {
                    db.execSQL("UPDATE `orders_products` SET `orders_products_quantity` = `orders_products_quantity` + " + product_quantity + " WHERE `_id` = " + op_id);
                    // This is a separate statement because, within one UPDATE, the SET expressions
                    // see the old quantity. Here the total must use the quantity just increased.
                    db.execSQL("UPDATE `orders_products` SET `orders_products_total` = `orders_products_quantity` * `orders_products_price` WHERE `_id` = " + op_id);
                } else {
                    ContentValues order_product = new ContentValues();
                    if (order_product_multiple) {
                        // A negative id sends this line down the delete branch of
                        // removeOrderProduct(Long, int) rather than zeroing its quantity.
                        order_product.put("_id", -1);
                    }
                    order_product.put("orders_products_order", order_id);
                    order_product.put("orders_products_product", product_id);
                    order_product.put("orders_products_quantity", product_quantity);
                    // Dependent lines are stored at price 0 because their price is carried by the
                    // parent line.
                    order_product.put("orders_products_price", order_product_depend_id == 0 ? product_price : 0);
                    order_product.put("orders_products_price_main", order_product_depend_id == 0 ? product_price : 0);
                    order_product.put("orders_products_tax", order_product_tax);
                    order_product.put("orders_products_total", (order_product_depend_id == 0 ? product_price : 0) * product_quantity);
                    order_product.put("orders_products_kitchen", order_product_kitchen);
                    order_product.put("orders_products_kitchen_quantity", 0);
                    order_product.put("orders_products_options", product_options);
                    order_product.put("orders_products_datetime", getDateTime());
                    order_product.put("orders_products_menu_order", product_menu_order);
                    order_product.put("orders_products_size_id", product_size);
                    order_product.put("orders_products_depend_id", order_product_depend_id);
                    order_product.put("tmpdel", 0);
                    db.insertWithOnConflict("orders_products", null, order_product);
                    if (order_product_depend_id != 0) {
                        // The dependent line's price is folded into its parent line. For example,
                        // a parent at 5.00 x 2 with a 1.50 dependent becomes 6.50 x 2 = 13.00.
                        db.execSQL("UPDATE `orders_products` SET `orders_products_price` = `orders_products_price` + " + product_price + ", `orders_products_price_main` = `orders_products_price_main` + " + product_price + " WHERE `_id` = " + order_product_depend_id);
                        db.execSQL("UPDATE `orders_products` SET `orders_products_total` = `orders_products_quantity` * `orders_products_price` WHERE `_id` = " + order_product_depend_id);
                    }
                }
                db.beginTransaction();
                updateOrderTotal(order_id);
                db.setTransactionSuccessful();
                Log.d("dLog-GCDB", "Add Product " + product_id + " To Order " + order_id);
                return order_product_multiple;
            } catch (Exception e) {
                Log.d("dLog-GCDB", "Add Product Exception");
                Log.d("dLog-GCDB", e.getMessage());
            } finally {
                db.endTransaction();
            }

        return false;
    }
    /**
     * Finds a line in the order with the same product, price, size and options, and returns its
     * id. An empty options string also matches NULL options. Returns 0 when there is no match or
     * the query fails, and returns the first match when there are several.
     */
    private int getOPID(int order_id, int product_id, String product_options, double product_price, int product_size) {
        int op_id = 0;
        // Apostrophes are doubled because the options are inlined inside a quoted SQL literal.
        String WHERE = "AND (`orders_products_options` = '" + product_options.replace("'", "''") + "' ";
        WHERE += (product_options.length() == 0 ? "OR `orders_products_options` IS NULL" : "") + ") ";
        Cursor cursor;
        try {
            cursor = db.rawQuery("SELECT * FROM `orders_products` WHERE `orders_products_order` = " + order_id + " AND `orders_products_product` = " + product_id + " AND `orders_products_price` = " + product_price + " AND `orders_products_size_id` = " + product_size + " " + WHERE);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    op_id = cursor.getInt(cursor.getColumnIndex("_id"));
                }
            }
        } catch (Exception e) {
            Log.d("dLog-GCDB", e.getMessage());
        }
        return op_id;
    }
    /**
     * The sum is rounded to two decimals. "%.2f" follows the default locale, so a comma separator
     * is turned back into a dot. For example, "12,50" becomes "12.50".
     */
    public String getOrderProductTotal(Long order_id) {
        Double total = 0.0;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT SUM(`orders_products_total`) FROM `orders_products` WHERE `orders_products_order` = " + order_id);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    total = cursor.getDouble(0);
                }
            }
        } catch (Exception e) {
            Log.d("dLog-GCDB", e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return String.format("%.2f", total).replace(",", ".");
    }
    /**
     * Same as the Long overload: the sum is rounded to two decimals, and a comma separator is
     * turned into a dot.
     */
    public String getOrderProductTotal(int order_id) {
        Double total = 0.0;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT SUM(`orders_products_total`) FROM `orders_products` WHERE `orders_products_order` = " + order_id);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    total = cursor.getDouble(0);
                }
            }
        } catch (Exception e) {
            Log.d("dLog-GCDB", e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return String.format("%.2f", total).replace(",", ".");
    }
    /**
     * Sets the quantity and computes the total from the passed quantity in one statement.
     * Dependent lines follow the parent's quantity but stay at price 0 and total 0, since their
     * price lives in the parent.
     */
    public void updateOrderProductQuantity(Long order_product_id, int order_id, Double product_quntity) {
        try {
            db.beginTransaction();
            db.execSQL("UPDATE `orders_products` SET `orders_products_quantity` = " + product_quntity + ", `orders_products_total` = " + product_quntity + " * `orders_products_price` WHERE `_id` = " + order_product_id);
            db.execSQL("UPDATE `orders_products` SET `orders_products_quantity` = " + product_quntity + ", `orders_products_price` = 0, `orders_products_total` = 0 WHERE `orders_products_depend_id` = " + order_product_id);
            updateOrderTotal(order_id);
            db.setTransactionSuccessful();
            Log.d("dLog-GCDB", "Update Product Quantity " + order_product_id + " In Order " + order_id);
        } catch (Exception e) {
            Log.d("dLog-GCDB", "Update Product Quantity Exception");
            Log.d("dLog-GCDB", e.getMessage());
        } finally {
            db.endTransaction();
        }
    }
    /**
     * Marks how much of a line is to be charged separately. Dependent lines get the same amount so
     * they move with their parent.
     */
    public void updateCobro(int order_product_id, double cobro_quantity) {
        try {
            db.beginTransaction();
            db.execSQL("UPDATE `orders_products` SET `orders_products_quantity_cobro` = " + cobro_quantity + " WHERE `_id` = " + order_product_id);
            db.execSQL("UPDATE `orders_products` SET `orders_products_quantity_cobro` = " + cobro_quantity + " WHERE `orders_products_depend_id` = " + order_product_id);
            db.setTransactionSuccessful();
            Log.d("dLog-GCDB", "Update Product Quantity Cobro " + order_product_id);
        } catch (Exception e) {
            Log.d("dLog-GCDB", "Update Product Quantity Cobro Exception");
            Log.d("dLog-GCDB", e.getMessage());
        } finally {
            db.endTransaction();
        }
    }
    public void setOrderProductComment(Long order_product_id, String comment) {
        try {
            db.beginTransaction();
            // Apostrophes are removed because the comment is inlined inside a quoted SQL literal.
            comment = comment.replace("'", "");
            db.execSQL("UPDATE `orders_products` SET `orders_products_comment` = '" + comment + "' WHERE `_id` = " + order_product_id);
            db.setTransactionSuccessful();
            Log.d("dLog-GCDB", "Update Product Comment " + order_product_id);
        } catch (Exception e) {
            Log.d("dLog-GCDB", "Update Product Comment Exception");
            Log.d("dLog-GCDB", e.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    public boolean hasCobro(int order_id) {
        boolean is_cobro = false;
        Cursor cursor = db.rawQuery("SELECT SUM(orders_products_quantity_cobro) FROM orders_products WHERE orders_products_order = " + order_id);
        if (cursor != null) {
            cursor.moveToFirst();
            if (cursor.getDouble(0) > 0) {
                is_cobro = true;
            }
            cursor.close();
        }
        return is_cobro;
    }
    /**
     * Dependent lines have price 0, so their share of the charge comes through the parent's price.
     */
    public double getProductCobroTotal(double order_id) {
        double cobro_total = 0;
        Cursor cursor = db.rawQuery("SELECT SUM(orders_products_quantity_cobro * orders_products_price) FROM orders_products WHERE orders_products_order = " + order_id);
        if (cursor != null) {
            cursor.moveToFirst();
            cobro_total = cursor.getDouble(0);
            cursor.close();
        }
        return cobro_total;
    }
    public void clearCobro(int order_id) {
        db.execSQL("UPDATE orders_products SET orders_products_quantity_cobro = 0 WHERE orders_products_order = " + order_id);
    }
    /**
     * These three statements must run in this order. Quantity is reduced first, then kitchen
     * quantity and total are taken from the reduced quantity. An unset cobro counts as 0. For
     * example, quantity 3, cobro 1 and price 4.00 give quantity 2, kitchen quantity 2 and total
     * 8.00.
     */
    public void moveCobro(int order_id) {
        db.execSQL("UPDATE orders_products SET orders_products_quantity = orders_products_quantity - IFNULL(orders_products_quantity_cobro, 0) WHERE orders_products_order = " + order_id);
        db.execSQL("UPDATE orders_products SET orders_products_kitchen_quantity = orders_products_quantity WHERE orders_products_order = " + order_id);
        db.execSQL("UPDATE orders_products SET orders_products_total = orders_products_quantity * orders_products_price WHERE orders_products_order = " + order_id);
    }

    private void setOrderToSend(int order_id) {

        try {
            db.beginTransaction();
            db.execSQL("UPDATE `orders` SET `orders_send` = 0 WHERE `_id` = " + order_id);
            db.setTransactionSuccessful();
            Log.d("dLog-GCDB", "Set Order To Send " + order_id);
        } catch (Exception e) {
            Log.d("dLog-GCDB", "Set Order To Send Exception");
            Log.d("dLog-GCDB", e.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The listener receives the new order id, or 0 when the order has no quantity or nothing is
     * marked for charging. The ticket number comes from the shift currently open for this
     * terminal's id setting.
     */
    public void cobroOrder(int order_id, OnCobroOrderListener listener) {
        if (getOrderProductsWithQuantity(order_id).getCount() > 0 && hasCobro(order_id)) {
            listener.onCobroOrder(cobroOrder(order_id, 0L, getShift(Long.valueOf(getOpenedShift(new Setting(con).getValue(con.getString(R.string.setting_terminal_id), "")))).getInc(), getDateTime()));
            return;
        }
        listener.onCobroOrder(0);
    }

    // Moves the quantities marked for charging (cobro) into a new order; returns the new order id or 0
    private int cobroOrder(int order_id, long remote_id, long ticket, String date_added) {
        Integer zero = 0;
        long new_order_id = 0L;
        if (getOrderProductsWithQuantity(order_id).getCount() > 0 && hasCobro(order_id)) {
            try {
                OrderInfo order = getOrder(order_id);
                Double cobro_total = getProductCobroTotal(order_id);
                ContentValues new_order = new ContentValues();
                new_order.put("orders_date_added", date_added);
                new_order.put("orders_ticket", ticket);
                new_order.put("orders_remote_id", remote_id);
                new_order.put("orders_date_edit", getDateTime());
                new_order.put("orders_status", 1);
                new_order.put("orders_client_id", order.getClientId());
                new_order.put("orders_client", order.getClientName());
                new_order.put("orders_client_dni", order.getClientDni());
                new_order.put("orders_client_json", order.getClientJSON());
                new_order.put("orders_user", order.getUserId());
                new_order.put("orders_zone", order.getZoneId());
                new_order.put("orders_table", order.getTableId());
                new_order.put("orders_pricelist", order.getPriceListId());
                new_order.put("orders_total", cobro_total);
                new_order.put("orders_seats", order.getSeats());
                new_order.put("orders_payment_method", order.getPaymentMethod());
                new_order.put("orders_send", zero);
                new_order.put("orders_sync_uuid", "");
                new_order.put("orders_shift_id", order.getShiftId());
                db.beginTransaction();
                new_order_id = db.insert("orders", null, new_order);
                // Parent lines have a depend id of 0, so ascending order copies them before their
                // dependents and new_ids already holds the parent's new id when a dependent is
                // reached.
                Cursor cursor = db.rawQuery("SELECT * FROM orders_products WHERE orders_products_order = " + order_id + " AND `orders_products_quantity_cobro` > 0 ORDER BY `orders_products_depend_id` ASC");
                if (cursor != null) {
                    // Old line id -> new line id, to relink dependent lines
                    HashMap<Long, Long> new_ids = new HashMap<>();
                    ContentValues order_product = new ContentValues();
                    while (cursor.moveToNext()) {
                        order_product.clear();
                        long old_id = cursor.getLong(cursor.getColumnIndex("_id"));
                        order_product.put("orders_products_order", new_order_id);
                        order_product.put("orders_products_product", cursor.getString(cursor.getColumnIndex("orders_products_product")));
                        order_product.put("orders_products_options", cursor.getString(cursor.getColumnIndex("orders_products_options")));
                        // The copied line's quantity is the marked amount, not the original
                        // quantity. For example, a line of 3 with cobro 1 becomes a new line of 1.
                        order_product.put("orders_products_quantity", cursor.getString(cursor.getColumnIndex("orders_products_quantity_cobro")));
                        order_product.put("orders_products_quantity_cobro", zero);
                        order_product.put("orders_products_kitchen", cursor.getString(cursor.getColumnIndex("orders_products_kitchen")));
                        order_product.put("orders_products_kitchen_quantity", cursor.getString(cursor.getColumnIndex("orders_products_quantity_cobro")));
                        order_product.put("orders_products_price", cursor.getString(cursor.getColumnIndex("orders_products_price")));
                        order_product.put("orders_products_tax", cursor.getString(cursor.getColumnIndex("orders_products_tax")));
                        // The total is recomputed for the marked amount only. For example, price
                        // 4.00 and cobro 1 give 4.00.
                        order_product.put("orders_products_total", cursor.getDouble(cursor.getColumnIndex("orders_products_price")) * cursor.getDouble(cursor.getColumnIndex("orders_products_quantity_cobro")));
                        order_product.put("orders_products_price_main", cursor.getString(cursor.getColumnIndex("orders_products_price_main")));
                        order_product.put("orders_products_datetime", cursor.getString(cursor.getColumnIndex("orders_products_datetime")));
                        order_product.put("orders_products_menu_order", cursor.getString(cursor.getColumnIndex("orders_products_menu_order")));
                        order_product.put("orders_products_size_id", cursor.getString(cursor.getColumnIndex("orders_products_size_id")));
                        order_product.put("orders_products_comment", cursor.getString(cursor.getColumnIndex("orders_products_comment")));
                        long depend_id = cursor.getLong(cursor.getColumnIndex("orders_products_depend_id"));
                        // A dependent whose parent has nothing marked for charging is copied
                        // without a depend id, so it stands alone in the new order.
                        if (depend_id > 0L && new_ids.containsKey(depend_id)) {
                            order_product.put("orders_products_depend_id", new_ids.get(depend_id));
                        }
                        long new_id = db.insertWithOnConflict("orders_products", null, order_product);
                        new_ids.put(old_id, new_id);
                    }
                    cursor.close();
                }
                // The order of these steps matters: moveCobro subtracts the marked quantities
                // using orders_products_quantity_cobro, so clearing it first would leave the
                // source order unchanged while the new order still got the lines.
                moveCobro(order_id);
                updateOrderTotal(order_id);
                clearCobro(order_id);
                db.setTransactionSuccessful();
                Log.d("dLog-GCDB", "Save Cobro Order " + new_order_id);
            } catch (Exception e) {
                Log.d("dLog-GCDB", "Save Cobro Order Exception");
                Log.d("dLog-GCDB", e.getMessage());
                // Any failure reports 0 to the caller, as if nothing had been charged.
                new_order_id = 0L;
            } finally {
                db.endTransaction();
            }
        }
        // The inserted id is a long and is narrowed through parsing. An id above the int range,
        // such as 3000000000, fails to parse and yields 0, the same result as "nothing charged".
        try {
            int cobro_order_id = Integer.parseInt("" + new_order_id);
            Log.d("dLog-GCDB", "Parse Cobro Order Id = " + cobro_order_id);
            return cobro_order_id;
        } catch (Exception e) {
            Log.d("dLog-GCDB", "Parse Cobro Order Id Exception");
            Log.d("dLog-GCDB", e.getMessage());
            return 0;
        }
    }

    public void updateOrderProductPrice(Long order_product_id, int order_id, Double product_price) {
        try {
            db.beginTransaction();
            db.execSQL("UPDATE `orders_products` SET `orders_products_price` = " + product_price + " WHERE `_id` = " + order_product_id);
            // This is split from the price update so that the total is computed from the new
            // price.
            db.execSQL("UPDATE `orders_products` SET `orders_products_total` = `orders_products_quantity` * `orders_products_price` WHERE `_id` = " + order_product_id);
            updateOrderTotal(order_id);
            db.setTransactionSuccessful();
            Log.d("dLog-GCDB", "Update Product Price " + order_product_id + " In Order " + order_id);
        } catch (Exception e) {
            Log.d("dLog-GCDB", "Update Product Price Exception");
            Log.d("dLog-GCDB", e.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Zeroes the quantity of every line of this product in the order. The rows themselves stay in
     * the table.
     */
    public void removeOrderProduct(int order_id, int product_id) {
        try {
            db.beginTransaction();
            db.execSQL("UPDATE `orders_products` SET orders_products_quantity = 0 WHERE `orders_products_order` = " + order_id + " AND `orders_products_product` = " + product_id);
            updateOrderTotal(order_id);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    public void removeOrderProduct(Long order_product_id, int order_id) {
        // Lines with a negative id are deleted together with their dependent lines
        if (order_product_id < 0L) {
            try {
                db.beginTransaction();
                db.execSQL("DELETE FROM `orders_products` WHERE `_id` = " + order_product_id);
                db.execSQL("DELETE FROM `orders_products` WHERE `orders_products_depend_id` = " + order_product_id);
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        }
        // This runs for every id, so lines with a non-negative id remain in the table with
        // quantity 0 rather than being deleted.
        try {
            db.beginTransaction();
            updateOrderProductQuantity(order_product_id, order_id, 0.0);
            updateOrderTotal(order_id);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * LEFT JOIN keeps lines whose product or size row is absent, with null names. Lines are
     * ordered by menu order, then by id. Returns null if the query fails.
     */
    public Cursor getOrderProducts(int order_id) {
        Cursor cursor;
        try {
            cursor = db.rawQuery("SELECT `orders_products`.*, `product`.`product_name`, `sizes`.`size_name`, `sizes`.`size_value` FROM `orders_products` LEFT JOIN `product` ON `orders_products_product` = `product`.`_id` LEFT JOIN `sizes` ON `orders_products_size_id` = `sizes`.`_id` WHERE `orders_products_order` = " + order_id + " ORDER BY `orders_products`.`orders_products_menu_order` ASC, `orders_products`.`_id` ASC");
        } catch (Exception e) {
            Log.d("dLog-GCDB", e.getMessage());
            cursor = null;
        }
        return cursor;
    }

    /**
     * One row per tax rate with the summed line totals. Returns null if the query fails.
     */
    public Cursor getOrderTaxes(int order_id) {
        Cursor cursor;
        try {
            // Lines zeroed by removal, with quantity below 0.001, are left out of the per-tax
            // totals.
            cursor = db.rawQuery("SELECT `orders_products_tax`, SUM(`orders_products_total`) AS orders_products_total FROM `orders_products` WHERE `orders_products_order` = " + order_id + " AND `orders_products_quantity` >= 0.001 GROUP BY `orders_products_tax` ORDER BY `orders_products_tax` ASC");
        } catch (Exception e) {
            Log.d("dLog-GCDB", e.getMessage());
            cursor = null;
        }
        return cursor;
    }
}
