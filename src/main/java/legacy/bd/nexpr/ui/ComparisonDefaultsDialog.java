/*
 * Modal dialog that edits the comparison defaults kept in the current NexprSettings. Its fields
 * start from the stored ComparisonSettings values. Ok writes all five values back before closing,
 * and Cancel closes without writing anything.
 */
package legacy.bd.nexpr.ui;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;

import legacy.bd.nexpr.settings.ComparisonSettings;
import legacy.bd.nexpr.settings.NexprSettings;
import legacy.bd.ui.DialogUtil;
import legacy.bd.ui.DoubleTextField;
import legacy.bd.ui.IntModel;
import legacy.bd.ui.IntTextField;
import legacy.bd.ui.UIUtil;

import net.miginfocom.swing.MigLayout;

public class ComparisonDefaultsDialog extends JDialog {

    private DoubleTextField pValThreshField, valueThreshField;
    private JComboBox pValCorrOptions;
    /**
     * The settings object returned by NexprSettings.currentSettings().comparisons(); save writes
     * straight into it.
     */
    private ComparisonSettings compSettings;
    private JCheckBox poolIntensitiesCheck;
    private IntTextField poolSizeField;

    public ComparisonDefaultsDialog(Frame parent) {
        super(parent);
        setTitle("Comparison Defaults");
        initComponents();
        this.setModal(true);
        this.pack();
        // The location is computed after pack, so the dialog's final size is known when it is
        // centred.
        this.setLocation(DialogUtil.getCenter(this));
    }

    private void initComponents() {
        Container panel = getContentPane();
        panel.setLayout(new MigLayout());

        compSettings = NexprSettings.currentSettings().comparisons();

        poolIntensitiesCheck = new JCheckBox("Intensity Based Pooling");
        poolIntensitiesCheck.setSelected(compSettings.usePooling());
        panel.add(poolIntensitiesCheck, "span 2,wrap");

        panel.add(new JLabel("Pool Size"));
        //todo: change the Integer.MAX_VALUE bound to some other value? 100?
        poolSizeField = new IntTextField(new IntModel(compSettings.poolSize(), 1, Integer.MAX_VALUE));
        poolSizeField.setPreferredSize(new Dimension(100, 25));
        poolSizeField.setMaximumSize(new Dimension(100, 25));
        panel.add(poolSizeField,"wrap");

        panel.add(new JLabel("Multiple Test Correction"));
        pValCorrOptions = new JComboBox(ComparisonSettings.METHODS.toArray());
        // The stored correction method is preselected from the ComparisonSettings.METHODS entries.
        pValCorrOptions.setSelectedItem(compSettings.getMultipleTestCorrection());
        pValCorrOptions.setPreferredSize(new Dimension(100, 25));
        pValCorrOptions.setMaximumSize(new Dimension(100, 25));
        panel.add(pValCorrOptions, "wrap");

        panel.add(new JLabel("P-Value Threshold"));
        pValThreshField = new DoubleTextField();
        pValThreshField.getModel().setValue(compSettings.pvalueThreshold());
        pValThreshField.setPreferredSize(new Dimension(100, 25));
        pValThreshField.setMaximumSize(new Dimension(100, 25));
        panel.add(pValThreshField, "wrap");

        panel.add(new JLabel("Log-Ratio Threshold"));
        valueThreshField = new DoubleTextField();
        valueThreshField.getModel().setValue(compSettings.valueThreshold());
        valueThreshField.setPreferredSize(new Dimension(100, 25));
        valueThreshField.setMaximumSize(new Dimension(100, 25));
        panel.add(valueThreshField, "wrap");


        JButton okButton = new JButton(new AbstractAction("Ok") {

            // Values are saved before the dialog is hidden and disposed.
            public void actionPerformed(ActionEvent evt) {
                save();
                exit();
            }
        });

        JButton cancelButton = new JButton(new AbstractAction("Cancel") {

            public void actionPerformed(ActionEvent evt) {
                exit();
            }
        });

        panel.add(UIUtil.createButtonPanel(new JButton[]{okButton, cancelButton}, true, 10), "al center,span");
    }

    private void save() {
        compSettings.setValueThreshold(valueThreshField.getModel().getValue());
        compSettings.setPvalueThreshold(pValThreshField.getModel().getValue());
        // The method is stored as the text of the selected entry.
        compSettings.setMultipleTestCorrection(pValCorrOptions.getSelectedItem().toString());
        compSettings.setUsePooling(poolIntensitiesCheck.isSelected());
        compSettings.setPoolSize(poolSizeField.getValue());
    }

    /**
     * Closes the dialog and releases its resources; both buttons end here.
     */
    private void exit() {
        setVisible(false);
        dispose();
    }
}
