/*
 * Embeds a lightweight AWT Component in the scene: renderContent paints it through the scene's
 * Graphics2D, optionally resizing it to the current scale, with an optional filled and bordered
 * frame behind it. Mouse events reach the item through the MouseListener methods or
 * dispatchMouseEvent and are translated into the Component's coordinates. The translated events go
 * to the Component's listeners, or to EventSource.processEvent when it has none. Clicks, presses
 * and releases focus this item on the canvas, and key events from the canvas are forwarded only
 * while it is focused. Attach and detach calls pass to the Component when it is editable text,
 * focusable or a scroll panel.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/*
 * This will draw a Component into the scene
 * and will forward the mouse events of the BorderedWidget,
 * and key events while it is focused, to the Component.
 */
public class BorderedWidget extends SceneItem implements MouseListener, MouseMotionListener, MouseWheelListener,
        KeyListener, Animated {

    /**
     * The wrapped Component; its bounds are kept in item coordinates, or in device pixels while
     * scaled rendering is on.
     */
    private final Component component;
    private final Canvas canvas;
    private int width;
    private int height;
    /**
     * When false, renderContent resizes the Component to the scaled size on each frame and paints
     * it with the scale undone, so it renders at device resolution instead of being stretched.
     */
    private boolean unscaled;
    /**
     * When true, renderContent fills and outlines the item and shifts the Component 2 pixels
     * right.
     */
    private boolean highlighted = false;
    private Color normalFill = null;
    private Color highlightFill = null;
    private Color borderColor = null;
    // dispatched mouse points, drawn as markers in debug mode
    private Map markers = Collections.synchronizedMap(new LinkedHashMap());

    /*
     * Add a Component to the Scene
     * @param int depth
     * @param Canvas canvas (the Scene instance)
     * @param String label (name or null)
     * @param int width (width of the BorderedWidget)
     * @param int height (height of the BorderedWidget)
     * @param Component c (the Component to show)
     */
    public BorderedWidget(int depth, Canvas canvas, String label, int width, int height, Component c) {
        super(depth, label);
        this.canvas = canvas;
        this.width = width;
        this.height = height;
        component = c;
        // The Component starts at the origin with the item's full size, so its coordinates match
        // the item's local ones.
        c.setBounds(0, 0, width, height);
        unscaled = true;
        // Only key events are registered on the canvas here; the key methods ignore them unless
        // the canvas reports this item focused.
        canvas.addKeyListener(this);
    }

    // Turns the filled frame behind the Component on or off; the Component is narrowed by 4 pixels for it
    public void setHighlighted(boolean value) {
        highlighted = value;
        // The width is recomputed from the stored item width, not from the current bounds, so
        // repeated calls don't accumulate; width 200 gives 196 when on and 200 when off.
        component.setBounds(0, 0, getWidth() - (value ? 4 : 0), getHeight());
    }

    // Fill colors for the normal and the focused state, plus border color
    public void setColors(Color normalFill, Color highlightFill, Color borderColor) {
        this.normalFill = normalFill;
        // A null highlight fill falls back to the normal fill, so focus then makes no visible
        // difference.
        this.highlightFill = highlightFill == null ? normalFill : highlightFill;
        this.borderColor = borderColor;
    }

    public void setUnscaled(boolean b) {
        unscaled = b;
    }

    @Override
    protected void renderContent(RenderContext context) {
        if (getContainer().isDebugMode()) {
            Graphics2D g2d = context.getGraphics();
            g2d.setColor(Color.ORANGE);
            g2d.setStroke(new BasicStroke(2));
            g2d.drawRect(0, 0, getWidth(), getHeight());
            g2d.drawLine(0, 0, getWidth(), getHeight());
            g2d.drawLine(0, getHeight(), getWidth(), 0);
        }
        Graphics2D g2d = context.getGraphics();
        // The incoming clip is saved so the finally block can restore it after the Component's
        // clip replaces it.
        Shape clip = g2d.getClip();
        AffineTransform transform = context.getTransform();
        int targetWidth = getWidth();
        int targetHeight = getHeight();
        double scaleX = transform.getScaleX();
        double scaleY = transform.getScaleY();
        // For a 200 by 100 item under scale 1.5 and 2, the Component is sized 300 by 200 and
        // placed at the transform's translation, then the graphics scale is inverted so it paints
        // 1:1 in device pixels.
        if (!unscaled) {
            targetWidth = (int) (targetWidth * scaleX);
            targetHeight = (int) (targetHeight * scaleY);
            Rectangle bounds = component.getBounds();
            int translateX = 0;
            int translateY = 0;
            if (transform != null) {
                translateX = (int) transform.getTranslateX();
                translateY = (int) transform.getTranslateY();
            }
            // Only the location moves when the size already matches, so the Component is resized
            // only when the scale changes; the size set here is the full target size.
            if (bounds.width == targetWidth && bounds.height == targetHeight) {
                component.setLocation(translateX, translateY);
            } else {
                component.setBounds(translateX, translateY, targetWidth, targetHeight);
            }
            g2d.scale(1 / scaleX, 1 / scaleY);
        }
        // The finally block restores translation, scale and clip even if the Component's paint
        // throws, because g2d is shared with the rest of the scene.
        try {
            if (highlighted) {
                // The focused fill is used only while the container reports this item focused.
                if (getContainer() != null && getContainer().isFocused(this)) {
                    g2d.setColor(highlightFill);
                } else {
                    g2d.setColor(normalFill);
                }
                // Fill and border use the target size, so in scaled mode they cover the
                // device-pixel area.
                g2d.fillRect(0, 0, targetWidth, targetHeight);
                g2d.setColor(borderColor);
                g2d.drawRect(0, 0, targetWidth, targetHeight);
                g2d.translate(2, 0);
            }
            // The Component is clipped to the target rectangle intersected with the bounds of any
            // existing clip, so it can't paint outside the item or outside the caller's clip.
            Rectangle newClip = new Rectangle(0, 0, targetWidth, targetHeight);
            Rectangle currentClip = g2d.getClip() == null ? null : g2d.getClip().getBounds();
            if (currentClip != null) {
                newClip = newClip.intersection(currentClip);
            }
            g2d.setClip(newClip);
            // Resets the stroke, which the debug cross sets to 2 pixels, before the Component
            // paints.
            g2d.setStroke(new BasicStroke(1));
            component.paint(g2d);
        } finally {
            if (highlighted) {
                // The shift is undone before the scale so each undo happens in the space it was
                // made in.
                g2d.translate(-2, 0);
            }
            if (!unscaled) {
                g2d.scale(scaleX, scaleY);
            }
            g2d.setClip(clip);
        }
        // The cursor is taken from the Component only when this item owns the pointer.
        if (ownsPointer(context)) {
            context.setCursor(component.getCursor());
        }
        // After painting, debug mode redraws the frame and cross on top and lifts the clip so
        // markers outside the item still show. It then draws each stored point as a 4-pixel circle
        // converted back into local coordinates.
        if (getContainer().isDebugMode()) {
            g2d.setColor(Color.ORANGE);
            g2d.setStroke(new BasicStroke(2));
            g2d.drawRect(0, 0, getWidth(), getHeight());
            g2d.drawLine(0, 0, getWidth(), getHeight());
            g2d.drawLine(0, getHeight(), getWidth(), 0);
            g2d.setClip(null);
            for (Iterator markerIterator = markers.keySet().iterator(); markerIterator.hasNext();) {
                Point point = (Point) markerIterator.next();
                Color color = (Color) markers.get(point);
                if (color != null) {
                    g2d.setColor(color);
                    Point2D localPoint = toLocalPoint(point.x, point.y);
                    g2d.drawOval((int) localPoint.getX() - 2, (int) localPoint.getY() - 2, 4, 4);
                }
            }
        } else if (!markers.isEmpty()) {
            // Outside debug mode the markers are dropped, so points from an earlier debug session
            // don't show up later.
            markers.clear();
        }
    }

    public Component component() {
        return component;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public int getWidth() {
        return width;
    }

    /**
     * Forwarding happens only when translateMouseEvent returns an event. Each Component mouse
     * listener gets the translated event in order, and EventSource.processEvent is the fallback
     * only when there are no listeners. A click also gives this item canvas focus, so later key
     * events are routed here.
     */
    public void mouseClicked(MouseEvent sourceEvent) {
        MouseEvent event = translateMouseEvent(component, sourceEvent);
        if (event != null) {
            canvas.focusItem(this);
            MouseListener[] listeners = component.getMouseListeners();
            boolean noListeners = true;
            for (int i = 0; i < listeners.length; i++) {
                noListeners = false;
                listeners[i].mouseClicked(event);
            }
            if (noListeners && (component instanceof EventSource)) {
                ((EventSource) component).processEvent(event);
            }
        }
    }

    public void mouseEntered(MouseEvent sourceEvent) {
        MouseEvent event = translateMouseEvent(component, sourceEvent);
        if (event != null) {
        }
    }

    public void mouseExited(MouseEvent sourceEvent) {
        MouseEvent event = translateMouseEvent(component, sourceEvent);
        if (event != null) {
        }
    }

    /**
     * Same routing as mouseClicked; focusing on press lets keys typed right after a press reach
     * the Component.
     */
    public void mousePressed(MouseEvent sourceEvent) {
        MouseEvent event = translateMouseEvent(component, sourceEvent);
        if (event != null) {
            canvas.focusItem(this);
            MouseListener[] listeners = component.getMouseListeners();
            boolean noListeners = true;
            for (int i = 0; i < listeners.length; i++) {
                noListeners = false;
                listeners[i].mousePressed(event);
            }
            if (noListeners && (component instanceof EventSource)) {
                ((EventSource) component).processEvent(event);
            }
        }
    }

    public void mouseReleased(MouseEvent sourceEvent) {
        // Release and drag carry the pressed state, so they are forwarded even after the pointer
        // leaves the item.
        MouseEvent event = translateMouseEventWithState(component, sourceEvent, isPressed());
        if (event != null) {
            canvas.focusItem(this);
            MouseListener[] listeners = component.getMouseListeners();
            boolean noListeners = true;
            for (int i = 0; i < listeners.length; i++) {
                noListeners = false;
                listeners[i].mouseReleased(event);
            }
            if (noListeners && (component instanceof EventSource)) {
                ((EventSource) component).processEvent(event);
            }
        }
    }

    public void mouseDragged(MouseEvent sourceEvent) {
        // Drags use the same pressed-state translation as release but don't change focus.
        MouseEvent event = translateMouseEventWithState(component, sourceEvent, isPressed());
        if (event != null) {
            MouseMotionListener[] listeners = component.getMouseMotionListeners();
            boolean noListeners = true;
            for (int i = 0; i < listeners.length; i++) {
                noListeners = false;
                listeners[i].mouseDragged(event);
            }
            if (noListeners && (component instanceof EventSource)) {
                ((EventSource) component).processEvent(event);
            }
        }
    }

    /**
     * Plain moves use the positional translation only, and like drags and wheel events they leave
     * focus unchanged.
     */
    public void mouseMoved(MouseEvent sourceEvent) {
        MouseEvent event = translateMouseEvent(component, sourceEvent);
        if (event != null) {
            MouseMotionListener[] listeners = component.getMouseMotionListeners();
            boolean noListeners = true;
            for (int i = 0; i < listeners.length; i++) {
                noListeners = false;
                listeners[i].mouseMoved(event);
            }
            if (noListeners && (component instanceof EventSource)) {
                ((EventSource) component).processEvent(event);
            }
        }
    }

    /**
     * Unregisters this item as a mouse and motion listener of the canvas; the key listener added
     * in the constructor stays registered.
     */
    @Override
    public void onIdle() {
        canvas.removeMouseListener(this);
        canvas.removeMouseMotionListener(this);
    }

    public void mouseWheelMoved(MouseWheelEvent sourceEvent) {
        // Wheel events have their own translation returning a MouseWheelEvent and follow the same
        // listener-then-EventSource fallback as mouse events.
        MouseWheelEvent event = translateWheelEvent(component, sourceEvent);
        if (event != null) {
            MouseWheelListener[] listeners = component.getMouseWheelListeners();
            boolean noListeners = true;
            for (int i = 0; i < listeners.length; i++) {
                noListeners = false;
                listeners[i].mouseWheelMoved(event);
            }
            if (noListeners && (component instanceof EventSource)) {
                ((EventSource) component).processEvent(event);
            }
        }
    }

    /**
     * Key routing reverses the mouse precedence: an EventSource Component gets processEvent and
     * its key listeners are not called here; otherwise each key listener is called. The source is
     * reassigned on the shared event object, so later handlers of the same event see the Component
     * as its source.
     */
    public void keyPressed(KeyEvent event) {
        if (canvas.isFocused(this)) {
            event.setSource(component);
            if (component instanceof EventSource) {
                ((EventSource) component).processEvent(event);
            } else {
                KeyListener[] listeners = component.getKeyListeners();
                for (int i = 0; i < listeners.length; i++) {
                    listeners[i].keyPressed(event);
                }
            }
        }
    }

    /**
     * Same focus check, source change and routing as keyPressed.
     */
    public void keyReleased(KeyEvent event) {
        if (canvas.isFocused(this)) {
            event.setSource(component);
            if (component instanceof EventSource) {
                ((EventSource) component).processEvent(event);
            } else {
                KeyListener[] listeners = component.getKeyListeners();
                for (int i = 0; i < listeners.length; i++) {
                    listeners[i].keyReleased(event);
                }
            }
        }
    }

    /**
     * Same focus check, source change and routing as keyPressed.
     */
    public void keyTyped(KeyEvent event) {
        if (canvas.isFocused(this)) {
            event.setSource(component);
            if (component instanceof EventSource) {
                ((EventSource) component).processEvent(event);
            } else {
                KeyListener[] listeners = component.getKeyListeners();
                for (int i = 0; i < listeners.length; i++) {
                    listeners[i].keyTyped(event);
                }
            }
        }
    }

    @Override
    public void collectObservers(Set observers) {
        // Observers are gathered only from an Animated Component; otherwise the set is left
        // unchanged.
        if (component instanceof Animated) {
            ((Animated) component).collectObservers(observers);
        }
    }

    @Override
    public boolean isTransparent() {
        // Reports transparency whenever the Component is editable text, focusable or a scroll
        // panel, the same three kinds that receive attach and detach.
        return asEditable() != null || asFocusable() != null || asScrollPanel() != null;
    }

    private final EditableText asEditable() {
        return component instanceof EditableText ? (EditableText) component : null;
    }

    private final Focusable asFocusable() {
        return component instanceof Focusable ? (Focusable) component : null;
    }

    private final ScrollPanel asScrollPanel() {
        return component instanceof ScrollPanel ? (ScrollPanel) component : null;
    }

    @Override
    public void onDetach() {
        // Each matching interface is detached in turn, text first, so a Component implementing
        // several gets several detach calls.
        EditableText editable = asEditable();
        if (editable != null) {
            editable.detach();
        }
        Focusable focusable = asFocusable();
        if (focusable != null) {
            focusable.detach();
        }
        ScrollPanel scrollPanel = asScrollPanel();
        if (scrollPanel != null) {
            scrollPanel.detach();
        }
    }

    @Override
    public void onAttach() {
        // Mirrors onDetach in the same order: text, then focusable, then scroll panel.
        EditableText editable = asEditable();
        if (editable != null) {
            editable.attach();
        }
        Focusable focusable = asFocusable();
        if (focusable != null) {
            focusable.attach();
        }
        ScrollPanel scrollPanel = asScrollPanel();
        if (scrollPanel != null) {
            scrollPanel.attach();
        }
    }

    // Posts the translated event to the system queue and keeps the last 50 points as debug markers
    @Override
    public void dispatchMouseEvent(MouseEvent sourceEvent) {
        MouseEvent event = translateMouseEvent(component, sourceEvent);
        if (event != null) {
            // The key is the untranslated source point, which renderContent turns back into local
            // coordinates. Point equality is by coordinates, so a repeated point keeps its first
            // place in the insertion order.
            markers.put(sourceEvent.getPoint(), Color.RED);
            // The map keeps insertion order, so removing the first key drops the oldest marker
            // until 50 remain.
            while (markers.size() > 50) {
                markers.remove(markers.keySet().iterator().next());
            }
            // The event is posted to the system queue rather than delivered directly, so the
            // Component's listeners run later on the event dispatch thread.
            Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(event);
        }
    }

    @Override
    public boolean hasUserData() {
        return true;
    }

    public void setHeight(int newHeight) {
        // Only the stored height changes; the Component's bounds follow on the next setHighlighted
        // call or scaled render.
        height = newHeight;
    }

    @Override
    public Component getComponent() {
        return component;
    }

}
