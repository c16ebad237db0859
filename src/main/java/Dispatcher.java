import java.util.Hashtable;
import java.util.Vector;

/**
 * The message bus a host hands out: delivers each message to the listeners of its command, in the
 * order they were added, until one returns true.
 */
public class Dispatcher {
	private final Hashtable listeners = new Hashtable();

	public synchronized void addListener(Object[] types, Listener l) {
		for (int i = 0; i < types.length; i++) {
			Vector v = (Vector) listeners.get(types[i]);
			if (v == null) {
				v = new Vector();
				listeners.put(types[i], v);
			}
			// A listener is held once per command; adding it again keeps its first place.
			if (!v.contains(l)) {
				v.addElement(l);
			}
		}
	}

	public synchronized void removeListener(Object[] types, Listener l) {
		for (int i = 0; i < types.length; i++) {
			Vector v = (Vector) listeners.get(types[i]);
			if (v != null) {
				v.removeElement(l);
			}
		}
	}

	public boolean dispatch(Message m) {
		Object[] targets;
		synchronized (this) {
			// A command with no listeners gives an empty array, so dispatch returns false.
			Vector v = (Vector) listeners.get(m.getCommand());
			// a copy, so that listeners may add or remove listeners while the message is delivered
			targets = v == null ? new Object[0] : v.toArray();
		}
		// Runs outside the lock on the copy, so a listener removed during delivery may still get
		// this message.
		for (int i = 0; i < targets.length; i++) {
			if (((Listener) targets[i]).handle(m)) {
				return true;
			}
		}
		return false;
	}
}
