package telvetro.helper.toast;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

/**
 * One shared Toast is reused so a new message replaces the visible one instead of queueing behind
 * it.
 */
public class ToastManager {
	private static Toast toast = null;
	public static void makeToast(Context context, String text, int duration) {
		if (toast != null) {
			toast.cancel();
			toast.setText(text);
			toast.setDuration(duration);
		}
		else
			toast = Toast.makeText(context, text, duration);
		toast.show();
	}
	public static void makeToast(Context context, int id, int duration) {
		Resources resources = context.getResources();
		makeToast(context, resources.getString(id), duration);
	}
}
