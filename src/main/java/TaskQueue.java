import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Runs actions in due order on a worker thread of its own, off the paint thread. An action that
 * throws is reported and the queue goes on with the next one.
 */
public class TaskQueue implements Runnable {
	/**
	 * Used only by submit; every other instance has its own worker.
	 */
	private static final TaskQueue shared = new TaskQueue();
	private final List pending = new ArrayList();
	private Thread worker;

	public static void submit(Action a) {
		shared.enqueue(a);
	}

	public synchronized void enqueue(Action a) {
		// Scanning from the end puts a new action after any with the same due time, so ties run in
		// the order they were enqueued.
		int i = pending.size();
		// nanoTime values are compared by difference, as they may be negative.
		while (i > 0 && ((Action) pending.get(i - 1)).getDueNanos() - a.getDueNanos() > 0)
			i--;
		pending.add(i, a);
		// The worker starts on demand and is a daemon, so it never keeps the JVM alive; next()
		// clears it once the list is empty.
		if (worker == null) {
			worker = new Thread(this);
			worker.setDaemon(true);
			worker.start();
		}
		// Wakes a worker waiting on a later head, so an earlier new action is not held back.
		notifyAll();
	}

	/**
	 * Removes only pending actions; one already running is not stopped. A null key removes
	 * nothing.
	 */
	public synchronized void cancel(String key) {
		for (Iterator it = pending.iterator(); it.hasNext();)
			if (key != null && key.equals(((Action) it.next()).getKey()))
				it.remove();
	}

	public synchronized void clear() {
		pending.clear();
	}

	protected synchronized List takeAll(String key) {
		List taken = new ArrayList();
		for (Iterator it = pending.iterator(); it.hasNext();) {
			Action a = (Action) it.next();
			if (key != null && key.equals(a.getKey())) {
				taken.add(a);
				it.remove();
			}
		}
		return taken;
	}

	private synchronized Action next() throws InterruptedException {
		while (true) {
			if (pending.isEmpty()) {
				// Cleared under the same lock enqueue checks, so no enqueued action is left
				// without a worker.
				worker = null;
				return null;
			}
			long waitNanos = ((Action) pending.get(0)).getDueNanos() - System.nanoTime();
			if (waitNanos <= 0)
				return (Action) pending.remove(0);
			// Rounds up by 1 ms, so the wait is never wait(0), which would block until notified:
			// 1,500,000 ns waits 2 ms.
			wait(waitNanos / 1000000L + 1);
		}
	}

	public void run() {
		try {
			for (Action a = next(); a != null; a = next())
				run(a);
		} catch (InterruptedException e) {
			// An interrupt ends this worker; actions still pending wait until the next enqueue
			// starts another.
			synchronized (this) {
				worker = null;
			}
		}
	}

	/**
	 * Catches Throwable so that even an Error leaves the worker running.
	 */
	protected void run(Action a) {
		try {
			a.execute();
		} catch (Throwable t) {
			failed(a, t);
		}
	}

	protected void failed(Action a, Throwable t) {
		t.printStackTrace();
	}
}
