/*
 * Scene item that fills a fixed-size rectangle either through a Collector painter or with a
 * gradient between two colors drawn by FontUtil.fillGradient. The two public constructors choose
 * the mode, and both delegate sizing to the private one. A painter set later with setPainter takes
 * priority over the gradient. The caption is exposed as the item's user data.
 */
import java.awt.Color;
import java.util.Set;

public class PaintedBox extends SceneItem {
	private Collector painter;
	private Color gradientEnd;
	private Color gradientStart;
	private String caption = null;
	private int width;
	private int height;

	public PaintedBox(int layer, String label, int width, int height,
			Color gradientStart, Color gradientEnd) {
		this(layer, label, width, height);
		this.gradientStart = gradientStart;
		this.gradientEnd = gradientEnd;
	}

	public PaintedBox(int layer, String label, int width, int height,
			Collector painter) {
		this(layer, label, width, height);
		this.painter = painter;
	}

	/**
	 * Sets only the size; the public constructors then set either the gradient colors or the
	 * painter.
	 */
	private PaintedBox(int layer, String label, int width, int height) {
		super(layer, label);
		this.width = width;
		this.height = height;
	}

	@Override
	protected void renderContent(RenderContext context) {
		Canvas canvas = this.getContainer();
		// Nothing is drawn until the item is in a canvas, since the painter needs the canvas
		// render component.
		if (canvas == null)
			return;
		// The painter wins whenever set; built with the painter constructor, the gradient colors
		// stay null.
		if (this.painter != null) {
			this.painter.paint(context.getGraphics(), 0, 0, this
					.getWidth(), this.getHeight(), context.getHost(),
					canvas.getRenderComponent());
		} else
			FontUtil.fillGradient(context.getGraphics(), this.gradientStart, this.gradientEnd,
					0, 0, this.getWidth(), this.getHeight());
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

	public void setCaption(String caption) {
		this.caption = caption;
	}

	@Override
	public Object getUserData() {
		// Null until setCaption is called.
		return this.caption;
	}

	@Override
	public void collectObservers(Set observers) {
		// Only a painter can own observers; the gradient mode has none.
		if (this.painter!=null) {
			this.painter.collectObservers(observers);
		}
	}

	public void setPainter(Collector painter) {
		this.painter=painter;
	}

}
