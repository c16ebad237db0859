/**
 * A Component that makes its BorderedWidget focusable; attach and detach are called when the item
 * gains and loses the focus.
 */
public interface Focusable {
    /**
     * Called when the item gains the focus; detach follows when it loses it.
     */
    void attach();

    void detach();
}
