package ua.com.telvolio.steeltpv;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data access for the local catalogue tables. Sync follows a mark-and-sweep rule: a remove method
 * with no argument sets tmpdel = 1 on every row, the add methods write rows with tmpdel = 0, then
 * remove(false) deletes whatever is still marked and remove(true) clears the marks so the old data
 * stays.
 */
public class DB {

    MyDBHandler db;
    Context con;

    // true: unmark the rows marked for deletion; false: delete the marked rows
    public void removeProducts(Boolean undo) {
        // Both tables change in one transaction, so products and their options are unmarked or
        // deleted together.
        db.beginTransaction();
        if (undo) {
            db.execSQL("UPDATE `product` SET `tmpdel` = 0");
            db.execSQL("UPDATE `product_option` SET `tmpdel` = 0");
        } else {
            db.execSQL("DELETE FROM `product` WHERE `tmpdel` = 1");
            db.execSQL("DELETE FROM `product_option` WHERE `tmpdel` = 1");
        }

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public Cursor getProducts(long zona, long pricelist, boolean ngt) {
        Cursor cursor = null;
        try {
            String firstBranchCondition = "";
            if (ngt) {
                firstBranchCondition = " WHERE p.`product_multiple` <> 1 ";
            }

            // The price is the list price if one exists for this pricelist, else the product's own
            // price, plus the zone supplement or 0.0. Example: product_price 5.0, no list row,
            // supplement 0.5 gives 5.5. The LEFT JOINs keep products that have no price or
            // supplement row. The result holds two columns named product_price: the one from p.*
            // and the computed one after it.
            String query = "SELECT p.*, (IFNULL(pr.prices_price, p.product_price) + IFNULL(ps.suples_amount, 0.0)) AS product_price " +
                    "FROM `product` p " +
                    "LEFT JOIN prices pr " +
                    "   ON p._id = pr.prices_product_id " +
                    "   AND pr.prices_pricelist_id = '" + pricelist + "' " +
                    "LEFT JOIN suples ps " +
                    "   ON p._id = ps.suples_product_id " +
                    "   AND ps.suples_zone_id = '" + zona + "' " +
                    "" + firstBranchCondition + "" +
                    "ORDER BY p.`product_parent_id`, p.`product_sort_order` ASC, p.`product_name`";

            cursor = db.rawQuery(query);
        } catch (Exception e) {
            Log.d("dLog-GCDB", e.getMessage());
        }
        // Null when the query throws, so callers must check for null and close the cursor.
        return cursor;
    }

    public Cursor getProducts(int parent, long zona, long pricelist, boolean ngt) {
        Cursor cursor = null;
        try {
            String condition = " p.`product_parent_id` = '" + parent + "' ";

            // a negative parent selects favorites
            if (parent < 0) {
                // Example: parent -2 selects product_favorite = '2'. Integer.MIN_VALUE negates to
                // itself, so it stays negative here.
                condition = " p.`product_favorite` = '" + (-parent) + "' ";
            }

            // ngt leaves out products whose product_multiple is 1.
            if (ngt) {
                condition += " AND p.`product_multiple` <> 1 ";
            }

            String query = "SELECT p.*, (IFNULL(pr.prices_price, p.product_price) + IFNULL(ps.suples_amount, 0.0)) AS product_price " +
                    "FROM `product` p " +
                    "LEFT JOIN prices pr " +
                    "   ON p._id = pr.prices_product_id " +
                    "   AND pr.prices_pricelist_id = '" + pricelist + "' " +
                    "LEFT JOIN suples ps " +
                    "   ON p._id = ps.suples_product_id " +
                    "   AND ps.suples_zone_id = '" + zona + "' " +
                    "WHERE " + condition + " ORDER BY p.`product_sort_order` ASC,  p.`product_name`";

            cursor = db.rawQuery(query);
        } catch (Exception e) {
            Log.d("dLog-GCDB", e.getMessage());
        }
        return cursor;
    }

    public Cursor getOptions() {
        Cursor cursor = db.rawQuery( "SELECT * FROM `options`");
        return cursor;
    }

    public Cursor getOptionValues(long idOption) {
        // idOption is passed as a bound string argument, not joined into the SQL.
        Cursor cursor = db.rawQuery( "SELECT * FROM `option_value` WHERE `option_value_option` = ?", new String[]{"" + idOption});
        return cursor;
    }

    public void addOption(JSONObject jo) {
        db.beginTransaction();
        try {
            // getInt and getString throw before anything is written when a key is missing, so a
            // bad object inserts nothing. The transaction is still marked successful.
            int id = jo.getInt("id");
            String name = jo.getString("name");

            ContentValues contentValues = new ContentValues();
            contentValues.put("_id", id);
            contentValues.put("option_name", name);
            contentValues.put("tmpdel", 0);

            Log.d("dLog-GCDB", "Add Option " + db.insertWithOnConflict("options", null, contentValues).toString());

        } catch (Exception ee) {
            Log.d("dLog-GCDB", "Add Option Exception");
            Log.d("dLog-GCDB", ee.getMessage());
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public void addOptionValue(JSONObject jsonObject) {
        db.beginTransaction();
        try {
            int id = jsonObject.getInt("id");
            int optionId = jsonObject.getInt("option_id");
            String name = jsonObject.getString("name");
            // A missing defval stores 0 in option_value_not_print.
            int defval = jsonObject.optInt( "defval", 0);

            ContentValues contentValues = new ContentValues();
            contentValues.put("_id", id);
            contentValues.put("option_value_option", optionId);
            contentValues.put("option_value_name", name);
            contentValues.put("option_value_not_print", defval);
            contentValues.put("tmpdel", 0);

            Log.d("dLog-GCDB", "Add Option Value " + db.insertWithOnConflict("option_value", null, contentValues).toString());

        } catch (Exception ee) {
            Log.d("dLog-GCDB", "Add Option Value Exception");
            Log.d("dLog-GCDB", ee.getMessage());
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public void removeOptions() {
        db.beginTransaction();
        // Marks options and their values together, to be cleared or deleted later by
        // removeOptions(Boolean).
        db.execSQL("UPDATE `options` SET `tmpdel` = 1");
        db.execSQL("UPDATE `option_value` SET `tmpdel` = 1");
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public void removeOptions(Boolean undo) {
        db.beginTransaction();
        if (undo) {
            db.execSQL("UPDATE `options` SET `tmpdel` = 0");
            db.execSQL("UPDATE `option_value` SET `tmpdel` = 0");
        } else {
            db.execSQL("DELETE FROM `options` WHERE `tmpdel` = 1");
            db.execSQL("DELETE FROM `option_value` WHERE `tmpdel` = 1");
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    //    Добавим цены
    public void addPrice(JSONObject jo) {
        db.beginTransaction();
        try {
            // All three keys are required. A missing one throws before the insert, and the row is
            // skipped.
            int prices_product_id = jo.getInt("product_id");
            int prices_pricelist_id = jo.getInt("pricelist_id");
            Double prices_price = jo.getDouble("price");

            ContentValues contentValues = new ContentValues();
            contentValues.put("prices_product_id", prices_product_id);
            contentValues.put("prices_pricelist_id", prices_pricelist_id);
            contentValues.put("prices_price", prices_price);
            contentValues.put("tmpdel", 0);

            db.insertWithOnConflict("prices", null, contentValues);
            Log.d("dLog-GCDB", "Add Price " + String.valueOf(prices_pricelist_id) + " For Product " + String.valueOf(prices_product_id));

        } catch (Exception ee) {
            Log.d("dLog-GCDB", "Add Price Exception");
            Log.d("dLog-GCDB", ee.getMessage());
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public void removePrices() {
        db.beginTransaction();
        db.execSQL("UPDATE `prices` SET `tmpdel` = 1");
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public void removePrices(Boolean undo) {
        db.beginTransaction();
        if (undo) {
            db.execSQL("UPDATE `prices` SET `tmpdel` = 0");
        } else {
            db.execSQL("DELETE FROM `prices` WHERE `tmpdel` = 1");
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Returns -1 when no price is found anywhere. When multiple is true it returns
     * product_prodsuplmultiple, or 0.00 if the product row is missing, and no zone supplement is
     * added.
     */
    public Double getPriceProduct(int idProduct, long priceList, long idZona, boolean multiple) {
        Double price = Double.valueOf(-1);
        try {
            if (multiple) {
                price = 0.00;
                Cursor cursor = db.rawQuery("SELECT * FROM `product` WHERE `_id` = '" + idProduct + "'");
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        price = cursor.getDouble(cursor.getColumnIndex("product_prodsuplmultiple"));
                    }
                    cursor.close();
                }
            } else
                {
                    // price list entry first (the given list before list 0), then the product's own price
                    Cursor cursor = db.rawQuery("SELECT * FROM `prices` WHERE (`prices_pricelist_id` = " + priceList + " OR " +
                            "`prices_pricelist_id` = 0) AND " +
                            "`prices_product_id` = '" + idProduct + "' ORDER BY `prices_pricelist_id` DESC");
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            price = cursor.getDouble(cursor.getColumnIndex("prices_price"));
                        }
                        cursor.close();
                    }

                    // Any negative list price also falls through to product_price, not just a
                    // missing row.
                    if (price < 0) {
                        cursor = db.rawQuery("SELECT * FROM `product` WHERE `_id` = '" + idProduct + "'");
                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                price = cursor.getDouble(cursor.getColumnIndex("product_price"));
                            }
                            cursor.close();
                        }
                    }

                    // The supplement is added even when price is still -1, so a product with no
                    // price and a 0.5 supplement gives -0.5. Example: 4.0 plus a zone supplement
                    // of 0.5 gives 4.5.
                    Cursor cursorZ = db.rawQuery("SELECT * FROM `suples` WHERE `suples_product_id` = " + idProduct + " AND `suples_zone_id` = '" + idZona + "'");
                    if (cursorZ != null) {
                        if (cursorZ.moveToFirst()) {
                            price += cursorZ.getDouble(cursorZ.getColumnIndex("suples_amount"));
                        }
                        cursorZ.close();
                    }
                }
        } catch (Exception e) {
            // On an exception the method returns whatever price had been reached by then.
            Log.d("dLog-GCDB", e.getMessage());
        }
        return price;
    }

    //    Добавим ценові листы
    public void addPriceList(JSONObject jo) {
        db.beginTransaction();
        try {
            int prices_list_id = jo.getInt("id");
            String prices_name = jo.getString("name");

            ContentValues contentValues = new ContentValues();
            contentValues.put("_id", prices_list_id);
            contentValues.put("pricelist_name", prices_name);
            contentValues.put("tmpdel", 0);

            Log.d("dLog-GCDB", "Add PriceList " + db.insertWithOnConflict("pricelist", null, contentValues).toString());

        } catch (Exception ee) {
            Log.d("dLog-GCDB", "Add PriceList Exception");
            Log.d("dLog-GCDB", ee.getMessage());
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public void removePriceLists() {
        db.beginTransaction();
        db.execSQL("UPDATE `pricelist` SET `tmpdel` = 1");
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public void removePriceLists(Boolean undo) {
        db.beginTransaction();
        if (undo) {
            db.execSQL("UPDATE `pricelist` SET `tmpdel` = 0");
        } else {
            db.execSQL("DELETE FROM `pricelist` WHERE `tmpdel` = 1");
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public Cursor getPriceLists() {
        Cursor cursor = null;
        try {
            // Null when the query throws. Otherwise all rows are returned, ordered by name, marked
            // ones included.
            String query = "SELECT * FROM `pricelist` ORDER BY `pricelist_name`";
            cursor = db.rawQuery(query);
        } catch (Exception e) {
            Log.d("dLog-GCDB", e.getMessage());
        }
        return cursor;
    }

    //    Добавим нуло
    public void addNulo(JSONObject jo) {
        db.beginTransaction();
        try {
            int prices_list_id = jo.getInt("id");
            String prices_name = jo.getString("name");

            ContentValues contentValues = new ContentValues();
            contentValues.put("_id", prices_list_id);
            // No tmpdel value is written here, unlike addPriceList.
            contentValues.put("nulos_name", prices_name);

            Log.d("dLog-GCDB", "Add Nulo " + db.insertWithOnConflict("nulos", null, contentValues).toString());

        } catch (Exception ee) {
            Log.d("dLog-GCDB", "Add Nulo Exception");
            Log.d("dLog-GCDB", ee.getMessage());
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public void removeNulos() {
        db.beginTransaction();
        db.execSQL("UPDATE `nulos` SET `tmpdel` = 1");
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public void removeNulos(Boolean undo) {
        db.beginTransaction();
        if (undo) {
            db.execSQL("UPDATE `nulos` SET `tmpdel` = 0");
        } else {
            db.execSQL("DELETE FROM `nulos` WHERE `tmpdel` = 1");
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public Cursor getNulos() {
        Cursor cursor = null;
        try {
            String query = "SELECT * FROM `nulos` ORDER BY `nulos_name`";
            cursor = db.rawQuery(query);
        } catch (Exception e) {
            Log.d("dLog-GCDB", e.getMessage());
        }
        return cursor;
    }

    //    Добавим размеры
    public void updateSizes(JSONArray ja) {
        // A null array leaves the table untouched. An empty array marks every row and then deletes
        // them all.
        if (ja == null) {
            return;
        }


        db.beginTransactionNonExclusive();
        // Every row is marked first. INSERT OR REPLACE writes tmpdel 0 for each row that arrives,
        // and the DELETE after the loop removes the rest, all inside one transaction.
        db.execSQL("UPDATE `sizes` SET `tmpdel` = 1");

        SQLiteStatement stmtInsert = db.compileStatement(
                "INSERT OR REPLACE INTO sizes ( " +
                        "`_id`, " +
                        "`size_name`, " +
                        "`size_sort_order`, " +
                        "`size_value`, " +
                        "`tmpdel`  " +
                        ") VALUES ( ?, ?, ?, ?, 0 )"
        );

        for (int i = 0; i < ja.length(); i++) {
            JSONObject jsonObject;
            try {
                jsonObject = ja.getJSONObject(i);
            } catch (JSONException e) {
                e.printStackTrace();
                continue;
            }

            String id = getJSONValue(jsonObject, "id", "");
            String name = getJSONValue(jsonObject, "name", "");

            // Rows with an empty id or name are skipped. An existing row sent this way stays
            // marked and is deleted at the end.
            if (id.length() == 0 || name.length() == 0) {
                continue;
            }

            stmtInsert.bindString(1, id);
            stmtInsert.bindString(2, name);
            stmtInsert.bindString(3, getJSONValue(jsonObject, "sort_order", "0"));
            stmtInsert.bindString(4, getJSONValue(jsonObject, "value", "0"));

            stmtInsert.execute();
            // Bindings are cleared so no value from one row carries into the next.
            stmtInsert.clearBindings();
            Log.d("dLog-GCDB", "Add Size " + id);
        }

        db.execSQL("DELETE FROM `sizes` WHERE `tmpdel` = 1");
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public void updateProductSizes(JSONArray ja) {
            if (ja == null) {
                return;
            }


            db.beginTransactionNonExclusive();
            db.execSQL("UPDATE `product_sizes` SET `tmpdel` = 1");

            SQLiteStatement stmtInsert = db.compileStatement(
                    "INSERT OR REPLACE INTO product_sizes ( " +
                            "`_id`, " +
                            "`product_size_product_id`, " +
                            "`product_size_size_id`, " +
                            "`product_size_sort_order`, " +
                            "`product_size_value`, " +
                            "`product_size_escandallo`, " +
                            "`tmpdel`  " +
                            ") VALUES ( ?, ?, ?, ?, ?, ?, 0 )"
            );

            for (int i = 0; i < ja.length(); i++) {
                JSONObject jsonObject;
                try {
                    jsonObject = ja.getJSONObject(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                    continue;
                }

                String id = getJSONValue(jsonObject, "id", "");
                String product_id = getJSONValue(jsonObject, "product_id", "");
                String size_id = getJSONValue(jsonObject, "size_id", "");

                // A row needs id, product_id and size_id. The other fields default to "0".
                if (id.length() == 0 || product_id.length() == 0 || size_id.length() == 0) {
                    continue;
                }

                stmtInsert.bindString(1, id);
                stmtInsert.bindString(2, product_id);
                stmtInsert.bindString(3, size_id);
                stmtInsert.bindString(4, getJSONValue(jsonObject, "sort_order", "0"));
                // The JSON key suplem is stored in product_size_value.
                stmtInsert.bindString(5, getJSONValue(jsonObject, "suplem", "0"));
                stmtInsert.bindString(6, getJSONValue(jsonObject, "escandallo", "0"));

                stmtInsert.execute();
                stmtInsert.clearBindings();
                Log.d("dLog-GCDB", "Add Product Size " + id);
            }

            db.execSQL("DELETE FROM `product_sizes` WHERE `tmpdel` = 1");
            db.setTransactionSuccessful();
            db.endTransaction();
    }

    public Cursor getProductSizes(int idProduct) {
        // The INNER JOIN drops product sizes whose size_id has no row in sizes. Rows are ordered
        // by the product's own order, then by the size's order.
        String query = "SELECT t1.*, t2.size_sort_order, t2.size_value, t2.size_name " +
                "FROM product_sizes t1 " +
                "INNER JOIN sizes t2 ON t1.product_size_size_id = t2._id " +
                "WHERE t1.product_size_product_id = '" + idProduct + "' " +
                "ORDER BY t1.product_size_sort_order ASC, t2.size_sort_order ASC";
        return db.rawQuery(query);
    }

    public void updateTramos(JSONArray ja) {
        if (ja == null) {
            return;
        }

        db.beginTransactionNonExclusive();
        // Same mark, replace, then sweep cycle as updateSizes.
        db.execSQL("UPDATE `tramos` SET `tmpdel` = 1");

        SQLiteStatement stmtInsert = db.compileStatement(
                "INSERT OR REPLACE INTO tramos ( " +
                        "`_id`, " +
                        "`tramo_name`, " +
                        "`tramo_sort_order`, " +
                        "`tmpdel`  " +
                        ") VALUES ( ?, ?, ?, 0 )"
        );

        for (int i = 0; i < ja.length(); i++) {
            JSONObject jsonObject;
            try {
                jsonObject = ja.getJSONObject(i);
            } catch (JSONException e) {
                e.printStackTrace();
                continue;
            }

            String id = getJSONValue(jsonObject, "id", "");
            String name = getJSONValue(jsonObject, "name", "");

            if (id.length() == 0 || name.length() == 0) {
                continue;
            }

            stmtInsert.bindString(1, id);
            stmtInsert.bindString(2, name);
            stmtInsert.bindString(3, getJSONValue(jsonObject, "sort_order", "0"));

            stmtInsert.execute();
            stmtInsert.clearBindings();
            Log.d("dLog-GCDB", "Add Tramo " + id);
        }

        db.execSQL("DELETE FROM `tramos` WHERE `tmpdel` = 1");
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public JSONArray getTramoList() {
        String query = "SELECT * FROM tramos ORDER BY tramo_sort_order ASC";
        Cursor cursor = db.rawQuery(query);

        JSONArray ja = new JSONArray();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                try {
                    JSONObject jo = new JSONObject();
                    jo.putOpt("id", cursor.getLong(cursor.getColumnIndex("_id")));
                    jo.putOpt("name", cursor.getString(cursor.getColumnIndex("tramo_name")));
                    jo.putOpt("sort_order", cursor.getInt(cursor.getColumnIndex("tramo_sort_order")));
                    ja.put(jo);
                } catch (Exception e) {
                    // A row that fails to convert is skipped and the rest are still read.
                    continue;
                }
            }

            cursor.close();
        }

        // no tramos stored: fall back to the four default ones
        if (ja.length() == 0) {
            // Each default is built in its own try, so a failed resource lookup drops only that
            // entry. The ids and sort_order run 0 to 3.
            try {
                JSONObject jo = new JSONObject();
                jo.putOpt("id", 0);
                jo.putOpt("name", con.getResources().getString(R.string.btn_menu_order_0));
                jo.putOpt("sort_order", 0);
                ja.put(jo);
            } catch (Exception e) { }

            try {
                JSONObject jo = new JSONObject();
                jo.putOpt("id", 1);
                jo.putOpt("name", con.getResources().getString(R.string.btn_menu_order_1));
                jo.putOpt("sort_order", 1);
                ja.put(jo);
            } catch (Exception e) { }

            try {
                JSONObject jo = new JSONObject();
                jo.putOpt("id", 2);
                jo.putOpt("name", con.getResources().getString(R.string.btn_menu_order_2));
                jo.putOpt("sort_order", 2);
                ja.put(jo);
            } catch (Exception e) { }

            try {
                JSONObject jo = new JSONObject();
                jo.putOpt("id", 3);
                jo.putOpt("name", con.getResources().getString(R.string.btn_menu_order_3));
                jo.putOpt("sort_order", 3);
                ja.put(jo);
            } catch (Exception e) { }
        }

        return ja;
    }

    public String getTramoName(int id_tramo) {
        String tramo_name = "";

        Cursor cursor = db.rawQuery( "SELECT * FROM tramos WHERE _id = ?", new String[]{"" + id_tramo});

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                tramo_name = cursor.getString(cursor.getColumnIndex("tramo_name"));
            }
            cursor.close();
        }

        // A missing row and a stored empty name both fall back to the default names. Any id other
        // than 1, 2 or 3 gets the order 0 name.
        if (tramo_name.length() == 0) {
            tramo_name = con.getResources().getString(R.string.btn_menu_order_0);

            switch (id_tramo) {
                case 1: {
                    tramo_name = con.getResources().getString(R.string.btn_menu_order_1);
                    break;
                }

                case 2: {
                    tramo_name = con.getResources().getString(R.string.btn_menu_order_2);
                    break;
                }

                case 3: {
                    tramo_name = con.getResources().getString(R.string.btn_menu_order_3);
                    break;
                }
            }
        }

        return tramo_name;
    }

    /**
     * Same mark, replace, then sweep cycle as updateSizes. Only id is required, and product, zone
     * and amount default to "0".
     */
    public void updateSuples(JSONArray ja) {
        db.beginTransactionNonExclusive();
        db.execSQL("UPDATE `suples` SET `tmpdel` = 1");

        SQLiteStatement stmtInsert = db.compileStatement(
                "INSERT OR REPLACE INTO suples ( " +
                        "`_id`, " +
                        "`suples_product_id`, " +
                        "`suples_zone_id`, " +
                        "`suples_amount`, " +
                        "`tmpdel`  " +
                        ") VALUES ( ?, ?, ?, ?, 0 )"
        );

        for (int i = 0; i < ja.length(); i++) {
            JSONObject jsonObject;
            try {
                jsonObject = ja.getJSONObject(i);
            } catch (JSONException e) {
                e.printStackTrace();
                continue;
            }

            String id = getJSONValue(jsonObject, "id", "");

            if (id.length() == 0) {
                continue;
            }

            stmtInsert.bindString(1, id);
            stmtInsert.bindString(2, getJSONValue(jsonObject, "product_id", "0"));
            stmtInsert.bindString(3, getJSONValue(jsonObject, "zone_id", "0"));
            stmtInsert.bindString(4, getJSONValue(jsonObject, "amount", "0"));

            stmtInsert.execute();
            stmtInsert.clearBindings();
            Log.d("dLog-GCDB", "Add Suple " + id);
        }

        db.execSQL("DELETE FROM `suples` WHERE `tmpdel` = 1");
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public void addProductSuple(JSONObject jo) {
        db.beginTransaction();
        try {
            int id = jo.getInt("id");
            int product_id = jo.getInt("product_id");
            int zone_id = jo.getInt("zone_id");
            double amount = jo.getDouble("amount");

            ContentValues contentValues = new ContentValues();
            contentValues.put("_id", id);
            contentValues.put("suples_product_id", product_id);
            contentValues.put("suples_zone_id", zone_id);
            // No tmpdel value is written here, unlike the rows written by updateSuples.
            contentValues.put("suples_amount", amount);

            Log.d("dLog-GCDB", "Add Suple " + db.insertWithOnConflict("suples", null, contentValues).toString());

        } catch (Exception ee) {
            Log.d("dLog-GCDB", "Add Suple Exception");
            Log.d("dLog-GCDB", ee.getMessage());
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public void removeSuples() {
        db.beginTransaction();
        // Only marks the rows. They stay in the table until something deletes rows with tmpdel =
        // 1.
        db.execSQL("UPDATE `suples` SET `tmpdel` = 1");
        db.setTransactionSuccessful();
        db.endTransaction();
    }
}
