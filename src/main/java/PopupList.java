/*
 * Drop-down list of text rows with optional icons, tied to an owner item and placed on a very high
 * layer of the owner's container. openAt adds the list to that container, registers it for mouse
 * and key events and moves it with a Transition; close removes those listeners and clears the
 * selection. The selection moves with arrow and page keys, first-letter keys and mouse position.
 * Choosing a row with Enter, Tab or a mouse release sends an ActionEvent carrying the row text;
 * Enter and a release on a row then close the list and send a second event with a null command.
 * renderContent works out how many rows fit in the visible clip, shows a JScrollBar when they do
 * not, and paints the rows.
 */
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.Point2D;
import java.util.Set;
import java.util.Vector;

import javax.swing.JScrollBar;

public class PopupList extends SceneItem implements MouseListener {

	SceneItem owner;
	PopupKeyHandler keyHandler;
	/**
	 * Navigation and choosing happen on key release; first-letter jumps happen on key press.
	 */
	public class PopupKeyHandler implements KeyListener {
		public void keyReleased(KeyEvent e) {
			if (!open)
				return;
			// After setActive(true), one release is swallowed and the flag is cleared; keyPressed
			// ignores keys until then.
			if (ignoreNextKey) {
				ignoreNextKey=false;
				return;
			}
			// Tab reports the selected row but keeps the list open; Enter also closes it and sends
			// the null-command event.
			if (e.getKeyCode() == KeyEvent.VK_TAB || e.getKeyCode() == KeyEvent.VK_ENTER) {
				if (getSelectedItem() != null) {
					ActionEvent zz = new ActionEvent(PopupList.this,
							ActionEvent.ACTION_PERFORMED, getSelectedItem());
					listener.actionPerformed(zz);
				}
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					close();
					e.consume();
					ActionEvent z = new ActionEvent(PopupList.this,
							ActionEvent.ACTION_PERFORMED, null);
					listener.actionPerformed(z);
				} else
					keyTyped(e);
			} else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
				close();
				e.consume();
			} else if (e.getKeyCode() == KeyEvent.VK_UP
					|| e.getKeyCode() == KeyEvent.VK_PAGE_UP) {
				if (!open)
					return;
				// A page is visibleRows rows, with at least 1 since visibleRows can be -1 after
				// setItems(null). From index 3, Page Up with 5 rows clamps to 0; Up from -1 also
				// gives 0.
				int  toAdd = Math.max((e.getKeyCode() == KeyEvent.VK_PAGE_UP ? (visibleRows): 1), 1);
				if (selectedIndex >= toAdd)
					selectedIndex -= toAdd;
				else
					selectedIndex = 0;
				scrollToSelection = true;
			} else if (e.getKeyCode() == KeyEvent.VK_DOWN
					|| e.getKeyCode() == KeyEvent.VK_PAGE_DOWN) {
				if (!open)
					return;
				int toAdd = Math.max((e.getKeyCode() == KeyEvent.VK_PAGE_DOWN ? (visibleRows): 1), 1);
				// Steps clamp to the last row: at 7 of 10 rows, Page Down by 5 gives 9. With no
				// rows, -1 < -1 fails and the index stays -1.
				if (selectedIndex < getItems().length - toAdd)
					selectedIndex += toAdd;
				else
					selectedIndex = getItems().length - 1;
				scrollToSelection = true;
			} else
				keyTyped(e);
			// Reached by every key that gets past the open and ignore checks, including Escape.
			requestRepaint();
		}

		public void keyTyped(KeyEvent e) {
		}

		public void keyPressed(KeyEvent e) {
			if (ignoreNextKey) {
				return;
			}
			char letter = e.getKeyChar();
			// Searches forward from the row after the selection, then wraps from the top up to the
			// row before it, so the same letter cycles through matches; with Apple, Avocado,
			// Banana and 0 selected, 'a' goes to 1, then back to 0.
			if (Character.isLetter(letter)) {
				letter = Character.toLowerCase(letter);
				for (int i = selectedIndex + 1; i < items.length; i++) {
					if (startsWithChar(items[i], letter)) {
						selectedIndex = i;
						scrollToSelection = true;
						return;
					}
				}
				for (int i = 0; i < selectedIndex; i++) {
					if (startsWithChar(items[i], letter)) {
						selectedIndex = i;
						scrollToSelection = true;
						return;
					}
				}
			}
			this.keyTyped(e);
		}
	}

	/**
	 * Layer Integer.MAX_VALUE - 100 keeps the list above ordinary items.
	 */
	public PopupList(SceneItem owner, String[] iconNames,String[] itemTexts, ActionListener onClick) {
		super(Integer.MAX_VALUE - 100);
		this.owner = owner;
		this.setItems(iconNames,itemTexts);
		this.listener = onClick;
		this.rowGap = 2;
		this.indent = 0;
		this.iconX=4;
		this.backgroundColor = Color.white;
		this.borderColor = new Color(126, 143, 171);
		this.foregroundColor = Color.black;
		this.fontSize = 12;
		this.fontStyle = Font.PLAIN;
		this.highlightColor = new Color(253, 255, 215);
		this.setDescription(owner.getLabel());
		// selectedIndex must be set before close, which may remove listeners from the
		// container.
		this.selectedIndex = -1;
		this.close();
		this.updateFonts();
		scrollBar = new JScrollBar();
		scrollBar.setUnitIncrement(1);
		scrollBar.setBlockIncrement(1);
		keyHandler = new PopupKeyHandler();
		// fullBounds makes every point count as inside, and lets rendering use the whole container
		// as its clip.
		fullBounds=true;
		scrollToSelection =true;
	}
	ActionListener listener;
	private String[] items;
	int previousIndex = -1;

	int selectedIndex;
	public boolean open = false;
	int indent;
	Color borderColor;
	Color backgroundColor;
	Color foregroundColor;
	Color highlightColor;
	/**
	 * Rows starting with this text, ignoring case, draw the matching prefix in bold.
	 */
	String filter;
	int fontSize;
	int fontStyle;
	Font normalFont;
	Font boldFont;
	int rowGap;
	int rowHeight;
	JScrollBar scrollBar;
	private int visibleRows;
	private String[] iconNames;
	boolean fullBounds;
	/**
	 * Set by key, letter and open actions; renderContent scrolls the selection into view once,
	 * then clears the flag.
	 */
	boolean scrollToSelection;

	@Override
	public boolean isInsideShape(Point2D pt) {
		if (fullBounds)
			return true;
		return super.isInsideShape(pt);
	}

	@Override
	protected void renderContent(RenderContext context) {
		Graphics2D g2 = context.getGraphics();
		Rectangle clipBounds = g2.getClipBounds();
		// Maps the container bounds back into local coordinates through the inverse transform so
		// the list can draw past its parent's clip; any exception keeps the previous clip.
		if (fullBounds){
			try {
				clipBounds=new Rectangle(this.getContainer().getSize());
				clipBounds = g2.getTransform().createInverse().createTransformedShape(clipBounds).getBounds();

				g2.setClip(clipBounds);
			} catch (Exception e) {
			}

		}
		int h = this.getHeight();
		boolean needScroll = false;
		int offY = 0;
		if (clipBounds != null) {
			Rectangle clip = new Rectangle(0, 0, this.getWidth(), this
					.getHeight());
			// The visible height is the part of the list inside the clip, less one pixel for the
			// border.
			h = clip.intersection(clipBounds).height - 1; // Allocate for border
			needScroll = (this.getItems().length * (this.rowHeight + this.rowGap)) > h;
			// With h 100, rowHeight 15 and rowGap 2: (100 - 4) / 17 + 1 = 6 rows. Six or more
			// items need a scrollbar, which drops this to 5 and h to 5 * 17 + 2 = 87.
			this.visibleRows = (h - 2 *  this.rowGap) /( this.rowHeight +  this.rowGap) + 1;
			if (needScroll) {
				this.visibleRows--;
				h = this.visibleRows * (this.rowHeight + this.rowGap) + rowGap;

				// offY is the index of the first shown row. A selection above the top becomes the
				// top row, capped so the last page stays full; one below the bottom becomes the
				// last row, so index 12 with 5 rows gives offY 8.
				offY = this.scrollBar.getValue();
				if (selectedIndex > -1) {
					if (this.scrollToSelection) {
						this.scrollToSelection = false;
						if (offY > this.selectedIndex) {
							offY = Math.min(this.selectedIndex,	this.items.length - this.visibleRows);
							this.scrollBar.setValue(offY);
						} else if (selectedIndex >= offY + this.visibleRows) {
							offY = selectedIndex - this.visibleRows + 1;
							if (offY < 0)
								offY = 0;
							this.scrollBar.setValue(offY);
						}
					}
				}
				// The range is 0 to the item count with extent visibleRows, so the value can reach
				// items.length - visibleRows.
				this.scrollBar.getModel().setMinimum(0);
				this.scrollBar.getModel().setExtent(this.visibleRows);
				this.scrollBar.getModel().setMaximum(this.items.length);
				this.scrollBar.setUnitIncrement(1);
				this.scrollBar.setBlockIncrement(1);
				// Apply the size to the scrollbar
				Dimension dim = new Dimension(17, h);
				this.scrollBar.setSize(dim);
				this.scrollBar.setPreferredSize(dim);
				this.scrollBar.setMaximumSize(dim);
				this.scrollBar.setMinimumSize(dim);
				this.scrollBar
						.setBounds((this.getWidth() - 19), 0, 19, h);
				this.scrollBar.doLayout();
			}
			this.scrollBar.setVisible(needScroll);
		}

		// Fonts are rebuilt on each paint because they are created with the current width.
		this.updateFonts();
		// Background
		g2.setColor(this.backgroundColor);
		g2.fillRect(0, 0, this.getWidth(), h);
		// Row text
		g2.setFont(this.normalFont);
		g2.setColor(this.foregroundColor);
		int i = 0;
		// y is the text baseline: the first row sits at rowHeight and each later row is rowHeight
		// + rowGap lower.
		int y = rowHeight;
		while (true) {
			if (i + offY >= this.getItems().length || i >= this.visibleRows)
				break;
			if (this.selectedIndex == i + offY) {
				g2.setColor(this.highlightColor);
				g2.fillRect(0, y - rowHeight + 1, this.getWidth(), rowHeight
						+ rowGap + rowGap);
				g2.setColor(this.foregroundColor);
			}
			String rowText = this.getItems()[i + offY];
			String imageKey = StringTable.get(1937);
			// The icon key is a fixed prefix plus the row's icon name when one exists, otherwise a
			// separate fixed key; an empty bitmap leaves the text at iconX, any other icon pushes
			// it right by the icon width plus 4.
			if (this.iconNames!=null && i+offY < iconNames.length) {
				imageKey+=iconNames[i+offY];
			}else
				imageKey=StringTable.get(453);
			Bitmap frame = getContainer().getHost().loadBitmap(imageKey);
			g2.drawImage(frame.getImage(), iconX,
					y - rowHeight-  ( rowHeight /2) + frame.getHeight(null)/2 + 1,
					null);
			int indent = iconX+ (frame== Bitmap.EMPTY? 0 :frame.getImage().getWidth(null)+4);
			// The matched prefix is drawn bold, then the rest in the normal font right after it;
			// both parts are truncated with a suffix to fit the remaining width.
			if (this.filter != null && this.filter.length() > 0
					&& rowText.toLowerCase().startsWith(
							this.filter.toLowerCase())) {
				g2.setFont(this.boldFont);
				String toDraw = FontUtil.truncateWithSuffix(rowText.substring(0,
						this.filter.length()), this.getWidth() - (indent << 1),
						g2.getFont(), StringTable.get(8218));
				g2.drawString(toDraw,indent, y);
				g2.setFont(this.normalFont);
				FontMetrics fm = Toolkit.getDefaultToolkit().getFontMetrics(
						this.boldFont);
				int filterWidth = fm.stringWidth(toDraw);
				g2.drawString(FontUtil.truncateWithSuffix(rowText
						.substring(this.filter.length()), this.getWidth()
						- (indent << 1) - filterWidth, g2.getFont(), StringTable.get(8218)),
						indent + filterWidth, y);
			} else {
				g2.setFont(this.normalFont);
				g2.drawString(FontUtil.truncateWithSuffix(rowText, this.getWidth() - indent,
						g2.getFont(), StringTable.get(8218)), indent, y);
			}
			i++;
			y+= rowHeight + this.rowGap;
		}
		if (needScroll) {
			// Translates to the scrollbar's x, paints it, then translates back so the border is
			// drawn in list coordinates.
			g2.translate(this.getWidth() - this.scrollBar.getWidth(), 0);
			this.scrollBar.paint(g2);
			g2.translate(-(this.getWidth() - this.scrollBar.getWidth()), 0);
		}
		// Draw border
		g2.setColor(this.borderColor);
		g2.drawRect(0, 0, this.getWidth(), h);
		if (this.ownsPointer(context)) {
			context.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
	}



	/**
	 * rowHeight comes from the normal font's metrics, so row layout follows fontSize.
	 */
	private final void updateFonts() {
		this.normalFont = StyledText.createFont(StringTable.get(-32727),
				this.fontSize, this.fontStyle, this.getWidth(), null);
		this.boldFont = StyledText.createFont( StringTable.get(-32727),
				this.fontSize, this.fontStyle | Font.BOLD, this.getWidth(), null);
		FontMetrics fm2 = Toolkit.getDefaultToolkit().getFontMetrics(
				this.normalFont);
		this.rowHeight = fm2.getHeight();
	}

	@Override
	public boolean hasUserData() {
		// Only an open list with a listener reports user data.
		return this.open  && this.listener!=null;
	}

	private boolean ignoreNextKey;

	@Override
	public void dispatchMouseEvent(MouseEvent e) {
		if (e.getID() == MouseEvent.MOUSE_EXITED) {
			// Leaving the list clears the highlight.
			selectedIndex=-1;
			return;
		}
		Point2D pt = toLocalPointLenient(e.getX(), e.getY());
		int scrollX=getWidth() -  scrollBar.getWidth();
	    // Points right of the scrollbar's left edge are forwarded to the scrollbar with x rebased
	    // to its own origin.
	    if (pt.getX() >scrollX) {
		  // Mouse on scrollbar
			MouseEvent me = new MouseEvent(this.scrollBar, e.getID(), e.getWhen(),
					e.getModifiers(), (int)pt.getX()-scrollX,(int) pt.getY(), e.getClickCount(),
					e.isPopupTrigger());
			this.scrollBar.dispatchEvent(me);
			return;
		}
		// Row under the pointer: with rowHeight 15 and gap 2, y = 40 gives row 2, or row 5 when
		// scrolled by 3. Any mouse event over the rows moves the selection there.
		int i = (int) (pt.getY() / ( this.rowHeight +  this.rowGap));
		if (this.scrollBar.isVisible()) {
			i += this.scrollBar.getValue();
		}
		selectedIndex=i;
		// Releases also go to the scrollbar so a drag on it ends; wheel events scroll by the wheel
		// rotation.
		if (this.scrollBar.isVisible() && e.getID()==MouseEvent.MOUSE_RELEASED) {
			MouseEvent me = new MouseEvent(this.scrollBar, e.getID(), e.getWhen(),
					e.getModifiers(),(int) pt.getX()-scrollX,(int) pt.getY(), e.getClickCount(),
					e.isPopupTrigger());
			this.scrollBar.dispatchEvent(me);
		} else if (this.scrollBar.isVisible() && e.getID()==MouseEvent.MOUSE_WHEEL) {
			MouseWheelEvent me = (MouseWheelEvent) e;
			int v=this.scrollBar.getValue();
			this.scrollBar.setValue(v + me.getWheelRotation());
			requestRepaint();
		}
		// A release on a valid row reports the item, closes the list, then sends a null command. A
		// release above the list or below the last row just closes it.
		if (e.getID() == MouseEvent.MOUSE_RELEASED && this.listener != null) {
			if (pt.getY() >= 0 && getItems().length> i) {
				ActionEvent zz = new ActionEvent(this,
						ActionEvent.ACTION_PERFORMED, getItems()[i]);
				listener.actionPerformed(zz);
				close();
				zz = new ActionEvent(this,
						ActionEvent.ACTION_PERFORMED, null);
				listener.actionPerformed(zz);
			} else
				close();
		}

	}



	private final KeyListener getKeyHandler() {
		return keyHandler;
	}

	/**
	 * Returns null for no items or any index out of range, including -1.
	 */
	public String getSelectedItem() {
		if (this.items==null)
			return null;
		return this.items.length > selectedIndex && selectedIndex >= 0 ? this.items[selectedIndex] : null;
	}

	@Override
	public int getHeight() {
		// Full height of all rows plus two gaps, regardless of clipping; 4 items with 15 + 2 give
		// 72.
		return ( this.getItems().length * ( this.rowHeight +  this.rowGap)+ rowGap + rowGap);
	}


	@Override
	public int getWidth() {
		// The list is always as wide as its owner.
		return this.owner.getWidth();
	}

	public void close() {
		selectedIndex = -1;
		if (this.getContainer()!=null){
			this.getContainer().removeMouseListener(this);
			this.getContainer().removeKeyListener(getKeyHandler());

		}
		this.open = false;
		// Adds a Transition with y 0 and a sixth argument of 0, where openAt passes the offset and
		// -1.
		this.addEffect(new Transition( 0, 0,0, 1F, 0f, 0, false));
	}

	@Override
	public boolean isTransparent() {
		return open;
	}

	public void openCentered() {
		// Offset is 1 + half the list height + half the owner height; a 72 px list under a 20 px
		// owner gives 47.
		this.openAt((1 + this.getHeight() / 2 + this.owner.getHeight() / 2));
	}

	public void openAt( int offY) {
		// Joins the owner's container when the owner has one and the list is not already in it.
		if (owner.getContainer()!=this.getContainer() && owner.getContainer()!=null){
			owner.getContainer().addItemNow(this);
		}

		// Listeners are added only when going from closed to open, so repeated openAt calls do not
		// register them twice.
		if (!this.open && this.getContainer()!=null) {
			this.getContainer().addMouseListener(this);
			this.getContainer().addKeyListener(getKeyHandler());
		}
		this.open = true;
		this.scrollToSelection = true;
		this.addEffect(new Transition( 0, 0,offY, 1F, 0f, -1, false));

		// Takes focus unless the owner, or the container item named by the owner's label, already
		// has it.
		if (this.getContainer()!=null && !this.getContainer().isFocused(owner) && !getContainer().isFocused(getContainer().getItemByName(owner.getLabel()))){
			getContainer().focusItem(this);

		}

	}

	/**
	 * The container mouse listener methods close the list on clicks, presses or releases outside
	 * both list and owner.
	 */
	public void mouseClicked(MouseEvent e) {
		closeIfOutside(e);
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	public void mousePressed(MouseEvent e) {
		closeIfOutside(e);
	}

	public void mouseReleased(MouseEvent e) {
		closeIfOutside(e);
	}

	/**
	 * Close popup if the event is completely outside the list and the owner.
	 */
	public void closeIfOutside(MouseEvent e) {
		if (this.getContainer()==null)
			return;
		// Hit-tests every item at the event point; a hit on the list or the owner keeps it open.
		Vector hitItems = getContainer().findItemsAtPosition(e.getX(), e.getY());
		if (this.open && !hitItems.contains(this) && !hitItems.contains(owner))
			close();
	}

	public void setItems(String[] iconNames,String[] itemTexts) {
		this.iconNames = iconNames;
		this.items = itemTexts;
		// A provisional row count until the next render works it out from the clip; -1 when no
		// items are given.
		visibleRows= itemTexts==null ? -1 : itemTexts.length;
	}

	public String[] getItems() {
		// Never returns null, so callers can use length directly.
		return this.items == null ? new String[0] : this.items;
	}

	public void selectItem(String item) {
		if (this.items == null) {
			selectedIndex = -1;
			return;
		}
		// Case-insensitive exact match; the first match wins and no match clears the selection.
		// The argument must be non-null.
		item = item.toLowerCase();
		for (int i = 0; i < this.items.length; i++) {
			if (this.items[i].toLowerCase().equals(item)) {
				selectedIndex = i;
				return;
			}
		}
		selectedIndex = -1;
	}

	public void setFontSize(int size) {
		this.fontSize = size;
	}

	@Override
	public void collectObservers(Set observers) {
	}

	/**
	 *
	 * Does the parameter string start with a specific character?
	 *
	 */
	private final boolean startsWithChar(String s, char charToCheck) {
		// Strings for which Clock.isEmpty is true never match.
		if (Clock.isEmpty(s))
			return false;
		return charToCheck == Character.toLowerCase(s.charAt(0));
	}

	int iconX;

	/**
	 * While set, keyPressed ignores keys and the next keyReleased is swallowed, which also clears
	 * the flag.
	 */
	public void setActive(boolean v) {
		this.ignoreNextKey=v;
	}
}
