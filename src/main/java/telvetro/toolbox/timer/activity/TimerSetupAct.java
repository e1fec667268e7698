/*
 * Shows the timer settings from an XML preference resource; the preferences write to default
 * shared preferences, where the timer list reads them.
 */
package telvetro.toolbox.timer.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.telvetro.maxtimer.R;

public class TimerSetupAct extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.timer_setup);
	}
}
