package legacy.bd.ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Vertical list of check boxes, one per name. Each change of a box is passed to stateChanged,
 * which subclasses override to react.
 */
public class CheckBoxPanel extends JPanel implements ChangeListener {
    private String[] names;
    private JCheckBox[] boxes;

    public CheckBoxPanel(String[] names) {
        this.names = names;
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        boxes = new JCheckBox[names.length];
        for (int i = 0; i < names.length; i++) {
            boxes[i] = new JCheckBox(names[i]);
            // A change listener also hears rollover and pressing of a box, not only ticking.
            boxes[i].addChangeListener(this);
            add(boxes[i]);
            add(Box.createRigidArea(new java.awt.Dimension(1, 5)));
        }
    }

    public String[] getAll() {
        // A copy, so a caller cannot change the names held.
        return names.clone();
    }

    /**
     * The names ticked, in the order shown.
     */
    public String[] getSelected() {
        List<String> selected = new ArrayList<String>();
        for (JCheckBox box : boxes) {
            if (box.isSelected()) {
                // The box's text is its name, so names and selections match.
                selected.add(box.getText());
            }
        }
        return selected.toArray(new String[selected.size()]);
    }

    /**
     * Ticks exactly the given names; names not shown are ignored.
     */
    public void setSelected(String[] selected) {
        // A name given twice ticks its box once; shown names that appear twice are both ticked.
        List<String> list = Arrays.asList(selected);
        for (JCheckBox box : boxes) {
            // Each box whose state changes calls stateChanged.
            box.setSelected(list.contains(box.getText()));
        }
    }

    public boolean isAnySelected() {
        for (JCheckBox box : boxes) {
            if (box.isSelected()) {
                return true;
            }
        }
        return false;
    }

    public void stateChanged(ChangeEvent e) {
    }
}
