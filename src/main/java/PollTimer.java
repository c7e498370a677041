import java.util.Timer;
import java.util.TimerTask;

/**
 * One-shot timer for background polling: calls
 * {@link SmsClientMidlet#pollNow()} once after the given delay.
 */
public class PollTimer extends TimerTask {

	private Timer timer = new Timer();

	public PollTimer ( int seconds ) {
		// Long arithmetic: in int, seconds * 1000 would overflow past 2147483 seconds, about 24
		// days.
		timer.schedule(this, seconds * 1000l);
	}


	public final void run () {
		timer.cancel(); // one poll only; the poll starts the next timer
		SmsClientMidlet.pollNow();
	}


	/**
	 * Stop the timer and its thread.
	 */
	public final boolean cancel () {
		timer.cancel();
		return super.cancel();
	}

}
