/*
 * Scene item that fills its rectangle with one color. Without content it keeps the size it was
 * given. With content it takes the content's size plus padding, copies the content's label as its
 * description and adds a transition through setPadding. The content is only measured here, never
 * drawn.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.util.Set;

public class PaddedBox extends SceneItem {


	public PaddedBox(int layer, String label, Color backgroundColor, int width,
			int height) {
		this(layer, label, backgroundColor, width, height, null);
	}

	private int verticalPadding;
	private int horizontalPadding;



	public PaddedBox(int layer, String label, Color backgroundColor, int width,
			int height, SceneItem content) {
		super(layer, label);
		this.backgroundColor = backgroundColor;
		this.defaultWidth = width;
		this.defaultHeight = height;
		this.child = content;
		if (content != null) {
			// A content item without a label is rejected, because the box takes its description
			// from that label.
			if (content.getLabel() == null)
				throw new RuntimeException(StringTable.get(30717) + label + StringTable.get(30755));
			this.setDescription(content.getLabel());
			// Sets 3 px vertical and 4 px horizontal padding; a 100×20 child gives a 108×26 box.
			this.setPadding(3, 4,128);
		}
	}

	private final Color backgroundColor;
	private final int defaultWidth;
	private final int defaultHeight;
	private final SceneItem child;
	@Override
	public void collectObservers(Set observers) {
	}

	/**
	 * Each call adds another Transition effect, so repeated calls stack effects.
	 */
	public void setPadding(int v, int h, int alpha) {
		this.verticalPadding = v;
		this.horizontalPadding = h;
		// The alpha is cast to byte, so values over 127 wrap. For example, 128 becomes -128.
		this.addEffect(new Transition( 0, 0,0, 1F,0f,(byte)alpha, false));

	}
	@Override
	protected void renderContent(RenderContext context) {
		Graphics2D g2 = context.getGraphics();

		g2.setColor(this.backgroundColor);
		// Uses the padded getters, so with content the fill covers the child plus its padding.
		g2.fillRect(0, 0, this.getWidth(), this.getHeight());
	}

	@Override
	public int getHeight() {
		// Padding counts on both sides; a box without content ignores padding.
		return this.child == null ? this.defaultHeight
				: this.child.getHeight() +  2 * this.verticalPadding;
	}

	@Override
	public int getWidth() {
		return this.child == null ? this.defaultWidth : this.child.getWidth() + 2 * this.horizontalPadding;
	}

}
