/*
 * Collects a chromosome region, an event, a classification and a note through a modal dialog. The
 * constructor fills the fields from its arguments and leaves no event chosen. showDialog wraps the
 * panel in a dialog, adds Ok and Cancel buttons built by getActionPanel, and blocks until the
 * dialog closes. Ok stays disabled until an event is picked. When pressed, Ok runs validateInput,
 * which either reports the first bad field or marks the panel as not canceled, after which callers
 * read the getters.
 */
package legacy.bd.nexus.ui.sampledrilldown;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.ui.DialogUtil;
import legacy.bd.ui.UIUtil;

import net.miginfocom.swing.MigLayout;

public class AddRegionPanel extends JPanel {
    private JTextField chromosomeRegionField;
    private JComboBox eventCbx;
    private JComboBox classificationCbx;
    private JTextField notesField;
    /**
     * Stays true unless Ok passes validation, so both Cancel and closing the dialog window count
     * as canceled.
     */
    private boolean canceled = true;
    private Action okAction;

    public AddRegionPanel(String chrRegion, String[] events, String[] classification, String note) {
        initComponents();
        chromosomeRegionField.setText(chrRegion);
        // A DefaultComboBoxModel built from a non-empty array selects its first item, which is why
        // the event selection is cleared below while classification keeps that default.
        eventCbx.setModel(new DefaultComboBoxModel(events));
        classificationCbx.setModel(new DefaultComboBoxModel(classification));
        notesField.setText(note);

        eventCbx.setSelectedIndex(-1);
        // The listener reads okAction, which is only assigned in getActionPanel, so it relies on
        // showDialog having built the buttons before the event selection changes.
        eventCbx.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                okAction.setEnabled(eventCbx.getSelectedIndex() >= 0);
            }
        });
    }

    private void initComponents() {
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        // Two columns: right-aligned labels and fields that grow to fill the width, with each
        // field ending its row by wrap.
        setLayout(new MigLayout("", "[right]5[grow]", "[]10[]"));

        chromosomeRegionField = new JTextField();
        add(new JLabel("Chromosome Region"));
        add(chromosomeRegionField, "grow,height 27!,wrap");

        eventCbx = new JComboBox();
        add(new JLabel("Event"));
        add(eventCbx, "grow,height 25!,wrap");

        classificationCbx = new JComboBox();
        add(new JLabel("Classification"));
        add(classificationCbx, "grow,height 25!,wrap");

        notesField = new JTextField();
        add(new JLabel("Notes"));
        add(notesField, "grow,height 25!,wrap");
    }

    public String getChromosomeRegion() {
        return chromosomeRegionField.getText();
    }

    public String getEvent() {
        Object item = eventCbx.getSelectedItem();
        return item == null ? null : item.toString();
    }

    public String getClassification() {
        return classificationCbx.getSelectedItem().toString();
    }

    public String getNotes() {
        return notesField.getText();
    }

    private String validateInput() {
        String chrRegion = getChromosomeRegion();
        // A null from ChromosomeRegion.create marks text it cannot parse as a region.
        if (chrRegion == null || ChromosomeRegion.create(chrRegion) == null) {
            return "Chromosome Region";
        }

        String event = getEvent();
        String notes = getNotes();

        // Checks run in the order region, notes, event, and the first failure names the field, so
        // empty notes block Ok even though choosing an event is what enables the button.
        if (notes == null || notes.length() == 0) {
            return "Notes";
        }

        if (event == null || event.length() == 0) {
            return "Event";
        }

        return null;
    }

    private JPanel getActionPanel(final JDialog dialog) {
        okAction = new AbstractAction("Ok") {
            public void actionPerformed(ActionEvent evt) {
                String err = validateInput();
                // On failure the message names the field, e.g. "Input is invalid: Notes", and the
                // dialog stays open for correction.
                if (err != null) {
                    JOptionPane.showMessageDialog(dialog, "Input is invalid: " + err);
                    return;
                }
                canceled = false;
                dialog.dispose();
            }
        };

        // Disabled at first to match the cleared event selection; the constructor's listener
        // toggles it from then on.
        okAction.setEnabled(false);

        return UIUtil.createActionPanel(new Action[]{
                okAction,
                new AbstractAction("Cancel") {
                    public void actionPerformed(ActionEvent evt) {
                        dialog.dispose();
                    }
                }
        }, true, 5);
    }

    private boolean isCanceled() {
        return canceled;
    }

    /**
     * The dialog is modal, so setVisible blocks until Ok or Cancel disposes it; the result is true
     * when the user did not confirm, not when they did.
     */
    public static boolean showDialog(Frame frame, AddRegionPanel panel) {
        JDialog dialog = DialogUtil.createJDialog(frame, "Add Region", true);
        dialog.getContentPane().add(panel);
        dialog.getContentPane().add(panel.getActionPanel(dialog), BorderLayout.SOUTH);
        dialog.pack();
        dialog.setLocation(DialogUtil.getCenteredLocation(frame, dialog));
        dialog.setVisible(true);
        return panel.isCanceled();
    }


}
