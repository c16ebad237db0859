/**
 * Lays out the items of a canvas.
 */
public interface LayoutEngine {
}
