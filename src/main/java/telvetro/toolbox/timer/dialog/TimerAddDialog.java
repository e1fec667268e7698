/*
 * Builds the add and edit form in code: a single-line title field sits above three number pickers
 * for hours, minutes and seconds, each followed by its unit label. The constructor splits a total
 * in seconds across the pickers, and getTimerData joins the picker values back into seconds when
 * the caller reads the result.
 */
package telvetro.toolbox.timer.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.telvetro.maxtimer.R;

import telvetro.toolbox.timer.object.TimerData;

/**
 * Title field and hour, minute and second pickers; the caller adds the title and buttons.
 */
public class TimerAddDialog extends AlertDialog {
	private EditText etTitle;
	private NumberPicker npHour, npMin, npSec;

	public TimerAddDialog(Context context) {
		// A new timer starts with an empty title and all pickers at zero.
		this(context, "", 0);
	}

	public TimerAddDialog(Context context, String title, int totalSec) {
		super(context);
		etTitle = new EditText(context);
		etTitle.setSingleLine(true);
		etTitle.setHint(R.string.timer_act_dlg_title_hint);
		etTitle.setText(title);

		// Splits the total, for example 3725 s: 3725 / 3600 = 1 hour, 3725 / 60 % 60 = 2 minutes
		// and 3725 % 60 = 5 seconds.
		npHour = makePicker(context, 99, totalSec / 3600);
		npMin = makePicker(context, 59, totalSec / 60 % 60);
		npSec = makePicker(context, 59, totalSec % 60);

		LinearLayout llTime = new LinearLayout(context);
		llTime.setOrientation(LinearLayout.HORIZONTAL);
		llTime.setGravity(Gravity.CENTER);
		llTime.addView(npHour);
		llTime.addView(makeLabel(context, R.string.tv_hour));
		llTime.addView(npMin);
		llTime.addView(makeLabel(context, R.string.tv_min));
		llTime.addView(npSec);
		llTime.addView(makeLabel(context, R.string.tv_sec));

		LinearLayout llMain = new LinearLayout(context);
		llMain.setOrientation(LinearLayout.VERTICAL);
		llMain.addView(etTitle);
		llMain.addView(llTime);
		// The view must be set before the dialog is shown for it to appear.
		setView(llMain);
	}

	// A new timer has its full time remaining.
	public TimerData getTimerData() {
		// For example, 1, 2 and 5 give 3600 + 120 + 5 = 3725 s; the largest total the pickers
		// allow is 99 h 59 min 59 s, which is 359999 s.
		int totalSec = npHour.getValue() * 3600 + npMin.getValue() * 60 + npSec.getValue();
		// The 1000L factor makes the product a long, matching the remainMillis field.
		return new TimerData(0L, etTitle.getText().toString(), totalSec, totalSec * 1000L);
	}

	private NumberPicker makePicker(Context context, int max, int value) {
		NumberPicker picker = new NumberPicker(context);
		picker.setMinValue(0);
		picker.setMaxValue(max);
		picker.setValue(value);
		return picker;
	}

	private TextView makeLabel(Context context, int resId) {
		TextView label = new TextView(context);
		label.setText(resId);
		return label;
	}
}
