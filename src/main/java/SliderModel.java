import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.ImageObserver;
import java.util.Set;

/**
 * Draws the key/label slider: the key at the left, the label at the right, and between them a
 * track with tick marks and a thumb icon at the position (0 to 1). The track is centred and takes
 * four fifths of the width, so a 500 wide slider has a 400 pixel track.
 */
public class SliderModel {
	private final ResourceLoader loader;
	private final ImageObserver observer;
	private String key = "";
	private String label = "";
	private float position;
	private int steps;
	private String iconName;
	private Bitmap icon;
	private Color color = Color.GRAY;
	private int width, height;
	// Opacity of the bar, 0 to 255.
	private int alpha = 255;

	/**
	 * With a null loader no icon is loaded and the thumb is always the drawn circle.
	 */
	public SliderModel(ResourceLoader loader, ImageObserver observer) {
		this.loader = loader;
		this.observer = observer;
	}

	public void paint(Graphics2D g, int x, int y) {
		int track = getTrackLength();
		// Centres the track: width 500 gives a 400 track starting at x + 50.
		int left = x + (width - track) / 2;
		int mid = y + height / 2;
		g.setFont(FontUtil.createFont(false, false, 12));
		FontMetrics fm = g.getFontMetrics();
		// Puts the text baseline half the ascent below the middle, so the text sits centred on the
		// track.
		int base = mid + fm.getAscent() / 2 - 1;
		g.setColor(Color.BLACK);
		g.drawString(key, x, base);
		g.drawString(label, x + width - fm.stringWidth(label), base);
		// Clamped because setValue takes any int and Color rejects a component outside 0 to 255.
		g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), Math.max(0, Math.min(255, alpha))));
		// Tick marks run from the track's left end to its right end; steps of 0 draws none and
		// avoids dividing by zero.
		g.fillRect(left, mid - 2, track, 4);
		// Ticks divide the track into steps equal parts.
		for (int i = 0; i <= steps && steps > 0; i++)
			g.fillRect(left + track * i / steps, mid - 5, 1, 10);
		// position is not clamped, so a value outside 0 to 1 puts the thumb beyond the track. With
		// a track of 400, 0.5 puts it at left + 200.
		int thumbX = left + Math.round(position * track);
		// Loaded lazily on paint; if the loader returns null, the load is tried again on every
		// paint.
		if (icon == null && loader != null && iconName != null)
			icon = loader.loadBitmap(iconName);
		// Until the icon is loaded, a circle half the slider's height across stands in for the
		// thumb.
		if (icon != null && icon.isLoaded())
			icon.draw(g, thumbX - icon.getWidth(observer) / 2, mid - icon.getHeight(observer) / 2, observer);
		else
			g.fillOval(thumbX - height / 4, mid - height / 4, height / 2, height / 2);
	}

	public int getTrackLength() {
		// Integer division: a width of 501 still gives 400.
		return width * 4 / 5;
	}

	public void collectObservers(Set s) {
		SceneItem.collectOneInto(s, icon);
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public float getPosition() {
		return position;
	}

	public void setPosition(float position) {
		this.position = position;
	}

	public void setSteps(int steps) {
		this.steps = steps;
	}

	public void setIconName(String iconName) {
		this.iconName = iconName;
		// Dropping the loaded icon makes the next paint load the new name.
		this.icon = null;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	public void setValue(int value) {
		// Sets the bar's opacity, not the position.
		this.alpha = value;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}
}
