/*
 * Draws a text input with a row of removable, draggable chips below it, and keeps the chip list in
 * step with a host. Items live in a Vector of three-slot arrays {label, metadata, bounds}. Each
 * paint lays the chips out in layoutChips, which writes every bounds rectangle. dispatchMouseEvent
 * then hit-tests against those rectangles, so mouse handling uses the positions from the last
 * paint. Pressing a chip focuses it and shows the ChipPopup, which draws that chip enlarged with a
 * close box and sends a removal to the host. Dragging reorders the chips, and a drop sends the
 * full order through persistItems. applyState handles add and remove nodes coming back from the
 * host. Growth in height is reported through changeSupport.
 */
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeSupport;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

public class ChipField extends BorderedWidget
    implements ChangeNotifier, Reorderable, ComboBoxField
{
    /**
     * Half a second in nanoseconds, 500,000,000.
     */
    public static final long HALF_SECOND_NANOS = TimeUnit.MILLISECONDS.toNanos(500L);
    // text box field
    private final TextBox input;
    // font settings
    private int fontSize = 12;
    private final Color backgroundColor;
    private final Color invalidColor;
    /**
     * Starts equal to backgroundColor, so a focused input strip looks unchanged until
     * setFocusColor supplies another colour.
     */
    private Color focusColor;
    private final Color borderColor;
    private final Color hintColor;
    private final Color disabledColor;
    /**
     * Drawn in hintColor over the input only while the input text is empty.
     */
    private String hint;
    // chip box settings
    private final Color chipBorderColor;
    private final Color chipColor;
    private final Color highlightColor;
    private final Color clearTextColor;
    // configuration
    private final int chipPadding;
    /**
     * Only consulted when expanded is false. layoutChips then stops placing text chips once the
     * row count reaches 3.
     */
    private final int maxRows;
    private final int chipInset;
    // text color for chip text
    private final Color textColor;
    private final Color separatorColor;
    // reordering
    private int hoverIndex = -1;
    /**
     * Index where the current press began. finishReorder moves the dragged chip back here.
     */
    private int dragFromIndex = -1;
    /**
     * Index of the chip being dragged. Any value above -1 makes dispatchMouseEvent treat later
     * events as part of a reorder.
     */
    private int selectedIndex = -1;
    /**
     * Chip shown by the popup. ChipPopup draws nothing while this is negative.
     */
    private int focusedIndex = -1;
    /**
     * Last pointer position in local coordinates. drawSelectedChip uses it as the ghost chip's
     * origin and text baseline.
     */
    private Point2D mousePoint=null;
    // content items
    private final Vector items;
    // host
    private final ResourceLoader host;
    private int width;
    /**
     * Base height set by setHeight. getHeight adds contentHeight on top when expanded.
     */
    private int height;
    /**
     * Extra pixels the chips need below the base height, as last computed by layoutChips.
     */
    private int contentHeight = 0;
    /**
     * renderContent sets this font on the graphics before measuring chips. ChipPopup uses it as
     * well.
     */
    private Font font;
    // box dimensions
    private final int inputHeight;
    /**
     * Starts true, so getHeight includes contentHeight and layoutChips reports height changes.
     */
    private boolean expanded = true;
    // chip popup
    private final ChipPopup popup;
    /**
     * Used as the file part of every chip icon path in getChipIcon.
     */
    private String iconName = StringTable.get(453);
    /**
     * Minimum cell size for icon chips. A smaller icon is centred inside a cell of this size.
     */
    private int minChipWidth = 62;
    private int minChipHeight = 62;
    // auto-complete
    private SuggestKeyListener completer = null;
    private PopupList suggestions;
    private PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
    /**
     * Set through setActive. When true, layoutChips skips icon cells and gives each text chip the
     * full width, wrapping long text over several lines.
     */
    private boolean compact = false;
    /**
     * Chosen by dispatchMouseEvent and applied on the next renderContent. A null value leaves the
     * cursor as it is.
     */
    private Cursor pointerCursor;
    /**
     * Set by applyState when a removed item's text is put back into the input. Any key event on
     * the focused field clears it.
     */
    private boolean inputRestored = false;
    /**
     * Pixel width of the label drawn at the right of the input strip. Together with clearButtonGap
     * it fixes the clickable region and the width left for the input.
     */
    private int clearLabelWidth;
    private int clearButtonGap;
    private Font clearFont;
    /**
     * Anchor item for the suggestion PopupList. It forwards to this field but reports its own
     * height.
     */
    SceneItem innerPanel = new ForwardingSceneItem(0, this) {
            @Override
            public int getHeight()
            {
                // Reports the doubled input height minus the wrapped item's own height; the
                // suggestion list built in ensureSuggestionList uses innerPanel as its anchor.
                return (ChipField.this.input.getHeight() << 1) - super.wrapped.getHeight();
            }
        };

    private class KeyActivityListener implements KeyListener
    {
        /**
         * All three callbacks do the same thing, so typing, pressing or releasing any key ends the
         * tinted state.
         */
        public void keyPressed(KeyEvent event)
        {
            // Each key event on the focused field clears inputRestored, which applyState sets after
            // filling the input; this drops the invalid-colour tint from the input strip.
            if (getContainer().isFocused(ChipField.this))
                {
                    ChipField.this.inputRestored = false;
                }
        }

        public void keyReleased(KeyEvent event)
        {
            if (getContainer().isFocused(ChipField.this))
                {
                    ChipField.this.inputRestored = false;
                }
        }

        public void keyTyped(KeyEvent event)
        {
            if (getContainer().isFocused(ChipField.this))
                {
                    ChipField.this.inputRestored = false;
                }
        }
    }

    /**
     * Assignment order matters here. host must be set before attachCompleter registers with it,
     * and input must exist before listeners are added. The popup is created last and added to the
     * canvas at once, one index above this field.
     */
    public ChipField(int index, String item, Canvas canvas, ResourceLoader host)
    {
        // The widget's content is an InputTextBox, and input below is cast from getComponent, so it
        // must stay a TextBox.
        super(index, canvas, item, 0, 0, new InputTextBox("", canvas));
        this.host = host;
        // getComponent returns the InputTextBox passed to super, so this cast always succeeds.
        input = (TextBox) getComponent();
        input.setFont(FontUtil.createFont(false, false, fontSize));
        // Added before the completer's listener, so it is earlier in the input's listener list.
        input.addKeyListener(new KeyActivityListener());
        setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
        input.setForeground(Color.black);
        input.setBackground(Color.black);
        attachCompleter();
        backgroundColor = Color.white;
        focusColor = backgroundColor;
        invalidColor = Color.red;
        borderColor = new Color(0x85, 0x96, 0xae);
        disabledColor = new Color(0xae, 0xae, 0xae);
        hintColor = disabledColor;
        clearTextColor = new Color(1, 1, 255);
        clearButtonGap = 4;
        clearFont = FontUtil.createFont(true, false, 12);
        // Measured once with the default toolkit's metrics for the bold 12-point clearFont.
        // Changes to fonts later do not update it.
        clearLabelWidth = Toolkit.getDefaultToolkit().getFontMetrics(clearFont).stringWidth(StringTable.get(12234));
        chipPadding = 3;
        maxRows = 3;
        chipBorderColor = new Color(0xa4, 0xa4, 0xff);
        chipColor = new Color(0xda, 0xda, 0xff);
        highlightColor = new Color(0xaf, 0xaf, 0xff);
        chipInset = 12;
        textColor = Color.black;
        separatorColor = new Color(0xcb, 0xd2, 0xdd);
        inputHeight = 17;
        items = new Vector();
        popup = new ChipPopup(index, this);
        canvas.addItemNow(popup);
        // compact is still false here, so the InputTextBox gets this field as its owner.
        setActive(compact);
    }

    /**
     * Creates the suggestion list only once. Its listener treats a null action command as a
     * request to query the current text, when the completer accepts it. Any other command replaces
     * the input text with the chosen suggestion.
     */
    public void ensureSuggestionList()
    {
        if (suggestions == null)
            {
                suggestions = new PopupList(innerPanel, new String[0], new String[0], new ActionListener() {
                            public void actionPerformed(ActionEvent action)
                            {
                                String cmd = action.getActionCommand();
                                if (cmd == null)
                                    {
                                        if (ChipField.this.completer.isValid(ChipField.this.input.getText()))
                                            {
                                                ChipField.this.completer.sendQuery(ChipField.this.input.getText());
                                            }
                                        return;
                                    }
                                ChipField.this.input.setText(cmd);
                            }
                        });
            }
    }

    @Override
    public void setContainer(Canvas container)
    {
        // Only a detach (null container) unregisters the completer. It runs before
        // super.setContainer so getContainer() still returns the old canvas, whose host it was
        // registered with.
        if (container == null
            && getContainer() != null
            && completer != null)
            {
                completer.unregister(getContainer().getHost(), completer);
            }
        super.setContainer(container);
    }

    private final void attachCompleter()
    {
        // The suggestion list must exist first, because the listener is built around it.
        ensureSuggestionList();
        // Runs once, from the constructor: each call adds and registers another listener.
        SuggestKeyListener suggest = new SuggestKeyListener(suggestions, host, this, 50);
        input.addKeyListener(suggest);
        completer = suggest;
        suggest.register(host, completer);
    }


    /**
     * Each child node gives one string that serves as both label and metadata. Case-insensitive
     * duplicates are dropped by addItem.
     */
    public void setItems(Vector vector)
    {
        clearItems();
        for (ConfigNode child : (Vector<ConfigNode>) vector)
            {
                String s = child.getString(StringTable.get(1670));
                addItem(s, s);
            }
    }


    /**
     * Resets all selection indexes before the duplicate check, so even a rejected duplicate clears
     * hover, focus and drag state. Adding "red" when "Red" exists returns at the loop and adds
     * nothing.
     */
    public void addItem(String label, String metadata) {
        if (label == null) {
            return;
        }

        // reset any selection state
        focusedIndex = -1;
        hoverIndex = -1;
        selectedIndex = -1;

        // check if item already exists to avoid duplicates
        for (int i = 0; i < items.size(); i++) {
            Object[] data = (Object[]) items.elementAt(i);
            if (label.equalsIgnoreCase((String) data[0])) {
                return;
            }
        }

        // add item with 3 elements: label, metadata, bounds placeholder
        items.addElement(new Object[]{label, metadata, null});
    }

    public void clearItems()
    {
        items.clear();
        focusedIndex = -1;
        hoverIndex = -1;
        selectedIndex = -1;
    }

    /**
     * Matches with case-sensitive equals, unlike addItem, and removes every match. After a
     * removal, i-- keeps the loop on the element that moved into slot i. With items A, B, A and
     * target A, both A entries go and B stays.
     */
    public void removeItem(String item)
    {
          if (item == null)
            {
                return;
            }
            for (int i = 0; i < items.size(); i++)
            {
                Object[] entry = (Object[]) items.elementAt(i);
                if (item.equals(entry[0]))
                    {
                        focusedIndex = -1;
                        hoverIndex = -1;
                        selectedIndex = -1;
                        items.removeElementAt(i);
                        i--;
                    }
            }

    }

    public Bitmap getChipIcon(String item)
    {
        // The icon path comes from iconName alone, so every chip shows the same icon whatever item
        // is passed.
        return host.loadBitmap(StringTable.get(1937) + getIconName());
    }


    public void setHint(String hint)
    {
        this.hint = hint;
    }

    public String getHint()
    {
        return hint;
    }

    /**
     * Paints the background and input strip, lays out and draws the chips, and draws the input,
     * hint and right-hand label. While a drag is under way it also draws the ghost chip. The chip
     * bounds written here are what later mouse events test against.
     */
    @Override
    protected void renderContent(RenderContext ctx) {
            boolean focused = getContainer().isFocused(this);
            // Losing focus clears focusedIndex, which makes ChipPopup hide itself on its next
            // paint.
            if (!focused) {
                focusedIndex = -1;
            }

            Graphics2D g = ctx.getGraphics();
            if (pointerCursor != null) {
                ctx.setCursor(pointerCursor);
            }

            // Background & input area
            g.setColor(backgroundColor);
            g.fillRect(0, 0, getWidth(), getHeight());

            // The input strip is tinted while inputRestored is set, is tinted with the focus colour when
            // the field is focused, and is otherwise drawn in the colour left from the background
            // fill.
            if (inputRestored) {
                g.setColor(invalidColor);
            } else if (getContainer() != null && getContainer().isFocused(this)) {
                g.setColor(focusColor);
            }
            g.fillRect(0, 0, getWidth(), input.getHeight());

            // Separator & border
            g.setColor(separatorColor);
            g.drawLine(0, input.getHeight(), getWidth(), input.getHeight());
            g.setColor(borderColor);
            g.drawRect(0, 0, getWidth(), getHeight());

            // Set clip
            Shape savedClip = g.getClip();
            // Keeps drawing one pixel inside the border. It is intersected with any clip already
            // set, so the field cannot paint outside its parent's clip.
            if (savedClip == null) {
                g.setClip(new Rectangle(1, 1, getWidth() - 2, getHeight() - 2));
            } else {
                g.setClip(new Rectangle(1, 1, getWidth() - 2, getHeight() - 2)
                        .intersection(savedClip.getBounds()));
            }

            g.setFont(font);
            FontMetrics fm = g.getFontMetrics();
            int lineHeight = fm.getHeight();
            // Text chip height is line height plus two descents. For a 15-pixel line with descent
            // 3 that is 21.
            int itemHeight = lineHeight + 2 * fm.getDescent();
            int pad=5;

            // Layout chips
            layoutChips(g, fm, lineHeight, itemHeight, pad, pad, pad);

            // Draw input text
            g.translate(pad, 0);
            g.setColor(input.getForeground());
            input.paint(ctx.getGraphics());

            // Hint
            if (input.getText().length() == 0 && getHint() != null) {
                g.setColor(hintColor);
                g.drawString(getHint(), 0, fm.getAscent()+2);
            }

            g.translate(-pad, 0);

            // Clear button
            if (focused) {
                g.setColor(clearTextColor);
                g.setFont(clearFont);
                g.drawString(StringTable.get(12234),
                        getWidth() - clearButtonGap - clearLabelWidth,
                        (input.getHeight() / 2) + g.getFontMetrics().getAscent() / 2);
            }

            // Draw selected item ghost, attached to the mouse pointer
            if (selectedIndex > -1 && selectedIndex < items.size() && mousePoint!=null) {
                drawSelectedChip(g, fm, itemHeight, pad, pad);
            }
            g.setClip(savedClip);
        }

        /**
         * Walks items in order with a running cursor. Each item becomes either an icon cell or a
         * text chip, and its rectangle is written into slot 2. The method also tracks how far the
         * lowest chip reaches past the base height and fires a height change when that amount
         * changes. itemHeight is a parameter reassigned in compact mode, so a wrapped chip's
         * height carries over to the chips after it.
         */
        private final void layoutChips(Graphics2D g, FontMetrics fm, int lineHeight, int itemHeight,
                                       int pad, int padGap, int rowGap) {
            // Icon cells are tried first unless compact is set. Once one cell does not fit, this
            // stays false for the rest of this paint.
            boolean localExpanded = !compact;
            int iconX = 8;
            int xChip = 8;
            // Icon cells begin 8 pixels below the input strip. The first text-chip baseline is 8
            // pixels lower still.
            int iconY = input.getHeight() + 8;
            int yChip = iconY + 8;
            int row = 0;
            int contentBottom = 0;

            for (int i = 0; i < items.size(); i++) {
                Object[] item = (Object[]) items.elementAt(i);
                Rectangle bounds = (Rectangle) item[2];
                String label = item[0].toString();
                String metadata = item[1].toString();

                // The rectangle is created once per item and reused on every later paint.
                if (item[2] == null) {
                    item[2] = new Rectangle();
                }
                Rectangle newBounds = (Rectangle) item[2];

                if (localExpanded) {
                    g.setColor(chipBorderColor);
                    Bitmap icon = getChipIcon(label);
                    // Right edge of the cell. With iconX 8 and a 40-pixel icon it is 8 + max(40,
                    // 62) + 4 = 74.
                    int cellRight = iconX + Math.max(icon.getWidth(null), minChipWidth) + 4;

                    if (cellRight > getWidth()) {
                        localExpanded = false;
                        // Stepping back re-runs the same item with localExpanded false, so it is
                        // drawn as a text chip instead of being skipped.
                        i--; // retry this item as a text chip
                    } else {
                        int frameWidth = Math.max(icon.getWidth(null), 0) + 4;
                        int iconHeight = icon.getHeight(null);
                        // Baseline of the first caption line, below the taller of the icon and the
                        // minimum cell height.
                        int rowDescent = iconY + 4 + Math.max(iconHeight, minChipHeight) + lineHeight;
                        int bestWidth = Math.max(icon.getWidth(null), minChipWidth) + 4;
                        int bestHeight = Math.max(icon.getHeight(null), minChipHeight);
                        // Centres a narrow icon inside its cell; with minChipWidth 62 and a
                        // 40-pixel icon, bestWidth is 66, frameWidth 44 and the image is shifted
                        // right by 11.
                        int imageX = bestWidth <= frameWidth ? iconX : iconX + (bestWidth - frameWidth) / 2;
                        int imageY = bestHeight <= iconHeight ? iconY : iconY + (bestHeight - iconHeight) / 2;
                        g.drawRect(imageX - 2, imageY - 2, frameWidth, iconHeight + 4);
                        g.drawImage(icon.getImage(), imageX, imageY, null);

                        g.setColor(textColor);
                        // Captions are wrapped to the cell width and cut to at most three lines,
                        // with the ellipsis string added.
                        String[] lines = FontUtil.wrapText(metadata, bestWidth, g.getFont(), fm, 3, StringTable.get(8218));
                        for (int n = 0; n < lines.length; n++) {
                            int lineWidth = fm.stringWidth(lines[n]);
                            g.drawString(lines[n], iconX + bestWidth / 2 - lineWidth / 2, rowDescent + n * lineHeight);
                        }

                        newBounds.x = iconX - 2;
                        newBounds.y = iconY - 2;
                        newBounds.width = Math.max(frameWidth, minChipWidth);
                        newBounds.height = rowDescent + lineHeight * (lines.length - 1) - newBounds.y;

                        // Pushes the text-chip baseline below the caption so text chips that fall
                        // back later start under the icon row.
                        yChip = Math.max(yChip, rowDescent + lineHeight * lines.length);
                        iconX = cellRight + 10;
                        // Records how far this cell, plus an 8-pixel margin, reaches past the base
                        // height.
                        contentBottom = Math.max(contentBottom, 8 + newBounds.y + newBounds.height - height);
                    }
                } else {
                    String text = metadata;
                    String[] lines = null;

                    int textWidth = fm.stringWidth(metadata);

                    // Outside compact mode a chip is its text width plus padding on both sides. A
                    // 50-pixel label with pad 5 is 60 wide.
                    int availableWidth = compact ? getWidth() : textWidth + (pad << 1);
                    if (xChip + availableWidth > getWidth()) {
                        if (compact) {
                            // In compact mode every chip after the first starts a new row. Its
                            // text is wrapped to the width left, with no practical line limit.
                            if (i != 0) {
                                yChip += itemHeight + rowGap;
                                xChip = 8;
                            }
                            lines = FontUtil.wrapText(metadata,
                                    getWidth() - (xChip + padGap + 2 * pad),
                                    g.getFont(), fm, 1000, StringTable.get(8218));
                            // the chip grows to hold all wrapped lines; the next row advances by it
                            itemHeight = lines.length * lineHeight + rowGap * lines.length;
                            row += lines.length;
                        } else if (xChip != 8) {
                            xChip = 8;
                            row++;
                            yChip += itemHeight + rowGap;
                        }

                        // A chip still too wide after wrapping is cut to fit, leaving room for the
                        // ellipsis, and its width is measured again from the shortened text.
                        if (xChip + availableWidth > getWidth()) {
                            String ellipsis = StringTable.get(8218);
                            text = FontUtil.truncateToWidth(metadata,
                                    getWidth() - (xChip + padGap + 2 * pad) - fm.stringWidth(ellipsis),
                                    g.getFont(), ellipsis, fm);
                            availableWidth = fm.stringWidth(text) + (pad << 1);
                        }
                    }
                    if (compact) {
                        availableWidth = getWidth() - (padGap + 2 * pad);
                    }

                    // When the chips are not expanded and the row limit or the field height is
                    // reached, every remaining item's bounds are set to null so they cannot be
                    // hit. This also moves i to the end, which ends the outer loop.
                    if (!expanded && (row >= maxRows || yChip + itemHeight >= getHeight())) {
                        for (; i < items.size(); i++) {
                            ((Object[]) items.elementAt(i))[2] = null;
                        }
                    } else {
                        // A chip under the pointer, being dragged or focused is filled with
                        // highlightColor, and all others with chipColor.
                        Color fill = (hoverIndex != i && selectedIndex != i && focusedIndex != i)
                                ? chipColor : highlightColor;
                        // yChip is the text baseline, so the box top is one ascent above it.
                        FontUtil.drawRoundedBox(g, fill, fill, xChip, yChip - fm.getAscent(),
                                availableWidth, itemHeight, 0xE);
                        g.setColor(textColor);

                        if (lines != null) {
                            for (int n = 0; n < lines.length; n++) {
                                g.drawString(lines[n], xChip + pad,
                                        yChip + fm.getDescent() + n * lineHeight + rowGap * n);
                            }
                        } else {
                            g.drawString(text, xChip + pad, yChip + fm.getDescent());
                        }

                        newBounds.x = xChip;
                        newBounds.y = yChip - fm.getAscent();
                        newBounds.width = availableWidth;
                        newBounds.height = itemHeight;

                        xChip = xChip + availableWidth + padGap;
                        // Text chips keep a 4-pixel margin below their bottom edge when counted in
                        // contentBottom.
                        contentBottom = Math.max(contentBottom,
                                4 + newBounds.y + newBounds.height - height);
                    }
                }
            }

            // Listeners get the old total height and base height plus the new overflow. With base
            // height 60 and the lowest chip ending at 90, contentBottom is 4 + 90 - 60 = 34 and
            // the new value is 94. Storing the value and repainting only on change stops this from
            // firing on every paint.
            if (expanded && contentBottom != contentHeight) {
                changeSupport.firePropertyChange(new PropertyChangeEvent(
                        this, StringTable.get(30098),
                        new Integer(getHeight()), new Integer(height + contentBottom)));
                contentHeight = contentBottom;
                requestRepaint();
            }
        }


    /**
     * draws the selected chip with coordinates based on canvas mouse position
     */
    private final void drawSelectedChip(Graphics2D g, FontMetrics fm,
                                        int itemHeight, int pad, int padGap)
    {
        // Draws the dragged chip at the pointer and overwrites its stored bounds with the ghost's
        // position. Until the next layout, hit-testing for that chip uses where the ghost was
        // drawn.
        Object[] item = (Object[]) items.get(selectedIndex);
        String metadata = item[1].toString(); // metadata
        Rectangle bounds = (Rectangle) item[2];
        int xChip = (int) mousePoint.getX();
        String drawText = metadata;
        int drawWidth = fm.stringWidth(metadata) + (pad << 1);
        // Text that would run past the right edge is shortened with the ellipsis suffix, and the
        // box width is measured again.
        if (xChip + drawWidth > getWidth())
            {
                drawText = FontUtil.truncateWithSuffix(metadata, getWidth() - (xChip + padGap + 2 * pad), g.getFont(), StringTable.get(8218));
                drawWidth = fm.stringWidth(drawText) + (pad << 1);
            }
        int yChip = (int) mousePoint.getY();
        Color fill = highlightColor;
        FontUtil.drawBox(g, fill, fill, xChip, yChip - fm.getAscent(), drawWidth, itemHeight);
        g.setColor(textColor);
        g.drawString(drawText, xChip + pad, yChip + fm.getDescent());
        bounds.x = xChip;
        bounds.y = yChip - fm.getAscent();
        bounds.width = drawWidth;
        bounds.height = itemHeight;
    }

    @Override
    public boolean isInteractive()
    {
        // The field counts as interactive only while its suggestion list is open.
        return suggestions.open;
    }

    @Override
    public boolean hasUserData() {
        return true;
    }

    /**
     * Handles hover, press-to-focus, drag-to-reorder and drop, then passes events that fall
     * outside the chips to the text box. Hit-testing uses the rectangles from the last layout, so
     * a chip that has not been painted cannot be hit.
     */
    @Override
    public void dispatchMouseEvent(MouseEvent mouseevent)
    {
        Point2D localPoint = toLocalPointLenient(mouseevent.getX(), mouseevent.getY());
        mousePoint=localPoint;
        int newHoverIndex = -1;
        Cursor newCursor = null;

        for(int itemIndex = 0; itemIndex < items.size(); ++itemIndex) {
            Object[] itemData = (Object[])items.elementAt(itemIndex);
            Rectangle rect = (Rectangle)itemData[2];
            if (rect != null && rect.contains(localPoint)) {
                newCursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
                this.hoverIndex = itemIndex;
                newHoverIndex = itemIndex;
                // A press on a chip focuses it, records the drag origin,
                // shows the popup and stops handling the event.
                if (this.selectedIndex == -1 && mouseevent.getID() == MouseEvent.MOUSE_PRESSED) {
                    this.focusedIndex = itemIndex;
                    this.dragFromIndex = itemIndex;
                    this.popup.showPopup();
                    return;
                }

                // Dragging from a pressed chip begins a reorder of the chip
                // that was pressed.
                if (this.selectedIndex == -1 && mouseevent.getID() == MouseEvent.MOUSE_DRAGGED) {
                    // dragFromIndex was set by the press. If the press missed every chip it is -1,
                    // and no drag starts.
                    this.selectedIndex = this.dragFromIndex;
                }
            }
        }

        // A drag past the last chip's top-left corner targets the last slot, so a chip can be
        // dropped at the end; a chip not yet laid out has no bounds and is skipped.
        if (newHoverIndex == -1 && items.size() > 0 && mouseevent.getID() == MouseEvent.MOUSE_DRAGGED) {
            int itemIndex = items.size() - 1;
            Object[] itemData = (Object[])items.elementAt(itemIndex);
            Rectangle rect = (Rectangle)itemData[2];
            if (rect != null && rect.x < localPoint.getX() && rect.y < localPoint.getY()) {
                newHoverIndex = itemIndex;
            }
        }

        this.pointerCursor = newCursor;
        this.hoverIndex = newHoverIndex;
        // Skips the rest while dragging over the slot the dragged chip already holds, so the chip
        // is not removed and put back in the same place.
        if (this.selectedIndex <= -1 || this.selectedIndex != newHoverIndex || mouseevent.getID() != MouseEvent.MOUSE_DRAGGED) {
            // During a drag the chip moves to the hovered slot right away. With A, B, C and A
            // dragged over index 2, removing then inserting gives B, C, A, and all indexes follow
            // A to 2.
            if (this.selectedIndex > -1) {
                this.pointerCursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
                if (newHoverIndex > -1) {
                    Object item = items.elementAt(this.selectedIndex);
                    items.removeElementAt(this.selectedIndex);
                    items.insertElementAt(item, newHoverIndex);
                    this.hoverIndex = newHoverIndex;
                    this.selectedIndex = newHoverIndex;
                    this.focusedIndex = newHoverIndex;
                }

                // The drop ends the drag and sends the new order to the
                // host.
                if (MouseEvent.MOUSE_RELEASED == mouseevent.getID()) {
                    this.selectedIndex = -1;
                    this.hoverIndex = newHoverIndex;
                    this.popup.showPopup();
                    this.persistItems();
                }
            } else if (this.selectedIndex <= -1 || MouseEvent.MOUSE_DRAGGED != mouseevent.getID() && MouseEvent.MOUSE_MOVED != mouseevent.getID()) {
                // The last clearButtonGap pixels on the right do nothing but set the default
                // cursor. The test uses x only, so it applies at any height.
                if (localPoint.getX() > (this.getWidth() - this.clearButtonGap)) {
                    this.pointerCursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
                } else {
                    // A press on the right-hand label sends the trimmed-non-empty input text as a
                    // query, when the completer accepts it. The event is not passed on to the text
                    // box.
                    if (localPoint.getX() > (this.getWidth() - this.clearLabelWidth - this.clearButtonGap)) {
                        this.finishReorder();
                        this.pointerCursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
                        if (mouseevent.getID() == MouseEvent.MOUSE_PRESSED && this.completer != null && this.input.getText() != null && this.input.getText().trim().length() > 0 && this.completer.isValid(this.input.getText())) {
                            this.completer.sendQuery(this.input.getText());
                        }
                    } else {
                        this.finishReorder();
                        // Anything else goes to the text box after ending any drag.
                        super.dispatchMouseEvent(mouseevent);
                    }

                }
            }
        }

        // Leaving the field mid-drag calls finishReorder, which puts the chip
        // back at its original index.
        if (MouseEvent.MOUSE_EXITED == mouseevent.getID()) {
            this.finishReorder();
        }

    }

    /**
     * Moves the dragged chip back to where the drag began and clears both drag indexes. With B, C,
     * A after dragging A from 0 to 2, it removes index 2 and inserts it at 0, giving A, B, C. When
     * the chip is still in its original slot, nothing moves.
     */
    public void finishReorder() {
        if (this.dragFromIndex > -1 && this.selectedIndex > -1 && this.selectedIndex != this.dragFromIndex) {
            Object item = this.items.elementAt(this.selectedIndex);
            this.items.removeElementAt(this.selectedIndex);
            this.items.insertElementAt(item, this.dragFromIndex);
        }

        this.dragFromIndex = -1;
        this.selectedIndex = -1;
    }

    @Override
    public int getHeight()
    {
        // Total height grows with the chips only while expanded.
        return height + (expanded ? contentHeight : 0);
    }

    @Override
    public int getWidth()
    {
        return width;
    }

    public void setWidth(int width)
    {
        this.width = width;
        // The input gets the width less 5 pixels on each side and the right-hand label area. A
        // width of 300 with a 40-pixel label gives 300 - 5 - 40 - 4 - 5 = 246.
        input.setSize(width - 5 - clearLabelWidth - clearButtonGap - 5, input.getHeight());
    }



    @Override
    public void setHeight(int height)
    {
        this.height = height;
        // The input is given its fixed 17-pixel height only when the new height is larger than the
        // font size.
        if (height > fontSize)
            {
                input.setSize(input.getWidth(), inputHeight);
            }
    }

    public void setFontSize(int fontSize)
    {
        // Only the input's font changes. The chip font is separate.
        input.setFont(input.getFont().deriveFont((float) fontSize));
        this.fontSize = fontSize;
    }

    public void setFocusColor(Color c)
    {
        focusColor = c;
    }

    public void setTextColor(Color textColor)
    {
        // Affects only the input text colour. Chip captions keep textColor.
        input.setForeground(textColor);
    }

    /**
     * Reads one child node and its string, then acts on the integer code. Code 2 adds the string
     * as a chip. Code 3, the same code sendRemove puts on outgoing removals, removes every chip
     * with that exact label. Any other code is ignored.
     */
    public void applyState(ConfigNode state)
    {
        ConfigNode item = state.getNode(StringTable.get(-32664));
        String metadata = item.getString(StringTable.get(1670));

        if (state.getInt(StringTable.get(-32675)) == 2) {
            // add item if not already present
            addItem(metadata, metadata);
        } else if (state.getInt(StringTable.get(-32675)) == 3) {
            // remove all occurrences of this label
            removeItem(metadata);
            // update text field only if empty
            // A removed item's text is put back into the input only if the input is empty, and
            // inputRestored marks it for the tinted strip.
            if ("".equalsIgnoreCase(input.getText())) {
                input.setText(metadata);
                inputRestored = true;
            }
        }

    }

    /**
     * Sends the whole list in its current order, with code 4, the session id and one child per
     * chip. Each child carries this field's label and the chip's label, so the host receives the
     * order set by the drop.
     */
    private final void persistItems() {
        ConfigNode set = host.getNodeFactory().createNode(StringTable.get(-32706));
        set.put(StringTable.get(24032), host.getSessionId());
        set.putInt(StringTable.get(-32675), 4);
        for (Object item : items) {
            Object[] data = (Object[]) item;
            ConfigNode entry = host.getNodeFactory().createNode(StringTable.get(-32664));
            entry.put(StringTable.get(3699), getLabel());
            entry.put(StringTable.get(1670), (String) data[0]); // label
            set.addChild(StringTable.get(-32664), entry);
        }
        host.send(set);
    }


    public void setIconName(String iconName)
    {
        this.iconName = iconName;
    }

    public String getIconName()
    {
        return iconName;
    }


    public void setActive(boolean flag)
    {
        // compact mode also clears the InputTextBox's owner, and turning it off makes this field
        // the owner again.
        this.compact = flag;
        if(input instanceof InputTextBox) {
            ((InputTextBox)input).setOwner(flag?null:this);
        }
    }

    public PropertyChangeSupport getChangeSupport()
    {
        return changeSupport;
    }

    public TextBox getTextField()
    {
        return this.input;
    }

    /**
     * Both refresh methods send the query unchanged when a completer exists.
     */
    public void refreshSuggestions(String query) {
        if(completer!=null)
            completer.sendQuery(query);
    }

    public void refreshSuggestionsAlt(String query) {
        if(completer!=null)
            completer.sendQuery(query);
    }

    /**
     * Separate scene item placed one index above the field. It draws the focused chip enlarged,
     * with its caption and a close box, and turns a click on that box into a removal sent to the
     * host.
     */
    private class ChipPopup extends SceneItem {

        final ChipField owner;
        /**
         * Set to 4 on each paint. getWidth and getHeight use 0 until the first paint.
         */
        int offsetX, offsetY;
        int leftInset = 13;
        boolean forceUnclipped;
        boolean clipToBounds;
        /**
         * Close-box area in the popup's own coordinates, with leftInset already added so it
         * matches the points dispatchMouseEvent tests.
         */
        Rectangle closeRect;
        /**
         * Bottom of the last caption line from the last paint. getHeight prefers it once it is
         * positive.
         */
        int contentBottom = 0;
        int rightGap = 0;
        private Bitmap icon;

        private ChipPopup(int index, ChipField owner)
        {
            super(index + 1);
            this.owner = owner;
            this.forceUnclipped = false;
            this.clipToBounds = true;
            this.closeRect = new Rectangle();
        }

        /**
         * Draws nothing but a Transition effect while no chip is focused. Otherwise it draws the
         * icon frame, caption and close box for items[focusedIndex], then adds a Transition
         * placing the popup relative to the owner.
         */
        @Override
        protected void renderContent(RenderContext ctx)
        {
            offsetX = 4;
            offsetY = 4;
            if(owner.focusedIndex < 0)
                {
                    addEffect(new Transition(0, 0, 0, 1.0F, 0.0F, 0, false));
                    return;
                }
            Graphics2D g = ctx.getGraphics();
            Shape oldClip = g.getClip();
            // With clipToBounds, the clip keeps its vertical range but is unlimited horizontally
            // from x 0, so the popup can draw past the owner's sides.
            if(forceUnclipped)
                {
                    g.setClip(null);
                } else
                if(clipToBounds)
                    {
                        Rectangle r = new Rectangle(oldClip.getBounds());
                        r.x = 0;
                        r.width = Integer.MAX_VALUE;
                        g.setClip(r);
                    }
            g.setFont(owner.font);
            g.setColor(owner.textColor);
            Object[] item = (Object[]) owner.items.elementAt(owner.focusedIndex);
            String label = item[0].toString();
            final String metadata = item[1].toString();
            icon = owner.getChipIcon(label);
            // All drawing below is offset by leftInset, which is why closeRect is shifted by the
            // same amount afterwards.
            g.translate(leftInset, 0);
            FontMetrics fm = g.getFontMetrics();
            int lineHeight = fm.getHeight();
            // Baseline of the first caption line, below the icon and its frame.
            int yChip = 6 + icon.getHeight(null) + lineHeight;
            int frameWidth = icon.getWidth(null) + 4;
            // center the icon frame when it is narrower than the minimum chip width
            int xChip = frameWidth >= minChipWidth ? 2 : 2 + (minChipWidth - frameWidth) / 2;
            int maxWidthChip = Math.max(frameWidth, minChipWidth);
            g.setColor(owner.backgroundColor);
            g.fillRect(xChip - 2, 0, frameWidth, icon.getHeight(null) + 4);
            g.setColor(owner.chipBorderColor);
            g.drawRect(xChip - 2, 0, frameWidth, icon.getHeight(null) + 4);
            g.drawImage(icon.getImage(), xChip, 2, null);
            g.setColor(owner.textColor);
            String lines[] = FontUtil.wrapText(metadata, maxWidthChip, g.getFont(), fm, 3, StringTable.get(8218));
            int firstLineX = 0;
            for(int i = 0; i < lines.length; i++)
            {
                int lineWidth = fm.stringWidth(lines[i]);
                // Each line is centred on the icon frame, not on the wider minimum cell.
                g.drawString(lines[i], xChip + frameWidth / 2 - lineWidth / 2, yChip + i * lineHeight);
                if(firstLineX == 0)
                    {
                        firstLineX = xChip + frameWidth / 2 - lineWidth / 2;
                    }
                if(i==lines.length-1)
                    {
                        // Saves the bottom of the last line so getHeight can report the drawn
                        // height.
                        contentBottom = yChip + i * lineHeight + lineHeight;
                    }
            }
            // close button
            Color bgColor= Color.white;
            Color borderColor= new Color(0x89, 0x89, 0x89);
            // The close box is 14 pixels square and sits 13 pixels left of the first caption line,
            // roughly centred on that line's text.
            int ypos = yChip - fm.getAscent() / 2;
            int xpos = firstLineX - 13;
            closeRect.x = xpos - 5;
            closeRect.y = ypos - 6;
            closeRect.width = 14;
            closeRect.height = 14;
            FontUtil.drawBox(g, bgColor, borderColor, closeRect.x, closeRect.y, closeRect.width, closeRect.height);
            // Shifted after drawing, since the graphics are translated by leftInset while mouse
            // points are not.
            closeRect.x += leftInset;
            g.setColor(new Color(0x89, 0x89, 0x89));
            int left = xpos - 2;
            int right = xpos + 3;
            int top = ypos - 2;
            int bottom = ypos + 3;
            // Three pairs of diagonals, each one pixel further right, make a 5-pixel cross about
            // three pixels thick.
            g.drawLine(left, top, right, bottom);
            g.drawLine(left, bottom, right, top);
            g.drawLine(left + 1, top, right + 1, bottom);
            g.drawLine(left + 1, bottom, right + 1, top);
            g.drawLine(left + 2, top, right + 2, bottom);
            g.drawLine(left + 2, bottom, right + 2, top);


            addEffect(new Transition(0, -owner.getWidth() / 2 - getWidth() / 2 + (0 - offsetX), owner.getHeight() / 2 - getHeight() / 2 - offsetY, 1.0F, 0.0F, -1, false));
            if(forceUnclipped || clipToBounds)
                g.setClip(oldClip);
            this.rightGap = maxWidthChip-Math.max(0, closeRect.x);
        }


        @Override
        public boolean isInsideShape(Point2D pt)
        {
            if(clipToBounds && getShape() != null)
                {
                    java.awt.Rectangle clip = getShape().getBounds();
                    if(pt.getY() < clip.y)
                        return false;
                    return pt.getY() < clip.y + clip.height;
                } else
                {
                    return forceUnclipped ? true : super.isInsideShape(pt);
                }
        }

        @Override
        public boolean hasUserData() {
            return true;
        }

        @Override
        public void dispatchMouseEvent(MouseEvent event)
        {
            // The item is removed on click or release inside the close box,
            // and the removal is sent to the host before it is applied locally.
            if(event.getID() == MouseEvent.MOUSE_CLICKED || event.getID() == MouseEvent.MOUSE_RELEASED)
                {
                    Point2D localPoint = toLocalPointLenient(event.getX(), event.getY());
                    // removeItem resets focusedIndex to -1, so a release followed by a click on
                    // the same box removes the chip only once.
                    if(closeRect.contains(localPoint) && owner.focusedIndex > -1)
                        {
                            Object[] item = (Object[]) owner.items.elementAt(owner.focusedIndex);
                            final Object desc = item[0];
                            sendRemove(desc);
                            owner.removeItem(desc.toString());
                        }
                }
        }

        /**
         * Builds a removal node with the session id, code 3 and one child carrying this field's
         * label and the chip label, and sends it to the host.
         */
        private final void sendRemove(final Object desc) {
            ConfigNode set = ChipField.this.host.getNodeFactory().createNode(StringTable.get(-32717));
            set.put(StringTable.get(24032), ChipField.this.host.getSessionId());
            set.putInt(StringTable.get(-32675), 3); // remove
            ConfigNode entry = set.createChild(StringTable.get(-32664));
            entry.put(StringTable.get(3699), owner.getLabel());
            entry.put(StringTable.get(1670), desc.toString());
            set.addChild(StringTable.get(-32664), entry);
            ChipField.this.host.send(set);
        }

        @Override
        public int getHeight()
        {
            // Before the first paint contentBottom is 0, so the height is estimated from the icon
            // plus the offsets on top and bottom.
            if(owner.focusedIndex > -1)
                {
                    if (contentBottom>0) {
                        return contentBottom;
                    }
                    Object[] item = (Object[])owner.items.elementAt(owner.focusedIndex);
                    Bitmap icon = owner.getChipIcon(item[0].toString());
                    return Math.max(icon.getHeight(null), 0) + offsetY * 2;
                } 
            else
                return 0;
        }

        @Override
        public int getWidth()
        {
            if(owner.focusedIndex > -1)
                {
                Object[] item = (Object[])owner.items.elementAt(owner.focusedIndex);
                Bitmap icon = owner.getChipIcon(item[0].toString());
                // A 40-pixel icon after a paint gives 62 + 4*2 + 13 = 83.
                return Math.max(icon.getWidth(null), minChipWidth) + offsetX * 2+leftInset;
            }
            else
               return 0;
        }

        /**
         * Called on a chip press and after a drop. It labels the popup with the owner's label and
         * adds a Transition placing it beside the owner.
         */
        public void showPopup()
        {
            setDescription(owner.getLabel());
            addEffect(new Transition(0, -owner.getWidth() / 2 - getWidth() / 2 - offsetX, owner.getHeight() / 2 - getHeight() / 2 - offsetY, 1.0F, 0.0F, 255, false));
        }

        @Override
        public void collectObservers(Set v)
        {
            // Registers the icon loaded by the last paint. It is null until the popup has painted
            // a chip.
            collectOneInto(v, icon);
        }

    }



}
