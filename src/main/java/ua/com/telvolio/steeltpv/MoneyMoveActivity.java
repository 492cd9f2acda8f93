/*
 * Shows the money movements of the open shift, with a running cashbox total, and lets the user
 * pick a date, add a payment, print a movement or close the shift. Every change to the date text,
 * whether from the picker, the arrow buttons or the first fill in onResume, restarts one cursor
 * loader. That loader queries by the shift id that onResume read, and onLoadFinished swaps the
 * result into the list adapter. The adapter binds each row's print button back to this activity's
 * onClick, so one listener serves both the toolbar buttons and the list rows.
 */
package ua.com.telvolio.steeltpv;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class MoneyMoveActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {

    /**
     * Refreshed on every onResume and read only by the close-shift click, so it reflects the
     * orders open when this screen was last resumed.
     */
    private boolean hasOpenedOrders;
    private SimpleDateFormat dateFormatter;
    private ImageButton ibtnNextDate;
    private ImageButton ibtnPrevDate;
    private Button btnAddDebitPayment;
    private Button btnAddCreditPayment;
    private MyMoneyMoveAdapter scAdapterMM;
    private DB db;
    private Button btnCloseShift;
    private EditText etPaymentDate;
    private ListView lvMoneyMove;
    private TextView tvMMTotal;
    /**
     * Checked in both onCreateLoader and onLoadFinished, so only this loader's cursor ever reaches
     * the adapter.
     */
    final int LOADER_MM = 201;
    final String LOG_TAG = "dLog-GCMonMoveActivity";
    /**
     * Captured when a loader is built, so a loader keeps the shift id it was created with until
     * the next restartLoader.
     */
    private int openedShift;
    /**
     * Reset to 0 each time the picker opens, so the first onDateSet call of each picker is the one
     * handled.
     */
    private int noOfTimesCalled = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_money_move);

        db = DB.getInstance(this);

        lvMoneyMove = (ListView) findViewById(R.id.lvMoneyMove);
        tvMMTotal = (TextView) findViewById(R.id.tvMMTotal);

        etPaymentDate = (EditText) findViewById(R.id.etPaymentDate);
        ibtnPrevDate = (ImageButton) findViewById(R.id.ibtnPrevDate);
        ibtnNextDate = (ImageButton) findViewById(R.id.ibtnNextDate);
        btnAddDebitPayment = (Button) findViewById(R.id.btnAddDebitPayment);
        btnAddCreditPayment = (Button) findViewById(R.id.btnAddCreditPayment);
        btnCloseShift = (Button) findViewById(R.id.btnCloseShift);

        // With TYPE_NULL no keyboard appears, so the text only changes through the picker and the
        // arrow buttons, which always write in the yyyy-MM-dd form that the parse calls below
        // expect.
        etPaymentDate.setInputType(InputType.TYPE_NULL);
        etPaymentDate.setOnClickListener(this);
        ibtnPrevDate.setOnClickListener(this);
        ibtnNextDate.setOnClickListener(this);
        btnAddDebitPayment.setOnClickListener(this);
        btnAddCreditPayment.setOnClickListener(this);
        btnCloseShift.setOnClickListener(this);

        etPaymentDate.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                Log.d(LOG_TAG, "afterTextChanged");
                // Any text change reloads the list, including the programmatic setText calls in
                // onResume and onClick.
                reloadManager();
            }
        });


        // creating the date Formatter
        dateFormatter = new SimpleDateFormat("yyyy-MM-dd");

        // formar cursor adapter
        String[] from = new String[]{
                "money_move_date_added",
                "user_name",
                "money_move_debet",
                "money_move_credit",
                "money_move_description",
                "money_move_order",
                "payment_type_name"
        };
        // Matched index by index with from, so the two arrays must stay the same length and in the
        // same order.
        int[] to = new int[]{
                R.id.tvMMDate,
                R.id.tvMMUser,
                R.id.tvMMDebit,
                R.id.tvMMCredit,
                R.id.tvMMDescription,
                R.id.tvMMOrder,
                R.id.tvPaymentTypeName
        };

        // Starts with no cursor; rows appear only after onLoadFinished swaps one in. Flags 0
        // registers no content observer, so fresh data comes only from restarting the loader.
        scAdapterMM = new MyMoneyMoveAdapter(this, R.layout.item_money_move, null, from, to, 0);
        lvMoneyMove.setAdapter(scAdapterMM);


    }

    private void reloadManager() {
        // create a loader
        Log.d(LOG_TAG, "Reload manager");
        // restartLoader drops any existing loader with this id and calls onCreateLoader again, so
        // the query reruns with the current openedShift instead of returning cached results.
        getSupportLoaderManager().restartLoader(LOADER_MM, null, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(LOG_TAG, "resume");


        // When the date field is empty, filling it with today fires afterTextChanged, which starts
        // the load; otherwise the loader is restarted directly. Either way each resume with an
        // open shift triggers one reload.
        openedShift = db.getOpenedShift("t");
        Setting setting = new Setting(getApplicationContext());

        // no opened shift: nothing to show
        if (openedShift <= 0) finish();
        else if (etPaymentDate.getText().length()==0) etPaymentDate.setText(dateFormatter.format(new Date()));
        else reloadManager();

        //check if there is opened order
        Cursor cursor = db.getOrders(true);
        // Only the row count is needed, so the cursor is closed right away.
        hasOpenedOrders = (cursor.getCount() > 0);
        cursor.close();


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        db.close();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.etPaymentDate:
                // Defaults to the current time, so if the field cannot be parsed the picker opens
                // on today.
                Calendar newCalendar = Calendar.getInstance();

                try {
                    newCalendar.setTime(dateFormatter.parse(etPaymentDate.getText().toString()));
                } catch (Exception e) {
                    Log.d(LOG_TAG, e.getMessage());
                }

                noOfTimesCalled = 0;
                // Year, zero-based month and day go in as Calendar returns them, and onDateSet
                // passes them straight to Calendar.set, so no month offset is needed either way.
                DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // the listener may fire twice per selection; only every other call is handled
                        if (noOfTimesCalled % 2 == 0) {
                            Calendar newDate = Calendar.getInstance();
                            newDate.set(year, monthOfYear, dayOfMonth);
                            Log.d(LOG_TAG, "onDateSet");
                            etPaymentDate.setText(dateFormatter.format(newDate.getTime()));
                        }
                        noOfTimesCalled++;
                    }
                }, newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));
                // Shown before styling, because the dialog's views and its positive button only
                // exist once it has been shown.
                datePickerDialog.show();
                // getIdentifier returns 0 when a platform id is not found, and findViewById then
                // yields null, which is why both lookups below are null-checked.
                int titleDividerId = getResources().getIdentifier("android:id/titleDivider", null, null);
                int alertTitleId = getResources().getIdentifier("android:id/alertTitle", null, null);
                // Get the title Divider and set its color
                View titleDivider = datePickerDialog.findViewById(titleDividerId);
                if (titleDivider != null)
                    titleDivider.setBackgroundColor(getResources().getColor(R.color.colorBlue2));


                // same for the Title Text
                TextView alertTitle = (TextView) datePickerDialog.findViewById(alertTitleId);
                if (alertTitle != null)
                    alertTitle.setTextColor(getResources().getColor(R.color.colorBlue2));
                Button positiveButton = datePickerDialog.getButton(DialogInterface.BUTTON_POSITIVE);

                positiveButton.setBackgroundResource(R.drawable.gris_cafe_button);
                // Assumes the button sits in a LinearLayout; the margin values are raw pixels, not
                // dp.
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) positiveButton.getLayoutParams();
                layoutParams.leftMargin = 15;
                layoutParams.rightMargin = 15;
                layoutParams.bottomMargin = 10;
                // Kept in try so that a differently typed button container only prints a stack
                // trace rather than stopping the click.
                try {
                ((LinearLayout.LayoutParams) ((LinearLayout) positiveButton.getParent()).getLayoutParams()).topMargin = 10;}
                catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.ibtnPrevDate:
                Calendar prevCalendar = Calendar.getInstance();
                try {
                    prevCalendar.setTime(dateFormatter.parse(etPaymentDate.getText().toString()));
                    // Calendar.add rolls over month and year boundaries, so stepping back from the
                    // first of a month lands on the last day of the previous one. If parsing
                    // fails, the field is left unchanged and no reload happens.
                    prevCalendar.add(Calendar.DATE, -1);
                    etPaymentDate.setText(dateFormatter.format(prevCalendar.getTime()));


                } catch (Exception e) {
                    Log.d(LOG_TAG, e.getMessage());
                }
                break;
            case R.id.ibtnNextDate:
                Calendar nextCalendar = Calendar.getInstance();
                try {
                    nextCalendar.setTime(dateFormatter.parse(etPaymentDate.getText().toString()));
                    nextCalendar.add(Calendar.DATE, 1);
                    etPaymentDate.setText(dateFormatter.format(nextCalendar.getTime()));
                } catch (Exception e) {
                    Log.d(LOG_TAG, e.getMessage());
                }
                break;
            case R.id.btnAddDebitPayment:
                // Only the debit button sends the "add" extra; the credit button starts the same
                // activity with no extras.
                Intent payment = new Intent(this, PaymentActivity.class);
                payment.putExtra("add", true);
                startActivity(payment);
                break;
            case R.id.btnAddCreditPayment:
                Intent creditPayment = new Intent(this, PaymentActivity.class);
                startActivity(creditPayment);
                break;
            case R.id.btnCloseShift:
                // Closing is refused while onResume found any opened order.
                if (hasOpenedOrders) {
                    Toast toast = Toast.makeText(getApplicationContext(), R.string.text_has_opened_orders, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 15);
                    toast.show();
                } else {
                    // Close-shift steps run as nested callbacks: a yes/no confirmation, then a
                    // password check for Perm.CLOSE_SHIFT, then CloseShiftActivity. Each step only
                    // starts when the previous one succeeds.
                    AlertYesNo.OnYes onYesNo = new AlertYesNo.OnYes() {
                        @Override
                        public void OnYes() {
                            AlertInputYourPassword.OnSuccess onSuccess = new AlertInputYourPassword.OnSuccess() {
                                @Override
                                public void OnSuccess() {
                                    AlertYesNo.OnYes onArqueo = new AlertYesNo.OnYes() {
                                        @Override
                                        public void OnYes() {
                                            Intent i = new Intent(getApplicationContext(), CloseShiftActivity.class);
                                            startActivity(i);
                                        }
                                    };
                                    // Starts the same activity as onArqueo, so either answer would
                                    // lead to closing the shift.
                                    AlertYesNo.OnNo onNo = new AlertYesNo.OnNo() {
                                        @Override
                                        public void OnNo() {
                                            Intent i = new Intent(getApplicationContext(), CloseShiftActivity.class);
                                            startActivity(i);
                                        }
                                    };
                                    // the arqueo question is not shown; close shift proceeds directly
                                    AlertYesNo alertYesNo = new AlertYesNo(MoneyMoveActivity.this, getString(R.string.text_arqueo), getString(R.string.text_you_need_assistant), onArqueo, onNo);
                                    onArqueo.OnYes();
                                }
                            };
                            AlertInputYourPassword inputYourPassword = new AlertInputYourPassword(MoneyMoveActivity.this, onSuccess, null, Perm.CLOSE_SHIFT);
                            inputYourPassword.showDialog();
                        }
                    };
                    AlertYesNo alertYesNo = new AlertYesNo(MoneyMoveActivity.this, getString(R.string.text_cierre), getString(R.string.text_cierre_message), onYesNo, null);

                    alertYesNo.showDialog();
                }
                break;
            case R.id.btnPrint:
                try {
                    // The tag is the row's _id, set in bindView. A missing or non-Integer tag
                    // throws here, and the exception is only printed.
                    int movement_id = (Integer)((Button)view ).getTag();
                    Printer printer = new Printer(this, db, new Setting(this));
                    printer.printMoneyMove(movement_id);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // Any other id yields null.
        if (id == LOADER_MM) {
            return new MoneyMoveCursorLoader(this, db, openedShift);
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (loader.getId() == LOADER_MM) {
            scAdapterMM.swapCursor(cursor);
            // The total comes from db.getTotalPayment, not from summing the cursor rows. %.2f uses
            // the default locale, so where 12.5 formats as "12,50" the replace turns it into
            // "12.50".
            tvMMTotal.setText(getString(R.string.text_in_cashbox) + String.format("%.2f", db.getTotalPayment()).replace(",","."));
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * A SimpleCursorAdapter that, after the normal column-to-view mapping, blanks zero amounts and
     * order ids, wires the row's print button and colours the row by status.
     */
    private class MyMoneyMoveAdapter extends SimpleCursorAdapter {


        public MyMoneyMoveAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
            super(context, layout, c, from, to, flags);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // super fills every mapped view first; the steps below then overwrite the order, debit
            // and credit text.
            super.bindView(view, context, cursor);

            TextView tvMMOrder = (TextView) view.findViewById(R.id.tvMMOrder);
            TextView tvMMDebit = (TextView) view.findViewById(R.id.tvMMDebit);
            TextView tvMMCredit = (TextView) view.findViewById(R.id.tvMMCredit);
            Button btnPrint = (Button) view.findViewById(R.id.btnPrint);


            // An order id of 0 shows as an empty cell instead of "0".
            if (cursor.getInt(cursor.getColumnIndex("money_move_order")) == 0)
                tvMMOrder.setText("");
            else
                tvMMOrder.setText(cursor.getString(cursor.getColumnIndex("money_move_order")));


            // The exact comparison with 0 blanks 0 and 0.0. Any other value is shown as the raw
            // database string, not reformatted.
            if (cursor.getDouble(cursor.getColumnIndex("money_move_debet")) == 0)
                tvMMDebit.setText("");
            else
                tvMMDebit.setText(cursor.getString(cursor.getColumnIndex("money_move_debet")));


            if (cursor.getDouble(cursor.getColumnIndex("money_move_credit")) == 0)
                tvMMCredit.setText("");
            else
                tvMMCredit.setText(cursor.getString(cursor.getColumnIndex("money_move_credit")));

            // Set on every bind, because list rows are reused and would otherwise keep another
            // movement's id.
            btnPrint.setTag(cursor.getInt(cursor.getColumnIndex("_id")));
            btnPrint.setOnClickListener(MoneyMoveActivity.this);

            int status = cursor.getInt(cursor.getColumnIndex("money_move_status"));
            // Both branches set a background, so a reused row never keeps the colour of its
            // previous movement.
            if (status == MyDBHandler.MONEY_MOVE_STATUS_DELETE || status == MyDBHandler.MONEY_MOVE_STATUS_CLOSE)
                view.setBackgroundResource(R.color.colorOrderGreen);
            else
                view.setBackgroundResource(R.color.colorOrderWhite);
        }

    }
}
