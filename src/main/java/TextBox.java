import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.KeyListener;

/**
 * A text field placed in the scene; every implementor is a Component, whose methods the callers use
 * are declared here again.
 */
public interface TextBox {
    String getText();

    void setText(String text);

    /**
     * From here to paint each method has a Component signature, so an implementor that is a
     * Component needs no code for them.
     */
    void setFont(Font font);

    Font getFont();

    void setForeground(Color color);

    Color getForeground();

    void setBackground(Color color);

    void addKeyListener(KeyListener listener);

    int getHeight();

    int getWidth();

    void setSize(int width, int height);

    void paint(Graphics g);

    void setEchoChar(char c);

    void setAlignmentX(float alignment);

    void setAttributeValue(String value);
}
