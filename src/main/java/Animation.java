/**
 * Holder of the easing type used by animations.
 */
public interface Animation {
	interface Easing extends Transition.Easing {
	}
}
