/*
 * Draws a widget that shows a row of base frames while idle and a row of overlay frames while the
 * pointer hits it, cross-fading alpha between the two rows for a set time after each change of hit
 * state. Bitmaps load lazily: renderContent calls loadImages, which queues a TaskQueue action that
 * fills the volatile frames and overlays arrays, and painting skips entries until they exist. Each
 * row is first measured to grow measuredWidth and measuredHeight, then drawn centred in the
 * content size. While any bitmap is missing, a badge appears after an optional hold delay.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.image.ImageObserver;
import java.util.Set;

public class AnimatedImageWidget extends SceneItem implements Animated {
	private final ResourceLoader imageLoader;
	private final String basePath;
	private final String[] frameNames;
	private final String[] overlayNames;
	/**
	 * Volatile because the queued load action writes these arrays while painting reads them; null
	 * means not loaded yet.
	 */
	private volatile Bitmap[] frames;
	private volatile Bitmap[] overlays;
	private Bitmap badge;
	private long holdMillis = 0;
	private int activeAlpha = 255;
	private int inactiveAlpha = 255;
	private int idleDepth;
	private int activeDepth;
	private Area idleShape;
	private Area activeShape;
	private int contentWidth = 0;
	private int contentHeight = 0;
	private int measuredWidth = 0;
	private int measuredHeight = 0;
	private Color fillColor;
	private boolean visible;
	/**
	 * Zero means the hold timer is not running; it is set on the first incomplete paint and reset
	 * once every bitmap paints.
	 */
	private long holdStart;
	private long idleFadeMillis;
	private long activeFadeMillis;
	private boolean lastState;
	/**
	 * Stays zero until the first change of hit state, so the first paint never cross-fades.
	 */
	private long stateChangeTime;
	private boolean loading;

	public AnimatedImageWidget(int depth, String label, String baseImageName, String[] frameNames,
			String[] overlayNames, ResourceLoader loader) {
		super(depth, label);
		setDynamic(true);
		idleDepth = depth;
		activeDepth = depth;
		// Makes the base path end with this StringTable suffix exactly once, so each frame name
		// can be appended directly.
		basePath = baseImageName.endsWith(StringTable.get(2416)) ? baseImageName : baseImageName + StringTable.get(2416);
		// Null name arrays become empty, so the length checks in loadImages need no null test.
		this.frameNames = frameNames != null ? frameNames : new String[0];
		this.overlayNames = overlayNames != null ? overlayNames : new String[0];
		imageLoader = loader;
	}

	public void loadImages() {
		// A load is queued only when none is running and a non-empty name list has no array yet;
		// the flag stops each repaint from queueing another.
		if (!loading && ((frames == null && frameNames.length > 0) || (overlays == null && overlayNames.length > 0))) {
			loading = true;
			TaskQueue.submit(new Action(0L, null) {
				public void execute() {
					try {
						// The action runs later, so it gives up if the widget has left its
						// container or the last paint found it clipped away; the finally still
						// clears loading so a later paint can retry.
						if (AnimatedImageWidget.this.getContainer() == null)
							return;

						if (!visible)
							return;

						if (frames == null) {
							frames = new Bitmap[frameNames.length];
							for (int i = 0; i < frameNames.length; i++) {
								// Names starting with this StringTable prefix take the shared
								// blank bitmap instead of a load.
								if (frameNames[i].startsWith(StringTable.get(10633))) {
									frames[i] = Bitmap.BLANK;
								} else {
									frames[i] = imageLoader.loadBitmap(basePath + frameNames[i]);
								}
								// A failed load drops the partly filled array and throws, so a
								// later paint loads it again. Painting treats nulls as not yet loaded.
								if (frames[i] == null) {
									frames = null;
									throw new NullPointerException();
								}
							}
						}

						if (overlays == null) {
							overlays = new Bitmap[overlayNames.length];
							for (int i = 0; i < overlayNames.length; i++) {
								if (overlayNames[i].startsWith(StringTable.get(10633))) {
									overlays[i] = Bitmap.BLANK;
								} else {
									overlays[i] = imageLoader.loadBitmap(basePath + overlayNames[i]);
								}
								if (overlays[i] == null) {
									overlays = null;
									throw new NullPointerException();
								}
							}
						}
					} finally {
						loading = false;
					}
				}
			});
		}
	}
	
	@Override
	public void collectObservers(Set observers) {
		collectAllInto(observers, frames);
		collectAllInto(observers, overlays);
		collectOneInto(observers, badge);
	}

	@Override
	protected void renderContent(RenderContext renderContext) {
		if (getContainer().isDebugMode()) {
			Graphics2D g2d = renderContext.getGraphics();
			g2d.setColor(Color.CYAN);
			g2d.setStroke(new BasicStroke(2));
			g2d.drawRect(0, 0, getWidth(), getHeight());
			g2d.drawLine(0, 0, getWidth(), getHeight());
			g2d.drawLine(0, getHeight(), getWidth(), 0);
		}

		Graphics2D graphics2d = renderContext.getGraphics();
		if (fillColor != null) {
			graphics2d.setColor(fillColor);
			graphics2d.fillRect(0, 0, getWidth(), getHeight());
		}

		long time = System.currentTimeMillis();
		boolean active = isHitBy(renderContext);
		// Records when the hit state flips; the fade below is timed from this moment.
		if (active != lastState)
			stateChangeTime = time;
		lastState = active;
		boolean processImages = true;
		final Shape clip = renderContext.getClip();
		Area a = active ? activeShape : idleShape;
		if (a != null && clip != null) {
			// The shape is intersected with the clip only when the clip does not cover its bounds;
			// an empty result means nothing would show, so painting stops and visible turns false,
			// which also makes a queued load give up.
			if (!clip.contains(a.getBounds())) {
				Area hitRegion = new Area(clip);
				hitRegion.intersect(a);
				a = hitRegion;
			}
			processImages = !a.isEmpty();
		} else if (clip != null) {
			Area hitRegion = new Area(clip);
			hitRegion.intersect(new Area(new Rectangle(getWidth(), getHeight())));
			processImages = !hitRegion.isEmpty();
		}
		visible = processImages;
		if (!processImages)
			return;

		// clip to the shape of the current state, if it has one.
		if (a != null)
			renderContext.setClip(a);

		loadImages(); // need to call for initial show.

		final Bitmap[] baseImages = frames;
		Bitmap[] overlayImages = overlays;

		// the depth follows the hover state.
		super.setDepth(active ? activeDepth : idleDepth);

		long transitionDuration = active ? activeFadeMillis : idleFadeMillis;
		boolean useOldAlpha = transitionDuration > 0 && stateChangeTime > 0
				&& stateChangeTime + transitionDuration > System.currentTimeMillis();
		float currentAlpha = renderContext.getAlpha();
		float paintAlpha = activeAlpha / 255f;
		float paintAlphaB = inactiveAlpha / 255f;
		if (useOldAlpha) {
			// v is the share of the fade still to run. Example: a 200 ms fade, 50 ms after
			// becoming active, gives v 0.75, so base frames draw at 75% of activeAlpha and
			// overlays at 25% of inactiveAlpha; when idle, v is flipped to 0.25 so the base rises
			// back.
			float v = ((float) (stateChangeTime + transitionDuration - System.currentTimeMillis())
					/ transitionDuration);
			if (!active) {
				v = 1 - v;
			}
			paintAlpha *= v;
			paintAlphaB *= (1 - v);
		}

		// paint base images.
		boolean anyIncomplete = false;
		if (!active || useOldAlpha) {
			// base images are drawn while not hovered or while cross-fading.
			renderContext.setAlpha(currentAlpha);
			renderContext.applyAlpha();
			renderContext.multiplyAlpha(paintAlpha);
			renderContext.applyAlpha();

			// Each row is walked twice: first only measuring, so the sizes used for centring are
			// current, then drawing.
			anyIncomplete |= paintFrames(renderContext, graphics2d, baseImages, false);
			anyIncomplete |= paintFrames(renderContext, graphics2d, baseImages, true);
		}

		// paint overlay images.
		if (active || useOldAlpha) {
			renderContext.setAlpha(currentAlpha);
			renderContext.applyAlpha();
			renderContext.multiplyAlpha(paintAlphaB);
			renderContext.applyAlpha();

			anyIncomplete |= paintFrames(renderContext, graphics2d, overlayImages, false);
			anyIncomplete |= paintFrames(renderContext, graphics2d, overlayImages, true);
		}

		if (anyIncomplete)
			paintBadge(renderContext, graphics2d);
		else
			// stop the timer.
			holdStart = 0;

		// return the original clip on the graphics buffer.
		renderContext.setClip(clip);
	}

	private final void paintBadge(RenderContext renderContext, Graphics2D g) {
		// draws the badge once the hold time has passed.
		long currentTime = System.currentTimeMillis();
		if (holdMillis > 0 && holdStart == 0) {
			// start the hold timer.
			holdStart = currentTime;
		}

		// With no hold time the badge draws on every incomplete paint; otherwise only once
		// holdMillis has passed since holdStart, so 500 shows it from 500 ms after the first
		// incomplete paint.
		if (holdMillis <= 0 || holdStart + holdMillis <= currentTime) {
			if (badge != null) {
				badge.draw(g, badge.getInt(StringTable.get(2847), 0), badge.getInt(StringTable.get(2733), 0),
							renderContext.getImageObserver(badge));
			}
		}
	}

	/**
	 *
	 * @param g
	 * @param images
	 * @param paint		false only measures the images
	 * @return true when any of the images are not yet loaded.
	 */
	private final boolean paintFrames(RenderContext renderContext, Graphics2D g, Bitmap[] images, boolean paint) {
		// A null array, still loading, counts as incomplete.
		if (images == null || images.length == 0)
			return true;
		int horizontalOffset = 0;
		boolean incomplete = false;
		for (Bitmap overlay : images) {
			if (overlay == null) {
				// not loaded yet.
				incomplete = true;
				continue;
			}
			ImageObserver observer = renderContext.getImageObserver(overlay);
			int overlayHeight = overlay.getHeight(observer);
			int top;
			if (overlay.hasFlag(StringTable.get(19195))) {
				// Example for this flag: contentHeight 40 and a 30-pixel image give top 20 - 30 +
				// 8 = -2; a 50-pixel image, taller than the content, gives -22 + 10 = -12.
				top = contentHeight / 2 - overlayHeight + 8;
				if (overlayHeight > contentHeight)
					top += contentHeight / 2 - 10;
			} else if (overlay.hasFlag(StringTable.get(28058))) {
				top = 0;
			} else {
				top = (contentHeight - measuredHeight) / 2;
			}
			// x is the running offset plus the bitmap's own offset plus half the spare width;
			// contentWidth 100 and measuredWidth 60 shift the row 20 pixels right.
			if (paint)
				overlay.draw(g, horizontalOffset + overlay.getInt(StringTable.get(2847), 0)
						+ (contentWidth - measuredWidth) / 2,
						top + overlay.getInt(StringTable.get(2733), 0), observer);
			horizontalOffset += overlay.getLayoutWidth(observer, getContainer().getWidth());
			// Measured sizes only grow, keeping the widest row and tallest image seen over all
			// paints.
			measuredWidth = horizontalOffset > measuredWidth ? horizontalOffset : measuredWidth;
			int layoutHeight = overlay.getLayoutHeight(observer);
			measuredHeight = layoutHeight > measuredHeight ? layoutHeight : measuredHeight;
		}
		return incomplete;
	}

	/**
	 * @return the content width, or the measured width when none is set
	 */
	@Override
	public int getWidth() {
		// Falls back to the measured width, which stays 0 until a row has been measured.
		return contentWidth > 0 ? contentWidth : measuredWidth;
	}

	/**
	 * @param contentWidth the new value to set
	 */
	public void setContentWidth(int contentWidth) {
		this.contentWidth = contentWidth;
	}

	/**
	 * @return the content height, or the measured height when none is set
	 */
	@Override
	public int getHeight() {
		return contentHeight > 0 ? contentHeight : measuredHeight;
	}

	/**
	 * @param contentHeight the new value to set
	 */
	public void setContentHeight(int contentHeight) {
		this.contentHeight = contentHeight;
	}

	public void setIdleShape(Shape shape) {
		this.idleShape = shape == null ? null : new Area(shape);
	}

	public void setActiveDepth(int depth) {
		this.activeDepth = depth;
	}

	public void setActiveAlpha(int i) {
		this.activeAlpha = i;
	}

	/**
	 * @return the basePath
	 */
	public String getBasePath() {
		return basePath;
	}

	/**
	 * @return the frameNames
	 */
	public String[] getFrameNames() {
		return frameNames;
	}

	/**
	 * @return the overlayNames
	 */
	public String[] getOverlayNames() {
		return overlayNames;
	}

	public void setBadge(Bitmap badge) {
		this.badge = badge;
	}

	public void setHoldMillis(long l) {
		this.holdMillis = l;
	}

	public void setIdleFadeMillis(long idleFadeMillis) {
		this.idleFadeMillis = idleFadeMillis;
	}

	public void setActiveFadeMillis(long activeFadeMillis) {
		this.activeFadeMillis = activeFadeMillis;
	}

	/**
	 * @return the loading
	 */
	public boolean isLoading() {
		return loading;
	}
}
