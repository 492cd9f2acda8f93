/*
 * Shows the open shift's money counts as editable rows, one row per money unit. Depending on a
 * setting, it either closes the shift here or opens CloseShiftFinishActivity. onResume finds the
 * open shift, and reloadManager builds one MoneyData and MoneyItemViewHolder per database row.
 * Each edit is parsed into MoneyData, written back with replaceMoney, and starts a background
 * re-sum of all rows into the three footer totals. closeShift reads the stored totals, sales and
 * money moves, derives the balance and difference through recalc, saves them with updateShift and
 * sends the shift through Sync, finishing only when the send reports success.
 */
package ua.com.telvolio.steeltpv;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * The activity is its own click listener, so both buttons share one onClick switch.
 */
public class CloseShiftActivity extends AppCompatActivity implements View.OnClickListener {

    private final String LOG_TAG = "dLog-GCClShiftActivity";
    private TextView textViewTotal;
    private TextView textViewBank;
    private TextView textViewCaja;
    private LinearLayout llMoney;
    private Button btnControl;
    private Button btnPrintDetale;
    private DB db;
    /**
     * Id of the open shift from getOpenedShift; a value of zero or less makes onResume finish the
     * activity.
     */
    private int openedShift;
    /**
     * When true, the control button closes the shift here after a confirmation instead of opening
     * the finish screen.
     */
    private boolean quickClose = false;
    /**
     * When true, the cashbox header, footer and each row's cashbox section are hidden; it is set
     * in onCreate, before onResume builds the rows.
     */
    private boolean hideCashbox = false;
    /**
     * Shift figures used by closeShift and recalc; the cashbox total, bank and cash come from the
     * shift's stored money totals.
     */
    private double mCashboxTotal = 0;
    private double mBank = 0;
    private double mCash = 0;
    private double mInitSaldoReal = 0;
    private double mSales = 0;
    private double mPayments = 0;
    private double mIncome = 0;
    /**
     * Expected money minus counted money; recalc gives mDifferenceTerminal the same value.
     */
    private double mDifference = 0;
    private double mDifferenceTerminal = 0;
    private double mFinalBalance = 0;
    /**
     * Surplus or shortage message saved with the shift; it is left as it was when the difference
     * rounds to zero cents.
     */
    private String mInfoText;
    // Copy-on-write, since the totals thread walks it while the UI thread clears and refills it.
    private List<MoneyData> mList = new CopyOnWriteArrayList<>();
    /**
     * Loaded in onResume; recalc reads the real initial balance from it.
     */
    private DB.DayShift mDayShift;

    /**
     * Lock that makes the totals threads sum one at a time.
     */
    private Object sRefreshTotals = new Object();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_close_shift);
        textViewTotal = (TextView) findViewById(R.id.textViewTotal);
        textViewBank = (TextView) findViewById(R.id.textViewBank);
        textViewCaja = (TextView) findViewById(R.id.textViewCaja);
        llMoney = (LinearLayout) findViewById(R.id.llMoney);
        btnControl = (Button) findViewById(R.id.btnControl);
        btnPrintDetale = (Button) findViewById(R.id.btnPrintDetale);
        db = DB.getInstance(this);
        btnControl.setOnClickListener(this);
        btnPrintDetale.setOnClickListener(this);
        Setting setting = new Setting(this);
        // Both flags are read only here, so a settings change takes effect only when the activity
        // is created again.
        quickClose = setting.getValue(getString(R.string.setting_finish_from_bilet_list), false);
        hideCashbox = setting.getValue(getString(R.string.setting_finish_hide_cashbox), false);
        if(quickClose){
            btnControl.setText(R.string.btn_finish_shift);
        }
        if(hideCashbox){
            findViewById(R.id.llCashboxHeader).setVisibility(View.GONE);
            findViewById(R.id.llCashboxFooter).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        db.close();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case (R.id.btnControl):
                if(quickClose){
                    // Any row returned by getOrders(true) blocks the close and shows a toast near
                    // the top of the screen.
                    Cursor c = db.getOrders(true);
                    boolean hasOpenedOrders = c.getCount() > 0;
                    c.close();
                    if(hasOpenedOrders){
                        Toast toast = Toast.makeText(getApplicationContext(), R.string.text_has_opened_orders, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 15);
                        toast.show();
                        return;
                    }
                    // closeShift runs only after the user confirms; null is passed as the No
                    // action.
                    AlertYesNo.OnYes onYesClose = new AlertYesNo.OnYes() {
                        @Override
                        public void OnYes() {
                            closeShift();
                        }
                    };
                    new AlertYesNo(CloseShiftActivity.this, getString(R.string.text_cierre), getString(R.string.text_cierre_message), onYesClose, null).showDialog();
                } else {
                    // Without quick close, the counting is finished on the other screen, and
                    // onResume reloads the rows on return.
                    startActivity(new Intent(this, CloseShiftFinishActivity.class));
                }
                break;
            case (R.id.btnPrintDetale):
                // Prints the detail of the open shift, using a new Setting.
                new Printer(this, db, new Setting(this)).printDetaleCierre(openedShift);
                break;
        }
    }

    private void closeShift() {
        // Disabled so another tap cannot start a second close while the send is pending; only a
        // failed send enables it again.
        btnControl.setEnabled(false);
        Cursor c = db.getShiftMoneyTotals((long) openedShift);
        // The fields are read only when the totals query returned a row; otherwise they keep their
        // earlier values.
        c.moveToFirst();
        if (c.getCount() > 0) {
            mCashboxTotal = c.getDouble(c.getColumnIndex("shift_money_count"));
            mBank = c.getDouble(c.getColumnIndex("shift_money_count_bank"));
            mCash = c.getDouble(c.getColumnIndex("shift_money_count_cashbox"));
        }
        c.close();
        mSales = db.getTotalSales(openedShift);

        c = db.getMoneyMoveTotals(openedShift);
        c.moveToFirst();
        // Reset so that a retried close does not count the payments twice.
        mPayments = 0;
        // Only initial and payment moves count, each adding credit minus debit: credit 50 and
        // debit 0 add 50, which recalc then subtracts from the expected money.
        for (int i = 0; i < c.getCount(); i++) {
            int moneyMoveType = c.getInt(c.getColumnIndex("money_move_type"));
            Double moneyMoveDebet = c.getDouble(c.getColumnIndex("money_move_debet"));
            Double moneyMoveCredit = c.getDouble(c.getColumnIndex("money_move_credit"));
            if ((moneyMoveType == MyDBHandler.MONEY_MOVE_TYPE_INIT) || (moneyMoveType == MyDBHandler.MONEY_MOVE_TYPE_PAYMENT)) {
                mPayments += moneyMoveCredit - moneyMoveDebet;
            }
            c.moveToNext();
        }
        c.close();
        recalc();
        // The sign is checked in whole cents: a difference of -0.004 rounds to 0 and picks no
        // message, while 10.00 becomes 1000 and picks the shortage text.
        if (Math.round(mDifference * 100) < 0) {
            mInfoText = getString(R.string.text_surplus_funds);
        } else if (Math.round(mDifference * 100) > 0) {
            mInfoText = getString(R.string.text_shortage_funds);
        }
        try {
            // A failure to store the totals is only logged; the shift is still read back and sent.
            db.updateShift(openedShift, mCashboxTotal, mBank, mCash, mInitSaldoReal, mDifference, mDifferenceTerminal, mSales, mPayments, mIncome, mFinalBalance, "", mInfoText);
        } catch (Exception e) {
            Log.d(LOG_TAG, e.getMessage());
        }
        // The shift is read back after the update, so the JSON carries the new totals.
        DB.DayShift shift = db.getShift((long) openedShift);
        Sync sync = new Sync(this);
        Sync.OnSendShiftComplete onSendShiftComplete = new Sync.OnSendShiftComplete() {
            @Override
            public void OnSendShiftComplete(boolean isSend) {
                // On success the money shift is finished and the activity closes; on failure the
                // toast and the re-enabled button are posted to the UI thread, since the callback
                // may run on another thread.
                if(isSend){
                    db.finishMoneyShift(openedShift);
                    finish();
                }else{
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast toast = Toast.makeText(getApplicationContext(), R.string.error_try_again, Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 15);
                            toast.show();
                            btnControl.setEnabled(true);
                        }
                    });
                }
            }
        };
        JSONObject json = new JSONObject();
        JSONObject shiftJSON = shift.asJSON();
        // Nothing is sent when asJSON gives an empty object, and the button then stays disabled.
        if(shiftJSON.length() > 0) {
            try {
                json.put("shift", shiftJSON);
                sync.sendShift(json, onSendShiftComplete);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Пересчитывает итоги по смене
     */
    private void recalc() {
        try {
            // Any exception while reading the initial balance, including a missing mDayShift,
            // makes it zero.
            mInitSaldoReal = mDayShift.getInitialBalanceReal();
        } catch (Exception e) {
            e.printStackTrace();
            mInitSaldoReal = 0.0;
        }
        // Example: initial 100, sales 500, payments 50 and income 0 give 550 expected; a counted
        // 540 gives a difference of 10 (shortage), and a counted 560 gives -10 (surplus).
        double totalReal =  mInitSaldoReal + mSales - mPayments + mIncome;
        double totalCart = mBank + mCash;
        // The final balance is the counted total less the bank and cash amounts, e.g. 540 - (200 +
        // 100) = 240.
        mFinalBalance = mCashboxTotal - totalCart;
        mDifferenceTerminal = mDifference = totalReal - mCashboxTotal;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The shift is read again on every resume, so the screen reflects the current state after
        // returning from the finish screen.
        openedShift = db.getOpenedShift("t");
        if(openedShift <= 0){
            finish();
        }else{
            mDayShift = db.getShift((long) openedShift);
            reloadManager();
        }
    }

    private void reloadManager() {
        Log.d(LOG_TAG, "Reload manager");
        Cursor cursor = db.getShiftMoneysFull(openedShift);
        // Views and list are cleared together, so each MoneyData matches exactly one row on
        // screen.
        llMoney.removeAllViews();
        mList.clear();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int moneyId = cursor.getInt(cursor.getColumnIndex("shift_money_money"));
                double count = cursor.getDouble(cursor.getColumnIndex("shift_money_count"));
                double countBank = cursor.getDouble(cursor.getColumnIndex("shift_money_count_bank"));
                double countCashbox = cursor.getDouble(cursor.getColumnIndex("shift_money_count_cashbox"));
                double multiplicity = cursor.getDouble(cursor.getColumnIndex("money_value"));
                int ctrl = cursor.getInt(cursor.getColumnIndex("money_ctrl"));
                String description = cursor.getString(cursor.getColumnIndex("money_name"));
                MoneyData money = new MoneyData();
                money.mMoneyId = moneyId;
                money.mCount = count;
                money.mBank = countBank;
                money.mCashbox = countCashbox;
                money.mMultiplicity = multiplicity;
                money.mDescription = description;
                // A money_ctrl above zero marks rows whose typed count is mirrored into the bank
                // field.
                money.mCtrl = (ctrl > 0) ? true : false;
                mList.add(money);
                llMoney.addView(money.getView(this), LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            }
            cursor.close();
        }
        // Totals are summed once, after every row is in mList.
        refreshTotals();

    }

    private void refreshTotals(){
        // Each call starts a new thread, so every edit queues a thread that sums the whole list
        // under the lock.
        new Thread(new Runnable() {
            @Override
            public void run() {
                taskRefreshTotals();
            }
        }).start();
    }

    private void taskRefreshTotals(){
        synchronized (sRefreshTotals) {
            double t1 = 0;
            double t2 = 0;
            double t3 = 0;
            // T1 sums the counted amounts, T2 the bank amounts and T3 the cashbox amounts; each
            // row is already rounded to cents.
            for(MoneyData m : mList){
                t1 += m.getTotal1();
                t2 += m.getTotal2();
                t3 += m.getTotal3();
            }
            final double fT1 = t1;
            final double fT2 = t2;
            final double fT3 = t3;
            // The TextViews are updated on the UI thread, so the result is posted there.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    textViewTotal.setText(String.format( "%.2f", fT1));
                    textViewBank.setText(String.format( "%.2f", fT2));
                    textViewCaja.setText(String.format( "%.2f", fT3));
                }
            });
        }
    }

    /**
     * One money row: the multiplicity is the unit value, and the three quantities are the counted,
     * bank and cashbox amounts of that unit.
     */
    private class MoneyData{
        private View convertView;
        private MoneyItemViewHolder moneyItemViewHolder;
        private int mMoneyId;
        private double mCount;
        private double mBank;
        private double mCashbox;
        private double mMultiplicity;
        private String mDescription;
        private boolean mCtrl;

        public double getTotal1() {
            // Unit value times quantity, rounded to cents: 0.05 x 7 = 0.35000000000000003, which
            // times 100 rounds to 35 and gives 0.35.
            return (double) Math.round(mMultiplicity * mCount * 100) / 100;
        }
        public double getTotal2() {
            return (double) Math.round(mMultiplicity * mBank * 100) / 100;
        }
        public double getTotal3() {
            return (double) Math.round(mMultiplicity * mCashbox * 100) / 100;
        }

        private void save(){
            // Writes all three quantities of this row for the open shift, whichever one changed.
            db.replaceMoney(openedShift, mMoneyId, mCount, mBank, mCashbox);
        }

        public boolean setCount(String text){
            double count = 0;
            try {
                // Commas become dots so that both separators parse; text that won't parse, such as
                // an empty field, counts as 0.
                count = Double.valueOf(text.replace(",", "."));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Only a changed value refreshes the totals, is saved and returns true; the watcher
            // redraws the row total only on true.
            if(count != mCount) {
                mCount = count;
                refreshTotals();
                save();
                return true;
            }else{
                return false;
            }
        }

        public boolean setBank(String text){
            double count = 0;
            try {
                count = Double.valueOf(text.replace(",", "."));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Same parsing and change rule as setCount, applied to the bank quantity.
            if(count != mBank) {
                mBank = count;
                refreshTotals();
                save();
                return true;
            }else{
                return false;
            }
        }

        public boolean setCashbox(String text){
            double count = 0;
            try {
                count = Double.valueOf(text.replace(",", "."));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Same parsing and change rule as setCount, applied to the cashbox quantity.
            if(count != mCashbox) {
                mCashbox = count;
                refreshTotals();
                save();
                return true;
            }else{
                return false;
            }
        }

        public View getView(Context context){
            // A new view is inflated on every call; set() fills its fields, which fires each
            // watcher once with the stored values.
            convertView = View.inflate(context, R.layout.item_shift_money, null);
            moneyItemViewHolder = new MoneyItemViewHolder(convertView);
            convertView.setTag(moneyItemViewHolder);
            moneyItemViewHolder = (MoneyItemViewHolder) convertView.getTag();
            moneyItemViewHolder.set(this);
            if(hideCashbox){
                convertView.findViewById(R.id.llCashbox).setVisibility(View.GONE);
            }
            return convertView;
        }

    }

    /**
     * Binds one row's views to its MoneyData; the watchers are attached in the constructor but
     * read mMoneyData, so set() must assign it before any text is written.
     */
    private class MoneyItemViewHolder implements View.OnFocusChangeListener {

        private TextView tvMoney, tvMultiplicity, tvTotal1, tvTotal2, tvTotal3;
        private EditText etCount1, etCount2, etCount3;
        private MoneyData mMoneyData;

        public MoneyItemViewHolder(View convertView) {
            tvMoney = (TextView) convertView.findViewById(R.id.tvMoney);
            tvMultiplicity = (TextView) convertView.findViewById(R.id.tvMultiplicity);
            tvTotal1 = (TextView) convertView.findViewById(R.id.tvTotal1);
            tvTotal2 = (TextView) convertView.findViewById(R.id.tvTotal2);
            tvTotal3 = (TextView) convertView.findViewById(R.id.tvTotal3);
            etCount1 = (EditText) convertView.findViewById(R.id.etCount1);
            etCount2 = (EditText) convertView.findViewById(R.id.etCount2);
            etCount3 = (EditText) convertView.findViewById(R.id.etCount3);
            etCount1.setOnFocusChangeListener(this);
            etCount2.setOnFocusChangeListener(this);
            etCount3.setOnFocusChangeListener(this);
            etCount1.addTextChangedListener(mTextWatcherCount1);
            etCount2.addTextChangedListener(mTextWatcherCount2);
            etCount3.addTextChangedListener(mTextWatcherCount3);
        }

        public void set(MoneyData moneyData) {
            mMoneyData = moneyData;
            double multiplicity = mMoneyData.mMultiplicity;
            String description = mMoneyData.mDescription;
            tvMultiplicity.setText(String.format( "%.2f", multiplicity));
            tvMoney.setText(description);
            // Values are shown with two decimals and a dot; since the watchers parse this text
            // again, a stored 1.234 would come back as 1.23 and be saved.
            etCount1.setText(String.format( "%.2f", mMoneyData.mCount).replace(",", "."));
            etCount2.setText(String.format( "%.2f", mMoneyData.mBank).replace(",", "."));
            etCount3.setText(String.format( "%.2f", mMoneyData.mCashbox).replace(",", "."));
            refreshTotal();
        }

        private void refreshTotal(){
            // Positive totals are shown in red; zero or negative totals in black.
            if(mMoneyData.getTotal1() > 0){
                tvTotal1.setTextColor(Color.RED);
            }else{
                tvTotal1.setTextColor(Color.BLACK);
            }
            if(mMoneyData.getTotal2() > 0){
                tvTotal2.setTextColor(Color.RED);
            }else{
                tvTotal2.setTextColor(Color.BLACK);
            }
            if(mMoneyData.getTotal3() > 0){
                tvTotal3.setTextColor(Color.RED);
            }else{
                tvTotal3.setTextColor(Color.BLACK);
            }
            tvTotal1.setText(String.format( "%.2f", mMoneyData.getTotal1() ));
            tvTotal2.setText(String.format( "%.2f", mMoneyData.getTotal2() ));
            tvTotal3.setText(String.format( "%.2f", mMoneyData.getTotal3() ));
        }

        private TextWatcher mTextWatcherCount1 = new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The total text is redrawn only when the value changed.
                if(mMoneyData.setCount(s.toString())){
                    tvTotal1.setText(String.format( "%.2f", mMoneyData.getTotal1()));
                    if(mMoneyData.getTotal1() > 0){
                        tvTotal1.setTextColor(Color.RED);
                    }else{
                        tvTotal1.setTextColor(Color.BLACK);
                    }
                }
                // For control rows the text is copied into the bank field, which fires its watcher
                // and saves the same quantity as bank, even when the count was unchanged; during
                // set() the next line then overwrites it with the stored bank value.
                if(mMoneyData.mCtrl){
                    etCount2.setText(s.toString());
                }
            }

        };

        private TextWatcher mTextWatcherCount2 = new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if(mMoneyData.setBank(s.toString())){
                    tvTotal2.setText(String.format( "%.2f", mMoneyData.getTotal2()));
                    if(mMoneyData.getTotal2() > 0){
                        tvTotal2.setTextColor(Color.RED);
                    }else{
                        tvTotal2.setTextColor(Color.BLACK);
                    }
                }
            }

        };

        private TextWatcher mTextWatcherCount3 = new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if(mMoneyData.setCashbox(s.toString())){
                    tvTotal3.setText(String.format( "%.2f", mMoneyData.getTotal3() ));
                    if(mMoneyData.getTotal3() > 0){
                        tvTotal3.setTextColor(Color.RED);
                    }else{
                        tvTotal3.setTextColor(Color.BLACK);
                    }
                }
            }

        };

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            Log.d("dLog-focus", "onFocusChange (v = " + v.getId() + ", hasFocus = " + hasFocus + ")");
            // Selecting everything on focus lets a new number replace the old one instead of being
            // added to it.
            if(hasFocus){
                ((EditText) v).selectAll();
            }
        }
    }
}
