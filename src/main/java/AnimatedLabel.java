/*
 * Shows an integer that counts one step per second from a start value toward a target, drawn as
 * text. setText measures the string and caches the size that getWidth and getHeight report. A
 * string that holds '#' or a newline is split into StyledText lines instead. renderContent draws
 * either the single string, with an optional soft outline, or the centred stack of lines, and then
 * advances the counter. The count therefore moves only while the label is being rendered.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.util.Set;

public class AnimatedLabel extends SceneItem {
	/**
	 * Grows by 7 on every construction. The generated id adds to it a value from 0 to 6 taken from
	 * the calling thread's hash; for example, a counter of 14 and a remainder of 3 give the suffix
	 * 17.
	 */
	private static volatile int instanceCounter = 0;

	private final Color foregroundColor;
	private final Color outlineColor;
	private Color backgroundColor;
	private final int maxWidth;
	private final int fontSize;
	private final int fontStyle;

	private String text;

	/**
	 * Value currently shown. It stays between startValue and targetValue and moves one unit per
	 * tick.
	 */
	private int displayValue;
	private int startValue;
	private int targetValue;

	private Font font;
	private int textWidth;
	private int textHeight;
	private int ascent;

	private long lastTick;
	/**
	 * Null in single-line mode; text, font and ascent are refreshed only in that mode.
	 */
	private StyledText[] lines;

	private boolean drawBackground;

	private int outlineSize = 2;

	public AnimatedLabel(int level, int startValue, int targetValue, int xfontSize, int fontStyle, Color foregroundColor) {
		this(level, startValue, targetValue, xfontSize, fontStyle, foregroundColor, null);
	}

	public AnimatedLabel(int level, int startValue, int targetValue, int xfontSize, int fontStyle, Color foregroundColor, Color outlineColor) {
		this(level, startValue, targetValue, xfontSize, fontStyle, foregroundColor, outlineColor, -1);
	}

	public AnimatedLabel(int level, int startValue, int targetValue, int xfontSize, int fontStyle, Color foregroundColor, Color outlineColor, int maxWidth) {
		// The id is a table string followed by instanceCounter plus the thread hash's low 20 bits
		// modulo 7.
		this(StringTable.get(21172) + (instanceCounter + (Thread.currentThread().hashCode() & 0xFFFFF) % 7), level, startValue, targetValue, xfontSize, fontStyle, foregroundColor, outlineColor, maxWidth);
	}

	public AnimatedLabel(String fid, int level, int startValue, int targetValue, int xfontSize, int fontStyle, Color foregroundColor, Color outlineColor, int maxWidth) {
		super(level, fid);
		instanceCounter += 7;

		this.fontSize = xfontSize;
		this.fontStyle = fontStyle;
		this.foregroundColor = foregroundColor;
		this.outlineColor = outlineColor;
		this.maxWidth = maxWidth;

		// Measures the starting number before the counter fields are assigned.
		setText(startValue + "");

		lastTick = System.currentTimeMillis();

		this.startValue = startValue;
		displayValue = startValue;
		this.targetValue = targetValue;
	}

	public void setText(String s) {
		s = s.replace('\n', '#');

		// '#' separates lines
		if (s.indexOf('#') >= 0) {
			String[] splits = Clock.split(s, '#');
			lines = new StyledText[splits.length];

			textHeight = 0;
			textWidth = 0;

			StyledText styledText;
			for (int i = 0; i < splits.length; i++) {
				styledText = new StyledText(getDepth(), splits[i], fontSize, fontStyle, foregroundColor, outlineColor, maxWidth);

				lines[i] = styledText;
				textHeight += styledText.getHeight();
				textWidth = Math.max(textWidth, styledText.getWidth());
			}
		} else {
			lines = null;
			this.text = s;
			// With no positive maxWidth, the font is built once at fontSize.
			font = fitFont(s, fontSize, fontStyle, maxWidth);
			FontMetrics fm = Toolkit.getDefaultToolkit().getFontMetrics(font);
			textWidth = fm.stringWidth(s);
			textHeight = fm.getHeight();
			ascent = fm.getAscent();
		}

		// Text changes made by the tick in renderContent reach the screen only through this
		// repaint, and only once the label has a container.
		if (getContainer() != null)
			getContainer().repaint();
	}

	// Shrinks the font until the text fits into maxWidth2 (if positive)
	private final Font fitFont(String s, int sizeFont, int fontStyle2, int maxWidth2) {
		Font font;
		int textWidth2;
		// Runs at least once. Each pass measures at the current size and then lowers it by one, so
		// a label too wide at 14 is tried at 13, and so on, until it fits or maxWidth2 is not
		// positive.
		do {
			font = FontUtil.createFont((fontStyle2 & Font.BOLD) > 0, (fontStyle2 & Font.ITALIC) > 0, sizeFont);
			textWidth2 = Toolkit.getDefaultToolkit().getFontMetrics(font).stringWidth(s);
			sizeFont--;
		} while (maxWidth2 > 0 && textWidth2 > maxWidth2);

		return font;
	}

	@Override
	protected void renderContent(RenderContext ctx) {
		Graphics2D graphics = ctx.getGraphics();

		float alpha = ctx.getAlpha();

		if (lines == null) {
			graphics.setFont(font);

			// With drawBackground set, no outline is drawn; the text is drawn in backgroundColor
			// one pixel lower, under the foreground copy.
			if (drawBackground) {
				if (backgroundColor != null) {
					graphics.setColor(backgroundColor);
					graphics.drawString(text, 0f, ascent + 1f);
				}
			} else if (outlineColor != null) {
				graphics.setColor(outlineColor);

				// With outlineSize 2 this draws 24 offset copies at alpha cubed over 1.5 plus
				// |x|·|y|. At full alpha an edge neighbour gets about 0.67 and a corner about
				// 0.18.
				for (int x = -outlineSize; x <= outlineSize; x++)
					for (int y = -outlineSize; y <= outlineSize; y++)
						if ((x | y) != 0) {
							ctx.setAlpha(alpha * alpha * alpha / (1.5f + Math.abs(x) * Math.abs(y)));
							ctx.applyAlpha();
							graphics.drawString(text, x, (float) ascent + y);
						}

				// Restores the caller's alpha so the foreground text and later items are not
				// faded.
				ctx.setAlpha(alpha);
				ctx.applyAlpha();
			}

			graphics.setColor(foregroundColor);
			graphics.drawString(text, 0f, ascent);
		} else {
			double xTranslation = 0;
			double yTranslation = 0;

			StyledText line;
			double translateX;
			// Lines are centred horizontally and stacked vertically
			for (int i = 0; i < lines.length; i++) {
				line = lines[i];

				if (line != null) {
					translateX = (getWidth() - line.getWidth()) / 2;
					graphics.translate(translateX, yTranslation);
					line.renderContent(ctx);
					// Undoes both offsets so each line starts from the label origin; a null line
					// adds no height.
					graphics.translate(-translateX, -yTranslation);

					yTranslation += line.getHeight();
				}
			}
		}

		// Step the displayed value towards the target once per second
		if (System.currentTimeMillis() - lastTick >= 1000) {
			lastTick = System.currentTimeMillis();

			// Direction comes from start versus target, and equal values never change. Start 10
			// and target 7 show 9, 8 and 7 over three ticks and then stop.
			if (startValue > targetValue) {
				if (displayValue > targetValue) {
					displayValue--;
					setText("" + displayValue);
				}
			}

			else if (startValue < targetValue) {
				if (displayValue < targetValue) {
					displayValue++;
					setText("" + displayValue);
				}
			}
		}
	}

	@Override
	public int getHeight() {
		return textHeight;
	}

	@Override
	public int getWidth() {
		return textWidth;
	}

	@Override
	public boolean hasEffects() {
		return true;
	}

	@Override
	public void collectObservers(Set observers) {
		// No bitmaps to register
	}
}
