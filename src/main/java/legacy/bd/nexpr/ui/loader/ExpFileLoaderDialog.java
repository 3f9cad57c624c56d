/*
 * Lets the user choose a processing type, a manufacturer and an array type, gather array data
 * files, and on Finish turn them into DataDescriptor objects handed to the ArrayDataSetPanel.
 * Choosing a processing type swaps the centre panel between a plain file list, an ImaGene panel
 * and a multiarray panel. Each of these panels enables Finish through notifyReady and disables the
 * type combo while it is ready. Manufacturer and array-type choices come from directory names
 * under ArrayTypes/<project type>. The plain file list, its table model and the confirm check all
 * share the arrays list, so every change to that list must be followed by fireTableDataChanged.
 */
package legacy.bd.nexpr.ui.loader;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.table.AbstractTableModel;

import legacy.bd.nexcommon.DataDescriptor;
import legacy.bd.nexpr.NexprProject;
import legacy.bd.nexpr.settings.ExpProcessingType;
import legacy.bd.nexpr.settings.ExpProcessingTypes;
import legacy.bd.nexpr.settings.custom.CustomDataTypes;
import legacy.bd.nexpr.settings.custom.CustomProcessParams;
import legacy.bd.nexpr.settings.custom.CustomSingleChannelProcessingType;
import legacy.bd.nexpr.ui.ArrayDataSetPanel;
import legacy.bd.nexus.settings.affy.AffyCelProcessType;
import legacy.bd.ui.DialogUtil;
import legacy.bd.ui.FileUtil;
import legacy.bd.ui.SwingxUIClient;
import legacy.bd.ui.UIUtil;
import legacy.bd.util.StringUtil;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.Highlighter;
import org.jdesktop.swingx.decorator.HighlighterFactory;

public class ExpFileLoaderDialog extends JDialog {

	private ArrayDataSetPanel arraysPanel;
	private JComboBox procTypeCombo;
	JComboBox manufCombo;
	private JComboBox arrayTypeCombo;
	/**
	 * Files picked in plain file mode; the table model and the descriptor builder read this list
	 * directly, and it is cleared when the processing type changes.
	 */
	private ArrayList<File> arrays;
	private Action finishAction;
	private Action cancelAction;

	// Main Panel
	DescriptorListBuilderPanel mainPanel;
	/**
	 * Replaced together with mainPanel on each type switch; both are removed before the new pair
	 * is added.
	 */
	JPanel buttonsPanel;
	private NexprProject project;
	/**
	 * Channel count of the project; 0 turns off the channel filter on processing types, while any
	 * other value keeps only types with that count.
	 */
	private int defChannels;
	/**
	 * Last accepted processing type, used to skip a reselection of the same type and to restore
	 * the combo when the user declines to clear the files.
	 */
	String oldProcType;
	/**
	 * Created only by getFileLoaderPanel, so it stays null until the plain file mode has been
	 * shown.
	 */
	private ArrayTableModel model;

	private ExpProcessingTypes processingTypes;
	private String oldManufacturer;

	public ExpFileLoaderDialog(ArrayDataSetPanel arraysPanel, NexprProject proj) {
		super(SwingxUIClient.getFrame(), "Import Arrays");

		this.arraysPanel = arraysPanel;
		project = proj;
		defChannels = proj.channelNumber();
		arrays = new ArrayList<File>();
		JPanel northPanel = new JPanel();
		northPanel.setLayout(new MigLayout());
		northPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));

		finishAction = new AbstractAction("Finish") {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Collects descriptors from whichever panel is current; the dialog is then hidden
				// whether or not any were added.
				addArrayDescriptors();
				setVisible(false);
			}

		};
		cancelAction = new AbstractAction("Cancel") {

			@Override
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}

		};
		procTypeCombo = new JComboBox();
		procTypeCombo.addItemListener(new ItemListener() {

			public void itemStateChanged(ItemEvent e) {
				// Each selection change also fires a DESELECTED event for the old item, and only
				// the SELECTED event is handled.
				if (e.getStateChange() == ItemEvent.DESELECTED) {
					return;
				}
				String newType = e.getItem().toString();
				if (oldProcType != null && oldProcType.equals(newType)) {
					return;
				}
				if (confirm()) {
					arrays.clear();
					if (model != null) {
						model.fireTableDataChanged();
					}
					switchProcType(newType);
					oldProcType = newType;
				} else {
					// Reverting fires another selection event for oldProcType, which returns at
					// the equality check above.
					procTypeCombo.setSelectedItem(oldProcType);
				}
				// Runs after both branches so the array-type list follows the processing type,
				// which the Affy CEL filtering depends on.
				populateArrayTypes();
			}

		});
		manufCombo = createManufacturerCombo();
		arrayTypeCombo = new JComboBox();

		// Adding the first item to the empty combo selects it and fires the listener above, so
		// manufCombo and arrayTypeCombo must already exist here; the first type is therefore
		// switched in during construction.
		populateProcTypeCombo();
		populateArrayTypes();
		matchWidth(procTypeCombo);
		northPanel.add(new JLabel("Data Types:"));
		northPanel.add(procTypeCombo, "wrap");
		northPanel.add(new JLabel("Manufacturer:"));
		northPanel.add(manufCombo, "wrap");
		northPanel.add(new JLabel("Array Type:"));
		matchWidth(arrayTypeCombo);
		northPanel.add(arrayTypeCombo, "wrap");

		getContentPane().add(northPanel, BorderLayout.NORTH);
	}

	/**
	 * Asks only when a type was already chosen and files are listed; on the first selection, or
	 * with an empty list, it returns true without a prompt.
	 */
	private boolean confirm() {
		if (oldProcType != null && !arrays.isEmpty()) {
			int option = JOptionPane.showConfirmDialog(this, "Changing Data Type will remove selected files.\nDo you want to continue?", "Array Loader", JOptionPane.YES_NO_OPTION);
			return option == JOptionPane.YES_OPTION;
		}
		return true;
	}

	/**
	 * Returns the Browse action of a new multiarray panel and stores that panel in mainPanel, or
	 * returns null when the type needs the plain file list. The Illumina, Illumina Methylation and
	 * RMAExpress Results types always get the multiarray panel with null custom parameters; any
	 * other name gets it only if a custom single-channel type of that name has isMultiple set.
	 */
	private Action testAndSetMultiarray(String selType) {
		CustomProcessParams customParams = null;
		if (!(selType.equals("Illumina") || selType.equals("Illumina Methylation") || "RMAExpress Results".equals(selType))) {
			List<ExpProcessingType> types = CustomDataTypes.getCustomDataTypes();
			boolean ms = false;
			for (ExpProcessingType pt : types) {
				if (!pt.getName().equals(selType) || !(pt instanceof CustomSingleChannelProcessingType)) {
					continue;
				}
				customParams = ((CustomSingleChannelProcessingType) pt).getCustomTypeParams();
				if (customParams.isMultiple()) {
					ms = true;
					break;
				}
			}
			if (!ms) {
				return null;
			}
		}
		MultiarrayExpLoaderPanel msPanel = new MultiarrayExpLoaderPanel(customParams, selType) {

			@Override
			public void notifyReady(boolean ready) {
				finishAction.setEnabled(ready);
				procTypeCombo.setEnabled(!ready);
			}

		};
		mainPanel = msPanel;
		return msPanel.getBrowseAction();
	}

	/**
	 * Rebuilds the centre and south panels for the chosen type and preselects that type's
	 * manufacturer, or null when the type is unknown.
	 */
	private void switchProcType(String selType) {
		ExpProcessingType pt = processingTypes.get(selType);
		String manufacturer = null;
		if (pt != null) {
			manufacturer = pt.getManufacturer();
		}
		manufCombo.setSelectedItem(manufacturer);
		// Null only on the first switch; after that the old pair must be removed so it does not
		// stay in the content pane.
		if (mainPanel != null) {
			getContentPane().remove(mainPanel);
			getContentPane().remove(buttonsPanel);
		}
		if (selType.equals("ImaGene")) {
			mainPanel = new ImaGeneExpLoaderPanel() {
				
				@Override
				public void notifyReady(boolean ready) {
					finishAction.setEnabled(ready);
					procTypeCombo.setEnabled(!ready);
				}
				
			};
			buttonsPanel = UIUtil.createActionPanel(new Action[] {finishAction, cancelAction}, true, 10);
		} else {
			// The multiarray check may already have set mainPanel; only when it returns null does
			// the plain file panel, with its own Browse action, take over.
			Action selectFiles = testAndSetMultiarray(selType);
			if (selectFiles == null) {
				mainPanel = getFileLoaderPanel();
				selectFiles = new AbstractAction("Browse") {

					@Override
					public void actionPerformed(ActionEvent e) {
						browse();
					}
					
				};
			} 
			buttonsPanel = UIUtil.createActionPanel(new Action[] {selectFiles, finishAction, cancelAction}, true, 10);
		}
		// Finish stays disabled until the new panel reports ready through notifyReady.
		finishAction.setEnabled(false);
		getContentPane().add(mainPanel, BorderLayout.CENTER);
		getContentPane().add(buttonsPanel, BorderLayout.SOUTH);
		mainPanel.revalidate();
		buttonsPanel.revalidate();
		getContentPane().repaint();
	}

	/**
	 * Builds the plain file panel, with a one-column table of the chosen files and one descriptor
	 * per file. Assigning model here is what later lets addFiles and the type listener refresh the
	 * table.
	 */
	private DescriptorListBuilderPanel getFileLoaderPanel() {
		DescriptorListBuilderPanel result = new DescriptorListBuilderPanel() {

			@Override
			public List<DataDescriptor> getDescriptors(String procType, String arrayType) {
				int descCnt = arrays.size();
				ArrayList<DataDescriptor> descs = new ArrayList<DataDescriptor>(descCnt);
				for (int i = 0; i < descCnt; i++) {
					Map<String, String> procParams = new HashMap<String, String>();
					String arrayName = FileUtil.removeSuffixFromFilename(arrays.get(i).getName());
					procParams.put("File", arrays.get(i).getPath());
					procParams.put("Channel 1 Sample", arrayName);
					// A second sample is named when either the project or the type has two
					// channels; for example, with defChannels 0 and a one-channel type only
					// Channel 1 Sample is set.
					if (defChannels == 2 || processingTypes.get(procType).channelCount() == 2) {
						procParams.put("Channel 2 Sample", arrayName + "_CH2");
					}
					Map<String, String> aux = new HashMap<String, String>();
					aux.put("Manufacturer/Array Type:", arrayType);
					DataDescriptor dd = new DataDescriptor(arrayName, procType, aux, procParams);
					descs.add(dd);
				}
				return descs;
			}
			
			@Override
			public void notifyReady(boolean ready) {
				finishAction.setEnabled(ready);
				procTypeCombo.setEnabled(!ready);
			}			

		};
		result.setLayout(new BoxLayout(result, BoxLayout.Y_AXIS));

		JXTable table = new JXTable(model = new ArrayTableModel());
		table.setHighlighters(new Highlighter[] { HighlighterFactory.createSimpleStriping(HighlighterFactory.QUICKSILVER) });
		JScrollPane sp = new JScrollPane(table);
		matchWidth(sp);
		result.add(sp);
		return result;
	}

	/**
	 * A 3000-pixel width keeps the current preferred height while letting the layouts stretch the
	 * component across the dialog.
	 */
	private void matchWidth(JComponent comp) {
		Dimension dim = new Dimension(3000, comp.getPreferredSize().height);
		comp.setMaximumSize(dim);
		comp.setPreferredSize(dim);
	}

	/**
	 * Reads arrays directly, so callers must fire a data-change event after editing the list.
	 */
	private class ArrayTableModel extends AbstractTableModel {

		@Override
		public int getRowCount() {
			return arrays.size();
		}

		@Override
		public int getColumnCount() {
			return 1;
		}

		@Override
		public Object getValueAt(int rowIndex, int column) {
			File row = arrays.get(rowIndex);
			return row.getPath();
		}

		@Override
		public String getColumnName(int column) {
			return "File";
		}
	}

	private void populateProcTypeCombo() {
		processingTypes = new ExpProcessingTypes();
		String[] typeNames = processingTypes.getProcessingTypeNames();
		Arrays.sort(typeNames);
		for (String tn : typeNames) {
			// For example, with defChannels 2 only two-channel types are listed, and with 0 every
			// type is listed, in sorted order.
			if (defChannels == 0 || defChannels == processingTypes.get(tn).channelCount()) {
				procTypeCombo.addItem(tn);
			}
		}
	}

	private JComboBox createManufacturerCombo() {
		// Manufacturer names are the subdirectory names of ArrayTypes/<project type>, resolved
		// against the working directory.
		String[] manNames = FileUtil.getSortedDirectoryNames(new File("ArrayTypes" + File.separator + NexprProject.currentProject().getProjectType()));
		JComboBox arrayManufCombo = new JComboBox(manNames);
		arrayManufCombo.addItemListener(new ItemListener() {

			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.DESELECTED) {
					return;
				}
				String newValue = e.getItem().toString();
				if (oldManufacturer != null && oldManufacturer.equals(newValue)) {
					return;
				}
				oldManufacturer = newValue;
				populateArrayTypes();
			}

		});
		matchWidth(arrayManufCombo);
		return arrayManufCombo;
	}

	private void populateArrayTypes() {
		String selManufacturer = (String) manufCombo.getSelectedItem();
		// When there is no manufacturer, or only a blank one, the array-type combo is left empty.
		if (selManufacturer == null || "".equals(selManufacturer.trim())) {
			arrayTypeCombo.removeAllItems();
			return;
		}
		File manufDir = new File("ArrayTypes" + File.separator + NexprProject.currentProject().getProjectType() + File.separator + selManufacturer);
		String[] arrayNames = FileUtil.getSortedDirectoryNames(manufDir);
		// For Affy CEL processing only array directories that hold a sequences.txt file are
		// offered; other types list every subdirectory.
		if (AffyCelProcessType.NAME.equals(procTypeCombo.getSelectedItem())) {
			arrayNames = getAffyCelArrayTypes(manufDir);
		} else {
			arrayNames = FileUtil.getSortedDirectoryNames(manufDir);
		}
		arrayTypeCombo.removeAllItems();
		for (String name : arrayNames) {
			arrayTypeCombo.addItem(name);
		}
	}

	private String[] getAffyCelArrayTypes(File file) {
		File[] allFiles= file.listFiles(new FileFilter()
		{
			@Override
			public boolean accept(File file) {
				return file.isDirectory() && Arrays.asList(file.list()).contains("sequences.txt");
			}
		});

		ArrayList<String> dirList = new ArrayList<String>();
		for (File f : allFiles) {
			dirList.add(f.getName());
		}
		
		String[] result = dirList.toArray(new String[0]);
		Arrays.sort(result);
		return result;
	}

	private void browse() {
		File[] files = FileUtil.specifyFiles(this, true, null, "Add Array Data");
		if (files == null) {
			return;
		}
		// One missing file rejects the whole selection: the message is shown and none of the files
		// are added.
		for (File f : files) {
			if (!f.exists()) {
				JOptionPane.showMessageDialog(this, "The file " + f + " doesn't exist");
				return;
			}
		}
		addFiles(files);
		finishAction.setEnabled(arrays.size() > 0);
	}

	/**
	 * Adds each file that is not already listed and whose suffix-stripped name is not already an
	 * array in the project; the rest are reported together in one message. Relies on model, which
	 * exists whenever browse can be reached.
	 */
	private void addFiles(File[] files) {
		ArrayList<String> existingArrays = new ArrayList<String>();
		for (File f : files) {
			String arrName = FileUtil.removeSuffixFromFilename(f.getName());
			if (!arrays.contains(f) && project.getArray(arrName) == null) {
				arrays.add(f);
			} else {
				existingArrays.add(arrName);
			}
		}
		model.fireTableDataChanged();
		if (!existingArrays.isEmpty()) {
			DialogUtil.displayMessageDialog(this, "Following arrays have already been added.", StringUtil.separate(existingArrays, "\n"), "Message");
		}
	}

	/**
	 * Joins manufacturer and array type with a slash, so M and T give "M/T", and passes that with
	 * the type name to the current panel. Returns true only when at least one descriptor was
	 * handed to arraysPanel.
	 */
	private boolean addArrayDescriptors() {
		String typeName = (String) procTypeCombo.getSelectedItem();
		String arrayTypeString = (String) manufCombo.getSelectedItem() + "/" + (String) arrayTypeCombo.getSelectedItem();
		List<DataDescriptor> ddl = mainPanel.getDescriptors(typeName, arrayTypeString);
		if (!ddl.isEmpty()) {
			arraysPanel.addDescriptors(ddl);
			return true;
		}
		return false;
	}
	
	/**
	 * Sizes the dialog relative to the screen and centres it over the main frame before showing
	 * it.
	 */
	public void showDialog(boolean modal) {
		setSize(DialogUtil.getHeightRelativeScreenSize(.8f, .5));
		setLocation(DialogUtil.getCenteredLocation(SwingxUIClient.getFrame(), this));
		setModal(modal);
		setVisible(true);
	}

}
