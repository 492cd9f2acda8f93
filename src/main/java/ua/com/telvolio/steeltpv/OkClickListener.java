/*
 * Forwards a click on the no-internet dialog's OK button to the activity's connection checker.
 */
package ua.com.telvolio.steeltpv;

import android.view.View;

class OkClickListener implements View.OnClickListener {
    final MapActivity mapActivity;

    OkClickListener(MapActivity mapActivity) {
        this.mapActivity = mapActivity;
    }


    @Override
    public void onClick(View v) {
        mapActivity.connectionChecker.setUserPressOk();
    }
}
