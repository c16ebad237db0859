/**
 * A task run by the toolkit's timed queues once System.nanoTime reaches its due time. The key
 * names the task so pending ones can be cancelled together.
 */
public abstract class Action {
	/**
	 * An absolute System.nanoTime value, not a delay.
	 */
	private final long dueNanos;
	private final String key;

	public Action(long dueNanos, String key) {
		this.dueNanos = dueNanos;
		this.key = key;
	}

	public long getDueNanos() {
		return dueNanos;
	}

	public String getKey() {
		return key;
	}

	public abstract void execute();
}
