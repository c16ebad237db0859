/*
 * Scene item that draws a trimmed text label over a nine-part bitmap frame, with an optional
 * outline around the glyphs and an optional underline. The constructor loads the frame parts
 * through the shared static loader and sizes the label from the measured text, the corner width
 * and the padding. renderContent picks the normal or the hover part set from the pointer state,
 * stretches the edge and center parts to the label size, then centers the text. When the label is
 * enabled and offsetOnPress is set, pressing shifts every draw down 2 pixels. renderContent and
 * setPartsPrefix are synchronized because both use the part arrays.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.awt.image.ImageObserver;
import java.util.Set;

public class NineSliceLabel extends SceneItem {
	private Font font;
	private Bitmap[] normalParts;
	private Bitmap[] activeParts;
	private String text;
	private int fontSize;
	private boolean underlined;
	private int outlineWidth = 2;
	private boolean offsetOnPress = true;
	private Color outlineColor = null;
	private boolean enabled4 = true;
	private String value;
	private Color textColor;
	private int width;
	private boolean fixedWidth = false;
	private int height;
	private int padding;
	/**
	 * Shared by all instances; it must be set with setLoader before any label is built with a
	 * non-null prefix, because loadParts calls it directly.
	 */
	private static ResourceLoader loader;
	/**
	 * One suffix per part. renderContent draws indexes 0 to 2 as the top row (left corner, edge,
	 * right corner), 3 to 5 as the middle row and 6 to 8 as the bottom row.
	 */
	private static final String[] partSuffixes = {StringTable.get(6087), StringTable.get(6095), StringTable.get(6103), StringTable.get(6111), StringTable.get(6119), StringTable.get(6127), StringTable.get(6135), StringTable.get(6143), StringTable.get(6151)};
	public static void setLoader(ResourceLoader v) {
		loader = v;
	}
	/**
	 * With a null normalPrefix no parts are loaded, no frame is drawn and the corner term of the
	 * width is 0; text must be non-null because it is trimmed.
	 */
	public NineSliceLabel(int layer, String label, String normalPrefix, String activePrefix, int height, int padding, String text, int fontSize, Color textColor, Color outlineColor, String userData,boolean fixedWidth) {
		super(layer, label);
		this.text = text.trim();
		this.value = userData;
		this.fontSize = fontSize;
		this.height = height;
		this.setTextColor( textColor);
		this.outlineColor = outlineColor;
		this.padding = padding;
		if (normalPrefix != null)
			loadParts(normalPrefix, activePrefix);
		font = FontUtil.createFont( true,
				false,
				this.fontSize);
		FontRenderContext c = new FontRenderContext(null, true, false);
		Rectangle2D rect = this.font.getStringBounds(text, c);
		this.fixedWidth=fixedWidth;
		// Width is text width (0 when fixedWidth) plus twice the top-left corner width plus twice
		// the padding; e.g. text 60, corner 5, padding 4 gives 60 + 10 + 8 = 78.
		this.width = (int) (this.fixedWidth?0:rect.getWidth())  + ((normalPrefix != null ? this.normalParts[0].getWidth(
				this.getContainer()) : 0) << 1) + (this.padding << 1);
	}

	public NineSliceLabel(int layer, String label, String normalPrefix, String activePrefix,
			int height, int padding, String text, int fontSize, Color textColor,
			Color outlineColor, String userData) {
		this(layer, label, normalPrefix, activePrefix, height, padding, text,fontSize,textColor,outlineColor,userData,false);
	}

	/**
	 * Each path is a fixed table prefix, then the caller's prefix, then the part suffix.
	 */
	private final void loadParts(String normalPrefix, String activePrefix) {
		this.normalParts = new Bitmap[9];
		for (int i = 0; i < 9; i++)
			this.normalParts[i] = NineSliceLabel.loader
					.loadBitmap(StringTable.get(6159) + normalPrefix
							+ NineSliceLabel.partSuffixes[i]);
		// Active parts are replaced only when a prefix is given, so a call with null keeps any set
		// already loaded.
		if (activePrefix != null) {
			this.activeParts = new Bitmap[9];
			for (int i = 0; i < 9; i++)
				this.activeParts[i] = NineSliceLabel.loader
						.loadBitmap(StringTable.get(6159) + activePrefix
								+ NineSliceLabel.partSuffixes[i]);
		}
	}



	@Override
	protected synchronized void renderContent(RenderContext context) {
		boolean pointerAtMe = false;
		int off = 0;
		Graphics2D g2 = context.getGraphics();

		// Hover and press are tracked only while the context reports a pointer and the label is
		// enabled; otherwise the normal parts are drawn unshifted.
		if (context.hasPointer() && this.enabled4) {
			pointerAtMe = this.containsPoint(context.getPointerX(), context.getPointerY());
			off = pointerAtMe && context.isPointerDown() && this.offsetOnPress ? 1 : 0;
		}

		// The hover set is used only if one was loaded.
		Bitmap[] active = this.normalParts;
		if (pointerAtMe && this.activeParts != null && this.enabled4)
			active = this.activeParts;
		if (active != null) {
			// Nine-slice background: corners drawn as is, edges and center stretched
			ImageObserver observer;
			ImageObserver observer2;
			ImageObserver observer3;
			ImageObserver observer4;
			ImageObserver observer5;
			ImageObserver observer6;
			ImageObserver observer7;
			ImageObserver observer8;
			ImageObserver observer9;
			observer = context.getImageObserver(active[0]);
			g2.drawImage(
					active[0].getImage(),
					0,
					0 + (off != 0 ? 2 : 0),
					observer);
			// All corner sizes come from part 0: vSplitPos is its width and hSplitPos its height.
			// With width 78 and corner 5, the top edge spans x 5 to 73 and the right corner starts
			// at 73.
			int vSplitPos = active[0].getWidth(null);
			observer2 = context.getImageObserver(active[1]);
			g2.drawImage(active[1].getImage(), vSplitPos, 0 + (off != 0 ? 2 : 0),
					this.width - (vSplitPos << 1),
					active[1].getHeight(observer2), observer2);
			observer3 = context.getImageObserver(active[2]);
			g2.drawImage(active[2].getImage(), this.width - vSplitPos, 0 + (off != 0 ? 2 : 0), observer3);
			int hSplitPos = active[0].getHeight(null);
			observer4 = context.getImageObserver(active[3]);
			// Side edges keep the corner width and stretch to the height left between the top and
			// bottom corners.
			g2.drawImage(active[3].getImage(), 0, (off != 0 ? 2 : 0) + hSplitPos, vSplitPos,
					this.height - (hSplitPos << 1), observer4);
			observer5 = context.getImageObserver(active[4]);
			g2.drawImage(active[4].getImage(), vSplitPos, (off != 0 ? 2 : 0) + hSplitPos,
					this.width - (vSplitPos << 1), this.height - (hSplitPos << 1),
					observer5);
			observer6 = context.getImageObserver(active[5]);
			g2.drawImage(active[5].getImage(), this.width - vSplitPos, (off != 0 ? 2 : 0) + hSplitPos,
					vSplitPos, this.height - (hSplitPos << 1), observer6);
			observer7 = context.getImageObserver(active[6]);
			g2.drawImage(active[6].getImage(), 0, (off != 0 ? 2 : 0) + this.height - hSplitPos, observer7);
			observer8 = context.getImageObserver(active[7]);
			g2.drawImage(active[7].getImage(), vSplitPos, (off != 0 ? 2 : 0) + this.height - hSplitPos,
					this.width - (vSplitPos << 1),
					active[7].getHeight(observer8), observer8);
			observer9 = context.getImageObserver(active[8]);
			g2.drawImage(active[8].getImage(), this.width - vSplitPos, (off != 0 ? 2 : 0) + this.height
					- hSplitPos, observer9);
		}
		g2.setFont(this.font);
		Rectangle2D bounds = g2.getFontMetrics()
				.getStringBounds(this.text, g2);
		double labelHeight = bounds.getHeight();
		double labelWidth = bounds.getWidth();
		// Centers the text: (78 - 60 + 1) / 2 gives offX 9 in integer math.
		int offX = (int) ((this.width - labelWidth) + 1) / 2;
		// Baseline at half the text height plus 45% of the label height, minus 1; e.g. text height
		// 16, label height 30: (int)(8 + 13.5) - 1 = 20, or 22 when pressed.
		int offY = (off != 0 ? 2 : 0)
				+ (int) ((labelHeight / 2) + this.height * 0.45) - 1;
		// Moves the text one pixel right when its last character code is between 0 and 9.
		if (endsWithControlChar(this.text))
			offX++;
		// Draws the text at every offset in a square of side 2 * outlineWidth + 1 around the
		// baseline; with the default width 2 that is 24 copies.
		if (this.outlineColor != null) {
			float originalAlpha = context.getAlpha();
			g2.setColor(this.outlineColor);
			for (int i = -this.outlineWidth; i <= this.outlineWidth; i++)
				for (int j = -this.outlineWidth; j <= this.outlineWidth; j++) {
					// i | j is zero only when both are zero, so the center copy is left for the
					// final text-color pass.
					if ((i | j) == 0)
						continue;
					// Alpha is a cubed divided by (1.5 + |i|*|j|); with a = 1, copies on an axis
					// get about 0.67 and the (2, 2) corners about 0.18.
					context.setAlpha(originalAlpha * originalAlpha * originalAlpha
							/ (1.5f + Math.abs(i) * Math.abs(j)));
					context.applyAlpha();
					g2.drawString(this.text, offX + i, offY + j);
					if (this.underlined)
						g2.drawLine(offX + i, offY + 2 + j, (int) (offX + i
								+ bounds.getWidth()), offY + 2 + j);
				}
			// Restores the caller's alpha so the main text and later items are drawn unfaded.
			context.setAlpha(originalAlpha);
			context.applyAlpha();
		}
		g2.setColor(this.getTextColor());
		g2.drawString(this.text, offX, offY);
		if (this.underlined)
			g2.drawLine(offX, offY + 2, (int) (offX + bounds.getWidth()), offY + 2);
	}



	/**
	 * Only toggles the underline; hover highlighting is not affected.
	 */
	public void setActive(boolean a) {
		this.underlined = a;
	}

	@Override
	public int getWidth() {
		return this.width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	@Override
	public int getHeight() {
		return this.height;
	}

	public void setHeight(int height) {
		this.height = height;
	}
	@Override
	public void setUserData(Object userData) {
		// Stores the string form, so getUserData always returns a String or null.
		this.value = userData == null ? null : userData.toString();
	}

	@Override
	public Object getUserData() {
			return this.value;
	}


	public void setOutlineWidth(int outlineWidth) {
		this.outlineWidth = outlineWidth;
	}

	public void setOffsetOnPress(boolean offsetOnPress) {
		this.offsetOnPress = offsetOnPress;
	}
	public void setText(String text) {
		this.text = text;
	}

	/**
	 *
	 * Change the part image prefix
	 *
	 */
	public synchronized void setPartsPrefix(String v) {
		// Replaces only the normal parts; the width is not recomputed for new corner sizes.
		this.loadParts(v, null);
	}

	public void setEnabled2(boolean v) {
		this.enabled4 = v;
	}

	/**
	 * The argument is only tested for emptiness; the character checked is the last one of the
	 * label's own text.
	 */
	public boolean endsWithControlChar(String s) {
		if (s.equals(""))
			return false;
		if (this.text.charAt(this.text.length() - 1) < 0)
			return false;
		if (this.text.charAt(this.text.length() - 1) > 9)
			return false;
		return true;
	}
	@Override
	public void collectObservers(Set observers) {
		// Gathers observers from both part sets.
		this.collectAllInto(observers, this.activeParts);
		this.collectAllInto(observers, this.normalParts);
	}

		public void setTextColor(Color textColor) {
			this.textColor = textColor;
		}

	/**
	 *
	 * Get the color used for the label text
	 *
	 */
	public Color getTextColor() {
		return this.textColor;
	}

}
