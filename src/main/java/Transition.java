/*
 * Describes a target pose for a SceneItem (position, X and Y scale, rotation in full turns, alpha
 * and an optional clip shape) held for a duration in milliseconds. paint applies the pose
 * directly, while paintBlended blends from another transition by the time elapsed since start and
 * applies the result to the RenderContext. start must run before paintBlended, isFinished and
 * getEndTime give meaningful timing, because startTime stays 0 until then. mergeFrom fills fields
 * that hold marker values (Integer.MAX_VALUE, NaN, NO_SHAPE) from another transition, and the
 * listeners run only through fireStart and fireEnd.
 */
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.RectangularShape;

/**
 * A set of graphical transformations applied to a SceneItem for a certain period of time.
 */
public class Transition {

    /**
     * Marker for "no shape given": pickShape replaces a shape equal to this with the other
     * transition's shape; Rectangle equality compares bounds, so any rectangle with these values
     * counts.
     */
    public static final Shape NO_SHAPE = new Rectangle(-1, -1, -1, -1);

    /**
     * Converted from milliseconds in the constructor, e.g. 250 becomes 250,000,000; zero or less
     * makes isFinished true at once.
     */
    protected final long durationNanos;

    public int posX;
    public int posY;

    public float scaleX;
    public float scaleY;

    /**
     * Measured in full turns, since applyTransform multiplies by 2π, so 0.25 rotates by 90
     * degrees.
     */
    public float rotation;
    public int alpha;
    public final boolean persistent;

    public Shape shape;

    /**
     * Zero means not started; start sets it only once.
     */
    protected long startTime;

    protected ComponentVisitor2 endListener;
    protected ComponentVisitor startListener;
    protected Easing easing;

    /**
     * Receives the linear progress and the duration in milliseconds and returns the progress used
     * for every blended value.
     */
    public interface Easing {
        public float ease(float value, long duration);
    }

    /**
     * Zero duration, so the transition counts as finished at once and only places the item.
     */
    public Transition(int x, int y) {
        this(0, x, y);
    }

    public Transition(int duration, int x, int y, Shape shape) {
        this(duration, x, y, 1f, 0f, 255, false, shape);
    }

    public Transition(int x, int y, Shape shape) {
        this(0, x, y, 1f, 0f, 255, false, shape);
    }

    public Transition(int duration, int x, int y, int alpha) {
        this(duration, x, y, 1f, 0f, alpha, false, null);
    }

    public Transition(int duration, int x, int y, int alpha, boolean persistent) {
        this(duration, x, y, 1f, 0f, alpha, persistent, null);
    }

    public Transition(int duration, int x, int y) {
        this(duration, x, y, 1f, 0f, 255, false);
    }

    public Transition(int duration, int x, int y, float scale, float rotation, int alpha, boolean persistent) {
        this(duration, x, y, scale, rotation, alpha, persistent, null);
    }

    /**
     * The single scale is used for both axes.
     */
    public Transition(int duration, int x, int y, float scale, float rotation, int alpha, boolean persistent, Shape shape) {
        this(duration, x, y, scale, scale, rotation, alpha, persistent, shape);
    }

    public Transition(int duration, int x, int y, float scaleX, float scaleY, float rotation, int alpha, boolean persistent, Shape shape) {
        this.persistent = persistent;
        durationNanos = duration * 1000000l;
        posX = x;
        posY = y;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.rotation = rotation;
        // Integer.MAX_VALUE is kept as the "unset" marker for mergeFrom; any other value is masked
        // to 0..255, e.g. 300 becomes 44.
        this.alpha = (alpha == Integer.MAX_VALUE) ? Integer.MAX_VALUE : alpha & 0xff;
        this.shape = shape;
    }

    public void setEasing(Easing easing) {
        this.easing = easing;
    }

    public void paint(RenderContext context, boolean centered, SceneItem item) {
        applyTransform(context, centered, item, posX, posY, scaleX, scaleY, rotation, alpha, shape);
    }

    public void paintBlended(Transition nearestEffect, RenderContext context, boolean centered, SceneItem item) {
        // Elapsed fraction, not clamped: 100 ms into a 400 ms transition gives 0.25, and past the
        // end the values extrapolate beyond this pose.
        float amount = (float) (context.getTimestamp() - startTime) / durationNanos;
        if (easing != null) {
            amount = easing.ease(amount, durationNanos / 1000000l);
        }
        Shape blendedShape;
        // When either side has no shape the other is used unblended; a null result applies no
        // clip.
        if (nearestEffect.shape == null) {
            blendedShape = shape;
        } else if (shape == null) {
            blendedShape = nearestEffect.shape;
        } else {
            // The nearest effect is the start value, so amount 0 gives its pose and 1 gives this
            // one.
            blendedShape = interpolateShape(nearestEffect.shape, shape, amount);
        }
        applyTransform(context, centered, item,
                lerpInt(nearestEffect.posX, posX, amount),
                lerpInt(nearestEffect.posY, posY, amount),
                lerp(nearestEffect.scaleX, scaleX, amount),
                lerp(nearestEffect.scaleY, scaleY, amount),
                lerp(nearestEffect.rotation, rotation, amount),
                lerpInt(nearestEffect.alpha, alpha, amount), blendedShape);
    }

    /**
     * Same blend as paintBlended but at a given amount; the result has a 10 ms duration, this
     * transition's persistent flag, and no start time, listeners or easing.
     */
    public Transition interpolate(Transition eff, float amount) {
        Shape shape2;
        if (eff.shape == null) {
            shape2 = shape;
        } else if (shape == null) {
            shape2 = eff.shape;
        } else {
            shape2 = interpolateShape(eff.shape, shape, amount);
        }
        int _x = lerpInt(eff.posX, posX, amount);
        int _y = lerpInt(eff.posY, posY, amount);
        float _s1 = lerp(eff.scaleX, scaleX, amount);
        float _s2 = lerp(eff.scaleY, scaleY, amount);
        float _r = lerp(eff.rotation, rotation, amount);
        int _a = lerpInt(eff.alpha, alpha, amount);
        return new Transition(10, _x, _y, _s1, _s2, _r, _a, persistent, shape2);
    }

    public float getProgress() {
        // Uses System.nanoTime and clamps to 0..1, unlike the unclamped fraction in paintBlended.
        float amount = (float) (System.nanoTime() - startTime) / durationNanos;
        if (amount < 0f) return 0f;
        if (amount > 1f) return 1f;
        return amount;
    }

    /**
     * Ellipses and arcs are blended through their bounding rectangles and rebuilt; any other pair,
     * mixed kinds included, becomes a plain Rectangle of the blended bounds.
     */
    protected Shape interpolateShape(Shape s1, Shape s2, float amount) {
        RectangularShape result;
        if (s1 instanceof Ellipse2D && s2 instanceof Ellipse2D) {
            Ellipse2D a = (Ellipse2D) s1;
            Ellipse2D b = (Ellipse2D) s2;
            // The Rectangle arguments fall into the last branch, so bounds are blended field by
            // field.
            Rectangle bounds = interpolateShape(a.getBounds(), b.getBounds(), amount).getBounds();
            result = new Ellipse2D.Double(bounds.x, bounds.y, bounds.width, bounds.height);
        } else if (s1 instanceof Arc2D && s2 instanceof Arc2D) {
            Arc2D a = (Arc2D) s1;
            Arc2D b = (Arc2D) s2;
            float start = lerp(a.getAngleStart(), b.getAngleStart(), amount);
            // Start and end angles are blended separately and the extent rebuilt as end minus
            // start; the arc type comes from the second shape.
            float end = lerp(a.getAngleStart() + a.getAngleExtent(),
                    b.getAngleStart() + b.getAngleExtent(), amount);
            Rectangle bounds = interpolateShape(a.getBounds(), b.getBounds(), amount).getBounds();
            result = new Arc2D.Double(bounds, start, end - start, b.getArcType());
        } else {
            Rectangle a = s1.getBounds();
            Rectangle b = s2.getBounds();
            int x = lerpInt(a.x, b.x, amount);
            int y = lerpInt(a.y, b.y, amount);
            int w = lerpInt(a.width, b.width, amount);
            int h = lerpInt(a.height, b.height, amount);
            result = new Rectangle(x, y, w, h);
        }
        return result;
    }

    protected float lerp(double a, double b, float amount) {
        return (float) (a * (1 - amount) + b * amount);
    }

    protected int lerpInt(int a, int b, float amount) {
        // Math.round rounds halves up: from 0 to 10 at 0.25 gives 2.5, which becomes 3.
        return Math.round(a * (1f - amount) + b * amount);
    }

    /**
     * Order matters: translate to the position, rotate about that origin, scale, clip in the
     * scaled space, then shift non-centered items by half their size so their center lands on
     * posX, posY.
     */
    protected void applyTransform(RenderContext context, boolean centered, SceneItem item, int posX, int posY, float scaleX, float scaleY, float rotation, int alpha, Shape shape) {
        int w = item.getWidth();
        int h = item.getHeight();
        int halfW = w / 2;
        int halfH = h / 2;
        int pivotX = 0;
        int pivotY = 0;
        context.translate(posX, posY);
        context.rotate((float) (rotation * 2 * Math.PI), pivotX, pivotY);
        context.scale(scaleX, scaleY);
        if (shape != null) context.setClip(shape);
        if (!centered) {
            context.translate(-halfW, -halfH);
        }
        // Only 0..254 fades, by multiplying the current alpha, e.g. 128 gives about 0.5; 255 and
        // Integer.MAX_VALUE leave it unchanged.
        if (alpha >= 0 && alpha < 255) {
            context.multiplyAlpha(alpha / 255.0f);
        }
    }

    public boolean isPersistent() {
        return persistent;
    }

    public boolean isFinished(long time) {
        // Durations of zero or less always count as finished, whatever the time.
        return durationNanos <= 0 || time >= startTime + durationNanos;
    }

    public void start(long now) {
        // Later calls keep the first start time, so restarting needs a new Transition.
        if (startTime == 0) {
            startTime = now;
        }
    }

    public Transition withShape(int duration, Shape shape) {
        // Copies the pose and persistent flag with a new duration and shape; timing, listeners and
        // easing start fresh.
        return new Transition(duration, posX, posY, scaleX, scaleY, rotation, alpha, persistent, shape);
    }

    public long getEndTime() {
        return startTime + durationNanos;
    }

    public Transition setStartListener(ComponentVisitor visitor) {
        startListener = visitor;
        return this;
    }

    public void fireStart(SceneItem item) {
        if (startListener != null) {
            startListener.visit(item);
        }
    }

    public void fireEnd(SceneItem item) {
        if (endListener != null) {
            endListener.visit(item);
        }
    }

    /**
     * Fields still holding a marker take the other's value and set fields are kept; a null other
     * changes nothing.
     */
    final void mergeFrom(Transition other) {
        if (other != null) {
            posX = pickInt(posX, other.posX);
            posY = pickInt(posY, other.posY);
            scaleX = pickFloat(scaleX, other.scaleX);
            scaleY = pickFloat(scaleY, other.scaleY);
            rotation = pickFloat(rotation, other.rotation);
            alpha = pickInt(alpha, other.alpha);
            shape = pickShape(shape, other.shape);
        }
    }

    private final int pickInt(int i, int j) {
        return (i == Integer.MAX_VALUE) ? j : i;
    }

    private final float pickFloat(float i, float j) {
        return (Float.isNaN(i)) ? j : i;
    }

    private final Shape pickShape(Shape s1, Shape s2) {
        return (NO_SHAPE.equals(s1)) ? s2 : s1;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + StringTable.get(7237) + durationNanos / 1000000l +
                StringTable.get(7250) + alpha +
                StringTable.get(7262) + posX +
                StringTable.get(7268) + posY +
                StringTable.get(7274) + scaleX +
                StringTable.get(7285) + scaleY +
                StringTable.get(7296) + rotation +
                StringTable.get(7314) + persistent +
                StringTable.get(7325) + shape;
    }
}
