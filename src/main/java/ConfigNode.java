import java.util.Hashtable;
import java.util.Vector;

/**
 * A typed node of named fields: the settings tree WidgetFactory reads and the message fields send
 * and receive. Each field holds a list of values (String, Number or ConfigNode); put and putInt
 * replace it with one value, addChild appends, and the single-value getters read the first value.
 */
public class ConfigNode implements Message {

	/**
	 * Makes the nodes of a host (Clock.getNodeFactory).
	 */
	public static class Factory {
		public ConfigNode createNode(String type) {
			return new ConfigNode(type);
		}
	}

	private final String type;
	/**
	 * Each key maps to a Vector of its values, in the order they were added.
	 */
	private final Hashtable fields = new Hashtable();

	public ConfigNode(String type) {
		this.type = type;
	}

	public String getCommand() {
		return type;
	}

	public boolean contains(String key) {
		return fields.containsKey(key);
	}

	private Object first(Object key) {
		Vector values = (Vector) fields.get(key);
		// An empty list reads the same as an absent key.
		return values == null || values.isEmpty() ? null : values.firstElement();
	}

	/**
	 * Null when the key is absent.
	 */
	public String getString(String key) {
		Object value = first(key);
		return value == null ? null : value.toString();
	}

	/**
	 * The number of the constant name in the enumeration of field (see Schema); null when unknown.
	 */
	public Number getValue(String field, String name) {
		// Reads the Schema only, not this node's fields.
		return Schema.lookup(field, name);
	}

	public ConfigNode getNode(Object key) {
		return (ConfigNode) first(key);
	}

	/**
	 * A new node of the given type, not yet added to this one (see addChild).
	 */
	public ConfigNode createChild(String type) {
		// Only the type is set; the child belongs to no node until it is added.
		return new ConfigNode(type);
	}

	/**
	 * All the values of the key; null when it is absent.
	 */
	public Vector getList(String key) {
		// The live list: changing it changes the node.
		return (Vector) fields.get(key);
	}

	public byte getByte(String key) {
		// An absent key throws NullPointerException and a value that is not a number throws
		// ClassCastException; byteValue keeps the low 8 bits, so 300 gives 44.
		return ((Number) first(key)).byteValue();
	}

	public short getShort(String key) {
		return ((Number) first(key)).shortValue();
	}

	public int getInt(String key) {
		return ((Number) first(key)).intValue();
	}

	public void put(String key, String value) {
		set(key, value);
	}

	public void putInt(String key, int value) {
		set(key, Integer.valueOf(value));
	}

	/**
	 * Replaces the whole list, dropping values addChild appended before.
	 */
	private void set(String key, Object value) {
		Vector values = new Vector();
		values.addElement(value);
		fields.put(key, values);
	}

	/**
	 * Duplicates are kept; the list is made on first use.
	 */
	public void addChild(String field, Object value) {
		Vector values = (Vector) fields.get(field);
		if (values == null) {
			values = new Vector();
			fields.put(field, values);
		}
		values.addElement(value);
	}
}
