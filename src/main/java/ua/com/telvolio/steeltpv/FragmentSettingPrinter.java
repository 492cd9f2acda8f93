/*
 * Shows the printer settings screen and keeps its fields consistent with the chosen printer type.
 * The Bluetooth type enables the MAC entry and disables the IP entry, and any other type does the
 * reverse. Tapping the MAC entry opens the Bluetooth device list, and setPrinterMac stores an
 * address under the MAC key through Setting. onCreate fills every summary once by walking the
 * preference tree. While the fragment is resumed, it refreshes the summary of each preference
 * whose stored value changes.
 */
package ua.com.telvolio.steeltpv;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

public class FragmentSettingPrinter extends PreferenceFragment implements
        SharedPreferences.OnSharedPreferenceChangeListener {
	
	private EditTextPreference printerIp;
	private Preference printerMac;
	private ListPreference printerType;
	private Setting setting;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
	    super.onCreate(savedInstanceState);
	    // Made before anything else because updatePrefSummary reads plain Preference summaries
	    // from it.
	    setting = new Setting(getActivity());
	    addPreferencesFromResource(R.xml.setting_printer);
	    printerType = (ListPreference)this.findPreference(
	    		getString(R.string.setting_printer_type));
	    printerMac = this.findPreference(
	    		getString(R.string.setting_printer_mac));
	    printerIp = (EditTextPreference)this.findPreference(
	    		getString(R.string.setting_printer_ip));
	    // Must run after the three findPreference calls, because it dereferences those fields
	    // without null checks.
	    printerSettings();
	    // With readAgain false, defaults from the resource are written only if they have not been
	    // applied before, so stored choices are kept.
	    PreferenceManager.setDefaultValues(getActivity(),
                R.xml.setting_printer, false);
	    initSummary(getPreferenceScreen());
	}
	
	private void printerSettings(){
		
		printerType.setOnPreferenceChangeListener(
				new Preference.OnPreferenceChangeListener() {
		    @Override
		    public boolean onPreferenceChange(Preference preference, Object newValue) {
		    	// newValue is the entry value just chosen, and it is not yet stored, so the
		    	// enabled states are computed from it rather than from getValue().
		    	String printerType = (String)newValue;
		    	boolean ipFromSetting=!(printerType.equals(Printer.TYPE_BLUETOOTH));
		    	printerIp.setEnabled(ipFromSetting);
		    	boolean bluetoohPrinter=(printerType.equals(Printer.TYPE_BLUETOOTH));
		    	printerMac.setEnabled(bluetoohPrinter);
		        return true;
		    }
		});
		// With no stored type yet, the screen acts as for a non-Bluetooth type: IP enabled, MAC
		// disabled.
		if (printerType.getValue()!=null) {
	    	printerIp.setEnabled(!(printerType.getValue().equals(Printer.TYPE_BLUETOOTH)));
	    	printerMac.setEnabled((printerType.getValue().equals(Printer.TYPE_BLUETOOTH)));
	    } else {
	    	printerIp.setEnabled(true);
	    	printerMac.setEnabled(false);
	    }
		printerMac.setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference){
				Intent intent = new Intent(getActivity(),
						BTDeviceList.class);
				startActivityForResult(intent, BTDeviceList.REQUEST_CONNECT_BT);
				return true;
			}
		});
		   
		// Labels and values are the same two constants, IP first and Bluetooth second, so the list
		// shows the raw type strings.
		List<String> entryValues = new ArrayList<String>();
		List<String> entries = new ArrayList<String>();
		entryValues.add(Printer.TYPE_IP);
		entryValues.add(Printer.TYPE_BLUETOOTH);
		entries.add(Printer.TYPE_IP);
		entries.add(Printer.TYPE_BLUETOOTH);
		CharSequence[] entriesArray = entries.toArray(new CharSequence[entries.size()]);
		CharSequence[] values = entryValues.toArray(new CharSequence[entryValues.size()]);
		printerType.setEntries(entriesArray);
		printerType.setEntryValues(values);
		
	}
	/**
	 * Static, so it needs only a Context and no fragment instance; it writes under the same key
	 * string the MAC preference uses.
	 */
	public static void setPrinterMac(Context context,String deviceMac){
    	Setting setting = new Setting(context);
		Resources resources = context.getResources();
		setting.setValue(resources.getString(R.string.setting_printer_mac),deviceMac);  
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Registered here and removed in onPause, so summaries update only while the screen is
		// visible.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	} 
	
	@Override
	public void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
 	}
	
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
    	updatePrefSummary(findPreference(key));    	
	}   
    
    /**
     * Recurses into groups and categories, and updates only the leaf preferences.
     */
    private void initSummary(Preference p) {
    	
    	if (p instanceof PreferenceGroup){
    		PreferenceGroup pG  = (PreferenceGroup) p;
    	    for (int i =  0;  i < pG.getPreferenceCount(); ++i){
    	    	initSummary(pG.getPreference(i));
    	    }
    	} else {     		
    		updatePrefSummary(p);
    	}
    }

    private void updatePrefSummary(Preference p){
    	
    	// Another page's key, written while this page still listens, finds no preference here.
    	if (p == null) return;
    	// Only an exact Preference, not a subclass, takes its summary from Setting; an empty
    	// string is the fallback, and a null or empty key is skipped.
    	if (p.getClass().equals(Preference.class)){
    		String key = p.getKey();
    		if ((key!=null)&&(key.length()>0))p.setSummary(setting.getValue(key,""));    		
    	}
    	if (p instanceof ListPreference){
    		ListPreference listPref = (ListPreference) p;
    		// The summary is the label of the current value, or null when the value matches no
    		// entry.
    		p.setSummary(listPref.getEntry());
    	}
    	if (p instanceof EditTextPreference){
    		EditTextPreference editTextPref = (EditTextPreference) p;
    		// Any title containing "password", in any case, gets a masked summary instead of the
    		// stored text.
    		if (p.getTitle().toString().toLowerCase().contains("password"))
    			p.setSummary("******");
    		else
    			p.setSummary(editTextPref.getText());    		   		
    	}
    	if (p instanceof MultiSelectListPreference) {
    		MultiSelectListPreference multiSelectPref = (MultiSelectListPreference) p;
    		// The summary is the set printed by String.valueOf, e.g. "[a, b]".
    		p.setSummary(String.valueOf(multiSelectPref.getValues()));
    	}
    } 
}
