/*
 * Shows a FontUtil text canvas as a SceneItem. The constructor connects the canvas display to the
 * host Canvas, a cursor label and the panel size, creates a wheel-zoom handler and listens for
 * canvas property changes. renderContent paints the display either inside the scene's scaling or,
 * when scaleContent is false, resized to the on-screen size with the scale undone, then reports
 * pending canvas changes to changeListener. Each mouse handler first passes the raw event to the
 * base class and, only while events are enabled, forwards a copy translated to display coordinates
 * to the canvas or wheel handler. Canvas property changes are refired through changeSupport, and
 * after requestScroll, text or height changes resize the panel to fit its content. onAttach and
 * onDetach add and remove the canvas as a key listener of the container.
 */
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.event.ChangeEvent;
import javax.swing.text.StyleConstants;

/**
 * An animated zoomable view panel.
 */
public class ZoomableViewPanel
        extends SceneItem
        implements MouseListener, MouseMotionListener, MouseWheelListener, PropertyChangeListener, Animated, ChangeNotifier {

    /**
     * Logical size of the panel in scene units; changed only through resize, which also
     * resizes the canvas and its display.
     */
    private int width;
    private int height;
    /**
     * All content, input and layout calls go to this object and its display.
     */
    private final FontUtil canvas;
    private final Canvas host;
    private final WheelZoomHandler wheelHandler;
    /**
     * When false, the display is sized to its on-screen pixels instead of being drawn scaled with
     * the scene.
     */
    private boolean scaleContent;
    /**
     * Set on a translated press and cleared on release, so drag translation knows whether a button
     * is held.
     */
    private boolean mouseDown;
    /**
     * Extra pixels on each side of the painted area that stay inside the clip.
     */
    private int marginX = 0;
    private int marginY = 0;
    private JLabel cursorLabel;
    /**
     * Also returned by hasUserData; when false, handlers still pass events to the base class but
     * not to the canvas.
     */
    private boolean eventsEnabled = true;
    private boolean cursorEnabled = true;
    /**
     * Set by requestScroll and never cleared here, so once set every text change and height-change
     * event goes through fitHeightToContent.
     */
    private boolean scrollPending = false;
    /**
     * Its source is this panel; listeners receive refired canvas events and the height events from
     * fitHeightToContent.
     */
    private PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

    public ZoomableViewPanel(int depth, ResourceLoader loader,
                             Canvas component, String label, int w, int h) {
        this(depth, loader, component, label, w, h, true);
    }

    public ZoomableViewPanel(int depth, ResourceLoader loader, Canvas comp, String label, int w, int h, boolean scaleContent) {
        // Defaults: a 200 by 2000 view, selectable.
        this(depth, loader, comp, label, w, h, scaleContent, 200, 2000, true);
    }

    /**
     * Only the scale flag, font size, style and selectable flag are set here; the rest comes from
     * the FontUtil-based constructor.
     */
    public ZoomableViewPanel(int depth, ResourceLoader loader, Canvas comp, String label, int w, int h, boolean scaleContent, int viewWidth, int viewHeight, boolean selectable) {
        // The loader is cast to Clock, so it must also implement Clock or this throws
        // ClassCastException.
        this(depth, loader, comp, label, w, h, new FontUtil((Clock) loader, viewWidth, viewHeight, true, true, true, scaleContent));
        this.scaleContent = scaleContent;
        canvas.textSize = 12;
        canvas.style = FontUtil.createStyle(false, false, StyleConstants.ALIGN_JUSTIFIED);
        canvas.setSelectable(selectable);
    }

    public ZoomableViewPanel(int depth, ResourceLoader loader,
                             Canvas component, String label,
                             int w, int h, FontUtil view) {
        super(depth, label);
        host = component;
        width = w;
        height = h;
        canvas = view;
        cursorLabel = new JLabel();
        canvas.setScrollable(true, false);
        canvas.display.setHost(component);
        Component rc = component.getRenderComponent();
        // Falls back to the Canvas itself when it has no render component.
        canvas.display.setRenderComponent(rc != null ? rc : component);
        canvas.display.setCursorSource(cursorLabel);
        canvas.setViewSize(w, h);
        canvas.setBounds(0, 0, w, h);
        canvas.display.setBounds(0, 0, w, h);
        wheelHandler = new WheelZoomHandler(canvas);
        // Removed again in onIdle.
        canvas.propertySource.addPropertyChangeListener(this);
    }

    public void enableWheelZoom() {
        // Turns on the second scroll flag, which the constructor leaves false.
        canvas.setScrollable(true, true);
    }

    public void setZoom(int val) {
        canvas.setZoom(val);
    }

    @Override
    protected void renderContent(RenderContext context) {
        Graphics2D g = context.getGraphics();
        Shape clip = g.getClip();
        AffineTransform transform = context.getTransform();
        int w = width;
        int h = height;
        // Scale factors are 1 when the context has no transform.
        double scaleX = transform != null ? transform.getScaleX() : 1;
        double scaleY = transform != null ? transform.getScaleY() : 1;
        // Unscaled mode: at scale 1.5, a 200-wide panel gets a 300-wide display placed at the
        // transform's translation; the costly relayout runs only when that size changes, and the
        // graphics scale is divided out so the display paints in device pixels.
        if (!scaleContent) {
            int x = 0;
            int y = 0;
            if (transform != null) {
                x = (int) transform.getTranslateX();
                y = (int) transform.getTranslateY();
            }
            w = (int) (width * scaleX);
            h = (int) (height * scaleY);
            Rectangle b = canvas.display.getBounds();
            if (b.width != w || b.height != h) {
                canvas.display.setBounds(x, y, w, h);
                canvas.relayout();
            } else {
                canvas.display.setLocation(x, y);
            }
            g.scale(1.0 / scaleX, 1.0 / scaleY);
        }
        try {
            // The panel area grown by the margins, e.g. width 200 and marginX 5 give x -5 and
            // width 210, then cut to any existing clip.
            Rectangle clip2 = new Rectangle(
                    0 - marginX,
                    0 - marginY,
                    w + 2 * marginX,
                    h + 2 * marginY);
            if (g.getClipBounds() != null) {
                clip2 = clip2.intersection(g.getClipBounds());
            }
            g.setClip(clip2);
            canvas.display.paint(g);
        } finally {
            // Runs even if painting throws; the scale is restored before the saved clip so the
            // clip is set in the original coordinates.
            if (!scaleContent) g.scale(scaleX, scaleY);
            g.setClip(clip);
            // Without a changeListener the changed flag stays set and is checked again next frame.
            if (canvas.isChanged() && super.changeListener != null) {
                canvas.setChanged(false);
                super.changeListener.stateChanged(new ChangeEvent(this));
                canvas.display.refreshView();
            }
        }
        // Takes the canvas cursor only when the item owns the pointer, the cursor is enabled and it is not
        // almost fully transparent.
        if (ownsPointer(context) && isCursorEnabled() && context.getAlpha() >= 0.01) {
            // The cursor is read from the label the display uses as its cursor source.
            context.setCursor(cursorLabel.getCursor());
        }
    }

    private final boolean isCursorEnabled() {
        return cursorEnabled;
    }

    public void setActive(boolean b) {
        cursorEnabled = b;
    }

    public void resize(int w, int h) {
        // Does nothing when the size is unchanged; the display keeps its location.
        if (width != w || height != h) {
            width = w;
            height = h;
            canvas.setViewSize(w, h);
            canvas.setSize(w, h);
            canvas.display.setSize(w, h);
        }
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public int getWidth() {
        return width;
    }

    public void setText(String text) {
        canvas.setContent(text, true, true);
        // Once requestScroll has run, every new text also refits the height.
        if (scrollPending) fitHeightToContent();
    }

    /**
     * Each translate helper maps the event into display coordinates; the handlers have already
     * forwarded the raw event to the base class.
     */
    private final MouseEvent translateEvent(MouseEvent evt) {
        return super.translateMouseEvent(canvas.display, evt);
    }

    private final MouseEvent translateDragEvent(MouseEvent evt, boolean mouseDown) {
        return super.translateMouseEventWithState(canvas.display, evt, mouseDown);
    }

    private final MouseWheelEvent translateWheelEvent(MouseWheelEvent evt) {
        return super.translateWheelEvent(canvas.display, evt);
    }

    public void mouseClicked(MouseEvent evt) {
        // The base class always gets the raw event, even when events are disabled.
        super.dispatchMouseEvent(evt);
        if (!eventsEnabled) return;
        MouseEvent e2 = translateEvent(evt);
        if (e2 != null) {
            canvas.mouseClicked(e2);
        }
    }

    public void mouseEntered(MouseEvent evt) {
        super.dispatchMouseEvent(evt);
        if (!eventsEnabled) return;
        MouseEvent e2 = translateEvent(evt);
        if (e2 != null) {
            canvas.mouseEntered(e2);
        }
    }

    public void mouseExited(MouseEvent evt) {
        super.dispatchMouseEvent(evt);
        if (!eventsEnabled) return;
        MouseEvent e2 = translateEvent(evt);
        if (e2 != null) {
            canvas.mouseExited(e2);
        }
    }

    public void mousePressed(MouseEvent evt) {
        super.dispatchMouseEvent(evt);
        if (!eventsEnabled) return;
        MouseEvent e2 = translateEvent(evt);
        if (e2 != null) {
            // Set only when the press translates to the display, so a press elsewhere starts no
            // drag.
            mouseDown = true;
            canvas.mousePressed(e2);
        }
    }

    public void mouseReleased(MouseEvent evt) {
        super.dispatchMouseEvent(evt);
        if (!eventsEnabled) return;
        // Cleared before translation so a release outside the display still ends a drag.
        mouseDown = false;
        MouseEvent e2 = translateEvent(evt);
        if (e2 != null) {
            canvas.mouseReleased(e2);
        }
    }

    public void mouseDragged(MouseEvent evt) {
        super.dispatchMouseEvent(evt);
        if (!eventsEnabled) return;
        MouseEvent e2 = translateDragEvent(evt, mouseDown);
        if (e2 != null) {
            canvas.mouseDragged(e2);
        }
    }

    public void mouseMoved(MouseEvent evt) {
        super.dispatchMouseEvent(evt);
        if (!eventsEnabled) return;
        MouseEvent e2 = translateEvent(evt);
        if (e2 != null) {
            canvas.mouseMoved(e2);
        }
    }

    @Override
    public void onIdle() {
        host.removeMouseListener(this);
        host.removeMouseMotionListener(this);
        canvas.propertySource.removePropertyChangeListener(this);
    }

    public void mouseWheelMoved(MouseWheelEvent evt) {
        super.dispatchMouseEvent(evt);
        if (!eventsEnabled) return;
        MouseWheelEvent e2 = translateWheelEvent(evt);
        if (e2 != null) {
            // Wheel events go to the zoom handler, not straight to the canvas.
            wheelHandler.mouseWheelMoved(e2);
        }
    }

    public void setTooltipEnabled(boolean enabled) {
        canvas.setTooltipEnabled(enabled);
    }

    public void addLayer(Layer layer) {
        canvas.addLayer(layer);
    }

    public void centerView() {
        canvas.centerView();
    }

    public Model getModel() {
        return canvas.model;
    }

    public void setFont(Font font) {
        canvas.setFont(font);
    }

    public void setForeground(Color color) {
        canvas.setTextColor(color);
    }

    public void setTextSize(int size) {
        canvas.textSize = size;
        // Assigning the field alone does not redraw, so refresh follows.
        canvas.refresh();
    }

    public void setEditable(boolean editable) {
        canvas.setEditable(editable);
    }

    /**
     * Events not coming from the canvas are ignored. The first property centers a new transition
     * on the reported rectangle; the second is swallowed when a scroll is pending, because
     * fitHeightToContent fires its own event.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        if (evt.getSource() != canvas) return;
        if (StringTable.get(3218).equals(evt.getPropertyName())) {
            Rectangle r = (Rectangle) evt.getNewValue();
            // Center of the reported rectangle, e.g. (10, 20, 100, 40) gives (60, 40).
            int x = r.x + r.width / 2;
            int y = r.y + r.height / 2;
            addEffect(new Transition(x, y));
        } else if (StringTable.get(3213).equals(evt.getPropertyName())) {
            if (scrollPending) {
                fitHeightToContent();
                return;
            }
        }
        // Reached for every canvas event except a height event swallowed while a scroll is
        // pending.
        changeSupport.firePropertyChange(evt);
    }

    public void removeLayer(Layer layer) {
        canvas.removeLayer(layer);
    }

    public void setHighlightColor(Color color) {
        canvas.highlightColor = color;
    }

    public void setAutoScroll(boolean b) {
        canvas.setAutoScroll(b);
    }

    public void setPadding(int px, int py) {
        marginX = px;
        marginY = py;
    }

    public void setEventsEnabled(boolean enable) {
        eventsEnabled = enable;
    }

    public void revalidate() {
        canvas.refresh();
    }

    public FontUtil getCanvas() {
        return canvas;
    }

    @Override
    public void collectObservers(Set result) {
        if (canvas != null) canvas.collectObservers(result);
    }

    @Override
    public boolean hasUserData() {
        return eventsEnabled;
    }

    @Override
    public void dispatchMouseEvent(MouseEvent evt) {
        MouseEvent e2 = translateEvent(evt);
        if (e2 != null) {
            Component c = (Component) e2.getSource();
            // Posts the translated event to the system event queue, so the canvas gets it later on
            // the event thread instead of now.
            Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(e2);
        }
    }

    public void setRotation(int theta) {
        canvas.setRotation(theta);
    }

    public void fitHeightToContent() {
        // Does nothing when the item has no last effect to take the position from.
        Transition effect = getLastEffect();
        if (effect != null) {
            FontUtil canvas2 = getCanvas();
            int contentHeight = canvas2.getContentHeight();
            // round the height up to an even value
            if (contentHeight % 2 > 0) contentHeight++;
            // Negative heights count as 0.
            int prevHeight = getHeight() < 0 ? 0 : getHeight();
            // Shifts the center by half the change: from 100 to a content height of 141, rounded
            // to 142, posY moves by 21; the += also changes the last effect's own posY.
            addEffect(new Transition(effect.posX, effect.posY += (contentHeight - prevHeight) / 2));
            resize(getWidth(), contentHeight);
            // The old and new heights are reported through changeSupport only, with this panel as
            // source.
            changeSupport.firePropertyChange(new PropertyChangeEvent(this, StringTable.get(3213), prevHeight, contentHeight));
        }
    }

    public void requestScroll(boolean enable) {
        scrollPending = true;
    }

    public PropertyChangeSupport getChangeSupport() {
        return changeSupport;
    }

    @Override
    public boolean isTransparent() {
        return true;
    }

    @Override
    public void onAttach() {
        Canvas c = getContainer();
        FontUtil canvas2 = getCanvas();
        if (c != null && canvas2 != null) {
            // Keys typed on the container reach the canvas; onDetach undoes this, and both skip
            // when there is no container.
            c.addKeyListener(canvas2);
        }
    }

    @Override
    public void onDetach() {
        Canvas c = getContainer();
        FontUtil canvas2 = getCanvas();
        if (c != null && canvas2 != null) {
            c.removeKeyListener(canvas2);
        }
    }
}
