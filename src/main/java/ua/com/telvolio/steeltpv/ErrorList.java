/*
 * Keeps a process-wide, thread-safe queue of recent error records, each stamped with its creation
 * time to the millisecond. add caps the queue at 20 entries by dropping the oldest, and
 * asJsonArray drains up to 10 of the oldest into a JSON array, so each record is reported once.
 */
package ua.com.telvolio.steeltpv;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONObject;

public class ErrorList {

    private static ConcurrentLinkedQueue<ErrorItem> errorList = new ConcurrentLinkedQueue<>();
    private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");


    /**
     * Example: after 25 adds, only the last 20 remain, because each add beyond 20 removes the head
     * of the queue.
     */
    public static void add(ErrorItem item) {
        errorList.add(item);
        if (errorList.size() > 20) {
            errorList.poll();
        }
    }

    public static void add(String sender, String functionName, String errorMessage) {
        // A null message is ignored, so callers may pass an exception message without checking it.
        if (errorMessage == null) {
            return;
        }
        add(new ErrorItem(sender, functionName, errorMessage));
    }


    /**
     * Returns null when nothing is queued. Otherwise it removes up to ten of the oldest items;
     * with 15 queued, ten are returned and five wait for the next call.
     */
    public static JSONArray asJsonArray() {
        if (errorList.isEmpty()) {
            return null;
        }
        JSONArray jsonArray = new JSONArray();
        int i = 10;
        while ((i > 0) && (!errorList.isEmpty())) {
            i--;
            ErrorItem item = errorList.poll();
            try {
                jsonArray.put(item.asJSON());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return jsonArray;
    }

    public static class ErrorItem {
        private String time;
        private String sender;
        private String fn;
        private String error;


        public ErrorItem(String sender, String functionName, String error) {
            this.sender = sender;
            this.fn = functionName;
            this.error = error;
            Date curDate = new Date();
            // The formatter is shared and not thread-safe, and errors come from any thread.
            synchronized (sdf) {
                this.time = sdf.format(curDate);
            }
        }


        /**
         * Builds the four fields for the report; a failing put only logs and returns whatever was
         * already added.
         */
        public JSONObject asJSON() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("time", time);
                jsonObject.put("sender", sender);
                jsonObject.put("fn", fn);
                jsonObject.put("error", error);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return jsonObject;
        }

        @Override
        public String toString() {
            return this.asJSON().toString();
        }
    }
}
