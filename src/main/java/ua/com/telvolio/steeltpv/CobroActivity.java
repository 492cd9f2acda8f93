/*
 * Shows an order's products with an editable quantity to charge (the "cobro") on each row, and
 * lets the user settle the order. onCreate loads the order's product cursor from DB into a
 * SteelCobroProductAdapter. Each row writes its quantity changes through db.updateCobro, then has
 * the activity redo the total and the button states from DB. The three closing buttons call
 * db.cobroOrder, which answers through a listener; on success the order is marked closed, any
 * chosen payment method is stored, a ticket or invoice may be printed, and the activity finishes
 * with the order id as its result code.
 */
package ua.com.telvolio.steeltpv;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

public class CobroActivity extends AppCompatActivity implements View.OnClickListener {
    private DB db;
    private int orderId;
    private TextView tvTotals;
    private ListView lvProducts;
    private Button btnFormaPago;
    private Button btnCloseAndPrint;
    private Button btnCloseNotPrint;
    private Button btnFactura;
    private Button btnCancel;
    /**
     * Payment method id picked in the dialog; -1 means none was picked, and updateFormaPago writes
     * only values above zero.
     */
    private long formaPago = -1;

    /**
     * Wait dialog shown while cobroOrder runs; it is null whenever no dialog is showing.
     */
    ProgressDialog mProgressDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cobro);
        db = DB.getInstance(this);

        tvTotals = (TextView) findViewById(R.id.tvTotals);
        // The order id comes from the "orderId" intent extra and defaults to 0 when the extra is
        // absent.
        orderId = getIntent().getIntExtra("orderId", 0);

        lvProducts = (ListView) findViewById(R.id.lvProducts);
        // The from and to arrays are empty because getView binds every column by hand, so
        // SimpleCursorAdapter maps nothing itself.
        int[] toViews = {};
        String[] from = {};
        SimpleCursorAdapter adapter = new SteelCobroProductAdapter(this, R.layout.item_cobro, null, from, toViews, 0);
        lvProducts.setAdapter(adapter);
        adapter.swapCursor(db.getOrderProductsWithQuantity(orderId));

        btnFormaPago = (Button) findViewById(R.id.btnFormaPago);
        btnCloseAndPrint = (Button) findViewById(R.id.btnCloseAndPrint);
        btnCloseNotPrint = (Button) findViewById(R.id.btnCloseNotPrint);
        btnFactura = (Button) findViewById(R.id.btnFactura);
        btnCancel = (Button) findViewById(R.id.btnCancel);
        btnFormaPago.setOnClickListener(this);
        btnCloseAndPrint.setOnClickListener(this);
        btnCloseNotPrint.setOnClickListener(this);
        btnFactura.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        // Buttons and total start from what DB already stores, so a reopened order shows its
        // earlier cobro quantities.
        refreshBtnStatus();
        refreshTotal();
        // The result defaults to canceled, so Back or Cancel report that nothing was closed; only
        // finishCobroSuccess replaces it.
        setResult(RESULT_CANCELED);
    }

    private void refreshTotal() {
        // DB computes the total of the cobro quantities; String.format with no locale uses the
        // default locale, so 12.5 shows as "12.50" or "12,50" after the label.
        tvTotals.setText(getString(R.string.text_total) + String.format("%.2f", db.getProductCobroTotal(orderId)));
    }

    /**
     * Closing and payment-method buttons are enabled only while DB reports a cobro for the order;
     * Cancel is never disabled here.
     */
    private void refreshBtnStatus() {
        boolean hasCobro = db.hasCobro(orderId);
        btnCloseAndPrint.setEnabled(hasCobro);
        btnCloseNotPrint.setEnabled(hasCobro);
        btnFactura.setEnabled(hasCobro);
        btnFormaPago.setEnabled(hasCobro);
    }

    @Override
    public void onClick(View view) {
        // While hasCobro is false, every button but Cancel is ignored.
        if (db.hasCobro(orderId) || view.getId() == R.id.btnCancel) {
            switch (view.getId()) {
                case R.id.btnFormaPago:
                    // The selection is only kept in formaPago; it reaches the order only after a
                    // successful close, through updateFormaPago.
                    new AlertPaymentMethod(this, 0, new AlertPaymentMethod.OnSelect() {
                        @Override
                        public void OnSelect(Context context, int selected, long paymentId) {
                            formaPago = paymentId;
                        }
                    }, null).showDialog();
                    break;
                case R.id.btnCloseAndPrint:
                    showLoading();
                    // On success the steps run in order: dismiss the wait dialog, mark the order
                    // closed, store the payment method, print the ticket, then finish.
                    db.cobroOrder(orderId, new DB.OnCobroOrderListener() {
                        @Override
                        public void onCobroOrder(int orderId) {
                            hideLoading();
                            db.updateOrderSetClosed(orderId, 0, "");
                            updateFormaPago(orderId);
                            Printer printer = new Printer(CobroActivity.this, db, new Setting(CobroActivity.this));
                            printer.printOrder(orderId);
                            finishCobroSuccess(orderId);
                        }

                        @Override
                        public void onError(String error) {
                            hideLoading();
                            // An empty error message falls back to the generic try-again text; the
                            // toast is pinned to the top of the screen.
                            Toast t = Toast.makeText(CobroActivity.this, error.isEmpty() ? getString(R.string.error_try_again) : error, Toast.LENGTH_LONG);
                            t.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 15);
                            t.show();
                        }
                    });
                    break;
                case R.id.btnCloseNotPrint:
                    showLoading();
                    // Same flow as close-and-print, but no Printer is created.
                    db.cobroOrder(orderId, new DB.OnCobroOrderListener() {
                        @Override
                        public void onCobroOrder(int orderId) {
                            hideLoading();
                            db.updateOrderSetClosed(orderId, 0, "");
                            updateFormaPago(orderId);
                            finishCobroSuccess(orderId);
                        }

                        @Override
                        public void onError(String error) {
                            hideLoading();
                            Toast t = Toast.makeText(CobroActivity.this, error.isEmpty() ? getString(R.string.error_try_again) : error, Toast.LENGTH_LONG);
                            t.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 15);
                            t.show();
                        }
                    });
                    break;
                case R.id.btnFactura:
                    // The invoice path shows no wait dialog, so hideLoading finds mProgressDialog
                    // null and does nothing; on success it prints with printFactura instead of
                    // printOrder.
                    db.cobroOrder(orderId, new DB.OnCobroOrderListener() {
                        @Override
                        public void onCobroOrder(int orderId) {
                            hideLoading();
                            db.updateOrderSetClosed(orderId, 0, "");
                            updateFormaPago(orderId);
                            Printer printer = new Printer(CobroActivity.this, db, new Setting(CobroActivity.this));
                            printer.printFactura(orderId);
                            finishCobroSuccess(orderId);
                        }

                        @Override
                        public void onError(String error) {
                            Toast t = Toast.makeText(CobroActivity.this, error.isEmpty() ? getString(R.string.error_try_again) : error, Toast.LENGTH_LONG);
                            t.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 15);
                            t.show();
                        }
                    });
                    break;
                case R.id.btnCancel:
                    finishCobro();
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the cursor the list holds when the screen goes.
        ((SimpleCursorAdapter) lvProducts.getAdapter()).changeCursor(null);
    }

    private void finishCobro() {
        finish();
    }

    private void finishCobroSuccess(int orderId) {
        // The result code is the order id itself rather than RESULT_OK, so the caller learns which
        // order was closed from the code.
        setResult(orderId);
        finish();
    }

    private void updateFormaPago(int orderId) {
        // With no payment method picked, the order's stored payment method is left as it was.
        if (formaPago > 0) {
            db.updateOrderPaymentMethod(orderId, formaPago);
        }
    }

    private void showLoading() {
        // A new dialog is made on each call; it cannot be cancelled, so it stays until the
        // cobroOrder callback calls hideLoading.
        mProgressDialog = new ProgressDialog(CobroActivity.this);
        mProgressDialog.setMessage(getString(R.string.message_please_wait));
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    private void hideLoading() {
        // The null check lets hideLoading run even when no dialog was shown, as in the invoice
        // path.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        mProgressDialog = null;
    }

    /**
     * Inner adapter that uses the activity's db, orderId, refreshTotal and refreshBtnStatus,
     * binding each row by hand.
     */
    private class SteelCobroProductAdapter extends SimpleCursorAdapter {
        public SteelCobroProductAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to, int flags) {
            super(context, layout, cursor, from, to, flags);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // The holder and text watcher are made once per inflated view; a recycled view keeps
            // both, and the holder's fields are rebound below on every call.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.item_cobro, null);
                holder.tvItmOrderProductName = (TextView) convertView.findViewById(R.id.tvItmOrderProductName);
                holder.tvItmQuantity = (TextView) convertView.findViewById(R.id.tvItmQuantity);
                holder.tvItmPrice = (TextView) convertView.findViewById(R.id.tvItmPrice);
                holder.tvItmTotal = (TextView) convertView.findViewById(R.id.tvItmTotal);
                holder.tvItmTotalCobro = (TextView) convertView.findViewById(R.id.tvItmTotalCobro);
                holder.ibPlus = (ImageButton) convertView.findViewById(R.id.ibPlus);
                holder.ibMinus = (ImageButton) convertView.findViewById(R.id.ibMinus);
                holder.etItmQntCobro = (EditText) convertView.findViewById(R.id.etItmQntCobro);
                convertView.setTag(holder);
                holder.etItmQntCobro.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Empty or unparsable text becomes 0, so clearing the field sets the row's
                        // cobro to zero.
                        double cb = 0;
                        try {
                            cb = Double.parseDouble(s.toString());
                        } catch (Exception e) {
                        }
                        holder.setCobro(cb);
                        refreshTotal();
                        refreshBtnStatus();
                        // That need for update tvTotalCobro
                        Cursor cursor = db.getOrderProductsWithQuantity(orderId);
                        // swapCursor hands back the old cursor without closing it, so it is closed
                        // here.
                        Cursor oldCursor = swapCursor(cursor);
                        if (oldCursor != null) {
                            oldCursor.close();
                        }
                    }
                });
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Each call moves the shared cursor to this row's position before reading columns.
            Cursor cursor = getCursor();
            cursor.moveToPosition(position);
            // A non-empty size name goes on a new line under the product name; null or empty adds
            // nothing.
            String sizeName = cursor.getString(cursor.getColumnIndex("size_name"));
            if (sizeName != null) {
                if (sizeName.length() > 0) {
                    sizeName = "\n" + sizeName;
                } else {
                    sizeName = "";
                }
            } else {
                sizeName = "";
            }
            holder.tvItmOrderProductName.setText(cursor.getString(cursor.getColumnIndex("product_name")) + sizeName);
            holder.tvItmQuantity.setText(cursor.getString(cursor.getColumnIndex("orders_products_quantity")));
            holder.tvItmPrice.setText(String.format("%.2f", cursor.getDouble(cursor.getColumnIndex("orders_products_price"))));
            // Line total is price times ordered quantity, e.g. 2.50 × 3 shows "7.50".
            holder.tvItmTotal.setText(String.format("%.2f", cursor.getDouble(cursor.getColumnIndex("orders_products_price")) * cursor.getDouble(cursor.getColumnIndex("orders_products_quantity"))));
            holder.maxQuantity = cursor.getDouble(cursor.getColumnIndex("orders_products_quantity"));
            holder.price = cursor.getDouble(cursor.getColumnIndex("orders_products_price"));
            // maxQuantity, cobro and orderProductId must be set before the setText below, because
            // that setText fires afterTextChanged; since cobro already holds the stored value,
            // setCobro sees no change and writes nothing to DB.
            holder.cobro = cursor.getDouble(cursor.getColumnIndex("orders_products_quantity_cobro"));
            holder.orderProductId = cursor.getInt(cursor.getColumnIndex("_id"));
            // A row with a positive depend id shows only its name; price, quantities and +/-
            // controls are hidden.
            holder.setDependedId(cursor.getLong(cursor.getColumnIndex("orders_products_depend_id")));

            // A zero cobro shows an empty field rather than "0".
            holder.etItmQntCobro.setText(holder.cobro > 0 ? cursor.getString(cursor.getColumnIndex("orders_products_quantity_cobro")) : "");
            holder.total();
            // The click listener reads cobro and maxQuantity from the holder when clicked, so it
            // always uses the latest bound row.
            holder.createClickListener();
            holder.position = position;
            return convertView;
        }

        private class ViewHolder {
            TextView tvItmOrderProductName;
            TextView tvItmQuantity;
            TextView tvItmPrice;
            TextView tvItmTotal;

            TextView tvItmTotalCobro;
            ImageButton ibPlus;
            ImageButton ibMinus;
            EditText etItmQntCobro;

            /**
             * maxQuantity is the ordered quantity and caps cobro; cobro is the row's charged
             * quantity, kept equal to what setCobro last wrote to DB.
             */
            double maxQuantity;
            double price;
            double cobro;
            int orderProductId;
            int position;
            long dependedId = 0;

            /**
             * Set when input is clamped so the field is rewritten; it is cleared before that
             * setText, whose nested afterTextChanged then finds an in-range value.
             */
            private boolean refresh = false;

            public void total() {
                // Row's charged total, e.g. price 2.5 × cobro 2 shows "5.00".
                tvItmTotalCobro.setText(String.format("%.2f", price * cobro));
            }

            public void setDependedId(long dependedId) {
                this.dependedId = dependedId;
                if (dependedId > 0) {
                    tvItmPrice.setVisibility(View.GONE);
                    tvItmTotal.setVisibility(View.GONE);
                    ibPlus.setVisibility(View.GONE);
                    ibMinus.setVisibility(View.GONE);
                    etItmQntCobro.setVisibility(View.GONE);
                    tvItmQuantity.setVisibility(View.GONE);
                    tvItmTotalCobro.setVisibility(View.GONE);
                } else {
                    tvItmPrice.setVisibility(View.VISIBLE);
                    tvItmTotal.setVisibility(View.VISIBLE);
                    ibPlus.setVisibility(View.VISIBLE);
                    ibMinus.setVisibility(View.VISIBLE);
                    etItmQntCobro.setVisibility(View.VISIBLE);
                    tvItmQuantity.setVisibility(View.VISIBLE);
                    tvItmTotalCobro.setVisibility(View.VISIBLE);
                }
            }

            public void createClickListener() {
                View.OnClickListener li = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        switch (view.getId()) {
                            case R.id.ibPlus:
                                // Plus only acts while the result stays within maxQuantity, e.g.
                                // cobro 2 and max 3 writes "3.0"; the text watcher then stores it.
                                if (cobro + 1 <= maxQuantity) {
                                    etItmQntCobro.setText("" + (cobro + 1));
                                }
                                break;
                            case R.id.ibMinus:
                                // Minus clears the field at or below zero, e.g. cobro 0.5 gives
                                // -0.5 and an empty field, which the watcher reads as 0.
                                double newq = cobro - 1;
                                if (newq <= 0) {
                                    etItmQntCobro.setText("");
                                } else {
                                    etItmQntCobro.setText("" + newq);
                                }
                                break;
                        }
                    }
                };

                ibPlus.setOnClickListener(li);
                ibMinus.setOnClickListener(li);

                // Refreshes the row's charged total for the newly bound values.
                tvItmTotalCobro.setText(String.format("%.2f", price * cobro));
            }

            /**
             * Clamps the value into 0..maxQuantity, e.g. typing 5 with max 3 stores 3 and rewrites
             * the field as "3.0"; DB is written only when the value differs from cobro.
             */
            public void setCobro(double q) {
                if (q > maxQuantity) {
                    refresh = true;
                    q = maxQuantity;
                } else if (q < 0) {
                    refresh = true;
                    q = 0;
                }
                if (refresh) {
                    refresh = false;
                    etItmQntCobro.setText(q > 0 ? "" + q : "");
                }
                if (q != cobro) {
                    cobro = q;
                    db.updateCobro(orderProductId, cobro);
                    total();
                }
            }
        }
    }
}
