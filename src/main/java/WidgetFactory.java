/*
 * Builds the scene items for one configured widget: createItemsNamed reads position, size, a type
 * byte, label text, string parameters, a flag list and an attribute map from a ConfigNode, then
 * hands them to createLabel and createComponent and places an optional image box. Each flag test
 * is a binary search in the ascending array made by toSortedBytes, against a byte value looked up
 * in the settings by name. createComponent picks one widget kind by comparing the type byte with
 * configured type values. Placement is expressed as Transition centre effects from centerAt. A
 * static initializer fills ComponentRegistry, which attachTo later reads.
 */
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

public class WidgetFactory {

	/**
	 * Takes the component name from the settings themselves and always lets the hide-label flag
	 * decide, then returns the same three-slot array as createItemsNamed.
	 */
	public static SceneItem[] createItems(ConfigNode settings, Bitmap image, int imageWidth, int fontSize, int width, Canvas host, int imageX, Hashtable toggleGroups) {
		return createItemsNamed(settings.getString(StringTable.get(3699)), settings, image, imageWidth, fontSize,
			width, host, imageX, toggleGroups, false);
	}


	/**
	 * The settings node must contain the required key, or a RuntimeException is thrown before
	 * anything is built. Position and size are read as shorts, so values stay within the short
	 * range. When ignoreHideLabelFlag is true, the hide-label flag is not consulted and the label is
	 * always built.
	 */
	public static SceneItem[] createItemsNamed(String name, ConfigNode settings, Bitmap image, int imageWidth, int fontSize, int width, Canvas host, int imageX, Hashtable toggleGroups, boolean ignoreHideLabelFlag) {

		// The check comes before any reading, so a node without the required key builds nothing at
		// all.
		if (!settings.contains(StringTable.get(-32104))) {
			throw new RuntimeException(StringTable.get(-32092));

		}
		Point location = readPoint(settings.getNode(StringTable.get(-32071)));
		Dimension dimension = readDimension(settings.getNode(StringTable.get(-32062)));

		byte type = settings.getByte(StringTable.get(30356));
		String text = settings.getString(StringTable.get(-32044));

		String[] params = toStringArray(settings.getList(StringTable.get(-32052)));
		// Sorting here is what makes every later Arrays.binarySearch on flags valid, since binary
		// search on an unsorted array gives undefined results.
		byte[] flags = toSortedBytes(settings.getList(StringTable.get(30202)));
		Hashtable attributes = readMap(settings.getNode(StringTable.get(30170)));

		short labelFontSize = (short) settings.getNode(StringTable.get(-32038)).getInt(StringTable.get(3204));

		// Gap between the field and a label or image placed above or below it, unless an attribute
		// overrides it.
		int textMargin = 2;
		if (attributes.containsKey(StringTable.get(-32023))) {
			// The attribute is trimmed before parsing, so " 4 " gives 4; non-numeric text throws
			// NumberFormatException.
			textMargin = Integer.parseInt(attributes.get(StringTable.get(-32023)).toString().trim());
		}

		// hasFlag turns any lookup failure into false, so a settings node without this flag value
		// simply shows the label.
		boolean hideLabel = ignoreHideLabelFlag ? false : hasFlag(flags, settings, StringTable.get(30202), StringTable.get(-32002), false);

		// Unlike hideLabel, this lookup is not wrapped in a try, and a hidden label also disables
		// the image.
		boolean useImage = hideLabel ? false : Arrays.binarySearch(flags, settings.getValue(StringTable.get(30202), StringTable.get(-31996)).byteValue()) >= 0;

		SceneItem imageBox = null;

		if (image != null && useImage) {

			imageBox = new ImageBox(location.y - 1, image, null, null, null);

			Object offsetAttr = attributes.get(StringTable.get(-31980));
			if (offsetAttr != null) {
				int offset = Integer.parseInt(offsetAttr.toString().trim());
				// The attribute replaces the caller's imageX with an absolute position, for
				// example location.x 40 and offset 12 give 52, and the new value also feeds the
				// label placement below.
				imageX = location.x + offset;
			}

		}

		// label
		StyledText label = hideLabel ? null : createLabel(settings, imageX, location, dimension, flags, text, labelFontSize, useImage ? imageWidth : 0, attributes, textMargin);

		// component

		SceneItem comp = createComponent(name, location, dimension, type, params, flags,
			attributes, settings, fontSize, width, host, toggleGroups);

		// imageBox
		if (imageBox != null) {
			int imgY;
			// Example for this branch: location.y 100, label height 14, margin 2 gives imgY 84,
			// the image's top edge.
			if (Arrays.binarySearch(flags, settings.getValue(StringTable.get(30202), StringTable.get(-32173)).byteValue()) > -1) {
				// Without a label the image itself stands above the field.
				imgY = location.y - (label != null ? label.getHeight() : imageBox.getHeight()) - textMargin;
			} else if (Arrays.binarySearch(flags, settings.getValue(StringTable.get(30202), StringTable.get(-32137)).byteValue()) > -1) {
				// Places the image's top edge one margin below the field's bottom edge.
				imgY = location.y + dimension.height + textMargin;
			} else {
				// Centres vertically on the field, for example height 30 and image height 20 give
				// location.y + 5; integer division rounds an odd difference down.
				imgY = location.y + (dimension.height - imageBox.getHeight()) / 2;
			}
			// imgY is a top edge, so centerAt turns it into the centre point the effect expects.
			imageBox.addEffect(centerAt(imageX, imgY, imageBox.getWidth(), imageBox.getHeight()));
		}

		// Slot 0 holds the component and slot 1 the label, which may be null when there is no
		// text; with a hidden label the component moves to slot 1 and slot 0 is null. Slot 2 is
		// the image box or null.
		return new SceneItem[]{hideLabel ? null : comp, hideLabel ? comp : label, imageBox};

	}

	/**
	 * Returns defaultValue instead of throwing when the flag value cannot be looked up or
	 * converted.
	 */
	private static boolean hasFlag(byte[] flags, ConfigNode settings, String flagSection, String flagName, boolean defaultValue) {
		try {
			return Arrays.binarySearch(flags, settings.getValue(flagSection, flagName).byteValue()) >= 0;
		} catch (Exception ex) {
			return defaultValue;
		}
	}

	private static StyledText createLabel(ConfigNode settings, int imageX, Point location, Dimension dimension, byte[] flags, String title, short labelFontSize, int imageWidth, Hashtable attributes, int textMargin) {
		// A label without text yields no item, which leaves slot 1 of the result null.
		if (title == null) {
			return null;
		}
		Color textColor = Color.black;
		if (attributes.containsKey(StringTable.get(-32182))) {
			// Parsed as base 16 without trimming, so "ff0000" gives red, and the result is taken
			// as RGB with full opacity.
			int colorValue = Integer.parseInt(attributes.get(StringTable.get(-32182)).toString(), 16);
			textColor = new Color(colorValue);
		}

		StyledText styledText = new StyledText(location.y - 2, title, labelFontSize, fontStyleFromFlags(settings, flags), textColor);

		int labelX;
		int labelY;
		Transition transition;
		if (Arrays.binarySearch(flags, settings.getValue(StringTable.get(30202), StringTable.get(-32173)).byteValue()) > -1) {
			// With an image the label starts right of it; with imageWidth 0 this is just
			// location.x, the field's left edge.
			labelX = imageWidth > 0 ? imageX + imageWidth : location.x + imageWidth;
			labelY = location.y - styledText.getHeight() - textMargin;
			transition = centerAt(labelX, labelY, styledText.getWidth(), styledText.getHeight());
		} else if (Arrays.binarySearch(flags, settings.getValue(StringTable.get(30202), StringTable.get(-32156)).byteValue()) > -1) {
			// Right of the field's right edge and centred on the field's height.
			labelX = location.x + dimension.width;
			labelY = location.y + (dimension.height - styledText.getHeight()) / 2;
			transition = centerAt(labelX, labelY, styledText.getWidth(), styledText.getHeight());
		} else if (Arrays.binarySearch(flags, settings.getValue(StringTable.get(30202), StringTable.get(-32137)).byteValue()) > -1) {
			labelX = imageWidth > 0 ? imageX + imageWidth : location.x + imageWidth;
			labelY = location.y + dimension.height + textMargin;
			transition = centerAt(labelX, labelY, styledText.getWidth(), styledText.getHeight());
		} else {
			// Default case: after the image, or at imageX itself when imageWidth is 0 because no
			// image is used.
			labelX = imageX + imageWidth;
			labelY = location.y + (dimension.height - styledText.getHeight()) / 2;
			transition = centerAt(labelX, labelY, styledText.getWidth(), styledText.getHeight());
		}

		// optional horizontal offset of the label centre
		Object labelDxObj = attributes.get(StringTable.get(-32117));
		if (labelDxObj != null) {
			int dx = Integer.parseInt(labelDxObj.toString().trim());
			// Replaces only the horizontal centre, putting the label's left edge at location.x +
			// dx; for example x 40, dx 5 and width 30 give posX 60. The vertical centre from the
			// branch above stays.
			transition.posX = location.x + dx + styledText.getWidth() / 2;
		}

		styledText.addEffect(transition);

		return styledText;
	}

	public static Transition rectCenter(Point location, Dimension dimension) {
		return centerAt(location.x, location.y, dimension.width, dimension.height);
	}

	/**
	 * Turns a top-left corner and size into a centre using integer division, for example (10, 20)
	 * with size 31 by 9 gives centre (25, 24).
	 */
	public static Transition centerAt(int x, int y, int width, int height) {
		return new Transition(x + width / 2, y + height / 2);
	}

	/**
	 * Combines the bold and italic flags into bits 1 and 2, so value 3 means both are present. Other
	 * flags are ignored.
	 */
	private static int fontStyleFromFlags(ConfigNode settings, byte[] flags) {
		int bits = 0;
		for (int i = 0; i < flags.length; i++) {
			// The bold and italic values are looked up again for each flag; flags matching neither
			// leave bits unchanged.
			if (flags[i] == settings.getValue(StringTable.get(30202), StringTable.get(-32204)).byteValue()) {
				bits |= Font.BOLD;
			} else if (flags[i] == settings.getValue(StringTable.get(30202), StringTable.get(-32194)).byteValue()) {
				bits |= Font.ITALIC;
			}
		}
		return bits;
	}

	static {
		// Runs once when the class is initialized, so the registry is filled before attachTo can
		// look up any builder from here.
		registerBuilders();
	}

	private static void registerBuilders() {
		ComponentRegistry.register(StringTable.get(-32601), new DelayedChangeBinder());
		ComponentRegistry.register(StringTable.get(-32574), new FormController());
		ComponentRegistry.register(StringTable.get(-32545), new TextClearer());
		ComponentRegistry.register(StringTable.get(-32520), new MessageHandler());
		ComponentRegistry.register(StringTable.get(-32493), new SuggestKeyListener());
		ComponentRegistry.register(StringTable.get(-32470), new ImageFactory());
		ComponentRegistry.register(StringTable.get(-32444), new PatternFilter());
		ComponentRegistry.register(StringTable.get(-32417), new LinkActionHandler());
		ComponentRegistry.register(StringTable.get(-32380), new PanelFactory());
	}

	public static void attachTo(SceneItem item, String builderName, String params) {
		try {
			Attachable builder;
			// The cast requires the registered object to implement Attachable.
			builder = (Attachable) ComponentRegistry.get(builderName);
			builder.attach(item, params);
		} catch (RuntimeException e) {
			// A failed cast or any other RuntimeException from lookup or attach is printed and
			// swallowed, leaving the item without that builder.
			e.printStackTrace();
		}
	}

	/**
	 * The component's top-left position becomes a centre effect at the end unless addCenterEffect is
	 * cleared. Only the auto-height zoom panel clears it, because it adds its own centre effect.
	 */
	private static SceneItem createComponent(String name, Point location, Dimension dimension, byte type,
											 String[] params, byte[] flags, Hashtable attributes,
											 ConfigNode settings, int fontSize, int width,
											 Canvas host, Hashtable toggleGroups) {
		ResourceLoader builder = host.getHost();

		int y = location.y;
		int w = dimension.width;
		int h = dimension.height;
		// The attribute overrides the caller's font size for every widget kind below.
		int fontSize2 = attributes.containsKey(StringTable.get(30193)) ? Integer.parseInt(attributes.get(StringTable.get(30193)).toString().trim()) : fontSize;

		boolean addCenterEffect = true;
		// Inverted test: colours are used unless this flag is present.
		boolean useColor = Arrays.binarySearch(flags, settings.getValue(StringTable.get(30202), StringTable.get(30219)).byteValue()) < 0;
		boolean primaryColor = Arrays.binarySearch(flags, settings.getValue(StringTable.get(30202), StringTable.get(30248)).byteValue()) >= 0;
		boolean readOnly = Arrays.binarySearch(flags, settings.getValue(StringTable.get(30202), StringTable.get(30257)).byteValue()) >= 0;
		boolean useFontSize2 = Arrays.binarySearch(flags, settings.getValue(StringTable.get(30202), StringTable.get(30275)).byteValue()) >= 0;

		// Default background evaluates to RGB 253, 255, 215 when no hex attribute is given.
		Color backgroundColor = attributes.containsKey(StringTable.get(30298)) ? new Color(Integer.parseInt(attributes.get(StringTable.get(30298)).toString(), 16)) : new Color(247 + 6, 255, 214 + 1);

		Object textColorObj = attributes.get(StringTable.get(30306));
		Object outlineColorObj = attributes.get(StringTable.get(30314));

		Color textColor = textColorObj != null ? new Color(Integer.parseInt(textColorObj.toString(), 16)) : null;
		Color outlineColor = outlineColorObj != null ? new Color(Integer.parseInt(outlineColorObj.toString(), 16)) : null;

		Object textSizeObj = attributes.get(StringTable.get(30322));
		Integer textSize = textSizeObj != null ? new Integer(Integer.parseInt(textSizeObj.toString())) : null;

		// active becomes true from the first of three sources that holds: a flag, an attribute key
		// of the same name, or a second flag.
		boolean active = hasFlagOrDefault(flags, settings, StringTable.get(30202), StringTable.get(30333), false);
		if (!active) {
			active = attributes.containsKey(StringTable.get(30333));
		}
		if (!active) {
			active = hasFlagOrDefault(flags, settings, StringTable.get(30202), StringTable.get(30275), false);
		}
		boolean enableSelection = Arrays.binarySearch(flags, settings.getValue(StringTable.get(30202), StringTable.get(30346)).byteValue()) > -1;

		SceneItem comp;

		if (type == settings.getValue(StringTable.get(30356), StringTable.get(30373)).byteValue()) {

			if (name == null || Clock.isEmpty(name.trim())) {
				// A missing or blank name gets a prefix plus System.nanoTime(), so getItemByName
				// below has a key to find the field under.
				name = StringTable.get(30383) + System.nanoTime();
			}

			boolean passwordField = Arrays.binarySearch(flags, settings.getValue(StringTable.get(30202), StringTable.get(30387)).byteValue()) > -1;
			boolean leftAlign = Arrays.binarySearch(flags, settings.getValue(StringTable.get(30202), StringTable.get(30401)).byteValue()) > -1;
			boolean rightAlign = Arrays.binarySearch(flags, settings.getValue(StringTable.get(30202), StringTable.get(30410)).byteValue()) > -1;

			TextBox field = host.addTextBox(y, name, params.length > 0 && params[0] != null ? params[0] : "", fontSize2, dimension.width, dimension.height, new Transition(location.x, location.y), false, leftAlign, rightAlign, true);
			if (passwordField) {
				field.setEchoChar('*');
			}
			// Right alignment is checked first, so it wins when both flags are set.
			if (Arrays.binarySearch(flags, settings.getValue(StringTable.get(30202), StringTable.get(30421)).byteValue()) > -1) {
				field.setAlignmentX(Component.RIGHT_ALIGNMENT);
			} else if (Arrays.binarySearch(flags, settings.getValue(StringTable.get(30202), StringTable.get(30436)).byteValue()) > -1) {
				field.setAlignmentX(Component.LEFT_ALIGNMENT);
			}

			// Black is set first so that a field without a text colour attribute still has a
			// defined foreground.
			field.setForeground(Color.black);
			if (textColor != null) {
				field.setForeground(textColor);
			}
			if (attributes.containsKey(StringTable.get(30450))) {
				field.setAttributeValue(attributes.get(StringTable.get(30450)).toString());
			}

			// This relies on addTextBox having registered the field under name, and on the
			// registered item being a BorderedWidget; otherwise the cast fails.
			comp = host.getItemByName(name);
			BorderedWidget container = (BorderedWidget) comp;
			container.setHighlighted(true);
			if (useColor) {
				container.setColors(Color.white, backgroundColor, new Color(116 + 1 + 16, 135 + 15, 73 + 76 + 25));
			} else {
				container.setColors(Color.white, null, new Color(116 + 16 + 1, 135 + 15, 73 + 76 + 25));
			}
		} else if (type == settings.getValue(StringTable.get(30356), StringTable.get(30457)).byteValue()) {
			ZoomableViewPanel zoomPanel = new ZoomableViewPanel(y, builder, host, name, w, h);
			zoomPanel.getCanvas().textSize = fontSize2;
			if (params.length > 0 && params[0] != null) {
				zoomPanel.setText(params[0]);
			}
			if (textColor != null) {
				zoomPanel.setForeground(textColor);
			}
			if (textSize != null) {
				zoomPanel.setTextSize(textSize.intValue());
			}
			if (outlineColor != null) {
				zoomPanel.setHighlightColor(outlineColor);
			} else {
				zoomPanel.setHighlightColor(Color.red);
			}
			if (readOnly) {
				zoomPanel.setEditable(false);
			}

			comp = zoomPanel;
			// a height of -1 lets the panel size itself
			if (h == -1) {
				addCenterEffect = false;
				zoomPanel.addEffect(rectCenter(location, dimension));
				zoomPanel.fitHeightToContent();
				zoomPanel.requestScroll(true);
			}
		} else if (type == settings.getValue(StringTable.get(30356), StringTable.get(30467)).byteValue()) {
			ScrollPanel panel = new ScrollPanel("", host);
			SceneItem container = new BorderedWidget(y, host, name, w, h, panel);
			if (params.length > 0 && params[0] != null) {
				panel.setText(params[0]);
			}
			panel.setForeground(Color.black);
			panel.setFont(FontUtil.createFont(false, false, fontSize2));
			if (textColor != null) {
				panel.setForeground(textColor);
			}
			comp = container;
		} else if (type == settings.getValue(StringTable.get(30356), StringTable.get(30476)).byteValue()) {

			// Without a first parameter a fixed fallback bitmap name is loaded; the second bitmap
			// is optional.
			Bitmap img = params.length > 0 && params[0] != null ? builder.loadBitmap(params[0]) : builder.loadBitmap(StringTable.get(453));
			Bitmap imgBlinking = params.length > 1 && params[1] != null ? builder.loadBitmap(params[1]) : null;
			comp = new ImageBox(y, img, imgBlinking, null, null);

		} else if (type == settings.getValue(StringTable.get(30356), StringTable.get(30482)).byteValue()) {

			// This kind requires the host's loader to be a Clock, otherwise the cast throws
			// ClassCastException.
			Clock pane = (Clock) builder;
			Color textCol = Color.white;
			Color bgColor = Color.black;
			Color borderColor = Color.black;

			EditorField editorPane = new EditorField(pane, "", textCol, bgColor, borderColor, borderColor);
			editorPane.showFocus = false;

			editorPane.setStateColors(null, null);
			editorPane.setFilled(false);

			SceneItem container;

			container = new BorderedWidget(y, host, name, w, h, editorPane);

			// Called after the BorderedWidget wraps the editor, keeping this construction order.
			editorPane.initialize();

			// The box starts checked only when the first parameter equals the same text passed
			// below as the checked value.
			boolean checked = params.length > 0 && params[0].equals(StringTable.get(10850));

			String groupName = (String) attributes.get(StringTable.get(30491));

			String checkedState, uncheckedState;
			// With a group name the state names are derived from it, so each group gets its own
			// state and image names.
			checkedState = groupName == null ? StringTable.get(30501) : groupName + StringTable.get(30524);
			uncheckedState = groupName == null ? StringTable.get(30531) : groupName + StringTable.get(30554);

			if (groupName != null) {
				editorPane.registerImage(checkedState, groupName + StringTable.get(30561));
				editorPane.registerImage(uncheckedState, groupName + StringTable.get(30574));
			}

			final ToggleItem toggle = new ToggleItem(editorPane, checkedState, uncheckedState, StringTable.get(10850), StringTable.get(8339), checked);

			// Toggles sharing a group key share one ToggleGroup stored in toggleGroups. The caller's
			// map is mutated and keeps the group across calls.
			String groupKey = attributes.containsKey(StringTable.get(30587)) ? attributes.get(StringTable.get(30587)).toString() : null;

			if (groupKey != null) {
				if (!toggleGroups.containsKey(groupKey)) {
					// The first toggle seen with a key creates its group; later ones with the same
					// key join it.
					toggleGroups.put(groupKey, new ToggleGroup());
				}
				((ToggleGroup) toggleGroups.get(groupKey)).register(toggle);
			}

			editorPane.setSelectable(true);

			// Clicking the editor repaints the whole container rather than just the editor.
			editorPane.addClickListener(new ComponentActionListener(container));

			editorPane.setCanvas(host);

			comp = container;

		} else if (type == settings.getValue(StringTable.get(30356), StringTable.get(30595)).byteValue()) {

			// params[0] is always the selected index, so this kind needs at least one parameter.
			int selectedIndex = Integer.parseInt(params[0].trim());
			String[] items;
			String[] customLabels;

			if (enableSelection) {

				// After the index, parameters come as label, item pairs; for {"1","A","x","","y"}
				// count is 2, labels {"A", null}, items {"x","y"}. An odd trailing entry is
				// dropped by integer division.
				int count = (params.length - 1) / 2;

				// Create arrays to hold items and labels
				items = new String[count];
				customLabels = new String[count];

				// Loop through the params and separate items and labels
				for (int i = 0; i < count; i++) {

					String label = params[(i << 1) + 1];
					// Empty labels and labels equal to the fixed marker text become null.
					customLabels[i] = !(label == null || label.length() < 1 || StringTable.get(453).equals(label)) ? label : null;
					items[i] = params[(i << 1) + 2];
				}
			} else {
				customLabels = null;
				// Without selection pairs every parameter after the index is an item and there are
				// no custom labels.
				items = new String[params.length - 1];
				for (int i = 1; i < params.length; i++) {
					items[i - 1] = params[i];
				}
			}

			ComboBox comboBox = new ComboBox(name, y, selectedIndex, items, customLabels, builder);

			comboBox.setWidth(w);
			comboBox.setHeight(h);
			comboBox.setFontSize(fontSize2);
			comboBox.setActive(active);
			comboBox.setHighlightColor(backgroundColor);
			comp = comboBox;

		} else if (type == settings.getValue(StringTable.get(30356), StringTable.get(30610)).byteValue()) {

			// Order is value, hint, then any number of suggestions; params[0] is read directly, so
			// at least one parameter is required.
			String value = params[0] == null ? "" : params[0];
			String hintText = params.length > 1 ? params[1] : null;
			String[] suggestions = params.length > 2 ? new String[params.length - 2] : new String[0];
			for (int i = 2; i < params.length; i++) {
				suggestions[i - 2] = params[i];
			}

			AutoCompleteField componentField = new AutoCompleteField(y, name, host);
			componentField.setHint(hintText);
			componentField.setValue(value);
			componentField.setSuggestions(suggestions);
			componentField.setActive(false);
			componentField.setFontSize(fontSize2);

			componentField.setWidth(w);
			componentField.setHeight(h);
			comp = componentField;

			if (useColor) {
				componentField.setSelectionColor(backgroundColor);
				componentField.resetSelectedColor();
			}

			if (textColor != null) {
				componentField.setTextColor(textColor);
			}

		} else if (type == settings.getValue(StringTable.get(30356), StringTable.get(30624)).byteValue()) {

			String placeholderText = params.length > 0 && params[0] != null ? params[0] : "";

			ChipField componentField = new ChipField(y, name, host, builder);
			componentField.setHint(placeholderText);

			// Entries after the placeholder are read as pairs (i, i + 1), so their count must be
			// even or params[i + 1] runs past the end.
			for (int i = 1; params.length > i; i += 2) {
				componentField.addItem(params[i], params[i + 1]);
			}

			if (useColor) {
				componentField.setFocusColor(backgroundColor);
			}

			if (textColor != null) {
				componentField.setTextColor(textColor);
			}

			Object labelVal = attributes.get(StringTable.get(30642));
			if (labelVal != null) {
				componentField.setIconName(labelVal.toString());
			}

			if (attributes.containsKey(StringTable.get(30450))) {
				componentField.getTextField().setAttributeValue(attributes.get(StringTable.get(30450)).toString());
			}

			// The active state follows the same flag that is the last source of active above.
			componentField.setActive(useFontSize2);
			componentField.setFontSize(fontSize2);
			componentField.setWidth(w);
			componentField.setHeight(h);
			comp = componentField;

		} else if (type == settings.getValue(StringTable.get(30356), StringTable.get(30653)).byteValue()) {
			comp = new StyledText(0, "", 1, 0);
		} else if (type == settings.getValue(StringTable.get(30356), StringTable.get(30659)).byteValue()) {


			String title = params[0];
			String leftImgPath = params.length > 1 ? params[1] : null;
			String rightImgSrc = params.length > 2 ? params[2] : null;
			String rightImgAlt = rightImgSrc != null && params.length > 3 ? params[3] : null;

			// A missing entry falls back to a fixed default, an entry starting with the marker
			// text becomes null, and anything else is used as given; the same rule derives
			// leftImgAlt from params[3].
			String rightImgPath = rightImgSrc == null ? StringTable.get(30666) : rightImgSrc.startsWith(StringTable.get(453)) ? null : rightImgSrc;
			String leftImgAlt = rightImgAlt == null ? StringTable.get(30679) : rightImgAlt.startsWith(StringTable.get(453)) ? null : rightImgAlt;

			NineSliceLabel label = new NineSliceLabel(y, name, rightImgPath, leftImgAlt, h, 2, title, fontSize2, Color.white, Color.black, leftImgPath);

			label.setWidth(w);
			label.setHeight(h);

			if (textColor != null) {
				label.setTextColor(textColor);
			}

			if (textSize != null) {
				int outlineWidth = textSize.intValue();
				// The text size attribute is reused here as the outline width.
				label.setOutlineWidth(outlineWidth);
			}

			comp = label;

		} else if (type == settings.getValue(StringTable.get(30356), StringTable.get(30698)).byteValue()) {

			String leftLabel = params[0];
			String rightLabel = params[1];
			// The third parameter is a hex byte scaled to 0..1, for example "80" gives 128 / 255,
			// about 0.502, and "ff" gives 1.0.
			float cursorPosition = Integer.parseInt(params[2], 16) / 255.0f;
			Slider slider = new Slider(y, name, leftLabel, rightLabel, cursorPosition, builder, 4);
			slider.setWidth(w);
			slider.setHeight(h);
			// Active state is the opposite of the primary colour flag.
			slider.setActive(!primaryColor);
			if (attributes.containsKey(StringTable.get(26449))) {
				String valueStr = attributes.get(StringTable.get(26449)).toString().trim();
				int value = Integer.parseInt(valueStr);
				slider.setValue(value);
			} else {
				slider.setValue(134);
			}

			if (textColor != null) {
				slider.setBarColor(textColor);
			}

			comp = slider;

		} else if (typeMatches(settings, StringTable.get(30356), StringTable.get(30705), type)) {
			Linkable link = new Linkable(y, name);
			if (w > 0) {
				link.setWidth(w);
			}
			comp = link;
		} else {
			// Math.random() is below 1, so the RGB value is below 0xFFFFFF; each call gives a new
			// colour.
			Color randomColor = new Color((int) (16777215 * Math.random()));
			comp = new PaddedBox(y, name, randomColor, dimension.width, dimension.height);

		}

		// Every kind except the self-sizing zoom panel gets its centre effect here, so no item
		// gets two.
		if (addCenterEffect) {
			comp.addEffect(rectCenter(location, dimension));

		}

		return comp;
	}

	private static boolean typeMatches(ConfigNode settings, String section, String type, byte actualType) {
		try {
			// Any failure to look up or convert the configured type counts as no match.
			return actualType == settings.getValue(section, type).byteValue();
		} catch (Exception ex) {
			return false;
		}
	}

	private static boolean hasFlagOrDefault(byte[] flags, ConfigNode settings, String flagSection, String flagName, boolean defaultValue) {
		try {
			return Arrays.binarySearch(flags, settings.getValue(flagSection, flagName).byteValue()) >= 0;
		} catch (Exception ex) {
			return defaultValue;
		}
	}

	/**
	 * Listener that asks the wrapped container to repaint; a null container makes the click a
	 * no-op.
	 */
	private static class ComponentActionListener implements ActionListener {
		final SceneItem component;

		private ComponentActionListener(SceneItem component) {
			this.component = component;
		}



		public void actionPerformed(ActionEvent e) {
			if (component != null) {
				component.requestRepaint();
			}
		}
	}

	/**
	 * Shared zero-length results for missing or empty lists, so no new array is allocated.
	 */
	private static final byte[] emptyBytes = new byte[0];
	private static final String[] emptyStrings = new String[0];

	private static byte[] toSortedBytes(Vector vectorBytes) {
		if (vectorBytes == null || vectorBytes.size() == 0) {
			return emptyBytes;
		}
		byte[] bytes = new byte[vectorBytes.size()];
		for (int i = 0; i < vectorBytes.size(); i++) {
			// byteValue keeps only the low 8 bits, so a stored 300 becomes 44.
			bytes[i] = ((Number) vectorBytes.elementAt(i)).byteValue();
		}
		Arrays.sort(bytes);
		return bytes;
	}

	public static Hashtable readMap(ConfigNode section) {
		Hashtable map = new Hashtable();
		// Entries sit in a list inside a nested node; a missing list yields an empty map.
		Vector vectorNodes = section.getNode(StringTable.get(17086)).getList(StringTable.get(17097));
		if (vectorNodes == null) {
			return map;
		}
		for (int i = 0; i < vectorNodes.size(); i++) {
			ConfigNode item = (ConfigNode) vectorNodes.elementAt(i);
			// A repeated key overwrites the earlier value, and Hashtable throws
			// NullPointerException on a null key or value.
			map.put(item.getString(StringTable.get(17114)), item.getString(StringTable.get(1670)));
		}
		return map;
	}

	private static String[] toStringArray(Vector vec) {
		if (vec == null || vec.size() == 0) {
			return emptyStrings;
		}
		String[] res = new String[vec.size()];
		for (int i = 0; i < vec.size(); i++) {
			// String.valueOf turns a null element into the text "null" rather than a null entry.
			res[i] = String.valueOf(vec.elementAt(i));
		}
		return res;
	}

	private static Dimension readDimension(ConfigNode section) {
		// Values are read as shorts and widened to int, so width and height stay within the short
		// range.
		short dimX = section.getShort(StringTable.get(30187));
		short dimY = section.getShort(StringTable.get(30098));
		return new Dimension(dimX, dimY);
	}

	private static Point readPoint(ConfigNode section) {
		short posX = section.getShort(StringTable.get(30177));
		short posY = section.getShort(StringTable.get(30182));
		return new Point(posX, posY);
	}

	public static Hashtable readAttributes(ConfigNode settings) {

		// Reads the same attribute node that createItemsNamed uses, through the same readMap
		// logic.
		return readMap(settings.getNode(StringTable.get(30170)));
	}
}
