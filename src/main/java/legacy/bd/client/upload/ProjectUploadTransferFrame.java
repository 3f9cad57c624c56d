/*
 * Keeps one shared window that stacks the panels of all running uploads. The static add and remove
 * methods are the only way in: the first add creates and shows the frame and turns off the client
 * activity listener, and removing the last panel disposes the frame and turns the listener back
 * on. Closing the window is ignored while any panel remains.
 */
package legacy.bd.client.upload;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JPanel;

import legacy.bd.client.ClientUserInstance;
import legacy.bd.ui.DialogUtil;
import legacy.bd.ui.ResourceLoader;

public class ProjectUploadTransferFrame extends JFrame {

    /**
     * Null whenever no upload panel is showing.
     */
    private static ProjectUploadTransferFrame currentFrame;
    private ArrayList<ProjectUploadTransferPanel> panels;

    private ProjectUploadTransferFrame() {
	super("Nexus Project Upload");
	setIconImage(ResourceLoader.loadImageAbsolute("bd/resources/nexus_32.gif"));
	panels = new ArrayList<ProjectUploadTransferPanel>(3);
	setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    }

    @Override
    public void processWindowEvent(WindowEvent ev) {
	// A close request is dropped while panels remain, so DISPOSE_ON_CLOSE only takes effect once
	// the frame is empty.
	if (ev.getID() == WindowEvent.WINDOW_CLOSING) {
	    if (panels.isEmpty()) {
		currentFrame = null;
		super.processWindowEvent(ev);
	    }
	} else {
	    super.processWindowEvent(ev);
	}
    }

    public static void addUploadPanel(ProjectUploadTransferPanel panel) {
	if (currentFrame == null) {
	    currentFrame = new ProjectUploadTransferFrame();
	    currentFrame.setLocation(DialogUtil.getCenter(currentFrame));
	    currentFrame.setVisible(true);
	}
	currentFrame.panels.add(panel);
	currentFrame.updateContent();

	ClientUserInstance.enableActivityListener(false);
    }

    /**
     * Requires an earlier addUploadPanel, because currentFrame is dereferenced without a null
     * check.
     */
    public static void removeUploadPanel(ProjectUploadTransferPanel panel) {
	currentFrame.panels.remove(panel);
	if (currentFrame.panels.isEmpty()) {
	    currentFrame.dispose();
	    currentFrame = null;
	    ClientUserInstance.enableActivityListener(true);
	} else {
	    currentFrame.updateContent();
	}
    }

    /**
     * Rebuilds the whole content on each change, and pack() resizes the frame to the new set of
     * panels.
     */
    private void updateContent() {
	getContentPane().removeAll();

	JPanel mainPanel = new JPanel();
	mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));

	for (ProjectUploadTransferPanel panel : panels) {
	    mainPanel.add(panel);
	}

	// Spacer that sets the frame's minimum width to half the screen height
	mainPanel.add(Box.createRigidArea(new Dimension(DialogUtil.getScreenSize().height / 2, 2)));

	getContentPane().add(mainPanel, BorderLayout.CENTER);

	pack();
	toFront();
    }
}
