package ua.com.telvolio.steeltpv;
import android.content.Context;
import android.database.Cursor;
import android.text.format.DateFormat;
import android.util.Log;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The inner classes are non-static, so they query through this instance's db and use its con for
 * settings and date formats.
 */
public class DB {
    MyDBHandler db;
    Context con;

    public interface OnCobroOrderListener {
        void onCobroOrder(int id);
        void onError(String err);
    }
    public interface OnMakeNewTicketIdListener {
        void onMakeNewTicketId(long idTicket, long shift);
        void onError(String err);
    }
    public interface OnOrderSaveListener {
        void onOrderSave(long id);
        void onError(String err);
    }
    public class DayShift  {
        private Long shiftId;
        private Long statusId;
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
        private List<MoneyMove> moneyMoves = new ArrayList<MoneyMove>();
        private List<ShiftMoney> shiftMoneys = new ArrayList<ShiftMoney>();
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

            // Builds the summary from current totals instead of from a stored shift row. For
            // example, initial 100, sales 250, income 20 and payments 70 give a terminal balance
            // of 100 + 250 + 20 - 70 = 300.
            Cursor cursor = getMoneyMoveTotals();
            cursor.moveToFirst();
            for(int i = 0; i < cursor.getCount(); i++) {
                int mmType = cursor.getInt(cursor.getColumnIndex("money_move_type"));
                Double debit = cursor.getDouble(cursor.getColumnIndex("money_move_debet"));
                Double credit = cursor.getDouble(cursor.getColumnIndex("money_move_credit"));
                // Each type assigns its own field rather than adding to it, while terminal_balance
                // adds every row. A second row of the same type therefore replaces the field but
                // counts twice in the balance. Types other than 1, 2 and 3 are ignored.
                switch (mmType) {
                    case 1:
                        initial_balance = debit;
                        terminal_balance += initial_balance;
                        break;
                    case 2:
                        sales = debit;
                        terminal_balance += sales;
                        break;
                    case 3:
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
            // Only the first totals row is read. With no rows the totals stay 0, so the difference
            // equals the whole terminal balance.
            if (cursor.getCount() > 0) {
                total = cursor.getDouble(cursor.getColumnIndex("shift_money_count"));
                total_bank = cursor.getDouble(cursor.getColumnIndex("shift_money_count_bank"));
                total_cashbox = cursor.getDouble(cursor.getColumnIndex("shift_money_count_cashbox"));
            }
            cursor.close();
            // Positive when the counted total falls short of the expected balance: 300 expected
            // and 290 counted give 10.
            difference = terminal_balance - total;
        }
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
            // With no matching row every field keeps its default, so statusId stays 0 and isOpened
            // reports true.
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
            cursor = db.rawQuery("SELECT * FROM `shift_money` WHERE `shift_money_shift` = " + id);
            cursor.moveToFirst();
            for(int i = 0; i < cursor.getCount(); i++)  {
                ShiftMoney sm = new ShiftMoney(cursor);
                shiftMoneys.add(sm);
                cursor.moveToNext();
            }
            // MoneyMove.init reads the aliases tipopago and user by name, so renaming them breaks
            // that lookup.
            String query = "SELECT mm.*, pt.payment_type_name AS tipopago, u.user_name AS user FROM money_move mm LEFT JOIN user u ON u._id = mm.money_move_user LEFT JOIN payment_type pt ON pt._id = mm.money_move_payment_type WHERE mm.money_move_shift = '" + id + "'";
            cursor = db.rawQuery(query);
            cursor.moveToFirst();
            for(int i = 0; i < cursor.getCount(); i++)  {
                MoneyMove mm = new MoneyMove(cursor);
                moneyMoves.add(mm);
                cursor.moveToNext();
            }
            cursor.close();
            // getUserName takes an int, so the Long id goes through its string form. An id beyond
            // int range makes Integer.valueOf throw NumberFormatException.
            user = getUserName(Integer.valueOf(userId.toString()));
        }

        public JSONObject asJSON() {
            JSONObject jso = new JSONObject();
            try {
                jso.put("id",shiftId);
                jso.put("userid",userId);
                // Newlines become spaces first, and then every space becomes "__", so a line break
                // also ends up as "__".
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
                jso.put("enabled",isEnabled() ? 1 : 0);
                jso.put("closed",isClosed() ? 1 : 0);
                jso.put("delete",isDelete() ? 1 : 0);
                // String.format uses the default locale, so on some devices the decimal separator
                // is a comma.
                jso.put("initialbalance",String.format("%.2f", getInitialBalance()));
                jso.put("initialbalancereal",String.format("%.2f", getInitialBalanceReal()));
                jso.put("initialbalancediff",String.format("%.2f", getInitialBalanceDiff()));
                jso.put("income",String.format("%.2f", getIncome()));
                jso.put("sales",String.format("%.2f", getSales()));
                jso.put("payments",String.format("%.2f", getPayments()));
                jso.put("finalbalance",String.format("%.2f", getFinalBalance()));
                jso.put("bank",String.format("%.2f", getCashTotalBank()));
                jso.put("cash",String.format("%.2f", getCashTotalCashBox()));
                // The "difference" key carries the terminal difference, not getCashDifference.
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
            // Tickets are cast to INTEGER so that "10" ranks above "9". A text MAX would return
            // "9".
            Cursor cursor = db.rawQuery("SELECT MAX(CAST(`orders_ticket` AS INTEGER)) AS max_tiket FROM `orders` WHERE `orders_shift_id` = " + shiftId);
            if (cursor == null)
                return 0;
            if ( cursor.moveToNext() )
                autoInc = cursor.getInt(0);
            else
                autoInc = 0;
            cursor.close();
            // The next number is one past the highest ticket in this shift, so tickets up to 41
            // give 42.
            autoInc++;
            // Written before returning so the shift row holds the last number handed out. When the
            // cursor is null, the method returns 0 and leaves both the row and autoInc unchanged.
            db.execSQL("UPDATE `shift` SET shift_ticket = '" + autoInc + "' WHERE `_id` = " + shiftId);
        return autoInc;

        }
        /**
         * Shift status: -1 deleted, 0 open, 1 closed. Any positive status also counts as enabled,
         * so a closed shift is enabled.
         */
        public Boolean isDelete()  {
            return statusId == -1;
        }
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
            return initial_balance;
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
         * Returns the raw stored text when it doesn't parse as yyyy-MM-dd HH:mm:ss. Otherwise it
         * uses the device's date format, which shows the date without the time.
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
         * Null comes back as an empty string; the DayShift constructor that takes a user id never
         * sets localeName.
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
            String query = "SELECT mm.*, pt.payment_type_name AS tipopago, u.user_name AS user FROM money_move mm LEFT JOIN user u ON u._id = mm.money_move_user LEFT JOIN payment_type pt ON pt._id = mm.money_move_payment_type WHERE mm._id = '" + mmId + "'";
            Cursor cursor = db.rawQuery(query);
            if (cursor != null) {
                cursor.moveToFirst();
                init(cursor);
                cursor.close();
            }
        }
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
            String terminalId = new Setting(con).getValue(con.getString(R.string.setting_terminal_id),"");
            DayShift dayShift = getShift((long)shiftId);
            // Each part is left-padded with zeros and cut to a fixed width, so longer values keep
            // only their last digits. Firm "7" gives "7" and firm "12" gives "2". Locale "5" gives
            // "05".
            String firmId = "0" + dayShift.getFirm();
            firmId = firmId.substring(firmId.length() - 1);
            String localeId = "00" + dayShift.getLocale();
            localeId = localeId.substring(localeId.length() - 2);
            // Three zeros are prepended but only two characters are kept, so terminal "3" gives
            // "03" and terminal "123" gives "23".
            String termId = "000" + terminalId;
            termId = termId.substring(termId.length() - 2);
            String kBase16 = firmId + localeId + termId;
            // The eight-digit year-month-day is cut to its last six digits: a two-digit year, then
            // month and day. If dateAdded fails to parse, this part stays "000000".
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
            // The move id is padded to five digits, so 42 gives "00042". Ids above 99999 keep only
            // their last five digits. The full code is 1 + 2 + 2 + 6 + 5 = 16 characters.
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
         * Every call loads the whole shift, including its money moves and counted amounts.
         */
        public String getLocal() {
            return getShift((long)shiftId).getLocaleName();
        }
        /**
         * Same fallback to the raw text. A parsed date is shown as dd/MM/yyyy HH:mm.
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
        /**
         * Read from settings on every call, and empty when no terminal id is set.
         */
        public String getTerminal() {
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
        /**
         * Move status: -1 deleted, 1 saved, 2 closed. Any positive status counts as enabled.
         */
        public Boolean isDelete()  {
            return status == -1;
        }
        public Boolean isEnabled()  {
            return status > 0;
        }
        public Boolean isClosed()  {
            return status == 2;
        }
        public Boolean isSave()  {
            return status == 1;
        }
    }
    /**
     * One counted amount of a shift, split into bank and cash box parts.
     */
    public class ShiftMoney {
        private int msId;
        private int shiftId;
        private int moneyId;
        private double count;
        private double countBank;
        private double countCashBox;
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
