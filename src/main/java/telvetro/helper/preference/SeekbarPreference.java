/*
 * Dialog preference that edits one int with a SeekBar and a label under it. The constructor reads
 * key, postfix, defaultValue and max from android-namespace attributes and loads the stored int.
 * Moving the bar updates the value and label at once, but only the positive button persists it.
 * The label shows the value followed by the postfix, or " %" when no postfix is set.
 */
package telvetro.helper.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class SeekbarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
	private final String TAG = getClass().getSimpleName();
	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
	private TextView tvValue;
	private SeekBar mBar;

	private String postfix, key;
	private int max, value, defaultValue;

	public SeekbarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		key = attrs.getAttributeValue(ANDROID_NS, "key");
		postfix = attrs.getAttributeValue(ANDROID_NS, "postfix");
		// A missing defaultValue gives 0 and a missing max gives 100.
		defaultValue = attrs.getAttributeIntValue(ANDROID_NS, "defaultValue", 0);
		max = attrs.getAttributeIntValue(ANDROID_NS, "max", 100);
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// The fallback here is 0, not defaultValue.
		value = pref.getInt(key, 0);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// The value changes while dragging; onClick later either commits it or reloads the
		// persisted one.
		value = progress;
		tvValue.setText(postfix == null ? progress + " %" : progress + postfix);
		callChangeListener(progress);
	}

	@Override
	protected View onCreateDialogView() {
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(10, 5, 10, 5);

		tvValue = new TextView(getContext());
		tvValue.setGravity(Gravity.CENTER_HORIZONTAL);
		tvValue.setPadding(10, 5, 10, 5);
		tvValue.setTextSize(20);
		layout.addView(tvValue, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		mBar = new SeekBar(getContext());
		mBar.setOnSeekBarChangeListener(this);
		mBar.setPadding(10, 0, 10, 0);
		layout.addView(mBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		// Max goes first because SeekBar clamps progress to the current max: with max 200 and
		// value 150, setting progress first would clamp it to the default of 100.
		mBar.setMax(max);
		mBar.setProgress(value);
		// The label is set directly because setProgress may not call onProgressChanged when the
		// progress is unchanged, for example at 0.
		tvValue.setText(postfix == null ? value + " %" : value + postfix);
		return layout;
	}

	@Override
	protected void onBindDialogView(View v) {
		super.onBindDialogView(v);
		// Re-applies the value each time the dialog is bound, so a value reset by a cancelled
		// dialog shows correctly.
		mBar.setMax(max);
		mBar.setProgress(value);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only the positive button persists; any other button puts the persisted value back.
		if (which == DialogInterface.BUTTON_POSITIVE && shouldPersist()) {
			persistInt(value);
			setSummary(postfix == null ? value + " %" : value + postfix);
		} else {
			// getPersistedInt returns defaultValue when nothing is stored yet.
			value = getPersistedInt(defaultValue);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue) {
		super.onSetInitialValue(restore, defaultValue);
		// When restoring without persistence the value is 0; otherwise the supplied default is
		// unboxed as an Integer.
		if (restore)
			value = shouldPersist() ? getPersistedInt(this.defaultValue) : 0;
		else
			value = (Integer) defaultValue;
	}
}
