import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.KeyListener;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultCaret;

/**
 * A multi-line text panel. Its view is a JTextArea; font and colours set on the panel reach the
 * view. While attached (focused) the keys typed on the Canvas edit the view, as for EditableText.
 */
public class ScrollPanel extends JScrollPane {

    private final JTextArea view;
    private final Canvas canvas;
    private final KeyListener keys;

    public ScrollPanel(String text, Canvas canvas) {
        super(new JTextArea(text));
        this.canvas = canvas;
        // The view is the JTextArea handed to the superclass constructor, read back from the
        // viewport because no field can be set before super runs.
        view = (JTextArea) getViewport().getView();
        keys = EditableText.keysTo(view);
        // A blink rate of 0 keeps the caret steady instead of toggling on a timer.
        view.getCaret().setBlinkRate(0);
        ((DefaultCaret) view.getCaret()).setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
        setBorder(null);
    }

    public String getText() {
        return view.getText();
    }

    public void setText(String text) {
        view.setText(text);
    }

    public void setFont(Font font) {
        super.setFont(font);
        // The superclass constructor can call this before view is assigned, so a null view is
        // skipped.
        if (view != null) {
            view.setFont(font);
        }
    }

    public void setForeground(Color color) {
        super.setForeground(color);
        if (view != null) {
            view.setForeground(color);
        }
    }

    public void attach() {
        // Each attach adds the listener once more, so every attach must be paired with one detach.
        canvas.addKeyListener(keys);
        view.getCaret().setVisible(true);
    }

    public void detach() {
        canvas.removeKeyListener(keys);
        view.getCaret().setVisible(false);
    }

    // The panel has no peer to lay it out, so it lays out itself and its viewport before painting,
    // with the caret scrolled into view
    public void paint(Graphics g) {
        doLayout();
        getViewport().doLayout();
        try {
            // A position with no location is ignored, leaving the scroll where it was.
            view.scrollRectToVisible(view.modelToView(view.getCaretPosition()));
        } catch (BadLocationException e) {
        }
        super.paint(g);
    }
}
