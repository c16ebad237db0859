/**
 * A control callback module.
 */
public interface Callback {

    /**
     * The meaning of the layer argument is up to the implementation.
     */
    public void onSelect(int layer);

    public void onReset();
}
