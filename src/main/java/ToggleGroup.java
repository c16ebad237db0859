/*
 * Keeps registered ToggleItems mutually exclusive: register adds an item and subscribes this group
 * to its item events, so selecting one item deselects every other, and while mustSelect is true,
 * deselecting the last selected item turns it straight back on.
 */
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

public class ToggleGroup implements ItemListener {

    Vector items = new Vector();
    boolean mustSelect = true;

    public void register(ToggleItem item) {
        items.add(item);
        item.addItemListener(this);
    }

    public void itemStateChanged(ItemEvent evt) {
        Object item = evt.getSource();
        boolean selected = (evt.getStateChange() == ItemEvent.SELECTED);
        if (selected) {
            for (int i = 0; i < items.size(); i++) {
                if (item != items.get(i)) {
                    ((ToggleItem) items.get(i)).setSelected(false);
                }
            }
        } else if (mustSelect) {
            boolean someSelected = false;
            // Stops at the first other item found selected; if there is none, the item being
            // deselected is reselected.
            for (int i = 0; i < items.size() && !someSelected; i++) {
                if (item != items.get(i)) {
                    someSelected = ((ToggleItem) items.get(i)).isSelected();
                }
            }
            if (!someSelected) {
                ((ToggleItem) item).setSelected(true);
            }
        }
    }
}
