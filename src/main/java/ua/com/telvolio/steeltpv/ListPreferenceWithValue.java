/*
 * A list preference that adds a line under the summary showing the label of the current value. The
 * line is rebuilt on each bind, and setValue and setValueIndex update it. Before the first bind
 * there is no line, so those setters only store the value.
 */
package ua.com.telvolio.steeltpv;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ListPreferenceWithValue extends ListPreference {
    private TextView textValue;
    
	public ListPreferenceWithValue(Context context, AttributeSet attrs) {
	    super(context, attrs);
	}

	public ListPreferenceWithValue(Context context) {
		super(context);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		
		// A new TextView is made on each bind and placed below the summary with the title's
		// colour, in place of the one an earlier bind of the same row added.
		textValue = new TextView(getContext());
		textValue.setTag("value");
		
		TextView txtTitle = (TextView)view.findViewById(android.R.id.title);
		RelativeLayout rlInternal = (RelativeLayout) txtTitle.getParent();
		// Finds the earlier added line by its tag, so rebinding a row does not stack copies.
		rlInternal.removeView(rlInternal.findViewWithTag("value"));
		RelativeLayout.LayoutParams relLayParam = new RelativeLayout.LayoutParams(
		    		RelativeLayout.LayoutParams.MATCH_PARENT,
		    		RelativeLayout.LayoutParams.WRAP_CONTENT);
		relLayParam.leftMargin = 10;
		// Anchored below the standard summary view and indented by 10 pixels.
		relLayParam.addRule(RelativeLayout.BELOW, android.R.id.summary); 
		rlInternal.addView(textValue, relLayParam);
		textValue.setTextColor(txtTitle.getCurrentTextColor());
		if (textValue != null) textValue.setText(getEntry());
	}	
	
	@Override
	public void setValueIndex(int index) {
		super.setValueIndex(index);
		// textValue is null until the first bind, hence the check in both setters.
		if (textValue != null) textValue.setText(getEntry());
	}

	@Override
	public void setValue(String value) {
		super.setValue(value);
		if (textValue != null) textValue.setText(getEntry());
	}
}
