/*
 * Tests the canvas's input items by sending mouse and key events and reading back text, selection
 * and drawn pixels. The items are text and password boxes, a scroll panel, toggles, combo boxes
 * with their popups, autocomplete fields and chip fields. Each test has a 200 by 200 white canvas.
 * Clicks paint first and then dispatch on the Swing event thread. Keys go straight to the canvas's
 * key listeners on the test thread. A pixel counts as dark when its red channel is under 100,
 * which picks out dark text on white without matching exact colours.
 */
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.Test;

public class TextFieldsTest {
	final TestHost host = new TestHost();
	final Canvas canvas = new Canvas(host, 200, 200);
	{
		canvas.setSize(200, 200);
		// The white background means the dark checks see only what the items draw.
		canvas.setBackground(Color.WHITE);
	}

	BufferedImage draw() {
		BufferedImage img = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		canvas.paint(g);
		g.dispose();
		return img;
	}

	/** Press and release at a point on the event thread, as a window does, then let the events the items posted arrive. */
	void click(int x, int y) throws Exception {
		draw();
		SwingUtilities.invokeAndWait(() -> {
			canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON1_MASK, x, y, 1, false, MouseEvent.BUTTON1));
			canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_RELEASED, 0, MouseEvent.BUTTON1_MASK, x, y, 1, false, MouseEvent.BUTTON1));
		});
		// An empty task queued after the click runs only once everything posted before it has run,
		// so events that items posted during the click are handled before click returns.
		SwingUtilities.invokeAndWait(() -> {});
	}

	/** A key pressed, typed (for a char) and released, through the canvas's own key listeners. */
	void key(int code, char c) {
		for (int id : new int[] { KeyEvent.KEY_PRESSED, KeyEvent.KEY_TYPED, KeyEvent.KEY_RELEASED }) {
			// Keys without a char, such as VK_DOWN, send only press and release.
			if (id == KeyEvent.KEY_TYPED && c == KeyEvent.CHAR_UNDEFINED)
				continue;
			// AWT requires a KEY_TYPED event to carry VK_UNDEFINED as its key code, and its
			// constructor rejects any other value.
			KeyEvent e = new KeyEvent(canvas, id, 0, 0, id == KeyEvent.KEY_TYPED ? KeyEvent.VK_UNDEFINED : code, c);
			// Calling the listeners directly bypasses AWT focus, so the canvas itself must route
			// each key to its focused item.
			for (KeyListener l : canvas.getKeyListeners()) {
				if (id == KeyEvent.KEY_PRESSED)
					l.keyPressed(e);
				else if (id == KeyEvent.KEY_TYPED)
					l.keyTyped(e);
				else
					l.keyReleased(e);
			}
		}
	}

	void type(String s) {
		for (char c : s.toCharArray())
			key(KeyEvent.getExtendedKeyCodeForChar(c), c);
	}

	void key(int code) {
		key(code, KeyEvent.CHAR_UNDEFINED);
	}

	/**
	 * The ranges are half-open: columns x0 to x1-1 and rows y0 to y1-1.
	 */
	static boolean dark(BufferedImage img, int x0, int y0, int x1, int y1) {
		for (int x = x0; x < x1; x++)
			for (int y = y0; y < y1; y++)
				if (new Color(img.getRGB(x, y)).getRed() < 100)
					return true;
		return false;
	}

	static boolean isRed(int rgb) {
		Color c = new Color(rgb);
		// Reddish means red over 150 with green and blue under 120, which tolerates antialiased
		// edges.
		return c.getRed() > 150 && c.getGreen() < 120 && c.getBlue() < 120;
	}

	static int darkCount(BufferedImage img) {
		int n = 0;
		for (int x = 0; x < img.getWidth(); x++)
			for (int y = 0; y < img.getHeight(); y++)
				n += new Color(img.getRGB(x, y)).getRed() < 100 ? 1 : 0;
		return n;
	}

	static BufferedImage crop(BufferedImage img, int x, int y, int w, int h) {
		BufferedImage c = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		// The result is a standalone copy of the area, not a getSubimage view that shares the
		// source's pixels.
		c.getGraphics().drawImage(img.getSubimage(x, y, w, h), 0, 0, null);
		return c;
	}

	static void assertSameImage(boolean same, BufferedImage a, BufferedImage b) {
		// Every pixel is compared over a's size, so b must be at least as large. The assert passes
		// when the images are identical exactly as same says.
		boolean equal = true;
		for (int x = 0; x < a.getWidth(); x++)
			for (int y = 0; y < a.getHeight(); y++)
				equal &= a.getRGB(x, y) == b.getRGB(x, y);
		assertEquals(same, equal);
	}

	@Test
	public void textBoxTakesFocusOnClickAndTheKeysTypedWhileFocused() throws Exception {
		// The boxes are 100 by 20, centred at (100, 30) and (100, 80).
		TextBox first = canvas.addTextBox(1, "first", "", 12, 100, 20, new Transition(100, 30), false, false, false, true);
		TextBox second = canvas.addTextBox(1, "second", "", 12, 100, 20, new Transition(100, 80), false, false, false, true);
		// Before any click the keys reach the first box, as its text "a" below shows.
		type("a");
		// (100, 80) is the second box's centre. The click moves focus there, so "hix" and the
		// backspace leave "hi" in that box.
		click(100, 80);
		type("hix");
		key(KeyEvent.VK_BACK_SPACE);
		assertEquals("a", first.getText());
		assertEquals("hi", second.getText());
		// The area spans the second box, 50 to 150 wide and 70 to 90 high, so dark pixels there
		// mean its text is drawn.
		assertTrue(dark(draw(), 55, 72, 145, 88));
	}

	@Test
	public void passwordBoxHidesTheKeysTyped() throws Exception {
		TextBox box = canvas.addTextBox(1, "pin", "", 12, 100, 20, new Transition(100, 30), true, false, false, true);
		box.setEchoChar('*');
		type("ab");
		assertEquals("ab", box.getText());
		// Focus is cleared so that the three crops below differ only in the text they show.
		canvas.clearFocus();
		// The crop covers the box exactly: 100 by 20 centred at (100, 30) spans x 50 to 150 and y
		// 20 to 40.
		BufferedImage hidden = crop(draw(), 50, 20, 100, 20);
		box.setEchoChar((char) 0);
		BufferedImage shown = crop(draw(), 50, 20, 100, 20);
		box.setText("**");
		BufferedImage stars = crop(draw(), 50, 20, 100, 20);
		// Hidden "ab" draws like a literal "**" and unlike plain "ab", so each character is echoed
		// as the star.
		assertSameImage(true, stars, hidden);
		assertSameImage(false, shown, hidden);
	}

	@Test
	public void scrollPanelShowsAndEditsSeveralLines() throws Exception {
		ScrollPanel panel = new ScrollPanel("", canvas);
		// The panel sits in a 120 by 80 bordered box centred at (100, 100), spanning y 60 to 140.
		BorderedWidget box = new BorderedWidget(1, canvas, "notes", 120, 80, panel);
		box.addEffect(new Transition(100, 100));
		canvas.addItemNow(box);
		panel.setText("one\ntwo");
		panel.setForeground(Color.RED);
		click(100, 100);
		// END moves the caret to the end of "two", so ENTER and "three" add a third line.
		key(KeyEvent.VK_END);
		key(KeyEvent.VK_ENTER, '\n');
		type("three");
		JTextComponent view = (JTextComponent) panel.getViewport().getView();
		assertEquals("one\ntwo\nthree", view.getText());
		BufferedImage img = draw();
		// Rows with red text form one band per line
		int lines = 0;
		boolean inLine = false;
		// Rows 60 to 139 cover the box. A band is counted where a row containing red follows a row
		// without it.
		for (int y = 60; y < 140; y++) {
			boolean red = false;
			for (int x = 40; x < 160; x++)
				red |= isRed(img.getRGB(x, y));
			lines += red && !inLine ? 1 : 0;
			inLine = red;
		}
		assertEquals(3, lines);
	}

	/**
	 * Builds a 20 by 20 toggle centred at (x, 20) and registers it with the group when one is
	 * given.
	 */
	EditorField toggleField(String name, int x, boolean checked, ToggleGroup group) {
		EditorField field = new EditorField(host, "", Color.white, Color.black, Color.black, Color.black);
		BorderedWidget box = new BorderedWidget(1, canvas, name, 20, 20, field);
		field.initialize();
		ToggleItem toggle = new ToggleItem(field, StringTable.get(30501), StringTable.get(30531), StringTable.get(10850), StringTable.get(8339), checked);
		if (group != null)
			group.register(toggle);
		field.setSelectable(true);
		field.setCanvas(canvas);
		box.addEffect(new Transition(x, 20));
		canvas.addItemNow(box);
		return field;
	}

	@Test
	public void toggleFlipsOnAClickAndAGroupKeepsOneSelected() throws Exception {
		ToggleGroup group = new ToggleGroup();
		EditorField a = toggleField("a", 20, true, group);
		EditorField b = toggleField("b", 60, false, group);
		EditorField alone = toggleField("alone", 100, false, null);
		// alone belongs to no group, so a single click selects it.
		click(100, 20);
		assertTrue(alone.getToggle().isSelected());
		// Clicking b selects it, and the group clears a.
		click(60, 20);
		assertTrue(b.getToggle().isSelected());
		assertFalse(a.getToggle().isSelected());
		// A second click on the selected b leaves it selected.
		click(60, 20);
		assertTrue(b.getToggle().isSelected());
		// Once b's row is hidden, a click selects a. The later click at b's spot does not select b
		// again.
		b.getRow().setShown(false);
		click(20, 20);
		assertTrue(a.getToggle().isSelected());
		click(60, 20);
		assertFalse(b.getToggle().isSelected());
	}

	/**
	 * Builds an 80 by 20 combo of red, green and blue centred at (50, y). Each selection event
	 * records the selected index into picks.
	 */
	ComboBox combo(String name, int y, List<Integer> picks) {
		ComboBox combo = new ComboBox(name, 1, 0, new String[] { "red", "green", "blue" }, null, host);
		combo.setWidth(80);
		combo.setHeight(20);
		combo.addEffect(new Transition(50, y));
		combo.addSelectionListener(e -> picks.add(combo.getSelectedIndex()));
		canvas.addItemNow(combo);
		return combo;
	}

	@Test
	public void comboBoxOpensItsPopupOnAClickOrANavigationKeyAndAPickSelects() throws Exception {
		List<Integer> picks = new ArrayList<Integer>();
		ComboBox byMouse = combo("mouse", 20, picks);
		ComboBox byKey = combo("keys", 150, picks);
		click(50, 20);
		// The click opens the popup, which isInteractive reports. DOWN and ENTER then pick green
		// and close it.
		assertTrue(byMouse.isInteractive());
		key(KeyEvent.VK_DOWN);
		key(KeyEvent.VK_ENTER);
		assertFalse(byMouse.isInteractive());
		assertEquals("green", byMouse.getSelectedItem());
		canvas.focusItem(byKey);
		key(KeyEvent.VK_DOWN);
		// byKey opens on its first DOWN without moving. The next two DOWNs go from red to blue.
		assertTrue(byKey.isInteractive());
		key(KeyEvent.VK_DOWN);
		key(KeyEvent.VK_DOWN);
		key(KeyEvent.VK_ENTER);
		assertEquals("blue", byKey.getSelectedItem());
		// There is one pick per ENTER; the second pick records index 2, blue.
		assertEquals(2, picks.size());
		assertEquals(Integer.valueOf(2), picks.get(1));
	}

	@Test
	public void comboBoxPopupClosesWithoutAPickWhenADragFromItEndsAboveIt() throws Exception {
		List<Integer> picks = new ArrayList<Integer>();
		ComboBox box = combo("box", 150, picks);
		// The click opens the popup of the box centred at y 150.
		click(50, 150);
		draw();
		SwingUtilities.invokeAndWait(() -> {
			// The press at y 175 is inside the popup. The drag ends at y 100, above both the popup
			// and the box, which spans 140 to 160.
			for (int[] e : new int[][] { { MouseEvent.MOUSE_PRESSED, 175 }, { MouseEvent.MOUSE_DRAGGED, 100 }, { MouseEvent.MOUSE_RELEASED, 100 } })
				canvas.dispatchEvent(new MouseEvent(canvas, e[0], 0, MouseEvent.BUTTON1_MASK, 50, e[1], 1, false, MouseEvent.BUTTON1));
		});
		assertFalse(box.isInteractive());
		assertEquals("red", box.getSelectedItem());
		// The selection stays at the first item and no selection event fires.
		assertTrue(picks.isEmpty());
	}

	@Test
	public void autoCompleteFieldShowsItsSuggestionsAndCompletesTheTypedPrefix() throws Exception {
		AutoCompleteField field = new AutoCompleteField(1, "city", canvas);
		field.setWidth(120);
		field.setHeight(20);
		field.setSuggestions(new String[] { "Berlin", "Bern", "Paris" });
		field.addEffect(new Transition(100, 20));
		canvas.addItemNow(field);
		// The field is 120 wide and centred at x 100, so it spans 40 to 160 and contains (80, 20).
		click(80, 20);
		type("be");
		PopupList popup = field.getPopup();
		assertTrue(popup.open);
		// "be" matches both "Berlin" and "Bern" despite their capital B, and leaves out "Paris".
		assertArrayEquals(new String[] { "Berlin", "Bern" }, popup.getItems());
		key(KeyEvent.VK_DOWN);
		// DOWN highlights the first suggestion; ENTER writes it into the field and closes the
		// popup.
		key(KeyEvent.VK_ENTER);
		assertEquals("Berlin", ElementTextUtil.getElementText(field));
		assertFalse(popup.open);
		// The text is drawn across the box, not clipped to a depth-sized corner
		assertTrue(dark(draw(), 50, 12, 130, 28));
	}

	@Test
	public void autoCompleteFieldDrawsALongSuggestionBehindTextThatNearlyFillsIt() throws Exception {
		AutoCompleteField field = new AutoCompleteField(1, "word", canvas);
		field.setWidth(120);
		field.setHeight(20);
		field.setSuggestions(new String[] { "mmmmmmmmmmmmmmmmmmmm" });
		field.addEffect(new Transition(100, 20));
		canvas.addItemNow(field);
		click(80, 20);
		// Nine m's nearly fill the 120-wide field, while the 20-m suggestion is longer than the
		// field.
		type("mmmmmmmmm");
		key(KeyEvent.VK_DOWN);
		assertEquals("mmmmmmmmmmmmmmmmmmmm", field.getPopup().getSelectedItem());
		assertTrue(dark(draw(), 50, 12, 130, 28));
	}

	@Test
	public void popupListDrawsTheFilterPrefixInBold() {
		ComboBox owner = combo("owner", 20, new ArrayList<Integer>());
		PopupList popup = new PopupList(owner, null, new String[] { "Wide" }, null);
		popup.setFontSize(20);
		// With the whole word as the filter, every letter is bold. Clearing the filter must remove
		// more than 20 dark pixels.
		popup.filter = "Wide";
		canvas.addItemNow(popup);
		popup.openAt(60);
		int bold = darkCount(draw());
		popup.filter = null;
		assertTrue(bold > darkCount(draw()) + 20);
	}

	ConfigNode chipMessage(String field, int code, String value) {
		// Builds a message like those from the host's node factory, holding the session id, a
		// numeric code and one child entry with the field name and value.
		ConfigNode m = host.getNodeFactory().createNode(StringTable.get(-32717));
		m.put(StringTable.get(24032), host.sessionId);
		m.putInt(StringTable.get(-32675), code);
		ConfigNode entry = m.createChild(StringTable.get(-32664));
		entry.put(StringTable.get(3699), field);
		entry.put(StringTable.get(1670), value);
		// The child made by createChild is also added with addChild under the same key.
		m.addChild(StringTable.get(-32664), entry);
		return m;
	}

	@Test
	public void chipFieldAddsAndRemovesChips() throws Exception {
		ChipField chips = new ChipField(1, "tags", canvas, host);
		chips.setWidth(180);
		chips.setHeight(120);
		chips.addEffect(new Transition(100, 100));
		canvas.addItemNow(chips);
		// Nothing is dark in the chip area before any chip exists.
		assertFalse(dark(draw(), 15, 60, 185, 155));
		// The 180 by 120 field centred at (100, 100) spans y 40 to 160, so y 48 is near its top.
		click(60, 48);
		int listeners = ((Component) chips.getTextField()).getKeyListeners().length;
		chips.isInteractive();
		chips.isInteractive();
		// Two more isInteractive calls must not add key listeners to the text field.
		assertEquals(listeners, ((Component) chips.getTextField()).getKeyListeners().length);
		type("lisbon");
		key(KeyEvent.VK_ENTER);
		// ENTER sends one message to the host and empties the text field; the new chip then draws
		// dark pixels in the chip area.
		assertEquals(1, host.sent.size());
		assertEquals("", chips.getTextField().getText());
		assertTrue(dark(draw(), 15, 60, 185, 155));
		// A code-3 message for "lisbon" removes the chip and puts its text back into the field.
		host.getDispatcher().dispatch(chipMessage("tags", 3, "lisbon"));
		assertFalse(dark(draw(), 15, 60, 185, 155));
		assertEquals("lisbon", chips.getTextField().getText());
	}

	@Test
	public void elementTextGivesEachFieldsValue() throws Exception {
		TextBox text = canvas.addTextBox(1, "name", "Ann", 12, 100, 20, new Transition(100, 30), false, false, false, true);
		List<Integer> picks = new ArrayList<Integer>();
		ComboBox list = combo("list", 80, picks);
		EditorField check = toggleField("check", 150, true, null);
		assertEquals("Ann", ElementTextUtil.getElementText(canvas.getItemByName("name")));
		// While inactive, the combo reports its index "0"; once active, it reports the item text
		// "red".
		assertEquals("0", ElementTextUtil.getElementText(list));
		list.setActive(true);
		assertEquals("red", ElementTextUtil.getElementText(list));
		// The checked and unchecked toggle each give a fixed StringTable string.
		assertEquals(StringTable.get(-32233), ElementTextUtil.getElementText(canvas.getItemByName("check")));
		check.getToggle().setSelected(false);
		assertEquals(StringTable.get(-32228), ElementTextUtil.getElementText(canvas.getItemByName("check")));
		text.setText("Bo");
		assertEquals("Bo", ElementTextUtil.getElementText(canvas.getItemByName("name")));
		Slider slider = new Slider(1, "volume", StringTable.get(3699), StringTable.get(1670), 0.5f, host, 10);
		// A slider's text is its key, position and label joined by slashes.
		assertEquals(StringTable.get(3699) + "/" + 0.5f + "/" + StringTable.get(1670), ElementTextUtil.getElementText(slider));
		InlineTextEditor editor = new InlineTextEditor(1, "editor", canvas, "editor text", 100, 20, false, 1, Color.black, Color.white);
		assertEquals("editor text", ElementTextUtil.getElementText(editor));
		// A ComboBoxField reports no transient input text
		ChipField chips = new ChipField(1, "tags", canvas, host);
		chips.getTextField().setText("lisbon");
		// The text field holds "lisbon", yet the chip field still gives null.
		assertNull(ElementTextUtil.getElementText(chips));
	}
}
