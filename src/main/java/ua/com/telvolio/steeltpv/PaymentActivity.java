/*
 * Records one cash movement entered by hand: an amount, a required description and a payment type
 * picked from a spinner filled by a database cursor. The boolean "add" extra of the starting
 * intent selects add or remove mode, which sets the heading, the button icon and the sign of the
 * stored amount. Tapping the button checks both fields, reads the user id from settings, writes
 * one money-move row and closes the screen. The cursor stays with the adapter until onDestroy
 * closes it.
 */
package ua.com.telvolio.steeltpv;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

public class PaymentActivity extends AppCompatActivity implements View.OnClickListener {

    private DB db;
    private Setting settings;
    private Button btnAddPayment = null;
    private Spinner srPaymentType = null;
    private SimpleCursorAdapter adapterPaymentType = null;
    private TextView tvAction = null;
    private EditText editAmount = null;
    private EditText editDescription = null;
    /**
     * Set once in onCreate from the intent and read in onClick to choose the sign of the stored
     * amount.
     */
    private Boolean actionAdd = false;

    private final String LOG_TAG = "dLog-GCPaymActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);

        db = DB.getInstance(this);
        settings = new Setting(getApplicationContext());

        tvAction = (TextView) findViewById(R.id.tvAction);
        btnAddPayment = (Button) findViewById(R.id.btnAddPayment);
        editAmount = (EditText) findViewById(R.id.editAmount);
        editDescription = (EditText) findViewById(R.id.editDescription);
        srPaymentType = (Spinner) findViewById(R.id.srPaymentType);

        String[] from = {"payment_type_name"};
        int[] to = {android.R.id.text1};
        // The adapter starts with no cursor. SimpleCursorAdapter takes item ids from the cursor's
        // _id column, so that is the id the spinner reports for the chosen type.
        adapterPaymentType = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, null, from, to, 0);
        adapterPaymentType.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
        srPaymentType.setAdapter(adapterPaymentType);

        Cursor cPaymentType = db.getPaymentTypes();
        adapterPaymentType.swapCursor(cPaymentType);

        Intent intent = getIntent();
        // Without the extra, the default false gives remove mode.
        if (intent.getBooleanExtra("add", false)) {
            actionAdd = true;
            tvAction.setText(R.string.text_add_cash);
            btnAddPayment.setCompoundDrawablesWithIntrinsicBounds(R.drawable.edit_add_16, 0, 0, 0);
        } else {
            actionAdd = false;
            tvAction.setText(R.string.text_remove_cash);
            btnAddPayment.setCompoundDrawablesWithIntrinsicBounds(R.drawable.edit_remove_16, 0, 0, 0);
        }

        btnAddPayment.setOnClickListener(this);

        ImageView imgBgMain = (ImageView) findViewById(R.id.imgBgMain);
        // The background image is hidden when this setting is true; when the setting is absent,
        // the default false leaves it visible.
        if (settings.getValue(getString(R.string.setting_view_background), false))
            imgBgMain.setVisibility(View.GONE);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the payment types' cursor the spinner holds.
        adapterPaymentType.changeCursor(null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnAddPayment:
                // If the amount text is empty or not a number, the parse fails: a log line is
                // written, the user is asked for the amount, and nothing is stored.
                Double amount = 0.0;
                try {
                    amount = Double.parseDouble(editAmount.getText().toString());
                } catch (Exception ex) {
                    Log.d(LOG_TAG, ex.getMessage());
                    Toast.makeText(this, R.string.text_fill_in_count, Toast.LENGTH_LONG).show();
                    return;
                }

                String description = editDescription.getText().toString().trim();
                if (description.length() == 0) {
                    Toast.makeText(this, R.string.text_enter_description, Toast.LENGTH_LONG).show();
                    return;
                }

                // Falls back to user id 0 when the setting is unset.
                int user_id = settings.getValue(getString(R.string.setting_user_id), 0);
                // In add mode the amount is stored negated, in remove mode as typed: entering 50
                // stores -50.0 when adding and 50.0 when removing.
                if (actionAdd)
                    db.addMoneyMove(MyDBHandler.MONEY_MOVE_STATUS_SAVE, 0.0, -1 * amount, user_id, description, 0, MyDBHandler.MONEY_MOVE_TYPE_PAYMENT, srPaymentType.getSelectedItemId());
                else
                    db.addMoneyMove(MyDBHandler.MONEY_MOVE_STATUS_SAVE, 0.0, amount, user_id, description, 0, MyDBHandler.MONEY_MOVE_TYPE_PAYMENT, srPaymentType.getSelectedItemId());

                // Closes the screen without setting a result, so the caller sees the new row only
                // by reading the database.
                finish();
                break;
        }
    }
}
