/*
 * Provides a horizontal slider item in two forms. The constructors taking a key and a
 * ResourceLoader build a SliderModel that paints the slider and receives the pointer position from
 * press and drag events. The key, label, position, size and color accessors go to that model. The
 * constructor taking bitmap arrays builds an image slider with left and right step buttons and a
 * draggable thumb. Its state is kept here as rectangles and a 0 to 100 value derived from the
 * thumb's x position. In that form dispatchMouseEvent routes events by ID to the listener methods,
 * which move the thumb and then notify the single change listener.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;
import java.awt.image.ImageObserver;
import java.util.Set;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class Slider extends SceneItem implements MouseListener, MouseMotionListener {

    /**
     * Button and thumb size in pixels; the image slider's geometry is derived from these and its
     * width.
     */
    private static int buttonWidth = 23;
    private static int buttonHeight = 34;
    
    private int width;
    private int height;
    /**
     * Thumb x ranges from buttonWidth to width minus two button widths: 23 to 254 for width 300.
     */
    private Rectangle thumb;
    private boolean dragging;
    /**
     * Last pointer x in local coordinates, set by mouseMoved; a drag moves the thumb by the
     * distance from it.
     */
    private int dragOffset = 0;
    private Rectangle leftButton;
    private Rectangle rightButton;
    private Bitmap[] normalImages;
    private Bitmap[] hoverImages;
    private Bitmap[] pressedImages;
    private Bitmap backgroundImage;
    private ChangeListener changeListener;
    private float valuePerPixel;
    /**
     * The image slider's value in percent; the model form keeps its position in the model.
     */
    private float value = 0;
    private boolean hoverLeft = false;
    private boolean hoverThumb = false;
    private boolean hoverRight = false;
    private boolean pressedLeft;
    private boolean pressedThumb;
    private boolean pressedRight;
    // Null for the image slider.
    private final SliderModel model;
    /**
     * When false, the model form ignores pointer events and hasUserData reports false.
     */
    private boolean enabled3;

    public Slider(int depth, String groupName, String key, String label, final float value, ResourceLoader loader, int steps) {
        this(depth, groupName, key, label, value, loader, null, steps);
    }

    public Slider(int depth, String groupName, String key, String label, final float value, ResourceLoader loader, ImageObserver ob, int steps) {
        super(depth, groupName);

        this.model = new SliderModel(loader, ob);
        model.setKey(key);
        model.setLabel(label);
        model.setPosition(value);
        model.setSteps(steps);
        model.setIconName(StringTable.get(-32735));
        // In this form the size is stored in the model, and getWidth and getHeight read it back
        // from there.
        setWidth(500);
        setHeight(22);
        enabled3 = true;
    }
    
    public Slider(int depth, String label, Bitmap[] normalImages, Bitmap[] hoverImages, Bitmap[] pressedImages, Bitmap backgroundImage, int width, int height) {
        super(depth, label);
        this.model = null;
        this.enabled3 = true;
        this.width = width;
        this.height = height;
        // The left button sits at the origin and the right button flush with the right edge, with
        // the thumb just right of the left button, so the value starts at 0.
        this.leftButton = new Rectangle(0, 0, buttonWidth, buttonHeight);
        this.rightButton = new Rectangle(width - buttonWidth, 0, buttonWidth, buttonHeight);
        this.thumb = new Rectangle(buttonWidth, 0, buttonWidth, buttonHeight);
        this.normalImages = normalImages;
        this.hoverImages = hoverImages;
        this.pressedImages = pressedImages;
        this.backgroundImage = backgroundImage;
        // Percent per pixel of thumb travel, the track between the buttons less the thumb; for
        // width 300 the divisor is 300 - 69 = 231, about 0.433 per pixel.
        this.valuePerPixel = 100.0f / (width - buttonWidth * 3);
    }

    public void setBarColor(Color barColor) {
        // Goes to the model, so it needs the model-backed form, as do setWidth, setHeight,
        // getPosition and the key and label methods.
        this.model.setColor(barColor);
    }

    @Override
    protected void renderContent(RenderContext context) {
        if (model != null) {
            model.paint(context.getGraphics(), 0, 0);
            return;
        }
        Graphics2D g2d = context.getGraphics();
        g2d.setColor(Color.BLACK);
        if (backgroundImage != null) {
            // The track image is inset by half a button on each side and 6 pixels top and bottom,
            // giving 22 pixels high for 34-pixel buttons.
            g2d.drawImage(backgroundImage.getImage(), buttonWidth / 2, 6, width - buttonWidth, buttonHeight - 12, context
                .getImageObserver(backgroundImage));
        }
        // Hover and pressed flags are recomputed on each frame from the context's pointer, not
        // from mouse events, so they show the state at paint time.
        hoverLeft = false;
        hoverThumb = false;
        hoverRight = false;
        pressedLeft = false;
        pressedThumb = false;
        pressedRight = false;
        Point2D point = toLocalPoint(context.getPointerX(), context.getPointerY());
        if (leftButton.contains(point)) {
            hoverLeft = true;
            if (context.isPointerDown()) {
                pressedLeft = true;
            }
        }
        if (thumb.contains(point)) {
            hoverThumb = true;
            if (context.isPointerDown()) {
                pressedThumb = true;
            }
        }
        if (rightButton.contains(point)) {
            hoverRight = true;
            if (context.isPointerDown()) {
                pressedRight = true;
            }
        }
        // Each part picks its image array in the order pressed, hover, normal; index 0 is the left
        // button, 1 the thumb and 2 the right button.
        g2d.drawImage(
            (pressedLeft ? pressedImages : (hoverLeft ? hoverImages : normalImages))[0].getImage(),
            (int) leftButton.getX(), (int) leftButton.getY(),
            context.getImageObserver((pressedLeft ? pressedImages : (hoverLeft ? hoverImages : normalImages))[0]));
        g2d.drawImage(
            (pressedThumb ? pressedImages : (hoverThumb ? hoverImages : normalImages))[1].getImage(),
            (int) thumb.getX(), (int) thumb.getY(),
            context.getImageObserver((pressedThumb ? pressedImages : (hoverThumb ? hoverImages : normalImages))[1]));
        g2d.drawImage(
            (pressedRight ? pressedImages : (hoverRight ? hoverImages : normalImages))[2].getImage(),
            (int) rightButton.getX(), (int) rightButton.getY(),
            context.getImageObserver((pressedRight ? pressedImages : (hoverRight ? hoverImages : normalImages))[2]));
    }

    @Override
    public void onIdle() {
    }

    public void setWidth(int width) {
        this.model.setWidth(width);
    }

    @Override
    public int getWidth() {
        return model != null ? model.getWidth() : width;
    }

    public void setHeight(int height) {
        this.model.setHeight(height);
    }

    @Override
    public int getHeight() {
        return model != null ? model.getHeight() : height;
    }

    public void mouseDragged(MouseEvent event) {
        if (dragging) {
            Point2D point = toLocalPoint(event.getX(), event.getY());
            // Inside the track the thumb moves by the pointer's travel since the last recorded x;
            // beyond either button edge it snaps to 0 or 100 percent.
            if (point.getX() >= buttonWidth && point.getX() <= width - buttonWidth) {
                // A pointer at 120 after a recorded 110 moves the thumb 10 pixels right;
                // buttonWidth is subtracted because setThumbPosition takes a position relative to
                // it.
                int delta = (int) (Math.ceil(point.getX()) - dragOffset);
                setThumbPosition((int) thumb.getX() + delta - buttonWidth);
                notifyListeners();
            } else if (point.getX() < buttonWidth) {
                setValue(0);
                notifyListeners();
            } else if (point.getX() > width - buttonWidth) {
                setValue(100);
                notifyListeners();
            }
        }
        // Recording the pointer x after each drag step makes the next delta relative to this event
        // rather than to the drag start.
        mouseMoved(event);
    }

    private final void notifyListeners() {
        if (changeListener != null) {
            changeListener.stateChanged(new ChangeEvent(this));
        }
    }

    public void setValue(float newValue) {
        // Out-of-range values are clamped to 0..100 before the conversion.
        if (newValue < 0) {
            newValue = 0;
        }
        if (newValue > 100) {
            newValue = 100;
        }
        // Converts a percent to pixels of thumb travel; for width 300 and a value of 50 this is
        // 231 / 100 * 50 = 115.
        setThumbPosition((int) ((width - buttonWidth * 3) / 100.0f * newValue));
    }

    private final void setThumbPosition(int position) {
        // Clamps x into the thumb's travel range and derives value from it, so value and thumb
        // stay in step: for width 300, position 115 gives x 138 and value 115 * 100 / 231, about
        // 49.8.
        int newX = buttonWidth + position;
        if (newX < buttonWidth) {
            newX = buttonWidth;
        }
        if (newX > width - (buttonWidth << 1)) {
            newX = width - (buttonWidth << 1);
        }
        thumb.setLocation(newX, (int) thumb.getY());
        value = (newX - buttonWidth) * this.valuePerPixel;
    }

    public void mouseMoved(MouseEvent event) {
        // Only the x coordinate is kept; the drag logic needs nothing else.
        dragOffset = (int) Math.ceil(toLocalPoint(event.getX(), event.getY()).getX());
    }

    public void mouseClicked(MouseEvent event) {
    }

    public void mousePressed(MouseEvent event) {
        Point2D point = toLocalPoint(event.getX(), event.getY());
        // Only button 1 acts. A press on the thumb starts a drag; on a step button the thumb moves
        // a tenth of the slider's width, 30 pixels for width 300.
        if (event.getButton() == MouseEvent.BUTTON1 && thumb.contains(point)) {
            dragging = true;
        } else if (event.getButton() == MouseEvent.BUTTON1 && leftButton.contains(point)) {
            setThumbPosition((int) (thumb.getX() - buttonWidth - width / 10));
            notifyListeners();
        } else if (event.getButton() == MouseEvent.BUTTON1 && rightButton.contains(point)) {
            setThumbPosition((int) (thumb.getX() - buttonWidth + width / 10));
            notifyListeners();
        } else if (event.getButton() == MouseEvent.BUTTON1) {
            // Elsewhere the thumb steps a tenth of the width toward the pointer, or goes to the
            // pointer when the step would pass it. With the thumb at x 23 and a press at x 200,
            // the point becomes 177, above the thumb center 34.5. The step gives position 30,
            // short of 177, so the thumb lands at x 53.
            point.setLocation(point.getX() - buttonWidth, point.getY());
            int newPosition = (int) (thumb.getX() - buttonWidth + (point.getX() < thumb.getCenterX() ? -1 : 1)
                * (width / 10));
            if (point.getX() < thumb.getCenterX() && newPosition < point.getX()) {
                newPosition = (int) point.getX() - buttonWidth / 2;
            } else if (point.getX() > thumb.getCenterX() && newPosition > point.getX()) {
                newPosition = (int) point.getX() - buttonWidth / 2;
            }
            setThumbPosition(newPosition);
            notifyListeners();
        }
    }

    public void mouseReleased(MouseEvent event) {
        // Only a button-1 release ends a drag.
        if (event.getButton() == MouseEvent.BUTTON1) {
            dragging = false;
        }
    }

    public void mouseEntered(MouseEvent event) {
    }

    public void mouseExited(MouseEvent event) {
    }

    @Override
    public boolean hasUserData() {
        // Follows setActive, so an inactive slider reports no user data.
        return enabled3;
    }

    public float getPosition() {
        return this.model.getPosition();
    }

    public void setActive(boolean active) {
        this.enabled3 = active;
    }

    @Override
    public void dispatchMouseEvent(MouseEvent event) {
        // The model form handles only presses and drags, taking the pointer x relative to a track
        // centered in the slider and ignoring points outside it. For width 500 and track length
        // 400 the track starts at 50, so a pointer at 250 sets position 200 / 400 = 0.5. No change
        // listener is notified in this form.
        if (model != null) {
            if (!enabled3)
                return;
            if (event.getID() == MouseEvent.MOUSE_PRESSED || event.getID() == MouseEvent.MOUSE_DRAGGED) {
                int mX = (int) (toLocalPointLenient(event.getX(), event.getY()).getX());
                int barWidth = model.getTrackLength();
                int offset = mX - ((this.getWidth() / 2) - barWidth / 2);
                if (offset >= 0 && offset <= barWidth) {
                    model.setPosition(((float) offset) / barWidth);
                }
            }
            return;
        }
        // The image slider routes by event ID; clicks, enters and exits aren't dispatched here.
        switch (event.getID()) {
            case MouseEvent.MOUSE_PRESSED:
                mousePressed(event);
                break;
            case MouseEvent.MOUSE_RELEASED:
                mouseReleased(event);
                break;
            case MouseEvent.MOUSE_MOVED:
                mouseMoved(event);
                break;
            case MouseEvent.MOUSE_DRAGGED:
                mouseDragged(event);
                break;
        }
    }

    @Override
    public void setChangeListener(ChangeListener listener) {
        changeListener = listener;
    }

    public float getValue() {
        return value;
    }

    @Override
    public void collectObservers(Set observers) {
        // Collects the image slider's bitmaps and, when present, the model's observers.
        collectAllInto(observers, normalImages);
        collectAllInto(observers, hoverImages);
        collectAllInto(observers, pressedImages);
        collectOneInto(observers, backgroundImage);
        if (model != null)
            this.model.collectObservers(observers);
    }

    public String toConfigString() {
        StringBuilder sb = new StringBuilder();
        // Produces key/position/label, with the position read from the model.
        sb.append(this.model.getKey()).append('/').append(getPosition()).append('/').append(this.model.getLabel());
        return sb.toString();
    }

    public String getKey() {
        return this.model.getKey();
    }

    public void setKey(String key) {
        this.model.setKey(key);
    }

    public String getLabel2() {
        return this.model.getLabel();
    }

    public void setLabel(String label) {
        this.model.setLabel(label);
    }

    /**
     * The image slider's setValue(0) and setValue(100) land here and are taken as percents.
     */
    public void setValue(int value) {
        // Without a model the int is taken as a percent through the float overload; otherwise it
        // goes to the model's setValue unchanged.
        if (model == null)
            setValue((float) value);
        else
            this.model.setValue(value);
    }
}
