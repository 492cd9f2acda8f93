package ua.com.telvolio.steeltpv;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"deprecation", "unused"})
public class DB {

	Context con;
	MyDBHandler db;

	public Cursor getOrderProductsWithQuantity(final int order) {
		Cursor cs = null;
		try {
			cs = db.rawQuery("SELECT `orders_products`.*, " + "`product`.`product_name`, " + "`product`.`product_multiple`, " + "`product`.`product_printers`, " + "`sizes`.`size_name`, " + "`sizes`.`size_value`, " + "CASE " + "   WHEN `orders_products`.`_id` < 0 "
					+ "       THEN 'Z' " + "   WHEN `orders_products`.`orders_products_depend_id` < 0 " + "       THEN 'X' " + "   ELSE 'A' END AS sort1, " + "CASE " + "   WHEN `orders_products`.`orders_products_depend_id` = 0 "
					+ "       THEN SUBSTR('0000000000' || ABS(`orders_products`.`_id`), -10) " + "   ELSE SUBSTR('0000000000' || ABS(`orders_products`.`orders_products_depend_id`), -10) END AS sort2, " + "CASE "
					+ "   WHEN `orders_products`.`orders_products_depend_id` = 0 " + "       THEN 'Z' " + "   ELSE 'A' END AS sort3, " + "SUBSTR('0000000000' || ABS(`orders_products`.`_id`), -10) AS sort4 " + "FROM `orders_products` "
					+ "LEFT JOIN `product` ON `orders_products_product` = `product`.`_id` " + "LEFT JOIN `sizes` ON `orders_products_size_id` = `sizes`.`_id` " + "WHERE `orders_products_order` = " + order
					+ " AND orders_products_quantity >= 0.001 " + "ORDER BY sort1 || sort2 || sort3 || sort4 DESC");
		} catch (final Exception ex) {
			Log.d("dLog-GCDB", ex.getMessage());
		}
		return cs;
	}

	public long getProductIdByOrderProductId(final long id) {
		long prid = 0;
		final Cursor cs = db.rawQuery("SELECT * FROM `orders_products` WHERE `_id` = " + id);
		if (cs != null) {
			if (cs.moveToFirst()) {
				prid = cs.getLong(cs.getColumnIndex("orders_products_product"));
			}
			cs.close();
		}
		return prid;
	}

	public int getOrderProductCurrentMultipleCount(final long id) {
		int cnt = 0;
		final Cursor cs = db.rawQuery("SELECT COUNT(*) AS total FROM `orders_products` WHERE `orders_products_depend_id` = " + id);
		if (cs != null) {
			if (cs.moveToFirst()) {
				cnt = cs.getInt(0);
			}
			cs.close();
		}
		return cnt;
	}

	public Cursor getOrderProductsWithSorts(final long id) {
		return getOrderProductsWithSorts(id, false);
	}

	public Cursor getOrderProductsWithSorts(final long id, final boolean reverse) {
		Cursor cs = null;
		try {
			final StringBuilder builder = new StringBuilder();

			builder.append("SELECT `orders_products`.*, ")
					.append("`product`.`product_name`, ")
					.append("`product`.`product_multiple`, ")
					.append("`product`.`product_printers`, ")
					.append("`sizes`.`size_name`, ")
					.append("`sizes`.`size_value`, ")
					.append("CASE ")
					.append("   WHEN `orders_products`.`_id` < 0 ")
					.append("       THEN 'Z' ")
					.append("   WHEN `orders_products`.`orders_products_depend_id` < 0 ")
					.append("       THEN 'X' ")
					.append("   ELSE 'A' END AS sort1, ")
					.append("CASE ")
					.append("   WHEN `orders_products`.`orders_products_depend_id` = 0 ")
					.append("       THEN SUBSTR('0000000000' || ABS(`orders_products`.`_id`), -10) ")
					.append("   ELSE SUBSTR('0000000000' || ABS(`orders_products`.`orders_products_depend_id`), -10) END AS sort2, ")
					.append("CASE ")
					.append("   WHEN `orders_products`.`orders_products_depend_id` = 0 ")
					.append("       THEN 'Z' ")
					.append("   ELSE 'A' END AS sort3, ");
			if (reverse) {
				// dependent rows are ordered in reverse of their ids
				builder.append("CASE ")
						.append("   WHEN `orders_products`.`orders_products_depend_id` = 0 ")
						.append("       THEN SUBSTR('0000000000' || ABS(`orders_products`.`_id`), -10) ")
						.append("   ELSE SUBSTR('0000000000' || ABS(1000000000 - ABS(`orders_products`.`_id`)), -10) END AS sort4 ");
			} else {
				builder.append("SUBSTR('0000000000' || ABS(`orders_products`.`_id`), -10) AS sort4 ");
			}
			builder.append("FROM `")
					.append("orders_products")
					.append("` LEFT JOIN `")
					.append("product")
					.append("` ON `")
					.append("orders_products_product")
					.append("` = `")
					.append("product")
					.append("`.`")
					.append("_id")
					.append("` LEFT JOIN `")
					.append("sizes")
					.append("` ON `")
					.append("orders_products_size_id")
					.append("` = `")
					.append("sizes")
					.append("`.`")
					.append("_id")
					.append("` WHERE `")
					.append("orders_products_order")
					.append("` = ").append(id).append(" ORDER BY sort1 || sort2 || sort3 || sort4 DESC");

			cs = db.rawQuery(builder.toString());
		} catch (final Exception ex) {
			Log.d("dLog-GCDB", ex.getMessage());
		}
		return cs;
	}

	public Cursor getOrderProducts(final Long order) {
		Cursor cs = null;
		try {
			cs = db.rawQuery("SELECT `orders_products`.*, `product`.`product_name`, `product`.`product_multiple`, `sizes`.`size_name`, `sizes`.`size_value` FROM `orders_products` LEFT JOIN `product` ON `orders_products_product` = `product`.`_id` LEFT JOIN `sizes` ON `orders_products_size_id` = `sizes`.`_id` WHERE `orders_products_order` = "
					+ order + " ORDER BY `orders_products`.`_id` DESC");
		} catch (final Exception ex) {
			Log.d("dLog-GCDB", ex.getMessage());
		}
		return cs;
	}

	public void addUser(final JSONObject jsonUser) {
		try {
			final int wid = jsonUser.getInt("id");
			final int perm = jsonUser.getInt("perm");
			final String login = jsonUser.getString("login");
			final String name = jsonUser.getString("name");
			final String password = jsonUser.getString("password");

			db.beginTransaction();

			final ContentValues values = new ContentValues();
			values.put("_id", wid);
			values.put("user_login", login.toLowerCase());
			values.put("user_name", name);
			values.put("user_password", password);
			values.put("user_perm", perm);
			values.put("tmpdel", 0);

			final Long r = db.insertWithOnConflict("user", null, values);
			Log.d("dLog-GCDB", "Add User " + r.toString());
			db.setTransactionSuccessful();
		} catch (final Exception ex) {
			Log.d("dLog-GCDB", "Add User Exception");
			Log.d("dLog-GCDB", ex.getMessage());
		} finally {
			db.endTransaction();
		}
	}

	public void removeUsers() {
		db.execSQL("UPDATE `user` SET `tmpdel` = 1");
	}
	public void removeUsers(final Boolean restore) {
		db.beginTransaction();
		if (restore) {
			db.execSQL("UPDATE `user` SET `tmpdel` = 0");
		} else {
			db.execSQL("DELETE FROM `user` WHERE `tmpdel` = 1");
		}
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	public int login(final String login, final String password) {
		int id = 0;
		try {
			final Cursor cs = db.rawQuery("SELECT * FROM `user` WHERE `user_login` = " + DatabaseUtils.sqlEscapeString(login.toLowerCase()) + " AND `user_password` = '" + DB.md5(password) + "'");
			if (cs != null) {
				if (cs.moveToFirst()) {
					id = cs.getInt(cs.getColumnIndex("_id"));
				}
				cs.close();
			}
		} catch (final Exception ex) {
			Log.d("dLog-GCDB", ex.getMessage());
		}
		return id;
	}

	public int login(final String login, final String password, final int access) {
		int id = 0;
		try {
			final Cursor cs = db.rawQuery("SELECT * FROM `user` WHERE `user_login` = " + DatabaseUtils.sqlEscapeString(login.toLowerCase()) + " AND `user_password` = '" + DB.md5(password) + "' AND `user_perm` >= '" + access + "' ");
			if (cs != null) {
				if (cs.moveToFirst()) {
					id = cs.getInt(cs.getColumnIndex("_id"));
				}
				cs.close();
			}
		} catch (final Exception ex) {
			Log.d("dLog-GCDB", ex.getMessage());
		}
		return id;
	}

	public String getUserName(final long id) {
		String name = "";
		try {
			final Cursor cs = db.rawQuery("SELECT * FROM `user` WHERE `_id` = " + id);
			if (cs != null) {
				if (cs.moveToFirst()) {
					name = cs.getString(cs.getColumnIndex("user_name"));
				}
				cs.close();
			}
		} catch (final Exception ex) {
			Log.d("dLog-GCDB", ex.getMessage());
		}
		return name;
	}

	public String getUserLogin(final int id) {
		String login = "";
		try {
			final Cursor cs = db.rawQuery("SELECT * FROM `user` WHERE `_id` = " + id);
			if (cs != null) {
				if (cs.moveToFirst()) {
					login = cs.getString(cs.getColumnIndex("user_login"));
				}
				cs.close();
			}
		} catch (final Exception ex) {
			Log.d("dLog-GCDB", ex.getMessage());
		}
		return login;
	}

	public int getUserPerm(final int id) {
		int perm = 0;
		try {
			final Cursor cs = db.rawQuery("SELECT * FROM `user` WHERE `_id` = " + id);
			if (cs != null) {
				if (cs.moveToFirst()) {
					perm = cs.getInt(cs.getColumnIndex("user_perm"));
				}
				cs.close();
			}
		} catch (final Exception ex) {
			Log.d("dLog-GCDB", ex.getMessage());
		}
		return perm;
	}

	public Cursor getUsers() {
		Cursor cs = null;
		try {
			cs = db.rawQuery("SELECT * FROM `user` ORDER BY `user_name`");
		} catch (final Exception ex) {
			Log.d("dLog-GCDB", ex.getMessage());
		}
		return cs;
	}

	public void addCategory(final JSONObject jsonCat) {
		try {
			String cname = "";
			final int cid = jsonCat.getInt("id");
			try {
				cname = jsonCat.getString("name");
			} catch (final Exception ex) {
				ex.printStackTrace();
			}
			String cbg = "";
			try {
				cbg = jsonCat.getString("bg");
			} catch (final Exception ex) {
				ex.printStackTrace();
			}
			String cclr = "";
			try {
				cclr = jsonCat.getString("color");
			} catch (final Exception ex) {
				ex.printStackTrace();
			}
			String cimg = "";
			try {
				cimg = jsonCat.getString("image");
			} catch (final Exception ex) {
				ex.printStackTrace();
			}
			int corder = 0;
			try {
				corder = jsonCat.getInt("order");
			} catch (final Exception ex) {
				ex.printStackTrace();
			}

			final ContentValues values = new ContentValues();
			values.put("_id", cid);
			values.put("category_name", cname);
			values.put("category_background", cbg);
			values.put("category_text_color", cclr);
			values.put("category_image", cimg);
			values.put("category_order", corder);
			values.put("tmpdel", 0);

			final Long r = db.insertWithOnConflict("category", null, values);

			Log.d("dLog-GCDB", "Add Category " + r.toString());
		} catch (final Exception ex) {
			Log.d("dLog-GCDB", "Add Category Exception");
			Log.d("dLog-GCDB", ex.getMessage());
		}
	}

	public void removeCategories() {
		db.beginTransaction();
		db.execSQL("UPDATE `category` SET `tmpdel` = 1");
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	public void removeCategories(final Boolean restore) {
		db.beginTransaction();
		if (restore) {
			db.execSQL("UPDATE `category` SET `tmpdel` = 0");
		} else {
			db.execSQL("DELETE FROM `category` WHERE `tmpdel` = 1");
		}
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	public Cursor getCategories() {
		Cursor cs = null;
		try {
			new Setting(con);
			cs = db.rawQuery("SELECT * FROM `category` ORDER BY `category_order` ASC, `category_name` ASC");
		} catch (final Exception ex) {
			Log.d("dLog-GCDB", ex.getMessage());
		}
		return cs;
	}

	public void updateProducts(final JSONArray json) {
		db.beginTransactionNonExclusive();

		// mark all rows; rows present in the list are written back with tmpdel = 0
		db.execSQL("UPDATE `product` SET `tmpdel` = 1");
		db.execSQL("UPDATE `product_option` SET `tmpdel` = 1");

		final SQLiteStatement qProd = db.compileStatement("INSERT OR REPLACE INTO product ( `_id`, `product_name`, `product_background`, `product_parent_id`, `product_quantity`, `product_image`, `product_price`, `product_tax`, `product_price_text`, `product_printname`, `product_kitchen`, `product_kitchenname`, `product_text_color`, `product_sort_order`, `product_favorite`, `product_printers`, `product_multiple`, `product_prodsuplmultiple`, `product_multisteps`, `tmpdel`  ) VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0 )");

		final SQLiteStatement qOption = db.compileStatement("INSERT OR REPLACE INTO product_option ( `product_option_product`, `product_option_option`, `product_option_sort_order`, `tmpdel`  ) VALUES ( ?, ?, ?, 0 )");

		JSONObject prodJson;
		for (int i = 0; i < json.length(); i++) {
			try {
				prodJson = json.getJSONObject(i);
			} catch (final JSONException e0) {
				e0.printStackTrace();
				continue;
			}

			final String pId = this.getJSONValue(prodJson, "id", "");
			if (pId.length() == 0)
				continue;

			qProd.bindString(1, pId);
			qProd.bindString(2, this.getJSONValue(prodJson, "name", ""));
			qProd.bindString(3, this.getJSONValue(prodJson, "bg", ""));
			qProd.bindString(4, this.getJSONValue(prodJson, "parent", "0"));
			qProd.bindString(5, this.getJSONValue(prodJson, "quantity", "0"));
			qProd.bindString(6, this.getJSONValue(prodJson, "image", ""));
			qProd.bindString(7, this.getJSONValue(prodJson, "price", "0"));
			qProd.bindString(8, this.getJSONValue(prodJson, "tax", "0"));
			qProd.bindString(9, this.getJSONValue(prodJson, "pricetext", ""));
			qProd.bindString(10, this.getJSONValue(prodJson, "print", ""));
			qProd.bindString(11, this.getJSONValue(prodJson, "kitchen", "0"));
			qProd.bindString(12, this.getJSONValue(prodJson, "kitchenname", ""));
			qProd.bindString(13, this.getJSONValue(prodJson, "color", ""));
			qProd.bindString(14, this.getJSONValue(prodJson, "sortorder", "0"));
			qProd.bindString(15, this.getJSONValue(prodJson, "favorite", "0"));
			qProd.bindString(16, this.getJSONValue(prodJson, "printers", ""));
			qProd.bindString(17, this.getJSONValue(prodJson, "multiple", "0"));
			qProd.bindString(18, this.getJSONValue(prodJson, "prodsuplmultiple", "0"));
			qProd.bindString(19, this.getJSONValue(prodJson, "multisteps", "0"));

			qProd.execute();
			qProd.clearBindings();

			try {
				final JSONArray option = prodJson.getJSONArray("options");
				for (int j = 0; j < option.length(); j++) {
					try {
						final int optionId = option.getInt(j);

						qOption.bindString(1, pId);
						qOption.bindString(2, "" + optionId);
						qOption.bindString(3, "" + j);

						qOption.execute();
						qOption.clearBindings();
					} catch (final Exception e1) {
						e1.printStackTrace();
					}
				}
			} catch (final Exception e2) {
				e2.printStackTrace();
			}
			Log.d("dLog-GCDB", "Add Product " + pId);
		}

		db.execSQL("DELETE FROM `product` WHERE `tmpdel` = 1");
		db.execSQL("DELETE FROM `product_option` WHERE `tmpdel` = 1");

		db.setTransactionSuccessful();
		db.endTransaction();
	}

	private String getJSONValue(final JSONObject object, final String key, final String defValue) {
		String value = defValue;
		try {
			if (object.has(key)) {
				value = object.getString(key);
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return value;
	}

	public void addProduct(final JSONObject jsonProd) {
		try {
			int pid = jsonProd.getInt("id");
			int pparent = 0;
			try {
				pparent = jsonProd.getInt("parent");
			} catch (final Exception ex) {
				ex.printStackTrace();
			}
			Double pquantity = 0d;
			try {
				pquantity = jsonProd.getDouble("quantity");
			} catch (final Exception ex) {
				ex.printStackTrace();
			}
			String pname = "";
			try {
				pname = jsonProd.getString("name");
			} catch (final Exception ex) {
				ex.printStackTrace();
			}
			String pbg = "";
			try {
				pbg = jsonProd.getString("bg");
			} catch (final Exception ex) {
				ex.printStackTrace();
			}
			String pclr = "";
			try {
				pclr = jsonProd.getString("color");
			} catch (final Exception ex) {
				ex.printStackTrace();
			}
			double pprice = 0d;
			try {
				pprice = jsonProd.getDouble("price");
			} catch (final Exception ex) {
				ex.printStackTrace();
			}
			double ptax = 0d;
			try {
				ptax = jsonProd.getDouble("tax");
			} catch (final Exception ex) {
				ex.printStackTrace();
			}
			String ptext = "";
			try {
				ptext = jsonProd.getString("pricetext");
			} catch (final Exception ex) {
				ex.printStackTrace();
			}
			int pkit = 0;
			try {
				pkit = jsonProd.getInt("kitchen");
			} catch (final Exception ex) {
				ex.printStackTrace();
			}
			String pkitn = "";
			try {
				pkitn = jsonProd.getString("kitchenname");
			} catch (final Exception ex) {
				ex.printStackTrace();
			}
			String pprint = "";
			try {
				pprint = jsonProd.getString("print");
			} catch (final Exception ex) {
				ex.printStackTrace();
			}

			String pimg = "";
			try {
				pimg = jsonProd.getString("image");
			} catch (final Exception ex) {
				ex.printStackTrace();
			}
			JSONArray pOptions = null;
			try {
				pOptions = jsonProd.getJSONArray("options");
			} catch (final Exception ex) {
				ex.printStackTrace();
			}

			final ContentValues values = new ContentValues();
			values.put("_id", pid);
			values.put("product_name", pname);
			values.put("product_background", pbg);
			values.put("product_parent_id", pparent);
			values.put("product_quantity", pquantity);
			values.put("product_image", pimg);
			values.put("product_price", pprice);
			values.put("product_tax", ptax);
			values.put("product_price_text", ptext);
			values.put("product_printname", pprint);
			values.put("product_kitchen", pkit);
			values.put("product_kitchenname", pkitn);
			values.put("product_text_color", pclr);
			values.put("tmpdel", 0);

			final Long r = db.insertWithOnConflict("product", null, values);

			db.beginTransaction();
			if (pOptions != null) {
				for (int i = 0; i < pOptions.length(); i++) {
					try {
						final int optionId = pOptions.getInt(i);

						values.clear();
						values.put("product_option_product", pid);
						values.put("product_option_option", optionId);
						values.put("product_option_sort_order", i);
						values.put("tmpdel", 0);

						db.execSQL("DELETE FROM product_option WHERE product_option_product = " + pid + " AND product_option_option = " + optionId);
						db.insertWithOnConflict("product_option", null, values);
					} catch (final Exception e) {
						e.printStackTrace();
					}
				}
			}
			db.setTransactionSuccessful();

			Log.d("dLog-GCDB", "Add Product " + r.toString());
		} catch (final Exception ex) {
			Log.d("dLog-GCDB", "Add Product Exception");
			Log.d("dLog-GCDB", ex.getMessage());
		} finally {
			db.endTransaction();
		}
	}

	public void removeProducts() {
		db.beginTransaction();
		db.execSQL("UPDATE `product` SET `tmpdel` = 1");
		db.execSQL("UPDATE `product_option` SET `tmpdel` = 1");
		db.setTransactionSuccessful();
		db.endTransaction();
	}
}
