/*
 * Builds a dialog of check boxes for choosing which optional table columns are shown, with one
 * bordered panel per section of a ColumnVisibilityModel. Each item's visibility byte is read as
 * bit 4 for counts, bit 2 for flanking and bit 1 for IDs, and the section type picks a panel that
 * edits just those bits. modifyView runs the whole cycle: it shows the modal dialog and, only
 * after Apply, writes the boxes back into the items. It then fills the optional columns on a
 * background worker and calls switchState when that finishes.
 */
package legacy.bd.ui.table;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import legacy.bd.framework.ProgressDone;
import legacy.bd.ui.BdSwingxWorker;
import legacy.bd.ui.DialogUtil;
import legacy.bd.ui.UIUtil;

import net.miginfocom.swing.MigLayout;

public class ViewModifierPanel extends JPanel {

    private ColumnVisibilityModel visModel;
    private ArrayList<SectionPanel> panels;
    private boolean apply;

    /**
     * Holds one section; each subclass keeps one check box per item and column, with indices
     * matching section.items.
     */
    private static abstract class SectionPanel extends JPanel {

        private ColumnVisibilityModel.VisibilityItemSection section;

        private SectionPanel(ColumnVisibilityModel.VisibilityItemSection section) {
            this.section = section;
            setLayout(new MigLayout());
        }

        protected int sectionSize() {
            return section.items.size();
        }

        protected ColumnVisibilityModel.VisibilityItem item(int i) {
            return section.items.get(i);
        }

        abstract boolean updateModel();
    }

    private static class IdsOnlyPanel extends SectionPanel {

        /**
         * This initializer runs after super() has stored the section, so sectionSize() is already
         * valid here.
         */
        private JCheckBox[] checkBoxes = new JCheckBox[sectionSize()];

        private IdsOnlyPanel(ColumnVisibilityModel.VisibilityItemSection idsOnlySection) {
            super(idsOnlySection);
            for (int i = 0; i < sectionSize(); i++) {
                checkBoxes[i] = new JCheckBox(item(i).title);
                checkBoxes[i].setSelected((item(i).value & 1) != 0);
                add(checkBoxes[i], "wrap");
            }
        }

        @Override
        boolean updateModel() {
            boolean modified = false;
            for (int i = 0; i < sectionSize(); i++) {
                // Counts and flanking are passed as false, since this section has no boxes for
                // them.
                byte newValue = ColumnVisibilityModel.visibility(false, false, checkBoxes[i].isSelected());
                // Only differing items are written, so the return value reports a real change.
                if (item(i).value != newValue) {
                    modified = true;
                    item(i).value = newValue;
                }
            }
            return modified;
        }
    }

    private static class CountsIdsPanel extends SectionPanel {

        private JCheckBox[] countBoxes;
        private JCheckBox[] idBoxes;

        private CountsIdsPanel(ColumnVisibilityModel.VisibilityItemSection cntIdsSection) {
            super(cntIdsSection);
            // The empty label fills the title column so the headers line up over the check box
            // columns.
            add(new JLabel(""));
            add(new JLabel("Counts      "));
            add(new JLabel("IDs      "), "wrap");
            countBoxes = new JCheckBox[sectionSize()];
            idBoxes = new JCheckBox[sectionSize()];
            for (int i = 0; i < sectionSize(); i++) {
                add(new JLabel(item(i).title));
                countBoxes[i] = new JCheckBox();
                // Bit 4 drives the counts box and bit 1 the IDs box; bit 2 has no box here and is
                // passed as false on update.
                countBoxes[i].setSelected((item(i).value & 4) != 0);
                add(countBoxes[i]);
                idBoxes[i] = new JCheckBox();
                idBoxes[i].setSelected((item(i).value & 1) != 0);
                add(idBoxes[i], "wrap");
            }
        }

        @Override
        boolean updateModel() {
            boolean changed = false;
            for (int i = 0; i < sectionSize(); i++) {
                byte newValue = ColumnVisibilityModel.visibility(countBoxes[i].isSelected(), false, idBoxes[i].isSelected());
                if (newValue != item(i).value) {
                    item(i).value = newValue;
                    changed = true;
                }
            }
            return changed;
        }
    }

    private static class CountsFlankingIdPanel extends SectionPanel {

        private JCheckBox[] countBoxes;
        private JCheckBox[] flackingBoxes;
        private JCheckBox[] idBoxes;

        private CountsFlankingIdPanel(ColumnVisibilityModel.VisibilityItemSection cntsFlkIdsSection) {
            super(cntsFlkIdsSection);
            add(new JLabel(""));
            add(new JLabel("Counts      "));
            add(new JLabel("Flanking      "));
            add(new JLabel("IDs      "), "wrap");
            countBoxes = new JCheckBox[sectionSize()];
            flackingBoxes = new JCheckBox[sectionSize()];
            idBoxes = new JCheckBox[sectionSize()];
            for (int i = 0; i < sectionSize(); i++) {
                add(new JLabel(item(i).title));
                countBoxes[i] = new JCheckBox();
                countBoxes[i].setSelected((item(i).value & 4) != 0);
                add(countBoxes[i]);
                flackingBoxes[i] = new JCheckBox();
                // Bit 2 drives the flanking box in this three-column layout.
                flackingBoxes[i].setSelected((item(i).value & 2) != 0);
                add(flackingBoxes[i]);
                idBoxes[i] = new JCheckBox();
                idBoxes[i].setSelected((item(i).value & 1) != 0);
                add(idBoxes[i], "wrap");
            }
        }

        @Override
        boolean updateModel() {
            boolean changed = false;
            for (int i = 0; i < sectionSize(); i++) {
                byte newValue = ColumnVisibilityModel.visibility(countBoxes[i].isSelected(), flackingBoxes[i].isSelected(), idBoxes[i].isSelected());
                if (newValue != item(i).value) {
                    item(i).value = newValue;
                    changed = true;
                }
            }
            return changed;
        }
    }

    private ViewModifierPanel(ColumnVisibilityModel visModel) {
        this.visModel = visModel;
        panels = new ArrayList<SectionPanel>(visModel.getSctions().size());
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        SectionPanel panel = null;
        for (ColumnVisibilityModel.VisibilityItemSection section : visModel.getSctions()) {
            // Types 1, 5 and 7 equal the bit sets 1, 4|1 and 4|2|1 that the three panels edit; any
            // other type throws with the type number as its message.
            if (section.type == 1) {
                panel = new IdsOnlyPanel(section);
            } else if (section.type == 5) {
                panel = new CountsIdsPanel(section);
            } else if (section.type == 7) {
                panel = new CountsFlankingIdPanel(section);
            } else {
                throw new IllegalArgumentException("" + section.type);
            }
            addToPanel(panel);
        }
    }

    /**
     * Each section is wrapped in a horizontal box with trailing glue so it hugs the left edge
     * instead of stretching, with a two-pixel black line above and below.
     */
    private void addToPanel(SectionPanel panel) {
        panels.add(panel);
        JPanel toAdd = new JPanel();
        toAdd.setLayout(new BoxLayout(toAdd, BoxLayout.X_AXIS));
        toAdd.add(panel);
        toAdd.add(Box.createHorizontalGlue());
        toAdd.setBorder(BorderFactory.createMatteBorder(2, 0, 2, 0, Color.BLACK));
        add(toAdd, "wrap");
    }

    public boolean isApply() {
        return apply;
    }

    public boolean updateModel() {
        boolean changed = false;
        for (SectionPanel sectPanel : panels) {
            // Uses |= rather than || so every panel writes its changes even after an earlier one
            // has reported a change.
            changed |= sectPanel.updateModel();
        }
        if (changed) {
            // visModel.updateProperties runs only when at least one item value changed.
            visModel.updateProperties();
        }
        return changed;
    }

    /**
     * comp must sit in a Window, since its top-level ancestor is cast to one. setModal before
     * setVisible makes setVisible block until Apply or Cancel disposes the dialog; closing the
     * window leaves apply false, the same as Cancel.
     */
    public void showDialog(JComponent comp) {
        Window wnd = (Window)comp.getTopLevelAncestor();
        final JDialog dlg = new JDialog(wnd, "Select");
        JScrollPane scroll = new JScrollPane(this, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        dlg.add(scroll, BorderLayout.CENTER);
        Action applyAction = new AbstractAction("Apply") {
            public void actionPerformed(ActionEvent ae) {
                apply = true;
                dlg.dispose();
            }
        };
        Action cancelAction = new AbstractAction("Cancel") {
            public void actionPerformed(ActionEvent ae) {
                dlg.dispose();
            }
        };
        dlg.add(UIUtil.createActionPanel(new Action[]{applyAction, cancelAction}, true, 10), BorderLayout.SOUTH);
        dlg.setSize(DialogUtil.getHeightRelativeScreenSize(0.5, 0.7));
        DialogUtil.center(wnd, dlg);
        dlg.setModal(true);
        dlg.setVisible(true);
    }

    /**
     * Returns true whenever Apply was pressed, even if no box changed, and false otherwise. The
     * column refill runs in compute, and switchState runs in finishUp whatever the cancelled flag
     * says.
     */
    public static boolean modifyView(final ColumnVisibilityModel.VisibilityClient model, JComponent comp) {
        final ViewModifierPanel modifPanel = new ViewModifierPanel(model.getVisibilityModel());
        modifPanel.showDialog(comp);
        if (modifPanel.isApply()) {
            modifPanel.updateModel();
            BdSwingxWorker worker = new BdSwingxWorker(comp, false) {

                @Override
                protected Object compute(ProgressDone progress) {
                    model.fillOptionalColumns();
                    return null;
                }

                @Override
                protected void finishUp(boolean cancelled) {
                    model.switchState();
                }
            };
            worker.start(true);
            return true;
        }
        return false;
    }

}
