import java.applet.AudioClip;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The host the tests hand to the toolkit: images and clips the tests put in, sent messages and
 * logged errors recorded.
 */
public class TestHost extends Clock {
	public final Map<String, Bitmap> images = new HashMap<String, Bitmap>();
	public final Map<String, AudioClip> clips = new HashMap<String, AudioClip>();
	/** Handed out in order by loadAlternate; null when used up. */
	public final List<AudioClip> alternates = new ArrayList<AudioClip>();
	/**
	 * Copy-on-write, so messages sent from another thread can be added while a test reads the
	 * list.
	 */
	public final List<ConfigNode> sent = new CopyOnWriteArrayList<ConfigNode>();
	public final List<String> logged = new ArrayList<String>();
	public final List<Throwable> errors = new ArrayList<Throwable>();
	public String sessionId = "session-1";

	/**
	 * Gives Bitmap.EMPTY, never null, for a key no test put in.
	 */
	public Bitmap loadBitmap(String key) {
		Bitmap b = images.get(key);
		return b == null ? Bitmap.EMPTY : b;
	}

	public AudioClip loadClip(String path) {
		// Null for a path no test put in.
		return clips.get(path);
	}

	public AudioClip loadAlternate(String path) {
		return alternates.isEmpty() ? null : alternates.remove(0);
	}

	public void send(ConfigNode message) {
		sent.add(message);
	}

	public String getSessionId() {
		return sessionId;
	}

	/**
	 * Synchronized because errors come from the action queue's thread.
	 */
	public synchronized void log(String msg, Throwable t, Object detail) {
		logged.add(msg);
		errors.add(t);
	}
}
