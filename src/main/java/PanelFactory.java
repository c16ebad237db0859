import java.awt.Color;
import java.util.Map;

/**
 * Puts a panel behind an item: a box of the item's size filled with the colour in the background
 * colour parameter (hexadecimal RGB, as in the settings), named after the item, so the canvas
 * draws it centred on the item, one layer below it, and drops it with the item.
 */
public class PanelFactory extends ParamMapParser {

	public void attach(SceneItem item, String params) {
		Map map = parseParams(params);
		// A missing or non-hexadecimal value throws here. Color(int) keeps only the RGB bits.
		Color color = new Color(Integer.parseInt(map.get(StringTable.get(30298)).toString(), 16));
		// Depth one below the item puts the panel behind it. The size is copied now, so later
		// resizes of the item do not reach the panel.
		PaintedBox panel = new PaintedBox(item.getDepth() - 1, null, item.getWidth(), item.getHeight(), color, color);
		// named after the item, it is drawn relative to the item's centre
		panel.addEffect(new Transition(0, 0));
		panel.setDescription(item.getLabel());
		item.getContainer().addItemNow(panel);
	}
}
