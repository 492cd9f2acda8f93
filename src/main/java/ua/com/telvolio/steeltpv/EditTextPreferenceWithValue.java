/*
 * Text preference that also shows its stored value on its own row, in a TextView placed below the
 * summary. onBindView creates that view for each bind and fills it from getText(), and setText
 * refreshes it when a new value is saved, so the shown text follows the preference.
 */
package ua.com.telvolio.steeltpv;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class EditTextPreferenceWithValue extends EditTextPreference {

    /**
     * Points at the label from the most recent bind; setText updates only this one.
     */
    private TextView textValue;

    public EditTextPreferenceWithValue(Context context) {
        super(context);
    }

    public EditTextPreferenceWithValue(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextPreferenceWithValue(Context context, AttributeSet attrs,
                                       int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    /**
     * A new TextView is added on every bind, in place of the one an earlier bind of the same row
     * added. This assumes the title's parent is a RelativeLayout; otherwise the cast throws.
     */
    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        textValue = new TextView(getContext());
        textValue.setTag("value");
        RelativeLayout layout = (RelativeLayout) view.findViewById(android.R.id.title).getParent();
        // The tag finds the label left by an earlier bind of the same row view, so recycled rows
        // never show two labels.
        layout.removeView(layout.findViewWithTag("value"));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = 10;
        // Placing the label below the summary keeps it under the title and summary text.
        params.addRule(RelativeLayout.BELOW, android.R.id.summary);
        layout.addView(textValue, params);
        if (textValue != null) {
            textValue.setText(getText());
        }
    }

    @Override
    public void setText(String text) {
        super.setText(text);
        if (textValue != null) {
            textValue.setText(getText());
        }
    }

}
