/*
 * Settings screen built from the setting_config XML. Four list preferences get their choices from
 * the local database, each with a leading empty entry stored as "0". Each leaf preference's
 * summary shows its current value, and the screen refreshes it whenever a stored value changes
 * while the screen is resumed. List and checkbox changes are also sent through Sync under a key
 * taken from SettingsMapping.
 */
package ua.com.telvolio.steeltpv;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

public class FragmentSettingConfig extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    private final String LOG_TAG = "dLog-mainConfig";
    private DB db;
    private Sync sync;
    private ListPreference defaultZone;
    private ListPreference defaultPriceList;
    private ListPreference defaultPaymentMethod;
    private ListPreference defaultCategory;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences must be inflated before initLists can look them up by key.
        addPreferencesFromResource(R.xml.setting_config);
        sync = new Sync(getActivity());
        db = DB.getInstance(getActivity());

        // Lists get their entries before initSummary runs, because ListPreference.getEntry can
        // only turn a stored id into a name once entryValues exist.
        initLists();


        // With readAgain false, defaults are written only the first time, and existing values are
        // never overwritten.
        PreferenceManager.setDefaultValues(getActivity(), R.xml.setting_config, false);
        initSummary(getPreferenceScreen());
        initOnChange(getPreferenceScreen());
    }

    private void initLists() {

        // These casts require the four keys to be ListPreferences in the XML; findPreference
        // returns null for a missing key.
        defaultZone = (ListPreference) findPreference(getString(R.string.setting_default_zone));
        defaultPriceList = (ListPreference) findPreference(getString(R.string.setting_default_price_list));
        defaultPaymentMethod = (ListPreference) findPreference(getString(R.string.setting_default_payment_method));
        defaultCategory = (ListPreference) findPreference(getString(R.string.setting_default_category));

        initZoneList();
        initPriceList();
        initAccountList();
        initCategoryList();


    }

    /**
     * Example: two zone rows produce entries [empty text, first name, second name] with values
     * ["0", first id, second id]; an empty cursor leaves just the empty choice.
     */
    private void initZoneList() {
        List<String> zonesNames = new ArrayList<>();
        List<String> zonesValues = new ArrayList<>();
        Cursor mCursor = db.getZones(true, false);
        // The loop reads getCount rows starting at the first, moving forward after each read.
        mCursor.moveToFirst();
        zonesNames.add(getString(R.string.text_empty));
        zonesValues.add("0");
        for (int i = 0; i < mCursor.getCount(); i++) {
            zonesNames.add(mCursor.getString(mCursor.getColumnIndex("zone_name")));
            zonesValues.add(mCursor.getString(mCursor.getColumnIndex("_id")));
            mCursor.moveToNext();
        }

        CharSequence[] entries = zonesNames.toArray(new CharSequence[zonesNames.size()]);
        CharSequence[] entryValues = zonesValues.toArray(new CharSequence[zonesValues.size()]);
        defaultZone.setEntries(entries);
        defaultZone.setEntryValues(entryValues);

        mCursor.close();
    }

    private void initPriceList() {
        List<String> listNames = new ArrayList<>();
        List<String> listValues = new ArrayList<>();
        Cursor mCursor = db.getPriceLists();
        mCursor.moveToFirst();
        listNames.add(getString(R.string.text_empty));
        listValues.add("0");
        for (int i = 0; i < mCursor.getCount(); i++) {
            listNames.add(mCursor.getString(mCursor.getColumnIndex("pricelist_name")));
            listValues.add(mCursor.getString(mCursor.getColumnIndex("_id")));
            mCursor.moveToNext();
        }

        CharSequence[] entries = listNames.toArray(new CharSequence[listNames.size()]);
        CharSequence[] entryValues = listValues.toArray(new CharSequence[listValues.size()]);
        defaultPriceList.setEntries(entries);
        defaultPriceList.setEntryValues(entryValues);
        mCursor.close();
    }

    private void initAccountList() {
        List<String> accountsNames = new ArrayList<>();
        List<String> accountsValues = new ArrayList<>();
        Cursor mCursor = db.getAccounts();
        mCursor.moveToFirst();
        accountsNames.add(getString(R.string.text_empty));
        accountsValues.add("0");
        for (int i = 0; i < mCursor.getCount(); i++) {
            accountsNames.add(mCursor.getString(mCursor.getColumnIndex("account_name")));
            accountsValues.add(mCursor.getString(mCursor.getColumnIndex("_id")));
            mCursor.moveToNext();
        }

        CharSequence[] entries = accountsNames.toArray(new CharSequence[accountsNames.size()]);
        CharSequence[] entryValues = accountsValues.toArray(new CharSequence[accountsValues.size()]);
        defaultPaymentMethod.setEntries(entries);
        defaultPaymentMethod.setEntryValues(entryValues);

        mCursor.close();
    }

    private void initCategoryList() {
        List<String> categoryNames = new ArrayList<>();
        List<String> categoryValues = new ArrayList<>();
        Cursor mCursor = db.getCategories();
        categoryNames.add(getString(R.string.text_empty));
        categoryValues.add("0");
        // This loop moves from before the first row, so moveToNext both advances and ends the
        // loop.
        while (mCursor.moveToNext()) {
            categoryNames.add(mCursor.getString(mCursor.getColumnIndex("category_name")));
            categoryValues.add(mCursor.getString(mCursor.getColumnIndex("_id")));
        }

        CharSequence[] entries = categoryNames.toArray(new CharSequence[categoryNames.size()]);
        CharSequence[] entryValues = categoryValues.toArray(new CharSequence[categoryValues.size()]);
        defaultCategory.setEntries(entries);
        defaultCategory.setEntryValues(entryValues);

        mCursor.close();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The database handle opened in onCreate is closed when the fragment is destroyed.
        db.close();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is registered only between resume and pause, so summaries refresh only
        // while the screen is shown.
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * The key may belong to a preference not on this screen; findPreference then returns null, and
     * updatePrefSummary does nothing with it.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        updatePrefSummary(findPreference(key));
    }

    /**
     * Walks groups depth-first, so only leaf preferences get summaries and group headers keep
     * theirs.
     */
    private void initSummary(Preference p) {
        if (p instanceof PreferenceGroup) {
            PreferenceGroup pGrp = (PreferenceGroup) p;
            for (int i = 0; i < pGrp.getPreferenceCount(); i++) {
                initSummary(pGrp.getPreference(i));
            }
        } else {
            updatePrefSummary(p);
        }

    }

    /**
     * The type checks are independent and a null argument matches none of them, so it leaves the
     * summary unchanged.
     */
    private void updatePrefSummary(Preference p) {
        if (p instanceof ListPreference) {
            ListPreference listPref = (ListPreference) p;
            // getEntry returns null when the stored value matches no entryValue, which leaves the
            // summary blank.
            p.setSummary(listPref.getEntry());
        }
        if (p instanceof EditTextPreference) {
            EditTextPreference editTextPref = (EditTextPreference) p;
            // Any text preference whose title contains "password", in any case, is masked with six
            // asterisks instead of its text.
            if (p.getTitle().toString().toLowerCase().contains("password")) {
                p.setSummary("******");
            } else {
                p.setSummary(editTextPref.getText());
            }
        }
        if (p instanceof MultiSelectListPreference) {
            MultiSelectListPreference multiSelectPref = (MultiSelectListPreference) p;
            p.setSummary(String.valueOf(multiSelectPref.getValues()));
        }
    }

    /**
     * Called before the new value is stored; the preference key is turned into a parameter name
     * and sent through Sync with the new value.
     */
    final Preference.OnPreferenceChangeListener mOnPreferenceChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            String key = SettingsMapping.getInstance(getActivity()).getParamByKey(preference.getKey());
            sync.sendConfigParam(key, newValue);
            // Returning true lets the change be saved.
            return true;
        }
    };


    private void initOnChange(Preference p) {
        if (p instanceof PreferenceGroup) {
            PreferenceGroup pGrp = (PreferenceGroup) p;
            for (int i = 0; i < pGrp.getPreferenceCount(); i++) {
                initOnChange(pGrp.getPreference(i));
            }
        } else {
            setOnChange(p);
        }
    }

    /**
     * Only list and checkbox preferences are wired to send changes; text and multi-select
     * preferences are saved locally without being sent.
     */
    private void setOnChange(Preference p) {
        if (p instanceof ListPreference) {
            ListPreference listPref = (ListPreference) p;
            listPref.setOnPreferenceChangeListener(mOnPreferenceChangeListener);
        } else if (p instanceof CheckBoxPreference) {
            CheckBoxPreference checkBoxPref = (CheckBoxPreference) p;
            checkBoxPref.setOnPreferenceChangeListener(mOnPreferenceChangeListener);
        }
    }
}
