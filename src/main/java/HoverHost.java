/**
 * A component that holds a text view which takes hover enter and exit.
 */
public interface HoverHost {
	/**
	 * The text view that receives this component's hover enter and exit.
	 */
	FontUtil getHoverTarget();
}
