/*
 * Base type for drawable scene objects that tracks a depth used for ordering, a queue of
 * Transition effects advanced on each paint, and the transform and clip captured during the last
 * render for hit-testing and mouse translation. A container calls render, which caches the current
 * transform and clip, updates active state and cursor, then calls the subclass's renderContent.
 * applyEffects separately advances the effect queue against the context's timestamp and paints the
 * front effect blended with the settled tail. Mouse events are mapped into local coordinates with
 * the cached transform, filtered by isHit, rescaled to a component's size and routed by
 * dispatchMouseEvent to a single listener.
 */
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.util.EventListener;
import java.util.Map;
import java.util.Set;

import javax.swing.event.ChangeListener;

public abstract class SceneItem implements Comparable, Animated {

    /**
     * depth is the value compareTo uses; targetDepth holds a pending value from setDepth until
     * commitDepth copies it over.
     */
    private int depth, targetDepth;
    private boolean dynamic;

    /**
     * Pending effects in order, replaced by a new array on each add or take rather than changed in
     * place; effects[0] is the one running.
     */
    private Transition[] effects;
    /**
     * The settled effect that the running front blends away from; set by the first addEffect and
     * then by each takeEffect.
     */
    private Transition tail;

    private final String label;
    private String description;
    private boolean pressed;
    /**
     * Whether the pointer is currently counted as inside, so fireHoverChange only fires on a
     * change.
     */
    private volatile boolean entered;
    protected volatile boolean dragging;
    /**
     * Transform and clip captured by the last render with positive alpha; both are null before the
     * first render and after a zero-alpha render, which makes containsPoint return false.
     */
    private AffineTransform transform;
    private Shape shape;
    private Canvas container;

    private boolean active;
    protected ChangeListener changeListener;

    private boolean pinned = false;

    private SceneItem parent;

    private Cursor cursor;
    private Cursor dragCursor;

    private Object userData = null;
    private EventListener mouseListener;
    /**
     * When set, the item claims the pointer regardless of hit-testing and shows dragCursor instead
     * of cursor when one is set.
     */
    private boolean altCursor;
    private Map attributes = null;

    public SceneItem(int depth) {
        this(depth, null);
    }

    public SceneItem(int depth, String label) {
        this.depth = depth;
        this.targetDepth = depth;
        this.label = label;
        this.effects = new Transition[0];
    }

    /**
     * Dynamic can only be set before the item is put in a container.
     */
    public void setDynamic(boolean dynamic) {
        // Throws once a container is set, so the dynamic flag is fixed from the moment the item is
        // added.
        if (container == null) this.dynamic = dynamic;
        else unsupportedOperation();
    }

    public String getLabel() {
        return label;
    }

    public int getDepth() {
        return depth;
    }

    public boolean isDynamic() {
        return dynamic;
    }

    /**
     * Changes the depth of a dynamic SceneItem.
     *
     * Without a container the depth is applied immediately; otherwise the
     * container is told to pick up the change on its next layout pass.
     *
     * @param depth The new depth
     */
    public void setDepth(int depth) {
        // A static item rejects depth changes with an exception.
        if (dynamic) {
            // Recorded as a target so that, inside a container, the visible depth only changes
            // when the container calls commitDepth during layout.
            this.targetDepth = depth;

            if (container == null) {
                this.depth = this.targetDepth;
            } else {
                container.markLayoutDirty();
            }

        } else {
            unsupportedOperation();
        }
    }

    /**
     * Applies the pending depth and reports whether it differed, telling the caller a re-sort is
     * needed: depth 2 with target 5 returns true and sets depth to 5, and a second call returns
     * false.
     */
    public boolean commitDepth() {
        boolean changed = this.depth != this.targetDepth;
        this.depth = this.targetDepth;

        return changed;
    }

    private final void unsupportedOperation() {
        throw new RuntimeException(StringTable.get(3236));
    }

    public Canvas getContainer() {
        return container;
    }

    public void setContainer(Canvas container) {
        this.container = container;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Pops the running effect, which the caller keeps as the new tail. The next effect starts at
     * the earlier of the old front's end time and the given time, so late frames leave no gap: a
     * front ending at 1000 with time 1030 starts the next at 1000, already 30 into its run. The
     * queue must be non-empty; advanceEffects checks this first.
     */
    final synchronized Transition takeEffect(long time) {
        Transition front = effects[0];
        front.fireStart(this);

        long endTime = front.getEndTime();
        long startTime = endTime < time ? endTime : time;

        Transition[] a = effects;
        int size = a.length;
        Transition[] b = new Transition[size - 1];

        System.arraycopy(a, 1, b, 0, size - 1);

        if (b.length > 0) {
            b[0].start(startTime);
            b[0].fireEnd(this);
        }

        effects = b;

        return a[0];
    }

    /**
     * The first effect ever added becomes the tail as well as the first queued entry; later ones
     * merge from the newest queued effect, or from the tail when the queue is empty, before being
     * appended. Only an effect entering an empty queue is started here, at the container's render
     * time, and only when a container is set.
     */
    public synchronized void addEffect(Transition e) {
        if (tail == null) tail = e;
        else {
            Transition prev = effects == null || effects.length == 0 ?
                    tail : effects[effects.length - 1];

            e.mergeFrom(prev);
        }

        int size = effects.length;
        Transition[] a = new Transition[size + 1];
        System.arraycopy(effects, 0, a, 0, size);
        a[size] = e;

        if (size == 0 && container != null) {
            e.start(container.getRenderTime());
            e.fireEnd(this);
        }

        effects = a;

        requestRepaint();
    }

    public void requestRepaint() {
        if (container != null) container.repaint();
    }

    public boolean isDone() {
        return tail != null && tail.isPersistent();
    }

    public boolean hasEffects() {
        return effects.length > 0;
    }

    /**
     * Advances the queue first so finished effects become the tail before painting. With neither
     * queue nor tail the alpha is set to zero, which render treats as invisible.
     */
    public final synchronized void applyEffects(RenderContext context, boolean repaint) {
        advanceEffects(context);

        if (effects.length == 0 && tail == null) {
            context.setAlpha(0f);

            return;

        } else if (effects.length == 0) tail.paint(context, repaint, this);
        else effects[0].paintBlended(tail, context, repaint, this);
    }

    /**
     * Freezes a running transition: the front is interpolated with the tail at its current
     * progress, queue and tail are cleared, and the result is re-added, becoming both the new tail
     * and the only queued effect. At progress 0.4 the combined effect is built at 0.4 and any
     * later queued effects are dropped. Progress above 0.99 leaves everything untouched and
     * returns that value; an empty queue returns 1.
     */
    public synchronized float collapseEffects(boolean fire) {
        if (effects.length == 0) return 1f;

        Transition target = tail;
        Transition front = effects[0];

        if (front != null && fire) front.fireStart(this);

        if (front != null && target != null) {
            float progress = front.getProgress();

            if (progress > 0.99) return progress;

            Transition combined = front.interpolate(target, progress);

            tail = null;
            effects = new Transition[0];
            addEffect(combined);

            return progress;

        } else return 1f;
    }

    /**
     * Not a plain getter: it collapses the queue through collapseEffects(true) and fires the
     * front's start event.
     */
    public float getProgress() {
        return collapseEffects(true);
    }

    private final void advanceEffects(RenderContext context) {
        // Several effects that all ended between two frames are taken in one call; with no tail
        // the front is taken at once.
        while (effects.length > 0 && (tail == null || effects[0].isFinished(context.getTimestamp()))) {
            tail = takeEffect(context.getTimestamp());
        }
    }

    // Rendering and Events

    public final void render(RenderContext context) {
        // A zero or negative alpha marks the item inactive and drops the cached transform and
        // clip, so hit-testing fails until it is drawn again.
        if (context.getAlpha() <= 0f) {
            setActive(false);
            shape = null;
            transform = null;

            return;
        }

        // Cached before the in-view check, so hit tests use the latest placement even for an item
        // currently out of view.
        transform = context.copyCurrentTransform(transform);
        shape = context.getClip();

        context.applyComposite();

        if (context.isInView(this)) {
            setActive(true);

            if (cursor != null) {
                if (ownsPointer(context)) {
                    if (altCursor && dragCursor != null) context.setCursor(dragCursor);
                    else context.setCursor(cursor);
                }
            }

            renderContent(context);

        } else setActive(false);
    }

    /**
     * Fires a hook only on a change, so repeated renders in the same state call neither
     * onActivated nor onDeactivated.
     */
    private final void setActive(boolean active) {
        if (this.active != active) {
            this.active = active;

            if (active) onActivated();
            else onDeactivated();
        }
    }

    protected void onActivated() {}

    protected void onDeactivated() {}

    protected abstract void renderContent(RenderContext context);

    /**
     * Orders by current depth, not the pending target; a non-SceneItem argument makes the cast
     * throw ClassCastException.
     */
    public int compareTo(Object o) {
        return compareInts(depth, ((SceneItem) o).depth);
    }

    /**
     * Compares without subtracting, which could overflow for far-apart values such as
     * Integer.MIN_VALUE and 1.
     */
    private final int compareInts(int a, int b) {
        return a < b ? -1 : (a == b ? 0 : 1);
    }

    public abstract int getWidth();

    public abstract int getHeight();

    /**
     * Maps outer coordinates through the inverse of the last render transform and tests the local
     * point; false before any visible render or when the transform cannot be inverted.
     */
    public boolean containsPoint(int x, int y) {
        if (transform == null) return false;

        Point2D point = toLocalPoint(x, y);

        if (point == null) return false;
        else return isHit(point);
    }

    /**
     * Maps a point into local coordinates with the transformation matrix of the
     * previous render operation, or returns null if that matrix cannot be inverted.
     */
    public Point2D toLocalPoint(int x, int y) {
        Point2D.Double point = new Point2D.Double(x, y);

        try {
            transform.inverseTransform(point, point);
            return point;
        } catch (NoninvertibleTransformException ex) {
            return null;
        }
    }

    /**
     * Maps the local midpoint forward through the last render transform: a 100 by 40 item drawn
     * with a plain translation by (10, 20) gives (60, 40). Needs a prior visible render so that
     * transform is set.
     */
    public Point2D getCenter() {
        Point2D.Double point =
                new Point2D.Double((double) getWidth() / 2, (double) getHeight() / 2);

        return transform.transform(point, point);
    }

    public boolean isPressed() {
        return pressed;
    }

    /**
     * Returns null if it falls outside of the enclosed area.
     * @param c The root component to associate with
     */
    protected MouseEvent translateMouseEvent(Component c, MouseEvent o) {
        return translateMouseEventWithState(c, o, dragging);
    }

    /**
     * inProgress keeps events flowing during a drag even outside the hit area. pressed and
     * dragging are updated before the hit test, so a release outside the item still clears
     * pressed.
     */
    protected MouseEvent translateMouseEventWithState(Component c, MouseEvent o, boolean inProgress) {
        Point2D point = new Point2D.Double(o.getX(), o.getY());
        invertInPlace(point);

        if (o.getID() == MouseEvent.MOUSE_RELEASED) pressed = false;
        dragging = o.getID() == MouseEvent.MOUSE_DRAGGED;

        // Drags and exits pass even outside the hit area so the item can follow the pointer and
        // see it leave; anything else outside fires a hover exit and is dropped.
        if (!inProgress && o.getID() != MouseEvent.MOUSE_DRAGGED &&
                o.getID() != MouseEvent.MOUSE_EXITED && !isHit(point)) {
            fireHoverChange(c, false);
            return null;
        } else fireHoverChange(c, true);

        if (o.getID() == MouseEvent.MOUSE_PRESSED) pressed = true;

        // Rescales from the item's local size to the component's: with width 200 and a component
        // 400 wide, local x 50 becomes 100.
        scalePoint(c, point);

        if (o.getID() == MouseEvent.MOUSE_WHEEL) {
            MouseWheelEvent old = (MouseWheelEvent) o;

            return new MouseWheelEvent(c, o.getID(), o.getWhen(),
                    o.getModifiers() | o.getModifiersEx(),
                    (int) point.getX(), (int) point.getY(),
                    o.getClickCount(), o.isPopupTrigger(),
                    old.getScrollType(), old.getScrollAmount(), old.getWheelRotation());

        } else return new MouseEvent(c, o.getID(), o.getWhen(),
                o.getModifiers() | o.getModifiersEx(),
                (int) point.getX(), (int) point.getY(),
                o.getClickCount(), o.isPopupTrigger());
    }

    private final void scalePoint(Component c, Point2D point) {
        // Skipped when either dimension is zero or negative, which avoids dividing by zero; the
        // point then stays in local units.
        if (getWidth() > 0 && getHeight() > 0) {
            Dimension size = c.getSize();
            point.setLocation(point.getX() * size.width / getWidth(),
                    point.getY() * size.height / getHeight());
        }
    }

    protected void fireHoverChange(Component origin, boolean inside) {
        // Synthesizes an enter or exit event at (1, 1) or (-1, -1) with no modifiers, delivered
        // only when the origin is an EventSource; the entered flag changes either way.
        if (inside != entered) {
            this.entered = inside;

            if (origin instanceof EventSource) {
                MouseEvent e = new MouseEvent(origin, entered ? MouseEvent.MOUSE_ENTERED : MouseEvent.MOUSE_EXITED,
                        System.currentTimeMillis(), 0, entered ? 1 : -1, entered ? 1 : -1, 0, false);

                ((EventSource) origin).processEvent(e);
            }
        }
    }

    /**
     * Returns null if it falls outside of the enclosed area.
     */
    protected MouseWheelEvent translateWheelEvent(Component c, MouseWheelEvent w) {
        // Unlike translateMouseEventWithState, the point is not rescaled to the component, hover
        // and press state are untouched, and only the plain modifiers are copied.
        Point2D point = new Point2D.Double(w.getX(), w.getY());

        invertInPlace(point);

        if (isHit(point)) {
            return new MouseWheelEvent(c, w.getID(), w.getWhen(),
                    w.getModifiers(), (int) point.getX(), (int) point.getY(),
                    w.getClickCount(), w.isPopupTrigger(), w.getScrollType(),
                    w.getScrollAmount(), w.getWheelRotation());

        } else return null;
    }

    /**
     * Returns whether a local point falls anywhere within the enclosed area,
     * including the clip shape of the previous render operation.
     *
     * @param point The point, in local coordinates
     */
    public boolean isHit(Point2D point) {
        return isWithinBounds(point) && isInsideShape(point) && !isExcluded(point);
    }

    public boolean isWithinBounds(Point2D point) {
        // Half-open bounds: x must lie in [0, width) and y in [0, height). A NaN point from an
        // unrendered item fails every comparison and is never inside.
        return point.getX() < getWidth() && point.getY() < getHeight() &&
                point.getX() >= 0 && point.getY() >= 0;
    }

    public Shape getShape() {
        return shape;
    }

    public boolean isInsideShape(Point2D point) {
        // A null clip counts as no restriction.
        return shape == null || shape.contains(point);
    }

    /**
     * Hook for subclasses to cut holes out of the hit area; the base excludes nothing.
     */
    protected boolean isExcluded(Point2D point) {
        return false;
    }

    /**
     * Transforms a point, even outside of the enclosed area. Returns NaN if
     * the SceneItem hasn't been rendered at least once, and thus doesn't have
     * a transformation matrix.
     *
     * Uses the transformation matrix used during the previous render operation.
     */
    public Point2D toLocalPointLenient(int x, int y) {
        Point2D.Double point = new Point2D.Double(x, y);
        invertInPlace(point);

        return point;
    }

    protected void invertInPlace(Point2D point) {
        // Leaves NaN coordinates when there is no transform or it cannot be inverted, which isHit
        // then rejects. The result is written into the caller's object, so reassigning the
        // parameter changes nothing further.
        if (transform == null) point.setLocation(Double.NaN, Double.NaN);
        else {
            try {
                point = transform.inverseTransform(point, point);
            } catch (NoninvertibleTransformException ex) {
                point.setLocation(Double.NaN, Double.NaN);
            }
        }
    }

    public Object getUserData() {
        return userData;
    }

    public void setUserData(Object o) {
        this.userData = o;
    }

    public boolean isBusy() {
        return tail != null || effects.length > 0;
    }

    public void onIdle() {}

    public boolean isTransparent() {
        return false;
    }

    public boolean isInteractive() {
        return false;
    }

    /**
     * Newest queued effect, or the tail when the queue is empty, matching the effect addEffect
     * would merge a new one from.
     */
    public Transition getLastEffect() {
        Transition[] a = effects;

        return a.length > 0 ? a[a.length - 1] : tail;
    }

    public synchronized void syncEffectTime() {
        // Restarts the running effect at the container's render time; a container must be set
        // whenever effects are queued.
        if (effects.length > 0) {
            effects[0].start(container.getRenderTime());
        }
    }

    public void setChangeListener(ChangeListener l) {
        changeListener = l;
    }

    public void onAttach() {}

    public void onDetach() {}

    public boolean ownsPointer(RenderContext context) {
        // altCursor makes the item own the pointer even when the pointer is outside it.
        return altCursor || isHitBy(context);
    }

    public boolean isHitBy(RenderContext context) {
        return context.hasPointer() && containsPoint(context.getPointerX(), context.getPointerY());
    }

    public boolean hasUserData() {
        return getUserData() != null;
    }

    public void dispatchMouseEvent(MouseEvent event) {
        // The event's source is replaced by this item before delivery. A listener may implement
        // several of the three interfaces and is checked against each, but an event ID matches at
        // most one callback; a MOUSE_WHEEL event must really be a MouseWheelEvent for the cast.
        if (mouseListener != null) {
            event.setSource(this);

            if (mouseListener instanceof MouseMotionListener) {
                MouseMotionListener motion = (MouseMotionListener) mouseListener;

                if (event.getID() == MouseEvent.MOUSE_MOVED) motion.mouseMoved(event);
                else if (event.getID() == MouseEvent.MOUSE_DRAGGED) motion.mouseDragged(event);
            }

            if (mouseListener instanceof MouseListener) {
                MouseListener mouse = (MouseListener) mouseListener;

                if (event.getID() == MouseEvent.MOUSE_ENTERED) mouse.mouseEntered(event);
                else if (event.getID() == MouseEvent.MOUSE_EXITED) mouse.mouseExited(event);
                else if (event.getID() == MouseEvent.MOUSE_PRESSED) mouse.mousePressed(event);
                else if (event.getID() == MouseEvent.MOUSE_RELEASED) mouse.mouseReleased(event);
                else if (event.getID() == MouseEvent.MOUSE_CLICKED) mouse.mouseClicked(event);
            }

            if (mouseListener instanceof MouseWheelListener) {
                MouseWheelListener wheel = (MouseWheelListener) mouseListener;

                if (event.getID() == MouseEvent.MOUSE_WHEEL) {
                    wheel.mouseWheelMoved((MouseWheelEvent) event);
                }
            }
        }
    }

    public void setMouseListener(EventListener mouseListener) {
        this.mouseListener = mouseListener;
    }

    public EventListener getMouseListener() {
        return mouseListener;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public boolean isPinned() {
        return pinned;
    }

    public String toString() {
        return StringTable.get(3228) + getDescription() + StringTable.get(2416) + getLabel() + StringTable.get(2933);
    }

    /**
     * These helpers skip null arguments and null array entries, so callers can pass optional
     * members directly.
     */
    public static void collectInto(Set s, Collector c) {
        if (c != null) {
            c.collectObservers(s);
        }
    }

    public static void collectAllInto(Set s, Bitmap[] a) {
        if (a != null) {
            for (int i = 0; i < a.length; i++) {
                collectOneInto(s, a[i]);
            }
        }
    }

    public static void collectOneInto(Set s, Bitmap a) {
        if (a != null) {
            s.add(a);
        }
    }

    public abstract void collectObservers(Set s);

    public SceneItem getParent() {
        return parent;
    }

    public void attachTo(SceneItem item) {
        // Same as attachToWith with a fresh Transition, so attaching to a non-null item always
        // queues an effect on it.
        attachToWith(item, new Transition(0, 0, 0, 0));
    }

    public void attachToWith(SceneItem item, Transition effect) {
        // The given item becomes this one's parent, then receives the effect and this item's label
        // as its description. A null item only clears the parent; a null effect skips the
        // queueing.
        this.parent = item;

        if (item != null) {
            if (effect != null) item.addEffect(effect);
            item.setDescription(getLabel());
        }
    }

    public void setCursor(Cursor cursor) {
        this.cursor = cursor;
    }

    public Cursor getCursor() {
        return cursor;
    }

    public void setDragCursor(Cursor cursor) {
        this.dragCursor = cursor;
    }

    public Cursor getDragCursor() {
        return dragCursor;
    }

    public Transition getTailEffect() {
        return tail;
    }

    public void setAltCursor(boolean alt) {
        this.altCursor = alt;
    }

    public boolean isAltCursor() {
        return altCursor;
    }

    public Component getComponent() {
        return null;
    }

}
