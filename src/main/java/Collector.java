import java.awt.Component;
import java.awt.Graphics2D;
import java.util.Set;

/**
 * A named painter: draws the image of its name, loaded through the loader set with setLoader,
 * stretched over the rectangle it is given.
 */
public class Collector {
	/**
	 * One loader for every Collector; it must be set before the first paint, or nothing is drawn.
	 */
	private static ResourceLoader loader;
	private final String name;
	private Bitmap bitmap;

	private Collector(String name) {
		this.name = name;
	}

	public static void setLoader(ResourceLoader resourceLoader) {
		loader = resourceLoader;
	}

	public static Collector forName(String name) {
		return new Collector(name);
	}

	private Bitmap getBitmap() {
		// Loaded on first use; a null result is asked for again on the next paint.
		if (bitmap == null && loader != null)
			bitmap = loader.loadBitmap(name);
		return bitmap;
	}

	public void paint(Graphics2D g, int x, int y, int w, int h, Host host, Component component) {
		Bitmap b = getBitmap();
		if (b != null && b.getImage() != null)
			g.drawImage(b.getImage(), x, y, w, h, host == null ? component : host.observerFor(b));
	}

	public void collectObservers(Set s) {
		SceneItem.collectOneInto(s, getBitmap());
	}
}
