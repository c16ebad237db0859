import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.Vector;

/**
 * Moves focus with Tab through the items in order, and backwards with Shift+Tab.
 */
public class FocusTraversalListener implements KeyListener {
	
	final Vector items;
	final Vector reversedItems;
	final Canvas owner;
	PropertyChangeListener listener;
	
	public FocusTraversalListener(Vector items, Canvas owner) {
		this.items = items;
		// The reversed copy has to be rebuilt whenever items changes, as updateOrder does.
		this.reversedItems = new Vector(items);
		this.owner = owner;
		Collections.reverse(reversedItems);
	}
	
	public void updateOrder(SceneItem item, SceneItem[] sceneItems) {
		int x;
		
		// Insert all new SceneItems at the position of the anchor SceneItem.
		if (item == null) {
			x = 0;
		}
		else {
			x = items.indexOf(item);
		}
		// An anchor that is not in the list leaves the order unchanged.
		if (x < 0) {
			return;
		}
		
		// Insert the objects in their order, skipping null entries. A null placeholder at the
		// place is filled rather than inserted before.
		for (int i = 0; i < sceneItems.length; i++) {
			if (sceneItems[i] == null) {
				 continue;
			 }
			else if (!items.contains(sceneItems[i])) {
				if (x < items.size() && items.elementAt(x) == null) {
					items.setElementAt(sceneItems[i], x++);
				} else {
					items.insertElementAt(sceneItems[i], x++);
				}
			}
		}
		reversedItems.clear();
		reversedItems.addAll(items);
		Collections.reverse(reversedItems);
	}
	
	public void setListener(PropertyChangeListener listener) {
		this.listener = listener;
	}
	
	public void keyReleased(KeyEvent event) {
	}
	
	public void keyTyped(KeyEvent event) {
	}
	
	public void keyPressed(KeyEvent event) {
		boolean forward = ((event.getModifiersEx() & KeyEvent.SHIFT_DOWN_MASK) == 0);
		if (event.getKeyCode() == KeyEvent.VK_TAB) {
			// Forward traversal walks the list in order.
			Vector order = forward? items : reversedItems;
			SceneItem current = owner.getFocusedItem();
			SceneItem next = null;
			
			// Keep the focus on an interactive SceneItem.
			if (current != null && current.isInteractive()) {
				return;
			}
			
			// Don't allow traversal when focus is set to an
			// SceneItem not added to this Canvas.
			if (!items.contains(current)) {
				return;
			}
			
			int index, x;
			int y = 0;
			
			// Give the focus to the next Focusable SceneItem.
			index = order.indexOf(current);
			// When the current item is last, the search wraps to the start.
			if (index < 0 || index >= order.size()-1) {
				// Give the focus to the first Focusable SceneItem. 
				y = 0;
			} else {
				// Iterate over each element in order. If it is added, focusable,
				// and not equal to the current SceneItem, give it the focus.
				// Remove invalid items.
				x = index;
				// Invalid entries are removed while iterating, and x is stepped back so the
				// element that shifts into place is not skipped.
				while (x++ < order.size()-1 && next == null) {
					SceneItem item = (SceneItem) order.elementAt(x);
					if (item != null && current != item && item.getContainer() != null && 
							item.isTransparent()) {
						next = item;
					}
					else if (!(item != null && item.getContainer() != null)) {
						items.remove(item);
						reversedItems.remove(item);
						x--;
					}
				}
			}
			
			// Give the focus to the first Focusable SceneItem.
			if (next == null) {
				// Iterate over each element in order. If it is added, focusable,
				// and not equal to the current SceneItem, give it the focus.
				// Remove invalid items.
				x = y;
				while (x >= 0 && x < order.size() && next == null) {
					SceneItem item = (SceneItem) order.elementAt(x);
					if (item != null && current != item && item.getContainer() != null && 
							item.isTransparent()) {
						next = item;
					}
					else if (!(item != null && item.getContainer() != null)) {
						items.remove(item);
						reversedItems.remove(item);
						x--;
					}
					x++;
				}
			}
			
			if (next != null) {
				owner.focusItem(next);
				if (listener != null) {
					listener.propertyChange(new PropertyChangeEvent(this, StringTable.get(-31905), current, next));
				}
			}
		}
	}
}
