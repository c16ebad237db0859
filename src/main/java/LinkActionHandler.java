/*
 * Looks up the container item named by one parameter and links the two items, calling link on the
 * named item first if it is Linkable.
 */
import java.util.Map;

public class LinkActionHandler extends ParamMapParser {

	public void attach(SceneItem item, String parameters) {
		final Map map = parseParams(parameters);
		final SceneItem other = item.getContainer().getItemByName(map.get(StringTable.get(24964)).toString());
		if(other instanceof Linkable) {
			((Linkable) other).link(item);
		}
		else if(item instanceof Linkable) {
			((Linkable) item).link(other);
		}
	}
}
