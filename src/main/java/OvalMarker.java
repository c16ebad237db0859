import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.util.Set;

/**
 * SceneItem that draws a small circle while the container is in debug mode.
 */
public class OvalMarker
        extends SceneItem {

    /**
     * The -1 is passed to SceneItem as the depth.
     */
    public OvalMarker(String label) {
        super(-1, label);
    }

    @Override
    protected void renderContent(RenderContext context) {
        // Draws nothing outside debug mode; the zero size below means it takes no layout space.
        if (getContainer().isDebugMode()) {
            Graphics2D g = context.getGraphics();
            g.setColor(Color.LIGHT_GRAY);
            g.setStroke(new BasicStroke(2f));
            int r = 10;
            // A circle of radius 10 around the item's origin.
            g.drawOval(-r, -r, r * 2, r * 2);
        }
    }

    @Override
    public int getHeight() {
        return 0;
    }

    @Override
    public int getWidth() {
        return 0;
    }

    @Override
    public void collectObservers(Set result) {
    }
}
