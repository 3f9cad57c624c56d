/*
 * A Swing panel for viewing and editing processing-type settings. It shows a combo box of type
 * names, a settings area that holds one ProcessingTypePanel for the selected type, and a button
 * bar. Choosing a type rebuilds the settings area through displayDefaultFor. Load and Save
 * exchange XML files with procTypes, and Done writes to the file procTypes reports before hiding
 * the owning dialog. In view mode the combo box is disabled and only "Set as Current" and Close
 * are offered. "Set as Current" relies on alreadyProcessedDoc, which only
 * displayProcessedSampleSettings sets.
 */
package legacy.bd.nexcommon.settings.ui;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.FileNotFoundException;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import legacy.bd.nexcommon.settings.ProcessingType;
import legacy.bd.nexcommon.settings.ProcessingTypeStorage;
import legacy.bd.nexcommon.settings.ProcessingTypes;
import legacy.bd.nexpr.settings.ExpProcessingTypes;
import legacy.bd.nexus.ProgramSpecificBehaviors;
import legacy.bd.nexus.ui.UIConstants;
import legacy.bd.ui.FileUtil;
import legacy.bd.ui.SwingxUIClient;
import legacy.bd.util.BdPropertyManager;
import legacy.bd.util.CompletionException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class SettingsPanel extends JPanel
{
	/**
	 * Property key under which the Load and Save choosers remember the last directory used, shared
	 * by both.
	 */
	private static final String SETTINGS_DIR_KEY = "settings.browse.dir";

	private JComboBox fileTypesCbx;

	private JDialog parentDialog;

	// current one in the display.
	ProcessingTypePanel ptPanel;
	private JPanel settingsPanel;

	private JButton saveButton;
	private JButton cancelButton;

	/**
	 * When true the panel is read-only: the combo box is disabled, the button bar differs, and
	 * each ProcessingTypePanel gets this flag.
	 */
	private boolean view;

	/**
	 * Name of the type shown now; it is written with the types on save, so it reflects the last
	 * combo selection or load.
	 */
	private String lastSelectedType;

	// all ProcessingTypes
	ProcessingTypes procTypes;

	// a ProcessingType
	ProcessingType current;

	// a document returned from a already processed file.
	Document alreadyProcessedDoc;

	public SettingsPanel(JDialog dialog, ProcessingTypes pTypes, boolean viewMode)
	{
		parentDialog = dialog;
		view = viewMode;
		procTypes = pTypes;
		lastSelectedType = procTypes.getLastSelectedType();

		initComponents();
	}

	private void initComponents()
	{
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		Box hbox = Box.createHorizontalBox();
		JLabel fileTypeLbl = new JLabel("Input Data Type");
		hbox.add(fileTypeLbl);
		hbox.add(Box.createHorizontalStrut(5));

		fileTypesCbx = new JComboBox(procTypes.getProcessingTypeNames());

		fileTypesCbx.setPreferredSize(new Dimension(200, 25));
		fileTypesCbx.setMinimumSize(new Dimension(10, 25));
		fileTypesCbx.setMaximumSize(new Dimension(1000, 25));

		// disable it if it is browse only
		fileTypesCbx.setEnabled(!view);


		fileTypesCbx.addItemListener(new ItemListener() {

			// While the DESELECTED branch runs validateState on the outgoing type, this flag is
			// true, so any SELECTED event fired meanwhile reselects backObject instead of
			// rebuilding the panel.
			boolean turnItBack = false;
			Object backObject;

			@Override
			public void itemStateChanged(ItemEvent ie)
			{

				// Swing fires DESELECTED for the old item before SELECTED for the new one, so the
				// old type is validated before the new type's panel is built.
				if (ie.getStateChange() == ItemEvent.SELECTED)
				{
					if (turnItBack)
						fileTypesCbx.setSelectedItem(backObject);
					else
					{
						lastSelectedType = (String) ie.getItem();
						displayDefaultFor(lastSelectedType);
					}
				}
				else
				{

					turnItBack = true;
					backObject = ie.getItem();	

					procTypes.get(ie.getItem().toString()).validateState();
					turnItBack = false ;

				}

			}// stateChanged
		});// setListener

		hbox.add(fileTypesCbx);
		hbox.add(Box.createHorizontalStrut(5));

		add(hbox);

		JButton browseButton = new JButton(new AbstractAction("Load")
		{
			@Override
			public void actionPerformed(ActionEvent evt)
			{
				JFileChooser chooser = new JFileChooser();

				chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
				chooser.setDialogTitle("Select Settings File");
				chooser.setFileFilter(FileUtil.XML_FILE_FILTER);
				// Null on first use, in which case the chooser keeps its own default directory.
				String currentDir = BdPropertyManager.get(UIConstants.UI_SETTINGS_FILE,
						SETTINGS_DIR_KEY);
				if (currentDir != null)
					chooser.setCurrentDirectory(new File(currentDir));
				int retval = chooser.showOpenDialog(parentDialog);
				if (JFileChooser.APPROVE_OPTION == retval)
				{
					File f = chooser.getSelectedFile();
					// The directory is stored before loading, so it is remembered even if the file
					// then fails to parse.
					BdPropertyManager.put(UIConstants.UI_SETTINGS_FILE, SETTINGS_DIR_KEY,
							f.getParent());

					try
					{
						procTypes.loadProcessingSettings(f);
						lastSelectedType = procTypes.getLastSelectedType();
						// setSelectedItem fires the listener only when the item changes, so the
						// explicit displayDefaultFor call makes the panel show the loaded values
						// even when the type stays the same.
						fileTypesCbx.setSelectedItem(lastSelectedType);
						if (lastSelectedType != null)
							displayDefaultFor(lastSelectedType);
					}
					catch (FileNotFoundException fnf)
					{
						throw new CompletionException(fnf);
					}
					catch (SAXException se)
					{
						// Parse failures become an unchecked CompletionException whose message
						// names the offending path.
						throw new CompletionException(se, f.getPath() + "\nis not a Nexus settings file");
					}
				}
			}

		});

		// reserve a place for the file panel.
		settingsPanel = new JPanel();
		settingsPanel.setLayout(new BoxLayout(settingsPanel, BoxLayout.Y_AXIS));

		add(settingsPanel);
		add(Box.createVerticalGlue());
		// separator.
		add(Box.createRigidArea(new Dimension(5, 5)));
		add(Box.createVerticalGlue());

		saveButton = new JButton(new AbstractAction("Save")
		{
			@Override
			public void actionPerformed(ActionEvent evt)
			{
				// All types are validated before the user picks a target file.
				procTypes.validateAllTypeSettings();

				JFileChooser chooser = new JFileChooser();

				chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
				chooser.setDialogTitle("Select Settings File");
				chooser.setFileFilter(FileUtil.XML_FILE_FILTER);
				String currentDir = BdPropertyManager.get(UIConstants.UI_SETTINGS_FILE,
						SETTINGS_DIR_KEY);
				if (currentDir != null)
					chooser.setCurrentDirectory(new File(currentDir));
				int retval = chooser.showSaveDialog(parentDialog);
				if (JFileChooser.APPROVE_OPTION == retval)
				{
					File f = chooser.getSelectedFile();
					BdPropertyManager.put(UIConstants.UI_SETTINGS_FILE, SETTINGS_DIR_KEY,
							f.getParent());
					// The name is passed through FileUtil.removeSuffixFromFilename and ".xml" is
					// appended, so the written file always ends in .xml in the chosen directory.
					saveProcessingTypes(new File(f.getParent(),
							FileUtil.removeSuffixFromFilename(f.getName()) + ".xml"));

				}
			}
		});
		saveButton.setEnabled(true);

		JButton defaultButton = new JButton(new AbstractAction("Default")
		{
			@Override
			public void actionPerformed(ActionEvent ae)
			{
				// After a reset the type names may differ, so the combo box is refilled. The
				// previous selection is kept if it still exists; otherwise the first entry is
				// selected, and either change drives the listener to rebuild the panel.
				procTypes.resetToDefaults();
				String selType = (String) fileTypesCbx.getSelectedItem();
				fileTypesCbx.removeAllItems();
				String[] types = procTypes.getProcessingTypeNames();
				boolean exists = false;
				for (String s : types)
				{
					fileTypesCbx.addItem(s);
					exists |= s.equals(selType);
				}
				if (exists)
				{
					fileTypesCbx.setSelectedItem(selType);
				}
				else
				{
					fileTypesCbx.setSelectedIndex(0);
				}
			}
		});

		JButton doneButton = new JButton(new AbstractAction("Done")
		{
			@Override
			public void actionPerformed(ActionEvent evt)
			{
				saveSettings();
			}
		});

		// In view mode nothing is edited, so the button only closes rather than cancels.
		String closeLabel = view ? "Close" : "Cancel";
		cancelButton = new JButton(new AbstractAction(closeLabel)
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				parentDialog.setVisible(false);
			}
		});

		// button bar
		hbox = Box.createHorizontalBox();

		hbox.add(Box.createHorizontalGlue());
		if (!view)
		{
			hbox.add(browseButton);
			hbox.add(Box.createHorizontalStrut(5));
			hbox.add(defaultButton);
			hbox.add(Box.createHorizontalStrut(5));
			hbox.add(saveButton);
			hbox.add(Box.createHorizontalStrut(5));
			hbox.add(doneButton);
			hbox.add(Box.createHorizontalStrut(5));
		}
		else
		{
			JButton useThisButton = new JButton(new AbstractAction("Set as Current")
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// Starts from a fresh ProcessingTypes, program-specific if available and
					// ExpProcessingTypes otherwise. It loads the user's saved settings, replaces
					// the matching type with the one restored from the processed sample, then
					// saves to the user settings file.
					if (ProgramSpecificBehaviors.current() != null)
						procTypes = ProgramSpecificBehaviors.current().createProcessingTypes();
					else
						procTypes = new ExpProcessingTypes();
					procTypes.loadUserProcessingSettings();
					procTypes.set(processedSampleSettings());
					saveSettings();
				}
			});
			hbox.add(useThisButton);
			hbox.add(Box.createHorizontalStrut(5));

		}
		hbox.add(cancelButton);
		hbox.add(Box.createHorizontalGlue());

		// The initial combo selection below fires the listener, so it runs after settingsPanel and
		// the buttons exist.
		add(hbox);

		// need to set this at last because it will trigger a event
		if (lastSelectedType != null)
			fileTypesCbx.setSelectedItem(lastSelectedType);
		else
			fileTypesCbx.setSelectedItem(null);

	}


	/**
	 * load the settings from the sample
	 * 
	 * @return the processing type restored from the already processed document
	 */
	private ProcessingType processedSampleSettings()
	{
		// The stored type name is corrected by procTypes before lookup. An unknown name aborts
		// with CompletionException rather than returning null.
		String type = ProcessingTypeStorage.getSettingsType(alreadyProcessedDoc);
		type = procTypes.getCorrectedType(type);
		ProcessingType result;
		
		result = procTypes.get(type);
		if (result == null) {
			throw new CompletionException("Custom processing type '"+type+"' is unknown on this machine");
		}
		// Selecting first lets the listener build a panel for this same ProcessingType object;
		// restore then writes the document's values into that object.
		fileTypesCbx.setSelectedItem(type);
		result.restore(alreadyProcessedDoc.getDocumentElement());
		return result;
	}

	/**
	 * overwrite enclosed panel, by displaying the settings as those already
	 * used to make of the sample.
	 * 
	 * @param file
	 */
	public void displayProcessedSampleSettings(File file)
	{

		try
		{
			// Parameter values from earlier displays are cleared so that only values read from
			// this sample remain.
			settingsPanel.removeAll();

			// clear all prev values, because doesn't apply to this sample.
			procTypes.clearAllParamValues();
			alreadyProcessedDoc = ProcessingTypeStorage.getDocument(file);

			current = processedSampleSettings();

			ptPanel = new ProcessingTypePanel(current, view);

			// Cleared again because the combo change inside processedSampleSettings may already
			// have added a panel through displayDefaultFor.
			settingsPanel.removeAll();
			settingsPanel.add(ptPanel);

			validate();
			saveButton.setEnabled(true);
			settingsPanel.revalidate();
		}
		catch (SAXException se)
		{
			throw new CompletionException(se,file.getPath() + "\nis not an XML file.");
		}

	}

	public void displayUserSettings() throws FileNotFoundException
	{

		// A non-empty message reports changes made while loading and is shown as an HTML dialog;
		// an empty one is silent.
		String message = procTypes.loadUserProcessingSettings();
		if (message.length() > 0)
			SwingxUIClient.getInstance().displayHtmlMessageDialog(message, "Settings Modified", false);

		lastSelectedType = procTypes.getLastSelectedType();
		// The selection change triggers the listener, which displays the loaded type.
		fileTypesCbx.setSelectedItem(lastSelectedType);

	}

	public void setShowMode()
	{
		// disable combox.
		fileTypesCbx.setEnabled(false);

	}

	public JButton getCancleButton()
	{
		return cancelButton;
	}

	private void saveSettings()
	{

		procTypes.validPtNames();

		// Done always writes to the file procTypes names, unlike Save, which asks for a path.
		File settings = procTypes.settingsFile();
		saveProcessingTypes(settings);
		parentDialog.setVisible(false);

	}

	private void saveProcessingTypes(File file)
	{
		try
		{
			ProcessingTypeStorage.saveAllTypes(lastSelectedType, procTypes, file);
		}
		catch (FileNotFoundException fnf)
		{
			throw new CompletionException(fnf);
		}
		// Reached only when saveAllTypes returns without throwing.
		JOptionPane.showMessageDialog(this, "Settings were saved successfully.");
	}

	private void displayDefaultFor(String type)
	{

		// A null type, as when the combo box has no selection, leaves the current panel in place.
		if (type == null)
			return;
		settingsPanel.removeAll();
		current = procTypes.get(type);
		// The new panel is kept in ptPanel, and current points at the same ProcessingType it
		// edits.
		settingsPanel.add(ptPanel = new ProcessingTypePanel(current, view));
		validate();
	}

}
