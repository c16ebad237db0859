import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

/**
 * The wheel over a FontUtil text view: scrolls the text, or zooms it while Ctrl is held, as far as
 * the view allows (FontUtil.setScrollable).
 */
public class WheelZoomHandler implements MouseWheelListener {

    private final FontUtil view;

    /** Also listens on the view's display, which gets the wheel events its holder posts there. */
    public WheelZoomHandler(FontUtil view) {
        this.view = view;
        // Every handler adds its own listener, so two handlers on one view act twice per notch.
        view.display.addMouseWheelListener(this);
    }

    public void mouseWheelMoved(MouseWheelEvent e) {
        if (e.isControlDown()) {
            // Each notch zooms by a tenth of the text size, in towards the user when rolled away.
            if (view.isZoomable()) view.setZoom(view.getZoom() - 10 * e.getWheelRotation());
        } else if (view.isScrollable()) {
            // Units times text size: one notch of 3 units with a text size of 12 scrolls by 36.
            view.scrollBy(e.getUnitsToScroll() * view.textSize);
        }
    }
}
