/**
 * Told when an item joins or leaves a canvas.
 */
public interface RenderListener {
	void onItemAdded(SceneItem item);

	void onItemRemoved(SceneItem item);
}
