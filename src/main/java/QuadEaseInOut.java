public class QuadEaseInOut implements Transition.Easing {

	/**
	 * The input is a progress value from 0 to 1, despite its name; the second argument is ignored.
	 * For example, 0.25 gives 0.125 and 0.75 gives 0.875.
	 */
	public float ease(float finish, long percentage) {
		if (finish < 0.5f) {
			finish *= 2f;
			return finish * finish / 2f;
		}

		finish = (1f - finish) * 2f;
		return 1f - finish * finish / 2f;
	}
}
