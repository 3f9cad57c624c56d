/*
 * Builds menu items that open web searches for a chromosome region. The organism's region bases
 * map names to URL templates, and updateMenu adds one item per name in sorted order, all sharing
 * this listener. Clicking an item fills its template with the region last passed to updateMenu and
 * opens the result in a browser.
 */
package legacy.bd.nexus.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JMenuItem;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.nexus.data.Organism;
import legacy.bd.ui.BrowserControl;

public class RegionDrillDown implements ActionListener {
	private ChromosomeRegion chrRegion;
	private Properties regionBases;
	private String[] bases;


	public RegionDrillDown(Organism organism) {
		this.regionBases = organism.getRegionBases();
		// With no region bases the key list is empty, so updateMenu adds nothing.
		this.bases = getRegionBaseKeys();
	}

	public void updateMenu(JMenuItem menu, ChromosomeRegion chrRegion) {
		this.chrRegion = chrRegion;
		for (String base : bases) {
			JMenuItem item = new JMenuItem(base);
			item.addActionListener(this);
			menu.add(item);
		}

	}

	private String[] getRegionBaseKeys() {
        Set propNames = new TreeSet();
        if (regionBases != null) propNames.addAll(regionBases.keySet());
        return (String[])propNames.toArray(new String[0]);
    }

    private void displaySearch(String base) {
      String url = regionBases.getProperty(base);
      BrowserControl.displayURL(getCompleteURL(url));
    }

    public void actionPerformed(ActionEvent e)
    {
        // The item's text is the key into regionBases.
        String base = ((JMenuItem) e.getSource()).getText();
        displaySearch(base);
    }



    private static String regionToString(ChromosomeRegion chrRegion) {
		return chrRegion.chromName() + ":" + (int) chrRegion.start() + "-" + (int) chrRegion.end();
	}

    private String getCompleteURL(String url) {
        String completeURL = null;
        // '*' wildcards mark where the chromosome and base pair positions go
        String parts[] = url.split("\\*");
        // no wildcards - just append the region
        if (parts.length == 1) {
            // String.split drops trailing empty parts, so a template ending in a single '*', such
            // as A*, yields one part and takes this branch, giving A followed by chr1:100-200.
            completeURL = parts[0] + regionToString(chrRegion);
        } else if (parts.length == 2) {
            // Unlike regionToString, start and end are not cast to int here.
            completeURL = parts[0] + chrRegion.chromName() + parts[1] + chrRegion.start() + "-" + chrRegion.end();
        } else if (parts.length == 3) {
            // chromosome name without its "chr" prefix
            completeURL = parts[0] + chrRegion.chromName().substring(3) + parts[1] + chrRegion.start() + parts[2] + chrRegion.end();
        } else {
            completeURL = url + regionToString(chrRegion);
        }
        return completeURL;
    }


}
