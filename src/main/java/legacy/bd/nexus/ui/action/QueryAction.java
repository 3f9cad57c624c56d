/*
 * Hands NexusCore.processSelectedSamples a Runnable that builds a CGHResults over the selected
 * samples, with no listeners and an AbsorbingProgressDone. The Runnable then turns on failure
 * display in FailureAccumulator and opens the query panel on the main frame.
 */
package legacy.bd.nexus.ui.action;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import legacy.bd.framework.AbsorbingProgressDone;
import legacy.bd.nexus.NexusCore;
import legacy.bd.nexus.data.CGHResults;
import legacy.bd.nexus.query.QueryPanel;
import legacy.bd.ui.SwingxUIClient;
import legacy.bd.util.FailureAccumulator;

public class QueryAction extends AbstractAction {

    public QueryAction() {
        super("Query");
    }

    public void actionPerformed(ActionEvent e) {
        NexusCore.current().processSelectedSamples(new Runnable() {
            public void run() {
                CGHResults results = new CGHResults(
                        NexusCore.current().projectTableModel().getSelectedSamples(),
                        null, // no need for listeners
                        new AbsorbingProgressDone());

                FailureAccumulator.getInstance().setShowFailures(true);
                QueryPanel.showQueryPanel(SwingxUIClient.getFrame(), QueryAction.this, results);
            }
        });
    }
}
