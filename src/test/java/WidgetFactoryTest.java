/*
 * Tests that build form fields from settings nodes through WidgetFactory.createItems and check
 * what comes back. Entry 0 is the field and entry 1 its StyledText label, with another entry when
 * a bitmap is passed; the checks cover their classes, sizes and centre positions. settings builds
 * a node tree for a field at (10, 20), 60 by 30, with a type, an optional label, parameters, flags
 * and attribute pairs. Its keys come from StringTable by id, and its type and flag values from
 * Schema. The groups table is shared by every build in a test, so toggle groups named in
 * attributes collect there.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import javax.swing.JPasswordField;
import javax.swing.JTextArea;

import org.junit.Test;

public class WidgetFactoryTest {
	final TestHost host = new TestHost();
	final Canvas canvas = new Canvas(host, 400, 400);
	final Hashtable groups = new Hashtable();
	{
		canvas.setSize(400, 400);
		NineSliceLabel.setLoader(host);
	}

	static String s(int id) {
		return StringTable.get(id);
	}

	static Number constant(int field, int name) {
		// Looks up a schema number by the field string and the constant string, each resolved
		// through s.
		return Schema.lookup(s(field), s(name));
	}

	static ConfigNode node(ConfigNode parent, int field) {
		ConfigNode child = parent.createChild(s(field));
		// The child is attached under its key and returned, so nested calls build paths such as
		// the one two levels down in settings.
		parent.addChild(s(field), child);
		return child;
	}

	/** Settings of a field at (10, 20), 60 by 30; type 0 is a type the schema does not know. */
	static ConfigNode settings(String name, int type, String label, Object[] params, int[] flags, String... attributes) {
		ConfigNode n = new ConfigNode(null);
		n.put(s(-32104), "");
		n.put(s(3699), name);
		ConfigNode at = node(n, -32071);
		at.putInt(s(30177), 10);
		at.putInt(s(30182), 20);
		ConfigNode size = node(n, -32062);
		size.putInt(s(30187), 60);
		size.putInt(s(30098), 30);
		// Type 0 writes the raw value 99 instead of a schema lookup, which gives the unknown-type
		// case.
		n.putInt(s(30356), type == 0 ? 99 : constant(30356, type).intValue());
		if (label != null)
			n.put(s(-32044), label);
		for (Object p : params)
			n.addChild(s(-32052), p);
		for (int f : flags)
			n.addChild(s(30202), constant(30202, f));
		ConfigNode map = node(node(n, 30170), 17086);
		// Attributes are read as key and value pairs, so an odd count would throw on attributes[i
		// + 1].
		for (int i = 0; i < attributes.length; i += 2) {
			ConfigNode entry = node(map, 17097);
			entry.put(s(17114), attributes[i]);
			entry.put(s(1670), attributes[i + 1]);
		}
		node(n, -32038).putInt(s(3204), 12);
		return n;
	}

	SceneItem[] build(ConfigNode settings, Bitmap image) {
		SceneItem[] items = WidgetFactory.createItems(settings, image, 16, 12, 60, canvas, 0, groups);
		for (SceneItem item : items)
			if (item != null && item.getContainer() == null)
				canvas.addItemNow(item);
		return items;
	}

	SceneItem field(int type, Object[] params, int[] flags, String... attributes) {
		SceneItem[] items = build(settings("f" + type, type, "Label", params, flags, attributes), null);
		assertTrue(items[1] instanceof StyledText);
		// The field spans 10 to 70 across and 20 to 50 down, so its centre is (40, 35).
		assertEquals(40, items[0].getLastEffect().posX);
		assertEquals(35, items[0].getLastEffect().posY);
		return items[0];
	}

	@Test
	public void buildsAFieldOfEveryTypeWithItsLabel() {
		BorderedWidget text = (BorderedWidget) field(30373, new Object[] {"hi"}, new int[] {30387});
		assertEquals("hi", ((TextBox) text.getComponent()).getText());
		assertEquals('*', ((JPasswordField) text.getComponent()).getEchoChar());
		assertEquals("zoom", ((ZoomableViewPanel) field(30457, new Object[] {"zoom"}, new int[0])).getCanvas().getText());
		ScrollPanel scroll = (ScrollPanel) ((BorderedWidget) field(30467, new Object[] {"long"}, new int[0])).getComponent();
		assertEquals("long", ((JTextArea) scroll.getViewport().getView()).getText());
		// The image is registered with the host under the same key the image field's parameter
		// names, so the field's width of 13 comes from that bitmap.
		host.images.put(s(30476), Bitmap.of(new BufferedImage(13, 7, BufferedImage.TYPE_INT_RGB)));
		assertEquals(13, ((ImageBox) field(30476, new Object[] {s(30476)}, new int[0])).getWidth());
		BorderedWidget toggle = (BorderedWidget) field(30482, new Object[] {s(10850)}, new int[0], s(30587), "g");
		assertTrue(toggle.getComponent() instanceof EditorField);
		assertTrue(groups.get("g") instanceof ToggleGroup);
		// With parameters "1", "a", "b", the factory selects "b" and keeps two items, as the
		// asserts show.
		ComboBox combo = (ComboBox) field(30595, new Object[] {"1", "a", "b"}, new int[0]);
		assertEquals("b", combo.getSelectedItem());
		assertEquals(2, combo.getItems().length);
		assertEquals("hint", ((AutoCompleteField) field(30610, new Object[] {"v", "hint", "s1"}, new int[0])).getHint());
		assertEquals("hint", ((ChipField) field(30624, new Object[] {"hint", "chip", "meta"}, new int[0])).getHint());
		assertTrue(field(30653, new Object[0], new int[0]) instanceof StyledText);
		assertEquals("cmd", field(30659, new Object[] {"Go", "cmd"}, new int[0]).getUserData());
		Slider slider = (Slider) field(30698, new Object[] {"k", "l", "80"}, new int[0]);
		assertEquals("k", slider.getKey());
		assertEquals("l", slider.getLabel2());
		assertEquals(60, ((Linkable) field(30705, new Object[0], new int[0])).getWidth());
		// The unknown type still yields an item of the given width of 60.
		assertEquals(60, ((PaddedBox) field(0, new Object[0], new int[0])).getWidth());
		// unnamed text fields built in one pass are each their own item
		Set<String> names = new HashSet<String>();
		// Twenty builds with empty names must yield twenty distinct labels.
		for (int i = 0; i < 20; i++)
			names.add(build(settings("", 30373, null, new Object[0], new int[0]), null)[0].getLabel());
		assertEquals(20, names.size());
	}

	SceneItem[] withImage(int... flags) {
		int[] all = new int[flags.length + 1];
		// Flag -31996 always comes first, so callers add only the layout flags.
		all[0] = -31996;
		System.arraycopy(flags, 0, all, 1, flags.length);
		return build(settings("f", 30653, "Label", new Object[0], all), Bitmap.of(new BufferedImage(16, 10, BufferedImage.TYPE_INT_RGB)));
	}

	static int top(SceneItem item) {
		// Positions are stored as centres, so the top edge is the centre minus half the height.
		return item.getLastEffect().posY - item.getHeight() / 2;
	}

	static int left(SceneItem item) {
		return item.getLastEffect().posX - item.getWidth() / 2;
	}

	@Test
	public void placesLabelAndImageAsTheFlagsSay() {
		SceneItem[] items = withImage();
		// items[2] starts at x 0 and the label starts right after it at 16, the bitmap's width.
		assertEquals(0, left(items[2]));
		assertEquals(35, items[2].getLastEffect().posY);
		assertEquals(16, left(items[1]));
		// With no layout flag, the label is centred in the field's 30 rows starting at 20.
		assertEquals(20 + (30 - items[1].getHeight()) / 2, top(items[1]));

		items = withImage(-32173);
		// Flag -32173 puts the label's bottom edge 2 above the field's top at 20, and items[2]
		// shares its top.
		assertEquals(20 - 2, top(items[1]) + items[1].getHeight());
		assertEquals(top(items[1]), top(items[2]));

		items = withImage(-32137);
		// Flag -32137 puts the label's top 2 below the field's bottom: 20 + 30 + 2 = 52.
		assertEquals(20 + 30 + 2, top(items[1]));
		assertEquals(top(items[1]), top(items[2]));

		items = withImage(-32156);
		// Flag -32156 puts the label at the field's right edge: 10 + 60 = 70.
		assertEquals(10 + 60, left(items[1]));

		// with no label text the image stands above the field
		items = build(settings("g", 30653, null, new Object[0], new int[] {-31996, -32173}), Bitmap.of(new BufferedImage(16, 10, BufferedImage.TYPE_INT_RGB)));
		assertEquals(20 - 2, top(items[2]) + items[2].getHeight());

		items = withImage(-32002);
		// Flag -32002 leaves only the label, with no field and no image entry.
		assertNull(items[0]);
		assertTrue(items[1] instanceof StyledText);
		assertNull(items[2]);
	}
}
