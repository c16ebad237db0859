/*
 * Binds a NineSliceLabel trigger to a ComboBox named in the trigger's parameter string, and adds
 * entry rows to the shared canvas when the trigger fires. attach must run first: it parses the
 * parameters, finds the combo and registers this controller for the canvas's action events. On a
 * trigger action, the selected item becomes a key and label for an entry row built by buildEntry.
 * If the selection equals the configured index, showForm instead builds a blank entry and two text
 * boxes, and Enter in either box commits the typed texts. EntryStore supplies the existing groups,
 * the layout tables and the row builder.
 */
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class FormController extends ParamMapParser implements ActionListener {
    private NineSliceLabel trigger = null;
    private ComboBox dropdown = null;
    private Map properties = null;
    private int expectedIndex = -1;
    private Canvas container;
    private String[] itemNames = null;

    public void attach(SceneItem si, String param) {
        // Only NineSliceLabel items bind the controller; attaching any other item does nothing.
        if (si instanceof NineSliceLabel) {
            properties = parseParams(param);
            trigger = (NineSliceLabel) si;
            dropdown = (ComboBox) si.getContainer().getItemByName((String) properties.get(StringTable.get(24964)));
            container = si.getContainer();
            container.addActionListener(this);
            // The optional index parameter is trimmed before parsing, so " 3 " gives 3; without
            // the parameter the value is -1.
            expectedIndex = properties.containsKey(StringTable.get(-32265)) ? Integer.parseInt(properties.get(StringTable.get(-32265)).toString().trim()) : -1;
            // The item-names parameter must be present, since its value is dereferenced. It is
            // split into the base names of the items that each entry row contains.
            itemNames = properties.get(StringTable.get(-32254)).toString().split(StringTable.get(926));
        }
    }

    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == trigger) {
            // With no index parameter, this branch runs only when the combo's selection is also
            // -1.
            if (dropdown.getSelectedIndex() == expectedIndex) {
                showForm();
            } else {
                String selected = dropdown.getSelectedItem();
                // The selected item is split at the first separator only into key and label, both
                // trimmed. A single part is both key and label.
                String[] keyLabel = selected.split(StringTable.get(2416), 2);
                if (keyLabel.length == 1)
                    keyLabel = new String[]{keyLabel[0], keyLabel[0]};
                for (int i = 0; i < keyLabel.length; i++) {
                    keyLabel[i] = keyLabel[i].trim();
                }
                // buildEntry returns an existing entry with the same key and label, so repeated
                // clicks reuse that entry instead of adding rows.
                buildEntry(keyLabel);
            }
        } else if (e.getSource() == dropdown) {

        }
    }

    private final void showForm() {
        Slider entrySlider = buildEntry(new String[]{"", ""});
        // Removing any box of the same name first keeps one key box and one label box, however
        // often the form opens.
        container.removeItemByName(StringTable.get(-32308));
        // The key box sits 130 pixels left of the entry slider's last position, one depth above
        // it. The label box below sits 130 pixels right, two depths above.
        TextBox first = container.addTextBox(entrySlider.getDepth() + 1, StringTable.get(-32308), StringTable.get(-32291), 12, 110, 16, new Transition(entrySlider.getLastEffect().posX - 130, entrySlider.getLastEffect().posY), true, false, false, true);
        BorderedWidget firstBorder = (BorderedWidget) container.getItemByName(StringTable.get(-32308));
        firstBorder.setHighlighted(true);
        firstBorder.setColors(Color.white, null, new Color(133, 150, 174));
        firstBorder.setDescription(entrySlider.getDescription());
        container.removeItemByName(StringTable.get(-32286));
        TextBox second = container.addTextBox(entrySlider.getDepth() + 2, StringTable.get(-32286), StringTable.get(-32269), 12, 110, 16, new Transition(entrySlider.getLastEffect().posX + 130, entrySlider.getLastEffect().posY), false, false, false, true);
        BorderedWidget secondBorder = (BorderedWidget) container.getItemByName(StringTable.get(-32286));
        secondBorder.setHighlighted(true);
        secondBorder.setColors(Color.white, null, new Color(133, 150, 174));
        secondBorder.setDescription(entrySlider.getDescription());
        KeyAdapter keyHandler = new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                if (e.getKeyChar() == KeyEvent.VK_ENTER) {
                    // Groups are collected again when Enter is pressed, so entries added since the
                    // form opened are searched too.
                    Vector[] groups = EntryStore.collectGroups(container, itemNames);
                    Slider entry = findEntry(new String[]{first.getText(), second.getText()}, groups);
                    // If an entry already has the typed key and label, both boxes go and the blank
                    // entry is removed by its label. Otherwise the boxes go and the blank entry
                    // takes the typed texts.
                    if (entry != null) {
                        container.removeItemByName(StringTable.get(-32308));
                        container.removeItemByName(StringTable.get(-32286));
                        EntryStore.removeEntry(container, entrySlider.getLabel());
                    } else {
                        container.removeItemByName(StringTable.get(-32308));
                        entrySlider.setKey(first.getText());
                        container.removeItemByName(StringTable.get(-32286));
                        entrySlider.setLabel(second.getText());
                    }
                }
            }
        };
        second.addKeyListener(keyHandler);
        first.addKeyListener(keyHandler);
    }

    private final Slider buildEntry(String[] keyLabel) {
        Canvas canvas = trigger.getContainer();
        ResourceLoader loader = canvas.getHost();
        String tplt = (String) properties.get(StringTable.get(-32315));

        EntryStore store = EntryStore.forCanvas(canvas);
        Hashtable templateForms = store.getTable();
        int starColumn = store.getRowCount();
        int endRow = store.getColumnCount();
        Hashtable idMapping = store.getLookup();
        HashSet itemIDs = new HashSet();

        Vector[] groups = EntryStore.collectGroups(canvas, itemNames);
        Slider entrySlider = findEntry(keyLabel, groups);

        // An existing match returns before any shifting, so no duplicate row is built.
        if (entrySlider != null) return entrySlider;

        // Rows are placed at the item named by the template parameter, or at the first item of the
        // existing groups when that parameter is absent.
        SceneItem anchor = (tplt == null) ? EntryStore.findFirstItem(groups) : canvas.getItemByName(tplt);
        EntryStore.collectNames(groups, itemIDs);
        // The id from nextUniqueId, seeded with 100000 and the collected names, suffixes every new
        // item name, and the loops below use it to find those items.
        int id = EntryStore.nextUniqueId(100000, itemIDs);
        int rowShift = 32;
        int xPadding = 10;
        // Items below the anchor move down 32 pixels to make room before the rows are built.
        canvas.shiftBelow(anchor, rowShift, true, false);

        List entryItems = EntryStore.buildRows(canvas, loader, store, itemNames, id, anchor, true, xPadding, templateForms, starColumn, endRow, idMapping, store.getExtras());
        int lowest = 0;

        // Every new Slider gets the key and label. lowest ends as the y of the last Slider found
        // in itemNames order.
        for (int i = 0; i < itemNames.length; i++) {
            String iName = itemNames[i];
            SceneItem entryItem = canvas.getItemByName(iName + StringTable.get(10688) + id);
            if (entryItem instanceof Slider) {
                entrySlider = (Slider) entryItem;
                entrySlider.setKey(keyLabel[0]);
                entrySlider.setLabel(keyLabel[1]);
                lowest = entrySlider.getLastEffect().posY;
            }
        }

        // This second pass needs lowest from the first: each new NineSliceLabel moves to 2 pixels
        // above it. A slider at y 240 puts the labels at 238, and with no slider they go to y -2.
        for (int i = 0; i < itemNames.length; i++) {
            String iName = itemNames[i];
            SceneItem entryItem = canvas.getItemByName(iName + StringTable.get(10688) + id);
            if (entryItem instanceof NineSliceLabel) {
                Transition pos = entryItem.getLastEffect();
                entryItem.addEffect(new Transition(pos.posX, lowest - 2));
            }
        }

        // Returns the first Slider in the list that buildRows gave back, or null when it built
        // none.
        for (int i = 0; i < entryItems.size(); i++) {
            if (entryItems.get(i) instanceof Slider)
                return (Slider) entryItems.get(i);
        }

        return null;
    }

    private final Slider findEntry(String[] keyLabel, Vector[] groups) {
        for (Vector group : groups) {
            Enumeration n = group.elements();
            while (n.hasMoreElements()) {
                SceneItem item = (SceneItem) n.nextElement();
                if (item instanceof Slider) {
                    Slider slider = (Slider) item;
                    // A match needs both the key and the getLabel2 value to be equal; the first
                    // match in group order wins.
                    if (keyLabel[0].equals(slider.getKey()) &&
                            keyLabel[1].equals(slider.getLabel2()))
                        return slider;
                }
            }
        }
        return null;
    }
}
