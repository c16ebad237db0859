/*
 * Gives Transition a set of shorter constructors that all chain down to the nine-argument one,
 * which hands everything to the superclass. Each shorter form fills the arguments it does not take
 * with fixed values: Integer.MAX_VALUE for position and opacity, Float.NaN for scale and rotation,
 * false for moveOnly and NO_SHAPE for the shape. How Transition reads those values is decided
 * there.
 */
import java.awt.Shape;

public class DefaultShapeTransform extends Transition {
    public DefaultShapeTransform(int duration) {
        // Delegates to the (duration, opacity, moveOnly) form with opacity Integer.MAX_VALUE and
        // moveOnly false.
        this(duration, Integer.MAX_VALUE, false);
    }
    public DefaultShapeTransform(int duration, float scale) {
        // Only the scale is given; the one value later becomes both xScale and yScale.
        this(duration, Integer.MAX_VALUE, Integer.MAX_VALUE, scale,
                Float.NaN, Integer.MAX_VALUE, false);
    }

    public DefaultShapeTransform(int duration,  int opacity, boolean moveOnly) {
        this(duration, Integer.MAX_VALUE,Integer.MAX_VALUE, Float.NaN,
                Float.NaN, opacity, moveOnly);
    }



    public DefaultShapeTransform(int duration, boolean moveOnly) {
        // Same as the duration-only form, but the caller chooses moveOnly.
        this(duration, Integer.MAX_VALUE, moveOnly);
    }

    public DefaultShapeTransform(int x, int y) {
        // The two-int form uses duration 0.
        this(0, x, y);
    }



    public DefaultShapeTransform(int duration, int x, int y) {
        this(duration, x, y, Float.NaN, Float.NaN, Integer.MAX_VALUE, false);
    }

    public DefaultShapeTransform(int duration, int x, int y,
            float xScale, float rotation, int destOpacity, boolean moveOnly) {
        this(duration, x, y, xScale, rotation, destOpacity, moveOnly, NO_SHAPE);
    }


 public DefaultShapeTransform(int duration, int x, int y,
            float xScale, float rotation, int destOpacity, boolean moveOnly, Shape newShape) {
        // A single scale argument is passed twice, so x and y scale stay equal.
        this(duration, x, y, xScale,xScale, rotation, destOpacity, moveOnly, newShape);
    }


	public DefaultShapeTransform(int duration, int x, int y,
			float xScale, float yScale, float rotation, int destOpacity,
			boolean moveOnly, Shape newShape) {
		super(duration, x, y, xScale, yScale,rotation, destOpacity,
				moveOnly, newShape);
	}
}
