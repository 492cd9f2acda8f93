package ua.com.telvolio.steeltpv;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import org.json.JSONObject;

/**
 * Single shared access point to MyDBHandler. The database is opened when the instance is created.
 */
public class DB {

	private static DB mDB;
    private static Object oSync = new Object();

	private final String LOG_TAG = "dLog-GCDB";

	MyDBHandler db;
	Context con;

	private DB(Context context) {
		db = new MyDBHandler(context, null);
		con = context;
        db.openDB();
	}
	
	private DB(Context context, SQLiteDatabase.CursorFactory factory) {
		db = new MyDBHandler(context, factory);
		con = context;
        db.openDB();
	}
	
	/**
	 * The first call's context and factory create the instance. Arguments of later calls are
	 * ignored.
	 */
	public static DB getInstance(Context context, SQLiteDatabase.CursorFactory factory) {
        if (mDB != null) return mDB;

        synchronized (oSync)
        {
            if (mDB == null)
                mDB = new DB(context, factory);
        }

        return mDB;
	}

	public static DB getInstance(Context context) {
        if (mDB != null) return mDB;

        synchronized (oSync)
        {
            if (mDB == null)
                mDB = new DB(context);
        }

        return mDB;
	}

    public void exportDB(){
        db.exportDB();
    }

    public void beginTransaction() {
		db.beginTransaction();
	}

    public void setTransactionSuccessful() {
		db.setTransactionSuccessful();
	}

    public void endTransaction() {
		db.endTransaction();
	}

    public Cursor rawQuery(String query) {
        return db.rawQuery(query);
    }

    public long insert(String table, String clause, ContentValues cv) {
        return db.insert(table, clause, cv);
    }

    public int update(String table, ContentValues cv, String where, String[] args) {
        return db.update(table, cv, where, args);
    }
	
	public void execSQL(String sql, String[] params) {
        db.execSQL(sql, params);
    }

	/**
	 * Other queries compare this text directly, so the field order and zero padding must stay as
	 * they are.
	 */
	private String getDateTime() {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		Date date = new Date();
		return dateFormat.format(date);
	}

	private String getDateTime(Date date) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		return dateFormat.format(date);
	}

	private String getDate() {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		Date date = new Date();
		return dateFormat.format(date);
	}

	private String getDate(Date date) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		return dateFormat.format(date);
	}
    
    //-----------------------Money-------------------------------------------------
	public void addMoney(JSONObject obj) {
    	try {
    		// A missing id or description throws, and the exception is logged. The money is then
    		// skipped.
    		int id = obj.getInt("id");
        	
        	String name = obj.getString("description");
        	Double nomicial = obj.getDouble("value");
        	// ctrl is optional and defaults to 0.
        	int ctrl = obj.optInt("ctrl", 0);
        	ContentValues cv = new ContentValues();
			cv.put("_id", id);
			cv.put("money_name", name);
			cv.put("money_value", nomicial);
			cv.put("money_ctrl", ctrl);
			// tmpdel 0 keeps this row from being deleted by removeMoney(false).
			cv.put("tmpdel", 0);

			Long mor = db.insertWithOnConflict("money", null, cv);
    		Log.d(LOG_TAG, "Add Money " + mor.toString());
		} catch (Exception e) {
    		Log.d(LOG_TAG, "Add Money Exception");
    		Log.d(LOG_TAG, e.getMessage());
		}
	}
	
	/**
	 * First phase: marks every money row with tmpdel 1 before a fresh list is added.
	 */
	public void removeMoney() {
    	db.beginTransaction();
		db.execSQL("UPDATE `money` SET `tmpdel` = 1");
    	db.setTransactionSuccessful();
    	db.endTransaction();
	}
	
	/**
	 * Second phase of the sync that removeMoney() starts. Rows re-added through addMoney carry
	 * tmpdel 0. With false, rows still marked 1 are deleted; with true, every mark is cleared and
	 * nothing is deleted. Example: rows 1, 2 and 3 are marked, then 1 and 3 are re-added; false
	 * leaves rows 1 and 3.
	 */
	public void removeMoney(Boolean delOldOnly) {
    	db.beginTransaction();
		if (delOldOnly) {
			db.execSQL("UPDATE `money` SET `tmpdel` = 0");
		} else {
			db.execSQL("DELETE FROM `money` WHERE `tmpdel` = 1");
		}
    	db.setTransactionSuccessful();
    	db.endTransaction();
	}
	
	public Cursor getMoneys() {
		return db.rawQuery("SELECT * FROM `money`");
	}

	//-----------------------Payment Types-------------------------------------------------
	public void addPaymentType(JSONObject obj) {
		try {
			int id = obj.getInt("id");
			String name = obj.getString("name");
			ContentValues cv = new ContentValues();
			cv.put("_id", id);
			cv.put("payment_type_name", name);
			cv.put("tmpdel", 0);

			Long mor = db.insertWithOnConflict("payment_type", null, cv);
			Log.d(LOG_TAG, "Add Payment Method " + mor.toString());
		} catch (Exception e) {
			Log.d(LOG_TAG, "Add Payment Method Exception");
			Log.d(LOG_TAG, e.getMessage());
		}
	}

	public void removePaymentType() {
		db.beginTransaction();
		db.execSQL("UPDATE `payment_type` SET `tmpdel` = 1");
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	public void removePaymentType(Boolean delOldOnly) {
		db.beginTransaction();
		if (delOldOnly) {
			db.execSQL("UPDATE `payment_type` SET `tmpdel` = 0");
		} else {
			db.execSQL("DELETE FROM `payment_type` WHERE `tmpdel` = 1");
		}
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	public Cursor getPaymentTypes() {
		return db.rawQuery("SELECT * FROM `payment_type`");
	}

	//-----------------------Accounts-------------------------------------------------
	public void addAccount(JSONObject obj) {
		try {
			int id = obj.getInt("id");
			String name = obj.getString("name");
			// cabe0 is optional and defaults to 0.
			int cabe0 = obj.optInt("cabe0", 0);
			ContentValues cv = new ContentValues();
			cv.put("_id", id);
			cv.put("account_name", name);
			cv.put("account_cabe0", cabe0);
			cv.put("tmpdel", 0);

			Long mor = db.insertWithOnConflict("shift_account", null, cv);
			Log.d(LOG_TAG, "Add Account " + mor.toString());
		} catch (Exception e) {
			Log.d(LOG_TAG, "Add Account Exception");
			Log.d(LOG_TAG, e.getMessage());
		}
	}

	public void removeAccount() {
		db.beginTransaction();
		db.execSQL("UPDATE `shift_account` SET `tmpdel` = 1");
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	public void removeAccount(Boolean delOldOnly) {
		db.beginTransaction();
		if (delOldOnly) {
			db.execSQL("UPDATE `shift_account` SET `tmpdel` = 0");
		} else {
			db.execSQL("DELETE FROM `shift_account` WHERE `tmpdel` = 1");
		}
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	public Cursor getAccounts() {
		return db.rawQuery("SELECT * FROM `shift_account`");
	}

    //-----------------------Money Move-------------------------------------------------
	public Long addMoneyMove(int status, Double debet, Double credit, int userId, String desc, int ticket, int type, long pay_type) {
    	// Stays 0 when nothing is inserted or the insert throws.
    	Long mmId = 0L;

		// Nothing is stored when both amounts are zero, and 0 is returned. Both amounts are
		// unboxed here, outside the try, so they must be non-null.
		if ((debet == 0) && (credit == 0)) {
			return mmId;
		}
    	try {
    		ContentValues cv = new ContentValues();
			cv.put("money_move_date_added", getDateTime());
			cv.put("money_move_date_edit", getDateTime());
			cv.put("money_move_status", status);
			cv.put("money_move_debet", debet);
			cv.put("money_move_credit", credit);
			cv.put("money_move_user", userId);
			cv.put("money_move_description", desc);
			cv.put("money_move_order", ticket);
			// Gets 0 when no shift is open.
			cv.put("money_move_shift", getOpenedShift("t"));
			cv.put("money_move_type", type);
			cv.put("money_move_payment_type", pay_type);
        	
	    	mmId = db.insert("money_move", null, cv);
    		Log.d(LOG_TAG, "Add Money Move " + mmId.toString());
		} catch (Exception e) {
    		Log.d(LOG_TAG, "Add Money Move Exception");
    		if (e.getMessage() != null) {
				Log.d(LOG_TAG, e.getMessage());
    		}
		}
		return mmId;
	}
	
	public Cursor getMoneyMoves(Date oneday) {
    	Cursor mm = null;
    	try {
    		mm = db.rawQuery("SELECT `money_move`.*, `user`.`user_name`"
					+ " FROM `money_move`"
					+ " LEFT JOIN `user`"
					+ "    ON `money_move_user` = `user`.`_id`"
					+ " WHERE `money_move_date_added` >= '" + getDate(oneday) + " 00:00:00'"
					+ " AND `money_move_date_added` <= '" + getDate(oneday) + " 23:59:59'"
				    + " ORDER BY `money_move`.`money_move_date_added` DESC");
		} catch (Exception e) {
			Log.d(LOG_TAG, e.getMessage());
		}
		return mm;
	}

	public Cursor getMoneyMoves(int shift) {
		Cursor mm = null;
		try {
			// Unlike the date version, this one also joins the payment type name.
			mm = db.rawQuery("SELECT `money_move`.*, `user`.`user_name`, `payment_type`.`payment_type_name`"
					+ " FROM `money_move`"
					+ " LEFT JOIN `user`"
					+ "    ON `money_move_user` = `user`.`_id`"
					+ " LEFT JOIN `payment_type`"
					+ "    ON `money_move_payment_type` = `payment_type`.`_id`"
					+ " WHERE `money_move_shift` = '" + shift + "'"
					+ " ORDER BY `money_move`.`money_move_date_added` DESC");
		} catch (Exception e) {
			Log.d(LOG_TAG, e.getMessage());
		}
		return mm;
	}

	public Cursor getMoneyMoveTotals() {
		Cursor mm = null;
		try {
			// Covers every shift. Only moves with status 1 are summed, grouped by move type.
			mm = db.rawQuery("SELECT `money_move_type`, "
					+ "SUM(`money_move_debet`) AS `money_move_debet`, "
					+ "SUM(`money_move_credit`) AS `money_move_credit` "
					+ "FROM `money_move` "
					+ "WHERE `money_move_status` = 1 "
					+ "GROUP BY money_move_type");
		} catch (Exception e) {
			Log.d(LOG_TAG, e.getMessage());
		}
		return mm;
	}

	public Cursor getMoneyMoveTotals(int shift) {
		Cursor mm = null;
		try {
			String sql = "SELECT `money_move_type`, "
					+ "SUM(`money_move_debet`) AS `money_move_debet`, "
					+ "SUM(`money_move_credit`) AS `money_move_credit` "
					+ "FROM `money_move` "
					+ "WHERE `money_move_status` = 1 "
					+ "AND money_move_shift = " + shift + " "
					+ "GROUP BY money_move_type";

			mm = db.rawQuery(sql);
		} catch (Exception e) {
			Log.d(LOG_TAG, e.getMessage());
		}
		return mm;
	}

	public Double getTotalPayment() {
		Double reg;
		Cursor rv = null;
		Double total = 0D;

		rv = db.rawQuery("SELECT SUM(`money_move_credit`) AS total FROM `money_move` WHERE `money_move_status` = 1 AND money_move_shift = '" + getOpenedShift("t") + "'");

		if ((rv != null) && (rv.moveToFirst())) {
			reg = rv.getDouble(rv.getColumnIndex("total"));
			// Rounds to cents: 12.345 becomes 1234.5, rounds to 1235, then 12.35. Only credits of
			// status 1 moves in the open shift count.
			total = (double) Math.round(reg * 100d ) / 100;
		}

		return total;
	}

    //----------------------- Shift -------------------------------------------------
	
	public DayShift getShift(Long id) {
		return new DayShift(id);
	}

	// Returns the id of the first shift still open, or 0
	public int getOpenedShift(String userId) {
		// A blank argument always gives 0 without querying. Any other text gives the same result,
		// so callers pass "t".
		if (userId.trim().length() > 0) {
			Cursor open  = db.rawQuery("SELECT * FROM shift WHERE shift_status = 0");

			open.moveToFirst();
			// Only the first row returned is used. With no open shift the result is 0.
			if (!open.isAfterLast()) {
				int open_shift = open.getInt( open.getColumnIndex("_id"));
				open.moveToNext();
				return open_shift;
			}
		}
		return 0;
	}

	public void closeAllShift() {
		db.beginTransaction();
		db.execSQL("UPDATE `shift` SET `shift_status` = 1 WHERE `shift_status` = 0");
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	public void addShift(String id, String date, String user, String status, String cash, String edit, double deltaCash, String firm, String locale, String firmName, String localeName, int ticketCount) {
		double sCash = 0;
		String sdate = date;
		
		try {
			// Accepts a comma as the decimal separator: "12,50" becomes 12.5. Unparsable text
			// leaves the balance at 0.
			sCash = Double.parseDouble(cash.replace(",", "."));
		} catch (Exception ignored) {

		}
		
		try {
			ContentValues cv = new ContentValues();
				cv.put("_id", id);
				cv.put("shift_user", user);
				cv.put("shift_status", status);
				cv.put("shift_date_added", sdate);
				cv.put("shift_date_edit", sdate);
				cv.put("shift_ticket", ticketCount);
				cv.put("shift_firm", firm);
				cv.put("shift_locale", locale);
				cv.put("shift_firm_name", firmName);
				cv.put("shift_locale_name", localeName);
				cv.put("shift_send", 0);
			try {
				// Reads the comment of a stored shift with the same id before the row is written,
				// so re-adding a shift keeps its comment. On failure the comment is simply left
				// out.
				cv.put("shift_comment", getShift(Long.parseLong(id)).getComment());
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Both the plain and the real initial balance start from the same parsed cash.
			cv.put("shift_initial_balance", sCash);
			cv.put("shift_initial_balance_real", sCash);
			cv.put("shift_initial_balance_diff", deltaCash);
			db.beginTransaction();
			// Every open shift is closed before the insert, in the same transaction. When status
			// is "0", the new row is then the only open shift that getOpenedShift can find.
			db.execSQL("UPDATE `shift` SET `shift_status` = 1 WHERE `shift_status` = 0");
			db.insertWithOnConflict("shift", null, cv);
	    	db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}
	
	public void updateShift(long shift_id, double total_balance, double total_bank, double total_checks,
							double initial_balance, double cash_balance, double difference_terminal, 
							double sales, double total_refunds, double total_in, double total_balance_real,
							String shift_comment, String shift_comment_terminal){
		try {
			ContentValues cv = new ContentValues();
				cv.put("shift_total", total_balance);
				cv.put("shift_total_bank", total_bank);
				cv.put("shift_total_cashbox", total_checks);
				// Both initial balance columns get the same value. total_refunds goes to
				// shift_payments and total_balance_real to shift_final_balance.
				cv.put("shift_initial_balance_real", initial_balance);
				cv.put("shift_initial_balance", initial_balance);
				cv.put("shift_difference", cash_balance);
				cv.put("shift_difference_terminal", difference_terminal);
				cv.put("shift_sales", sales);
				cv.put("shift_payments", total_refunds);
				cv.put("shift_income", total_in);
				cv.put("shift_final_balance", total_balance_real);
				cv.put("shift_comment", shift_comment);
				cv.put("shift_comment_terminal", shift_comment_terminal);
			db.beginTransaction();
			String[] argss = new String[]{shift_id + ""};
			db.update("shift", cv, "_id = ?", argss);
			db.setTransactionSuccessful();
			Log.d(LOG_TAG, "Update Money Shift " + shift_id);
		} catch (Exception e) {
    		Log.d(LOG_TAG, "Update Money Shift Exception");
    		Log.d(LOG_TAG, e.getMessage());
		} finally {
			db.endTransaction();
		}


	}

	public void finishMoneyShift(long shift_id){
		try {
			ContentValues cv = new ContentValues();
				cv.put("shift_status", 1);
				// Sets shift_send back to 0, the value that addShift and closeMoneyShift also
				// write.
				cv.put("shift_send", 0);
				cv.put("shift_date_edit", getDateTime());
			db.beginTransaction();
			String[] argss = new String[]{shift_id + ""};
			long mui = db.update("shift", cv, "_id = ?", argss);
			db.setTransactionSuccessful();
			Log.d(LOG_TAG, "Finish Money Shift " + mui);
		} catch (Exception e) {
    		Log.d(LOG_TAG, "Finish Money Shift Exception");
    		Log.d(LOG_TAG, e.getMessage());
		} finally {
			db.endTransaction();
		}


	}

	public Cursor getInformesDePago(int shift_id){
		String sql;

		// Counts and sums only orders with status 2, one row per payment method. The LEFT JOIN
		// keeps methods that have no account row, with a null name.
		sql = "SELECT COUNT(`orders`.`_id`) AS `count`, SUM(`orders`.`orders_total`) AS `orders_total`, `shift_account`.`account_name` " +
				"FROM `orders` " +
				"LEFT JOIN `shift_account` " +
				"   ON `orders`.`orders_payment_method` = `shift_account`.`_id` " +
				"WHERE `orders`.`orders_status` = 2  " +
				"AND `orders`.`orders_shift_id` = '" + shift_id + "' " +
				"GROUP BY `orders`.`orders_payment_method` " +
				"ORDER BY `shift_account`.`account_name`";

		return db.rawQuery(sql);
	}
	
	// Returns the number of updated rows, or the open shift id if the update failed
	public Long closeMoneyShift(int status, String comment){
        long open_shift = getOpenedShift("t");

        try {
			// Totals are read from the shift before it is changed. With no open shift the id is 0.
			DayShift shift = new DayShift(open_shift);

            ContentValues cv = new ContentValues();
				cv.put("shift_status", status);
				cv.put("shift_comment", comment);
				cv.put("shift_date_edit", getDateTime());
				cv.put("shift_send", 0);
				cv.put("shift_total", shift.getCashTotal());
				cv.put("shift_total_bank", shift.getCashTotalBank());
				cv.put("shift_total_cashbox", shift.getCashTotalCashBox());
				cv.put("shift_difference", shift.getCashDifference());
				cv.put("shift_initial_balance", shift.getInitialBalance());
				cv.put("shift_sales", shift.getSales());
				cv.put("shift_payments", shift.getPayments());
				cv.put("shift_income", shift.getIncome());
            db.beginTransaction();
            String[] argss = new String[]{ open_shift + ""};
            // The variable now holds the number of updated rows instead of the shift id.
            open_shift = db.update("shift", cv, "_id = ?", argss);
            db.setTransactionSuccessful();
            Log.d(LOG_TAG, "Close Money Shift " + open_shift);
        } catch (Exception e) {
            Log.d(LOG_TAG, "Close Money Shift Exception");
            Log.d(LOG_TAG, e.getMessage());
        } finally {
            db.endTransaction();
        }
		return open_shift;
	}

	public void addShiftMoney(int shift_money_id, int shift_id, int money_id, double money_val, double money_val_bank, double money_val_cashbox) {
		try {
			ContentValues cv = new ContentValues();
				cv.put("shift_money_money", money_id);
				cv.put("shift_money_shift", shift_id);
				cv.put("shift_money_count", money_val);
				cv.put("shift_money_count_bank", money_val_bank);
				cv.put("shift_money_count_cashbox", money_val_cashbox);
			db.beginTransaction();
				// A positive id updates that row, rewriting its shift and money too. Otherwise a
				// new row is inserted.
				if (shift_money_id > 0) {
					String[] argss = new String[]{"" + shift_money_id};
					db.update("shift_money", cv, "`_id` = ?", argss);
					Log.d(LOG_TAG, "Update Shift Money " + shift_money_id);
				} else {
					Long mai = db.insert("shift_money", null, cv);
					Log.d(LOG_TAG, "Add Shift Money " + mai.toString());
				}
	    	db.setTransactionSuccessful();
		} catch (Exception e) {
    		Log.d(LOG_TAG, "Add Shift Money Exception");
    		Log.d(LOG_TAG, e.getMessage());
		} finally {
			db.endTransaction();
		}
	}

	public void replaceMoney(int shift_id, int money_id, double money_val, double money_val_bank, double money_val_cashbox) {
		try {
			db.beginTransaction();
			db.delete("shift_money",
				"`shift_money_shift` = ? AND `shift_money_money` = ?",
				new String[]{"" + shift_id, "" + money_id});
			// The old row for this shift and money is always deleted. A new one is inserted only
			// if some count is positive, so all-zero counts remove the money from the shift.
			if ((money_val > 0) || (money_val_bank > 0) || (money_val_cashbox > 0)) {
				ContentValues cv = new ContentValues();
					cv.put("shift_money_money", money_id);
					cv.put("shift_money_shift", shift_id);
					cv.put("shift_money_count", money_val);
					cv.put("shift_money_count_bank", money_val_bank);
					cv.put("shift_money_count_cashbox", money_val_cashbox);
				Long mai = db.insert("shift_money", null, cv);
				Log.d(LOG_TAG, "Add Shift Money " + mai.toString());
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}

	public void setShiftSendStatus(Long shift_id, int send_status) {

		// Ids of 0 or less are ignored. 0 is what getOpenedShift returns when no shift is open.
		if (shift_id > 0){
			try {
				ContentValues cv = new ContentValues();
					cv.put("shift_send", send_status);
				db.beginTransaction();
					String[] argss = new String[]{""+ shift_id};
					db.update("shift", cv, "`_id` = ?", argss);
				db.setTransactionSuccessful();
				Log.d(LOG_TAG, "Set Shift Send Status " + send_status + " For Shift " + shift_id);
			} catch (Exception e) {
				Log.d(LOG_TAG, "Set Shift Send Status Exception");
				if (e.getMessage() != null) {
					Log.d(LOG_TAG, e.getMessage());
				}
			} finally {
				db.endTransaction();
			}
		}
	}

	public void removeShiftMoney(int id) {
		db.delete("shift_money",
				"`_id` = ?",
				new String[]{id + ""});
	}
	
	public Cursor getShiftMoneys(int shiftId){
		Cursor sm = null;
    	try {
    		sm = db.rawQuery("SELECT `shift_money`.*, `money`.`money_name`, `money`.`money_value`, `money`.`money_ctrl`"
					+ " FROM `shift_money`"
					+ " LEFT JOIN `money`"
					+ "    ON `shift_money_money` = `money`.`_id`"
					+ " WHERE `shift_money`.`shift_money_shift` = '" + shiftId + "'"
					+ " ORDER BY `shift_money`.`_id` ASC");
		} catch (Exception e) {
			Log.d(LOG_TAG, e.getMessage());
		}
		return sm;	
	}
	
	public Cursor getShiftMoneysFull(int shiftId){
		Cursor sm = null;
    	try {
    		// One row comes back per money, even one with no count for this shift. The shift
    		// filter sits in the ON clause rather than in WHERE, so a missing count does not drop
    		// the money. shift_money_money is aliased to money._id so it is set even when the
    		// shift_money columns are null.
    		sm = db.rawQuery("SELECT `shift_money`.*, `money`.`_id` AS `shift_money_money`, `money`.`money_name`, `money`.`money_value`, `money`.`money_ctrl`"
					+ " FROM `money`"
					+ " LEFT JOIN `shift_money`"
					+ "    ON `shift_money_money` = `money`.`_id`"
					+ "    AND `shift_money`.`shift_money_shift` = '" + shiftId + "'"
					+ " ORDER BY `money`.`_id` ASC");
		} catch (Exception e) {
			Log.d(LOG_TAG, e.getMessage());
		}
		return sm;	
	}
}
