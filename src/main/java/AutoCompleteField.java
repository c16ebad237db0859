/*
 * Text input that offers prefix-matched completions from a fixed list in a PopupList. Every key
 * event goes through updateSuggestions, which filters the list case-insensitively and reopens the
 * popup. Choosing an entry there comes back through actionPerformed and replaces the text.
 * renderContent paints a state-coloured box with a clear cross at the right, then the greyed rest
 * of the selected suggestion behind the typed text, then the text or a hint. dispatchMouseEvent
 * clears the field when the cross is pressed.
 */
import java.awt.Color;
import java.awt.Cursor;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.Vector;

public class AutoCompleteField extends BorderedWidget implements ActionListener
{
	private final EditableText textField;
	/**
	 * Own size, kept apart from the text field, which setWidth makes 20 pixels narrower to leave
	 * room for the cross.
	 */
	private int width;
	private int height;
	private boolean strict;
	private String[] suggestions;
	private Color background;
	private Color selectedColor;
	private Color errorColor;
	private Color borderColor;
	private Color crossColor;
	private Color defaultHintColor;
	private int fontSize = 12;
	/**
	 * Created lazily by ensurePopup, which also runs from getPopup, isInteractive and every key
	 * event.
	 */
	private PopupList suggestionPopup;
	private int spacing = 4;
	private String hint = null;
	private Color hintColor;

	/**
	 * Only cleared in this class, by updateSuggestions and by pressing the cross; while set, the
	 * box is filled with errorColor.
	 */
	private boolean invalid = false;
	private String text;

	public AutoCompleteField(int depth, String label, Canvas canvas)
	{
		super(depth, canvas, label, 0, 0, new EditableText("", canvas));

		textField = (EditableText) getComponent();
		textField.setFont(FontUtil.createFont(false, false, fontSize));

		textField.addKeyListener(new KeyHandler());
		setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));

		setTextColor(Color.black);

		textField.setBackground(Color.black);

		background = Color.white;
		// Equal to background, so focus shows no change until resetSelectedColor or
		// setSelectedColor is called.
		selectedColor = background;

		errorColor = Color.red;
		borderColor = new Color(133, 150, 174);

		crossColor = Color.blue;
		defaultHintColor = new Color(174, 174, 174);
		hintColor = defaultHintColor;
	}

	public PopupList getPopup()
	{
		ensurePopup();
		return suggestionPopup;
	}

	public void setTextColor(Color c)
	{
		textField.setForeground(c);
	}

	public void resetSelectedColor()
	{
		setSelectedColor(new Color(253, 255, 215));
	}

	public void setSelectedColor(Color g)
	{
		selectedColor = g;
	}

	@Override
	protected void renderContent(RenderContext ctx)
	{
		Graphics2D graphics = ctx.getGraphics();

		if (invalid)
			// Color Red
			graphics.setColor(errorColor);
		else
			if (getContainer() != null && getContainer().isFocused(this))
				graphics.setColor(selectedColor);
			else
				// Color White
				graphics.setColor(background);

		graphics.fillRect(0, 0, getWidth(), getHeight());

		graphics.setColor(borderColor);

		graphics.drawRect(0, 0, getWidth(), getHeight());

		graphics.setColor(crossColor);

		// Clear button: a small cross near the right edge
		int midX = getWidth() - 9;
		// For width 200 and height 24, the cross spans x 188 to 194 and y 9 to 15. The second pair
		// of lines, shifted one pixel right, thickens it.
		int midY = getHeight() / 2;
		int maxX = midX + 3;
		int minX = midX - 3;
		int maxY = midY + 3;
		int minY = midY - 3;

		graphics.drawLine(maxX, maxY, minX, minY);
		graphics.drawLine(maxX, minY, minX, maxY);

		graphics.drawLine(maxX + 1, maxY, minX + 1, minY);
		graphics.drawLine(maxX + 1, minY, minX + 1, maxY);

		// Ghost suggestion, text and hint are all drawn 5 pixels in from the left edge.
		graphics.translate(5, 0);

		FontMetrics fm = graphics.getFontMetrics();

		if (suggestionPopup != null && suggestionPopup.getSelectedItem() != null)
		{
			graphics.setColor(defaultHintColor);

			String typed = textField.getText();
			graphics.setFont(textField.getFont());
			String suggestion = "";

			if (suggestionPopup.getSelectedItem() == null)
				suggestion = suggestionPopup.getItems()[0];
			else
				suggestion = suggestionPopup.getSelectedItem();

			// Draw the untyped rest of the fitted suggestion behind the typed text
			suggestion = FontUtil.truncateWithSuffix(suggestion, getWidth() - 25, graphics.getFont(), "");
			// The suggestion is first cut to width minus 25 with no suffix. Only lengths are
			// compared, so typed "ber" with suggestion "Berlin" draws the remaining "lin" just
			// after the typed text's width.
			if (suggestion.length() > typed.length())
				graphics.drawString(suggestion.substring(typed.length()), fm.stringWidth(typed), fm.getAscent() + 2);
		}

		if (textField.getText().length() > 0)
		{
			graphics.setColor(textField.getForeground());
			super.renderContent(ctx);
		}
		else if (getHint() != null && (suggestionPopup == null || suggestionPopup.getSelectedItem() == null))
		{
			// The hint shows only when the field is empty and no suggestion is selected.
			graphics.setColor(hintColor);
			graphics.drawString(getHint(), 0, fm.getAscent() + 2);
		}
	}

	@Override
	public int getHeight()
	{
		return height;
	}

	@Override
	public int getWidth()
	{
		return width;
	}

	public void setValue(String s)
	{
		text = s;
		textField.setText(s);
	}

	public void setSuggestions(String[] s)
	{
		suggestions = s;
	}

	public void setActive(boolean b)
	{
		strict = b;
	}

	public void setWidth(int i)
	{
		width = i;
		textField.setSize(width - 20, textField.getHeight());
	}

	@Override
	public void setHeight(int i)
	{
		height = i;
		textField.setSize(textField.getWidth(), i);
	}

	@Override
	public boolean hasUserData()
	{
		return true;
	}

	private class KeyHandler implements KeyListener
	{
		public void keyPressed(KeyEvent e)
		{
			// Presses, typed characters and releases all refresh the list, so one character key
			// can filter it up to three times.
			keyTyped(e);
		}

		public void keyReleased(KeyEvent e)
		{
			if (e.getKeyCode() == KeyEvent.VK_TAB || e.getKeyCode() == KeyEvent.VK_ENTER)
			{
				// Tab and Enter are left to an open popup
				if (suggestionPopup == null || !suggestionPopup.open)
					keyTyped(e);
			}
			else
				keyTyped(e);
		}

		public void keyTyped(KeyEvent e)
		{
			updateSuggestions();
		}
	}

	@Override
	public void dispatchMouseEvent(MouseEvent e)
	{
		// Hit box of the clear cross
		int midX = getWidth() - 9;
		int midY = getHeight() / 2;
		int maxX = midX + 3;
		int minX = midX - 3;
		int maxY = midY + 3;
		int minY = midY - 3;

		Point2D mouseCursor = toLocalPointLenient(e.getX(), e.getY());
		int mouseX = (int) mouseCursor.getX();
		int mouseY = (int) mouseCursor.getY();

		// The hit box reaches one pixel further right than the cross, covering its thickened
		// stroke.
		if (minX <= mouseX && mouseX <= maxX + 1 && minY <= mouseY && mouseY <= maxY)
		{
			if (e.getID() == MouseEvent.MOUSE_PRESSED)
			{
				// Clearing does not refresh the suggestion list; that waits for the next key
				// event.
				textField.setText("");
				invalid = false;
			}

			setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		}

		else
			setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
	}

	public void ensurePopup()
	{
		if (suggestionPopup == null)
		{
			// The popup keeps the array given here; later setSuggestions calls reach it only
			// through setItems in updateSuggestions.
			suggestionPopup = new PopupList(this, null, suggestions, this);

			suggestionPopup.setFontSize(textField.getFont().getSize());
		}
	}

	private final void updateSuggestions()
	{
		ensurePopup();

		if (suggestions != null && suggestions.length != 0)
		{
			// An empty field matches every suggestion.
			String code = textField.getText().toLowerCase();

			// If the lowercased text ends with the table string, its last character is dropped
			// before matching.
			if (code.endsWith(StringTable.get(28436)))
				code = code.substring(0, code.length() - 1);

			// Matches keep the order and casing they have in suggestions.
			Vector likely = new Vector();

			for (int i = 0; i < suggestions.length; i++)
				if (suggestions[i].toLowerCase().startsWith(code))
					likely.add(suggestions[i]);

			invalid = false;

			String[] values = new String[likely.size()];

			for (int i = 0; i < likely.size(); i++)
				values[i] = likely.get(i).toString();

			suggestionPopup.setItems(null, values);
			suggestionPopup.filter = textField.getText();

			suggestionPopup.openCentered();
		}
		else
		{
			// With no suggestions, the popup is closed and emptied.
			suggestionPopup.close();
			suggestionPopup.setItems(null, null);
		}
	}

	public void onHide()
	{
	}

	public void actionPerformed(ActionEvent e)
	{
		String command = e.getActionCommand();

		if (command == null)
			return;

		textField.setText(command);
	}

	public void setHint(String s)
	{
		hint = s;
	}

	@Override
	public boolean isInteractive()
	{
		ensurePopup();
		// True while the popup is open; calling it creates the popup if needed.
		return getPopup().open;
	}

	public String getHint()
	{
		return hint;
	}

	public void setFontSize(int i)
	{
		// Changes only the size, keeping the current family and style, and passes the size on to
		// an existing popup.
		textField.setFont(textField.getFont().deriveFont((float) i));

		if (suggestionPopup != null)
			suggestionPopup.setFontSize(i);
	}

	public void setSelectionColor(Color c)
	{
		selectedColor = c;
	}

}
