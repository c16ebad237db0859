/*
 * Per-frame drawing state passed to each scene item's renderContent. It wraps one Graphics2D and
 * keeps its own copy of the transform, which translate, rotate and scale update together with the
 * graphics. It also holds a clamped alpha, the clip, the pointer position, a cursor and a label
 * map compared against the source labels. saveState and restoreState store and bring back
 * transform, alpha and clip at numbered levels. isInView uses the tracked transform to skip items
 * outside the viewport.
 */
import java.awt.AlphaComposite;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.image.ImageObserver;
import java.util.HashMap;
import java.util.Map;

public class RenderContext {

	private final Graphics2D graphics;
	private final long timestamp;

	// State stack
	private float alpha;
	/**
	 * Three slots per level, for transform, alpha and clip, so the 21 slots hold levels 0 to 6.
	 */
	private Object[] savedStates;

	private final int pointerX, pointerY;
	private final boolean pointerDown;

	// Node-specific content labels
	private final Map sourceLabels;
	private final Map labels;

	private final Canvas.ImageTracker host;

	// original transforms
	private final Shape originalClip;
	private final AffineTransform originalTransform;

	private Rectangle viewport;

	/**
	 * Reused by isInView on every call instead of allocating a new rectangle.
	 */
	private Rectangle tempBounds = new Rectangle();

	private boolean dirty;
	private boolean clipChanged;

	// Graphics settings
	private AffineTransform transform;
	private Shape clip;
	private Cursor cursor;

	// Graphics mode
	private boolean fastRendering;

	public RenderContext(Graphics2D g, Canvas.ImageTracker imageTracker, int pointerX, int pointerY, boolean pointerDown,
			long timestamp, Map sourceLabels, boolean fastRendering) {
		graphics = g;
		host = imageTracker;
		this.pointerX = pointerX;
		this.pointerY = pointerY;
		this.pointerDown = pointerDown;
		this.timestamp = timestamp;
		this.sourceLabels = sourceLabels;
		this.fastRendering = fastRendering;

		savedStates = new Object[21];

		alpha = 1f;
		labels = new HashMap();

		cursor = Cursor.getDefaultCursor();

		// original transform
		originalTransform = g.getTransform();
		originalClip = g.getClip();
		// Graphics2D.getTransform returns a copy, so this object can be changed in place without
		// touching the graphics until setTransform.
		transform = originalTransform;
		clip = null;

		applyRenderingHints();
	}

	public void setViewport(Rectangle r) {
		viewport = r;
	}

	private final void applyRenderingHints() {
		if (fastRendering) {
			// Fast render mode
			graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
			graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
		} else {
			// High quality mode
			graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		}
	}

	/**
	 * Level n uses slots 3n to 3n+2. The transform slot reuses any AffineTransform already there,
	 * and the clip is read from the graphics.
	 */
	public void saveState(int n) {
		// save the transform
		savedStates[n * 3] = copyTransform(transform, (AffineTransform) savedStates[n * 3]);

		// save the alpha
		savedStates[n * 3 + 1] = new Float(alpha);

		// save the clip
		savedStates[n * 3 + 2] = graphics.getClip();
	}

	// set the graphics to the saved state
	public void restoreState(int n) {
		// Must follow saveState with the same n; the saved transform is copied into the current
		// one and pushed back to the graphics.
		transform.setTransform((AffineTransform) savedStates[n * 3]);
		alpha = ((Float) savedStates[n * 3 + 1]).floatValue();
		clip = (Shape) savedStates[n * 3 + 2];
		graphics.setTransform(transform);

		// The clip is reset only after some setClip. A saved null clip returns to the original
		// clip and clears the flag.
		if (clipChanged)
			if (clip == null) {
				clipChanged = false;
				graphics.setClip(originalClip);
			} else
				graphics.setClip(clip);
	}

	private final Object copyTransform(AffineTransform t, AffineTransform copy) {
		if (copy == null)
			// not set
			copy = new AffineTransform(t);
		else
			copy.setTransform(t);

		return copy;
	}

	public Graphics2D getGraphics() {
		return graphics;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void translate(int x, int y) {
		transform.translate(x, y);
		graphics.translate(x, y);
	}

	public void rotate(float radians, int x, int y) {
		// NaN or zero skips the call.
		if (Float.isNaN(radians) || radians == 0)
			return;

		transform.rotate(radians, x, y);
		graphics.rotate(radians, x, y);
	}

	public void scale(float x, float y) {
		// NaN counts as 1, and a scale of 1 on both axes is skipped.
		if (Float.isNaN(x))
			x = 1;
		if (Float.isNaN(y))
			y = 1;

		if (x == 1 && y == 1)
			return;

		transform.scale(x, y);
		graphics.scale(x, y);
	}

	public void setClip(Shape s) {
		// Compared by reference, so an equal but distinct shape is still applied.
		if (clip != s) {
			clipChanged = true;
			clip = s;
			graphics.setClip(clip);
		}
	}

	public void setAlpha(float a) {
		// Clamps into 0 to 1, so 1.3 gives 1 and -0.2 gives 0. multiplyAlpha of 0.8 by 0.5 gives
		// 0.4.
		alpha = a < 0 ? 0 : (a > 1 ? 1 : a);
	}

	public void multiplyAlpha(float a) {
		setAlpha(alpha * a);
	}

	public void applyAlpha() {
		// Alpha changes affect drawing only after this or applyComposite.
		Clock.applyAlpha(graphics, getAlpha());
	}

	public float getAlpha() {
		return alpha;
	}

	public int getPointerX() {
		return pointerX;
	}

	public int getPointerY() {
		return pointerY;
	}

	public boolean isPointerDown() {
		return pointerDown;
	}

	public boolean hasPointer() {
		// Integer.MIN_VALUE in either coordinate marks a pointer outside the canvas.
		return pointerX != Integer.MIN_VALUE && pointerY != Integer.MIN_VALUE;
	}

	public void addLabel(String s) {
		labels.put(s, s);
	}

	public boolean hasSourceLabel(String s) {
		return sourceLabels.containsKey(s);
	}

	public Map getLabels() {
		return labels;
	}

	public String getSourceLabel(String label) {
		return (String) sourceLabels.get(label);
	}

	public void putLabel(String key, String value) {
		labels.put(key, value);
	}

	public boolean isModified() {
		// True once the labels written this frame differ from the source map in any key or value.
		return !sourceLabels.equals(labels);
	}

	public void markDirty() {
		dirty = true;
	}

	public boolean isDirty() {
		return dirty;
	}

	public ImageObserver getImageObserver(Bitmap i) {
		return host.observerFor(i);
	}

	public Host getHost() {
		return host;
	}

	public Shape getClip() {
		// Before any setClip, the original clip is reported.
		return clipChanged ? graphics.getClip() : originalClip;
	}

	public AffineTransform getTransform() {
		return transform;
	}

	public AffineTransform copyCurrentTransform(AffineTransform t) {
		if (t == null)
			t = new AffineTransform(transform);
		else
			t.setTransform(transform);

		return t;
	}

	public void applyComposite() {
		try {
			// AlphaComposite.getInstance rejects alpha outside 0 to 1; the exception is printed
			// and the previous composite is kept.
			graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	public boolean isInView(SceneItem c) {
		// Pinned items, a missing viewport or a width or height of -1 count as visible.
		if (viewport == null || c.isPinned())
			return true;

		if (c.getWidth() != -1 && c.getHeight() != -1) {
			// Only the scale and translation of the transform are used. Width 100 at scale 2 from
			// x 50 gives a box 200 wide starting at 50.
			tempBounds.width = (int) Math.round(c.getWidth() * transform.getScaleX());
			tempBounds.height = (int) Math.round(c.getHeight() * transform.getScaleY());

			tempBounds.x = (int) transform.getTranslateX();
			tempBounds.y = (int) transform.getTranslateY();

			return viewport.intersects(tempBounds);
		}

		return true;
	}

	public void setCursor(Cursor c) {
		cursor = c;
	}

	public Cursor getCursor() {
		return cursor;
	}
}
