/*
 * When attached to a BorderedWidget, empties its inner component if that is an AWT TextComponent
 * or a TextBox; other items stay unchanged.
 */
import java.awt.Component;
import java.awt.TextComponent;

public class TextClearer extends ParamMapParser {
	public void attach(SceneItem sceneItem, String params) {
		if (sceneItem instanceof BorderedWidget)
			clearComponent(((BorderedWidget) sceneItem).getComponent());
	}

	private final void clearComponent(Component c) {
		if (c instanceof TextComponent) {
			((TextComponent) c).setText("");
		} else if (c instanceof TextBox) {
			((TextBox) c).setText("");
		}
	}

}
