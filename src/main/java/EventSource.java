/**
 * A component whose event processing is open to the canvas that embeds it.
 */
public interface EventSource {
	/**
	 * Lets the canvas hand the component an event directly.
	 */
	void processEvent(java.awt.AWTEvent e);
}
