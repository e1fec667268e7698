/*
 * Drives the timer list activity end to end under Robolectric. The real timer service is bound
 * through its binder, the database is seeded directly, and the main looper's clock is advanced by
 * hand. Helpers lay out the list to reach row views, fill in and press the add or edit dialog, and
 * read back the stored rows, so each test checks both the screen and the database. Sound,
 * vibration, the wake lock and notifications are observed through Robolectric shadows.
 */
package telvetro.toolbox.timer.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.telvetro.maxtimer.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import telvetro.toolbox.timer.db.TimerDBAdapter;
import telvetro.toolbox.timer.object.TimerData;
import telvetro.toolbox.timer.service.TimerService;

@RunWith(RobolectricTestRunner.class)
public class TimerListActTest {
	/**
	 * A further sound URI used as the chosen ringtone setting; setUp registers its media info
	 * along with the defaults.
	 */
	private static final Uri CHOSEN = Uri.parse("content://media/internal/audio/media/7");
	private Application app;
	private TimerService service;
	private ActivityController<TimerListAct> controller;
	private TimerListAct act;
	/**
	 * Shadow of the most recently created player, set by the create listener.
	 */
	private ShadowMediaPlayer player;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Robolectric binds only what is registered: hand it the real service's binder.
		service = Robolectric.setupService(TimerService.class);
		// Binding to this intent then reaches the instance kept in service, so tests can read its
		// foreground state.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, TimerService.class),
				new ComponentName(app, TimerService.class), service.onBind(null));
		// Each sound the tests can play gets a known media info of 1000 ms with no prepare delay,
		// so the player can open and start it.
		for (Uri uri : new Uri[]{Settings.System.DEFAULT_RINGTONE_URI, Settings.System.DEFAULT_ALARM_ALERT_URI, CHOSEN})
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Robolectric starts with the alarm stream muted, which plays nothing.
		app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
		// As on a device, a player used in a state that does not allow the call fails.
		ShadowMediaPlayer.setCreateListener((MediaPlayer mp, ShadowMediaPlayer shadow) -> {
			// Keeps the newest player, so tests inspect the one the latest alarm created.
			player = shadow;
			shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
		});
	}

	@After
	public void tearDown() {
		// Resets the User Messaging Platform answers set by the privacy test, so later tests see
		// the default status.
		UserMessagingPlatform.setStandInAnswers(false, null);
	}

	private void seed(String title, int totalSec, long remainMillis) {
		// Writes straight to the database before launch, so the activity loads the row exactly as
		// stored; extra is left null.
		TimerDBAdapter db = new TimerDBAdapter(app).open();
		db.insertTimerRow(title, totalSec, remainMillis, null);
		db.close();
	}

	private ArrayList<TimerData> saved() {
		TimerDBAdapter db = new TimerDBAdapter(app).open();
		// Rows come back in insertion order, so index 0 is the first timer seeded or added.
		ArrayList<TimerData> timers = db.fetchAllTimerList();
		db.close();
		return timers;
	}

	private void start() {
		// Granting the notification permission first keeps the permission request from
		// interrupting the test.
		shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		launch();
	}

	private void launch() {
		// Uses the launcher intent, as when the app is opened from the home screen.
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		controller = Robolectric.buildActivity(TimerListAct.class, intent).setup();
		act = controller.get();
		// Runs whatever setup posted to the main looper before the test looks at the screen.
		pass(0);
	}

	private void pass(long millis) {
		// Advances the clock by millis, running each delayed message as it comes due, then runs
		// whatever is due now; pass(0) only drains the queue.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ListView list() {
		return act.findViewById(R.id.timer_list_act_lv_list);
	}

	private TimerListAct.ViewHolder row(int i) {
		ListView lv = list();
		// A ListView creates its row views only when it is laid out, so the list is measured and
		// laid out at a fixed size first; each row keeps its ViewHolder as its tag.
		lv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 1080, 1920);
		return (TimerListAct.ViewHolder) lv.getChildAt(i).getTag();
	}

	private void click(View v) {
		v.performClick();
		pass(0);
	}

	private AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private void press(int which) {
		dialog().getButton(which).performClick();
		pass(0);
	}

	private String message() {
		return shadowOf(dialog()).getMessage().toString();
	}

	private static <T extends View> List<T> find(View v, Class<T> type, List<T> found) {
		// Adds a matching view without searching inside it; other groups are searched depth-first
		// in child order.
		if (type.isInstance(v))
			found.add(type.cast(v));
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				find(((ViewGroup) v).getChildAt(i), type, found);
		return found;
	}

	// Fills the shown add or edit dialog and presses one of its buttons.
	private void fill(String title, int h, int m, int s, int which) {
		View root = dialog().getWindow().getDecorView();
		// The first EditText is the title, and the pickers come in hour, minute, second order, as
		// the dialog lays them out.
		find(root, EditText.class, new ArrayList<>()).get(0).setText(title);
		List<NumberPicker> pickers = find(root, NumberPicker.class, new ArrayList<>());
		pickers.get(0).setValue(h);
		pickers.get(1).setValue(m);
		pickers.get(2).setValue(s);
		press(which);
	}

	private void add(String title, int m, int s, int which) {
		// Menu item 0 opens the add dialog; the hours stay at 0 here.
		shadowOf(act).clickMenuItem(0);
		pass(0);
		fill(title, 0, m, s, which);
	}

	private RoboMenu menu() {
		// A fresh menu shows which items the activity adds right now, since which items appear
		// depends on the current state.
		RoboMenu menu = new RoboMenu(act);
		act.onCreateOptionsMenu(menu);
		return menu;
	}

	private Vibrator vibrator() {
		return app.getSystemService(Vibrator.class);
	}

	private NotificationManager nm() {
		return app.getSystemService(NotificationManager.class);
	}

	private void prefs(String key, Object value) {
		android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(app).edit();
		if (value instanceof Boolean) e.putBoolean(key, (Boolean) value);
		else if (value instanceof Integer) e.putInt(key, (Integer) value);
		else e.putString(key, (String) value);
		// commit writes synchronously, so the values are in place before the activity reads them.
		e.commit();
	}

	@Test
	public void opensTheListFromTheLauncher() {
		seed("Tea", 90, 61500L);
		seed(null, 3725, 3725000L);
		start();
		// Starting the list creates the timer notification channel.
		assertNotNull(nm().getNotificationChannel(act.getString(R.string.timer_noti_channel_id)));
		assertEquals(2, list().getCount());
		TimerListAct.ViewHolder tea = row(0);
		assertEquals("Tea", tea.tvTitle.getText().toString());
		assertEquals("00:01:30", tea.tvFullTime.getText().toString());
		// 90 s in total with 61.5 s left: the remaining time shows 00:01:02, rounded up to a whole
		// second, and the bar shows 90000 - 61500 = 28500 ms elapsed.
		assertEquals("00:01:02", tea.tvTime.getText().toString());
		assertEquals(90000 - 61500, tea.pbCurrent.getProgress());
		assertEquals(R.drawable.ib_icon_timer_play, shadowOf(tea.ivStart.getDrawable()).getCreatedFromResId());
		assertNotNull(tea.ivReset.getDrawable());
		assertNotNull(tea.ivDelete.getDrawable());
		// 3725 s shows as 01:02:05, and the untitled row shows the empty-title hint.
		assertEquals("01:02:05", row(1).tvTime.getText().toString());
		assertEquals(act.getString(R.string.timer_list_act_tv_timer_title_empty), row(1).tvTitle.getHint().toString());
		System.out.println(act.getTitle());
		for (int i = 0; i < list().getCount(); i++) {
			TextView title = row(i).tvTitle;
			System.out.println("  " + (title.length() > 0 ? title.getText() : title.getHint()) + "  "
					+ row(i).tvFullTime.getText() + "  " + row(i).tvTime.getText());
		}
	}

	@Test
	public void addsATimerFromTheMenuDialog() {
		start();
		// With no timers, the empty view shows until the first row is added.
		assertEquals(View.VISIBLE, act.findViewById(R.id.empty).getVisibility());
		add("Tea", 3, 0, DialogInterface.BUTTON_POSITIVE);
		assertEquals("Tea", row(0).tvTitle.getText().toString());
		assertEquals("00:03:00", row(0).tvTime.getText().toString());
		assertEquals(View.GONE, act.findViewById(R.id.empty).getVisibility());
		// OK stores the timer with its full 180000 ms remaining.
		assertEquals(180000L, saved().get(0).remainMillis);
		// OK alone does not start the timer: three seconds later the time is unchanged.
		pass(3000);
		assertEquals("00:03:00", row(0).tvTime.getText().toString());
	}

	@Test
	public void addAndStartCountsAtOnce() {
		start();
		// The neutral button adds the timer and starts it at once.
		add("Egg", 1, 0, DialogInterface.BUTTON_NEUTRAL);
		assertEquals(1, saved().size());
		// The first tick only sets the baseline, 100 ms after the start.
		pass(3100);
		// 3100 ms minus the 100 ms baseline leaves 3000 ms counted, so 60 s shows as 57.
		assertEquals("00:00:57", row(0).tvTime.getText().toString());
		assertEquals(R.drawable.ib_icon_timer_pause, shadowOf(row(0).ivStart.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void playAndPauseIconStartsAndStopsTheCount() {
		seed("Tea", 60, 60000L);
		start();
		click(row(0).ivStart);
		// The 100 ms baseline plus 2000 ms counted leaves 58 s.
		pass(2100);
		assertEquals("00:00:58", row(0).tvTime.getText().toString());
		click(row(0).ivStart);
		// While paused, three more seconds change nothing.
		pass(3000);
		assertEquals("00:00:58", row(0).tvTime.getText().toString());
		assertEquals(R.drawable.ib_icon_timer_play, shadowOf(row(0).ivStart.getDrawable()).getCreatedFromResId());
		// Pausing writes the remaining 58000 ms to the database.
		assertEquals(58000L, saved().get(0).remainMillis);
	}

	@Test
	public void serviceCountsInTheForegroundWhileStoppedAndUnbindsWhenIdle() {
		seed("Tea", 60, 60000L);
		start();
		click(row(0).ivStart);
		pass(1100);
		// Stopping the activity while a timer counts puts the service in the foreground with the
		// counting notification.
		controller.pause().stop();
		pass(0);
		Notification ongoing = shadowOf(service).getLastForegroundNotification();
		assertEquals(app.getResources().getStringArray(R.array.timer_notification_text)[1],
				ongoing.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		pass(2000);
		// The timer kept counting while the list was stopped: 1000 ms before plus 2000 ms after
		// gives 57 s, and coming back takes the service out of the foreground.
		controller.restart().resume();
		pass(0);
		assertTrue(shadowOf(service).isForegroundStopped());
		assertEquals("00:00:57", row(0).tvTime.getText().toString());
		click(row(0).ivStart);
		// With nothing counting, the list unbinds from the service.
		pass(200);
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
	}

	@Test
	public void timesUpRingsVibratesAndOkStopsIt() {
		// Egg is row 0 with 2 s left, and Tea is row 1 with 1 s left.
		seed("Egg", 60, 2000L);
		seed("Tea", 60, 1000L);
		start();
		click(row(0).ivStart);
		// The 100 ms baseline and 2000 ms of counting bring Egg to zero, and that zero is also
		// stored.
		pass(2100);
		assertEquals("00:00:00", row(0).tvTime.getText().toString());
		assertEquals(0L, saved().get(0).remainMillis);
		// Time's up holds a wake lock, shows a dialog titled with the timer's name, plays the
		// default ringtone and vibrates.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		assertEquals("Egg", shadowOf(dialog()).getTitle().toString());
		assertEquals(act.getString(R.string.timer_alarm_act_tv_time_up), message());
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		assertEquals(DataSource.toDataSource(app, Settings.System.DEFAULT_RINGTONE_URI), player.getDataSource());
		assertTrue(shadowOf(vibrator()).isVibrating());
		// OK releases the wake lock, releases the player and stops the vibration.
		press(DialogInterface.BUTTON_POSITIVE);
		assertFalse(lock.isHeld());
		assertEquals(ShadowMediaPlayer.State.END, player.getState());
		assertFalse(shadowOf(vibrator()).isVibrating());

		// A muted alarm stream plays nothing, and OK still stops the vibration.
		app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_ALARM, 0, 0);
		click(row(1).ivStart);
		pass(1100);
		press(DialogInterface.BUTTON_POSITIVE);
		assertFalse(shadowOf(vibrator()).isVibrating());
	}

	@Test
	public void timesUpInTheBackgroundPostsANotificationWhoseStopActionStops() throws Exception {
		seed("", 60, 1000L);
		start();
		// Only this app may send the stop action; with no time's-up dialog yet it has nothing to close.
		assertTrue(shadowOf(app).getRegisteredReceivers().stream().anyMatch(r ->
				r.intentFilter.hasAction("telvetro.toolbox.timer.SOUND_STOP") && (r.flags & Context.RECEIVER_NOT_EXPORTED) != 0));
		app.sendBroadcast(new Intent("telvetro.toolbox.timer.SOUND_STOP"));
		pass(0);
		click(row(0).ivStart);
		// Paused but not stopped, so the list still counts and the time's-up arrives while it is
		// in the background.
		controller.pause();
		pass(1100);
		// The finish notification carries the stop action as its first action.
		Notification n = shadowOf(nm()).getNotification(1000);
		String[] texts = app.getResources().getStringArray(R.array.timer_notification_finish_text);
		// The empty title is named in the text by the empty-title string in quotes.
		assertEquals("'" + act.getString(R.string.timer_list_act_tv_timer_title_empty) + "' " + texts[1],
				n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(act.getString(R.string.timer_noti_action_sound_stop), n.actions[0].title.toString());
		AlertDialog timesUp = dialog();
		// Firing the action's intent stops everything the alarm started and dismisses the
		// time's-up dialog.
		n.actions[0].actionIntent.send();
		pass(0);
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertFalse(shadowOf(vibrator()).isVibrating());
		assertEquals(ShadowMediaPlayer.State.END, player.getState());
		assertFalse(timesUp.isShowing());
		controller.resume();
		// Coming back to the list removes the finish notification.
		assertNull(shadowOf(nm()).getNotification(1000));
	}

	@Test
	public void soundVolumeVibrationAndTimeoutFollowTheSettings() {
		// A chosen sound, 40 % volume and a 10 s timeout.
		prefs("pref_timer_select_sound", CHOSEN.toString());
		prefs("pref_timer_set_volume", 40);
		prefs("pref_timer_timeout_sec", "10");
		seed("A", 60, 1000L);
		seed("B", 60, 1000L);
		start();
		click(row(0).ivStart);
		pass(1100);
		// The chosen URI plays at 40 / 100 = 0.4 volume.
		assertEquals(DataSource.toDataSource(app, CHOSEN), player.getDataSource());
		assertEquals(0.4f, player.getLeftVolume(), 0.001f);
		// The alarm began at 1100 ms. At 10100 ms it is still running; at 11100 ms, 10 s after it
		// began, it stops and lets go of the player and the wake lock.
		pass(9000);
		assertTrue(shadowOf(vibrator()).isVibrating());
		pass(1000);
		assertFalse(shadowOf(vibrator()).isVibrating());
		assertEquals(ShadowMediaPlayer.State.END, player.getState());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

		// No chosen sound: the category's default; then sound and vibration off.
		prefs("pref_timer_select_sound", "");
		prefs("pref_timer_sound_category", "1");
		// Pausing and resuming makes the list read the changed settings.
		controller.pause().resume();
		press(DialogInterface.BUTTON_POSITIVE);
		click(row(1).ivStart);
		pass(1100);
		assertEquals(DataSource.toDataSource(app, Settings.System.DEFAULT_ALARM_ALERT_URI), player.getDataSource());
		press(DialogInterface.BUTTON_POSITIVE);
		prefs("pref_timer_alarm_sound", false);
		prefs("pref_timer_alarm_vibrate", false);
		controller.pause().resume();
		// Row 0 is at zero after its first alarm, so it is reset before it starts again.
		click(row(0).ivReset);
		click(row(0).ivStart);
		// Clearing the field shows whether any new player is created.
		player = null;
		// The reset gave 60 s; the 100 ms baseline plus 60000 ms ends the count with no player and
		// no vibration.
		pass(60100);
		assertEquals("00:00:00", row(0).tvTime.getText().toString());
		assertNull(player);
		assertFalse(shadowOf(vibrator()).isVibrating());
	}

	@Test
	public void resetPutsTheFullTimeBack() {
		seed("Tea", 60, 10000L);
		start();
		click(row(0).ivReset);
		// Reset puts the full 60 s back, both on screen and in the database.
		assertEquals("00:01:00", row(0).tvTime.getText().toString());
		assertEquals(60000L, saved().get(0).remainMillis);
	}

	@Test
	public void editShiftsTheRemainingTimeByTheChange() {
		seed("Tea", 300, 50000L);
		start();
		// Tapping a row opens the edit dialog, filled with the title and the split total: 300 s is
		// 5 minutes.
		list().performItemClick(row(0).llMain, 0, 0);
		pass(0);
		View root = dialog().getWindow().getDecorView();
		assertEquals("Tea", find(root, EditText.class, new ArrayList<>()).get(0).getText().toString());
		assertEquals(5, find(root, NumberPicker.class, new ArrayList<>()).get(1).getValue());
		// 6 min is 360 s, 60 s more than before, so the 50 s left becomes 110 s, shown as
		// 00:01:50.
		fill("Green tea", 0, 6, 0, DialogInterface.BUTTON_POSITIVE);
		assertEquals("Green tea", row(0).tvTitle.getText().toString());
		assertEquals("00:01:50", row(0).tvTime.getText().toString());
		assertEquals(110000L, saved().get(0).remainMillis);
		// 360 s to 60 s takes 300 s off the 110 s left: it stops at 0.
		list().performItemClick(row(0).llMain, 0, 0);
		pass(0);
		fill("Green tea", 0, 1, 0, DialogInterface.BUTTON_POSITIVE);
		assertEquals(0L, saved().get(0).remainMillis);
		assertEquals(60, saved().get(0).totalSec);
	}

	@Test
	public void zeroLengthAndZeroRemainingShowAlerts() {
		seed("Tea", 60, 0L);
		start();
		// A zero-length timer shows the zero-seconds alert and is not saved, whether OK or
		// add-and-start is pressed.
		add("Nothing", 0, 0, DialogInterface.BUTTON_POSITIVE);
		assertEquals(act.getString(R.string.timer_act_dlg_0_sec_msg), message());
		assertEquals(1, saved().size());
		add("Nothing", 0, 0, DialogInterface.BUTTON_NEUTRAL);
		assertEquals(1, saved().size());
		list().performItemClick(row(0).llMain, 0, 0);
		pass(0);
		// Editing to zero is refused the same way, and the stored total stays at 60 s.
		fill("Tea", 0, 0, 0, DialogInterface.BUTTON_POSITIVE);
		assertEquals(act.getString(R.string.timer_act_dlg_0_sec_msg), message());
		assertEquals(60, saved().get(0).totalSec);
		// A timer with nothing left shows the zero-remaining alert instead of starting.
		click(row(0).ivStart);
		assertEquals(act.getString(R.string.timer_act_dlg_0_remain_msg), message());
		pass(1000);
		assertEquals(R.drawable.ib_icon_timer_play, shadowOf(row(0).ivStart.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void deleteAfterTheConfirmDialog() {
		seed("Tea", 60, 60000L);
		seed("Egg", 60, 60000L);
		start();
		click(row(0).ivDelete);
		// Delete asks first; only OK removes the row, from both the list and the database.
		assertEquals(act.getString(R.string.timer_act_dlg_del_msg), message());
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, list().getCount());
		assertEquals("Egg", row(0).tvTitle.getText().toString());
		assertEquals("Egg", saved().get(0).title);
		assertEquals(1, saved().size());
	}

	@Test
	public void settingsOpenAndTakeEffectBackOnTheList() {
		start();
		// Keep-screen-on is off by default.
		assertEquals(0, act.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Menu item 1 opens the settings screen.
		shadowOf(act).clickMenuItem(1);
		Intent next = shadowOf(act).getNextStartedActivity();
		assertEquals(TimerSetupAct.class.getName(), next.getComponent().getClassName());
		controller.pause();
		TimerSetupAct setup = Robolectric.buildActivity(TimerSetupAct.class, next).setup().get();
		for (String key : new String[]{"pref_timer_select_sound", "pref_timer_sound_category", "pref_timer_set_volume",
				"pref_timer_timeout_sec", "pref_timer_alarm_sound", "pref_timer_alarm_vibrate"})
			assertNotNull(key, setup.findPreference(key));
		((android.preference.CheckBoxPreference) setup.findPreference("pref_timer_keep_screen_on")).setChecked(true);
		// Resuming the list applies the keep-screen-on setting that was changed while it was
		// paused.
		controller.resume();
		assertNotEquals(0, act.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Test
	public void helpOpensFromTheMenu() {
		start();
		// Menu item 6 opens the help screen, which shows the instruction text.
		shadowOf(act).clickMenuItem(6);
		Intent next = shadowOf(act).getNextStartedActivity();
		TimerHelpAct help = Robolectric.buildActivity(TimerHelpAct.class, next).setup().get();
		List<TextView> texts = find(help.getWindow().getDecorView(), TextView.class, new ArrayList<>());
		assertTrue(texts.stream().anyMatch(t -> t.getText().toString().equals(help.getString(R.string.timer_help_cont_instruction))));
	}

	@Test
	public void moreAppsShowsWithoutTInTheVersionAndOpensTheMarket() {
		start();
		assertNotNull(menu().findItem(5));
		// Menu item 5 opens a market search by publisher.
		shadowOf(act).clickMenuItem(5);
		Intent next = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, next.getAction());
		assertEquals("market://search?q=pub:TELVETRO", next.getDataString());
		// With a T in the version name, the item is no longer added.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0T";
		assertNull(menu().findItem(5));
	}

	@Test
	public void privacyOptionsShowWhenRequiredAndFormErrorsToast() {
		start();
		// Item 9 is absent while privacy options are not required.
		assertNull(menu().findItem(9));
		// Makes the platform report privacy options as required, and makes the form fail with this
		// error.
		UserMessagingPlatform.setStandInAnswers(true, new FormError("Form unavailable"));
		RoboMenu menu = menu();
		assertNotNull(menu.findItem(9));
		// Menu icons are tinted when the menu is built.
		assertNotNull(menu.findItem(0).getIcon().getColorFilter());
		shadowOf(act).clickMenuItem(9);
		// A form error is shown as a toast carrying its message.
		assertEquals("Form unavailable", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void permissionIsAskedAndADenialEndsTheList() {
		// Launching without the notification permission requests it.
		launch();
		assertEquals(1004, shadowOf(act).getLastRequestedPermission().requestCode);
		String[] permissions = {Manifest.permission.POST_NOTIFICATIONS};
		// A denial shows a toast, finishes the list and stores false under the permission's name;
		// reading with a default of true proves a value was written.
		act.onRequestPermissionsResult(1004, permissions, new int[]{PackageManager.PERMISSION_DENIED});
		assertEquals(act.getString(R.string.timer_act_toast_need_notification_permission), ShadowToast.getTextOfLatestToast());
		assertTrue(act.isFinishing());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(permissions[0], true));
	}

	@Test
	public void notificationsOffAskForTheSettingsAndCheckAgainOnReturn() {
		// With app notifications off, the list shows the dialog asking to turn them on.
		shadowOf(nm()).setNotificationsEnabled(false);
		start();
		assertEquals(act.getString(R.string.dlg_alert_need_notification_msg), message());
		// The button opens the settings screen, which Robolectric does not record, and keeps the list.
		press(DialogInterface.BUTTON_POSITIVE);
		assertFalse(act.isFinishing());
		// Coming back with notifications still off ends the list.
		act.onActivityResult(1004, 0, null);
		assertEquals(act.getString(R.string.timer_act_toast_need_notification_permission), ShadowToast.getTextOfLatestToast());
		assertTrue(act.isFinishing());
	}

	@Test
	public void channelOffAsksForTheChannelSettings() {
		// A channel already set to IMPORTANCE_NONE shows the channel dialog instead.
		nm().createNotificationChannel(new NotificationChannel(app.getString(R.string.timer_noti_channel_id), "Timer",
				NotificationManager.IMPORTANCE_NONE));
		start();
		assertEquals(act.getString(R.string.dlg_alert_need_notification_channel_msg), message());
		press(DialogInterface.BUTTON_POSITIVE);
		assertFalse(act.isFinishing());
		// Once the channel is on again, coming back keeps the list open.
		nm().getNotificationChannel(act.getString(R.string.timer_noti_channel_id)).setImportance(NotificationManager.IMPORTANCE_DEFAULT);
		act.onActivityResult(1004, 0, null);
		assertFalse(act.isFinishing());
	}

	@Test
	public void backKeySendsACountingListToTheBackElseFinishes() {
		seed("Tea", 60, 60000L);
		start();
		click(row(0).ivStart);
		// While a timer counts, back does not finish the list; once the timer is paused, back
		// finishes it.
		act.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(act.isFinishing());
		click(row(0).ivStart);
		act.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(act.isFinishing());
	}

	@Test
	public void timersAreSavedOnStopAndReloadAndClosingStopsTheService() {
		seed("Tea", 60, 60000L);
		start();
		click(row(0).ivStart);
		// 5100 ms is the 100 ms baseline plus 5000 ms, which leaves 55 s.
		pass(5100);
		// Destroying the list stops the service, and by then 55000 ms has been saved.
		controller.pause().stop().destroy();
		assertEquals(TimerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(55000L, saved().get(0).remainMillis);
		// Relaunching loads the stored time with the timer not counting.
		launch();
		assertEquals("00:00:55", row(0).tvTime.getText().toString());
		assertEquals(R.drawable.ib_icon_timer_play, shadowOf(row(0).ivStart.getDrawable()).getCreatedFromResId());
	}
}
