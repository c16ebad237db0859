/*
 * A scene item that draws a one-line selector showing the selected item's text with an arrow
 * bitmap. On mouse release, or while focused on Enter, arrow or page keys, it opens a PopupList of
 * the items. Selection changes arrive through actionPerformed, which matches the command against
 * items, updates selectedIndex, rebuilds the font, repaints and then notifies the registered
 * selection listeners. The font and text height are measured lazily on first render and again on
 * each selection change. setContainer moves the key listener registration from one canvas to the
 * next.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.util.Set;

import javax.swing.event.EventListenerList;

public class ComboBox extends SceneItem implements ActionListener, KeyListener {
    public int width, height;
    private final ResourceLoader resources;
    private EventListenerList listeners;
    /**
     * Index into items. A value of -1 or any out-of-range value renders as empty text, but
     * setSelectedIndex accepts only 0 to items.length - 1.
     */
    private int selectedIndex;
    private String[] items;
    private int borderWidth;
    private Color borderColor, backgroundColor, highlightColor, textColor;
    private Color[] gradientColors;
    private Color shadowColor, arrowColor, selectedColor;
    /**
     * A textHeight of -1 marks the font as not yet measured, and renderContent calls updateFont
     * while it is negative or font is null.
     */
    private int fontSize = 12, fontStyle = Font.PLAIN, textHeight = -1;
    private Font font;
    private PopupList popup = null;
    /**
     * Runs parallel to items and may be null; the entry at selectedIndex forms the arrow bitmap
     * key in renderContent.
     */
    private final String[] displayItems;
    /**
     * Read only through isActive; the popup's own active flag comes from the argument to open
     * instead.
     */
    private boolean active2;

    public ComboBox(String label, int depth, int selectedIndex, String[] items, String[] displayItems, ResourceLoader resources) {
        super(depth, label);
        this.listeners = new EventListenerList();
        this.displayItems = displayItems;
        this.resources = resources;
        this.items = items;
        this.selectedIndex = selectedIndex;
        this.borderWidth = 1;
        this.borderColor = new Color(126, 143, 171);
        this.backgroundColor = Color.white;
        this.textColor = Color.black;
        this.shadowColor = new Color(112, 112, 112);
        this.selectedColor = Color.black;
        this.arrowColor = Color.white;
        gradientColors = new Color[]{new Color(242, 242, 242),
                new Color(235, 235, 235),
                new Color(219, 219, 219),
                new Color(207, 207, 207)};
    }

    public void setWidth(int width) {
        this.width = width;
    }

    @Override
    public int getWidth() {
        return this.width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    @Override
    public int getHeight() {
        return this.height;
    }

    @Override
    public boolean hasUserData() {
        return true;
    }

    @Override
    public void dispatchMouseEvent(MouseEvent mouseEvent) {
        // Only the release toggles the popup, and passing false means a popup first built by a
        // click is inactive.
        if (mouseEvent.getID() == MouseEvent.MOUSE_RELEASED) {
            open(false);
        }
    }

    /**
     * The popup is built lazily once and reused, so its active flag is fixed by whichever caller
     * opens it first. A second open while it is showing closes it instead of reopening.
     */
    private final void open(boolean active) {
        if (popup == null) {
            popup = new PopupList(this, this.displayItems, this.items, this);
            popup.setActive(active);
            popup.setFontSize(this.fontSize);
        }
        if (popup.open)
            popup.close();
        else {
            // Copying the selection before showing makes the popup start on the current item, even
            // if setSelectedIndex changed it while the popup was closed.
            popup.selectedIndex = this.selectedIndex;
            popup.openCentered();
        }
    }

    @Override
    protected void renderContent(RenderContext context) {
        Graphics2D g2d = context.getGraphics();

        if (this.highlightColor != null && getContainer() != null && getContainer().isFocused(this)) {
            g2d.setColor(this.highlightColor);
        } else {
            g2d.setColor(this.backgroundColor);
        }
        g2d.fillRect(0, 0, getWidth(), getHeight());
        g2d.setColor(this.borderColor);

        // Draws borderWidth nested outlines, each one pixel further in. For width 100 and
        // borderWidth 2 they span x 0..99 and 1..98.
        for (int i = 0; i < this.borderWidth; i++) {
            g2d.drawRect(i, i, getWidth() - 2 * i - 1, getHeight() - 2 * i - 1);
        }

        String text = ((this.selectedIndex > -1) && (this.selectedIndex < this.items.length)) ? this.items[this.selectedIndex] : "";
        // When displayItems covers the selected index, the key is a fixed prefix plus that display
        // entry; otherwise a fixed fallback key is loaded.
        String displayKey = (this.displayItems != null && this.selectedIndex > -1 && this.selectedIndex < this.displayItems.length) ? StringTable.get(1937) + this.displayItems[this.selectedIndex] : StringTable.get(453);
        Bitmap arrowImage = resources.loadBitmap(displayKey);
        // Measuring happens once here. Afterwards only actionPerformed and setSelectedIndex
        // rebuild the font, so setFontSize or a resize alone leaves it unchanged.
        if ((this.textHeight < 0) || (this.font == null)) {
            updateFont(text);
        }

        Painter.paintComboBox(g2d, getWidth(), getHeight(), arrowImage, getContainer(), this.textColor, this.font, this.textHeight, text, this.shadowColor, this.arrowColor, this.borderWidth, gradientColors, this.selectedColor);
    }

    private final void updateFont(String text) {
        // The font depends on the text, size, style and current width, so each selection may get a
        // different font. The textHeight that is kept is the metrics' full line height.
        this.font = StyledText.createFont(text, this.fontSize, this.fontStyle, getWidth(), null);
        FontMetrics fontMetrics = Toolkit.getDefaultToolkit().getFontMetrics(this.font);
        this.textHeight = fontMetrics.getAscent();
        this.textHeight = getHeight();
        this.textHeight = fontMetrics.getHeight();
    }

    public void actionPerformed(ActionEvent actionEvent) {
        String cmd = actionEvent.getActionCommand();
        // A null command returns before the listeners run, so they are not notified.
        if (cmd == null)
            return;
        for (int i = 0; i < this.items.length; i++) {
            // If items repeat, the first equal item wins. When nothing matches, the selection
            // stays as it was, but the listeners below are still notified.
            if (!this.items[i].equals(cmd)) continue;
            this.selectedIndex = i;
            updateFont(this.items[this.selectedIndex]);
            requestRepaint();
            break;
        }
        Object[] listenersList = this.listeners.getListenerList();
        // EventListenerList stores class and listener in alternating slots, so stepping back by
        // two from the end notifies the newest listener first. Each listener gets a fresh event
        // from this combo with a null command.
        for (int i = listenersList.length - 2; i >= 0; i -= 2) {
            if (listenersList[i] == ActionListener.class) {
                ((ActionListener) listenersList[i + 1]).actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
            }
        }
    }

    public void addSelectionListener(ActionListener actionListener) {
        this.listeners.add(ActionListener.class, actionListener);
    }

    public void setSelectedIndex(int selectedIndex) {
        if (selectedIndex >= 0 && selectedIndex < this.items.length) {
            this.selectedIndex = selectedIndex;
            updateFont(this.items[selectedIndex]);
            requestRepaint();
        } else {
            throw new IllegalArgumentException(StringTable.get(-32630));
        }
    }

    public void setFontSize(int fontSize) {
        // A popup that already exists gets the new size at once, and one not yet built gets it
        // when open creates it. This combo's own font keeps the old size until the next selection
        // change.
        this.fontSize = fontSize;
        if (popup != null) {
            popup.setFontSize(fontSize);
        }
    }

    @Override
    public void collectObservers(Set imageObservers) {
    }

    public int getSelectedIndex() {
        return this.selectedIndex;
    }

    public String getSelectedItem() {
        if ((this.selectedIndex >= 0) &&
                (this.selectedIndex < this.items.length) &&
                (this.items.length > 0))
            return this.items[this.selectedIndex];
        return null;
    }

    /**
     * Returns the backing array itself, so changes made to it show up here.
     */
    public String[] getItems() {
        return this.items;
    }

    public void setActive(boolean active2) {
        this.active2 = active2;
    }

    public boolean isActive() {
        return this.active2;
    }

    public void keyPressed(KeyEvent keyEvent) {
        handleKey(keyEvent);
    }

    public void keyReleased(KeyEvent keyEvent) {
        handleKey(keyEvent);
    }

    public void keyTyped(KeyEvent keyEvent) {
        handleKey(keyEvent);
    }

    public void handleKey(KeyEvent keyEvent) {
        // All three key callbacks land here. Key-typed events carry VK_UNDEFINED as their key
        // code, so only presses and releases of Enter, the arrows and the page keys get through,
        // and only while the combo is focused.
        if ((getContainer() != null && getContainer().isFocused(this)) && ((keyEvent.getKeyCode() == KeyEvent.VK_ENTER) || (keyEvent.getKeyCode() == KeyEvent.VK_UP) || (keyEvent.getKeyCode() == KeyEvent.VK_DOWN) || (keyEvent.getKeyCode() == KeyEvent.VK_LEFT) || (keyEvent.getKeyCode() == KeyEvent.VK_RIGHT) || (keyEvent.getKeyCode() == KeyEvent.VK_PAGE_DOWN) || (keyEvent.getKeyCode() == KeyEvent.VK_PAGE_UP))) {
            // Opening only when closed stops the release of the key that opened the popup from
            // closing it again; keys never close it.
            if (popup == null || !popup.open) {
                open(true);
            }
        }
    }

    @Override
    public boolean isTransparent() {
        return (this.items != null) && (this.items.length > 1);
    }

    @Override
    public boolean isInteractive() {
        return (this.popup != null) && (this.popup.open);
    }

    @Override
    public void setContainer(Canvas canvas) {
        // Unregistering from the old canvas first keeps a moved combo from receiving keys from
        // both canvases.
        if (getContainer() != null)
            getContainer().removeKeyListener(this);
        super.setContainer(canvas);
        if (canvas != null)
            canvas.addKeyListener(this);
    }

    public void setHighlightColor(Color highlightColor) {
        this.highlightColor = highlightColor;
    }
}
