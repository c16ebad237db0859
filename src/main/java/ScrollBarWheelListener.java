/*
 * Scrolls a scroll bar by wheel rotation, unless the bar is disabled or the pointer lies over a
 * PopupList in the owner canvas. Unit scrolls move by the rotation times the unit increment, and
 * other scrolls by the block increment; 3 units at increment 16 move 48.
 */
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.Vector;

import javax.swing.JScrollBar;

public class ScrollBarWheelListener implements MouseWheelListener {
	
	private JScrollBar scrollBar;
	private Canvas owner;
	
	public ScrollBarWheelListener(JScrollBar scrollBar, Canvas owner) {
		this.scrollBar = scrollBar;
		this.owner = owner;
	}
	
	public void mouseWheelMoved(MouseWheelEvent event) {
		if (scrollBar.isEnabled() == false) {
			return;
		}
		
		// Ignore the mouse wheel event if it is above a PopupList.
		if (owner != null) {
			Vector items = owner.findItemsAt(event.getX(), event.getY(), owner.getDefaultFilter());
			if (items.size() > 0) {
				for (int i = 0; i < items.size(); i++) {
					if (items.elementAt(i) instanceof PopupList) {
						return;
					}
				}
			}
		}
		 
		int unitsToScroll = event.getUnitsToScroll();
		int change = 0;
		if (event.getScrollType() == MouseWheelEvent.WHEEL_UNIT_SCROLL) {
			change = unitsToScroll*scrollBar.getUnitIncrement();
		}
		else {
			change = unitsToScroll*scrollBar.getBlockIncrement();
		}
		int value = scrollBar.getValue() + change;
		
		// Out-of-range values are pulled back inside the scroll range.
		if (value < 0) {
			scrollBar.setValue(0);
		}
		else if (value > scrollBar.getMaximum()) {
			// Past the maximum the value becomes maximum minus one; a maximum of 100 and a value
			// of 130 give 99.
			scrollBar.setValue(scrollBar.getMaximum()-1);
		}
		else {
			scrollBar.setValue(value);
		}
		// The event is consumed only when the bar scrolls, so the disabled and popup cases leave
		// it for other listeners.
		event.consume();
	}
}
