/*
 * Form and static entry points for opening a project folder or creating a new one.
 * createProjectDialog shows the form in a modal dialog. The form's buttons validate input and call
 * doClose, which hides the dialog. When the blocking setVisible returns, the caller reads
 * canceled() and the getters to start project creation. The organism choice drives the build list,
 * and both lists start blank, so the user must choose.
 */
package legacy.bd.nexus.ui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.concurrent.Callable;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

import legacy.bd.framework.ProjectView;
import legacy.bd.framework.license.CapabilityManager;
import legacy.bd.nexus.NexusCore;
import legacy.bd.nexus.NexusLongRunningOperations;
import legacy.bd.nexus.data.Organism;
import legacy.bd.ui.DialogUtil;
import legacy.bd.ui.SwingxUIClient;
import legacy.bd.ui.UIClient;
import legacy.bd.ui.util.WorkerUtil;
import legacy.bd.util.BdPropertyManager;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

public abstract class NewProjectPanel extends JPanel {

    /**
     * Set only by Cancel; it stays false when Create closes the form.
     */
    boolean wasCanceled = false;

    /**
     * The chosen folder may be null; the overload loads it only when it is not null.
     */
    public static void openProject() {
	ProjectView pv = new ProjectView();
	File file = pv.specifyProjectDirectory(SwingxUIClient.getFrame(),
		"Select Project Folder", 
		BdPropertyManager.get(UIConstants.UI_SETTINGS_FILE,"project.browse.dir"));
	NewProjectPanel.openProject(file);
    }

    public static void openProject(File f) {
	if (f != null) {
	    NexusLongRunningOperations.loadProject(f);
	}
    }

    /**
     * Reader licenses are stopped with a message before any dialog appears. The dialog starts in
     * the saved browse directory, or in the user's home directory when none is saved.
     */
    public static void createNewProject() {
	if (!CapabilityManager.isWriter()) {
	    UIClient.getInstance().displayMessage("You cannot create a "+
		    "new project with a reader license.","Message");
	    return;
	}
	String workLocStr =
	    BdPropertyManager.get(UIConstants.UI_SETTINGS_FILE,"project.browse.dir");
	File workLoc;
	if (workLocStr == null) {
	    workLoc = new File(System.getProperty("user.home"));
	} else {
	    workLoc = new File(workLocStr);
	}
	createProjectDialog(workLoc);
    }

    private static void createProjectDialog(File baseLocation) {
	final JFrame mainFrame = SwingxUIClient.getFrame();
	// The dialog is modal, so setVisible(true) below blocks until doClose hides it.
	final JDialog d = new JDialog(mainFrame, "Create new Project", true);
	// The window's close button does nothing, so the form can only be left through Create or
	// Cancel, which keeps canceled() meaningful.
	d.setDefaultCloseOperation(
		WindowConstants.DO_NOTHING_ON_CLOSE);
	d.getContentPane().setLayout(new BorderLayout());

	// doClose only hides the dialog. The panel stays alive, so its values can still be read after
	// setVisible returns.
	final NewProjectPanel panel = new NewProjectPanel(baseLocation,Organism.organismNames()) {
	    protected void doClose() {
		d.setVisible(false);
	    }
	};
	d.getContentPane().add(panel,BorderLayout.CENTER);
	d.pack();
	d.setLocation(DialogUtil.getCenteredLocation(mainFrame,d));
	d.setVisible(true);
	if (!panel.canceled()) {
	    // The project folder is the chosen location joined with the name field's text.
	    final File f = new File(panel.getProjectLocation(),panel.getProjectName());		
	    // Project creation is passed to WorkerUtil.run as a Callable. The organism and build are
	    // read from the panel inside call.
	    WorkerUtil.run(new Callable<Object>() {
		public Object call() throws Exception {
		    NexusCore.current().newProject(f, panel.getSelectedOrganism(),
			    panel.getSelectedBuild());
		    return null;
		}
	    });
	}
    }


    /** Creates new form NewProjectPanel */
    public NewProjectPanel(File dir, String[] organismNames) {
	// initComponents must run first because it creates the fields used below and fills them with
	// placeholder models that the next lines replace.
	initComponents();
	location.setText(dir.getPath());
	// A blank first entry is prepended. With organisms A and B the box holds "", A, B and starts
	// on the blank entry, forcing an explicit choice.
	String[] vals = new String[organismNames.length+1];
	vals[0] = "";
	System.arraycopy(organismNames, 0, vals, 1, organismNames.length);
	organismBox.setModel(new DefaultComboBoxModel<String>(vals));
	// Each organism change rebuilds the build list with a blank first entry. Choosing the blank
	// organism leaves only the blank build and disables the box, so a build from an earlier
	// organism cannot stay selected.
	organismBox.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		String species = organismBox.getSelectedItem().toString();
		String[] builds = species.length() == 0 ? 
			new String[]{} : Organism.organismBuilds(species);
			String[] buildsPlusEmpty = new String[builds.length+1];
			buildsPlusEmpty[0] = "";
			System.arraycopy(builds, 0, buildsPlusEmpty, 1, builds.length);
			buildComboBox.setModel(new DefaultComboBoxModel<String>(buildsPlusEmpty));
			buildComboBox.setEnabled(species.length() > 0);
	    }
	});
	// Stays disabled until the first organism change replaces its placeholder list.
	buildComboBox.setEnabled(false);
    }

    /**
     * Called by Cancel and by a successful Create to close whatever holds the panel.
     */
    protected abstract void doClose();

    public String getProjectName() {
	return projectField.getText();
    }

    public String getProjectLocation() {
	return location.getText();
    }

    /**
     * Returns the blank string while no organism is chosen; createButtonActionPerformed rejects
     * that value.
     */
    public String getSelectedOrganism() {
	return organismBox.getSelectedItem().toString();
    }

    public String getSelectedBuild() {
	return buildComboBox.getSelectedItem().toString();
    }


    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

	JLabel jLabel1 = new JLabel();
	projectField = new JTextField();
	JLabel jLabel2 = new JLabel();
	
	JButton locationButton = new JButton();
	organismBox = new JComboBox();
	JLabel jLabel4 = new JLabel();
	location = new JLabel();
	JButton createButton = new JButton();
	JButton cancelButton = new JButton();
	buildComboBox = new JComboBox();
	jLabel3 = new JLabel();

	jLabel1.setText("Project Name");

	jLabel2.setText("Location");
	
	locationButton.setText("...");
	locationButton.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent evt) {
		locationButtonActionPerformed(evt);
	    }
	});

	organismBox.setModel(new DefaultComboBoxModel(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));

	jLabel4.setText("Organism");

	location.setText("jLabel3");

	createButton.setText("Create");
	createButton.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent evt) {
		createButtonActionPerformed(evt);
	    }
	});

	cancelButton.setText("Cancel");
	cancelButton.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent evt) {
		cancelButtonActionPerformed(evt);
	    }
	});

	buildComboBox.setModel(new DefaultComboBoxModel(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
	
	jLabel3.setText("Build");

	// Horizontally, the labels form one column and the inputs another. The location button sits to
	// the right, and Create and Cancel line up under the inputs.
	GroupLayout layout = new GroupLayout(this);
	setLayout(layout);
	layout.setHorizontalGroup(
		layout.createParallelGroup(GroupLayout.LEADING)
		.add(layout.createSequentialGroup()
			.addContainerGap()
			.add(layout.createParallelGroup(GroupLayout.LEADING)
				.add(jLabel1)
				.add(jLabel2)
				.add(jLabel4)
				.add(jLabel3))
				.addPreferredGap(LayoutStyle.RELATED)
				.add(layout.createParallelGroup(GroupLayout.LEADING)
					.add(layout.createSequentialGroup()
						.add(createButton)
						.addPreferredGap(LayoutStyle.RELATED)
						.add(cancelButton))
						.add(layout.createSequentialGroup()
							.add(layout.createParallelGroup(GroupLayout.LEADING)
								.add(layout.createSequentialGroup()
									.add(2, 2, 2)
									.add(location, GroupLayout.DEFAULT_SIZE, 179, Short.MAX_VALUE)
									.addPreferredGap(LayoutStyle.RELATED))
									.add(projectField, GroupLayout.PREFERRED_SIZE, 144, GroupLayout.PREFERRED_SIZE)
									.add(layout.createParallelGroup(GroupLayout.TRAILING, false)
										.add(GroupLayout.LEADING, buildComboBox, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
										.add(GroupLayout.LEADING, organismBox, 0, 145, Short.MAX_VALUE)))
										.addPreferredGap(LayoutStyle.RELATED)
										.add(locationButton, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)))
										.addContainerGap())
				);
	// Vertically, the name, location, organism and build rows follow a 45-pixel top gap. A
	// stretchable gap with a preferred size of 81 comes before the button row.
	layout.setVerticalGroup(
		layout.createParallelGroup(GroupLayout.LEADING)
		.add(layout.createSequentialGroup()
			.add(45, 45, 45)
			.add(layout.createParallelGroup(GroupLayout.BASELINE)
				.add(jLabel1)
				.add(projectField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.RELATED)
				.add(layout.createParallelGroup(GroupLayout.BASELINE)
					.add(locationButton)
					.add(location)
					.add(jLabel2))
					.addPreferredGap(LayoutStyle.RELATED)
					.add(layout.createParallelGroup(GroupLayout.BASELINE)
						.add(organismBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.add(jLabel4))
						.addPreferredGap(LayoutStyle.UNRELATED)
						.add(layout.createParallelGroup(GroupLayout.BASELINE)
							.add(buildComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
							.add(jLabel3))
							.addPreferredGap(LayoutStyle.RELATED, 81, Short.MAX_VALUE)
							.add(layout.createParallelGroup(GroupLayout.BASELINE)
								.add(createButton)
								.add(cancelButton))
								.addContainerGap())
				);
    }// </editor-fold>//GEN-END:initComponents

    /**
     * The flag is set before doClose, so it is already true when the blocked caller resumes.
     */
    private void cancelButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_cancelButtonActionPerformed
	wasCanceled = true;
	doClose();
    }//GEN-LAST:event_cancelButtonActionPerformed

    /**
     * The checks run in order, and each failure shows an error and keeps the form open. The name
     * must not be blank after trimming (for example, "  " fails), an organism and a build must be
     * chosen, and no folder of that name may exist under the location. Only when all checks pass
     * does the form close, with wasCanceled still false.
     */
    private void createButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_createButtonActionPerformed
	String err = "Error";
	String projName = projectField.getText().trim();
	if (projName.equals("")) {
	    JOptionPane.showMessageDialog(this,
		    "Project name cannot be empty",
		    err,JOptionPane.ERROR_MESSAGE);
	    return;
	}
	if (organismBox.getSelectedItem().toString().length() == 0) {
	    JOptionPane.showMessageDialog(this,
	    	    "Select an organism",
	    	    "Error",JOptionPane.ERROR_MESSAGE);
	    return;
	}
	if (buildComboBox.getSelectedItem().toString().length() == 0) {
	    JOptionPane.showMessageDialog(this,
	    	    "Select a build",
	    	    "Error",JOptionPane.ERROR_MESSAGE);
	    return;
	}

	File f = new File(location.getText(),projName);
	if (f.exists()) {
	    JOptionPane.showMessageDialog(this,
		    "Directory "+projName+" already exists",
		    err,JOptionPane.ERROR_MESSAGE);
	} else {
	    doClose();
	}
    }//GEN-LAST:event_createButtonActionPerformed

    private void locationButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_locationButtonActionPerformed
	// The chooser starts at the current location and accepts only directories. Cancelling it
	// leaves the location unchanged.
	JFileChooser chooser = new JFileChooser(location.getText());
	chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
	chooser.setDialogTitle("Select Project Location");
	int result = chooser.showDialog(this,"Select");
	if (result == JFileChooser.APPROVE_OPTION) {
	    File f = chooser.getSelectedFile();
	    location.setText(f.getPath());
	}
    }//GEN-LAST:event_locationButtonActionPerformed

    public boolean canceled() {
	return wasCanceled;
    }
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JComboBox buildComboBox;
    private JLabel jLabel3;
    /**
     * A label, not a text field, so the location changes only through the chooser or the
     * constructor.
     */
    private JLabel location;
    private JComboBox organismBox;
    private JTextField projectField;
    // End of variables declaration//GEN-END:variables

}
