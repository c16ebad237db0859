/**
 * The single-line field: like EditableText, and a password field once an echo char is set.
 */
public class StaticText extends EditableText {

    /**
     * Adds no behaviour of its own; everything comes from EditableText.
     */
    public StaticText(String text, Canvas canvas) {
        super(text, canvas);
    }
}
