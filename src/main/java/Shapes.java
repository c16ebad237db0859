import java.awt.Image;
import java.awt.geom.Point2D;
import java.awt.image.PixelGrabber;

public class Shapes {
	/**
	 * True when the point is excluded: no bitmap, a point outside it, or a transparent pixel.
	 */
	public static boolean hitTest(Bitmap bitmap, Point2D p) {
		Image image = bitmap == null ? null : bitmap.getImage();
		if (image == null)
			return true;
		// floor, not a cast, so -0.5 becomes -1 and is excluded rather than truncated into column
		// 0.
		int x = (int) Math.floor(p.getX()), y = (int) Math.floor(p.getY());
		if (x < 0 || y < 0 || x >= image.getWidth(null) || y >= image.getHeight(null))
			return true;
		int[] pixel = new int[1];
		PixelGrabber grabber = new PixelGrabber(image, x, y, 1, 1, pixel, 0, 1);
		try {
			// A grab that fails or is interrupted counts as excluded.
			if (!grabber.grabPixels())
				return true;
		} catch (InterruptedException e) {
			return true;
		}
		// Alpha is the top byte of the ARGB pixel; only a fully transparent pixel is excluded.
		return (pixel[0] >>> 24) == 0;
	}
}
