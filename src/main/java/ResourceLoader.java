import java.applet.AudioClip;

/**
 * The application's host, handed in with new Canvas(host, w, h). Applications extend Clock, which
 * implements the services every host shares.
 */
public interface ResourceLoader {
	/** Never null: Bitmap.EMPTY when the image is missing. */
	Bitmap loadBitmap(String key);

	/**
	 * Shared per path; use loadAlternate when voices must overlap.
	 */
	AudioClip loadClip(String path);

	/** A separate clip for the same path, so voices can overlap; null when missing. */
	AudioClip loadAlternate(String path);

	void onFrame(Renderable r, float renderMs);

	void log(String msg, Throwable t, Object detail);

	void send(ConfigNode message);

	ConfigNode.Factory getNodeFactory();

	String getSessionId();

	void scheduleAction(Action a);

	void cancelTasks(String key);

	Dispatcher getDispatcher();
}
