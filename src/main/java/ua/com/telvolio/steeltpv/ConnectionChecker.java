/*
 * Checks whether the configured server answers, on a background thread, and reports the result to
 * a listener. The constructor normalizes the URL and starts a worker thread. The worker loops: it
 * sends a HEAD request, then sleeps 60 seconds after a success or 10 seconds after a failure.
 * checkNow posts to a static handler that interrupts that sleep to force an early check. The
 * static flags are shared by all instances: isInternetAvailable stays true until a failure has
 * been acknowledged with setUserPressOk, and the next success clears the acknowledgement.
 */
package ua.com.telvolio.steeltpv;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

/**
 * Simple internet checker class with thread
 */
public class ConnectionChecker implements Runnable {
    private String dataUrl = "";
    /**
     * Volatile because the worker writes it and the handler's thread reads it.
     */
    private volatile boolean checkInternetRequestSended = false;
    private volatile boolean active = true;
    private OnCheckInternetConnectionListener onCheckInternetConnectionListener;
    private int timeout = 0;
    private static boolean mUserPressOk = false;
    private static boolean mInternetAvailable = true;
    private final int maxTimeout = 60 * 1000;
    private final int minTimeout = 10 * 1000;
    /**
     * Static, so it holds the handler of the most recently built checker; checkNow reaches only
     * that instance.
     */
    private static Handler h;
    private Thread worker;

    public ConnectionChecker(Context c, Setting setting, OnCheckInternetConnectionListener onCheckInternetConnectionListener) {
        dataUrl = setting.getValue(c.getString(R.string.setting_url), "");
        if (!dataUrl.contains("http")) {
            dataUrl = "http://" + dataUrl;
        }
        if (!"/".equals(dataUrl.substring(dataUrl.length() - 1))) {
            dataUrl += "/";
        }

        this.onCheckInternetConnectionListener = onCheckInternetConnectionListener;
        worker = new Thread(this);
        worker.start();

        // Handler() binds to the looper of the constructing thread, so checkNow arrives there. It
        // wakes the worker, which runs the check: the request never runs on that looper's thread.
        h = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Log.d("dLog", "checkNow");
                // A check already in flight answers for this one.
                if (!checkInternetRequestSended) worker.interrupt();
            }
        };

    }

    public static void setUserPressOk() {
        mUserPressOk = true;
    }

    public static boolean isInternetAvailable() {
        // After a failure this stays true until setUserPressOk is called; then it returns false
        // until a check succeeds.
        return mInternetAvailable || !mUserPressOk;
    }

    /**
     * wake up and check
     */
    public static void checkNow() {
        if (h != null) {
            h.sendEmptyMessage(1);
        }
    }

    public void stop() {
        // The loop exits only after the current check or sleep ends.
        active = false;
    }

    private void execute() {
        // Only the worker thread runs this, one request at a time; the flag also tells checkNow
        // that a request is in flight.
        if (checkInternetRequestSended) {
            return;
        }
        boolean check = checkInternetConnection();
        mInternetAvailable = check;
        if (!check) {
            // Failures retry sooner (10 s) than successes (60 s).
            timeout = minTimeout;
        } else {
            timeout = maxTimeout;
            mUserPressOk = false;
        }
        onCheckInternetConnectionListener.onCheckInternetConnection(check);
    }

    @Override
    public void run() {
        while (active) {
            if (!checkInternetRequestSended) {
                execute();
                try {
                    TimeUnit.MILLISECONDS.sleep(timeout);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    TimeUnit.MILLISECONDS.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private boolean checkInternetConnection() {
        checkInternetRequestSended = true;
        Boolean result = false;
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(dataUrl);

            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("HEAD");
            urlConnection.setRequestProperty("Accept-Encoding", "");
            urlConnection.setConnectTimeout(15000);
            urlConnection.setReadTimeout(15000);
            int responseCode = urlConnection.getResponseCode();
            // Only HTTP 200 counts as connected; other codes, 15-second timeouts and other
            // exceptions all give false.
            result = (responseCode == HttpURLConnection.HTTP_OK);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (urlConnection != null) {
                try {
                    urlConnection.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        checkInternetRequestSended = false;
        return result;
    }

    public interface OnCheckInternetConnectionListener {
        void onCheckInternetConnection(boolean isConnected);
    }
}
