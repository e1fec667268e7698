/*
 * Lists countdown timers kept in a database through TimerDBAdapter, lets the user add, edit,
 * start, pause, reset and delete them, and sounds an alarm when one runs out. While any timer
 * counts, the activity binds TimerService and hands it a Messenger. Each message that comes back
 * reaches IncomingHandler, which takes the wall-clock time since the previous message off every
 * counting timer, redraws the rows, and unbinds once no timer counts. When a timer expires, its
 * row is saved with zero remaining, the screen is woken, sound and vibration start with a timeout,
 * and a dialog appears, plus a notification when the activity is not in the foreground. The
 * aTimers list is shared by the adapter, the handler and the dialogs, and remaining times are
 * written back on each change and in onStop.
 */
package telvetro.toolbox.timer.activity;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.google.android.ump.FormError;
import com.telvetro.maxtimer.R;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import telvetro.helper.Static;
import telvetro.helper.adcontroller.BannerAdController;
import telvetro.helper.graphic.ColorControl;
import telvetro.toolbox.activity.BaseActivity;
import telvetro.toolbox.timer.db.TimerDBAdapter;
import telvetro.toolbox.timer.dialog.TimerAddDialog;
import telvetro.toolbox.timer.object.TimerData;
import telvetro.toolbox.timer.service.TimerService;

public class TimerListAct extends BaseActivity {
	
	/**
	 * Ids passed to showDialog and switched on in onCreateDialog. The two permission dialogs use
	 * the ids returned by checkNotificationEnabled instead.
	 */
	private final int DLG_ADD_TIMER = 0;
	private final int DLG_EDIT_TIMER = 1;
	private final int DLG_ALERT_0_SEC = 2;
	private final int DLG_ALERT_0_REMAIN = 3;
	private final int DLG_ALERT_DELETE = 4;
	private final int DLG_TIMES_UP = 5;
	
	/**
	 * Used both to post the time's-up notification and to cancel it in onResume.
	 */
	private final int NOTIFICATION_ID_FINISH = 1000;
	/**
	 * The what code of the delayed message that ends the alarm after mAlarmTimeoutSec;
	 * enableKiller posts it and disableKiller removes it.
	 */
	private final int KILLER = 1000;
	
	private TextView tvEmpty;
	private ListView lvList;
	private TimerListAdapter mAdapter;
	private ArrayList<TimerData> aTimers = new ArrayList<TimerData>();
	private DecimalFormat df = new DecimalFormat("00");
	private TimerDBAdapter dbHelper = new TimerDBAdapter(this);
	/**
	 * Wall-clock time of the last service message handled. Zero means no message has been handled
	 * since counting began, so the next one subtracts nothing.
	 */
	private long lastMillis;
	/**
	 * Adapter position shared by the edit and delete dialogs; it is set by a row click or a delete
	 * icon just before showDialog.
	 */
	private int clickedItem;
	/**
	 * The timer that just expired; the DLG_TIMES_UP case reads its title.
	 */
	private TimerData finishedTimer;
	/**
	 * The time's-up dialog now showing, kept so that a new one or the stop broadcast can dismiss
	 * it.
	 */
	private AlertDialog adTimesUp;
	
	// Alarm Value and Alarm Preference Values
	private Uri mAlarm;
	private float mVolume;
	/**
	 * Both the alarm sound's timeout and the wake lock's timeout, in seconds; it is reloaded from
	 * preferences in onResume.
	 */
	private int mAlarmTimeoutSec = 60;
	private int mCategory;
	/**
	 * True from play until stop, so stop tears down the player and vibration only once.
	 */
	private boolean isPlaying;
	private MediaPlayer mMediaPlayer;
	private Vibrator mVibrator;
	private boolean useSound, useVibrate;
	/**
	 * Off 500 ms, on 500 ms; play repeats it from index 0 until stop cancels it.
	 */
	private static final long[] sVibratePattern = new long[] { 500, 500 };
	private boolean mKeepScreenOn = false;
	/**
	 * isDlgClosed marks that a permission dialog was closed by one of its buttons. isForeground is
	 * true between onResume and onPause.
	 */
	private boolean isDlgClosed, isForeground;
	
	// for wake up
	private PowerManager.WakeLock mWakeLock;

	/**
	 * Runs on the main thread; its only job is to stop the alarm when the KILLER message posted by
	 * enableKiller comes due.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			Log.i(TAG, "msg.what = " + msg.what);
			if (msg.what == KILLER)
				stop();
			return false;
		}
	});

	// controlling TimerService
	private boolean mIsBound;
	private Messenger mService = null;
	/**
	 * Sent to the service as replyTo, so the service's messages are delivered to IncomingHandler
	 * on this activity's thread.
	 */
	private final Messenger mMessenger = new Messenger(new IncomingHandler());

	/**
	 * Elapsed time is measured here rather than counted per message, so the countdown stays true
	 * to the wall clock even if messages arrive late. Example: lastMillis is 10,000 and a message
	 * arrives at 10,250, so pastMillis is 250 and lastMillis becomes 10,250.
	 */
	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			long pastMillis = 0L;
			if (lastMillis != 0L) {
				pastMillis = System.currentTimeMillis() - lastMillis;
				lastMillis += pastMillis;
			} else {
				lastMillis = System.currentTimeMillis();
			}
			// Only what 3 counts timers down; any other code falls through to the redraw and the
			// unbind check.
			switch (msg.what) {
			case 3:
				for (int i = 0; i < aTimers.size(); i++) {
					if (aTimers.get(i).isCounting) {
						// remainMillis can drop below zero here. The stored row gets 0, and the
						// row display rounds a small negative value to 00:00:00.
						aTimers.get(i).remainMillis -= pastMillis; // count down the elapsed millis
						if (aTimers.get(i).remainMillis <= 0L) {
							// time's up
							aTimers.get(i).isCounting = false;
							// The expired timer is saved as stopped with 0 remaining, so a restart
							// shows it finished even if onStop never runs.
							dbHelper.open();
							dbHelper.updateTimerRow(
									aTimers.get(i).rowId,
									aTimers.get(i).title,
									aTimers.get(i).totalSec,
									0L, 
									null);
							dbHelper.close();
							
							// Turns the screen on for the alarm. The lock is released by the
							// time's-up OK button, the notification's Stop action or in
							// onActivityResult, and otherwise when the alarm times out.
							wakeUpScreen(TimerListAct.this);
							
							// bring TimerListAct to foreground
							ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
							// Looks through up to 100 running tasks and brings forward the one
							// whose top activity is this class in this package, so the dialog is
							// seen even when the task was sent to the back.
							List<ActivityManager.RunningTaskInfo> tasks_list = am.getRunningTasks(100);
							for (ActivityManager.RunningTaskInfo taskInfo : tasks_list) {
								if (taskInfo.topActivity.getClassName().equals(TimerListAct.class.getName()) &&
										taskInfo.topActivity.getPackageName().equals(getPackageName())) {
									am.moveTaskToFront(taskInfo.id, 0);
									break;
								}
							}
							
							// mCategory is read from preferences and chooses the default sound
							// when no sound has been picked.
							play(mCategory);
							
							// Set before showDialog, because the DLG_TIMES_UP case reads it while
							// building the dialog.
							finishedTimer = aTimers.get(i);
							showDialog(DLG_TIMES_UP);
							
							// The notification is only posted when the activity is not showing,
							// and onResume cancels it again.
							if (!isForeground) {
								String title = (aTimers.get(i).title != null && !aTimers.get(i).title.equals("")) ?
										aTimers.get(i).title : getString(R.string.timer_list_act_tv_timer_title_empty);
								onTimesUpNotification(title);
							}
						}
					}
				}
				break;
			}
			// Every row is refreshed on every message, whatever its what code, so paused and
			// finished rows also show their latest state.
			for (int i = 0; i < aTimers.size(); i++) {
				updateView(i);
			}
			
			// if no timer is counting, close service
			if (!isCountingTimer()) {
				doUnBindService();
				// Clearing lastMillis makes the first message after the next bind measure from
				// zero, so time spent with no timer counting is never subtracted.
				lastMillis = 0L;
			}
		}
	}

	/**
	 * Receives the stop action from the time's-up notification. It drops the wake lock, ends sound
	 * and vibration, and closes the dialog if one is open.
	 */
	private BroadcastReceiver brSoundStop = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			releaseWakeLock();
			stop();
			if (adTimesUp != null)
				adTimesUp.dismiss();
		}
	};

	/**
	 * mService stays null until onServiceConnected, so every send in this activity first checks it
	 * for null.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			mService = new Messenger(service);
			try {
				// The what-1 message carries replyTo = mMessenger; it is the first thing the
				// service receives after binding.
				Message msg = Message.obtain(null, 1, 0, 0);
				msg.replyTo = mMessenger;
				mService.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			Log.d(TAG, "remote service connected");
		}

		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			mService = null;
			Log.d(TAG, "remote service disconnected");
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate");
		setContentView(R.layout.timer_list_act);
		
		// The permission list is empty below API 33, where notifications need no runtime grant.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			permissions = new String[]{Manifest.permission.POST_NOTIFICATIONS};
		} else {
			permissions = new String[]{};
		}
		bac = new BannerAdController(this, 0, R.id.bottom_layout);
		
		// The channel is created on every launch. It has no sound or vibration, because play
		// drives both itself on the alarm stream.
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		NotificationChannel channel = new NotificationChannel(getString(R.string.timer_noti_channel_id),
				getString(R.string.timer_noti_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
		channel.setDescription(getString(R.string.timer_noti_channel_description));
		channel.enableVibration(false);
		channel.setSound(null, null);
		channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
		nm.createNotificationChannel(channel);
		
		// On API 33 and up, a missing grant is requested with code 1004 and handled in
		// onRequestPermissionsResult. Otherwise the channel state is checked at once, and a
		// positive result is used directly as the id of the dialog to show.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			if (needCheckPermissions(permissions)) {
	    		ActivityCompat.requestPermissions(this, permissions, 1004);
			} else {
	    		int result = checkNotificationEnabled(this, getString(R.string.timer_noti_channel_id));
	    		Log.e(TAG, "result = " + result);
		 		if (result > 0) {
		 			showDialog(result);
		 		}
			}
		} else {
	 		int result = checkNotificationEnabled(this, getString(R.string.timer_noti_channel_id));
	 		if (result > 0) {
	 			showDialog(result);
	 		}
		}

		// The flagged overload exists from API 33. This receiver handles the stop action sent from
		// the notification, and takes it only from this app: unexported, or before API 33 behind
		// the app's own signature permission.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(
					brSoundStop,
					new IntentFilter("telvetro.toolbox.timer.SOUND_STOP"),
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(
					brSoundStop,
					new IntentFilter("telvetro.toolbox.timer.SOUND_STOP"),
					getPackageName() + ".permission.SOUND_STOP",
					null);
		}
		// Must run before the adapter builds any rows, since getView reads pad and the text sizes
		// set here.
		setSizeMembers();
		
		mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		lvList = findViewById(R.id.timer_list_act_lv_list);
		tvEmpty = findViewById(R.id.empty);

		// The list is loaded once here. Later edits change aTimers and the database row by row.
		dbHelper.open();
		aTimers = dbHelper.fetchAllTimerList();
		dbHelper.close();
		mAdapter = new TimerListAdapter(this);
		lvList.setAdapter(mAdapter);
		lvList.setEmptyView(tvEmpty);
		// A row tap opens the edit dialog for that position. The icons in each row have their own
		// listeners set in getView.
		lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				clickedItem = position;
				showDialog(DLG_EDIT_TIMER);
			}
		});
	}

	@Override
	public void onRestart() {
		super.onRestart();
		Log.e(TAG, "onRestart");
	}
	
	@Override
	public void onStart() {
		super.onStart();
		Log.i(TAG, "onStart");
	}

	@Override
	public void onResume() {
		super.onResume();
		resetPreference();
		setTextSize();
		// Sends what 4 on each resume while connected; nothing is sent if the service is not
		// bound.
		if (mService != null) {
			try {
				Message msg = Message.obtain(null, 4);
				msg.replyTo = mMessenger;
				mService.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		// Read by IncomingHandler to decide whether the time's-up notification is needed.
		isForeground = true;
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Once the list is visible, any leftover time's-up notification is removed.
		nm.cancel(NOTIFICATION_ID_FINISH);
		Log.e(TAG, "onResume");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		isForeground = false;
		Log.i(TAG, "onPause");
	}

	@Override
	public void onStop() {
		// Sends what 5 while connected, the counterpart of the what-4 message in onResume.
		if (mService != null) {
			try {
				Message msg = Message.obtain(null, 5);
				msg.replyTo = mMessenger;
				mService.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		// Saves each timer's current remainMillis, so the counts shown after the process restarts
		// match where they stopped. The database is opened and closed once per row.
		for (int i = 0; i < aTimers.size(); i++) {
			dbHelper.open();
			dbHelper.updateTimerRow(
					aTimers.get(i).rowId,
					aTimers.get(i).title,
					aTimers.get(i).totalSec,
					aTimers.get(i).remainMillis,
					null);
			dbHelper.close();
		}
		super.onStop();
		Log.i(TAG, "onStop");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unbinding comes before stopService, and the receiver registered in onCreate is removed
		// here.
		doUnBindService();
		stopService(new Intent(TimerListAct.this, TimerService.class));
		unregisterReceiver(brSoundStop);
		Log.i(TAG, "onDestroy");
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		Log.e(TAG, "onActivityResult requestCode = " + requestCode + "  resultCode = " + resultCode);
		// Any returning activity ends the wake lock, including the time's-up case when the user
		// comes back from settings.
		releaseWakeLock();

		switch (requestCode) {
		case 1004:
	 		int result = checkNotificationEnabled(this, getString(R.string.timer_noti_channel_id));
	 		Log.e(TAG, "result = " + result);
			// Back from the notification settings screen, the channel is checked again. If either
			// problem remains, the matching toast is shown and the activity closes.
			switch (result) {
			case 100004:
	 			Toast.makeText(this, R.string.timer_act_toast_need_notification_permission, Toast.LENGTH_LONG).show();
				finish();
				break;
			case 100005:
	 			Toast.makeText(this, R.string.timer_act_toast_need_notification_channel_enabled, Toast.LENGTH_LONG).show();
				finish();
				break;
			}
			break;
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// The results are saved first. A denied request 1004 then closes the activity, since
		// alarms could not notify.
		storePermissionResultToPreference(permissions);

		if (requestCode == 1004) {
			if (!isAllPermissionsGranted(permissions)) {
	 			Toast.makeText(this, R.string.timer_act_toast_need_notification_permission, Toast.LENGTH_LONG).show();
				finish();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// While a timer counts, the task only moves to the back, so the activity stays bound
			// and keeps counting. Otherwise back closes it.
			if (isCountingTimer()) {
				moveTaskToBack(true);
			} else {
				finish();
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean res = super.onCreateOptionsMenu(menu);

		menu.add(0, 0, 0, R.string.menu_add).setIcon(R.drawable.ic_add).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add(0, 1, 0, R.string.menu_setup).setIcon(R.drawable.ic_settings);
		menu.add(0, 6, 0, R.string.menu_help).setIcon(R.drawable.ic_help);
		// Menu item ids map to the cases in onOptionsItemSelected: 0 add, 1 setup, 6 help, 9
		// privacy options, 5 more apps.
		if (bac.googleMobileAdsConsentManager.isPrivacyOptionsRequired()) {
			menu.add(0, 9, 0, R.string.menu_personalized_ad_settings).setIcon(R.drawable.ic_admin_panel_settings);
		}
		// The more-apps item is left out when the version name contains "T".
		if (!Static.getVersionName(this).contains("T"))
			menu.add(0, 5, 0, R.string.menu_more_apps).setIcon(R.drawable.ic_apps);
		
		// Tints every item icon white, including the optional ones added above.
		for (int i = 0; i < menu.size(); i++) {
			ColorControl.menuDrawableTint(menu.getItem(i), Color.WHITE);
		}
		
		return res;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			showDialog(DLG_ADD_TIMER);
			break;
		case 1:
			startActivity(new Intent(TimerListAct.this, TimerSetupAct.class));
			break;
		case 6:
			startActivity(new Intent(TimerListAct.this, TimerHelpAct.class));
			break;
		case 5:
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:TELVETRO")));
			break;
		case 9:
			bac.googleMobileAdsConsentManager.showPrivacyOptionsForm(this,
					(FormError formError) -> {
						if (formError != null) {
							Toast.makeText(this, formError.getMessage(), Toast.LENGTH_SHORT).show();
						}
					}
			);
			break;
		}
		return false;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The add, edit and time's-up cases show their dialogs themselves and reach return null.
		// Activity then keeps no copy of them, so each showDialog builds a fresh one with current
		// data, while the returned alert dialogs are built once and reused.
		switch (id) {
		case DLG_ADD_TIMER:
			final TimerAddDialog tadAdd = new TimerAddDialog(this);
			tadAdd.setTitle(R.string.timer_act_dlg_add_title);
			tadAdd.setButton(
					DialogInterface.BUTTON_POSITIVE,
					getString(R.string.btn_add),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							TimerData td = tadAdd.getTimerData();
							// A zero-length timer is refused with DLG_ALERT_0_SEC. The new row
							// starts full: 90 s is stored with 90,000 ms remaining.
							if (td.totalSec > 0) {
								dbHelper.open();
								td.rowId = dbHelper.insertTimerRow(
										td.title, td.totalSec, (td.totalSec * 1000L), null);
								dbHelper.close();
								Log.d(TAG, "td.rowId = " + td.rowId);
								aTimers.add(td);
								mAdapter.notifyDataSetChanged();
							} else {
								showDialog(DLG_ALERT_0_SEC);
							}
						}
					});
			tadAdd.setButton(
					DialogInterface.BUTTON_NEUTRAL,
					getString(R.string.btn_start),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The check runs before td joins aTimers, so a bind is asked for only
							// when nothing was counting before this timer.
							if (!isCountingTimer()) {
								doBindService();
							}
							TimerData td = tadAdd.getTimerData();
							if (td.totalSec > 0) {
								dbHelper.open();
								td.rowId = dbHelper.insertTimerRow(
										td.title, td.totalSec, (td.totalSec * 1000L), null);
								dbHelper.close();
								Log.d(TAG, "td.rowId = " + td.rowId);
								td.isCounting = true;
								aTimers.add(td);
								mAdapter.notifyDataSetChanged();
							} else {
								showDialog(DLG_ALERT_0_SEC);
							}
						}
					});
			tadAdd.setButton(
					DialogInterface.BUTTON_NEGATIVE, 
					getString(R.string.btn_cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			tadAdd.show();
			break;
			
		case DLG_EDIT_TIMER:
			// Prefilled with the clicked timer's title and length.
			TimerAddDialog tadEdit = new TimerAddDialog(
					this, aTimers.get(clickedItem).title, aTimers.get(clickedItem).totalSec);
			tadEdit.setTitle(R.string.timer_act_dlg_edit_title);
			tadEdit.setButton(
					DialogInterface.BUTTON_POSITIVE,
					getString(R.string.btn_ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							TimerData td = tadEdit.getTimerData();
							if (td.totalSec > 0) {
								// Remaining time moves by the change in length. Example: 300 s
								// becomes 240 s, so diffSec is -60 and 100,000 ms left becomes
								// 40,000. With 50,000 left it would become -10,000, which is
								// clamped to 0.
								int diffSec = td.totalSec - aTimers.get(clickedItem).totalSec;
								aTimers.get(clickedItem).title = td.title;
								aTimers.get(clickedItem).totalSec = td.totalSec;
								aTimers.get(clickedItem).remainMillis += (diffSec * 1000L);
								if (aTimers.get(clickedItem).remainMillis <= 0) {
									aTimers.get(clickedItem).remainMillis = 0;
								}
								dbHelper.open();
								dbHelper.updateTimerRow(
										aTimers.get(clickedItem).rowId,
										aTimers.get(clickedItem).title,
										aTimers.get(clickedItem).totalSec,
										aTimers.get(clickedItem).remainMillis,
										null);
								dbHelper.close();
								mAdapter.notifyDataSetChanged();
							} else {
								showDialog(DLG_ALERT_0_SEC);
							}
						}
					});
			tadEdit.setButton(
					DialogInterface.BUTTON_NEGATIVE, 
					getString(R.string.btn_cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			tadEdit.show();
			break;
			
		case DLG_ALERT_0_SEC:
			return new AlertDialog.Builder(this)
					.setTitle(R.string.timer_act_dlg_0_sec_title)
					.setMessage(R.string.timer_act_dlg_0_sec_msg)
					.setPositiveButton(
							R.string.btn_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,	int which) {
								}
							}).create();
			
		case DLG_ALERT_0_REMAIN:
			return new AlertDialog.Builder(this)
					.setTitle(R.string.timer_act_dlg_0_sec_title)
					.setMessage(R.string.timer_act_dlg_0_remain_msg)
					.setPositiveButton(
							R.string.btn_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,	int which) {
								}
							}).create();
			
		case DLG_ALERT_DELETE:
			return new AlertDialog.Builder(this)
					.setTitle(R.string.timer_act_dlg_del_title)
					.setMessage(R.string.timer_act_dlg_del_msg)
					.setPositiveButton(
							R.string.btn_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,	int which) {
									// Uses clickedItem set by the delete icon. The row is removed
									// from the database before it leaves the list.
									dbHelper.open();
									dbHelper.deleteTimerRow(aTimers.get(clickedItem).rowId);
									dbHelper.close();
									
									// remove(int) drops the item at that position, and
									// notifyDataSetChanged rebuilds the rows so later positions
									// shift up.
									aTimers.remove(clickedItem);
									mAdapter.notifyDataSetChanged();
								}
							})
					.setNegativeButton(
							R.string.btn_cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							}).create();
			
		case DLG_TIMES_UP:
			// A missing or empty title falls back to the placeholder string, as in the
			// notification.
			String title = (finishedTimer.title != null && !finishedTimer.title.equals("")) ?
					finishedTimer.title : getString(R.string.timer_list_act_tv_timer_title_empty);

			// At most one time's-up dialog is open: a second expiry replaces the first.
			if (adTimesUp != null)
				adTimesUp.dismiss();
			// Not cancelable, so the alarm ends through OK, the notification's stop action, or the
			// KILLER timeout. The timeout only stops the sound.
			adTimesUp = new AlertDialog.Builder(TimerListAct.this)
					.setMessage(R.string.timer_alarm_act_tv_time_up)
					.setTitle(title)
					.setCancelable(false)
					.setPositiveButton(
							R.string.btn_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,	int which) {
									// The wake lock is released before the sound stops, so the
									// screen may turn off under the normal timeout.
									releaseWakeLock();
									
									stop();
								}
							}).show();
			break;
			
		// Not cancelable. onDismiss also fires after a button click, so isDlgClosed, set by each
		// button, keeps any other dismissal apart from the buttons and closes the activity only in
		// that case. The flag is cleared for the next showing.
		case 100004:
			return new AlertDialog.Builder(this)
				.setTitle(R.string.dlg_alert_need_permission_title)
				.setMessage(R.string.dlg_alert_need_notification_msg)
				.setCancelable(false)
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						if (!isDlgClosed) {
				 			Toast.makeText(TimerListAct.this, R.string.timer_act_toast_need_notification_permission, Toast.LENGTH_LONG).show();
							finish();
						}
						isDlgClosed = false;
					}
				})
				.setPositiveButton(
						R.string.dlg_btn_check_permission,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								isDlgClosed = true;
								Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
								intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
								// Opens this app's notification settings. Its result arrives in
								// onActivityResult under code 1004, which checks again.
								startActivityIfNeeded(intent, 1004);
							}
						})
				.setNegativeButton(
						R.string.btn_cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								isDlgClosed = true;
					 			Toast.makeText(TimerListAct.this, R.string.timer_act_toast_need_notification_permission, Toast.LENGTH_SHORT).show();
								finish();
							}
						}).create();
						
		// Same isDlgClosed handling as the dialog above, but for the timer channel: the positive
		// button opens that channel's own settings page.
		case 100005:
			return new AlertDialog.Builder(this)
				.setTitle(R.string.dlg_alert_notification_channel_title)
				.setMessage(R.string.dlg_alert_need_notification_channel_msg)
				.setCancelable(false)
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						if (!isDlgClosed) {
				 			Toast.makeText(TimerListAct.this, R.string.timer_act_toast_need_notification_channel_enabled, Toast.LENGTH_LONG).show();
							finish();
						}
						isDlgClosed = false;
					}
				})
				.setPositiveButton(
						R.string.dlg_btn_check_enable,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								isDlgClosed = true;
								String id = getString(R.string.timer_noti_channel_id);
								Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
										.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName())
										.putExtra(Settings.EXTRA_CHANNEL_ID, id);
								startActivityIfNeeded(intent, 1004);
							}
						})
				.setNegativeButton(
						R.string.btn_cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								isDlgClosed = true;
					 			Toast.makeText(TimerListAct.this, R.string.timer_act_toast_need_notification_channel_enabled, Toast.LENGTH_SHORT).show();
								finish();
							}
						}).create();
		}
		return null;
	}
	
	// Check Counting comp
	private boolean isCountingTimer() {
		// True as soon as one timer counts. An empty list gives false.
		boolean isCounting = false;
		for (int i = 0; i < aTimers.size(); i++) {
			if (aTimers.get(i).isCounting) {
				isCounting = true;
				break;
			}
		}
		return isCounting;
	}
	
	// Reload preference values
	private void resetPreference() {
		SharedPreferences sharedPreferences =
				PreferenceManager.getDefaultSharedPreferences(this);
		
		String alarmString = sharedPreferences.getString("pref_timer_select_sound", "");
		// Both numeric preferences are stored as strings and parsed here. An empty sound string
		// leaves mAlarm null, so play picks a default by category.
		mCategory = Integer.parseInt(sharedPreferences.getString("pref_timer_sound_category", "0"));
		if (!alarmString.equals(""))
			mAlarm = Uri.parse(alarmString);
		else
			mAlarm = null;
		// The 0–100 volume setting becomes a 0.0–1.0 player volume: the default 80 gives 0.8.
		mVolume = sharedPreferences.getInt("pref_timer_set_volume", 80) / 100.f;
		mAlarmTimeoutSec = Integer.parseInt(sharedPreferences.getString("pref_timer_timeout_sec", "60"));
		
		useSound = sharedPreferences.getBoolean("pref_timer_alarm_sound", true);
		useVibrate = sharedPreferences.getBoolean("pref_timer_alarm_vibrate", true);
		
		// The keep-screen-on window flag is added or cleared on each resume, so a changed setting
		// takes effect when the list returns.
		mKeepScreenOn = sharedPreferences.getBoolean("pref_timer_keep_screen_on", false);
		if (mKeepScreenOn) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}
	
	private void onTimesUpNotification(String title) {
		// strings[0] is the title and ticker, and strings[1] follows the quoted timer title in the
		// text, so the array needs at least two entries.
		String[] strings = getResources().getStringArray(R.array.timer_notification_finish_text);
		
		// Each PendingIntent uses its own request code (100, 101, 0), so the tap, the stop action
		// and the open action stay separate.
		PendingIntent pi = PendingIntent.getActivity(
				this,
				100,
				new Intent(this, TimerListAct.class),
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		
		Intent offIntent = new Intent();
		offIntent.setAction("telvetro.toolbox.timer.SOUND_STOP");
		// The broadcast's action matches the filter brSoundStop is registered for in onCreate.
		PendingIntent onClickOffPI = PendingIntent.getBroadcast(
				this,
				101,
				offIntent,
				PendingIntent.FLAG_IMMUTABLE);
		PendingIntent onClickLaunchPI = PendingIntent.getActivity(
				this, 0, new Intent(this, TimerListAct.class), PendingIntent.FLAG_IMMUTABLE);

		// Posted on the silent channel created in onCreate. Auto-cancel removes it when tapped,
		// and onResume cancels it as well.
		Notification noti = new NotificationCompat.Builder(this, getString(R.string.timer_noti_channel_id))
				.setSmallIcon(R.drawable.ic_noti_timer)
				.setWhen(System.currentTimeMillis())
				.setPriority(NotificationCompat.PRIORITY_HIGH)
				.setTicker(strings[0])
				.setContentTitle(strings[0])
				.setContentText("'" + title + "' " + strings[1])
				.setContentIntent(pi)
				.addAction(R.drawable.ic_stop_big,
						getString(R.string.timer_noti_action_sound_stop),
						onClickOffPI)
				.addAction(R.drawable.ic_launch,
						getString(R.string.timer_noti_action_open_list_activity),
						onClickLaunchPI)
				.setAutoCancel(true)
				.build();
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		nm.notify(NOTIFICATION_ID_FINISH, noti);
	}
	
	private void wakeUpScreen(Context cx) {
		PowerManager powermanager = (PowerManager) cx.getSystemService(POWER_SERVICE);
		// ACQUIRE_CAUSES_WAKEUP switches the screen on at acquire. ON_AFTER_RELEASE keeps it on
		// briefly after release. A lock from an earlier finish is let go first, and each lasts no
		// longer than the alarm.
		releaseWakeLock();
		mWakeLock = powermanager.newWakeLock(
				PowerManager.ACQUIRE_CAUSES_WAKEUP 
		        | PowerManager.FULL_WAKE_LOCK 
		        | PowerManager.ON_AFTER_RELEASE, 
		        "timer::WakeLockTAG");
		// The lock lasts as long as the alarm: the default 60 s gives 60,000 ms, after which it
		// releases itself if nothing else has.
		mWakeLock.acquire(mAlarmTimeoutSec * 1000L);
	}

	private void releaseWakeLock() {
		if (mWakeLock != null && mWakeLock.isHeld())
			mWakeLock.release();
	}

	// 音の選択して再生する funcs
	private void play(int category) {
		Log.i(TAG, "play()");
		// Tears down any earlier player and vibration and removes a pending KILLER before starting
		// again.
		stop();

		if (useSound) {
			if (mAlarm == null) {
				// Categories 0–3 choose the default ringtone, alarm, notification or any sound.
				// The chosen URI stays in mAlarm until resetPreference reads the preference again.
				switch (category) {
				case 0:
					mAlarm = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
					break;
				case 1:
					mAlarm = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
					break;
				case 2:
					mAlarm = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					mAlarm = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALL);
					break;
				}
			}
	
			// A playback error frees the player and clears mMediaPlayer, so stop will not touch a
			// released player.
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					mp.stop();
					mp.reset();
					mp.release();
					mMediaPlayer = null;
					return true;
				}
			});
	
			// If the source cannot be set or prepared, the exception is logged and the player let go.
			// Vibration and the timeout below still run.
			try {
				mMediaPlayer.setDataSource(this, mAlarm);
				startSound(mMediaPlayer);
			} catch (Exception ex) {
				ex.printStackTrace();
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
		}
		
		if (useVibrate) {
			// Repeat index 0 loops the pattern until mVibrator.cancel is called.
			mVibrator.vibrate(sVibratePattern, 0);
		} else {
			mVibrator.cancel();
		}

		// The timeout is set whether or not sound or vibration started, and isPlaying is set so
		// stop still cancels vibration.
		enableKiller();
		isPlaying = true;
	}

	private void startSound(MediaPlayer player) throws IOException, IllegalArgumentException, IllegalStateException {
		Log.i(TAG, "startSound()");
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Nothing plays when the alarm stream is muted, and the unprepared player is let go. The
		// stream type must be set before prepare for MediaPlayer to use it.
		if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != 0) {
			Log.i(TAG, "startSound() in if");
			player.setAudioStreamType(AudioManager.STREAM_ALARM);
			player.setLooping(true);
			player.prepare();
			// mVolume scales both channels within the alarm stream's own volume.
			player.setVolume(mVolume, mVolume);
			player.start();
		} else {
			player.release();
			mMediaPlayer = null;
		}
	}
	
	public void stop() {
		// The guard makes repeat calls harmless, for example when the OK button, the broadcast and
		// the timeout all call stop.
		if (isPlaying) {
			isPlaying = false;

			if (mMediaPlayer != null) {
				mMediaPlayer.stop();
				mMediaPlayer.reset();
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
			
			mVibrator.cancel();
		}
		// Removed even when nothing was playing, so no late timeout fires after an explicit stop.
		disableKiller();
	} 
	
	private void enableKiller() {
		// The timeout is counted from when the alarm starts: with 60 s, stop runs 60,000 ms later
		// unless disableKiller removes it first.
		mHandler.sendMessageDelayed(
				mHandler.obtainMessage(KILLER), mAlarmTimeoutSec * 1000L);
	}
	
	private void disableKiller() {
		mHandler.removeMessages(KILLER);
	}
	
	// Service 呼び出し func
	private void doBindService() {
		// BIND_AUTO_CREATE starts the service if needed. The connection arrives later in
		// onServiceConnected.
		bindService(new Intent(this, TimerService.class), mConnection, Context.BIND_AUTO_CREATE);
		// Set right away, so doUnBindService unbinds even if the connection has not yet been made.
		mIsBound = true;
	}

	private void doUnBindService() {
		if (mIsBound) {
			// If we have received the service, and hence registered with it,
			// then now is the time to unregister.
			if (mService != null) {
				try {
					// The what-2 message goes out before unbindService, while the Messenger still
					// works.
					Message msg = Message.obtain(null, 2);
					msg.replyTo = mMessenger;
					mService.send(msg);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			// Detach our existing connection.
			unbindService(mConnection);
			mIsBound = false;
		}
	}	
	
	// listpositionのviewを更新する func
	private void updateView(int listPosition) {
		// listpositonをviewpositionに修正
		int viewPosition = listPosition - lvList.getFirstVisiblePosition();
		// 有効なviewpositionかどうかを判断します。
		View listItem = lvList.getChildAt(viewPosition);
		// Rows scrolled off screen have no child view; getView draws them fresh when they come
		// back.
		if (listItem == null)
			return;
		// viewholderを得る
		ViewHolder holder = (ViewHolder) listItem.getTag();

		// Rounds up to whole seconds: 1,001 ms shows 00:00:02, 1,000 ms shows 00:00:01, and 0
		// shows 00:00:00.
		holder.tvTime.setText(secToHHMMSS(
				(int) ((aTimers.get(listPosition).remainMillis + 999L) / 1000L)));
		// Progress is elapsed milliseconds against the max of totalSec × 1000 set in getView;
		// 30,000 ms left of 60 s shows half.
		holder.pbCurrent.setProgress((int) (
				(aTimers.get(listPosition).totalSec * 1000L) - aTimers.get(listPosition).remainMillis));

		if (aTimers.get(listPosition).isCounting) {
			holder.ivStart.setImageResource(R.drawable.ib_icon_timer_pause);
		} else {
			holder.ivStart.setImageResource(R.drawable.ib_icon_timer_play);
		}
	}

	// 秒を時分秒に換算するfunc
	private String secToHHMMSS(int sec) {
		// Example: 3725 s gives h 1, secOfHour 125, m 2, s 5, so "01:02:05". Hours are not
		// capped, and the "00" pattern only pads to at least two digits.
		int h = sec / 60 / 60;
		int secOfHour = sec - h * 3600;
		int m = secOfHour / 60;
		int s = secOfHour - (m * 60);
		return df.format(h) + ":" + df.format(m) + ":" + df.format(s);
	}
	
	/**
	 * Row views are built in code, not inflated. Each row has a title and full length line, a
	 * countdown with start, reset and delete icons, and a progress bar.
	 */
	public class TimerListAdapter extends BaseAdapter {
		private ViewHolder holder;
		private Context ctx;
		
		public TimerListAdapter(Context ctx) {
			this.ctx = ctx;
		}

		@Override
		public int getCount() {
			return aTimers.size();
		}

		@Override
		public Object getItem(int position) {
			// The position itself is returned; callers go to aTimers for the data.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A new row is built only when no view can be reused. The holder is kept as the row's
			// tag so reuse and updateView can reach the child views.
			if (convertView == null) {
				holder = new ViewHolder();
				
				holder.tvTitle = new TextView(ctx);
				holder.tvTitle.setLayoutParams(
						new LinearLayout.LayoutParams(
								0, LinearLayout.LayoutParams.WRAP_CONTENT, 4));
				holder.tvTitle.setTextSize(
						TypedValue.COMPLEX_UNIT_PX, tsTitle);
				holder.tvTitle.setSingleLine(true);
				holder.tvTitle.setHint(R.string.timer_list_act_tv_timer_title_empty);
				holder.tvTitle.setEllipsize(TextUtils.TruncateAt.END);
				holder.tvTitle.setPadding(pad * 2, pad * 2, 0, 0);

				holder.tvFullTime = new TextView(ctx);
				holder.tvFullTime.setLayoutParams(
						new LinearLayout.LayoutParams(
								0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
				holder.tvFullTime.setGravity(Gravity.RIGHT);
				holder.tvFullTime.setTextSize(
						TypedValue.COMPLEX_UNIT_PX, tsFullTime);
				
				holder.llTitle = new LinearLayout(ctx);
				holder.llTitle.setLayoutParams(
						new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				holder.llTitle.setOrientation(LinearLayout.HORIZONTAL);
				holder.llTitle.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
				holder.llTitle.addView(holder.tvTitle);
				holder.llTitle.addView(holder.tvFullTime);
				
				holder.tvTime = new TextView(ctx);
				holder.tvTime.setLayoutParams(
						new LinearLayout.LayoutParams(
								0, LinearLayout.LayoutParams.WRAP_CONTENT, 5));
				holder.tvTime.setGravity(Gravity.CENTER);
				holder.tvTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, tsTimer);
	
				holder.ivStart = new ImageView(ctx);
				holder.ivStart.setLayoutParams(
						new LinearLayout.LayoutParams(
								0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
				holder.ivStart.setAdjustViewBounds(true);
				
				holder.ivReset = new ImageView(ctx);
				holder.ivReset.setLayoutParams(
						new LinearLayout.LayoutParams(
								0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
				holder.ivReset.setAdjustViewBounds(true);
				
				holder.ivDelete = new ImageView(ctx);
				holder.ivDelete.setLayoutParams(
						new LinearLayout.LayoutParams(
								0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
				holder.ivDelete.setAdjustViewBounds(true);
				
				// Each state list shows the pressed image while touched and the normal image
				// otherwise.
				StateListDrawable resetDrawable = new StateListDrawable();
				resetDrawable.addState(new int[]{android.R.attr.state_pressed}, r.getDrawable(R.drawable.ib_icon_timer_reset_pressed));
		    	resetDrawable.addState(new int[]{android.R.attr.state_focused}, r.getDrawable(R.drawable.ib_icon_timer_reset));
		    	resetDrawable.addState(new int[]{}, r.getDrawable(R.drawable.ib_icon_timer_reset));

				StateListDrawable deleteDrawable = new StateListDrawable();
				deleteDrawable.addState(new int[]{android.R.attr.state_pressed}, r.getDrawable(R.drawable.ib_icon_timer_delete_pressed));
		    	deleteDrawable.addState(new int[]{android.R.attr.state_focused}, r.getDrawable(R.drawable.ib_icon_timer_delete));
		    	deleteDrawable.addState(new int[]{}, r.getDrawable(R.drawable.ib_icon_timer_delete));
				
				holder.ivReset.setImageDrawable(resetDrawable);
				holder.ivDelete.setImageDrawable(deleteDrawable);
		    	
				holder.llTimer = new LinearLayout(ctx);
				holder.llTimer.setLayoutParams(
						new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				holder.llTimer.setOrientation(LinearLayout.HORIZONTAL);
				holder.llTimer.setGravity(Gravity.CENTER);
				holder.llTimer.addView(holder.tvTime);
				holder.llTimer.addView(holder.ivStart);
				holder.llTimer.addView(holder.ivReset);
				holder.llTimer.addView(holder.ivDelete);
				
				// The horizontal style gives a bar whose max and progress are set per row below.
				holder.pbCurrent = new ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal);
				holder.pbCurrent.setLayoutParams(
						new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				
				holder.llMain = new LinearLayout(ctx);
				holder.llMain.setLayoutParams(
						new AbsListView.LayoutParams(
								AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
				holder.llMain.setOrientation(LinearLayout.VERTICAL);
				holder.llMain.setGravity(Gravity.CENTER);
				holder.llMain.setPadding(pad * 2, 0, pad * 2, 0);
				holder.llMain.addView(holder.llTitle);
				holder.llMain.addView(holder.llTimer);
				holder.llMain.addView(holder.pbCurrent);
				
				holder.llMain.setTag(holder);
			} else {
				// A reused row keeps its views and listeners. Everything that depends on the
				// position is set again below.
				holder = (ViewHolder) convertView.getTag();
			}
			holder.tvTitle.setText(aTimers.get(position).title);
			holder.tvFullTime.setText(secToHHMMSS(aTimers.get(position).totalSec));
			holder.tvTime.setText(secToHHMMSS(
					(int) ((aTimers.get(position).remainMillis + 999L) / 1000L)));
			
			if (aTimers.get(position).isCounting) {
				holder.ivStart.setImageResource(R.drawable.ib_icon_timer_pause);
			} else {
				holder.ivStart.setImageResource(R.drawable.ib_icon_timer_play);
			}
			
			// The int cast holds while totalSec × 1000 fits in an int, which means up to 2,147,483
			// s.
			holder.pbCurrent.setMax((int) (aTimers.get(position).totalSec * 1000L));
			holder.pbCurrent.setProgress((int) (
					(aTimers.get(position).totalSec * 1000L) - aTimers.get(position).remainMillis));

			holder.ivStart.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Pausing only clears the flag, since remainMillis is already current from
						// the last message. Starting with 0 left shows DLG_ALERT_0_REMAIN instead.
						if (aTimers.get(position).isCounting) {
							aTimers.get(position).isCounting = false;
						} else {
							if (aTimers.get(position).remainMillis > 0) {
								if (!isCountingTimer()) {
									doBindService();
								}
								aTimers.get(position).isCounting = true;
							} else {
								showDialog(DLG_ALERT_0_REMAIN);
							}
						}
						// The row is saved whether or not the state changed.
						dbHelper.open();
						dbHelper.updateTimerRow(
								aTimers.get(position).rowId,
								aTimers.get(position).title,
								aTimers.get(position).totalSec,
								aTimers.get(position).remainMillis,
								null);
						dbHelper.close();
					}
			});

			holder.ivReset.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					aTimers.get(position).resetTimer();
					dbHelper.open();
					dbHelper.updateTimerRow(
								aTimers.get(position).rowId,
								aTimers.get(position).title,
								aTimers.get(position).totalSec,
								aTimers.get(position).remainMillis,
								null);
					dbHelper.close();
					// Redraws every row so the reset timer's time, icon and bar show at once.
					notifyDataSetChanged();
				}
			});
			
			holder.ivDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The delete dialog reads clickedItem when OK is pressed.
					clickedItem = position;
					showDialog(DLG_ALERT_DELETE);
				}
			});
			
			return holder.llMain;
		}
		
	}
	
	/**
	 * Holds the views of one built row, so they need no lookup when the row is reused.
	 */
	public class ViewHolder {
		TextView tvTitle, tvFullTime, tvTime;
		ImageView ivStart, ivReset, ivDelete;
		ProgressBar pbCurrent;
		LinearLayout llMain, llTitle, llTimer;
	}
	
	// Scale sizes to the screen width
	private void setSizeMembers() {
		// Every size is a fraction of the screen width: at 1080 px, pad is 10 and the text sizes
		// are 48.6, 32.4, 86.4 and 64.8 px.
		pad = (int) (screenW * 0.01f);
		tsTitle = screenW * 0.045f;
		tsFullTime = screenW * 0.03f;
		tsTimer = screenW * 0.08f;
		tsBtn = screenW * 0.06f;
	}
	
	/**
	 * Runs on each resume, and sets only the empty-list text size.
	 */
	private void setTextSize() {
		tvEmpty.setTextSize(TypedValue.COMPLEX_UNIT_PX, tsBtn);
	}
	/**
	 * Pixel text sizes from setSizeMembers. getView applies them as COMPLEX_UNIT_PX.
	 */
	private float tsTitle, tsFullTime, tsTimer, tsBtn;

}
