/**
 * Contract for objects bound to a scene item by a parameter string.
 */
public interface Attachable {

	public void attach(SceneItem context, String params);
}
