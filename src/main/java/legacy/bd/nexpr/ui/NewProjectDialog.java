/*
 * Modal dialog that collects a new project's type, name and location through a NewProjectPanel.
 * The caller shows it and, once it closes, reads isCanceled and the getters. canceled is false
 * only after Create passes its checks, and it is true after Cancel or after the window is closed.
 */
package legacy.bd.nexpr.ui;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

import legacy.bd.ui.DialogUtil;
import legacy.bd.ui.UIUtil;

/**
 * Dialog used to create a new project.
 * Requires a project type, name and location.
 */
@SuppressWarnings("serial")
public class NewProjectDialog extends JDialog {

	private NewProjectPanel panel;
	private File dir;
	private Frame frame;
	/**
	 * Set to true by Cancel and by closing the window, and set to false only by a successful
	 * Create.
	 */
	private boolean canceled;
	
	public NewProjectDialog(Frame frame, File dir) {
		super(frame);
		setTitle("Create new project");
		this.dir = dir;
		this.frame = frame;
		initComponents();
		
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				canceled = true;
			}
		});
	}
	
	private void initComponents() {
		panel = new NewProjectPanel(this, dir);
		getContentPane().add(panel, "North");
		
		// The action fields are initialised before the constructor body runs, so they already
		// exist when initComponents is called.
		Action[] actions = { createAction, closeAction };
		getContentPane().add(UIUtil.createActionPanel(actions, true, 10), "South");
		pack();
		setLocation(DialogUtil.getCenteredLocation(frame, this));
		// Because the dialog is modal, setVisible(true) blocks the caller until exit hides it.
		setModal(true);
	}
	
	private void exit() {
		setVisible(false);
		dispose();
	}

	private void displayMessage(String message) {
		JOptionPane.showMessageDialog(this, message);
	}
	
	/**
	 * The name is returned untrimmed; only the emptiness check in Create trims it.
	 */
	public String getProjectName() {
		return panel.getProjectName();
	}
	
	public String getProjecType() {
		return panel.getProjectType();
	}
	
	public File getProjectLocation() {
		return panel.getProjectLocation();
	}
	
	public boolean isCanceled() {
		return canceled;
	}
	
	/**
	 * Checks the type first, then a name that is not blank after trimming, then the location. The
	 * first failure shows a message and leaves the dialog open.
	 */
	private Action createAction = new AbstractAction("Create") {

		public void actionPerformed(ActionEvent evt) {
			if(panel.getProjectType() == null) {
				displayMessage("Please specify project type.");
				return;
			}
			String name = panel.getProjectName();
			File projdir = panel.getProjectLocation();
			if(name == null || "".equals(name.trim())) {
				displayMessage("Please specify project name.");
				return;
			} else if(projdir == null) {
				displayMessage("Please specify project directory.");
				return;
			}
			
			canceled = false;
			exit();
		}
	};
	
	private Action closeAction = new AbstractAction("Cancel") {
		
		public void actionPerformed(ActionEvent evt) {
			canceled = true;
			exit();
		}
	};
}
