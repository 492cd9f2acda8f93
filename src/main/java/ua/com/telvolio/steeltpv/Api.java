/*
 * Sends form-encoded POST requests to a configured PHP endpoint on a background AsyncTask and
 * hands the reply to a callback object. init must run first: it stores the terminal id, context,
 * app version code and device id in static fields that every Request reads when it builds its URL
 * and body. get and post both create a Request. The reply text becomes a Response whose JSON
 * "status" and "error" fields, when present, override the transport outcome. OnSendDataFinish
 * hooks are called before, during and after the request, some on the worker thread and some on the
 * UI thread.
 */
package ua.com.telvolio.steeltpv;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Api {
    /**
     * Default endpoint; init overwrites it with a normalised base that already ends in a query
     * string, so Request can append its parameters with "&".
     */
    private static String serverUrl = "http://www.pos-vendor.example/tpv/android.php";
    private static Context mContext;
    private static String tId;
    private static int versionCode;
    private static String mDeviceId;
    private static PackageManager manager;
    private static final String LOG_TAG = "dLog-SteelApi";

    public static void init(String serverUrl, String id, Context context) {
        tId = id;
        mContext = context;
        Api.serverUrl = serverUrl;
        if (!Api.serverUrl.contains("http"))
            Api.serverUrl = "http://" + Api.serverUrl;
        if(!"/".equals(Api.serverUrl.substring(Api.serverUrl.length() - 1)))
            Api.serverUrl += "/";
        Api.serverUrl += "android.php?android=1";
        manager = mContext.getPackageManager();
        try {
            // If the package lookup fails, versionCode keeps its previous value (0 before any
            // success) and is still sent as vcode.
            PackageInfo info = manager.getPackageInfo(mContext.getPackageName(), 0);
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The device id is read only once per process, so later init calls keep the first value.
        // If reading fails it stays null, and Request then leaves dev_id out.
        if (mDeviceId == null) {
            try {
                mDeviceId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            }catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * This also sends a POST, just with an empty json field. urlParams is appended raw to the
     * query string, so the caller must encode it.
     */
    public static void get(String urlParams, OnSendDataFinish onSendDataFinish) {
        new Request(urlParams, null, onSendDataFinish).execute();
    }

    /**
     * data is serialised with toString and sent as the url-encoded json form field.
     */
    public static void post(String urlParams, Data data, OnSendDataFinish onSendDataFinish) {
        new Request(urlParams, data, onSendDataFinish).execute();
    }

    /**
     * Holds the raw reply plus the transport outcome; getError and isSuccess let fields in the
     * JSON body override the HTTP-level values.
     */
    public static class Response {
        private int code;
        private boolean success;
        private String response;
        private String error;
        private JSONObject json = null;

        public Response(String r, int c, boolean s, String err) {
            response = r;
            code = c;
            success = s;
            error = err;
        }

        /**
         * Example: HTTP 200 with body {"status":false,"error":"no stock"} makes isSuccess false
         * and getError return "no stock", so onError receives (200, "no stock").
         */
        public String getError() {
            JSONObject js = getJSON();
            if(js.has("error"))
                return js.optString("error", error);
            return error;
        }

        public boolean hasError() {
            return getError().length() > 0;
        }

        public String getResponse() {
            return response;
        }

        /**
         * Parses once and caches the result. An unparsable or empty body is cached as an empty
         * JSONObject, so callers never get null and every has() check simply returns false.
         */
        public JSONObject getJSON() {
            if (json == null) {
                try {
                    json = new JSONObject(getResponse());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                return json;
            }
            if (json == null)
                json = new JSONObject();
            return json;
        }

        public int getCode() {
            return code;
        }

        public boolean isSuccess() {
            JSONObject js = getJSON();
            if(js.has("status"))
                return js.optBoolean("status", success);
            return success;
        }
    }

    /**
     * One-shot task, with one request per instance. Callback order is prepareSend on the UI
     * thread, beforeSend and afterSend on the worker thread, then onSuccess or onError followed by
     * complete on the UI thread.
     */
    private static class Request extends AsyncTask<Void, Void, Response> {
        private String urlParams;
        private Data data;
        private OnSendDataFinish onSendDataFinish;

        public Request(String urlParams, Data data, OnSendDataFinish onSendDataFinish) {
            super();
            this.urlParams = urlParams;
            this.data = data;
            this.onSendDataFinish = onSendDataFinish;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (onSendDataFinish != null)
                onSendDataFinish.prepareSend();
        }

        @Override
        protected void onPostExecute(Response response) {
            super.onPostExecute(response);
            if (onSendDataFinish != null) {
                if (response.isSuccess()) {
                    onSendDataFinish.onSuccess(response);
                } else {
                    onSendDataFinish.onError(response.getCode(), response.getError());
                }
                onSendDataFinish.complete();
            }
        }

        @Override
        protected Response doInBackground(Void... params) {
            Response response;
            if (onSendDataFinish != null)
                onSendDataFinish.beforeSend(urlParams, data);
            String result = "";
            int code = 0;
            String error = "";
            boolean success = false;
            HttpURLConnection conn = null;
            Log.d(LOG_TAG, "doInBackground");
            String devStr = "";
            try {
                // URLEncoder.encode throws on a null id; the exception is swallowed and dev_id is
                // simply left out of the body.
                devStr = "&dev_id=" + URLEncoder.encode(mDeviceId, "UTF-8");
            }catch(Exception e){}
            try {
                // The terminal id and version go in both the query string and the POST body.
                URL url = new URL(serverUrl + "&t=" + URLEncoder.encode(tId, "UTF-8") + "&vcode=" + URLEncoder.encode(""+versionCode, "UTF-8") + "&" + urlParams);
                Log.d(LOG_TAG, "url = " + url.toString());
                conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(10000 /* milliseconds */);
                conn.setConnectTimeout(10000 /* milliseconds */);
                // Marked successful as soon as the connection object exists; a non-2xx code or any
                // exception below resets it.
                success = true;
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                String post_data = "GrisCafe=1&t=" + URLEncoder.encode(tId, "UTF-8") + "&vcode=" + URLEncoder.encode(""+versionCode, "UTF-8") + "&json=" + URLEncoder.encode(data != null ? data.toString() : "", "UTF-8") + devStr;
                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                wr.write(post_data);
                wr.flush();
                code = conn.getResponseCode();
                InputStream in;
                // Error replies are still read, so JSON error text from the server can reach
                // onError. For example, code 500 reads getErrorStream and sets success to false.
                if (conn.getResponseCode() / 100 == 2) {
                    in = conn.getInputStream();
                } else {
                    in = conn.getErrorStream();
                    Log.d(LOG_TAG, "Response code: " + conn.getResponseCode());
                    success = false;
                }
                BufferedReader r = new BufferedReader(new InputStreamReader(in));
                StringBuilder total = new StringBuilder();
                String line = null;
                int lineCount = 0;
                // readLine drops line terminators, and the lines are rejoined with a single '\r',
                // so "a\nb" becomes "a\rb".
                while ((line = r.readLine()) != null) {
                    if (lineCount++ > 0)
                        total.append('\r');
                    total.append(line);
                    Log.d(LOG_TAG, "response line = " + line);
                }
                r.close();
                result = total.toString();
            } catch (Exception e) {
                success = false;
                Log.d(LOG_TAG, "Request error");
                if (e.getMessage() != null) {
                    error = e.getMessage();
                    Log.d(LOG_TAG, e.getMessage());
                }
            } finally {
                if (conn != null)
                    conn.disconnect();
            }
            response = new Response(result, code, success, error);
            // afterSend sees the merged JSON status, so it matches the onSuccess/onError choice
            // made later on the UI thread.
            if (onSendDataFinish != null)
                onSendDataFinish.afterSend(response.getJSON(), response.isSuccess(), response.getCode());
            return response;
        }
    }

    /**
     * JSONObject whose put overloads never throw. A rejected value, for example a NaN double or a
     * null key, is logged and the object is returned unchanged, so calls can be chained.
     */
    public static class Data extends JSONObject {
        public JSONObject put(String key, boolean value) {
            try {
                return super.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this;
        }

        public JSONObject put(String key, double value) {
            try {
                return super.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this;
        }

        public JSONObject put(String key, int value) {
            try {
                return super.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this;
        }

        public JSONObject put(String key, long value) {
            try {
                return super.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this;
        }

        public JSONObject put(String key, Object value) {
            try {
                return super.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this;
        }

        public JSONObject put(String key, JSONObject value) {
            try {
                return super.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this;
        }

        public JSONObject put(String key, JSONArray value) {
            try {
                return super.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this;
        }
    }

    /**
     * Only onSuccess must be implemented; the other hooks do nothing by default.
     */
    public static abstract class OnSendDataFinish {
        public void beforeSend(String urlParams, Data data) {}

        public void afterSend(JSONObject data, boolean success, int code) {}

        public void prepareSend() {}

        abstract void onSuccess(Response response);

        public void onError(int code, String error) {}

        public void complete() {}
    }
}
