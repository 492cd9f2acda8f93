/*
 * Shows a non-cancelable form dialog for entering a new client and saves it through
 * ObjClient.saveOnServer. showDialog builds and styles the dialog, and it must run first because
 * it sets btnOk, btnCancel and newClientDialog, which saveClient uses. The OK button runs
 * saveClient. saveClient validates the required fields, copies every field into an ObjClient and
 * disables both buttons while the save is pending. A successful save dismisses the dialog and
 * passes the client to OnSuccess. An error shows the message in a toast and re-enables the
 * buttons. The date field opens a date picker through onClick, and the DNI field is filtered as it
 * is typed.
 */
package ua.com.telvolio.steeltpv;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.regex.Pattern;

public class AlertNewClient implements View.OnClickListener {
    private Context context;
    private AlertDialog.Builder builder;
    private OnSuccess onSuccess;
    private OnCancel onCancel;
    private View dialogContents;

    private SimpleDateFormat dateFormatter;
    /**
     * Counts OnDateSet calls; reset each time a picker is opened.
     */
    private int noOfTimesCalled;
    private Button btnOk;
    private Button btnCancel;

    /**
     * Fields ending in F feed the fact* keys, the others the clte* keys.
     */
    private EditText etName, etDate, etDni, etAddress, etRegion, etPostCode, etPostCodeF, etRegionF, etNameF, etAddressF;
    private EditText etCityF, etCity, etTelephone, etMobile, etMail;

    private Sync sync;

    interface OnSuccess {
        /**
         * Receives the client object passed back by the successful save.
         */
        void OnSuccess(ObjClient objClient);
    }

    interface OnCancel {
        void OnCancel();
    }

    /**
     * onCancel may be null, because the negative button checks it before calling.
     */
    public AlertNewClient(Context context, Sync sync, OnSuccess onSuccess, OnCancel onCancel) {
        this.context = context;
        this.onSuccess = onSuccess;
        this.onCancel = onCancel;
        this.sync = sync;
    }

    private AlertDialog newClientDialog;
    public void showDialog() {

        prepareDialog();

        builder = new AlertDialog.Builder(context);
        builder.setTitle("New client");
        builder.setView(dialogContents);
        // An empty listener still makes the builder create the positive button, which getButton
        // returns after show().
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (onCancel != null) onCancel.OnCancel();
            }
        });
        builder.setIcon(R.drawable.clients);
        // Back presses and outside taps do not close the dialog, so it closes only through Cancel
        // or a successful save.
        builder.setCancelable(false);
        newClientDialog = builder.create();

        // show() must come first, because the dialog's buttons and title views exist only once it
        // is shown.
        newClientDialog.show();
        // getIdentifier returns 0 when the platform has no view with that name; the divider lookup
        // is then null and is skipped.
        int dividerId = context.getResources().getIdentifier("android:id/titleDivider", null, null);
        int textViewId = context.getResources().getIdentifier("android:id/alertTitle", null, null);

        View divider = newClientDialog.findViewById(dividerId);
        if(divider != null)
            divider.setBackgroundColor(context.getResources().getColor(R.color.colorBlue2));
        TextView tv = (TextView) newClientDialog.findViewById(textViewId);
        tv.setTextColor(context.getResources().getColor(R.color.colorBlue2));

        LinearLayout.LayoutParams layoutParams;
        btnCancel = newClientDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        btnCancel.setBackgroundResource(R.drawable.btn_grey);
        btnCancel.setTextColor(Color.WHITE);
        layoutParams = (LinearLayout.LayoutParams) btnCancel.getLayoutParams();
        // Margins are raw pixels, not scaled by screen density.
        layoutParams.leftMargin = 15;
        layoutParams.rightMargin = 5;
        layoutParams.bottomMargin = 10;

        btnOk = newClientDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        btnOk.setBackgroundResource(R.drawable.btn_yellow);
        btnOk.setTextColor(Color.WHITE);
        layoutParams = (LinearLayout.LayoutParams) btnOk.getLayoutParams();
        layoutParams.leftMargin = 5;
        layoutParams.rightMargin = 15;
        layoutParams.bottomMargin = 10;

        // Replaces the default handler so the dialog stays open until the save succeeds
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveClient();
            }
        });

        LinearLayout ll;
        try {
            // If the parent or its params are not LinearLayout types, the cast fails, the
            // exception is printed and the dialog still works.
            ll = (LinearLayout) btnOk.getParent();
            layoutParams = (LinearLayout.LayoutParams) ll.getLayoutParams();
            layoutParams.topMargin = 10;
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    private void prepareDialog() {

        // A new view is inflated on every showDialog call, so the form always starts empty.
        dialogContents = View.inflate(context, R.layout.dialog_new_client, null);

        etName = (EditText) dialogContents.findViewById(R.id.etName);
        etDni = (EditText) dialogContents.findViewById(R.id.etDni);
        etDate = (EditText) dialogContents.findViewById(R.id.etDate);
        etAddress = (EditText) dialogContents.findViewById(R.id.etAddress);
        etRegion = (EditText) dialogContents.findViewById(R.id.etRegion);
        etCity = (EditText) dialogContents.findViewById(R.id.etCity);
        etPostCode = (EditText) dialogContents.findViewById(R.id.etPostCode);
        etTelephone = (EditText) dialogContents.findViewById(R.id.etTelephone);
        etMobile = (EditText) dialogContents.findViewById(R.id.etMobile);
        etMail = (EditText) dialogContents.findViewById(R.id.etMail);
        etNameF = (EditText) dialogContents.findViewById(R.id.etNameF);
        etAddressF = (EditText) dialogContents.findViewById(R.id.etAddressF);
        etCityF = (EditText) dialogContents.findViewById(R.id.etCityF);
        etRegionF = (EditText) dialogContents.findViewById(R.id.etRegionF);
        etPostCodeF = (EditText) dialogContents.findViewById(R.id.etPostCodeF);

        // TYPE_NULL keeps the soft keyboard away; the date can be entered only through the picker
        // opened by onClick.
        etDate.setInputType(InputType.TYPE_NULL);
        etDate.setOnClickListener(this);

        etDni.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // The text is uppercased and only the Latin, Cyrillic and digit ranges tested
                // below are kept, e.g. "ab-12 c" becomes "AB12C". setText fires this watcher
                // again, but the second pass finds the text unchanged and stops. The cursor is
                // then moved to the end.
                String oldStr = etDni.getText().toString().toUpperCase();
                String newStr = "";
                for(int i = 0; i < oldStr.length(); i++) {
                    char ch = oldStr.charAt(i);
                    if((ch >= 'A' && ch <= 'Z') ||
                            (ch >= 'А' && ch <= 'Я') ||   //rus
                            (ch >= '0' && ch <= '9'))
                        newStr += String.valueOf(ch);
                }
                if(!newStr.equals(oldStr)) {
                    etDni.setText(newStr);
                    etDni.setSelection(etDni.length());
                    Log.d("dLog", "not equal");
                }
            }
        });

    }

    /**
     * Does nothing while validate() fails; field contents are copied exactly as typed, without
     * trimming.
     */
    private void saveClient() {

        if(!validate()) return;

        ObjClient client = new ObjClient();

        client.set("cltefnac", etDate.getText().toString());
        client.set("cltedire", etAddress.getText().toString());
        client.set("cltepobl", etCity.getText().toString());
        client.set("clteprov", etRegion.getText().toString());
        client.set("cltepostal", etPostCode.getText().toString());
        client.set("cltetel", etTelephone.getText().toString());
        client.set("cltemovil", etMobile.getText().toString());
        client.set("cltemail", etMail.getText().toString());
        // New clients are always sent with cltetipo "0" and ctrlactivo "1".
        client.set("cltetipo", "0");
        client.set("ctrlactivo", "1");
        client.set("dnicif", etDni.getText().toString());
        client.set("factnombre", etNameF.getText().toString());
        client.set("factdire", etAddressF.getText().toString());
        client.set("factpobl", etCityF.getText().toString());
        client.set("factprov", etRegionF.getText().toString());
        client.set("factpostal", etPostCodeF.getText().toString());
        // A blank or whitespace-only name falls back to the etNameF value, e.g. an empty etName
        // and etNameF "Shop" send cltenombre "Shop".
        if(etName.getText().toString().trim().length() == 0)
            client.set("cltenombre", etNameF.getText().toString());
        else
            client.set("cltenombre", etName.getText().toString());

        // Both buttons stay disabled until one of the save callbacks runs, so the same client
        // cannot be submitted twice or the dialog cancelled mid-save.
        btnCancel.setEnabled(false);
        btnOk.setEnabled(false);

        client.saveOnServer(
                sync, new ObjClient.SaveSuccess() {
                    @Override
                    public void SaveSuccess(ObjClient client) {
                        // The dialog is dismissed before OnSuccess runs, so the callback may open
                        // other dialogs.
                        newClientDialog.dismiss();
                        onSuccess.OnSuccess(client);
                    }
                }, new ObjClient.SaveError() {
                    @Override
                    public void SaveError(String res) {

                        // A null or empty message shows no toast, but the buttons are re-enabled
                        // either way so the user can retry or cancel.
                        if(res != null && res.length() > 0) {
                            Toast toast = Toast.makeText(context, res, Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 15);
                            toast.show();
                        }
                        btnCancel.setEnabled(true);
                        btnOk.setEnabled(true);
                    }

                }
        );
    }

    /**
     * valid is only ever turned false, so chaining calls keeps any earlier failure; each field is
     * still checked, so every empty field gets the error background. That background reverts on
     * the field's next focus change, and the listener then removes itself.
     */
    private boolean validateInput(EditText editText, boolean valid) {
        if (editText.getText().toString().trim().length() == 0) {
            valid = false;
            editText.setBackgroundResource(R.drawable.gris_cafe_edit_text_error);
            editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    EditText editText = (EditText) v;
                    editText.setOnFocusChangeListener(null);
                    editText.setBackgroundResource(R.drawable.gris_cafe_edit_text);
                }
            });
        }
        else {
            editText.setBackgroundResource(R.drawable.gris_cafe_edit_text);
            editText.setOnFocusChangeListener(null);
        }
        return valid;
    }

    /**
     * Required fields are etDni, etNameF, etAddressF, etCityF, etRegionF and etPostCodeF. The
     * email is optional, but a non-empty trimmed value must match the pattern, so "   " passes
     * while "abc" fails.
     */
    private boolean validate() {
        boolean valid = true;


        valid = validateInput(etDni, valid);
        valid = validateInput(etNameF, valid);
        valid = validateInput(etAddressF, valid);
        valid = validateInput(etCityF, valid);
        valid = validateInput(etRegionF, valid);
        valid = validateInput(etPostCodeF, valid);

        String email = etMail.getText().toString().trim();
        if(email.length() > 0) {
            if (!validateEmail(email)) {
                valid = false;
                etMail.setBackgroundResource(R.drawable.gris_cafe_edit_text_error);
                etMail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        EditText editText = (EditText) v;
                        editText.setOnFocusChangeListener(null);
                        editText.setBackgroundResource(R.drawable.gris_cafe_edit_text);
                    }
                });
            } else {
                etMail.setBackgroundResource(R.drawable.gris_cafe_edit_text);
                etMail.setOnFocusChangeListener(null);
            }
        } else {
            etMail.setBackgroundResource(R.drawable.gris_cafe_edit_text);
            etMail.setOnFocusChangeListener(null);
        }

        return valid;
    }

    public static final Pattern VALID_EMAIL_ADDRESS_REGEX =
            Pattern.compile("^[\\w!#$%&'*+/=?`{|}~^-]+(?:\\.[\\w!#$%&'*+/=?`{|}~^-]+)*@(?:[a-zA-Z0-9-]+\\.)+[a-zA-Z]{2,6}$", Pattern.CASE_INSENSITIVE);
    public static boolean validateEmail(String emailStr) {
        // matches() requires the whole string to fit the pattern, not just a part of it.
        return VALID_EMAIL_ADDRESS_REGEX .matcher(emailStr).matches();
    }

    @Override
    public void onClick(View v) {

        // The formatter is rebuilt on each click with the default locale and the yyyy-MM-dd
        // pattern, and is used both to read and to write the field.
        dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
        int checkID = v.getId();
        switch (checkID) {
            case R.id.etDate: {
                final Calendar calendar = Calendar.getInstance();
                try {
                    // Opens the picker on the date already in the field; empty or unparseable text
                    // leaves the calendar on today.
                    calendar.setTime(dateFormatter.parse(etDate.getText().toString()));
                } catch (Exception e) { }
                // Starting from zero makes the first OnDateSet call of this picker the one that is
                // handled.
                noOfTimesCalled = 0;
                DatePickerDialog  datePickerDialog = new DatePickerDialog(
                        context,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                // Only every other call is handled, as the listener may fire twice per selection
                                if ((noOfTimesCalled++) % 2 == 0) {
                                    Calendar newDate = Calendar.getInstance();

                                    // Month values are zero-based both from DatePicker and in
                                    // Calendar.set, so they pass through unchanged.
                                    newDate.set(year, monthOfYear, dayOfMonth);
                                    etDate.setText(dateFormatter.format(newDate.getTime()));
                                }
                            }
                        },
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));

                datePickerDialog.show();
                int dividerId, textViewId;
                View vDivider;
                TextView tv;
                Button bt;
                LinearLayout.LayoutParams layoutParams;

                // Applies the same title and divider colouring as the client dialog, after show()
                // so the views exist.
                dividerId = context.getResources().getIdentifier("android:id/titleDivider", null, null);
                textViewId = context.getResources().getIdentifier("android:id/alertTitle", null, null);

                vDivider = datePickerDialog.findViewById(dividerId);
                if (vDivider != null)
                    vDivider.setBackgroundColor(context.getResources().getColor(R.color.colorBlue2));
                tv = (TextView) datePickerDialog.findViewById(textViewId);
                tv.setTextColor(context.getResources().getColor(R.color.colorBlue2));

                // Only the positive button is restyled; the picker's other buttons keep their
                // default look.
                bt = datePickerDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                bt.setBackgroundResource(R.drawable.gris_cafe_button);
                layoutParams = (LinearLayout.LayoutParams) bt.getLayoutParams();
                layoutParams.leftMargin = 15;
                layoutParams.rightMargin = 15;
                layoutParams.bottomMargin = 10;

                LinearLayout ll;
                try {
                    ll = (LinearLayout) bt.getParent();
                    layoutParams = (LinearLayout.LayoutParams) ll.getLayoutParams();
                    layoutParams.topMargin = 10;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            }
        }
    }

}
