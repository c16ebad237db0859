/**
 *
 * Simplified way of retrieving the value of text entry components
 *
 *
 *
 */
public class ElementTextUtil {
	/**
	 * Returns the current value of a text-entry item, or null for other item types. An EditorField
	 * without a toggle also gives null.
	 */
	public static String getElementText(SceneItem item) {
		// A ComboBoxField (the ChipField: its value is its chip list, not its input text) gives null.
		if ((item instanceof BorderedWidget)
				&& ((item instanceof ComboBoxField) == false)
				&& (((BorderedWidget) item).getComponent() instanceof TextBox)) {
			return ((TextBox) ((BorderedWidget) item).getComponent()).getText();
		} else if ((item instanceof BorderedWidget)
				&& (((BorderedWidget) item).getComponent() instanceof ScrollPanel)) {
			return ((ScrollPanel) ((BorderedWidget) item).getComponent()).getText();
		} else if (item instanceof ComboBox) {
			ComboBox list = (ComboBox) item;
			if (list.isActive())
				return list.getSelectedItem();
			else
				return String.valueOf(list.getSelectedIndex());
		} else if ((item instanceof BorderedWidget)
				&& (((BorderedWidget) item).getComponent() instanceof EditorField)) {
			EditorField ebox = (EditorField) ((BorderedWidget) item).getComponent();
			if (ebox.getToggle() != null)
				return ebox.getToggle().isSelected() ? StringTable.get(-32233) : StringTable.get(-32228);
		} else if (item instanceof Slider) {
			return ((Slider) item).toConfigString();
		} else if (item instanceof InlineTextEditor) {
			return ((InlineTextEditor) item).getText();
		}
		return null;
	}}
