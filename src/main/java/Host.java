import java.awt.image.ImageObserver;

/**
 * Tracks the bitmaps drawn in a frame and observes their loading.
 */
public interface Host {
	/**
	 * Supplies the observer to pass when drawing this bitmap, so its loading is observed.
	 */
	ImageObserver observerFor(Bitmap b);

	void trackBitmap(Bitmap b);
}
