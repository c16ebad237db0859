/*
 * Tests Canvas painting and input on a white 100 by 100 canvas with a TestHost. Items are mostly
 * PaddedBox rectangles of a single colour, placed by their Transition effects; the canvas is
 * painted into a BufferedImage and single pixels are read back. Mouse events go through
 * canvas.dispatchEvent, and key events go straight to the canvas's key listeners. Other tests
 * drive RenderContext, easings, suspended rendering, overlays, focus and tab order, layout and
 * wheel scrolling directly.
 */
import static org.junit.Assert.*;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollBar;

import org.junit.Test;

public class CanvasTest {
	final TestHost host = new TestHost();
	final Canvas canvas = new Canvas(host, 100, 100);
	{
		canvas.setSize(100, 100);
		canvas.setBackground(Color.WHITE);
	}

	BufferedImage draw() {
		// The image follows the canvas's current size, so after setSize(200, 200) it is 200
		// square.
		return draw(new BufferedImage(canvas.getWidth(), canvas.getHeight(), BufferedImage.TYPE_INT_RGB));
	}

	BufferedImage draw(BufferedImage img) {
		Graphics2D g = img.createGraphics();
		canvas.paint(g);
		g.dispose();
		return img;
	}

	static Color at(BufferedImage img, int x, int y) {
		// getRGB on an RGB image is opaque, so equality with Color.RED and the like holds.
		return new Color(img.getRGB(x, y));
	}

	PaddedBox box(int depth, String name, Color c, int w, int h, Transition... effects) {
		PaddedBox b = new PaddedBox(depth, name, c, w, h);
		// Effects are added in order, and the last one gives where the box ends up.
		for (Transition t : effects)
			b.addEffect(t);
		canvas.addItemNow(b);
		return b;
	}

	/** Mouse events go through the canvas's own dispatch; keys to its key listeners. */
	void send(AWTEvent e) {
		if (e instanceof MouseEvent)
			canvas.dispatchEvent(e);
		else
			for (KeyListener l : canvas.getKeyListeners())
				l.keyPressed((KeyEvent) e);
	}

	MouseEvent mouse(int id, int x, int y) {
		// No modifiers, click count 1, button 1.
		return new MouseEvent(canvas, id, 0, 0, x, y, 1, false, MouseEvent.BUTTON1);
	}

	@Test
	public void drawsItemsBackToFrontByDepth() {
		box(2, "top", Color.BLUE, 20, 20, new Transition(30, 30));
		box(1, "bottom", Color.RED, 40, 40, new Transition(30, 30));
		BufferedImage img = draw();
		assertEquals(Color.BLUE, at(img, 30, 30));
		// The red 40 pixel box centred on 30 spans 10 to 50 and the blue 20 pixel one 20 to 40, so
		// 15 shows red and 30 shows the deeper blue.
		assertEquals(Color.RED, at(img, 15, 30));
		assertEquals(Color.WHITE, at(img, 60, 30));
		// a component larger than its view is cleared all over
		canvas.setSize(200, 200);
		// At 150,150 a 200 square image lies outside the 100 square view but is still filled with
		// the background.
		assertEquals(Color.WHITE, at(draw(), 150, 150));
	}

	@Test
	public void renderContextRestoresEachLevelUpToSix() {
		Graphics2D g = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB).createGraphics();
		RenderContext context = new RenderContext(g, null, 0, 0, false, 0, null, false);
		context.saveState(6);
		context.scale(2, 2);
		context.restoreState(6);
		// Restoring level 6 undoes the scale made after saving it, leaving scale X at 1.
		assertEquals(1, g.getTransform().getScaleX(), 0);
	}

	@Test
	public void queuedTransitionsMoveScaleRotateAndFade() {
		Transition move = new Transition(100000, 80, 20);
		move.setEasing((v, d) -> 0.5f);
		box(1, "move", Color.RED, 10, 10, new Transition(20, 20), move);
		box(1, "scale", Color.GREEN, 10, 10, new Transition(0, 20, 50, 3f, 0f, 255, false));
		box(1, "rotate", Color.BLUE, 40, 6, new Transition(0, 80, 50, 1f, 0.25f, 255, false));
		box(1, "fade", Color.BLACK, 10, 10, new Transition(50, 85), new Transition(0, 50, 85, 0));
		BufferedImage img = draw();
		// Easing fixed at 0.5 puts the box halfway from 20 to 80, at 20 + 60 × 0.5 = 50, leaving
		// its start point white.
		assertEquals(Color.RED, at(img, 50, 20));
		assertEquals(Color.WHITE, at(img, 20, 20));
		// Scaled threefold, the 10 pixel box becomes 30 wide around x 20, spanning 5 to 35 and so
		// covering 8.
		assertEquals(Color.GREEN, at(img, 8, 50));
		assertEquals(Color.BLUE, at(img, 80, 35));
		// A quarter turn stands the 40 by 6 bar upright at 80,50: 15 above the centre is blue, 15
		// to its left is white.
		assertEquals(Color.WHITE, at(img, 65, 50));
		// The last transition fades the black box at 50,85 to opacity 0, so only the background
		// shows there.
		assertEquals(Color.WHITE, at(img, 50, 85));
	}

	@Test
	public void easedTransitionRisesOnAnArc() {
		// Trimmed to progress 0.5 throughout: the midpoint, raised by 20 + 60 / 4 = 35.
		box(1, "arc", Color.RED, 6, 6, new Transition(20, 80), new EasedTransition(80, 80, 100000, 0.5f, 0.5f));
		BufferedImage img = draw();
		assertEquals(Color.RED, at(img, 50, 45));
		assertEquals(Color.WHITE, at(img, 50, 80));
	}

	@Test
	public void easingsShapeTheProgress() {
		Transition.Easing quad = new QuadEaseInOut();
		assertEquals(0.125f, quad.ease(0.25f, 1000), 1e-6f);
		assertEquals(0.875f, quad.ease(0.75f, 1000), 1e-6f);
		// The last 200 of 1000 ms swing about 1: linear until 0.8, then a damped wave.
		OscillatingEasing swing = new OscillatingEasing(4, 200, 0.5f, false);
		// Before 0.8 the progress is stretched linearly, so 0.4 maps to 0.4 / 0.8 = 0.5.
		assertEquals(0.5f, swing.ease(0.4f, 1000), 1e-6f);
		assertEquals(1.4375f, swing.ease(0.825f, 1000), 1e-4f);
		assertEquals(1f, swing.ease(1f, 1000), 1e-6f);
		// With the last flag set, the same point mirrors the swing about 1: 2 − 1.4375 = 0.5625.
		assertEquals(0.5625f, new OscillatingEasing(4, 200, 0.5f, true).ease(0.825f, 1000), 1e-4f);
	}

	@Test
	public void suspendKeepsTheFrameUntilReset() {
		PaddedBox b = box(1, "b", Color.RED, 10, 10, new Transition(20, 20));
		BufferedImage img = draw();
		canvas.suspendRendering(60000);
		b.addEffect(new Transition(80, 80));
		// Painting into the old image while suspended leaves the earlier frame, so the box still
		// shows at 20,20 though it now moves to 80,80.
		draw(img);
		assertEquals(Color.RED, at(img, 20, 20));
		assertEquals(Color.WHITE, at(img, 80, 80));
		canvas.resumeRendering();
		draw(img);
		assertEquals(Color.WHITE, at(img, 20, 20));
		assertEquals(Color.RED, at(img, 80, 80));
	}

	static boolean hasBlack(BufferedImage img, int x0, int y0, int x1, int y1) {
		// Scans the half-open rectangle x0 to x1 by y0 to y1.
		for (int x = x0; x < x1; x++)
			for (int y = y0; y < y1; y++)
				if (at(img, x, y).equals(Color.BLACK))
					return true;
		return false;
	}

	@Test
	public void statsAndDebugOverlays() {
		box(1, "b", Color.RED, 20, 20, new Transition(70, 80));
		SceneItem marker = canvas.createItem("marker");
		marker.addEffect(new Transition(25, 80));
		canvas.addItemNow(marker);
		BufferedImage img = draw();
		assertFalse(hasBlack(img, 0, 0, 100, 60));
		// Without debug mode the marker item draws nothing at 35,80.
		assertEquals(Color.WHITE, at(img, 35, 80));
		assertEquals(Color.RED, at(img, 75, 75));
		Clock.showStats = true;
		try {
			assertTrue(hasBlack(draw(), 20, 25, 100, 60));
		} finally {
			// The stats flag is static, so it is reset even if the assertion fails, to keep other
			// tests free of the overlay.
			Clock.showStats = false;
		}
		canvas.setDebugMode(true);
		img = draw();
		// Debug mode paints the marker's area light grey and changes how the red box shows at
		// 75,75.
		assertEquals(Color.LIGHT_GRAY, at(img, 35, 80));
		assertNotEquals(Color.RED, at(img, 75, 75));
	}

	@Test
	public void addComponentsDrawsThemUntilRemoved() {
		JPanel panel = new JPanel();
		panel.setBackground(Color.BLUE);
		panel.setBounds(10, 10, 30, 30);
		Component[] c = { panel };
		canvas.addComponents(c);
		// The panel spans 10 to 40, so 25,25 is inside it.
		assertEquals(Color.BLUE, at(draw(), 25, 25));
		canvas.removeComponents(c);
		assertEquals(Color.WHITE, at(draw(), 25, 25));
	}

	@Test
	public void forwardingItemStandsInForTheWrappedItem() {
		PaddedBox b = box(1, "real", Color.RED, 20, 20, new Transition(30, 30));
		draw();
		ForwardingSceneItem f = new ForwardingSceneItem(0, b);
		f.addEffect(new Transition(70, 70));
		// The forwarding item draws the wrapped red box at its own position, 70,70.
		assertEquals(Color.RED, at(draw(), 70, 70));
		assertTrue(f.containsPoint(70, 70));
		// Hit tests follow the forwarding item's place, not the wrapped box's place at 30,30.
		assertFalse(f.containsPoint(30, 30));
		assertSame(b, canvas.getItemByName(f.getLabel()));
	}

	@Test
	public void persistentTransitionRemovesItem() {
		PaddedBox b = box(1, "gone", Color.RED, 10, 10, new Transition(50, 50), new DefaultShapeTransform(0, 0, true));
		draw();
		draw();
		// The last effect is DefaultShapeTransform(0, 0, true); after two paints the box is gone
		// from the canvas and has no container.
		assertNull(canvas.getItemByName("gone"));
		assertNull(b.getContainer());
		assertEquals(Color.WHITE, at(draw(), 50, 50));
	}

	@Test
	public void pressAndReleaseFireActionAndHoverEntersAndExits() {
		PaddedBox b = box(1, "button", Color.RED, 20, 20, new Transition(30, 30));
		b.setUserData("go");
		List<Integer> seen = new ArrayList<Integer>();
		b.setMouseListener(new MouseAdapter() {
			public void mouseEntered(MouseEvent e) { seen.add(e.getID()); }
			public void mouseExited(MouseEvent e) { seen.add(e.getID()); }
		});
		List<ActionEvent> actions = new ArrayList<ActionEvent>();
		canvas.addActionListener(actions::add);
		draw();
		send(mouse(MouseEvent.MOUSE_MOVED, 30, 30));
		send(mouse(MouseEvent.MOUSE_PRESSED, 30, 30));
		// The release at 31,31 is still inside the 20 pixel box around 30,30, so the press and
		// release make one action.
		send(mouse(MouseEvent.MOUSE_RELEASED, 31, 31));
		send(mouse(MouseEvent.MOUSE_MOVED, 90, 90));
		assertEquals(1, actions.size());
		// The action's command is the item's user data and its source is the item.
		assertEquals("go", actions.get(0).getActionCommand());
		assertSame(b, actions.get(0).getSource());
		assertEquals(Arrays.asList(MouseEvent.MOUSE_ENTERED, MouseEvent.MOUSE_EXITED), seen);
		// A release away from the pressed item fires nothing.
		send(mouse(MouseEvent.MOUSE_PRESSED, 30, 30));
		send(mouse(MouseEvent.MOUSE_RELEASED, 90, 90));
		assertEquals(1, actions.size());
	}

	@Test
	public void wheelReachesTopItemUnderPointer() {
		List<String> got = new ArrayList<String>();
		for (int depth = 1; depth <= 2; depth++) {
			String name = "w" + depth;
			PaddedBox b = box(depth, name, Color.RED, 20, 20, new Transition(30, 30));
			b.setUserData(name);
			b.setMouseListener(new MouseAdapter() {
				public void mouseWheelMoved(MouseWheelEvent e) { got.add(name); }
			});
		}
		draw();
		send(new MouseWheelEvent(canvas, MouseEvent.MOUSE_WHEEL, 0, 0, 30, 30, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 3, 1));
		send(new MouseWheelEvent(canvas, MouseEvent.MOUSE_WHEEL, 0, 0, 90, 90, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 3, 1));
		// Only the deeper box under the pointer gets the wheel; the wheel at 90,90 is over no
		// item.
		assertEquals(Arrays.asList("w2"), got);
	}

	TextBox[] textBoxes(int n) {
		TextBox[] boxes = new TextBox[n];
		for (int i = 0; i < n; i++)
			boxes[i] = canvas.addTextBox(1, "t" + i, "", 12, 30, 16, new Transition(20 + 25 * i, 20), false, false, false, false);
		return boxes;
	}

	@Test
	public void keysReachOnlyTheFocusedItem() {
		TextBox[] boxes = textBoxes(2);
		List<Integer> got = new ArrayList<Integer>();
		for (int i = 0; i < 2; i++) {
			final int index = i;
			boxes[i].addKeyListener(new java.awt.event.KeyAdapter() {
				public void keyPressed(KeyEvent e) { got.add(index); }
			});
		}
		canvas.focusItem(canvas.getItemByName("t1"));
		send(new KeyEvent(canvas, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_A, 'a'));
		assertEquals(Arrays.asList(1), got);
		// a removed item gives its focus up
		canvas.removeItem(canvas.getItemByName("t1"));
		// Removing the focused item clears the focus, as does removeAll below.
		assertNull(canvas.getFocusedItem());
		canvas.focusItem(canvas.getItemByName("t0"));
		canvas.removeAll();
		assertNull(canvas.getFocusedItem());
	}

	@Test
	public void tabMovesFocusThroughTheItemsInOrderAndShiftTabBack() {
		textBoxes(4);
		SceneItem[] t = new SceneItem[4];
		for (int i = 0; i < 4; i++)
			t[i] = canvas.getItemByName("t" + i);
		Vector items = new Vector();
		items.add(null);
		FocusTraversalListener tab = new FocusTraversalListener(items, canvas);
		// The placeholder is filled; new items go to the anchor's place in their order.
		tab.updateOrder(null, new SceneItem[] {t[0], t[3]});
		// Items given with the anchor t3 go in ahead of it in their order, and the null in the
		// array leaves no entry, so the list ends as t0, t1, t2, t3.
		tab.updateOrder(t[3], new SceneItem[] {t[1], null, t[2]});
		assertEquals(Arrays.asList(t), items);
		canvas.addKeyListener(tab);
		canvas.focusItem(t[0]);
		String order = "";
		for (int i = 0; i < 8; i++) {
			send(new KeyEvent(canvas, KeyEvent.KEY_PRESSED, 0, i < 4 ? 0 : KeyEvent.SHIFT_DOWN_MASK, KeyEvent.VK_TAB, '\t'));
			order += canvas.getFocusedItem().getLabel();
		}
		// Four Tabs from t0 go forward and wrap to t0; four Shift+Tabs go back through t3, t2 and
		// t1 and end at t0.
		assertEquals("t1t2t3t0t3t2t1t0", order);
	}

	@Test
	public void layoutItemsAndShiftBelowPlaceItems() {
		canvas.createItem("group");
		PaddedBox a = box(1, "a", Color.RED, 10, 20, new Transition(0, 0));
		PaddedBox b = new PaddedBox(1, "b", Color.RED, 20, 20);
		b.addEffect(new Transition(0, 0));
		canvas.layoutItems(Arrays.asList(a, b), 10, 50, 0, 4);
		assertEquals(10, a.getLastEffect().posX);
		// Positions are centres: b sits a's half width 5 plus the gap 4 plus its own half width 10
		// past a, at 29.
		assertEquals(10 + 5 + 4 + 10, b.getLastEffect().posX);
		assertEquals(50, b.getLastEffect().posY);

		PaddedBox anchor = new PaddedBox(1, "anchor", Color.RED, 10, 20);
		PaddedBox above = new PaddedBox(1, "above", Color.RED, 10, 20);
		PaddedBox below = new PaddedBox(1, "below", Color.RED, 10, 20);
		int y = 20;
		for (PaddedBox p : new PaddedBox[] { above, anchor, below }) {
			p.setDescription("group");
			p.addEffect(new Transition(10, y));
			canvas.addItemNow(p);
			y += 30;
		}
		// The three grouped items stand at y 20, 50 and 80, so shiftBelow moves only the one below
		// the anchor, by 32 to 112, keeping its x.
		canvas.shiftBelow(anchor, 32, false, false);
		assertEquals(20, above.getLastEffect().posY);
		assertEquals(50, anchor.getLastEffect().posY);
		assertEquals(112, below.getLastEffect().posY);
		assertEquals(10, below.getLastEffect().posX);
	}

	@Test
	public void wheelScrollsBarDownAndBackToZero() {
		JScrollBar bar = new JScrollBar(JScrollBar.VERTICAL, 0, 10, 0, 200);
		bar.setUnitIncrement(16);
		ScrollBarWheelListener l = new ScrollBarWheelListener(bar, canvas);
		l.mouseWheelMoved(new MouseWheelEvent(canvas, MouseEvent.MOUSE_WHEEL, 0, 0, 5, 5, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 3, 1));
		// Three units at rotation 1 with a unit increment of 16 scroll 16 × 3 = 48.
		assertEquals(48, bar.getValue());
		l.mouseWheelMoved(new MouseWheelEvent(canvas, MouseEvent.MOUSE_WHEEL, 0, 0, 5, 5, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 3, -2));
		// Rotation −2 would take 48 − 96 = −48, and the bar stops at its minimum 0.
		assertEquals(0, bar.getValue());
	}
}
