/*
 * Panel that collects the guide settings and turns them into a ProcessingType: a mosaic or
 * non-mosaic choice, a three-stop stringency slider, and an optional systematic correction with an
 * array-type choice. The caller fills the array list through populate. The supplied action stays
 * enabled only while isInputValid holds, and this is checked again on each radio, checkbox and
 * combo action. getProcessingType loads a settings XML file chosen by the radio selection from a
 * folder named after the array type, and restores it into the named processing type. It then sets
 * the correction file or switches correction off, and derives the significance threshold from the
 * slider and two temporary min/max parameters.
 */
package legacy.bd.nexus.ui.loader;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.Hashtable;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;

import legacy.bd.nexcommon.settings.OperationType;
import legacy.bd.nexcommon.settings.ProcessingType;
import legacy.bd.nexcommon.settings.ProcessingTypeStorage;
import legacy.bd.nexcommon.settings.ProcessingTypes;
import legacy.bd.nexcommon.settings.StepAdapter;
import legacy.bd.nexus.ProgramSpecificBehaviors;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.operations.Correction;
import legacy.bd.nexus.process.PointToCallProcess;
import legacy.bd.ui.DialogUtil;
import legacy.bd.ui.FileUtil;
import legacy.bd.util.CompletionException;

import net.miginfocom.swing.MigLayout;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * UI component to get user input for the settings used by the guide.
 * 
 * It offers a mosaic / non-mosaic sample choice, a stringency slider and
 * an optional systematic correction with an array type combo box, each
 * with a help button.
 */
public class SettingsGuidePanel extends JPanel {
	/*
	 * UI components
	 */
	private JRadioButton mosaicRB;
	private JRadioButton nonMosaicRB;
	private JComboBox arrayTypeCombo;
	private JSlider stringencySlider;
	
	private JCheckBox sysCorrChkbx;
	
    /**
     * The action may be null; in that case no validation listeners are installed.
     */
    private Action action;
    /**
     * Folder name used both under GuideSettings and under the organism's systematic correction
     * directory.
     */
    private String arrayType;
    /**
     * Key used to pick the processing type from the created ProcessingTypes.
     */
    private String processingType;
    
    private JButton thresholdHelpButton;
    private JButton arrayTypeHelpButton;
    private JButton stringencyHelpButton;
    
	
	public SettingsGuidePanel(Action action, String selArrayType, String processingType) {
        // The fields are set before initComponents, because it checks action when wiring the
        // validation listeners.
        this.action = action;
        this.arrayType = selArrayType;
        this.processingType = processingType;
        
		initComponents();
	}

	/**
	 * Builds the choices and their help buttons.
	 */
	private void initComponents() {
        // The row gaps are 5 px between the two radio rows, 20 px before the stringency row, 20 px
        // before the checkbox row, and 5 px before the array-type row.
        this.setLayout(new MigLayout("", "", "[]5[]20[]20[]5[]"));
        Icon helpIcon = FileLoaderDialog.HELP_ICON;
        int helpButtonHeight = helpIcon.getIconHeight();
        int helpButtonWidth = helpIcon.getIconWidth();
        
        mosaicRB = new JRadioButton("For mosaic samples such as cancer (possible increased false-positive rate)");
        nonMosaicRB = new JRadioButton("For non-mosaic samples");
        
        thresholdHelpButton = new JButton(new AbstractAction() {
            public void actionPerformed(ActionEvent evt) {
                displayMessage("This selection adjusts the thresholds used to make calls. For example, if your samples are heterogeneous (e.g. mix of cancer and normal samples), the thresholds are lowered from what one would expect a theoretical single copy gain or loss threshold to be.");  
            }
        	});
        thresholdHelpButton.setIcon(FileLoaderDialog.HELP_ICON);
        // The help buttons are capped at the icon's size so they don't stretch in the layout.
        thresholdHelpButton.setMaximumSize(new Dimension(helpButtonWidth, helpButtonHeight));
        // Don't paint the button's content area. 
        thresholdHelpButton.setContentAreaFilled(false);
        
        ButtonGroup bg = new ButtonGroup();
        bg.add(mosaicRB);
        bg.add(nonMosaicRB);
        // The help button spans two columns and two rows, so one icon sits beside both radio
        // buttons.
        add(thresholdHelpButton, "span 2 2");
        add(mosaicRB, "span, wrap");
        add(nonMosaicRB, "span, wrap");
        
        // Range 0 to 10, starting at 5; with major ticks every 5 and snapping, the stops are 0, 5
        // and 10, the only values getSignificanceValue accepts.
        stringencySlider = new JSlider(JSlider.HORIZONTAL, 0, 10, 5);
        stringencySlider.setPaintLabels(true);
        stringencySlider.setSnapToTicks(true);
        
        Hashtable labelTable = new Hashtable();
        labelTable.put(new Integer(0), new JLabel("Lenient"));
        labelTable.put(new Integer(5), new JLabel("Average"));
        labelTable.put(new Integer(10), new JLabel("Stringent"));
        stringencySlider.setLabelTable(labelTable);
        
        stringencySlider.setMajorTickSpacing(5);
        stringencySlider.setPaintTicks(true);
        
        stringencyHelpButton = new JButton(new AbstractAction() {
            public void actionPerformed(ActionEvent evt) {
                displayMessage("This selection adjusts the significance threshold of the calling algorithm. You should always review your results and can manually adjust this threshold to fit your data type afterwards by going into the Settings window and changing this parameter. You will need to reset your samples and reprocess them to see the effect of your change.");  
            }
 	  });
        stringencyHelpButton.setIcon(FileLoaderDialog.HELP_ICON);
        stringencyHelpButton.setMaximumSize(new Dimension(helpButtonWidth, helpButtonHeight));
        // Don't paint the button's content area. 
        stringencyHelpButton.setContentAreaFilled(false);
        
        add(stringencyHelpButton, "gapright 10");
        add(new JLabel("Stringency: "),"split 2, span");
        add(stringencySlider,"wrap");
        
        // The checkbox starts checked, so the combo starts enabled, but the input stays invalid
        // until an array type is picked.
        sysCorrChkbx = new JCheckBox("Perform Systematic Correction", true);
        arrayTypeCombo = new JComboBox();
        
        // Only the combo's enabled state follows the checkbox; validity is updated by the separate
        // action listener.
        sysCorrChkbx.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				// If checkbox is selected, enable comboboxes
				arrayTypeCombo.setEnabled(sysCorrChkbx.isSelected());
			}});
        
        arrayTypeHelpButton = new JButton(new AbstractAction() {
            public void actionPerformed(ActionEvent evt) {
                displayMessage("This selection allows the software to apply a systematic correction (wave correction) to the data. As this correction is based on the probes used, the specific array being used is needed. If you don't find your array in the list, you can unselect this step and continue or contact Samplecorp support at support@samplecorp.example to obtain the correct file.");  
            }
 	  });
        arrayTypeHelpButton.setIcon(FileLoaderDialog.HELP_ICON);
        arrayTypeHelpButton.setMaximumSize(new Dimension(helpButtonWidth, helpButtonHeight));
        // Don't paint the button's content area. 
        arrayTypeHelpButton.setContentAreaFilled(false);
        add(arrayTypeHelpButton, "gapright 10");
        add(sysCorrChkbx, "span, wrap");
        // Indent the label past the help button column
        add(new JLabel("Array Types: "),"gapleft " + (helpButtonWidth * 2) + ",split 2,span");
        add(arrayTypeCombo, "wrap");
        
        if(action != null){
        	// One listener is shared by all four inputs, so any click or selection re-evaluates
        	// the action's enabled state.
        	ActionListener inputValidAction = new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					action.setEnabled(isInputValid());
				}};
        	mosaicRB.addActionListener(inputValidAction);
        	nonMosaicRB.addActionListener(inputValidAction);
        	arrayTypeCombo.addActionListener(inputValidAction);
        	sysCorrChkbx.addActionListener(inputValidAction);
        }
        
        // Example: an entry whose name without suffix is "Array_X_correction_v2" is shown as
        // "Array X"; since the check is ind > 0, a name that starts with "_correction" keeps it.
        arrayTypeCombo.setRenderer(new DefaultListCellRenderer() {
            public Component getListCellRendererComponent(JList list, 
                    Object value, int index, boolean isSelected, 
                    boolean cellHasFocus) 
            {
                // A null value, as when nothing is selected, renders as blank text.
                if (value == null) {
                    setText(null);
                    return this;
                }
                
                if (isSelected) {
                    setBackground(list.getSelectionBackground());
                    setForeground(list.getSelectionForeground());
                }
                else {
                    setBackground(list.getBackground());
                    setForeground(list.getForeground());
                }
                // Show the file name without suffix and "_correction" part, with spaces for underscores
                String filename = value.toString();
                String fStr = FileUtil.removeSuffixFromFilename(filename);
                int ind = fStr.indexOf("_correction");
                if (ind > 0) {
                    fStr = fStr.substring(0,ind);
                }                
                this.setText(fStr.replaceAll("_", " "));
                return this;
            }                 
        });
	}
	
    /**
     * Set up the array combo box.
     */
	public void populate(String[] arrayTypes) {
		arrayTypeCombo.setModel(new DefaultComboBoxModel(arrayTypes));
	    // Index -1 leaves nothing selected, so the user must pick an array before a checked
	    // correction makes the input valid.
	    arrayTypeCombo.setSelectedIndex(-1);
	}
	
    public ProcessingType getProcessingType() {
    	// Get corresponding settings file before applying other conditions
    	String filename = mosaicRB.isSelected() ? "subpopulationsetting.xml" : "majoritysetting.xml";
        File settingsFile = new File("GuideSettings" + File.separator + arrayType + File.separator + filename);               
        // A missing settings file is reported as a CompletionException with the absolute path
        // instead of failing later during parsing.
        if (!settingsFile.exists()) {
            throw new CompletionException("Unable to locate settings file\n" 
                    + settingsFile.getAbsolutePath() + "\nthat is used by the guide." 
                    + "\n\nPlease contact Samplecorp at support@samplecorp.example");
        }
        
        try {
            Document doc = ProcessingTypeStorage.getDocument(settingsFile);
            ProcessingTypes pTypes = ProgramSpecificBehaviors.current().createProcessingTypes();    
            
            ProcessingType pt = pTypes.get(processingType);
            
            // Temporary parameters, only needed to compute the significance threshold
            // Add parameters to analysis type before restoring settings from settings file
            for (OperationType opType : pt.getStepAdapter("Analysis").getAllOperationTypes()) {
                // The min and max parameters must exist before restore so that their values in the
                // settings file can be read into them.
                opType.addParam("Min Significance Threshold", Double.class);
                opType.addParam("Max Significance Threshold", Double.class);
            }
            
            // Restore settings based on their selection
            pt.restore(doc.getDocumentElement());
            
            StepAdapter<Correction> correctionStep = pt.getStepAdapter("Systematic Correction");
            // getCorrectionFile calls toString on the combo selection, so this relies on
            // isInputValid having required a selected array type.
            if (sysCorrChkbx.isSelected()) {
            	File correctionFile = this.getCorrectionFile();
            	
            	// Saving the correction file as a parameter of Systematic Correction step
            	correctionStep.getSelectedOperationType().setValue("File", correctionFile);
            }
            else {
            	// Switching the step to the "None" operation type turns the correction off when
            	// the box is unchecked.
            	correctionStep.setOperationType("None");
            }
            
            StepAdapter<PointToCallProcess> analysisStep = pt.getStepAdapter("Analysis");
            // Both bounds come from the restored settings file and are unboxed from Double here.
            double minSigThresh = (Double) analysisStep.getSelectedOperationType().valueOf("Min Significance Threshold");
            double maxSigThresh = (Double) analysisStep.getSelectedOperationType().valueOf("Max Significance Threshold");
            analysisStep.getSelectedOperationType().setValue("Significance Threshold", this.getSignificanceValue(minSigThresh, maxSigThresh));
            
            // Remove extra added parameters from analysis type
            for (OperationType opType : pt.getStepAdapter("Analysis").getAllOperationTypes()) {
                opType.removeParam("Min Significance Threshold");
                opType.removeParam("Max Significance Threshold");
            }
            
            return pt;
        }
        catch (SAXException se) {
            // Only XML parse failures are wrapped with the file path; other exceptions propagate
            // unchanged.
            throw new CompletionException(se, "Corrupted settings file,\n" 
                    + settingsFile.getPath());
        }
    }
    
    /**
     * Toggles every input and help button together; the combo is set directly from enable,
     * whatever the checkbox state.
     */
    public void enableComponents(boolean enable){
    	mosaicRB.setEnabled(enable);
    	nonMosaicRB.setEnabled(enable);
    	arrayTypeCombo.setEnabled(enable);
    	stringencySlider.setEnabled(enable);
    	thresholdHelpButton.setEnabled(enable);
    	arrayTypeHelpButton.setEnabled(enable);
    	stringencyHelpButton.setEnabled(enable);
    	sysCorrChkbx.setEnabled(enable);
    }
    
    public boolean isInputValid(){
    	// Valid when a radio button is chosen and either correction is off or an array type is
    	// selected.
    	return (mosaicRB.isSelected() || nonMosaicRB.isSelected()) 
    			&& (!sysCorrChkbx.isSelected() || (sysCorrChkbx.isSelected() && arrayTypeCombo.getSelectedItem() != null));
    }
    
    /**
     * Determines the significance value based on the user's stringency slider
     * selection.
     */
    private double getSignificanceValue(double minSigThresh, double maxSigThresh){
    	double val;
    	int sliderValue = stringencySlider.getValue();
    	// Example at stop 5 with bounds 1e-6 and 1e-2: |log10| values 6 and 2 sum to 8, which is
    	// even, so val = 1/10^4 = 1e-4. With 1e-5 and 1e-2 the sum is 7, which is odd, so val =
    	// 0.5/10^3 = 5e-4.
    	switch (sliderValue)
    	{
    		// Cut off value
    	    case 0:
    	      val = minSigThresh;
    	      break;
    	    // Calculate the midpoint by log scale
    	    case 5:
    	      double sum = Math.abs(Math.log10(minSigThresh)) + Math.abs(Math.log10(maxSigThresh));
    	      if(sum % 2 == 0)
    	    	  val = 1/Math.pow(10, (sum)/2);
    	      else
    	    	  val = 0.5/Math.pow(10, Math.floor(sum/2));
    	      break;
    	    // Cut off value
    	    case 10:
    	      val = maxSigThresh;
    	      break;
    	    default: 
    		  // Any other slider value is rejected, since only the three tick stops have a defined
    		  // threshold.
    		  throw new CompletionException("UnSupported Stringency Value");
    	}
    	return val;
    }
    
    /**
     * Determines the file corresponding to the selected array type.
     * 
     * @return file corresponding to the selected array.
     */
    public File getCorrectionFile() {
    	if(sysCorrChkbx.isSelected()){
    		// The path is correction directory / arrayType / selected file name; null is returned
    		// when correction is unchecked.
    		File correctionFile = new File(new File(Organism.current().getSystematicCorrectionDir(), 
                    arrayType), arrayTypeCombo.getSelectedItem().toString());        

    		return correctionFile.getAbsoluteFile();
    	}
    	return null;
    }
    
    private void displayMessage(String message){
    	// The top-level ancestor is cast to Window as the dialog owner, so the help buttons expect
    	// the panel to be inside a window.
    	DialogUtil.displayMessageDialog((Window)this.getTopLevelAncestor(), null, message, "Information");
    }

}
