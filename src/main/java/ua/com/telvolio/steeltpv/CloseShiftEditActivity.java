/*
 * Lets the user enter or correct one money count of the currently open shift. onCreate loads the
 * record named by the "_id" extra and fills the three count fields. onResume closes the screen
 * when no shift is open, and otherwise restarts the loader of money types. onLoadFinished fills
 * the spinner and selects the record's money type. Each spinner selection sets the multiplier for
 * that type, and each edit of a count recomputes the three line totals. Save checks the counts,
 * writes them to the open shift with the chosen money id, and closes the screen.
 */
package ua.com.telvolio.steeltpv;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

public class CloseShiftEditActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemSelectedListener, View.OnClickListener {

    private final String LOG_TAG = "dLog-GCClShEdActivity";
    private final int LOADER_MONEYS = 0;

    private EditText    etCount1;
    private EditText    etCount2;
    private EditText    etCount3;

    private TextView tvMultiplicity;
    private TextView tvTotal1;
    private TextView tvTotal2;
    private TextView tvTotal3;

    private Spinner srMoney;
    private SimpleCursorAdapter adapterMoney;

    private Button btnSave;

    /**
     * Face value of the money type picked in the spinner, read from "money_value". It starts at 0,
     * so every total shows 0.00 until the spinner reports a selection.
     */
    private Double multiplicity;

    private DB db;
    /**
     * Id of the record being edited, taken from the intent. It is 0 when the extra is absent, and
     * it is passed unchanged to addShiftMoney on save.
     */
    private Long mId;

    private int openedShift;

    private TextWatcher textWatcher;

    /**
     * Cursor over the edited record. It stays open for the whole life of the activity and is
     * closed in onDestroy. onCreate reads its counts and onLoadFinished reads its money id.
     */
    private Cursor data;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_close_shift_edit);

        multiplicity = 0.0;
        db = DB.getInstance(this);

        Intent intent = getIntent();
        try {
            // getLongExtra returns the given default 0 when no "_id" extra was sent.
            mId = intent.getLongExtra("_id", 0);
        } catch (Exception e) {
            mId = 0L;
        }

        data = db.getShiftMoney(mId);
        // The cursor is positioned only when it has a row. Every later read of data is guarded by
        // the same getCount check.
        if (data.getCount() > 0) {
            data.moveToFirst();
        }

        btnSave = findViewById(R.id.btnSave);

        etCount1 = findViewById(R.id.etCount1);
        etCount2 = findViewById(R.id.etCount2);
        etCount3 = findViewById(R.id.etCount3);

        tvMultiplicity = findViewById(R.id.tvMultiplicity);
        tvTotal1 = findViewById(R.id.tvTotal1);
        tvTotal2 = findViewById(R.id.tvTotal2);
        tvTotal3 = findViewById(R.id.tvTotal3);

        srMoney = findViewById(R.id.srMoney);

        // The adapter starts with no cursor and shows the "money_name" column. onLoadFinished
        // supplies the rows.
        adapterMoney = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, null, new String[] { "money_name" }, new int[] { android.R.id.text1 }, 0);
        adapterMoney.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);

        srMoney.setAdapter(adapterMoney);

        srMoney.setOnItemSelectedListener(this);

        btnSave.setOnClickListener(this);

        etCount1.setSelectAllOnFocus(true);
        etCount2.setSelectAllOnFocus(true);
        etCount3.setSelectAllOnFocus(true);

        textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                refreshTotals();
            }
        };

        // The watchers are attached before the fields are filled below, so filling them already
        // calls refreshTotals. At that point multiplicity is still 0.
        etCount3.addTextChangedListener(textWatcher);
        etCount2.addTextChangedListener(textWatcher);
        etCount1.addTextChangedListener(textWatcher);


        if (data.getCount() > 0) {
            // Field to column mapping: etCount1 is shift_money_count, etCount2 is
            // shift_money_count_bank, etCount3 is shift_money_count_cashbox.
            etCount3.setText(data.getString(data.getColumnIndex("shift_money_count_cashbox")));
            etCount2.setText(data.getString(data.getColumnIndex("shift_money_count_bank")));
            etCount1.setText(data.getString(data.getColumnIndex("shift_money_count")));
        }
    }

    /**
     * Sets every TextView child to black, including subclasses such as EditText and Button. It
     * descends only into children whose class is exactly LinearLayout, so other containers are not
     * searched.
     */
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

        // Id of the open shift, read on every resume. Save stores it with the record. A value of 0
        // or less means no shift is open.
        openedShift = db.getOpenedShift("t");

        new Setting(getApplicationContext());

        if (openedShift > 0) {
            reloadManager();
        } else {
            finish();
        }

        ImageView imgBg = findViewById(R.id.imgBgMain);

        // When this setting is on, the background image is hidden and the texts in llData turn
        // black so they stay readable.
        if(new Setting(getApplicationContext()).getValue(getString(R.string.setting_view_background),false)) {
            imgBg.setVisibility(View.GONE);
            LinearLayout llData = findViewById(R.id.llData);
            refreshTextViewsColor(llData);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        data.close();
        db.close();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        Loader loader = null;

        // Only LOADER_MONEYS gets a loader. Any other id returns null.
        if (id == LOADER_MONEYS) {
            loader = new MoneyCursorLoader(this, db);
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        if (loader.getId() == LOADER_MONEYS) {

            adapterMoney.swapCursor(cursor);

            int selPosition;
            int selShiftMoney = -1;

            // -1 is used when there is no edited record, so the search below finds no row for it.
            if (data.getCount() > 0) {
                selShiftMoney = data.getInt(data.getColumnIndex("shift_money_money"));
            }

            cursor.moveToLast();
            selPosition = cursor.getCount()-1;

            // Walk back from the last row to find the money of the edited record
            while (selPosition >= 0) {
                if (cursor.getInt(cursor.getColumnIndex("_id")) == selShiftMoney) {
                    break;
                }
                cursor.moveToPrevious();
                selPosition--;
            }

            srMoney.setSelection(selPosition);

        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    private void reloadManager() {
        Log.d(LOG_TAG, "Reload manager");
        getSupportLoaderManager().restartLoader(LOADER_MONEYS, null, this);
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

        if (adapterView.getId() == R.id.srMoney) {

            Cursor cursor = adapterMoney.getCursor();
            cursor.moveToPosition(i);

            // The position i from the spinner matches the adapter's cursor position, so this reads
            // the face value of the chosen money type.
            multiplicity = cursor.getDouble(cursor.getColumnIndex("money_value"));

            tvMultiplicity.setText(" x " + multiplicity);

            refreshTotals();

        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    private void refreshTotals() {

        double count1 = 0;
        double count2 = 0;
        double count3 = 0;

        // Empty or unparsable text counts as 0.
        try{
            count1 = Double.parseDouble(etCount1.getText().toString());
        } catch (Exception e) {
        }
        try{
            count2 = Double.parseDouble(etCount2.getText().toString());
        } catch (Exception e) {
        }
        try{
            count3 = Double.parseDouble(etCount3.getText().toString());
        } catch (Exception e) {
        }

        // Totals are rounded to whole cents. Example: count 7 times multiplicity 0.333 is 2.331,
        // times 100 is 233.1, which rounds to 233 and is shown as 2.33. String.format uses the
        // default locale, so the decimal separator can be a comma.
        double total1 = Math.round(count1 * multiplicity * 100);
        double total2 = Math.round(count2 * multiplicity * 100);
        double total3 = Math.round(count3 * multiplicity * 100);

        tvTotal1.setText(" = " + (String.format("%.2f", (total1 / 100))));
        tvTotal2.setText(" = " + (String.format("%.2f", (total2 / 100))));
        tvTotal3.setText(" = " + (String.format("%.2f", (total3 / 100))));
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnSave) {

            double c1 = 0;
            double c2 = 0;
            double c3 = 0;

            try{ c1 = Double.parseDouble(etCount1.getText().toString()); } catch (Exception ignored) {}
            try{ c2 = Double.parseDouble(etCount2.getText().toString()); } catch (Exception ignored) {}
            try{ c3 = Double.parseDouble(etCount3.getText().toString()); } catch (Exception e) {
                Log.d(LOG_TAG, e.getMessage());
            }

            Log.d(LOG_TAG, "c1 = " + c1);
            Log.d(LOG_TAG, "c2 = " + c2);
            Log.d(LOG_TAG, "c3 = " + c3);

            Toast toast ;

            // The main count must be positive. A bank count larger than the main count is refused.
            // The third count is not checked.
            if (c1 <= 0) {
                toast = Toast.makeText(getApplicationContext(), R.string.text_fill_in_count, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 15);
                toast.show();

            } else if (c2 > c1) {
                toast = Toast.makeText(getApplicationContext(), R.string.text_bank_less_or_equal_count, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 15);
                toast.show();

            } else  {
                // The selected item id is the _id of the chosen money row. It is turned into an
                // int through its decimal text, which throws if the value is outside int range.
                String money = "" + srMoney.getSelectedItemId();

                int moneyId = Integer.parseInt(money);
                int rowId = Integer.parseInt(mId.toString());
                // This runs only after both checks pass. The record id from the intent (0 when
                // absent) is sent along with the open shift and the parsed counts.
                db.addShiftMoney(rowId, openedShift, moneyId, c1, c2, c3);

                finish();
            }
        }
    }
}
