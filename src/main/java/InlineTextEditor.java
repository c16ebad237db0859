/*
 * Draws an editable text box as a scene item: a hidden EditableText keeps the text, caret and
 * selection, and a FontUtil pane displays them. Each refresh copies the field's text into the
 * pane, passing it through the pattern replacements and inserting selection and caret marks, while
 * keeping the pane's caret index. Mouse presses and drags, arrow keys and page keys move the
 * field's caret to offsets computed by the pane. Key events reach this item only between onAttach
 * and onDetach, which register it on the container, and each one is also passed to an optional
 * extra key listener. An optional scroll-bar popup is created lazily by getPopup and repositioned
 * whenever the width is set.
 */
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.Set;

import javax.swing.event.ChangeEvent;

public class InlineTextEditor extends SceneItem implements KeyListener {
	
	private FontUtil pane;
	private EditableText input;
	
	/**
	 * When false, text is laid out in device pixels: the pane is resized to the transformed size
	 * at each paint.
	 */
	private boolean scaled;
	
	private int height;
	private int width;
	
	/**
	 * Horizontal widening of the paint clip on each side.
	 */
	private int marginX;
	private int marginY;
	
	private Cursor cursor;
	
	/**
	 * Regular expressions applied in order to the shown text, each replaced by the entry at the
	 * same index in replacements. Extra entries in the longer array are ignored.
	 */
	public String[] patterns;
	public String[] replacements;
	
	private int borderWidth;
	private Color borderColor;
	private Color backgroundColor;
	
	/**
	 * Null until getPopup is first called; while null, no scroll-bar room is reserved and
	 * layoutPopup does nothing.
	 */
	private BorderedWidget popup;
	/**
	 * True between onAttach and onDetach. The caret mark and the change report in refresh depend
	 * on it.
	 */
	private boolean listening;
	
	/**
	 * Extra listener that is handed every key event this editor receives.
	 */
	private KeyListener keyListener;
	
	/**
	 * An editor of the given text in a width by height box with a border; scaled lays the text out
	 * in scene units, otherwise in device pixels.
	 */
	public InlineTextEditor(int depth, String label, Canvas canvas, String text, int width, int height, boolean scaled,
			int borderWidth, Color borderColor, Color backgroundColor) {
		super(depth, label);
		this.pane = new FontUtil((Clock) canvas.getHost(), width, height, false, false, true, false);
		this.input = new EditableText(text, canvas);
		// The field is never shown: it is sized and painted once here, because Swing moves a caret
		// by lines and visual positions only in a text field that has a size and has been painted.
		this.input.setSize(width, height);
		this.input.paint(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics());
		this.scaled = scaled;
		this.width = width;
		this.height = height;
		// Room for the caret mark at the left and right edges.
		this.marginX = 1;
		this.marginY = 0;
		this.cursor = Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR);
		this.patterns = new String[0];
		this.replacements = new String[0];
		this.borderWidth = borderWidth;
		this.borderColor = borderColor;
		this.backgroundColor = backgroundColor;
		this.popup = null;
		this.listening = false;
		this.keyListener = null;
		// refresh must come after every field is set, since it reads the width, the patterns and
		// the popup.
		refresh();
	}
	
	public SceneItem getPopup(Canvas canvas) {
		if(popup == null) {
			// The popup's height leaves out the top and bottom border; height 100 with border 2
			// gives 96. setWidth then runs again so the view narrows if the scroll bar is needed.
			popup = new BorderedWidget(getDepth(), canvas, getLabel() + StringTable.get(7042), 17, getHeight() - borderWidth * 2, pane.scroller.getScrollBar());
			popup.setDescription(getLabel());
			setWidth(getWidth());
		}
		return popup;
	}
	
	public FontUtil getPane() {
		return pane;
	}
	
	public boolean needsScrollBar() {
		if(popup == null) {
			return false;
		}
		// The scroller is updated first so that its enabled state matches the current content.
		pane.updateScroller();
		return pane.scroller.getScrollBar().isEnabled();
	}
	
	@Override
	protected void renderContent(RenderContext context) {
		Graphics2D graphics = context.getGraphics();
		Shape clip = graphics.getClip();
		AffineTransform transform = context.getTransform();
		int w = this.width;
		int h = this.height;
		double scaleX = transform.getScaleX();
		double scaleY = transform.getScaleY();
		FontUtil fontUtil = getPane();
		
		graphics.setColor(backgroundColor);
		graphics.fillRect(0, 0, getWidth(), getHeight());
		graphics.setColor(borderColor);
		// The border is borderWidth nested one-pixel rectangles, each inset one pixel more; width
		// 2 draws at insets 0 and 1.
		for(int i = 0; i < borderWidth; i++) {
			graphics.drawRect(i, i, getWidth() - 2 * i - 1, getHeight() - 2 * i - 1);
		}
		
		// The display takes the transformed size and translation, and the graphics scale is undone
		// so the text is not scaled twice.
		if(!scaled) {
			int tx = 0;
			int ty = 0;
			if(transform != null) {
				tx = (int) transform.getTranslateX();
				ty = (int) transform.getTranslateY();
			}
			w = (int) (this.width * scaleX);
			h = (int) (this.height * scaleY);
			
			Rectangle bounds = fontUtil.display.getBounds();
			// At an unchanged size the display is only moved; a new size forces a relayout.
			if(bounds.width == w && bounds.height == h) {
				fontUtil.setLocation(tx, ty);
			}
			else {
				fontUtil.display.setBounds(tx, ty, w, h);
				fontUtil.relayout();
			}
			
			graphics.scale(1d/scaleX, 1d/scaleY);
		}
		
		// render component
		try {
			
			// The clip grows by the margins so a caret mark at the edge stays visible, but it
			// never goes past the existing clip.
			Rectangle rectangle = new Rectangle(0-marginX, 0-marginY, w+2*marginX, h+2*marginY);
			Rectangle bounds = graphics.getClip().getBounds();
			if(bounds != null) {
				rectangle = rectangle.intersection(bounds);
			}
			graphics.setClip(rectangle);
			fontUtil.display.paint(graphics);
			
		} finally {
			// The scale is restored before the clip so that the saved clip is set back under the
			// original transform.
			if(!scaled) {
				graphics.scale(scaleX, scaleY);
			}
			graphics.setClip(clip);
			// A change flagged by refresh is reported to the change listener once, at paint time,
			// and then cleared.
			if(fontUtil.isChanged() && super.changeListener != null) {
				fontUtil.setChanged(false);
				super.changeListener.stateChanged(new ChangeEvent(this));
				fontUtil.display.refreshView();
			}
		}
		if(ownsPointer(context)) {
			context.setCursor(input.getCursor());
		}
	}

	public String getText() {
		return input.getText();
	}

	@Override
	public int getHeight() {
		return height;
	}

	public void setWidth(int width) {
		this.width = width;
		// The popup is placed before the pane is resized, and needsScrollBar is checked again just
		// below.
		layoutPopup();
		// When the scroll bar is needed, 18 pixels are taken from the view width to make room
		// for the scroll bar.
		int popupWidth = getWidth() - (needsScrollBar()? 18 : 0);
		getPane().setViewSize(popupWidth, getHeight());
		getPane().setBounds(0, 0, popupWidth, getHeight());
		getPane().display.setBounds(0, 0, popupWidth, getHeight());
	}

	public void layoutPopup() {
		if(popup == null) {
			return;
		}
		// The popup is centered and then shifted left by the border width; width 200, popup width
		// 18 and border 2 give 100 - 9 - 2 = 89.
		int x = getWidth()/2 - popup.getWidth()/2 - borderWidth;
		int y = borderWidth/2;
		if(popup != null) {
			popup.getComponent().repaint();
		}
		// The same transition is used in both cases; only the sixth argument differs, -1 while
		// the scroll bar is needed and 0 otherwise.
		if(needsScrollBar()) {
			popup.addEffect(new Transition(0, x, y, 1f, 0f, -1, false));
		}
		else {
			popup.addEffect(new Transition(0, x, y, 1f, 0f,  0, false));
		}
	}

	@Override
	public int getWidth() {
		return width;
	}

	private final EditableText getTextField() {
		return input;
	}

	@Override
	public boolean isTransparent() {
		// True whenever the field exists, which holds from construction on; focus traversal treats
		// such items as candidates.
		return getTextField() != null;
	}

	@Override
	public void onDetach() {
		EditableText editable = getTextField();
		if(editable != null) {
			editable.detach();
		}
		Canvas canvas = getContainer();
		if(canvas != null) {
			canvas.removeKeyListener(this);
		}
		// With listening cleared, refresh draws no caret mark and reports no change.
		listening = false;
		refresh();
	}

	@Override
	public void onAttach() {
		EditableText editable = getTextField();
		if(editable != null) {
			editable.attach();
		}
		// Unlike onDetach, this call expects the container to be present.
		getContainer().addKeyListener(this);
		listening = true;
		refresh();
	}

	@Override
	public void setCursor(Cursor cursor) {
		this.cursor = cursor;
	}

	@Override
	public Cursor getCursor() {
		return cursor;
	}

	@Override
	public void dispatchMouseEvent(MouseEvent event) {
		
		int modifiers = event.getModifiers();
		boolean shift = ((modifiers & MouseEvent.SHIFT_MASK) != 0);
		boolean alt = ((modifiers & MouseEvent.ALT_MASK) != 0);
		boolean ctrl = ((modifiers & MouseEvent.CTRL_MASK) != 0);
		boolean button = ((modifiers & MouseEvent.BUTTON1_MASK) != 0);
		
		Point2D point = new Point2D.Double(event.getX(),event.getY());
		invertInPlace(point);
		
		if(event.getID() == MouseEvent.MOUSE_DRAGGED) {
			// The offset is clamped to the range from 0 to the text length; -1 from the pane
			// becomes 0, and 12 on a 10-character text becomes 10.
			int caret = Math.max(0, Math.min(pane.getOffsetAt((int) point.getX(), (int) point.getY(), false), input.getText().length()));
			event.consume();
			// A drag with button 1 moves the caret but keeps the anchor, which extends the
			// selection.
			if(button) {
				moveCaret(caret, false);
				refresh();
			}
		}
		else if(event.getID() == MouseEvent.MOUSE_PRESSED) {
			int caret = Math.max(0, Math.min(pane.getOffsetAt((int) point.getX(), (int) point.getY(), false), input.getText().length()));
			if(button) {
				moveCaret(caret, true);
			}
			// The view refreshes on every press, even one without button 1.
			refresh();
		}
	}

	@Override
	public boolean hasUserData() {
		return true;
	}

	private final void refresh() {
		// The shown text is saved before rebuilding so that a typed edit can be detected. The
		// pane's caret index is kept across resetText and restored after the new content.
		String shown = getPane().getText();
		setWidth(getWidth());
		getPane().prepareText();
		int caret = getPane().display.getCaretIndex();
		getPane().resetText();
		applyText(input.getText());
		getPane().display.setCaretIndex(caret);
		getPane().commitChanges();
		// The text changes while the editor listens to the keys only by typing; the next paint
		// reports such an edit.
		if(listening && !shown.equals(getPane().getText())) {
			getPane().setChanged(true);
		}
		requestRepaint();
		pane.display.updateView();
		if(popup != null) {
			popup.requestRepaint();
		}
	}

	// Rebuilds the displayed text with selection and caret markers inserted.
	private final void applyText(String s) {
		
		int caret = input.getCaretPosition();
		int selectionStart = input.getSelectionStart();
		int selectionEnd = input.getSelectionEnd();
		boolean active = listening && getContainer() != null && getContainer().isFocused(this);
		// The caret mark appears only when the editor is attached, listening and focused, and the
		// caret lies within the text.
		boolean safeInsert = active && caret > -1 && caret <= s.length();
		// A selection counts only when it is non-empty and lies within the text; a start equal to
		// the end means none.
		boolean safeSelection = -1 < selectionStart && selectionStart < selectionEnd && selectionEnd <= s.length();
		if(!safeInsert && !safeSelection) {
			setPlainText(s);
		}
		else {
			if(!safeSelection) {
				selectionStart = -1;
				selectionEnd = -1;
			}
			if(!safeInsert) {
				caret = -1;
			}
			// Positions are visited as start, caret, end, and each one cuts the text there; -1
			// entries are skipped. For "abcdef" with selection 1 to 3 and caret 3, the result is
			// a, start mark, bc, end mark, caret mark, def.
			int[] array = new int[] { selectionStart, caret, selectionEnd };
			int last = 0;
			boolean selectionStartMarked = false;
			boolean selectionEndMarked = false;
			boolean caretPending = true;
			StringBuilder builder = new StringBuilder();
			for(int i=0;i<array.length;i++) {
				int current = array[i];
				if(current > -1) {
					// Replacements run on each segment separately, so a pattern cannot match
					// across a mark.
					builder.append(applyReplacements(s.substring(last, current)));
					if((current == selectionStart) && !selectionStartMarked) {
						selectionStartMarked = true;
						builder.append(FontUtil.SELECTION_START_MARK);
					}
					else if((current == selectionEnd) && !selectionEndMarked) {
						selectionEndMarked = true;
						builder.append(FontUtil.SELECTION_END_MARK);
					}
					else if(current == caret) {
						if(caretPending) {
							caretPending = false;
							builder.append(FontUtil.CARET_MARK);
						}
					}
					else {
						builder.append(StringTable.get(7015));
					}
					last = current;
				}
			}
			builder.append(applyReplacements(s.substring(last)));
			
			pane.setContent(builder.toString(), false, false);
			pane.display.updateView();
		}
	}

	private final void setPlainText(String s) {
		// With no valid caret or selection, the text is shown without any marks.
		getPane().setContent(applyReplacements(s),false, false);
	}

	private final String applyReplacements(String text) {
		for(int i=0;i<Math.min(patterns.length, replacements.length);i++) {
			// replaceAll treats each pattern as a regex, and a $ in a replacement refers to a
			// group.
			text = text.replaceAll(patterns[i], replacements[i]);
		}
		return text;
	}

	// KeyListener interface
	
	public void keyPressed(KeyEvent event) {
		int modifiers = event.getModifiers();
		boolean shift = ((modifiers & KeyEvent.SHIFT_MASK) != 0);
		boolean alt = ((modifiers & KeyEvent.ALT_MASK) != 0);
		boolean ctrl = ((modifiers & KeyEvent.CTRL_MASK) != 0);
		int caret = -1;
		if(event.getKeyCode() == KeyEvent.VK_UP) {
			event.consume();
			// Up targets the pane's top point and Down its bottom point, and the pane decides the
			// offset. Without Shift the anchor resets; with Shift the selection extends.
			Point point = pane.getTopPoint();
			if(point != null) {
				caret = pane.getOffsetAt(point.x, point.y, true);
				moveCaret(caret, (shift == false));
			}
		}
		else if(event.getKeyCode() == KeyEvent.VK_DOWN) {
			event.consume();
			Point point = pane.getBottomPoint();
			if(point != null) {
				caret = pane.getOffsetAt(point.x, point.y, false);
				moveCaret(caret, (shift == false));
			}
		}
		else if(event.getKeyCode() == KeyEvent.VK_PAGE_UP) {
			event.consume();
			Point point = pane.getTopPoint();
			if(point != null) {
				caret = pane.getOffsetAt(point.x, point.y-pane.getHeight(), true);
				moveCaret(caret, (shift == false));
			}
		}
		else if(event.getKeyCode() == KeyEvent.VK_PAGE_DOWN) {
			event.consume();
			Point point = pane.getBottomPoint();
			if(point != null) {
				// Page down aims one pane height below the bottom visible point.
				caret = pane.getOffsetAt(point.x, point.y+pane.getHeight(), false);
				moveCaret(caret, (shift == false));
			}
		}
		// refresh runs for every press, and the extra listener then sees the event, including
		// consumed arrow keys.
		refresh();
		if(keyListener != null) {
			keyListener.keyPressed(event);
		}
	}

	/**
	 * A negative offset puts the caret at 0 and drops the selection, whatever resetAnchor is.
	 */
	private final void moveCaret(int caret, boolean resetAnchor) {
		if(caret > -1) {
			if(resetAnchor) {
				input.setCaretPosition(caret);
			}
			else {
				input.moveCaretPosition(caret);
			}
		}
		else {
			input.setCaretPosition(0);
		}
	}

	public void keyReleased(KeyEvent event) {
		if(keyListener != null) {
			keyListener.keyReleased(event);
		}
		// Refreshing after the release picks up the text that the field took in from typing.
		refresh();
	}

	public void keyTyped(KeyEvent event) {
		if(keyListener != null) {
			keyListener.keyTyped(event);
		}
	}
	
	@Override
	public void requestRepaint() {
		super.requestRepaint();
	}

	@Override
	public void collectObservers(Set set) {
		// do nothing
	}

	public void setKeyListener(KeyListener keyListener) {
		this.keyListener = keyListener;
	}

	@Override
	public Component getComponent() {
		// The hidden field, which holds the text and caret.
		return input;
	}
}
