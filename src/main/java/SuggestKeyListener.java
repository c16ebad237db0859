/*
 * Drives type-ahead suggestions for a text field: keyReleased debounces each changed query into a
 * delayed request through the ResourceLoader, and handle takes the replies and fills the popup
 * list. When the component is a ChipField the listener works in remote mode, where Enter sends the
 * typed text as an entry and two more reply commands update the chip list. setup or attach must
 * run before keys arrive, and register picks the subscribed commands from the same mode flag.
 */
import java.awt.Component;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class SuggestKeyListener extends KeyAdapter implements Listener, Attachable {
	private String lastQuery = null, excludedText = null;
	private int componentId;
	private PopupList popup;
	private ResourceLoader client;
	private SceneItem component;
	private boolean remote;

	public SuggestKeyListener() {
	}

	public SuggestKeyListener(PopupList popup, ResourceLoader client, SceneItem component, int componentId) {
		this();
		setup(popup, client, component, componentId);
	}

	public void setup(PopupList popup, ResourceLoader client, SceneItem component, int componentId) {
		this.popup = popup;
		this.client = client;
		this.component = component;
		this.componentId = componentId;
		// Remote mode is fixed here and decides both Enter handling and which commands register
		// and unregister use.
		remote = component instanceof ChipField;
	}

	private final String getFieldText() {
		if (component instanceof BorderedWidget) {
			Component f = ((BorderedWidget) component).getComponent();
			if (f instanceof TextBox)
				return ((TextBox) f).getText();
		}
		return "";
	}

	private final void setFieldText(String text) {
		if (component instanceof BorderedWidget) {
			Component f = ((BorderedWidget) component).getComponent();
			if (f instanceof TextBox)
				((TextBox) f).setText(text);
		}
	}

	@SuppressWarnings("incomplete-switch")
	@Override
	public void keyReleased(KeyEvent e) {
		final String query = getFieldText() != null ? getFieldText().trim() : null;
		// Navigation, Enter and Tab keys leave the popup selection alone; any other key moves it
		// to the item matching the trimmed text.
		switch (e.getKeyCode()) {
		case KeyEvent.VK_UP:
		case KeyEvent.VK_DOWN:
		case KeyEvent.VK_LEFT:
		case KeyEvent.VK_RIGHT:
		case KeyEvent.VK_ENTER:
		case KeyEvent.VK_TAB:
			break;
		default:
			if (getPopup() != null)
				getPopup().selectItem(query);
			break;
		}

		// In remote mode Enter sends the text instead of asking for suggestions, unless isIgnored
		// rejects it.
		if (remote && KeyEvent.VK_ENTER == e.getKeyCode()) {
			// submit the entered text.
			if (isIgnored(query))
				return;
			
			sendQuery(query);
		} else if (this.lastQuery == null || !query.equalsIgnoreCase(lastQuery)) {
			// load suggestions
			client.cancelTasks(component.getLabel());
			Action q = new Action(Clock.currentNanos() + ChipField.HALF_SECOND_NANOS, component.getLabel()) {
				public void execute() {
					ConfigNode operation = client.getNodeFactory().createNode(StringTable.get(-32645));
					// handle compares this value with the hash of the component label to accept a
					// suggestion reply.
					operation.putInt(StringTable.get(-32654), getKey().hashCode());
					operation.putInt(StringTable.get(-32638), componentId);
					operation.put(StringTable.get(-32691), query);
					client.send(operation);
				}
			};
			client.scheduleAction(q);

			this.lastQuery = query;
		}
	}

	public boolean isValid(String text) {
		return !isIgnored(text);
	}

	public boolean isIgnored(String text) {
		// Text is ignored when null, under 3 characters after trimming ("ab " trims to 2), while
		// the popup is open, or when it equals, ignoring case, the text sendQuery last sent.
		return text == null || text.trim().length() < 3 || getPopup() != null && getPopup().open ||
				excludedText != null && excludedText.equalsIgnoreCase(text);
	}

	public void sendQuery(String query) {
		client.cancelTasks(component.getLabel());
		ConfigNode command = client.getNodeFactory().createNode(StringTable.get(-32717));
		command.put(StringTable.get(24032), client.getSessionId());
		command.putInt(StringTable.get(-32675), 2);
		ConfigNode queryNode = command.createChild(StringTable.get(-32664));
		queryNode.put(StringTable.get(3699), component.getLabel());
		queryNode.put(StringTable.get(1670), query);
		command.addChild(StringTable.get(-32664), queryNode);
		client.send(command);
		// Remembering the sent text makes isIgnored refuse to send it again; the field is then
		// cleared.
		excludedText = query;

		// reflect changes in view.
		if (component instanceof ChipField)
			((ChipField) component).addItem(query, query);

		this.lastQuery = query;
		setFieldText("");
	}

	@SuppressWarnings("unchecked")
	public boolean handle(Message m) {
		if (m instanceof ConfigNode) {
			// A component that has left its container, or been replaced under its label,
			// unregisters this listener and declines the message.
			if (component.getContainer() == null
					|| component.getContainer().getItemByName(component.getLabel()) != component) {
				// unregister when the component is no longer in its container.
				if (component.getContainer() != null)
					unregister(component.getContainer().getHost(), this);
				return false;
			}

			ConfigNode response = (ConfigNode) m;
			if (StringTable.get(-32706).equals(m.getCommand())) {
				if (response.getString(StringTable.get(24032)).equals(client.getSessionId()) &&
						response.getInt(StringTable.get(-32675)) == 4) {
					Vector<ConfigNode> experts = response.getList(StringTable.get(-32664));
					Iterator<ConfigNode> e = experts.iterator();
					// Only the first entry is checked against the component label before the whole
					// list goes to the chip field.
					if (e.hasNext() && e.next().getString(StringTable.get(3699)).equals(component.getLabel())) {
						if (component instanceof ChipField)
							((ChipField) component).setItems(experts);
						return true;
					}
				}
			} else if (StringTable.get(-32717).equals(m.getCommand())) {
				if (response.getString(StringTable.get(24032)).equals(client.getSessionId()) &&
						response.getNode((Object) StringTable.get(-32664)).getString(StringTable.get(3699)).equals(component.getLabel())) {
					if (component instanceof ChipField)
						((ChipField) component).applyState(response);
					return true;
				}
			} else if (StringTable.get(-32724).equals(m.getCommand()) && response.getInt(StringTable.get(-32654)) == component.getLabel().hashCode()) {
				showSuggestions(response);
				return true;
			}
		}
		return false;
	}

	private final void showSuggestions(ConfigNode response) {
		Vector<String> suggestions = response.getList(StringTable.get(-32691));
		Vector<String> formatted = new Vector<String>();
		if (suggestions != null) {
			int i = 0;
			for (String suggestion : suggestions) {
				i++;
				System.out.println(StringTable.get(-32682) + i + StringTable.get(926) + suggestion);
				formatted.add(suggestion);
			}
		}
		
		// An empty or missing suggestion list closes the popup instead of opening it empty.
		if (formatted.isEmpty()) {
			if (getPopup() != null)
				getPopup().close();
		} else {
			String[] sugs = new String[formatted.size()];
			for (int ii = 0; ii < formatted.size(); ii++)
				sugs[ii] = formatted.get(ii).toString();
			
			if (component instanceof AutoCompleteField) {
				((AutoCompleteField) component).setSuggestions(sugs);
				getPopup().setItems(null, sugs);
				getPopup().openCentered();
			} else if (getPopup() != null) {
				getPopup().setItems(null, sugs);
				getPopup().selectItem(getFieldText());
				getPopup().openCentered();
			}
		}
	}

	public void register(ResourceLoader rl, Listener l) {
		if (remote)
			rl.getDispatcher().addListener(new Object[] { StringTable.get(-32724), StringTable.get(-32717),
					StringTable.get(-32706) }, l);
		else
			rl.getDispatcher().addListener(new Object[] { StringTable.get(-32724) }, l);
	}

	public void unregister(ResourceLoader rl, Listener l) {
		if (remote)
			rl.getDispatcher().removeListener(new Object[] { StringTable.get(-32724), StringTable.get(-32717),
					StringTable.get(-32706) }, l);
		else
			rl.getDispatcher().removeListener(new Object[] { StringTable.get(-32724) }, l);
	}

	public void attach(SceneItem f, String params) {
		Map map = ParamMapParser.parseParams(params);
		this.component = f;
		if (this.component instanceof AutoCompleteField) {
			// The component id comes from the params entry for this StringTable key; a missing
			// entry or a non-number makes this throw. The popup stays null here and is found later
			// by getPopup.
			setup(null, f.getContainer().getHost(), f, Integer.parseInt(map.get(StringTable.get(4527)).toString().trim()));

			// attach listener for keystrokes to the field component.
			Component textField = ((BorderedWidget) this.component).getComponent();
			if (textField instanceof EditableText)
				((EditableText) textField).addKeyListener(this);
			register(client, this);
		}
	}

	public PopupList getPopup() {
		// the popup is looked up lazily from the field.
		if (popup == null && component instanceof AutoCompleteField)
			popup = ((AutoCompleteField) component).getPopup();
		return popup;
	}
}
