/*
 * Lets a combo box show or hide form rows: each selection looks up a pattern keyed by a
 * StringTable prefix plus the selected index, then checks the label of every editor field in the
 * container that shares the combo's description. Matching rows are shown, rows matching the
 * optional second pattern are left as they are, and the rest are hidden. Non-ComboBox items and
 * indexes without a pattern change nothing.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Pattern;

public class PatternFilter extends ParamMapParser {
	private Map patterns = null;

	public void attach(final SceneItem item, String params) {
		patterns = parseParams(params);
		if (item instanceof ComboBox) {
			final ComboBox comboBox = (ComboBox) item;
			comboBox.addSelectionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					String p = StringTable.get(-32349) + String.valueOf(comboBox.getSelectedIndex());
					
					if (patterns.containsKey(p)) {
						// Compiled on each selection with case-insensitive matching; matches()
						// requires the whole label to fit.
						Pattern ptn = Pattern.compile((String) patterns.get(p), Pattern.CASE_INSENSITIVE);
						Pattern linkPattern = null;
						if (patterns.containsKey(StringTable.get(-32345)))
							linkPattern = Pattern.compile((String) patterns.get(StringTable.get(-32345)), Pattern.CASE_INSENSITIVE);

						// the fields in the container that share this item's description.
						Vector<SceneItem> items = (Vector<SceneItem>) item.getContainer().getItemsNamed(item.getDescription());
						for (SceneItem z : items) {
							if (z instanceof BorderedWidget) {
								BorderedWidget bw = (BorderedWidget) z;
								if (bw.getComponent() instanceof EditorField) {
									EditorField ef = (EditorField) bw.getComponent();
									if (ef.getRow() != null) {
										if (ptn.matcher(bw.getLabel()).matches())
											// show the fields matching the selection.
											ef.getRow().setShown(true);
										else if (linkPattern != null && linkPattern.matcher(bw.getLabel()).matches())
											continue;
										else
											ef.getRow().setShown(false);
									}
								}
							}
						}
					}
				}
			});
		}

	}

}
