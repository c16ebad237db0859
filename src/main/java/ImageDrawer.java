/*
 * Lets an object paint a background layer and a foreground layer at a position.
 */
import java.awt.Graphics;
import java.awt.image.ImageObserver;

public interface ImageDrawer {
    public void drawBackground(Graphics g2, int x, int y, ImageObserver observer);
    public void drawForeground(Graphics g2, int x, int y, ImageObserver observer);
}
