/**
 * Shows an image over an item: the parameter string is the key of the image in the host. The
 * image is named after the item, so the canvas draws it centred on the item, one layer above it,
 * and drops it with the item.
 */
public class ImageFactory extends ParamMapParser {

	public void attach(SceneItem item, String params) {
		Canvas canvas = item.getContainer();
		// Depth one above the item draws the image over it. The key is trimmed, and a missing key
		// gives Bitmap.EMPTY rather than null.
		ImageBox box = new ImageBox(item.getDepth() + 1, canvas.getHost().loadBitmap(params.trim()), null, null, null);
		// named after the item, it is drawn relative to the item's centre
		box.addEffect(new Transition(0, 0));
		box.setDescription(item.getLabel());
		canvas.addItemNow(box);
	}
}
