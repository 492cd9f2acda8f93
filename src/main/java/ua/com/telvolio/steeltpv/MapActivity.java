/*
 * Shows the floor as a grid of zones and their tables, built from the local database, and opens
 * the order screen when a table is tapped. On each resume it checks that a user is logged in with
 * an open shift, loads the list once, then starts a background thread that reloads it every 5
 * seconds and a connection checker that drives an animated status icon and a no-internet dialog.
 * The list lives in mArray as flat JSON objects: type 0 is a zone header spanning the whole
 * 10-column row, and type 1 is a table taking one cell. The adapter reads mArray directly, and the
 * list is only ever replaced on the UI thread before notifyDataSetChanged. onStop stops both
 * background workers.
 */
package ua.com.telvolio.steeltpv;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

public class MapActivity extends AppCompatActivity implements View.OnClickListener,  PopupMenu.OnMenuItemClickListener {
    private static final String LOG_TAG = "dLog-GCMapActivity";
    /**
     * Number of grid columns: a zone header takes all 10 and a table takes 1, so a zone's tables
     * wrap after 10 per row.
     */
    private static final int SPAN_COUNT = 10;
    /**
     * Static, so these sizes are shared by all view holders; every onCreate reads them again from
     * resources.
     */
    private static int mDefHeight;
    private static int mDefPadding;

    /**
     * Starts empty, so the adapter reports 0 items until the first load; it is always replaced
     * whole, never edited.
     */
    private JSONArray mArray = new JSONArray();
    private DB db;
    private ImageView ivInternet;

    /**
     * Request code for the orders screen; onActivityResult reads that screen's result code as an
     * order id.
     */
    private static final int ACTIVITY_ORDERS = 2;

    private Setting settings;
    /**
     * Package-visible because OkClickListener reads it; null until the first onResume of a
     * logged-in user.
     */
    ConnectionChecker connectionChecker = null;

    private ImageView imgBgMain;
    private TableStateRefresher mTableStateRefresher = null;

    private GridLayoutManager mLayoutManager;
    private MyRecyclerViewAdapter mRecyclerViewAdapter;
    private RecyclerView mRecyclerView;

    private boolean hideBG = false;
    /**
     * Null until the connection is first lost; each loss builds a new dialog and overwrites this
     * reference.
     */
    private AlertNoInternet mAlertNoInternet = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        ivInternet = (ImageView) findViewById(R.id.ivInternet);
        // The enabled flag doubles as the last known connection state: starting at true means a
        // first failed check shows the dialog, and a first successful one changes nothing.
        ivInternet.setEnabled(true);
        // The cast only succeeds if the layout gives this view an AnimationDrawable.
        AnimationDrawable frameAnimation =
                (AnimationDrawable) ivInternet.getDrawable();
        frameAnimation.start();

        ImageButton actionMenu = (ImageButton) findViewById(R.id.actionMenu);
        actionMenu.setOnClickListener(this);

        db = DB.getInstance(getApplicationContext());
        settings = new Setting(getApplicationContext());

        mDefHeight = getResources().getDimensionPixelOffset(R.dimen.h92);
        mDefPadding = getResources().getDimensionPixelOffset(R.dimen.d11);

        mRecyclerView = (RecyclerView) findViewById(R.id.map_recycler_view);
        imgBgMain = (ImageView) findViewById(R.id.imgBgMain);

        mRecyclerViewAdapter = new MyRecyclerViewAdapter(this);
        mLayoutManager = new GridLayoutManager(this, SPAN_COUNT);
        GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                JSONObject item = mRecyclerViewAdapter.getItem(position);
                if (item != null && item.optInt("type") != 0 && item.optInt("tableId") != -1) {
                    return 1;
                }
                return SPAN_COUNT;
            }
        };

        mLayoutManager.setSpanSizeLookup(spanSizeLookup);

        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mRecyclerViewAdapter);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.actionMenu: {
                PopupMenu popup = new PopupMenu(this, v);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.menu, popup.getMenu());
                Menu menu = popup.getMenu();
                // Forces Log Out visible, hides the two items not offered on this screen, and
                // enlarges every title by 1.4 times.
                for(int i=0; i < menu.size(); i++){
                    MenuItem mi = menu.getItem(i);
                    if (mi.getItemId() == R.id.menuLogOut) {
                        mi.setVisible(true);
                    }
                    if (mi.getItemId() == R.id.menuCobro) {
                        mi.setVisible(false);
                    }
                    if (mi.getItemId() == R.id.menuCalc) {
                        mi.setVisible(false);
                    }
                    SpannableString s = new SpannableString(mi.getTitle());
                    s.setSpan(new RelativeSizeSpan(1.4f), 0, mi.getTitle().toString().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    mi.setTitle(s);
                }
                popup.setOnMenuItemClickListener(this);
                popup.show();
            }
            break;
            case R.id.tableButton: {
                try {
                    // The tag is the item set in MyViewHolder.init; zone headers carry a tag too,
                    // but only type 1 opens an order.
                    if (v.getTag() != null) {
                        JSONObject clickedItem = (JSONObject) v.getTag();
                        int type = clickedItem == null ? -1 : clickedItem.optInt("type");
                        if (type == 1) {
                            int zoneId = clickedItem.optInt("zoneId");
                            int tableId = clickedItem.optInt("tableId");
                            // Free and occupied tables send the same extras; initTable treats
                            // orderId > 0 as occupied.
                            int orderId = clickedItem.optInt("orderId");

                            Intent intent = new Intent(this, MainActivity.class);
                            intent.putExtra("orderId", orderId);
                            intent.putExtra("zoneId", zoneId);
                            intent.putExtra("tableId", tableId);
                            startActivity(intent);
                        }
                    }
                } catch (Exception e) {
                    // Any failure here is only logged, and the tap does nothing.
                    e.printStackTrace();
                }
            }
            break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read again on each resume, so a change made in the settings screen shows on return.
        hideBG = settings.getValue(getString(R.string.setting_view_background), false);
        if (hideBG) {
            imgBgMain.setVisibility(View.GONE);
        } else {
            imgBgMain.setVisibility(View.VISIBLE);
        }

        // A user who is not logged in leaves the screen before any worker is started.
        if (!checkLogged()) {
            finish();
        } else {
            refreshTableList();

            // Guards against two loops if onResume runs again without onStop; the old thread still
            // finishes its current pass and sleep.
            if (mTableStateRefresher != null) {
                mTableStateRefresher.stop();
            }
            mTableStateRefresher = new TableStateRefresher();
            mTableStateRefresher.start();

            if (connectionChecker != null) {
                connectionChecker.stop();
            }
            // The listener first compares with the icon state to skip calls that bring no change,
            // then posts the work to the view's thread and compares again there. Example: icon
            // enabled and success false shows the dialog and disables the icon; a later true hides
            // it and re-enables the icon; further falses do nothing.
            connectionChecker = new ConnectionChecker(this, settings, new ConnectionChecker.OnCheckInternetConnectionListener() {
                @Override
                public void onCheckInternetConnection(final boolean success) {
                    Log.d(LOG_TAG, "success = " + success);
                    Log.d(LOG_TAG, "isEnabled = " + ivInternet.isEnabled());
                    if (ivInternet.isEnabled() != success) {
                        ivInternet.post(new Runnable() {
                            @Override
                            public void run() {
                                if (ivInternet.isEnabled() && !success) {
                                    showNoInternetDialog();
                                } else if (!ivInternet.isEnabled() && success) {
                                    hideNoInternetDialog();
                                }
                                ivInternet.setEnabled(success);
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    protected void onStop() {
        // Both workers are rebuilt on the next onResume.
        super.onStop();
        if (connectionChecker != null) {
            connectionChecker.stop();
        }
        if (mTableStateRefresher != null) {
            mTableStateRefresher.stop();
        }
    }

    // Reloads the table list every 5 seconds and refreshes the grid when it changed.
    private class TableStateRefresher implements Runnable {

        /**
         * Only the loop reads this flag; volatile, since stop() sets it from the UI thread. After
         * stop, the loop can still finish one pass and one sleep, up to 5 seconds.
         */
        private volatile boolean mIsWork = false;
        private Thread mThread;

        @Override
        public void run() {
            while (mIsWork) {
                // The database query runs on this background thread, not the UI thread.
                final JSONArray localArray = getNewTableList();
                if (localArray != null) {
                    String localStringArray = localArray.toString();
                    // Compares the serialized lists, so any change in a name, total, order id or
                    // row order triggers a full rebind, and an identical list skips all UI work.
                    if (!mArray.toString().equals(localStringArray)) {
                        // RecyclerView must be updated on the UI thread, and the list it reads is
                        // replaced there too, whole, never edited in place.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mArray = localArray;
                                mRecyclerViewAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Each call starts a new thread; onResume builds a new refresher object each time rather
         * than restarting one.
         */
        public void start() {
            mIsWork = true;
            mThread = new Thread(this);
            mThread.start();
        }

        public void stop() {
            mIsWork = false;
        }
    }

    /**
     * Does nothing if the dialog was never shown or is already hidden.
     */
    private void hideNoInternetDialog() {
        if (mAlertNoInternet == null) {
            return;
        }
        if (!mAlertNoInternet.isVisible()) {
            return;
        }
        mAlertNoInternet.hideDialog();
    }

    /**
     * The dialog's OK button goes through OkClickListener to connectionChecker.setUserPressOk.
     */
    private void showNoInternetDialog() {
        mAlertNoInternet = new AlertNoInternet(this);
        mAlertNoInternet.setOnOkClickListener(new OkClickListener(this));
        mAlertNoInternet.showDialog();
    }

    /**
     * Passes when the stored user id is positive and this terminal has an open shift with a
     * positive id, or when the user id is -1 whatever the shift. Examples: user 5 with shift 12
     * passes, user 5 with shift 0 fails, user 0 (unset) fails, user -1 passes. An unset terminal
     * id is read as "".
     */
    private boolean checkLogged() {
        Integer userId = settings.getValue(getString(R.string.setting_user_id), 0);
        String term = settings.getValue(getString(R.string.setting_terminal_id), "");
        Integer shiftId = db.getOpenedShift(term);
        Log.d(LOG_TAG, "shiftId = " + shiftId);
        Log.d(LOG_TAG, "userId = " + userId);
        return (shiftId > 0 && userId > 0) || (userId == -1);
    }

    /**
     * Builds a flat list in query order, each zone header followed by its tables, e.g.
     * [{"type":0,"name":"Z"},{"type":1,"name":"T1","zoneId":3,"tableId":11,"orderId":0,"total":"0.00"}].
     * Returns null only when the zones cursor is null, so callers keep the old list.
     */
    private JSONArray getNewTableList() {
        int zoneId;
        Cursor zones = db.getFreeZones(0L);
        if (zones == null) {
            return null;
        }
        JSONArray array = new JSONArray();
        while (zones.moveToNext()) {
            zoneId = zones.getInt(zones.getColumnIndex("_id"));
            try {
                JSONObject curZone = new JSONObject();
                String name = zones.getString(zones.getColumnIndex("zone_name"));
                curZone.put("type", 0);
                curZone.put("name", name);
                array.put(curZone);
            } catch (Exception e) {
                // A zone row that fails is skipped together with all of its tables.
                e.printStackTrace();
                continue;
            }

            // A null tables cursor leaves the zone header without any table cells.
            Cursor tables = db.getTablesAndOrderByZone(zoneId);
            if (tables != null) {
                while (tables.moveToNext()) {
                    try {
                        JSONObject curTable = new JSONObject();
                        int id = tables.getInt(tables.getColumnIndex("_id"));
                        long orderId = tables.getLong(tables.getColumnIndex("order_id"));
                        double price = tables.getDouble(tables.getColumnIndex("total"));
                        String name = tables.getString(tables.getColumnIndex("table_name"));
                        // An empty or missing table name is shown with a fallback text from
                        // resources.
                        if (name == null || name.equals("")) {
                            name = getString(R.string.text_no_tables);
                        }
                        curTable.put("type", 1);
                        curTable.put("name", name);
                        curTable.put("zoneId", zoneId);
                        curTable.put("tableId", id);
                        curTable.put("orderId", orderId);
                        // Two decimals in the default locale, e.g. 12.5 becomes "12.50", or
                        // "12,50" where the decimal mark is a comma; stored as text so display and
                        // change detection use the same string.
                        curTable.put("total", String.format("%.2f",price));
                        array.put(curTable);
                    } catch (Exception e) {
                        // Only the failing table row is dropped; the rest of the zone is kept.
                        e.printStackTrace();
                    }
                }
                tables.close();
            }
        }
        zones.close();
        return array;
    }

    /**
     * Runs the query on the calling thread; every caller here is on the UI thread, which keeps
     * mArray replaced only there.
     */
    private void refreshTableList() {
        JSONArray localArray = getNewTableList();
        // A null result keeps the list already shown.
        if (localArray == null) return;
        mArray = localArray;
        mRecyclerViewAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Handled items return true; menuStartFinish and menuInformesDePago end with break, so
        // they return false after showing their dialog.
        switch (item.getItemId()) {
            case R.id.menuPago: {
                Log.d(LOG_TAG, "Terminal function");
                AlertInputYourPassword.OnSuccess onSuccess = new AlertInputYourPassword.OnSuccess() {
                    @Override
                    public void OnSuccess() {
                        Intent intent = new Intent(MapActivity.this, MoneyMoveActivity.class);
                        startActivity(intent);
                    }
                };
                AlertInputYourPassword.OnFailure onFailure = new AlertInputYourPassword.OnFailure() {
                    @Override
                    public void OnFailure(Context context) {
                        Toast toast = Toast.makeText(context, R.string.message_no_access, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 15 );
                        toast.show();
                    }
                };
                // The money-move screen opens only after a password that holds this permission;
                // otherwise a toast shows near the top.
                AlertInputYourPassword password = new AlertInputYourPassword(MapActivity.this, onSuccess, onFailure, Perm.PAGOS_INGRESO);
                password.setTitle(getString(R.string.text_acceso_pago));
                password.showDialog();

                return true;
            }
            case R.id.menuOrders: {
                Log.d(LOG_TAG, "Get orders");
                Intent intent = new Intent(this, OrdersActivity.class);
                intent.putExtra("onlyOpened", false);
                // The chosen order comes back through onActivityResult as the result code.
                startActivityForResult(intent, ACTIVITY_ORDERS);
                return true;
            }
            case R.id.menuStartFinish: {
                AlertInputYourPassword.OnSuccess onSuccess = new AlertInputYourPassword.OnSuccess() {
                    @Override
                    public void OnSuccess() {
                        new DialogStartFinish(MapActivity.this).showDialog();
                    }
                };

                // No failure callback is passed for this permission.
                AlertInputYourPassword password = new AlertInputYourPassword(this, onSuccess, null, Perm.HORARIOS);
                password.showDialog();
            }
            break;
            case R.id.menuArqueo: {
                Log.d(LOG_TAG, "Terminal function");
                AlertInputYourPassword.OnSuccess onSuccess = new AlertInputYourPassword.OnSuccess() {
                    @Override
                    public void OnSuccess() {
                        Intent intent = new Intent(MapActivity.this, CloseShiftActivity.class);
                        startActivity(intent);
                    }
                };
                AlertInputYourPassword.OnFailure onFailure = new AlertInputYourPassword.OnFailure() {
                    @Override
                    public void OnFailure(Context context) {
                        Toast toast = Toast.makeText(context, R.string.message_no_access, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 15 );
                        toast.show();
                    }
                };
                AlertInputYourPassword password = new AlertInputYourPassword(MapActivity.this, onSuccess, onFailure, Perm.CLOSE_SHIFT);
                password.showDialog();
            }
            return true;
            case R.id.menuOpenCashDrawer: {
                try {
                    // A new Printer is built for each request; any error is only logged.
                    Printer printer = new Printer(this, db, settings);
                    printer.openCashDrawer();
                } catch (Exception e) {
                    Log.d(LOG_TAG, e.getMessage());
                }
            }
            return true;
            case R.id.menuLogOut: {
                Log.d(LOG_TAG, "LogOut");
                // With the user id at 0, checkLogged fails, so this screen closes now and would
                // also close on its next resume.
                settings.setValue(getString(R.string.setting_user_id), 0);
                finish();
                return true;
            }
            case R.id.menuSync: {
                Log.d(LOG_TAG, "Manual Sync");
                Sync sync = new Sync(this);
                sync.setShowProgress(true);
                // Created while the menu click runs on the UI thread, so handleMessage runs there
                // too and may touch the list safely.
                sync.setHandler(new Handler() {
                    public void handleMessage(Message msg) {
                        // Only message 1 is handled; after it the login check is repeated, and a
                        // failure closes the screen instead of reloading.
                        if (msg.what == 1) {
                            Log.d(LOG_TAG, "Handler Success, Refresh Categories");
                            if (!checkLogged()) {
                                finish();
                            } else {
                                refreshTableList();
                            }
                        }
                    }
                });
                sync.updateMain();
                return true;
            }
            case R.id.menuPreferences: {
                AlertInputYourPassword.OnSuccess onSuccess = new AlertInputYourPassword.OnSuccess() {
                    @Override
                    public void OnSuccess() {
                        Intent intent = new Intent(MapActivity.this, SettingsActivity.class);
                        startActivity(intent);
                    }
                };
                AlertInputYourPassword password = new AlertInputYourPassword(MapActivity.this, onSuccess, null, Perm.SETTINGS, true);
                password.showDialog();
            }
            return true;
            case R.id.menuInformesDePago: {
                AlertInputYourPassword.OnSuccess onSuccess = new AlertInputYourPassword.OnSuccess() {
                    @Override
                    public void OnSuccess() {
                        printInformesDePago();
                    }
                };
                AlertInputYourPassword.OnFailure onFailure = new AlertInputYourPassword.OnFailure() {
                    @Override
                    public void OnFailure(Context context) {
                        Toast toast = Toast.makeText(context, R.string.message_no_access, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 15 );
                        toast.show();
                    }
                };
                AlertInputYourPassword password = new AlertInputYourPassword(MapActivity.this, onSuccess, onFailure, Perm.INFORMES);
                password.setTitle(getString(R.string.text_acceso_InformesDePago));
                password.showDialog();
            }
            break;
            default:
            break;
        }
        return false;
    }

    /**
     * Prints for the shift currently open on this terminal.
     */
    private void printInformesDePago() {
        String term = settings.getValue(getString(R.string.setting_terminal_id), "");
        int shiftId = db.getOpenedShift(term);
        Printer printer = new Printer(this, db, settings);
        printer.printInformesDePago(shiftId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(LOG_TAG, "onActivityResult");
        // RESULT_OK (-1) and RESULT_CANCELED (0) are both ignored; only a positive code opens that
        // order, with no zone or table extras.
        if (requestCode == ACTIVITY_ORDERS && resultCode > 0) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("orderId", resultCode);
            startActivity(intent);
        }
    }

    /**
     * One layout serves both zone headers and table cells, and init switches visibility, height
     * and padding. Holders are recycled between types, so each branch resets every view it
     * touches.
     */
    private class MyViewHolder extends RecyclerView.ViewHolder {
        private static final String LOG_TAG = "dLog-MyVH";
        private Context mContext;
        private JSONObject mItem;
        private LinearLayout mView;
        private LinearLayout llText;
        private TextView tvNameZone;
        private LinearLayout tblNonFree;
        private LinearLayout tblFree;
        private TextView tvName;
        private TextView tvTotal;
        private RelativeLayout mTableButton;

        public MyViewHolder(LinearLayout itemView, Context context) {
            super(itemView);
            mContext = context;
            mView = itemView;
            tblNonFree = (LinearLayout) mView.findViewById(R.id.tblNonFree);
            tblFree = (LinearLayout) mView.findViewById(R.id.tblFree);
            llText = (LinearLayout) mView.findViewById(R.id.llText);
            tvName = (TextView) mView.findViewById(R.id.tvName);
            tvNameZone = (TextView) mView.findViewById(R.id.tvNameZone);
            tvTotal = (TextView) mView.findViewById(R.id.tvTotal);
            mTableButton = (RelativeLayout) mView.findViewById(R.id.tableButton);
            // Hidden until initTable finds an order on the table.
            tvTotal.setVisibility(View.GONE);

            // The click reaches MapActivity.onClick under the tableButton case.
            mTableButton.setOnClickListener(MapActivity.this);
        }

        protected void init(JSONObject item) {
            mItem = item;
            // onClick reads this tag to learn which table was tapped.
            mTableButton.setTag(mItem); // Set tag for TableButton
            int type = item == null ? -1 : item.optInt("type");
            // Shown again first, since a recycled holder may have been hidden for a null item.
            mView.setVisibility(View.VISIBLE);
            switch (type) {
                case 0: // Zone
                    initZone();
                    break;
                case 1: // Table
                    initTable();
                    break;
                default: // Void
                    // A null or unknown item collapses its view; the grid still gives it the full
                    // row.
                    hideView();
            }
        }

        private void initZone() {
            tblNonFree.setVisibility(View.GONE);
            tblFree.setVisibility(View.GONE);
            tvTotal.setVisibility(View.GONE);
            tvNameZone.setText(mItem.optString("name").toUpperCase());
            tvNameZone.setTextColor(Color.WHITE);
            if (mTableButton.getLayoutParams() != null) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)mTableButton.getLayoutParams();
                // Headers shrink to their text, while initTable sets the fixed cell height; the
                // cast needs the button's parent to be a LinearLayout.
                params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                mTableButton.setLayoutParams(params);
            }
            llText.setPadding(mDefPadding, 0, mDefPadding, 0);
            llText.setGravity(Gravity.LEFT);
            tvNameZone.setGravity(Gravity.LEFT);
            tvName.setVisibility(View.GONE);
            tvNameZone.setVisibility(View.VISIBLE);
        }

        private void initTable() {
            tvName.setText(mItem.optString("name").toUpperCase());
            tvName.setTextColor(Color.WHITE);
            // An orderId above 0 marks the table as occupied, showing its total and the occupied
            // marker; otherwise the free marker shows.
            if (mItem.optLong("orderId") > 0) {
                tvTotal.setVisibility(View.VISIBLE);
                tvTotal.setText(mItem.optString("total"));
                tblNonFree.setVisibility(View.VISIBLE);
                tblFree.setVisibility(View.GONE);
            } else {
                tvTotal.setVisibility(View.GONE);
                tblNonFree.setVisibility(View.GONE);
                tblFree.setVisibility(View.VISIBLE);
            }
            if (mTableButton.getLayoutParams() != null) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)mTableButton.getLayoutParams();
                params.height = mDefHeight;
                mTableButton.setLayoutParams(params);
            }
            llText.setPadding(mDefPadding, mDefPadding, mDefPadding, mDefPadding);
            llText.setGravity(Gravity.CENTER);
            tvName.setGravity(Gravity.CENTER);
            tvName.setVisibility(View.VISIBLE);
            tvNameZone.setVisibility(View.GONE);
        }

        private void hideView() {
            mView.setVisibility(View.GONE);
        }
    }

    /**
     * Holds no copy of the data: every count and bind reads mArray as it stands.
     */
    private class MyRecyclerViewAdapter extends RecyclerView.Adapter<MyViewHolder> {
        private Context mContext;

        public JSONObject getItem(int position) {
            // Returns null for a position outside the array, which getSpanSize and init both
            // handle.
            return mArray.optJSONObject(position);
        }

        public MyRecyclerViewAdapter(Context context) {
            mContext = context;
        }

        public void update() {
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            // Because mArray is replaced only on the UI thread, the count and the bound items
            // always come from the same list.
            return mArray.length();
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LinearLayout v = (LinearLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_zone_or_table, parent, false);
            // Every holder gets this activity as its context.
            return new MyViewHolder(v, mContext);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            JSONObject item = getItem(position);
            holder.init(item);
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }
    }
}
