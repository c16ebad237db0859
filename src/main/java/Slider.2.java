import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.image.ImageObserver;
import java.util.Set;

public class Slider extends SceneItem {
    private final SliderModel model;
    private boolean enabled3;

    /**
     * Slider with no image observer.
     */
    public Slider(int depth, String groupName, String key, String label, final float value, ResourceLoader loader, int steps) {
        this(depth, groupName, key, label, value, loader, null, steps);
    }

    /**
     * Defaults to a 500 by 22 pixel bar, enabled for input.
     */
    public Slider(int depth, String groupName, String key, String label, final float value, ResourceLoader loader, ImageObserver ob, int steps) {
        super(depth, groupName);

        this.model = new SliderModel(loader, ob);
        model.setKey(key);
        model.setLabel(label);
        model.setPosition(value);
        model.setSteps(steps);
        model.setIconName(StringTable.get(-32735));
        setWidth(500);
        setHeight(22);
        enabled3 = true;
    }

    public void setBarColor(Color barColor) {
        this.model.setColor(barColor);
    }

    @Override
    protected void renderContent(RenderContext context) {
        model.paint(context.getGraphics(), 0, 0);
    }

    public void setWidth(int width) {
        this.model.setWidth(width);
    }

    @Override
    public int getWidth2() {
        return this.model.getWidth();
    }

    public void setHeight(int height) {
        this.model.setHeight(height);
    }

    @Override
    public int getHeight2() {
        return this.model.getHeight();
    }

    @Override
    public boolean hasUserData() {
        // A disabled slider reports no user data.
        return enabled3;
    }

    public float unsupportedOperation() {
        return this.model.getPosition();
    }

    public void setActive(boolean active) {
        this.enabled3 = active;
    }

    @Override
    public void dispatchMouseEvent(MouseEvent mouseEvent) {
        if (!enabled3)
            return;
        if (mouseEvent.getID() == MouseEvent.MOUSE_PRESSED || mouseEvent.getID() == MouseEvent.MOUSE_DRAGGED) {
            int mX = (int) (toLocalPointLenient(mouseEvent.getX(), mouseEvent.getY()).getX());
            int barWidth = model.getTrackLength();
            // The track is centred in the widget, so the offset is measured from its left end.
            // With width 500 and track 400, x 150 gives 100 and position 0.25.
            int offset = mX - ((this.getWidth2() / 2) - barWidth / 2);
            // Presses outside the track leave the position unchanged; inside, position is 0 to 1.
            if (offset >= 0 && offset <= barWidth) {
                model.setPosition(((float) offset) / ((float) barWidth));
            }
        }
    }

    @Override
    public void collectObservers(Set imageObservers) {
        this.model.collectObservers(imageObservers);
    }

    public String toConfigString() {
        StringBuilder sb = new StringBuilder();
        // Written as key/position/label; a slash in the key or label would make this ambiguous to
        // split.
        sb.append(this.model.getKey()).append('/').append(unsupportedOperation()).append('/').append(this.model.getLabel());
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

    public void setValue(int value) {
        this.model.setValue(value);
    }
}
