/**
 * The input strip of a ChipField, which paints it itself.
 */
public class InputTextBox extends EditableText {

    /**
     * Stays null until setOwner is called.
     */
    private ChipField owner;

    public InputTextBox(String text, Canvas canvas) {
        super(text, canvas);
    }

    // The owning field, or null in compact mode
    public void setOwner(ChipField owner) {
        this.owner = owner;
    }
}
