package legacy.bd.nexus.ui.loader;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import legacy.bd.framework.AppInfo;
import legacy.bd.framework.ProgressDone;
import legacy.bd.io.ZipUtils;
import legacy.bd.nexcommon.DataDescriptor;
import legacy.bd.nexcommon.io.ApacheHTMLDownloader;
import legacy.bd.nexcommon.settings.ProcessingType;
import legacy.bd.nexcommon.settings.ProcessingTypeStorage;
import legacy.bd.nexcommon.settings.ProcessingTypes;
import legacy.bd.nexus.ProgramSpecificBehaviors;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.data.Project;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.process.CustomDataTypeDefinition;
import legacy.bd.nexus.settings.CGHProcessingTypes;
import legacy.bd.nexus.settings.DNAProcessingType;
import legacy.bd.nexus.settings.affy.AffyCelProcessType;
import legacy.bd.nexus.settings.affy.AffyMIPProcessType;
import legacy.bd.nexus.settings.custom.CustomProcessingType;
import legacy.bd.ui.BdSwingxWorker;
import legacy.bd.ui.ComponentTitledBorder;
import legacy.bd.ui.DialogUtil;
import legacy.bd.ui.FileUtil;
import legacy.bd.ui.ResourceLoader;
import legacy.bd.ui.UIUtil;
import legacy.bd.ui.table.TableSorter;
import legacy.bd.util.CompletionException;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.HighlighterFactory;

/**
 * Panel for loading data where file/sample specifications are entered as a list
 * 
 */
@SuppressWarnings("serial")
abstract class SimpleDataLoadPanel extends AbstractFileLoaderPanel {
	
	public static final Icon HELP_ICON = ResourceLoader.loadIcon("help.png");

	/** Project */
	private Project project;
	/** Programatic type name */
	private String selectedType;
	/** True if this type expects multi-sample files, false if it is multiple files 
	 * per sample   */
	private boolean multisample;
	/** If probe type used for this type */
	private boolean probeTypeUsed;
	private DNAProcessingType processingType;

	/** array type for guided settings */
	private String arrayType;

	/** Results table */
	private JXTable table;
	/** Probe type combobox */
	private JComboBox<String> probeTypeCbx;
	/** Probe type label */
	private JLabel probeTypeLbl;
	/** Results table model */
	private LoadDataSampleTableModel tablemodel;
	/** Sorter */
	private TableSorter sorter;
	/** Parent */
	private JDialog parent;

	/** Guided settings panel */
	private SettingsGuidePanel guidePanel;
	/** Set settings checkbox */
	private JCheckBox useGuideCheckbox;
	
	/** Downloads array corrections */
	private ApacheHTMLDownloader htmlDownloader;
	
	private JPanel titledBorderComponent;
	private Action selFilesAction;
	private Action delAction;
	
	/**
	 * Create panel for loading data in simple list based format. Check here if 
	 * file type has multiple samples columned in one file.
	 * 
	 * @param parent parent dialog
	 * @param selectedType selectedType
	 * @param project project
	 */
	SimpleDataLoadPanel(JDialog parent, String selectedType, Project project) {
		this.parent = parent;
		this.project = project;
		this.selectedType = selectedType;
		
		// initComponents must run first because every add* step in layoutComponents reads the
		// fields it sets. Both calls run inside this constructor, so a subclass override of an
		// add* method runs before the subclass's own field initializers.
		initComponents();
		layoutComponents();
	}

	private void initComponents() {
		setLayout(new MigLayout("fill", "[]5[grow, fill]", "[]10[]"));
		
		// The result is dereferenced at once, so selectedType must be a name the processing types
		// know.
		processingType = ProgramSpecificBehaviors.current().createProcessingTypes().get(selectedType);
		probeTypeUsed = processingType.probeTypeUsed();

		selFilesAction = new AbstractAction("Select Files") {
			public void actionPerformed(ActionEvent ae) {
				browse();
			}
		};

		delAction = new AbstractAction("Remove") {
			public void actionPerformed(ActionEvent e) {
				remove();
			}
		};

		htmlDownloader = new ApacheHTMLDownloader("http://www.datahost.example/", "nexus_data", null);
		// A null arrayType means this type has no systematic correction folder, and it turns off
		// everything to do with the guide.
		arrayType = CGHProcessingTypes.correctionFolderName(processingType.getName());
		
		// Types that hold several samples per file are chosen by name. Custom types count as
		// multi-sample when they are columned or name a sample column, so sampleColumn() must not
		// return null.
		multisample = selectedType.equals("Illumina") 
				|| selectedType.equals("Affymetrix MIP")
				|| selectedType.equals("PennCNV Illumina");

		if (!multisample && (processingType instanceof CustomProcessingType)) {
			multisample = ((CustomProcessingType)processingType).isMultiSampleColumned() ||
					((CustomProcessingType)processingType).sampleColumn().length() > 0;
		}

		// create table model
		tablemodel = new LoadDataSampleTableModel(multisample);

		sorter = new TableSorter(tablemodel);
		table = new JXTable(sorter);
		// JXTable's own sorting is turned off, leaving row order to the TableSorter. View rows can
		// therefore differ from model rows.
		table.setSortable(false);
		((TableSorter) table.getModel()).setTableHeader(table.getTableHeader());

		// add nice striped highlighter
		table.addHighlighter(HighlighterFactory.createSimpleStriping(HighlighterFactory.QUICKSILVER));
	}

	/**
	 * Make combobox for this array type's probe type available. Custom types
	 * that can use location get an empty entry in front of the probe types
	 */
	protected void addProbeTypePanel() {
		if (probeTypeUsed) {
			probeTypeLbl = new JLabel("Probe Type");

			String[] mappings = project.getOrganism().probeMappingManager().availableMappings()
					.toArray(new String[0]);

			if (processingType instanceof CustomProcessingType) {
				CustomDataTypeDefinition def = new CustomDataTypeDefinition(
						((CustomProcessingType)processingType).settings());

				if (def.canUseLocaton()) {
					// Index 0 is left null to act as the empty "no probe type" entry. For example,
					// 3 mappings give a 4-element array with the mappings at 1..3. Picking the
					// null entry passes a null probe type on.
					String[] withEmpty = new String[mappings.length + 1];
					System.arraycopy(mappings, 0, withEmpty, 1, mappings.length);
					probeTypeCbx = new JComboBox<String>(withEmpty);
				}
				else {
					probeTypeCbx = new JComboBox<String>(mappings);
				}
			}
			else {
				probeTypeCbx = new JComboBox<String>(project.getOrganism().probeMappingManager()
						.availableMappings().toArray(new String[0]));
			}

			add(probeTypeLbl);
			add(probeTypeCbx, "span, wrap");
		}
	}

	/**
	 * Add the guided settings panel if the product supports it and this data
	 * type has a systematic correction folder
	 */
	protected void addGuidePanel() {
		// The guide is only built for product code "NX" when a correction folder exists. Otherwise
		// guidePanel and useGuideCheckbox stay null, which is why shouldAnalyze and
		// beforePerformDone test useGuideCheckbox for null.
		if (AppInfo.productCode().equals("NX") && arrayType != null) {
			addGuidePanel(selFilesAction, processingType.getName());
		}
	}

	/**
	 * Add select files and remove buttons
	 */
	protected void addActionsPanel() {
		add(
				UIUtil.createActionPanel(new Action[] { selFilesAction, delAction }, false, 10),
				"span, growx, wrap");
	}

	/**
	 * Add the data table for modification before submitting data
	 */
	protected void addTable() {
		add(new JScrollPane(table), "span, growx, wrap");
	}
	
	/**
	 * Layout components within this panel. If other/less components are needed, override 
	 * addProbeTypePanel, addGuidePanel, addActionsPanel or addTable   
	 */
	protected void layoutComponents() {
		// MigLayout places each part in call order with a wrap after it, so this order is the
		// top-to-bottom order on screen.
		addProbeTypePanel();
		addGuidePanel();
		addActionsPanel();
		addTable();
	}

	/**
	 * Browse for data files and add samples to the sample table
	 */
	private void browse() {
		File[] files = FileUtil.specifyFiles(this, true, getFileFilter(), "Add Sample Data");
		if (files == null) { return; } // cancelled

		for (File f: files) {
			// One missing file cancels the whole selection, and nothing is added.
			if (!f.exists()) {
				JOptionPane.showMessageDialog(this, "The file " + f + " doesnt.exist");
				return;
			}
		}

		if (multisample) {
			// handle all different types of multi-sample files
			addMultiSampleDescriptors(files);
		}
		else {
			// select set of files...for now assuming one selected set contains
			// file for one sample
			addSampleDescriptors(files);
			// Only the single-sample path reports readiness here. The multi-sample path does it in
			// finishUp once the worker has finished.
			notifyReady(isReady());
		}
	}

	/**
	 * @return file filter to use for file chooser
	 */
	private FileFilter getFileFilter() {
		if (AffyCelProcessType.NAME.equals(selectedType)) {
			return FileUtil.CEL_FILE_FILTER;
		}
		if ("Affymetrix CYCHP Segmented Data".equals(selectedType)) {
			return FileUtil.CYCHP_FILE_FILTER;
		}
		if ("Affymetrix CNCHP Copy Number".equals(selectedType) 
				|| "Affymetrix CNCHP Log Ratio".equals(selectedType)) {
			return FileUtil.CNCHP_FILE_FILTER;
		}
		
		// No filter is passed for the other types.
		return null;
	}

	/**
	 * Remove the selected sample from the table.
	 */
	private void remove() {
		int[] selRows = table.getSelectedRows();
		int[] modelInds = new int[selRows.length];
		for (int i = 0; i < selRows.length; i++) {
			// Selected view rows are mapped back through the sorter before removal, so the right
			// model rows are deleted after a sort.
			modelInds[i] = sorter.modelIndex(selRows[i]);
		}

		tablemodel.removeRows(modelInds);
	}


	/**
	 * Add sample(s) for hybridization description that could contain
	 * descriptions of multiple samples. Possible types for this are
	 * illumina, affy MIP and custom formats.
	 * 
	 * @param files selected data files
	 */
	private void addMultiSampleDescriptors(final File[] files) {
		BdSwingxWorker worker = new BdSwingxWorker(parent, false) {

			protected Object compute(ProgressDone progressAdapter) {
				DescriptorGenerator descGenerator = new DescriptorGenerator(project) {
					void addTableEntry(final String sampleId, final DataDescriptor dataDesc) {
						// Table rows are added through invokeLater so that the model is only
						// changed on the Swing event thread, whichever thread the generator calls
						// back on.
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								updateTable(sampleId, dataDesc);
							}
						});
					}
				};
				if (selectedType.equals("Illumina")) {
					return descGenerator.addIlluminaDescriptors(files, "Illumina");
				}
				else if (selectedType.equals("PennCNV Illumina")) {
					return descGenerator.addIlluminaDescriptors(files, "PennCNV Illumina");
				}
				else if (selectedType.equals("Affymetrix MIP")){
					descGenerator.addAffyMIPDescriptors(files, (AffyMIPProcessType)processingType);
				}
				else {	// custom 
					Object ptSelection = probeTypeUsed ? probeTypeCbx.getSelectedItem() : null;
					descGenerator.addCustomDescriptors(files, (CustomProcessingType)processingType,
							ptSelection == null ? null : ptSelection.toString());
				}
				return null;
			}

			protected void finishUp(boolean cancelled) {
				// Only the Illumina branches of compute return a value, and it is read as an error
				// text. A null or empty result shows no dialog.
				String errors = (String)bdGet();
				SimpleDataLoadPanel.this.notifyReady(SimpleDataLoadPanel.this.isReady());
				tablemodel.fireTableDataChanged();
				if (errors != null && !"".equals(errors)) {
					DialogUtil.displayMessageDialog(SimpleDataLoadPanel.this.parent, "", errors, "Errors");
				}
			}
		};
		worker.start(false);
	}

	/**
	 * Add sample(s) for given files for hybridization descriptions.
	 * Adds to the table
	 * 
	 * @param files files
	 */
	private void addSampleDescriptors(File[] files) {
		ArrayList<File> fileList = new ArrayList<File>(tablemodel.getFileList());

		for (File f: files) {	// loop through all files
			boolean doNotContinue = false;
			String sn = FileUtil.removeSuffixFromFilename(f.getName());

			// A file is skipped when a file already in the table has the same name without its
			// suffix. For example, a second "s1.cel" from another folder is not added.
			for (File fromList: fileList) {	// verify that no similar files already added
				String firstFn = fromList.getName();
				String fn = f.getName();

				if (sampleName(firstFn).equals(sampleName(fn))) {
					doNotContinue = true;
					break;
				}
			}

			if (doNotContinue) { continue; }

			List<Sample> projSamples = project.getSamples();
			for (Sample s: projSamples) {
				if (sampleName(sn).equalsIgnoreCase(s.name())) {
					break;
				}
			}

			tablemodel.addEntry(f);

			tablemodel.fireTableDataChanged();
		}
	}

	private String sampleName(String fn) {
		return FileUtil.removeSuffixFromFilename(fn);
	}

	void updateTable(String sampleId, DataDescriptor dataDesc) {
		tablemodel.addEntry(sampleId, dataDesc);
		tablemodel.fireTableDataChanged();
	}

	@Override
	ArrayList<DataDescriptor> getDataDescriptors() {
		// The probe type is null when probe types are not used or when the empty entry is
		// selected.
		Object ptObj = probeTypeUsed ? probeTypeCbx.getSelectedItem() : null;
		return tablemodel.getDescriptors(ptObj != null ? ptObj.toString() : null, selectedType);
	}

	@Override
	boolean shouldAnalyze() {
		// This is the same condition that makes beforePerformDone take the guided branch.
		return arrayType != null && useGuideCheckbox != null && useGuideCheckbox.isSelected();
	}

	@Override
	boolean isReady() {
		return tablemodel.getRowCount() > 0;
	}
	
	@Override
	void beforePerformDone(ProgressDone progressAdapter){
		if (arrayType != null && useGuideCheckbox != null && useGuideCheckbox.isSelected()) {
			updateSettingsUsingGuideSettings();

			File corrFile = guidePanel.getCorrectionFile();
			// The download is only tried when the correction file is not already on disk, so an
			// existing local copy is reused.
			if (corrFile != null && !corrFile.exists()) {
				progressAdapter.setText("Downloading correction file for selected array type");

				String fn = project.getOrganism().species() + "/" + project.getOrganism().build() +
					"/systematic_correction/" + arrayType + "/" + corrFile.getName();
				Date date = htmlDownloader.getLastModified(fn);

				// A null last-modified date means the name was not found online, so the same path
				// is tried once more with a .zip suffix.
				if (date == null) {	// not found, try zipped alternative
					corrFile = FileUtil.replaceSuffix(corrFile, ".zip");
					fn = project.getOrganism().species() + "/" + project.getOrganism().build() +
						"/systematic_correction/" + arrayType + "/" + corrFile.getName();
					date = htmlDownloader.getLastModified(fn);
				}

				// If neither name is found, nothing is downloaded and no error is raised here.
				if (date != null) {	// found, download first
					boolean success = htmlDownloader.download(corrFile.getParent(), 
							"http://www.datahost.example/nexus_data/" + fn, corrFile.getName(), progressAdapter);

					// unzip if zipped file
					if (success && corrFile.getName().endsWith(".zip")) {
						progressAdapter.setText("Unzipping file...");
						try {
							ZipUtils.unzip(corrFile, corrFile.getParentFile(), progressAdapter);
						}
						catch (IOException ioe) {
							// The IOException is rethrown unchecked, which also skips the delete
							// below. The zip is only removed after a successful unzip.
							throw new CompletionException(ioe);
						}

						// remove zipped file after unzipping
						corrFile.delete();
					}
				}
			}
		}
		else {
			updateSettingsWithoutGuide();
		}
	}
	
	/**
	 * Saves the guided settings as user processing settings
	 */
	protected void updateSettingsUsingGuideSettings(){
		ProcessingType pt = getProcessingType();
		// The stored user settings are loaded before set(pt), so only this type's entry is
		// replaced and the other user types are written back unchanged.
		ProcessingTypes userProcessingTypes = ProgramSpecificBehaviors.current().createProcessingTypes();
		userProcessingTypes.loadUserProcessingSettings();
		userProcessingTypes.set(pt);
		ProcessingTypeStorage.createSettings(userProcessingTypes, userProcessingTypes.settingsFile());
	}
	
	/**
	 * Get guided settings
	 * 
	 * @return ProcessingType
	 */
	protected ProcessingType getProcessingType(){
		return guidePanel.getProcessingType();		
	}
	
	/**
	 * Allow subclasses to update settings before finishing when the
	 * guided settings are not used
	 */
	protected void updateSettingsWithoutGuide(){}

	/**
	 * Add the guided settings panel, with the help button and the checkbox
	 * for using the guide shown in its titled border
	 * 
	 * @param selFilesAction select files action
	 * @param processingType processing type name
	 */
	private void addGuidePanel(Action selFilesAction, String processingType) {
		guidePanel = new SettingsGuidePanel(selFilesAction, arrayType, processingType);
		guidePanel.populate(getArrayTypesForGuide());

		useGuideCheckbox = new JCheckBox("Set processing settings based on the following and process", true);
		useGuideCheckbox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				guidePanel.enableComponents(useGuideCheckbox.isSelected());
				// Select Files stays enabled when the guide is off. When the guide is on, it is
				// enabled only if the guide's input is valid.
				selFilesAction.setEnabled(!useGuideCheckbox.isSelected() || guidePanel.isInputValid());
			}
		});
		
		// to make components work inside titled border
		titledBorderComponent = new JPanel();					
		// The help button and checkbox are drawn by the ComponentTitledBorder rather than laid out
		// in guidePanel, so they would get no mouse input of their own. This hidden panel holds
		// them and forwards every mouse event to the child under the pointer.
		titledBorderComponent.addMouseListener(new MouseListener(){
			public void mouseClicked(MouseEvent me){
				dispatchEventToPanelComponents(titledBorderComponent, me);				
			}
			public void mouseEntered(MouseEvent me){
				dispatchEventToPanelComponents(titledBorderComponent, me);				
			}
			public void mouseExited(MouseEvent me){
				dispatchEventToPanelComponents(titledBorderComponent, me);				
			}
			public void mousePressed(MouseEvent me){
				dispatchEventToPanelComponents(titledBorderComponent, me);				
			}
			public void mouseReleased(MouseEvent me){
				dispatchEventToPanelComponents(titledBorderComponent, me);				
			}
		});
		titledBorderComponent.setLayout(new FlowLayout());
		
		JButton guideHelpButton = new JButton(new AbstractAction(){
			public void actionPerformed(ActionEvent evt){
				DialogUtil.displayMessageDialog(
						parent, 
						null,
						"If you select this option, a number of important processing parameters are adjusted based on your data. " +
						"The software will process your samples automatically with these settings after you click the Done button.", 
						"INFORMATION");
			}
		});
		guideHelpButton.setIcon(HELP_ICON);
		// The limit leaves 10 pixels of padding around the icon. For example, a 16x16 icon gives
		// at most 26x26.
		guideHelpButton.setMaximumSize(new Dimension(HELP_ICON.getIconWidth() + 10, HELP_ICON.getIconHeight() + 10));
		guideHelpButton.setContentAreaFilled(false);
		
		// add components to titled border component
		titledBorderComponent.add(guideHelpButton);
		titledBorderComponent.add(useGuideCheckbox);
		
		// add components to titled border
		List<Component> components = new ArrayList<Component>();
		components.add(guideHelpButton);
		components.add(useGuideCheckbox);
		
		ComponentTitledBorder componentBorder = 
			new ComponentTitledBorder(components, guidePanel, BorderFactory.createEtchedBorder());
		
		guidePanel.setBorder(componentBorder);
		
		add(guidePanel, "span, growx, wrap");
	}
	
	private void dispatchEventToPanelComponents(JPanel panel, MouseEvent me){
		// getComponentAt returns the panel itself when no child is under the point, and then
		// nothing is forwarded.
		Component comp = panel.getComponentAt(me.getPoint());
		if (comp != panel){
			Point pt = me.getPoint();
			comp.dispatchEvent(
					new MouseEvent(comp, me.getID(), me.getWhen(), me.getModifiers(),
					pt.x, pt.y, me.getClickCount(), me.isPopupTrigger(), me.getButton()));			
		}
	}

	/**
	 * @return array types available for the guide
	 */
	private String[] getArrayTypesForGuide() {
		HashSet<String> arrayTypes = new HashSet<String>();

		Organism organism = Organism.current();
		File systematicCorrDir = organism.getSystematicCorrectionDir();
		if (systematicCorrDir.exists()) {
			File dir = new File(systematicCorrDir, arrayType);
			if (dir.exists()) {
				arrayTypes.addAll(Arrays.asList(dir.list()));
			}
		}

		// also extract all link addresses from the online directory
		String[] onlineArrayTypes = htmlDownloader.extractFileNames(
				organism.species() + "/" + organism.build() + "/systematic_correction/" + arrayType);
		
		if (onlineArrayTypes != null && onlineArrayTypes.length > 0) {
			for (String fName: onlineArrayTypes) {
				// zipped files are listed under their unzipped .txt name
				if (fName.endsWith(".zip")) {
					fName = fName.replace(".zip", ".txt");
				}
				arrayTypes.add(fName);
			}
		}

		return arrayTypes.toArray(new String[0]);
	}	
}
