/**
 * Something that draws bitmaps and can name them, so they are kept tracked.
 */
public interface Animated {
	/**
	 * Adds to s the bitmaps it draws; the set is raw.
	 */
	void collectObservers(java.util.Set s);
}
