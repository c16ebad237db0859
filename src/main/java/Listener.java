/**
 * Receives the messages of the types it was added for; returning true stops the delivery.
 */
public interface Listener {
	/**
	 * Return false to let the message reach the remaining listeners.
	 */
	public boolean handle(Message m);
}
