/*
 * Lets the user pick a client from a list that is filled by a remote search as they type in a
 * filter field, create a new client through AlertNewClient, clear the choice, or cancel. The
 * ClientSearcher thread, started in the constructor, waits for a search request and waits 500 ms
 * for typing to pause. It then sends a JSON request through Sync and publishes the parsed list in
 * the shared volatile clientList. A Handler message then swaps that list into the adapter on the
 * Handler's thread. The new-client, clear and cancel buttons all stop the thread, as does a
 * successful list pick.
 */
package ua.com.telvolio.steeltpv;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlertSelectClient implements View.OnClickListener {

    /**
     * sendClient is true only for a client just created through the new-client dialog, and false
     * for one picked from the list.
     */
    interface OnSelect {
        void OnSelect(ObjClient client, boolean sendClient);
    }

    /**
     * clear is true from the clear button and false from the cancel button.
     */
    interface OnCancel {
        void OnCancel(boolean clear);
    }

    private Context context;
    private Sync sync;
    private AlertDialog.Builder builder;
    private AlertDialog selectClientDialog;
    private View dialogContents;

    private ListView lvClients;

    private Button btnNewClient;
    private Button btnClearClient;
    private Button btnCancel;

    private EditText etFilter;

    private ClientSearcher clientSearcher;
    /**
     * Written by the search thread and read on the Handler's thread; each search replaces the
     * whole list, never edits a published one.
     */
    private volatile ArrayList<ObjClient> clientList = new ArrayList<ObjClient>();
    private ClientsAdapter clientsAdapter;

    /**
     * Only has to match between the message the search thread sends and the Handler check.
     */
    private final int RELOAD_ADAPTER = 14524;

    private OnSelect onSelect;
    private OnCancel onCancel;

    public AlertSelectClient(Context context, Sync sync, OnSelect onSelect, OnCancel onCancel) {
        this.context = context;
        this.onSelect = onSelect;
        this.onCancel = onCancel;
        this.sync = sync;
        // A Handler made without a Looper argument binds to the current thread's Looper. The
        // constructor therefore needs a Looper thread, and adapter swaps run there.
        Handler h = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Passes clientList itself. The searcher never edits a list it has handed over; it
                // fills a new one and puts that in its place.
                if (msg.what == RELOAD_ADAPTER)
                    clientsAdapter.swap(clientList);
            }
        };
        // The search thread starts here, before the dialog is shown, and keeps looping until stop
        // is called.
        clientSearcher = new ClientSearcher(sync, h);
        clientsAdapter = new ClientsAdapter(context);
    }

    public void showDialog() {
        prepareDialog();
        builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.title_select_client);
        builder.setView(dialogContents);
        builder.setIcon(R.drawable.clients);
        // Back presses and outside taps cannot close the dialog, so it is left only through the
        // buttons and list taps that handle the searcher.
        builder.setCancelable(false);
        selectClientDialog = builder.create();
        selectClientDialog.show();

        int titleDividerId = context.getResources().getIdentifier("android:id/titleDivider", null, null);
        int alertTitleId = context.getResources().getIdentifier("android:id/alertTitle", null, null);

        View titleDivider = selectClientDialog.findViewById(titleDividerId);
        if (titleDivider != null)
            titleDivider.setBackgroundColor(context.getResources().getColor(R.color.colorBlue2));

        TextView alertTitle = (TextView) selectClientDialog.findViewById(alertTitleId);
        alertTitle.setTextColor(context.getResources().getColor(R.color.colorBlue2));
    }

    private void prepareDialog() {
        dialogContents = View.inflate(context, R.layout.dialog_select_client, null);

        etFilter = (EditText) dialogContents.findViewById(R.id.etFilter);
        etFilter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // Uppercases the text and keeps only Latin A-Z, Cyrillic А-Я and digits. For
                // example, "ab-1" becomes "AB-1" and then "AB1". Plain "ab1" uppercases to "AB1"
                // with nothing removed, so the field stays "ab1" and that lowercase text is what
                // gets searched.
                String filter = etFilter.getText().toString().toUpperCase();
                String newFilter = "";
                for (int i = 0; i < filter.length(); i++) {
                    char symbol = filter.charAt(i);
                    if ((symbol >= 'A' && symbol <= 'Z') || (symbol >= 'А' && symbol <= 'Я') || (symbol >= '0' && symbol <= '9')) {
                        newFilter += String.valueOf(symbol);
                    }
                }
                if (!newFilter.equals(filter)) {
                    // setText fires this watcher again. That second pass sees only allowed
                    // characters and starts the search, and setSelection moves the caret to the
                    // end.
                    etFilter.setText(newFilter);
                    etFilter.setSelection(etFilter.length());
                    Log.d("dLog", "not equal");
                }
                else {
                    Log.d("dLog", "clientSearcher.search");
                    clientSearcher.search(s.toString());
                }
            }
        });

        lvClients = (ListView) dialogContents.findViewById(R.id.lvClients);
        lvClients.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // The client comes from the row's tag set in getView, not from position. An
                    // exception in the callback is caught and leaves the dialog open with the
                    // searcher still running.
                    ObjClient client = (ObjClient) view.getTag();
                    onSelect.OnSelect(client, false);
                    selectClientDialog.dismiss();
                    clientSearcher.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        lvClients.setAdapter(clientsAdapter);

        btnNewClient = (Button) dialogContents.findViewById(R.id.btnNewClient);
        btnClearClient = (Button) dialogContents.findViewById(R.id.btnClearClient);
        btnCancel = (Button) dialogContents.findViewById(R.id.btnCancel);

        btnNewClient.setOnClickListener(this);
        btnClearClient.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnNewClient:
                // Unlike a list pick, this closes the dialog and stops the searcher before calling
                // back, with sendClient true.
                AlertNewClient.OnSuccess onSuccess = new AlertNewClient.OnSuccess() {
                    @Override
                    public void OnSuccess(ObjClient client) {
                        selectClientDialog.dismiss();
                        clientSearcher.stop();
                        onSelect.OnSelect(client, true);
                    }
                };
                AlertNewClient alertNewClient = new AlertNewClient(context, sync, onSuccess, null);
                alertNewClient.showDialog();
                break;
            case R.id.btnClearClient:
                selectClientDialog.dismiss();
                clientSearcher.stop();
                if (onCancel != null) onCancel.OnCancel(true);
                break;
            case R.id.btnCancel:
                selectClientDialog.dismiss();
                clientSearcher.stop();
                if (onCancel != null) onCancel.OnCancel(false);
                break;
        }

    }

    /**
     * Shows each client's name and DNI in the two-line platform row; item ids are simply
     * positions.
     */
    private class ClientsAdapter extends BaseAdapter {

        private ArrayList<ObjClient> clients;
        private LayoutInflater lInflater;
        private Context context;

        public ClientsAdapter(Context context) {
            this.context = context;
            this.clients = new ArrayList<ObjClient>();
            this.lInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Keeps the given list by reference and redraws; the caller must not change it afterwards.
         */
        public void swap(ArrayList<ObjClient> clients) {
            this.clients = clients;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return clients.size();
        }

        @Override
        public ObjClient getItem(int i) {
            return clients.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View v, ViewGroup viewGroup) {
            // Inflates a row only when no recycled view is offered; a recycled row gets its texts
            // and tag overwritten.
            if (v == null) {
                v = lInflater.inflate(android.R.layout.simple_list_item_2, viewGroup, false);
            }

            ObjClient client = getItem(i);

            int text1Id = context.getResources().getIdentifier("android:id/text1", null, null);
            int text2Id = context.getResources().getIdentifier("android:id/text2", null, null);

            TextView name = (TextView) v.findViewById(text1Id);
            name.setText(client.getClientName());
            TextView dni = (TextView) v.findViewById(text2Id);
            dni.setText(client.getClientDni());

            // Read back by the item click listener to get the client for the tapped row.
            v.setTag(client);

            return v;
        }
    }

    /**
     * Polls two volatile flags in a loop on its own thread. search asks for a query, and clearing
     * run ends the thread.
     */
    private class ClientSearcher implements Runnable {

        private String text;
        private volatile boolean run = true;
        private volatile boolean search = false;
        private Sync sync;
        private Handler h;

        public ClientSearcher(Sync sync, Handler h) {
            this.sync = sync;
            this.h = h;
            Thread t = new Thread(this);
            t.start();
        }

        /**
         * text is written before the volatile flag, so once the thread sees the flag set it also
         * sees this text.
         */
        public void search(String text) {
            this.text = text;
            this.search = true;
        }

        /**
         * The loop ends only after its current pass; a request already sent still finishes and may
         * post one more reload.
         */
        public void stop() {
            this.run = false;
        }

        @Override
        public void run() {
            while (run) {
                if (search) {
                    // Cleared before sleeping, so a keystroke during the delay sets it again. For
                    // example, keys at 0 and 300 ms skip the first query and search 500 ms after
                    // the 300 ms key.
                    search = false;
                    try {
                        TimeUnit.MILLISECONDS.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // only query once typing has paused for the delay above
                    if (!search) {
                        JSONObject out = new JSONObject();
                        try {
                            out.put("clientsearch", true);
                            // text is read after the delay, so the latest filter is sent.
                            out.put("clienttext", text);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // This request blocks the search thread. If the reply is null or has no
                        // "clients" array, the exception is caught before the list is replaced,
                        // so the previous list stays.
                        JSONObject recieved = sync.request(out);
                        try {
                            JSONArray jclients = recieved.getJSONArray("clients");
                            ArrayList<ObjClient> clients = new ArrayList<ObjClient>();
                            // An entry that fails to parse is skipped alone; the rest of the list
                            // is still used.
                            for (int i = 0; i < jclients.length(); i++) {
                                try {
                                    ObjClient client = new ObjClient(jclients.getJSONObject(i));
                                    clients.add(client);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // The list is published before the message is sent, so the Handler
                            // swaps in this new list.
                            clientList = clients;
                            h.sendEmptyMessage(RELOAD_ADAPTER);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }
}
