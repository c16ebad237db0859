import java.awt.Color;
import java.awt.Graphics2D;
import java.util.Set;

/**
 * A thin link line. Linking another item to it makes it that item's parent: it takes the item's
 * label as its description and the Canvas shows it while the pointer is over the item.
 */
public class Linkable extends SceneItem {

    private int width = 100;
    /**
     * Fixed at two pixels; only the width can be changed.
     */
    private final int height = 2;

    public Linkable(int depth, String name) {
        super(depth, name);
    }

    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * This link becomes the other item's parent, so it takes that item's label and shows only
     * while the pointer is over it.
     */
    public void link(SceneItem other) {
        other.attachTo(this);
    }

    protected void renderContent(RenderContext context) {
        Graphics2D g = context.getGraphics();
        g.setColor(Color.gray);
        g.fillRect(0, 0, width, height);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Adds nothing, since the line is filled without any bitmap.
     */
    public void collectObservers(Set s) {
    }
}
