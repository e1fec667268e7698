package telvetro.helper.toast;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

/**
 * One shared Toast: a new message cancels the visible one and takes its place instead of queueing
 * behind it. A cancelled toast may not show again, so each message gets a new one.
 */
public class ToastManager {
	private static Toast toast = null;
	public static void makeToast(Context context, String text, int duration) {
		if (toast != null)
			toast.cancel();
		toast = Toast.makeText(context, text, duration);
		toast.show();
	}
	public static void makeToast(Context context, int id, int duration) {
		Resources resources = context.getResources();
		makeToast(context, resources.getString(id), duration);
	}
}
