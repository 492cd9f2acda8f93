/*
 * Shows the settings screen as a header list loaded from R.xml.setting_headers and limits which
 * fragment classes those headers may open.
 */
package ua.com.telvolio.steeltpv;

import android.preference.PreferenceActivity;

import java.util.List;

public class SettingsActivity extends PreferenceActivity {

    @Override
    public void onBuildHeaders(List<Header> target) {
        loadHeadersFromResource(R.xml.setting_headers, target);
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // PreferenceActivity asks this before it creates a fragment named by a header or the
        // launching intent, and any name outside these eight classes is refused.
        return FragmentSettingCommon.class.getName().equals(fragmentName)
            || FragmentSettingConfig.class.getName().equals(fragmentName)
            || FragmentSettingPrinter.class.getName().equals(fragmentName)
            || FragmentSettingOrder.class.getName().equals(fragmentName)
            || FragmentSettingOrderLite.class.getName().equals(fragmentName)
            || FragmentSettingInvoice.class.getName().equals(fragmentName)
            || FragmentSettingInvoiceClient.class.getName().equals(fragmentName)
            || FragmentSettingTokenList.class.getName().equals(fragmentName);
    }
}
