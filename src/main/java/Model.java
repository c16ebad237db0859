import javax.swing.text.DefaultStyledDocument;

/**
 * The document a FontUtil text view shows and edits.
 */
public class Model extends DefaultStyledDocument {
}
