/**
 * A message delivered through the host's Dispatcher; its command names its type.
 */
public interface Message {
	/**
	 * The type that listeners are added for is matched against this command.
	 */
	public String getCommand();
}
