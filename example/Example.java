/*
 * Runs a demo form in a Swing window and acts as its host. Each image key gets one cached 24 by 24
 * light grey image, there are no clips, messages go to an in-process server on the event thread,
 * and log lines go to standard error. form builds each field's settings as a ConfigNode tree with
 * field, pair and attribute, and turns them into scene items with WidgetFactory. It gives each new
 * item a staggered fade from 0 to 255, and only then attaches behaviours by item name.
 */
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * The example application. Its host gives a blank placeholder image for each image key and no
 * sounds, logs to standard error and sends its messages to the stand-in server in stubs/. It opens
 * a window with a Canvas and builds a small form through WidgetFactory, the fields fading in as
 * they arrive.
 */
public class Example extends Clock {
	/**
	 * Concurrent so loads from any thread share one image per key; computeIfAbsent builds it once,
	 * so two calls with the same key return the same Bitmap.
	 */
	private final Map<String, Bitmap> images = new ConcurrentHashMap<String, Bitmap>();
	private final StandInServer server = new StandInServer(this,
			Arrays.asList("apple", "apricot", "avocado", "banana", "blueberry", "cherry", "cranberry"));

	public Bitmap loadBitmap(String key) {
		return images.computeIfAbsent(key, k -> {
			BufferedImage image = new BufferedImage(24, 24, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = image.createGraphics();
			g.setColor(Color.lightGray);
			g.fillRect(0, 0, 24, 24);
			g.dispose();
			return Bitmap.of(image);
		});
	}

	public AudioClip loadClip(String path) {
		return null;
	}

	public AudioClip loadAlternate(String path) {
		return null;
	}

	public void send(ConfigNode message) {
		// Deferred to the event thread, so the server sees the message after send returns, and
		// sees messages in the order they were sent.
		SwingUtilities.invokeLater(() -> server.receive(message));
	}

	public String getSessionId() {
		return "example";
	}

	public void log(String message, Throwable t, Object detail) {
		System.err.println(message);
		if (t != null) {
			t.printStackTrace();
		}
	}

	private static String k(int id) {
		return StringTable.get(id);
	}

	/** One field's settings, made with the pool's keys: its type, label, place, size and params. */
	private static ConfigNode field(String name, int type, String label, int x, int y, int w, int h, Object... params) {
		ConfigNode s = new ConfigNode(k(-32104));
		s.put(k(-32104), name);
		s.put(k(3699), name);
		// The type name must be one Schema knows; otherwise getValue returns null and intValue
		// throws.
		s.putInt(k(30356), s.getValue(k(30356), k(type)).intValue());
		s.put(k(-32044), label);
		s.addChild(k(-32071), pair(s, k(30177), x, k(30182), y));
		s.addChild(k(-32062), pair(s, k(30187), w, k(30098), h));
		s.addChild(k(-32038), pair(s, k(3204), 12, k(3204), 12));
		// attribute relies on these two nested nodes; createChild does not attach a node, so each
		// is added explicitly.
		ConfigNode attributes = s.createChild(k(30170));
		attributes.addChild(k(17086), s.createChild(k(17086)));
		s.addChild(k(30170), attributes);
		// Each extra argument becomes one more value under the same key, in order; kind gets 0,
		// Sweet, Sour and Bitter.
		for (Object p : params) {
			s.addChild(k(-32052), p);
		}
		return s;
	}

	private static ConfigNode pair(ConfigNode s, String a, int x, String b, int y) {
		ConfigNode node = s.createChild(a);
		node.putInt(a, x);
		node.putInt(b, y);
		return node;
	}

	/** An attribute of a field's settings, such as the group key of a toggle. */
	private static ConfigNode attribute(ConfigNode s, int key, String value) {
		ConfigNode entry = s.createChild(k(17097));
		entry.put(k(17114), k(key));
		entry.put(k(1670), value);
		// s must come from field, which made both nested nodes; each call appends one more entry
		// there.
		s.getNode(k(30170)).getNode(k(17086)).addChild(k(17097), entry);
		return s;
	}

	public static void main(String[] args) {
		SwingUtilities.invokeLater(() -> {
			JFrame frame = new JFrame();
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			frame.add(form(new Example()));
			frame.pack();
			frame.setVisible(true);
		});
	}

	/** A canvas with the form on it, its fields fading in as they arrive. */
	static Canvas form(Example host) {
		NineSliceLabel.setLoader(host);
		Canvas canvas = new Canvas(host, 640, 660);
		canvas.setFixedSize(640, 660);
		canvas.setBackground(new Color(238, 238, 238));
		ConfigNode[] form = {
			field("name", 30373, "Name", 120, 20, 200, 24, "Ada"),
			field("fruit", 30610, "Fruit", 120, 60, 200, 24, "", "type a fruit"),
			field("kind", 30595, "Kind", 120, 100, 200, 24, "0", "Sweet", "Sour", "Bitter"),
			attribute(field("yes", 30482, "Yes", 120, 140, 24, 24, k(10850)), 30587, "answer"),
			attribute(field("no", 30482, "No", 120, 175, 24, 24, ""), 30587, "answer"),
			field("tags", 30624, "Tags", 120, 210, 300, 110, "add a tag", "r", "red", "g", "green"),
			field("level", 30698, "Level", 120, 335, 300, 22, "low", "high", "80"),
			field("notes", 30467, "Notes", 120, 370, 300, 60, "Several\nlines"),
			field("echo", 30457, "Echo", 120, 445, 300, 60, "Typed names come back here"),
			field("picture", 30476, "Picture", 120, 520, 24, 24, "picture"),
			field("ok", 30659, "Button", 120, 555, 100, 28, "OK", "ok"),
			field("gap", 30653, "Spacer", 120, 595, 100, 10),
			field("link", 30705, "Link", 120, 615, 100, 20),
		};
		// One toggle-group map is shared by every createItems call, so the yes and no fields, both
		// given the group value answer, meet in it.
		Hashtable groups = new Hashtable();
		int delay = 0;
		for (ConfigNode settings : form) {
			for (SceneItem item : WidgetFactory.createItems(settings, null, 0, 12, 640, canvas, 10, groups)) {
				// Skips null items and any item the canvas already holds under its own name, so
				// nothing is added twice.
				if (item != null && (item.getLabel() == null || canvas.getItemByName(item.getLabel()) != item)) {
					Transition at = item.getLastEffect();
					item.addEffect(new Transition(0, at.posX, at.posY, 0));
					// delay grows by 60 before each use, so the first item added gets 360, the
					// second 420, and the items appear one after another.
					item.addEffect(new Transition(300 + (delay += 60), at.posX, at.posY, 255));
					canvas.addItem(item);
				}
			}
		}
		canvas.fireItemAdded();
		// These calls come after the loop because getItemByName finds only items already added.
		WidgetFactory.attachTo(canvas.getItemByName("name"), k(-32601), k(-32241) + k(16870) + "400");
		WidgetFactory.attachTo(canvas.getItemByName("fruit"), k(-32493), k(4527) + k(16870) + "1");
		WidgetFactory.attachTo(canvas.getItemByName("echo"), k(-32520), k(-32338) + k(16870) + "name");
		WidgetFactory.attachTo(canvas.getItemByName("kind"), k(-32444), k(-32349) + "0" + k(16870) + "yes");
		return canvas;
	}
}
