/**
 * A field whose items can be dragged into a new order.
 */
public interface Reorderable {
    void finishReorder();
}
