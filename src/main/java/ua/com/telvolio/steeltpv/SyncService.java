/*
 * Once started, runs a background loop that gathers unsent orders and the error list into one JSON
 * object every second. When that object is not empty, the loop adds a send flag and the terminal
 * id, sends it through Sync, and marks the orders and shifts named in the response as sent.
 * onCreate gets the DB, onStartCommand starts the worker thread, and onDestroy clears status so
 * the worker stops after its current pass, then closes the DB. Each pass writes a fresh batch id
 * in addOrders, and parseResponse later hands it back to the DB with the confirmed orders.
 */
package ua.com.telvolio.steeltpv;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncService extends Service {
    private final String LOG_TAG = "dLog-GCSyncService";

    /**
     * Obtained in onCreate, which runs before onStartCommand starts the worker, and used from that
     * worker thread.
     */
    private DB db;

    /**
     * Seconds the worker sleeps after every pass, whether or not it sent anything.
     */
    private static final int sleepTime = 1;

    /**
     * True while this instance's worker loop runs. onDestroy clears it, and the loop exits after its
     * current pass; a service started again is a new instance with a worker of its own.
     */
    private volatile boolean status = false;

    /**
     * Batch id of the current pass. addOrders sets it before reading orders, and parseResponse
     * reads it at the end of the same pass; both run on the worker thread.
     */
    private String mOrdersUniqueID;

    public SyncService() {
        mOrdersUniqueID = "";
    }

    @Override
    public void onCreate() {
        super.onCreate();

        db = DB.getInstance(getApplicationContext());

        Log.d(LOG_TAG, "onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(LOG_TAG, "onStartCommand");
        // Repeated start commands reuse the running loop, because startSyncLoop starts a thread
        // only when none is active.
        startSyncLoop();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The worker sees this at its next loop check, after it finishes its current request and
        // sleep; the thread is not interrupted.
        status = false;
        db.close();

        Log.d(LOG_TAG, "onDestroy");
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(LOG_TAG, "onBind");
        return null;
    }

    private void startSyncLoop() {
        // The check and set run on the main thread with each onStartCommand, so one instance never
        // starts a second worker while status is true.
        if (!status) {
            status = true;
            new Thread(new Runnable() {
                public void run() {
                    while (status) {
                        Log.d(LOG_TAG, "SERVICE!!!");
                        // A new object each pass. It stays empty when there are no orders and no
                        // errors, and then no request is made.
                        JSONObject data = new JSONObject();
                        // send orders
                        data = addOrders(data);

                        // Fills data in place, whereas addOrders hands back the object it was
                        // given.
                        addErrorList(data);

                        // Example: with no unsent orders and an empty error list, length is 0 and
                        // the pass only sleeps. With two orders, data holds the orders key, gains
                        // send and terminal, and is sent.
                        if (data.length() > 0) {
                            try {
                                data.put("send", 1);
                            } catch (JSONException e) {
                                Log.d(LOG_TAG, e.getMessage());
                            }

                            try {
                                Setting s = new Setting(getApplicationContext());
                                data.put("terminal", s.getValue(getString(R.string.setting_terminal_id), ""));
                            } catch (JSONException e) {
                                Log.d(LOG_TAG, e.getMessage());
                            }

                            Sync sync = new Sync(getApplicationContext());
                            JSONObject result = sync.request(data);
                            // A failing lookup inside parseResponse, including one on a null
                            // result, is caught there, so the loop keeps running.
                            parseResponse(result, db);
                        }

                        try {
                            TimeUnit.SECONDS.sleep(sleepTime);
                        } catch (Exception e) {
                            Log.d(LOG_TAG, e.getMessage());
                        }
                    }
                    try {
                        stopSelf();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }).start();
        }
    }

    /**
     * Orders and shifts are parsed in separate try blocks, so a failure in one part does not skip
     * the other. Each order entry needs id and idx; a bad entry is skipped by the inner catch, and
     * the rest are still marked with the current batch id.
     */
    private void parseResponse(JSONObject response, DB db) {
        JSONArray ids;
        JSONArray sids;
        // проставляем заказам признак успешной отправки

        try {
            if (response.has("orders")) {
                ids = response.getJSONArray("orders");
                for (int i = 0; i < ids.length(); i++) {
                    try {
                        JSONObject order = ids.getJSONObject(i);
                        db.setOrderSendStatus(order.getLong("id"), order.getLong("idx"), MyDBHandler.SEND_STATUS_TRUE, mOrdersUniqueID);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (response.has("shifts")) {
                // проставляем отправку смены
                sids = response.getJSONArray("shifts");
                // Shift entries are plain numbers. One that can't be read as a long ends this loop
                // through the outer catch, so later shifts stay unmarked.
                for (int i = 0; i < sids.length(); i++) {
                    db.setShiftSendStatus(sids.getLong(i), MyDBHandler.SEND_STATUS_TRUE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void addErrorList(JSONObject data) {
        JSONArray list = ErrorList.asJsonArray();
        // The key is added only for a non-empty list, so an empty list does not by itself cause a
        // request.
        if (list != null && list.length() > 0) {
            try {
                data.put("errorlist", list);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private JSONObject addOrders(JSONObject data) {
        JSONArray orders_arr = new JSONArray();
        // A new id on every call, even when no orders follow. The DB gets it with the request for
        // unsent orders, and parseResponse uses it when marking them.
        mOrdersUniqueID = UUID.randomUUID().toString();

        List<DB.OrderInfo> oList;
        try {
            oList = db.getNotSendedOrders(mOrdersUniqueID, 5);
        } catch (Exception e) {
            return data;
        }

        for (int i = 0; i < oList.size(); i++) {
            DB.OrderInfo orderInformation = oList.get(i);
            try {
                JSONObject parametr_orders = new JSONObject();
                // заказы
                parametr_orders.put("id", orderInformation.getId());
                parametr_orders.put("remoteid", orderInformation.getRemoteId());
                parametr_orders.put("closingid", orderInformation.getShiftId());
                parametr_orders.put("ticket", orderInformation.getTicket());
                parametr_orders.put("userid", orderInformation.getUserId());
                parametr_orders.put("closingid", orderInformation.getShiftId());
                parametr_orders.put("zoneid", orderInformation.getZoneId());
                parametr_orders.put("tableid", orderInformation.getTableId());
                parametr_orders.put("pricelistid", orderInformation.getPriceListId());
                parametr_orders.put("seats", orderInformation.getSeats());
                parametr_orders.put("orderpaymentmethod", orderInformation.getPaymentMethod());
                // Flags are sent as 1 or 0.
                parametr_orders.put("close", (orderInformation.isClosed())?1:0);
                parametr_orders.put("opened", (orderInformation.isOpened())?1:0);
                parametr_orders.put("printed", (orderInformation.isPrinted())?1:0);
                parametr_orders.put("delete", (orderInformation.isDelete())?1:0);
                parametr_orders.put("date", orderInformation.getOrderDate());
                parametr_orders.put("finish", orderInformation.getOrderDateEdit());
                // String.format follows the default locale, which may use a comma as the decimal
                // separator. The replace keeps a dot, so 12.5 becomes 12,50 and then 12.50.
                parametr_orders.put("total", String.format("%.2f", orderInformation.getTotal()).replace(",", "."));
                parametr_orders.put("nuloid", orderInformation.getNuloId());
                parametr_orders.put("nuloreason", orderInformation.getNuloReason());
                parametr_orders.put("nulonewticket", orderInformation.getNuloNewTicket());
                parametr_orders.put("idcliente", orderInformation.getClientId());

                Log.d(LOG_TAG, parametr_orders.toString());

                JSONArray products_arr = new JSONArray();
                List<DB.OrderProduct> prList = orderInformation.getOrderProducts();

                for (int j = 0;j < prList.size();j++) {
                    DB.OrderProduct prInformation = prList.get(j);
                    JSONObject parametr_products = new JSONObject();
                    // продукты
                    parametr_products.put("productid", prInformation.getProductId());
                    // Quantity keeps three decimals, so 1.5 is sent as 1.500, with the same
                    // comma-to-dot replace as the amounts.
                    parametr_products.put("quantity", String.format("%.3f", prInformation.getQuantity()).replace(",", "."));
                    parametr_products.put("price", String.format("%.2f", prInformation.getPrice()).replace(",", "."));
                    parametr_products.put("pricemain", String.format("%.2f", prInformation.getPriceMain()).replace(",", "."));
                    parametr_products.put("total", String.format("%.2f", prInformation.getTotal()).replace(",", "."));
                    parametr_products.put("datetime", prInformation.getDate());
                    parametr_products.put("grupo", prInformation.getMenuIndex());
                    parametr_products.put("iva", prInformation.getTaxValue());
                    parametr_products.put("fchasiento", prInformation.getComment());
                    parametr_products.put("talla", prInformation.getOptions());
                    parametr_products.put("idsize", prInformation.getSizeId());
                    parametr_products.put("depende", prInformation.getDependedId());
                    parametr_products.put("id", prInformation.getId());
                    products_arr.put(parametr_products);
                }

                parametr_orders.put("products", products_arr);

                orders_arr.put(parametr_orders);
            } catch (Exception e) {
                // An order that fails to serialize is left out of this batch. The message may be
                // null, which Log does not take.
                Log.d(LOG_TAG, "" + e.getMessage());
            }
        }
        // Only orders that serialized count; if every one failed, no orders key is added.
        if (orders_arr.length() > 0) {
            try {
                data.put("orders", orders_arr);
            } catch (JSONException e) {
                Log.d(LOG_TAG, e.getMessage());
            }
        }

        return data;
    }
}
