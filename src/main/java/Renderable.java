/**
 * Something the host asks to draw its next frame.
 */
public interface Renderable {
	void repaint();
}
