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

/**
 * Класс диалогового окна выбора продавца.
 *
 */
public class AlertSelectUser implements AdapterView.OnItemClickListener {
    private AlertDialog.Builder builder;
    private View dialogContents;
    private AlertDialog userDialog = null;

    private DB db;
    private Context context;
    private GridView gvSellers;
    /**
     * Default seller id; replaced by the tapped seller's _id and reported through OnSelect.
     */
    private long userId;
    private Setting setting;
    private OnSelect onSelect;
    private OnCancel onCancel;

    /**
     * Функция обратного вызова, после выбора селлера.
     */
    interface OnSelect {
        /**
         * Вызывается во время выбора продавца.
         *
         * @param context контекст вызывающего
         * @param userId  идентификатор пользователя-продавца
         */
        void OnSelect(Context context, long userId);
    }

    /**
     * Функция обратного вызова, при отмене операции.
     *
     */
    interface OnCancel {
        /**
         * Вызывается при отмене выбора продавца.
         */
        void OnCancel();
    }

    /**
     * Создаём диалоговое окно выбора продавца.
     *
     * @param context  контекст вызывания
     * @param userId   идентификатор продавца по умолчанию
     * @param onSelect обратный вызов при выборе
     * @param onCancel обратный вызов при отмене
     */
    public AlertSelectUser(Context context, long userId, OnSelect onSelect, OnCancel onCancel) {
        this.context = context;
        this.userId = userId;
        this.onSelect = onSelect;
        this.onCancel = onCancel;
        db = DB.getInstance(context);
        setting = new Setting(context);
    }

    /**
     * Отобразить диалоговое окно
     */
    public void showDialog() {
        // The dialog is always shown first. stepSelectUser closes it again at once when there are
        // no sellers.
        prepareDialog();
        builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.text_dialog_seller);
        builder.setView(dialogContents);

        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Cancel closes the dialog, and the cancel listener below runs OnCancel.
                dialog.cancel();
            }
        });
        // Runs for Cancel, the back key and a tap outside alike; a null OnCancel is allowed.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                if (onCancel != null) onCancel.OnCancel();
            }
        });

        userDialog = builder.create();
        userDialog.show();
        // настраиваем диалог
        int divierId = context.getResources().getIdentifier("android:id/titleDivider", null, null);
        int titleId = context.getResources().getIdentifier("android:id/alertTitle", null, null);

        View divider = userDialog.findViewById(divierId);
        if (divider != null) divider.setBackgroundColor(context.getResources().getColor(R.color.colorBlue2));
        TextView title = (TextView) userDialog.findViewById(titleId);
        title.setTextColor(context.getResources().getColor(R.color.colorBlue2));

        Button btnNegative = userDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        btnNegative.setBackgroundResource(R.drawable.btn_grey);
        btnNegative.setTextColor(Color.WHITE);
        LinearLayout.LayoutParams lparamsNegative = (LinearLayout.LayoutParams) btnNegative.getLayoutParams();
        lparamsNegative.leftMargin = 15;
        lparamsNegative.rightMargin = 5;
        lparamsNegative.bottomMargin = 10;

        Button btnPositive = userDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        btnPositive.setBackgroundResource(R.drawable.btn_yellow);
        btnPositive.setTextColor(Color.WHITE);
        LinearLayout.LayoutParams lparamsPositive = (LinearLayout.LayoutParams) btnPositive.getLayoutParams();
        lparamsPositive.leftMargin = 5;
        lparamsPositive.rightMargin = 15;
        lparamsPositive.bottomMargin = 10;
        try {
            LinearLayout lparPositive = (LinearLayout) btnPositive.getParent();
            LinearLayout.LayoutParams lparamsPositive2 = (LinearLayout.LayoutParams) lparPositive.getLayoutParams();
            lparamsPositive2.topMargin = 10;
        } catch (Exception e) {e.printStackTrace();}

        stepSelectUser();
    }

    /**
     * Подготовка диалогового окна
     */
    private void prepareDialog() {
        dialogContents = View.inflate(context, R.layout.dialog_seller, null);
        gvSellers = (GridView) dialogContents.findViewById(R.id.gvSellers);
        gvSellers.setOnItemClickListener(this);

    }

    /**
     * Заполняет список продавцов; если продавцов нет, сразу возвращает продавца по умолчанию
     */
    private void stepSelectUser() {
        // final so the adapter below can keep reading this cursor for as long as the grid is
        // shown.
        final Cursor c = db.getUsers();
        // The sellers' cursor is closed with the dialog, however it is closed.
        userDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                if (c != null) c.close();
            }
        });
        // With no sellers, the constructor's default id is reported without any choice, and the
        // just-shown dialog is closed.
        if (c == null || c.getCount() == 0) {
            if (onSelect != null) onSelect.OnSelect(context, userId);
            userDialog.dismiss();
        }else{
            gvSellers.setAdapter(new BaseAdapter() {
                @Override
                public int getCount() {
                    return c.getCount();
                }

                @Override
                public Cursor getItem(int i) {
                    // Moves the shared cursor; getText and getItemId rely on this position.
                    c.moveToPosition(i);
                    return c;
                }

                private String getText(int i) {
                    Cursor cursor = getItem(i);
                    return cursor.getString(cursor.getColumnIndex("user_name"));
                }

                @Override
                public long getItemId(int i) {
                    // Reads the current row without moving the cursor, so it returns row i only
                    // right after getItem(i).
                    return c.getLong(c.getColumnIndex("_id"));
                }

                @Override
                public View getView(int i, View view, ViewGroup viewGroup) {
                    TextView item;
                    if (view == null) {
                        item = (TextView) View.inflate(context, R.layout.item_user, null);
                    } else {
                        item = (TextView) view;
                    }
                    item.setText(getText(i));
                    // getText(i) above positions the cursor, so this tag holds row i's _id. It is
                    // stored boxed as Long, which onItemClick unboxes.
                    item.setTag(getItemId(i));
                    return item;
                }
            });
        }
    }

    /**
     * Обрабатывает выбор продавца.
     *
     * @param parent список продавцов
     * @param viev   нажатый элемент
     * @param position позиция элемента
     * @param id    идентификатор элемента
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View viev, int position, long id) {
        try {
            // Any exception, for example a view without a tag, is only printed and leaves the
            // dialog open.
            userId = (long) viev.getTag();
            if (onSelect != null) onSelect.OnSelect(context, userId);
            userDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
