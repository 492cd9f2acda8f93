/*
 * Keeps one shared database handler for the whole process and exposes the point-of-sale data as
 * methods over SQLite tables. These cover catalogue rows filled from JSON (money, payment types,
 * accounts, users, categories, products, options, prices, sizes, zones, tables), the shift with
 * its cash counts and money moves, and orders with their product lines. Catalogue sync flags rows
 * with tmpdel = 1, rewrites the rows that were received with tmpdel = 0, then deletes or unflags
 * what is still marked. Order writes mostly reset orders_send and orders_sync_uuid, so
 * getNotSendedOrders tags those orders again for the next upload. Writes that attach data to the
 * current shift look it up through getOpenedShift, so with no open shift they are stored under
 * shift 0. The inner classes OrderInfo, OrderProduct, DayShift, MoneyMove and ShiftMoney copy rows
 * from cursors into objects and call back into this instance for related lookups.
 */
package ua.com.telvolio.steeltpv;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.format.DateFormat;
import android.util.Log;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"deprecation", "unused"})
public class DB {

	// Lazily created singleton returned by both getInstance overloads. Once it exists, the context
	// and cursor factory passed on later calls are ignored, so whichever overload runs first fixes
	// the factory for the life of the process.
	private static DB mDB;
    // Lock object for the first creation of mDB only. Later calls return early before reaching the
    // lock.
    private static Object oSync = new Object();

	// Tag used by the money and shift methods. Most later methods pass the same text as a literal
	// instead of this field, so changing it here does not change every log line.
	private final String LOG_TAG = "dLog-GCDB";

	// Handler that every query and write of this class goes through. The inner classes DayShift,
	// MoneyMove and ShiftMoney reach it as DB.this.db, and OrderInfo keeps its own reference to
	// it, so all of them share the same connection and the same transaction state.
	MyDBHandler db;
	// Context kept for reading settings, string resources and the device date format. The inner
	// classes use it as well, for ticket codes and formatted dates.
	Context con;

	// Creates the handler with a null cursor factory and opens it at once, so a DB instance is
	// usable as soon as getInstance returns it and no separate open call is needed.
	private DB(Context context) {
		db = new MyDBHandler(context, null);
		con = context;
        db.openDB();
	}
	
	// Same as the other constructor, except that the caller's cursor factory is handed to the
	// handler.
	private DB(Context context, SQLiteDatabase.CursorFactory factory) {
		db = new MyDBHandler(context, factory);
		con = context;
        db.openDB();
	}
	
	// Double-checked creation: the unlocked test skips the lock once mDB is set, and the test
	// repeated inside the lock stops two threads that both saw null from building two instances.
	public static DB getInstance(Context context, SQLiteDatabase.CursorFactory factory) {
        if (mDB != null) return mDB;

        synchronized (oSync)
        {
            if (mDB == null)
                mDB = new DB(context, factory);
        }

        return mDB;
	}

	// Factory-less variant with the same locking. If this overload runs first, a factory passed to
	// the other overload later is never used.
	public static DB getInstance(Context context) {
        if (mDB != null) return mDB;

        synchronized (oSync)
        {
            if (mDB == null)
                mDB = new DB(context);
        }

        return mDB;
	}

    // Delegates to the handler. The destination and format of the export are decided in
    // MyDBHandler.
    public void exportDB(){
        db.exportDB();
    }

    // The three transaction methods pass straight to the handler, so a caller can bracket several
    // methods of this class in one transaction. Each beginTransaction needs a matching
    // endTransaction, and setTransactionSuccessful must run between them for the changes to be
    // committed.
    public void beginTransaction() {
		db.beginTransaction();
	}

    public void setTransactionSuccessful() {
		db.setTransactionSuccessful();
	}

    public void endTransaction() {
		db.endTransaction();
	}

    // Runs any query text as it is. The caller owns the returned cursor and has to close it.
    public Cursor rawQuery(String query) {
        return db.rawQuery(query);
    }

    // Thin pass-through used by code outside this class. It returns whatever row id the handler
    // reports.
    public long insert(String table, String clause, ContentValues cv) {
        return db.insert(table, clause, cv);
    }

    // Pass-through update. The where clause uses ? placeholders that are filled from args.
    public int update(String table, ContentValues cv, String where, String[] args) {
        return db.update(table, cv, where, args);
    }
	
	// Pass-through for statements with bound parameters. No result is returned.
	public void execSQL(String sql, String[] params) {
        db.execSQL(sql, params);
    }

	// Current local time as 'yyyy-MM-dd HH:mm:ss', the text form stored in the date columns
	// written here. A fixed-width, zero-padded form like this compares correctly as plain text. A
	// new formatter is built on each call, so concurrent callers do not share one.
	private String getDateTime() {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		Date date = new Date();
		return dateFormat.format(date);
	}

	// Same format for a given instant. getOrders uses it to turn its three-day cutoff into
	// comparable text.
	private String getDateTime(Date date) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		return dateFormat.format(date);
	}

	// Only the day part, 'yyyy-MM-dd', of the current time.
	private String getDate() {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		Date date = new Date();
		return dateFormat.format(date);
	}

	// Day part of the given date. getMoneyMoves appends ' 00:00:00' and ' 23:59:59' to it to bound
	// a whole day by text comparison.
	private String getDate(Date date) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		return dateFormat.format(date);
	}
    
    //-----------------------Money-------------------------------------------------
	public void addMoney(JSONObject obj) {
    	// id, description and value are read with the throwing getters, so an object missing any
    	// of them is skipped with a log line and nothing is written. ctrl is optional and defaults
    	// to 0.
    	try {
    		int id = obj.getInt("id");
        	
        	String name = obj.getString("description");
        	Double nomicial = obj.getDouble("value");
        	int ctrl = obj.optInt("ctrl", 0);
        	ContentValues cv = new ContentValues();
			// The server id becomes the local _id, which is what shift_money_money and the money
			// joins in getShiftMoneys and getShiftMoneyTotals match against.
			cv.put("_id", id);
			cv.put("money_name", name);
			cv.put("money_value", nomicial);
			cv.put("money_ctrl", ctrl);
			// tmpdel = 0 is what keeps this row alive when removeMoney(false) later deletes every
			// row still flagged.
			cv.put("tmpdel", 0);

			Long rowId = db.insertWithOnConflict("money", null, cv);
    		Log.d(LOG_TAG, "Add Money " + rowId.toString());
		} catch (Exception e) {
    		Log.d(LOG_TAG, "Add Money Exception");
    		Log.d(LOG_TAG, e.getMessage());
		}
	}
	
	// First step of a money sync: every row is flagged. Rows that addMoney rewrites lose the flag
	// again, and the rest are dealt with by removeMoney(Boolean).
	public void removeMoney() {
    	db.beginTransaction();
		db.execSQL("UPDATE `money` SET `tmpdel` = 1");
    	db.setTransactionSuccessful();
    	db.endTransaction();
	}
	
	// Last step of the cycle. true clears every flag and keeps all rows, old ones included; false
	// deletes the rows no addMoney call rewrote. A null argument throws on unboxing before any SQL
	// runs.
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
	
	// Returns flagged rows too, so a read made in the middle of a sync also sees rows that are
	// about to be deleted. The caller closes the cursor.
	public Cursor getMoneys() {
		return db.rawQuery("SELECT * FROM `money`");
	}

	//-----------------------Payment Types-------------------------------------------------
	public void addPaymentType(JSONObject obj) {
		// Same pattern as addMoney: id and name are required, the _id is taken from the server,
		// and any failure only logs and skips the row.
		try {
			int id = obj.getInt("id");
			String name = obj.getString("name");
			ContentValues cv = new ContentValues();
			cv.put("_id", id);
			cv.put("payment_type_name", name);
			cv.put("tmpdel", 0);

			Long rowId = db.insertWithOnConflict("payment_type", null, cv);
			Log.d(LOG_TAG, "Add Payment Method " + rowId.toString());
		} catch (Exception e) {
			Log.d(LOG_TAG, "Add Payment Method Exception");
			Log.d(LOG_TAG, e.getMessage());
		}
	}

	// Flags every payment type before a resync. removePaymentType(Boolean) finishes the cycle.
	public void removePaymentType() {
		db.beginTransaction();
		db.execSQL("UPDATE `payment_type` SET `tmpdel` = 1");
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	// true keeps every row by clearing the flags; false deletes the rows still flagged.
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

	// Every payment type, flagged rows included. The caller closes the cursor.
	public Cursor getPaymentTypes() {
		return db.rawQuery("SELECT * FROM `payment_type`");
	}

	//-----------------------Accounts-------------------------------------------------
	public void addAccount(JSONObject obj) {
		// Same pattern as the other catalogue adds. account_cabe0 is optional and defaults to 0,
		// and totalShouldBeNull later looks for accounts where it is 1.
		try {
			int id = obj.getInt("id");
			String name = obj.getString("name");
			int cabe0 = obj.optInt("cabe0", 0);
			ContentValues cv = new ContentValues();
			cv.put("_id", id);
			cv.put("account_name", name);
			// account_cabe0 = 1 is the flag that makes saveOrder, updateOrderTotal(Integer) and
			// updateOrderPaymentMethod store an order total of 0 for orders paid with this
			// account.
			cv.put("account_cabe0", cabe0);
			cv.put("tmpdel", 0);

			Long rowId = db.insertWithOnConflict("shift_account", null, cv);
			Log.d(LOG_TAG, "Add Account " + rowId.toString());
		} catch (Exception e) {
			Log.d(LOG_TAG, "Add Account Exception");
			Log.d(LOG_TAG, e.getMessage());
		}
	}

	// Flags every account before a resync. removeAccount(Boolean) finishes the cycle.
	public void removeAccount() {
		db.beginTransaction();
		db.execSQL("UPDATE `shift_account` SET `tmpdel` = 1");
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	// true unflags every account; false deletes the accounts that were not re-added.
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

	// Every account row. getInformesDePago and getOrders join this table by orders_payment_method.
	public Cursor getAccounts() {
		return db.rawQuery("SELECT * FROM `shift_account`");
	}

    //-----------------------Money Move-------------------------------------------------
	public Long addMoneyMove(int status, Double debet, Double credit, int userId, String desc, int ticket, int type, long pay_type) {
    	// mmId stays 0 when nothing is written, so a caller can tell a skipped or failed insert
    	// from a real row id.
    	Long mmId = 0L;

		// A move whose debit and credit are both 0 is not stored. This comparison unboxes both
		// Doubles, so a null argument throws here, outside the try.
		if ((debet == 0) && (credit == 0)) {
			return mmId;
		}
    	try {
    		ContentValues cv = new ContentValues();
			// The added and edit dates get the same timestamp. No method of this class updates
			// money_move rows afterwards.
			cv.put("money_move_date_added", getDateTime());
			cv.put("money_move_date_edit", getDateTime());
			cv.put("money_move_status", status);
			cv.put("money_move_debet", debet);
			cv.put("money_move_credit", credit);
			cv.put("money_move_user", userId);
			cv.put("money_move_description", desc);
			cv.put("money_move_order", ticket);
			// The move belongs to whichever shift is open at insert time, or to shift 0 if none
			// is. The "t" argument only has to be non-blank for getOpenedShift to run its query.
			cv.put("money_move_shift", getOpenedShift("t"));
			cv.put("money_move_type", type);
			cv.put("money_move_payment_type", pay_type);
        	
	    	// The handler returns the new row id, which becomes the result.
	    	mmId = db.insert("money_move", null, cv);
    		Log.d(LOG_TAG, "Add Money Move " + mmId.toString());
		} catch (Exception e) {
    		Log.d(LOG_TAG, "Add Money Move Exception");
    		// getMessage can be null for some exceptions, so it is only logged when present.
    		if (e.getMessage() != null) {
				Log.d(LOG_TAG, e.getMessage());
    		}
		}
		return mmId;
	}
	
	public Cursor getMoneyMoves(Date oneday) {
    	// Stays null if the query throws, so callers have to check for null before using the
    	// cursor.
    	Cursor mm = null;
    	try {
    		// The day is bounded by comparing text: for a given day the range runs from that day's
    		// '00:00:00' to its '23:59:59', which works because stored dates are zero-padded
    		// 'yyyy-MM-dd HH:mm:ss'. The LEFT JOIN keeps moves whose user row is missing, with a
    		// null user_name. Newest first.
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

	// Every move of one shift with its user and payment type names. LEFT JOINs keep moves whose
	// user or payment type row is gone, with null names. Returns null if the query throws.
	public Cursor getMoneyMoves(int shift) {
		Cursor mm = null;
		try {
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

	// Debit and credit summed per move type over every shift, counting only moves with status 1.
	// The DayShift(int, String) constructor uses this to build its running balance.
	public Cursor getMoneyMoveTotals() {
		Cursor mm = null;
		try {
			// The sums are aliased back to the original column names, so DayShift reads them by
			// the same names it uses for single rows.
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

	// Same totals limited to one shift. The shift id is concatenated into the query text.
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

	// total stays 0 when the cursor is null or has no row.
	public Double getTotalPayment() {
		Double reg;
		Cursor rv = null;
		Double total = 0D;

		// Sums the credit of status 1 moves in the open shift, or in shift 0 if none is open.
		rv = db.rawQuery("SELECT SUM(`money_move_credit`) AS total FROM `money_move` WHERE `money_move_status` = 1 AND money_move_shift = '" + getOpenedShift("t") + "'");

		// SUM over no rows gives one row holding NULL, which getDouble reads as 0, so an empty
		// shift returns 0.
		if ((rv != null) && (rv.moveToFirst())) {
			reg = rv.getDouble(rv.getColumnIndex("total"));
			// Rounded to two places: 7.126 × 100 = 712.6, Math.round gives 713, and 713 / 100 =
			// 7.13.
			total = (double) Math.round(reg * 100d ) / 100;
		}
		if (rv != null) rv.close();

		return total;
	}

    //----------------------- Shift -------------------------------------------------
	
	public DayShift getShift(long id) {
		// Builds a fresh DayShift each time, which reads the shift row, its count lines and its
		// money moves again rather than reusing an earlier object.
		return new DayShift(id);
	}

	// Returns the id of the first shift still open, or 0
	public int getOpenedShift(String userId) {
		// A blank userId skips the query and returns 0. The text is never used in the query
		// itself, so any non-blank value such as "t" or a terminal id gives the same result.
		if (userId.trim().length() > 0) {
			// There is no ORDER BY, so if several shifts have status 0 the first row SQLite
			// returns wins. addShift closes every open shift before inserting, which keeps at most
			// one open through that path.
			Cursor open  = db.rawQuery("SELECT * FROM shift WHERE shift_status = 0");

			// The result of moveToFirst is not checked; isAfterLast is what detects an empty
			// result.
			open.moveToFirst();
			if (!open.isAfterLast()) {
				int open_shift = open.getInt( open.getColumnIndex("_id"));
				open.moveToNext();
				open.close();
				return open_shift;
			}
			open.close();
		}
		return 0;
	}

	// Sets status 1, which DayShift.isClosed reads as closed, on every shift still at status 0,
	// all in one transaction.
	public void closeAllShift() {
		db.beginTransaction();
		db.execSQL("UPDATE `shift` SET `shift_status` = 1 WHERE `shift_status` = 0");
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	// Stores a shift received as text. cash accepts a comma as decimal separator ("12,50" becomes
	// 12.5) and falls back to 0 when it cannot be parsed. In one transaction, every open shift is
	// closed first and then this row is written, so if status is "0" the new row is the only open
	// shift.
	public void addShift(String id, String date, String user, String status, String cash, String edit, double deltaCash, String firm, String locale, String firmName, String localeName, int ticketCount) {
		double sCash = 0;
		String sdate = date;
		
		try {
			// The comma is replaced before parsing, since Double.parseDouble only accepts a dot.
			sCash = Double.parseDouble(cash.replace(",", "."));
		} catch (Exception ignored) {

		}
		
		try {
			ContentValues cv = new ContentValues();
				// The id is stored as given, so it has to be numeric text for the later
				// Long.parseLong and the integer joins to find this row.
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
				// Marks the row unsent so getNotSendedDayShifts picks it up, provided
				// SEND_STATUS_FALSE is the 0 that method queries for.
				cv.put("shift_send", MyDBHandler.SEND_STATUS_FALSE);
			try {
				// Keeps a comment already stored under this id: getShift reads the existing row,
				// and a missing row gives an empty comment. A non-numeric id throws inside this
				// inner try, so the rest of the row is still stored without a comment.
				cv.put("shift_comment", getShift(Long.parseLong(id)).getComment());
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The initial balance fills both the plain and the _real column. The difference is
			// passed in separately as deltaCash.
			cv.put("shift_initial_balance", sCash);
			cv.put("shift_initial_balance_real", sCash);
			cv.put("shift_initial_balance_diff", deltaCash);
			db.beginTransaction();
			// Runs inside the same transaction as the insert, so if the insert throws, the open
			// shifts are not closed either.
			db.execSQL("UPDATE `shift` SET `shift_status` = 1 WHERE `shift_status` = 0");
			db.insertWithOnConflict("shift", null, cv);
	    	db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}
	
	// Writes the figures of a finished count to one shift by id. Several parameters go to columns
	// with other names: total_checks to shift_total_cashbox, cash_balance to shift_difference,
	// total_refunds to shift_payments, total_in to shift_income and total_balance_real to
	// shift_final_balance. initial_balance fills both initial balance columns.
	public void updateShift(long shift_id, double total_balance, double total_bank, double total_checks,
							double initial_balance, double cash_balance, double difference_terminal, 
							double sales, double total_refunds, double total_in, double total_balance_real,
							String shift_comment, String shift_comment_terminal){
		try {
			ContentValues cv = new ContentValues();
				cv.put("shift_total", total_balance);
				cv.put("shift_total_bank", total_bank);
				cv.put("shift_total_cashbox", total_checks);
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
			// The id is bound as text through the ? placeholder. An id that matches no row makes
			// the update change nothing, and no error is raised.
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

	// Closes one shift by id: status 1, send flag reset so it is uploaded again, and a fresh edit
	// date. The log shows the number of rows changed, 0 when the id does not exist.
	public void finishMoneyShift(long shift_id){
		try {
			ContentValues cv = new ContentValues();
				cv.put("shift_status", 1);
				cv.put("shift_send", MyDBHandler.SEND_STATUS_FALSE);
				cv.put("shift_date_edit", getDateTime());
			db.beginTransaction();
			String[] argss = new String[]{shift_id + ""};
			long rows = db.update("shift", cv, "_id = ?", argss);
			db.setTransactionSuccessful();
			Log.d(LOG_TAG, "Finish Money Shift " + rows);
		} catch (Exception e) {
    		Log.d(LOG_TAG, "Finish Money Shift Exception");
    		Log.d(LOG_TAG, e.getMessage());
		} finally {
			db.endTransaction();
		}


	}

	// Per payment account, the number of orders with status 2 in the shift and the sum of their
	// totals. Orders whose account row is missing are still counted, grouped under a null
	// account_name. Ordered by account name. The caller closes the cursor.
	public Cursor getInformesDePago(int shift_id){
		String sql;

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
        // With no open shift this is 0, and the update below then matches no row.
        long open_shift = getOpenedShift("t");

        try {
			// The totals copied below are the ones already stored in the shift row, which DayShift
			// reads back; nothing is recomputed from the moves here. Whatever updateShift last
			// wrote is what the closed shift keeps.
			DayShift shift = new DayShift(open_shift);

            ContentValues cv = new ContentValues();
				cv.put("shift_status", status);
				cv.put("shift_comment", comment);
				cv.put("shift_date_edit", getDateTime());
				cv.put("shift_send", MyDBHandler.SEND_STATUS_FALSE);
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
            // From here on, open_shift holds the number of rows the update changed rather than the
            // shift id.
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

	// Hand-made upsert for one count line. A positive shift_money_id updates that row in place,
	// and 0 or a negative id inserts a new line. The shift and money columns are rewritten in both
	// cases.
	public void addShiftMoney(int shift_money_id, int shift_id, int money_id, double money_val, double money_val_bank, double money_val_cashbox) {
		try {
			ContentValues cv = new ContentValues();
				cv.put("shift_money_money", money_id);
				cv.put("shift_money_shift", shift_id);
				cv.put("shift_money_count", money_val);
				cv.put("shift_money_count_bank", money_val_bank);
				cv.put("shift_money_count_cashbox", money_val_cashbox);
			db.beginTransaction();
				if (shift_money_id > 0) {
					String[] argss = new String[]{"" + shift_money_id};
					db.update("shift_money", cv, "`_id` = ?", argss);
					Log.d(LOG_TAG, "Update Shift Money " + shift_money_id);
				} else {
					Long rowId = db.insert("shift_money", null, cv);
					Log.d(LOG_TAG, "Add Shift Money " + rowId.toString());
				}
	    	db.setTransactionSuccessful();
		} catch (Exception e) {
    		Log.d(LOG_TAG, "Add Shift Money Exception");
    		Log.d(LOG_TAG, e.getMessage());
		} finally {
			db.endTransaction();
		}
	}

	// Replaces the count of one money within one shift. Any existing lines for that pair are
	// deleted, and a new line is inserted only if at least one of the three counts is positive.
	// For example (shift 5, money 3, 0, 0, 0) just removes the old line and leaves none.
	public void replaceMoney(int shift_id, int money_id, double money_val, double money_val_bank, double money_val_cashbox) {
		try {
			db.beginTransaction();
			db.delete("shift_money",
				"`shift_money_shift` = ? AND `shift_money_money` = ?",
				new String[]{"" + shift_id, "" + money_id});
			if ((money_val > 0) || (money_val_bank > 0) || (money_val_cashbox > 0)) {
				ContentValues cv = new ContentValues();
					cv.put("shift_money_money", money_id);
					cv.put("shift_money_shift", shift_id);
					cv.put("shift_money_count", money_val);
					cv.put("shift_money_count_bank", money_val_bank);
					cv.put("shift_money_count_cashbox", money_val_cashbox);
				Long rowId = db.insert("shift_money", null, cv);
				Log.d(LOG_TAG, "Add Shift Money " + rowId.toString());
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}

	public void setShiftSendStatus(Long shift_id, int send_status) {

		// Ids of 0 or below are ignored. A null Long throws on unboxing in this comparison.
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

	// Deletes one count line by id, outside any transaction.
	public void removeShiftMoney(int id) {
		db.delete("shift_money",
				"`_id` = ?",
				new String[]{id + ""});
	}
	
	// Only the count lines stored for this shift, each with its money's name, value and ctrl, in
	// line id order. Returns null if the query throws.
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
	
	// Starts from money instead, so each money row appears at least once even when the shift has
	// no count line for it. The shift filter sits in the ON clause, so it narrows the join rather
	// than removing money rows. money._id is added under the name shift_money_money, and that
	// value is filled even where no line matched.
	public Cursor getShiftMoneysFull(int shiftId){
		Cursor sm = null;
    	try {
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

    // Value totals of the count lines stored under shift id 0: each count is multiplied by its
    // money's money_value and summed. For example 3 × 20.0 + 5 × 0.5 = 62.5. The DayShift(int,
    // String) constructor uses this for a shift that has not been saved yet.
    public Cursor getShiftMoneyTotals() {
        Cursor result = null;
        try {
            // A line whose money row is missing has a NULL money_value, so it adds nothing to the
            // sums.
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

    // Same sums for one stored shift. A null idShift is written as the text null, which matches no
    // row, so the single result row holds NULLs.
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

    // One count line by its own id, with the money fields joined in. Returns null if the query
    // throws.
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

    // One DayShift per shift row with shift_send = 0. Each DayShift runs its own three queries
    // (row, count lines, moves), so the cost grows with the number of unsent shifts.
    public List<DayShift> getNotSendedDayShifts() {
        List<DayShift> shifts = new ArrayList<>();
        @SuppressLint("Recycle") Cursor c = db.rawQuery(
                "SELECT * FROM `shift` " +
                        "WHERE `shift_send` = 0");
        c.moveToFirst();
        // getCount is fixed for the cursor, so the loop walks every row once after moveToFirst.
        for (int i = 0; i < c.getCount(); i++) {
            shifts.add(new DayShift(c.getLong(c.getColumnIndex("_id"))));
            c.moveToNext();
        }
        c.close();
        return shifts;
    }

    // Id of the first user in name order, or 0 when there are no users or the query failed.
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
    // True only when a user row with this id exists. A failed query leaves the result false.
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

    // Reads the active zones through getZones, with the add_all flag taken from a stored setting.
    // When that flag is true, the extra row with _id 0 and a name made of spaces sorts ahead of
    // zones whose names start with a letter or digit, so the result is 0.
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

    // getTables with table 0 returns only the tables of the zone that have no open order in the
    // current shift, so this is the first free table by name, or 0.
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

    // Looks only at categories with a negative _id. ORDER BY _id DESC picks the one nearest zero,
    // so -1 comes before -2. Returns 0 when there is none. getProducts reads a negative parent p
    // as product_favorite = -p.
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

    // Callback for makeNewTicketId. onMakeNewTicketId receives the order id and the ticket number
    // to use.
    public interface OnMakeNewTicketIdListener {
        public void onMakeNewTicketId(long orderId, long ticketId);

        public void onError(String err);
    }

    // Gives an order a ticket number. An existing ticket that parses to a positive number is
    // reported as it is. Otherwise the next number of the shift is taken from DayShift.getInc,
    // which also stores it in the shift row, written to the order and reported.
    public void makeNewTicketId(long orderId, long user_id, final OnMakeNewTicketIdListener listener) {
        OrderInfo orderInfo = getOrder((int) orderId);
        long newTicketId = 0;
        try {
            // An empty or null ticket throws here and is logged, leaving 0 so that a new number is
            // made.
            newTicketId = Integer.parseInt(orderInfo.getTicket());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (newTicketId > 0) {
            try {
                // Listener errors are caught only in this branch. In the branch below they reach
                // the caller.
                listener.onMakeNewTicketId(orderId, newTicketId);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        // Here the terminal id setting is what gets passed to getOpenedShift. Since that method
        // only checks the text is non-blank, an empty setting gives shift 0, and getInc then
        // numbers tickets within shift 0.
        String terminalId = new Setting(con).getValue(con.getString(R.string.setting_terminal_id), "");
        Log.d("dLog-GCDB", "get local new ticket id");
        DayShift dayShift = getShift((long) getOpenedShift(terminalId));
        newTicketId = dayShift.getInc();
        // The new number is written straight into the order row; the send flag is left untouched.
        db.execSQL("UPDATE `orders` " +
                "SET `orders_ticket` = " + newTicketId +
                " WHERE `_id` = " + orderId);
        listener.onMakeNewTicketId(orderId, newTicketId);
    }

    // Marks every order unsent so the next sync uploads them all. orders_sync_uuid is left as it
    // is.
    public void resendOrders() {
        db.execSQL("UPDATE orders SET orders_send = 0");
    }

    // Merges one order from a JSON payload in a single transaction. The local row is found by
    // remote id, then by ticket within the shift, then by local id within the shift. A bare row is
    // inserted if none matched. Its fields are then overwritten and its product lines rebuilt.
    public void addOrder(JSONObject jOrder) {
        db.beginTransaction();
        // optLong returns 0 for missing keys, so a missing idcabe or ticket is treated as 0.
        long shiftId = jOrder.optLong("idcabe");
        long ticketId = jOrder.optLong("ticket");
        long remoteId = jOrder.optLong("idx");
        long localId = jOrder.optLong("gcimporte");
        //find by remote id
        long remote = 0;
        // A missing idx gives remoteId 0, and the lookup then matches any stored order whose
        // remote id is 0.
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
        // A new row is stored with the sent flag set. The update below does not set orders_send,
        // so an order merged from the payload keeps that flag and is not uploaded again.
        if (remote == 0) {
            //add new
            ContentValues values = new ContentValues();
            values.put("orders_date_added", jOrder.optString("cabehora",getDateTime()));
            values.put("orders_remote_id", remoteId);
            values.put("orders_send", MyDBHandler.SEND_STATUS_TRUE); // no update to central
            remote = db.insert("orders", null, values);
        }
        //set new values
        ContentValues values = new ContentValues();
        values.put("orders_date_added", jOrder.optString("cabehora",getDateTime()));
        values.put("orders_ticket", ticketId);
        values.put("orders_shift_id", shiftId);
        values.put("orders_date_edit", jOrder.optString("cabehorafinal",getDateTime()));
        // abierto > 0 maps to the open status; anything else, including a missing key, maps to
        // closed.
        values.put("orders_status", (jOrder.optInt("abierto") > 0) ? MyDBHandler.ORDER_STATUS_OPEN : MyDBHandler.ORDER_STATUS_CLOSE);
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
        // The fields are written by local id, whichever lookup found the row.
        db.update("orders", values, "`_id` = ?", new String[]{"" + remote});
        //sync products
        updateOrderProducts(remote, jOrder.optJSONArray("products"), null);
        db.setTransactionSuccessful();
        db.endTransaction();
        Log.d("dLog-GCDB", "Add/Edit Order " + remoteId);
    }

    // Rebuilds an order's lines in two passes over the same array. Pass one (mips null) deletes
    // the order's lines, inserts only lines with depende 0 and records indice → new local id. Pass
    // two inserts only lines with depende > 0, with depende rewritten to the local id of its
    // parent. For example, main line indice 7 stored as id 120 makes a line with depende 7 store
    // depend id 120.
    private void updateOrderProducts(long remoteId, JSONArray jProducts, HashMap<Long,Long> mips) {
        if (mips == null) db.delete("orders_products", "orders_products_order = ?", new String[]{"" + remoteId});
        // With no products array, the first pass still leaves the order with no lines, since the
        // delete above has already run.
        if (jProducts == null) return;
        ContentValues values = new ContentValues();
        HashMap<Long,Long> newMips = new HashMap<>();
        for (int pi = 0; pi < jProducts.length(); pi++) {
            JSONObject jProduct = jProducts.optJSONObject(pi);
            if (jProduct == null) {
                continue;
            }
            long depend = jProduct.optLong("depende", 0);
            // This pair lets each pass take only its own kind of line: main lines in pass one,
            // dependent lines in pass two.
            if (depend > 0 && mips == null) continue;
            if (depend == 0 && mips != null) continue;
            // A parent index not found in the map gives depend 0, so that line is stored as a main
            // line.
            if (depend > 0 && mips != null && mips.containsKey(depend)) {
                depend = mips.get(depend);
            } else {
                depend = 0;
            }
            // One ContentValues object is reused for every line and cleared first, so no value
            // carries over from the previous line.
            values.clear();
            long jProductIdx = jProduct.optLong("indice");
            values.put("orders_products_order", remoteId);
            values.put("orders_products_remote_id", jProductIdx);
            values.put("orders_products_product", jProduct.optLong("idprod"));
            values.put("orders_products_quantity", jProduct.optDouble("detauds"));
            // The kitchen quantity equals the quantity, so OrderProduct.getKitchenQuantity reads 0
            // for these lines and they are not treated as pending for the kitchen.
            values.put("orders_products_kitchen_quantity", jProduct.optDouble("detauds"));
            // The cobro quantity starts at 0, meaning nothing is marked for cobroOrder.
            values.put("orders_products_quantity_cobro", 0.0);
            values.put("orders_products_menu_order", jProduct.optLong("grupo"));
            values.put("orders_products_price", jProduct.optDouble("detaprecio"));
            values.put("orders_products_price_main", jProduct.optDouble("detaprecio"));
            values.put("orders_products_total", jProduct.optDouble("detatotal"));
            values.put("orders_products_tax", jProduct.optDouble("iva"));
            values.put("orders_products_datetime", jProduct.optString("entrehora", getDateTime()));
            // Stored as already saved, so the save = 0 update in saveOrder does not treat these
            // lines as new.
            values.put("orders_products_save", 1);
            values.put("orders_products_comment", jProduct.optString("fchasiento"));
            values.put("orders_products_options", jProduct.optString("talla"));
            values.put("orders_products_kitchen", jProduct.optString("prodcocina"));
            values.put("orders_products_size_id", jProduct.optString("idsize"));
            values.put("orders_products_depend_id", depend);
            long newId = db.insert("orders_products", null, values);
            // Keyed by the payload's indice, which is what a dependent's depende refers to.
            newMips.put(jProductIdx, newId);
        }
        // second pass inserts the dependent products, linked to the local ids of the first pass
        if (mips == null) updateOrderProducts(remoteId, jProducts, newMips);
    }

    // Flags every order before a resync. removeOrders(Boolean) finishes the cycle.
    public void removeOrders() {
        db.beginTransaction();
        db.execSQL("UPDATE `orders` SET `tmpdel` = 1");
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    // true unflags every order. false deletes the lines of flagged orders first, while the
    // subquery can still find those orders, and then the orders themselves.
    public void removeOrders(Boolean restore) {
        db.beginTransaction();
        if (restore) {
            db.execSQL("UPDATE `orders` SET `tmpdel` = 0");
        } else {
            db.execSQL("DELETE FROM `orders_products` WHERE orders_products_order IN (SELECT _id FROM `orders` WHERE `tmpdel` = 1)");
            db.execSQL("DELETE FROM `orders` WHERE `tmpdel` = 1");
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    // Tidies the multiple-product lines of an order in two steps. First, every line that depends
    // on a stored line gets price 0 and its parent's quantity. Then the line held with a negative
    // _id, if any, is copied to a row with a normal id, its dependents are linked to that id, and
    // the negative row is deleted.
    public void saveOrderMultiplo(long orderId) {
        Cursor cP1;
        Cursor cP2;
        // One row per distinct positive parent id among the order's dependent lines.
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
                    // getInt truncates the parent's quantity, so a parent of 1.5 gives its
                    // dependents a quantity of 1.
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
        // Lines with a negative _id are the ones addOrderProduct stores under -1 while a multiple
        // is still being built.
        cP1 = db.rawQuery("SELECT * FROM `orders_products` WHERE `orders_products_order` = '" + orderId + "' AND `_id` < 0");
        if (cP1 == null) return;
        if (!cP1.moveToFirst()) {
            cP1.close();
            return;
        }
        try {
            db.beginTransaction();
            ContentValues values = new ContentValues();
            // Copies only the columns named orders_products_*. This leaves out _id, so the insert
            // gets a fresh id, and tmpdel. Every value is copied as text.
            for (int i = 0; i < cP1.getColumnCount(); i++) {
                String field = cP1.getColumnName(i);
                if (field.toLowerCase().startsWith("orders_products_")) {
                    values.put(field, cP1.getString(i));
                }
            }
            long idDepend = db.insertWithOnConflict("orders_products", null, values);
            // If the insert did not return a positive id, the negative row and its dependents are
            // left as they were.
            if (idDepend > 0) {
                int quantity = cP1.getInt(cP1.getColumnIndex("orders_products_quantity"));
                // Dependents of the negative line hold a negative depend id. This relinks them to
                // the new id and zeroes their prices in a single statement.
                db.execSQL("UPDATE `orders_products`" +
                        " SET `orders_products_depend_id` = '" + idDepend + "',`orders_products_price` = 0, `orders_products_price_main` = 0, `orders_products_total` = 0, `orders_products_quantity` = '" + quantity + "'" +
                        " WHERE `orders_products_order` = '" + orderId + "'" +
                        " AND `orders_products_depend_id` < 0");
                // Deleted only after the relink, so the dependents always point to an existing
                // line.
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

    // Saves the order being edited. order_id 0 is an order still being taken, whose lines are held
    // under order id 0: its row is inserted (or row nid is updated when nid > 0) and the held
    // lines are moved to it. For an existing order, lines still held under 0 are discarded. On
    // success the kitchen print runs and the listener gets the id.
    private void saveOrder(String dte, long ticket, Long order_id, long nid, long ntk, Long user_id, Long zone, Long table, Long pricelist, int seats, Long payment, OrderInfo orderInfo, OnOrderSaveListener onOrderSaveListener) {
        Cursor cP = getOrderProducts(order_id);
        // Runs before the total is read, so dependents of multiples already carry price 0 when the
        // line totals are summed.
        saveOrderMultiplo(order_id);
        boolean isErr = true;
        // An order is written only if it has lines or already exists. A new empty order is
        // skipped, but still counts as success.
        if (cP.getCount() > 0 || order_id > 0) {
            try {
                // Sum of the line totals, taken through the two-decimal text from
                // getOrderProductTotal.
                Double total = Double.parseDouble(getOrderProductTotal(order_id));
                ContentValues values = new ContentValues();
                // The date, ticket and remote id are set only when the row is created, so later
                // saves keep the first values.
                if (order_id == 0) {
                    values.put("orders_date_added", dte);
                    values.put("orders_ticket", ticket);
                    values.put("orders_remote_id", ntk);
                }
                values.put("orders_date_edit", getDateTime());
                values.put("orders_status", MyDBHandler.ORDER_STATUS_OPEN);
                values.put("orders_client_id", orderInfo.getClientId());
                values.put("orders_client", orderInfo.getClientName());
                values.put("orders_client_dni", orderInfo.getClientDni());
                values.put("orders_client_json", orderInfo.getClientJSON());
                // Values of 0 or below are left out. On an update the stored user, zone, table,
                // price list or payment then stay as they were, and on an insert the columns keep
                // their defaults.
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
                values.put("orders_seats", seats);
                if (payment > 0) {
                    values.put("orders_payment_method", payment);
                }
                // For an account with account_cabe0 = 1 the stored total is 0, while the line
                // totals are kept as they are.
                values.put("orders_total", totalShouldBeNull(payment) ? 0 : total);
                values.put("orders_send", MyDBHandler.SEND_STATUS_FALSE);
                values.put("orders_sync_uuid", "");
                // The order is moved to the shift open at save time, even when it was created in
                // an earlier one.
                values.put("orders_shift_id", getOpenedShift("t"));
                db.beginTransaction();
                if (order_id == 0) {
                    if (nid > 0) {
                        order_id = nid;
                        db.update("orders", values, "`_id` = ?", new String[]{"" + order_id});
                    } else {
                        order_id = db.insert("orders", null, values);
                    }
                    // The held lines are attached to the new id inside the same transaction that
                    // created the row.
                    db.execSQL("UPDATE `orders_products`" +
                            " SET `orders_products_order` = " + order_id +
                            " WHERE `orders_products_order` = 0");
                } else {
                    db.execSQL("DELETE FROM `orders_products`" +
                            " WHERE `orders_products_order` = 0");
                    db.update("orders", values, "`_id` = ?", new String[]{"" + order_id});
                }
                // Lines added since the last save are marked saved now that their order row
                // exists.
                db.execSQL("UPDATE `orders_products` SET `orders_products_save` = 1 WHERE `orders_products_order` = '" + order_id + "' AND `orders_products_save` = 0");
                db.setTransactionSuccessful();
                Log.d("dLog-GCDB", "Save Order " + order_id);
                isErr = false;
            } catch (Exception e) {
                Log.d("dLog-GCDB", "Save Order Exception");
                Log.d("dLog-GCDB", e.getMessage());
                // The listener gets an empty error message. isErr stays true, so neither the print
                // nor onOrderSave runs.
                onOrderSaveListener.onError("");
            } finally {
                db.endTransaction();
            }
        } else {
            isErr = false;
        }
        cP.close();
        if (!isErr) {
            // Printing runs after the transaction has ended, so PrinterKitchen reads committed
            // data.
            PrinterKitchen.printOrder(order_id, con, this, new Setting(con));
            onOrderSaveListener.onOrderSave(order_id);
        }
    }

    // Reads the order's payment method and applies totalShouldBeNull to it. A missing order gives
    // false.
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
    // True when the account with this id has account_cabe0 = 1. Payment 0 or an unknown id gives
    // false.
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

    // Save entry point for new and edited orders: the current time as date, ticket 0, no
    // preassigned row and remote id 0.
    public void saveOrder(Long _order_id, Long user_id, Long id_zone, Long id_table, Long pricelist, int seats, Long payment, OrderInfo orderInfo, final OnOrderSaveListener onOrderSaveListener) {
        new Setting(con).getValue(con.getString(R.string.setting_terminal_id), "");
        saveOrder(getDateTime(),0, _order_id, 0, 0, user_id, id_zone, id_table, pricelist, seats, payment, orderInfo, onOrderSaveListener);
    }

    // Copies each line's quantity into its kitchen quantity. OrderProduct.getKitchenQuantity is
    // the difference of the two, so it reads 0 for every line until more quantity is added.
    public void setOrderPrintedToKitchen(long _order_id) {
        db.beginTransaction();
        db.execSQL("UPDATE `orders_products` SET `orders_products_kitchen_quantity` = orders_products_quantity WHERE `orders_products_order` = '" + _order_id + "'");
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    // Besides the printed flag, resets the send flag and the sync uuid so the change is uploaded.
    public void setOrderPrinted(int order_id) {
        db.beginTransaction();
        db.execSQL("UPDATE `orders` SET `orders_printed` = 1, orders_date_edit = '" + getDateTime() + "', orders_send = 0, orders_sync_uuid = '' WHERE `_id` = '" + order_id + "'");
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    // Callback for saveOrder. onOrderSave gets the saved order id, and onError is called with an
    // empty message when the save throws.
    public interface OnOrderSaveListener {
        public void onOrderSave(long id_order);
        public void onError(String err);
    }

    /**
     * update the order to indicate is annuled and indicate
     * id of authorization number and reason
     * @param orderId Id of order
     * @param nuloId Id of the autorization
     * @param nuloReason Reason of the annulation
     */
    public void setOrderDeleted(int orderId, long nuloId, String nuloReason, String nuloNewTicket) {
        // The order leaves its table (table 0) and is filed under the zone from getZoneNulo, which
        // is the first inactive zone by id, or 0. Its total becomes 0, its lines are left as they
        // are, and the sync fields are reset.
        db.beginTransaction();
        ContentValues values = new ContentValues();
        values.put("orders_status", MyDBHandler.ORDER_STATUS_DELETE);
        values.put("orders_total", 0);
        values.put("orders_table", 0);
        values.put("orders_zone", String.valueOf(getZoneNulo()));
        values.put("orders_date_edit", getDateTime());
        values.put("orders_nulo_id", String.valueOf(nuloId));
        values.put("orders_nulo_reason", nuloReason);
        values.put("orders_nulo_new_ticket", nuloNewTicket);
        values.put("orders_send", MyDBHandler.SEND_STATUS_FALSE);
        values.put("orders_sync_uuid", "");
        db.update("orders", values, "`_id` = ?", new String[]{String.valueOf(orderId)});

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    // Moves an order to another zone and table and stores newTicket in orders_nulo_new_ticket. The
    // total and the lines are not touched, and the sync fields are reset so the move is uploaded.
    public void setOrderTransfer(int orderId, long zone, long table, String newTicket) {
        db.beginTransaction();
        ContentValues values = new ContentValues();
        values.put("orders_table", String.valueOf(table));
        values.put("orders_zone", String.valueOf(zone));
        values.put("orders_date_edit", getDateTime());
        values.put("orders_nulo_new_ticket", newTicket);
        values.put("orders_send", MyDBHandler.SEND_STATUS_FALSE);
        values.put("orders_sync_uuid", "");
        db.update("orders", values, "`_id` = ?", new String[]{String.valueOf(orderId)});

        db.setTransactionSuccessful();
        db.endTransaction();
    }
    
    // Recomputes orders_total from the lines for a Long id. Unlike the Integer overload, it does
    // not apply the account_cabe0 rule and does not reset the send flag.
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

    // Called after line changes; calls made with an int land here through boxing. It applies the
    // account_cabe0 rule, so a 25.00 order on such an account is stored as 0, and resets the send
    // flag and sync uuid so the next sync tags the order again.
    public void updateOrderTotal(Integer orderId) {

        if (orderId > 0) {
            try {
                Double orderTotal = Double.parseDouble(getOrderProductTotal(orderId));

                if( this.totalShouldBeNullByOrderId(orderId) )
                    orderTotal = 0.0;


                ContentValues values = new ContentValues();

                values.put("orders_date_edit", getDateTime());
                values.put("orders_total", orderTotal);
                values.put("orders_send", MyDBHandler.SEND_STATUS_FALSE);
                values.put("orders_sync_uuid", "");


                db.update("orders", values, "`_id` = ?", new String[]{"" + orderId});

                Log.d("dLog-GCDB", "Update Order Total " + orderId);
            } catch (Exception e) {
                Log.d("dLog-GCDB", "Update Order Total Exception");
                Log.d("dLog-GCDB", e.getMessage());
            }
        }
    }

    // Sets the payment method and recomputes the total under the new method's account_cabe0 flag,
    // so switching to such an account stores 0 and switching back restores the sum of the lines.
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
                values.put("orders_send", MyDBHandler.SEND_STATUS_FALSE);
                values.put("orders_sync_uuid", "");


                db.update("orders", values, "`_id` = ?", new String[]{"" + orderId});

                Log.d("dLog-GCDB", "Update Order Payment Method " + orderId);
            } catch (Exception e) {
                Log.d("dLog-GCDB", "Update Order Payment Method");
                Log.d("dLog-GCDB", e.getMessage());
            }
        }
    }

    // Sets the closed status with a fresh edit date and resets the sync fields. Ids of 0 or below
    // are ignored.
    public void updateOrderSetClosed(Integer orderId, int shift, String paymentMethod) {

        if (orderId > 0) {
            try {
                getOrder(orderId);

                ContentValues values = new ContentValues();

                values.put("orders_date_edit", getDateTime());
                values.put("orders_status", MyDBHandler.ORDER_STATUS_CLOSE);
                values.put("orders_send", MyDBHandler.SEND_STATUS_FALSE);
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
    
    // Writes the send flag for any positive id and clears the sync uuid, so a later
    // getNotSendedOrders tags the order again if the flag is the unsent value.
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

    // The remote id is stored whatever the uuid check below decides. For example, an order tagged
    // by batch A and then edited (uuid cleared) before A's reply arrives gets its remote id saved
    // while its flag stays unsent.
    public void setOrderSendStatus(Long orderId, Long remoteId, int value, String syncUuid) {

        if (orderId > 0) {
            try {
                ContentValues values = new ContentValues();

            values.put("orders_date_edit", getDateTime());
            values.put("orders_remote_id", remoteId);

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

    // true limits the list to orders with status 1 in the open shift; false returns every order.
    // WHERE 1 lets the optional AND clauses be appended without special cases. Newest first.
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

    // allOpen returns orders with status 1 added in the last three days or belonging to lastShift;
    // otherwise it returns the orders of lastShift whose status is not 1. Newest first.
    public Cursor getOrders(Boolean allOpen, int lastShift) {
        Cursor c = null;

        try {
            String queryLimit = "";

            if (allOpen) {
                // Open orders from the last three days or from the given shift
                Date previousDate = new Date();
                // Now minus 3 × 86,400,000 ms, a value that still fits in int arithmetic,
                // formatted like the stored dates so the text comparison works.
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

    // Sum of orders_total for the shift across every status. 0 when there are no orders or the
    // query fails.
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
        // Loads the move by id through the MoneyMove constructor, which queries it with its user
        // and payment type names.
        return new MoneyMove(oId);
    }

    // Open order on this zone and table in the current shift, or null. If several match, the first
    // row returned is used.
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
            int orderId = cursor.getInt(0);
            cursor.close();
            return getOrder(orderId);

        } else {
            cursor.close();
            return null;
        }

    }

    public OrderInfo getOrder(int oId) {
        // No extra items are passed.
        return getOrder(oId, null);
    }

    // Loads the lines first, in the order given by getOrderProductsWithSorts, and then the header
    // row. Id 0 is the order still being taken, so only its total is set, from the held lines. An
    // id with no row leaves the defaults, so the result looks new (isNew is true).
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
                    // A negative _id with a positive quantity is a multiple still being filled in;
                    // hasOpenedMultiple reports it to the caller.
                    if(productsCursor.getInt(productsCursor.getColumnIndex("_id")) < 0 && orderProduct.getQuantity() > 0.0){
                        orderInfo.mHasOpenedMultiple = true;
                    }
                }
                productsCursor.close();
            } 
            if (oId == 0) {
                // For order 0 there is no header row, so the total is summed from the held lines.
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


                    db.rawQuery("DELETE FROM orders_products WHERE orders_products_order = 0").close();
                    
                    // Each header column is copied through its setter. NULL text columns arrive as
                    // null, and getZoneName and getTableName turn those into empty text.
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

    // No limit on the number of orders returned.
    public List<OrderInfo> getNotSendedOrders(String syncUuid) {
        return this.getNotSendedOrders(syncUuid, 0);
    }
    
    // Tags the closed, unsent orders with syncUuid and returns them through getOrder. maxOrders 0
    // means no limit. Orders already tagged by an earlier uuid are tagged again, since the update
    // looks only at the status and the send flag.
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

        // The tagging has its own committed transaction, so the uuid is stored before the rows are
        // read back.
        db.beginTransaction();
        try {
            db.execSQL(updateQuery);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        String getQuery =
                "SELECT * FROM `orders` WHERE `orders_sync_uuid` = '" + syncUuid + "'";


        // Tagged orders beyond the limit keep this uuid. They come back on a later call with the
        // same uuid, or are tagged again by a call with a new one.
        if (maxOrders > 0)
            getQuery += " LIMIT " + maxOrders;

         
        Cursor cursor = db.rawQuery(getQuery);
        
        // Every row is loaded again through getOrder, one query for the lines and one for the
        // header per order.
        cursor.moveToFirst();

        for (int i = 0; i < cursor.getCount(); i++) {
            int oId = cursor.getInt(cursor.getColumnIndex("_id"));
            
            returnOrders.add(getOrder(oId));
            cursor.moveToNext();
        }
        
        cursor.close();
        
        return returnOrders;
    }

    // Every value of every option linked to the product, ordered by the link's sort order and then
    // by value name. _id is aliased to the option value's id, since several joined tables have an
    // _id column.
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
        // Keeps values marked not to print.
        return  this.getOrderProductOptionString(productId, orderProductOption, glue, false);
    }
    
    // orderProductOption is a comma-separated list of option value ids placed inside IN (...).
    // Each value found adds "option_name: option_value_name", joined by glue; with values 4 and 9
    // and glue ", " the result is "A: x, B: y". Empty input returns empty text.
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
                    
            // Drops values whose option_value_not_print is not 0; addOptionValue fills that column
            // from defval.
            if (notPrint)
                sql += " AND ov.option_value_not_print = 0 ";
            
            // GROUP BY on the value id removes the duplicate rows the joins can produce.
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

    // product_multisteps of the product. A value outside 0..100, or a missing product, gives 0.
    public int getProductMultipleStepCount(long productId) {

        Cursor c = db.rawQuery("SELECT * FROM product WHERE _id = '" + productId + "'");

        int ret = 0;

        if (c != null) {

            if(c.moveToFirst())
                ret = c.getInt(c.getColumnIndex("product_multisteps"));

            c.close();
        }

        if(ret > 100 || ret < 0)
            ret = 0;

        return ret;
    }

    // Callback for cobroOrder. onCobroOrder gets the new order id, or 0 when nothing was split.
    public interface OnCobroOrderListener {
        void onCobroOrder(int order_id);

        void onError(String message);
    }

    // Adds a product line to an order. A main line is merged into an existing line with the same
    // product, options, price and size by adding to its quantity. A product flagged
    // product_multiple always gets a line of its own. A dependent line takes its parent's
    // quantity, is priced 0 itself and adds its price to the parent. Returns whether the product
    // is a multiple, and false on error.
    public boolean addOrderProduct(int order_id, int product_id, Double product_quantity, Double product_price, String product_options, int product_menu_order, int product_size, long order_product_depend_id) {
        boolean order_product_multiple = false;
        int order_product_kitchen = 0;
        double order_product_tax = 0;
        int op_id = 0;

            Cursor cursor;
            Cursor productCursor;
            try {
                // A dependent line is never merged into an existing line of the order
                op_id = order_product_depend_id == 0 ? getOPID(order_id, product_id, product_options, product_price, product_size):0;
                if (order_product_depend_id != 0) {
                    // Reads the parent line when a depend id is given.
                    cursor = db.rawQuery("SELECT * FROM `orders_products` WHERE `_id` = '" + order_product_depend_id + "'");
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            // The dependent line copies its parent's current quantity in place of
                            // the quantity passed in.
                            product_quantity = cursor.getDouble(cursor.getColumnIndex("orders_products_quantity"));
                        }
                        cursor.close();
                    }
                }
                // Kitchen flag, tax and the multiple flag all come from the product row. A missing
                // product leaves 0, 0 and false.
                productCursor = db.rawQuery("SELECT * FROM product WHERE _id = '" + product_id + "'");
                if (productCursor != null) {
                    if (productCursor.moveToFirst()) {
                        order_product_kitchen = productCursor.getInt(productCursor.getColumnIndex("product_kitchen"));
                        order_product_tax = productCursor.getDouble(productCursor.getColumnIndex("product_tax"));
                        order_product_multiple = productCursor.getInt(productCursor.getColumnIndex("product_multiple")) > 0;
                    }
                    productCursor.close();
                }
                // Multiples are never merged into an existing line.
                if (order_product_multiple) {
                    op_id = 0;
                }
                if (op_id > 0) {
                    // Two statements, so the total is computed from the quantity just updated: 2 +
                    // 1 at 3.50 gives 3 × 3.50 = 10.50.
                    db.execSQL("UPDATE `orders_products` SET `orders_products_quantity` = `orders_products_quantity` + " + product_quantity + " WHERE `_id` = " + op_id);
                    db.execSQL("UPDATE `orders_products` SET `orders_products_total` = `orders_products_quantity` * `orders_products_price` WHERE `_id` = " + op_id);
                } else {
                    ContentValues order_product = new ContentValues();
                    if (order_product_multiple) {
                        // -1 marks the open multiple, so one left open in this order is stored
                        // under an id of its own first rather than replaced by this line.
                        saveOrderMultiplo(order_id);
                        order_product.put("_id", -1);
                    }
                    order_product.put("orders_products_order", order_id);
                    order_product.put("orders_products_product", product_id);
                    order_product.put("orders_products_quantity", product_quantity);
                    // Dependent lines carry price 0; their price is added to the parent below.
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
                    // tmpdel 0 keeps the line out of the removeOrders(false) sweep.
                    order_product.put("tmpdel", 0);
                    db.insertWithOnConflict("orders_products", null, order_product);
                    if (order_product_depend_id != 0) {
                        // The parent's price grows by the dependent's price and its total is
                        // recomputed: a parent of 8.00 × 2 plus a dependent of 1.50 becomes 9.50,
                        // with total 19.00.
                        db.execSQL("UPDATE `orders_products` SET `orders_products_price` = `orders_products_price` + " + product_price + ", `orders_products_price_main` = `orders_products_price_main` + " + product_price + " WHERE `_id` = " + order_product_depend_id);
                        db.execSQL("UPDATE `orders_products` SET `orders_products_total` = `orders_products_quantity` * `orders_products_price` WHERE `_id` = " + order_product_depend_id);
                    }
                }
                // The transaction opens only here, around the total update; the line changes above
                // are already written by then.
                db.beginTransaction();
                updateOrderTotal(order_id);
                db.setTransactionSuccessful();
                Log.d("dLog-GCDB", "Add Product " + product_id + " To Order " + order_id);
                // Returning inside the try still runs the finally, which ends the transaction.
                return order_product_multiple;
            } catch (Exception e) {
                Log.d("dLog-GCDB", "Add Product Exception");
                Log.d("dLog-GCDB", e.getMessage());
            } finally {
                db.endTransaction();
            }

        return false;
    }
    // Finds a line to merge into. Quotes in the options are doubled for the SQL literal, and empty
    // options also match NULL. The price is compared for exact equality, so the same product at
    // another price gets its own line. Returns the first match's id, or 0.
    private int getOPID(int order_id, int product_id, String product_options, double product_price, int product_size) {
        int op_id = 0;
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
    // Sum of the order's line totals as text with two decimals, 0.00 when there are no lines.
    // String.format uses the default locale, which may print a comma, so the comma is replaced
    // with a dot for Double.parseDouble: 12.5 may print as "12,50" and becomes "12.50".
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
    // int overload with the same query and formatting.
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
    // Sets the line's quantity and total, gives its dependents the same quantity with price and
    // total 0, and recomputes the order total, all in one transaction. For example 3 at 4.00 makes
    // the line total 12.00.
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
    // Records how much of a line cobroOrder should move to a new order, and copies the same amount
    // to the line's dependents so they move with it.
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
    // Single quotes are removed rather than escaped before the text goes into the literal, so
    // "chef's" is stored as "chefs".
    public void setOrderProductComment(long order_product_id, String comment) {
        try {
            db.beginTransaction();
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

    // True when the cobro quantities of the order add up to more than 0. SUM over no rows is NULL,
    // which getDouble reads as 0.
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
    // Sum of cobro quantity × price, for example 2 × 3.00 + 1 × 1.50 = 7.50. The id is a double
    // and is written as text like 12.0, which SQLite compares equal to 12.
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
    // Resets every cobro quantity of the order after a split.
    public void clearCobro(int order_id) {
        db.execSQL("UPDATE orders_products SET orders_products_quantity_cobro = 0 WHERE orders_products_order = " + order_id);
    }
    // Three steps in order: subtract the cobro quantity (NULL counts as 0), set the kitchen
    // quantity equal to the remainder so nothing shows as pending, then recompute the totals. A
    // line of 5 with cobro 2 keeps 3, with total 3 × price.
    public void moveCobro(int order_id) {
        db.execSQL("UPDATE orders_products SET orders_products_quantity = orders_products_quantity - IFNULL(orders_products_quantity_cobro, 0) WHERE orders_products_order = " + order_id);
        db.execSQL("UPDATE orders_products SET orders_products_kitchen_quantity = orders_products_quantity WHERE orders_products_order = " + order_id);
        db.execSQL("UPDATE orders_products SET orders_products_total = orders_products_quantity * orders_products_price WHERE orders_products_order = " + order_id);
    }

    // Resets only the send flag, in a transaction of its own.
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

    // Splits the order only when it has lines with quantity and a positive cobro sum. The ticket
    // comes from getInc of the shift found through the terminal id setting. Otherwise the listener
    // gets 0.
    public void cobroOrder(int order_id, OnCobroOrderListener listener) {
        if (getOrderProductsWithQuantity(order_id).getCount() > 0 && hasCobro(order_id)) {
            listener.onCobroOrder(cobroOrder(order_id, 0L, getShift(Long.valueOf(getOpenedShift(new Setting(con).getValue(con.getString(R.string.setting_terminal_id), "")))).getInc(), getDateTime()));
            return;
        }
        listener.onCobroOrder(0);
    }

    // Moves the quantities marked for charging (cobro) into a new order; returns the new order id or 0
    private int cobroOrder(int order_id, long remote_id, long ticket, String date_added) {
        // Boxed 0, reused for the send flag and for the new lines' cobro quantity.
        Integer zero = 0;
        long new_order_id = 0L;
        if (getOrderProductsWithQuantity(order_id).getCount() > 0 && hasCobro(order_id)) {
            try {
                // The new order copies the client, user, zone, table, price list, seats, payment
                // method and shift of the source order.
                OrderInfo order = getOrder(order_id);
                Double cobro_total = getProductCobroTotal(order_id);
                ContentValues new_order = new ContentValues();
                new_order.put("orders_date_added", date_added);
                new_order.put("orders_ticket", ticket);
                new_order.put("orders_remote_id", remote_id);
                new_order.put("orders_date_edit", getDateTime());
                new_order.put("orders_status", MyDBHandler.ORDER_STATUS_OPEN);
                new_order.put("orders_client_id", order.getClientId());
                new_order.put("orders_client", order.getClientName());
                new_order.put("orders_client_dni", order.getClientDni());
                new_order.put("orders_client_json", order.getClientJSON());
                new_order.put("orders_user", order.getUserId());
                new_order.put("orders_zone", order.getZoneId());
                new_order.put("orders_table", order.getTableId());
                new_order.put("orders_pricelist", order.getPriceListId());
                // The total is the cobro sum, stored without the account_cabe0 check.
                new_order.put("orders_total", cobro_total);
                new_order.put("orders_seats", order.getSeats());
                new_order.put("orders_payment_method", order.getPaymentMethod());
                new_order.put("orders_send", zero);
                new_order.put("orders_sync_uuid", "");
                new_order.put("orders_shift_id", order.getShiftId());
                db.beginTransaction();
                new_order_id = db.insert("orders", null, new_order);
                // Ordered by depend id, so main lines (depend 0) are copied before the dependents
                // that point to them and their new ids are known in time. Lines depending on a
                // negative id sort even earlier and are copied without a link.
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
                        // The new line's quantity and kitchen quantity are both the cobro amount,
                        // so nothing shows as pending for the kitchen.
                        order_product.put("orders_products_quantity", cursor.getString(cursor.getColumnIndex("orders_products_quantity_cobro")));
                        order_product.put("orders_products_quantity_cobro", zero);
                        order_product.put("orders_products_kitchen", cursor.getString(cursor.getColumnIndex("orders_products_kitchen")));
                        order_product.put("orders_products_kitchen_quantity", cursor.getString(cursor.getColumnIndex("orders_products_quantity_cobro")));
                        order_product.put("orders_products_price", cursor.getString(cursor.getColumnIndex("orders_products_price")));
                        order_product.put("orders_products_tax", cursor.getString(cursor.getColumnIndex("orders_products_tax")));
                        // The total is computed in Java from the price and the cobro amount.
                        order_product.put("orders_products_total", cursor.getDouble(cursor.getColumnIndex("orders_products_price")) * cursor.getDouble(cursor.getColumnIndex("orders_products_quantity_cobro")));
                        order_product.put("orders_products_price_main", cursor.getString(cursor.getColumnIndex("orders_products_price_main")));
                        order_product.put("orders_products_datetime", cursor.getString(cursor.getColumnIndex("orders_products_datetime")));
                        order_product.put("orders_products_menu_order", cursor.getString(cursor.getColumnIndex("orders_products_menu_order")));
                        order_product.put("orders_products_size_id", cursor.getString(cursor.getColumnIndex("orders_products_size_id")));
                        order_product.put("orders_products_comment", cursor.getString(cursor.getColumnIndex("orders_products_comment")));
                        long depend_id = cursor.getLong(cursor.getColumnIndex("orders_products_depend_id"));
                        // A dependent whose parent was not copied, for example one with cobro 0,
                        // is stored without a depend id.
                        if (depend_id > 0L && new_ids.containsKey(depend_id)) {
                            order_product.put("orders_products_depend_id", new_ids.get(depend_id));
                        }
                        long new_id = db.insertWithOnConflict("orders_products", null, order_product);
                        new_ids.put(old_id, new_id);
                    }
                    cursor.close();
                }
                // The source keeps the remainder: quantities reduced, total recomputed with the
                // account_cabe0 rule, cobro cleared, all in the same transaction as the insert.
                moveCobro(order_id);
                updateOrderTotal(order_id);
                clearCobro(order_id);
                db.setTransactionSuccessful();
                Log.d("dLog-GCDB", "Save Cobro Order " + new_order_id);
            } catch (Exception e) {
                Log.d("dLog-GCDB", "Save Cobro Order Exception");
                Log.d("dLog-GCDB", e.getMessage());
                new_order_id = 0L;
            } finally {
                db.endTransaction();
            }
        }
        try {
            // The long id goes through text to int, so an id beyond int range throws here and
            // returns 0.
            int cobro_order_id = Integer.parseInt("" + new_order_id);
            Log.d("dLog-GCDB", "Parse Cobro Order Id = " + cobro_order_id);
            return cobro_order_id;
        } catch (Exception e) {
            Log.d("dLog-GCDB", "Parse Cobro Order Id Exception");
            Log.d("dLog-GCDB", e.getMessage());
            return 0;
        }
    }

    // Sets one line's price, recomputes its total from the quantity and updates the order total,
    // all in one transaction. Dependent lines are not touched.
    public void updateOrderProductPrice(Long order_product_id, int order_id, Double product_price) {
        try {
            db.beginTransaction();
            db.execSQL("UPDATE `orders_products` SET `orders_products_price` = " + product_price + " WHERE `_id` = " + order_product_id);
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
     * Zeroes the quantity and the total of every line of this product in the order. The rows
     * themselves stay in the table.
     */
    public void removeOrderProduct(int order_id, int product_id) {
        try {
            db.beginTransaction();
            db.execSQL("UPDATE `orders_products` SET orders_products_quantity = 0, orders_products_total = 0 WHERE `orders_products_order` = " + order_id + " AND `orders_products_product` = " + product_id);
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
        // Runs for every id. After a negative-id delete there are no rows left to zero, so only
        // the order total changes.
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

    // Lines in menu order, then by id, with the product and size names joined in. Returns null if
    // the query throws.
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

    // Line totals grouped by tax rate, leaving out lines with quantity below 0.001, so lines
    // zeroed by a removal add nothing. Two rates give two rows, in ascending rate order.
    public Cursor getOrderTaxes(int order_id) {
        Cursor cursor;
        try {
            cursor = db.rawQuery("SELECT `orders_products_tax`, SUM(`orders_products_total`) AS orders_products_total FROM `orders_products` WHERE `orders_products_order` = " + order_id + " AND `orders_products_quantity` >= 0.001 GROUP BY `orders_products_tax` ORDER BY `orders_products_tax` ASC");
        } catch (Exception e) {
            Log.d("dLog-GCDB", e.getMessage());
            cursor = null;
        }
        return cursor;
    }

	// Builds one text key per line and sorts descending. sort1 is Z for a negative-id line, X for
	// lines depending on one, and A otherwise. sort2 is the 10-digit padded id of the line or of
	// its parent. sort3 is Z for a main line and A for a dependent. sort4 is the line's own padded
	// id. A parent with id 12 gets A0000000012Z0000000012, and its dependent 15 gets
	// A0000000012A0000000015.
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

	// Product id of one order line, or 0 when the line does not exist.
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

	// Number of lines pointing to this line as their parent, zero-quantity lines included.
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
		// Default ordering: dependents newest first within their group.
		return getOrderProductsWithSorts(id, false);
	}

	// Same sort keys as getOrderProductsWithQuantity, but includes lines of every quantity.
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
			// The table and column names are appended as separate pieces; the joined text is the
			// same FROM and JOIN clause the other line queries use.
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

	// Lines of the order, newest first, including the product_multiple flag. Returns null if the
	// query throws.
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

	// All five fields are required; a missing one logs and writes nothing. The login is stored
	// lower-cased to match how login() compares it.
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
			// Stored as received. login() compares it with md5 of the typed password, so only a
			// 32-character lower-case hex digest can match.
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

	// Flags every user outside any transaction. removeUsers(Boolean) finishes the cycle.
	public void removeUsers() {
		db.execSQL("UPDATE `user` SET `tmpdel` = 1");
	}
	// true unflags every user; false deletes the users not re-added.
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

	// Returns the matching user id, or 0 when nothing matches or the query fails. The login is
	// quoted with sqlEscapeString, and the password becomes a hex digest, so it carries no quote
	// characters.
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

	// Same match, but it also requires user_perm to be at least access. A user below that level
	// gets 0, as an unknown user does.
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

	// User name by id, or empty text when there is none. DayShift uses it for the shift's user.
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

	// Login by id, or empty text.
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

	// Permission level by id, or 0.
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

	// Every user ordered by name. getFirstUser takes the first row.
	public Cursor getUsers() {
		Cursor cs = null;
		try {
			cs = db.rawQuery("SELECT * FROM `user` ORDER BY `user_name`");
		} catch (final Exception ex) {
			Log.d("dLog-GCDB", ex.getMessage());
		}
		return cs;
	}

	// Only id is required. Each other field falls back to empty text or 0 on its own, so a partial
	// object still stores a row.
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

	// Flags every category before a resync.
	public void removeCategories() {
		db.beginTransaction();
		db.execSQL("UPDATE `category` SET `tmpdel` = 1");
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	// true unflags every category; false deletes the categories not re-added.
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

	// Categories by category_order, then by name. Returns null if the query throws.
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

	// Full product sync in one non-exclusive transaction: the existing rows are flagged, each
	// product in the array is written with INSERT OR REPLACE and tmpdel 0, and whatever is still
	// flagged is deleted. Objects without an id are skipped. Every value is bound as text.
	public void updateProducts(final JSONArray json) {
		db.beginTransactionNonExclusive();

		// mark all rows; rows present in the list are written back with tmpdel = 0
		db.execSQL("UPDATE `product` SET `tmpdel` = 1");
		db.execSQL("UPDATE `product_option` SET `tmpdel` = 1");

		// Compiled once and reused for each product, with clearBindings after each execute so no
		// value leaks into the next product.
		final SQLiteStatement qProd = db.compileStatement("INSERT OR REPLACE INTO product ( `_id`, `product_name`, `product_background`, `product_parent_id`, `product_quantity`, `product_image`, `product_price`, `product_tax`, `product_price_text`, `product_printname`, `product_kitchen`, `product_kitchenname`, `product_text_color`, `product_sort_order`, `product_favorite`, `product_printers`, `product_multiple`, `product_prodsuplmultiple`, `product_multisteps`, `tmpdel`  ) VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0 )");

		// Option links are written with their position in the array as sort order. No _id is
		// given, so which link gets replaced depends on the table's constraints.
		final SQLiteStatement qOption = db.compileStatement("INSERT OR REPLACE INTO product_option ( `product_option_product`, `product_option_option`, `product_option_sort_order`, `tmpdel`  ) VALUES ( ?, ?, ?, 0 )");

		JSONObject prodJson;
		for (int i = 0; i < json.length(); i++) {
			try {
				prodJson = json.getJSONObject(i);
			} catch (final JSONException e) {
				e.printStackTrace();
				continue;
			}

			final String pId = this.getJSONValue(prodJson, "id", "");
			if (pId.length() == 0)
				continue;

			qProd.bindString(1, pId);
			qProd.bindString(2, this.getJSONValue(prodJson, "name", ""));
			qProd.bindString(3, this.getJSONValue(prodJson, "bg", ""));
			// Missing fields get defaults: "0" for numeric fields and empty text for the rest.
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
				// A product without an options array, or with an unreadable one, gets no links
				// here, so its old links stay flagged and are deleted by the sweep below.
				final JSONArray option = prodJson.getJSONArray("options");
				for (int j = 0; j < option.length(); j++) {
					try {
						// A bad entry is skipped; the other links of the product are still
						// written.
						final int optionId = option.getInt(j);

						qOption.bindString(1, pId);
						qOption.bindString(2, "" + optionId);
						qOption.bindString(3, "" + j);

						qOption.execute();
						qOption.clearBindings();
					} catch (final Exception e) {
						e.printStackTrace();
					}
				}
			} catch (final Exception e) {
				e.printStackTrace();
			}
			Log.d("dLog-GCDB", "Add Product " + pId);
		}

		// The sweep after the loop removes products and links missing from the array.
		db.execSQL("DELETE FROM `product` WHERE `tmpdel` = 1");
		db.execSQL("DELETE FROM `product_option` WHERE `tmpdel` = 1");
		qProd.close();
		qOption.close();

		db.setTransactionSuccessful();
		db.endTransaction();
	}

	// Text of the key, with getString converting numbers (3.5 becomes "3.5"), or defValue when the
	// key is absent.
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

	// Single-product variant: only id is required. It writes fewer columns than updateProducts
	// (sort order, favorite, printers and the multiple fields are not included). The product row
	// is written before the transaction starts; only the option links are inside it.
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

						// Each link is deleted and inserted again, so a changed position in the
						// array gets a new sort order.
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

	// Flags every product and option link before a resync.
	public void removeProducts() {
		db.beginTransaction();
		db.execSQL("UPDATE `product` SET `tmpdel` = 1");
		db.execSQL("UPDATE `product_option` SET `tmpdel` = 1");
		db.setTransactionSuccessful();
		db.endTransaction();
	}

    /**
     * Data access for the local catalogue tables. Sync follows a mark-and-sweep rule: a remove method
     * with no argument sets tmpdel = 1 on every row, the add methods write rows with tmpdel = 0, then
     * remove(false) deletes whatever is still marked and remove(true) clears the marks so the old data
     * stays.
     */
    // true: unmark the rows marked for deletion; false: delete the marked rows
    public void removeProducts(Boolean undo) {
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

    // Price per product is the price-list row for this list if one exists, otherwise the product's
    // own price, plus the zone supplement if any: a list price of 4.00 and a supplement of 0.50
    // give 4.50. ngt leaves out products with product_multiple = 1. Ordered by parent, then sort
    // order and name.
    public Cursor getProducts(long zona, long pricelist, boolean ngt) {
        Cursor cursor = null;
        try {
            String firstBranchCondition = "";
            if (ngt) {
                firstBranchCondition = " WHERE p.`product_multiple` <> 1 ";
            }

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
        return cursor;
    }

    // Products under one parent with the same price rule. A parent of -2 selects product_favorite
    // = 2.
    public Cursor getProducts(int parent, long zona, long pricelist, boolean ngt) {
        Cursor cursor = null;
        try {
            String condition = " p.`product_parent_id` = '" + parent + "' ";

            // a negative parent selects favorites
            if (parent < 0) {
                condition = " p.`product_favorite` = '" + (-parent) + "' ";
            }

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
        // Every option, flagged rows included.
        return db.rawQuery( "SELECT * FROM `options`");
    }

    public Cursor getOptionValues(long idOption) {
        // Values of one option, with the id bound through the placeholder.
        return db.rawQuery( "SELECT * FROM `option_value` WHERE `option_value_option` = ?", new String[]{"" + idOption});
    }

    // A failed read only logs. setTransactionSuccessful still runs, which does no harm since the
    // insert is the only write.
    public void addOption(JSONObject jo) {
        db.beginTransaction();
        try {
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

    // defval is stored as option_value_not_print, which getOrderProductOptionString checks when
    // notPrint is set.
    public void addOptionValue(JSONObject jsonObject) {
        db.beginTransaction();
        try {
            int id = jsonObject.getInt("id");
            int optionId = jsonObject.getInt("option_id");
            String name = jsonObject.getString("name");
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

    // Flags options and their values before a resync.
    public void removeOptions() {
        db.beginTransaction();
        db.execSQL("UPDATE `options` SET `tmpdel` = 1");
        db.execSQL("UPDATE `option_value` SET `tmpdel` = 1");
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    // true unflags both tables; false deletes their flagged rows.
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
        // No _id is given; prices are found by product and price list in getPriceProduct and
        // getProducts.
        db.beginTransaction();
        try {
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

    // Flags every price before a resync.
    public void removePrices() {
        db.beginTransaction();
        db.execSQL("UPDATE `prices` SET `tmpdel` = 1");
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    // true unflags every price; false deletes the prices not re-added.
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

    // Returns -1 when no price is found. For a multiple, product_prodsuplmultiple is the price (0
    // if the product is missing). Otherwise the price-list row is used, then the product price,
    // plus the zone supplement. A negative priceList would put list 0 first under the DESC sort.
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

                    // The product's own price is read only when no list row gave one.
                    if (price < 0) {
                        cursor = db.rawQuery("SELECT * FROM `product` WHERE `_id` = '" + idProduct + "'");
                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                price = cursor.getDouble(cursor.getColumnIndex("product_price"));
                            }
                            cursor.close();
                        }
                    }

                    // The supplement is added only to a price that was found, so a product with no
                    // price stays at -1. Example: 4.0 plus a zone supplement of 0.5 gives 4.5.
                    Cursor cursorZ = db.rawQuery("SELECT * FROM `suples` WHERE `suples_product_id` = " + idProduct + " AND `suples_zone_id` = '" + idZona + "'");
                    if (cursorZ != null) {
                        if (price >= 0 && cursorZ.moveToFirst()) {
                            price += cursorZ.getDouble(cursorZ.getColumnIndex("suples_amount"));
                        }
                        cursorZ.close();
                    }
                }
        } catch (Exception e) {
            Log.d("dLog-GCDB", e.getMessage());
        }
        return price;
    }

    //    Добавим ценові листы
    public void addPriceList(JSONObject jo) {
        // Stores the list under its server id, which orders_pricelist and prices_pricelist_id
        // refer to.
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

    // Flags every price list before a resync.
    public void removePriceLists() {
        db.beginTransaction();
        db.execSQL("UPDATE `pricelist` SET `tmpdel` = 1");
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    // true unflags every list; false deletes the lists not re-added.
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

    // Price lists by name. Returns null if the query throws.
    public Cursor getPriceLists() {
        Cursor cursor = null;
        try {
            String query = "SELECT * FROM `pricelist` ORDER BY `pricelist_name`";
            cursor = db.rawQuery(query);
        } catch (Exception e) {
            Log.d("dLog-GCDB", e.getMessage());
        }
        return cursor;
    }

    //    Добавим нуло
    public void addNulo(JSONObject jo) {
        // Stores the entry under its server id, which setOrderDeleted later records in
        // orders_nulo_id.
        db.beginTransaction();
        try {
            int nulo_id = jo.getInt("id");
            String nulo_name = jo.getString("name");

            ContentValues contentValues = new ContentValues();
            contentValues.put("_id", nulo_id);
            contentValues.put("nulos_name", nulo_name);

            Log.d("dLog-GCDB", "Add Nulo " + db.insertWithOnConflict("nulos", null, contentValues).toString());

        } catch (Exception ee) {
            Log.d("dLog-GCDB", "Add Nulo Exception");
            Log.d("dLog-GCDB", ee.getMessage());
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    // Flags every nulo row before a resync.
    public void removeNulos() {
        db.beginTransaction();
        db.execSQL("UPDATE `nulos` SET `tmpdel` = 1");
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    // true unflags every row; false deletes the rows not re-added.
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

    // Every nulo row by name. Returns null if the query throws.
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
        // A null array returns before the transaction starts, so nothing is flagged or deleted.
        // Otherwise it runs the same flag, INSERT OR REPLACE and sweep cycle as updateProducts.
        if (ja == null) {
            return;
        }


        db.beginTransactionNonExclusive();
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

            // Entries without id or name are skipped, and an existing row with that id is then
            // deleted by the sweep.
            if (id.length() == 0 || name.length() == 0) {
                continue;
            }

            stmtInsert.bindString(1, id);
            stmtInsert.bindString(2, name);
            stmtInsert.bindString(3, getJSONValue(jsonObject, "sort_order", "0"));
            stmtInsert.bindString(4, getJSONValue(jsonObject, "value", "0"));

            stmtInsert.execute();
            stmtInsert.clearBindings();
            Log.d("dLog-GCDB", "Add Size " + id);
        }

        db.execSQL("DELETE FROM `sizes` WHERE `tmpdel` = 1");
        stmtInsert.close();
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    // Same cycle for the links between products and sizes. Links missing any of the three ids are
    // skipped.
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

                if (id.length() == 0 || product_id.length() == 0 || size_id.length() == 0) {
                    continue;
                }

                stmtInsert.bindString(1, id);
                stmtInsert.bindString(2, product_id);
                stmtInsert.bindString(3, size_id);
                stmtInsert.bindString(4, getJSONValue(jsonObject, "sort_order", "0"));
                // The JSON key suplem fills product_size_value, the per-size amount
                // refreshOrderProductPrices adds to a line's price.
                stmtInsert.bindString(5, getJSONValue(jsonObject, "suplem", "0"));
                stmtInsert.bindString(6, getJSONValue(jsonObject, "escandallo", "0"));

                stmtInsert.execute();
                stmtInsert.clearBindings();
                Log.d("dLog-GCDB", "Add Product Size " + id);
            }

            db.execSQL("DELETE FROM `product_sizes` WHERE `tmpdel` = 1");
            stmtInsert.close();
            db.setTransactionSuccessful();
            db.endTransaction();
    }

    // Sizes of one product with the size fields joined in. The INNER JOIN drops links to missing
    // sizes.
    public Cursor getProductSizes(int idProduct) {
        String query = "SELECT t1.*, t2.size_sort_order, t2.size_value, t2.size_name " +
                "FROM product_sizes t1 " +
                "INNER JOIN sizes t2 ON t1.product_size_size_id = t2._id " +
                "WHERE t1.product_size_product_id = '" + idProduct + "' " +
                "ORDER BY t1.product_size_sort_order ASC, t2.size_sort_order ASC";
        return db.rawQuery(query);
    }

    // Same cycle for tramos. A null array leaves the table untouched.
    public void updateTramos(JSONArray ja) {
        if (ja == null) {
            return;
        }

        db.beginTransactionNonExclusive();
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
        stmtInsert.close();
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    // Every tramo in sort order as JSON objects with id, name and sort_order. A row that fails to
    // convert is skipped. An empty table gives four entries with ids 0 to 3 and names taken from
    // string resources.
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
                    continue;
                }
            }

            cursor.close();
        }

        // no tramos stored: fall back to the four default ones
        if (ja.length() == 0) {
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

    // The stored name first. An empty or missing name falls back to a resource string: ids 1, 2
    // and 3 have their own, and any other id gets the one for 0.
    public String getTramoName(int id_tramo) {
        String tramo_name = "";

        Cursor cursor = db.rawQuery( "SELECT * FROM tramos WHERE _id = ?", new String[]{"" + id_tramo});

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                tramo_name = cursor.getString(cursor.getColumnIndex("tramo_name"));
            }
            cursor.close();
        }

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

    // Same cycle for supplements, with product and zone defaulting to "0" and amount to "0" when
    // missing.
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
        stmtInsert.close();
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    // Single-row variant of updateSuples. All four fields are required.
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
            contentValues.put("suples_amount", amount);

            Log.d("dLog-GCDB", "Add Suple " + db.insertWithOnConflict("suples", null, contentValues).toString());

        } catch (Exception ee) {
            Log.d("dLog-GCDB", "Add Suple Exception");
            Log.d("dLog-GCDB", ee.getMessage());
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    // Flags every supplement before a resync.
    public void removeSuples() {
        db.beginTransaction();
        db.execSQL("UPDATE `suples` SET `tmpdel` = 1");
        db.setTransactionSuccessful();
        db.endTransaction();
    }


    // true unflags every supplement; false deletes the supplements not re-added.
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

    // id, name and active are required. active is stored as the text received, and getZones
    // filters on zone_active = 1.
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

    // true unflags every zone; false deletes the zones not re-added.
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

    // Zone name by id, or empty text.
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

    // add_all puts a made-up row first: _id 0, a name of spaces, active 1, tmpdel 0. The UNION
    // needs SELECT * FROM zone to return exactly those four columns. The ORDER BY applies to the
    // whole union, and the space-filled name sorts ahead of names starting with letters or digits.
    public Cursor getZones(boolean only_active, boolean add_all) {
        Cursor mCursor = null;
        try
        {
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

    // First inactive zone by id, or 0 when every zone is active. setOrderDeleted files deleted
    // orders under it.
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

    // Flags every table before a resync.
    public void removeTables()
    {
        db.beginTransaction();
        db.execSQL("UPDATE `tables` SET `tmpdel` = 1");
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    // true unflags every table; false deletes the tables not re-added.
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

    // Every table by name. Returns null if the query throws.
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

    // Table name by id, or empty text.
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

    // Passing an order's own table keeps that table listed even though it is taken by that order.
    // tableId 0 adds nothing unless a table has id 0.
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

    // Every table of the zone by name, free or not.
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

    // Each table of the zone with the largest open order id and the largest open total found for
    // it in the current shift. Both are NULL for a free table.
    public Cursor getTablesAndOrderByZone(long zoneId)
    {
        Cursor mCursor = null;
        try
        {
            mCursor = db.rawQuery("SELECT t.*, MAX(o.`_id`) AS order_id, MAX(o.`orders_total`) AS total FROM `tables` t " +
                    "LEFT JOIN orders o ON (o.orders_shift_id = '" + getOpenedShift("t") + "' AND o.orders_status = 1 AND o.orders_table = t.`_id`) " +
                    "WHERE t.`table_zone` = " + zoneId + " " +
                    "GROUP BY t.`_id` ORDER BY t.`table_name`");
            if (mCursor != null) {
                if (mCursor.getCount() == 0) {
                    mCursor.close();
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

    // Hex MD5 of the string's bytes in the platform default charset. Each byte is masked to 0..255
    // and padded to two digits (0x0a becomes "0a"), giving 32 characters. Returns empty text only
    // if MD5 is unavailable.
    public static String md5(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                String h = Integer.toHexString(0xFF & aMessageDigest);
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

    // The body is empty; the shared handler stays open for as long as the singleton lives.
    public void close() {

    }

    // Snapshot of one order line read from a cursor that includes product_name, size_name and
    // product_multiple, as the sorted line queries and reloadOrderInfo provide. Missing columns
    // make the constructor throw.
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

        /**
         * Reads every field at the cursor's current row; the caller moves the cursor.
         */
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
            // Quantity not yet sent to the kitchen: quantity minus kitchen quantity, so 5 - 3 = 2.
            kitchenQuantity = mCursor.getDouble(mCursor.getColumnIndex("orders_products_quantity")) - mCursor.getDouble(mCursor.getColumnIndex("orders_products_kitchen_quantity"));
            datetime = mCursor.getString(mCursor.getColumnIndex("orders_products_datetime"));
            comment = mCursor.getString(mCursor.getColumnIndex("orders_products_comment"));
            options = mCursor.getString(mCursor.getColumnIndex("orders_products_options"));
            taxValue = mCursor.getDouble(mCursor.getColumnIndex("orders_products_tax"));
            menuIndex = mCursor.getInt(mCursor.getColumnIndex("orders_products_menu_order"));
            sizeId = mCursor.getInt(mCursor.getColumnIndex("orders_products_size_id"));
            sizeName = mCursor.getString(mCursor.getColumnIndex("size_name"));
            isMultiple = mCursor.getInt(mCursor.getColumnIndex("product_multiple")) > 0;

            // size_name comes through a LEFT JOIN, so a line without a size gives null, turned
            // into empty text here.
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
         * Products not flagged for the kitchen report 0 pending.
         */
        public Double getKitchenQuantity() { return (kitchen ? kitchenQuantity : 0); }
        public Double getPrice() { return price; }
        public Double getPriceMain() { return  priceMain; }
        public Double getTotal() { return total; }
        public String getDate() {
            // Falls back to the current time when no date is stored.
            return datetime != null && !datetime.isEmpty() ? datetime : getDateTime();
        }
    }

    // Order header plus lines, filled by DB.getOrder or by reloadOrderInfo. The update methods
    // change one field both in memory and in the orders row, and only while the stored order is
    // open. Zone, price list and client changes also reprice the lines.
    public class OrderInfo
    {
        /**
         * Handler used for this object's own queries and updates.
         */
        private MyDBHandler db;
        private int orderId = 0;
        private int remoteId = 0;
        /**
         * Starts at 1; getSeats also maps 0 or less to 1.
         */
        private long seats = 1;
        private int shiftId = 0;
        private int userId = 0;
        private int zoneId = 0;
        private int tableId = 0;
        private int pricelistId = 0;
        private int orderPaymentMethod = 0;
        private int productCount = 0;
        private int sendStatus = 0;
        private int orderStatusId = MyDBHandler.ORDER_STATUS_OPEN;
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
        /**
         * Set by DB.getOrder when a negative-id line with quantity is loaded; reloadOrderInfo does
         * not recompute it.
         */
        private boolean mHasOpenedMultiple = false;

        /**
         * Loads the whole DayShift just to read its locale name.
         */
        public String getLocaleName() {
            DayShift shift = getShift((long)shiftId);
            return shift.getLocaleName();
        }

        /**
         * Same format as DB.getDateTime.
         */
        private String getDateTime() {
            SimpleDateFormat dateFormat = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Date date = new Date();
            return dateFormat.format(date);
        }

        /**
         * Uses this DB's handler, as the MyDBHandler constructor uses the one it is given.
         */
        public OrderInfo() {
            orderProducts = new ArrayList<OrderProduct>();
            db = DB.this.db;
        }

        public OrderInfo(MyDBHandler database) {
            // Uses the handler it is given, which DB.getOrder passes as this DB's own.
            orderProducts = new ArrayList<OrderProduct>();
            db = database;
        }

        public boolean hasOpenedMultiple() { return mHasOpenedMultiple; }

        /**
         * orderId, the client fields and mHasOpenedMultiple are kept, so reloadOrderInfo reloads
         * the same order.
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
            orderStatusId = MyDBHandler.ORDER_STATUS_OPEN;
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
         * Re-reads the lines and the header for the current orderId. Lines come in plain id order
         * here, unlike the sorted order getOrder uses. Errors are logged, and whatever was read
         * before them stays set.
         */
        public void reloadOrderInfo()
        {

            clearValues();
            Cursor orderCursor = null;
            Cursor mCursor = null;
            try {
                try {
                    try {
                        mCursor = db.rawQuery("SELECT " +
                                "`orders_products`.*, " +
                                "`product`.`product_name`, " +
                                "`product`.`product_multiple`, " +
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

                    // For order 0 the total is summed from the held lines.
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
                            // rawQuery only prepares this DELETE, and its cursor is closed unread,
                            // so it never runs: lines under order id 0, an order still being
                            // taken, stay.
                            db.rawQuery("DELETE FROM orders_products WHERE orders_products_order = 0").close();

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
                if (orderCursor != null)
                    orderCursor.close();
            }
        }
        /**
         * Fixed-width code: last digit of the firm, a dot, last two digits of the locale, a dot,
         * last two of the terminal id, then the last six digits of the order date as yyyyMMdd
         * (yyMMdd) and the last five of the ticket. Firm 3, locale 7, terminal 12 and ticket 45
         * give "3.07.12" + yyMMdd + "00045".
         */
        public String makeTicket() {
            String res = "";
            String part;

            Setting setting = new Setting(con);

            String term = setting.getValue(con.getString(R.string.setting_terminal_id), "");

            DayShift ds = getShift((long) shiftId);

            part = "0" + ds.getFirm();
            res = part.substring(part.length() - 1, part.length());
            res = res + ".";
            part = "00" + ds.getLocale();
            res = res + part.substring(part.length() - 2, part.length());
            res = res + ".";
            part = "000" + term;
            res = res + part.substring(part.length() - 2, part.length());

            SimpleDateFormat curFormater = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
            SimpleDateFormat oldDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date od;
            // An unparsable order date leaves "000000" in the code.
            String od_s = "000000";
            try {
                od = oldDateFormat.parse(orderDate);
                od_s = "000000" + curFormater.format(od);
            } catch (Exception e) {
                e.printStackTrace();
            }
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
         * Null name or DNI becomes empty text. Null or invalid JSON leaves no client object, so
         * getClientJSON returns empty text.
         */
        public void setClient(int id, String name, String dni, String json) {
            this.clientId = id;
            this.clientName = name == null ? "" : name;
            this.clientDni = dni == null ? "" : dni;
            if (json == null) {
                this.client = null;
                return;
            }
            try {
                this.client = new ObjClient(new JSONObject(json));
            } catch (JSONException e) {
                this.client = null;
                e.printStackTrace();
            }
        }

        public void setProductCount(Integer count) {
            this.productCount = count;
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
         * hasKitchen turns true for any line with pending kitchen quantity. hasProducts and
         * productCount count only lines with quantity above 0.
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

        public int getSeats() {
            // Goes through text, so a count above int range throws here.
            return Integer.valueOf(seats <= 0 ? "1" : "" + seats);
        }

        public String getOrderDate() {
            return orderDate;
        }

        /**
         * null when the stored date cannot be parsed.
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
         * The key is lower-cased before the lookup; a missing client or key gives empty text.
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
         * Needs a positive id and a non-empty name and DNI.
         */
        public boolean hasClient() {
            return clientId > 0 && this.clientDni != null && this.clientDni.length() != 0 && this.clientName != null && this.clientName.length() != 0;
        }

        /**
         * With dt the device's date format is used, plus HH:mm:ss. Unparsable text is returned as
         * stored.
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
         * Formats with the caller's pattern, or returns the stored text when parsing fails.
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

        /**
         * Same formatting for the edit date.
         */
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
         * Queries the table instead of the hasProducts field, so it sees lines added after
         * loading.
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
         * A saved order reads its status from the table at each call. An unsaved one, or one whose
         * row is gone, uses the loaded status.
         */
        public Boolean isOpened() {
            if (this.orderId > 0) {
                Cursor c = db.rawQuery("SELECT orders_status FROM orders WHERE _id = ?", new String[]{"" + this.orderId});
                if (c != null && c.moveToFirst()) {
                    int status = c.getInt(0);
                    c.close();
                    return status == MyDBHandler.ORDER_STATUS_OPEN;
                }
                if (c != null) c.close();
            }
            return this.orderStatusId == MyDBHandler.ORDER_STATUS_OPEN;
        }

        /**
         * Same lookup, compared with the closed status.
         */
        public Boolean isClosed() {
            if (this.orderId > 0) {
                Cursor c = db.rawQuery("SELECT orders_status FROM orders WHERE _id = ?", new String[]{"" + this.orderId});
                if (c != null && c.moveToFirst()) {
                    int status = c.getInt(0);
                    c.close();
                    return status == MyDBHandler.ORDER_STATUS_CLOSE;
                }
                if (c != null) c.close();
            }
            return this.orderStatusId == MyDBHandler.ORDER_STATUS_CLOSE;
        }

        /**
         * Same lookup, compared with the delete status.
         */
        public Boolean isDelete() {
            if (this.orderId > 0) {
                Cursor c = db.rawQuery("SELECT orders_status FROM orders WHERE _id = ?", new String[]{"" + this.orderId});
                if (c != null && c.moveToFirst()) {
                    int status = c.getInt(0);
                    c.close();
                    return status == MyDBHandler.ORDER_STATUS_DELETE;
                }
                if (c != null) c.close();
            }
            return this.orderStatusId == MyDBHandler.ORDER_STATUS_DELETE;
        }

        /**
         * Uses the flag as loaded, without querying the table.
         */
        public Boolean isSended() {
            return this.sendStatus == MyDBHandler.SEND_STATUS_TRUE;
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
         * Memory first, then for a saved order the row and the line prices in one transaction.
         * Name, DNI and JSON are bound as parameters. Unlike the other update methods, this one
         * does not check that the order is open.
         */
        public void updateClient(int clId, String clName, String clDni, ObjClient client) {
            this.clientId = clId;
            this.clientName = clName;
            this.clientDni = clDni;
            this.client = client;

            if (orderId > 0) {
                String q = "UPDATE `orders` SET orders_client_id = " + clId + ", orders_client = ?, orders_client_dni = ?, orders_client_json = ?, orders_date_edit = '" + getDateTime() + "', orders_send = 0, orders_sync_uuid = '' WHERE _id = " + orderId;

                db.beginTransaction();
                try {
                    String clJSON = client == null ? "" : client.asJSON();
                    db.execSQL(q, new String[]{"" + clName, "" + clDni, clJSON});
                    Log.d("dLog-GCDB", q);

                    // Repricing runs for any client change, using the current zone and price list.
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
         * Returns true only when the order is open and the zone changed. The row is then updated
         * and the lines repriced with the new zone's supplements.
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
         * Same shape as updateZone, repricing with the new list. With no catch, an SQL error
         * reaches the caller after endTransaction.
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
         * Same shape for the table. Prices are not touched.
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
         * Same shape for the payment method. The account_cabe0 total rule is not applied here,
         * unlike DB.updateOrderPaymentMethod.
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
         * Same shape for the user.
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
         * Same shape for seats. The stored long is compared with the int argument.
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
         * Writes the sum of the lines without the account_cabe0 rule and resets the sync fields.
         */
        private void updateOrderTotal() {
            if (orderId > 0) {
                try {
                    Double t = Double.parseDouble(getOrderProductTotal());

                    ContentValues cv = new ContentValues();
                    cv.put("orders_date_edit", getDateTime());
                    cv.put("orders_total", t);
                    cv.put("orders_send", MyDBHandler.SEND_STATUS_FALSE);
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
         * Same formatting as DB.getOrderProductTotal: two decimals, with a comma turned into a
         * dot.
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

        /**
         * True while the order has no saved id, including after loading an id with no row.
         */
        public boolean isNew() {
            return getId() == 0;
        }

        private void refreshOrderProductPrices(int orderId, long zoneId, long priceListId) {
            // Each main line is priced as a new line would be now: the list and zone price plus its
            // size supplement and its menu lines' supplements. A line without such a price keeps the
            // one typed for it.
            Cursor c = db.rawQuery("SELECT op.`_id`, op.`orders_products_product`, " +
                    "IFNULL((SELECT ps.`product_size_value` FROM `product_sizes` ps WHERE ps.`product_size_product_id` = op.`orders_products_product` AND ps.`product_size_size_id` = op.`orders_products_size_id`), 0) + " +
                    "IFNULL((SELECT SUM(p.`product_prodsuplmultiple`) FROM `orders_products` d JOIN `product` p ON p.`_id` = d.`orders_products_product` WHERE d.`orders_products_depend_id` = op.`_id`), 0) " +
                    "FROM `orders_products` op WHERE op.`orders_products_order` = ? AND op.`orders_products_depend_id` = 0", new String[]{"" + orderId});
            // Only main lines are selected; dependent lines keep their 0 price.
            while (c.moveToNext()) {
                double price = getPriceProduct(c.getInt(1), priceListId, zoneId, false);
                // A price of 0 or below covers both -1 (no price found) and a zero price; either
                // way the line keeps its current price.
                if (price <= 0) continue;
                // New price = base + size supplement + the dependents' product_prodsuplmultiple,
                // for example 6.00 + 1.00 + 0.50 = 7.50, passed to the update as text.
                String p = "" + (price + c.getDouble(2));
                db.execSQL("UPDATE `orders_products` SET `orders_products_price` = ?, `orders_products_price_main` = ?, `orders_products_total` = `orders_products_quantity` * ? WHERE `_id` = ?", new String[]{p, p, p, c.getString(0)});
            }
            c.close();
            // Order total recomputed once, after every line has been repriced.
            updateOrderTotal();
        }
    }

    // Snapshot of a shift. The Long constructor loads a stored shift with its count lines and
    // moves. The (int, String) constructor builds an unsaved shift with id 0 from the move totals
    // and the counts stored under shift 0.
    public class DayShift  {
        private Long shiftId;
        private Long statusId;
        /**
         * Next ticket counter, refreshed by getInc from the orders table.
         */
        private long autoInc;
        private Long userId;
        private Double total;
        private Double total_bank;
        private Double total_cashbox;
        private Double difference;
        private Double difference_terminal;
        private Double initial_balance;
        private Double initial_balance_real;
        private Double initial_balance_diff;
        private Double sales;
        private Double payments;
        private Double income;
        private Double terminal_balance;
        private String date_added;
        private String date_edit;
        private String user;
        private String comment;
        private String comment_terminal;
        private String firm;
        private String locale;
        private String firmName;
        private String localeName;
        /**
         * Filled only by the Long constructor.
         */
        private List<MoneyMove> moneyMoves = new ArrayList<MoneyMove>();
        private List<ShiftMoney> shiftMoneys = new ArrayList<ShiftMoney>();
        /**
         * terminal_balance adds up the initial balance, the sales and income and subtracts the
         * payments over all status 1 moves, and difference is that minus the counted total: 100 +
         * 250 + 20 - 30 = 340, and a count of 335 gives 5.
         */
        public DayShift(int userId, String comment)  {
            shiftId = 0L;
            statusId = 0L;
            this.userId = (long)userId;
            total = 0.0;
            total_bank = 0.0;
            total_cashbox = 0.0;
            difference = 0.0;
            difference_terminal = 0.0;
            initial_balance = 0.0;
            initial_balance_diff = 0.0;
            sales = 0.0;
            payments = 0.0;
            income = 0.0;
            terminal_balance = 0.0;
            date_added = "";
            date_edit = "";
            user = getUserName(userId);
            this.comment = comment;
            comment_terminal = "";
            firm = "";
            locale = "";

            Cursor cursor = getMoneyMoveTotals();
            cursor.moveToFirst();
            for(int i = 0; i < cursor.getCount(); i++) {
                int mmType = cursor.getInt(cursor.getColumnIndex("money_move_type"));
                Double debit = cursor.getDouble(cursor.getColumnIndex("money_move_debet"));
                Double credit = cursor.getDouble(cursor.getColumnIndex("money_move_credit"));
                switch (mmType) {
                    // Only these three move types affect the balance; any other type is ignored.
                    case MyDBHandler.MONEY_MOVE_TYPE_INIT:
                        initial_balance = debit;
                        terminal_balance += initial_balance;
                        break;
                    case MyDBHandler.MONEY_MOVE_TYPE_SALE:
                        sales = debit;
                        terminal_balance += sales;
                        break;
                    // For this type, debit counts as income and credit as payments.
                    case MyDBHandler.MONEY_MOVE_TYPE_PAYMENT:
                        income = debit;
                        payments = credit;
                        terminal_balance += income - payments;
                        break;
                }
                cursor.moveToNext();
            }
            cursor.close();
            cursor = getShiftMoneyTotals();
            cursor.moveToFirst();
            // The SUM query always returns one row. With no lines its values are NULL, which are
            // read as 0.
            if (cursor.getCount() > 0) {
                total = cursor.getDouble(cursor.getColumnIndex("shift_money_count"));
                total_bank = cursor.getDouble(cursor.getColumnIndex("shift_money_count_bank"));
                total_cashbox = cursor.getDouble(cursor.getColumnIndex("shift_money_count_cashbox"));
            }
            cursor.close();
            difference = terminal_balance - total;
        }
        /**
         * Loads every stored figure. A missing id leaves every figure at 0 and status 0, which
         * isOpened reads as open.
         */
        public DayShift(Long id) {

            shiftId = id;
            autoInc = 0;
            statusId = 0L;
            userId = 0L;
            total = 0.0;
            total_bank = 0.0;
            total_cashbox = 0.0;
            difference = 0.0;
            difference_terminal = 0.0;
            initial_balance = 0.0;
            initial_balance_real = 0.0;
            initial_balance_diff = 0.0;
            sales = 0.0;
            payments = 0.0;
            income = 0.0;
            terminal_balance = 0.0;
            date_added = "";
            date_edit = "";
            comment = "";
            comment_terminal = "";
            firm = "";
            locale = "";
            firmName = "";
            localeName = "";

            Cursor cursor = db.rawQuery("SELECT * FROM `shift` WHERE `_id` = " + id);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                statusId = cursor.getLong(cursor.getColumnIndex("shift_status"));
                userId = cursor.getLong(cursor.getColumnIndex("shift_user"));
                autoInc = cursor.getInt(cursor.getColumnIndex("shift_ticket"));
                total = cursor.getDouble(cursor.getColumnIndex("shift_total"));
                total_bank = cursor.getDouble(cursor.getColumnIndex("shift_total_bank"));
                total_cashbox = cursor.getDouble(cursor.getColumnIndex("shift_total_cashbox"));
                difference = cursor.getDouble(cursor.getColumnIndex("shift_difference"));
                difference_terminal = cursor.getDouble(cursor.getColumnIndex("shift_difference_terminal"));
                initial_balance = cursor.getDouble(cursor.getColumnIndex("shift_initial_balance"));
                initial_balance_real = cursor.getDouble(cursor.getColumnIndex("shift_initial_balance_real"));
                initial_balance_diff = cursor.getDouble(cursor.getColumnIndex("shift_initial_balance_diff"));
                sales = cursor.getDouble(cursor.getColumnIndex("shift_sales"));
                payments = cursor.getDouble(cursor.getColumnIndex("shift_payments"));
                income = cursor.getDouble(cursor.getColumnIndex("shift_income"));
                terminal_balance = cursor.getDouble(cursor.getColumnIndex("shift_final_balance"));
                comment = cursor.getString(cursor.getColumnIndex("shift_comment"));
                comment_terminal = cursor.getString(cursor.getColumnIndex("shift_comment_terminal"));
                date_added = cursor.getString(cursor.getColumnIndex("shift_date_added"));
                date_edit = cursor.getString(cursor.getColumnIndex("shift_date_edit"));
                firm = cursor.getString(cursor.getColumnIndex("shift_firm"));
                locale = cursor.getString(cursor.getColumnIndex("shift_locale"));
                firmName = cursor.getString(cursor.getColumnIndex("shift_firm_name"));
                localeName = cursor.getString(cursor.getColumnIndex("shift_locale_name"));
            }
            cursor.close();
            // Count lines of this shift, in table order.
            cursor = db.rawQuery("SELECT * FROM `shift_money` WHERE `shift_money_shift` = " + id);
            cursor.moveToFirst();
            for(int i = 0; i < cursor.getCount(); i++)  {
                ShiftMoney sm = new ShiftMoney(cursor);
                shiftMoneys.add(sm);
                cursor.moveToNext();
            }
            cursor.close();
            // Moves with the aliases MoneyMove.init expects: user for the user name and tipopago
            // for the payment type name.
            String query = "SELECT mm.*, pt.payment_type_name AS tipopago, u.user_name AS user FROM money_move mm LEFT JOIN user u ON u._id = mm.money_move_user LEFT JOIN payment_type pt ON pt._id = mm.money_move_payment_type WHERE mm.money_move_shift = '" + id + "'";
            cursor = db.rawQuery(query);
            cursor.moveToFirst();
            for(int i = 0; i < cursor.getCount(); i++)  {
                MoneyMove mm = new MoneyMove(cursor);
                moneyMoves.add(mm);
                cursor.moveToNext();
            }
            cursor.close();
            // The user id is turned into an int through text for getUserName.
            user = getUserName(Integer.valueOf(userId.toString()));
        }

        /**
         * Upload form of the shift. Newlines become spaces and spaces become "__", so "two\nlines"
         * becomes "two__lines". Amounts are formatted to two decimals in the default locale.
         */
        public JSONObject asJSON() {
            JSONObject jso = new JSONObject();
            try {
                jso.put("id",shiftId);
                jso.put("userid",userId);
                if(comment != null){
                    String comment2 = comment.replaceAll("\n", " ");
                    jso.put("comment", comment2.replaceAll(" ","__").replaceAll("\n", " "));
                }
                if(comment_terminal != null){
                    String comment2 = comment_terminal.replaceAll("\n", " ");
                    jso.put("comment_terminal", comment2.replaceAll(" ","__"));
                }
                jso.put("date",getDateAdded());
                jso.put("datefinish",getDateEdit());
                // enabled is status above 0, closed is status 1, and delete is status -1.
                jso.put("enabled",isEnabled() ? 1 : 0);
                jso.put("closed",isClosed() ? 1 : 0);
                jso.put("delete",isDelete() ? 1 : 0);
                jso.put("initialbalance",String.format("%.2f", getInitialBalance()));
                jso.put("initialbalancereal",String.format("%.2f", getInitialBalanceReal()));
                jso.put("initialbalancediff",String.format("%.2f", getInitialBalanceDiff()));
                jso.put("income",String.format("%.2f", getIncome()));
                jso.put("sales",String.format("%.2f", getSales()));
                jso.put("payments",String.format("%.2f", getPayments()));
                jso.put("finalbalance",String.format("%.2f", getFinalBalance()));
                jso.put("bank",String.format("%.2f", getCashTotalBank()));
                jso.put("cash",String.format("%.2f", getCashTotalCashBox()));
                // The "difference" key carries difference_terminal, not the difference field.
                jso.put("difference",String.format("%.2f", getCashDifferenceTerminal()));
                JSONArray jmms = new JSONArray();
                List<MoneyMove> mms = getMoneyMoves();
                for(int j = 0; j < mms.size(); j++) {
                    MoneyMove mm = mms.get(j);
                    JSONObject jmm = new JSONObject();
                    jmm.put("id", mm.getId());
                    jmm.put("userid", mm.getUserId());
                    jmm.put("orderid", mm.getOrderId());
                    jmm.put("dateadded",mm.getDateAdded());
                    jmm.put("type",mm.getType());
                    jmm.put("paymenttype",mm.getPaymentType());
                    jmm.put("debit",String.format("%.2f", mm.getDebit()));
                    jmm.put("credit",String.format("%.2f", mm.getCredit()));
                    jmm.put("description",mm.getDescription().replaceAll("\n", " ").replaceAll(" ","__"));
                    jmm.put("delete",mm.isDelete());
                    jmm.put("enabled",mm.isEnabled());
                    jmms.put(jmm);
                }
                jso.put("moneymoves",jmms);
                JSONArray jsms = new JSONArray();
                List<ShiftMoney> sms = getShiftMoneys();
                for(int j = 0; j < sms.size(); j++) {
                    ShiftMoney sm = sms.get(j);
                    JSONObject jsm = new JSONObject();
                    jsm.put("id",sm.getId());
                    jsm.put("moneyid",sm.getMoneyId());
                    jsm.put("count",String.format("%.2f", sm.getCount()));
                    jsm.put("bank",String.format("%.2f", sm.getCountBank()));
                    jsm.put("cashbox",String.format("%.2f", sm.getCountCashBox()));
                    jsms.put(jsm);
                }
                // The count lines go under the key "usermoneys".
                jso.put("usermoneys", jsms);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return jso;
        }
        public Long getId() {
            return shiftId;
        }
        public Long getStatusId() {
            return statusId;
        }
        public Long getUserId() {
            return userId;
        }
        // Next ticket number of the shift, stored back into the shift row
        public long getInc() {
            // MAX of the shift's tickets cast to integers, plus one: tickets 1, 2 and 7 give 8,
            // and no orders gives a NULL MAX, read as 0, so 1. The stored shift_ticket is
            // overwritten rather than read.
            Cursor cursor = db.rawQuery("SELECT MAX(CAST(`orders_ticket` AS INTEGER)) AS max_tiket FROM `orders` WHERE `orders_shift_id` = " + shiftId);
            if (cursor == null)
                return 0;
            if ( cursor.moveToNext() )
                autoInc = cursor.getInt(0);
            else
                autoInc = 0;
            cursor.close();
            autoInc++;
            db.execSQL("UPDATE `shift` SET shift_ticket = '" + autoInc + "' WHERE `_id` = " + shiftId);
        return autoInc;

        }
        /**
         * Status -1 means deleted.
         */
        public Boolean isDelete()  {
            return statusId == -1;
        }
        /**
         * Status above 0 counts as enabled, which includes closed shifts (status 1).
         */
        public Boolean isEnabled()  {
            return statusId > 0;
        }
        public Boolean isOpened()  {
            return statusId == 0;
        }
        public Boolean isClosed()  {
            return statusId == 1;
        }
        public Double getCashTotal() {
            return total;
        }
        public Double getCashTotalBank() {
            return total_bank;
        }
        public Double getCashTotalCashBox() {
            return total_cashbox;
        }
        public Double getCashDifference() {
            return difference;
        }
        public Double getCashDifferenceTerminal() {
            return difference_terminal;
        }
        public Double getInitialBalance() {
            return initial_balance;
        }
        public Double getInitialBalanceReal() {
            return initial_balance_real;
        }
        public Double getInitialBalanceDiff() {
            return initial_balance_diff;
        }
        public Double getSales() {
            return sales;
        }
        public Double getPayments() {
            return payments;
        }
        public Double getIncome() {
            return income;
        }
        public Double getFinalBalance() {
            return terminal_balance;
        }
        public String getUser() {
            return user;
        }
        /**
         * Added date in the device's date format, or the raw text when it cannot be parsed.
         */
        public String getDate() {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date dataDate = null;
            try {
                dataDate = sdf.parse(date_added);
            } catch (Exception err) {
                Log.d("dLog-GCDB", err.getMessage());
                return date_added;
            }

            java.text.DateFormat dateFormat = DateFormat.getDateFormat(con);
            return dateFormat.format(dataDate);
        }
        public String getDateAdded() {
            return date_added;
        }
        public String getDateEdit() {
            return date_edit;
        }
        public String getComment() {
            return comment;
        }
        public String getCommentTerminal() {
            return comment_terminal;
        }
        public String getFirm() {
            return firm;
        }
        public String getFirmName() {
            return firmName;
        }
        public String getLocale() {
            return locale;
        }
        /**
         * null becomes empty text.
         */
        public String getLocaleName() {
            return localeName == null ? "" : localeName;
        }
        public List<MoneyMove> getMoneyMoves() {
            return moneyMoves;
        }

        public List<ShiftMoney> getShiftMoneys() {
            return shiftMoneys;
        }
    }
    // One money_move row with the joined user and payment type names, read through the aliases
    // user and tipopago. Any cursor passed in has to include them, as DayShift's query does.
    public class MoneyMove {
        private int mmId;
        private int status;
        private int userId;
        private int orderId;
        private int type;
        private int paymentType;
        private int shiftId;
        private String description;
        private Double debit;
        private Double credit;
        private String dateAdded;
        private String dateEdit;
        private String userName;
        private String tipoPago;
        public MoneyMove(Cursor cursor) {
            init(cursor);
        }
        public MoneyMove(int mmId) {
            // A missing id leaves the cursor empty, so init throws on the first read.
            String query = "SELECT mm.*, pt.payment_type_name AS tipopago, u.user_name AS user FROM money_move mm LEFT JOIN user u ON u._id = mm.money_move_user LEFT JOIN payment_type pt ON pt._id = mm.money_move_payment_type WHERE mm._id = '" + mmId + "'";
            Cursor cursor = db.rawQuery(query);
            if (cursor != null) {
                cursor.moveToFirst();
                init(cursor);
                cursor.close();
            }
        }
        /**
         * Reads the current row; the caller positions the cursor first.
         */
        private void init(Cursor cursor) {
            mmId = cursor.getInt(cursor.getColumnIndex("_id"));
            status = cursor.getInt(cursor.getColumnIndex("money_move_status"));
            userId = cursor.getInt(cursor.getColumnIndex("money_move_user"));
            orderId = cursor.getInt(cursor.getColumnIndex("money_move_order"));
            type = cursor.getInt(cursor.getColumnIndex("money_move_type"));
            paymentType = cursor.getInt(cursor.getColumnIndex("money_move_payment_type"));
            shiftId = cursor.getInt(cursor.getColumnIndex("money_move_shift"));
            description = cursor.getString(cursor.getColumnIndex("money_move_description"));
            dateAdded = cursor.getString(cursor.getColumnIndex("money_move_date_added"));
            dateEdit = cursor.getString(cursor.getColumnIndex("money_move_date_edit"));
            userName = cursor.getString(cursor.getColumnIndex("user"));
            tipoPago = cursor.getString(cursor.getColumnIndex("tipopago"));
            debit = cursor.getDouble(cursor.getColumnIndex("money_move_debet"));
            credit = cursor.getDouble(cursor.getColumnIndex("money_move_credit"));
        }
        // Ticket code: firm, locale and terminal digits, then date digits and the move id
        public String makeTicket() {
            // Same widths as OrderInfo.makeTicket but without dots, and with the move id in place
            // of the ticket: firm 3, locale 7, terminal 12 and move 45 give "30712" + yyMMdd +
            // "00045".
            String terminalId = new Setting(con).getValue(con.getString(R.string.setting_terminal_id),"");
            DayShift dayShift = getShift((long)shiftId);
            String firmId = "0" + dayShift.getFirm();
            firmId = firmId.substring(firmId.length() - 1);
            String localeId = "00" + dayShift.getLocale();
            localeId = localeId.substring(localeId.length() - 2);
            String termId = "000" + terminalId;
            termId = termId.substring(termId.length() - 2);
            String kBase16 = firmId + localeId + termId;
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String dataDate = "000000";
            try {
                dataDate = "000000" + dateFormat.format(sdf.parse(dateAdded));
            } catch (Exception e) {
                e.printStackTrace();
            }
            dataDate = dataDate.substring(dataDate.length() - 6);
            kBase16 = kBase16 + dataDate;
            String idLess = "00000" + mmId;
            idLess = idLess.substring(idLess.length() - 5);
            kBase16 = kBase16 + idLess;

            return kBase16;
        }
        public String getDescription() {
            return description == null ? "" : description;
        }
        public String getDateAdded() {
            return dateAdded;
        }
        /**
         * Loads the move's shift to read its locale name.
         */
        public String getLocal() {
            return getShift((long)shiftId).getLocaleName();
        }
        /**
         * Shown as dd/MM/yyyy HH:mm, or the raw text when it cannot be parsed.
         */
        public String getDateAddedFormat() {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date dataDate = null;
            try {
                dataDate = sdf.parse(dateAdded);
            } catch (Exception err) {
                Log.d("dLog-GCDB", err.getMessage());
                return dateAdded;
            }
            sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
            return sdf.format(dataDate);
        }
        public String getDateEdit() {
            return dateEdit;
        }
        public int getId() {
            return mmId;
        }
        public int getOrderId() {
            return orderId;
        }
        public int getUserId() {
            return userId;
        }
        public String getUserName() {
            return userName;
        }
        public String getTerminal() {
            // Reads the current terminal setting, not a value stored with the move.
            return new Setting(con).getValue(con.getString(R.string.setting_terminal_id),"");
        }
        public int getShiftId() {
            return shiftId;
        }
        public int getStatus() {
            return status;
        }
        public int getType() {
            return type;
        }
        public int getPaymentType() {
            return paymentType;
        }
        public String getPaymentTypeName() {
            return tipoPago == null ? "" : tipoPago;
        }
        public Double getDebit() {
            return debit;
        }
        public Double getCredit() {
            return credit;
        }
        public Boolean isDelete()  {
            return status == MyDBHandler.MONEY_MOVE_STATUS_DELETE;
        }
        /**
         * Any status above 0 counts as enabled.
         */
        public Boolean isEnabled()  {
            return status > 0;
        }
        public Boolean isClosed()  {
            return status == MyDBHandler.MONEY_MOVE_STATUS_CLOSE;
        }
        public Boolean isSave()  {
            return status == MyDBHandler.MONEY_MOVE_STATUS_SAVE;
        }
    }
    // One count line of a shift. The counts are plain quantities; getShiftMoneyTotals multiplies
    // them by money_value to get amounts.
    public class ShiftMoney {
        private int msId;
        private int shiftId;
        private int moneyId;
        private double count;
        private double countBank;
        private double countCashBox;
        /**
         * Reads the current row; DayShift moves the cursor between rows.
         */
        public ShiftMoney(Cursor cursor) {
            msId = cursor.getInt(cursor.getColumnIndex("_id"));
            shiftId = cursor.getInt(cursor.getColumnIndex("shift_money_shift"));
            moneyId = cursor.getInt(cursor.getColumnIndex("shift_money_money"));
            count = cursor.getDouble(cursor.getColumnIndex("shift_money_count"));
            countBank = cursor.getDouble(cursor.getColumnIndex("shift_money_count_bank"));
            countCashBox = cursor.getDouble(cursor.getColumnIndex("shift_money_count_cashbox"));
        }
        public int getId() {
            return msId;
        }
        public int getShiftId() {
            return shiftId;
        }
        public int getMoneyId() {
            return moneyId;
        }
        public double getCount() {
            return count;
        }
        public double getCountBank() {
            return countBank;
        }
        public double getCountCashBox() {
            return countCashBox;
        }
    }
}
