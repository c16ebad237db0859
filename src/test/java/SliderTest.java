import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ChangeEvent;

import org.junit.Test;

public class SliderTest {
	final TestHost host = new TestHost();

	static BufferedImage draw(Canvas canvas) {
		// TYPE_INT_RGB has no alpha, so undrawn areas read as black. The size comes from the
		// component, hence the setSize calls.
		BufferedImage img = new BufferedImage(canvas.getWidth(), canvas.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		canvas.paint(g);
		g.dispose();
		return img;
	}

	static void mouse(Canvas canvas, int id, int x, int y) {
		// Goes through the component's own event dispatch, with button 1 set.
		canvas.dispatchEvent(new MouseEvent(canvas, id, 0, 0, x, y, 1, false, MouseEvent.BUTTON1));
	}

	static Bitmap[] bitmaps(Color c) {
		Bitmap[] b = new Bitmap[3];
		for (int i = 0; i < 3; i++) {
			// 23 by 34 bitmaps; the 23-pixel width is what the 300 - 3 * 23 travel below uses.
			BufferedImage img = new BufferedImage(23, 34, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.setColor(c);
			g.fillRect(0, 0, 23, 34);
			g.dispose();
			b[i] = Bitmap.of(img);
		}
		return b;
	}

	@Test
	public void pressOnModelSliderTrackMovesPosition() {
		Canvas canvas = new Canvas(host, 500, 40);
		canvas.setSize(500, 40);
		Slider slider = new Slider(1, "s", "key", "label", 0.5f, host, 4);
		slider.setHeight(40);
		slider.addEffect(new Transition(250, 20));
		canvas.addItemNow(slider);
		canvas.setBackground(Color.WHITE);
		// Before the press the point is plain background.
		assertEquals(Color.WHITE, new Color(draw(canvas).getRGB(152, 12)));
		// The 400 pixel track starts at x 50, so x 150 is a quarter along it.
		mouse(canvas, MouseEvent.MOUSE_PRESSED, 150, 20);
		assertEquals(0.25f, slider.getPosition(), 0.001f);
		// With no thumb icon loaded, the thumb is drawn as a dot at the new position.
		assertEquals(Color.GRAY, new Color(draw(canvas).getRGB(152, 12)));
		mouse(canvas, MouseEvent.MOUSE_RELEASED, 150, 20);
		// A press beside the track leaves the position as it was.
		mouse(canvas, MouseEvent.MOUSE_PRESSED, 20, 20);
		assertEquals(0.25f, slider.getPosition(), 0.001f);
		assertEquals("key/0.25/label", slider.toConfigString());
		// The key and label keep their font whatever the item drawn before left on the graphics.
		BufferedImage alone = draw(canvas);
		StyledText bold = new StyledText(0, "Bold", 30, Font.BOLD, Color.BLUE);
		bold.addEffect(new Transition(450, 20));
		canvas.addItemNow(bold);
		BufferedImage beside = draw(canvas);
		// With scansize 48, each call returns the left 48 by 40 block row by row, so the arrays
		// compare pixel for pixel.
		assertArrayEquals(alone.getRGB(0, 0, 48, 40, null, 0, 48), beside.getRGB(0, 0, 48, 40, null, 0, 48));
	}

	@Test
	public void imageSliderButtonRaisesValueAndDragPastEitherEndGivesZeroOrHundred() {
		Canvas canvas = new Canvas(host, 300, 34);
		canvas.setSize(300, 34);
		Slider slider = new Slider(1, "i", bitmaps(Color.RED), bitmaps(Color.GREEN), bitmaps(Color.BLUE), null, 300, 34);
		List<ChangeEvent> changes = new ArrayList<ChangeEvent>();
		slider.setChangeListener(changes::add);
		slider.addEffect(new Transition(150, 17));
		canvas.addItemNow(slider);
		assertEquals(Color.RED, new Color(draw(canvas).getRGB(290, 17)));
		mouse(canvas, MouseEvent.MOUSE_PRESSED, 290, 17);
		mouse(canvas, MouseEvent.MOUSE_RELEASED, 290, 17);
		// The right button moves the thumb 30 pixels of its 300 - 3 * 23 = 231 pixel travel.
		assertEquals(3000f / 231, slider.getValue(), 0.01f);
		// 30 / 231 of the 0 to 100 range is 3000 / 231, about 12.99.
		assertEquals(1, changes.size());
		draw(canvas);
		// The thumb now spans x 53 to 76; dragging it past the left button sets the value to 0.
		mouse(canvas, MouseEvent.MOUSE_PRESSED, 60, 17);
		mouse(canvas, MouseEvent.MOUSE_DRAGGED, 5, 17);
		assertEquals(0f, slider.getValue(), 0f);
		mouse(canvas, MouseEvent.MOUSE_DRAGGED, 295, 17);
		assertEquals(100f, slider.getValue(), 0.001f);
		// The button click and the two drags fire one change each.
		assertEquals(3, changes.size());
		slider.setValue(50f);
		// The tolerance 100 / 231, about 0.43, is one pixel of thumb travel in value units.
		assertEquals(50f, slider.getValue(), 100f / 231);
	}
}
