/*
 * Attaches listeners to a scene item's text input so that each key release or text change
 * schedules a delayed send of the item's text through the container's host. Each new change
 * cancels any pending task named by this binder's toString(). If the text differs from the last
 * sent one, it schedules a fresh action after a delay taken from the parameters, or 250 ms by
 * default. When the action fires, it builds a node tree with one entry for the item alone, or one
 * per named item plus this item. It adds the session id and the send value, sends the tree and
 * records the text as last sent. attach must run before any change, since it sets the parameter
 * map and the scheduler.
 */
import java.awt.Component;
import java.awt.TextComponent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

public class DelayedChangeBinder extends ParamMapParser {
	
	/**
	 * Parameter map parsed in attach; it is read again each time an action is scheduled or
	 * executed.
	 */
	private Map params = null;
	/**
	 * Text of the most recent send. It stays null until the first action runs, so the first
	 * non-null text is always scheduled.
	 */
	private String lastValue = null;
	/**
	 * Host of the item's container, used to cancel, schedule and send.
	 */
	private ResourceLoader scheduler = null;
	
	public void attach(SceneItem item, String parameters) {
		this.params = ParamMapParser.parseParams(parameters);
		this.scheduler = item.getContainer().getHost();
		// The send value is a parameter parsed as a short, defaulting to 4, and it is captured
		// once per attach. A non-numeric value makes Short.valueOf throw NumberFormatException
		// here.
		final short send = params.containsKey(StringTable.get(-32222))? Short.valueOf((String) params.get(StringTable.get(-32222))).shortValue() : 4;
		KeyAdapter adapter = new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent event) {
				scheduleUpdate(item, send);
			}
		};
		// The editor holds a single key listener, so attaching again replaces the earlier adapter.
		if (item instanceof InlineTextEditor) {
			((InlineTextEditor) item).setKeyListener(adapter);
		}
		else if(item instanceof BorderedWidget) {
			Component component = ((BorderedWidget) item).getComponent();
			// For a scroll panel, the listeners go on the viewed component rather than on the
			// scrolling wrapper.
			if (component instanceof ScrollPanel) {
				component = ((ScrollPanel) component).getViewport().getView();
			}
			component.addKeyListener(adapter);
			// AWT text components report edits through a TextListener and Swing ones through their
			// Document. Key releases also call scheduleUpdate, so one keystroke can schedule
			// twice, with the second call cancelling the first.
			if (component instanceof TextComponent) {
				TextListener textListener = new TextListener() {
					
					public void textValueChanged(TextEvent event) {
						scheduleUpdate(item, send);
					}
				};
				((TextComponent) component).addTextListener(textListener);
			}
			else if (component instanceof JTextComponent) {
				DocumentListener docListener = new DocumentListener() {
					
					public void removeUpdate(DocumentEvent event) {
						scheduleUpdate(item, send);
					}
					
					public void insertUpdate(DocumentEvent event) {
						scheduleUpdate(item, send);
					}
					
					public void changedUpdate(DocumentEvent event) {
						scheduleUpdate(item, send);
					}
				};
				((JTextComponent) component).getDocument().addDocumentListener(docListener);
			}
		}
	}
	
	private final void scheduleUpdate(final SceneItem item, final short send) {
		final String value = ElementTextUtil.getElementText(item);
		// Any pending action with the same name is cancelled; only a non-null value that differs
		// from the last sent value is scheduled again.
		scheduler.cancelTasks(toString());
		if(value != null && (lastValue == null || !lastValue.equals(value))) {
			// The due time is now plus the delay in milliseconds; the default 250 adds 250,000,000
			// ns. The action carries toString() as its name so that a later call can cancel it.
			scheduler.scheduleAction(new Action(Clock.currentNanos()
					+TimeUnit.MILLISECONDS.toNanos(
							params.containsKey(StringTable.get(-32241))
								? Integer.valueOf((String) params.get(StringTable.get(-32241))).intValue()
								: 250L),toString()) {
				
				public void execute() {
					// send the request
					List batch = null;
					SceneItem[] items = null;
					// Batch mode applies only when the parameter names items that the container
					// resolves to a non-empty list. The names are split with the same delimiter
					// that parseParams uses between entries.
					if(params.containsKey(StringTable.get(-32211))
							&& (batch = item.getContainer().getItemsByNames(((String)params.get(StringTable.get(-32211))).split(StringTable.get(17866)))) != null
							&& !batch.isEmpty()) {
						// The current item goes last, so its entry follows those of the named
						// items.
						batch.add(item);
						
						items = (SceneItem[]) batch.toArray(new SceneItem[batch.size()]);
					}
					ConfigNode command = null;
					// In single mode the value captured when the action was scheduled is sent.
					if(items == null) {
						command = scheduler.getNodeFactory().createNode(StringTable.get(-32717));
						ConfigNode query = scheduler.getNodeFactory().createNode(StringTable.get(-32664));
						query.put(StringTable.get(3699), item.getLabel());
						query.put(StringTable.get(1670), value);
						command.addChild(StringTable.get(-32664), query);
					}
					else {
						// In batch mode every item's text is read again at execution time, and
						// items whose text is null are left out.
						command = scheduler.getNodeFactory().createNode(StringTable.get(-32706));
						for(int i=0;i<items.length;i++) {
							String itemValue = ElementTextUtil.getElementText(items[i]);
							if(itemValue != null) {
								ConfigNode query = scheduler.getNodeFactory().createNode(StringTable.get(-32664));
								query.put(StringTable.get(3699), items[i].getLabel());
								query.put(StringTable.get(1670), itemValue);
								command.addChild(StringTable.get(-32664), query);
							}
						}
					}
					command.put(StringTable.get(24032), scheduler.getSessionId());
					command.putInt(StringTable.get(-32675), send);
					scheduler.send(command);
					// The captured value is recorded even in batch mode, where the sent text may
					// have been read later.
					lastValue = value;
				}
			});
		}
	}
}
