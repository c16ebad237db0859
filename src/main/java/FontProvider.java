/*
 * Supplies a font for a weight, slant and size; see Clock.getFontProvider.
 */
import java.awt.Font;

public interface FontProvider {
	Font getFont(boolean bold, boolean italic, int size);
}
