/**
 * Marks a canvas used as a layer over a text view.
 */
public interface Layer {
}
