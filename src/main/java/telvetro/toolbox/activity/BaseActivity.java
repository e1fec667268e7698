/*
 * Sets up resources and the screen width in onCreate, so subclasses must call super.onCreate
 * before they use r or screenW. The permission helpers check each name against the runtime grant
 * state, and one of them also writes the results to default shared preferences. The notification
 * check reports app-wide and per-channel blocking as numeric codes for the subclass to act on.
 */
package telvetro.toolbox.activity;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;

import telvetro.helper.adcontroller.BannerAdController;

/**
 * Base of the tool activities: screen size members, permission helpers and the notification check.
 */
public class BaseActivity extends Activity {
	/**
	 * Uses the runtime subclass's simple name, so each tool activity logs under its own class
	 * name.
	 */
	protected final String TAG = getClass().getSimpleName();
	protected String[] permissions = new String[]{};
	protected BannerAdController bac;
	protected Resources r;
	protected int screenW, pad;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		r = getResources();
		// Read once at creation, so this keeps the width from the time the activity was created.
		screenW = r.getDisplayMetrics().widthPixels;
	}

	protected boolean needCheckPermissions(String[] permissions) {
		return !isAllPermissionsGranted(permissions);
	}

	protected boolean isAllPermissionsGranted(String[] permissions) {
		// An empty array passes trivially, so needCheckPermissions is false for the default empty
		// permissions.
		for (String permission : permissions) {
			if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
				return false;
		}
		return true;
	}

	protected void storePermissionResultToPreference(String[] permissions) {
		// Each permission name keeps whether it is granted now.
		SharedPreferences.Editor editor =
				PreferenceManager.getDefaultSharedPreferences(this).edit();
		for (String permission : permissions) {
			// A denial is written as false rather than left absent, so a reader can tell a
			// recorded denial from no record.
			editor.putBoolean(permission, checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
		}
		editor.apply();
	}

	/**
	 * 100004 when the app's notifications are off, 100005 when the channel is off, 0 otherwise.
	 */
	protected int checkNotificationEnabled(Context context, String channelId) {
		NotificationManager nm = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
		if (!nm.areNotificationsEnabled())
			return 100004;
		NotificationChannel channel = nm.getNotificationChannel(channelId);
		// A channel that does not exist yet is not treated as blocked; only an existing channel
		// set to IMPORTANCE_NONE gives the channel code.
		if (channel != null && channel.getImportance() == NotificationManager.IMPORTANCE_NONE)
			return 100005;
		return 0;
	}
}
