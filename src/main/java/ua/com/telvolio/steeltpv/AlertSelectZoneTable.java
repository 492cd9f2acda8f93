/*
 * Shows a two-step dialog in which the user picks a zone and then a table in that zone, and
 * reports the pick through OnSelect. showDialog builds the dialog and fills its grid with the free
 * zones from DB. Tapping a zone while stepId is 0 stores sZoneId and refills the same grid with
 * that zone's tables, setting stepId to 1. Tapping a table then calls OnSelect with both ids and
 * dismisses the dialog. showTableDialog skips the zone step and uses the zone passed to the
 * constructor. Each grid cell's tag carries its row's _id, which onItemClick reads back.
 */
package ua.com.telvolio.steeltpv;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AlertSelectZoneTable implements AdapterView.OnItemClickListener {
    private AlertDialog zoneTableDialog = null;
    private AlertDialog.Builder builder;
    /**
     * stepId is 0 while the grid lists zones and 1 while it lists tables; the cancel handler and
     * onItemClick branch on it, and sZoneId and sTableId hold the ids picked so far.
     */
    private int sZoneId = 0, sTableId = 0, stepId = 0;
    private Context context;
    private View dialogContents;
    private OnSelect onSelect;
    private OnCancel onCancel;
    private DB db;
    private Setting setting;
    /**
     * Values given by the caller: zoneId is passed to getFreeZones and serves as the zone in
     * showTableDialog, and tableId is the second argument of the filtered getTables query.
     */
    private long zoneId, tableId;
    private TextView tvNoTable;
    private GridView gvZoneTable;

    interface OnSelect {
        void OnSelect(Context context, int zoneId, int tableId);
    }

    interface OnCancel {
        void OnCancel();
    }

    /**
     * Either callback may be null; every call site checks before calling it.
     */
    public AlertSelectZoneTable(Context c, long zId, long tId, OnSelect on, OnCancel onc) {
        context = c;
        zoneId = zId;
        tableId = tId;
        onSelect = on;
        onCancel = onc;
        db = DB.getInstance(c);
        setting = new Setting(c);
    }

    /**
     * Opens the dialog on the zone step; call this or showTableDialog, each of which builds a
     * fresh dialog.
     */
    public void showDialog() {
        prepareDialog();
        stepSelectZone();
    }


    //___ ПРИВАТНЫЕ МЕТОДЫ ___//

    // подготовка диалога
    private void prepareDialog() {
        // Inflated anew on each prepare, so the grid, message view and dialog fields always refer
        // to the dialog shown last.
        dialogContents = View.inflate(context, R.layout.dialog_zone_table, null);
        tvNoTable = (TextView) dialogContents.findViewById(R.id.tvNoTable);
        gvZoneTable = (GridView) dialogContents.findViewById(R.id.gvZoneTable);
        gvZoneTable.setOnItemClickListener(this);
        builder = new AlertDialog.Builder(context);
        // заголовок
        builder.setTitle(R.string.text_dialog_zone_table);
        // "прикрепляем" созданные контейнеры
        builder.setView(dialogContents);
        // Declared final so that the button's own View listener below can call the same logic.
        final DialogInterface.OnClickListener onCancelClick = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // On the table step, cancel goes back to the zone list and leaves the dialog open;
                // only on the zone step does it close the dialog and call OnCancel.
                if (stepId == 1) stepSelectZone();
                else {
                    dialog.cancel();
                    if (onCancel != null) onCancel.OnCancel();
                }
            }
        };
        builder.setNegativeButton(R.string.button_cancel, onCancelClick);
        // The dialog must be shown before findViewById and getButton, because AlertDialog creates
        // its title and button views only on show.
        zoneTableDialog = builder.create();
        zoneTableDialog.show();
        // стилизуем заголовок
        int dividerId = context.getResources().getIdentifier("android:id/titleDivider", null, null);
        int titleId = context.getResources().getIdentifier("android:id/alertTitle", null, null);
        View divider = zoneTableDialog.findViewById(dividerId);
        if (divider != null) divider.setBackgroundColor(context.getResources().getColor(R.color.colorBlue2));
        TextView title = (TextView) zoneTableDialog.findViewById(titleId);
        title.setTextColor(context.getResources().getColor(R.color.colorBlue2));
        // "No"
        Button bCancel = zoneTableDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        // Replaces the default handler, which would close the dialog on the table step too.
        bCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancelClick.onClick(zoneTableDialog, DialogInterface.BUTTON_NEGATIVE);
            }
        });
        bCancel.setBackgroundResource(R.drawable.btn_grey);
        bCancel.setTextColor(Color.WHITE);
        LinearLayout.LayoutParams paramsCancel = (LinearLayout.LayoutParams)bCancel.getLayoutParams();
        paramsCancel.leftMargin = 15;
        paramsCancel.rightMargin = 5;
        paramsCancel.bottomMargin = 10;
        // "Yes"
        Button bOk = zoneTableDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        bOk.setBackgroundResource(R.drawable.btn_yellow);
        bOk.setTextColor(Color.WHITE);
        LinearLayout.LayoutParams paramsOk = (LinearLayout.LayoutParams)bOk.getLayoutParams();
        paramsOk.leftMargin = 5;
        paramsOk.rightMargin = 15;
        paramsOk.bottomMargin = 10;
        // контейнер кнопок
        try {
            // The button panel is cast to LinearLayout; if the layout differs, the catch only
            // prints the error, so the dialog still works without the extra top margin.
            LinearLayout buttonPanel = (LinearLayout) bOk.getParent();
            LinearLayout.LayoutParams paramsButtonPanel = (LinearLayout.LayoutParams) buttonPanel.getLayoutParams();
            paramsButtonPanel.topMargin = 10;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // шаг выбора зоны (если есть хотя бы одна незанятая)
    private void stepSelectZone() {
        // Reset to 0 before loading, so that the next grid tap is handled as a zone pick.
        stepId = 0;
        // A null or empty cursor shows the tvNoTable message in place of the grid; the dialog
        // stays open and only cancel closes it.
        final Cursor zones = db.getFreeZones(zoneId);
        if (zones == null || zones.getCount() == 0) {
            tvNoTable.setVisibility(View.VISIBLE);
            gvZoneTable.setVisibility(View.GONE);
        } else {
            tvNoTable.setVisibility(View.GONE);
            gvZoneTable.setVisibility(View.VISIBLE);
            // The adapter reads straight from the cursor, which stays open for as long as the grid
            // uses this adapter.
            gvZoneTable.setAdapter(new BaseAdapter() {
                @Override
                public int getCount() {
                    return zones.getCount();
                }
                @Override
                public Cursor getItem(int position) {
                    // getItem moves the shared cursor, and getItemId reads the row the cursor is
                    // on, not its position argument. getView relies on this order: for position 3,
                    // getText(3) moves to row 3, and getItemId(3) then reads row 3.
                    zones.moveToPosition(position);
                    return zones;
                }
                // читает id из текущей позиции курсора
                @Override
                public long getItemId(int position) {
                    return zones.getLong(zones.getColumnIndex("_id"));
                }
                private String getText(int position) {
                    Cursor cursor = getItem(position);
                    return cursor.getString(cursor.getColumnIndex("zone_name"));
                }
                @Override
                public View getView(int position, View view, ViewGroup parent) {
                    TextView resultView;
                    if (view == null) {
                        // A recycled cell is reused when the grid passes one; otherwise a new one
                        // is inflated.
                        resultView = (TextView)View.inflate(context, R.layout.item_zone_table, null);
                    }
                    else {
                        resultView = (TextView)view;
                    }
                    resultView.setText(getText(position));
                    // The long is autoboxed to a Long, and onItemClick casts the tag back to Long.
                    resultView.setTag(getItemId(position));
                    return resultView;
                }
            });
        }
    }

    // шаг выбора стола
    public void showTableDialog() {
        // Starts directly on the table step, taking the constructor's zoneId (cast to int) as the
        // chosen zone.
        prepareDialog();
        sZoneId = (int) zoneId;
        stepSelectTable();
    }

    private void stepSelectTable() {
        // Set to 1 so that cancel goes back to the zone list, including when the dialog was opened
        // through showTableDialog.
        stepId = 1;
        // Two queries: the unfiltered one only tells whether the zone has tables at all, and the
        // filtered one, which also takes tableId, gives the tables offered.
        final Cursor tables = db.getTables(sZoneId);
        final Cursor filTables = db.getTables(sZoneId, tableId);
        // If either query fails, the caller still gets OnSelect with table 0 and the dialog
        // closes.
        if (tables == null || filTables == null) {
            // Произошла ошибка, нужно выйти
            if (onSelect != null)
                onSelect.OnSelect(context, sZoneId, 0);
            zoneTableDialog.dismiss();
            return;
        }
        // A zone with no tables counts as a finished pick with table 0, so the caller is not asked
        // to pick a table.
        if (tables.getCount() == 0) {
            tables.close();
            // настройка не предусматривает наличие Столов
            // считаем, что таблица 0
            if (onSelect != null)
                onSelect.OnSelect(context, sZoneId, 0);
            zoneTableDialog.dismiss();
        } else {
            // The unfiltered list is only counted.
            tables.close();
            // The zone has tables but none is offered: the message is shown and the dialog stays
            // open, so the user can cancel back to zones.
            if (filTables.getCount() == 0) {
                // кончились свободные столы
                tvNoTable.setVisibility(View.VISIBLE);
                gvZoneTable.setVisibility(View.GONE);
            } else {
                // нужно вывести список столов
                tvNoTable.setVisibility(View.GONE);
                gvZoneTable.setVisibility(View.VISIBLE);
                gvZoneTable.setAdapter(new BaseAdapter() {
                    @Override
                    public int getCount() {
                        return filTables.getCount();
                    }
                    @Override
                    public Cursor getItem(int position) {
                        filTables.moveToPosition(position);
                        return filTables;
                    }
                    // читает id из текущей позиции курсора
                    @Override
                    public long getItemId(int position) {
                        // Same rule as the zone adapter: this reads the row that getItem last
                        // moved the cursor to.
                        return filTables.getLong(filTables.getColumnIndex("_id"));
                    }
                    private String getText(int position) {
                        Cursor cursor = getItem(position);
                        return cursor.getString(cursor.getColumnIndex("table_name"));
                    }
                    @Override
                    public View getView(int position, View view, ViewGroup parent) {
                        TextView resultView;
                        if (view == null) {
                            resultView = (TextView)View.inflate(context, R.layout.item_zone_table, null);
                        }
                        else {
                            resultView = (TextView)view;
                        }
                        resultView.setText(getText(position));
                        resultView.setTag(getItemId(position));
                        return resultView;
                    }
                });
            }
        }
    }


    //___ ИНТЕРФЕЙС ___//

    @Override
    // если нажатие на список при выборе зон
    // если нажатие на список при выборе столов
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tag is turned into an int through its decimal text: tag 7L gives "7", which gives 7.
        // A value outside the int range throws, and the catch then ignores the tap.
        if (stepId == 0) {
            // выбор Зоны
            try {
                sZoneId = Integer.parseInt(""+((Long)view.getTag()).longValue());
                // Same dialog, new content: the grid is refilled with the tables of the chosen
                // zone.
                stepSelectTable();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // выбор Стола
            try {
                // A table pick ends the dialog: OnSelect gets the zone picked earlier (or given to
                // showTableDialog) and this table's id.
                sTableId = Integer.parseInt(""+((Long)view.getTag()).longValue());
                if (onSelect != null)
                    onSelect.OnSelect(context, sZoneId, sTableId);
                zoneTableDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
