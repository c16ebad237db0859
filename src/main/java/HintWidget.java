import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.ImageObserver;
import java.util.Set;

/**
 * Hint bubble drawn beside an anchor area, with a pointer icon on one of its four sides.
 */
public class HintWidget extends StyledText {
	/**
	 * Filled once by loadIcons and shared by every hint. Hints built before loading keep a null
	 * array and paint no pointer.
	 */
	protected static Bitmap[] sharedIcons;
	protected Bitmap[] icons;
	/**
	 * Indexes icons directly, so values outside 0..3 fail in paintImage and are ignored by
	 * adjustForSide.
	 */
	protected byte side;
	protected String text;
	protected final Rectangle anchorBounds; 	// used to move the hint away from its anchor by dock side.
	protected int offsetX = 0;					// offset of the pointer icon, also applied to the fade group position.
	protected int offsetY = 0;					// offset of the pointer icon, also applied to the fade group position.
	private OvalMarker fadeGroup;
	protected Collector renderer;
	private long createdTime = System.currentTimeMillis();
	private int fadeDuration = 0;				// 0 disables the fade-in.
	private Color background = new Color(0xFF, 0xF6, 0xA9);
	private int shiftX, shiftY;
	protected boolean selected = false;

	/**
	 * Loads the four pointer icons shared by all hints.
	 * 
	 * @param loader
	 */
	public static void loadIcons(ResourceLoader loader) {
		if (sharedIcons == null) {
			sharedIcons = new Bitmap[4];
			sharedIcons[0] = loader.loadBitmap(StringTable.get(-23380));
			sharedIcons[1] = loader.loadBitmap(StringTable.get(-23347));
			sharedIcons[2] = loader.loadBitmap(StringTable.get(-23314));
			sharedIcons[3] = loader.loadBitmap(StringTable.get(-23281));
		}
	}

	/**
	 * @param message			text content
	 * @param side				0 below, 1 left, 2 above, 3 right of the anchor
	 */
	public HintWidget(int depth, String label, String message, byte side, int fontSize, int fontStyle, Rectangle anchorBounds) {
		this(depth, label, message, side, null, fontSize, fontStyle, 16, anchorBounds);
	}

	/**
	 * @param message			text content
	 * @param side				0 below, 1 left, 2 above, 3 right of the anchor
	 * @param fontName			an optional font name
	 */
	public HintWidget(int depth, String label, String message, byte side, String fontName, int fontSize, int fontStyle, int inset, Rectangle anchorBounds) {
		// The inset of 16 from the shorter constructor is passed on to the superclass as its inset
		// argument.
		this(depth, label, message, side, fontName, fontSize, fontStyle, inset, anchorBounds, Collector.forName(StringTable.get(-23390)));
	}

	/**
	 * @param message			text content
	 * @param side				0 below, 1 left, 2 above, 3 right of the anchor
	 * @param fontName			an optional font name
	 * @param renderer			paints the hint background
	 */
	public HintWidget(int depth, String label, String message, byte side, String fontName, int fontSize, int fontStyle, int inset, Rectangle anchorBounds, Collector renderer) {
		super(label, depth, message, fontName, fontSize, fontStyle, Color.BLACK, null, -1, inset);
		this.side = side;
		this.anchorBounds = anchorBounds;
		this.renderer = renderer;
		// Copies the shared array reference as it is at construction time, so loadIcons must run
		// before any hint is built.
		this.icons = HintWidget.sharedIcons;
	}

	public void initStyle() {
		setFontName(StringTable.get(4255));
		setAnimationMode(1);
		setUnderline(true);
		setFadeDuration(200);
	}

	@Override
	protected void renderContent(RenderContext renderContext) {
		if (getContainer().isDebugMode()) {
			Graphics2D g = renderContext.getGraphics();
			g.setColor(Color.YELLOW);
			g.setStroke(new BasicStroke(2));
			g.drawRect(0, 0, getWidth(), getHeight());
			g.drawLine(0, 0, getWidth(), getHeight());
			g.drawLine(0, getHeight(), getWidth(), 0);
		}

		long time = System.currentTimeMillis();
		long duration = 0;
		float timing = 0;
		if (fadeDuration > 0) {
			// The fade is measured from object construction, not from when the hint is attached or
			// first shown.
			duration = time - createdTime; // how much time has elapsed so far since construction.
			if (duration >= fadeDuration)
				timing = 1; // done animating fade.
			else
				// calculate the timing for current animation frame.
				timing = ((float) duration) / fadeDuration;
		} else
			timing = 1; // done animating fade.

		Graphics2D g = renderContext.getGraphics();

		int paintWidth = getWidth();
		int paintHeight = getHeight();

		if (timing < 1) {
			// expand vertically, then settle back by the scroll amount.
			int scrollAmount = 10;
			// The animation is split at the ratio of the real height to the overshoot height. For
			// example, with height 90 and overshoot 10, expandSplit is 0.9. The bubble grows from
			// 20 to 100 over the first 90% of the fade, then shrinks back to 90.
			float expandSplit = ((float) paintHeight / ((float) paintHeight + scrollAmount));
			if (timing < expandSplit)
				paintHeight = Math.round(20 + (float) (paintHeight - 20 + scrollAmount) * (timing / expandSplit));
			else
				paintHeight = Math.round(paintHeight + (float) scrollAmount
						- (float) scrollAmount * ((timing - expandSplit) / (1 - expandSplit)));
			// This translate is never undone here. Later drawing in this pass stays shifted until
			// timing reaches 1, when the shift is zero.
			g.translate(0, (getHeight() / 2) - (paintHeight / 2)); // grow from the vertical center.
		}

		renderer.paint(g, 0, 0, paintWidth, paintHeight, renderContext.getHost(), getContainer().getRenderComponent());

		// The pointer icon is drawn shifted by minus the offset. The translate is then reversed so
		// the text is unaffected.
		g.translate(-offsetX, -offsetY);
		paintImage(renderContext, paintWidth, paintHeight);
		g.translate(offsetX, offsetY);

		// render the text only when not animating.
		if (timing >= 1) {
			g.translate(shiftX, shiftY);
			advanceEffects(renderContext);
			g.translate(-shiftX, -shiftY);
		}

		// change mouse cursor if needed.
		if (ownsPointer(renderContext) && renderContext.getAlpha() >= 0.01
				&& (selected != isRevealed() || (!selected && (hasEffects() || (getFadeGroup() != null && getFadeGroup().hasEffects()))))) {
			renderContext.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		}

		// keep repainting until revealed.
		if (!isRevealed())
			renderContext.markDirty();
	}

	protected void paintImage(RenderContext renderContext, int paintWidth, int paintHeight) {
		// paint hint image.
		if (icons != null) {
			Graphics2D g = renderContext.getGraphics();
			ImageObserver observer = renderContext.getImageObserver(icons[side]);
			Image shapeRef = icons[side].getImage();
			int imgHeight = icons[side].getHeight(observer);
			int imgWidth = icons[side].getWidth(observer);
	
			// paint shape in correct direction.
			switch (side) {
			case 0: // below
				// The 6 and 5 pixel terms overlap the icon with the bubble edge so the pointer
				// joins the bubble.
				g.drawImage(shapeRef, paintWidth / 2 - imgWidth / 2, paintHeight - 6, observer);
				break;
			case 1: // left
				g.drawImage(shapeRef, -imgWidth + 6, paintHeight / 2 - imgHeight / 2, observer);
				break;
			case 2: // above
				g.drawImage(shapeRef, paintWidth / 2 - imgWidth / 2, -imgHeight + 6, observer);
				break;
			case 3: // right
				g.drawImage(shapeRef, paintWidth - 5, paintHeight / 2 - imgHeight / 2, observer);
				break;
			}
		}
	}

	protected void advanceEffects(RenderContext renderContext) {
		super.renderContent(renderContext);
	}
	
	/**
	 * Moves the passed point away from the anchor towards this hint's side.
	 * 
	 * @param point
	 */
	public void adjustForSide(Point point) {
		if (anchorBounds != null) {
			// The hint is moved past the anchor's size plus half its own size plus a 15 pixel gap.
			// For example, for side 0 with anchor height 40 and hint height 60, y grows by 40 + 30
			// + 15 = 85.
			int space = 15;
			switch (side) {
			case 0:
				point.y += anchorBounds.height + getHeight() / 2 + space;
				break;
			case 1:
				point.x -= anchorBounds.width + getWidth() / 2 + space;
				break;
			case 2:
				point.y -= anchorBounds.height + getHeight() / 2 + space;
				break;
			case 3:
				point.x += anchorBounds.width + getWidth() / 2 + space;
				break;
			}
		}
	}

	/**
	 * Marks the hint as active; an active hint returns no user data once revealed.
	 * 
	 * @param active
	 */
	public void setActive(boolean active) {
		selected = active;
	}

	@Override
	public Object getUserData() {
		// An active hint hands out no user data after it has been revealed.
		if (selected && isRevealed())
			return null;
		return text;
	}

	public void setFontName(String text) {
		this.text = text;
	}
	
	/**
	 * Sets the offset of the pointer icon.
	 * 
	 * @param x
	 * @param y
	 */
	public void setIconOffset(int x, int y) {
		this.offsetX = x;
		this.offsetY = y;
	}

	/**
	 * Offset applied to the text once the fade-in is done.
	 * 
	 * @param swipeX
	 * @param swipeY
	 */
	public void setShift(int swipeX, int swipeY) {
		shiftX = swipeX;
		shiftY = swipeY;
	}

	/**
	 * @param background the background to set
	 */
	public void setBackground(Color background) {
		this.background = background;
	}

	@Override
	public void setContainer(Canvas container) {
		if (container != null) {
			// The fade group's name is the label plus a suffix. The same name is used later to
			// remove it, so both places must stay in step.
			fadeGroup = new OvalMarker(getLabel() + StringTable.get(-23396));
			fadeGroup.setDescription(getDescription());

			// place the fade group beside the anchor.
			Point point = new Point(-offsetX, -offsetY);
			adjustForSide(point);
			fadeGroup.addEffect(new Transition(-point.x, -point.y));
			
			// fade in from transparent.
			if (fadeDuration > 0) {
				fadeGroup.addEffect(new DefaultShapeTransform(0, 0, false));
				fadeGroup.addEffect(new DefaultShapeTransform(fadeDuration / 2, 255, false));
			}

			container.addItemNow(fadeGroup);
			// The description is changed after the group is added, so the group takes the old
			// description as its group name.
			setDescription(getLabel() + StringTable.get(-23396));
		} else {
			// remove the fade group from the old container.
			getContainer().removeItem(fadeGroup);
			getContainer().removeItemsNamed(getLabel() + StringTable.get(-23396));
		}
		super.setContainer(container);
	}

	/**
	 * Keeps the hint visible for the given time and then fades it out; a negative duration marks it active instead.
	 * 
	 * @param duration
	 */
	public void showFor(int duration) {
		// Requires a container, because fadeGroup is only created in setContainer.
		checkAttached();
		
		if (duration >= 0) {
			// toggle alpha to visible.
			fadeGroup.addEffect(new DefaultShapeTransform(duration - 500, 255, false));

			// toggle alpha back to hidden.
			fadeGroup.addEffect(new DefaultShapeTransform(500, 0, true));
		} else
			selected = true;
	}

	protected void checkAttached() {
		if (getContainer() == null)
			throw new IllegalStateException(StringTable.get(-23487));
	}

	/**
	 * @return the fadeGroup
	 */
	public OvalMarker getFadeGroup() {
		return fadeGroup;
	}

	/**
	 * @param fadeDuration fade-in duration in milliseconds, also used as the initial delay.
	 */
	public void setFadeDuration(int fadeDuration) {
		this.fadeDuration = fadeDuration;
		// The text reveal waits for the whole fade, so the text appears only after the bubble has
		// finished growing.
		setInitialDelay(fadeDuration);
	}

	@Override
	public void collectObservers(Set observers) {
		collectInto(observers, renderer);
		collectAllInto(observers, icons);
	}
}
