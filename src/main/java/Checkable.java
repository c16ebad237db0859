/**
 * Anything that can report whether it is currently enabled.
 */
public interface Checkable {
    boolean isEnabled();
}
