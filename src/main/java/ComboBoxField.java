/**
 * Marks a BorderedWidget whose text input is not its value, so ElementTextUtil does not report it.
 */
public interface ComboBoxField {
}
