/*
 * Builds a Swing form for one sample: its name, a processing status, read-only result statistics
 * for processed samples, and one row per sample factor. The shared Sample is read when the form is
 * built. It is written back when the user presses Enter in the name field or in a factor field,
 * and each handler then resets its field from the sample so it shows what was actually stored.
 * Clicking the status opens the sample's processing settings dialog. Result fields exist only for
 * processed samples, so initComponents must run before updateExtraInfoFields, which repeats the
 * checks that created them.
 */
package legacy.bd.nexus.solo;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Formatter;
import java.util.Locale;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import legacy.bd.nexcommon.settings.ui.ProcessingTypeDialog;
import legacy.bd.nexus.ProgramSpecificBehaviors;
import legacy.bd.nexus.data.Project;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.options.FilterOptions;
import legacy.bd.util.CompletionException;

import net.miginfocom.swing.MigLayout;

@SuppressWarnings("serial")
public class SampleInfoPanel extends JPanel {

    private JTextField nameField;
    /**
     * Read-only, but it acts as a link: clicking it opens the settings dialog unless it reads
     * "Unprocessed".
     */
    private JTextField statusField;
    
    /**
     * The result fields stay null unless the sample was processed at construction; ploidy,
     * contamination and the two LOH fields have further conditions in initComponents.
     */
    private JTextField qualityField;
    private JTextField oneCopyGainField;
    private JTextField twoOrMoreCopyGainField;
    private JTextField oneCopyLossField;
    private JTextField twoCopyLossField;
    private JTextField totalCnAberrationsField;
    private JTextField modifiedField;
    private JTextField lohField;
    private JTextField pctLohField;
    private JTextField pctDiscardedField;
    private JTextField ascatPloidyField;
    private JTextField pctAscatContaminationField;
    
    /**
     * The sample shown and edited; renames and factor edits write straight into it.
     */
    private Sample sample;
    
	/**
	 * Governs the name field and every factor field; the status and result fields are always
	 * read-only.
	 */
	private boolean isEditable;
    
    /**
     * Owner frame for the processing settings dialog.
     */
    private Frame parentFrame;
    
    

    public SampleInfoPanel(Frame frame, Sample sample, boolean isEditable,
            FilterOptions filterOptions) {
        super();
        this.sample = sample;
        this.isEditable = isEditable;
        this.parentFrame = frame;
        
        initComponents(filterOptions);
    }

    private void initComponents(FilterOptions filterOptions) {
        setLayout(new MigLayout());
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        
        this.add(new JLabel("Sample Name"));
        nameField = new JTextField(this.sample.name());
        nameField.setEditable(isEditable);
        nameField.addKeyListener(new KeyAdapter() {

            @Override
            public void keyReleased(KeyEvent e) {
                int keyCode = e.getKeyCode();
                if (KeyEvent.VK_ENTER == keyCode) {
                    JTextField textField = (JTextField) e.getSource();
                    String name = textField.getText();
                    // A blank or whitespace-only name throws before rename is reached, so nothing
                    // is renamed.
                    if (name == null || "".equals(name.trim())) {
                        throw new CompletionException(
                                "Please specify a valid sample name.");
                    }
                    rename(name);
                }
            }
        });
        // The height is fixed at 25 while the width may range from 10 to 1000, so the row keeps a
        // constant height in the MigLayout.
        nameField.setPreferredSize(new Dimension(200, 25));
        nameField.setMinimumSize(new Dimension(10, 25));
        nameField.setMaximumSize(new Dimension(1000, 25));
        this.add(nameField, "wrap");
        
        this.add(new JLabel("Status"));
        // The text doubles as state: showSettings reads it back to decide whether to open the
        // dialog.
        statusField = new JTextField(this.sample.isProcessed()?"Processed":"Unprocessed");
        statusField.setEditable(false);
        statusField.setForeground(Color.blue);
        statusField.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseEntered(MouseEvent e) {
                statusField.setCursor(Cursor
                        .getPredefinedCursor(Cursor.HAND_CURSOR));
            }

            @Override
            public void mouseExited(MouseEvent e) {
                statusField.setCursor(Cursor.getDefaultCursor());
            }

            @Override
            public void mouseClicked(MouseEvent me) {
                showSettings();
            }

        });
        statusField.setPreferredSize(new Dimension(200, 25));
        statusField.setMinimumSize(new Dimension(10, 25));
        statusField.setMaximumSize(new Dimension(1000, 25));
        this.add(statusField, "wrap");
        
        // Statistic rows are added only for processed samples; unprocessed samples go straight to
        // the factor rows.
        if (this.sample.isProcessed()) {
        	qualityField = addLabeledTextField("Quality");
        	// The ploidy and contamination rows appear only when those values are present, which
        	// is why updateExtraInfoFields null-checks them.
        	if (this.sample.extraInfo().getAscatPolidy() != null) {
        		ascatPloidyField = addLabeledTextField("Ploidy");
        	}
        	if (this.sample.extraInfo().getPctAscatContaamination() != null) {
            	pctAscatContaminationField = addLabeledTextField("Contamination %");
        	}
        	// A null filterOptions counts as nothing filtered, so no label is starred; the gain
        	// rows share areGainsFiltered and the loss rows share areLossesFiltered.
        	oneCopyGainField = addLabeledTextField("One copy gain"+suffix(filterOptions != null && filterOptions.areGainsFiltered()));
        	twoOrMoreCopyGainField = addLabeledTextField("Two or more copy gain"+suffix(filterOptions != null && filterOptions.areGainsFiltered()));
        	oneCopyLossField = addLabeledTextField("One copy loss"+suffix(filterOptions != null && filterOptions.areLossesFiltered()));
        	twoCopyLossField = addLabeledTextField("Two copy loss"+suffix(filterOptions != null && filterOptions.areLossesFiltered()));
        	totalCnAberrationsField = addLabeledTextField("Total CN aberrations"+suffix(filterOptions != null && filterOptions.areTotalAbberationsFiltered()));
        	modifiedField = addLabeledTextField("Manually Altered");
        	// The LOH rows need a zygosity result, and updateExtraInfoFields repeats this check
        	// before touching them.
        	if (this.sample.resultExists("zygosity")) {
        		lohField = addLabeledTextField("LOH"+suffix(filterOptions != null && filterOptions.areLohCallsFiltered()));
        		pctLohField = addLabeledTextField("% LOH"+suffix(filterOptions != null && filterOptions.areLohCallsFiltered()));
        	}
        	pctDiscardedField = addLabeledTextField("Discarded %");
        	
        	// Runs only after every unconditional result field has been created, so none of them
        	// is null here.
        	updateExtraInfoFields();
        }
        
        // Factor rows come last, in the map's iteration order.
        Map<String, String> factors = this.sample.factors();
        for (Map.Entry<String,String> entry : factors.entrySet()) {
           addFactor(entry.getKey(), entry.getValue()); 
        }
    }
    
    /**
     * Marks a label whose category is filtered, e.g. "One copy gain" becomes "One copy gain*";
     * otherwise it adds nothing.
     */
    private String suffix(boolean val) {
    	return val?"*":"";
    }
    
    
    /**
     * Adds a label and a right-aligned read-only field that grows to fill its cell and ends the
     * row; the caller keeps the returned field to fill it later.
     */
    private JTextField addLabeledTextField(String label) {
        this.add(new JLabel(label));
        
        JTextField result = new JTextField();
        result.setEditable(false);
        result.setHorizontalAlignment(SwingConstants.RIGHT);
        
        this.add(result, "wrap, grow");
        
        return result;
    }
    
    private void updateFactorValue(String factor, String newValue) {
        // Values that differ only in letter case count as unchanged, so nothing is saved; a null
        // stored value never matches and gets overwritten.
        if (newValue.equalsIgnoreCase(this.sample.getFactorValue(factor))) {
            return;
        }
        
        this.sample.setFactorValue(factor, newValue);
        this.sample.saveSampleDescriptor("Update Factor Value");
    }
    


    private void showSettings() {
        String status = statusField.getText();
        if (status != null && !"".equals(status) && !"Unprocessed".equals(status)) {
            ProcessingTypeDialog ptd = new ProcessingTypeDialog(parentFrame, ProgramSpecificBehaviors.current().createProcessingTypes(), true);
            String samplePath = this.sample.path();
            // The settings are read from settings.xml directly inside the sample's folder, e.g.
            // path "/data/s1" gives "/data/s1/settings.xml".
            File settingsFile = new File(samplePath + File.separator + "settings.xml");
            ptd.showProjectSettingsFile(settingsFile);
            ptd.setVisible(true);
        }
    }

    private void rename(String newName) {
        try {
            // A case-only change such as "abc" to "ABC" is treated as no rename, and the finally
            // block still resets the field.
            if (this.sample.name().equalsIgnoreCase(newName)) {
                return;
            }
            
            // The sample's parent directory is refreshed from the renamed project before the
            // sample's own rename runs.
            Project.currentProject().rename(newName);
            this.sample.updateParentDir(Project.currentProject().samplesDir());
            this.sample.rename(newName);
        }
        finally {
            // Runs on the early return and on an exception too, so the field always ends up
            // showing the sample's current name rather than the typed text.
            nameField.setText(sample.name());
        }
    }

    /**
     * Package-private, so factor rows can also be appended after construction; each new row goes
     * below the existing ones.
     */
    void addFactor(String factorName, String factorValue) {
        this.add(new JLabel(factorName));
        
        JTextField factorValueField = new JTextField(factorValue);
        // The factor name is stored as the component name so the key handler can tell which factor
        // it is editing.
        factorValueField.setName(factorName);
        factorValueField.setEditable(this.isEditable);
        factorValueField.addKeyListener(new KeyAdapter() {

            @Override
            public void keyReleased(KeyEvent e) {
                int keyCode = e.getKeyCode();
                if (KeyEvent.VK_ENTER == keyCode) {
                    JTextField textField = (JTextField) e.getSource();
                    try {
                        updateFactorValue(textField.getName(), textField.getText());
                        
                        // the changed factor may be the gender, so re-check the gender info
                        sample.testGenderInfoChanged();
                        
                    }
                    finally {
                        // Always restores the stored value, so an update that fails leaves the
                        // field showing what the sample holds.
                        textField.setText(sample.getFactorValue(textField.getName()));
                    }
                }
            }
        });
        
        this.add(factorValueField, "wrap, grow");
    }

    /**
     * Refreshes only the status text after the sample's processing state changes; result rows are
     * not added or removed here.
     */
    void updateStatusField() {
        statusField.setText(this.sample.isProcessed()?"Processed":"Unprocessed");
    }
    
    private void updateExtraInfoFields() {
        qualityField.setText(valueToString(this.sample.extraInfo().getQuality()));

        if (ascatPloidyField != null) {
            ascatPloidyField.setText(valueToString(this.sample.extraInfo().getAscatPolidy()));
        }
        
        if (pctAscatContaminationField != null) {
            pctAscatContaminationField.setText(valueToString(this.sample.extraInfo().getPctAscatContaamination()));
        }
        
        oneCopyGainField.setText(valueToString(this.sample.extraInfo().getOneGain()));
        twoOrMoreCopyGainField.setText(valueToString(this.sample.extraInfo().getTwoMoreGains()));
        oneCopyLossField.setText(valueToString(this.sample.extraInfo().getOneLoss()));
        twoCopyLossField.setText(valueToString(this.sample.extraInfo().getTwoMoreLosses()));
        totalCnAberrationsField.setText(valueToString(this.sample.extraInfo().getTotalAberration()));
        // Shows "YES" only when the calls were modified and the sample is processed; otherwise the
        // field is blank.
        modifiedField.setText(this.sample.extraInfo().isCallsModified() && this.sample.isProcessed()?"YES":"");
        
        // Same condition that created lohField and pctLohField, which are otherwise null.
        if (this.sample.resultExists("zygosity")) {
            lohField.setText(valueToString(this.sample.extraInfo().getLoh()));
            pctLohField.setText(valueToString(this.sample.extraInfo().getPctLoh()));
        }
        
        pctDiscardedField.setText(valueToString(this.sample.extraInfo().getCombinedDiscardedPercent()));
    }
    
    /**
     * Null becomes an empty string. A Float gets two decimals with a US decimal point, e.g. 0.5f
     * gives "0.50" and 3.14159f gives "3.14". Any other object uses toString, e.g. Integer 42
     * gives "42".
     */
    private String valueToString(Object o) {
        if (o == null) {
            return "";
        }
        
        if (o instanceof Float) {
        	StringBuilder sb = new StringBuilder();
        	Formatter formatter = new Formatter(sb, Locale.US);
        	formatter.format("%3.2f", o);
        	return sb.toString();
        } else {
        	return o.toString();
        }
    }
}
