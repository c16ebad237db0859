import java.util.Hashtable;

/**
 * The attachable behaviours by name. Each get makes a new instance of the registered object's
 * class, because a behaviour keeps the state of the one item it is attached to.
 */
public class ComponentRegistry {
	private static final Hashtable builders = new Hashtable();

	public static void register(String name, Object builder) {
		// Only the class is kept, so the registered object itself is never handed out.
		builders.put(name, builder.getClass());
	}

	/**
	 * An unknown name throws a RuntimeException.
	 */
	public static Object get(String name) {
		try {
			// The class needs a no-argument constructor; without one the NoSuchMethodException
			// comes back wrapped in a RuntimeException.
			return ((Class) builders.get(name)).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}
}
