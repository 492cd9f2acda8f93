/*
 * Builds and steps through a dialog that asks for one value per product option, then reports the
 * chosen value ids as a comma-separated string. The constructor reads the option rows from the
 * database into a list of ProductOption groups, each holding its ProductOptionValue entries, and
 * closes the cursor. showDialog either reports at once when there are no options, or shows the
 * dialog and renders the first option as a grid of buttons. Each button tap appends its value id
 * and moves to the next option. After the last option, the dialog is dismissed and OnAllSelected
 * receives the product id and the collected ids.
 */
package ua.com.telvolio.steeltpv;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Класс диалогового окна выбора опций товара.
 *
 */
public class AlertSelectOptions implements View.OnClickListener {
    private AlertDialog.Builder builder;
    private View dialogContents;
    private AlertDialog optionDialog = null;

    private DB db;
    private Context context;
    private Cursor productOptions;
    private int productId;

    private TextView tvOptionName;
    private LinearLayout llOptionValues;
    /**
     * Counts the options found in initOptions, then counts down in showNextOption as each one is
     * shown, so it means "options not yet shown".
     */
    private int optionsCount;
    private ArrayList<ProductOption> arrProductOptions;
    /**
     * Comma-separated ids of the chosen values, in the order they were tapped; stays empty when
     * nothing was chosen.
     */
    private String optionValueIds = "";
    private OnAllSelected onAllSelected;

    /**
     * Создаёт объект диалога выбора опций товара
     *
     * @param context     контекст приложения
     * @param productId   идентификатор товара
     * @param allSelected интерфейс обратного вызова
     */
    public AlertSelectOptions(Context context, int productId, OnAllSelected allSelected) {
        this.context = context;
        this.productId = productId;
        this.onAllSelected = allSelected;
        db = DB.getInstance(context);
        // The cursor is read once and closed inside initOptions, so the option data lives only in
        // arrProductOptions afterwards.
        productOptions = db.getProductOptions(productId);
        initOptions();
    }

    /** Инициализация опций */
    private void initOptions() {
        // Rows are grouped by product_option_option. A new ProductOption starts only when the id
        // differs from the previous row's, so each option's rows must be adjacent. If the same id
        // appears again after another id, it becomes a second, separate entry. An empty cursor
        // leaves the list empty and optionsCount at 0.
        arrProductOptions = new ArrayList<>();
        productOptions.moveToFirst();
        ProductOption opt = null;
        int optionId = 0;
        while (!productOptions.isAfterLast()) {
            int oid = productOptions.getInt(productOptions.getColumnIndex("product_option_option"));
            if (oid != optionId) {
                optionId = oid;
                String optionName = productOptions.getString(productOptions.getColumnIndex("option_name"));
                opt = new ProductOption(optionId, optionName);
                arrProductOptions.add(opt);
                optionsCount++;
            }
            // Every row, including the one that started a new option, adds its value to the option
            // currently being filled.
            opt.addOptionValue(new ProductOptionValue(productOptions.getInt(productOptions.getColumnIndex("_id")),
                    productOptions.getString(productOptions.getColumnIndex("option_value_name"))));
            productOptions.moveToNext();
        }
        productOptions.close();
    }

    /**
     * Есть ли у товара опции для выбора?
     *
     * @return возвращает true, если у товара есть опции, иначе возвращает false
     */
    public boolean hasOptions() {
        // Because showNextOption decrements optionsCount, this reports options still to be shown,
        // not the total, once the dialog has started.
        return optionsCount > 0;
    }

    /**
     * Отобразить диалоговое окно
     */
    public void showDialog() {
        // With no options, the dialog is never built, and the else branch reports an empty id
        // string straight away.
        if (hasOptions()) {
            prepareDialog();
            builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.title_select_option);
            builder.setView(dialogContents);

            builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            // The positive button ends the selection early: it reports whatever ids were tapped so
            // far, which may cover only some options.
            builder.setPositiveButton(R.string.button_cerrar_elaboracion, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    onAllSelected.OnAllSelected(productId, optionValueIds);
                    optionDialog.dismiss();
                }
            });
            // The dialog buttons and title views are looked up only after show(), since
            // AlertDialog creates them when it is shown.
            optionDialog = builder.create();
            optionDialog.show();

            // настраиваем диалог
            int divierId = context.getResources().getIdentifier("android:id/titleDivider", null, null);
            int titleId = context.getResources().getIdentifier("android:id/alertTitle", null, null);

            View divider = optionDialog.findViewById(divierId);
            if (divider != null) divider.setBackgroundColor(context.getResources().getColor(R.color.colorBlue2));
            TextView title = (TextView) optionDialog.findViewById(titleId);
            title.setTextColor(context.getResources().getColor(R.color.colorBlue2));

            Button btnNegative = optionDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            btnNegative.setBackgroundResource(R.drawable.btn_grey);
            btnNegative.setTextColor(Color.WHITE);
            LinearLayout.LayoutParams lparamsNegative = (LinearLayout.LayoutParams) btnNegative.getLayoutParams();
            lparamsNegative.leftMargin = 15;
            lparamsNegative.rightMargin = 5;
            lparamsNegative.bottomMargin = 10;
            // The button's parent is cast to LinearLayout to add a top margin; if the cast or
            // layout params fail, the exception is only logged and styling goes on.
            try {
                LinearLayout lparNegative = (LinearLayout) btnNegative.getParent();
                LinearLayout.LayoutParams lparamsNegative2 = (LinearLayout.LayoutParams) lparNegative.getLayoutParams();
                lparamsNegative2.topMargin = 10;
            } catch (Exception e) {e.printStackTrace();}

            Button btnPositive = optionDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            int btnPaddingBottom = btnPositive.getPaddingBottom();
            int btnPaddingTop = btnPositive.getPaddingTop();
            int btnPaddingH = context.getResources().getDimensionPixelOffset(R.dimen.padSM);
            btnPositive.setPadding(btnPaddingH, btnPaddingTop, btnPaddingH, btnPaddingBottom);
            btnPositive.setBackgroundResource(R.drawable.btn_green);
            btnPositive.setTextColor(Color.WHITE);
            LinearLayout.LayoutParams lparamsPositive = (LinearLayout.LayoutParams) btnPositive.getLayoutParams();
            lparamsPositive.leftMargin = 15;
            lparamsPositive.rightMargin = 5;
            lparamsPositive.bottomMargin = 10;
            try {
                LinearLayout lparPositive = (LinearLayout) btnPositive.getParent();
                LinearLayout.LayoutParams lparamsPositive2 = (LinearLayout.LayoutParams) lparPositive.getLayoutParams();
                lparamsPositive2.topMargin = 10;
            } catch (Exception e) {e.printStackTrace();}

            // Renders the first option; later options are rendered from onClick.
            showNextOption();
        } else {
            onAllSelected.OnAllSelected(productId, optionValueIds);
        }
    }

    /**
     * Подготовка диалогового окна
     */
    private void prepareDialog() {
        // Inflated anew on each showDialog call. tvOptionName and llOptionValues are reused for
        // every option step.
        dialogContents = View.inflate(context, R.layout.dialog_option, null);

        tvOptionName = (TextView) dialogContents.findViewById(R.id.tvOptionName);
        llOptionValues = (LinearLayout) dialogContents.findViewById(R.id.llOptionValues);
    }

    /**
     * Отобразить следующую опцию
     */
    @SuppressWarnings("ResourceType")
    private void showNextOption() {
        if (optionsCount > 0) {
            // Picks the next option by position, then decrements. With 3 options: index 3-3=0
            // (count becomes 2), then 3-2=1, then 3-1=2. After that, count is 0 and the else
            // branch finishes.
            ProductOption productOption = arrProductOptions.get(arrProductOptions.size() - optionsCount--);
            tvOptionName.setText(productOption.getOptionName());
            // Clears the previous option's buttons before drawing this one.
            llOptionValues.removeAllViews();
            // подготовим создание списка опций
            int colMax = 2;
            // Columns per row depend on how many values there are. One value gives one column. Two
            // or four values give two columns, so four forms a 2x2 grid. Any other count, such as
            // 3 or 5, gives three columns.
            switch (productOption.size()) {
                case 1:
                    colMax = 1;
                    break;
                case 2:
                    colMax = 2;
                    break;
                case 4:
                    colMax = 2;
                    break;
                default:
                    colMax = 3;
                    break;
            }
            LinearLayout llRow = null;
            // Starting col at colMax makes the first value open a row. For example, with 5 values
            // and colMax 3, values 1–3 fill the first row and values 4–5 the second.
            int col = colMax;
            for (ProductOptionValue pov : productOption) {
                if (++col >= colMax) {
                    col = 0;
                    llRow = new LinearLayout(context);
                    llRow.setOrientation(LinearLayout.HORIZONTAL);
                    LinearLayout.LayoutParams rowLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    rowLayoutParams.topMargin = 5;
                    rowLayoutParams.bottomMargin = 5;
                    llRow.setLayoutParams(rowLayoutParams);
                    llOptionValues.addView(llRow);
                }
                View item = View.inflate(context, R.layout.item_grid_categories, null);
                LinearLayout button = (LinearLayout) item.findViewById(R.id.llButtonCategory);
                TextView tvName = (TextView) item.findViewById(R.id.tvGridCategoryItem);

                tvName.setText(pov.getOptionValueName());
                // The value id travels on the button tag and is read back in onClick under the
                // same key.
                button.setTag(R.id.attr_int, pov.getOptionValueId());
                button.setOnClickListener(this);
                button.setMinimumHeight(100);
                try {
                    setLinearLayoutDrawable(button, Color.parseColor("#cccccc"));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Weight 1 with MATCH_PARENT makes the buttons in a row share its width equally.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                layoutParams.weight = 1;
                item.setLayoutParams(layoutParams);
                llRow.addView(item);

            }
        } else {
            // optionDialog is null when showNextOption is reached without the dialog having been
            // created.
            if (optionDialog != null) optionDialog.dismiss();
            onAllSelected.OnAllSelected(productId, optionValueIds);
        }
    }

    /**
     * Обработчик нажатия на кнопку выбора опции
     *
     * @param view нажатая кнопка
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Only the option value buttons are handled. Their layout id is the one found in each
            // inflated item.
            case R.id.llButtonCategory:
                // The tag holds the Integer set in showNextOption and is unboxed here.
                int productOptionValueId = (int) view.getTag(R.id.attr_int);
                // The comma is added only between ids. After taps on values 12 and 37, the string
                // is "12,37".
                if (optionValueIds.length() > 0) optionValueIds += ",";
                optionValueIds += productOptionValueId;
                // Either renders the next option or, after the last one, dismisses the dialog and
                // reports the ids.
                showNextOption();
                break;
        }
    }

    /**
     * Функция создания фона для кнопки в диалоговом окне опций
     */
    private void setLinearLayoutDrawable(LinearLayout linearLayout, Integer rgbColor) {
        // Produces a normal and a pressed background from one colour, using three darker shades.
        // Each darker shade subtracts 20 per step from every channel and is clamped at 0. A
        // channel of 204 gives 184, 164 and 144; a channel of 30 gives 10, 0 and 0.
        int alpha = 255;
        int red = Color.red(rgbColor);
        int green = Color.green(rgbColor);
        int blue = Color.blue(rgbColor);
        List<Integer> redList = new ArrayList<>();
        List<Integer> greenList = new ArrayList<>();
        List<Integer> blueList = new ArrayList<>();
        redList.add(red);
        greenList.add(green);
        blueList.add(blue);
        int redDelta = 20;
        int greenDelta = 20;
        int blueDelta = 20;
        // три всё более тёмных оттенка исходного цвета
        for (int i = 1; i <= 3; i++) {
            int redShade = red - redDelta * i;
            int greenShade = green - greenDelta * i;
            int blueShade = blue - blueDelta * i;
            if (redShade < 0) redShade = 0;
            if (greenShade < 0) greenShade = 0;
            if (blueShade < 0) blueShade = 0;
            redList.add(redShade);
            greenList.add(greenShade);
            blueList.add(blueShade);
        }
        Integer ARGB_1 = Color.argb(alpha, redList.get(0), greenList.get(0), blueList.get(0));
        Integer ARGB_2 = Color.argb(alpha, redList.get(1), greenList.get(1), blueList.get(1));
        Integer ARGB_3 = Color.argb(alpha, redList.get(2), greenList.get(2), blueList.get(2));
        Integer ARGB_4 = Color.argb(alpha, redList.get(3), greenList.get(3), blueList.get(3));
        StateListDrawable gradiendsColorSate = new StateListDrawable();
        GradientDrawable bg1 = new GradientDrawable();
        // Normal state: base colour fill with a 2-pixel border in the second darker shade.
        bg1.setColor(ARGB_1);
        bg1.setStroke(2, ARGB_3);
        GradientDrawable bg2 = new GradientDrawable();
        // Pressed state: first darker shade as the fill, with a border in the third darker shade.
        bg2.setColor(ARGB_2);
        bg2.setStroke(2, ARGB_4);
        // The pressed state is added first. StateListDrawable uses the first matching entry, and
        // WILD_CARD matches every state, so it must come last.
        gradiendsColorSate.addState(new int[]{android.R.attr.state_pressed}, bg2);
        gradiendsColorSate.addState(StateSet.WILD_CARD, bg1);
        linearLayout.setBackgroundDrawable(gradiendsColorSate);
    }

    /**
     * Интерфейс обратного вызова!
     *
     */
    interface OnAllSelected {
        /**
         * Вызывается после выбора опций.
         *
         * @param productId         идентификатор товара
         * @param optionValueIds    идентификаторы выбранных значений опций через запятую
         */
        void OnAllSelected(int productId, String optionValueIds);
    }

    /**
     * Опция товара.
     *
     */
    private class ProductOption implements Iterable<ProductOptionValue> {
        private String name;
        private int id;
        private ArrayList<ProductOptionValue> productOptionValues;

        /**
         * Создаёт объект настройки товара.
         *
         * @param id    идентификатор настройки товара
         * @param name  название настройки товара
         */
        public ProductOption(int id, String name) {
            this.name = name;
            this.id = id;
            this.productOptionValues = new ArrayList<>();
        }

        /**
         * Возвращает идентификатор настройки товара.
         *
         * @return возвращает идентификатор настройки товара
         */
        public int getOptionId() {
            return id;
        }

        /**
         * Возвращает название настройки товара.
         *
         * @return возвращает название настройки товара
         */
        public String getOptionName() {
            return name;
        }

        /**
         * Добавляет опцию.
         *
         * @param productOptionValue опция товара
         */
        public void addOptionValue(ProductOptionValue productOptionValue) {
            this.productOptionValues.add(productOptionValue);
        }

        /**
         * Возвращает размер списка.
         *
         * @return возвращает размер списка
         */
        public int size() {
            return this.productOptionValues.size();
        }

        @Override
        public Iterator<ProductOptionValue> iterator() {
            return new Iterator<ProductOptionValue>() {
                private int currentIndex = 0;
                @Override
                public boolean hasNext() {
                    // next() does not check bounds. Calling it past the end throws from
                    // ArrayList.get, so callers rely on hasNext().
                    return currentIndex < productOptionValues.size();
                }

                @Override
                public ProductOptionValue next() {
                    return productOptionValues.get(currentIndex++);
                }

                @Override
                public void remove() {
                    // The iterator is read-only; removing values through it is not supported.
                    throw new UnsupportedOperationException();
                }
            };
        }
    }

    /**
     * Значения опции товара.
     *
     */
    private class ProductOptionValue {
        private String name;
        private int id;

        /**
         * Создаёт объект значения опции товара.
         *
         * @param id    идентификатор значения настройки товара
         * @param name  название значения настройки товара
         */
        public ProductOptionValue(int id, String name) {
            this.name = name;
            this.id = id;
        }

        /**
         * Возвращает идентификатор настройки товара.
         *
         * @return возвращает идентификатор настройки товара
         */
        public int getOptionValueId() {
            return id;
        }

        /**
         * Возвращает название настройки товара.
         *
         * @return возвращает название настройки товара
         */
        public String getOptionValueName() {
            return name;
        }
    }
}
