/*
 * Wraps another SceneItem and forwards almost every overridable public call to it, so code holding
 * the wrapper reads and changes the wrapped item's depth, effects, cursor, description, parent and
 * hit-testing state. The wrapper still carries its own superclass fields, but the forwarded
 * methods never read them. Only the final SceneItem methods (render, applyEffects) and members not
 * overridden here, such as setUserData, setMouseListener, toLocalPoint and getShape, work on the
 * wrapper's own state. Since renderContent is empty, rendering the wrapper draws nothing of its
 * own.
 */
import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.Set;

import javax.swing.event.ChangeListener;

public class ForwardingSceneItem extends SceneItem {

    /**
     * The item that receives every forwarded call; the constructor does not check it, so a null
     * here makes each forwarded method throw NullPointerException.
     */
    protected final SceneItem wrapped;

    /**
     * The depth given here only seeds the wrapper's own superclass fields; getDepth, setDepth and
     * commitDepth all go to the wrapped item instead.
     */
    public ForwardingSceneItem(int depth, SceneItem wrapped) {
        super(depth);
        this.wrapped = wrapped;
    }

    /**
     * Left empty on purpose by the shown code: the wrapper paints nothing itself, and the wrapped
     * item's content is not drawn from here.
     */
    @Override
    public void renderContent(RenderContext context) {

    }

    /**
     * Effects are queued on the wrapped item, so the wrapper's own effect queue stays empty while
     * hasEffects, getLastEffect and isBusy report the wrapped item's queue.
     */
    @Override
    public void addEffect(Transition effect) {
        wrapped.addEffect(effect);
    }

    @Override
    public float getProgress() {
        return wrapped.getProgress();
    }

    @Override
    public float collapseEffects(boolean fire) {
        return wrapped.collapseEffects(fire);
    }

    /**
     * Ordering uses the wrapped item's depth, so the wrapper sorts exactly where the wrapped item
     * would.
     */
    @Override
    public int compareTo(Object o) {
        return wrapped.compareTo(o);
    }

    /**
     * Hit testing uses the transform and clip cached by the wrapped item's last render, not by any
     * render of the wrapper.
     */
    @Override
    public boolean containsPoint(int x, int y) {
        return wrapped.containsPoint(x, y);
    }

    @Override
    public void dispatchMouseEvent(MouseEvent event) {
        wrapped.dispatchMouseEvent(event);
    }

    @Override
    public Point2D toLocalPointLenient(int x, int y) {
        return wrapped.toLocalPointLenient(x, y);
    }

    @Override
    public void onIdle() {
        wrapped.onIdle();
    }

    /**
     * hashCode matches the wrapped item's, and equals answers whatever the wrapped item's equals
     * answers for the same argument.
     */
    @Override
    public boolean equals(Object obj) {
        return wrapped.equals(obj);
    }

    @Override
    public void collectObservers(Set s) {
        wrapped.collectObservers(s);
    }

    @Override
    public Point2D getCenter() {
        return wrapped.getCenter();
    }

    @Override
    public Object getUserData() {
        return wrapped.getUserData();
    }

    @Override
    public String getDescription() {
        return wrapped.getDescription();
    }

    @Override
    public int getHeight() {
        return wrapped.getHeight();
    }

    @Override
    public String getLabel() {
        return wrapped.getLabel();
    }

    @Override
    public boolean isPressed() {
        return wrapped.isPressed();
    }

    @Override
    public Cursor getCursor() {
        return wrapped.getCursor();
    }

    @Override
    public Canvas getContainer() {
        return wrapped.getContainer();
    }

    @Override
    public SceneItem getParent() {
        return wrapped.getParent();
    }

    @Override
    public int getWidth() {
        return wrapped.getWidth();
    }

    @Override
    public int getDepth() {
        return wrapped.getDepth();
    }

    @Override
    public void onAttach() {
        wrapped.onAttach();
    }

    @Override
    public boolean hasUserData() {
        return wrapped.hasUserData();
    }

    @Override
    public int hashCode() {
        return wrapped.hashCode();
    }

    @Override
    public boolean isPinned() {
        return wrapped.isPinned();
    }

    @Override
    public boolean hasEffects() {
        return wrapped.hasEffects();
    }

    @Override
    public boolean isHit(Point2D point) {
        return wrapped.isHit(point);
    }

    @Override
    public boolean isWithinBounds(Point2D point) {
        return wrapped.isWithinBounds(point);
    }

    @Override
    public boolean isInsideShape(Point2D point) {
        return wrapped.isInsideShape(point);
    }

    @Override
    public boolean ownsPointer(RenderContext context) {
        return wrapped.ownsPointer(context);
    }

    @Override
    public boolean isHitBy(RenderContext context) {
        return wrapped.isHitBy(context);
    }

    @Override
    public boolean isBusy() {
        return wrapped.isBusy();
    }

    @Override
    public boolean isDynamic() {
        return wrapped.isDynamic();
    }

    @Override
    public Transition getLastEffect() {
        return wrapped.getLastEffect();
    }

    @Override
    public void onDetach() {
        wrapped.onDetach();
    }

    @Override
    public boolean isDone() {
        return wrapped.isDone();
    }

    @Override
    public void requestRepaint() {
        wrapped.requestRepaint();
    }

    @Override
    public void setChangeListener(ChangeListener l) {
        wrapped.setChangeListener(l);
    }

    @Override
    public void setDescription(String description) {
        wrapped.setDescription(description);
    }

    @Override
    public void setPinned(boolean pinned) {
        wrapped.setPinned(pinned);
    }

    @Override
    public void setCursor(Cursor cursor) {
        wrapped.setCursor(cursor);
    }

    @Override
    public void setContainer(Canvas container) {
        wrapped.setContainer(container);
    }

    /**
     * The wrapped item becomes the child whose parent is set, while the effect is queued on the
     * target item and the target's description is overwritten.
     */
    @Override
    public void attachToWith(SceneItem item, Transition effect) {
        wrapped.attachToWith(item, effect);
    }

    @Override
    public void attachTo(SceneItem item) {
        wrapped.attachTo(item);
    }

    @Override
    public void setDepth(int depth) {
        wrapped.setDepth(depth);
    }

    @Override
    public void setDynamic(boolean dynamic) {
        wrapped.setDynamic(dynamic);
    }

    @Override
    public void syncEffectTime() {
        wrapped.syncEffectTime();
    }

    /**
     * Prints as the wrapped item, so logs do not show that a wrapper is involved.
     */
    @Override
    public String toString() {
        return wrapped.toString();
    }

    @Override
    public boolean commitDepth() {
        return wrapped.commitDepth();
    }

    @Override
    public boolean isTransparent() {
        return wrapped.isTransparent();
    }

}
