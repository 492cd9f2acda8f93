/*
 * Defines the on-device SQLite schema of a point-of-sale app and wraps the database calls the rest
 * of the app uses. Table and column names live in public constants, so queries elsewhere and the
 * migration steps here share the same strings. The platform helper calls onCreate for a new file
 * and onUpgrade for an older one. Both go through updateDatabase, which replays numbered schema
 * steps in order, so a fresh install and an upgraded one end up with the same tables. Call openDB
 * before any other wrapper method, because each of them works through the shared db field that
 * openDB fills; closeDB releases that handle.
 */
package ua.com.telvolio.steeltpv;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

/**
 * Each instance is its own helper with its own connection, kept in db. The constants below name
 * tables and columns. Their SQL types and defaults are set only by the migration steps in
 * updateDatabase, so to learn a column's type, find the step that created or added it.
 */
class MyDBHandler extends SQLiteOpenHelper {


    /**
     * Nearly every table created here has COLUMN_ID as an INTEGER PRIMARY KEY; error_list spells
     * _id literally, and product_option has no _id. SQLite assigns the next rowid when an insert
     * leaves _id out, and Android cursor adapters expect a column named _id.
     */
    public static final String TABLE_USERS = "user";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_USER_LOGIN = "user_login";
    public static final String COLUMN_USER_NAME = "user_name";
    public static final String COLUMN_USER_PASSWORD = "user_password";
    /**
     * Added by step 38 with DEFAULT 0, so users that already existed then read 0 here.
     */
    public static final String COLUMN_USER_PERM = "user_perm";

    /**
     * category_order (step 46) has DEFAULT 0. category_text_color (step 53) has no default, so
     * older categories hold NULL in it.
     */
    public static final String TABLE_CATEGORY = "category";
    public static final String COLUMN_CATEGORY_NAME = "category_name";
    public static final String COLUMN_CATEGORY_BACKGROUND = "category_background";
    public static final String COLUMN_CATEGORY_IMAGE = "category_image";
    public static final String COLUMN_CATEGORY_TEXT_COLOR = "category_text_color";
    public static final String COLUMN_CATEGORY_ORDER = "category_order";



    public static final String TABLE_PRODUCT = "product";
    public static final String COLUMN_PRODUCT_NAME = "product_name";
    /**
     * Indexed since step 2, so lookups of products by parent id use that index.
     */
    public static final String COLUMN_PRODUCT_PARENT = "product_parent_id";
    public static final String COLUMN_PRODUCT_BACKGROUND = "product_background";
    public static final String COLUMN_PRODUCT_IMAGE = "product_image";
    public static final String COLUMN_PRODUCT_PRICE = "product_price";
    public static final String COLUMN_PRODUCT_PRICE_TEXT = "product_price_text";
    /**
     * Added in step 16 without a default, so products that existed at that upgrade hold NULL here,
     * not 0.
     */
    public static final String COLUMN_PRODUCT_KITCHEN = "product_kitchen";//0-dont print 1-print in kitchen
    public static final String COLUMN_PRODUCT_KITCHENNAME = "product_kitchenname";
    public static final String COLUMN_PRODUCT_TEXT_COLOR = "product_text_color";
    public static final String COLUMN_PRODUCT_PRINTNAME = "product_printname";
    public static final String COLUMN_PRODUCT_TAX = "product_tax";
    /**
     * Declared REAL by step 4, so fractional quantities are kept as they are.
     */
    public static final String COLUMN_PRODUCT_QUANTITY = "product_quantity";
    public static final String COLUMN_PRODUCT_SORT_ORDER = "product_sort_order";
    public static final String COLUMN_PRODUCT_FAVORITE = "product_favorite";
    public static final String COLUMN_PRODUCT_PRINTERS = "product_printers";
    public static final String COLUMN_PRODUCT_MULTIPLE = "product_multiple";
    public static final String COLUMN_PRODUCT_MULTIPLE_STEPS = "product_multisteps";
    /**
     * product_multiple (INTEGER DEFAULT 0) and this REAL DEFAULT 0.0 column were both added in
     * step 54; product_multisteps followed in step 57, also with DEFAULT 0.
     */
    public static final String COLUMN_PRODUCT_SUPLEMENTO_MULTIPLE = "product_prodsuplmultiple";

    public static final String TABLE_ZONE = "zone";
    public static final String COLUMN_ZONE_NAME = "zone_name";
    /**
     * Added by step 29 with DEFAULT 0, so every zone that existed then reads 0 until something
     * writes the column.
     */
    public static final String COLUMN_ZONE_ACIVE = "zone_active";

    public static final String TABLE_SIZES = "sizes";
    public static final String COLUMN_SIZE_NAME = "size_name";
    public static final String COLUMN_SIZE_SORT_ORDER = "size_sort_order";
    /**
     * Step 48 declares this column INTEGER DEFAULT 0. INTEGER affinity keeps a value such as 1.5
     * as REAL, because converting it would lose data, so fractional factors survive as written.
     */
    public static final String COLUMN_SIZE_VALUE = "size_value";//size factor

    /**
     * Links rows of products and sizes by their ids. Step 48 creates no index on these columns, so
     * lookups by product id scan the whole table.
     */
    public static final String TABLE_PRODUCT_SIZES = "product_sizes";
    public static final String COLUMN_PRODUCT_SIZE_PRODUCT_ID = "product_size_product_id";
    public static final String COLUMN_PRODUCT_SIZE_SIZE_ID = "product_size_size_id";
    public static final String COLUMN_PRODUCT_SIZE_SORT_ORDER = "product_size_sort_order";
    public static final String COLUMN_PRODUCT_SIZE_SUPLE = "product_size_value";//price of product size
    /**
     * REAL DEFAULT 0.0, created together with the size-price column in step 48.
     */
    public static final String COLUMN_PRODUCT_SIZE_ESCANDALLO = "product_size_escandallo";

    /**
     * The table is named "tables". Its column constants are spelled with a lower-case l
     * (COLUMN_TABlE_*), and any code that uses them must spell them the same way.
     */
    public static final String TABLE_TABLE = "tables";
    public static final String COLUMN_TABlE_NAME = "table_name";
    /**
     * Indexed in step 3 so that tables can be listed by zone.
     */
    public static final String COLUMN_TABlE_ZONE = "table_zone";

    public static final String TABLE_PRICELIST = "pricelist";
    public static final String COLUMN_PRICELIST_NAME = "pricelist_name";

    public static final String TABLE_TRAMOS = "tramos";
    public static final String COLUMN_TRAMO_NAME = "tramo_name";
    public static final String COLUMN_TRAMO_SORT_ORDER = "tramo_sort_order";

    /**
     * Holds one price row per product and pricelist pair. Only the product id is indexed (step 3),
     * and nothing here enforces one row per pair.
     */
    public static final String TABLE_PRICES = "prices";
    public static final String COLUMN_PRICES_PRODUCT_ID = "prices_product_id";
    public static final String COLUMN_PRICES_PRICELIST = "prices_pricelist_id";
    public static final String COLUMN_PRICES_PRICE = "prices_price";

    /**
     * Grows from step 5 through step 45. Each ALTER that has no DEFAULT leaves NULL in that column
     * for rows created before the step.
     */
    public static final String TABLE_ORDER = "orders";
    public static final String COLUMN_ORDERS_TABLE = "orders_table";
    public static final String COLUMN_ORDERS_ZONE = "orders_zone";
    public static final String COLUMN_ORDERS_USER = "orders_user";
    public static final String COLUMN_ORDERS_CLIENT = "orders_client";
    public static final String COLUMN_ORDERS_CLIENT_ID = "orders_client_id";
    public static final String COLUMN_ORDERS_CLIENT_DNI = "orders_client_dni";
    public static final String COLUMN_ORDERS_CLIENT_JSON = "orders_client_json";
    public static final String COLUMN_ORDERS_PRICELIST = "orders_pricelist";
    public static final String COLUMN_ORDERS_TOTAL = "orders_total";
    public static final String COLUMN_ORDERS_PAYMENT_METHOD = "orders_payment_method";
    public static final String COLUMN_ORDERS_PAYMENT_METHOD_NAME = "orders_payment_method_name";
    /**
     * Status codes declared next to orders_status. This class only declares them and never writes
     * that column itself.
     */
    public static final int ORDER_STATUS_DELETE = -1;
    public static final int ORDER_STATUS_OPEN = 1;
    public static final int ORDER_STATUS_CLOSE = 2;
    public static final String COLUMN_ORDERS_STATUS = "orders_status";
    public static final String COLUMN_ORDERS_NULO_ID = "orders_nulo_id";
    public static final String COLUMN_ORDERS_NULO_REASON = "orders_nulo_reason";
    public static final String COLUMN_ORDERS_NULO_NEW_TICKET = "orders_nulo_new_ticket";

    /**
     * SQLite has no DATE type, so these columns get NUMERIC affinity: text dates stay text and
     * numbers stay numbers. orders_date_added is indexed from step 5.
     */
    public static final String COLUMN_ORDERS_DATE_ADDED = "orders_date_added";
    public static final String COLUMN_ORDERS_DATE_EDIT = "orders_date_edit";

    /**
     * Step 13 adds this without a default, then sets every existing order to SEND_STATUS_FALSE so
     * that a filter on = 0 matches them.
     */
    public static final String COLUMN_ORDERS_SEND = "orders_send";
    /**
     * DEFAULT 0 (step 16), so 0 marks a row that was never given a remote id.
     */
    public static final String COLUMN_ORDERS_REMOTE_ID = "orders_remote_id";

    /**
     * DEFAULT 0 from step 20 and indexed in step 40, so orders can be selected per shift.
     */
    public static final String COLUMN_ORDERS_SHIFT_ID = "orders_shift_id";
    public static final String COLUMN_ORDERS_TICKET = "orders_ticket";

    /**
     * DEFAULT 1 (step 25), so orders that existed before this column count as one seat.
     */
    public static final String COLUMN_ORDERS_SEATS = "orders_seats";

    public static final String COLUMN_ORDERS_PRINTED = "orders_printed";
    /**
     * Step 36 indexes the uuid column. The sync time column is DATE, which means NUMERIC affinity,
     * the same as the other date columns.
     */
    public static final String COLUMN_ORDERS_SYNC_UUID = "orders_sync_uuid";
    public static final String COLUMN_ORDERS_SYNC_TIME = "orders_sync_time";




    /**
     * Order lines. They are indexed by order id from step 5 and by depend id from step 56, so
     * lookups by either column use an index.
     */
    public static final String TABLE_ORDER_PRODUCT = "orders_products";
    public static final String COLUMN_ORDERS_PRODUCTS_ORDER = "orders_products_order";
    public static final String COLUMN_ORDERS_PRODUCTS_PRODUCT = "orders_products_product";
    public static final String COLUMN_ORDERS_PRODUCTS_DEPEND_ID = "orders_products_depend_id";
    public static final String COLUMN_ORDERS_PRODUCTS_QUANTITY = "orders_products_quantity";
    public static final String COLUMN_ORDERS_PRODUCTS_PRICE = "orders_products_price";
    /**
     * REAL with no default (step 8), so lines written before then hold NULL here.
     */
    public static final String COLUMN_ORDERS_PRODUCTS_PRICE_MAIN = "orders_products_price_main";//цена на прайс листе
    public static final String COLUMN_ORDERS_PRODUCTS_TOTAL = "orders_products_total";
    public static final String COLUMN_ORDERS_PRODUCTS_TAX = "orders_products_tax";
    public static final String COLUMN_ORDERS_PRODUCTS_DATE = "orders_products_datetime";
    /**
     * Step 16 adds this with DEFAULT 0, so every line that existed at that upgrade reads as 0.
     */
    public static final String COLUMN_ORDERS_PRODUCTS_SAVE = "orders_products_save"; //0- new 1- save
    public static final String COLUMN_ORDERS_PRODUCTS_KITCHEN = "orders_products_kitchen";
    /**
     * REAL DEFAULT 0.0 (step 16), so partial quantities are kept as they are.
     */
    public static final String COLUMN_ORDERS_PRODUCTS_KITCHEN_QUANTITY = "orders_products_kitchen_quantity";
    public static final String COLUMN_ORDERS_PRODUCTS_OPTIONS = "orders_products_options";
    /**
     * DEFAULT 0 (step 16), the same rule as the other remote-id columns.
     */
    public static final String COLUMN_ORDERS_PRODUCTS_REMOTE_ID = "orders_products_remote_id";
    public static final String COLUMN_ORDERS_PRODUCTS_MENU_ORDER = "orders_products_menu_order";
    public static final String COLUMN_ORDERS_PRODUCTS_SIZE_ID = "orders_products_size_id";
    public static final String COLUMN_ORDERS_PRODUCTS_COMMENT = "orders_products_comment";
    /**
     * REAL DEFAULT 0.0 (step 44), so lines that existed then start at zero.
     */
    public static final String COLUMN_ORDERS_PRODUCTS_QUANTITY_COBRO = "orders_products_quantity_cobro";

    /**
     * options, option_value and product_option all come from step 16, and from the start they
     * carry tmpdel with DEFAULT 0.
     */
    public static final String TABLE_OPTION = "options";
    public static final String COLUMN_OPTION_NAME = "option_name";
    public static final String COLUMN_OPTION_SORT_ORDER = "option_sort_order";

    public static final String TABLE_OPTION_VALUE = "option_value";
    /**
     * Step 16 declares this column TEXT and indexes it, so values are looked up by option through
     * the index.
     */
    public static final String COLUMN_OPTION_VALUE_OPTION = "option_value_option";
    public static final String COLUMN_OPTION_VALUE_NAME = "option_value_name";
    public static final String COLUMN_OPTION_VALUE_PRICE = "option_value_price";
    /**
     * Added in step 59 with DEFAULT 0, so values that existed then read 0.
     */
    public static final String COLUMN_OPTION_VALUE_NOT_PRINT = "option_value_not_print";

    /**
     * This table has no _id column and no unique constraint. Rows are reached by product id, which
     * is indexed, and nothing here stops duplicate product-option pairs.
     */
    public static final String TABLE_PRODUCT_OPTION = "product_option";
    public static final String COLUMN_PRODUCT_OPTION_PRODUCT = "product_option_product";
    public static final String COLUMN_PRODUCT_OPTION_OPTION = "product_option_option";
    public static final String COLUMN_PRODUCT_OPTION_SORT_ORDER = "product_option_sort_order";

    /**
     * Codes stored in money_move_type. Step 11 uses them to classify rows that existed before the
     * column did.
     */
    public static final int MONEY_MOVE_TYPE_INIT = 1;
    public static final int MONEY_MOVE_TYPE_SALE = 2;
    public static final int MONEY_MOVE_TYPE_PAYMENT = 3;

    /**
     * Created in step 8. The type column came in step 11, shift in step 12, remote id in step 16
     * and payment type in step 37.
     */
    public static final String TABLE_MONEY_MOVE = "money_move";
    public static final String COLUMN_MONEY_MOVE_DATE_ADDED = "money_move_date_added";
    public static final String COLUMN_MONEY_MOVE_DATE_EDIT = "money_move_date_edit";
    public static final String COLUMN_MONEY_MOVE_STATUS = "money_move_status";//-1 delete 1 save 2close
    public static final String COLUMN_MONEY_MOVE_TYPE = "money_move_type";
    public static final String COLUMN_MONEY_MOVE_DEBET = "money_move_debet";
    public static final String COLUMN_MONEY_MOVE_CREDIT = "money_move_credit";
    public static final String COLUMN_MONEY_MOVE_USER = "money_move_user";
    public static final String COLUMN_MONEY_MOVE_DESCRIPTION = "money_move_description";
    public static final String COLUMN_MONEY_MOVE_ORDER = "money_move_order";
    public static final String COLUMN_MONEY_MOVE_SHIFT = "money_move_shift";
    public static final String COLUMN_MONEY_MOVE_REMOTE_ID = "money_move_remote_id";
    /**
     * INTEGER DEFAULT 0, added in step 37 along with the payment_type table.
     */
    public static final String COLUMN_MONEY_MOVE_PAYMENT_TYPE = "money_move_payment_type";


    /**
     * These are the same three codes that the inline comment on money_move_status lists.
     */
    public static final int MONEY_MOVE_STATUS_DELETE = -1;
    public static final int MONEY_MOVE_STATUS_SAVE = 1;
    public static final int MONEY_MOVE_STATUS_CLOSE = 2;

    /**
     * Created in step 8 and extended by steps 12, 13, 16, 22, 23, 28, 31, 41 and 60, so later
     * columns are NULL or default in older rows.
     */
    public static final String TABLE_SHIFT = "shift";
    public static final String COLUMN_SHIFT_DATE_ADDED = "shift_date_added";
    public static final String COLUMN_SHIFT_DATE_EDIT = "shift_date_edit";
    public static final String COLUMN_SHIFT_STATUS = "shift_status";//-1 delete 1 save 2close
    public static final String COLUMN_SHIFT_TOTAL = "shift_total";
    public static final String COLUMN_SHIFT_INITIAL_BALANCE = "shift_initial_balance";
    /**
     * REAL DEFAULT 0.0, added by step 60, which is the newest step.
     */
    public static final String COLUMN_SHIFT_INITIAL_BALANCE_DIFF = "shift_initial_balance_diff";
    public static final String COLUMN_SHIFT_INITIAL_BALANCE_REAL = "shift_initial_balance_real";
    public static final String COLUMN_SHIFT_SALES = "shift_sales";
    public static final String COLUMN_SHIFT_PAYMENTS = "shift_payments";
    public static final String COLUMN_SHIFT_INCOME = "shift_income";
    public static final String COLUMN_SHIFT_DIFFERENCE = "shift_difference";
    public static final String COLUMN_SHIFT_TOTAL_CASHBOX = "shift_total_cashbox";
    public static final String COLUMN_SHIFT_TOTAL_BANK = "shift_total_bank";
    public static final String COLUMN_SHIFT_USER = "shift_user";
    public static final String COLUMN_SHIFT_COMMENT = "shift_comment";
    /**
     * Step 13 adds and indexes this column, then backfills every shift that existed then to
     * SEND_STATUS_FALSE.
     */
    public static final String COLUMN_SHIFT_SEND = "shift_send";
    public static final String COLUMN_SHIFT_REMOTE_ID = "shift_remote_id";

    public static final String COLUMN_SHIFT_DIFFERENCE_TERMINAL = "shift_difference_terminal";
    public static final String COLUMN_SHIFT_FINAL_BALANCE = "shift_final_balance";
    public static final String COLUMN_SHIFT_COMMENT_TERMINAL = "shift_comment_terminal";

    public static final String COLUMN_SHIFT_LOCALE = "shift_locale";
    public static final String COLUMN_SHIFT_FIRM = "shift_firm";

    public static final String COLUMN_SHIFT_TICKET = "shift_ticket";
    public static final String COLUMN_SHIFT_LOCALE_NAME = "shift_locale_name";
    public static final String COLUMN_SHIFT_FIRM_NAME = "shift_firm_name";


    /**
     * Only delete and save are declared for shifts.
     */
    public static final int MONEY_SHIFT_STATUS_DELETE = -1;
    public static final int MONEY_SHIFT_STATUS_SAVE = 1;

    public static final String TABLE_MONEY = "money";
    public static final String COLUMN_MONEY_NAME = "money_name";
    public static final String COLUMN_MONEY_VALUE = "money_value";
    /**
     * INTEGER DEFAULT 0, added in step 58.
     */
    public static final String COLUMN_MONEY_CTRL = "money_ctrl";

    /**
     * Step 30 drops this table and creates it again, so its layout is the one in step 30, not the
     * one in step 8.
     */
    public static final String TABLE_SHIFT_MONEY = "shift_money";
    public static final String COLUMN_SHIFT_MONEY_SHIFT = "shift_money_shift";
    public static final String COLUMN_SHIFT_MONEY_MONEY = "shift_money_money";
    public static final String COLUMN_SHIFT_MONEY_COUNT = "shift_money_count";
    public static final String COLUMN_SHIFT_MONEY_COUNT_BANK = "shift_money_count_bank";
    public static final String COLUMN_SHIFT_MONEY_COUNT_CASHBOX = "shift_money_count_cashbox";
    public static final String COLUMN_SHIFT_MONEY_REMOTE_ID = "shift_money_remote_id";

    /**
     * The table is named "shift_account", and COLUMN_ACCOUNT_TOTAL_ZERO maps to the column
     * "account_cabe0". Raw SQL must use these string values, not the constant names.
     */
    public static final String TABLE_ACCOUNT = "shift_account";
    public static final String COLUMN_ACCOUNT_NAME = "account_name";
    public static final String COLUMN_ACCOUNT_TOTAL_ZERO = "account_cabe0";// actualizar saldo inicial


    public static final String TABLE_NULOS = "nulos";
    public static final String COLUMN_NULOS_NAME = "nulos_name";

    public static final String TABLE_PAYMENT_TYPE = "payment_type";
    public static final String COLUMN_PAYMENT_TYPE_NAME = "payment_type_name";

    /**
     * Created in step 33. It is indexed by product id, and each row pairs a product with a zone
     * and an amount.
     */
    public static final String TABLE_PRODUCT_SUPLE = "suples";
    public static final String COLUMN_SUPLE_PRODUCT_ID = "suples_product_id";
    public static final String COLUMN_SUPLE_ZONE_ID = "suples_zone_id";
    public static final String COLUMN_SUPLE_AMOUNT = "suples_amount";


    /**
     * Present on most tables. The tables from steps 1 to 5 and money (step 10) declare it with no
     * default, so rows inserted there without it hold NULL, which = 0 does not match. Tables
     * created from step 16 on have DEFAULT 0.
     */
    public static final String COLUMN_TMPDEL = "tmpdel";

    /**
     * Values for orders_send and shift_send. Step 13 writes SEND_STATUS_FALSE into every row that
     * existed then.
     */
    public static final int SEND_STATUS_FALSE = 0;
    public static final int SEND_STATUS_TRUE = 1;

    /**
     * The loop in updateDatabase runs every step up to this number. Each value from 1 to here
     * needs its own case. If the number is raised without a matching case, the helper records the
     * new version and nothing runs, because the switch has no default.
     */
    private static final int DATABASE_VERSION = 60;
    /**
     * Also used as the file name of the copy that exportDB writes.
     */
    private static final String DATABASE_NAME = "cafe.db";


    /**
     * Null until openDB runs. Every wrapper method and exportDB dereference it, so openDB must
     * come first.
     */
    private SQLiteDatabase db;
    /**
     * Supplies the string resource that step 11 matches against, and the class name that openDB
     * logs on a failure.
     */
    private Context con;

    private final String LOG_TAG = "dLog-GCDBHandler";


    /**
     * Opens nothing. The helper creates or upgrades the file the first time getWritableDatabase is
     * called, which happens in openDB. A null factory gives the default cursors.
     */
    public MyDBHandler(Context context, SQLiteDatabase.CursorFactory factory) {
        super(context, DATABASE_NAME, factory, DATABASE_VERSION);
        con = context;
    }

    /**
     * Starts from 0, so every step from 1 to DATABASE_VERSION runs in order, 60 cases in all.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        updateDatabase(db, 0, DATABASE_VERSION);
    }


    /**
     * Runs only the steps after the stored version. For example, old 57 and new 60 runs cases 58,
     * 59 and 60. The helper runs this inside a transaction, so if any step throws, the whole
     * upgrade rolls back and the stored version stays as it was.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        updateDatabase(db, oldVersion, newVersion);
    }

    /**
     * Copies the open database file byte for byte to the root of external storage. Any exception
     * is caught and its message logged, so the caller gets no result either way.
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    public void exportDB() {

        try {
            File sd = Environment.getExternalStorageDirectory();
            File data = Environment.getDataDirectory();


            // Reads the path from the handle that openDB set.
            String currentDBPath = db.getPath();
            Log.d(LOG_TAG, currentDBPath);
            // If the storage root is not writable, nothing is copied and nothing is logged.
            if (sd.canWrite()) {
                File currentDB = new File(currentDBPath);
                // FileOutputStream truncates the file, so an earlier copy with the same name is
                // overwritten.
                File backupDB = new File(sd, "/" + DATABASE_NAME);

                FileChannel src = new FileInputStream(currentDB).getChannel();
                FileChannel dst = new FileOutputStream(backupDB).getChannel();
                // Copies src.size() bytes starting at position 0. For example, a 40960-byte
                // database gives a 40960-byte copy.
                dst.transferFrom(src, 0, src.size());
                src.close();
                dst.close();
                Log.d(LOG_TAG, "" + sd.getAbsolutePath());
            }
        } catch (Exception e) {
            Log.d(LOG_TAG, e.getMessage());

        }

    }

    /**
     * Applies schema steps oldVersion+1 through newVersion, one case per version. Each case
     * assumes every earlier case has already run; step 4, for instance, alters the product table
     * that step 2 created. Devices that are already upgraded never rerun an old case. A schema
     * change therefore goes into a new case with the next number, and the cases already here stay
     * as they are.
     */
    private void updateDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {

        for (int version = oldVersion + 1; version <= newVersion; version++) {

            // A version with no case here matches nothing, and the loop moves on without error.
            switch (version) {

                case 1:
                    // The first schema: users only. Later columns such as user_perm are added by
                    // ALTER in their own steps.
                    db.execSQL("CREATE TABLE `" + TABLE_USERS + "` (" +
                            "`" + COLUMN_ID + "` INTEGER PRIMARY KEY," +
                            "`" + COLUMN_USER_LOGIN + "` TEXT," +
                            "`" + COLUMN_USER_NAME + "` TEXT," +
                            "`" + COLUMN_USER_PASSWORD + "` TEXT," +
                            "`" + COLUMN_TMPDEL + "` INTEGER" +
                            ")");

                    Log.d(LOG_TAG, "Updated to version " + version);
                    break;
                case 2:
                    // Categories and products are created together. A product points to its parent
                    // through product_parent_id, which the next statements index.
                    db.execSQL("CREATE TABLE `" + TABLE_CATEGORY + "` (" +
                            "`" + COLUMN_ID + "` INTEGER PRIMARY KEY," +
                            "`" + COLUMN_CATEGORY_NAME + "` TEXT," +
                            "`" + COLUMN_TMPDEL + "` INTEGER" +
                            ")");


                    db.execSQL("CREATE TABLE `" + TABLE_PRODUCT + "` (" +
                            "`" + COLUMN_ID + "` INTEGER PRIMARY KEY," +
                            "`" + COLUMN_PRODUCT_NAME + "` TEXT," +
                            "`" + COLUMN_PRODUCT_PARENT + "` INTEGER," +
                            "`" + COLUMN_TMPDEL + "` INTEGER" +
                            ")");
                    // Every index is named after its column. SQLite index names must be unique
                    // across the whole database. The column constants carry their table prefix,
                    // which keeps them apart. A repeated name would make CREATE INDEX fail and
                    // abort the upgrade.
                    db.execSQL("CREATE INDEX `" + COLUMN_PRODUCT_PARENT + "` ON `" +
                            TABLE_PRODUCT + "` (`" + COLUMN_PRODUCT_PARENT + "`);");

                    Log.d(LOG_TAG, "Updated to version " + version);
                    break;

                case 3:
                    // Step 3 creates zones, tables with their zone index, pricelists, and prices
                    // indexed by product.
                    db.execSQL("CREATE TABLE `" + TABLE_ZONE + "` (" +
                            "`" + COLUMN_ID + "` INTEGER PRIMARY KEY," +
                            "`" + COLUMN_ZONE_NAME + "` TEXT," +
                            "`" + COLUMN_TMPDEL + "` INTEGER" +
                            ")");


                    db.execSQL("CREATE TABLE `" + TABLE_TABLE + "` (" +
                            "`" + COLUMN_ID + "` INTEGER PRIMARY KEY," +
                            "`" + COLUMN_TABlE_NAME + "` TEXT," +
                            "`" + COLUMN_TABlE_ZONE + "` INTEGER," +
                            "`" + COLUMN_TMPDEL + "` INTEGER" +
                            ")");
                    db.execSQL("CREATE INDEX `" + COLUMN_TABlE_ZONE + "` ON `" +
                            TABLE_TABLE + "` (`" + COLUMN_TABlE_ZONE + "`);");


                    db.execSQL("CREATE TABLE `" + TABLE_PRICELIST + "` (" +
                            "`" + COLUMN_ID + "` INTEGER PRIMARY KEY," +
                            "`" + COLUMN_PRICELIST_NAME + "` TEXT," +
                            "`" + COLUMN_TMPDEL + "` INTEGER" +
                            ")");

                    db.execSQL("CREATE TABLE `" + TABLE_PRICES + "` (" +
                            "`" + COLUMN_ID + "` INTEGER PRIMARY KEY," +
                            "`" + COLUMN_PRICES_PRICELIST + "` INTEGER," +
                            "`" + COLUMN_PRICES_PRODUCT_ID + "` INTEGER," +
                            "`" + COLUMN_PRICES_PRICE + "` REAL," +
                            "`" + COLUMN_TMPDEL + "` INTEGER" +
                            ")");
                    db.execSQL("CREATE INDEX `" + COLUMN_PRICES_PRODUCT_ID + "` ON `" +
                            TABLE_PRICES + "` (`" + COLUMN_PRICES_PRODUCT_ID + "`);");

                    Log.d(LOG_TAG, "Updated to version " + version);
                    break;


                case 4:
                    // ADD COLUMN with no DEFAULT gives NULL to every existing row, and that holds
                    // for each such ALTER below.
                    db.execSQL("ALTER TABLE `" + TABLE_PRODUCT + "` ADD COLUMN `" + COLUMN_PRODUCT_QUANTITY + "` REAL;");
                    Log.d(LOG_TAG, "Updated to version " + version);
                    break;

                case 5:
                    // Orders and their lines. Both tables keep tmpdel with no default.
                    db.execSQL("CREATE TABLE `" + TABLE_ORDER + "` (" +
                            "`" + COLUMN_ID + "` INTEGER PRIMARY KEY," +
                            "`" + COLUMN_ORDERS_DATE_ADDED + "` DATE," +
                            "`" + COLUMN_ORDERS_DATE_EDIT + "` DATE," +
                            "`" + COLUMN_ORDERS_USER + "` INTEGER," +
                            "`" + COLUMN_ORDERS_ZONE + "` INTEGER," +
                            "`" + COLUMN_ORDERS_TABLE + "` INTEGER," +
                            "`" + COLUMN_ORDERS_PRICELIST + "` INTEGER," +
                            "`" + COLUMN_ORDERS_TOTAL + "` REAL," +
                            "`" + COLUMN_ORDERS_STATUS + "` INTEGER," +
                            "`" + COLUMN_TMPDEL + "` INTEGER" +
                            ")");
                    // The index on date_added lets date-range queries on orders avoid a full scan.
                    db.execSQL("CREATE INDEX `" + COLUMN_ORDERS_DATE_ADDED + "` ON `" +
                            TABLE_ORDER + "` (`" + COLUMN_ORDERS_DATE_ADDED + "`);");

                    db.execSQL("CREATE TABLE `" + TABLE_ORDER_PRODUCT + "` (" +
                            "`" + COLUMN_ID + "` INTEGER PRIMARY KEY," +
                            "`" + COLUMN_ORDERS_PRODUCTS_ORDER + "` INTEGER," +
                            "`" + COLUMN_ORDERS_PRODUCTS_PRODUCT + "` INTEGER," +
                            "`" + COLUMN_ORDERS_PRODUCTS_QUANTITY + "` REAL," +
                            "`" + COLUMN_ORDERS_PRODUCTS_PRICE + "` REAL," +
                            "`" + COLUMN_ORDERS_PRODUCTS_TOTAL + "` REAL," +
                            "`" + COLUMN_TMPDEL + "` INTEGER" +
                            ")");
                    // The index on order id lets the lines of one order be read without a full
                    // scan.
                    db.execSQL("CREATE INDEX `" + COLUMN_ORDERS_PRODUCTS_ORDER + "` ON `" +
                            TABLE_ORDER_PRODUCT + "` (`" + COLUMN_ORDERS_PRODUCTS_ORDER + "`);");

                    Log.d(LOG_TAG, "Updated to version " + version);
                    break;

                case 6:
                    // INTEGER with no default, so earlier orders hold NULL.
                    db.execSQL("ALTER TABLE `" + TABLE_ORDER + "` ADD COLUMN `" + COLUMN_ORDERS_PAYMENT_METHOD + "` INTEGER;");
                    Log.d(LOG_TAG, "Updated to version " + version);
                    break;

                case 7:
                    // Category and product background are added together, both TEXT with no
                    // default.
                    db.execSQL("ALTER TABLE `" + TABLE_CATEGORY + "` ADD COLUMN `" + COLUMN_CATEGORY_BACKGROUND + "` TEXT;");
                    db.execSQL("ALTER TABLE `" + TABLE_PRODUCT + "` ADD COLUMN `" + COLUMN_PRODUCT_BACKGROUND + "` TEXT;");
                    Log.d(LOG_TAG, "Updated to version " + version);
                    break;

                case 8:
                    // Step 8 creates money moves, money, shifts and shift_money, and adds
                    // price_main to order lines. money_move gets no type column until step 11.
                    db.execSQL("CREATE TABLE `" + TABLE_MONEY_MOVE + "` (" +
                            "`" + COLUMN_ID + "` INTEGER PRIMARY KEY," +
                            "`" + COLUMN_MONEY_MOVE_DATE_ADDED + "` DATE," +
                            "`" + COLUMN_MONEY_MOVE_DATE_EDIT + "` DATE," +
                            "`" + COLUMN_MONEY_MOVE_STATUS + "` INTEGER," +
                            "`" + COLUMN_MONEY_MOVE_DEBET + "` REAL," +
                            "`" + COLUMN_MONEY_MOVE_CREDIT + "` REAL," +
                            "`" + COLUMN_MONEY_MOVE_USER + "` INTEGER," +
                            "`" + COLUMN_MONEY_MOVE_DESCRIPTION + "` TEXT," +
                            "`" + COLUMN_MONEY_MOVE_ORDER + "` INTEGER " +
                            ")");

                    // Only id, name and value at first. tmpdel comes in step 10 and money_ctrl in
                    // step 58.
                    db.execSQL("CREATE TABLE `" + TABLE_MONEY + "` (" +
                            "`" + COLUMN_ID + "` INTEGER PRIMARY KEY," +
                            "`" + COLUMN_MONEY_NAME + "` TEXT," +
                            "`" + COLUMN_MONEY_VALUE + "` REAL" +
                            ")");

                    db.execSQL("CREATE TABLE `" + TABLE_SHIFT + "` (" +
                            "`" + COLUMN_ID + "` INTEGER PRIMARY KEY," +
                            "`" + COLUMN_SHIFT_USER + "` INTEGER," +
                            "`" + COLUMN_SHIFT_DATE_ADDED + "` DATE," +
                            "`" + COLUMN_SHIFT_DATE_EDIT + "` DATE," +
                            "`" + COLUMN_SHIFT_STATUS + "` INTEGER," +
                            "`" + COLUMN_SHIFT_TOTAL + "` REAL," +
                            "`" + COLUMN_SHIFT_TOTAL_BANK + "` REAL," +
                            "`" + COLUMN_SHIFT_TOTAL_CASHBOX + "` REAL," +
                            "`" + COLUMN_SHIFT_COMMENT + "` TEXT" +
                            ")");

                    // This first layout stores counts as INTEGER. Step 30 replaces the table.
                    db.execSQL("CREATE TABLE `" + TABLE_SHIFT_MONEY + "` (" +
                            "`" + COLUMN_ID + "` INTEGER PRIMARY KEY," +
                            "`" + COLUMN_SHIFT_MONEY_SHIFT + "` INTEGER," +
                            "`" + COLUMN_SHIFT_MONEY_MONEY + "` INTEGER," +
                            "`" + COLUMN_SHIFT_MONEY_COUNT + "` INTEGER," +
                            "`" + COLUMN_SHIFT_MONEY_COUNT_BANK + "` INTEGER," +
                            "`" + COLUMN_SHIFT_MONEY_COUNT_CASHBOX + "` INTEGER" +
                            ")");

                    db.execSQL("ALTER TABLE `" + TABLE_ORDER_PRODUCT + "` ADD COLUMN `" + COLUMN_ORDERS_PRODUCTS_PRICE_MAIN + "` REAL;");
                    Log.d(LOG_TAG, "Updated to version " + version);
                    break;

                case 9:
                    // Indexes status and date_added on money moves, which queries by status or
                    // date range can use.
                    db.execSQL("CREATE INDEX `" + COLUMN_MONEY_MOVE_STATUS + "` ON `" +
                            TABLE_MONEY_MOVE + "` (`" + COLUMN_MONEY_MOVE_STATUS + "`);");
                    db.execSQL("CREATE INDEX `" + COLUMN_MONEY_MOVE_DATE_ADDED + "` ON `" +
                            TABLE_MONEY_MOVE + "` (`" + COLUMN_MONEY_MOVE_DATE_ADDED + "`);");
                    Log.d(LOG_TAG, "Updated to version " + version);
                    break;

                case 10:
                    // No default, so money rows from before this step and rows inserted without
                    // tmpdel hold NULL.
                    db.execSQL("ALTER TABLE `" + TABLE_MONEY + "` ADD COLUMN `" + COLUMN_TMPDEL + "` INTEGER;");
                    Log.d(LOG_TAG, "Updated to version " + version);
                    break;

                case 11:
                    // Step 11 adds the type column and then backfills it in three passes. Their
                    // order decides the result, because a later pass overwrites an earlier one.
                    db.execSQL("ALTER TABLE `" + TABLE_MONEY_MOVE + "` ADD COLUMN `" + COLUMN_MONEY_MOVE_TYPE + "` INTEGER;");
                    // Matches the description against the resource text in the locale current at
                    // upgrade time. Rows written with any other text are not marked INIT here.
                    db.execSQL("UPDATE `" + TABLE_MONEY_MOVE + "` SET `" + COLUMN_MONEY_MOVE_TYPE + "` = " + MONEY_MOVE_TYPE_INIT +
                            " WHERE `" + COLUMN_MONEY_MOVE_DESCRIPTION + "` = " + DatabaseUtils.sqlEscapeString(con.getString(R.string.text_mm_cash_init)) + " ");
                    // Runs after the INIT pass. A row with the init description and
                    // money_move_order 7 becomes INIT, and then this pass makes it SALE.
                    db.execSQL("UPDATE `" + TABLE_MONEY_MOVE + "` SET `" + COLUMN_MONEY_MOVE_TYPE + "` = " + MONEY_MOVE_TYPE_SALE +
                            " WHERE `" + COLUMN_MONEY_MOVE_ORDER + "` > 0");
                    // The rows matched by neither still hold NULL in the new column.
                    db.execSQL("UPDATE `" + TABLE_MONEY_MOVE + "` SET `" + COLUMN_MONEY_MOVE_TYPE + "` = " + MONEY_MOVE_TYPE_PAYMENT +
                            " WHERE `" + COLUMN_MONEY_MOVE_TYPE + "` IS NULL OR `" + COLUMN_MONEY_MOVE_TYPE + "` <= 0");
                    Log.d(LOG_TAG, "Updated to version " + version);
                    break;

                case 12:
                    // Five REAL shift columns with no default, and the shift link on money moves,
                    // which step 14 indexes.
                    db.execSQL("ALTER TABLE `" + TABLE_SHIFT + "` ADD COLUMN `" + COLUMN_SHIFT_DIFFERENCE + "` REAL;");
                    db.execSQL("ALTER TABLE `" + TABLE_SHIFT + "` ADD COLUMN `" + COLUMN_SHIFT_INITIAL_BALANCE + "` REAL;");
                    db.execSQL("ALTER TABLE `" + TABLE_SHIFT + "` ADD COLUMN `" + COLUMN_SHIFT_SALES + "` REAL;");
                    db.execSQL("ALTER TABLE `" + TABLE_SHIFT + "` ADD COLUMN `" + COLUMN_SHIFT_PAYMENTS + "` REAL;");
                    db.execSQL("ALTER TABLE `" + TABLE_SHIFT + "` ADD COLUMN `" + COLUMN_SHIFT_INCOME + "` REAL;");
                    db.execSQL("ALTER TABLE `" + TABLE_MONEY_MOVE + "` ADD COLUMN `" + COLUMN_MONEY_MOVE_SHIFT + "` INTEGER;");

                    // The index on shift date_added lets date-range queries on shifts use it.
                    db.execSQL("CREATE INDEX `" + COLUMN_SHIFT_DATE_ADDED + "` ON `" +
                            TABLE_SHIFT + "` (`" + COLUMN_SHIFT_DATE_ADDED + "`);");
                    Log.d(LOG_TAG, "Updated to version " + version);
                    break;

                case 13:
                    // Orders get a send flag that is then indexed and backfilled to 0.
                    db.execSQL("ALTER TABLE `" + TABLE_ORDER + "` ADD COLUMN `" + COLUMN_ORDERS_SEND + "` INTEGER;");
                    db.execSQL("CREATE INDEX `" + COLUMN_ORDERS_SEND + "` ON `" +
                            TABLE_ORDER + "` (`" + COLUMN_ORDERS_SEND + "`);");
                    // Without this UPDATE the existing rows would hold NULL, and a filter on = 0
                    // would not match them.
                    db.execSQL("UPDATE `" + TABLE_ORDER + "` SET `" + COLUMN_ORDERS_SEND + "` = " + SEND_STATUS_FALSE);

                    db.execSQL("ALTER TABLE `" + TABLE_SHIFT + "` ADD COLUMN `" + COLUMN_SHIFT_SEND + "` INTEGER;");
                    db.execSQL("CREATE INDEX `" + COLUMN_SHIFT_SEND + "` ON `" +
                            TABLE_SHIFT + "` (`" + COLUMN_SHIFT_SEND + "`);");
                    // The same backfill for shifts, so older shifts also read SEND_STATUS_FALSE.
                    db.execSQL("UPDATE `" + TABLE_SHIFT + "` SET `" + COLUMN_SHIFT_SEND + "` = " + SEND_STATUS_FALSE);
                    Log.d(LOG_TAG, "Updated to version " + version);
                    break;


                case 14:
                    // Indexes the shift links on money moves and shift_money for per-shift
                    // queries.
                    db.execSQL("CREATE INDEX `" + COLUMN_MONEY_MOVE_SHIFT + "` ON `" +
                            TABLE_MONEY_MOVE + "` (`" + COLUMN_MONEY_MOVE_SHIFT + "`);");
                    db.execSQL("CREATE INDEX `" + COLUMN_SHIFT_MONEY_SHIFT + "` ON `" +
                            TABLE_SHIFT_MONEY + "` (`" + COLUMN_SHIFT_MONEY_SHIFT + "`);");
                    Log.d(LOG_TAG, "Updated to version " + version);
                    break;

                case 15:
                    // Image columns for categories and products, both TEXT with no default.
                    db.execSQL("ALTER TABLE `" + TABLE_CATEGORY + "` ADD COLUMN `" + COLUMN_CATEGORY_IMAGE + "` TEXT;");
                    db.execSQL("ALTER TABLE `" + TABLE_PRODUCT + "` ADD COLUMN `" + COLUMN_PRODUCT_IMAGE + "` TEXT;");
                    Log.d(LOG_TAG, "Updated to version " + version);
                    break;

                case 16:
                    // Step 16 is the largest. It adds product display and kitchen columns,
                    // order-line kitchen and save state, remote ids on five tables, and the three
                    // option tables.
                    db.execSQL("ALTER TABLE `" + TABLE_PRODUCT + "` ADD COLUMN `" + COLUMN_PRODUCT_PRICE + "` REAL;");
                    db.execSQL("ALTER TABLE `" + TABLE_PRODUCT + "` ADD COLUMN `" + COLUMN_PRODUCT_KITCHEN + "` INTEGER;");
                    db.execSQL("ALTER TABLE `" + TABLE_PRODUCT + "` ADD COLUMN `" + COLUMN_PRODUCT_TEXT_COLOR + "` TEXT;");
                    db.execSQL("ALTER TABLE `" + TABLE_PRODUCT + "` ADD COLUMN `" + COLUMN_PRODUCT_KITCHENNAME + "` TEXT;");


                    // Unlike the earlier ALTERs, these carry DEFAULT 0, so existing lines read 0
                    // instead of NULL.
                    db.execSQL("ALTER TABLE `" + TABLE_ORDER_PRODUCT + "` ADD COLUMN `" + COLUMN_ORDERS_PRODUCTS_KITCHEN + "`" +
                            " INTEGER DEFAULT 0;");

                    db.execSQL("ALTER TABLE `" + TABLE_ORDER_PRODUCT + "` ADD COLUMN `" + COLUMN_ORDERS_PRODUCTS_SAVE + "`" +
                            " INTEGER DEFAULT 0;");

                    db.execSQL("ALTER TABLE `" + TABLE_ORDER_PRODUCT + "` ADD COLUMN `" + COLUMN_ORDERS_PRODUCTS_KITCHEN_QUANTITY + "`" +
                            " REAL DEFAULT 0.0;");

                    db.execSQL("ALTER TABLE `" + TABLE_ORDER_PRODUCT + "` ADD COLUMN `" + COLUMN_ORDERS_PRODUCTS_OPTIONS + "` TEXT;");
                    db.execSQL("ALTER TABLE `" + TABLE_ORDER_PRODUCT + "` ADD COLUMN `" + COLUMN_ORDERS_PRODUCTS_REMOTE_ID + "`" +
                            " INTEGER DEFAULT 0;");

                    // Remote ids on orders, money moves, shifts and shift_money all start at 0.
                    db.execSQL("ALTER TABLE `" + TABLE_ORDER + "` ADD COLUMN `" + COLUMN_ORDERS_REMOTE_ID + "`" +
                            " INTEGER DEFAULT 0;");

                    db.execSQL("ALTER TABLE `" + TABLE_MONEY_MOVE + "` ADD COLUMN `" + COLUMN_MONEY_MOVE_REMOTE_ID + "`" +
                            " INTEGER DEFAULT 0;");

                    db.execSQL("ALTER TABLE `" + TABLE_SHIFT + "` ADD COLUMN `" + COLUMN_SHIFT_REMOTE_ID + "`" +
                            " INTEGER DEFAULT 0;");

                    db.execSQL("ALTER TABLE `" + TABLE_SHIFT_MONEY + "` ADD COLUMN `" + COLUMN_SHIFT_MONEY_REMOTE_ID + "`" +
                            " INTEGER DEFAULT 0;");

                    // From here on, new tables give tmpdel DEFAULT 0, so inserts that leave it out
                    // read as 0.
                    db.execSQL("CREATE TABLE `" + TABLE_OPTION + "` (" +
                            "`" + COLUMN_ID + "` INTEGER PRIMARY KEY," +
                            "`" + COLUMN_OPTION_NAME + "` TEXT," +
                            "`" + COLUMN_OPTION_SORT_ORDER + "` INTEGER DEFAULT 0," +
                            "`" + COLUMN_TMPDEL + "` INTEGER DEFAULT 0" +
                            ")");

                    db.execSQL("CREATE TABLE `" + TABLE_OPTION_VALUE + "` (" +
                            "`" + COLUMN_ID + "` INTEGER PRIMARY KEY," +
                            "`" + COLUMN_OPTION_VALUE_OPTION + "` TEXT," +
                            "`" + COLUMN_OPTION_VALUE_NAME + "` TEXT," +
                            "`" + COLUMN_OPTION_VALUE_PRICE + "` REAL DEFAULT 0.0," +
                            "`" + COLUMN_TMPDEL + "` INTEGER DEFAULT 0" +
                            ")");
                    db.execSQL("CREATE INDEX `" + COLUMN_OPTION_VALUE_OPTION + "` ON `" +
                            TABLE_OPTION_VALUE + "` (`" + COLUMN_OPTION_VALUE_OPTION + "`);");

                    // Has no primary key. Its sort order column is added in step 17.
                    db.execSQL("CREATE TABLE `" + TABLE_PRODUCT_OPTION + "` (" +
                            "`" + COLUMN_PRODUCT_OPTION_PRODUCT + "` INTEGER DEFAULT 0," +
                            "`" + COLUMN_PRODUCT_OPTION_OPTION + "`" +
                            "INTEGER DEFAULT 0," +
                            "`" + COLUMN_TMPDEL + "` INTEGER DEFAULT 0" +
                            ")");
                    db.execSQL("CREATE INDEX `" + COLUMN_PRODUCT_OPTION_PRODUCT + "` ON `" +
                            TABLE_PRODUCT_OPTION + "` (`" + COLUMN_PRODUCT_OPTION_PRODUCT + "`);");
                    Log.d(LOG_TAG, "Updated to version " + version);
                    break;

                case 17:
                    // DEFAULT 0, so existing links keep a sort order of 0 until one is written.
                    db.execSQL("ALTER TABLE `" + TABLE_PRODUCT_OPTION + "` ADD COLUMN `" + COLUMN_PRODUCT_OPTION_SORT_ORDER + "`" +
                            " INTEGER DEFAULT 0;");
                    Log.d(LOG_TAG, "Updated to version " + version);
                    break;
                case 18:
                    db.execSQL("ALTER TABLE `" + TABLE_PRODUCT + "` ADD COLUMN `" + COLUMN_PRODUCT_PRINTNAME + "` TEXT;");
                    Log.d(LOG_TAG, "Updated to version " + version);
                    break;

                case 19:
                    // The tax column is REAL on both products and order lines, and the price text
                    // is TEXT.
                    db.execSQL("ALTER TABLE `" + TABLE_PRODUCT + "` ADD COLUMN `" + COLUMN_PRODUCT_TAX + "` REAL;");
                    db.execSQL("ALTER TABLE `" + TABLE_PRODUCT + "` ADD COLUMN `" + COLUMN_PRODUCT_PRICE_TEXT + "` TEXT;");
                    db.execSQL("ALTER TABLE `" + TABLE_ORDER_PRODUCT + "` ADD COLUMN `" + COLUMN_ORDERS_PRODUCTS_TAX + "` REAL;");
                    Log.d(LOG_TAG, "Updated to version " + version);
                    break;

                case 20:
                    // DEFAULT 0 means orders from before this step belong to no shift. Step 40
                    // adds the index.
                    db.execSQL("ALTER TABLE `" + TABLE_ORDER + "` ADD COLUMN `" + COLUMN_ORDERS_SHIFT_ID + "`" +
                            " INTEGER DEFAULT 0;");
                    Log.d(LOG_TAG, "Updated to version " + version);
                    break;
                case 21:
                    // Ticket is TEXT on orders; step 22 adds shift_ticket as INTEGER on shifts.
                    db.execSQL("ALTER TABLE `" + TABLE_ORDER + "` ADD COLUMN `" + COLUMN_ORDERS_TICKET + "` TEXT;");
                    Log.d(LOG_TAG, "Updated to version " + version);
                    break;

                case 22:
                    db.execSQL("ALTER TABLE `" + TABLE_SHIFT + "` ADD COLUMN `" + COLUMN_SHIFT_TICKET + "` INTEGER;");
                    Log.d(LOG_TAG, "Updated to version " + version);
                    break;

                case 23:
                    // Locale and firm ids, both INTEGER with no default.
                    db.execSQL("ALTER TABLE `" + TABLE_SHIFT + "` ADD COLUMN `" + COLUMN_SHIFT_LOCALE + "` INTEGER;");
                    db.execSQL("ALTER TABLE `" + TABLE_SHIFT + "` ADD COLUMN `" + COLUMN_SHIFT_FIRM + "` INTEGER;");
                    Log.d(LOG_TAG, "Updated to version " + version);
                    break;

                case 24:
                    // Stored as TEXT, so the format is whatever the writer uses.
                    db.execSQL("ALTER TABLE `" + TABLE_ORDER_PRODUCT + "` ADD COLUMN `" + COLUMN_ORDERS_PRODUCTS_DATE + "` TEXT;");
                    Log.d(LOG_TAG, "Updated to version " + version);
                    break;

                case 25:
                    // DEFAULT 1, so every order that already existed has one seat.
                    db.execSQL("ALTER TABLE `" + TABLE_ORDER + "` ADD COLUMN `" + COLUMN_ORDERS_SEATS + "`" +
                            " INTEGER DEFAULT 1;");
                    Log.d(LOG_TAG, "Updated to version " + version);
                    break;
                case 26:
                    // Creates the shift_account table. Step 59 adds its account_cabe0 column.
                    db.execSQL("CREATE TABLE `" + TABLE_ACCOUNT + "` (" +
                            "`" + COLUMN_ID + "` INTEGER PRIMARY KEY," +
                            "`" + COLUMN_ACCOUNT_NAME + "` TEXT," +
                            "`" + COLUMN_TMPDEL + "` INTEGER DEFAULT 0" +
                            ")");


                    Log.d(LOG_TAG, "Updated to version " + version);
                    break;

                case 27:
                    // DEFAULT 0 on every existing order line.
                    db.execSQL("ALTER TABLE `" + TABLE_ORDER_PRODUCT + "` ADD COLUMN `" + COLUMN_ORDERS_PRODUCTS_MENU_ORDER + "`" +
                            " INTEGER DEFAULT 0;");
                    Log.d(LOG_TAG, "Updated to version " + version);
                    break;
                case 28:
                    // REAL DEFAULT 0.0, so shifts that existed then read zero.
                    db.execSQL("ALTER TABLE `" + TABLE_SHIFT + "` ADD COLUMN `" + COLUMN_SHIFT_INITIAL_BALANCE_REAL + "`" +
                            " REAL DEFAULT 0.0;");
                    Log.d(LOG_TAG, "Updated to version " + version);
                    break;
                case 29:
                    // Adds the printed flag on orders and the active flag on zones, both DEFAULT
                    // 0.
                    db.execSQL("ALTER TABLE `" + TABLE_ORDER + "` ADD COLUMN `" + COLUMN_ORDERS_PRINTED + "`" +
                            " INTEGER DEFAULT 0;");

                    db.execSQL("ALTER TABLE `" + TABLE_ZONE + "` ADD COLUMN `" + COLUMN_ZONE_ACIVE + "`" +
                            " INTEGER DEFAULT 0;");
                    Log.d(LOG_TAG, "Updated to version " + version);
                    break;

                case 30:
                    // Drops the table and everything stored in it, then creates it again with REAL
                    // counts and defaults. Any counts stored before step 30 do not survive the
                    // upgrade.
                    db.execSQL("DROP TABLE " + TABLE_SHIFT_MONEY);
                    db.execSQL("CREATE TABLE `" + TABLE_SHIFT_MONEY + "` (" +
                            "`" + COLUMN_ID + "` INTEGER PRIMARY KEY," +
                            "`" + COLUMN_SHIFT_MONEY_SHIFT + "` INTEGER DEFAULT 0," +
                            "`" + COLUMN_SHIFT_MONEY_MONEY + "` INTEGER DEFAULT 0," +
                            "`" + COLUMN_SHIFT_MONEY_COUNT + "` REAL DEFAULT 0.0," +
                            "`" + COLUMN_SHIFT_MONEY_COUNT_BANK + "` REAL DEFAULT 0.0," +
                            "`" + COLUMN_SHIFT_MONEY_COUNT_CASHBOX + "` REAL DEFAULT 0.0" +
                            ")");
                    Log.d(LOG_TAG, "Updated to version " + version);
                    break;
                case 31:
                    // Terminal difference and final balance are REAL 0.0; the terminal comment is
                    // TEXT with no default.
                    db.execSQL("ALTER TABLE `" + TABLE_SHIFT + "` ADD COLUMN `" + COLUMN_SHIFT_DIFFERENCE_TERMINAL + "`" +
                            " REAL DEFAULT 0.0;");
                    db.execSQL("ALTER TABLE `" + TABLE_SHIFT + "` ADD COLUMN `" + COLUMN_SHIFT_FINAL_BALANCE+ "`" +
                            " REAL DEFAULT 0.0;");
                    db.execSQL("ALTER TABLE `" + TABLE_SHIFT + "` ADD COLUMN `" + COLUMN_SHIFT_COMMENT_TERMINAL + "` TEXT;");
                    Log.d(LOG_TAG, "Updated to version " + version);
                    break;

                case 32:
                    // Creates the nulos table, which has id, name and tmpdel DEFAULT 0.
                    db.execSQL("CREATE TABLE `" + TABLE_NULOS + "` (" +
                            "`" + COLUMN_ID + "` INTEGER PRIMARY KEY, " +
                            "`" + COLUMN_NULOS_NAME + "` TEXT, " +
                            "`" + COLUMN_TMPDEL + "` INTEGER DEFAULT 0" +
                            ")");
                    Log.d(LOG_TAG, "Updated to version " + version);
                    break;

                case 33:
                    // Nulo id is DEFAULT 0 and the reason is TEXT. Step 33 also creates the suples
                    // table.
                    db.execSQL("ALTER TABLE `" + TABLE_ORDER + "` ADD COLUMN `" + COLUMN_ORDERS_NULO_ID + "`" +
                            " INTEGER DEFAULT 0;");

                    db.execSQL("ALTER TABLE `" + TABLE_ORDER + "` ADD COLUMN `" + COLUMN_ORDERS_NULO_REASON + "` TEXT;");

                    db.execSQL("CREATE TABLE `" + TABLE_PRODUCT_SUPLE + "` (" +
                            "`" + COLUMN_ID + "` INTEGER PRIMARY KEY, " +
                            "`" + COLUMN_SUPLE_PRODUCT_ID + "` INTEGER DEFAULT 0, " +
                            "`" + COLUMN_SUPLE_ZONE_ID + "` INTEGER DEFAULT 0, " +
                            "`" + COLUMN_SUPLE_AMOUNT + "` REAL DEFAULT 0.0, " +

                            "`" + COLUMN_TMPDEL + "` INTEGER DEFAULT 0" +
                            ")");
                    // Indexes suples by product, so the rows for one product come from the index.
                    db.execSQL("CREATE INDEX `" + COLUMN_SUPLE_PRODUCT_ID + "` ON `" +
                            TABLE_PRODUCT_SUPLE + "` (`" + COLUMN_SUPLE_PRODUCT_ID + "`);");
                    Log.d(LOG_TAG, "Updated to version " + version);
                    break;
                case 34:
                    // Order-line style default of 0 for product sort order.
                    db.execSQL("ALTER TABLE `" + TABLE_PRODUCT + "` ADD COLUMN `" + COLUMN_PRODUCT_SORT_ORDER + "`" +
                            " INTEGER DEFAULT 0;");
                    Log.d(LOG_TAG, "Updated to version " + version);
                    break;


                case 35:
                    // TEXT with no default. Step 21 also stores the ticket as TEXT.
                    db.execSQL("ALTER TABLE `" + TABLE_ORDER + "` ADD COLUMN `" + COLUMN_ORDERS_NULO_NEW_TICKET + "` TEXT;");
                    Log.d(LOG_TAG, "Updated to version " + version);
                    break;
                case 36:
                    // The uuid is TEXT and indexed below. The time column is DATE, which means
                    // NUMERIC affinity.
                    db.execSQL("ALTER TABLE `" + TABLE_ORDER + "` ADD COLUMN `" + COLUMN_ORDERS_SYNC_UUID + "` TEXT;");
                    db.execSQL("ALTER TABLE `" + TABLE_ORDER + "` ADD COLUMN `" + COLUMN_ORDERS_SYNC_TIME + "` DATE;");
                    db.execSQL("CREATE INDEX `" + COLUMN_ORDERS_SYNC_UUID + "` ON `" +
                            TABLE_ORDER + "` (`" + COLUMN_ORDERS_SYNC_UUID + "`);");
                    Log.d(LOG_TAG, "Updated to version " + version);
                    break;
                case 37:
                    // Payment type on money moves starts at 0. The payment_type table below has
                    // the same tmpdel convention as the other lookup tables.
                    db.execSQL("ALTER TABLE `" + TABLE_MONEY_MOVE + "` ADD COLUMN `" + COLUMN_MONEY_MOVE_PAYMENT_TYPE + "`" +
                            " INTEGER DEFAULT 0;");

                    db.execSQL("CREATE TABLE `" + TABLE_PAYMENT_TYPE + "` (" +
                            "`" + COLUMN_ID + "` INTEGER PRIMARY KEY, " +
                            "`" + COLUMN_PAYMENT_TYPE_NAME + "` TEXT, " +
                            "`" + COLUMN_TMPDEL + "` INTEGER DEFAULT 0" +
                            ")");


                    Log.d(LOG_TAG, "Updated to version " + version);
                    break;
                case 38:
                    // DEFAULT 0 gives every existing user the value 0.
                    db.execSQL("ALTER TABLE `" + TABLE_USERS + "` ADD COLUMN `" + COLUMN_USER_PERM + "`" +
                            " INTEGER DEFAULT 0;");
                    Log.d(LOG_TAG, "Updated to version " + version);
                    break;

                case 39:
                    // TEXT with no default, for the comment on each order line.
                    db.execSQL("ALTER TABLE `" + TABLE_ORDER_PRODUCT + "` ADD COLUMN `" + COLUMN_ORDERS_PRODUCTS_COMMENT + "` TEXT;");
                    Log.d(LOG_TAG, "Updated to version " + version);
                    break;
                case 40:
                    // Index for selecting orders by shift id, the column step 20 added.
                    db.execSQL("CREATE INDEX `" + COLUMN_ORDERS_SHIFT_ID + "` ON `" +
                            TABLE_ORDER + "` (`" + COLUMN_ORDERS_SHIFT_ID + "`);");
                    Log.d(LOG_TAG, "Updated to version " + version);
                    break;

                case 41:
                    // Locale and firm names are stored as TEXT next to the ids from step 23.
                    db.execSQL("ALTER TABLE `" + TABLE_SHIFT + "` ADD COLUMN `" + COLUMN_SHIFT_LOCALE_NAME+ "` TEXT;");
                    db.execSQL("ALTER TABLE `" + TABLE_SHIFT + "` ADD COLUMN `" + COLUMN_SHIFT_FIRM_NAME + "` TEXT;");
                    Log.d(LOG_TAG, "Updated to version " + version);
                    break;
                case 42:
                    // Client id is DEFAULT 0. Client name (step 42), DNI (step 43) and JSON (step
                    // 45) are TEXT with no default.
                    db.execSQL("ALTER TABLE `" + TABLE_ORDER + "` ADD COLUMN `" + COLUMN_ORDERS_CLIENT_ID + "`" +
                            " INTEGER DEFAULT 0;");
                    db.execSQL("ALTER TABLE `" + TABLE_ORDER + "` ADD COLUMN `" + COLUMN_ORDERS_CLIENT + "` TEXT;");

                    Log.d(LOG_TAG, "Updated to version " + version);
                    break;


                case 43:
                    db.execSQL("ALTER TABLE `" + TABLE_ORDER + "` ADD COLUMN `" + COLUMN_ORDERS_CLIENT_DNI + "` TEXT;");
                    Log.d(LOG_TAG, "Updated to version " + version);
                    break;

                case 44:
                    // REAL DEFAULT 0.0, so every existing line starts at zero.
                    db.execSQL("ALTER TABLE `" + TABLE_ORDER_PRODUCT + "` ADD COLUMN `" + COLUMN_ORDERS_PRODUCTS_QUANTITY_COBRO+ "`" +
                            " REAL DEFAULT 0.0;");
                    Log.d(LOG_TAG, "Updated to version " + version);
                    break;

                case 45:
                    db.execSQL("ALTER TABLE `" + TABLE_ORDER + "` ADD COLUMN `" + COLUMN_ORDERS_CLIENT_JSON + "` TEXT;");
                    Log.d(LOG_TAG, "Updated to version " + version);
                    break;
                case 46:
                    // Category sort order defaults to 0 for all existing categories.
                    db.execSQL("ALTER TABLE `" + TABLE_CATEGORY + "` ADD COLUMN `" + COLUMN_CATEGORY_ORDER+ "`" +
                            " INTEGER DEFAULT 0;");
                    Log.d(LOG_TAG, "Updated to version " + version);
                    break;

                case 47:
                    // Creates the tramos table with a name, a sort order DEFAULT 0 and tmpdel
                    // DEFAULT 0.
                    db.execSQL("CREATE TABLE `" + TABLE_TRAMOS + "` (" +
                            "`" + COLUMN_ID + "` INTEGER PRIMARY KEY, " +
                            "`" + COLUMN_TRAMO_NAME + "` TEXT, " +
                            "`" + COLUMN_TRAMO_SORT_ORDER + "` INTEGER DEFAULT 0, " +
                            "`" + COLUMN_TMPDEL + "` INTEGER DEFAULT 0" +
                            ")");

                    Log.d(LOG_TAG, "Updated to version " + version);
                    break;

                case 48:
                    // Step 48 adds the size catalogue and the per-product size rows. Both keep
                    // tmpdel DEFAULT 0.
                    db.execSQL("CREATE TABLE `" + TABLE_SIZES + "` (" +
                            "`" + COLUMN_ID + "` INTEGER PRIMARY KEY, " +
                            "`" + COLUMN_SIZE_NAME + "` TEXT, " +
                            "`" + COLUMN_SIZE_SORT_ORDER + "` INTEGER DEFAULT 0, " +
                            "`" + COLUMN_SIZE_VALUE + "` INTEGER DEFAULT 0, " +
                            "`" + COLUMN_TMPDEL + "` INTEGER DEFAULT 0" +
                            ")");

                    db.execSQL("CREATE TABLE `" + TABLE_PRODUCT_SIZES + "` (" +
                            "`" + COLUMN_ID + "` INTEGER PRIMARY KEY, " +
                            "`" + COLUMN_PRODUCT_SIZE_PRODUCT_ID + "` INTEGER DEFAULT 0, " +
                            "`" + COLUMN_PRODUCT_SIZE_SIZE_ID + "` INTEGER DEFAULT 0, " +
                            "`" + COLUMN_PRODUCT_SIZE_SORT_ORDER + "` INTEGER DEFAULT 0, " +
                            "`" + COLUMN_PRODUCT_SIZE_SUPLE + "` REAL DEFAULT 0.0, " +
                            "`" + COLUMN_PRODUCT_SIZE_ESCANDALLO + "` REAL DEFAULT 0.0, " +
                            "`" + COLUMN_TMPDEL + "` INTEGER DEFAULT 0" +
                            ")");
                    Log.d(LOG_TAG, "Updated to version " + version);
                    break;
                case 49:
                    // DEFAULT 0 on order lines. A line whose size column reads 0 refers to no row
                    // of sizes.
                    db.execSQL("ALTER TABLE `" + TABLE_ORDER_PRODUCT + "` ADD COLUMN `" + COLUMN_ORDERS_PRODUCTS_SIZE_ID+ "`" +
                            " INTEGER DEFAULT 0;");
                    Log.d(LOG_TAG, "Updated to version " + version);
                    break;
                case 50:
                    // Favorite flag on products, DEFAULT 0.
                    db.execSQL("ALTER TABLE `" + TABLE_PRODUCT + "` ADD COLUMN `" + COLUMN_PRODUCT_FAVORITE+ "`" +
                            " INTEGER DEFAULT 0;");
                    Log.d(LOG_TAG, "Updated to version " + version);
                    break;
                case 51:
                    // The table and column names here are literals, not constants, so any query on
                    // error_list must spell them the same way. Both data columns default to an
                    // empty string.
                    db.execSQL("CREATE TABLE `error_list` (" +
                            "_id INTEGER PRIMARY KEY, " +
                            "`date_added` VARCHAR(20) DEFAULT '', " +
                            "`value` TEXT DEFAULT '')");

                    Log.d(LOG_TAG, "Updated to version " + version);
                    break;
                case 52:
                    // DEFAULT '' means existing products read as an empty string, not NULL.
                    db.execSQL("ALTER TABLE `" + TABLE_PRODUCT + "` ADD COLUMN `" + COLUMN_PRODUCT_PRINTERS + "`" +
                            " TEXT DEFAULT '';");

                    Log.d(LOG_TAG, "Updated to version " + version);
                    break;
                case 53:
                    // No default, so categories from before this step hold NULL text color. Steps
                    // 53 to 59 write no log line.
                    db.execSQL("ALTER TABLE `" + TABLE_CATEGORY + "` ADD COLUMN `" + COLUMN_CATEGORY_TEXT_COLOR + "` TEXT;");
                    break;
                case 54:
                    // product_multiple defaults to 0 and the supplement to 0.0 for every existing
                    // product.
                    db.execSQL("ALTER TABLE `" + TABLE_PRODUCT + "` ADD COLUMN `" + COLUMN_PRODUCT_MULTIPLE + "`" +
                            " INTEGER DEFAULT 0;");
                    db.execSQL("ALTER TABLE `" + TABLE_PRODUCT + "` ADD COLUMN `" + COLUMN_PRODUCT_SUPLEMENTO_MULTIPLE + "`" +
                            " REAL DEFAULT 0.0;");
                    break;
                case 55:
                    // DEFAULT 0. Step 56 indexes this column so that dependent lines can be found.
                    db.execSQL("ALTER TABLE `" + TABLE_ORDER_PRODUCT + "` ADD COLUMN `" + COLUMN_ORDERS_PRODUCTS_DEPEND_ID+ "`" +
                            " INTEGER DEFAULT 0;");
                    break;
                case 56:
                    // The index on depend id speeds lookups of the lines that depend on a given
                    // line.
                    db.execSQL("CREATE INDEX `" + COLUMN_ORDERS_PRODUCTS_DEPEND_ID + "` ON `" +
                            TABLE_ORDER_PRODUCT + "` (`" + COLUMN_ORDERS_PRODUCTS_DEPEND_ID + "`);");
                    break;
                case 57:
                    // Steps count on products, DEFAULT 0.
                    db.execSQL("ALTER TABLE `" + TABLE_PRODUCT + "` ADD COLUMN `" + COLUMN_PRODUCT_MULTIPLE_STEPS+ "`" +
                            " INTEGER DEFAULT 0;");
                    break;
                case 58:
                    // INTEGER DEFAULT 0 on money rows.
                    db.execSQL("ALTER TABLE `" + TABLE_MONEY + "` ADD COLUMN `" + COLUMN_MONEY_CTRL+ "`" +
                            " INTEGER DEFAULT 0;");
                    break;
                case 59:
                    // Step 59 changes two tables: the account column account_cabe0 and the option
                    // value not-print flag, both DEFAULT 0.
                    db.execSQL("ALTER TABLE `" + TABLE_ACCOUNT + "` ADD COLUMN `" + COLUMN_ACCOUNT_TOTAL_ZERO+ "`" +
                            " INTEGER DEFAULT 0;");

                    db.execSQL("ALTER TABLE `" + TABLE_OPTION_VALUE + "` ADD COLUMN `" + COLUMN_OPTION_VALUE_NOT_PRINT+ "`" +
                            " INTEGER DEFAULT 0;");
                    break;
                case 60:
                    // Step 60 is the newest step and must stay in line with DATABASE_VERSION.
                    db.execSQL("ALTER TABLE `" + TABLE_SHIFT + "` ADD COLUMN `" + COLUMN_SHIFT_INITIAL_BALANCE_DIFF+ "`" +
                            " REAL DEFAULT 0.0;");

                    Log.d(LOG_TAG, "Updated to version " + version);
                    break;
            }
        }
    }


    /**
     * Calls getWritableDatabase, which may create or upgrade the file first. On an exception it
     * logs the context's class name and the stack trace, then tries again at once. There is no
     * delay or limit, so the call returns only once a handle is obtained.
     */
    public void openDB() {
        while (true) {
            try {
                db = this.getWritableDatabase();
                break;
            } catch (Exception e) {
                Log.d(LOG_TAG, "DBHandler Exception For " + con.getClass().getName());
                e.printStackTrace();
            }
        }
    }

    /**
     * Closes the handle that openDB opened. Cursors and compiled statements taken from it cannot
     * be used afterwards.
     */
    public void closeDB() {
        db.close();
    }

    /**
     * Runs one SQL statement that returns no rows. Any exception is caught and only logged, so the
     * caller cannot tell whether the statement ran.
     */
    public void execSQL(String sql) {
        try {
            db.execSQL(sql);
        } catch (Exception e) {
            Log.d(LOG_TAG, "Success");
        }

    }

    /**
     * Each ? in sql takes the next element of bindArgs. As in the overload above, a failure is
     * only logged.
     */
    public void execSQL(String sql, String[] bindArgs) {
        try {
            db.execSQL(sql, bindArgs);
        } catch (Exception e) {
            Log.d(LOG_TAG, "Success");
        }

    }

    /**
     * The caller owns the returned cursor and must close it. Rows are read as the cursor moves.
     */
    public Cursor rawQuery(String sql) {
        return db.rawQuery(sql, null);
    }

    /**
     * Each ? in sql takes the next element of where, and the values are bound as strings.
     */
    public Cursor rawQuery(String sql, String[] where) {
        return db.rawQuery(sql, where);
    }

    /**
     * Returns the new rowid, or -1 when the insert fails. The platform insert catches the SQL
     * error, so it is not thrown here.
     */
    public Long insert(String table, String nullColumnHack, ContentValues values) {
        return db.insert(table, nullColumnHack, values);
    }

    /**
     * On a conflict with the primary key or a unique constraint, the old row is deleted and the
     * new one inserted. Columns missing from values take their defaults, not the old values.
     * Example: replacing _id 5 with only a name set leaves the other columns at default or NULL.
     */
    public Long insertWithOnConflict(String table, String nullColumnHack, ContentValues values) {
        return db.insertWithOnConflict(table, nullColumnHack, values, SQLiteDatabase.CONFLICT_REPLACE);
    }


    /**
     * Returns the number of rows changed. A null strWhere updates every row in the table.
     */
    public int update(String table, ContentValues values, String strWhere, String[] where) {
        return db.update(table, values, strWhere, where);
    }

    /**
     * Returns the number of rows removed. A null strWhere deletes every row in the table.
     */
    public int delete(String table, String strWhere, String[] where) {
        return db.delete(table, strWhere, where);
    }

    /**
     * On API 11 and later, this begins an IMMEDIATE transaction, which lets other connections keep
     * reading. Older devices fall back to an exclusive transaction. Either way, it must be paired
     * with endTransaction.
     */
    public void beginTransactionNonExclusive() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            db.beginTransactionNonExclusive(); //Android 3+
        } else {
            db.beginTransaction();
        }
    }

    /**
     * Starts an exclusive transaction, which blocks other connections until endTransaction.
     */
    public void beginTransaction() {
        db.beginTransaction();
    }

    /**
     * Does nothing while no transaction is open, as in a finally block whose begin an exception
     * skipped. Each begin needs exactly one matching call here.
     */
    public void endTransaction() {
        // Commits only if setTransactionSuccessful was called after the begin. Otherwise the work
        // since the begin is rolled back.
        if (db.inTransaction())
            db.endTransaction();
    }

    /**
     * The caller owns the statement and should close it. It stays bound to this handle and cannot
     * be used after closeDB.
     */
    public SQLiteStatement compileStatement(String sql) {
        return db.compileStatement(sql);
    }

    /**
     * Marks the open transaction to commit when endTransaction runs. It throws if no transaction
     * is open, and no further database work should come between this call and endTransaction.
     */
    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }
}
