/*
 * Menu action that asks for a factor name and adds it to the current project's data in a
 * BdSwingxWorker. When the worker finishes, it makes the new column visible and refreshes the
 * factor names in the project table model.
 */
package legacy.bd.nexus.ui.action;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

import legacy.bd.framework.ProgressDone;
import legacy.bd.nexus.NexusCore;
import legacy.bd.nexus.action.ProjectAbstractAction;
import legacy.bd.ui.BdSwingxWorker;
import legacy.bd.ui.SwingxUIClient;

public class AddFactorAction extends ProjectAbstractAction {

    public AddFactorAction() {
        super("Add Factor");
    }
    
    @Override
    protected boolean enabledCondition() {
        // Enabled only while the project holds at least one sample.
        return NexusCore.current().project().getSamples().size() > 0;
    }

    public void actionPerformed(ActionEvent evt) {
        String retval = JOptionPane.showInputDialog(SwingxUIClient.getFrame(),
            "Factor Name");
        // A null result means the dialog was cancelled; a name that is blank after trimming is
        // also dropped without any message.
        if (retval == null) return;

        final String trimmed = retval.trim();

        if (trimmed.length() == 0) return;

        BdSwingxWorker worker = new BdSwingxWorker() {
                @Override
                protected Object compute(ProgressDone progress) {
                    progress.setText("Adding " + trimmed);
                    NexusCore.current().data().addFactor(trimmed,
                        progress);
                    progress.setText("Updating table");
                    return null;
                }

                @Override
                protected void finishUp(boolean cancelled) {
                    NexusCore.current().projectTableModel().makeNewColumnVisible(
                        trimmed);
                    NexusCore.current().projectTableModel().updateFactorNames();
                }
            };
        worker.start(false);
    }
}
