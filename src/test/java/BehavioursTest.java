/*
 * Tests behaviours attached to scene items with WidgetFactory.attachTo, using a TestHost and a 400
 * by 400 Canvas, and checks what the host sends, what its dispatcher delivers and what the canvas
 * paints. Helpers build items from settings nodes, join parameter strings, fake key and mouse
 * input straight to listeners, and paint the canvas into an image. JUnit builds a new instance for
 * each test, so each test gets its own host and canvas. The initializer sizes the canvas and gives
 * NineSliceLabel the host as its loader. Behaviours that send from another thread are awaited by
 * polling host.sent or by sleeping before the assertions.
 */
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.util.Hashtable;

import javax.swing.JTextArea;

import org.junit.Test;

public class BehavioursTest {
	final TestHost host = new TestHost();
	final Canvas canvas = new Canvas(host, 400, 400);
	{
		canvas.setSize(400, 400);
		NineSliceLabel.setLoader(host);
	}

	/**
	 * Keys, commands and type names are compared as these pool tokens, never as literal text.
	 */
	static String s(int id) {
		return StringTable.get(id);
	}

	/** A parameter string: key, value, key, value... */
	static String params(String... kv) {
		// The pair separator s(17866) goes only between pairs and s(16870) between each key and
		// its value, so params("a","1","b","2") gives a, s(16870), 1, s(17866), b, s(16870), 2; an
		// odd count of arguments fails on kv[i + 1].
		String p = "";
		for (int i = 0; i < kv.length; i += 2)
			p += (i > 0 ? s(17866) : "") + kv[i] + s(16870) + kv[i + 1];
		return p;
	}

	SceneItem field(String name, int type, Object... params) {
		// The settings node has the given name, type and parameters and an empty int array; only
		// the first created item is used.
		SceneItem[] items = WidgetFactory.createItems(WidgetFactoryTest.settings(name, type, null, params, new int[0]), null, 0, 12, 60, canvas, 0, new Hashtable());
		// An item that createItems already placed in a container is not added a second time.
		if (items[0].getContainer() == null)
			canvas.addItemNow(items[0]);
		return items[0];
	}

	static TextBox text(SceneItem field) {
		// Throws ClassCastException unless the item is a BorderedWidget whose component implements
		// TextBox.
		return (TextBox) ((BorderedWidget) field).getComponent();
	}

	static void keyReleased(Component c, int code) {
		// The event is handed to each listener directly, not posted to the AWT queue, so it is
		// handled on the test thread before this returns.
		KeyEvent e = new KeyEvent(c, KeyEvent.KEY_RELEASED, 0, 0, code, KeyEvent.CHAR_UNDEFINED);
		for (KeyListener l : c.getKeyListeners())
			l.keyReleased(e);
	}

	ConfigNode message(int type) {
		ConfigNode m = host.getNodeFactory().createNode(s(type));
		// Stamped with the host's session id; the message handler test overwrites this key to
		// check that another session is ignored.
		m.put(s(24032), host.sessionId);
		return m;
	}

	BufferedImage draw() {
		// TYPE_INT_RGB has no alpha channel, so pixels read back are opaque and compare equal to
		// the plain Color constants.
		BufferedImage img = new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		canvas.paint(g);
		g.dispose();
		return img;
	}

	void click(SceneItem item) {
		// Painting first applies the item's effects, so the last effect's posX and posY give the
		// point the press and release land on.
		draw();
		int x = item.getLastEffect().posX, y = item.getLastEffect().posY;
		for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED})
			for (MouseListener l : canvas.getMouseListeners()) {
				// One press and then one release per listener, each with click count 1 and button
				// 1.
				MouseEvent e = new MouseEvent(canvas, id, 0, 0, x, y, 1, false, MouseEvent.BUTTON1);
				if (id == MouseEvent.MOUSE_PRESSED) l.mousePressed(e);
				else l.mouseReleased(e);
			}
	}

	/** Waits up to 5 s until the host has sent n messages. */
	void awaitSent(int n) throws InterruptedException {
		// Polls every 10 ms and gives up after 5 s, so a shortfall shows up as a failed size
		// assertion rather than a hang.
		for (long end = System.currentTimeMillis() + 5000; host.sent.size() < n && System.currentTimeMillis() < end;)
			Thread.sleep(10);
	}

	@Test
	public void delayedChangeBinderSendsTheTextOnceAfterAPause() throws Exception {
		SceneItem f = field("a", 30373);
		// Attaches behaviour s(-32601) with its s(-32241) parameter set to 20.
		WidgetFactory.attachTo(f, s(-32601), params(s(-32241), "20"));
		text(f).setText("abc");
		awaitSent(1);
		Thread.sleep(50); // the binder notes the sent text just after sending it
		// A Shift release with no change to the text; together with the undone edit below, it must
		// not cause a second message.
		keyReleased(((BorderedWidget) f).getComponent(), KeyEvent.VK_SHIFT);
		// an edit undone within the pause sends nothing
		text(f).setText("abcd");
		text(f).setText("abc");
		Thread.sleep(300);
		assertEquals(1, host.sent.size());
		ConfigNode sent = host.sent.get(0);
		assertEquals(s(-32717), sent.getCommand());
		assertEquals(host.sessionId, sent.getString(s(24032)));
		// The sent entry holds the field's name under s(3699) and its text under s(1670).
		assertEquals(4, sent.getInt(s(-32675)));
		assertEquals("a", sent.getNode(s(-32664)).getString(s(3699)));
		assertEquals("abc", sent.getNode(s(-32664)).getString(s(1670)));
	}

	@Test
	public void delayedChangeBinderSendsTheTextOfAScrollPanelField() throws Exception {
		SceneItem f = field("n", 30467, "notes");
		WidgetFactory.attachTo(f, s(-32601), params(s(-32241), "20"));
		((JTextArea) ((ScrollPanel) ((BorderedWidget) f).getComponent()).getViewport().getView()).append(" more");
		awaitSent(1);
		assertEquals("notes more", host.sent.get(0).getNode(s(-32664)).getString(s(1670)));
	}

	@Test
	public void oneBehaviourAttachedToTwoFieldsWorksForBoth() throws Exception {
		SceneItem a = field("a", 30373), b = field("b", 30373);
		WidgetFactory.attachTo(a, s(-32601), params(s(-32241), "50"));
		WidgetFactory.attachTo(b, s(-32601), params(s(-32241), "50"));
		text(a).setText("same");
		text(b).setText("same");
		// Waiting for two messages and then asserting exactly two shows each field sends once for
		// the same text.
		awaitSent(2);
		assertEquals(2, host.sent.size());
	}

	@Test
	public void formControllerAddsARowForThePickAndTheBlankFormForItsIndex() {
		// The first pick joins key k1 and label l1 with separator s(2416); "k3" has no separator.
		ComboBox combo = (ComboBox) field("c", 30595, "0", "k1" + s(2416) + "l1", "other", "k3");
		SceneItem trigger = field("t", 30659, "Add", "cmd");
		trigger.addEffect(new Transition(300, 300));
		Hashtable templates = new Hashtable();
		// The template named "s" has an empty key and label and is what a blank form row is built
		// from.
		templates.put("s", WidgetFactoryTest.settings("s", 30698, null, new Object[] {"", "", "00"}, new int[0]));
		new EntryStore(canvas, templates, 12, 60, new Hashtable(), null);
		ConfigNode firstRow = WidgetFactoryTest.settings("s", 30698, null, new Object[] {"k0", "l0", "00"}, new int[0]);
		// The existing row is named "s" plus s(10688) plus "1"; later rows take the suffixes
		// 100000, 100001 and 100002.
		SceneItem first = WidgetFactory.createItemsNamed("s" + s(10688) + "1", firstRow, null, 0, 12, 60, canvas, 0, null, false)[0];
		first.addEffect(new Transition(100, 200));
		canvas.addItemNow(first);
		// Attaches behaviour s(-32574), naming the combo "c" and the template "s", with s(-32265)
		// set to 1.
		WidgetFactory.attachTo(trigger, s(-32574), params(s(24964), "c", s(-32254), "s", s(-32265), "1"));

		click(trigger);
		Slider row = (Slider) canvas.getItemByName("s" + s(10688) + "100000");
		assertEquals("k1", row.getKey());
		assertEquals("l1", row.getLabel2());
		// The first row moves from y 200 down to 232, a 32 pixel step, the same step checked again
		// below.
		assertEquals(232, first.getLastEffect().posY);
		// The new row's centre is above the first row's top edge, so it was placed above the first
		// row.
		assertTrue(row.getLastEffect().posY < 232 - first.getHeight() / 2);

		combo.setSelectedIndex(1);
		click(trigger);
		Slider blank = (Slider) canvas.getItemByName("s" + s(10688) + "100001");
		assertEquals("", blank.getKey());
		// Picking index 1 and clicking opens a form whose key and label boxes are the items
		// s(-32308) and s(-32286).
		TextBox key = text(canvas.getItemByName(s(-32308)));
		TextBox label = text(canvas.getItemByName(s(-32286)));
		key.setText("k2");
		label.setText("l2");
		enter(key);
		assertEquals("k2", blank.getKey());
		assertEquals("l2", blank.getLabel2());
		assertNull(canvas.getItemByName(s(-32308)));

		// a blank form typed with an existing key and label is dropped and its gap closed
		int y = first.getLastEffect().posY;
		click(trigger);
		// Opening another form pushes the first row down by 32 again.
		assertEquals(y + 32, first.getLastEffect().posY);
		text(canvas.getItemByName(s(-32308))).setText("k1");
		text(canvas.getItemByName(s(-32286))).setText("l1");
		enter(text(canvas.getItemByName(s(-32308))));
		assertNull(canvas.getItemByName("s" + s(10688) + "100002"));
		assertEquals(y, first.getLastEffect().posY);

		// a pick without a separator is both key and label
		combo.setSelectedIndex(2);
		click(trigger);
		// The next row takes suffix 100002, the one the dropped form had, and the separator-less
		// pick fills its label.
		assertEquals("k3", ((Slider) canvas.getItemByName("s" + s(10688) + "100002")).getLabel2());
	}

	static void enter(TextBox box) {
		// Enter arrives as a KEY_TYPED '\n', delivered directly to the box's key listeners.
		KeyEvent enter = new KeyEvent((Component) box, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, '\n');
		for (KeyListener l : ((Component) box).getKeyListeners())
			l.keyTyped(enter);
	}

	@Test
	public void theBusStopsAtTheFirstTakerAndAllowsRemovalDuringDelivery() {
		final Dispatcher bus = host.getDispatcher();
		final Object[] types = {s(-32724)};
		final int[] calls = new int[3];
		// Counts, removes itself during delivery and declines, so delivery goes on to the next
		// listener.
		bus.addListener(types, new Listener() {
			public boolean handle(Message m) {
				calls[0]++;
				bus.removeListener(types, this);
				return false;
			}
		});
		// Returns true, so delivery stops here and the third listener is never called.
		bus.addListener(types, new Listener() {
			public boolean handle(Message m) {
				calls[1]++;
				return true;
			}
		});
		bus.addListener(types, new Listener() {
			public boolean handle(Message m) {
				calls[2]++;
				return false;
			}
		});
		assertTrue(bus.dispatch(message(-32724)));
		assertTrue(bus.dispatch(message(-32724)));
		// First dispatch: listener one 1, listener two 1; second dispatch: listener one is gone,
		// listener two 2; listener three 0.
		assertArrayEquals(new int[] {1, 2, 0}, calls);
		// No listener was added here for type s(-32717), so this dispatch returns false.
		assertFalse(bus.dispatch(message(-32717)));
	}

	@Test
	public void textClearerEmptiesAField() {
		SceneItem f = field("a", 30373, "hi");
		WidgetFactory.attachTo(f, s(-32545), "");
		assertEquals("", text(f).getText());
	}

	@Test
	public void messageHandlerRelabelsItsPanelFromAMessageForItsSession() {
		ZoomableViewPanel panel = (ZoomableViewPanel) field("z", 30457, "old");
		WidgetFactory.attachTo(panel, s(-32520), "");
		ConfigNode m = message(-32717);
		// The entry uses the same name and text keys as the messages the change binder sends.
		ConfigNode entry = m.createChild(s(-32664));
		entry.put(s(3699), "z");
		entry.put(s(1670), "new");
		m.addChild(s(-32664), entry);
		m.put(s(24032), "another session");
		host.getDispatcher().dispatch(m);
		// A message stamped with another session leaves the panel's text unchanged.
		assertEquals("old", panel.getCanvas().getText());
		m.put(s(24032), host.sessionId);
		host.getDispatcher().dispatch(m);
		assertEquals("new", panel.getCanvas().getText());
	}

	@Test
	public void suggestKeyListenerAsksForSuggestionsAndShowsTheReply() throws Exception {
		AutoCompleteField f = (AutoCompleteField) field("a", 30610, "", "hint");
		// The s(4527) parameter 7 comes back in the request under s(-32638).
		WidgetFactory.attachTo(f, s(-32493), params(s(4527), "7"));
		text(f).setText("abc");
		keyReleased(f.getComponent(), KeyEvent.VK_C);
		awaitSent(1);
		assertEquals(1, host.sent.size());
		ConfigNode request = host.sent.get(0);
		assertEquals(s(-32645), request.getCommand());
		// The request identifies the field by the hash of its name "a", and the reply must carry
		// the same hash.
		assertEquals("a".hashCode(), request.getInt(s(-32654)));
		assertEquals(7, request.getInt(s(-32638)));
		assertEquals("abc", request.getString(s(-32691)));

		ConfigNode reply = message(-32724);
		reply.putInt(s(-32654), "a".hashCode());
		reply.addChild(s(-32691), "abcd");
		reply.addChild(s(-32691), "abce");
		assertTrue(host.getDispatcher().dispatch(reply));
		// Each s(-32691) child of the reply becomes one popup item, in order.
		assertArrayEquals(new String[] {"abcd", "abce"}, f.getPopup().getItems());
		assertTrue(f.getPopup().open);
	}

	@Test
	public void imageFactoryShowsTheNamedImageOverTheItem() {
		SceneItem box = new PaddedBox(1, "p", Color.RED, 40, 40);
		box.addEffect(new Transition(100, 100));
		canvas.addItemNow(box);
		BufferedImage blue = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = blue.createGraphics();
		g.setColor(Color.BLUE);
		g.fillRect(0, 0, 10, 10);
		// The 10 by 10 blue image is served by the host under the id passed to attachTo below.
		host.images.put(s(30476), Bitmap.of(blue));
		WidgetFactory.attachTo(box, s(-32470), s(30476));
		BufferedImage img = draw();
		assertEquals(Color.BLUE.getRGB(), img.getRGB(100, 100));
		// The 40 pixel box centred on 100 spans 80 to 120 and the image 95 to 105, so 85,85 shows
		// the box's red around the image.
		assertEquals(Color.RED.getRGB(), img.getRGB(85, 85));
	}

	@Test
	public void panelFactoryPutsAPanelOfTheColourBehindTheItem() {
		SceneItem box = new ImageBox(1, "q", Bitmap.of(new BufferedImage(40, 20, BufferedImage.TYPE_INT_ARGB)), null, null, null);
		box.addEffect(new Transition(100, 100));
		canvas.addItemNow(box);
		WidgetFactory.attachTo(box, s(-32380), params(s(30298), "00ff00"));
		BufferedImage img = draw();
		assertEquals(Color.GREEN.getRGB(), img.getRGB(100, 100));
		// The 40 by 20 item centred on 100,100 spans x 80 to 120 and y 90 to 110, so 81,91 is
		// inside and green, while 100,115 is below it.
		assertEquals(Color.GREEN.getRGB(), img.getRGB(81, 91));
		assertNotEquals(Color.GREEN.getRGB(), img.getRGB(100, 115));
	}

	@Test
	public void patternFilterShowsAndHidesRowsByThePick() {
		canvas.addItemNow(new PaddedBox(0, "sec", Color.WHITE, 1, 1));
		ComboBox combo = (ComboBox) field("c", 30595, "0", "x", "y");
		SceneItem apple = field("Apple", 30482), banana = field("Banana", 30482);
		combo.setDescription("sec");
		apple.setDescription("sec");
		banana.setDescription("sec");
		// Parameter s(-32349) with a suffix 0 or 1 gives the pattern for the pick with that index.
		WidgetFactory.attachTo(combo, s(-32444), params(s(-32349) + "0", "app.*", s(-32349) + "1", "ban.*"));
		Component appleBox = ((BorderedWidget) apple).getComponent(), bananaBox = ((BorderedWidget) banana).getComponent();

		combo.actionPerformed(new ActionEvent(combo, 0, "y"));
		assertFalse(appleBox.isVisible());
		// Picking y, index 1, applies "ban.*": the Banana field is shown and the Apple field
		// hidden.
		assertTrue(bananaBox.isVisible());
		combo.actionPerformed(new ActionEvent(combo, 0, "x"));
		assertTrue(appleBox.isVisible());
		assertFalse(bananaBox.isVisible());
	}

	@Test
	public void linkActionHandlerLinksTwoItemsAndTheLineShowsAtTheFieldWhileThePointerIsOverIt() throws Exception {
		SceneItem a = field("a", 30373);
		a.addEffect(new Transition(200, 300));
		SceneItem link = field("l", 30705);
		WidgetFactory.attachTo(a, s(-32417), params(s(24964), "l"));
		assertSame(link, a.getParent());
		assertEquals(a.getLabel(), link.getDescription());
		draw();
		// Before any pointer movement, the link contains neither point.
		assertFalse(link.containsPoint(200, 300) || link.containsPoint(40, 35));
		canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_MOVED, 0, 0, 200, 300, 0, false));
		// Gives the hover handling time to act before the canvas is painted again.
		Thread.sleep(150);
		draw();
		assertTrue(link.containsPoint(200, 300));
		assertFalse(link.containsPoint(40, 35));
	}
}
