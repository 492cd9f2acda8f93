/*
 * Runs the main ordering screen of a till: a category column pair and a product grid on one side,
 * and the current order's lines, total and header fields (zone, table, user, price list, seats,
 * payment method, client) on the other. Tapping a product starts a chain of dialogs (user,
 * zone/table, manual price, size, options) that ends in appendProductToOrder, which adds one unit
 * and refreshes the order list. The current order lives in orderInfo and the mCurrent* fields, and
 * reloadOrder is the single place that re-reads them and queues the matching refreshes through
 * refreshLoaderManager. onCreate wires the views, then onResume checks login, starts the clock
 * thread, loads the order if none is loaded and registers the cursor loaders. Closing, parking and
 * printing an order go through db.saveOrder and, for closing, db.makeNewTicketId callbacks that
 * finish with a fresh order or by finishing the activity.
 */
package ua.com.telvolio.steeltpv;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.util.StateSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every click, item selection, long click and popup-menu choice on this screen is routed to this
 * one object and then dispatched by view id or menu item id. Because of that, a new clickable view
 * only needs setOnClickListener(this) plus a case in the matching switch.
 */
@SuppressWarnings("ALL")
public class MainActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, PopupMenu.OnMenuItemClickListener {
    private static final String LOG_TAG = "dLog-GCMainActivity";

    /**
     * Only ids 6, 7 and 8 are real CursorLoaders built in onCreateLoader. LOADER_PRODUCTS and
     * LOADER_CATEGORIES are never registered; refreshLoaderManager turns them into direct calls to
     * refreshProducts and recreateCategories, so they can be queued next to real loader ids.
     */
    private static final int LOADER_PRODUCTS = 1;
    private static final int LOADER_CATEGORIES = 2;

    private static final int LOADER_SPINNER_PRICELIST = 6;
    private static final int LOADER_ORDER_PRODUCTS = 7;
    private static final int LOADER_SPINNER_PAYMENT_METHOD = 8;

    /**
     * Request codes passed to startActivityForResult. onActivityResult reacts only to
     * ACTIVITY_ORDERS and ACTIVITY_COBRO, and for ACTIVITY_ORDERS the chosen order id comes back
     * as the result code.
     */
    private static final int ACTIVITY_ORDERS = 2;
    private static final int ACTIVITY_MONEY_MOVE = 3;
    private static final int ACTIVITY_COBRO = 4;

    /**
     * Tags of the two order tabs. reloadOrder and appendProductToOrder switch between them with
     * setCurrentTabByTag, so these strings must match the tags given to newTabSpec in onCreate.
     */
    private static final String TAB_ORDER_INFO = "tab_order_info";
    private static final String TAB_ORDER_PRODUCTS = "tab_order_products";

    /**
     * Static, so the value outlives one activity instance. In the shown code it is only read in
     * onCreate to set the internet icon's first enabled state before the connection checker
     * reports.
     */
    private static boolean lastInternetStatus = true;

    /**
     * Menu-order id stored with each product added by appendProductToOrder. Values 0 to 3 belong
     * to the four fixed buttons; when db.getTramoList returns entries, it holds the "id" of the
     * selected generated button instead.
     */
    private int mCurrentMenuOrder = 0;

    /**
     * Category filter for the product grid: 0 shows every product through the category-less
     * db.getProducts overload, any other value filters by that category id. Saved and restored
     * with the instance state.
     */
    private int mCurrentCategory = 0;
    /**
     * Id of the order being edited; 0 means a new order that db has not saved yet. Only
     * reloadOrder, printOrder(int) and a few callbacks change it, and most db calls in this class
     * read it.
     */
    private int mCurrentOrderId = 0;

    /**
     * Zero-based position in the seats spinner, passed to orderInfo.updateSeat and db.saveOrder;
     * mCurrentSeat below holds the one-based text shown in the summary line.
     */
    private int mCurrentSeats = 0;
    /**
     * Negative values mean "not set yet": reloadOrder, for a new order, refills any field below
     * zero from the default settings even when the order already has products.
     */
    private long mCurrentZoneId    = -1;
    private long mCurrentPriceListId    = -1;    private long mCurrentTableId  = -1;
    private long mCurrentUserId    = 0;
    private long mCurrentPaymentMethod = -1;

    /**
     * Display names joined by setCurrentData into the one-line summary; an empty string leaves
     * that part out.
     */
    private String mCurrentZone  = "";
    private String mCurrentTable  = "";
    private String mCurrentPM  = "";
    /**
     * One-based seat count as text, for example spinner position 2 gives "3". It is appended to
     * the summary only when a zone name is present.
     */
    private String mCurrentSeat  = "1";
    /**
     * Read in a loop by the timer thread and written on the UI thread in onResume and onStop;
     * volatile makes the write visible to that thread so the loop ends within about one second of
     * onStop.
     */
    private volatile Boolean shouldContinue = true;
    /**
     * Copied from settings in onResume. Besides hiding the menu-order button row,
     * MyOrderProductAdapter.bindView reads it to hide each line's menu-order label.
     */
    private boolean hideMenuOrder = false;
    /**
     * Replaced on every reloadOrder with the result of db.getOrder. Click, selection and loader
     * handlers call methods on it without a null check, so they rely on reloadOrder having run
     * first, which onCreate or onResume does.
     */
    private DB.OrderInfo orderInfo = null;

    /**
     * Set by checkLogged: true only when the stored user id is -1. While true, most order-editing
     * actions in onClick, onItemClick and onMenuItemClick return early.
     */
    private boolean isAdmin = false;

    /**
     * Feeds rvProducts. It receives this activity as its click listener, so a product tap arrives
     * in onClick as a click on R.id.llButtonProduct.
     */
    private MyProductAdapter mMyProductAdapter = null;
    private LayoutInflater ltInflater;
    private SimpleCursorAdapter scAdapterProductList;
    private SimpleCursorAdapter scAdapterPaymentMethod;
    /**
     * Set by registerLoaders. reloadOrder checks it because refreshLoaderManager calls
     * getLoader(id).forceLoad(), and getLoader returns null for a loader id that initLoader has
     * not created yet.
     */
    private boolean loadersInited = false;
    private Button btnCloseCheck;
    private Button btnCloseAndPrint;
    private Button btnCloseNotPrint;
    private Button btnPrintNotClose;
    private Button btnCalculator;
    private Button btnLeftOpened;
    private Button btnGetOpened;
    private Button btnViewMap;
    private Button btnMultiple;
    private Button btnEntrada;
    private EditText etClient;
    private Button btnPlatoPpal;
    private Button btnHelado;
    private Button btnPostres;
    private ImageButton ibtnGetOpened;

    /**
     * Captured when a line's action popup opens in onClick, then read later by the menuAppend,
     * menuRemove and menuComment handlers, which run after the cursor may have moved.
     */
    private int mOrderProductId = 0;
    private String mOrderProductComment = "";

    private ImageButton ibtnLeftOpen;
    private ImageButton ibtnPrint;
    private ImageButton ibtnCashCalc;
    private ImageButton actionMenu;
    private Button btnPrintKitchen;
    private ImageView imgBgMain;

    private RecyclerView rvProducts;
    private LinearLayout gridCategories;

    private Spinner srPriceList;
    private ArrayAdapter<CharSequence> srAdapterSeats;
    private SimpleCursorAdapter srAdapterPriceList;
    private Spinner srSeats;
    private Spinner srPaymentMethod;
    private TextView tvZone;
    private TextView tvTable;
    private TextView tvUser;
    private TextView tvCurrentTime;
    private TextView tvCurrentData;
    private TextView tvSellerName;
    private TextView tvTerminalId;
    private TextView tvOrderTotal;

    private ListView lvOrder;

    /**
     * Product and unit price carried through the add-product dialog chain; each step can change
     * mPrice (manual price, size modifier) before appendProductToOrder stores both.
     */
    private Integer mProductId;
    private Double mPrice;
    /**
     * Holds the delete icon that was tapped so the confirmation callback can read the order-line
     * id from its tag after onClick has returned.
     */
    private ImageView imgViewTmp;

    private DB db;
    private Image image;
    private Setting settings;
    private Thread timerThread;
    private TabHost tabsOrder;
    private ImageButton ibtnSetting;
    private ImageButton ibtnResend;
    private ImageView ivInternet;
    private Sync sync;
    ConnectionChecker connectionChecker = null;

    
    /**
     * Open "multiple" line: 0 means none, -1 is set after db.addOrderProduct returns true or when
     * reloadOrder finds one open, and a positive value is an order-line id chosen through
     * menuAppend. Any non-zero value changes the product query and price lookup and skips the
     * manual-price dialog.
     */
    private long mMultipleId = 0;
    /**
     * Step count recorded together with mMultipleId by setMultipleId.
     */
    private int mMultipleStepCount = 0;

    /**
     * The only progress dialog; showLoading replaces it and hideLoading dismisses it and sets it
     * back to null.
     */
    private ProgressDialog mProgressDialog = null;
    
    /**
     * Builds the screen once: finds views, sets up the two order tabs, attaches adapters with
     * empty cursors and registers this activity as listener everywhere. Data only arrives later,
     * through reloadOrder, the loaders and the direct product and category queries.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ivInternet = (ImageView) findViewById(R.id.ivInternet);
        // The icon's enabled state doubles as the last known connection status: the connection
        // checker callback in onResume compares against it to decide whether to show or hide the
        // no-internet dialog.
        ivInternet.setEnabled(lastInternetStatus);
        ((AnimationDrawable)ivInternet.getDrawable()).start();

        // The ticket-info layout is inflated into rlTab1 before the TabHost is set up, because the
        // first tab uses R.id.rlTab1 as its content view.
        RelativeLayout rlTab1 = (RelativeLayout) findViewById(R.id.rlTab1);
        View vTab1 = LayoutInflater.from(this).inflate(R.layout.tab_ticket_info, rlTab1, false);
        rlTab1.addView(vTab1);

        sync = new Sync(this);
        db = DB.getInstance(getApplicationContext());
        image = new Image(getApplicationContext());
        settings = new Setting(getApplicationContext());

        ibtnSetting = (ImageButton) findViewById(R.id.ibtnSetting);
        ibtnResend = (ImageButton) findViewById(R.id.ibtnResend);

        rvProducts = (RecyclerView) findViewById(R.id.rvProducts);
        gridCategories = (LinearLayout) findViewById(R.id.gridCategories);
        llTramoList = (LinearLayout) findViewById(R.id.llTramoList);
        tvTerminalId = (TextView) findViewById(R.id.tvTerminalId);
        tvSellerName = (TextView) findViewById(R.id.tvSellerName);
        tvCurrentTime = (TextView) findViewById(R.id.tvCurrentTime);
        tvOrderTotal = (TextView) findViewById(R.id.tvOrderTotal);
        tvCurrentData = (TextView) findViewById(R.id.tvCurrentData);
        lvOrder = (ListView) findViewById(R.id.lvOrder);
        // Has to run after rvProducts is found, because it attaches the layout manager and adapter
        // to that view.
        initProductAdapter();

        tvZone = (TextView) findViewById(R.id.tvZone);
        tvTable = (TextView) findViewById(R.id.tvTable);
        tvUser = (TextView) findViewById(R.id.tvUser);
        tvZone.setOnClickListener(this);
        tvTable.setOnClickListener(this);
        tvUser.setOnClickListener(this);

        srPriceList = (Spinner) findViewById(R.id.srPriceList);
        srSeats = (Spinner) findViewById(R.id.srSeats);
        srPaymentMethod = (Spinner) findViewById(R.id.srPaymentMethod);

        etClient = (EditText) findViewById(R.id.etClient);
        ibtnLeftOpen = (ImageButton) findViewById(R.id.ibtnLeftOpen);
        ibtnPrint = (ImageButton) findViewById(R.id.ibtnPrint);
        ibtnCashCalc = (ImageButton) findViewById(R.id.ibtnCashCalc);
        ibtnGetOpened = (ImageButton) findViewById(R.id.ibtnGetOpened);
        actionMenu = (ImageButton) findViewById(R.id.actionMenu);
        btnCloseCheck = (Button) findViewById(R.id.btnCloseCheck);
        btnPrintKitchen = (Button) findViewById(R.id.btnPrintKitchen);

        // setup() is required before addTab when a TabHost is found by id instead of being hosted
        // by a TabActivity; without it addTab throws.
        tabsOrder = (TabHost)findViewById(R.id.tabsOrder);
        tabsOrder.setup();
        TabHost.TabSpec tab1_spec = tabsOrder.newTabSpec(TAB_ORDER_INFO);
        View tab1_view = LayoutInflater.from(this).inflate(R.layout.tab_layout, null);
        ((TextView)tab1_view.findViewById(R.id.textView)).setText(R.string.tab_order_info);
        tab1_spec.setIndicator(tab1_view);
        tab1_spec.setContent(R.id.rlTab1);
        tabsOrder.addTab(tab1_spec);
        
        TabHost.TabSpec tab2_spec = tabsOrder.newTabSpec(TAB_ORDER_PRODUCTS);
        View tab2_view = LayoutInflater.from(this).inflate(R.layout.tab_layout, null);
        ((TextView)tab2_view.findViewById(R.id.textView)).setText(R.string.tab_products);
        tab2_spec.setIndicator(tab2_view);
        tab2_spec.setContent(R.id.rlTab2);
        tabsOrder.addTab(tab2_spec);

        btnCloseAndPrint = (Button) findViewById(R.id.btnCloseAndPrint);
        btnCloseNotPrint = (Button) findViewById(R.id.btnCloseNotPrint);
        btnPrintNotClose = (Button) findViewById(R.id.btnPrintNotClose);
        btnCalculator = (Button) findViewById(R.id.btnCalculator);
        btnLeftOpened = (Button) findViewById(R.id.btnLeftOpened);
        btnGetOpened = (Button) findViewById(R.id.btnGetOpened);
        btnViewMap = (Button) findViewById(R.id.btnViewMap);
        btnMultiple = (Button) findViewById(R.id.btnMultiple);
        
        btnCloseAndPrint.setOnClickListener(this);
        btnCloseNotPrint.setOnClickListener(this);
        btnPrintNotClose.setOnClickListener(this);
        btnCalculator.setOnClickListener(this);
        btnLeftOpened.setOnClickListener(this);
        btnGetOpened.setOnClickListener(this);
        btnViewMap.setOnClickListener(this);
        btnMultiple.setOnClickListener(this);

        ibtnSetting.setOnClickListener(this);
        ibtnResend.setOnClickListener(this);

        // Assumes btnMultiple's background is an AnimationDrawable. The animation is started in
        // onResume and stopped in onPause, so it only runs while the screen is in front.
        mBtnMultipleAnimationDrawable = (AnimationDrawable) btnMultiple.getBackground();        

        etClient.setOnClickListener(this);

        btnEntrada = (Button) findViewById(R.id.btnEntrada);
        btnPlatoPpal = (Button) findViewById(R.id.btnPlatoPpal);
        btnHelado = (Button) findViewById(R.id.btnHelado);
        btnPostres = (Button) findViewById(R.id.btnPostres);
        btnEntrada.setOnClickListener(this);
        btnPlatoPpal.setOnClickListener(this);
        btnHelado.setOnClickListener(this);
        btnPostres.setOnClickListener(this);
        // Matches the starting mCurrentMenuOrder of 0: the selected menu-order button is shown
        // disabled, and refreshTramos and onClick keep this rule.
        btnEntrada.setEnabled(false);

        ltInflater = getLayoutInflater();

        ibtnLeftOpen.setOnClickListener(this);
        ibtnPrint.setOnClickListener(this);
        ibtnCashCalc.setOnClickListener(this);
        ibtnGetOpened.setOnClickListener(this);
        btnCloseCheck.setOnClickListener(this);


        actionMenu.setOnClickListener(this);


        String[] from;
        int[] to;

        // Created with a null cursor; onLoadFinished for LOADER_SPINNER_PRICELIST swaps in the
        // loader's cursor and picks the row whose _id equals mCurrentPriceListId.
        srAdapterPriceList = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, null, new String[] {"pricelist_name"}, new int[] {android.R.id.text1}, 0);
        srAdapterPriceList.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
        srPriceList.setAdapter(srAdapterPriceList);
        srPriceList.setOnItemSelectedListener(this);

        // Same pattern for payment methods: the loader's cursor is swapped in later, and the
        // selected row's "account_name" becomes mCurrentPM in the summary.
        scAdapterPaymentMethod = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, null, new String[] {"account_name"}, new int[] {android.R.id.text1}, 0);
        scAdapterPaymentMethod.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
        srPaymentMethod.setAdapter(scAdapterPaymentMethod);
        srPaymentMethod.setOnItemSelectedListener(this);

        // Built from a string-array resource, so the seat value used elsewhere is the spinner
        // position, not the text of the item.
        srAdapterSeats = ArrayAdapter.createFromResource(this, R.array.seats_array, android.R.layout.simple_spinner_item);
        srAdapterSeats.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        srSeats.setAdapter(srAdapterSeats);
        srSeats.setOnItemSelectedListener(this);

        // Only quantity and total are bound by column name; MyOrderProductAdapter.bindView fills
        // the name, size, options and menu-order label itself before calling the superclass.
        from = new String[] {"orders_products_quantity", "orders_products_total"};
        to = new int[] {R.id.tvOrderProductQuantity, R.id.tvOrderProductTotal};
        // Starts with no cursor; onLoadFinished for LOADER_ORDER_PRODUCTS later passes it a cursor
        // from db.getOrderProductsWithQuantity.
        scAdapterProductList = new MyOrderProductAdapter(this, R.layout.item_order_product, null, from, to, 0);
        lvOrder.setAdapter(scAdapterProductList);
        lvOrder.setOnItemClickListener(this);
        lvOrder.setOnItemLongClickListener(this);

        imgBgMain = (ImageView) findViewById(R.id.imgBgMain);
        
        // Extras from the caller choose the starting order: orderId above 0 opens that order;
        // otherwise zoneId above 0 starts a new order already assigned to that zone and table.
        // With neither, orderInfo stays null here and onResume's reloadOrder(mCurrentOrderId)
        // loads the order.
        Intent intent = getIntent();
        if (intent != null) {
            int orderId = intent.getIntExtra("orderId", 0);
            int zoneId = intent.getIntExtra("zoneId", 0);
            int tableId = intent.getIntExtra("tableId", 0);
            // reloadOrder here runs before registerLoaders, so loadersInited is still false and no
            // loader is refreshed; onResume then skips its own reload because orderInfo is set,
            // and initLoader creates the loaders for this order.
            if (orderId > 0) {
                reloadOrder(orderId);
            } else if (zoneId > 0) {
                reloadOrder(0);
                setOrderZoneTable(zoneId, tableId);
            }
        }
    }

    /**
     * Opens or closes the multiple-line mode. A multipleId of 0 hides the button and resets the
     * id; any other id shows it. Products are refreshed in both cases because the product query
     * and prices depend on whether mMultipleId is non-zero.
     */
    private void setMultipleId(long multipleId, int multipleStepCount) {
        if (multipleId == 0) {
            btnMultiple.setVisibility(View.GONE);
            this.mMultipleId = 0;
            this.mMultipleStepCount = multipleStepCount;
        } else {
            this.mMultipleId = multipleId;
            this.mMultipleStepCount = multipleStepCount;
            btnMultiple.setVisibility(View.VISIBLE);
        }
        refreshProducts();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        db.close();
    }
    
    /**
     * Runs after onCreate and before onResume. The key "mCurrenctOrderId" has to stay spelled the
     * same as in onSaveInstanceState. onResume reloads the restored id only if orderInfo is still
     * null at that point.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.d(LOG_TAG, "onRestoreInstanceState");
        mCurrentCategory = savedInstanceState.getInt("mCurrentCategory", 0);
        mCurrentOrderId = savedInstanceState.getInt("mCurrenctOrderId", 0);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("mCurrentCategory", mCurrentCategory);
        outState.putInt("mCurrenctOrderId", mCurrentOrderId);
        Log.d(LOG_TAG, "onSaveInstanceState");
    }

    /**
     * Labels beside the optional fields, found once on the first checkVisibility call and kept for
     * later calls.
     */
    private TextView textView4_3 = null;
    private TextView textView4_1 = null;
    private TextView textView4 = null;
    private TextView textView4_2 = null;
    /**
     * Hides or shows each optional header field together with its label from a boolean setting; a
     * setting that is true hides the pair, and a missing setting defaults to false so the field is
     * shown.
     */
    private void checkVisibility() {
        if (settings.getValue(getString(R.string.setting_desactivar_imprimir_proforma_del_pedido), false)) {
            btnPrintNotClose.setVisibility(View.GONE);
        } else {
            btnPrintNotClose.setVisibility(View.VISIBLE);
        }
        if (textView4_3 == null) {
            textView4_3 = (TextView) findViewById(R.id.textView4_3);
        }
        if (settings.getValue(getString(R.string.setting_desactivar_cliente_en_info_pedido), false)) {
            etClient.setVisibility(View.GONE);
            textView4_3.setVisibility(View.GONE);
        } else {
            etClient.setVisibility(View.VISIBLE);
            textView4_3.setVisibility(View.VISIBLE);
        }
        if (textView4_1 == null) {
            textView4_1 = (TextView) findViewById(R.id.textView4_1);
        }
        if (settings.getValue(getString(R.string.setting_desactivar_comensales_en_info_pedido), false)) {
            srSeats.setVisibility(View.GONE);
            textView4_1.setVisibility(View.GONE);
        } else {
            srSeats.setVisibility(View.VISIBLE);
            textView4_1.setVisibility(View.VISIBLE);
        }
        if (textView4 == null) {
            textView4 = (TextView) findViewById(R.id.textView4);
        }
        if (settings.getValue(getString(R.string.setting_desactivar_precio_de_info_pedido), false)) {
            srPriceList.setVisibility(View.GONE);
            textView4.setVisibility(View.GONE);
        } else {
            srPriceList.setVisibility(View.VISIBLE);
            textView4.setVisibility(View.VISIBLE);
        }
        if (textView4_2 == null) {
            textView4_2 = (TextView) findViewById(R.id.textView4_2);
        }
        if (settings.getValue(getString(R.string.setting_desactivar_forma_de_pago_en_info_pedido), false)) {
            srPaymentMethod.setVisibility(View.GONE);
            textView4_2.setVisibility(View.GONE);
        } else {
            srPaymentMethod.setVisibility(View.VISIBLE);
            textView4_2.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Background animation of btnMultiple, taken in onCreate; onResume starts it and onPause stops
     * it.
     */
    private AnimationDrawable mBtnMultipleAnimationDrawable;
    
    @Override
    protected void onPause() {
        super.onPause();
        mBtnMultipleAnimationDrawable.stop();
    }
    
    /**
     * Re-applies settings that may have changed in SettingsActivity, checks that a user is logged
     * in, and (re)starts the clock thread, loaders and connection checker. It runs on every return
     * to the screen, so each step here has to be repeatable.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d(LOG_TAG, "onResume");
        
        mBtnMultipleAnimationDrawable.start();
        // When this setting is true the background image is hidden; when it is false or missing
        // the image is shown.
        if (settings.getValue(getString(R.string.setting_view_background), false)) {
            imgBgMain.setVisibility(View.GONE);
        } else {
            imgBgMain.setVisibility(View.VISIBLE);
        }

        // With "only default payment method" on, the spinner stays visible but disabled, so the
        // order keeps the payment method chosen by reloadOrder from the default setting.
        if (settings.getValue(getString(R.string.setting_use_only_default_payment_method), false)) {
            srPaymentMethod.setEnabled(false);
        } else {
            srPaymentMethod.setEnabled(true);
        }

        // Stored in the field so MyOrderProductAdapter can hide each line's menu-order label as
        // well as this button row.
        hideMenuOrder = settings.getValue(getString(R.string.setting_hide_menu_order), false);
        if (hideMenuOrder) {
            llTramoList.setVisibility(View.GONE);
        } else {
            llTramoList.setVisibility(View.VISIBLE);
        }

        // Any exception while reading the user id leaves mCurrentUserId at 0, which reloadOrder
        // then treats as "no user".
        try {
            mCurrentUserId = settings.getValue(getString(R.string.setting_user_id), 0);
        } catch (Exception e) {
            mCurrentUserId = 0;
            e.printStackTrace();
        }
        checkVisibility();
        shouldContinue = true;
        // A user that is not logged in, or has no open shift, closes the screen; none of the setup
        // below runs in that case.
        if (!checkLogged()) {
            finish();
        } else {
            // The menu-order buttons are rebuilt first because the setting above may have hidden
            // the row and the list from db may have changed.
            refreshTramos();
            // Created on the UI thread, so handleMessage runs there and may touch tvCurrentTime
            // even though the messages come from the timer thread.
            Handler timerHandler = new Handler() {
                public void handleMessage(Message msg) {
                    try {
                        // Message 1 is the only one MyTimer sends; it writes the device's locale
                        // date format followed by a 24-hour "HH:mm" time, for example "09:05".
                        if(msg.what == 1) {
                            Date now = new Date();
                            java.text.DateFormat df = DateFormat.getDateFormat(getApplicationContext());
                            String date =  df.format(now);

                            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                            String time = sdf.format(now);

                            tvCurrentTime.setText(date + " " + time);
                        }
                    } catch (Exception e) {
                        Log.d(LOG_TAG, e.getMessage());
                    }
                }
            };

            // A new timer thread starts on every resume, in place of the last one, which a resume
            // without a stop leaves running. It stops once onStop sets shouldContinue to false.
            if (timerThread != null) timerThread.interrupt();
            // MyTimer sends message 1 to timerHandler once a second until shouldContinue turns
            // false or the thread is interrupted.
            timerThread = new Thread(new MyTimer(timerHandler)) {
                public Boolean shouldContinue = true;
            };
            timerThread.start();

            // Read before the order is reloaded; it is only used for the version and terminal
            // label written below.
            String terminal_id = settings.getValue(getString(R.string.setting_terminal_id), "");

            // Only an empty screen reloads here. Coming back from another activity keeps the order
            // already in orderInfo; ACTIVITY_ORDERS and ACTIVITY_COBRO reload it themselves in
            // onActivityResult.
            if (orderInfo == null) {
                reloadOrder(mCurrentOrderId);
            }
            // initLoader creates each loader on the first resume and reuses it on later ones, so
            // this call can repeat on every resume.
            registerLoaders();
            // Categories are rebuilt on every resume, after a possible sync from the menu, by a
            // direct query rather than a loader.
            refreshLoaderManager(LOADER_CATEGORIES);

            // Looks up this package's own versionCode; the label reads "V: " plus that code, then
            // the title_t string and the terminal id.
            PackageManager pm = getPackageManager();
            PackageInfo pi = null;
            try {
                pi = pm.getPackageInfo(getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            tvTerminalId.setText("V: "  + pi.versionCode + " " + getString(R.string.title_t) + terminal_id);
        }
        
        // Any earlier checker is stopped before a new one is built, so only one is running per
        // resume; onStop stops it as well.
        if (connectionChecker != null) {
            connectionChecker.stop();
        }
        // The callback reports each check result. It acts only when the result differs from the
        // icon's enabled state, and moves the change onto the UI thread by posting to ivInternet.
        connectionChecker = new ConnectionChecker(this, settings, new ConnectionChecker.OnCheckInternetConnectionListener() {
            @Override
            public void onCheckInternetConnection(final boolean success) {
                Log.d(LOG_TAG, "success = " + success);
                Log.d(LOG_TAG, "isEnabled = " + ivInternet.isEnabled());
                if (ivInternet.isEnabled() != success) {
                    // Enabled to failure shows the no-internet dialog, disabled to success hides
                    // it, and the icon then takes the new state so the next identical result is
                    // ignored.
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
        // Refreshes the grid for the current category, zone, price list and multiple state.
        refreshProducts();
    }

    /**
     * Does nothing if the dialog was never created or is not visible.
     */
    private void hideNoInternetDialog() {
        if (mAlertNoInternet == null) return;
        if (!mAlertNoInternet.isVisible()) return;
        mAlertNoInternet.hideDialog();
    }

    /**
     * A new dialog object is built on every loss of connection, and the field keeps the latest one
     * so hideNoInternetDialog can close it.
     */
    private void showNoInternetDialog() {
        mAlertNoInternet = new AlertNoInternet(this);
        mAlertNoInternet.setOnOkClickListener(new MainActivityOnClickListener(this));
        mAlertNoInternet.showDialog();
    }

    /**
     * Holds the four fixed menu-order buttons plus any buttons generated by refreshTramos.
     */
    private LinearLayout llTramoList;

    /**
     * Rebuilds the menu-order row from db.getTramoList and keeps exactly one button shown as
     * selected (disabled). With an empty list the four fixed buttons are shown and the one
     * matching mCurrentMenuOrder 0 to 3 is disabled; otherwise the fixed buttons are hidden and
     * one button per list entry is added. Example: entries with ids 5 and 7 and mCurrentMenuOrder
     * 0 give no match, so the id 5 button is disabled and mCurrentMenuOrder becomes 5.
     */
    private void refreshTramos() {
        JSONArray aTramoList = db.getTramoList();

        int cCount = llTramoList.getChildCount();
        boolean currentExists = false;
        Button btnTmp;
        // Walks backwards so removeViewAt does not shift the children not yet visited; every child
        // is cast to Button, so this row may only contain buttons.
        for (int i = cCount - 1; i >=0; i--) {
            btnTmp = (Button) llTramoList.getChildAt(i);
            // Generated buttons all share the id R.id.btnTramo, so old ones are recognised and
            // removed before the new list is added.
            if (btnTmp.getId() == R.id.btnTramo) {
                llTramoList.removeViewAt(i);
            } else {
                // The fixed buttons are only used when db returns no list; for those, the disabled
                // one is the one whose index equals mCurrentMenuOrder.
                if (aTramoList.length() == 0) {
                    btnTmp.setVisibility(View.VISIBLE);
                    if (mCurrentMenuOrder == 0 && btnTmp.getId() == R.id.btnEntrada) {
                        btnTmp.setEnabled(false);
                        currentExists = true;
                    } else if (mCurrentMenuOrder == 1 && btnTmp.getId() == R.id.btnPlatoPpal) {
                        btnTmp.setEnabled(false);
                        currentExists = true;
                    } else if (mCurrentMenuOrder == 2 && btnTmp.getId() == R.id.btnHelado) {
                        btnTmp.setEnabled(false);
                        currentExists = true;
                    } else if (mCurrentMenuOrder == 3 && btnTmp.getId() == R.id.btnPostres) {
                        btnTmp.setEnabled(false);
                        currentExists = true;
                    } else {
                        btnTmp.setEnabled(true);
                    }
                } else {
                    // A non-empty list hides the fixed buttons, which also leaves their enabled
                    // state as it was.
                    btnTmp.setVisibility(View.GONE);
                }
            }
        }
        // Shared by all generated buttons: weight 1 splits the row evenly, for example three
        // entries each take a third.
        LinearLayout.LayoutParams lpMenuOrderButton = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        lpMenuOrderButton.weight = 1;

        Button btnFirstTramo = null;
        JSONObject aProductTramo;

        // Entries that are not JSON objects are skipped. Each button gets the entry's "name" as
        // text and its "id" as an Integer tag, read back in onClick.
        for (int j = 0; j < aTramoList.length(); j++) {
            aProductTramo = aTramoList.optJSONObject(j);
            if (aProductTramo != null) {
                btnTmp = (Button) View.inflate(this, R.layout.btn_menu_order, null);
                if (btnFirstTramo == null) {
                    btnFirstTramo = btnTmp;
                }
                btnTmp.setOnClickListener(this);
                btnTmp.setText(aProductTramo.optString("name"));
                btnTmp.setTag(aProductTramo.optInt("id"));

                // Keeps an earlier selection across rebuilds when its id is still in the list.
                if (aProductTramo.optInt("id") == mCurrentMenuOrder) {
                    btnTmp.setEnabled(false);
                    currentExists = true;
                }
                llTramoList.addView(btnTmp, lpMenuOrderButton);
            }
        }
        // If the selected id no longer exists, the first generated button becomes the selection;
        // with no generated buttons it falls back to 0 and btnEntrada.
        if (!currentExists) {
            if (btnFirstTramo != null) {
                btnFirstTramo.setEnabled(false);
                mCurrentMenuOrder = (int)btnFirstTramo.getTag();
            } else {
                mCurrentMenuOrder = 0;
                btnEntrada.setEnabled(false);
            }
        }
    }

    /**
     * Registers the three real loaders with this activity as callbacks, creating them through
     * onCreateLoader on the first call; the flag lets reloadOrder force-load them from then on.
     */
    private void registerLoaders() {
        getSupportLoaderManager().initLoader(LOADER_ORDER_PRODUCTS, null, this);
        getSupportLoaderManager().initLoader(LOADER_SPINNER_PAYMENT_METHOD, null, this);
        getSupportLoaderManager().initLoader(LOADER_SPINNER_PRICELIST, null, this);
        loadersInited = true;
    }

    /**
     * Uses the request code to decide which order to reload. For ACTIVITY_ORDERS the result code
     * is the chosen order id; RESULT_CANCELED (0) and RESULT_OK (-1) both fail the
     * greater-than-zero test and change nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(LOG_TAG, "onActivityResult");
        switch (requestCode) {
            case ACTIVITY_ORDERS:
                if (resultCode > 0) {
                    mCurrentOrderId = resultCode;
                    reloadOrder(resultCode);
                }
                break;

            // After the payment screen, the same order is reloaded whatever the result, so its
            // closed state and lines show what that screen did.
            case ACTIVITY_COBRO:
                reloadOrder(mCurrentOrderId);
                break;
        }
    }

    /**
     * Ends the clock loop and the connection checker while the screen is not visible; onResume
     * starts both again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        shouldContinue = false;
        if (connectionChecker != null) {
            connectionChecker.stop();
        }
    }

    /**
     * Decides whether the screen may stay open: true for the admin id -1, or for a positive user
     * id when db reports an opened shift above 0 for this terminal id. Example: user 3 with shift
     * 0 returns false and onResume finishes the activity. It also sets isAdmin and the settings
     * button visibility as a side effect.
     */
    private boolean checkLogged() {
        Integer userId = settings.getValue(getString(R.string.setting_user_id), 0);
        int shiftId = db.getOpenedShift(settings.getValue(getString(R.string.setting_terminal_id), ""));
        if (userId == 0) {
            db.getShift(shiftId);
        }

        // The settings button is visible only to the admin id; the resend button is hidden in both
        // branches.
        isAdmin = userId == -1;
        if (isAdmin) {
            ibtnSetting.setVisibility(View.VISIBLE);
            ibtnResend.setVisibility(View.GONE);
        } else {
            ibtnSetting.setVisibility(View.GONE);
            ibtnResend.setVisibility(View.GONE);
        }
        Log.d(LOG_TAG, "shiftId = " + shiftId);
        Log.d(LOG_TAG, "userId = " + userId);

        return (shiftId > 0 && userId > 0) || userId == -1;
    }

    /**
     * Takes a mix of real loader ids and the two pseudo ids. Categories and products are rebuilt
     * every time they appear, while each real loader is force-loaded at most once per call.
     * Example: 7, 6, 1, 1, 8 refreshes products twice and force-loads 7, 6 and 8 once each.
     */
    private void refreshLoaderManager(Integer... loaders) {
        List<Integer> aLoaders = new ArrayList<>();
        Log.d(LOG_TAG, loaders.toString());
        for (Integer loaderId: loaders) {
            if (loaderId == LOADER_CATEGORIES) {
                recreateCategories();
            } else if (loaderId == LOADER_PRODUCTS) {
                refreshProducts();
            } else {
                if (loaderId == null || aLoaders.contains(loaderId)) continue;
                // Requires that registerLoaders has run, since getLoader returns null for an id
                // never passed to initLoader.
                getSupportLoaderManager().getLoader(loaderId).forceLoad();
                aLoaders.add(loaderId);
            }
        }
    }

    /**
     * Builds the loader for one of the three registered ids; any other id gets null.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader cl = null;
        switch (id) {
            case LOADER_ORDER_PRODUCTS:
                Log.d(LOG_TAG, "onCreateLoader = " + "LOADER_ORDER_PRODUCTS");
                // The order id is handed to the loader once, when it is created, and later changes
                // of mCurrentOrderId do not reach it; onLoadFinished therefore queries the list by
                // the current id itself.
                cl = new OrderProductsCursorLoader(this, db, mCurrentOrderId);
                break;
            case LOADER_SPINNER_PRICELIST:
                cl = new PriceListCursorLoader(this, db);
                break;
            case LOADER_SPINNER_PAYMENT_METHOD:
                cl = new PaymentMethodCursorLoader(this, db);
                break;
        }
        return cl;
    }

    /**
     * Sets a 5-column grid in which a divider, or a position with no item, spans the whole row so
     * each parent group starts on a new row, while a product takes one cell.
     */
    private void initProductAdapter() {
        mMyProductAdapter = new MyProductAdapter(MainActivity.this, image);
        GridLayoutManager layoutManager = new GridLayoutManager(this, 5);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                MyProductAdapter.MyProductInfo pi = mMyProductAdapter.getItem(position);
                if (pi == null || pi.isDivider()) {
                    return 5;
                }
                return 1;
            }
        });
        rvProducts.setLayoutManager(layoutManager);
        rvProducts.setAdapter(mMyProductAdapter);
    }
    /**
     * Re-queries products for the current category, zone and price list; the last argument asks db
     * for the multiple variant whenever a multiple line is open. The adapter's swap reads and
     * closes the cursor.
     */
    private void refreshProducts() {
        Cursor c;
        if (mCurrentCategory == 0) {
            c = db.getProducts(mCurrentZoneId, mCurrentPriceListId, mMultipleId != 0);
        } else {
            c = db.getProducts(mCurrentCategory, mCurrentZoneId, mCurrentPriceListId, mMultipleId != 0);
        }
        mMyProductAdapter.swap(c, mCurrentCategory);
    }

    /**
     * Splits the categories into two columns by position: even rows go left and odd rows right,
     * and a "show all" button with id 0 is appended to the left column. Example: five categories
     * give left 0, 2, 4 plus "show all", and right 1, 3. Nothing is built if db returns a null
     * cursor.
     */
    private void recreateCategories() {
        Log.d(LOG_TAG, "onLoadFinished = " + "LOADER_CATEGORIES");
        gridCategories.removeAllViews();

        Cursor c = db.getCategories();
        if (c != null) {
            // Both columns share the same match-parent params; the orientation and column spacing
            // come from gridCategories in the layout.
            LinearLayout.LayoutParams lpLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            LinearLayout llLeftColumn = new LinearLayout(getApplicationContext());
            LinearLayout llRightColumn = new LinearLayout(getApplicationContext());
            llLeftColumn.setLayoutParams(lpLayout);
            llRightColumn.setLayoutParams(lpLayout);
            gridCategories.addView(llLeftColumn);
            gridCategories.addView(llRightColumn);

            View categoryItem;
            LinearLayout llButton;
            TextView tv;
            ImageView iv;
            Integer currentColor;

            // Parsing a fixed colour cannot fail, so every category button gets the same light
            // grey background, shaded by setLinearLayoutDrawable.
            try {
                currentColor = Color.parseColor("#cccccc");
            } catch (Exception e) {
                Log.d(LOG_TAG, e.getMessage());
                currentColor = null;
            }

            c.moveToFirst();
            // Each button keeps its category _id under R.id.attr_int; onClick reads that tag to
            // set mCurrentCategory.
            for (int i = 0; i < c.getCount(); i+=2) {
                c.moveToPosition(i);
                categoryItem = ltInflater.inflate( R.layout.item_grid_categories, null, false);
                llButton = (LinearLayout) categoryItem.findViewById(R.id.llButtonCategory);
                tv = (TextView) categoryItem.findViewById(R.id.tvGridCategoryItem);
                tv.setText(c.getString(c.getColumnIndex("category_name")));
                llButton.setTag(R.id.attr_int, c.getInt(c.getColumnIndex("_id")));
                llButton.setOnClickListener(this);
                iv = (ImageView) categoryItem.findViewById(R.id.imageView);
                // A blank image name hides the image view and gives the button a minimum height of
                // 70 pixels so text-only buttons do not collapse.
                String sImage = c.getString(c.getColumnIndex("category_image")).trim();
                if (sImage.length() > 0) {
                    image.getImage(iv, sImage);
                    iv.setVisibility(View.VISIBLE);
                } else {
                    iv.setVisibility(View.GONE);
                    llButton.setMinimumHeight(70);
                }

                try {
                    // The "category_background" column is used as the text colour; a value
                    // Color.parseColor cannot read only logs and leaves the default colour.
                    tv.setTextColor(Color.parseColor(c.getString(c.getColumnIndex("category_background"))));
                } catch (Exception e) {
                    Log.d(LOG_TAG, e.getMessage());
                }
                try {
                    setLinearLayoutDrawable(llButton, currentColor);
                } catch (Exception e) {
                    Log.d(LOG_TAG, e.getMessage());
                }
                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                categoryItem.setLayoutParams(llp);
                llLeftColumn.addView(categoryItem);
            }
            c.moveToFirst();
            // Same steps as the loop above for the odd positions; changes made to one loop usually
            // need the same change in the other.
            for (int i = 1; i < c.getCount(); i+=2) {
                c.moveToPosition(i);
                categoryItem = ltInflater.inflate( R.layout.item_grid_categories, null, false);
                llButton = (LinearLayout) categoryItem.findViewById(R.id.llButtonCategory);
                tv = (TextView) categoryItem.findViewById(R.id.tvGridCategoryItem);
                tv.setText(c.getString(c.getColumnIndex("category_name")));
                llButton.setTag(R.id.attr_int, c.getInt(c.getColumnIndex("_id")));
                llButton.setOnClickListener(this);
                iv = (ImageView) categoryItem.findViewById(R.id.imageView);
                String sImage = c.getString(c.getColumnIndex("category_image")).trim();
                if (sImage.length() > 0) {
                    image.getImage(iv, sImage);
                    iv.setVisibility(View.VISIBLE);
                } else {
                    iv.setVisibility(View.GONE);
                    llButton.setMinimumHeight(70);
                }
                try {
                    tv.setTextColor(Color.parseColor(c.getString(c.getColumnIndex("category_background"))));
                } catch (Exception e) {
                    Log.d(LOG_TAG, e.getMessage());
                }
                try {
                    setLinearLayoutDrawable(llButton, currentColor);
                } catch (Exception e) {
                    Log.d(LOG_TAG, e.getMessage());
                }
                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                categoryItem.setLayoutParams(llp);
                llRightColumn.addView(categoryItem);
            }
            // Tag 0 makes the category click handler set mCurrentCategory to 0, which
            // refreshProducts reads as "all products".
            categoryItem = ltInflater.inflate( R.layout.item_grid_categories, null, false);
            llButton = (LinearLayout) categoryItem.findViewById(R.id.llButtonCategory);
            tv = (TextView) categoryItem.findViewById(R.id.tvGridCategoryItem);
            tv.setText(R.string.button_show_all);
            iv = (ImageView) categoryItem.findViewById(R.id.imageView);
            iv.setVisibility(View.GONE);
            llButton.setTag(R.id.attr_int, 0);
            llButton.setOnClickListener(this);
            try {
                setLinearLayoutDrawable(llButton, Color.parseColor("#cccccc"));
            } catch (Exception e) {
                Log.d(LOG_TAG, e.getMessage());
            }
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            categoryItem.setLayoutParams(llp);
            llLeftColumn.addView(categoryItem);
            // The cursor is closed only in this branch, after both loops have read it.
            c.close();
        }
    }


    /**
     * Handles loader results. The order-products case updates the total and list, and the two
     * spinner cases select the row matching the stored id; if that id is not in the data, the
     * first row is selected and written back to orderInfo.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        int count = 0;
        switch (loader.getId()) {
            case LOADER_ORDER_PRODUCTS:
                Log.d(LOG_TAG, "onLoadFinished = " + "LOADER_ORDER_PRODUCTS");
                // The total text comes straight from db for the current id, so it matches the list
                // queried just below even if the loader was built for another order.
                String sum = db.getOrderProductTotal(mCurrentOrderId);
                tvOrderTotal.setText(getString(R.string.text_total)+" "+sum);
                
                // The list is fed from a direct query on the current order id. The loader's own
                // cursor is not used for this loader. The list's previous cursor is closed.
                scAdapterProductList.changeCursor(db.getOrderProductsWithQuantity(mCurrentOrderId));
                break;
            case LOADER_SPINNER_PRICELIST:
                Log.d(LOG_TAG, "onLoadFinished = " + "LOADER_SPINNER_PRICELIST");
                
                // swapCursor leaves the old cursor open, since the loader owns and closes the
                // cursors it delivers.
                srAdapterPriceList.swapCursor(data);

                data.moveToFirst();
                boolean foundPriceList = false;
                count = 0;
                // Linear scan for the row whose _id equals mCurrentPriceListId; the loop position
                // is the spinner position, because the spinner shows the rows in cursor order.
                while (count < data.getCount()) {
                    if (data.getLong(data.getColumnIndex("_id")) == mCurrentPriceListId) {
                        srPriceList.setSelection(count);
                        foundPriceList = true;
                        break;
                    }
                    data.moveToNext();
                    count++;
                }
                // With no match, for example a default price list id that no longer exists, the
                // first row becomes the price list of the order as well as of the spinner.
                if (!foundPriceList && data.getCount() > 0) {
                    srPriceList.setSelection(0);
                    data.moveToPosition(0);
                    mCurrentPriceListId = data.getLong(data.getColumnIndex("_id"));
                    orderInfo.updatePriceList(mCurrentPriceListId);
                }
                break;
            case LOADER_SPINNER_PAYMENT_METHOD:
                Log.d(LOG_TAG, "onLoadFinished = " + "LOADER_SPINNER_PAYMENT_METHOD");

                // Same ownership rule as the price list: the loader keeps closing its own cursors.
                scAdapterPaymentMethod.swapCursor(data);

                data.moveToFirst();
                boolean foundPaymentMethod = false;
                count = 0;
                // Cleared first so a payment method id not found in the data does not leave the
                // previous name in the summary.
                mCurrentPM = "";
                while (count < data.getCount()) {
                    if (data.getLong(data.getColumnIndex("_id")) == mCurrentPaymentMethod) {
                        srPaymentMethod.setSelection(count);
                        mCurrentPM = data.getString(data.getColumnIndex("account_name"));
                        foundPaymentMethod = true;
                        break;
                    }
                    data.moveToNext();
                    count++;
                }
                if (!foundPaymentMethod && data.getCount() > 0) {
                    srPaymentMethod.setSelection(0);
                    data.moveToPosition(0);
                    mCurrentPaymentMethod = data.getLong(data.getColumnIndex("_id"));
                    mCurrentPM = data.getString(data.getColumnIndex("account_name"));
                    orderInfo.updatePaymentMethod(mCurrentPaymentMethod);
                }
                // Rebuilds the summary line now that mCurrentPM is known.
                setCurrentData();
                break;
        }
    }

    /**
     * Joins the non-empty parts with two spaces. Example: zone "A", table "5", method "Card" and
     * seat "2" give "A  5  Card  2". The seat is added only when a zone name exists.
     */
    private void setCurrentData() {
        String info = "";
        if (mCurrentZone.length() > 0) {
            info += mCurrentZone + "  ";
        }
        if (mCurrentTable.length() > 0) {
            info += mCurrentTable + "  ";
        }
        if (mCurrentPM.length() > 0) {
            info += mCurrentPM + "  ";
        }
        if (mCurrentZone.length() > 0) {
            info += mCurrentSeat;
        }
        tvCurrentData.setText(info);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Builds a pressed/normal background from one colour by changing only alpha: normal fill 200
     * with an opaque stroke, pressed fill 100 with stroke 200, both strokes 2 pixels wide.
     */
    private void setButtonDrawable(Button btn, Integer maincolor) {
        int red = Color.red(maincolor);
        int green = Color.green(maincolor);
        int blue = Color.blue(maincolor);

        // Example for opaque red: normal fill is red at alpha 200, pressed fill red at alpha 100,
        // so the pressed state looks lighter over a light background.
        Integer normalGradient1 = Color.argb(200, red, green, blue);
        Integer pressedGradient1 = Color.argb(100, red, green, blue);
        Integer normalGradient2 = Color.argb(255, red, green, blue);
        Integer pressedGradient2 = Color.argb(200, red, green, blue);


        StateListDrawable drawable = new StateListDrawable();
        GradientDrawable shapeNormal = new GradientDrawable();
        shapeNormal.setColor(normalGradient1);
        shapeNormal.setStroke(2, normalGradient2);
        GradientDrawable shapePressed = new GradientDrawable();
        shapePressed.setColor(pressedGradient1);
        shapePressed.setStroke(2, pressedGradient2);
        drawable.addState(new int[]{android.R.attr.state_pressed}, shapePressed);
        drawable.addState(StateSet.WILD_CARD, shapeNormal);
        btn.setBackgroundDrawable(drawable);
    }

    /**
     * Builds a pressed/normal background from darker shades of one colour: each step subtracts 20
     * from every channel and clamps at 0. Normal fill is the colour itself, pressed fill one step
     * darker, normal stroke two steps and pressed stroke three steps.
     */
    private void setLinearLayoutDrawable(LinearLayout btn, Integer maincolor) {
        List<Integer> arrRed = new ArrayList<>();
        List<Integer> arrGreen = new ArrayList<>();
        List<Integer> arrBlue = new ArrayList<>();
        int red = Color.red(maincolor);
        int green = Color.green(maincolor);
        int blue = Color.blue(maincolor);
        int dC = 20;
        arrRed.add(red);
        arrGreen.add(green);
        arrBlue.add(blue);
        int subRed, subGreen, subBlue;
        // Example with #cccccc, 204 per channel: the shades are 204, 184, 164 and 144. A channel
        // of 30 gives 30, 10, 0, 0 because of the clamp.
        for (int i = 1; i <= 3; i++) {
            subRed = red - dC*i;
            subGreen = green - dC*i;
            subBlue = blue - dC*i;
            if (subRed < 0) subRed = 0;
            if (subGreen < 0) subGreen = 0;
            if (subBlue < 0) subBlue = 0;
            arrRed.add(subRed);
            arrGreen.add(subGreen);
            arrBlue.add(subBlue);
        }

        Integer normalGradient1 = Color.argb(255, arrRed.get(0), arrGreen.get(0), arrBlue.get(0));
        Integer pressedGradient1 = Color.argb(255, arrRed.get(1), arrGreen.get(1), arrBlue.get(1));
        Integer normalGradient2 = Color.argb(255, arrRed.get(2), arrGreen.get(2), arrBlue.get(2));
        Integer pressedGradient2 = Color.argb(255, arrRed.get(3), arrGreen.get(3), arrBlue.get(3));


        StateListDrawable drawable = new StateListDrawable();
        GradientDrawable shapeNormal = new GradientDrawable();
        shapeNormal.setColor(normalGradient1);
        shapeNormal.setStroke(2, normalGradient2);
        GradientDrawable shapePressed = new GradientDrawable();
        shapePressed.setColor(pressedGradient1);
        shapePressed.setStroke(2, pressedGradient2);
        // The pressed state is added first because a StateListDrawable uses the first state that
        // matches; adding the wild card first would hide the pressed shape.
        drawable.addState(new int[]{android.R.attr.state_pressed}, shapePressed);
        drawable.addState(StateSet.WILD_CARD, shapeNormal);
        btn.setBackgroundDrawable(drawable);
    }

    /**
     * Same shading as setLinearLayoutDrawable but for RelativeLayout, and static so the product
     * view holder can call it without an activity. The default background of -1 is opaque white,
     * giving 255, 235, 215 and 195 per channel.
     */
    public static void setRelativeLayoutDrawable(RelativeLayout btn, Integer maincolor) {
        List<Integer> arrRed = new ArrayList<>();
        List<Integer> arrGreen = new ArrayList<>();
        List<Integer> arrBlue = new ArrayList<>();
        int red = Color.red(maincolor);
        int green = Color.green(maincolor);
        int blue = Color.blue(maincolor);
        int dC = 20;
        arrRed.add(red);
        arrGreen.add(green);
        arrBlue.add(blue);
        int subRed, subGreen, subBlue;
        for (int i = 1; i <= 3; i++) {
            subRed = red - dC*i;
            subGreen = green - dC*i;
            subBlue = blue - dC*i;
            if (subRed < 0) subRed = 0;
            if (subGreen < 0) subGreen = 0;
            if (subBlue < 0) subBlue = 0;
            arrRed.add(subRed);
            arrGreen.add(subGreen);
            arrBlue.add(subBlue);
        }

        Integer normalGradient1 = Color.argb(255, arrRed.get(0), arrGreen.get(0), arrBlue.get(0));
        Integer pressedGradient1 = Color.argb(255, arrRed.get(1), arrGreen.get(1), arrBlue.get(1));
        Integer normalGradient2 = Color.argb(255, arrRed.get(2), arrGreen.get(2), arrBlue.get(2));
        Integer pressedGradient2 = Color.argb(255, arrRed.get(3), arrGreen.get(3), arrBlue.get(3));


        StateListDrawable drawable = new StateListDrawable();
        GradientDrawable shapeNormal = new GradientDrawable();
        shapeNormal.setColor(normalGradient1);
        shapeNormal.setStroke(2, normalGradient2);
        GradientDrawable shapePressed = new GradientDrawable();
        shapePressed.setColor(pressedGradient1);
        shapePressed.setStroke(2, pressedGradient2);
        drawable.addState(new int[]{android.R.attr.state_pressed}, shapePressed);
        drawable.addState(StateSet.WILD_CARD, shapeNormal);
        btn.setBackgroundDrawable(drawable);
    }

    /**
     * A tap on an order line opens a quantity dialog. Admin users, closed orders and child lines
     * (non-zero "orders_products_depend_id") get no dialog. The id argument is the line's _id from
     * the cursor adapter.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, final long id) {
        switch (parent.getId()) {
            case R.id.lvOrder:
                // The order is checked before the cursor is touched; the dialog may only change
                // lines of an opened order.
                if (isAdmin) return;
                if (!orderInfo.isOpened()) return;

                Log.d(LOG_TAG, "id = "+id);
                // For Edit Quantity Dialog
                final Cursor cursor = scAdapterProductList.getCursor();
                cursor.moveToPosition(position);
                // Child lines are skipped because their quantity and total are hidden in bindView.
                if (cursor.getInt(cursor.getColumnIndex("orders_products_depend_id")) != 0) return;
                final AlertDialog.Builder adb = new AlertDialog.Builder(this);
                adb.setTitle(R.string.title_input_quantity);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                LinearLayout llTopLayout = new LinearLayout(this);
                llTopLayout.setOrientation(LinearLayout.VERTICAL);
                llTopLayout.setLayoutParams(params);

                LinearLayout llMainLayout = new LinearLayout(this);
                llMainLayout.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams llMainLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                llMainLayoutParams.topMargin = 15;
                llMainLayoutParams.bottomMargin = 15;
                llMainLayoutParams.rightMargin = 15;
                llMainLayoutParams.leftMargin = 15;
                llMainLayout.setLayoutParams(llMainLayoutParams);
                llTopLayout.addView(llMainLayout);

                LinearLayout.LayoutParams lpTextView = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lpTextView.weight = 2;
                lpTextView.rightMargin = 15;

                LinearLayout.LayoutParams lpEditText = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lpEditText.weight = 1;

                TextView tvQuantity = new TextView(this);
                tvQuantity.setLayoutParams(lpTextView);
                tvQuantity.setGravity(Gravity.RIGHT);
                tvQuantity.setText(R.string.text_quantity);

                final EditText etQuantity = (EditText) getLayoutInflater().inflate(R.layout.template_edittext, null);
                // A decimal number keypad; the field starts with the line's current quantity and
                // selects it all on focus so typing replaces it.
                etQuantity.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                etQuantity.setText(cursor.getString(cursor.getColumnIndex("orders_products_quantity")));
                etQuantity.setSingleLine();
                etQuantity.setSelectAllOnFocus(true);
                // The line id travels on the view's tag and is parsed back in the OK handler.
                etQuantity.setTag(id);
                etQuantity.setLayoutParams(lpEditText);

                llMainLayout.addView(tvQuantity);
                llMainLayout.addView(etQuantity);

                LinearLayout llButtonLayout = new LinearLayout(this);
                llButtonLayout.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams llButtonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                llButtonLayout.setLayoutParams(llButtonLayoutParams);
                llTopLayout.addView(llButtonLayout);

                adb.setView(llTopLayout);
                adb.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Text that does not parse leaves the quantity at 0, which the check below
                        // rejects. Example: "2.5" updates the line to 2.5, while "0" or an empty
                        // field changes nothing.
                        Double dQuantity = 0D;
                        try {
                            dQuantity = Double.parseDouble(etQuantity.getText().toString());
                        } catch (Exception e) {
                            Log.d(LOG_TAG, "Exception Quantity " + etQuantity.getText().toString());
                        }

                        Long idTmp = Long.parseLong(etQuantity.getTag().toString());
                        // Only positive quantities are written; after the write only the
                        // order-products loader is refreshed.
                        if (dQuantity > 0) {
                            db.updateOrderProductQuantity(idTmp, mCurrentOrderId, dQuantity);
                            refreshLoaderManager(LOADER_ORDER_PRODUCTS);
                        }
                    }
                });
                adb.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                // Framework view ids looked up by name so the title and divider can be recoloured;
                // the divider is missing on some dialog themes, which the null check covers.
                int idDiv = this.getResources().getIdentifier("android:id/titleDivider", null, null);
                int idTitle = this.getResources().getIdentifier("android:id/alertTitle", null, null);
                AlertDialog alertDialog = adb.create();
                alertDialog.show();

                // Styling happens after show() because an AlertDialog creates its title and
                // buttons only when it is shown; getButton returns null before that.
                View dv = alertDialog.findViewById(idDiv);
                if (dv != null) {
                    dv.setBackgroundColor(getResources().getColor(R.color.colorBlue2));
                }
                TextView tv = (TextView)alertDialog.findViewById(idTitle);
                tv.setTextColor(getResources().getColor(R.color.colorBlue2));

                // The negative button sits on the left with margins 15/5, the positive on the
                // right with 5/15, and both get bottom margin 10; the shared parent gets top
                // margin 10 in the try block below.
                Button btn = alertDialog.getButton(Dialog.BUTTON_NEGATIVE);
                btn.setBackgroundResource(R.drawable.gris_cafe_button2);

                params = (LinearLayout.LayoutParams) btn.getLayoutParams();
                params.leftMargin = 15;
                params.rightMargin = 5;
                params.bottomMargin = 10;

                btn = alertDialog.getButton(Dialog.BUTTON_POSITIVE);
                btn.setBackgroundResource(R.drawable.gris_cafe_button);

                params = (LinearLayout.LayoutParams) btn.getLayoutParams();
                params.leftMargin = 5;
                params.rightMargin = 15;
                params.bottomMargin = 10;


                try {
                    LinearLayout llParentM = (LinearLayout)btn.getParent();
                    params = (LinearLayout.LayoutParams) llParentM.getLayoutParams();
                    params.topMargin = 10;
                } catch (Exception e) {
                    e.printStackTrace();
                }

        }
	}

    /**
     * Long-press price editor for one order line; it is reached only after the password dialog in
     * onItemLongClick succeeds. The cursor passed in is the adapter's cursor, already moved to the
     * pressed line.
     */
    private void openChangePriceDialog(final long id, final Cursor cursor) {
        final AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(R.string.title_input_price);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout llTopLayout = new LinearLayout(this);
        llTopLayout.setOrientation(LinearLayout.VERTICAL);
        llTopLayout.setLayoutParams(params);

        LinearLayout.LayoutParams lpTextView = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpTextView.weight = 2;
        lpTextView.rightMargin = 15;

        LinearLayout.LayoutParams lpEditText = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpEditText.weight = 1;

        LinearLayout llMainLayout = new LinearLayout(this);
        llMainLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams llMainLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llMainLayoutParams.topMargin = 15;
        llMainLayoutParams.bottomMargin = 15;
        llMainLayoutParams.rightMargin = 15;
        llMainLayoutParams.leftMargin = 15;
        llMainLayout.setLayoutParams(llMainLayoutParams);
        llTopLayout.addView(llMainLayout);

        TextView tvPrice = new TextView(this);
        tvPrice.setLayoutParams(lpTextView);
        tvPrice.setGravity(Gravity.RIGHT);
        tvPrice.setText(R.string.text_price);

        final EditText etPrice = (EditText) getLayoutInflater().inflate(R.layout.template_edittext, null);
        // Unlike the quantity field this one accepts a sign, so negative prices can be entered.
        etPrice.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        etPrice.setText(cursor.getString(cursor.getColumnIndex("orders_products_price")));
        etPrice.setSelectAllOnFocus(true);
        etPrice.setSingleLine();
        etPrice.setLayoutParams(lpEditText);
        // The order-line id goes on the tag and is parsed back in the OK handler.
        etPrice.setTag(id);

        llMainLayout.addView(tvPrice);
        llMainLayout.addView(etPrice);

        adb.setView(llTopLayout);
        adb.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Double dPrice = 0D;
                try {
                    dPrice = Double.parseDouble(etPrice.getText().toString());
                } catch (Exception e) {
                    Log.d(LOG_TAG, "Exception Price " + etPrice.getText().toString());
                }

                Long idTmp = Long.parseLong(etPrice.getTag().toString());
                // Any value at least 0.01 away from zero is accepted. Example: -5 and 0.01 are
                // written, while 0.004 or unreadable text, which leaves 0, are ignored.
                if (dPrice >= 0.01 || dPrice <= -0.01) {
                    db.updateOrderProductPrice(idTmp, mCurrentOrderId, dPrice);
                    refreshLoaderManager(LOADER_ORDER_PRODUCTS);
                }
            }
        });
        adb.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        int idDiv = this.getResources().getIdentifier("android:id/titleDivider", null, null);
        int idTitle = this.getResources().getIdentifier("android:id/alertTitle", null, null);
        AlertDialog alertDialog = adb.create();
        alertDialog.show();

        View dv = alertDialog.findViewById(idDiv);
        if (dv != null) {
            dv.setBackgroundColor(getResources().getColor(R.color.colorBlue2));
        }
        TextView tv = (TextView)alertDialog.findViewById(idTitle);
        tv.setTextColor(getResources().getColor(R.color.colorBlue2));

        Button btn = alertDialog.getButton(Dialog.BUTTON_NEGATIVE);
        btn.setBackgroundResource(R.drawable.gris_cafe_button2);

        params = (LinearLayout.LayoutParams) btn.getLayoutParams();
        params.leftMargin = 15;
        params.rightMargin = 5;
        params.bottomMargin = 10;

        btn = alertDialog.getButton(Dialog.BUTTON_POSITIVE);
        btn.setBackgroundResource(R.drawable.gris_cafe_button);

        params = (LinearLayout.LayoutParams) btn.getLayoutParams();
        params.leftMargin = 5;
        params.rightMargin = 15;
        params.bottomMargin = 10;


        try {
            LinearLayout llParentM = (LinearLayout)btn.getParent();
            params = (LinearLayout.LayoutParams) llParentM.getLayoutParams();
            params.topMargin = 10;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Long-pressing an opened order's main line asks for a password with the CHANGE_PRICE
     * permission before the price dialog opens.
     */
    @Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, final long id) {
        // Returning false lets the press fall through to the normal click handling, which has the
        // same admin check.
        if (isAdmin) return false;

        switch (parent.getId()) {
            case R.id.lvOrder:
                if (!orderInfo.isOpened()) return false;

                Log.d(LOG_TAG, "id = "+id);
                // For Edit Price Dialog
                final Cursor cursor = scAdapterProductList.getCursor();
                cursor.moveToPosition(position);
                // Child lines cannot be repriced.
                if (cursor.getInt(cursor.getColumnIndex("orders_products_depend_id")) != 0) return false;
                final AlertInputYourPassword.OnSuccess onSuccess = new AlertInputYourPassword.OnSuccess() {
                    @Override
                    public void OnSuccess() {
                        openChangePriceDialog(id, cursor);
                    }
                };

                // Passing null as the failure callback gives no extra handling here when the
                // password is refused.
                AlertInputYourPassword alertInputYourPassword = new AlertInputYourPassword(this, onSuccess, null, Perm.CHANGE_PRICE);
                alertInputYourPassword.showDialog();
                // Returning true consumes the long press, so onItemClick does not also open the
                // quantity dialog.
                return true;
            default:
                return false;
        }
	}



    /**
     * Stores the chosen spinner value in the matching field and in orderInfo, then refreshes the
     * summary. Spinners also call this when they first lay out or when setSelection changes the
     * position, so each branch has to accept being called without a user action.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        Log.d(LOG_TAG, "onItemSelected");
        switch (parent.getId()) {
            case R.id.srPriceList:
                Log.d(LOG_TAG, "srPriceList onItemSelected");
                // For cursor-backed spinners the id argument is the row's _id, so it is the price
                // list id itself.
                mCurrentPriceListId = id;
                // Order lines and product prices are refreshed only when orderInfo.updatePriceList
                // returns true.
                if (orderInfo.updatePriceList(mCurrentPriceListId)) {
                    refreshLoaderManager(LOADER_ORDER_PRODUCTS, LOADER_PRODUCTS);
                }
                break;
            case R.id.srSeats:
                Log.d(LOG_TAG, "srPaymentMethod onItemSelected");
                // The position is stored as the seat value (zero-based) and its one-based text
                // feeds the summary; for example position 0 is "1".
                mCurrentSeats = position;
                mCurrentSeat = "" + (position + 1);
                orderInfo.updateSeat(mCurrentSeats);
                break;
            case R.id.srPaymentMethod:
                Log.d(LOG_TAG, "srPaymentMethod onItemSelected");
                // Again the row's _id; the name is read from the same position in the adapter's
                // cursor for the summary line.
                mCurrentPaymentMethod = id;
                orderInfo.updatePaymentMethod(mCurrentPaymentMethod);
                Cursor cursor = scAdapterPaymentMethod.getCursor();
                // Guards against a cursor that is missing or shorter than the position; in both
                // cases the name is cleared rather than left stale.
                if (cursor != null && cursor.getCount() > position) {
                    try {
                        cursor.moveToPosition(position);
                        mCurrentPM = cursor.getString(cursor.getColumnIndex("account_name"));
                    } catch (Exception e) {
                        e.printStackTrace();
                        mCurrentPM = "";
                    }
                } else {
                    mCurrentPM = "";
                }
                break;
        }
        setCurrentData();
    }



    /**
     * Assigns a zone and table to the current order and refreshes the header. With
     * setting_save_table on and a zone above 0, the pair is also stored as the last zone and table
     * that new orders can start from.
     */
    private void setOrderZoneTable(int zoneId, int tableId) {
        if (settings.getValue(getString(R.string.setting_save_table), false)) {
            if (zoneId > 0) {
                try {
                    settings.setValue(getString(R.string.setting_last_zone), Integer.parseInt("" + zoneId));
                    settings.setValue(getString(R.string.setting_last_table), Integer.parseInt("" + tableId));
                } catch (Exception e) {
                }
            }
        }
        // Fields and orderInfo are updated together so later saves and the labels agree.
        mCurrentZoneId = zoneId;
        mCurrentTableId = tableId;
        orderInfo.updateZone(mCurrentZoneId);
        orderInfo.updateTable(mCurrentTableId);
        refreshOrderInfoZoneTable();
    }

    /**
     * Assigns a user to the order; with setting_save_user on and a positive id, it is also stored
     * as the last user for new orders.
     */
    private void setOrderUser(long userId) {
        if (settings.getValue(getString(R.string.setting_save_user), false)) {
            if (userId > 0) {
                try {
                    settings.setValue(getString(R.string.setting_last_user), Integer.parseInt("" + userId));
                } catch (Exception e) {
                }
            }
        }
        mCurrentUserId = userId;
        orderInfo.updateUser(mCurrentUserId);
        refreshOrderInfoUser();
    }

    /**
     * Resolves the zone and table names from db and shows them; parking the order through
     * btnLeftOpened needs a table id above 0.
     */
    private void refreshOrderInfoZoneTable() {

        mCurrentZone = db.getZoneName(mCurrentZoneId);
        mCurrentTable = db.getTableName(mCurrentTableId);


        orderInfo.setZoneName(mCurrentZone);
        orderInfo.setTableName(mCurrentTable);

        tvZone.setText(orderInfo.getZoneName());
        tvTable.setText(orderInfo.getTableName());

        btnLeftOpened.setEnabled(mCurrentTableId > 0);
    }

    private void refreshOrderInfoUser() {
        orderInfo.setUserName(db.getUserName(mCurrentUserId));
        tvUser.setText(orderInfo.getUserName());
    }

    /**
     * Central click dispatcher for the whole screen; cases return early for admin users or closed
     * orders where noted, and some views (the two order-line icons) are reached through tags set
     * in the adapters.
     */
    @Override

    public void onClick(final View view) {
        int tPosition;
        switch (view.getId()) {
            case R.id.actionMenu:
                // The popup's item list comes from R.menu.menu; choices arrive in onMenuItemClick.
                PopupMenu popup = new PopupMenu(this, view);
                popup.getMenuInflater().inflate(R.menu.menu, popup.getMenu());
                Menu menuItems = popup.getMenu();
                for (int i = 0; i < menuItems.size(); i++) {
                    MenuItem item = menuItems.getItem(i);
                    if (item.getItemId() == R.id.menuLogOut) {
                        item.setVisible(true);
                    }
                    if (item.getItemId() == R.id.menuCobro) {
                        // Payment is offered only for an opened order that has products and has
                        // been saved.
                        item.setVisible(orderInfo.isOpened() && orderInfo.getHasProducts() && orderInfo.isSaved());
                    }
                    // Every title gets a relative size span of 1.4 so the popup text is larger.
                    Spannable spanText = new SpannableString(item.getTitle());
                    spanText.setSpan(new RelativeSizeSpan(1.4f), 0, item.getTitle().toString().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    item.setTitle(spanText);
                }
                popup.setOnMenuItemClickListener(this);
                popup.show();
                break;
            case R.id.ibtnSetting:
                startActivity(new Intent(this, SettingsActivity.class));
                break;

            case R.id.ibtnResend:
                Log.d(LOG_TAG, "ibtnResend");
                db.resendOrders();
                break;

            // Product taps add to the order; admin users and closed orders are ignored.
            case R.id.llButtonProduct:
                if (isAdmin) return;
                if (!orderInfo.isOpened()) return;

                // The tag was set in MyViewHolder.initProduct to the product _id.
                mProductId = Integer.parseInt(view.getTag(R.id.attr_int).toString());

                // Price for the current price list and zone; the multiple flag can change which
                // price db returns. It may be recalculated for another zone in
                // addNewOrderProduct(int).
                mPrice = db.getPriceProduct(mProductId, mCurrentPriceListId, mCurrentZoneId, mMultipleId != 0);
                // Starts the add-product chain: user and zone dialogs if needed, then manual
                // price, size, options and finally appendProductToOrder.
                setNewOrderInfo();
                break;
            case R.id.llButtonCategory:
                if (isAdmin) return;

                // The tag is the category _id, or 0 for "show all".
                mCurrentCategory = (int) view.getTag(R.id.attr_int);
                Log.d(LOG_TAG, "mCurrentCategory = " + mCurrentCategory);
                refreshLoaderManager(LOADER_PRODUCTS);
                break;
            // The fixed and generated menu-order buttons share this case; all fixed buttons are
            // re-enabled first, then the chosen one is disabled.
            case R.id.btnEntrada:
            case R.id.btnPlatoPpal:
            case R.id.btnHelado:
            case R.id.btnPostres:
            case R.id.btnTramo:
                if (isAdmin) return;
                btnEntrada.setEnabled(true);
                btnPlatoPpal.setEnabled(true);
                btnHelado.setEnabled(true);
                btnPostres.setEnabled(true);

                switch (view.getId()) {
                    case R.id.btnEntrada:
                        mCurrentMenuOrder = 0;
                        btnEntrada.setEnabled(false);
                        break;
                    case R.id.btnPlatoPpal:
                        mCurrentMenuOrder = 1;
                        btnPlatoPpal.setEnabled(false);
                        break;
                    case R.id.btnHelado:
                        mCurrentMenuOrder = 2;
                        btnHelado.setEnabled(false);
                        break;
                    case R.id.btnPostres:
                        mCurrentMenuOrder = 3;
                        btnPostres.setEnabled(false);
                        break;
                    // Generated buttons carry their id as an Integer tag; every generated button
                    // except the chosen one is re-enabled.
                    case R.id.btnTramo:
                        mCurrentMenuOrder = (int)view.getTag();
                        int cCount = llTramoList.getChildCount();
                        Button btnTmp;
                        for (int i = cCount - 1; i >=0; i--) {
                            btnTmp = (Button) llTramoList.getChildAt(i);
                            if (btnTmp.getId() == R.id.btnTramo) {
                                btnTmp.setEnabled((int)btnTmp.getTag() != mCurrentMenuOrder);
                            }
                        }
                        break;
                }
                break;

            // Both close buttons re-read the order first so the checks in prePrintOrder see the
            // latest saved state; a deleted order stops here.
            case R.id.btnCloseCheck:
            case R.id.btnCloseAndPrint:
                if (isAdmin) return;
                orderInfo.reloadOrderInfo();
                if (orderInfo.isDelete()) return;
                prePrintOrder();
                break;

            // Closes the order through the calculator and save path without printing, then
            // optionally opens the cash drawer. The drawer call runs right away, not after the
            // save callbacks, and any printer exception is only logged.
            case R.id.btnCloseNotPrint:
                if (isAdmin) return;
                orderInfo.reloadOrderInfo();
                if (orderInfo.isDelete()) return;
                noPrePrintOrder();
                if (settings.getValue(MainActivity.this.getString(R.string.setting_open_cash_drawer_on_close_no_print), false)) {
                    try {
                        Printer printer = new Printer(MainActivity.this, db, settings);
                        printer.openCashDrawer();
                    } catch (Exception e) {
                        Log.d(LOG_TAG, e.getMessage());
                    }
                }
                break;

            case R.id.btnPrintNotClose:
                if (isAdmin) return;
                orderInfo.reloadOrderInfo();
                if (orderInfo.isDelete()) return;
                printOrderLite();
                break;
            // The total is a string from db, parsed to a double for the calculator; text that is
            // not a number would throw here.
            case R.id.btnCalculator:
            case R.id.ibtnCashCalc:
                orderInfo.reloadOrderInfo();
                String sum = db.getOrderProductTotal(mCurrentOrderId);
                new AlertCalc(this, Double.parseDouble(sum)).showDialog();
                break;
            // Opens the orders list filtered to open orders; the chosen id comes back through
            // onActivityResult as the result code.
            case R.id.btnGetOpened:
            case R.id.ibtnGetOpened:
                if (isAdmin) return;
                Log.d(LOG_TAG, "Get opened");

                Intent intent = new Intent(this, OrdersActivity.class);
                intent.putExtra("onlyOpened", true);
                startActivityForResult(intent, ACTIVITY_ORDERS);
                break;
            // Parks the order and leaves it open. An order that is closed or empty is simply
            // replaced by a fresh one without saving.
            case R.id.btnLeftOpened:
            case R.id.ibtnLeftOpen:
                if (isAdmin) return;
                orderInfo.reloadOrderInfo();
                if (!orderInfo.isOpened() || !orderInfo.getHasProducts()
                        ) {
                    reloadOrder(0);
                    return;
                }
                // Only an order with a zone is saved; without one the info tab is shown and the
                // order is dropped, so the user can see the missing zone.
                if (mCurrentZoneId > 0) {
                    showLoading();
                    // Asynchronous save with the current header fields; the progress dialog blocks
                    // input until one of the two callbacks hides it.
                    db.saveOrder((long) mCurrentOrderId, mCurrentUserId, mCurrentZoneId, mCurrentTableId, mCurrentPriceListId, mCurrentSeats, mCurrentPaymentMethod, orderInfo, new DB.OnOrderSaveListener() {
                        @Override
                        public void onOrderSave(long result) {
                            hideLoading();
                            // A successful save closes any open multiple; when the screen was
                            // started from the map it finishes back to it, otherwise a new empty
                            // order is loaded.
                            setMultipleId(0, 0);
                            if (settings.getValue(getString(R.string.setting_starts_from_map), false)) {
                                finish();
                            } else {
                                reloadOrder(0);
                            }
                        }

                        @Override
                        public void onError(String error) {
                            hideLoading();
                            Toast toast = Toast.makeText(MainActivity.this, error.isEmpty() ? getString(R.string.error_try_again) : error, Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 15);
                            toast.show();
                        }
                    });
                } else {
                    tabsOrder.setCurrentTabByTag(TAB_ORDER_INFO);
                    reloadOrder(0);
                }

                break;

            // Prints the ticket of an order that has products. An order with id 0 is saved first;
            // the callback reloads it under the new id, sets its send status to false and prints
            // it with a kitchen copy.
            case R.id.ibtnPrint:
                if (isAdmin) return;
                orderInfo.reloadOrderInfo();
                Log.d(LOG_TAG, orderInfo.makeTicket());

                if (orderInfo.getHasProducts()) {

                    // A saved order prints directly through printOrder(int), without closing it or
                    // resetting the screen.
                    if (orderInfo.getId() == 0) {
                        showLoading();
                        db.saveOrder((long) mCurrentOrderId, mCurrentUserId, mCurrentZoneId, mCurrentTableId, mCurrentPriceListId, mCurrentSeats, mCurrentPaymentMethod, orderInfo, new DB.OnOrderSaveListener() {
                            @Override
                            public void onOrderSave(long result) {
                                hideLoading();
                                setMultipleId(0, 0);
                                reloadOrder(Integer.parseInt("" + result));
                                db.setOrderSendStatus((long) mCurrentOrderId, MyDBHandler.SEND_STATUS_FALSE);
                                printOrder(mCurrentOrderId);
                            }

                            @Override
                            public void onError(String error) {
                                hideLoading();
                                Toast toast = Toast.makeText(MainActivity.this, error.isEmpty() ? getString(R.string.error_try_again) : error, Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 15);
                                toast.show();
                            }
                        });
                    } else {
                        printOrder(mCurrentOrderId);
                    }
                }
                break;
            // Choosing a zone and table that already hold another opened order asks whether to
            // open that order instead; answering no keeps the current order unchanged. With no
            // such order, or the same order, the pair is assigned to the current order.
            case R.id.tvZone:
                AlertSelectZoneTable.OnSelect tOnSelectZoneTable = new AlertSelectZoneTable.OnSelect() {
                    @Override
                    public void OnSelect(Context context, int tzoneId, int ttableId) {
                        final DB.OrderInfo tOrderInfo =  db.getOpenedOrderByZoneTable(tzoneId, ttableId);
                        // Ids are compared as int values because getId returns a boxed number, and
                        // boxed values above the small cached range are not equal by reference.
                        if (tOrderInfo != null && orderInfo.getId().intValue() != tOrderInfo.getId().intValue()) {
                            AlertYesNo alertYesNo = new AlertYesNo(MainActivity.this, MainActivity.this.getString(R.string.title_order_exists),
                                    MainActivity.this.getString(R.string.text_open_existing_order), new AlertYesNo.OnYes() {
                                @Override
                                public void OnYes() {
                                    mCurrentOrderId = tOrderInfo.getId();
                                    reloadOrder(tOrderInfo.getId());
                                }
                            }, new AlertYesNo.OnNo() {
                                @Override
                                public void OnNo() {

                                }
                            });
                            alertYesNo.showDialog();
                        } else {
                            MainActivity.this.setOrderZoneTable(tzoneId, ttableId);
                        }
                    }
                };
                AlertSelectZoneTable.OnCancel tOnCancelZoneTable = new AlertSelectZoneTable.OnCancel() {
                    @Override
                    public void OnCancel() {

                    }
                };
                AlertSelectZoneTable alertSelectZoneTable = new AlertSelectZoneTable(this, mCurrentZoneId, mCurrentTableId, tOnSelectZoneTable, tOnCancelZoneTable);
                alertSelectZoneTable.showDialog();
                break;


            // Same logic as the zone case, but the dialog starts on table selection through
            // showTableDialog.
            case R.id.tvTable:
                tOnSelectZoneTable = new AlertSelectZoneTable.OnSelect() {
                    @Override
                    public void OnSelect(Context context, int tzoneId, int ttableId) {
                        final DB.OrderInfo tOrderInfo =  db.getOpenedOrderByZoneTable(tzoneId, ttableId);
                        if (tOrderInfo != null && orderInfo.getId().intValue() != tOrderInfo.getId().intValue()) {
                            AlertYesNo alertYesNo = new AlertYesNo(MainActivity.this, MainActivity.this.getString(R.string.title_order_exists),
                                    MainActivity.this.getString(R.string.text_open_existing_order), new AlertYesNo.OnYes() {
                                @Override
                                public void OnYes() {
                                    mCurrentOrderId = tOrderInfo.getId();
                                    reloadOrder(tOrderInfo.getId());
                                }
                            }, new AlertYesNo.OnNo() {
                                @Override
                                public void OnNo() {

                                }
                            });
                            alertYesNo.showDialog();
                        } else {
                            MainActivity.this.setOrderZoneTable(tzoneId, ttableId);
                        }
                    }
                };
                tOnCancelZoneTable = new AlertSelectZoneTable.OnCancel() {
                    @Override
                    public void OnCancel() {

                    }
                };
                alertSelectZoneTable = new AlertSelectZoneTable(this, mCurrentZoneId, mCurrentTableId, tOnSelectZoneTable, tOnCancelZoneTable);
                alertSelectZoneTable.showTableDialog();
                break;

            // Opens the user picker with the current user preselected; cancelling changes nothing.
            case R.id.tvUser:
                AlertSelectUser.OnSelect onSelectUser = new AlertSelectUser.OnSelect() {
                    @Override
                    public void OnSelect(Context context, long userId) {
                        setOrderUser(userId);
                    }
                };
                AlertSelectUser.OnCancel onCancelUser = new AlertSelectUser.OnCancel() {
                    @Override
                    public void OnCancel() {

                    }
                };
                new AlertSelectUser(this, mCurrentUserId, onSelectUser, onCancelUser).showDialog();
                break;

            // Delete icon of an order line, confirmed through a yes/no dialog; its tag is the line
            // _id set in bindView.
            case R.id.imgRemOrderProduct:
                if (isAdmin) return;
                imgViewTmp = (ImageView) view;
                AlertYesNo.OnYes onYes = new AlertYesNo.OnYes() {
                    @Override
                    public void OnYes() {
                        long idTmp = Long.parseLong(imgViewTmp.getTag().toString());
                        // Deleting the line that is the open multiple closes that mode first, so
                        // new products are not attached to a removed line.
                        if (idTmp == mMultipleId) {
                            setMultipleId(0, 0);
                        }
                        db.removeOrderProduct(idTmp, mCurrentOrderId);
                        refreshLoaderManager(LOADER_ORDER_PRODUCTS);
                    }
                };
                AlertYesNo alertYesNo = new AlertYesNo(this, getString(R.string.title_confirm_order_product_delete), getString(R.string.message_confirm_order_product_delete), onYes, null);
                alertYesNo.setIcoId(R.drawable.warning);
                alertYesNo.showDialog();
                break;

            // A table chosen on the map that has another opened order loads that order; otherwise
            // a new order is started on that zone and table.
            case R.id.btnViewMap:
                new AlertMap(this, new AlertMap.OnSelect() {
                    @Override
                    public void OnSelect(int zoneId, int tableId, long orderId) {
                        final DB.OrderInfo tOrderInfo =  db.getOpenedOrderByZoneTable(zoneId, tableId);
                        if (tOrderInfo != null && orderInfo.getId().intValue() != tOrderInfo.getId().intValue()) {
                            mCurrentOrderId = tOrderInfo.getId();
                            reloadOrder(tOrderInfo.getId());
                        } else {
                            reloadOrder(0);
                            setOrderZoneTable(zoneId, tableId);
                        }
                    }
                }).showDialog();
                break;
            // Ends the multiple line now: the order's multiple is saved and the mode is closed.
            case R.id.btnMultiple:
                db.saveOrderMultiplo(mCurrentOrderId);
                setMultipleId(0, 0);
                break;

            // The client field works as a button that opens the client picker. Cancelling with
            // separable true clears the client from the field and from the order.
            case R.id.etClient:
                if (isAdmin) return;
                final EditText etClient = (EditText) view;
                AlertSelectClient.OnSelect onSelect = new AlertSelectClient.OnSelect() {
                    @Override
                    public void OnSelect(ObjClient client, boolean separable) {
                        etClient.setText(client.getClientName());
                        orderInfo.updateClient(client.getClientId(), client.getClientName(), client.getClientDni(), client);
                    }
                };
                AlertSelectClient.OnCancel onCancel = new AlertSelectClient.OnCancel() {
                    @Override
                    public void OnCancel(boolean separable) {
                        if (separable) {
                            etClient.setText("");
                            orderInfo.updateClient(0, "", "", null);
                        }
                    }
                };
                new AlertSelectClient(this, sync, onSelect, onCancel).showDialog();
                break;
            case R.id.imgActionOrderProduct:
                // The tag is the line's cursor position set in bindView, so the adapter's cursor
                // is moved there and checked against the current row count first.
                tPosition = (int) view.getTag();
                Cursor c = scAdapterProductList.getCursor();
                if (c == null) return;
                if (c.getCount() <= tPosition) return;

                c.moveToPosition(tPosition);
                mOrderProductId = c.getInt(c.getColumnIndex("_id"));
                mOrderProductComment = c.getString(c.getColumnIndex("orders_products_comment"));
                // The "append" entry is offered only for products flagged as multiple; the id and
                // comment are kept in fields for the menu handlers.
                boolean productMultiple = c.getInt(c.getColumnIndex("product_multiple")) > 0;

                PopupMenu popupOrderProduct = new PopupMenu(this, view);
                popupOrderProduct.getMenuInflater().inflate(R.menu.menu_order_product, popupOrderProduct.getMenu());
                Menu orderProductMenuItems = popupOrderProduct.getMenu();
                for (int i = 0; i < orderProductMenuItems.size(); i++) {
                    MenuItem item = orderProductMenuItems.getItem(i);
                    if (item.getItemId() == R.id.menuLogOut) {
                        item.setVisible(true);
                    }
                    if (item.getItemId() == R.id.menuAppend) {
                        item.setVisible(productMultiple);
                    }

                    Spannable spanText = new SpannableString(item.getTitle());
                    spanText.setSpan(new RelativeSizeSpan(1.4f), 0, item.getTitle().toString().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    item.setTitle(spanText);
                }
                popupOrderProduct.setOnMenuItemClickListener(this);
                popupOrderProduct.show();
                break;
        }
	}

    /**
     * Recalculates the price for the zone chosen during the dialog chain, since the zone can
     * differ from the one used at the first tap.
     */
    private void addNewOrderProduct(int tzoneId) {
        mPrice = db.getPriceProduct(mProductId, mCurrentPriceListId, tzoneId, mMultipleId != 0);
        addNewOrderProduct();
    }

    /**
     * Asks for a price by hand when the product has none, only with price list id 1 or lower and
     * no open multiple. Example: price 0 on price list 1 opens the dialog, while price 0 on list 2
     * goes on at 0.
     */
    private void addNewOrderProduct() {
        if (mPrice <= 0 && mCurrentPriceListId <= 1 && mMultipleId == 0) {
            final EditText etPrice = (EditText) getLayoutInflater().inflate(R.layout.template_edittext, null);
            // The EditText is created here and handed to ifNoPrice so the OK handler can read what
            // was typed.
            ifNoPrice(etPrice, mPrice, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Double dPrice = 0D;
                    try {
                        dPrice = Double.parseDouble(etPrice.getText().toString());
                        // Text that does not parse leaves mPrice as it was, so the product is
                        // still added at its original price.
                        mPrice = dPrice;
                    } catch (Exception e) {
                        Log.d(LOG_TAG, "Exception Price " + etPrice.getText().toString());
                    }
                    dialog.dismiss();
                    appendProductToOrder();
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        } else {
            appendProductToOrder();
        }
    }

    /**
     * First step of the dialog chain for a new order: a remembered user skips the picker;
     * otherwise the picker's choice leads on to zone and table selection.
     */
    private void selectUserForNewOrder() {
        if (settings.getValue(getString(R.string.setting_save_user), false)) {
            int tUserId = settings.getValue(getString(R.string.setting_last_user), 0);
            if (tUserId > 0) {
                setOrderUser(tUserId);
                selectZoneTableForNewOrder();
                return;
            }
        }
        AlertSelectUser.OnSelect onSelect = new AlertSelectUser.OnSelect() {
            @Override
            public void OnSelect(Context context, long userId) {
                setOrderUser(userId);
                selectZoneTableForNewOrder();
            }
        };
        AlertSelectUser.OnCancel onCancel = new AlertSelectUser.OnCancel() {
            @Override
            public void OnCancel() {
                // Cancelling the user picker clears the user and ends the chain, so no product is
                // added.
                setOrderUser(0);
            }
        };
        new AlertSelectUser(this, 0, onSelect, onCancel).showDialog();
    }

    /**
     * Second step: an order that already has a zone adds at once; otherwise a remembered zone is
     * used if saving tables is on, and only then is the zone/table dialog shown.
     */
    private void selectZoneTableForNewOrder() {
        if (mCurrentZoneId > 0) {
            addNewOrderProduct((int)mCurrentZoneId);
            return;
        } else {
            if (settings.getValue(getString(R.string.setting_save_table), false)) {
                int tzoneId = settings.getValue(getString(R.string.setting_last_zone), 0);
                int ttableId = settings.getValue(getString(R.string.setting_last_table), 0);
                if (tzoneId > 0) {
                    setOrderZoneTable(tzoneId, ttableId);
                    addNewOrderProduct(tzoneId);
                    return;
                }
            }
        }

        AlertSelectZoneTable.OnSelect tOnSelectZoneTable = new AlertSelectZoneTable.OnSelect() {
            @Override
            public void OnSelect(Context context, int tzoneId, int ttableId) {
                MainActivity.this.setOrderZoneTable(tzoneId, ttableId);
                addNewOrderProduct(tzoneId);
            }
        };
        AlertSelectZoneTable.OnCancel tOnCancelZoneTable = new AlertSelectZoneTable.OnCancel() {
            @Override
            public void OnCancel() {
                // Cancelling zone selection clears both the user and the zone/table, and no
                // product is added.
                setOrderUser(0);
                MainActivity.this.setOrderZoneTable(0, 0);
            }
        };
        AlertSelectZoneTable alertSelectZoneTable = new AlertSelectZoneTable(this, 0, 0, tOnSelectZoneTable, tOnCancelZoneTable);
        alertSelectZoneTable.showDialog();
    }

    /**
     * Picks the path before a product is added, by settings. Started from the map: only a
     * remembered user is applied. With setting_hide_user_zone_dialog false: remembered user and
     * zone are applied to a new empty order without dialogs. With it true: a new empty order goes
     * through the user and zone dialogs.
     */
    private void setNewOrderInfo() {
        if (settings.getValue(getString(R.string.setting_starts_from_map), false)) {
            if (orderInfo.isNew() && !orderInfo.getHasProducts()) {
                if (settings.getValue(getString(R.string.setting_save_user), false)) {
                    int tUserId = settings.getValue(getString(R.string.setting_last_user), 0);
                    if (tUserId > 0) {
                        setOrderUser(tUserId);
                    }
                }
            }
            addNewOrderProduct();
            return;
        }

        // Remembered values are applied only to a new order with no products yet, so an order
        // under way keeps its header.
        if (!settings.getValue(getString(R.string.setting_hide_user_zone_dialog), false)) {
            if (orderInfo.isNew() && !orderInfo.getHasProducts()) {
                if (settings.getValue(getString(R.string.setting_save_user), false)) {
                    int tUserId = settings.getValue(getString(R.string.setting_last_user), 0);
                    if (tUserId > 0) {
                        setOrderUser(tUserId);
                    }
                }
                if (settings.getValue(getString(R.string.setting_save_table), false)) {
                    int tzoneId = settings.getValue(getString(R.string.setting_last_zone), 0);
                    int ttableId = settings.getValue(getString(R.string.setting_last_table), 0);
                    if (tzoneId > 0) {
                        setOrderZoneTable(tzoneId, ttableId);
                    }
                }
            }
            addNewOrderProduct();
            return;
        }

        // Existing orders, or new ones that already have products, skip the dialogs and add
        // directly.
        if (orderInfo.isNew() && !orderInfo.getHasProducts()) {
            selectUserForNewOrder();
        } else {
            addNewOrderProduct();
        }
    }

    /**
     * Size step of the add-product chain; the dialog reports the chosen size id and a price
     * modifier.
     */
    private void selectProductSize() {
        AlertSelectSize.OnSelectListener onSelectSize = new AlertSelectSize.OnSelectListener() {
            @Override
            public void onSelect(int size, int sizeId, double modifier) {
                // Inside a multiple line the price is left unchanged; otherwise the modifier is
                // added. Example: 4.00 with modifier 1.50 becomes 5.50.
                if (mMultipleId == 0) {
                    mPrice += modifier;
                }
                selectProductOptions(sizeId);
            }
        };
        AlertSelectSize alertSelectSize = new AlertSelectSize(this, mProductId, onSelectSize);
        alertSelectSize.showDialog();
    }

    /**
     * Options step of the chain, with three outcomes: options switched off adds at once with no
     * options; control off with options available asks yes/no first; otherwise the options dialog
     * opens directly.
     */
    private void selectProductOptions(final int sizeId) {
        if (settings.getValue(getString(R.string.setting_desactivar_total_elaboracion), false)) {
            appendProductToOrder("", sizeId);
            return;
        }
        AlertSelectOptions.OnAllSelected onAllSelected = new AlertSelectOptions.OnAllSelected() {
            @Override
            public void OnAllSelected(int orderProductOptionsId, String options) {
                appendProductToOrder(options, sizeId);
            }
        };
        final AlertSelectOptions alertSelectOptions = new AlertSelectOptions(this, mProductId, onAllSelected);
        // Only the row count is used here, and the cursor is closed at the end once the dialogs
        // have been created.
        Cursor cOptions = db.getProductOptions(mProductId);
        if (!settings.getValue(getString(R.string.setting_activar_control_elaboracion), false) && cOptions.getCount() > 0) {
            AlertYesNo.OnYes onYes = new AlertYesNo.OnYes() {
                @Override
                public void OnYes() {
                    alertSelectOptions.showDialog();
                }
            };
            AlertYesNo.OnNo onNo = new AlertYesNo.OnNo() {
                @Override
                public void OnNo() {
                    appendProductToOrder("", sizeId);
                }
            };
            new AlertYesNo(this, getString(R.string.title_elaboracion), getString(R.string.msg_decea_elaboracion), onYes, onNo).showDialog();
        } else {
            alertSelectOptions.showDialog();
        }
        cOptions.close();
    }

    /**
     * Adds one unit of mProductId at mPrice with the chosen options, menu order and size, linked
     * to any open multiple, and shows the products tab.
     */
    private void appendProductToOrder(String elaboracion, int sizeId) {
        Double dQuantity = 1d;
        tabsOrder.setCurrentTabByTag(TAB_ORDER_PRODUCTS);
        // A true result opens a multiple with id -1 and the step count of this product. A false
        // result with an open multiple checks whether it is full.
        if (db.addOrderProduct(mCurrentOrderId, mProductId, dQuantity, mPrice, elaboracion, mCurrentMenuOrder, sizeId, mMultipleId)) {
            setMultipleId(-1, db.getProductMultipleStepCount(mProductId.intValue()));
        } else {
            if (mMultipleId != 0) {
                long productId = db.getProductIdByOrderProductId(mMultipleId);
                int multipleStepCount = db.getProductMultipleStepCount(productId);
                int orderProductMultipleCurrentCount = db.getOrderProductCurrentMultipleCount(mMultipleId);
                // The multiple closes once the lines attached reach the product's step count.
                // Example: step count 3 with 3 attached saves and closes it; a step count of 0
                // never closes it here.
                if (multipleStepCount > 0 && multipleStepCount <= orderProductMultipleCurrentCount) {
                    db.saveOrderMultiplo(mCurrentOrderId);
                    setMultipleId(0, 0);
                }                
            }
        }
        // Refreshes the order list and total whether or not the add opened a multiple.
        refreshLoaderManager(LOADER_ORDER_PRODUCTS);
    }


    /**
     * Entry to the product steps; it always goes through size selection, which then leads to
     * options.
     */
    private void appendProductToOrder() {
        selectProductSize();
    }

    /**
     * Shows a price input dialog and wires the caller's OK and cancel handlers to it. The caller
     * owns etPrice and reads its text in the OK handler; the initial text is the current price,
     * for example "0.0".
     */
    private void ifNoPrice(final EditText etPrice, double price, DialogInterface.OnClickListener onOkClickListener, DialogInterface.OnClickListener onCancelClickListener) {

        final AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(R.string.title_input_price);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout llTopLayout = new LinearLayout(this);
        llTopLayout.setOrientation(LinearLayout.VERTICAL);
        llTopLayout.setLayoutParams(params);

        LinearLayout.LayoutParams lpTextView = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpTextView.weight = 2;
        lpTextView.rightMargin = 15;

        LinearLayout.LayoutParams lpEditText = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpEditText.weight = 1;

        LinearLayout llMainLayout = new LinearLayout(this);
        llMainLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams llMainLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llMainLayoutParams.topMargin = 15;
        llMainLayoutParams.bottomMargin = 15;
        llMainLayoutParams.rightMargin = 15;
        llMainLayoutParams.leftMargin = 15;
        llMainLayout.setLayoutParams(llMainLayoutParams);
        llTopLayout.addView(llMainLayout);

        TextView tvPrice = new TextView(this);
        tvPrice.setLayoutParams(lpTextView);
        tvPrice.setGravity(Gravity.RIGHT);
        tvPrice.setText(R.string.text_price);

        etPrice.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        etPrice.setText(String.valueOf(price));
        etPrice.setSelectAllOnFocus(true);
        etPrice.setSingleLine();
        etPrice.setLayoutParams(lpEditText);
        etPrice.setTag(price);

        llMainLayout.addView(tvPrice);
        llMainLayout.addView(etPrice);

        adb.setView(llTopLayout);
        adb.setPositiveButton(R.string.button_ok, onOkClickListener);
        adb.setNegativeButton(R.string.button_cancel, onCancelClickListener);

        int idDiv = this.getResources().getIdentifier("android:id/titleDivider", null, null);
        int idTitle = this.getResources().getIdentifier("android:id/alertTitle", null, null);
        AlertDialog alertDialog = adb.create();
        alertDialog.show();

        View dv = alertDialog.findViewById(idDiv);
        if (dv != null) {
            dv.setBackgroundColor(getResources().getColor(R.color.colorBlue2));
        }
        TextView tv = (TextView)alertDialog.findViewById(idTitle);
        tv.setTextColor(getResources().getColor(R.color.colorBlue2));

        Button btn = alertDialog.getButton(Dialog.BUTTON_NEGATIVE);
        btn.setBackgroundResource(R.drawable.gris_cafe_button2);

        params = (LinearLayout.LayoutParams) btn.getLayoutParams();
        params.leftMargin = 15;
        params.rightMargin = 5;
        params.bottomMargin = 10;

        btn = alertDialog.getButton(Dialog.BUTTON_POSITIVE);
        btn.setBackgroundResource(R.drawable.gris_cafe_button);

        params = (LinearLayout.LayoutParams) btn.getLayoutParams();
        params.leftMargin = 5;
        params.rightMargin = 15;
        params.bottomMargin = 10;


        try {
            LinearLayout llParentM = (LinearLayout)btn.getParent();
            params = (LinearLayout.LayoutParams) llParentM.getLayoutParams();
            params.topMargin = 10;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles both popups: the main actions menu and an order line's menu. Items that open dialogs
     * or activities return true; the cases that end with break fall through to return false.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menuSync:
                Log.d(LOG_TAG, "Manual Sync");
                sync.setShowProgress(true);
                // Created on the UI thread so the sync result is handled there: message 1
                // re-checks the login, since a sync may change users or shifts, then reloads the
                // current order.
                Handler uiHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        if (msg.what == 1) {
                            Log.d(LOG_TAG, "Handler Success, Refresh Categories");
                            if (!checkLogged()) {
                                finish();
                            } else {
                                reloadOrder(mCurrentOrderId);
                            }
                        }
                    }
                };
                sync.setHandler(uiHandler);
                sync.updateMain();
                return true;
            case R.id.menuCalc:
                orderInfo.reloadOrderInfo();
                String summ = db.getOrderProductTotal(mCurrentOrderId);
                new AlertCalc(this, Double.parseDouble(summ)).showDialog();
                return true;
            // Opens a multiple on the chosen line. Any multiple already open is saved first. The
            // line becomes the open multiple only if its product has no step limit or has not yet
            // reached it; for example a limit of 2 with 2 attached lines does not open.
            case R.id.menuAppend:
                if (isAdmin) return true;
                if (mOrderProductId != mMultipleId) {
                    db.saveOrderMultiplo(mCurrentOrderId);
                    long productId = db.getProductIdByOrderProductId(mOrderProductId);
                    int multipleStepCount = db.getProductMultipleStepCount(productId);
                    int orderProductMultipleCurrentCount = db.getOrderProductCurrentMultipleCount(mOrderProductId);
                    if (multipleStepCount == 0 || multipleStepCount > orderProductMultipleCurrentCount) {
                        setMultipleId(mOrderProductId, multipleStepCount);
                    }
                }                
                refreshLoaderManager(LOADER_ORDER_PRODUCTS);
                break;
            // Removal needs a confirmation and then a password with REMOVE_PRODUCT. For a saved
            // order (id above 0) the kitchen printer reprints the order after the line is removed.
            case R.id.menuRemove:
                if (isAdmin) return true;
                AlertYesNo.OnYes onYes = new AlertYesNo.OnYes() {
                    @Override
                    public void OnYes() {
                        AlertInputYourPassword.OnSuccess tOnSuccess = new AlertInputYourPassword.OnSuccess() {
                            @Override
                            public void OnSuccess() {
                                if (mOrderProductId == mMultipleId) {
                                    setMultipleId(0, 0);
                                }
                                db.removeOrderProduct((long) mOrderProductId, mCurrentOrderId);
                                if (mCurrentOrderId > 0) {
                                    PrinterKitchen.printOrder(mCurrentOrderId, MainActivity.this, db, settings);
                                }
                                refreshLoaderManager(LOADER_ORDER_PRODUCTS);
                            }
                        };
                        final AlertInputYourPassword alertInputYourPassword = new AlertInputYourPassword(MainActivity.this, tOnSuccess, null, Perm.REMOVE_PRODUCT);
                        alertInputYourPassword.showDialog();
                    }
                };
                AlertYesNo alertYesNo = new AlertYesNo(this, getString(R.string.title_confirm_order_product_delete), getString(R.string.message_confirm_order_product_delete), onYes, null);
                alertYesNo.setIcoId(R.drawable.warning);
                alertYesNo.showDialog();
                break;
            // The comment dialog starts with the line's stored comment, captured when the popup
            // opened.
            case R.id.menuComment:
                if (isAdmin) return true;
                AlertInputText.OnOk tonOk = new AlertInputText.OnOk() {
                    @Override
                    public void OnOk(Context context, String comment) {
                        db.setOrderProductComment(mOrderProductId, comment);
                        refreshLoaderManager(LOADER_ORDER_PRODUCTS);
                    }
                };
                AlertInputText alertInputText = new AlertInputText(this, getString(R.string.text_your_comment), getString(R.string.text_comment), tonOk, null);
                alertInputText.setText(mOrderProductComment);
                alertInputText.showDialog();
                break;
            // Closes any open multiple before handing the order to the payment screen; the order
            // is reloaded when it returns.
            case R.id.menuCobro:
                Log.d(LOG_TAG, "menuCobro");
                setMultipleId(0, 0);
                Intent intent = new Intent(this, CobroActivity.class);
                intent.putExtra("orderId", mCurrentOrderId);
                startActivityForResult(intent, ACTIVITY_COBRO);
                return true;
            // All orders; the open-orders item below differs only in the onlyOpened extra.
            case R.id.menuOrders:
                if (isAdmin) return false;
                Log.d(LOG_TAG, "Get orders");

                Intent intent2 = new Intent(this, OrdersActivity.class);
                intent2.putExtra("onlyOpened", false);
                startActivityForResult(intent2, ACTIVITY_ORDERS);
                return true;
                
            case R.id.menuGetOpened:
                if (isAdmin) return false;
                Log.d(LOG_TAG, "Get opened");

                Intent intent3 = new Intent(this, OrdersActivity.class);
                intent3.putExtra("onlyOpened", true);
                startActivityForResult(intent3, ACTIVITY_ORDERS);
                return true;
            // Logging out stores user id 0, so checkLogged fails on the next start and the screen
            // closes.
            case R.id.menuLogOut:
                Log.d(LOG_TAG, "LogOut");
                settings.setValue(getString(R.string.setting_user_id), 0);
                finish();
                return true;

            case R.id.menuOpenCashDrawer:
                try {
                    Printer printer = new Printer(this, db, settings);
                    printer.openCashDrawer();
                } catch (Exception e) {
                    Log.d(LOG_TAG, e.getMessage());
                }
                return true;

            // Settings need a password with the SETTINGS permission; the extra true argument is
            // passed to AlertInputYourPassword unchanged.
            case R.id.menuPreferences:
                AlertInputYourPassword.OnSuccess tOnSuccess = new AlertInputYourPassword.OnSuccess() {
                    @Override
                    public void OnSuccess() {
                        Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                        startActivity(intent);
                    }
                };
                AlertInputYourPassword alertInputYourPassword = new AlertInputYourPassword(this, tOnSuccess, null, Perm.SETTINGS, true);
                alertInputYourPassword.showDialog();
                return true;

            // Opens MoneyMoveActivity after a PAGOS_INGRESO password check; a refusal shows a
            // no-access toast.
            case R.id.menuPago:
                Log.d(LOG_TAG, "Terminal function");
                tOnSuccess = new AlertInputYourPassword.OnSuccess() {
                    @Override
                    public void OnSuccess() {
                        Intent intent = new Intent(MainActivity.this, MoneyMoveActivity.class);
                        startActivity(intent);
                    }
                };
                AlertInputYourPassword.OnFailure onFailure = new AlertInputYourPassword.OnFailure() {
                    @Override
                    public void OnFailure(Context context) {
                        Toast toast = Toast.makeText(context, R.string.message_no_access, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 15);
                        toast.show();
                    }
                };
                alertInputYourPassword = new AlertInputYourPassword(this, tOnSuccess, onFailure, Perm.PAGOS_INGRESO);
                alertInputYourPassword.setTitle(getString(R.string.text_acceso_pago));
                alertInputYourPassword.showDialog();
                return true;

            // The shift-closing screen is opened only after a CLOSE_SHIFT password check.
            case R.id.menuArqueo:
                Log.d(LOG_TAG, "Terminal function");
                tOnSuccess = new AlertInputYourPassword.OnSuccess() {
                    @Override
                    public void OnSuccess() {
                        Intent intent = new Intent(MainActivity.this, CloseShiftActivity.class);
                        startActivity(intent);
                    }
                };
                onFailure = new AlertInputYourPassword.OnFailure() {
                    @Override
                    public void OnFailure(Context context) {
                        Toast toast = Toast.makeText(context, R.string.message_no_access, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 15);
                        toast.show();
                    }
                };
                alertInputYourPassword = new AlertInputYourPassword(this, tOnSuccess, onFailure, Perm.CLOSE_SHIFT);
                alertInputYourPassword.showDialog();
                return true;

            // Prints the payment report for this terminal's open shift after an INFORMES password
            // check.
            case R.id.menuInformesDePago:
                tOnSuccess = new AlertInputYourPassword.OnSuccess() {
                    @Override
                    public void OnSuccess() {
                        printInformesDePago();
                    }
                };
                onFailure = new AlertInputYourPassword.OnFailure() {
                    @Override
                    public void OnFailure(Context context) {
                        Toast toast = Toast.makeText(context, R.string.message_no_access, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 15);
                        toast.show();
                    }
                };
                alertInputYourPassword = new AlertInputYourPassword(this, tOnSuccess, onFailure, Perm.INFORMES);
                alertInputYourPassword.setTitle(getString(R.string.text_acceso_InformesDePago));
                alertInputYourPassword.showDialog();
                break;

            case R.id.menuStartFinish:
                tOnSuccess = new AlertInputYourPassword.OnSuccess() {
                    @Override
                    public void OnSuccess() {
                        DialogStartFinish dialogStartFinish = new DialogStartFinish(MainActivity.this);
                        dialogStartFinish.showDialog();
                    }
                };
                alertInputYourPassword = new AlertInputYourPassword(this, tOnSuccess, null, Perm.HORARIOS);
                alertInputYourPassword.showDialog();
                break;


        }
        return false;
    }

    /**
     * The shift is looked up from the terminal id stored in settings.
     */
    private void printInformesDePago() {
        int shiftId = db.getOpenedShift(settings.getValue(getString(R.string.setting_terminal_id), ""));
        Printer printer = new Printer(this, db, settings);
        printer.printInformesDePago(shiftId);
    }

    /**
     * Close-and-print entry: an empty order shows a toast; an order already closed is just
     * reprinted; a deleted one shows a toast; an opened one goes through the calculator and save
     * path with printing.
     */
    private void prePrintOrder() {
        if (!orderInfo.getHasProducts()) {
            Toast toast = Toast.makeText(getApplicationContext(), R.string.message_order_is_empty, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 15);
            toast.show();
            return;
        }

        // A closed order skips saving and goes straight to printOrder, which only prints it.
        if (!orderInfo.isOpened()) {
            printOrder();
            return;
        }

        if (orderInfo.isDelete()) {
            Toast toast = Toast.makeText(getApplicationContext(), R.string.message_order_is_deleted, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 15);
            toast.show();
            return;
        }

        openCalcDialog(true);
    }

    /**
     * Shows the change calculator before closing, but only when the payment method id is 1 and the
     * setting asks for it; in every other case the close starts at once.
     */
    private void openCalcDialog(final boolean printOrder) {
        if (mCurrentPaymentMethod != 1) {
            proceedCloseOrder(printOrder);
            return;
        }
        if (!settings.getValue(getString(R.string.setting_mostrar_calculadora_al_cerrar_ticket), false)) {
            proceedCloseOrder(printOrder);
            return;
        }

        // The calculator starts from the order total; closing continues from its OK button.
        String summ = db.getOrderProductTotal(mCurrentOrderId);

        AlertCalc.OnClickListener onClickListener = new AlertCalc.OnClickListener() {
            @Override
            public void onClick(double inputValue) {
                proceedCloseOrder(printOrder);
            }
        };
        new AlertCalc(this, Double.parseDouble(summ), onClickListener).showDialog();
    }

    /**
     * Closes an order in two asynchronous steps: save, then db.makeNewTicketId. The progress
     * dialog stays up across both and is hidden in each callback, including both error paths,
     * which also show a toast.
     */
    private void proceedCloseOrder(final boolean printOrder) {
        showLoading();
        db.saveOrder(Long.parseLong(""+mCurrentOrderId), mCurrentUserId, mCurrentZoneId, mCurrentTableId, mCurrentPriceListId, mCurrentSeats, mCurrentPaymentMethod, orderInfo, new DB.OnOrderSaveListener() {
            @Override
            public void onOrderSave(long result) {
                setMultipleId(0, 0);
                // Loading the saved result id gives the following steps the order's saved state
                // and id, and the kitchen copy is printed right after.
                reloadOrder(Integer.parseInt("" + result));
                printKitchen(Integer.parseInt("" + result));
                DB.OnMakeNewTicketIdListener listener = new DB.OnMakeNewTicketIdListener() {
                    @Override
                    public void onMakeNewTicketId(long orderId, long newOrderId) {
                        hideLoading();
                        // Reloaded again under the id returned with the ticket before the final
                        // print or close step.
                        reloadOrder(Integer.parseInt("" + orderId));
                        // Printing closes and prints through printOrder. Without printing, the
                        // order is marked closed here with the order's user, or the logged-in user
                        // when the order has none.
                        if (printOrder) {
                            printOrder();
                        } else {
                            db.updateOrderSetClosed(mCurrentOrderId, orderInfo.getUserId() > 0 ? orderInfo.getUserId() : settings.getValue(getString(R.string.setting_user_id), orderInfo.getUserId()), getString(R.string.text_mm_pay_order));
                            if (settings.getValue(getString(R.string.setting_starts_from_map), false)) {
                                finish();
                            } else {
                                reloadOrder(0);
                            }
                        }
                    }

                    @Override
                    public void onError(String error) {
                        hideLoading();
                        Toast toast = Toast.makeText(MainActivity.this, error.isEmpty() ? getString(R.string.error_try_again) : error, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 15);
                        toast.show();
                    }
                };
                db.makeNewTicketId(result, orderInfo.getRemoteId(), listener);
            }

            @Override
            public void onError(String error) {
                hideLoading();
                Toast toast = Toast.makeText(MainActivity.this, error.isEmpty() ? getString(R.string.error_try_again) : error, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 15);
                toast.show();
            }
        });
    }

    /**
     * Prints a pro-forma copy without closing. The order is saved first; the save callback
     * requests the ticket id and prints from that callback, and the finally block then loads a new
     * empty order.
     */
    private void printOrderLite() {
        if (!orderInfo.getHasProducts()) {
            Toast toast = Toast.makeText(getApplicationContext(), R.string.message_order_is_empty, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 15);
            toast.show();
            return;
        }

        if (orderInfo.isDelete()) {
            Toast toast = Toast.makeText(getApplicationContext(), R.string.message_order_is_deleted, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 15);
            toast.show();
            return;
        }

        reloadOrder(mCurrentOrderId);

        // Unlike proceedCloseOrder, no progress dialog is shown during this first save;
        // showLoading is called before the ticket request.
        db.saveOrder(Long.parseLong(""+mCurrentOrderId), mCurrentUserId, mCurrentZoneId, mCurrentTableId, mCurrentPriceListId, mCurrentSeats, mCurrentPaymentMethod, orderInfo, new DB.OnOrderSaveListener() {
            @Override
            public void onOrderSave(long result) {
                setMultipleId(0, 0);
                reloadOrder(Integer.parseInt("" + result));
                try {
                    DB.OnMakeNewTicketIdListener listener = new DB.OnMakeNewTicketIdListener() {
                        @Override
                        public void onMakeNewTicketId(long orderId, long newOrderId) {
                            hideLoading();
                            Printer p = new Printer(MainActivity.this, db, settings);
                            // Prints by the order id the callback receives, not mCurrentOrderId,
                            // which the finally block below resets to 0.
                            p.printOrderLite((int)orderId);
                        }

                        @Override
                        public void onError(String error) {
                            hideLoading();
                            Toast toast = Toast.makeText(MainActivity.this, error.isEmpty() ? getString(R.string.error_try_again) : error, Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 15);
                            toast.show();
                        }
                    };
                    showLoading();
                    db.makeNewTicketId(mCurrentOrderId, orderInfo.getRemoteId(), listener);
                } catch (Exception e) {
                    Log.d(LOG_TAG, e.getMessage());
                } finally {
                    // Runs as soon as the ticket request has been made, whether the print has
                    // happened yet or not.
                    reloadOrder(0);
                }
            }

            @Override
            public void onError(String error) {
                hideLoading();
                Toast toast = Toast.makeText(MainActivity.this, error.isEmpty() ? getString(R.string.error_try_again) : error, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 15);
                toast.show();
            }
        });
    }

    /**
     * Prints the client invoice for the current order and then starts a new order; an empty or
     * deleted order only shows a toast.
     */
    private void printFacturaClient() {
        if (!orderInfo.getHasProducts()) {
            Toast toast = Toast.makeText(getApplicationContext(), R.string.message_order_is_empty, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 15);
            toast.show();
            return;
        }

        if (orderInfo.isDelete()) {
            Toast toast = Toast.makeText(getApplicationContext(), R.string.message_order_is_deleted, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 15);
            toast.show();
            return;
        }

        reloadOrder(mCurrentOrderId);

        try {
            Printer p = new Printer(this, db, settings);
            p.printFacturaClient(mCurrentOrderId);
        }  catch (Exception e) {
            Log.d(LOG_TAG, e.getMessage());
        } finally {
            reloadOrder(0);
        }
    }

    /**
     * Same flow as printFacturaClient but prints through Printer.printFactura.
     */
    private void printFactura() {
        if (!orderInfo.getHasProducts()) {
            Toast toast = Toast.makeText(getApplicationContext(), R.string.message_order_is_empty, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 15);
            toast.show();
            return;
        }

        if (orderInfo.isDelete()) {
            Toast toast = Toast.makeText(getApplicationContext(), R.string.message_order_is_deleted, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 15);
            toast.show();
            return;
        }

        reloadOrder(mCurrentOrderId);


        try {
            Printer p = new Printer(this, db, settings);
            p.printFactura(mCurrentOrderId);
        }  catch (Exception e) {
            Log.d(LOG_TAG, e.getMessage());
        } finally {
            reloadOrder(0);
        }
    }

    /**
     * Close without printing: a closed order is ignored silently and a deleted one shows a toast;
     * an open one goes through the calculator and save path without printing.
     */
    private void noPrePrintOrder() {
        if (!orderInfo.isOpened()) return;

        if (orderInfo.isDelete()) {
            Toast toast = Toast.makeText(getApplicationContext(), R.string.message_order_is_deleted, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 15);
            toast.show();
            return;
        }
        openCalcDialog(false);
    }

    /**
     * Printer failures are only logged, so a kitchen printing error does not stop the close flow.
     */
    private void printKitchen(int orderId) {
        try {
            PrinterKitchen.printOrder(orderId, this, db, settings);
        } catch (Exception e) {
            Log.d(LOG_TAG, e.getMessage());
        }
    }

    /**
     * Final step of closing with printing: an opened order is first marked closed. The client
     * invoice is printed when the order has a client, otherwise the normal ticket. Whatever
     * happens, the screen then finishes back to the map or loads a new order.
     */
    private void printOrder() {
        if (orderInfo.isOpened()) {
            db.updateOrderSetClosed(mCurrentOrderId, orderInfo.getUserId() > 0 ? orderInfo.getUserId() : settings.getValue(getString(R.string.setting_user_id), orderInfo.getUserId()), getString(R.string.text_mm_pay_order));
        }

        try {
            Printer p = new Printer(MainActivity.this, db, settings);
            if (orderInfo.hasClient()) {
                p.printFacturaClient(mCurrentOrderId);
            } else {
                p.printOrder(mCurrentOrderId);
            }
        } catch (Exception e) {
            Log.d(LOG_TAG, e.getMessage());
        } finally {
            if (settings.getValue(getString(R.string.setting_starts_from_map), false)) {
                finish();
            } else {
                reloadOrder(0);
            }
        }
    }

    /**
     * Prints the receipt and kitchen copy of one order and keeps it on screen, refreshing only its
     * list; unlike printOrder() it neither closes the order nor resets the screen.
     */
    private void printOrder(int orderId) {
        mCurrentOrderId = orderId;
        try {
            Printer p = new Printer(MainActivity.this, db, settings);
            p.printOrder(mCurrentOrderId);
            PrinterKitchen.printOrder(orderId, this, db, settings);
        } catch (Exception e) {
            Log.d(LOG_TAG, e.getMessage());
        } finally {
            refreshLoaderManager(LOADER_ORDER_PRODUCTS);
        }
    }

    /**
     * Latest no-internet dialog, kept so hideNoInternetDialog can close it.
     */
    private AlertNoInternet mAlertNoInternet = null;

    /**
     * Loads an order (0 means a new one) and brings every dependent field, label and list up to
     * date. A new order's fields are reset from settings defaults; a saved order's fields are
     * copied from orderInfo, and refreshes are queued only for values that changed. Example:
     * opening a saved order with price list 3 while 2 is selected queues the price-list spinner
     * and the product grid.
     */
    private void reloadOrder(int orderId) {
        // The menu-order buttons are rebuilt first so mCurrentMenuOrder is valid before products
        // are added to the loaded order.
        refreshTramos();
        
        mCurrentOrderId = orderId;

        Log.d(LOG_TAG, "mCurrentOrderId = " + mCurrentOrderId);
        orderInfo = db.getOrder(mCurrentOrderId);
        // An open multiple in the loaded order is re-entered with id -1 unless its step count has
        // already been reached; a step count of 0 always re-enters.
        if (orderInfo.hasOpenedMultiple()) {
            long productId = db.getProductIdByOrderProductId(-1);
            int multipleStepCount = db.getProductMultipleStepCount(productId);
            int orderProductMultipleCurrentCount = db.getOrderProductCurrentMultipleCount(-1);
            if (multipleStepCount == 0 || multipleStepCount > orderProductMultipleCurrentCount) {
                setMultipleId(-1, multipleStepCount);
            }   
        }
        // The order list is refreshed for every order; other refreshes are added only when a field
        // they depend on changes.
        List<Integer> arrLoaders = new ArrayList<>();
        arrLoaders.add(LOADER_ORDER_PRODUCTS);
        // New order: a product-free order resets everything; one that already has products only
        // fills fields still below zero (or a user of 0).
        if (orderInfo.getId() == 0) {
            if (!orderInfo.getHasProducts()) {
                resetCurrentCategory();
            }
            // without the user/zone dialog the first zone, table and user are picked automatically
            boolean autoSelectFirst = !settings.getValue(getString(R.string.setting_hide_user_zone_dialog), false);
            // The default price list is stored as a string; text that does not parse gives 0.
            if (!orderInfo.getHasProducts() || mCurrentPriceListId < 0) {
                try {
                    mCurrentPriceListId = Integer.parseInt(settings.getValue(getString(R.string.setting_default_price_list), "0"));
                } catch (Exception e) {
                    mCurrentPriceListId = 0;
                }
                arrLoaders.add(LOADER_SPINNER_PRICELIST);
            }
            if (!orderInfo.getHasProducts() || mCurrentZoneId < 0) {
                try {
                    mCurrentZoneId = Integer.parseInt(settings.getValue(getString(R.string.setting_default_zone), "0"));
                } catch (Exception e) {
                    mCurrentZoneId = 0;
                }
                // Auto-selecting the first zone applies only to an empty new order with no default
                // zone; the table below is chosen within that zone the same way.
                if (autoSelectFirst && !orderInfo.getHasProducts() && mCurrentZoneId == 0) {
                    mCurrentZoneId = db.getFirstZone();
                }
                arrLoaders.add(LOADER_PRODUCTS);
            }

            if (!orderInfo.getHasProducts() || mCurrentTableId < 0) {
                mCurrentTableId = 0;
                if (autoSelectFirst && !orderInfo.getHasProducts() && mCurrentTableId == 0) {
                    mCurrentTableId = db.getFirstTable(mCurrentZoneId);
                }
            }

            // Payment method from its default setting; a parse failure gives 0, which the loader
            // then replaces with the first row if 0 is not a listed id.
            if (!orderInfo.getHasProducts() || mCurrentPaymentMethod < 0) {
                try {
                    mCurrentPaymentMethod = Integer.parseInt(settings.getValue(getString(R.string.setting_default_payment_method), "0"));
                } catch (Exception e) {
                    mCurrentPaymentMethod = 0;
                }
                arrLoaders.add(LOADER_SPINNER_PAYMENT_METHOD);
            }
            // Seats go back to the first spinner entry, stored as 0.
            if (!orderInfo.getHasProducts() || mCurrentSeats < 0) {
                mCurrentSeats = 0;
                srSeats.setSelection(0);
            }
            // The logged-in user becomes the order's user only if db still knows that user;
            // otherwise 0, or the first user when auto-selection applies.
            if (!orderInfo.getHasProducts() || mCurrentUserId == 0) {
                try {
                    mCurrentUserId = (long)settings.getValue(getString(R.string.setting_user_id), 0);
                } catch (Exception e) {
                    mCurrentUserId = 0;
                }
                if (!db.checkUserExists(mCurrentUserId)) {
                    mCurrentUserId = 0;
                }
                if (autoSelectFirst && !orderInfo.getHasProducts()) {
                    if (mCurrentUserId == 0) {
                        mCurrentUserId = db.getFirstUser();
                    }
                }
            }
        } else {
            // Saved order: each field is copied from orderInfo, and price list, zone and payment
            // method changes queue the loaders or product refreshes that depend on them.
            if (mCurrentPriceListId != orderInfo.getPriceListId()) {
                mCurrentPriceListId = orderInfo.getPriceListId();
                arrLoaders.add(LOADER_SPINNER_PRICELIST);
                arrLoaders.add(LOADER_PRODUCTS);
            }
            if (mCurrentZoneId != orderInfo.getZoneId()) {
                mCurrentZoneId = orderInfo.getZoneId();
                arrLoaders.add(LOADER_PRODUCTS);
            }
            if (mCurrentTableId != orderInfo.getTableId()) {
                mCurrentTableId = orderInfo.getTableId();
            }
            if (mCurrentPaymentMethod != orderInfo.getPaymentMethod()) {
                mCurrentPaymentMethod = orderInfo.getPaymentMethod();
                arrLoaders.add(LOADER_SPINNER_PAYMENT_METHOD);
            }
            // The spinner is moved to the stored seat position, which later calls onItemSelected
            // and writes the same value back.
            if (mCurrentSeats != orderInfo.getSeats()) {
                mCurrentSeats = orderInfo.getSeats();
                srSeats.setSelection(mCurrentSeats);
            }
            if (mCurrentUserId != orderInfo.getUserId()) {
                mCurrentUserId = orderInfo.getUserId();
            }
        }
        // Labels are refreshed for both new and saved orders, after all fields have been set.
        refreshOrderInfoZoneTable();
        refreshOrderInfoUser();

        if (orderInfo.hasKitchen()) {
            btnPrintKitchen.setVisibility(View.GONE);
        } else {
            btnPrintKitchen.setVisibility(View.GONE);
        }

        // Orders with products open on the products tab; empty ones on the info tab, where zone
        // and table are chosen.
        if (orderInfo.getHasProducts()) {
            tabsOrder.setCurrentTabByTag(TAB_ORDER_PRODUCTS);
        } else {
            tabsOrder.setCurrentTabByTag(TAB_ORDER_INFO);
        }

        // The client field shows the order's client name.
        etClient.setText(orderInfo.getClientName());

        // Before registerLoaders has run, only the field values are set; the loaders pick up this
        // state when initLoader creates them.
        if (loadersInited) {
            refreshLoaderManager(arrLoaders.toArray(new Integer[arrLoaders.size()]));
        }
    }

    /**
     * New orders start in "all products" (0) unless the setting asks for a default category; a
     * default that does not parse also gives 0.
     */
    private void resetCurrentCategory() {
        if (!settings.getValue(getString(R.string.setting_emprezar_el_ticket_nuevo_desde_familia), false)) {
            mCurrentCategory = 0;
        } else {
            String sCurrentCategory = settings.getValue(getString(R.string.setting_default_category), "");
            int category = 0;
            try {
                category =Integer.parseInt(sCurrentCategory);
            } catch (Exception e) {
                e.printStackTrace();
            }
            mCurrentCategory = category;
        }
    }

    /**
     * Non-cancellable progress dialog: neither a touch outside nor the back key closes it, so it
     * stays until a save callback calls hideLoading.
     */
    private void showLoading() {
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getString(R.string.message_please_wait));
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    /**
     * Calling it when nothing is shown does nothing, since the field is checked and cleared.
     */
    private void hideLoading() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        mProgressDialog = null;
    }

    /**
     * Clock ticker used by onResume: sends message 1 to the UI handler, then sleeps one second,
     * until shouldContinue is false.
     */
    class MyTimer implements Runnable {
        private Handler h;

        public MyTimer(Handler h) {
            this.h = h;
        }

        @Override
        public void run() {
            try {
                // Reads the activity's volatile shouldContinue, so onStop ends the loop after at
                // most one more tick; an interrupt ends it at once through the catch below.
                while (shouldContinue) {
                    h.sendEmptyMessage(1);
                    TimeUnit.SECONDS.sleep(1);
                }
            } catch (InterruptedException e) {
                Log.d(LOG_TAG, "Timer Exception");
            }
        }
    }

    /**
     * Flat list of product cells and divider rows for the grid. Dividers are empty rows that the
     * span lookup in initProductAdapter widens to the full row.
     */
    private static class MyProductAdapter extends RecyclerView.Adapter<MyProductAdapter.MyViewHolder> {
        private ArrayList<MyProductInfo> mProducts = new ArrayList<>();
        /**
         * Receives the activity, so a cell tap reaches MainActivity.onClick with the inner button
         * view and its product tag.
         */
        private View.OnClickListener mOnClickListener;
        private Image mImage;

        public MyProductAdapter(View.OnClickListener onClickListener, Image image) {
            mOnClickListener = onClickListener;
            mImage = image;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated without a parent, so the cell's width and height come from the
            // RecyclerView's default layout params rather than the root's XML layout params.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_grid_products, null, false);
            return new MyViewHolder(view);
        }

        /**
         * Positions outside the list give null, which the span lookup treats like a divider.
         */
        public MyProductInfo getItem(int position) {
            if (position >= 0 && position < mProducts.size()) {
                return mProducts.get(position);
            }
            return null;
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            holder.bind(getItem(position));
        }

        @Override
        public int getItemCount() {
            return mProducts.size();
        }

        /**
         * Rebuilds the list from a fresh cursor, inserting a divider each time "product_parent_id"
         * changes. Example: parents 1, 1, 2, 3, 3 give P P D P D P P, seven rows. A negative
         * category adds no dividers; the cursor is closed here, so callers must not reuse it.
         */
        public void swap(Cursor c, int category) {
            mProducts.clear();
            if (c == null) {
                notifyDataSetChanged();
                return;
            }
            // Starts at -1 so the first row always enters the parent branch; the list is still
            // empty then, so no leading divider is added.
            int lastParent = -1;
            while (c.moveToNext()) {
                int parentId = c.getInt(c.getColumnIndex("product_parent_id"));
                if (parentId != lastParent && category >= 0) {
                    // a divider row separates groups of products with different parents
                    if (!mProducts.isEmpty()) {
                        mProducts.add(new MyProductInfo());
                    }
                    lastParent = parentId;
                }
                mProducts.add(new MyProductInfo(c));
            }
            // Closed after copying every row into MyProductInfo objects, so binding never reads
            // the cursor again.
            c.close();
            notifyDataSetChanged();
        }

        /**
         * Plain snapshot of one product row, or a divider marker when built with the no-argument
         * constructor.
         */
        public static class MyProductInfo {
            private boolean mIsDivider = false;
            private int mParentId;
            private String mProductName;
            private double mProductPrice;
            private String mPriceText;
            private int mTextColor;
            private int mProductId;
            private String mImage;
            private int mBackgroundColor;

            /**
             * Divider rows carry no data; bind hides their button.
             */
            public MyProductInfo() {
                mIsDivider = true;
            }

            /**
             * Copies the current cursor row. Unreadable price, text colour or background fall back
             * to 0.0, 0 (transparent) and -1 (opaque white).
             */
            public MyProductInfo(Cursor c) {
                mParentId = c.getInt(c.getColumnIndex("product_parent_id"));
                mProductName = c.getString(c.getColumnIndex("product_name"));
                mProductPrice = 0.0;
                try {
                    mProductPrice = c.getDouble(c.getColumnIndex("product_price"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mPriceText = "";
                // A price of 0 or less shows no price text; otherwise two decimals in the default
                // locale, for example 3.5 gives "3.50" or "3,50".
                if (mProductPrice > 0.0) {
                    mPriceText = String.format("%.2f", mProductPrice);
                }
                mTextColor = 0;
                try {
                    mTextColor = Color.parseColor(c.getString(c.getColumnIndex("product_text_color")));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mProductId = c.getInt(c.getColumnIndex("_id"));
                mImage = c.getString(c.getColumnIndex("product_image")).trim();
                mBackgroundColor = -1;
                try {
                    mBackgroundColor = Color.parseColor(c.getString(c.getColumnIndex("product_background")));
                } catch (Exception e) {
                    Log.d(LOG_TAG, e.getMessage());
                }
            }

            public boolean isDivider() {
                return mIsDivider;
            }

            public int getParentId() {
                return mParentId;
            }

            public int getTextColor() {
                return mTextColor;
            }

            public int getProductId() {
                return mProductId;
            }

            public int getBackgroundColor() {
                return mBackgroundColor;
            }

            public String getProductName() {
                return mProductName;
            }

            public String getPriceText() {
                return mPriceText;
            }

            public String getImage() {
                return mImage;
            }

            public double getPrice() {
                return mProductPrice;
            }
        }

        /**
         * Holds one grid cell; the same holder is reused for product and divider rows, so bind
         * sets visibility in both branches.
         */
        private class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private MyProductInfo mItem;
            private View mView;
            private RelativeLayout mButton;
            private TextView tvName;
            private TextView tvPrice;
            private ImageView ivImage;

            public MyViewHolder(View view) {
                super(view);
                mView = view;
                mButton = (RelativeLayout) mView.findViewById(R.id.llButtonProduct);
                tvName = (TextView) mView.findViewById(R.id.tvGridProductItem);
                tvPrice = (TextView) mView.findViewById(R.id.tvGridProductPrice);
                mButton.setOnClickListener(this);
                ivImage = (ImageView) mView.findViewById(R.id.imageView);
            }

            /**
             * A null or divider item hides the button, a product shows and fills it.
             */
            public void bind(MyProductInfo item) {
                mItem = item;
                if (item != null && !item.isDivider()) {
                    initProduct(item);
                } else {
                    initDivider();
                }
            }

            private void initDivider() {
                mButton.setVisibility(View.GONE);
            }

            /**
             * Fills the cell and stores the product _id under R.id.attr_int, which onClick in the
             * activity reads; the background shades come from setRelativeLayoutDrawable.
             */
            private void initProduct(MyProductInfo info) {
                mButton.setVisibility(View.VISIBLE);
                tvName.setText(info.getProductName());
                tvPrice.setText(info.getPriceText());
                tvName.setTextColor(info.getTextColor());
                tvPrice.setTextColor(info.getTextColor());
                mButton.setTag(R.id.attr_int, info.getProductId());
                String sImage = info.getImage();
                if (sImage.length() > 0) {
                    mImage.getImage(ivImage, sImage);
                    ivImage.setVisibility(View.VISIBLE);
                } else {
                    ivImage.setVisibility(View.GONE);
                }
                MainActivity.setRelativeLayoutDrawable(mButton, info.getBackgroundColor());
            }

            /**
             * Only real products are forwarded, and the button view, not the item view, is passed
             * so the activity sees R.id.llButtonProduct.
             */
            @Override
            public void onClick(View view) {
                if (mItem != null && !mItem.isDivider() && mOnClickListener != null) {
                    mOnClickListener.onClick(mButton);
                }
            }
        }
    }

    /**
     * Non-static so bindView can read orderInfo, db and hideMenuOrder. It fills the parts of each
     * order line that a column-to-view mapping cannot, then lets the superclass bind quantity and
     * total.
     */
    private class MyOrderProductAdapter extends SimpleCursorAdapter {
        public MyOrderProductAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
            super(context, layout, c, from, to, flags);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ImageView imgRem = (ImageView) view.findViewById(R.id.imgRemOrderProduct);
            ImageView imgAction = (ImageView) view.findViewById(R.id.imgActionOrderProduct);
            // Tags read by onClick: the delete icon carries the line _id, and the action icon
            // carries the cursor position used to move the adapter's cursor back to this row.
            imgRem.setTag(cursor.getInt(cursor.getColumnIndex("_id")));
            imgAction.setTag(cursor.getPosition());
            long dependId = cursor.getLong(cursor.getColumnIndex("orders_products_depend_id"));
            boolean productMultiple = cursor.getInt(cursor.getColumnIndex("product_multiple")) > 0;
            // The action icon is shown only while the order is opened; the delete icon is hidden
            // in both branches.
            if (orderInfo.isOpened()) {
                imgRem.setVisibility(View.GONE);
                imgAction.setVisibility(View.VISIBLE);
            } else {
                imgRem.setVisibility(View.GONE);
                imgAction.setVisibility(View.GONE);
            }
            TextView tvName = (TextView) view.findViewById(R.id.tvOrderProductName);
            String productName = cursor.getString(cursor.getColumnIndex("product_name"));
            String sizeName = cursor.getString(cursor.getColumnIndex("size_name"));
            // The size name, when present, goes on a second line under the product name, giving
            // "name\nsize".
            tvName.setText(productName + (sizeName != null && sizeName.length() != 0 ? "\n" + sizeName : ""));
            TextView tvMenuOrder = (TextView) view.findViewById(R.id.tvOrderProductMenuOrder);
            TextView tvMenuOrderChild = (TextView) view.findViewById(R.id.tvOrderProductMenuOrderChild);
            int menuOrder = cursor.getInt(cursor.getColumnIndex("orders_products_menu_order"));
            // Lines of multiple products, or all lines when hideMenuOrder is set, get no
            // menu-order label; INVISIBLE keeps its space so columns stay aligned.
            if (!hideMenuOrder && !productMultiple) {
                tvMenuOrder.setVisibility(View.VISIBLE);
                String tramoName = db.getTramoName(menuOrder);
                tvMenuOrder.setText(tramoName);
                tvMenuOrderChild.setText(tramoName);
            } else {
                tvMenuOrder.setVisibility(View.INVISIBLE);
                tvMenuOrderChild.setText("");
            }
            TextView tvOptions = (TextView) view.findViewById(R.id.tvOrderProductOptions);
            long productId = cursor.getLong(cursor.getColumnIndex("orders_products_product"));
            String options = cursor.getString(cursor.getColumnIndex("orders_products_options"));
            // Options are turned into text by db and joined with "; "; an empty result hides the
            // row.
            String optionString = db.getOrderProductOptionString(productId, options, "; ");
            if (optionString.length() > 0) {
                tvOptions.setText(optionString);
                tvOptions.setVisibility(View.VISIBLE);
            } else {
                tvOptions.setVisibility(View.GONE);
            }
            TextView tvQuantity = (TextView) view.findViewById(R.id.tvOrderProductQuantity);
            TextView tvTotal = (TextView) view.findViewById(R.id.tvOrderProductTotal);
            LinearLayout llMainLayout = (LinearLayout) view.findViewById(R.id.llMainLayout);
            LinearLayout.LayoutParams lpData = (LinearLayout.LayoutParams) ((LinearLayout) view.findViewById(R.id.llDataLayout)).getLayoutParams();
            // Child lines (non-zero depend id) show only an indented name with the child
            // menu-order label; quantity, total and actions are hidden, and heights and the left
            // margin come from the child dimensions.
            if (dependId != 0) {
                tvMenuOrderChild.setVisibility(View.VISIBLE);
                imgRem.setVisibility(View.GONE);
                imgAction.setVisibility(View.GONE);
                tvMenuOrder.setVisibility(View.GONE);
                tvQuantity.setVisibility(View.GONE);
                tvTotal.setVisibility(View.GONE);
                llMainLayout.setMinimumHeight(context.getResources().getDimensionPixelOffset(R.dimen.order_item_min_height_child));
                lpData.height = context.getResources().getDimensionPixelOffset(R.dimen.order_item_data_min_height_child);
                lpData.leftMargin = context.getResources().getDimensionPixelOffset(R.dimen.order_item_data_min_height_child);
            } else {
                tvMenuOrderChild.setVisibility(View.GONE);
                tvQuantity.setVisibility(View.VISIBLE);
                tvTotal.setVisibility(View.VISIBLE);
                llMainLayout.setMinimumHeight(context.getResources().getDimensionPixelOffset(R.dimen.order_item_min_height_normal));
                lpData.height = context.getResources().getDimensionPixelOffset(R.dimen.order_item_data_min_height_normal);
                lpData.leftMargin = 0;
            }
            // Called last so the superclass binds quantity and total through the from/to mapping
            // after the layout changes above.
            super.bindView(view, context, cursor);
        }
    }
}
