/*
 * Options panel that shows the sample folder path in a read-only text field and lets the user
 * replace it only through a directory chooser. The constructor builds the widgets and then copies
 * the stored location from the shared OptionsData instance into the field. updateModel writes the
 * field's text back to that instance and always returns true, so the path on screen is saved even
 * if it was never changed.
 */
package legacy.bd.nexus.ui.options;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTextField;

import legacy.bd.nexcommon.ui.AbstractOptionsPanel;
import legacy.bd.nexus.options.OptionsData;

import net.miginfocom.swing.MigLayout;

public class SampleFolderOptionsPane extends AbstractOptionsPanel {

	private JTextField locationField;

	public SampleFolderOptionsPane() {
		// initComponents must run first, because populate writes into locationField, which is only
		// created there.
		initComponents();
		populate();
	}

	private void initComponents() {
		setLayout(new MigLayout("fillx", "", "[]10[]"));
		setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		add(new JLabel("\"My Samples\" Folder Location"), "wrap");
		locationField = new JTextField();
		locationField.setMinimumSize(new Dimension(100,25));
		locationField.setPreferredSize(new Dimension(1000,25));
		locationField.setMaximumSize(new Dimension(2000,25));
		// The field is not editable, so the path can change only through Browse.
		locationField.setEditable(false);
		add(locationField, "grow");
		add(new JButton(new AbstractAction("Browse") {
			public void actionPerformed(ActionEvent evt) {
				JFileChooser chooser = new JFileChooser();
				chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				int retval = chooser.showOpenDialog(getTopLevelAncestor());
				// Cancelling or closing the chooser leaves the current path untouched.
				if (retval != JFileChooser.APPROVE_OPTION) {
					return;
				}
				File file = chooser.getSelectedFile();
				locationField.setText(file.getPath());
			}
		}));

	}

	public void populate() {
		locationField.setText(OptionsData.getInstance().getSampleFolderOptions().getLocation());
	}

	public boolean updateModel() {
		OptionsData.getInstance().setSampleFolderOptions(locationField.getText());
		return true;
	}

	public String getTitle() {
		return "My Samples Folder";
	}

}
