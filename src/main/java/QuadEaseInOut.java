public class QuadEaseInOut implements Transition.Easing {

	/**
	 * The input is a progress value from 0 to 1; the second argument is ignored.
	 * For example, 0.25 gives 0.125 and 0.75 gives 0.875.
	 */
	public float ease(float progress, long duration) {
		if (progress < 0.5f) {
			progress *= 2f;
			return progress * progress / 2f;
		}

		progress = (1f - progress) * 2f;
		return 1f - progress * progress / 2f;
	}
}
