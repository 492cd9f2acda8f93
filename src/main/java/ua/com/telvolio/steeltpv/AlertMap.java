/*
 * Lists every zone with its tables in a full-screen grid dialog and reports which table the user
 * taps. The constructor reads the zone cursor and, for each zone, its table cursor, and flattens
 * them into mArray. Each zone header object (type 0) is followed by that zone's table objects
 * (type 1). showDialog then builds a ten-column RecyclerView over that array, in which headers
 * fill a whole row and tables take one cell each. A tap on a table cell reaches onClick through
 * the view tag, passes the zone, table and order ids to OnSelect, and dismisses the dialog. The
 * array is filled only once, in the constructor, so later showDialog calls redisplay the same
 * snapshot.
 */
package ua.com.telvolio.steeltpv;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlertMap implements View.OnClickListener {

    private Context context;
    private AlertDialog.Builder builder;
    private OnSelect onSelect;
    private View dialogContents;
    private DB db;
    private Setting setting;
    /**
     * Static, so every instance shares it and each new AlertMap overwrites it; view holders read
     * it as the fixed height of a table cell.
     */
    private static int mDefHeight;
    private static int mDefPadding;

    /**
     * Callback for a tapped table cell, given the ids stored in that cell's JSON object.
     */
    interface OnSelect {
        void OnSelect(int zoneId, int tableId, long orderId);
    }

    public AlertMap(Context context, OnSelect onSelect) {
        this.context = context;
        this.onSelect = onSelect;
        db = DB.getInstance(context);
        setting = new Setting(context);
        // getDimensionPixelOffset converts the dimension resource to whole pixels, truncating any
        // fraction.
        mDefHeight = context.getResources().getDimensionPixelOffset(R.dimen.h92);
        mDefPadding = context.getResources().getDimensionPixelOffset(R.dimen.d11);

        // On a null cursor the constructor stops here, leaving mArray empty, so the dialog shows
        // no items.
        Cursor cursorZ = db.getFreeZones(0L);
        if(cursorZ == null) return;
        while (cursorZ.moveToNext()) {
            // Read outside the try so the table query below can use the zone id.
            int idZone = cursorZ.getInt(cursorZ.getColumnIndex("_id"));
            try {
                JSONObject objZ = new JSONObject();
                String zoneName = cursorZ.getString(cursorZ.getColumnIndex("zone_name"));
                objZ.put("type", 0);
                objZ.put("name", zoneName);

                mArray.put(objZ);
            } catch (Exception e) {
                e.printStackTrace();
                // Skipping to the next zone also skips this zone's tables, so no table is ever
                // added without its header before it.
                continue;
            }

            Cursor cursorT = db.getTablesAndOrderByZone(idZone);
            if(cursorT != null) {
                while (cursorT.moveToNext()) {
                    try {
                        JSONObject objT = new JSONObject();

                        int idTable = cursorT.getInt(cursorT.getColumnIndex("_id"));
                        long idOrder = cursorT.getLong(cursorT.getColumnIndex("order_id"));
                        double total = cursorT.getDouble(cursorT.getColumnIndex("total"));
                        String tableName = cursorT.getString(cursorT.getColumnIndex("table_name"));
                        // A null or empty table name is shown as the text_no_tables string
                        // instead.
                        if(tableName == null || tableName.equals("")) tableName = context.getString(R.string.text_no_tables);


                        objT.put("type", 1);
                        objT.put("name", tableName);
                        objT.put("zoneId", idZone);
                        objT.put("tableId", idTable);
                        objT.put("orderId", idOrder);
                        // Formatted in the default locale with two decimals, e.g. 12.5 becomes
                        // "12.50", or "12,50" where the locale uses a decimal comma.
                        objT.put("total", String.format("%.2f", total));

                        mArray.put(objT);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                cursorT.close();
            }
        }
        cursorZ.close();

    }

    /**
     * Field initializers run before the constructor body, so mArray already exists when the
     * constructor fills it, despite being declared below it.
     */
    private JSONArray mArray = new JSONArray();
    private RecyclerView mRecyclerView;
    private MyRecyclerViewAdapter mRecyclerViewAdapter;
    private GridLayoutManager mLayoutManager;
    /**
     * Grid width in cells: a row holds up to ten tables, while a full-width item takes all ten.
     */
    private static final int SPAN_COUNT = 10;
    /**
     * Set by showDialog; onClick dismisses it after a selection, so clicks are only expected while
     * it is shown.
     */
    private AlertDialog mapDialog = null;
    /**
     * Each call inflates a new view and adapter over the same mArray, then sizes the window after
     * show() because getWindow attributes apply to the created dialog.
     */
    public void showDialog() {

        prepareDialog();
        
        builder = new AlertDialog.Builder(context);
        builder.setView(dialogContents);

        mapDialog = builder.create();
        mapDialog.show();

        final Button btnCancel = (Button) dialogContents.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling closes the dialog without calling OnSelect.
                mapDialog.cancel();
            }
        });


        // The window is sized to 98% of the display in each direction, e.g. 1280x800 gives
        // 1254x784 after truncation to int.
        DisplayMetrics metrics = new DisplayMetrics();
        mapDialog.getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        // Copying the current attributes first keeps every attribute except the two sizes set
        // below.
        layoutParams.copyFrom(mapDialog.getWindow().getAttributes());
        layoutParams.width = (int) (width*0.98F);
        layoutParams.height = (int) (height*0.98F);
        mapDialog.getWindow().setAttributes(layoutParams);

    }

    /**
     * Wires a fresh adapter and grid layout manager to the inflated recycler view; showDialog uses
     * the view it leaves in dialogContents.
     */
    private void prepareDialog() {

        dialogContents = View.inflate(context, R.layout.dialog_map, null);
        mRecyclerView = (RecyclerView) dialogContents.findViewById(R.id.map_recycler_view);
        mRecyclerViewAdapter = new MyRecyclerViewAdapter(context);

        mLayoutManager = new GridLayoutManager(context, SPAN_COUNT);
        GridLayoutManager.SpanSizeLookup sizeLookup = new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {

                JSONObject jsonObject = mRecyclerViewAdapter.getItem(position);
                // Headers, null items and items with tableId -1 take the full row, so each zone
                // header starts a new row and its tables wrap beneath it ten per row.
                if(jsonObject == null || jsonObject.optInt("type") == 0 || jsonObject.optInt("tableId") == - 1)
                    return SPAN_COUNT;
                else
                    return 1;
            }
        };

        mLayoutManager.setSpanSizeLookup(sizeLookup);
        mRecyclerView.setLayoutManager(mLayoutManager);

        mRecyclerView.setAdapter(mRecyclerViewAdapter);

    }

    @Override
    public void onClick(View v) {
        // Only the tableButton id is handled; its tag is the JSON object attached by
        // MyViewHolder.init.
        int checkId = v.getId();
        switch (checkId) {
            case R.id.tableButton: {
                try {

                    final JSONObject jsonObject = (JSONObject)v.getTag();

                    int type;
                    if(jsonObject == null)
                        type = -1;
                    else
                        type = jsonObject.optInt("type");

                    // Only type 1 (table) items trigger the callback; zone headers and missing
                    // tags fall through and the dialog stays open.
                    switch (type) {
                        case 1 : {
                            int zoneId = jsonObject.optInt("zoneId");
                            int tableId = jsonObject.optInt("tableId");
                            long orderId = jsonObject.optInt("orderId");
                            onSelect.OnSelect(zoneId, tableId, orderId);
                            mapDialog.dismiss();
                            break;
                        }
                    }

                } catch (Exception e) {
                    // Any exception is printed and the dialog stays open.
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    /**
     * Reads mArray directly, so item count and contents always follow that array; update() only
     * asks the view to redraw it.
     */
    private class MyRecyclerViewAdapter extends RecyclerView.Adapter<MyViewHolder> {

        private Context mContext;

        public MyRecyclerViewAdapter(Context context) {
            mContext = context;
        }

        public void update() {
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return mArray.length();
        }

        /**
         * optJSONObject yields null for an out-of-range position or a non-object entry, which init
         * and getSpanSize both treat as a hidden or full-width item.
         */
        public JSONObject getItem(int position) {
            return mArray.optJSONObject(position);
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            LinearLayout v = (LinearLayout) inflater.inflate(R.layout.item_zone_or_table, parent, false);
            return new MyViewHolder(v, mContext);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {

            JSONObject jsonObject = getItem(position);
            holder.init(jsonObject);
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);

        }

    }

    /**
     * One holder layout serves both headers and tables, so init must reset every visibility, size
     * and padding on each bind because holders are recycled.
     */
    private class MyViewHolder extends RecyclerView.ViewHolder {

        private static final String LOG_TAG = "dLog-MyVH";

        private JSONObject mItem;
        private Context mContext;
        private LinearLayout mView;
        private RelativeLayout mTableButton;
        private LinearLayout llText, tblNonFree, tblFree;
        private TextView tvName, tvNameZone, tvTotal;


        public MyViewHolder(LinearLayout v, Context context) {
            super(v);

            mContext = context;
            mView = v;
            tblNonFree = (LinearLayout)mView.findViewById(R.id.tblNonFree);
            tblFree = (LinearLayout)mView.findViewById(R.id.tblFree);
            llText = (LinearLayout)mView.findViewById(R.id.llText);
            tvName = (TextView)mView.findViewById(R.id.tvName);
            tvNameZone = (TextView)mView.findViewById(R.id.tvNameZone);
            tvTotal = (TextView)mView.findViewById(R.id.tvTotal);

            mTableButton = (RelativeLayout)mView.findViewById(R.id.tableButton);

            // The total is hidden until a table with an open order is bound.
            tvTotal.setVisibility(View.GONE);

            // Every holder routes clicks to the enclosing AlertMap's onClick.
            mTableButton.setOnClickListener(AlertMap.this);
        }

        protected void init(JSONObject jsonObject) {

            mItem = jsonObject;
            // The tag carries the bound item to onClick, so it must be updated on every bind.
            mTableButton.setTag(mItem);

            int type = -1;
            if(mItem != null) {
                type = mItem.optInt("type");
            }

            // A recycled holder may have been hidden by hideView, so it is made visible again
            // first.
            mView.setVisibility(View.VISIBLE);
            switch (type) {
                case 1 : {
                    initTable();
                    break;
                }
                case 0 : {
                    initZone();
                    break;
                }
                // A null item or an unknown type hides the whole cell.
                default: {
                    hideView();
                }
            }

        }

        private void initZone() {
            tblNonFree.setVisibility(View.GONE);
            tblFree.setVisibility(View.GONE);
            tvTotal.setVisibility(View.GONE);
            tvNameZone.setText(mItem.optString("name").toUpperCase());
            tvNameZone.setTextColor(Color.BLACK);
            // The cast assumes the button sits in a LinearLayout; headers use WRAP_CONTENT height
            // while tables use mDefHeight.
            if(mTableButton.getLayoutParams() != null) {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)mTableButton.getLayoutParams();
                layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                mTableButton.setLayoutParams(layoutParams);
            }
            llText.setPadding(mDefPadding, 0, mDefPadding, 0);
            llText.setGravity(Gravity.LEFT);
            tvNameZone.setGravity(Gravity.LEFT);
            tvNameZone.setVisibility(View.VISIBLE);
            tvName.setVisibility(View.GONE);
        }

        private void initTable() {

            tvName.setText(mItem.optString("name").toUpperCase());
            tvName.setTextColor(Color.WHITE);
            long orderId = mItem.optLong("orderId");

            // An orderId above 0 marks a table with an open order, which shows the total and
            // tblNonFree; 0 or below shows tblFree and hides the total.
            if(orderId > 0) {
                tvTotal.setVisibility(View.VISIBLE);
                tvTotal.setText(mItem.optString("total"));
                tblNonFree.setVisibility(View.VISIBLE);
                tblFree.setVisibility(View.GONE);
            } else {
                tvTotal.setVisibility(View.GONE);
                tblNonFree.setVisibility(View.GONE);
                tblFree.setVisibility(View.VISIBLE);
            }

            if(mTableButton.getLayoutParams() != null) {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)mTableButton.getLayoutParams();
                layoutParams.height = mDefHeight;
                mTableButton.setLayoutParams(layoutParams);
            }
            llText.setPadding(mDefPadding, mDefPadding, mDefPadding, mDefPadding);
            llText.setGravity(Gravity.CENTER);
            tvName.setGravity(Gravity.CENTER);
            tvName.setVisibility(View.VISIBLE);
            tvNameZone.setVisibility(View.GONE);
        }

        private void hideView() {
            mView.setVisibility(View.GONE);
        }

    }



}
