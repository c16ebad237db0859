/*
 * Wraps an image that may be null, plus a property map that is never null. A null image draws
 * nothing, reports size 0 and counts as drawn. EMPTY and BLANK both have no image and differ only
 * by identity.
 */
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.ImageObserver;
import java.util.Collections;
import java.util.Map;

/**
 * An image with the metadata its loader attached (offsets, flags).
 */
public class Bitmap {
	/** Missing image, compared by identity. */
	public static final Bitmap EMPTY = new Bitmap(null, null);
	/** Placeholder that draws nothing. */
	public static final Bitmap BLANK = new Bitmap(null, null);
	private final Image image;
	private final Map props;

	public Bitmap(Image image, Map props) {
		this.image = image;
		this.props = props == null ? Collections.EMPTY_MAP : props;
	}

	public static Bitmap of(Image image) {
		// A null image gives null, not EMPTY.
		return image == null ? null : new Bitmap(image, null);
	}

	public Image getImage() {
		return image;
	}

	public int getWidth(ImageObserver observer) {
		return image == null ? 0 : image.getWidth(observer);
	}

	public int getHeight(ImageObserver observer) {
		return image == null ? 0 : image.getHeight(observer);
	}

	public boolean draw(Graphics2D g, int x, int y, ImageObserver observer) {
		return image == null || g.drawImage(image, x, y, observer);
	}

	public int getInt(String key, int def) {
		Object v = props.get(key);
		// Parses the trimmed text, so " 12 " gives 12; text that is not a number throws
		// NumberFormatException.
		return v == null ? def : Integer.parseInt(v.toString().trim());
	}

	public boolean hasFlag(String key) {
		return props.containsKey(key);
	}

	public int getLayoutWidth(ImageObserver observer, int containerWidth) {
		return Math.max(0, getWidth(observer));
	}

	public int getLayoutHeight(ImageObserver observer) {
		return Math.max(0, getHeight(observer));
	}

	public boolean isLoaded() {
		// getWidth returns -1 while the image is still loading, so this stays false until both
		// sizes are known and positive.
		return image != null && image.getWidth(null) > 0 && image.getHeight(null) > 0;
	}
}
