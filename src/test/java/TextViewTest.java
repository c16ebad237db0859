/*
 * Tests that put text-showing scene items on a 200 by 100 canvas and check them. Each test builds
 * a zoomable view panel or an inline editor and adds it to the canvas. It then feeds key and wheel
 * events on the event thread and paints the canvas into an off-screen image of the same size. The
 * checks cover dark-pixel counts, display sizes and positions, caret positions and how often
 * listeners fire. JUnit makes a fresh instance per test, so the host and canvas fields are never
 * shared between tests.
 */
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import javax.swing.JScrollBar;

import org.junit.Test;

public class TextViewTest {
	final TestHost host = new TestHost();
	final Canvas canvas = new Canvas(host, 200, 100);
	{
		// The canvas matches draw's 200 by 100 image, and the white background lets darkPixels
		// count only what items paint.
		canvas.setSize(200, 100);
		canvas.setBackground(Color.WHITE);
	}
	/**
	 * The string is 80 characters, enough to wrap in the 80 and 100 wide items, so line keys,
	 * paging, scrolling and automatic height have several lines to work on.
	 */
	static final String LONG = "one two three four five six seven eight nine ten eleven twelve thirteen fourteen";

	BufferedImage draw() {
		BufferedImage img = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		// invokeAndWait returns only after paint finishes, so the graphics are disposed after
		// painting, never during it.
		onEdt(() -> canvas.paint(g));
		g.dispose();
		return img;
	}

	static int darkPixels(BufferedImage img) {
		int n = 0;
		for (int y = 0; y < img.getHeight(); y++)
			for (int x = 0; x < img.getWidth(); x++)
				if ((img.getRGB(x, y) & 0xff) < 128) n++;
		return n;
	}

	ZoomableViewPanel panel(int w, int h, String text) {
		ZoomableViewPanel p = new ZoomableViewPanel(1, host, canvas, "view", w, h);
		// The transition centres the panel at (100, 50), the middle of the scene, before it is
		// added.
		p.addEffect(new Transition(100, 50));
		p.setText(text);
		canvas.addItemNow(p);
		return p;
	}

	/**
	 * Runs the step on the event thread as a window does, so the text views are not laid out from
	 * two threads at once.
	 */
	static void onEdt(Runnable step) {
		try {
			// Checked exceptions from invokeAndWait are rethrown unchecked, so a failure inside
			// the step fails the test with its cause.
			EventQueue.invokeAndWait(step);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Press, type and release one key through the canvas's own key listeners. */
	void key(int code, char c, int modifiers) {
		onEdt(() -> {
			// Listeners are called directly instead of through dispatchEvent, and a KEY_TYPED
			// event is sent only when there is a character, so action keys such as arrows produce
			// no typed event.
			for (KeyListener l : canvas.getKeyListeners())
				l.keyPressed(new KeyEvent(canvas, KeyEvent.KEY_PRESSED, 0, modifiers, code, c));
			if (c != KeyEvent.CHAR_UNDEFINED)
				for (KeyListener l : canvas.getKeyListeners())
					l.keyTyped(new KeyEvent(canvas, KeyEvent.KEY_TYPED, 0, modifiers, KeyEvent.VK_UNDEFINED, c));
			for (KeyListener l : canvas.getKeyListeners())
				l.keyReleased(new KeyEvent(canvas, KeyEvent.KEY_RELEASED, 0, modifiers, code, c));
		});
	}

	void key(int code) {
		key(code, KeyEvent.CHAR_UNDEFINED, 0);
	}

	@Test
	public void zoomPanelShowsItsText() {
		// The empty canvas must paint no dark pixels, so the count of over 20 after adding the
		// panel comes from its text.
		assertEquals(0, darkPixels(draw()));
		panel(160, 60, "Hello world");
		assertTrue(darkPixels(draw()) > 20);
	}

	@Test
	public void zoomPanelIsScaledWithTheSceneByDefault() {
		canvas.setSize(400, 200);
		ZoomableViewPanel p = panel(160, 60, "Hello world");
		draw();
		// The canvas is twice the scene size, yet the display keeps the panel's own width of 160.
		assertEquals(160, p.getCanvas().display.getWidth());
	}

	@Test
	public void zoomPanelLaidOutAtScreenSizeFollowsItsItem() {
		canvas.setSize(400, 200);
		// The trailing false lays the panel out at screen size, so its display is 160 times 2,
		// which is 320.
		ZoomableViewPanel p = new ZoomableViewPanel(1, host, canvas, "view", 160, 60, false);
		p.addEffect(new Transition(100, 50));
		canvas.addItemNow(p);
		draw();
		assertEquals(320, p.getCanvas().display.getWidth());
		int x = p.getCanvas().display.getX();
		p.addEffect(new Transition(110, 50));
		draw();
		// Moving the centre by 10 scene units moves the display by 20 pixels, the same factor of
		// 2.
		assertEquals(x + 20, p.getCanvas().display.getX());
	}

	@Test
	public void zoomPanelGrowsToItsContentWhenItsHeightIsAutomatic() {
		ZoomableViewPanel p = panel(100, 10, "");
		// With automatic height, the setText that follows resizes the panel to its wrapped
		// content.
		p.requestScroll(true);
		p.setText(LONG);
		int h = p.getHeight();
		assertTrue(h > 40);
		// If h were 50, posY would be 50 + 40 / 2 = 70, so the top stays at 70 - 25 = 45, the same
		// as 50 - 10 / 2.
		assertEquals(h, p.getCanvas().display.getHeight());
		// the centre moves down by half the growth, so the top edge stays put
		assertEquals(50 + (h - 10) / 2, p.getLastEffect().posY);
	}

	@Test
	public void zoomPanelScrollsWithTheWheel() throws Exception {
		ZoomableViewPanel p = panel(100, 30, LONG);
		draw();
		// One notch of one unit, aimed at (100, 50), the panel's centre.
		onEdt(() -> canvas.dispatchEvent(new MouseWheelEvent(canvas, MouseEvent.MOUSE_WHEEL, 0, 0, 100, 50, 0, false,
				MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, 1)));
		// The empty step runs after anything the wheel event queued, so the scroll has settled
		// before it is read.
		onEdt(() -> {});
		// one notch of one unit scrolls one text line, once
		assertEquals(p.getCanvas().textSize, ((JScrollBar) p.getCanvas().scroller.getScrollBar()).getValue());
		// the panel's own listener hears a wheel event handed to the panel once
		int[] wheels = new int[1];
		p.setMouseListener((MouseWheelListener) e -> wheels[0]++);
		// This call goes to the panel directly, not through the canvas, so only its own listener
		// sees it.
		p.mouseWheelMoved(new MouseWheelEvent(canvas, MouseEvent.MOUSE_WHEEL, 0, 0, 100, 50, 0, false,
				MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, 1));
		assertEquals(1, wheels[0]);
	}

	@Test
	public void zoomPanelTellsItsChangeListenerAfterTheUserEditsIt() {
		ZoomableViewPanel p = panel(160, 60, "abc");
		int[] changes = new int[1];
		p.setChangeListener(e -> changes[0]++);
		draw();
		assertEquals(0, changes[0]);
		canvas.focusItem(p);
		// The caret starts at 0, so typing x into "abc" gives "xabc".
		key(KeyEvent.VK_X, 'x', 0);
		draw();
		// The change count is read after two paints, so reporting the one edit twice would show as
		// 2.
		draw();
		assertEquals(1, changes[0]);
		assertEquals("xabc", p.getCanvas().getText());
	}

	@Test
	public void inlineEditorTypesMovesTheCaretAndSelects() {
		InlineTextEditor ed = new InlineTextEditor(1, "ed", canvas, LONG, 80, 40, true, 1, Color.BLACK, Color.WHITE);
		ed.addEffect(new Transition(100, 50));
		int[] changes = new int[1];
		ed.setChangeListener(e -> changes[0]++);
		canvas.addItemNow(ed);
		canvas.focusItem(ed);
		EditableText input = (EditableText) ed.getComponent();
		key(KeyEvent.VK_HOME);
		assertEquals(0, input.getCaretPosition());
		// DOWN moves the caret from 0 into the second wrapped line, so its position becomes
		// positive.
		key(KeyEvent.VK_DOWN);
		int second = input.getCaretPosition();
		assertTrue(second > 0);
		key(KeyEvent.VK_UP);
		assertEquals(0, input.getCaretPosition());
		key(KeyEvent.VK_PAGE_DOWN);
		int later = input.getCaretPosition();
		assertTrue(later > second);
		key(KeyEvent.VK_PAGE_UP);
		assertTrue(input.getCaretPosition() < later);
		key(KeyEvent.VK_END);
		assertEquals(LONG.length(), input.getCaretPosition());
		key(KeyEvent.VK_LEFT, KeyEvent.CHAR_UNDEFINED, KeyEvent.SHIFT_MASK);
		key(KeyEvent.VK_LEFT, KeyEvent.CHAR_UNDEFINED, KeyEvent.SHIFT_MASK);
		// From the end at 80, two shift-left presses select 78 to 80, the final "en".
		assertEquals(LONG.length() - 2, input.getSelectionStart());
		draw();
		// Caret moves and selections alone report no change.
		assertEquals(0, changes[0]);
		key(KeyEvent.VK_X, 'X', 0);
		// The typed X replaces the two selected characters.
		assertEquals(LONG.substring(0, LONG.length() - 2) + "X", ed.getText());
		assertTrue(darkPixels(draw()) > 20);
		draw();
		// a typed edit is reported once
		assertEquals(1, changes[0]);
	}

	@Test
	public void inlineEditorMarksNoCaretWhileNotFocused() {
		InlineTextEditor ed = new InlineTextEditor(1, "ed", canvas, LONG, 80, 40, true, 1, Color.BLACK, Color.WHITE);
		ed.addEffect(new Transition(100, 50));
		canvas.addItemNow(ed);
		canvas.focusItem(ed);
		key(KeyEvent.VK_END);
		key(KeyEvent.VK_LEFT, KeyEvent.CHAR_UNDEFINED, KeyEvent.SHIFT_MASK);
		// While the editor is focused, the caret has a marked top point.
		assertNotNull(ed.getPane().getTopPoint());
		// Focus leaves while text is selected: the caret is no longer marked
		onEdt(canvas::clearFocus);
		assertNull(ed.getPane().getTopPoint());
	}

	@Test
	public void zoomPanelShowsANewFontAtTheNextPaint() {
		ZoomableViewPanel p = panel(160, 60, "Hello world");
		BufferedImage before = draw();
		p.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		BufferedImage mono = draw();
		p.setFont(new Font(Font.SERIF, Font.BOLD, 12));
		// The font changes only in face, and the comparison requires the pixels to differ, so the
		// new font must already show at the next paint.
		assertFalse(Arrays.equals(pixels(before), pixels(mono)));
		assertFalse(Arrays.equals(pixels(mono), pixels(draw())));
	}

	static int[] pixels(BufferedImage img) {
		// Reads every pixel row by row into a new array that Arrays.equals can compare.
		return img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
	}
}
