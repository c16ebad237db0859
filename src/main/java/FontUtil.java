import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.JTextPane;
import javax.swing.ToolTipManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * Two things under one name: the static font, text and drawing helper the widgets share, and a
 * text view (an instance) that ZoomableViewPanel and InlineTextEditor build and drive. The view
 * lays its text out in a Swing JTextPane inside its display, which it scrolls, zooms and rotates.
 */
public class FontUtil extends JComponent implements KeyListener, MouseListener, MouseMotionListener, Animated {

    /** Marks inserted into the text given to setContent; Unicode non-characters, so never typed. */
    public static final String SELECTION_START_MARK = "\uFDD0";
    /**
     * Each mark is one char; nextMark compares only the first char.
     */
    public static final String SELECTION_END_MARK = "\uFDD1";
    public static final String CARET_MARK = "\uFDD2";

    /** drawBitmap modes: stretch over the area, tile it, or centre the image once. */
    private static final int STRETCH = 0;
    /**
     * Any mode but TILE or CENTER stretches.
     */
    private static final int TILE = 1;
    private static final int CENTER = 2;

    /**
     * Cache key is size * 4 + style; style is 0 to 3, so sizes never collide, e.g. size 12 bold
     * italic gives 51.
     */
    private static final Map fonts = new HashMap();
    /**
     * One shared 1 by 1 graphics for measuring text; metrics locks on it.
     */
    private static final Graphics2D measure = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();

    // Static helper role

    /** A font in the toolkit's family; cached, as widgets ask for it on every frame. */
    public static Font createFont(boolean bold, boolean italic, int size) {
        int style = (bold ? Font.BOLD : 0) | (italic ? Font.ITALIC : 0);
        Integer key = new Integer(size * 4 + style);
        synchronized (fonts) {
            Font font = (Font) fonts.get(key);
            if (font == null) {
                // Always the Dialog family; only size and style vary.
                font = new Font(Font.DIALOG, style, size);
                fonts.put(key, font);
            }
            return font;
        }
    }

    private static FontMetrics metrics(Font font) {
        synchronized (measure) {
            return measure.getFontMetrics(font);
        }
    }

    /**
     * Word-wraps text to maxW. At most maxLines lines; when text is left over, the last line is
     * cut to make room for the ellipsis. A word wider than maxW is broken between characters.
     */
    public static String[] wrapText(String text, int maxW, Font font, FontMetrics fm, int maxLines, String ellipsis) {
        // Without metrics the font is measured on the shared graphics.
        if (fm == null) fm = metrics(font);
        List lines = new ArrayList();
        String line = "";
        // Split on single spaces, so two spaces in a row give an empty word, which comes back as
        // an extra space.
        String[] words = Clock.split(text, ' ');
        for (int i = 0; i < words.length; i++) {
            String word = words[i];
            String next = line.length() == 0 ? word : line + " " + word;
            if (fm.stringWidth(next) <= maxW) {
                line = next;
                continue;
            }
            // The word does not fit after the current line, so that line is finished.
            if (line.length() > 0) {
                lines.add(line);
            }
            // Breaks a word too wide for one line; each piece has at least one char, so the loop
            // always moves on, even when maxW is narrower than one char.
            while (word.length() > 1 && fm.stringWidth(word) > maxW) {
                String part = truncateToWidth(word, maxW, font, "", fm);
                if (part.length() == 0) part = word.substring(0, 1);
                lines.add(part);
                word = word.substring(part.length());
            }
            // What is left of the word starts the next line.
            line = word;
        }
        // The last line is always added, so empty text gives one empty line.
        lines.add(line);
        // maxLines must be at least 1 here, or get(maxLines - 1) throws.
        if (lines.size() > maxLines) {
            String last = (String) lines.get(maxLines - 1);
            lines = lines.subList(0, maxLines);
            // The last kept line is cut to leave room for the ellipsis, which is added even if
            // that line already fitted.
            lines.set(maxLines - 1, truncateToWidth(last, maxW - fm.stringWidth(ellipsis), font, ellipsis, fm));
        }
        return (String[]) lines.toArray(new String[lines.size()]);
    }

    /** The text if it fits in maxW, else its longest prefix that fits with the suffix. */
    public static String truncateWithSuffix(String text, int maxW, Font font, String suffix) {
        FontMetrics fm = metrics(font);
        // Text that fits gets no suffix.
        if (fm.stringWidth(text) <= maxW) return text;
        return truncateToWidth(text, maxW - fm.stringWidth(suffix), font, suffix, fm);
    }

    /** The longest prefix of text that fits in width, followed by the suffix. */
    public static String truncateToWidth(String text, int width, Font font, String suffix, FontMetrics fm) {
        int n = text.length();
        // Drops one char at a time from the end; a negative width leaves only the suffix.
        while (n > 0 && fm.stringWidth(text.substring(0, n)) > width) {
            n--;
        }
        return text.substring(0, n) + suffix;
    }

    public static void drawBox(Graphics2D g, Color fill, Color border, int x, int y, int w, int h) {
        drawRoundedBox(g, fill, border, x, y, w, h, 0);
    }

    /** A filled box with a border; arc is the corner's arc size, 0 for square corners. */
    public static void drawRoundedBox(Graphics2D g, Color fill, Color border, int x, int y, int w, int h, int arc) {
        if (fill != null) {
            g.setColor(fill);
            g.fillRoundRect(x, y, w, h, arc, arc);
        }
        if (border != null) {
            g.setColor(border);
            // w - 1 and h - 1 keep the outline inside the w by h area.
            g.drawRoundRect(x, y, w - 1, h - 1, arc, arc);
        }
    }

    public static void fillGradient(Graphics2D g, int w, int h, Color top, Color bottom) {
        fillGradient(g, top, bottom, 0, 0, w, h);
    }

    /** A vertical gradient from top to bottom over the rectangle. */
    public static void fillGradient(Graphics2D g, Color top, Color bottom, int x, int y, int w, int h) {
        // The paint is put back, so the caller's colour stays.
        java.awt.Paint paint = g.getPaint();
        g.setPaint(new GradientPaint(x, y, top, x, y + h, bottom));
        g.fillRect(x, y, w, h);
        g.setPaint(paint);
    }

    /**
     * Draws a bitmap over (0, 0, w, h) by mode (STRETCH, TILE or CENTER); smooth turns on
     * interpolation, and a Color fill is painted underneath first.
     */
    public static void drawBitmap(Graphics2D g, Bitmap bitmap, int mode, int w, int h, ImageObserver observer, boolean smooth, Object fill) {
        // The fill is painted even when there is no image to draw.
        if (fill instanceof Color) {
            g.setColor((Color) fill);
            g.fillRect(0, 0, w, h);
        }
        // Smoothing stays on in g afterwards; false leaves g's hints as they were.
        if (smooth) Clock.setSmooth(g, true);
        Image image = bitmap.getImage();
        int iw = bitmap.getWidth(observer);
        int ih = bitmap.getHeight(observer);
        // A missing image, or one whose size is not known yet (-1), draws nothing beyond the fill.
        if (image == null || iw <= 0 || ih <= 0) return;
        if (mode == TILE) {
            // Tiles start at the origin; tiles that cross w or h are drawn whole, and only g's
            // clip cuts them.
            for (int y = 0; y < h; y += ih) {
                for (int x = 0; x < w; x += iw) {
                    g.drawImage(image, x, y, observer);
                }
            }
        } else if (mode == CENTER) {
            // An image larger than the area gets a negative offset and is cut on both sides.
            g.drawImage(image, (w - iw) / 2, (h - ih) / 2, observer);
        } else {
            g.drawImage(image, 0, 0, w, h, observer);
        }
    }

    /** A hover colour derived from a text colour: brighter for dark colours, darker for light. */
    public static Color hoverColorFor(Color c) {
        // Below an average of 128 each channel gains 64, capped at 255: black becomes (64, 64,
        // 64); lighter colours use darker().
        int sum = c.getRed() + c.getGreen() + c.getBlue();
        if (sum < 3 * 128) {
            return new Color(Math.min(255, c.getRed() + 64), Math.min(255, c.getGreen() + 64), Math.min(255, c.getBlue() + 64), c.getAlpha());
        }
        return c.darker();
    }

    /** The view's base text style: bold, italic and the StyleConstants paragraph alignment. */
    public static AttributeSet createStyle(boolean bold, boolean italic, int alignment) {
        SimpleAttributeSet style = new SimpleAttributeSet();
        StyleConstants.setBold(style, bold);
        StyleConstants.setItalic(style, italic);
        // Takes a StyleConstants.ALIGN_ value.
        StyleConstants.setAlignment(style, alignment);
        return style;
    }

    // Text view role

    /**
     * The visible window of the view: the text pane is its only child, moved up by the scroll
     * offset, and it is painted rotated about its centre.
     */
    public class Display extends JComponent {
        private Canvas host;
        private Component renderComponent;
        private Component cursorSource;

        Display() {
            // No layout manager, so the bounds layoutText gives the pane stay.
            setLayout(null);
            setDoubleBuffered(false);
            // text must already exist here: the fields model, text, display are set up in that
            // order.
            add(text);
        }

        public void setHost(Canvas c) {
            host = c;
        }

        public void setRenderComponent(Component c) {
            renderComponent = c;
        }

        /** The given component takes the display's cursor from now on, so a holder can read it there. */
        public void setCursorSource(Component c) {
            cursorSource = c;
            // The given component gets the current cursor at once, not only on the next change.
            c.setCursor(getCursor());
        }

        public void setCursor(Cursor c) {
            super.setCursor(c);
            if (cursorSource != null) cursorSource.setCursor(c);
        }

        public String getToolTipText() {
            // The tooltip is the whole text, and only while tooltips are enabled.
            return tooltipEnabled ? text.getText() : null;
        }

        /** Repaints the component the view is drawn on and the layers over it. */
        public void refreshView() {
            if (renderComponent != null) renderComponent.repaint();
            // Only layers that are Renderable are repainted.
            for (Iterator i = layers.iterator(); i.hasNext();) {
                Object layer = i.next();
                if (layer instanceof Renderable) ((Renderable) layer).repaint();
            }
        }

        /** Lays out again after the content changed, then repaints. */
        public void updateView() {
            relayout();
            refreshView();
        }

        public int getCaretIndex() {
            return text.getCaretPosition();
        }

        public void setCaretIndex(int index) {
            // Clamped to 0 to the text length.
            text.setCaretPosition(Math.max(0, Math.min(index, model.getLength())));
        }

        /** Draws the text rotated, the marked caret, and the hover outline. */
        public void paint(Graphics g) {
            // The Swing caret shows only while the holder of this view has the canvas's focus.
            text.getCaret().setVisible(text.isEditable() && host != null && host.isFocusedComponent(FontUtil.this));
            // Drawn on a copy, so the rotation does not reach the caller's graphics.
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                g2.transform(rotation());
                super.paint(g2);
                // The marked caret is drawn 1 pixel wide, apart from the Swing caret.
                if (caretMark > -1) {
                    Rectangle r = toView(caretMark);
                    if (r != null) {
                        g2.setColor(textColor);
                        g2.fillRect(r.x, r.y, 1, r.height);
                    }
                }
                if (hovered && highlightColor != null) {
                    g2.setColor(highlightColor);
                    g2.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
                }
            } finally {
                g2.dispose();
            }
        }

        /** A new width wraps the text again; a new height only changes the scroll range. */
        public void setBounds(int x, int y, int w, int h) {
            // Compared before super.setBounds changes the size.
            boolean widthChanged = w != getWidth();
            boolean heightChanged = h != getHeight();
            super.setBounds(x, y, w, h);
            // The font size depends on the width through scale(), so a new width needs a full
            // relayout; a new height only changes the scroll range.
            if (widthChanged) relayout();
            else if (heightChanged) layoutText();
        }
    }

    /** The vertical scroll bar that holds the view's scroll offset. */
    public class Scroller {
        /**
         * Its value is how many pixels the pane is moved up.
         */
        private final JScrollBar bar = new JScrollBar(JScrollBar.VERTICAL);

        public Component getScrollBar() {
            return bar;
        }
    }

    /** A pane that lets the view hand it events directly, without the focus manager. */
    private static class Pane extends JTextPane {
        /**
         * Shares the view's model.
         */
        Pane(Model model) {
            super(model);
        }

        void process(AWTEvent e) {
            // processEvent is protected; this lets the view reach it.
            processEvent(e);
        }
    }

    public final Model model = new Model();
    private final Pane text = new Pane(model);
    public final Display display = new Display();
    public final Scroller scroller = new Scroller();
    /** Fires StringTable.get(3218) from centerView, and StringTable.get(3213) when the content height changes. */
    public final PropertyChangeSupport propertySource = new PropertyChangeSupport(this);
    public Color highlightColor;
    /**
     * Base size in points, before zoom and scale.
     */
    public int textSize = 12;
    public AttributeSet style = createStyle(false, false, StyleConstants.ALIGN_LEFT);

    private final Clock host;
    private final List layers = new ArrayList();
    private Color textColor = Color.black;
    private int viewWidth;
    private int zoom = 100;
    private int rotation;
    private int contentHeight;
    private boolean scrollable;
    private boolean zoomable;
    private boolean selectable;
    private boolean autoScroll;
    private boolean tooltipEnabled;
    private boolean hovered;
    private boolean changed;
    /** True while the view itself writes the text, so only the user's edits set the changed flag. */
    private boolean updating;
    /**
     * While true, setContent leaves layout to commitChanges.
     */
    private boolean batch;
    /**
     * -1 means no caret mark.
     */
    private int caretMark = -1;

    /**
     * A view of width w and height h; editable, selectable and autoScroll set those properties,
     * zoomable lets the wheel zoom with Ctrl held.
     */
    public FontUtil(Clock host, int w, int h, boolean editable, boolean selectable, boolean autoScroll, boolean zoomable) {
        this.host = host;
        this.zoomable = zoomable;
        this.selectable = selectable;
        this.autoScroll = autoScroll;
        text.setEditable(editable);
        text.setOpaque(false);
        text.getCaret().setBlinkRate(0);
        display.setOpaque(false);
        display.addMouseListener(this);
        display.addMouseMotionListener(this);
        // Scrolling only moves the pane; the text is not restyled.
        scroller.bar.addAdjustmentListener(new AdjustmentListener() {
            public void adjustmentValueChanged(AdjustmentEvent e) {
                layoutText();
                display.refreshView();
            }
        });
        model.addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                // Only edits made while the view is not writing set the changed flag.
                if (!updating) changed = true;
            }

            public void removeUpdate(DocumentEvent e) {
                if (!updating) changed = true;
            }

            // Style changes never mark the text as changed.
            public void changedUpdate(DocumentEvent e) {
            }
        });
        // viewWidth is set first; display.setSize then goes through setBounds, where the width
        // change from 0 does the first layout, at scale 1.
        setViewSize(w, h);
        display.setSize(w, h);
    }

    public Clock getHost() {
        return host;
    }

    /** scroll: the wheel scrolls the text; zoom: the wheel zooms it while Ctrl is held. */
    public void setScrollable(boolean scroll, boolean zoom) {
        scrollable = scroll;
        zoomable = zoom;
    }

    public boolean isScrollable() {
        return scrollable;
    }

    public boolean isZoomable() {
        return zoomable;
    }

    /**
     * The view's size in its holder's units. When the display is laid out wider (a holder drawing
     * at device pixels), the text grows by the same ratio.
     */
    public void setViewSize(int w, int h) {
        viewWidth = w;
    }

    public void setSelectable(boolean b) {
        selectable = b;
    }

    public void setEditable(boolean b) {
        text.setEditable(b);
    }

    public void setAutoScroll(boolean b) {
        autoScroll = b;
    }

    public void setTooltipEnabled(boolean b) {
        tooltipEnabled = b;
        // Tooltips show only while the display is registered.
        if (b) ToolTipManager.sharedInstance().registerComponent(display);
        else ToolTipManager.sharedInstance().unregisterComponent(display);
    }

    /** The text takes the font's family, and its weight and slant, from the next paint on. */
    public void setFont(Font font) {
        super.setFont(font);
        // The new font takes effect through a relayout.
        refresh();
    }

    public void setTextColor(Color c) {
        textColor = c;
        relayout();
    }

    public int getZoom() {
        return zoom;
    }

    /** Zoom in percent of the text size. */
    public void setZoom(int percent) {
        // Never below 10 percent; setZoom(0) gives 10.
        zoom = Math.max(10, percent);
        relayout();
        display.refreshView();
    }

    /** Rotation in degrees, about the display's centre. */
    public void setRotation(int degrees) {
        rotation = degrees;
        // Rotation is applied at paint time, so no relayout is needed.
        display.refreshView();
    }

    public void addLayer(Layer layer) {
        layers.add(layer);
    }

    public void removeLayer(Layer layer) {
        layers.remove(layer);
    }

    public void enterHover() {
        hovered = true;
        // A text cursor only when the text can be selected.
        display.setCursor(Cursor.getPredefinedCursor(selectable ? Cursor.TEXT_CURSOR : Cursor.DEFAULT_CURSOR));
        display.refreshView();
    }

    public void exitHover() {
        hovered = false;
        display.setCursor(Cursor.getDefaultCursor());
        display.refreshView();
    }

    /** Asks the holder to centre itself on the view's bounds. */
    public void centerView() {
        // An old value of null makes PropertyChangeSupport always fire, even when the bounds are
        // unchanged.
        propertySource.firePropertyChange(StringTable.get(3218), null, getBounds());
    }

    public boolean isChanged() {
        return changed;
    }

    public void setChanged(boolean b) {
        changed = b;
    }

    public void collectObservers(Set s) {
        // a text view draws no bitmaps
    }

    // Text

    /** Starts a batch of edits: layout waits for commitChanges. */
    public void prepareText() {
        // Only setContent waits for the batch; the other setters still lay out at once.
        batch = true;
    }

    public void resetText() {
        // Keeps the scroll position and the caret.
        setContent("", false, false);
    }

    public void commitChanges() {
        batch = false;
        // The flag is cleared first, so the single relayout runs in full.
        relayout();
    }

    /**
     * Shows s, without the SELECTION_START_MARK, SELECTION_END_MARK and CARET_MARK it holds: the
     * text between the selection marks is highlighted and a caret is drawn at the caret mark.
     * scrollTop scrolls back to the top; resetCaret puts the caret at the start.
     */
    public void setContent(String s, boolean scrollTop, boolean resetCaret) {
        StringBuilder plain = new StringBuilder();
        int start = -1;
        int end = -1;
        int caret = -1;
        int last = 0;
        // Each mark is dropped and its position kept in plain-text offsets: "a",
        // SELECTION_START_MARK, "bc", SELECTION_END_MARK gives "abc" with start 1 and end 3.
        for (int next = nextMark(s, 0); next > -1; next = nextMark(s, last)) {
            plain.append(s, last, next);
            String mark = s.substring(next, next + 1);
            // When a mark appears more than once, the last one counts.
            if (mark.equals(SELECTION_START_MARK)) start = plain.length();
            else if (mark.equals(SELECTION_END_MARK)) end = plain.length();
            else caret = plain.length();
            last = next + 1;
        }
        plain.append(s.substring(last));
        // The view's own write must not set the changed flag.
        updating = true;
        try {
            model.replace(0, model.getLength(), plain.toString(), null);
        } catch (BadLocationException e) {
            throw new IllegalStateException(e);
        } finally {
            updating = false;
        }
        // Earlier highlights go first, whether or not a new one is set.
        text.getHighlighter().removeAllHighlights();
        // Only with both marks and end after start; a reversed or empty range highlights nothing.
        if (start > -1 && end > start) {
            try {
                text.getHighlighter().addHighlight(start, end, new DefaultHighlighter.DefaultHighlightPainter(text.getSelectionColor()));
            } catch (BadLocationException e) {
                throw new IllegalStateException(e);
            }
        }
        caretMark = caret;
        // The Swing caret is moved only on request; the caret mark is drawn on its own.
        if (resetCaret) text.setCaretPosition(0);
        // Setting the value fires the adjustment listener, which lays the pane out again.
        if (scrollTop) scroller.bar.setValue(0);
        if (!batch) relayout();
    }

    /** The text shown, without marks. */
    public String getText() {
        return text.getText();
    }

    private static int nextMark(String s, int from) {
        for (int i = from; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == SELECTION_START_MARK.charAt(0) || c == SELECTION_END_MARK.charAt(0) || c == CARET_MARK.charAt(0)) return i;
        }
        return -1;
    }

    // Layout and scrolling

    /** The height the text needs at the view's width, in the view's units. */
    public int getContentHeight() {
        // contentHeight is in display pixels: display 200 wide, viewWidth 100 and content 300 give
        // 150.
        return (int) Math.ceil(contentHeight / scale());
    }

    private double scale() {
        int w = display.getWidth();
        // 1 until both widths are known.
        return viewWidth > 0 && w > 0 ? (double) w / viewWidth : 1;
    }

    /** Applies the style to the text at the display's size; fires the content height if it changed. */
    public void relayout() {
        SimpleAttributeSet attrs = new SimpleAttributeSet(style);
        Font font = getFont();
        StyleConstants.setFontFamily(attrs, font != null ? font.getFamily() : Font.DIALOG);
        if (font != null && font.isBold()) StyleConstants.setBold(attrs, true);
        if (font != null && font.isItalic()) StyleConstants.setItalic(attrs, true);
        // textSize 12, zoom 150 and scale 2 give 36.
        StyleConstants.setFontSize(attrs, (int) Math.round(textSize * zoom / 100.0 * scale()));
        StyleConstants.setForeground(attrs, textColor);
        updating = true;
        try {
            model.setParagraphAttributes(0, model.getLength(), attrs, false);
        } finally {
            updating = false;
        }
        // One scroll unit is textSize pixels.
        scroller.bar.setUnitIncrement(textSize);
        // Kept before layoutText changes contentHeight.
        int old = contentHeight;
        layoutText();
        if (autoScroll) scrollToCaret();
        if (old != contentHeight) {
            // Values are in view units; two heights that round to the same view value fire
            // nothing, since PropertyChangeSupport skips equal values.
            propertySource.firePropertyChange(StringTable.get(3213), (int) Math.ceil(old / scale()), getContentHeight());
        }
    }

    public void updateScroller() {
        int h = display.getHeight();
        // The value stays within 0 to contentHeight - h; content 500 and height 200 allow 0 to
        // 300, and short text allows only 0.
        scroller.bar.setValues(Math.max(0, Math.min(scroller.bar.getValue(), contentHeight - h)), h, 0, Math.max(h, contentHeight));
        // Disabled while all the text fits.
        scroller.bar.setEnabled(contentHeight > h);
    }

    /** Sizes the pane to the display's width and the content height, moved up by the scroll offset. */
    private void layoutText() {
        int w = display.getWidth();
        // The pane is given the display's width, so its preferred height is measured with the text
        // wrapped at that width.
        text.setSize(w, Short.MAX_VALUE);
        contentHeight = text.getPreferredSize().height;
        updateScroller();
        // The pane is moved up by the scroll offset.
        text.setBounds(0, -scroller.bar.getValue(), w, contentHeight);
    }

    /** Scrolls by the given pixels, within the content. */
    public void scrollBy(int dy) {
        // The scroll bar keeps the value within its range, so scrolling past either end stops
        // there.
        scroller.bar.setValue(scroller.bar.getValue() + dy);
    }

    public void refresh() {
        relayout();
        display.refreshView();
    }

    private void scrollToCaret() {
        // The caret mark when there is one, else the Swing caret.
        Rectangle r = toView(caretMark > -1 ? caretMark : text.getCaretPosition());
        if (r == null) return;
        // Scrolls only as far as needed to bring the caret's line into the display.
        if (r.y < 0) scrollBy(r.y);
        else if (r.y + r.height > display.getHeight()) scrollBy(r.y + r.height - display.getHeight());
    }

    // Caret geometry

    /** The rectangle of the caret at offset, in display coordinates (before rotation). */
    private Rectangle toView(int offset) {
        try {
            // Offsets past the end are clamped to the text length; y is moved into display
            // coordinates by the scroll offset.
            java.awt.geom.Rectangle2D r = text.modelToView2D(Math.min(offset, model.getLength()));
            return r == null ? null : new Rectangle((int) r.getX(), (int) r.getY() - scroller.bar.getValue(), 1, (int) r.getHeight());
        } catch (BadLocationException e) {
            return null;
        }
    }

    /** The top of the marked caret's line, or null when there is no caret mark. */
    public Point getTopPoint() {
        Rectangle r = caretMark > -1 ? toView(caretMark) : null;
        return r == null ? null : new Point(r.x, r.y);
    }

    /** The bottom of the marked caret's line, or null when there is no caret mark. */
    public Point getBottomPoint() {
        Rectangle r = caretMark > -1 ? toView(caretMark) : null;
        return r == null ? null : new Point(r.x, r.y + r.height);
    }

    /**
     * The text offset nearest (x, y) in display coordinates. above: y is the top edge of a line,
     * so the line just above it is meant.
     */
    public int getOffsetAt(int x, int y, boolean above) {
        // The scroll offset turns display y into pane y; the rotation is not undone here.
        return text.viewToModel2D(new Point(x, (above ? y - 1 : y) + scroller.bar.getValue()));
    }

    private AffineTransform rotation() {
        // The same transform is used to paint and, inverted, to place mouse events.
        return AffineTransform.getRotateInstance(Math.toRadians(rotation), display.getWidth() / 2.0, display.getHeight() / 2.0);
    }

    // Input: keys from the canvas, mouse events from the display

    /** Runs the key through the pane's own key bindings; a key it uses is consumed, so the Canvas skips it. */
    private void forwardKey(KeyEvent e) {
        // A copy addressed to the pane; the original is only marked consumed.
        KeyEvent copy = new KeyEvent(text, e.getID(), e.getWhen(), e.getModifiers(), e.getKeyCode(), e.getKeyChar(), e.getKeyLocation());
        text.process(copy);
        // Consuming the original makes the Canvas skip the key.
        if (copy.isConsumed()) e.consume();
        // Every key event, releases included, lays the text out again.
        relayout();
        display.refreshView();
    }

    public void keyPressed(KeyEvent e) {
        forwardKey(e);
    }

    public void keyReleased(KeyEvent e) {
        forwardKey(e);
    }

    public void keyTyped(KeyEvent e) {
        forwardKey(e);
    }

    /** Hands a display event to the pane at the unrotated, scrolled point; only while selectable. */
    private void forwardMouse(MouseEvent e) {
        // While not selectable, no mouse event reaches the pane, clicks included.
        if (!selectable) return;
        Point2D p = new Point2D.Double(e.getX(), e.getY());
        try {
            // Undoes the rotation, so a click lands on the text drawn under it.
            rotation().inverseTransform(p, p);
        } catch (java.awt.geom.NoninvertibleTransformException ex) {
            return;
        }
        // Adds the scroll offset to go from display to pane coordinates.
        text.process(new MouseEvent(text, e.getID(), e.getWhen(), e.getModifiers(), (int) p.getX(), (int) p.getY() + scroller.bar.getValue(), e.getClickCount(), e.isPopupTrigger(), e.getButton()));
        display.refreshView();
    }

    public void mouseClicked(MouseEvent e) {
        forwardMouse(e);
    }

    public void mousePressed(MouseEvent e) {
        forwardMouse(e);
    }

    public void mouseReleased(MouseEvent e) {
        forwardMouse(e);
    }

    public void mouseEntered(MouseEvent e) {
        forwardMouse(e);
    }

    public void mouseExited(MouseEvent e) {
        forwardMouse(e);
    }

    public void mouseDragged(MouseEvent e) {
        forwardMouse(e);
    }

    public void mouseMoved(MouseEvent e) {
        forwardMouse(e);
    }
}
