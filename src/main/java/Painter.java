import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;

public class Painter {
	/**
	 * Draws a combo box's face inside its border: a two-stage gradient (top half gradient[0] to
	 * [1], bottom half [2] to [3]), the text with its shadow on the left, and at the right the
	 * arrow bitmap, or a triangle in arrowColor when the bitmap has no image.
	 */
	public static void paintComboBox(Graphics2D g, int w, int h, Bitmap arrow, Canvas observer, Color text,
			Font font, int textHeight, String label, Color shadow, Color arrowColor, int borderWidth,
			Color[] gradient, Color selected) {
		// The inner area sits inside the border on every side, e.g. w=100, h=24, border 2 gives
		// iw=96, ih=20.
		int x = borderWidth, y = borderWidth, iw = w - 2 * borderWidth, ih = h - 2 * borderWidth;
		int half = ih / 2;
		FontUtil.fillGradient(g, gradient[0], gradient[1], x, y, iw, half);
		// With an odd ih, the bottom stage gets the extra row.
		FontUtil.fillGradient(g, gradient[2], gradient[3], x, y + half, iw, ih - half);
		// The arrow area is a square ih wide at the right: 2+96-20 = 78.
		int arrowX = x + iw - ih;
		g.setColor(selected);
		g.drawLine(arrowX, y, arrowX, y + ih - 1);
		if (arrow != null && arrow.getImage() != null) {
			arrow.draw(g, arrowX + (ih - arrow.getWidth(observer)) / 2, y + (ih - arrow.getHeight(observer)) / 2,
					observer);
		} else {
			// Half-width of the triangle, at least 2 pixels; ih=20 gives s=4.
			int cx = arrowX + ih / 2, cy = y + ih / 2, s = Math.max(2, ih / 5);
			g.setColor(shadow);
			// The shadow is drawn first, one pixel down and right, so the arrow covers it.
			g.fillPolygon(new int[] { cx - s + 1, cx + s + 1, cx + 1 }, new int[] { cy - s / 2 + 1, cy - s / 2 + 1, cy + s / 2 + 1 }, 3);
			g.setColor(arrowColor);
			g.fillPolygon(new int[] { cx - s, cx + s, cx }, new int[] { cy - s / 2, cy - s / 2, cy + s / 2 }, 3);
		}
		if (label != null && font != null) {
			g.setFont(font);
			// Centres textHeight in the inner area, then moves down by the ascent to reach the
			// baseline.
			int baseline = y + (ih - textHeight) / 2 + g.getFontMetrics().getAscent();
			g.setColor(shadow);
			g.drawString(label, x + 5, baseline + 1);
			g.setColor(text);
			g.drawString(label, x + 4, baseline);
		}
	}
}
