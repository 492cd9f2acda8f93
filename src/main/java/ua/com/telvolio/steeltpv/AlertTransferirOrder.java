/*
 * Shows a dialog for moving an order to another zone and table, with a ticket text field.
 * prepareDialog fills a zone spinner from DB.getZones, and each zone selection refills the table
 * spinner from DB.getTables for that zone's id. Both spinners hold id/title pairs, so
 * getSelectedItemId returns a database _id. On the positive button, CheckSuccess judges the
 * current zone id, table id and ticket text. A true result closes the dialog and calls OnYes; a
 * false result calls OnNo, or shows a toast if OnNo is null.
 */
package ua.com.telvolio.steeltpv;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class AlertTransferirOrder implements AdapterView.OnItemSelectedListener {
    /**
     * Tag for the debug traces that the spinner adapters write.
     */
    private static final String LOG_TAG = "dLog-GC_ATO";
    private AlertDialog transferOrderDialog = null;
    private AlertDialog.Builder builder;
    private Context context;
    private View dialogContents;
    private Spinner spZone, spTable;
    private EditText etTicket;
    /**
     * One adapter per spinner; the tables adapter's list is replaced on each zone change.
     */
    private SpinnerAdapter mSpinnerAdapterZones, mSpinnerAdapterTables;
    private OnYes onYes;
    private OnNo onNo;
    private CheckSuccess checkSuccess;
    private DB db;
    private Setting setting;
    /**
     * Passed to every callback and used to read the order's ticket for the title.
     */
    private int orderId;

    interface OnYes {
        void OnYes(Context context, int orderId, long zoneId, long tableId, String ticket);
    }

    interface OnNo {
        void OnNo(Context context, int orderId, long zoneId, long tableId, String ticket);
    }

    interface CheckSuccess {
        boolean CheckSuccess(Context context, int orderId, long zoneId, long tableId, String ticket);
    }

    /**
     * checkS is called without a null check, so it must not be null; yes and no may be null.
     */
    public AlertTransferirOrder(Context c, int oId, CheckSuccess checkS, OnYes yes, OnNo no) {
        context = c;
        onYes = yes;
        onNo = no;
        checkSuccess = checkS;
        orderId = oId;
        db = DB.getInstance(c);
        setting = new Setting(c);
    }

    public void showDialog() {
        // prepareDialog runs first because setView below needs the inflated dialogContents.
        prepareDialog();
        builder = new AlertDialog.Builder(context);
        // The title is the title_transferir string followed by the order's ticket, or the string
        // alone when getOrder finds no order.
        DB.OrderInfo oi = db.getOrder(orderId);
        // заголовок
        String tck = (oi!= null ? oi.getTicket() : "");
        builder.setTitle(context.getString(R.string.title_transferir) + tck);
        // "прикрепляем" созданные контейнеры
        builder.setView(dialogContents);
        builder.setPositiveButton(R.string.button_transferir, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The zone, table and ticket are read at click time; with an empty spinner,
                // getSelectedItemId gives AdapterView.INVALID_ROW_ID (-1).
                if (checkSuccess.CheckSuccess(context, orderId, spZone.getSelectedItemId(), spTable.getSelectedItemId(), etTicket.getText().toString())) {
                    // On success the dialog is cancelled before OnYes runs.
                    dialog.cancel();
                    if (onYes != null)
                        onYes.OnYes(context, orderId, spZone.getSelectedItemId(), spTable.getSelectedItemId(), etTicket.getText().toString());
                } else {
                    // On failure the dialog does not call cancel; OnNo gets the same values, or,
                    // without OnNo, a long toast near the top of the screen shows
                    // text_fill_reason.
                    if (onNo != null)
                        onNo.OnNo(context, orderId, spZone.getSelectedItemId(), spTable.getSelectedItemId(), etTicket.getText().toString());
                    else {
                        Toast toast = Toast.makeText(context, R.string.text_fill_reason, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 15);
                        toast.show();
                    }
                }
            }
        });
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        transferOrderDialog = builder.create();
        // Shown before styling, since the title and button views exist only after show.
        transferOrderDialog.show();
        // стилизуем заголовок
        int dividerId = context.getResources().getIdentifier("android:id/titleDivider", null, null);
        int titleId = context.getResources().getIdentifier("android:id/alertTitle", null, null);
        View divider = transferOrderDialog.findViewById(dividerId);
        if (divider != null) divider.setBackgroundColor(context.getResources().getColor(R.color.colorBlue2));
        TextView title = (TextView) transferOrderDialog.findViewById(titleId);
        title.setTextColor(context.getResources().getColor(R.color.colorBlue2));
        // "No"
        Button bCancel = transferOrderDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        bCancel.setBackgroundResource(R.drawable.btn_grey);
        bCancel.setTextColor(Color.WHITE);
        LinearLayout.LayoutParams paramsCancel = (LinearLayout.LayoutParams)bCancel.getLayoutParams();
        paramsCancel.leftMargin = 15;
        paramsCancel.rightMargin = 5;
        paramsCancel.bottomMargin = 10;
        // "Yes"
        Button bOk = transferOrderDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        bOk.setBackgroundResource(R.drawable.btn_yellow);
        bOk.setTextColor(Color.WHITE);
        LinearLayout.LayoutParams paramsOk = (LinearLayout.LayoutParams)bOk.getLayoutParams();
        paramsOk.leftMargin = 5;
        paramsOk.rightMargin = 15;
        paramsOk.bottomMargin = 10;
        // контейнер кнопок
        try {
            // If the button panel is not a LinearLayout, the cast throws; the catch prints the
            // error and only skips the margin.
            LinearLayout buttonPanel = (LinearLayout) bOk.getParent();
            LinearLayout.LayoutParams paramsButtonPanel = (LinearLayout.LayoutParams) buttonPanel.getLayoutParams();
            paramsButtonPanel.topMargin = 10;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    //___ ПРИВАТНЫЕ МЕТОДЫ ___//

    // подготовка диалога
    private void prepareDialog() {
        // Only the zone spinner gets the selection listener; choosing a table triggers nothing
        // until the positive button is pressed.
        dialogContents = View.inflate(context, R.layout.dialog_transferir_order, null);
        spZone = (Spinner) dialogContents.findViewById(R.id.spZone);
        spTable = (Spinner) dialogContents.findViewById(R.id.spTable);
        etTicket = (EditText) dialogContents.findViewById(R.id.etTicket);
        spZone.setOnItemSelectedListener(this);
        mSpinnerAdapterZones = new SpinnerAdapter();
        spZone.setAdapter(mSpinnerAdapterZones);
        mSpinnerAdapterTables = new SpinnerAdapter();
        spTable.setAdapter(mSpinnerAdapterTables);
        // Fills the zone list; the zone spinner's selection callback then fills the tables for the
        // selected zone.
        refreshZones();
    }

    private void refreshZones() {
        // A null cursor leaves the list empty, so the spinner shows no zones.
        Cursor zones = db.getZones(true, false);

        ArrayList<Item> items = new ArrayList<>();

        if (null != zones) {
            while (zones.moveToNext()) {
                Item item = new Item();
                item.id = zones.getLong(zones.getColumnIndex("_id"));
                item.title = zones.getString(zones.getColumnIndex("zone_name"));
                items.add(item);
            }
            // The rows are copied into Items and the cursor is closed, so the adapter holds plain
            // objects rather than an open cursor.
            zones.close();
        }
        mSpinnerAdapterZones.swap(items);
    }

    private void refreshTables() {
        // Takes the zone spinner's selected Item id, which is the zone's _id.
        Cursor tables = db.getTables(spZone.getSelectedItemId());

        ArrayList<Item> items = new ArrayList<>();

        if (null != tables) {
            while (tables.moveToNext()) {
                Item item = new Item();
                item.id = tables.getLong(tables.getColumnIndex("_id"));
                item.title = tables.getString(tables.getColumnIndex("table_name"));
                items.add(item);
            }
            tables.close();
        }
        mSpinnerAdapterTables.swap(items);
    }


    //___ ИНТЕРФЕЙС ___//

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Each zone selection rebuilds the table list for that zone.
        refreshTables();
    }

    /**
     * Left empty: the last table list stays as it is.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }


    /**
     * One spinner row: id is the row's _id, returned by getItemId, and title is the text shown.
     */
    private class Item {
        private long id;
        private String title;
    }

    private class SpinnerAdapter extends BaseAdapter {

        private ArrayList<Item> mItems = new ArrayList<>();

        @Override
        public int getCount() {
            Log.d(LOG_TAG, hashCode() + ": getCount = " + mItems.size());
            return mItems.size();
        }

        @Override
        public Item getItem(int position) {
            Log.d(LOG_TAG, hashCode() + ": getItem: position = " + position);
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // A position outside the list makes ArrayList.get throw; the 0 result applies only to
            // a null element.
            Item item = getItem(position);
            if (item == null) {
                Log.d(LOG_TAG, hashCode() + ": getItemId: position = " + position + "; id = " + 0);
                return 0L;
            }
            Log.d(LOG_TAG, hashCode() + ": getItemId: position = " + position + "; id = " + item.id);
            return item.id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // The closed spinner shows a plain TextView, while the drop-down rows below use
                // the single-choice list layout with a minimum height.
                convertView =  new TextView(context);
            }
            Item item = getItem(position);
            ((TextView)convertView).setText(item.title);
            return convertView;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            Log.d(LOG_TAG, hashCode() + ": getDropDownView: position = " + position);
            if (convertView == null) {
                convertView = View.inflate(context, android.R.layout.simple_list_item_single_choice, null);
                convertView.setMinimumHeight(context.getResources().getDimensionPixelOffset(R.dimen.ddItemHeight));
            }
            Item item = getItem(position);
            ((TextView)convertView).setText(item != null ? item.title : "");
            return convertView;
        }

        /**
         * Replaces the list reference and notifies the spinner, which then redraws from the new
         * items.
         */
        public void swap(ArrayList<Item> items) {
            Log.d(LOG_TAG, hashCode() + ": swap");
            mItems = items;
            notifyDataSetChanged();
        }
    }

}
