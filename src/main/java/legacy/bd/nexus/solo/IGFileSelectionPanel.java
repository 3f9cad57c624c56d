/*
 * Collects an experiment file and a control file for ImaGene data through two read-only text
 * fields that only the Browse buttons fill. The experiment Browse button can set both fields from
 * one chooser result, while the control Browse button sets only the control field. isInputValid
 * requires both names to be non-empty, and getFilenames returns them in experiment, control order.
 */
package legacy.bd.nexus.solo;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import legacy.bd.ui.FileUtil;

import net.miginfocom.swing.MigLayout;

/**
 * Class for the panel with experiment and control file choosers for ImaGene data.
 */
public class IGFileSelectionPanel extends JPanel implements FileSelectionInterface {
	private JTextField expFilenameField;
	private JTextField ctrlFilenameField;
	
	IGFileSelectionPanel() {
		initComponents();
	}
	
	private void initComponents() {
		setLayout(new MigLayout("fillx", "[right]rel[grow,fill]rel[]", "[]10[]"));
		
		// Create experiment file field and button.
		expFilenameField = new JTextField();
		// Read-only, so a path can only come from a file chooser.
		expFilenameField.setEditable(false);
		add(new JLabel("Experiment File"));
		add(expFilenameField);
		add(new JButton(new AbstractAction("Browse") {
			public void actionPerformed(ActionEvent evt) {
				File[] files = FileUtil.specifyFiles(getTopLevelAncestor(), true, FileUtil.TEXT_FILE_FILTER, "Select files");
				if (files == null) {
					return;
				}
				// The first returned file becomes the experiment file; only when exactly two come
				// back does the second fill the control field, and any other count leaves it
				// unchanged.
				expFilenameField.setText(files[0].getPath());
				if (files.length == 2) {
					ctrlFilenameField.setText(files[1].getPath());
				}
			}
		}), "wrap");
		
		// Create control file field and button.
		ctrlFilenameField = new JTextField();
		ctrlFilenameField.setEditable(false);
		add(new JLabel("Control File"));
		add(ctrlFilenameField);
		add(new JButton(new AbstractAction("Browse") {
			public void actionPerformed(ActionEvent evt) {
				File file = FileUtil.specifyFile(getTopLevelAncestor(), true);
				if (file == null) {
					return;
				}
				ctrlFilenameField.setText(file.getPath());
			}
		}));
	}
	
	String getExpFilename() {
		return expFilenameField.getText();
	}
	
	String getCtrlFilename() {
		return ctrlFilenameField.getText();
	}

	public boolean isInputValid() {
		String expFilename = getExpFilename();
		String ctrlFilename = getCtrlFilename();
		// Text is compared untrimmed, so only a truly empty field fails.
		if (expFilename == null || "".equals(expFilename) || ctrlFilename == null || "".equals(ctrlFilename)) {
			return false;
		}
		return true;
	}

	public String[] getFilenames() {
		// Index 0 is the experiment file and index 1 the control file.
		return new String[] { getExpFilename(),  getCtrlFilename() };
	}
}
