/*
 * Form panel for a new project. It offers one radio button per subdirectory of ArrayTypes
 * (resolved against the working directory), a name field, and a location chosen with a
 * directory-only file chooser. Its getters return the current values without checking them.
 */
package legacy.bd.nexpr.ui;

import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import legacy.bd.ui.FileUtil;
import legacy.bd.ui.RadioButtonPanel;
import legacy.bd.util.CompletionException;

import net.miginfocom.swing.MigLayout;

/**
 * Panel collecting the type, name and location of a new project.
 */
@SuppressWarnings("serial")
public class NewProjectPanel extends JPanel {
	private JTextField projectNameField;
	private JLabel locationLabel;
	private JButton browseButton;
	/**
	 * Starts as the constructor argument and is replaced only when the chooser is approved.
	 */
	private File dir;
	private Dialog dialog;
	private RadioButtonPanel radioButtons;
	
	public NewProjectPanel(Dialog dialog, File dir) {
		this.dialog = dialog;
		this.dir = dir;
		initComponents();
	}
	
	private void initComponents() {
		setLayout(new MigLayout("", "[left][grow][]"));
		
		// Construction fails unless both mRNA and miRNA subdirectories exist; any other
		// subdirectory names are offered as types as well.
		List<String> projTypes = FileUtil.getDirectoryNames(new File("ArrayTypes"));
		if(!(projTypes.contains("mRNA") && projTypes.contains("miRNA") )) {
			throw new CompletionException("Corrupted Array Tyes");
		}	
		//add radio buttons
		radioButtons = new RadioButtonPanel(projTypes, null);
		add(radioButtons, "span, growx");
		
		//add label and text field for project name
		add(new JLabel("Project Name"), "gap 10");
		projectNameField = new JTextField();
		add(projectNameField, "span, growx");
		
		//add labels for project location
		add(new JLabel("Location"), "gap 10");
		locationLabel = new JLabel(dir.getPath());
		// MigLayout width bounds: 10 minimum, 300 preferred and 1000 maximum.
		add(locationLabel, "width 10:300:1000");
		browseButton = new JButton(new AbstractAction("...") {
			public void actionPerformed(ActionEvent evt) {
				JFileChooser chooser = new JFileChooser();
				chooser.setSelectedFile(dir);
				chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				int retval = chooser.showOpenDialog(dialog);
				// Cancelling the chooser keeps the previous directory and label.
				if(retval != JFileChooser.APPROVE_OPTION) return;
				dir = chooser.getSelectedFile();
				locationLabel.setText(dir.getPath());
			}});
		add(browseButton, "span, growx");
	}
	
	public String getProjectName() {
		return projectNameField.getText();
	}

	public String getProjectType() {
		// The dialog treats a null result here as no type chosen.
		return radioButtons.getSelected();
	}
	
	public File getProjectLocation() {
		return dir;
	}
}
