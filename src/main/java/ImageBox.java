/*
 * A scene item that draws one of up to three bitmaps: the base image, a hover image while the
 * pointer is over it, and the disabled image while the pointer is pressed over it. Boxes
 * coordinate hover through the render context. A box under the pointer puts its unique key under a
 * shared label, and only a box whose key the context returns treats itself as hovered. Size comes
 * from an override, a fixed or circle size, or the base image's cached dimensions. Each render
 * stores the drawn bitmap, which isExcluded then hit-tests.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.image.ImageObserver;
import java.util.Set;

public class ImageBox extends SceneItem implements Animated {
    private Bitmap image, hoverImage;
    private final Bitmap disabledImage;
    private boolean mirrored;
    private final String uniqueKey;
    private final String label;
    private String target;
    private int size;
    private boolean circular, fixedSize, clickable;
    /**
     * Written on every draw and read by isExcluded; volatile makes the latest write visible
     * without locking.
     */
    private volatile Bitmap renderedImage;
    private int cachedWidth, cachedHeight;
    /**
     * A value of -1 means no override; a value of zero or more wins over every other size.
     */
    private int overrideWidth = -1, overrideHeight = -1;

    public ImageBox(int depth, Image baseImage, Image hoverImage, Image disabledImage, String key) {
        this(depth, Bitmap.of(baseImage), Bitmap.of(hoverImage), Bitmap.of(disabledImage), key);
    }

    public ImageBox(int depth, Bitmap baseImage, Bitmap hoverImage, Bitmap disabledImage, String key) {
        this(depth, null, baseImage, hoverImage, disabledImage, key);
    }

    public ImageBox(int depth, String name, Bitmap baseImage, Bitmap hoverImage, Bitmap disabledImage, String key) {
        super(depth, name);

        // Only the base image is replaced by Bitmap.EMPTY when it is missing; the hover and
        // disabled images may stay null.
        if (isNullImage(baseImage)) {
            baseImage = Bitmap.EMPTY;
        }

        this.image = baseImage;
        this.hoverImage = hoverImage;
        this.disabledImage = disabledImage;

        setUserData(key);
        this.label = (name == null) ? null : StringTable.get(6255) + name;
        // The nanoTime suffix keeps keys apart for boxes that share a name.
        this.uniqueKey = StringTable.get(6262) + name + StringTable.get(453) + System.nanoTime();
    }

    public String getHoverLabel() {
        return this.label;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    /**
     * Sets the flag that makes a hovered box draw its base image underneath the selected one.
     */
    public void setActive(boolean mirrored) {
        this.mirrored = mirrored;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public void setCircleDiameter(int diameter) {
        this.size = diameter;
        this.circular = true;
    }

    public void setFixedSize(int size) {
        this.size = size;
        this.fixedSize = true;
    }

    @Override
    protected void renderContent(RenderContext context) {
        if (getContainer().isDebugMode()) {
            Graphics2D g2d = context.getGraphics();

            // Draw debugging markers.
            g2d.setColor(Color.PINK);
            g2d.setStroke(new BasicStroke(2.0F));
            g2d.drawRect(0, 0, getWidth(), getHeight());
            g2d.drawLine(0, 0, getWidth(), getHeight());
            g2d.drawLine(0, getHeight(), getWidth(), 0);
        }

        Bitmap selected = image;
        boolean hover = false;

        // Because && binds tighter than ||, the pointer is tested when a hover image exists, or
        // when a disabled image exists and the pointer is down.
        if (context.hasPointer() && (hoverImage != null || disabledImage != null && context.isPointerDown())) {
            hover = ownsPointer(context);

            if (hover)
                context.putLabel(StringTable.get(6243), uniqueKey);
        }

        // Only the box whose key the context returns under the shared label counts as hovered, so
        // overlapping boxes do not all react.
        boolean hovered = hover && uniqueKey.equals(context.getSourceLabel(StringTable.get(6243)));

        if (hovered) {
            if (label != null)
                context.addLabel(label);

            selected = (context.isPointerDown() && disabledImage != null) ? disabledImage : hoverImage;
        }

        // A target name links this box to another item. While the context has a source label under
        // that name, the hover image shows, unless a hover swap already happened.
        if (target != null && hoverImage != null && selected == image && context.hasSourceLabel(target)) {
            hovered = true;
            selected = hoverImage;
        }

        // Mirrored boxes draw the base image first and then the selected one over it.
        if (hovered && mirrored) {
            drawFrame(context, image);
        }

        drawFrame(context, selected);
    }

    protected boolean drawFrame(RenderContext context, Bitmap selected) {
        boolean drawn = false;
        Graphics2D g2d = context.getGraphics();
        ImageObserver observer = context.getImageObserver(selected);
        int width = selected.getWidth(observer), height = selected.getHeight(observer);

        if (circular || fixedSize) {
            // Bitmaps that report no size yet are skipped, which leaves drawn false.
            if (width > 0 && height > 0) {
                int square = width < height ? width : height;
                // The crop is the largest centred square, but its top offset is capped at a
                // twentieth of the height. A 200 by 300 image gives square 200, x 0, and y 50
                // capped to 15, so rows 15 to 215 scale to size by size.
                int x = (width - square) / 2, y = (height - square) / 2, maxPad = height / 20;
                if (y > maxPad) y = maxPad;
                Shape oldClip = g2d.getClip();
                // The clip is restored in finally, so a draw that throws does not leave the circle
                // clip on the graphics.
                try {
                    if (circular) {
                        Ellipse2D shape = new Ellipse2D.Float(0, 0, this.size, this.size);
                        context.setClip(shape);
                    }
                    drawn = g2d.drawImage(selected.getImage(), 0, 0, this.size, this.size, x, y, x + square, y + square, observer);
                } finally {
                    if (circular) {
                        g2d.setClip(oldClip);
                    }
                }
            }
        } else {
            // Without a circle or fixed size, the bitmap is drawn at its natural size at the
            // origin.
            drawn = g2d.drawImage(selected.getImage(), 0, 0, observer);
        }

        // Prepare cache for hit testing in isExcluded, in a lenient and non-locking manner.
        this.renderedImage = selected;

        // Reports success when drawImage finished or when the bitmap says it has loaded.
        return drawn || selected.isLoaded();
    }

    @Override
    protected boolean isExcluded(Point2D point) {
        return clickable && Shapes.hitTest(this.renderedImage, point);
    }

    @Override
    public int getWidth() {
        // Checked in order: override, fixed or circle size, cache, then the base image. A width of
        // 0 or less is not cached and is read again on the next call.
        if (overrideWidth >= 0) return overrideWidth;
        if (circular || fixedSize) return this.size;
        if (cachedWidth > 0) return cachedWidth;
        return (cachedWidth = image.getWidth(null));
    }

    @Override
    public int getHeight() {
        if (overrideHeight >= 0) return overrideHeight;
        if (circular || fixedSize) return this.size;
        if (cachedHeight > 0) return cachedHeight;
        return (cachedHeight = image.getHeight(null));
    }

    private final boolean isNullImage(Bitmap baseImage) {
        return (baseImage == null || (baseImage.getImage() == null));
    }

    @Override
    public void collectObservers(Set imageObservers) {
        collectOneInto(imageObservers, this.image);
        collectOneInto(imageObservers, this.hoverImage);
        collectOneInto(imageObservers, this.disabledImage);
    }

    public void setImage(Bitmap image) {
        // Null is ignored. The cached sizes stay from the previous image, whereas setImageSized
        // refreshes them.
        if (image == null) return;
        this.image = image;
    }

    public void setImageSized(Bitmap image) {
        this.image = image;
        this.cachedWidth = this.image.getWidth(null);
        this.cachedHeight = this.image.getHeight(null);
    }

    public void setHoverImage(Bitmap hoverImage) {
        this.hoverImage = hoverImage;
    }

    public void setOverrideWidth(int overrideWidth) {
        this.overrideWidth = overrideWidth;
    }

    public void setOverrideHeight(int overrideHeight) {
        this.overrideHeight = overrideHeight;
    }
}
