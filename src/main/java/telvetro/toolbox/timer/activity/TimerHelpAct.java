/*
 * Shows the timer help screen from a layout resource and does nothing else.
 */
package telvetro.toolbox.timer.activity;

import android.app.Activity;
import android.os.Bundle;

import com.telvetro.maxtimer.R;

public class TimerHelpAct extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.timer_help_act);
	}
}
