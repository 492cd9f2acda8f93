/*
 * Click listener that, on any click, tells MainActivity's connectionChecker that the user pressed
 * OK.
 */
package ua.com.telvolio.steeltpv;

import android.view.View;

class MainActivityOnClickListener implements View.OnClickListener {

		private final MainActivity mainActivity;

		MainActivityOnClickListener(MainActivity mainActivity) {
			this.mainActivity = mainActivity;
		}

		@Override
		public void onClick(View v) {
			mainActivity.connectionChecker.setUserPressOk();
		}
}
