/*
 * Button drawn from three bitmap slices, a left cap, a stretched middle and a right cap, with a
 * centred bold label. The slices come from per-button frame arrays or, by default, from static
 * arrays that loadImages fills once. A button counts as active when it or any child added through
 * addChild is enabled. renderContent uses that and the pointer position to pick frames, glow and
 * text colour.
 */
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.util.Set;
import java.util.Vector;

public class ImageButton extends SceneItem
{
	private String text;
	private int height;
	private boolean enabled2;
	private Vector children;

	private int fontSize;

	private int width;

	private int padding;
	/**
	 * Shared by every button built without its own frames. The constructor copies these
	 * references, so loadImages must run before such buttons are created.
	 */
	private static Bitmap[] normalSlices;
	private static Bitmap[] activeSlices;
	private static boolean loaded = false;
	private Bitmap[] normalFrames, hoverFrames, pressedFrames;
	private Color textColor, hoverColor;
	private Object userData2;
	private Color shadowColor;

	private double baselineRatio = 0.45;

	private boolean bold = true;
	private boolean italic = false;

	// Loads the shared left, middle and right slices once
	public static void loadImages(ResourceLoader board)
	{
		// Later calls do nothing, whatever loader is passed.
		if (!loaded)
		{
			normalSlices = new Bitmap[3];
			activeSlices = new Bitmap[3];

			normalSlices[0] = board.loadBitmap(StringTable.get(3843));
			normalSlices[1] = board.loadBitmap(StringTable.get(3873));
			normalSlices[2] = board.loadBitmap(StringTable.get(3903));

			activeSlices[0] = board.loadBitmap(StringTable.get(3933));
			activeSlices[1] = board.loadBitmap(StringTable.get(3961));
			activeSlices[2] = board.loadBitmap(StringTable.get(3989));

			loaded = true;
		}
	}

	public ImageButton(int level, String label, String text, int height, int fontSize, boolean enabled, int spacing, Color textColor, Object data)
	{
		this(level, label, text, height, fontSize, enabled, spacing, textColor, null, null, null, null, data);
	}

	public ImageButton(int level, String label, String text, int height, int fontSize, boolean enabled, int spacing, Color textColor, Color hoverColor, Bitmap[] normalFrames, Bitmap[] hoverFrames,
			Bitmap[] pressedFrames, Object data)
	{
		super(level, label);
		this.text = text;
		this.height = height;
		this.fontSize = fontSize;
		enabled2 = enabled;
		this.padding = spacing;

		this.textColor = textColor;
		children = new Vector();
		// Derived from textColor. The hoverColor parameter becomes shadowColor instead, so the
		// short constructor, which passes null, draws no glow.
		this.hoverColor = FontUtil.hoverColorFor(textColor);

		if (normalFrames != null)
		{
			this.normalFrames = normalFrames;
			this.hoverFrames = hoverFrames;
			this.pressedFrames = pressedFrames;
		}
		else
		{
			this.normalFrames = normalSlices;
			this.hoverFrames = activeSlices;
			this.pressedFrames = null;
		}

		Font font = FontUtil.createFont(true, false, this.fontSize);
		Rectangle2D strSize = font.getStringBounds(text, new FontRenderContext(null, true, false));

		// Width is the label's bold width plus padding, so 80 plus 20 gives 100; setWidth can
		// override it.
		width = (int) strSize.getWidth() + padding;

		userData2 = data;
		shadowColor = hoverColor;
	}

	@Override
	protected void renderContent(RenderContext ctx)
	{
		boolean containsPoint = false;

		// 1 when this button or any child is enabled, else 0.
		int imageIndex = enabled2 || anyChildEnabled() ? 1 : 0;

		if (ctx.hasPointer())
		{
			containsPoint = containsPoint(ctx.getPointerX(), ctx.getPointerY());
		}

		// The hover cursor and hover text colour apply only when the pointer is over a button that
		// is not active.
		if (containsPoint && imageIndex == 0)
		{
			if (getHoverCursor() != null)
				ctx.setCursor(getHoverCursor());
		}

		Graphics2D graphics = ctx.getGraphics();

		Clock.setSmooth(graphics, true);

		Bitmap[] frames = normalFrames;

		// An inactive button shows pressedFrames under the pointer when they are given. An active
		// one uses hoverFrames when given. Otherwise normalFrames are used.
		if (imageIndex == 0)
		{
			if (containsPoint && pressedFrames != null)
				frames = pressedFrames;
		}
		else if (imageIndex != 0)
			if (hoverFrames != null)
				frames = hoverFrames;

		// Left slice, stretched middle slice, right slice
		graphics.drawImage(frames[0].getImage(), 0, 0, frames[0].getWidth(null), frames[0].getHeight(null), null);
		// For width 120 with 10-pixel caps, the middle slice is stretched to 100 pixels starting
		// at x 10. Every slice takes the left cap's height.
		graphics.drawImage(frames[1].getImage(), frames[0].getWidth(null), 0, width - (frames[0].getWidth(null) + frames[2].getWidth(null)), frames[0]
				.getHeight(null), null);
		graphics.drawImage(frames[2].getImage(), width - frames[2].getWidth(null), 0, frames[2].getWidth(null), frames[0].getHeight(null), null);

		Font font = FontUtil.createFont(bold || anyChildBold(), italic, fontSize);

		graphics.setFont(font);
		FontMetrics metrics = graphics.getFontMetrics();

		Rectangle2D bounds = metrics.getStringBounds(text, graphics);

		double labelHeight = bounds.getHeight();
		double labelWidth = bounds.getWidth();

		// Centred horizontally plus one pixel. textY is half the label height plus height times
		// baselineRatio, so 16 and 30 at 0.45 give 21.
		int textX = (int) (width / 2f - labelWidth / 2f) + 1;
		int textY = (int) (labelHeight / 2 + height * baselineRatio);

		// Soft glow around the label
		if (shadowColor != null && !containsPoint)
		{
			// Draws 24 copies offset up to 2 pixels, each at alpha cubed over 1.5 plus |x|·|y|,
			// then restores alpha. The glow is skipped under the pointer.
			float transparency = ctx.getAlpha();

			graphics.setColor(shadowColor);
			for (int x = -2; x <= 2; x++)
				for (int y = -2; y <= 2; y++)
					if ((x | y) != 0)
					{
						ctx.setAlpha(transparency * transparency * transparency / (1.5f + Math.abs(x) * Math.abs(y)));
						ctx.applyAlpha();
						graphics.drawString(text, textX + x, textY + y);
					}
			ctx.setAlpha(transparency);
			ctx.applyAlpha();
		}

		graphics.setColor(textColor);

		if (containsPoint && imageIndex == 0)
			graphics.setColor(hoverColor);

		graphics.drawString(text, textX, textY);
	}

	private final boolean anyChildBold()
	{
		ImageButton entry;
		for (int i = 0; i < children.size(); i++)
		{
			// Children must be ImageButtons, since each entry is cast to one.
			entry = (ImageButton) children.get(i);
			if (entry.bold)
				return true;
		}

		return false;
	}

	private final boolean anyChildEnabled()
	{
		ImageButton entry;
		for (int i = 0; i < children.size(); i++)
		{
			entry = (ImageButton) children.get(i);
			if (entry.isEnabled())
				return true;
		}

		return false;
	}

	@Override
	public int getWidth()
	{
		return width;
	}

	public void setWidth(int i)
	{
		width = i;
	}

	@Override
	public int getHeight()
	{
		return height;
	}

	public void addChild(ImageButton b)
	{
		children.add(b);
	}

	public void setActive(boolean b)
	{
		enabled2 = b;
	}

	@Override
	public Object getUserData()
	{
		// Returns the label unless setUsesContent(false) was called.
		return usesContent ? getLabel() : null;
	}

	public Object getData()
	{
		return userData2;
	}

	public boolean isEnabled()
	{
		return enabled2;
	}

	public void setBaselineRatio(double ratio)
	{
		baselineRatio = ratio;
	}

	public void setBold(boolean b)
	{
		bold = b;
	}

	public void setHoverColor(Color c)
	{
		hoverColor = c;
	}

	@Override
	public void collectObservers(Set observers)
	{
		// Registers only the shared static slices, not frames passed to the constructor.
		collectAllInto(observers, normalSlices);
		collectAllInto(observers, activeSlices);
	}

	private Cursor hoverCursor = null;
	private boolean usesContent = true;

	public void setHoverCursor(Cursor cursor) { hoverCursor = cursor; }

	public Cursor getHoverCursor() { return hoverCursor; }

	public void setUsesContent(boolean b) { usesContent = b; }

	public Vector getChildren() { return children; }
}
