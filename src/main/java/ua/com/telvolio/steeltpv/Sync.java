/*
 * Keeps a POS terminal in step with its server and handles app self-update. Each sync call turns
 * SYNC_* codes into one JSON request. request() posts that request with the terminal id, version
 * code, device id and any stored login, and parses the JSON reply. On success the matching refresh
 * method replaces local DB data or settings. One UpdateTask runs at a time, and a sync asked for
 * while it runs is dropped. Results come back through OnAuthResult, OnSendShiftComplete or a
 * Handler message. Separate tasks compare the server build number with the installed one and
 * download an APK, handing it to the installer only if its signatures match.
 */
package ua.com.telvolio.steeltpv;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Класс для работы с сервером
 */
public class Sync {
    /**
     * Static, so it is shared by every Sync instance; it is read once from ANDROID_ID and sent as
     * dev_id in every request. If the lookup fails it stays null and the next constructor tries
     * again.
     */
    private static String mDeviceId = null;   // Идентификатор устройства

    /**
     * Base address for the update endpoints: apk.asp for the download and apk.asp?version=1 for
     * the version check. It is read from settings once, in the constructor.
     */
    private String serverURL;
    /**
     * Name of the APK inside cacheDir/share; the download and the install intent each rebuild the
     * path from it, so both must use the same name.
     */
    private final String fileName = "steeltpv.telvolio.com.ua.apk";

    private Context mContext;   // Контекст
    private String tId;     // Идентификатор терминала

    private DB db;          // База данных
    private Setting settings;   // Настройки
    /**
     * The last UpdateTask created; update() reads its isExecuting() flag to decide whether a new
     * sync may start.
     */
    private UpdateTask ut;      // Задача на обновление

    /**
     * Read by every dialog in this class when deciding whether to show it; sendShift switches it
     * on for the rest of this instance's life.
     */
    private Boolean showProgress = false;   // Признак отображения окна сообщения

    /**
     * Called from userAuth when a SYNC_AUTH or SYNC_CLOSING reply is handled; it stays set for
     * later syncs until replaced.
     */
    private OnAuthResult onAuthResult = null;

    /**
     * A non-empty login makes request() append u, p, s and diff to every later request from this
     * instance, not only the auth one.
     */
    private String userLogin = "";
    private String userPassword = "";
    private double initSaldo = 0;
    private double diff = 0;

    /**
     * Notified once, with what 1, when the next UpdateTask finishes; it is then cleared, so each
     * notification needs a fresh setHandler call.
     */
    private Handler h = null;
    private final String LOG_TAG = "dLog-GCSync";

    /**
     * Sync codes passed to update(); the order given there is the order in which request keys are
     * added and refresh methods run.
     */
    public final int SYNC_USERS = 1;
    public final int SYNC_PRODUCTS = 2;
    public final int SYNC_ZONES = 3;
    public final int SYNC_MONEY = 4;
    public final int SYNC_CLOSING = 5;
    public final int SYNC_AUTH = 6;
    public final int SYNC_ORDERS = 7;
    public final int SYNC_CONFIG = 8;
    public final int SYNC_SETTINGS = 9;


    // Конструктор
    public Sync(Context context) {
        Log.d(LOG_TAG, "Create");
        this.mContext = context;
        this.db = DB.getInstance(context);
        settings = new Setting(mContext);
        // Only a first read; request() reads the terminal id again on every call, so a changed
        // setting takes effect without a new Sync.
        tId = settings.getValue(mContext.getString(R.string.setting_terminal_id), "");
        serverURL = settings.getValue(mContext.getString(R.string.setting_update_url), "http://www.pos-updates.example/");

        // A task that is never executed; its status starts false, so the first update() call is
        // allowed to proceed.
        ut = new UpdateTask();

        // Получение идентификатора устройства
        if (mDeviceId == null) {
            try {
                mDeviceId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Обновление пользователей
    public void updateUsers() {
        Log.d(LOG_TAG, "Sync Users");
        update(SYNC_USERS);
    }

    // Обновление пользователей и закрытий
    public void updateUsersAndClosing(OnAuthResult _onAuthResult) {
        // SYNC_CLOSING is handled by userAuth, so this callback fires once the closing data has
        // been stored.
        onAuthResult = _onAuthResult;
        Log.d(LOG_TAG, "Sync Users And Closing");
        update(SYNC_USERS, SYNC_CLOSING);
    }

    // Обновление пользователей и закрытий
    public void updateUsersAndClosing() {
        // Uses whatever onAuthResult an earlier call left in place; if none was set, the closing
        // data is stored but nobody is notified.
        Log.d(LOG_TAG, "Sync Users And Closing");
        update(SYNC_USERS, SYNC_CLOSING);
    }

    /**
     * Accepts only Boolean, sent as "1" or "0", and String values; a null key, null value or any
     * other type is dropped without a request. The body is {"save_config":[{"key":…,"value":…}]}.
     */
    public void sendConfigParam(final String key, Object val) {
        if (key == null) return;
        if (val == null) return;

        String value = null;
        if (val instanceof Boolean) {
            Boolean bValue = (Boolean) val;
            value = bValue ? "1" : "0";
        } else if (val instanceof String) {
            value = (String) val;
        } else {
            return;
        }

        final JSONObject data = new JSONObject();
        JSONArray array = new JSONArray();

        JSONObject object = new JSONObject();
        try {
            object.put("key", key);
            object.put("value", value);
            array.put(object);
            data.put("save_config", array);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs outside UpdateTask, so it is not blocked by a running sync. The reply is only
        // logged, and a failed send leaves no trace beyond the log.
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject jsonObject = request(data);
                Log.d(LOG_TAG, jsonObject.toString());
            }
        }).start();
    }

    // Аутентификация
    public void auth(String login, String password, double saldo, double _diff, OnAuthResult _onAuthResult) {
        userLogin = login;
        userPassword = password;
        initSaldo = saldo;
        diff = _diff;
        onAuthResult = _onAuthResult;

        if((login.equals("admin") && password.equals("admin"))) {
            if(onAuthResult != null)
                onAuthResult.OnAuthResult(-1, 0);
        }
        else {
            // Goes through update(), so if a sync is already running the auth request is dropped
            // and the callback is not called for this attempt.
            update(SYNC_AUTH);
        }
    }

    // Обновление закрытий
    public void updateClosing() {
        Log.d(LOG_TAG, "Sync Closing");
        update(SYNC_CLOSING);
    }

    // Обновление продукции
    public void updateProducts() {
        Log.d(LOG_TAG, "Sync Products");
        update(SYNC_PRODUCTS);
    }

    // Обновление зон
    public void updateZones() {
        Log.d(LOG_TAG, "Sync Zones");
        update(SYNC_ZONES);
    }

    // Обновление денег
    public void updateMoney() {
        Log.d(LOG_TAG, "Sync Zones");
        update(SYNC_MONEY);
    }

    // Синхронизация общих настроек
    public void updateMain() {
        Log.d(LOG_TAG, "Sync Main");
        // A single request carries every flag. The refresh steps then run in this order, so users
        // and the closing/auth step come after zones, products and money, and settings come last.
        update(SYNC_ZONES, SYNC_PRODUCTS, SYNC_MONEY, SYNC_USERS, SYNC_CLOSING, SYNC_ORDERS, SYNC_CONFIG, SYNC_SETTINGS);
    }

    // Отправка закрытия
    public void sendShift(final JSONObject data, final OnSendShiftComplete onSendShiftComplete) {
        // Forces the dialog on for this call and for every later task of this instance.
        setShowProgress(true);
        final ProgressDialog mDialog = new ProgressDialog(mContext);
        if(showProgress) {
            mDialog.setMessage(mContext.getString(R.string.message_sync));
            mDialog.setCanceledOnTouchOutside(false);
            mDialog.setCancelable(false);
            mDialog.show();
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                // request() returns an empty object on any failure, so getInt("closed") throws,
                // closed stays 0 and the callback gets false.
                JSONObject jsonObject = request(data);
                Log.d(LOG_TAG, jsonObject.toString());
                mDialog.dismiss();

                if(onSendShiftComplete != null) {
                    int closed = 0;
                    try {
                        closed = jsonObject.getInt("closed");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The callback runs on this worker thread, not the UI thread; any value of
                    // "closed" above 0 counts as closed.
                    onSendShiftComplete.OnSendShiftComplete(closed > 0 ? true : false);
                }
            }
        }).start();
    }

    // Задать признак отображения окна сообщения
    public void setShowProgress(Boolean _showProgress) {
        this.showProgress = _showProgress;
    }

    // Задать обработчик, уведомляемый о завершении обновления
    public void setHandler(Handler _h) {
        this.h = _h;
    }

    // Обновление
    private void update (Integer... params) {
        if(! ut.isExecuting()) {
            Log.d(LOG_TAG, "Execute");
            ut = new UpdateTask();
            // execute() runs onPreExecute synchronously on the calling thread, which sets the
            // executing flag before this method returns.
            ut.execute(params);
        }
    }

    // Обновление пользователей
    private void refreshUsers(JSONObject jsonObjectResponse) {
        // Follows the same three-step DB sequence as the other table refreshes: removeX() before
        // loading, removeX(false) after every item is added, and removeX(true) when the array is
        // missing or an item fails.
        db.removeUsers();
        // Если ID пользователя равен -1, значит работали с правами администратора
        if(settings.getValue(mContext.getString(R.string.setting_user_id), 0) == -1) {
            JSONObject jo = new JSONObject();
            try{
                jo.put("id", -1);
                jo.put("login", "admin");
                jo.put("name", "admin");
                jo.put("password", DB.md5("admin"));
                db.addUser(jo);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            // A reply without "users" throws JSONException here, so the catch reports failure
            // through removeUsers(true).
            JSONArray jsonArray = jsonObjectResponse.getJSONArray("users");
            JSONObject jsonObject = null;
            for(int i = 0; i < jsonArray.length(); i++) {
                jsonObject = jsonArray.getJSONObject(i);
                db.addUser(jsonObject);
            }
            db.removeUsers(false);
        }
        catch (Exception e) {
            db.removeUsers(true);
        }
    }

    // Обновление денег, счетов и типов оплаты
    private void refreshMoney(JSONObject jsonObjectResponse) {
        // Money, accounts and payment types are loaded in three separate try blocks, so a missing
        // or bad array in one does not stop the others.
        try {
            db.removeMoney();
            JSONArray jsonArray = jsonObjectResponse.getJSONArray("money");
            JSONObject jsonObject = null;
            for(int i = 0; i < jsonArray.length(); i++) {
                jsonObject = jsonArray.getJSONObject(i);
                db.addMoney(jsonObject);
            }
            db.removeMoney(false);
        }
        catch (Exception e) {
            db.removeMoney(true);
        }

        try {
            db.removeAccount();
            JSONArray jsonArray = jsonObjectResponse.getJSONArray("account");
            JSONObject jsonObject = null;
            for(int i = 0; i < jsonArray.length(); i++) {
                jsonObject = jsonArray.getJSONObject(i);
                db.addAccount(jsonObject);
            }
            db.removeAccount(false);
        }
        catch (Exception e) {
            db.removeAccount(true);
        }

        try {
            db.removePaymentType();
            JSONArray jsonArray = jsonObjectResponse.getJSONArray("paymenttype");
            JSONObject jsonObject = null;
            for(int i = 0; i < jsonArray.length(); i++) {
                jsonObject = jsonArray.getJSONObject(i);
                db.addPaymentType(jsonObject);
            }
            db.removePaymentType(false);
        }
        catch (Exception e) {
            db.removePaymentType(true);
        }
    }

    // Обновление продукции
    private void refreshProducts(JSONObject jsonObjectResponse) {
        // All four removeX() calls run before any array is read, even if the reply later turns out
        // to lack that data.
        db.removeCategories();
        db.removePrices();
        db.removePriceLists();
        db.removeOptions();

        try {
            JSONArray jsonArray = jsonObjectResponse.getJSONArray("categories");
            JSONObject jsonObject = null;
            for(int i = 0; i < jsonArray.length(); i++) {
                jsonObject = jsonArray.getJSONObject(i);
                db.addCategory(jsonObject);
            }
            db.removeCategories(false);
        }
        catch (Exception e) {
            db.removeCategories(true);
        }

        try {
            JSONArray jsonArray = jsonObjectResponse.getJSONArray("products");
            // Products, suples, sizes and product sizes are handed whole to DB update methods with
            // no remove calls around them; a missing key only skips that step.
            db.updateProducts(jsonArray);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        try {
            JSONArray jsonArray = jsonObjectResponse.getJSONArray("prices");
            JSONObject jsonObject = null;
            for(int i = 0; i < jsonArray.length(); i++) {
                jsonObject = jsonArray.getJSONObject(i);
                db.addPrice(jsonObject);
            }
            db.removePrices(false);
        }
        catch (Exception e) {
            db.removePrices(true);
        }

        try {
            JSONArray jsonArray = jsonObjectResponse.getJSONArray("pricelists");
            JSONObject jsonObject = null;
            for(int i = 0; i < jsonArray.length(); i++) {
                jsonObject = jsonArray.getJSONObject(i);
                db.addPriceList(jsonObject);
            }
            db.removePriceLists(false);
        }
        catch (Exception e) {
            db.removePriceLists(true);
        }

        try {
            // Options and option values share one try, so a failure in either reports
            // removeOptions(true), and values after a bad entry are not loaded.
            JSONArray jsonArrayOptions = jsonObjectResponse.getJSONArray("options");
            JSONObject jsonObject = null;
            for(int i = 0; i < jsonArrayOptions.length(); i++) {
                jsonObject = jsonArrayOptions.getJSONObject(i);
                db.addOption(jsonObject);
            }

            JSONArray jsonArray = jsonObjectResponse.getJSONArray("optionvalues");
            for(int i = 0; i < jsonArray.length(); i++) {
                jsonObject = jsonArray.getJSONObject(i);
                db.addOptionValue(jsonObject);
            }

            db.removeOptions(false);
        }
        catch (Exception e) {
            db.removeOptions(true);
        }

        try {
            JSONArray jsonArray = jsonObjectResponse.getJSONArray("suples");
            db.updateSuples(jsonArray);
        }
        catch (Exception e) {}

        // optJSONArray yields null when "tramos" is absent, and that null is passed straight to
        // updateTramos, outside any try.
        JSONArray jsonArray = jsonObjectResponse.optJSONArray("tramos");
        db.updateTramos(jsonArray);

        try {
            JSONArray jsonArraySizes = jsonObjectResponse.getJSONArray("sizes");
            db.updateSizes(jsonArraySizes);
        }
        catch (Exception e) {}

        try {
            JSONArray jsonArrayProductSizes = jsonObjectResponse.getJSONArray("product_sizes");
            db.updateProductSizes(jsonArrayProductSizes);
        }
        catch (Exception e) {}
    }

    // Обновление аутентификации
    private void userAuth (JSONObject jsonObjectResponse) {
        double lastSaldo = 0;
        int userId = 0;
        try {
            // Every local shift is closed first, before the reply is checked, so this step runs
            // even when the closing object turns out to be missing.
            db.closeAllShift();

            try {
                // lastsaldo and userid default to 0 when absent, so a reply with neither reports
                // user 0 and saldo 0.
                lastSaldo = jsonObjectResponse.getDouble("lastsaldo");
            } catch (Exception e) {}

            Log.d(LOG_TAG, "lastSaldo = " + lastSaldo);

            try {
                userId = jsonObjectResponse.getInt("userid");
            } catch (Exception e) {}
            try {
                // The fields id through locale are required; if any is missing, the shift is not
                // added, but the callback below still runs.
                JSONObject jo = jsonObjectResponse.getJSONObject("closing");

                String id = jo.getString("id");
                String date_added = jo.getString("date_added");
                String user = jo.getString("user");
                String status = jo.getString("status");
                String saldo = jo.getString("saldo");
                double initialbalancediff = jo.optDouble("initialbalancediff", 0);
                String sociedad = jo.getString("sociedad");
                String locale = jo.getString("locale");

                String sociedadname = "";
                String localename = "";
                // Both names share one try, so a missing sociedadname also leaves localename empty
                // even when it is present.
                try {
                    sociedadname = jo.getString("sociedadname");
                    localename = jo.getString("localename");
                } catch (Exception e) {}

                int ticket = 0;
                try {
                    ticket = jo.getInt("ticket");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The starting saldo comes from the local auth() argument, not from the server;
                // auth(…, 150.0, …) stores "150.0".
                db.addShift(id, date_added, user, status, saldo, "" + initSaldo, initialbalancediff, sociedad, locale, sociedadname, localename, ticket);
            } catch (Exception e) {}
        } catch (Exception e) {}

        // Reached whatever happened above, since every exception is caught. It runs inside
        // doInBackground, so the listener is called on the background thread, and it is called
        // twice if one request carries both AUTH and CLOSING.
        if(onAuthResult != null)
            onAuthResult.OnAuthResult(userId, lastSaldo);
    }

    // Обновление зон, столов и нулей
    private void refreshZones(JSONObject jsonObjectResponse) {
        // Zones, tables and nulos are each cleared first, then loaded with the same three-step
        // removeX sequence used for users.
        db.removeZones();
        db.removeTables();
        db.removeNulos();

        try {
            JSONArray jsonArray = jsonObjectResponse.getJSONArray("zones");
            JSONObject jsonObject = null;
            for(int i = 0; i < jsonArray.length(); i++) {
                jsonObject = jsonArray.getJSONObject(i);
                db.addZone(jsonObject);
            }
            db.removeZones(false);
        }
        catch (Exception e) {
            db.removeZones(true);
        }

        try {
            JSONArray jsonArray = jsonObjectResponse.getJSONArray("tables");
            JSONObject jsonObject = null;
            for(int i = 0; i < jsonArray.length(); i++) {
                jsonObject = jsonArray.getJSONObject(i);
                db.addTable(jsonObject);
            }
            db.removeTables(false);
        }
        catch (Exception e) {
            db.removeTables(true);
        }

        try {
            JSONArray jsonArray = jsonObjectResponse.getJSONArray("nulos");
            JSONObject jsonObject = null;
            for(int i = 0; i < jsonArray.length(); i++) {
                jsonObject = jsonArray.getJSONObject(i);
                db.addNulo(jsonObject);
            }
            db.removeNulos(false);
        }
        catch (Exception e) {
            db.removeNulos(true);
        }
    }

    // Обновление заказов
    private void refreshOrders(JSONObject jsonObjectResponse) {
        // The flags here are the reverse of the other refreshes: a missing "orders" array is
        // followed by removeOrders(false), and a completed load by removeOrders(true).
        db.removeOrders();

        JSONArray jsonArray = jsonObjectResponse.optJSONArray("orders");
        if(jsonArray == null) {
            db.removeOrders(false);
            return;
        }

        JSONObject jsonObject = null;
        for(int i = 0; i < jsonArray.length(); i++) {
            // optJSONObject gives null for an element that is not an object, and that null is
            // passed on to addOrder.
            jsonObject = jsonArray.optJSONObject(i);
            db.addOrder(jsonObject);
        }
        db.removeOrders(true);
    }

    // Обновление конфигурации терминала
    private void refreshConfig(JSONObject jsonObjectResponse) {
        JSONObject jsonObject = jsonObjectResponse.optJSONObject("permissions");
        // When "permissions" is absent, null goes to Perm and an empty string is saved under
        // PERMISSIONS, replacing the earlier value.
        Perm.setPermissions(jsonObject);
        try {
            settings.setValue("PERMISSIONS", jsonObject == null ? "" : jsonObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        jsonObject = jsonObjectResponse.optJSONObject("config_comandero");
        // A missing config_comandero leaves the previously stored value untouched, unlike
        // permissions.
        if (jsonObject == null) return;
        settings.setValue(mContext.getString(R.string.setting_config_comandero), jsonObject.toString());
    }

    /**
     * Maps server terminal settings onto local keys through SettingsMapping; entries that are not
     * objects, or whose variable has no mapped key, are skipped, and an absent array changes
     * nothing.
     */
    private void refreshSettings(JSONObject jsonObjectResponse) {
        JSONArray jsonArray = jsonObjectResponse.optJSONArray("terminal_settings");
        if (jsonArray == null) return;

        SettingsMapping settingsMapping = SettingsMapping.getInstance(mContext);

        JSONObject jsonObject = null;
        for (int i = 0; i < jsonArray.length(); i++) {
            jsonObject = jsonArray.optJSONObject(i);
            if (jsonObject == null) continue;
            String param = jsonObject.optString("variable");
            // optString returns "" for a missing valor, so such an entry is stored as an empty
            // string or false rather than skipped.
            String value = jsonObject.optString("valor");
            if (value == null) continue;

            String key = settingsMapping.getKeyByParam(param);
            if (key == null) continue;

            SettingsMapping.SettingType type = settingsMapping.getTypeByParam(param);
            if (type == SettingsMapping.SettingType.BOOLEAN) {
                try {
                    // Only "1" or a case-insensitive "true" gives true; "TRUE" becomes true, while
                    // "yes" or "" becomes false. Types other than BOOLEAN and STRING are ignored.
                    Boolean newVal = value.equals("1") || value.toLowerCase().equals("true");
                    settings.setValue(key, newVal);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (type == SettingsMapping.SettingType.STRING) {
                settings.setValue(key, value);
            }
        }
    }

    // Отправка запроса на сервер и возврат результата в виде JSONObject
    public JSONObject request(JSONObject jsonObject)
    {
        String url = settings.getValue(mContext.getString(R.string.setting_url), "");
        tId = settings.getValue(mContext.getString(R.string.setting_terminal_id), "");

        if (!url.contains("http")) {
            url = "http://" + url;
        }

        // The scheme check above guarantees a non-empty string here, so substring(length - 1)
        // cannot go out of range.
        if (!"/".equals(url.substring(url.length() - 1))) {
            url = url + "/";
        }

        url += "android.php?android=1";

        JSONObject jsonObjectResponse = new JSONObject();
        final String CHARSET = "UTF-8";

        HttpURLConnection conn = null;
        try {
            PackageManager manager = mContext.getPackageManager();
            PackageInfo info = null;
            try {
                info = manager.getPackageInfo(mContext.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // Stays 0 if the package lookup fails, and the request is still sent.
            int vCode = 0;
            if(info != null) {
                vCode = info.versionCode;
            }

            // All parameters are URL-encoded into a form body; t and vcode also go in the query
            // string built below.
            String request = "GrisCafe=1&" + "t=" + URLEncoder.encode(tId, CHARSET) + "&vcode=" +
                    URLEncoder.encode("" + vCode, CHARSET) + "&json=" + URLEncoder.encode(jsonObject.toString(), CHARSET);
            try {
                request += "&dev_id=" + URLEncoder.encode(mDeviceId, CHARSET);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // Credentials come from the last auth() call; s and diff are the saldo and difference
            // passed there, written with Java's default double formatting, such as "150.0".
            if(userLogin.length() > 0) {
                request += "&u=" + URLEncoder.encode(userLogin, CHARSET);
                request += "&p=" + URLEncoder.encode(userPassword, CHARSET);
                request += "&s=" + URLEncoder.encode("" + initSaldo, CHARSET);
                request += "&diff=" + URLEncoder.encode("" + diff, CHARSET);
            }

            String base64 = Base64.encodeToString(jsonObject.toString().getBytes("UTF-8"), Base64.DEFAULT);
            String purl = url + "&t=" + URLEncoder.encode(tId, CHARSET) + "&vcode=" +
                    URLEncoder.encode("" + vCode, CHARSET);

            Log.d(LOG_TAG, "url = " + purl);

            URL urlAddress = new URL(purl);
            conn = (HttpURLConnection) urlAddress.openConnection();
            // A connect or read lasting over 10 seconds throws SocketTimeoutException, an
            // IOException, so the call ends with the empty response object.
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(10000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");

            Log.d(LOG_TAG, "Sending request");

            OutputStreamWriter writter = new OutputStreamWriter(conn.getOutputStream());
            writter.write(request);
            writter.flush();

            Log.d(LOG_TAG, "Request sended");

            InputStream inputStream = null;
            // For status codes of 400 and above the body is read from the error stream, so a JSON
            // error body from the server still gets parsed.
            if (conn.getResponseCode() >= 400) {
                inputStream = conn.getErrorStream();
            } else {
                inputStream = conn.getInputStream();
            }

            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder out = new StringBuilder();
            String line;
            // Lines are joined with '\r' between them but not after the last one, so a reply
            // spread over several lines parses as one JSON text.
            int n = 0;
            while ((line = reader.readLine()) != null) {
                if (n > 0) {
                    out.append('\r');
                }

                Log.d(LOG_TAG, "Line = " + line);

                out.append(line);
                n++;
            }
            reader.close();

            // A body that is not a JSON object throws JSONException, caught by the generic
            // handler, leaving the empty object in place.
            jsonObjectResponse = new JSONObject(out.toString());
        }
        catch (FileNotFoundException e) {
            Log.d(LOG_TAG, "Request FileNotFoundException");
            e.printStackTrace();
            if(e.getMessage() != null)
                Log.d(LOG_TAG, e.getMessage());
            e.printStackTrace();
        }
        catch (IOException e) {
            Log.d(LOG_TAG, "Request IOException");
            e.printStackTrace();
            if(e.getMessage() != null)
                Log.d(LOG_TAG, e.getMessage());
            e.printStackTrace();
        }
        catch (Exception e) {
            Log.d(LOG_TAG, "Request Exception");
            if(e.getMessage() != null)
                Log.d(LOG_TAG, e.getMessage());
            e.printStackTrace();
        }
        finally {
            if(conn != null) {
                conn.disconnect();
            }
        }

        // Never null. On any failure it is an empty object, which callers read as having no
        // "success" or "closed" key.
        return jsonObjectResponse;
    }

    public void checkNewVersion(View view) {
        // The view is made visible only if the server reports a newer build.
        CheckNewVersionTask cnv = new CheckNewVersionTask();
        cnv.setView(view);
        cnv.execute();
    }

    public void downloadNewVersion() {
        InstallNewVersionTask inv = new InstallNewVersionTask();
        inv.execute();
    }

    // Задача для обновления
    class UpdateTask extends AsyncTask<Integer, String, Integer> {
        private final int STATUS_ERROR = -1;
        private final int STATUS_NO_SUCCESS = 0;
        private final int STATUS_SUCCESS = 1;

        private Boolean status = false;
        private ProgressDialog mDialog;

        // Задача в фоне
        protected Integer doInBackground(Integer... params) {
            Log.d(LOG_TAG, "doInBackground");

            JSONObject jsonObjectRequest = new JSONObject();
            JSONObject jsonObjectResponse = null;
            Integer status = null;

            // First pass: each code adds its flag key with value 1. SYNC_CLOSING adds nothing, so
            // update(SYNC_USERS, SYNC_CLOSING) sends {"users":1}.
            for(Integer param : params) {
                switch (param) {
                    case SYNC_USERS:
                        try {
                            jsonObjectRequest.put("users", 1);
                        }
                        catch (Exception e) {
                            Log.d(LOG_TAG, "Params Set User Exception");
                        }
                        break;
                    case SYNC_PRODUCTS:
                        try {
                            jsonObjectRequest.put("products", 1);
                        }
                        catch (Exception e) {
                            Log.d(LOG_TAG, "Params Set Products Exception");
                        }
                        break;
                    case SYNC_ZONES:
                        try {
                            jsonObjectRequest.put("zones", 1);
                        }
                        catch (Exception e) {
                            Log.d(LOG_TAG, "Params Set Zones Exception");
                        }
                        break;
                    case SYNC_MONEY:
                        try {
                            jsonObjectRequest.put("money", 1);
                        }
                        catch (Exception e) {
                            Log.d(LOG_TAG, "Params Set Money Exception");
                        }
                        break;
                    case SYNC_CLOSING:
                        break;
                    case SYNC_AUTH:
                        try {
                            jsonObjectRequest.put("auth", 1);
                        }
                        catch (Exception e) {
                            Log.d(LOG_TAG, "Params Set Auth Exception");
                        }
                        break;
                    case SYNC_ORDERS:
                        try {
                            jsonObjectRequest.put("getorders", 1);
                        }
                        catch (Exception e) {
                            Log.d(LOG_TAG, "Params Set Orders Exception");
                        }
                        break;
                    case SYNC_CONFIG:
                        try {
                            jsonObjectRequest.put("config", 1);
                        }
                        catch (Exception e) {
                            Log.d(LOG_TAG, "Params Set Config Exception");
                        }
                        break;
                    case SYNC_SETTINGS:
                        try {
                            jsonObjectRequest.put("settings", 1);
                        }
                        catch (Exception e) {
                            Log.d(LOG_TAG, "Params Set Settings Exception");
                        }
                        break;
                }
            }

            jsonObjectResponse = request(jsonObjectRequest);
            try {
                // A reply without "success", such as the empty object from a failed request,
                // throws here and gives STATUS_ERROR, so no refresh runs.
                Boolean success = jsonObjectResponse.getBoolean("success");
                if(success) {
                    Log.d(LOG_TAG, "Success");
                    status = STATUS_SUCCESS;
                    // Second pass, in the same order as params; each step posts a progress message
                    // before refreshing. An exception escaping a refresh skips the remaining ones
                    // and turns the result into STATUS_ERROR.
                    for (Integer param : params) {
                        switch (param) {
                            case SYNC_USERS:
                                publishProgress(mContext.getString(R.string.message_syncusers));
                                refreshUsers(jsonObjectResponse);
                                break;
                            case SYNC_PRODUCTS:
                                publishProgress(mContext.getString(R.string.message_syncproducts));
                                refreshProducts(jsonObjectResponse);
                                break;
                            case SYNC_ZONES:
                                publishProgress(mContext.getString(R.string.message_synczones));
                                refreshZones(jsonObjectResponse);
                                break;
                            case SYNC_MONEY:
                                publishProgress(mContext.getString(R.string.message_syncmoney));
                                refreshMoney(jsonObjectResponse);
                                break;
                            case SYNC_CLOSING:
                            case SYNC_AUTH:
                                userAuth(jsonObjectResponse);
                                break;
                            case SYNC_ORDERS:
                                publishProgress(mContext.getString(R.string.message_syncorders));
                                refreshOrders(jsonObjectResponse);
                                break;
                            case SYNC_CONFIG:
                                publishProgress(mContext.getString(R.string.message_syncconfig));
                                refreshConfig(jsonObjectResponse);
                                break;
                            case SYNC_SETTINGS:
                                publishProgress(mContext.getString(R.string.message_syncconfig));
                                refreshSettings(jsonObjectResponse);
                                break;
                        }
                    }
                }
                else if(!success) {
                    Log.d(LOG_TAG, "Not Success");
                    status = STATUS_NO_SUCCESS;
                }
            }
            catch (Exception e) {
                Log.d(LOG_TAG, "Success Exception");
                status = STATUS_ERROR;
            }

            return status;
        }

        /**
         * Runs on the UI thread; the dialog text changes only when showProgress is on.
         */
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            if(showProgress) {
                if(values.length > 0) {
                    mDialog.setMessage(values[0]);
                }
            }
        }

        protected void onPreExecute() {
            super.onPreExecute();
            status = true;
            // The dialog is always created, so the later dismiss has an object, but it is shown
            // only when showProgress is set.
            mDialog = new ProgressDialog(mContext);
            if (showProgress) {
                mDialog.setMessage(mContext.getString(R.string.message_sync));
                mDialog.setCanceledOnTouchOutside(false);
                mDialog.setCancelable(false);
                try {
                    mDialog.show();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Log.d(LOG_TAG, "preExecute");
        }

        protected void onPostExecute(Integer status) {
            super.onPostExecute(status);
            if(showProgress) {
                try {
                    mDialog.dismiss();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Log.d(LOG_TAG, "postExecute");

            if(status == STATUS_ERROR) {
                setUrl();
            }

            // Sends what 1 whatever the status, then forgets the handler so later syncs do not
            // notify it.
            if(h != null) {
                h.sendEmptyMessage(1);
                h = null;
            }

            // Cleared last, so a new update() is possible only after the handler has been
            // notified.
            this.status = false;
        }

        public Boolean isExecuting() {
            return status;
        }
    }

    // Задача скачивания и установки обновления
    class InstallNewVersionTask extends AsyncTask<Void, String, Boolean> {
        private ProgressDialog mDialog;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean _result = false;
            try {
                // Устанавливаем соединение
                URL url = new URL(serverURL + "apk.asp");
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                c.setRequestMethod("GET");
                c.setDoOutput(true);
                c.connect();

                // Ищем каталог для сохранения файла с обновлением
                File cacheFile = mContext.getCacheDir();
                File outputFile = new File(cacheFile, "share/" + fileName);
                // mkdirs creates the share directory and also an empty directory at the file's own
                // path; the exists/delete step below removes it before the file is written.
                outputFile.mkdirs();

                // Скачиваем файл и сохраняем его на устройство
                try {
                    if (outputFile.exists()) {
                        outputFile.delete();
                    }
                    FileOutputStream fos = new FileOutputStream(outputFile);

                    InputStream is = c.getInputStream();

                    byte[] buffer = new byte[1024];
                    int len = 0;
                    while ((len = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, len);
                    }
                    fos.close();
                    is.close();
                    // The download is kept only when the package name and signatures match the
                    // running app; otherwise it is deleted and the task returns false.
                    _result = isSignedAsInstalled(outputFile);
                    if (!_result) {
                        outputFile.delete();
                    }
                } catch (IOException e) {
                    Log.d(LOG_TAG, e.getMessage());
                    e.printStackTrace();
                }
            }
            catch (IOException e) {
                Log.d(LOG_TAG, e.getMessage());
                e.printStackTrace();
            }
            return _result;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // mDialog is always created in onPreExecute, but it is only shown, and so only
            // dismissed, when showProgress is on.
            if(showProgress) {
                mDialog.dismiss();
            }
            if(aBoolean) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);

                    File cacheFile = mContext.getCacheDir();
                    File outputFile = new File(cacheFile, "share/" + fileName);
                    // The authority string must match a FileProvider declared in the app manifest,
                    // and its paths must cover cacheDir/share, or getUriForFile throws and the
                    // catch skips the install.
                    Uri uri = FileProvider.getUriForFile(mContext, "ua.com.telvolio.steeltpv.provider", outputFile);
                    intent.setDataAndType(uri, "application/vnd.android.package-archive");
                    //grant permission
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    mContext.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mDialog = new ProgressDialog(mContext);
            if(showProgress) {
                mDialog.setMessage(mContext.getString(R.string.text_download_new_version));
                mDialog.setCanceledOnTouchOutside(false);
                mDialog.setCancelable(false);
                mDialog.show();
            }
            Log.d(LOG_TAG, "preExecute");
        }
    }

    // Задача проверки наличия новой версии ПО на сервере
    class CheckNewVersionTask extends AsyncTask<Void, String, Boolean> {
        private View mView = null;

        public void setView(View view) {
            mView = view;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean _result = false;

            PackageManager manager = mContext.getPackageManager();
            PackageInfo info = null;
            try {
                info = manager.getPackageInfo(mContext.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            int vCode = info.versionCode;

            int serverVersion = 0;
            HttpURLConnection urlConnection = null;
            try {
                // The version flag is sent both in the query string and in the POST body below.
                URL url = new URL(serverURL + "apk.asp?version=1");
                urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.setReadTimeout(10000);
                urlConnection.setConnectTimeout(10000);

                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                urlConnection.setUseCaches(false);

                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                urlConnection.setRequestMethod("POST");
                // Chunk length 0 makes HttpURLConnection use its default chunk size.
                urlConnection.setChunkedStreamingMode(0);

                Log.d(LOG_TAG, "Sending request");

                DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
                wr.write("version=1".getBytes("UTF-8"));
                wr.flush();

                wr.close();

                Log.d(LOG_TAG, "Request sended");

                InputStream inputStream = urlConnection.getInputStream();

                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder out = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    out.append(line);
                }
                reader.close();

                // The whole body must be a plain integer. Anything else, or a network error,
                // leaves serverVersion at 0, so no update is reported.
                serverVersion = Integer.parseInt(out.toString());
            } catch (Exception e) {
                Log.d(LOG_TAG, "Check New Version Request Exception");
                e.printStackTrace();
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            Log.d(LOG_TAG, "serverVersion = " + serverVersion);

            // Only a strictly greater number counts: server 57 against installed 56 gives true,
            // and 56 against 56 gives false.
            if(serverVersion > vCode)
                _result = true;

            return _result;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if(aBoolean) {
                if(mView != null) {
                    try {
                        mView.setVisibility(View.VISIBLE);
                        Toast toast = Toast.makeText(mContext, R.string.message_new_version_available, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER, 0, 15);
                        ((InputMethodManager)mContext.getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(((Activity)mContext).getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        toast.show();
                    }
                    catch (Exception e) {
                        Log.d(LOG_TAG, e.getMessage());
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private void setUrl() {
    }

    // Проверка, что скачанный пакет принадлежит приложению и подписан тем же ключом
    private boolean isSignedAsInstalled(File apk) {
        // Both signature arrays are put into sets before comparing, so order does not matter. An
        // empty or missing signature list, a different package name or any exception gives false.
        try {
            PackageManager pm = mContext.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !mContext.getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
            if (installed.signatures == null || installed.signatures.length == 0) {
                return false;
            }
            return new HashSet<Signature>(Arrays.asList(installed.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // Интерфейс для отлавливания результата аутентификации
    interface OnAuthResult {
        /**
         * userid is 0 and lastSaldo is 0 when the server reply lacks them. When reached through a
         * sync, the call arrives on the AsyncTask background thread.
         */
        public void OnAuthResult(int userid, double lastSaldo);
    }

    interface OnSendShiftComplete {
        /**
         * closed is true when the server's "closed" value is above 0; the call arrives on the
         * worker thread started by sendShift.
         */
        void OnSendShiftComplete(boolean closed);
    }
}
