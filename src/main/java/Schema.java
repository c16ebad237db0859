import java.util.Hashtable;

/**
 * The enumerations ConfigNode.getValue(field, name) looks up: the field types and the flags of a
 * WidgetFactory settings node, each constant numbered from 1 in the order listed.
 */
public final class Schema {
	private static final Hashtable enumerations = new Hashtable();

	static {
		// field types
		define(StringTable.get(30356), new int[] {30373, 30457, 30467, 30476, 30482, 30595, 30610, 30624, 30653, 30659, 30698, 30705});
		// flags
		define(StringTable.get(30202), new int[] {-32002, -31996, -32173, -32156, -32137, -32204, -32194, 30219, 30248, 30257, 30275,
				30333, 30346, 30387, 30401, 30410, 30421, 30436});
	}

	private Schema() {
	}

	/**
	 * Each name maps to its 1-based place in ids, so the first listed constant is 1; a name listed
	 * twice keeps the later number.
	 */
	private static void define(String field, int[] ids) {
		Hashtable constants = new Hashtable();
		for (int i = 0; i < ids.length; i++) {
			constants.put(StringTable.get(ids[i]), Integer.valueOf(i + 1));
		}
		enumerations.put(field, constants);
	}

	/**
	 * Null for an unknown field or name.
	 */
	public static Number lookup(String field, String name) {
		// Hashtable rejects null keys, so a null field or name throws NullPointerException rather
		// than returning null.
		Hashtable constants = (Hashtable) enumerations.get(field);
		return constants == null ? null : (Number) constants.get(name);
	}
}
