import java.util.Timer;
import java.util.TimerTask;

/**
 * Coalesces repaint requests: at most one repaint is pending, and it runs no sooner than the
 * interval after the last frame began. The repaint goes through the callback's invoke().
 */
public class RepaintScheduler {
	/**
	 * A daemon timer shared by every scheduler, so a pending repaint does not keep the JVM
	 * running.
	 */
	private static final Timer timer = new Timer(true);

	private final Callback2 target;
	private final long intervalMs;
	private long lastBegin;
	private boolean pending;

	public RepaintScheduler(Callback2 target, long intervalMs) {
		this.target = target;
		this.intervalMs = intervalMs;
	}

	/**
	 * Called when a frame starts drawing: the pending request is served.
	 */
	public synchronized void begin() {
		pending = false;
		lastBegin = System.currentTimeMillis();
	}

	public void request() {
		long delay;
		synchronized (this) {
			if (pending)
				return;
			// Stays true until begin(), so later requests are dropped until a frame starts.
			pending = true;
			// For example, lastBegin 1000, interval 40 and now 1010 give a wait of 30 ms.
			delay = lastBegin + intervalMs - System.currentTimeMillis();
		}
		if (delay <= 0) {
			// Runs outside the lock, so the callback can call begin().
			target.invoke();
			return;
		}
		timer.schedule(new TimerTask() {
			public void run() {
				target.invoke();
			}
		}, delay);
	}
}
