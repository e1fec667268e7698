/*
 * Checks the helper library under Robolectric: colour arithmetic and tinting, the single-toast
 * manager, the size-reporting layout, state-list drawables, the layout-parameter and help-text
 * helpers, and the seek bar preference in the timer settings. Each test builds its views from the
 * application context. The last test drives a real settings activity and reads default shared
 * preferences to see what the dialog stored.
 */
package telvetro.helper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.telvetro.maxtimer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import telvetro.helper.graphic.ColorControl;
import telvetro.helper.preference.SeekbarPreference;
import telvetro.helper.toast.ToastManager;
import telvetro.helper.view.SizeGetLinearLayout;
import telvetro.helper.view.setting.ViewSetting;
import telvetro.toolbox.timer.activity.TimerSetupAct;

@RunWith(RobolectricTestRunner.class)
public class HelperTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void colourMaths() {
		// Each channel becomes 255 minus itself: 0xFF - 0x33 = 0xCC, 0xFF - 0x66 = 0x99 and 0xFF -
		// 0x99 = 0x66, with full alpha.
		assertEquals(Color.rgb(0xCC, 0x99, 0x66), ColorControl.complementaryColor(0xFF336699));
		// From r 0.2, g 0.4 and b 0.6: K = 1 - 0.6 = 0.4, C = (1 - 0.2 - 0.4) / 0.6 = 2/3, M = (1
		// - 0.4 - 0.4) / 0.6 = 1/3, and Y = (1 - 0.6 - 0.4) / 0.6 = 0.
		assertArrayEquals(new float[]{2 / 3f, 1 / 3f, 0f, 0.4f}, ColorControl.colorToCMYK(0xFF336699), 0.0001f);
		// For black, 1 - K is 0, yet the test expects exact zeros for C, M and Y rather than the
		// result of dividing by zero.
		assertArrayEquals(new float[]{0f, 0f, 0f, 1f}, ColorControl.colorToCMYK(Color.BLACK), 0f);
		assertEquals("336699", ColorControl.colorToHexString(0xFF336699, 0xFFFFFF));
		// The mask keeps only the blue byte, and the result is still padded to six hex digits.
		assertEquals("000099", ColorControl.colorToHexString(0xFF336699, 0xFF));
	}

	@Test
	public void tintsMutateTheDrawableAndSkipAMenuItemWithoutIcon() {
		Drawable tinted = context.getDrawable(R.drawable.ic_add);
		ColorControl.drawableTint(tinted, Color.WHITE);
		assertEquals(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP), tinted.getColorFilter());
		// A freshly loaded copy has no filter, so the tint changed only the drawable that was
		// passed in.
		assertNull(context.getDrawable(R.drawable.ic_add).getColorFilter());
		RoboMenuItem item = new RoboMenuItem(context);
		ColorControl.menuDrawableTint(item, Color.WHITE);
		// An item without an icon is left alone rather than causing a failure.
		assertNull(item.getIcon());
		item.setIcon(R.drawable.ic_help);
		ColorControl.menuDrawableTint(item, Color.RED);
		assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP), item.getIcon().getColorFilter());
	}

	@Test
	public void toastManagerReplacesTheShownToast() {
		ToastManager.makeToast(context, "first", Toast.LENGTH_SHORT);
		Toast first = ShadowToast.getLatestToast();
		ToastManager.makeToast(context, R.string.btn_ok, Toast.LENGTH_LONG);
		Toast second = ShadowToast.getLatestToast();
		// Showing a second toast cancels the one still shown, so only the latest stays on screen.
		assertTrue(shadowOf(first).isCancelled());
		assertFalse(shadowOf(second).isCancelled());
		assertEquals("OK", ShadowToast.getTextOfLatestToast());
		assertEquals(Toast.LENGTH_LONG, second.getDuration());
	}

	@Test
	public void sizeGetLinearLayoutReportsToItsOneListener() {
		SizeGetLinearLayout layout = new SizeGetLinearLayout(context);
		int[] reported = new int[4];
		layout.setOnSizeChangeListener((w, h, oldw, oldh) -> {
			reported[0] = w; reported[1] = h; reported[2] = oldw; reported[3] = oldh;
		});
		// Calling layout() at a new size fires onSizeChanged; the second call reports 120 x 60
		// together with the old 100 x 50.
		layout.layout(0, 0, 100, 50);
		layout.layout(0, 0, 120, 60);
		assertArrayEquals(new int[]{120, 60, 100, 50}, reported);
		// Clearing the listener stops the reports without failing, so the array keeps the last
		// values.
		layout.setOnSizeChangeListener(null);
		layout.layout(0, 0, 10, 10);
		assertEquals(120, reported[0]);
	}

	@Test
	public void stateListDrawablesPickByState() {
		Drawable pressed = new ColorDrawable(Color.RED), focused = new ColorDrawable(Color.BLUE), normal = new ColorDrawable(Color.GRAY);
		StateListDrawable three = ViewSetting.makeStateListDrawable(pressed, focused, normal);
		// With both states set, the pressed drawable wins, so pressed is matched before focused.
		three.setState(new int[]{android.R.attr.state_pressed, android.R.attr.state_focused});
		assertSame(pressed, three.getCurrent());
		three.setState(new int[]{android.R.attr.state_focused});
		assertSame(focused, three.getCurrent());
		three.setState(new int[]{});
		assertSame(normal, three.getCurrent());
		StateListDrawable two = ViewSetting.makeStateListDrawable(pressed, normal);
		two.setState(new int[]{android.R.attr.state_focused});
		// The two-argument form has no focused entry, so focus falls through to the normal
		// drawable.
		assertSame(normal, two.getCurrent());
		StateListDrawable one = ViewSetting.makeStateListDrawable(pressed);
		one.setState(new int[]{});
		// The one-argument form has no default entry, so an empty state selects no drawable.
		assertNull(one.getCurrent());
	}

	@Test
	public void sizeAndMarginHelpersForEachParent() {
		View inLinear = new View(context), inFrame = new View(context), inRelative = new View(context);
		new LinearLayout(context).addView(inLinear, new LinearLayout.LayoutParams(10, 20));
		new FrameLayout(context).addView(inFrame, new FrameLayout.LayoutParams(10, 20));
		new RelativeLayout(context).addView(inRelative, new RelativeLayout.LayoutParams(10, 20));
		// A size of 0 keeps that dimension: the linear view keeps its height of 20 and the frame
		// view keeps its width of 10.
		ViewSetting.setViewSizeInLinearLayout(inLinear, 100, 0);
		ViewSetting.setViewSizeInFrameLayout(inFrame, 0, 200);
		assertEquals(100, inLinear.getLayoutParams().width);
		assertEquals(20, inLinear.getLayoutParams().height);
		assertEquals(10, inFrame.getLayoutParams().width);
		assertEquals(200, inFrame.getLayoutParams().height);
		// Margins go in left, top, right, bottom order for every parent type.
		ViewSetting.setViewInLinearLayoutMargin(inLinear, 1, 2, 3, 4);
		ViewSetting.setViewInFrameLayoutMargin(inFrame, 1, 2, 3, 4);
		ViewSetting.setViewInRelativeLayoutMargin(inRelative, 1, 2, 3, 4);
		for (View v : new View[]{inLinear, inFrame, inRelative}) {
			ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
			assertArrayEquals(new int[]{1, 2, 3, 4}, new int[]{p.leftMargin, p.topMargin, p.rightMargin, p.bottomMargin});
		}
	}

	@Test
	public void helpVisibilityAndSubTitleText() {
		TextView tv = new TextView(context);
		// false hides the view with GONE, so it takes no space; true shows it again.
		ViewSetting.controlHelpVisibility(tv, false);
		assertEquals(View.GONE, tv.getVisibility());
		ViewSetting.controlHelpVisibility(tv, true);
		assertEquals(View.VISIBLE, tv.getVisibility());
		// When the help is shown, the subtitle is the plain string; when it is hidden, the
		// subtitle gets a + prefix.
		ViewSetting.controlHelpSubTitleText(context, tv, true, R.string.help_title_point);
		assertEquals("Tips", tv.getText().toString());
		ViewSetting.controlHelpSubTitleText(context, tv, false, R.string.help_title_point);
		assertEquals("+ Tips", tv.getText().toString());
	}

	/**
	 * Opens the volume preference's dialog the way a tap does. It finds the preference's row in
	 * the list adapter by identity and clicks that position, then idles the main looper so the
	 * dialog is showing before it is fetched.
	 */
	private AlertDialog openVolumeDialog(TimerSetupAct setup) {
		Preference volume = setup.findPreference("pref_timer_set_volume");
		assertTrue(volume instanceof SeekbarPreference);
		ListAdapter adapter = setup.getListView().getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getItem(i) == volume)
				setup.getListView().performItemClick(null, i, i);
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * Depth-first search for the first SeekBar under a view, returning null when there is none.
	 */
	private static SeekBar find(View v) {
		if (v instanceof SeekBar) return (SeekBar) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				SeekBar found = find(((ViewGroup) v).getChildAt(i));
				if (found != null) return found;
			}
		return null;
	}

	@Test
	public void seekbarPreferencePersistsOnOkOnly() {
		TimerSetupAct setup = Robolectric.buildActivity(TimerSetupAct.class).setup().get();
		AlertDialog dialog = openVolumeDialog(setup);
		SeekBar bar = find(dialog.getWindow().getDecorView());
		// The scale runs from 0 to 100, and the label beside the bar shows the progress with a
		// percent sign.
		assertEquals(100, bar.getMax());
		bar.setProgress(40);
		TextView label = (TextView) ((ViewGroup) bar.getParent()).getChildAt(0);
		assertEquals("40 %", label.getText().toString());
		// Cancel writes nothing, so the key is still absent afterwards.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(PreferenceManager.getDefaultSharedPreferences(context).contains("pref_timer_set_volume"));
		// Reopening gives a fresh dialog; OK stores the progress and updates the summary.
		dialog = openVolumeDialog(setup);
		find(dialog.getWindow().getDecorView()).setProgress(55);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(55, PreferenceManager.getDefaultSharedPreferences(context).getInt("pref_timer_set_volume", 0));
		assertEquals("55 %", setup.findPreference("pref_timer_set_volume").getSummary().toString());
	}
}
