import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.WeakHashMap;

/**
 * The repeated rows of a form (FormController): each row holds one item per item name, called
 * name + separator + row id. A store is made by the application for its canvas and holds the
 * settings each row item is built from (item name -> ConfigNode) and the other arguments
 * WidgetFactory.createItemsNamed takes for them: row count and column count are passed on as the
 * font size and the width, the lookup as the toggle-group map and the extras as the image.
 */
public class EntryStore {
	/**
	 * Keyed weakly by canvas, so a store goes once its canvas is no longer reachable.
	 */
	private static final WeakHashMap stores = new WeakHashMap();

	private final Hashtable table;
	private final int rowCount;
	private final int columnCount;
	private final Hashtable lookup;
	private final Object extras;

	public EntryStore(Canvas canvas, Hashtable table, int rowCount, int columnCount, Hashtable lookup, Object extras) {
		this.table = table;
		this.rowCount = rowCount;
		this.columnCount = columnCount;
		this.lookup = lookup;
		this.extras = extras;
		// A second store for the same canvas replaces the first.
		stores.put(canvas, this);
	}

	public static EntryStore forCanvas(Canvas canvas) {
		return (EntryStore) stores.get(canvas);
	}

	public Hashtable getTable() {
		return table;
	}

	public int getRowCount() {
		return rowCount;
	}

	public int getColumnCount() {
		return columnCount;
	}

	public Hashtable getLookup() {
		return lookup;
	}

	public Object getExtras() {
		return extras;
	}

	/**
	 * One Vector per name: the row items called that name plus the separator and an id.
	 */
	public static Vector[] collectGroups(Canvas canvas, String[] names) {
		Vector[] groups = new Vector[names.length];
		for (int i = 0; i < names.length; i++) {
			final String prefix = names[i] + StringTable.get(10688);
			groups[i] = canvas.findItems(new ItemFilter() {
				public boolean accepts(Object o) {
					String label = ((SceneItem) o).getLabel();
					return label != null && label.startsWith(prefix);
				}
			});
		}
		return groups;
	}

	public static SceneItem findFirstItem(Vector[] groups) {
		for (int i = 0; i < groups.length; i++) {
			// Groups earlier in the array win; null when every group is empty.
			if (!groups[i].isEmpty()) {
				return (SceneItem) groups[i].firstElement();
			}
		}
		return null;
	}

	/**
	 * Adds the row id of every item, as an Integer.
	 */
	public static void collectNames(Vector[] groups, HashSet ids) {
		for (int i = 0; i < groups.length; i++) {
			for (int j = 0; j < groups[i].size(); j++) {
				// The row id must be a whole number, or parseInt throws NumberFormatException.
				ids.add(Integer.valueOf(rowId(((SceneItem) groups[i].elementAt(j)).getLabel())));
			}
		}
	}

	private static String rowId(String itemName) {
		// Uses the last separator, so with separator S the name "aSbS3" gives the id "3".
		return itemName.substring(itemName.lastIndexOf(StringTable.get(10688)) + StringTable.get(10688).length());
	}

	/**
	 * The first id from start on that is not used; with used {1, 2, 4} and start 1 it gives 3.
	 */
	public static int nextUniqueId(int start, Set used) {
		int id = start;
		while (used.contains(Integer.valueOf(id))) {
			id++;
		}
		return id;
	}

	/**
	 * Builds one row, item name by item name from its settings, and adds its items to the canvas
	 * in the anchor's group. The items go from the anchor's left edge to the right, xPad apart,
	 * centred on the line 2 pixels above the anchor's top edge (above) or below its bottom edge.
	 */
	public static List buildRows(Canvas canvas, ResourceLoader loader, EntryStore store, String[] names, int id, SceneItem anchor, boolean above, int xPad, Hashtable templates, int fontSize, int width, Hashtable toggleGroups, Object image) {
		List rowItems = new ArrayList();
		Transition at = anchor.getLastEffect();
		// posX is the anchor's centre, so x begins at its left edge.
		int x = at.posX - anchor.getWidth() / 2;
		for (int i = 0; i < names.length; i++) {
			SceneItem[] items = WidgetFactory.createItemsNamed(names[i] + StringTable.get(10688) + id, (ConfigNode) templates.get(names[i]),
					(Bitmap) image, 0, fontSize, width, canvas, x, toggleGroups, false);
			// At least one of the first two items must be there; its size places the row.
			SceneItem comp = items[0] != null ? items[0] : items[1];
			int h = comp.getHeight();
			// Anchor centre y 100, height 24, item height 20: above gives 100 - 12 - 2 - 10 = 76,
			// below gives 124.
			int y = above ? at.posY - anchor.getHeight() / 2 - 2 - h / 2 : at.posY + anchor.getHeight() / 2 + 2 + h / 2;
			Transition from = comp.getLastEffect();
			// One offset for all items of this name, so they keep their places relative to each
			// other.
			int dx = x + comp.getWidth() / 2 - from.posX;
			int dy = y - from.posY;
			for (int j = 0; j < items.length; j++) {
				if (items[j] != null) {
					Transition t = items[j].getLastEffect();
					items[j].addEffect(new Transition(t.posX + dx, t.posY + dy));
					items[j].setDescription(anchor.getDescription());
					// a text field is already in the canvas
					if (items[j].getContainer() != canvas) {
						canvas.addItemNow(items[j]);
					}
					rowItems.add(items[j]);
				}
			}
			// The next name starts right of this one, xPad further on.
			x += comp.getWidth() + xPad;
		}
		return rowItems;
	}

	/**
	 * Removes the row of the named item and moves the items below it up by a row (the 32 pixels
	 * FormController moves them down by).
	 */
	public static void removeEntry(Canvas canvas, String itemName) {
		SceneItem item = canvas.getItemByName(itemName);
		// Items below move up before the row goes; the named item must be in the canvas.
		canvas.shiftBelow(item, -32, false, false);
		// Ids are compared as text, so "03" and "3" are different rows.
		final String id = rowId(itemName);
		Vector row = canvas.findItems(new ItemFilter() {
			public boolean accepts(Object o) {
				String label = ((SceneItem) o).getLabel();
				// Labels without the separator are left out before rowId reads them.
				return label != null && label.indexOf(StringTable.get(10688)) >= 0 && rowId(label).equals(id);
			}
		});
		for (int i = 0; i < row.size(); i++) {
			canvas.removeItem((SceneItem) row.elementAt(i));
		}
	}
}
