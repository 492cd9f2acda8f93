/*
 * Shows a list of orders from a database cursor and lets the user act on each one through buttons
 * on its row: print, change payment method, void, transfer to another table and assign a client. A
 * checkbox on each row marks orders whose send status the resend button resets. The list is filled
 * through the support LoaderManager: reloadManager restarts the loader, onCreateLoader builds an
 * OrdersCursorLoader for the opened shift, and onLoadFinished sums the totals into a footer and
 * swaps the cursor into MyOrderAdapter. Resuming the screen, changing the date text and the
 * database edits made from the row dialogs all restart the loader. Tapping a row whose status is
 * neither closed nor deleted returns that order's id as the result code and closes the screen.
 */
package ua.com.telvolio.steeltpv;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class OrdersActivity extends AppCompatActivity
        implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener,
            OnClickListener, PopupMenu.OnMenuItemClickListener {

    /**
     * Created with a null cursor in onCreate, so it shows nothing until onLoadFinished swaps in
     * the first loaded cursor.
     */
    private MyOrderAdapter scAdapterOrder;
    /**
     * Loader id that is restarted by reloadManager and matched in onCreateLoader and
     * onLoadFinished. Any other id gets a null loader and is ignored.
     */
    final int LOADER_ORDERS = 101;

    /**
     * The "yyyy-MM-dd" pattern both parses and writes the text of etOrderDate, so the picker and
     * both arrow buttons read and write the same form.
     */
    private SimpleDateFormat dateFormatter;
    private DB db;
    private Setting setting;

    private ImageButton ibtnPrevDate;
    private ImageButton ibtnNextDate;
    private TextView tvOrdersTotal;
    private EditText etOrderDate;
    private ListView lvOrders;
    private Button btnReSend;

    /**
     * Read from the launching intent (default false) and passed unchanged to every loader that
     * onCreateLoader builds.
     */
    private Boolean onlyOpened;

    /**
     * Counts onDateSet calls for the current picker. It is reset to 0 each time the picker opens,
     * and its parity decides whether a call changes the date.
     */
    private Integer noOfTimesCalled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_orders);

        // A missing "onlyOpened" extra gives false.
        onlyOpened = getIntent().getBooleanExtra("onlyOpened", false);

        etOrderDate = (EditText) findViewById(R.id.etOrderDate);
        ibtnPrevDate = (ImageButton) findViewById(R.id.ibtnPrevDate);
        ibtnNextDate = (ImageButton) findViewById(R.id.ibtnNextDate);
        tvOrdersTotal = (TextView) findViewById(R.id.tvOrdersTotal);
        btnReSend = (Button) findViewById(R.id.btnReSend);

        // TYPE_NULL keeps the soft keyboard from opening. The date can then change only through
        // the picker opened by a click or through the arrow buttons.
        etOrderDate.setInputType(InputType.TYPE_NULL);
        etOrderDate.setOnClickListener(this);
        ibtnPrevDate.setOnClickListener(this);
        ibtnNextDate.setOnClickListener(this);
        btnReSend.setOnClickListener(this);

        // The date field and both arrows start hidden, although their listeners are still
        // registered.
        etOrderDate.setVisibility(View.GONE);
        ibtnPrevDate.setVisibility(View.GONE);
        ibtnNextDate.setVisibility(View.GONE);

        // Every change to the date text restarts the loader, including the setText calls made by
        // the picker and the arrow buttons.
        etOrderDate.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                reloadManager();
            }
        });

        // No locale is given, so the device default locale is used for both parsing and
        // formatting.
        dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
        // The DB instance comes from a static getInstance call with the application context, and
        // onDestroy closes it.
        db = DB.getInstance(this.getApplicationContext());
        setting = new Setting(this.getApplicationContext());

        lvOrders = (ListView) findViewById(R.id.lvOrders);
        // With this setting on (default false), the footer total is hidden, although
        // onLoadFinished still computes and sets its text.
        mHideTotal = setting.getValue(
                getString(R.string.setting_deactivate_total_control_tickets), false);
        if (mHideTotal) tvOrdersTotal.setVisibility(View.GONE);

        // The two arrays are paired by position, so column i fills view i. For example,
        // "orders_total" at index 6 goes to R.id.tvOrderTotal.
        String[] from = new String[] {"orders_ticket", "orders_date_added", "user_name",
                "zone_name", "table_name", "pricelist_name", "orders_total"};
        int[] to = new int[] { R.id.tvOrderTicket, R.id.tvOrderDate, R.id.tvOrderUser,
                R.id.tvOrderZone, R.id.tvOrderTable, R.id.tvOrderPriceList, R.id.tvOrderTotal };

        // Flags 0 means the adapter does not observe or requery the cursor itself. Fresh data
        // arrives only through swapCursor.
        scAdapterOrder = new MyOrderAdapter(this, R.layout.item_orders_order, null, from, to, 0);
        lvOrders.setAdapter(scAdapterOrder);
        // Lets the buttons and checkbox inside each row take focus and clicks while the list still
        // reports row clicks.
        lvOrders.setItemsCanFocus(true);
        lvOrders.setOnItemClickListener(this);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarting on each resume reloads the orders when the user comes back to this screen.
        reloadManager();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the DB obtained in onCreate when the screen is destroyed.
        db.close();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tag is set in bindView: 1 for any status other than -1 or 2, and 0 for those two.
        // Only tag 1 lets the tap return a result.
        int isOpen = (int) view.getTag();
        if (isOpen > 0)
        {
            // The row id is the cursor's _id, cast to int and sent back as the result code. For
            // example, order 42 gives setResult(42).
            setResult((int)id);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        Calendar calendar;
        switch (v.getId())
        {
            case R.id.etOrderDate:
                // If the field text does not parse, the exception is printed and the picker opens
                // on the current date.
                calendar = Calendar.getInstance();
                try {
                    calendar.setTime(dateFormatter.parse(etOrderDate.getText().toString()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Starting at 0 means the first onDateSet call for this picker is even, so it
                // applies the date.
                noOfTimesCalled = 0;
                DatePickerDialog dpDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // the date is applied only on every second call
                        if (noOfTimesCalled % 2 == 0) {
                            Calendar newDate = Calendar.getInstance();
                            newDate.set(year, monthOfYear, dayOfMonth);
                            etOrderDate.setText(dateFormatter.format(newDate.getTime()));
                        }
                        noOfTimesCalled += 1;
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                dpDialog.show();

                // Framework view ids are looked up by name, and getIdentifier returns 0 when a
                // name is not found. The divider is null-checked before it is recolored.
                int dividerId = getResources().getIdentifier("android:id/titleDivider", null, null);
                int alertTitleId = getResources().getIdentifier( "android:id/alertTitle", null, null);
                View divider = dpDialog.findViewById(dividerId);
                if(divider != null) divider.setBackgroundColor(getResources().getColor(R.color.colorBlue2));
                TextView tv = (TextView) dpDialog.findViewById( alertTitleId );
                tv.setTextColor(getResources().getColor(R.color.colorBlue2));

                // The positive button is read after show(), because an AlertDialog creates its
                // buttons when it is shown.
                Button okBtn = dpDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                okBtn.setBackgroundResource(R.drawable.gris_cafe_button);
                LinearLayout.LayoutParams okBtnLine = (LinearLayout.LayoutParams) okBtn.getLayoutParams();
                // LayoutParams margins are in pixels, so these sizes are not scaled by screen
                // density.
                okBtnLine.leftMargin = 15;
                okBtnLine.rightMargin = 15;
                okBtnLine.bottomMargin = 10;
                // The button's parent is cast to LinearLayout inside a try. If the cast or lookup
                // fails, the error is printed and only this top margin is skipped.
                try{
                    LinearLayout viewGroup = (LinearLayout) okBtn.getParent();
                    LinearLayout.LayoutParams paramGroup = (LinearLayout.LayoutParams) viewGroup.getLayoutParams();
                    paramGroup.topMargin = 10;
                }catch (Exception e){
                    e.printStackTrace();
                }
                break;
            case R.id.ibtnPrevDate:
                // Parses the shown date, moves it back one day and writes it back, which restarts
                // the loader through the text watcher. Calendar.add rolls across months, so day 1
                // becomes the last day of the previous month. On a parse failure the text is left
                // unchanged.
                calendar = Calendar.getInstance();
                try {
                    calendar.setTime(dateFormatter.parse(etOrderDate.getText().toString()));
                    calendar.add(Calendar.DATE, -1);
                    etOrderDate.setText(dateFormatter.format(calendar.getTime()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Same as the previous-day step, but one day forward; the last day of a month becomes
            // day 1 of the next month.
            case R.id.ibtnNextDate:
                calendar = Calendar.getInstance();
                try {
                    calendar.setTime(dateFormatter.parse(etOrderDate.getText().toString()));
                    calendar.add(Calendar.DATE, 1);
                    etOrderDate.setText(dateFormatter.format(calendar.getTime()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.btnReSend:
                CheckBox cb;
                // getChildCount counts only the row views currently attached to the list, so only
                // checked rows on screen are reset and sent.
                for (int i = 0, numChildren = lvOrders.getChildCount(); i < numChildren; i++)
                {
                    cb = (CheckBox) lvOrders.getChildAt(i).findViewById(R.id.cbOrder);
                    if (cb.isChecked()) {
                        cb.setChecked(false);
                        // The checkbox tag holds the order _id as an Integer set in bindView. It
                        // is unboxed to int and widened to long, then the order's send status is
                        // set to 0.
                        db.setOrderSendStatus((long) (int) cb.getTag(), 0);
                    }
                }
                break;
        }
    }

    /**
     * restartLoader drops any load in progress and starts a new query. The new cursor arrives in
     * onLoadFinished.
     */
    private void reloadManager() {
        Log.d("dLog-GCOrders", "reloadManager");
        getSupportLoaderManager().restartLoader(LOADER_ORDERS, null, this);
    }

    /**
     * Set by a row's print button and read by onMenuItemClick and the print dialog callbacks. A
     * value of 0 means no valid order was taken from the button.
     */
    private int selectedOrderId;
    private boolean mHideTotal = false;

    /**
     * Prints only for the print menu item and only when an order was selected. Printer errors are
     * caught and printed, and false is always returned.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menuPrint)
        {
            if (selectedOrderId > 0)
            {
                try {
                    Printer printer = new Printer(getApplicationContext(), db, setting);
                    printer.printOrder(selectedOrderId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Binds the mapped columns through SimpleCursorAdapter, then colors each row by orders_status,
     * tags it as open or not, and wires its buttons. Each button and the checkbox carry the row's
     * _id as their tag.
     */
    private class MyOrderAdapter extends SimpleCursorAdapter {

        /**
         * Status 2 means closed (green) and -1 means deleted (red). Every other status is drawn
         * white and treated as open.
         */
        private final int ORDER_STATUS_CLOSE = 2;
        private final int ORDER_STATUS_DELETE = -1;

        public MyOrderAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
            super(context, layout, c, from, to, flags);
        }

        @Override
        public void bindView(final View view, Context context, final Cursor cursor) {
            // The superclass fills the seven mapped text views first; everything after this
            // handles only columns and views outside that mapping.
            super.bindView(view, context, cursor);
            // определяем поля
            int statusTicket = cursor.getInt(cursor.getColumnIndex("orders_status"));

            boolean openOrder = true;
            boolean removedOrder = false;

            switch (statusTicket)
            {
                case ORDER_STATUS_DELETE:
                    view.setBackgroundResource(R.color.colorOrderRed);
                    openOrder = false;
                    removedOrder = true;
                    break;
                case ORDER_STATUS_CLOSE:
                    view.setBackgroundResource(R.color.colorOrderGreen);
                    openOrder = false;
                    break;
                default:
                    view.setBackgroundResource(R.color.colorOrderWhite);
                    break;
            }

            // This tag is what onItemClick reads to decide whether the tap returns a result.
            if (openOrder) {
                view.setTag(1);
            } else {
                view.setTag(0);
            }

            Button btnPrint = (Button) view.findViewById(R.id.btnPrint);
            // Recycled rows are re-tagged on every bind, and each listener reads the tag when
            // clicked. The id therefore always matches the order the row currently shows.
            btnPrint.setTag(cursor.getInt(cursor.getColumnIndex("_id")));
            btnPrint.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Button btn = (Button) v;


                    // Reset before the cast, so a failed cast leaves 0 rather than the previous
                    // row's id.
                    selectedOrderId = 0;
                    try {
                        selectedOrderId = (int)(btn.getTag());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The order is read once here. hasClient decides whether the client-invoice
                    // option gets a callback.
                    final DB.OrderInfo orderInfo = db.getOrder(selectedOrderId);
                    final AlertYesNo.OnNeutral onNeutral;
                    if (orderInfo.hasClient()) {
                        // The client-invoice option first asks the DB for a new ticket id, then
                        // prints the client invoice for the order id that the DB returns.
                        onNeutral = new AlertYesNo.OnNeutral() {
                            @Override
                            public void OnNeutral() {
                                DB.OnMakeNewTicketIdListener listner = new DB.OnMakeNewTicketIdListener() {
                                    @Override
                                    public void onMakeNewTicketId(long newOrdersId, long newTicket) {
                                        Printer printer = new Printer(getApplicationContext(), db, setting);
                                        // The new order id comes back as a long and is cast to int
                                        // for the printer.
                                        printer.printFacturaClient((int)newOrdersId);
                                    }

                                    @Override
                                    public void onError(String errorMsg) {
                                        int yOff = 15;
                                        Toast toast;
                                        // An empty error message falls back to the generic retry
                                        // string. The toast sits at the top center, 15 pixels
                                        // down.
                                        if (errorMsg.isEmpty())
                                            toast = Toast.makeText(OrdersActivity.this, getString(R.string.error_try_again), Toast.LENGTH_LONG);
                                        else
                                            toast = Toast.makeText(OrdersActivity.this, errorMsg, Toast.LENGTH_LONG);
                                        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL , 0, yOff);
                                        toast.show();
                                    }

                                };
                                db.makeNewTicketId(selectedOrderId, orderInfo.getRemoteId(), listner);
                            }
                        };
                    } else {
                        // With no client on the order, the dialog gets a null neutral callback.
                        onNeutral = null;
                    }
                    // The yes choice also gets a new ticket id first, then prints the invoice
                    // ticket for the returned order id.
                    final AlertYesNo.OnYes onYes = new AlertYesNo.OnYes() {
                        @Override
                        public void OnYes() {
                            DB.OnMakeNewTicketIdListener listner = new DB.OnMakeNewTicketIdListener() {
                                @Override
                                public void onMakeNewTicketId(long newOrdersId, long newTicket) {
                                    Printer printer = new Printer(getApplicationContext(), db, setting);
                                    printer.printFactura((int)newOrdersId);
                                }

                                @Override
                                public void onError(String errorMsg) {
                                    int yOff = 15;
                                    Toast toast;
                                    if (errorMsg.isEmpty())
                                        toast = Toast.makeText(OrdersActivity.this, getString(R.string.error_try_again), Toast.LENGTH_LONG);
                                    else
                                        toast = Toast.makeText(OrdersActivity.this, errorMsg, Toast.LENGTH_LONG);
                                    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL , 0, yOff);
                                    toast.show();
                                }

                            };
                            db.makeNewTicketId(selectedOrderId, orderInfo.getRemoteId(), listner);
                        }
                    };
                    // The no choice gets a new ticket id, then prints the plain order ticket for
                    // the returned order id.
                    final AlertYesNo.OnNo onNo = new AlertYesNo.OnNo() {
                        @Override
                        public void OnNo() {
                            DB.OnMakeNewTicketIdListener listner = new DB.OnMakeNewTicketIdListener() {
                                @Override
                                public void onMakeNewTicketId(long newOrdersId, long newTicket) {
                                    Printer printer = new Printer(getApplicationContext(), db, setting);
                                    printer.printOrder((int)newOrdersId);
                                }

                                @Override
                                public void onError(String errorMsg) {
                                    int yOff = 15;
                                    Toast toast;
                                    if (errorMsg.isEmpty())
                                        toast = Toast.makeText(OrdersActivity.this, getString(R.string.error_try_again), Toast.LENGTH_LONG);
                                    else
                                        toast = Toast.makeText(OrdersActivity.this, errorMsg, Toast.LENGTH_LONG);
                                    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL , 0, yOff);
                                    toast.show();
                                }
                            };
                            // Unlike the other two choices, this one reads the order again when it
                            // is chosen instead of reusing orderInfo.
                            DB.OrderInfo orderInfo = db.getOrder(selectedOrderId);
                            db.makeNewTicketId(selectedOrderId, orderInfo.getRemoteId(), listner);
                        }
                    };

                    // One dialog offers three print formats, and each choice runs its own
                    // makeNewTicketId flow.
                    AlertYesNo alertYesNo = new AlertYesNo(OrdersActivity.this, "FORMATO FACTURA", "IMPRIMIR TIQUET", onYes, onNo, onNeutral);
                    alertYesNo.setYesText("TIQUET FACTURA");
                    alertYesNo.setNoText("TIQUET");
                    alertYesNo.setNeutralText("FACTURA CLIENT");
                    alertYesNo.showDialog();

                }
            });
            Button btnPago = (Button) view.findViewById(R.id.btnPago);
            btnPago.setTag(cursor.getInt(cursor.getColumnIndex("_id")));
            btnPago.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Button btn = (Button) v;
                    try {
                        // The order id comes from the button tag. Any failure before the dialog
                        // opens is printed and nothing is shown.
                        int orderId = (int) (btn.getTag());


                        AlertPaymentMethod.OnSelect onSelect = new AlertPaymentMethod.OnSelect() {
                            @Override
                            public void OnSelect(Context context, int paymentMethodId, long parentCatId) {
                                // After a payment method is chosen, the list is reloaded so the
                                // row's payment method name is refreshed.
                                db.updateOrderPaymentMethod(paymentMethodId, parentCatId);
                                reloadManager();
                            }
                        };
                        AlertPaymentMethod alertPaymentMethod = new AlertPaymentMethod(OrdersActivity.this, orderId, onSelect, null);
                        alertPaymentMethod.showDialog();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            Button btnAnular = (Button) view.findViewById(R.id.btnAnular);
            btnAnular.setTag(cursor.getInt(cursor.getColumnIndex("_id")));
            btnAnular.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Button btn = (Button) v;
                    try {
                        final int orderId = (int) (btn.getTag());

                        // The password dialog checks this permission before its success callback
                        // opens the remove dialog.
                        final Perm perm_anul_order = Perm.ANUL_TICKET;

                        AlertInputYourPassword.OnSuccess onSuccess = new AlertInputYourPassword.OnSuccess() {
                            @Override
                            public void OnSuccess() {

                                AlertRemoveOrder.OnYes fonYes = new AlertRemoveOrder.OnYes() {
                                    @Override
                                    public void OnYes(Context context, int orderId, long removeId, String removeName, String noteToRemove) {
                                        // Marks the order deleted with the chosen reason and note.
                                        // The reload then draws the row red and hides its client,
                                        // payment and print buttons.
                                        db.setOrderDeleted(orderId, removeId, removeName, noteToRemove);
                                        reloadManager();
                                    }
                                };
                                AlertRemoveOrder.CheckSuccess fCheckSuccess = new AlertRemoveOrder.CheckSuccess() {
                                    @Override
                                    public boolean CheckSuccess(Context context, int orderId, long removeId, String removeName, String noteToRemove) {
                                        // A removal is accepted only with a positive removeId. For
                                        // example, removeId 0 returns false.
                                        if (removeId > 0) {
                                            return true;
                                        }
                                        return false;
                                    }
                                };

                                AlertRemoveOrder alertRemoveOrder = new AlertRemoveOrder(OrdersActivity.this, orderId,
                                        fCheckSuccess, fonYes, null);
                                alertRemoveOrder.showDialog();

                            }
                        };
                        // The password dialog runs the remove flow only through onSuccess.
                        AlertInputYourPassword passDlg = new AlertInputYourPassword(OrdersActivity.this,
                                onSuccess, null, perm_anul_order);
                        passDlg.showDialog();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });

            Button btnTransfer = (Button) view.findViewById(R.id.btnTransfer);
            btnTransfer.setTag(cursor.getInt(cursor.getColumnIndex("_id")));
            btnTransfer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Button btn = (Button) v;
                    try {
                        final int orderId = (int) (btn.getTag());

                        AlertInputYourPassword.OnSuccess onSuccess = new AlertInputYourPassword.OnSuccess() {
                            @Override
                            public void OnSuccess() {

                                AlertTransferirOrder.OnYes fonYes = new AlertTransferirOrder.OnYes() {
                                    @Override
                                    public void OnYes(Context context, int orderId, long tableId, long zoneId, String tableName) {
                                        // Moves the order to the chosen table and zone, then
                                        // reloads the list.
                                        db.setOrderTransfer(orderId, tableId, zoneId, tableName);
                                        reloadManager();
                                    }
                                };
                                AlertTransferirOrder.CheckSuccess fCheckSuccess =
                                        new AlertTransferirOrder.CheckSuccess() {
                                            @Override
                                            public boolean CheckSuccess(Context context, int orderId, long tableId, long zoneId, String tableName) {
                                                // Every table choice is accepted.
                                                return true;
                                            }
                                        };
                                AlertTransferirOrder alertSelectTable = new AlertTransferirOrder(OrdersActivity.this, orderId,
                                        fCheckSuccess, fonYes, null);
                                alertSelectTable.showDialog();
                            }
                        };
                        // the transfer is opened without asking for a password
                        onSuccess.OnSuccess();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            Button btnCliente = (Button) view.findViewById(R.id.btnCliente);
            btnCliente.setTag(cursor.getInt(cursor.getColumnIndex("_id")));
            btnCliente.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    Button btn = (Button) v;
                    try {
                        int orderId = (int) (btn.getTag());

                        // A final copy lets the select and cancel callbacks use the order id.
                        final int fOrderId = orderId;
                        AlertSelectClient.OnSelect fonSelect = new AlertSelectClient.OnSelect() {
                            @Override
                            public void OnSelect(ObjClient objClient, boolean addNewClient) {
                                // The order is read fresh when a client is picked, and the
                                // client's id, name, DNI and object are stored on it.
                                DB.OrderInfo order = db.getOrder(fOrderId);
                                order.updateClient(objClient.getClientId(), objClient.getClientName(), objClient.getClientDni(), objClient);
                            }
                        };
                        AlertSelectClient.OnCancel fOnCancel = new AlertSelectClient.OnCancel() {
                            @Override
                            public void OnCancel(boolean addNewClient) {
                                // On cancel, the client is cleared only when addNewClient is true,
                                // to id 0 with empty name and DNI and a null object.
                                if (addNewClient) {
                                    DB.OrderInfo order = db.getOrder(fOrderId);
                                    order.updateClient(0, "", "", null);
                                }
                            }
                        };
                        // The client dialog gets a Sync built for this screen.
                        Sync sync = new Sync(OrdersActivity.this);
                        AlertSelectClient alertSelectClient =
                                new AlertSelectClient(OrdersActivity.this, sync, fonSelect, fOnCancel);
                        alertSelectClient.showDialog();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // Deleted rows hide the client, payment and print buttons. Other rows show them again,
            // which matters because row views are recycled.
            if (removedOrder) {
                btnCliente.setVisibility(View.GONE);
                btnPago.setVisibility(View.GONE);
                btnPrint.setVisibility(View.GONE);
            } else {
                btnCliente.setVisibility(View.VISIBLE);
                btnPago.setVisibility(View.VISIBLE);
                btnPrint.setVisibility(View.VISIBLE);
            }

            // Void and transfer appear only when the row is neither open nor deleted, which with
            // the switch above means status 2.
            if ((!openOrder) && (!removedOrder)) {
                btnAnular.setVisibility(View.VISIBLE);
                btnTransfer.setVisibility(View.VISIBLE);
            } else {
                btnAnular.setVisibility(View.GONE);
                btnTransfer.setVisibility(View.GONE);
            }

            TextView tvPaymentMethod = (TextView) view.findViewById(R.id.tvOrderPaymentMethod);
            // The payment method name is read from the cursor by column name, because it is not in
            // the from/to mapping.
            tvPaymentMethod.setText(cursor.getString(cursor.getColumnIndex("orders_payment_method_name")));

            CheckBox cb = (CheckBox) view.findViewById(R.id.cbOrder);
            // A recycled row comes unchecked, so a check never passes to the order it now shows.
            cb.setOnCheckedChangeListener(null);
            cb.setChecked(false);
            // The order id stored here is what the resend button reads.
            cb.setTag(cursor.getInt(cursor.getColumnIndex("_id")));
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Any checkbox change rescans the rows on screen and enables resend if at
                    // least one box is still checked. For example, unchecking the last checked box
                    // disables it.
                    Boolean checked = false;
                    CheckBox cb;
                    for (int i = 0, numChildren = lvOrders.getChildCount(); i < numChildren; i++)
                    {
                        cb = (CheckBox) lvOrders.getChildAt(i).findViewById(R.id.cbOrder);
                        if (cb.isChecked())
                            checked = true;
                    }
                    btnReSend.setEnabled(checked);
                }
            });
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case LOADER_ORDERS:
                Log.d("dLog-GCOrders", "onCreateLoader");
                // The terminal id setting defaults to "". The opened shift found for it limits the
                // query.
                int dayShiftId = 0;
                dayShiftId = db.getOpenedShift(setting.getValue(getString(R.string.setting_terminal_id), ""));
                // Each restart builds a new loader with the current onlyOpened flag and shift id.
                return new OrdersCursorLoader(this, db, onlyOpened, dayShiftId);
            default:
                break;
        }
        // Ids other than LOADER_ORDERS get no loader.
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        switch (loader.getId()) {
            case LOADER_ORDERS:
                Log.d("dLog-GCOrders", "onLoadFinished");
                // Sums orders_total over every row. For example, rows of 12.5 and 7.25 give 19.75,
                // shown as "19.75". An empty cursor skips the loop and shows "0.00".
                double total = 0;
                data.moveToFirst();
                for (int i = 0; i < data.getCount(); i++) {
                    total += data.getDouble(data.getColumnIndex("orders_total"));
                    data.moveToNext();
                }
                tvOrdersTotal.setText(getString(R.string.order_total) +
                        String.format("%.2f", total).replace(",", "."));
                // The row loop leaves the cursor past its last row, which is harmless because the
                // adapter positions the cursor itself for each row. The loader, not swapCursor,
                // closes the old cursor.
                scAdapterOrder.swapCursor(data);
                break;
            default:
                break;
        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }
}
