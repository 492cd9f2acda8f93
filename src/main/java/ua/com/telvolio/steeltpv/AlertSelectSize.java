/*
 * Shows a grid of a product's sizes and reports the one tapped. The constructor opens a cursor of
 * the product's sizes. When it is empty or null, showDialog closes it and calls onSelect with size
 * id 0 and value 0 without any dialog. Otherwise the grid adapter reads rows straight from that
 * open cursor and tags each cell with a Size holding the size id and value. A tap passes these to
 * the listener and dismisses the dialog, and any dismissal closes the cursor.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Класс диалогового окна выбора размера товара.
 */
public class AlertSelectSize implements AdapterView.OnItemClickListener {
    private AlertDialog.Builder builder;
    private View dialogContents;
    private OnSelectListener onSelectListener;
    private AlertDialog sizeDialog = null;

    private DB db;
    private Context context;
    private Cursor productSizes;
    private GridView gvSizes;
    private int productId;

    /**
     * Интерфейс обратного вызова при выборе размера товара.
     */
    interface OnSelectListener {
        /**
         * Вызывается при выборе размера товара
         *
         * @param productId идентификатор товара
         * @param sizeId    идентификатор размера товара
         * @param sizeValue значение размера товара
         */
        void onSelect(int productId, int sizeId, double sizeValue);
    }

    /**
     * Выбранный размер товара.
     */
    private class Size {
        /**
         * Carries one cell's size id and value from getView to onItemClick through the view tag.
         */
        private int id;
        private double value;
    }

    /**
     * Создаёт диалоговое окно выбора размера товара.
     *
     * @param context  контекст
     * @param productId идентификатор товара
     * @param listener обратный вызов
     */
    public AlertSelectSize(Context context, int productId, OnSelectListener listener) {
        this.context = context;
        this.productId = productId;
        this.onSelectListener = listener;
        db = DB.getInstance(context);
        // The cursor stays open after the constructor. It is closed in the dismiss listener, or in
        // showDialog's else branch when there is nothing to show.
        productSizes = db.getProductSizes(productId);
    }

    /**
     * Есть ли у товара размеры?
     * @return возвращает true, если у товара есть размеры, иначе возвращает false
     */
    public boolean hasSizes() {
        // A null cursor counts as having no sizes.
        return productSizes == null ? false : productSizes.getCount() > 0;
    }

    /**
     * Отобразить диалоговое окно
     */
    public void showDialog() {
        if (hasSizes()) {
            prepareDialog();
            builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.title_select_size);
            builder.setView(dialogContents);

            builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            sizeDialog = builder.create();
            // The sizes' cursor is closed with the dialog, however it is closed.
            sizeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    productSizes.close();
                }
            });
            sizeDialog.show();

            // настраиваем диалог
            int divierId = context.getResources().getIdentifier("android:id/titleDivider", null, null);
            int titleId = context.getResources().getIdentifier("android:id/alertTitle", null, null);

            View divider = sizeDialog.findViewById(divierId);
            if (divider != null) divider.setBackgroundColor(context.getResources().getColor(R.color.colorBlue2));
            TextView title = (TextView) sizeDialog.findViewById(titleId);
            title.setTextColor(context.getResources().getColor(R.color.colorBlue2));

            Button btnNegative = sizeDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            btnNegative.setBackgroundResource(R.drawable.btn_grey);
            btnNegative.setTextColor(Color.WHITE);
            LinearLayout.LayoutParams lparamsNegative = (LinearLayout.LayoutParams) btnNegative.getLayoutParams();
            lparamsNegative.leftMargin = 15;
            lparamsNegative.rightMargin = 5;
            lparamsNegative.bottomMargin = 10;
            try {
                LinearLayout lparNegative = (LinearLayout) btnNegative.getParent();
                LinearLayout.LayoutParams lparamsNegative2 = (LinearLayout.LayoutParams) lparNegative.getLayoutParams();
                lparamsNegative2.topMargin = 10;
            } catch (Exception e) {e.printStackTrace();}

            // The adapter is set only after the dialog is shown and its buttons are styled; the
            // grid then reads from the still-open cursor.
            stepSelectSize();
        } else {
            if (productSizes != null) productSizes.close();
            // No dialog means no dismiss listener, so the cursor is closed here directly.
            onSelectListener.onSelect(productId, 0, 0);
        }
    }

    /**
     * Подготовка диалогового окна
     */
    private void prepareDialog() {
        dialogContents = View.inflate(context, R.layout.dialog_size, null);
        gvSizes = (GridView) dialogContents.findViewById(R.id.gvSizes);
        gvSizes.setOnItemClickListener(this);
    }

    /**
     * Заполняет список размеров товара
     */
    private void stepSelectSize() {
        gvSizes.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                // The grid shows one cell per cursor row.
                return productSizes.getCount();
            }

            @Override
            public Cursor getItem(int i) {
                // Moves the one shared cursor, so each later read in getText, getSuplemente and
                // the getItem… methods returns that row.
                productSizes.moveToPosition(i);
                return productSizes;
            }

            private String getText(int i) {
                Cursor cursor = getItem(i);
                return cursor.getString(cursor.getColumnIndex("size_name"));
            }

            private double getSuplemente(int i) {
                Cursor cursor = getItem(i);
                return cursor.getDouble(cursor.getColumnIndex("product_size_value"));
            }

            private String getPrice(int i) {
                // Always empty, so each cell's price text is blank.
                return "";
            }

            @Override
            public long getItemId(int i) {
                // Reads the row the cursor is currently on, without moving it. It matches position
                // i only after getItem(i) has moved there.
                return productSizes.getLong(productSizes.getColumnIndex("_id"));
            }

            public int getItemSizetId(int i) {
                // Like getItemId, this reads the current row. In getView, the preceding getText(i)
                // has already positioned the cursor on row i.
                return productSizes.getInt(productSizes.getColumnIndex("product_size_size_id"));
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                RelativeLayout root;
                // Recycled cells are reused and only their text and tag are rewritten.
                if (view == null) {
                    root = (RelativeLayout) View.inflate(context, R.layout.item_size, null);
                } else {
                    root = (RelativeLayout) view;
                }
                TextView tvName = (TextView) root.findViewById(R.id.tvName);
                TextView tvPrice = (TextView) root.findViewById(R.id.tvPrice);
                tvName.setText(getText(i));
                tvPrice.setText(getPrice(i));
                // A fresh Size is built for every bind, so a recycled cell always carries the data
                // of the row it currently shows.
                Size size = new Size();
                size.id = getItemSizetId(i);
                size.value = getSuplemente(i);
                root.setTag(size);
                return root;
            }
        });
    }

    /**
     * Обработчик нажатия на размер товара.
     *
     * @param parent список размеров
     * @param viev нажатый элемент
     * @param position позиция
     * @param id идентификатор
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View viev, int position, long id) {
        try {
            // The tag is the Size attached in getView. Any failure here, including in the
            // listener, is only logged and leaves the dialog open.
            Size size = (Size) viev.getTag();
            if (onSelectListener != null) {
                onSelectListener.onSelect(productId, size.id, size.value);
            }
            // Dismissing triggers the dismiss listener, which closes the sizes cursor.
            sizeDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
