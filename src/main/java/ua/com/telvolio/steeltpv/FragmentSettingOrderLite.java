package ua.com.telvolio.steeltpv;

import android.os.Bundle;
import android.preference.PreferenceFragment;

/**
 * Settings screen built entirely from the setting_orderlite XML resource.
 */
public class FragmentSettingOrderLite extends PreferenceFragment {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

	    super.onCreate(savedInstanceState);
	    addPreferencesFromResource(R.xml.setting_orderlite);

	}
}
