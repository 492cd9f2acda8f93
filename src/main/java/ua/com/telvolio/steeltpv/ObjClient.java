/*
 * Wraps a client's JSON record, reading fields with defaults in place of exceptions and writing
 * string fields back into the same object. saveOnServer sends the whole object in a background
 * task as {"clientnew": true, "clientinfo": client} through the given Sync. It then reads the
 * "client" object and "errormsg" from the reply and calls exactly one callback on completion. A
 * save counts as successful only when the returned client has an "idx" above 0.
 */
package ua.com.telvolio.steeltpv;

import android.os.AsyncTask;

import org.json.JSONObject;

public class ObjClient {

    /**
     * Null when built through the JSONObject constructor with null; keyExists and getKey check for
     * that, while the typed getters rely on their catch blocks.
     */
    private JSONObject client;

    public ObjClient() {
        client = new JSONObject();
    }

    public ObjClient(JSONObject json) {
        this.client = json;
    }

    public int getClientId() {
        return this.get("idx", 0);
    }

    public String getClientName() {
        return nullToEmpty(this.get("cltenombre", ""));
    }

    public String getClientDni() {
        return this.get("dnicif", "");
    }


    public String asJSON() {
        return client.toString();
    }

    /**
     * Returns defval when the key is missing or not convertible to an int; for example a client
     * with no "idx" gives 0, which SaveClientOnServer treats as not saved.
     */
    private int get(String key, int defval) {
        int value = defval;
        try {
            value = client.getInt(key);
        } catch (Exception e) {
        }
        return value;
    }

    /**
     * defval is returned only when getString throws. nullToEmpty never returns null.
     */
    private String get(String key, String defval) {
        String value = null;
        try {
            value = nullToEmpty(client.getString(key));
        } catch (Exception e) {
        }

        return value == null ? defval : value;
    }

    /**
     * Returns false when put throws, leaving the object as it was.
     */
    public boolean set(String key, String value) {
        boolean success = true;
        try {
            client.put(key, value);
        } catch (Exception e) {
            success = false;
        }
        return success;
    }

    /**
     * Passes this instance's own JSONObject to the task; AsyncTask runs doInBackground off the
     * main thread and onPostExecute on it.
     */
    public void saveOnServer(Sync sync, SaveSuccess saveSuccess, SaveError saveError) {
        SaveClientOnServer task = new SaveClientOnServer(sync, saveSuccess, saveError);
        task.execute(client);
    }

    public boolean keyExists(String key) {
        if (client == null) return false;
        try {
            return client.has(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public String getKey(String key) {
        if (client == null) return "";
        try {
            return client.optString(key, "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String nullToEmpty(String s) {
        return s != null ? s : "";

    }


    private class SaveClientOnServer extends AsyncTask<JSONObject, Void, ObjClient> {

        private SaveSuccess saveSuccess;
        private SaveError saveError;
        private Sync sync;
        private String errorText = "";

        public SaveClientOnServer(Sync sync, SaveSuccess saveSuccess, SaveError saveError) {
            this.sync = sync;
            this.saveSuccess = saveSuccess;
            this.saveError = saveError;
        }

        @Override
        protected ObjClient doInBackground(JSONObject... objs) {
            ObjClient savedClient = null;
            ObjClient responseClient = null;

            if (objs.length > 0) {
                JSONObject client = objs[0];

                JSONObject request = new JSONObject();
                try {
                    request.put("clientnew", true);
                    request.put("clientinfo", client);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                JSONObject response = sync.request(request);

                try {
                    JSONObject clientJson = response.getJSONObject("client");
                    responseClient = new ObjClient(clientJson);

                } catch (Exception e) {
                    e.printStackTrace();
                    responseClient = new ObjClient();
                }

                try {
                    // errorText stays "" when the reply has no "errormsg", so SaveError may
                    // receive an empty string.
                    this.errorText = response.getString("errormsg");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Success depends only on a positive returned id, even when an errormsg is also
                // present.
                if (responseClient.getClientId() > 0) {
                    savedClient = responseClient;
                }
            }
            return savedClient;
        }

        @Override
        protected void onPostExecute(ObjClient objClient) {
            // Exactly one of the two callbacks runs, so whichever path can occur needs a non-null
            // callback.
            if (objClient != null) {
                saveSuccess.SaveSuccess(objClient);
            } else {
                saveError.SaveError(this.errorText);
            }
        }
    }

    interface SaveSuccess {
        public void SaveSuccess(ObjClient client);
    }

    interface SaveError {
        public void SaveError(String error);
    }

}
