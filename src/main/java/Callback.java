/**
 * A control callback module.
 */
public interface Callback {

    /**
     * Suspends rendering for the given milliseconds.
     */
    public void suspendRendering(int duration);

    public void resumeRendering();
}
