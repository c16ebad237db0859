import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The canvas's sound queue: plays each sound action when it falls due. play(id) plays at once the
 * pending sounds of that id, or else replays the last one played under it.
 */
public class SoundQueue extends TaskQueue {
	private final Map played = new HashMap();

	protected void run(Action a) {
		if (a.getKey() != null) {
			synchronized (played) {
				// The last action run under each key is kept for replay.
				played.put(a.getKey(), a);
			}
		}
		super.run(a);
	}

	public void play(String id) {
		// Taken out of the pending list, so these will not run again when they fall due.
		List due = takeAll(id);
		if (due.isEmpty()) {
			synchronized (played) {
				if (played.get(id) != null)
					due.add(played.get(id));
			}
		}
		// Runs on the caller's thread, not on the queue's worker.
		for (Iterator it = due.iterator(); it.hasNext();)
			run((Action) it.next());
	}
}
