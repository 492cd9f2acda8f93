/*
 * Shows and saves the closing figures of the currently open shift. onResume reloads the shift, the
 * payment moves, the counted money totals and the sales. recalc derives the expected balance, the
 * counted balance and their difference from these figures and the editable initial balance. The
 * close button is refused while orders are open. Otherwise, after a yes/no confirmation, it saves
 * the figures, reloads the shift and sends it as JSON. Only a reported successful send finishes
 * the money shift and closes the screen. The X print button saves the same figures and then
 * prints.
 */
package ua.com.telvolio.steeltpv;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class CloseShiftFinishActivity extends AppCompatActivity implements View.OnClickListener {

    private final String LOG_TAG = "dLog-GCClShFinActivity";

    private DB db;
    private Setting settings;
    private TextView tvSeller;
    private TextView tvDate;
    private TextView tvCashBox;
    private TextView tvIncome;
    private TextView tvPayments;
    private TextView tvBank;
    private TextView tvSales;
    private TextView tvTotal;
    private TextView tvTerminal;
    private TextView tvDifference;
    private TextView tvTotalTerminal;
    private TextView tvTotalCashbox;
    private TextView etInitialBalance;
    private TextView tvFinalBalance;
    private TextView tvCashTotal;
    private TextView tvSaldoFinal;
    private TextView tvInfo;
    private Button btnClose;
    private Button btnPrintX;

    /**
     * Id of the open shift, refreshed on every resume and used by every read, save, send and
     * print.
     */
    private int openedShift;

    private DB.DayShift dayShift;

    /**
     * Initial balance parsed from etInitialBalance by recalc. It is 0 when the text does not
     * parse.
     */
    private double mInitSaldoReal;
    private double mCashboxTotal;
    private double mSales;
    private double mBank;
    private double mCash;
    private double mPayments;
    private double mIncome;
    private double mTotal1;
    private double mTotal2;
    private double mDifference;
    private double mDifferenceTerminal;
    private double mFinalBalance;

    private EditText etComment;

    private boolean hasOpenedOrders = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_close_shift_finish);

        db = DB.getInstance(this.getApplicationContext());
        settings = new Setting(this.getApplicationContext());

        tvTotal = findViewById(R.id.tvTotal);
        tvTerminal = findViewById(R.id.tvTerminal);
        tvSeller = findViewById(R.id.tvSeller);
        tvDate = findViewById(R.id.tvDate);
        etInitialBalance = findViewById(R.id.etInitialBalance);
        tvTotalCashbox = findViewById(R.id.tvTotalCashbox);
        tvTotalTerminal = findViewById(R.id.tvTotalTerminal);
        tvSaldoFinal = findViewById(R.id.tvSaldoFinal);
        tvCashTotal = findViewById(R.id.tvCashTotal);
        tvDifference = findViewById(R.id.tvDifference);
        tvCashBox = findViewById(R.id.tvCashBox);
        tvBank = findViewById(R.id.tvBank);
        tvFinalBalance = findViewById(R.id.tvFinalBalance);
        tvIncome = findViewById(R.id.tvIncome);
        tvPayments = findViewById(R.id.tvPayments);
        tvSales = findViewById(R.id.tvSales);
        tvInfo = findViewById(R.id.tvInfo);
        etComment = findViewById(R.id.etComment);

        btnPrintX = findViewById(R.id.btnPrintX);
        btnClose = findViewById(R.id.btnClose);

        btnClose.setOnClickListener(this);
        btnPrintX.setOnClickListener(this);
    }

    private void refreshTextViewsColor(LinearLayout baseView) {
        for (int i=0; i<baseView.getChildCount(); i++) {
            View v = baseView.getChildAt(i);
            if (v.getClass().equals(LinearLayout.class)) {
                refreshTextViewsColor((LinearLayout) v);
            }

            if (v instanceof TextView) {
                ((TextView) v).setTextColor(getResources().getColor(R.color.colorBlack));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // finish() does not end this method, so the loading below still runs with the id that was
        // read.
        openedShift = db.getOpenedShift("t");
        if (openedShift <= 0) {
            finish();
        }

        // The int id is passed to getShift as a long by way of its decimal text.
        dayShift = db.getShift(Long.parseLong("" + openedShift));

        TextView tvId = findViewById(R.id.tvId);
        tvId.setText(getString(R.string.text_id) + openedShift);

        etComment.setText(dayShift.getComment());

        // The shift's date text is parsed in this pattern. On a parse failure dateAdd keeps the
        // current time.
        SimpleDateFormat dbDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date dateAdd = new Date();
        try {
            dateAdd = dbDateFormat.parse(dayShift.getDateAdded());
        } catch (Exception e) {
            e.printStackTrace();
        }

        String mTerminal = settings.getValue(getString(R.string.setting_terminal_id),"");
        tvSeller.setText(getString(R.string.title_seller) + dayShift.getUser());
        tvTerminal.setText(getString(R.string.title_t) + mTerminal);

        // Only the date part is shown, in the device's locale format.
        java.text.DateFormat dfDateFormat = DateFormat.getDateFormat(getApplicationContext());
        String dateString = dfDateFormat.format(dateAdd);
        tvDate.setText(dateString);

        Cursor moves = db.getMoneyMoveTotals(openedShift);
        moves.moveToFirst();

        // Reset on each resume, because onResume can run many times and the loop adds to this
        // value.
        mPayments = 0;

        for (int i=0; i<moves.getCount(); i++) {
            int mType = moves.getInt(moves.getColumnIndex("money_move_type"));
            Double mDebet = moves.getDouble(moves.getColumnIndex("money_move_debet"));
            Double mCredit = moves.getDouble(moves.getColumnIndex("money_move_credit"));
            // Only INIT and PAYMENT moves count, each adding credit minus debit. Example: a
            // payment with credit 50 and debit 0, plus an init with credit 0 and debit 20, gives
            // 50 - 20 = 30.
            if ((mType == MyDBHandler.MONEY_MOVE_TYPE_INIT) || (mType == MyDBHandler.MONEY_MOVE_TYPE_PAYMENT)) {
                mPayments += (mCredit - mDebet);
            }
            moves.moveToNext();
        }

        tvIncome.setText(String.format("%.2f", mIncome));
        tvPayments.setText(String.format("%.2f", mPayments));

        moves.close();

        Cursor shiftMoneyTotals = db.getShiftMoneyTotals(Long.valueOf(openedShift));
        shiftMoneyTotals.moveToFirst();
        // When the shift has no counted money, the three totals keep their earlier values (0 on
        // the first resume) and the bank and cashbox views are left as they are.
        if (shiftMoneyTotals.getCount() > 0) {
            mCashboxTotal = shiftMoneyTotals.getDouble(shiftMoneyTotals.getColumnIndex("shift_money_count"));
            mBank = shiftMoneyTotals.getDouble(shiftMoneyTotals.getColumnIndex("shift_money_count_bank"));
            mCash = shiftMoneyTotals.getDouble(shiftMoneyTotals.getColumnIndex("shift_money_count_cashbox"));

            tvBank.setText(String.format("%.2f", mBank));
            tvCashBox.setText(String.format("%.2f", mCash));
        }
        shiftMoneyTotals.close();

        mSales = db.getTotalSales(openedShift);

        tvSales.setText(String.format("%.2f", mSales));

        // The text is set before the watcher is attached, so this first fill does not call recalc.
        // The explicit recalc below computes the figures instead.
        etInitialBalance.setText(String.format("%.2f", dayShift.getInitialBalance()));
        etInitialBalance.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                recalc();
            }
        });

        recalc();

        // Any open order blocks closing the shift in onClick.
        Cursor orders = db.getOrders(true);
        hasOpenedOrders = (orders.getCount() > 0);
        orders.close();

        ImageView imgBg = findViewById(R.id.imgBgMain);

        boolean viewBackground = settings.getValue(getString(R.string.setting_view_background),false);

        if(viewBackground) {
            imgBg.setVisibility(View.GONE);
        }
    }

    private void recalc() {

        try {
            // Commas are turned into dots, so a locale value such as "12,50" written by
            // String.format still parses.
            mInitSaldoReal = Double.parseDouble(etInitialBalance.getText().toString().replace(",","."));
        } catch (Exception e) {
            e.printStackTrace();
            mInitSaldoReal = 0;
        }

        // Expected balance: initial balance plus sales minus payments plus income.
        mTotal1 = mInitSaldoReal + mSales - mPayments + mIncome;

        mTotal2 = mBank + mCash;
        // Counted balance left after the bank and cashbox counts are taken from the main count.
        // tvSaldoFinal below shows the same value.
        mFinalBalance = mCashboxTotal - mTotal2;

        // Expected minus counted. Example: initial 100, sales 500 and payments 30 give 570. A
        // count of 560 gives a difference of 10, which is 1000 cents, above 0, so the shortage
        // text is shown.
        mDifference = mTotal1 - mCashboxTotal;
        mDifferenceTerminal = mDifference;

        tvTotalTerminal.setText(String.format("%.2f", mTotal1));
        tvTotalCashbox.setText(String.format("%.2f", mFinalBalance));
        tvFinalBalance.setText(String.format("%.2f", mFinalBalance));
        tvDifference.setText(String.format("%.2f", mDifference));

        // Same as mTotal1 but without income.
        tvTotal.setText(String.format("%.2f", (mInitSaldoReal + mSales - mPayments)));

        double total_y = mCashboxTotal - mBank - mCash;

        tvCashTotal.setText(String.format("%.2f", mCashboxTotal));
        tvSaldoFinal.setText(String.format("%.2f", total_y));

        String info = "";
        // The comparison is made in rounded cents, so a difference below half a cent either way
        // leaves the info text empty. A negative difference means more money was counted than
        // expected.
        if (Math.round(mDifference * 100) < 0) {
            info = getString(R.string.text_surplus_funds);
        } else if (Math.round(mDifference * 100) > 0) {
            info = getString(R.string.text_shortage_funds);
        }

        tvInfo.setText(info);
    }

    @Override
    public void onClick(View view) {
        Toast toast;

        switch (view.getId()) {
            case R.id.btnClose:

                if (hasOpenedOrders) {
                    toast = Toast.makeText(getApplicationContext(), R.string.text_has_opened_orders, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 15);
                    toast.show();

                } else {

                    AlertYesNo.OnYes alertOnYes = new AlertYesNo.OnYes() {
                        @Override
                        public void OnYes() {

                            try {
                                // A failed save is only logged. The shift is still reloaded and
                                // sent.
                                db.updateShift(openedShift, mCashboxTotal, mBank, mCash,
                                        mInitSaldoReal, mDifference, mDifferenceTerminal, mSales, mPayments, mIncome, mFinalBalance,
                                        etComment.getText().toString(),
                                        tvInfo.getText().toString());
                            } catch (Exception e) {
                                Log.d(LOG_TAG, e.getMessage());
                            }

                            // The saved record is read back, so the JSON sent holds the figures
                            // just written.
                            DB.DayShift shiftData = db.getShift(openedShift);

                            Sync sync = new Sync(CloseShiftFinishActivity.this);
                            Sync.OnSendShiftComplete onSendShiftComplete = new Sync.OnSendShiftComplete() {
                                @Override
                                public void OnSendShiftComplete(boolean shiftSendedOk) {
                                    // The money shift is finished and the screen closed only when
                                    // the send reports success. Otherwise the activity stays open
                                    // and the user can try again.
                                    if (shiftSendedOk) {
                                        db.finishMoneyShift(openedShift);
                                        finish();
                                    }
                                }
                            };

                            JSONObject jo = new JSONObject();
                            JSONObject shift = shiftData.asJSON();
                            // The payload is {"shift": ...}. Nothing is sent when the shift JSON
                            // is empty.
                            if (shift.length() > 0) {
                                try {
                                    jo.put("shift", shift);
                                    sync.sendShift(jo,onSendShiftComplete);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    };


                    AlertYesNo alertCierre = new AlertYesNo(this,
                            getString(R.string.text_cierre),
                            getString(R.string.text_cierre_message),
                            alertOnYes, null);

                    alertCierre.showDialog();
                }

                break;

            case R.id.btnPrintX:
                try {
                    // The current figures are written to the shift before printX is called with
                    // the shift id. Any exception from either step is logged and the screen stays
                    // open.
                    db.updateShift(openedShift, mCashboxTotal, mBank, mCash,
                            mInitSaldoReal, mDifference, mDifferenceTerminal, mSales, mPayments, mIncome, mFinalBalance,
                            etComment.getText().toString(),
                            tvInfo.getText().toString());
                    Printer printer = new Printer(CloseShiftFinishActivity.this, db, settings);
                    printer.printX(openedShift);
                } catch (Exception e) {
                    Log.d(LOG_TAG, e.getMessage());
                }
                break;
        }
    }
}
