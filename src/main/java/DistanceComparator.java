/*
 * Orders SceneItems by the squared distance from their centers to a fixed point, nearest first;
 * squaring skips the square root without changing the order.
 */
import java.awt.geom.Point2D;
import java.util.Comparator;

public class DistanceComparator implements Comparator {
	private final int centerX, centerY;
	public DistanceComparator(final int centerX, final int centerY) {
		this.centerX = centerX;
		this.centerY = centerY;
	}
	public int compare(Object obj1, Object obj2) {
		final SceneItem item1 = (SceneItem) obj1;
		final SceneItem item2 = (SceneItem) obj2;
		final double distance1 = distanceSquared(item1);
		final double distance2 = distanceSquared(item2);
		// A NaN coordinate makes both tests false, so that item compares greater.
		return distance1 < distance2? -1 : (distance1 == distance2? 0 : 1);
	}
	private final double distanceSquared(final SceneItem item) {
		final Point2D point = item.getCenter();
		double dx = point.getX()-centerX;
		double dy = point.getY()-centerY;
		return dx*dx + dy*dy;
	}
}
