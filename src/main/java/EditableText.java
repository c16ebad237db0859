import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JComponent;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import javax.swing.text.DefaultCaret;

/**
 * A text field drawn by its owner in the scene. While it is attached (focused) it listens to the
 * Canvas, which has the keyboard focus, and applies the keys typed there through its own Swing key
 * bindings. It shows its text plainly until an echo char is set.
 */
public class EditableText extends JPasswordField implements TextBox {

    private final Canvas canvas;
    private final KeyListener keys;
    private String attributeValue;

    public EditableText(String text, Canvas canvas) {
        super(text);
        this.canvas = canvas;
        keys = keysTo(this);
        // Echo char 0 makes the password field show its text as typed.
        setEchoChar((char) 0);
        setBorder(null);
        setOpaque(false);
        // A caret that does not blink, shown and hidden by attach and detach.
        getCaret().setBlinkRate(0);
        // The caret follows edits made off the event thread too, e.g. a text set by a message
        ((DefaultCaret) getCaret()).setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
    }

    public void attach() {
        // attach and detach must come in pairs: a second attach adds the listener again and each
        // key is then applied twice.
        canvas.addKeyListener(keys);
        getCaret().setVisible(true);
    }

    public void detach() {
        canvas.removeKeyListener(keys);
        getCaret().setVisible(false);
    }

    public void setAttributeValue(String value) {
        attributeValue = value;
    }

    /**
     * A Canvas key listener that runs the key bindings of the given text component, e.g. typing,
     * Backspace and the arrows; a key it uses is consumed, so the Canvas's own text area skips it.
     */
    static KeyListener keysTo(final JComponent target) {
        return new KeyListener() {
            public void keyPressed(KeyEvent e) {
                apply(e);
            }

            public void keyReleased(KeyEvent e) {
                apply(e);
            }

            public void keyTyped(KeyEvent e) {
                apply(e);
            }

            private void apply(KeyEvent e) {
                Object source = e.getSource();
                // processKeyBindings looks up the bindings of the event's source, so the source is
                // swapped to the target and put back for the Canvas's other listeners.
                e.setSource(target);
                if (SwingUtilities.processKeyBindings(e)) {
                    e.consume();
                }
                e.setSource(source);
            }
        };
    }
}
