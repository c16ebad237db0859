/*
 * Draws a vertical list of rows, each with a background image, an icon, a text label and an
 * optional marker, and reports clicks on rows to one ActionListener. Rows are stored in insertion
 * order as five-slot arrays, and row i covers the band from i*itemHeight to (i+1)*itemHeight.
 * Mouse handling, hover tracking and painting all find a row by dividing or multiplying by
 * itemHeight. dispatchMouseEvent updates hoverIndex, and on release also selectedIndex;
 * renderContent reads both to pick background images and text colour. selectValue changes the
 * selection without notifying the listener.
 */
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.Set;
import java.util.Vector;

public class IconList extends SceneItem {

	private int itemHeight;
	private int width;
	/**
	 * -1 means no row is under the pointer; updateHover sets it and MOUSE_EXITED clears it.
	 */
	private int hoverIndex = -1;
	/**
	 * Starts on the first row, and selectValue sets it to -1 when no value matches, so that only a
	 * hovered row is highlighted.
	 */
	private int selectedIndex = 0;
	private int iconCenterX, iconCenterY, textX, textY;
	// each item: { icon, text, value, name, marked }
	private Vector items;
	private Canvas host;
	/**
	 * Only itemImage is always loaded; the others stay null when their name is null, and
	 * renderContent then falls back to itemImage.
	 */
	private Collector firstItemImage, itemImage, lastItemImage,
			firstSelectedImage, selectedImage, lastSelectedImage;
	private Color textColor, selectedColor;
	private int fontSize = 12;
	private int fontStyle = Font.BOLD;
	private Cursor handCursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
	private ActionListener listener = null;
	private String tag; // optional tag for bitmap indicating markers

	/**
	 * textX/textY and iconCenterX/iconCenterY are offsets inside a row, added to i*itemHeight when
	 * drawn. A null selectedColor makes selected rows use textColor.
	 */
	public IconList(Canvas host, int depth, String info, String itemImage,
			String firstItemImage, String lastItemImage, String selectedImage,
			String firstSelectedImage, String lastSelectedImage,
			Color textColor, Color selectedColor, int itemHeight, int width,
			int iconCenterX, int iconCenterY, int textX, int textY) {
		super(depth, info);
		this.host = host;
		this.itemHeight = itemHeight;
		this.width = width;
		items = new Vector();
		this.textColor = textColor;
		this.selectedColor = selectedColor;
		this.firstItemImage = (firstItemImage == null ? null : Collector
				.forName(firstItemImage));
		this.itemImage = Collector.forName(itemImage);
		this.lastItemImage = (lastItemImage == null ? null : Collector
				.forName(lastItemImage));
		this.firstSelectedImage = (firstSelectedImage == null ? null
				: Collector.forName(firstSelectedImage));
		this.selectedImage = (selectedImage == null ? null : Collector
				.forName(selectedImage));
		this.lastSelectedImage = (lastSelectedImage == null ? null : Collector
				.forName(lastSelectedImage));
		this.textX = textX;
		this.textY = textY;
		this.iconCenterX = iconCenterX;
		this.iconCenterY = iconCenterY;
	}

	@Override
	public boolean isInteractive() {
		return true;
	}

	@Override
	public void dispatchMouseEvent(MouseEvent e) {
		// hide hover effect when leaving bounds
		if (e.getID() == MouseEvent.MOUSE_EXITED) {
			hoverIndex = -1;
			return;
		}

		// updateHover divides this local y by itemHeight to get the row.
		Point2D localPt = toLocalPointLenient(e.getX(), e.getY());
		updateHover(localPt);

		// check for action
		if (e.getID() == MouseEvent.MOUSE_RELEASED
				&& selectedIndex != hoverIndex && listener != null
				&& hoverIndex > -1 && hoverIndex < items.size()) {
			Object value = ((Object[]) items.elementAt(hoverIndex))[2];
					selectedIndex = hoverIndex;
					listener.actionPerformed(new ActionEvent(this,
							ActionEvent.ACTION_PERFORMED, String.valueOf(value)));
		}
	}

	// select specific item value without triggering an event
	public void selectValue(String value) {
		for (int i = 0; i < items.size(); i++) {
			// Matches the item value (slot 2) as the action event gives it, turned to text.
			if (String.valueOf(((Object[]) items.elementAt(i))[2]).equals(value)) {
				selectedIndex = i;
				return;
			}
		}
		selectedIndex = -1; // not found => set to invalid index
	}

	public void addItem(String name, Bitmap icon, String text, String value) {
		// Names need not be unique; setMarked and removeItem then act on every row with that name.
		items.add(new Object[] { icon, text, value, name, Boolean.FALSE });
	}

	// mark or unmark item [by name]
	public void markItem(String name) {
		setMarked(name, Boolean.TRUE);
	}

	public void unmarkItem(String name) {
		setMarked(name, Boolean.FALSE);
	}

	// set marked or unmarked [by name]
	public void setMarked(String name, Boolean marked) {
		// A null name or flag leaves every row unchanged.
		if (name != null && marked != null) {
			for (int i = 0; i < items.size(); i++) {
				if (name.equals(((Object[]) items.elementAt(i))[3]))
					((Object[]) items.elementAt(i))[4] = marked;
			}
		} else
			return;
	}

	public void removeItem(String name) {
		if (name == null)
			return;
		for (int i = 0; i < items.size(); i++) {
			if (name.equals(((Object[]) items.elementAt(i))[3])) {
				items.remove(i);
				// Stepping back keeps the row that slid into slot i from being skipped; with names
				// a, a, b, removing "a" deletes index 0 twice.
				i--;
			}
		}
	}

	@Override
	protected void renderContent(RenderContext ctx) {

		// set up cursor in hover cases
		if (hoverIndex >= 0 && handCursor != null) {
			ctx.setCursor(handCursor);
		}

		// draw item backgrounds
		for (int i = 0; i < items.size(); i++) {
			Collector ic = itemImage;

			// determine which image to use
			boolean selected = hoverIndex == i || selectedIndex == i;
			boolean isFirst = i == 0;
			boolean isLast = i == items.size() - 1;

			// First-row images are checked before last-row ones, so a list with a single row uses
			// the first-row images.
			if (isFirst && selected && firstSelectedImage != null)
				ic = firstSelectedImage;
			else if (isFirst && firstItemImage != null)
				ic = firstItemImage;
			else if (isLast && selected && lastSelectedImage != null)
				ic = lastSelectedImage;
			else if (isLast && lastItemImage != null)
				ic = lastItemImage;
			else if (selected && selectedImage != null)
				ic = selectedImage;

			// draw item background for current item
			ic.paint(ctx.getGraphics(), 0, i * itemHeight, getWidth(),
					itemHeight + 1, ctx.getHost(), getContainer()
							.getRenderComponent());
		}

		// draw contents for each item
		Font f = FontUtil.createFont((fontStyle & Font.BOLD) != 0,
				(fontStyle & Font.ITALIC) != 0, fontSize);
		// marked icon
		final Bitmap markedIcon = (getTag() == null ? Bitmap.EMPTY : host
				.getHost().loadBitmap(getTag()));

		// Contents go in a second pass so that no row's background, painted itemHeight + 1 tall,
		// covers text already drawn.
		for (int i = 0; i < items.size(); i++) {
			// Reset for every row because the marker branch switches to a larger font.
			ctx.getGraphics().setFont(f);

			boolean selected = hoverIndex == i || selectedIndex == i;

			Bitmap bimg = (Bitmap) ((Object[]) items.elementAt(i))[0];
					String text = (String) ((Object[]) items.elementAt(i))[1];

					// select the appropriate pre-configured color
					if (selected && selectedColor != null)
					ctx.getGraphics().setColor(
						selectedColor);
					else
					ctx.getGraphics().setColor(textColor);

					// Centres the icon on iconCenterX and in its row: with itemHeight 30, a 20x20
					// icon and iconCenterX 15, row 2 gives x=5, y=60+5=65.
					final int x = iconCenterX - bimg.getWidth(null) / 2;
					final int y = i * itemHeight + (itemHeight - bimg.getHeight(null)) / 2;
					bimg.draw(ctx.getGraphics(), x, y, null);

					// draw associated item text
					ctx.getGraphics().drawString(text, textX, textY + i * itemHeight);
					// check for marked state and icon indicator
					boolean marked = (Boolean) ((Object[]) items.elementAt(i))[4];
							// Without a tag bitmap the marker is text from the string table. It is
							// drawn right after the label, measured in the label font, in a font
							// sized (fontSize+1)*2 (26 for the default 12). Its baseline sits half
							// a line height below the row's middle.
							if (marked && markedIcon == Bitmap.EMPTY) {
								// marked custom symbol
								final int stringWidth = ctx.getGraphics()
										.getFontMetrics().stringWidth(text);
								// larger font for the marker symbol
								final Font ourFont = FontUtil.createFont(
										(fontStyle & Font.BOLD) != 0,
										(fontStyle & Font.ITALIC) != 0,
										(fontSize + 1) * 2);
								ctx.getGraphics().setFont(ourFont);
								ctx.getGraphics()
								.drawString(
										StringTable
										.get(-31778),
										textX + stringWidth,
										i * itemHeight + itemHeight / 2
										+ ctx.getGraphics()
										.getFontMetrics()
										.getHeight() / 2);
							} else if (marked) {
								// With a tag bitmap, the image is drawn 5 px after the label and
								// centred vertically in the row.
								final Image mi = markedIcon.getImage();
								ctx.getGraphics().drawImage(
										mi,
										textX
										+ 5
										+ ctx.getGraphics()
										.getFontMetrics()
										.stringWidth(text),
										i
										* itemHeight
										+ itemHeight / 2
										- mi.getHeight(null)
										/ 2, null);
							}

		}
	}

	@Override
	public int getHeight() {
		// Zero rows give zero height.
		return itemHeight * items.size();
	}

	@Override
	public int getWidth() {
		return width;
	}

	// implementation methods

	public void updateHover(Point2D localPoint) {
		// Integer division picks the row: with itemHeight 30, y 75 gives row 2. Points past the
		// last row give indexes that dispatchMouseEvent range-checks before use.
		hoverIndex = (int) (localPoint.getY() / itemHeight);
	}

	public void setActionListener(ActionListener helper) {
		// Only one listener is kept; a later call replaces it, and null stops actions.
		listener = helper;
	}

	@Override
	public void collectObservers(Set acc) {
		// All six background images are handed over, including ones left null.
		collectInto(acc, firstItemImage);
		collectInto(acc, itemImage);
		collectInto(acc, lastItemImage);
		collectInto(acc, firstSelectedImage);
		collectInto(acc, selectedImage);
		collectInto(acc, lastSelectedImage);
	}

	public String[] getItemNames() {
		String[] itemNames = new String[items.size()];
		for (int i = 0; i < items.size(); i++) {
			// Names come back in row order.
			itemNames[i] = ((Object[]) items.elementAt(i))[3].toString();
		}
		return itemNames;
	}

	public String getTag() {
		// Names the bitmap that renderContent loads through the host for marked rows; null selects
		// the text marker.
		return tag;
	}
}
