/**
 * Decides which items a search over the canvas accepts.
 */
public interface ItemFilter {
	/**
	 * Receives items as plain Object, so check the type before casting.
	 */
	boolean accepts(Object o);
}
