import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * The checkbox and radio field painted by its BorderedWidget. A press on it fires its action
 * listeners (its ToggleItem flips) and then its click listeners. Label 0 is the state key: it is
 * drawn as the image registered for it, or as the host's image of that name, or else as a plain
 * box that is checked while the toggle is selected.
 */
public class EditorField extends Component {

    /**
     * Public so the owner can turn the focus drawing off.
     */
    public boolean showFocus = true;
    private final Clock host;
    /**
     * Label index (Integer) to text; index 0 is the state key.
     */
    private final Map labels = new HashMap();
    /**
     * State key to the name of the image drawn for it.
     */
    private final Map images = new HashMap();
    private final Vector actionListeners = new Vector();
    private final Vector clickListeners = new Vector();
    private final Color textColor;
    private final Color background;
    private final Color border;
    private final Color innerBorder;
    private Color onColor;
    private Color offColor;
    private boolean filled = true;
    private boolean selectable = false;
    private ToggleItem toggle;
    private Canvas canvas;
    private final Row row = new Row();

    public EditorField(Clock host, String text, Color textColor, Color background, Color border, Color innerBorder) {
        this.host = host;
        this.textColor = textColor;
        this.background = background;
        this.border = border;
        this.innerBorder = innerBorder;
        // The text given at construction is the starting state key.
        labels.put(Integer.valueOf(0), text);
    }

    public void setStateColors(Color on, Color off) {
        onColor = on;
        offColor = off;
    }

    public void setFilled(boolean b) {
        filled = b;
    }

    // Starts listening to the presses its BorderedWidget forwards
    public void initialize() {
        // Call once: each call adds another listener, and one press would then fire everything
        // again.
        addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                // Hidden fields and fields that are not selectable ignore presses.
                if (selectable && isVisible()) {
                    // Action listeners first, so the toggle has flipped before any click listener
                    // runs.
                    fire(actionListeners);
                    fire(clickListeners);
                }
            }
        });
    }

    public void registerImage(String labelKey, String imageName) {
        images.put(labelKey, imageName);
    }

    public void setSelectable(boolean b) {
        selectable = b;
    }

    public void addClickListener(ActionListener l) {
        clickListeners.add(l);
    }

    public void setCanvas(Canvas canvas) {
        this.canvas = canvas;
    }

    public void addActionListener(ActionListener l) {
        actionListeners.add(l);
    }

    public void attachToggle(ToggleItem toggle) {
        this.toggle = toggle;
    }

    public ToggleItem getToggle() {
        return toggle;
    }

    public void setLabel(int index, String text) {
        labels.put(Integer.valueOf(index), text);
    }

    // The current state key (label 0)
    public Object getValue() {
        return labels.get(Integer.valueOf(0));
    }

    public Row getRow() {
        return row;
    }

    // The Component has no peer, so a repaint goes to the Canvas that draws it
    public void repaint() {
        // Without a canvas the repaint is dropped.
        if (canvas != null) {
            canvas.repaint();
        }
    }

    public void paint(Graphics g) {
        if (!isVisible()) {
            return;
        }
        int w = getWidth();
        int h = getHeight();
        if (filled) {
            g.setColor(background);
            g.fillRect(0, 0, w, h);
        }
        String key = (String) getValue();
        String name = (String) images.get(key);
        // A registered image name wins; otherwise the state key itself is the image name.
        Bitmap image = host.loadBitmap(name != null ? name : key);
        // EMPTY is compared by identity; an image still loading falls through to the plain box.
        if (image != Bitmap.EMPTY && image.isLoaded()) {
            // Drawn at the left edge and centred vertically; an image taller than the field gets a
            // negative y.
            image.draw((Graphics2D) g, 0, (h - image.getHeight(null)) / 2, null);
            return;
        }
        boolean on = toggle != null && toggle.isSelected();
        // For a 24 by 24 field size is 22: the fill covers 1 to 22, the outer border 1 to 22, the
        // inner border 2 to 21.
        int size = Math.min(w, h) - 2;
        Color fill = on ? onColor : offColor;
        // A null state colour leaves the box unfilled, with only its borders.
        if (fill != null) {
            g.setColor(fill);
            g.fillRect(1, 1, size, size);
        }
        g.setColor(border);
        g.drawRect(1, 1, size - 1, size - 1);
        g.setColor(innerBorder);
        g.drawRect(2, 2, size - 3, size - 3);
        if (on) {
            g.setColor(textColor);
            // For size 22 the check runs from (4, 11) to (11, 19) and on to (19, 4).
            g.drawLine(4, size / 2, size / 2, size - 3);
            g.drawLine(size / 2, size - 3, size - 3, 4);
        }
    }

    private void fire(Vector list) {
        ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null);
        // Read by index on every pass, so a listener added during the loop runs in this same loop.
        for (int i = 0; i < list.size(); i++) {
            ((ActionListener) list.get(i)).actionPerformed(e);
        }
    }

    /**
     * The field's row: hiding it hides the field and stops it taking clicks.
     */
    public class Row {
        public void setShown(boolean shown) {
            // Hides the outer field; the press handler checks isVisible, so a hidden row takes no
            // clicks.
            setVisible(shown);
            repaint();
        }
    }
}
