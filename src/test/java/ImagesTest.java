/*
 * Paints canvas items and the canvas background into a 100 by 60 ARGB image and checks chosen
 * pixels. Before building each item, a test puts single-colour bitmaps into the test host's image
 * map under StringTable keys. Each test has its own canvas and host. paint centres an item on half
 * its own size, adds it at once and paints the whole canvas, so items added earlier in a test are
 * painted again unless removed. Clicks go straight to the canvas's press and release handlers.
 * Static loaders are pointed at the host before the items that use them are built.
 */
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ImagesTest {
	private final TestHost host = new TestHost();
	/**
	 * JUnit makes a new test instance for each test method, so each test gets an empty canvas.
	 */
	private final Canvas canvas = new Canvas(host, 100, 60);

	{
		// Initializers run in textual order, so the canvas exists here; it is sized to match the
		// 100 by 60 image that paint draws into.
		canvas.setSize(100, 60);
	}

	/** An image of one colour, optionally with its right half transparent. */
	static Bitmap image(Color c, int w, int h, boolean rightHalfClear) {
		// ARGB is needed so that the cleared half stays transparent: a new image of this type
		// starts with every pixel zero.
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setColor(c);
		// With rightHalfClear, a 40-pixel-wide image fills only x 0 to 19.
		g.fillRect(0, 0, rightHalfClear ? w / 2 : w, h);
		g.dispose();
		return Bitmap.of(img);
	}

	private BufferedImage paint(SceneItem item) {
		if (item != null) {
			// The centre is set to half the item's size, which puts the top-left corner at the
			// canvas origin, so the asserts can use item coordinates. A 40 by 20 box gets centre
			// (20, 10).
			item.addEffect(new Transition(item.getWidth() / 2, item.getHeight() / 2));
			canvas.addItemNow(item);
		}
		// With a null item, only the background and items already on the canvas are drawn.
		BufferedImage out = new BufferedImage(100, 60, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = out.createGraphics();
		canvas.paint(g);
		g.dispose();
		return out;
	}

	private static void assertColor(Color expected, BufferedImage img, int x, int y) {
		// This compares packed ARGB ints, so alpha counts too: an opaque expected colour fails on
		// a transparent pixel.
		assertEquals(expected.getRGB(), img.getRGB(x, y));
	}

	private void click(int x, int y) {
		// Press and release come at the same point and call the handlers directly, not through the
		// AWT event queue.
		canvas.mousePressed(new MouseEvent(canvas, MouseEvent.MOUSE_PRESSED, 0, 0, x, y, 1, false));
		canvas.mouseReleased(new MouseEvent(canvas, MouseEvent.MOUSE_RELEASED, 0, 0, x, y, 1, false));
	}

	@Test
	public void canvasDrawsItsBackgroundColourGradientOrImage() {
		canvas.setBackground(Color.RED);
		// A plain background colour fills the whole canvas.
		assertColor(Color.RED, paint(null), 50, 30);
		canvas.setBackground(null);
		canvas.setGradientColors(new Color[] { Color.BLACK, Color.WHITE });
		BufferedImage img = paint(null);
		// Only the blue byte is read: it is under 0x20 near the top and over 0xE0 near the bottom,
		// so the black-to-white gradient runs downward.
		assertTrue((img.getRGB(50, 2) & 0xFF) < 0x20);
		assertTrue((img.getRGB(50, 57) & 0xFF) > 0xE0);
		// The map key is two StringTable entries joined; the second is the name later passed to
		// setBackgroundImage.
		host.images.put(StringTable.get(1937) + StringTable.get(1), image(Color.BLUE, 100, 60, false));
		canvas.setBackgroundImage(StringTable.get(1));
		assertColor(Color.BLUE, paint(null), 50, 30);
	}

	@Test
	public void clickableImageBoxDrawsItsImageAndIgnoresTransparentPixels() {
		ImageBox box = new ImageBox(1, image(Color.RED, 40, 20, true), null, null, StringTable.get(2));
		box.setClickable(true);
		final List<String> fired = new ArrayList<String>();
		canvas.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				fired.add(e.getActionCommand());
			}
		});
		BufferedImage img = paint(box);
		assertColor(Color.RED, img, 5, 5);
		// x 30 lies in the transparent right half of the 40-pixel-wide image, so the click fires
		// no action.
		click(30, 5);
		assertTrue(fired.isEmpty());
		click(5, 5);
		// x 5 hits opaque red, so the listener receives the string passed as the box's last
		// constructor argument.
		assertEquals(StringTable.get(2), fired.get(0));
	}

	@Test
	public void imageButtonDrawsTheHostsSlices() {
		// There are three 6 by 30 slices; loadImages reads them from the host, so they must be in
		// the map before it runs.
		host.images.put(StringTable.get(3843), image(Color.RED, 6, 30, false));
		host.images.put(StringTable.get(3873), image(Color.GREEN, 6, 30, false));
		host.images.put(StringTable.get(3903), image(Color.BLUE, 6, 30, false));
		ImageButton.loadImages(host);
		ImageButton button = new ImageButton(1, null, StringTable.get(4), 30, 10, false, 40, Color.BLACK, null);
		BufferedImage img = paint(button);
		int w = button.getWidth();
		// Red at the left edge, green at the middle and blue at the right edge show the three
		// slices laid out in order across the button's width.
		assertColor(Color.RED, img, 1, 1);
		assertColor(Color.GREEN, img, w / 2, 1);
		assertColor(Color.BLUE, img, w - 2, 1);
	}

	@Test
	public void iconListDrawsItsRowImageAndIcons() {
		// The Collector's static loader is set to this host before the list is built.
		Collector.setLoader(host);
		host.images.put(StringTable.get(5), image(Color.GREEN, 4, 4, false));
		IconList list = new IconList(canvas, 1, null, StringTable.get(5), null, null, null, null, null,
				Color.BLACK, Color.BLACK, 20, 80, 10, 10, 30, 15);
		list.addItem(StringTable.get(6), image(Color.RED, 8, 8, false), "", StringTable.get(7));
		BufferedImage img = paint(list);
		// Green near the top at x 70 is the registered row image; red at (10, 10) is the added
		// item's 8 by 8 icon.
		assertColor(Color.GREEN, img, 70, 2);
		assertColor(Color.RED, img, 10, 10);
	}

	@Test
	public void iconListSelectsTheItemWhoseValueItsEventGives() {
		Collector.setLoader(host);
		host.images.put(StringTable.get(5), image(Color.GREEN, 4, 4, false));
		host.images.put(StringTable.get(15), image(Color.BLUE, 4, 4, false));
		IconList list = new IconList(canvas, 1, null, StringTable.get(5), null, null, StringTable.get(15), null, null,
				Color.BLACK, Color.BLACK, 20, 80, 10, 10, 30, 15);
		// Icons the host could not load, names that differ from values
		list.addItem(StringTable.get(6), Bitmap.EMPTY, "", StringTable.get(7));
		// The fourth addItem argument is the value; it differs from the name given first.
		list.addItem(StringTable.get(8), Bitmap.EMPTY, "", StringTable.get(9));
		// Selection is by value, so passing the second item's value selects the second row.
		list.selectValue(StringTable.get(9));
		BufferedImage img = paint(list);
		assertColor(Color.GREEN, img, 70, 2);
		// Blue, the image registered under the seventh constructor argument, shows at y 30; the
		// other row shows the plain green row image at y 2.
		assertColor(Color.BLUE, img, 70, 30);
	}

	@Test
	public void hintWidgetDrawsItsBubbleAndPointer() {
		Collector.setLoader(host);
		host.images.put(StringTable.get(-23390), image(Color.YELLOW, 4, 4, false));
		// Four magenta 8 by 10 pointer images and one yellow bubble image must be in place before
		// loadIcons reads them.
		for (int id : new int[] { -23380, -23347, -23314, -23281 })
			host.images.put(StringTable.get(id), image(Color.MAGENTA, 8, 10, false));
		HintWidget.loadIcons(host);
		HintWidget hint = new HintWidget(1, null, StringTable.get(88888), (byte) 0, 12, 0, null);
		BufferedImage img = paint(hint);
		assertColor(Color.YELLOW, img, 1, 1);
		// Magenta two pixels below the widget's height at its horizontal centre is the pointer
		// drawn under the bubble.
		assertColor(Color.MAGENTA, img, hint.getWidth() / 2, hint.getHeight() + 2);
	}

	@Test
	public void nineSliceLabelDrawsItsNineParts() {
		NineSliceLabel.setLoader(host);
		// There are nine part suffixes in row order. Index 4, the centre, is green; the other even
		// indices, the corners, are red; odd indices, the edges, are blue.
		int[] suffixes = { 6087, 6095, 6103, 6111, 6119, 6127, 6135, 6143, 6151 };
		for (int i = 0; i < 9; i++)
			host.images.put(StringTable.get(6159) + StringTable.get(8) + StringTable.get(suffixes[i]),
					image(i == 4 ? Color.GREEN : i % 2 == 0 ? Color.RED : Color.BLUE, 4, 4, false));
		NineSliceLabel label = new NineSliceLabel(1, null, StringTable.get(8), null, 20, 0, StringTable.get(9), 10,
				Color.BLACK, null, null);
		BufferedImage img = paint(label);
		int w = label.getWidth();
		// The four points sample the top-left corner, the top edge, the left edge and the
		// bottom-right corner.
		assertColor(Color.RED, img, 1, 1);
		assertColor(Color.BLUE, img, w / 2, 1);
		assertColor(Color.BLUE, img, 1, 10);
		assertColor(Color.RED, img, w - 2, 18);
	}

	@Test
	public void animatedImageWidgetLoadsItsFramesOffThePaintThreadAndDrawsThem() throws Exception {
		String base = StringTable.get(10), name = StringTable.get(11);
		// A cyan strip 300 wide and 20 high is stored under the base, a fixed middle entry and the
		// frame name.
		host.images.put(base + StringTable.get(2416) + name, image(Color.CYAN, 300, 20, false));
		AnimatedImageWidget widget = new AnimatedImageWidget(1, null, base, new String[] { name },
				new String[] { name }, host);
		widget.setContentWidth(20);
		widget.setContentHeight(20);
		// A box is painted first so that the widget is not the only item drawn.
		paint(new PaintedBox(0, null, 4, 4, Color.WHITE, Color.WHITE));
		// This paint starts the frame load. The frames arrive on another thread, so isLoading is
		// polled up to 1000 times at 5 ms, about five seconds.
		paint(widget);
		for (int i = 0; i < 1000 && widget.isLoading(); i++)
			Thread.sleep(5);
		// With the frame in place, a repaint shows cyan inside the 20 by 20 content area.
		assertColor(Color.CYAN, paint(null), 10, 10);
		// Drawn after another item, the wide frame still ends at the canvas's edge
		BufferedImage wide = new BufferedImage(150, 60, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = wide.createGraphics();
		canvas.paint(g);
		g.dispose();
		assertEquals(0, wide.getRGB(120, 10));
	}

	@Test
	public void comboBoxDrawsItsFace() {
		host.images.put(StringTable.get(453), image(Color.RED, 6, 6, false));
		ComboBox box = new ComboBox(null, 1, 0, new String[] { StringTable.get(12) }, null, host);
		box.setWidth(90);
		box.setHeight(20);
		BufferedImage img = paint(box);
		// Blue bytes are sampled near the top and bottom of the 20-high face. The face must be
		// bright at the top (at least 235) and between 207 and 219 at the bottom.
		int top = img.getRGB(40, 2) & 0xFF, bottom = img.getRGB(40, 17) & 0xFF;
		assertTrue(top >= 235 && bottom <= 219 && bottom >= 207);
		// The red 6 by 6 image shows at x 80, near the right end of the 90-wide box.
		assertColor(Color.RED, img, 80, 10);
		// The bottom-right pixel of the 90 by 20 face has the fixed colour (126, 143, 171).
		assertColor(new Color(126, 143, 171), img, 89, 19);
	}

	@Test
	public void paintedBoxDrawsItsPainterStretchedOrItsGradient() {
		Collector.setLoader(host);
		host.images.put(StringTable.get(13), image(Color.ORANGE, 2, 2, false));
		// A 2 by 2 painter reads orange at (35, 17), far outside its own size, so it is stretched
		// over the 40 by 20 box.
		assertColor(Color.ORANGE, paint(new PaintedBox(1, null, 40, 20, Collector.forName(StringTable.get(13)))), 35, 17);
		// Given two colours instead, the box draws a black-to-white gradient from top to bottom.
		BufferedImage img = paint(new PaintedBox(2, null, 40, 20, Color.BLACK, Color.WHITE));
		assertTrue((img.getRGB(20, 1) & 0xFF) < 0x20 && (img.getRGB(20, 19) & 0xFF) > 0xE0);
	}

	/**
	 * Only the w by h top-left area is scanned, which is where paint's centring puts the item.
	 */
	private static boolean hasColor(BufferedImage img, Color c, int w, int h) {
		for (int x = 0; x < w; x++)
			for (int y = 0; y < h; y++)
				if (img.getRGB(x, y) == c.getRGB())
					return true;
		return false;
	}

	@Test
	public void animatedLabelAndStyledTextDrawTheirText() {
		AnimatedLabel label = new AnimatedLabel(1, 5, 7, 14, 0, Color.RED);
		assertTrue(hasColor(paint(label), Color.RED, label.getWidth(), label.getHeight()));
		// The label is removed so that only the styled text is drawn next.
		canvas.removeItem(label);
		StyledText text = new StyledText(1, StringTable.get(14), 14, 0, Color.BLUE, null);
		assertTrue(hasColor(paint(text), Color.BLUE, text.getWidth(), text.getHeight()));
	}

	/** The first row at or after y0 that has blue pixels, or with blue false that has none. */
	private static int rowWhereBlueIs(BufferedImage img, int y0, boolean blue) {
		// If no row matches, the image height is returned.
		int y = y0;
		// Each row is tested as a subimage one pixel high.
		while (y < img.getHeight() && hasColor(img.getSubimage(0, y, img.getWidth(), 1), Color.BLUE, img.getWidth(), 1) != blue)
			y++;
		return y;
	}

	@Test
	public void animatedLabelAndStyledTextDrawTheirCurrentLinesInPlace() {
		AnimatedLabel label = new AnimatedLabel(1, 5, 5, 14, 0, Color.RED);
		label.setText("1\n2");
		label.setText("3");
		int h = label.getHeight();
		// After the two lines are replaced by one, nothing red remains in the band one
		// label-height below the label.
		assertFalse(hasColor(paint(label).getSubimage(0, h, label.getWidth(), h), Color.RED, label.getWidth(), h));
		canvas.removeItem(label);
		// Mid-way through scrolling from one line to the next, the next is one line below
		StyledText text = new StyledText(StringTable.get(14), 1, "A#A", null, 14, 0, Color.BLUE, null, -1, 10);
		text.setAnimationMode(4);
		text.setCycleOffMs(1000000);
		// Backdating startTime moves the animation clock forward without waiting.
		text.startTime = System.currentTimeMillis() - 501000;
		BufferedImage img = paint(text);
		int first = rowWhereBlueIs(img, 0, true);
		// first is the top of the first blue band. The inner call finds the next blue-free row,
		// and the outer call finds where the next band starts.
		int second = rowWhereBlueIs(img, rowWhereBlueIs(img, first, false), true);
		// The gap between the band tops must equal the height of a one-line StyledText at size 14.
		assertEquals(new StyledText(1, "A", 14, 0).getHeight(), second - first);
	}
}
