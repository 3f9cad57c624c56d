/*
 * Menu item that queries every processed sample in the current project for one chromosome region.
 * The query runs on the event thread when the item is chosen, and the results are shown in a modal
 * dialog carrying the given title.
 */
package legacy.bd.nexus.ui;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.Collections;

import javax.swing.AbstractAction;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.framework.AbsorbingProgressDone;
import legacy.bd.nexus.data.CGHResults;
import legacy.bd.nexus.data.Project;
import legacy.bd.nexus.query.ChromosomeRegionQueryType;
import legacy.bd.nexus.query.QueryInfo;
import legacy.bd.nexus.query.QueryResults;

public class QueryWithinProjectMenuItem extends JMenuItem {
    public QueryWithinProjectMenuItem(final ChromosomeRegion chrRegion, final String title, final Window window) {
        super(new AbstractAction("Query all processed samples in project") {
            public void actionPerformed(ActionEvent evt) {
                ChromosomeRegionQueryType queryType = new ChromosomeRegionQueryType();
                // The region's toString form is the single location string that the query type
                // parses.
                QueryInfo info = queryType.getLocations(Collections.singletonList(chrRegion.toString()));
                CGHResults cghResults = new CGHResults(Project.currentProject().getProcessedSamples(), null, new AbsorbingProgressDone());
                QueryResults qr = QueryResults.getResults(info, cghResults, window);
                // A null result shows a message instead; setVisible on the modal dialog blocks
                // until the user closes it.
                if (qr != null) {
                    JDialog dialog = qr.getDialog();
                    dialog.setTitle(title);
                    dialog.setModal(true);
                    dialog.setVisible(true);
                } else {
                    JOptionPane.showMessageDialog(window, "Query returned no results.");
                }
            }
        });
    }
}
