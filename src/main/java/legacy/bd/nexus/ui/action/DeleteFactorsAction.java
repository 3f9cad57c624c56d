/*
 * Lets the user tick existing factors, except the project's alias column, in a dialog and removes
 * the ticked ones in a BdSwingxWorker. The dialog's Ok and Cancel actions set the shared cancel
 * flag before disposing it. actionPerformed reads that flag after setVisible returns, so the flow
 * relies on setVisible blocking until the dialog closes. Subclasses supply updateUI, which the
 * worker's finishUp calls after the removal.
 */
package legacy.bd.nexus.ui.action;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ChangeEvent;

import legacy.bd.framework.ProgressDone;
import legacy.bd.nexus.NexusCore;
import legacy.bd.nexus.data.Project;
import legacy.bd.ui.BdSwingxWorker;
import legacy.bd.ui.CheckBoxPanel;
import legacy.bd.ui.DialogUtil;
import legacy.bd.ui.SwingxUIClient;
import legacy.bd.ui.UIUtil;

public abstract class DeleteFactorsAction extends AbstractAction {
    /**
     * Reset to true before each display, so closing the window without pressing a button counts as
     * cancel.
     */
    private boolean cancel = true;

    public DeleteFactorsAction() {
        super("Delete Factors");
    }

    public void actionPerformed(ActionEvent e) {
        Set<String> factors = Project.currentProject().getFactorNames();
        String aliasCol = Project.currentProject().getAliasColumn();
        
        if (aliasCol != null) {
            // The alias column is never offered for deletion.
            factors.remove(aliasCol);
        }

        // With no deletable factors left, no dialog is shown at all.
        if (factors.isEmpty()) {
            return;
        }

        final JDialog dialog = DialogUtil.createJDialog(SwingxUIClient.getFrame(),
                "Delete factors", true);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.setSize(DialogUtil.getHeightRelativeScreenSize(0.25, 0.3));
        dialog.setLocation(DialogUtil.getCenteredDialogLocation(dialog));

        Action okAction = new AbstractAction("Ok") {
            @Override
            public void actionPerformed(ActionEvent evt) {
                cancel = false;
                dialog.dispose();
            }
        };

        CheckBoxPanel panel = new CheckBoxPanel(factors.toArray(new String[0])) {
            @Override
            public void stateChanged(ChangeEvent e) {
                // Ok stays enabled only while at least one box is checked; the length check
                // further down still guards an empty selection.
                okAction.setEnabled(isAnySelected());
            }
        };
        dialog.getContentPane().add(new JScrollPane(panel));

        okAction.setEnabled(panel.isAnySelected());

        JPanel buttonPanel = UIUtil.createActionPanel(new Action[] {
                okAction, new AbstractAction("Cancel") {

                    @Override
                    public void actionPerformed(ActionEvent evt) {
                        cancel = true;
                        dialog.dispose();
                    }
                }
        }, true, 5);

        dialog.getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        cancel = true;
        dialog.setVisible(true);

        if (cancel) return;

        final String[] selectedFactors = panel.getSelected();

        if (selectedFactors.length > 0) {
            BdSwingxWorker worker = new BdSwingxWorker() {
                protected Object compute(ProgressDone progress) {
                    NexusCore.current().data().removeFactors(selectedFactors,
                            progress);
                    progress.setText("Updating table");
                    return null;
                }
                @Override
                protected void finishUp(boolean cancelled) {
                    DeleteFactorsAction.this.updateUI();
                }
            };
            worker.start(false);
        }
    }

    /**
     * Called from the worker's finishUp so the subclass can refresh its view once the factors are
     * removed.
     */
    public abstract void updateUI();
}
