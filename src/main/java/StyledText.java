/*
 * Displays text as a scene item, optionally outlined, shadowed or underlined, and can animate it
 * in two ways: a typewriter reveal or a cycle that scrolls from one line to the next. layoutText
 * turns the raw text into lines and measures it, which sets the item's size. A single line is kept
 * as plainText and drawn directly. Several lines each become a child StyledText, which
 * propagateStyle keeps in step with this item's colours and flags. Each render, renderContent
 * works out how many characters are visible from the time elapsed since startTime and passes that
 * count to drawText.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.geom.Area;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class StyledText extends SceneItem
{
	/**
	 * Extra character slots added to each line's reveal budget; it acts as a pause of padding ×
	 * charIntervalMs between lines.
	 */
	protected int padding = 5;
	/**
	 * Milliseconds per revealed character in modes 1 and 2; after 600 ms, 10 characters show.
	 */
	protected int charIntervalMs = 60;
	/**
	 * Raised by 7 per construction and mixed into the ids built by the constructors that take no
	 * id.
	 */
	private static volatile int idCounter = 0;
	private Color textColor;
	private Color outlineColor;
	private Color shadowColor;
	private int wrapWidth;
	private boolean wrap = false;
	private final int fontSize;
	private final int fontStyle;
	private String plainText;
	private Font font;
	private int textWidth;
	private int textHeight;
	protected int ascent;
	/**
	 * Non-null only when the text has more than one line; it is read and replaced under
	 * synchronized(this).
	 */
	private StyledText[] children;
	private boolean shadowed;
	private int outlineWidth = 2;
	private FontProvider fontProvider;
	private String fontName;
	private boolean underlined = false;
	protected long startTime = System.currentTimeMillis();
	private int initialDelay = 0;
	// Modes 1 and 2 reveal the text character by character, mode 4 cycles through the lines
	private int animationMode = 0;
	private int alignment = 0;
	private int cycleOnMs = 1000;
	private int cycleOffMs = 1000;
	private boolean typingDone = false;
	/**
	 * Added once on each side, so both textWidth and textHeight grow by 2 × inset.
	 */
	protected int inset = 0;
	private String rawText;
	/**
	 * Set only on line children, whose alignment is measured against the owner's width instead of
	 * their own.
	 */
	private StyledText ownerText = null;

	public StyledText(int depth, String text, int fontSize, int fontStyle)
	{
		this(depth,text,fontSize,fontStyle,Color.black,null);
	}

	public StyledText(int depth, String text, int fontSize, int fontStyle, Color textColor)
	{
		this(depth,text,fontSize,fontStyle,textColor,null);
	}

	public StyledText(int depth, String text, int fontSize, int fontStyle, Color textColor, Color outlineColor)
	{
		this(depth,text,fontSize,fontStyle,textColor,outlineColor,-1);
	}

	public StyledText(int depth, String text, int fontSize, int fontStyle, Color textColor, Color outlineColor, int wrapWidth)
	{
		// The % binds only to the masked thread hash, so the suffix is idCounter plus a value from
		// 0 to 6.
		this(StringTable.get(21172) + (idCounter + (Thread.currentThread().hashCode() & 0xFFFFF) % 7),depth,text,fontSize,fontStyle,textColor,outlineColor,wrapWidth);
	}

	public StyledText(int depth, String text, String fontName, int fontSize, int fontStyle, Color textColor, Color outlineColor, int wrapWidth)
	{
		this(StringTable.get(21172) + (idCounter + (Thread.currentThread().hashCode() & 0xFFFFF) % 7),depth,text,fontName,fontSize,fontStyle,textColor,outlineColor,wrapWidth);
	}

	public StyledText(String id, int depth, String text, int fontSize, int fontStyle, Color textColor, Color outlineColor, int wrapWidth)
	{
		this(id,depth,text,null,fontSize,fontStyle,textColor,outlineColor,wrapWidth);
	}

	public StyledText(String id, int depth, String text, String fontName, int fontSize, int fontStyle, Color textColor, Color outlineColor, int wrapWidth)
	{
		this(id,depth,text,fontName,fontSize,fontStyle,textColor,outlineColor,wrapWidth,0);
	}

	public StyledText(String id, int depth, String text, String fontName, int fontSize, int fontStyle, Color textColor, Color outlineColor, int wrapWidth, int inset)
	{
		super(depth,id);
		idCounter += 7;
		this.fontSize = fontSize;
		this.fontStyle = fontStyle;
		this.textColor = textColor;
		this.outlineColor = outlineColor;
		this.wrapWidth = wrapWidth;
		this.inset = inset;
		setFontName(fontName);
		// Runs last because layoutText needs the font provider and every style field already set.
		layoutText(text);
	}

	public void setShadow(boolean shadowed)
	{
		this.shadowed = shadowed;
		// With no outline colour, shadowColor keeps its previous value; if it is still null, no
		// shadow is drawn.
		if (outlineColor != null)
		{
			shadowColor = new Color(outlineColor.getRed(),outlineColor.getGreen(),outlineColor.getBlue(),166);
		}
		propagateStyle();
	}

	public void setTextColor(Color textColor)
	{
		this.textColor = textColor;
		propagateStyle();
	}

	public void setOutlineColor(Color outlineColor)
	{
		this.outlineColor = outlineColor;
		propagateStyle();
	}

	public void changeFontName(String fontName)
	{
		setFontName(fontName);
		// Re-lays out from rawText because both the font and the measured size depend on the font
		// name.
		layoutText(rawText);
	}

	public void setWrap(boolean wrap, int wrapWidth)
	{
		this.wrap = wrap;
		this.wrapWidth = wrapWidth;
		layoutText(rawText);
	}

	public void setInitialDelay(int initialDelay)
	{
		this.initialDelay = initialDelay;
	}

	public void setAnimationMode(int animationMode)
	{
		this.animationMode = animationMode;
		// Relayout is needed because mode 4 takes the tallest line as the height, whereas other
		// modes sum the line heights.
		layoutText(rawText);
	}

	public boolean isRevealed()
	{
		// In mode 0, typingDone is never set, so this test on the mode is what reports plain text
		// as revealed.
		return animationMode == 0 || typingDone;
	}

	public void restart()
	{
		startTime = System.currentTimeMillis();
	}

	public void finishNow()
	{
		// Moves startTime back a billion milliseconds, so elapsed / charIntervalMs exceeds any
		// text length and the next render shows everything.
		startTime = System.currentTimeMillis() - 1000000000L;
	}

	private final void setFontName(String fontName)
	{
		this.fontName = fontName;
		fontProvider = (fontName == null)?null:Clock.getFontProvider(fontName);
	}

	public void setUnderline(boolean underlined)
	{
		this.underlined = underlined;
		propagateStyle();
	}

	public void layoutText(String text)
	{
		// Every relayout restarts the reveal, and the cycle, from the beginning.
		restart();
		typingDone = false;
		rawText = text;
		// Newlines are turned into '#' so that a single separator is passed to Clock.split.
		String flattened = text.replace('\n','#');
		String[] lines = Clock.split(flattened,'#');
		if (wrap && wrapWidth > 0)
		{
			// Size 0 here is a maxWidth of 0, so the font is never shrunk; wrapping takes the
			// place of shrinking.
			font = createFont(flattened,fontSize,fontStyle,0,fontProvider);
			List list = new ArrayList();
			for (int i = 0; i < lines.length; ++i)
			{
				String[] wrapped = FontUtil.wrapText(lines[i],wrapWidth,font,Toolkit.getDefaultToolkit().getFontMetrics(font),1000,StringTable.get(8218));
				for (int i2 = 0; i2 < wrapped.length; ++i2)
				{
					list.add(wrapped[i2]);
				}
			}
			lines = new String[list.size()];
			for (int i = 0; i < lines.length; ++i)
			{
				lines[i] = (String)(list.get(i));
			}
		}
		else
		{
			// Without wrapping, a positive wrapWidth shrinks the font until the whole flattened
			// text fits on one line.
			font = createFont(flattened,fontSize,fontStyle,wrapWidth,fontProvider);
		}
		if (lines.length > 1)
		{
			synchronized (this)
			{
				children = new StyledText[lines.length];
				textHeight = 0;
				textWidth = 0;
				for (int i = 0; i < lines.length; ++i)
				{
					// Each line child is built with the line's text and this item's font settings,
					// but with wrapping left off.
					StyledText styledText = new StyledText(getDepth(),lines[i],fontName,fontSize,fontStyle,textColor,outlineColor,wrapWidth);
					styledText.ownerText = this;
					children[i] = styledText;
					if (animationMode == 4)
					{
						textHeight = Math.max(textHeight,styledText.getHeight());
					}
					else
					{
						textHeight = textHeight + styledText.getHeight();
					}
					textWidth = Math.max(textWidth,styledText.getWidth());
				}
				propagateStyle();
			}
		}
		else
		{
			plainText = flattened;
			FontMetrics fontMetrics = Toolkit.getDefaultToolkit().getFontMetrics(font);
			textWidth = fontMetrics.stringWidth(flattened);
			textHeight = fontMetrics.getHeight();
			ascent = fontMetrics.getAscent();
			synchronized (this)
			{
				children = null;
			}
		}
		// Shifting by 1 doubles the inset: an inset of 3 adds 6 pixels to each dimension.
		textHeight = textHeight + (inset << 1);
		textWidth = textWidth + (inset << 1);
		if (getContainer() != null)
		{
			getContainer().repaint();
		}
	}

	// Shrinks the font size until the text fits into maxWidth (if maxWidth is positive)
	public static Font createFont(String text, int size, int style, int maxWidth, FontProvider provider)
	{
		boolean bold = (style & Font.BOLD) > 0;
		boolean italic = (style & Font.ITALIC) > 0;
		Font font;
		int width;
		do
		{
			if (provider != null)
			{
				font = provider.getFont(bold,italic,size);
			}
			else
			{
				font = FontUtil.createFont(bold,italic,size);
			}
			width = Toolkit.getDefaultToolkit().getFontMetrics(font).stringWidth(text);
			--size;
		}
		while (maxWidth > 0 && width > maxWidth);
		return font;
	}

	@Override
	protected void renderContent(RenderContext context)
	{
		long now = System.currentTimeMillis();
		int i = 0;
		if (animationMode == 1 || animationMode == 2)
		{
			// Clamped so that a clock earlier than startTime reveals nothing instead of giving a
			// negative count.
			long elapsed = Math.max(0,now - startTime);
			if (children != null)
			{
				for (int j = 0; j < children.length; ++j)
				{
					StyledText styledText = children[j];
					styledText.setAnimationMode(animationMode);
					// With 3 lines of 10 characters the budget is 3 × (10 + 5) = 45, so the full
					// reveal takes 45 × 60 = 2700 ms.
					i = i + styledText.getPlainText().length() + padding;
				}
			}
			else if (plainText != null)
			{
				i = plainText.length();
			}
			// At 1200 ms, revealed is 20, which is below 45, so 20 characters are passed on to
			// drawText.
			int revealed = (int)(elapsed / charIntervalMs);
			typingDone = revealed >= i;
			if (!typingDone)
			{
				i = revealed;
			}
		}
		Boolean previousHint = null;
		if (underlined)
		{
			// The Clock hint is saved, set from underlined for this draw, and restored afterwards,
			// so other items keep their setting.
			previousHint = new Boolean(Clock.getHint(context.getGraphics()));
			Clock.setHint(context.getGraphics(),underlined);
		}
		drawText(context,i);
		if (previousHint != null)
		{
			Clock.setHint(context.getGraphics(),previousHint.booleanValue());
		}
		// Outside modes 1 and 2, typingDone stays false, so a repaint is requested on every
		// render, which also keeps mode 4 cycling.
		if (!typingDone)
		{
			context.markDirty();
		}
	}

	// Copies the current style settings to the line children
	private final void propagateStyle()
	{
		if (children != null)
		{
			synchronized (this)
			{
				// Checked again inside the lock because layoutText may have replaced children
				// after the first test.
				if (children != null)
				{
					for (int i = 0; i < children.length; ++i)
					{
						StyledText styledText = children[i];
						styledText.setTextColor(textColor);
						styledText.setOutlineColor(outlineColor);
						styledText.setShadow(shadowed);
						styledText.setUnderline(underlined);
						styledText.setAlignment(alignment);
					}
				}
			}
		}
	}

	protected void drawText(RenderContext context, int visibleChars)
	{
		Graphics2D graphics2D = context.getGraphics();
		float alpha = context.getAlpha();
		synchronized (this)
		{
			if (children != null)
			{
				// getHeight returns textHeight, so this is just the inset unless a subclass
				// overrides getHeight.
				double y = (inset + (getHeight() - textHeight) / 2);
				if (animationMode == 1 || animationMode == 2)
				{
					int shown = 0;
					double gapFraction = -1.0D;
					for (int j = 0; j < children.length; ++j)
					{
						StyledText styledText = children[j];
						if (styledText != null && styledText.getPlainText() != null)
						{
							if (gapFraction >= 0.0D)
							{
								// Pushes the block down by half a line, less the share of the
								// previous line's pause already passed; for h=20 and gapFraction
								// 0.4 it adds 6, and a finished pause adds 0.
								y = y + (styledText.getHeight() / 2.0D - styledText.getHeight() * gapFraction / 2.0D);
							}
							String line = styledText.getPlainText();
							// After the reveal point this becomes zero or negative, leaving
							// gapFraction at 0.
							int count = Math.min(visibleChars - shown,line.length() + padding);
							shown += count;
							gapFraction = 0.0D;
							if (count > line.length())
							{
								gapFraction = (double)(count - line.length()) / padding;
							}
						}
					}
				}
				else if (animationMode == 4)
				{
					// Show one line at a time, scrolling to the next one during the off phase
					long elapsed = Math.max(0,System.currentTimeMillis() - startTime);
					long phase = elapsed % (cycleOnMs + cycleOffMs);
					int current = (int)(elapsed / (cycleOnMs + cycleOffMs)) % children.length;
					if (phase <= cycleOnMs)
					{
						children[current].drawText(context,visibleChars);
					}
					else
					{
						int lineHeight = children[current].getHeight();
						Shape shape = context.getClip();
						// The clip is narrowed to this item's bounds so the lines scrolling out
						// and in do not spill over, and it is restored afterwards.
						Area area = new Area(new Rectangle(getWidth(),getHeight()));
						if (shape != null)
						{
							area.intersect(new Area(shape));
						}
						context.setClip(area);
						double progress = (double)(phase - cycleOnMs) / cycleOffMs;
						int next = (current + 1) % children.length;
						y = y - lineHeight * progress;
						graphics2D.translate(0,y);
						children[current].drawText(context,visibleChars);
						graphics2D.translate(0,-y);
						y = y + lineHeight;
						graphics2D.translate(0,y);
						children[next].drawText(context,visibleChars);
						graphics2D.translate(0,-y);
						context.setClip(shape);
					}
				}
				if (animationMode != 4)
				{
					int shown = 0;
					for (int j = 0; j < children.length; ++j)
					{
						StyledText styledText = children[j];
						if (styledText != null && styledText.getPlainText() != null)
						{
							int length = styledText.getPlainText().length();
							if (animationMode == 1 || animationMode == 2)
							{
								length = Math.min(visibleChars - shown,length + padding);
								shown += length;
							}
							// Each line is centred horizontally in this item's width.
							double x = (getWidth() - styledText.getWidth()) / 2;
							graphics2D.translate(x,y);
							styledText.drawText(context,length);
							graphics2D.translate(-x,-y);
							y = y + styledText.getHeight();
							if (animationMode == 1 || animationMode == 2)
							{
								// Once the visible characters are used up, the remaining lines are
								// not drawn at all.
								if (shown >= visibleChars)
								{
									break;
								}
							}
						}
					}
				}
			}
			else if (plainText != null)
			{
				String shownText = plainText;
				// A count of -1 or lower leaves the full text.
				if ((animationMode == 1 || animationMode == 2) && visibleChars > -1)
				{
					shownText = shownText.substring(0,Math.min(shownText.length(),visibleChars));
				}
				double x = (inset + (getWidth() - textWidth) / 2);
				double y = (inset + (getHeight() - textHeight) / 2);
				// Mode 2 always centres the typed portion using its current width, so the growing
				// text stays centred; alignment 3 puts it flush right.
				if (alignment == 1 || animationMode == 2)
				{
					FontMetrics fontMetrics = Toolkit.getDefaultToolkit().getFontMetrics(font);
					x = x + (((ownerText != null)?ownerText:this).getWidth() - fontMetrics.stringWidth(shownText)) / 2;
				}
				else if (alignment == 3)
				{
					FontMetrics fontMetrics = Toolkit.getDefaultToolkit().getFontMetrics(font);
					x = x + (((ownerText != null)?ownerText:this).getWidth() - fontMetrics.stringWidth(shownText));
				}
				graphics2D.translate(x,y);
				graphics2D.setFont(font);
				// Shadow and outline are exclusive; when shadowed is set, the outline is skipped
				// even if a colour is present.
				if (shadowed)
				{
					if (shadowColor != null)
					{
						graphics2D.setColor(shadowColor);
						graphics2D.drawString(shownText,0,ascent + 1);
					}
				}
				else if (outlineColor != null)
				{
					graphics2D.setColor(outlineColor);
					for (int dx = -outlineWidth; dx <= outlineWidth; ++dx)
					{
						for (int dy = -outlineWidth; dy <= outlineWidth; ++dy)
						{
							if ((dx | dy) != 0)
							{
								// Alpha is cubed and divided by 1.5 + |dx||dy|; at alpha 1 the
								// offset (1,0) gets 0.67 and the corner (2,2) gets 0.18, so
								// corners fade.
								context.setAlpha(alpha * alpha * alpha / (1.5F + (float)(Math.abs(dx)) * (float)(Math.abs(dy))));
								context.applyAlpha();
								graphics2D.drawString(shownText,dx,ascent + dy);
							}
						}
					}
					// Restores the context alpha so the main text and later items use the original
					// opacity.
					context.setAlpha(alpha);
					context.applyAlpha();
				}
				graphics2D.setColor(textColor);
				graphics2D.drawString(shownText,0,ascent);
				graphics2D.translate(-x,-y);
			}
		}
	}

	@Override
	public int getHeight()
	{
		return textHeight;
	}

	@Override
	public int getWidth()
	{
		return textWidth;
	}

	public void setOutlineWidth(int outlineWidth)
	{
		this.outlineWidth = outlineWidth;
	}

	public boolean hasChildren()
	{
		return children != null;
	}

	public String getPlainText()
	{
		return plainText;
	}

	@Override
	public void collectObservers(Set observers)
	{
	}

	public void setCycleOnMs(int cycleOnMs)
	{
		this.cycleOnMs = cycleOnMs;
	}

	public void setCycleOffMs(int cycleOffMs)
	{
		this.cycleOffMs = cycleOffMs;
	}

	public void setAlignment(int alignment)
	{
		this.alignment = alignment;
		propagateStyle();
	}
}
