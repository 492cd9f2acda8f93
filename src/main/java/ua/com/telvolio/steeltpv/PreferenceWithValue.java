/*
 * A settings row that shows a stored string beneath its summary. Each bind removes any tagged view
 * an earlier bind left and inserts a fresh TextView tagged "value" below the summary. It copies
 * the title's colour to that view and fills it through refreshValue.
 */
package ua.com.telvolio.steeltpv;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class PreferenceWithValue extends Preference {
    private TextView textValue;

    public PreferenceWithValue(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PreferenceWithValue(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PreferenceWithValue(Context context) {
        super(context);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        // A new TextView is created on every bind, in place of the one an earlier bind of the same
        // row added. textValue always refers to the one from the latest bind.
        textValue = new TextView(getContext());
        textValue.setTag("value");

        TextView tvTitle = (TextView) view.findViewById(android.R.id.title);
        // The cast needs the title's parent to be a RelativeLayout, and the BELOW rule added next
        // relies on that layout.
        RelativeLayout container = (RelativeLayout) tvTitle.getParent();
        container.removeView(container.findViewWithTag("value"));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = 10;
        params.addRule(RelativeLayout.BELOW, android.R.id.summary);
        container.addView(textValue, params);

        textValue.setTextColor(tvTitle.getCurrentTextColor());

        refreshValue();
    }

    /**
     * Shows the printer MAC setting whatever this preference's own key is. It does nothing before
     * the first bind, while textValue is null, and can be called again later to show a changed
     * value.
     */
    public void refreshValue() {
        if (textValue != null && getSharedPreferences().getString(getContext().getString(R.string.setting_printer_mac), "") != null)
            textValue.setText(getSharedPreferences().getString(getContext().getString(R.string.setting_printer_mac), ""));
    }
}
