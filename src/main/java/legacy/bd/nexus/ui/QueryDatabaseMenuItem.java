/*
 * Menu item that runs a database region query for a chromosome region and a call type, on behalf
 * of the logged-in user.
 */
package legacy.bd.nexus.ui;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.client.ClientUserInstance;
import legacy.bd.net.User;
import legacy.bd.nexus.options.OptionsData;
import legacy.bd.ui.SwingxUIClient;

public class QueryDatabaseMenuItem extends JMenuItem {
    public QueryDatabaseMenuItem(final ChromosomeRegion chrRegion, final String keyword, final boolean isGain, final String title, final Window window) {
        setAction(new AbstractAction("Query database") {
            public void actionPerformed(ActionEvent evt) {
                performQuery(chrRegion, keyword, isGain, window);
            }
        });
    }

    private void performQuery(final ChromosomeRegion r, String keyword, boolean isGain, final Window window) {
        User user = ClientUserInstance.getUser();
        // Nothing happens when no user is logged in.
        if (user == null) return;

        if ("Allelic Imbalance".equalsIgnoreCase(keyword) || "Total Allelic Loss".equalsIgnoreCase(keyword)) {
            SwingxUIClient.getInstance().displayMessage(window, keyword + " events are not stored in Nexus DB.", "Message");
        } else {
            // AOH maps to loh; any other keyword is replaced by gain or loss according to isGain.
            if ("AOH".equalsIgnoreCase(keyword))
                keyword = "loh";
            else
                keyword = isGain ? "gain" : "loss";

            // Coordinates are rounded, so a region on chr1 from 1000.4 to 2000.6 with isGain true
            // gives +gain:chr1:1000-2001, followed by the region query string and then the query
            // filter from the database options.
            String unmaskedChrRegion = r.chromName() + ":" + Math.round(r.start()) + "-" + Math.round(r.end());
            String rQuery = "+" + keyword + ":" + unmaskedChrRegion + OptionsData.getInstance().getDatabaseOptions().getRegionQueryString(ignoreRegionSettingFromQuery());
            String query = rQuery + OptionsData.getInstance().getDatabaseOptions().getQueryFilter();

            DBRegionQueryWorker worker = new DBRegionQueryWorker(window, user, query, true);
            worker.setQueryRegion(r);
			worker.setCallTypeString(keyword);
            worker.start(false);
        }
    }

    /**
     * Passed to getRegionQueryString; subclasses can override it to change that part of the query.
     */
    protected boolean ignoreRegionSettingFromQuery() {
        return false;
    }
}
