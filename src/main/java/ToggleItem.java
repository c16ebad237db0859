/*
 * Turns an EditorField into a two-state toggle. The constructor registers this object as an action
 * listener on the field, so each action from the field flips the state. setSelected writes the
 * matching on or off text into the field's label 0 and notifies item and action listeners, which
 * are kept in one list and called from the last added to the first. The action event carries the
 * on or off command.
 */
import java.awt.ItemSelectable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.event.EventListenerList;

public class ToggleItem implements ItemSelectable, ActionListener
{
	private boolean selected;
	private EventListenerList listeners;
	private EditorField owner;
	private String onText;
	private String offText;
	private String onCommand;
	private String offCommand;

	public ToggleItem(EditorField owner, String onText, String offText, String onCommand, String offCommand, boolean selected)
	{
		this.owner = owner;
		this.onText = onText;
		this.offText = offText;
		this.onCommand = onCommand;
		this.offCommand = offCommand;
		listeners = new EventListenerList();
		// Set the opposite state first so the second call always applies the label and fires events
		setSelected(!selected);
		setSelected(selected);
		this.owner.addActionListener(this);
		this.owner.attachToggle(this);
	}

	public void setSelected(boolean selected)
	{
		// Repeated calls with the same state do nothing, so no duplicate events are sent.
		if (this.selected == selected)
		{
			return;
		}
		this.selected = selected;
		owner.setLabel(0,(this.selected)?onText:offText);
		fireItemStateChanged(new ItemEvent(this,ItemEvent.ITEM_STATE_CHANGED,owner,(isSelected())?ItemEvent.SELECTED:ItemEvent.DESELECTED));
		fireActionPerformed(new ActionEvent(owner,ActionEvent.ACTION_PERFORMED,getCommand()));
		owner.repaint();
	}

	private final void fireItemStateChanged(ItemEvent event)
	{
		Object[] listenerArray = listeners.getListenerList();
		// The list holds pairs of class and listener, so the loop steps by 2 from the end.
		for (int i = listenerArray.length - 2; i >= 0; i -= 2)
		{
			if (listenerArray[i] == ItemListener.class)
			{
				((ItemListener)(listenerArray[i + 1])).itemStateChanged(event);
			}
		}
	}

	public boolean isSelected()
	{
		return selected;
	}

	public String getCommand()
	{
		if (isSelected())
		{
			return onCommand;
		}
		else
		{
			return offCommand;
		}
	}

	public void addItemListener(ItemListener listener)
	{
		listeners.add(ItemListener.class,listener);
	}

	public Object[] getSelectedObjects()
	{
		if (!isSelected())
		{
			return null;
		}
		Object[] selectedObjects = new Object[1];
		// Returns the field's current value when selected, and null otherwise.
		selectedObjects[0] = owner.getValue();
		return selectedObjects;
	}

	public void removeItemListener(ItemListener listener)
	{
		listeners.remove(ItemListener.class,listener);
	}

	public void actionPerformed(ActionEvent event)
	{
		setSelected(!isSelected());
		// Listeners therefore get two action events per toggle: first the on or off command from
		// setSelected, then one with a null command.
		fireActionPerformed(new ActionEvent(owner,ActionEvent.ACTION_PERFORMED,null));
	}

	public void addActionListener(ActionListener listener)
	{
		listeners.add(ActionListener.class,listener);
	}

	private final void fireActionPerformed(ActionEvent event)
	{
		Object[] listenerArray = listeners.getListenerList();
		for (int i = listenerArray.length - 2; i >= 0; i -= 2)
		{
			if (listenerArray[i] == ActionListener.class)
			{
				((ActionListener)(listenerArray[i + 1])).actionPerformed(event);
			}
		}
	}
}
