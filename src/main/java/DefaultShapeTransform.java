import java.awt.Shape;

/**
 * Transition with convenience constructors. Integer.MAX_VALUE and Float.NaN appear to mean "leave
 * unchanged".
 */
public class DefaultShapeTransform extends Transition {
    public DefaultShapeTransform(int duration) {
        this(duration, Integer.MAX_VALUE, false);
    }
    public DefaultShapeTransform(int duration, float moveT) {
        this(duration, Integer.MAX_VALUE, Integer.MAX_VALUE, moveT,
                Float.NaN, Integer.MAX_VALUE, false);
    }

    public DefaultShapeTransform(int duration,  int opacity, boolean moveOnly) {
        this(duration, Integer.MAX_VALUE,Integer.MAX_VALUE, Float.NaN,
                Float.NaN, opacity, moveOnly);
    }



    public DefaultShapeTransform(int duration, boolean moveOnly) {
        this(duration, Integer.MAX_VALUE, moveOnly);
    }

    public DefaultShapeTransform(int duration, int destX) {
        // The two-int form uses duration 0, and its first argument becomes the period.
        this(0, duration, destX);
    }



    public DefaultShapeTransform(int duration, int period, int destX) {
        this(duration, period, destX, Float.NaN, Float.NaN, Integer.MAX_VALUE, false);
    }

    public DefaultShapeTransform(int duration, int period, int destX,
            float xScale, float rotation, int destOpacity, boolean moveOnly) {
        this(duration, period, destX, xScale, rotation, destOpacity, moveOnly, NO_SHAPE);
    }


 public DefaultShapeTransform(int duration, int period, int destX,
            float xScale, float rotation, int destOpacity, boolean moveOnly, Shape newShape) {
        // A single scale is used for both x and y.
        this(duration, period, destX, xScale,xScale, rotation, destOpacity, moveOnly, newShape);
    }


	public DefaultShapeTransform(int duration, int period, int destX,
			float xScale, float yScale, float rotation, int destOpacity,
			boolean moveOnly, Shape newShape) {
		super(duration, period, destX, xScale, yScale,rotation, destOpacity,
				moveOnly, newShape);
	}
}
