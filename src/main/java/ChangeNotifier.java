import java.beans.PropertyChangeSupport;

/**
 * Object that exposes a PropertyChangeSupport for listeners.
 */
public interface ChangeNotifier {
	/**
	 * Returns the property change support of this object.
	 * 
	 */
	PropertyChangeSupport getChangeSupport();

}
