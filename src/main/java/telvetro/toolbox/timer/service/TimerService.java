/*
 * Runs a single 100 ms tick chain on the main looper that messages every registered client, and
 * switches the foreground state on request. Client changes and ticks all run on the same looper,
 * so mClients needs no locking. The chain starts when the first client registers and ends itself
 * at the first tick that finds no clients.
 */
package telvetro.toolbox.timer.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import androidx.core.app.NotificationCompat;

import com.telvetro.maxtimer.R;

import java.util.ArrayList;

/**
 * Sends each registered client message 3 at a steady interval. Messages: 1 registers msg.replyTo,
 * 2 unregisters it, 5 (client stopped) keeps counting in the foreground, 4 (client resumed) leaves
 * it.
 */
public class TimerService extends Service {
	private static final long TICK_MILLIS = 100L;
	private static final int NOTIFICATION_ID_COUNTING = 1001;
	/**
	 * Clients in registration order; a client registered twice is held twice and receives two
	 * messages per tick.
	 */
	private final ArrayList<Messenger> mClients = new ArrayList<Messenger>();

	// Ticks run on the main looper.
	private final Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// Registers the sender's reply Messenger; ticks start only on the move from zero
				// clients to one.
				mClients.add(msg.replyTo);
				if (mClients.size() == 1) {
					// One tick chain, even when a client comes back before the last tick ran.
					removeCallbacks(mTick);
					postDelayed(mTick, TICK_MILLIS);
				}
				break;
			case 2:
				// Removes one matching entry. The tick chain is not cancelled here; it stops at
				// its next run if this was the last client.
				mClients.remove(msg.replyTo);
				break;
			case 4:
				// Drops the foreground state and removes its ongoing notification.
				stopForeground(STOP_FOREGROUND_REMOVE);
				break;
			case 5:
				startForeground(NOTIFICATION_ID_COUNTING, makeCountingNotification());
				break;
			}
		}
	};
	private final Messenger mMessenger = new Messenger(mHandler);

	private final Runnable mTick = new Runnable() {
		@Override
		public void run() {
			// Walks backward so that removing a client by index does not skip the next one.
			for (int i = mClients.size() - 1; i >= 0; i--) {
				try {
					mClients.get(i).send(Message.obtain(null, 3));
				} catch (RemoteException e) {
					// A failed send means the client can no longer be reached, so it is dropped
					// and the loop goes on.
					mClients.remove(i);
				}
			}
			// Reposts only while clients remain; once none are left the chain ends, and the next
			// registration starts a new one.
			if (!mClients.isEmpty())
				mHandler.postDelayed(this, TICK_MILLIS);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		// Every binding gets the same Messenger, so all clients talk to one handler.
		return mMessenger.getBinder();
	}

	@Override
	public void onDestroy() {
		// Cancels a pending tick so it cannot run after the service is gone.
		mHandler.removeCallbacks(mTick);
		stopForeground(STOP_FOREGROUND_REMOVE);
		super.onDestroy();
	}

	private Notification makeCountingNotification() {
		String[] strings = getResources().getStringArray(R.array.timer_notification_text);
		// Posted on the timer channel whose id comes from resources; the first two strings of the
		// array give the title and the text.
		return new NotificationCompat.Builder(this, getString(R.string.timer_noti_channel_id))
				.setSmallIcon(R.drawable.ic_noti_timer)
				.setContentTitle(strings[0])
				.setContentText(strings[1])
				.setOngoing(true)
				.build();
	}
}
