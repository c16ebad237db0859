/*
 * Abstract host base. Each instance owns a task queue, a node factory and a message dispatcher.
 * The queue logs a failed action with the action's key as the message and the action as the
 * detail. Subclasses supply the ResourceLoader side. The static members are drawing, font and
 * string helpers shared by the toolkit, plus frame statistics held in public static fields.
 */
import java.awt.AlphaComposite;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * The toolkit's clock and statics, and the base class an application's host extends: it runs
 * scheduled actions on the toolkit's timed queue, makes nodes and holds the host's message bus.
 * The application supplies images, sounds, sending, the session id and logging.
 */
public abstract class Clock implements ResourceLoader {
	public static long frameCount, totalNanos, maxNanos;
	public static boolean showStats;
	public static final Bitmap NO_IMAGE = Bitmap.EMPTY;

	private final TaskQueue tasks = new TaskQueue() {
		protected void failed(Action a, Throwable t) {
			log(a.getKey(), t, a);
		}
	};
	private final ConfigNode.Factory nodeFactory = new ConfigNode.Factory();
	private final Dispatcher dispatcher = new Dispatcher();

	public void scheduleAction(Action a) {
		tasks.enqueue(a);
	}

	public void cancelTasks(String key) {
		tasks.cancel(key);
	}

	public ConfigNode.Factory getNodeFactory() {
		return nodeFactory;
	}

	public Dispatcher getDispatcher() {
		return dispatcher;
	}

	/**
	 * renderMs is not used here; the default only repaints.
	 */
	public void onFrame(Renderable r, float renderMs) {
		r.repaint();
	}

	public static Container findContainer(Component c) {
		return SwingUtilities.getWindowAncestor(c);
	}

	public static void applyAlpha(Graphics2D g, float alpha) {
		// alpha must lie in 0 to 1, or AlphaComposite.getInstance throws IllegalArgumentException.
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
	}

	/** Splits on the char literally; n separators give n + 1 pieces. */
	public static String[] split(String s, char c) {
		List pieces = new ArrayList();
		int start = 0;
		// start moves past each separator found, so "a,,b" split on ',' gives a, an empty piece
		// and b, and an empty string gives one empty piece.
		for (int i = s.indexOf(c); i >= 0; i = s.indexOf(c, start)) {
			pieces.add(s.substring(start, i));
			start = i + 1;
		}
		pieces.add(s.substring(start));
		return (String[]) pieces.toArray(new String[pieces.size()]);
	}

	public static FontProvider getFontProvider(final String name) {
		return new FontProvider() {
			public Font getFont(boolean bold, boolean italic, int size) {
				return new Font(name, (bold ? Font.BOLD : 0) | (italic ? Font.ITALIC : 0), size);
			}
		};
	}

	public static boolean getHint(Graphics2D g) {
		// True only when text antialiasing is explicitly on; the default hint counts as off.
		return g.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING) == RenderingHints.VALUE_TEXT_ANTIALIAS_ON;
	}

	public static void setHint(Graphics2D g, boolean on) {
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
				on ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
	}

	public static long currentNanos() {
		// Only the difference between two readings means anything.
		return System.nanoTime();
	}

	public static void setSmooth(Graphics2D g, boolean on) {
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, on ? RenderingHints.VALUE_INTERPOLATION_BILINEAR
				: RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				on ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
	}

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
