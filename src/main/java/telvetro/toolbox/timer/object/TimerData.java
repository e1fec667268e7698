/*
 * Holds one timer's stored fields plus an in-memory counting flag, which starts false and is not
 * written by the database adapter.
 */
package telvetro.toolbox.timer.object;

public class TimerData {
	public long rowId;
	public String title;
	public int totalSec;
	public long remainMillis;
	public boolean isCounting;

	public TimerData(long rowId, String title, int totalSec, long remainMillis) {
		this.rowId = rowId;
		this.title = title;
		this.totalSec = totalSec;
		this.remainMillis = remainMillis;
	}

	// Stops the timer and puts its full time back.
	public void resetTimer() {
		isCounting = false;
		remainMillis = totalSec * 1000L;
	}
}
