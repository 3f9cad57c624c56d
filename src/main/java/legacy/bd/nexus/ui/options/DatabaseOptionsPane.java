/*
 * A form for editing DatabaseOptions: include and exclude conditions plus region filter settings,
 * and, for the solo edition, a project filter built from the user's groups and the platforms of
 * visible projects fetched through the client. The constructor only stores its arguments.
 * initialize builds the UI and must run before updateModel, which otherwise returns false without
 * writing anything.
 */
package legacy.bd.nexus.ui.options;

import java.awt.Dimension;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import legacy.bd.client.NexusDBClient;
import legacy.bd.net.Group;
import legacy.bd.net.cn.DBProjectWithInfoAndFactor;
import legacy.bd.nexcommon.ui.AbstractOptionsPanel;
import legacy.bd.nexus.options.DatabaseOptions;
import legacy.bd.nexus.ui.db.ProjectFilterPanel;
import legacy.bd.nexus.ui.db.RegionFilterPanel;
import legacy.bd.util.CompletionException;
import legacy.bd.util.UserInputException;

import net.miginfocom.swing.MigLayout;

/**
 * A panel used for filling out and storing Database options.
 */
public class DatabaseOptionsPane extends AbstractOptionsPanel {
    private javax.swing.JTextField includeTextField;
    private javax.swing.JTextField excludeTextField;
    private DatabaseOptions options;
    private RegionFilterPanel regionFilterPanel;
    private ProjectFilterPanel projectFilterPanel;
    /**
     * When set, the region filter and project filter are shown as two tabs, and updateModel also
     * saves the project filter.
     */
    private boolean isSoloEdition;
    private boolean initialized;

    public DatabaseOptionsPane(DatabaseOptions options, boolean isSoloEdition) {
        this.options = options;
        this.isSoloEdition = isSoloEdition;
    }
    
    public void initialize(NexusDBClient client) {
    	
    	// Clears earlier content, so a repeated initialize rebuilds the panel instead of adding to
    	// it.
    	removeAll();
    	
    	setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

    	setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        if (isSoloEdition) {
        	// Server errors here surface as a CompletionException after the panel has been
        	// cleared, so the panel stays empty.
        	createProjectFilterPanel(client);
        	JTabbedPane tabbedPane = new JTabbedPane();
        	tabbedPane.add("Region Query Filter", this.createRegionQueryFilterPanel());
        	tabbedPane.add("Filter Out Projects", projectFilterPanel);
        	add(tabbedPane);
        } else {
            JPanel result = createRegionQueryFilterPanel();
            result.setBorder(BorderFactory.createTitledBorder("Region Query Filter"));
            add(result);        	
        }
        
        initialized = true;
    }

    public boolean updateModel() {
        if (!initialized)
            return false;
        options.setIncludeConditions(includeTextField.getText());
        options.setExcludeConditions(excludeTextField.getText());
        options.setCompleteOverlaps(regionFilterPanel.queryCompleteOverlaps());
        options.setUseSizeLimit(regionFilterPanel.useSpecificSize());
        options.setRegionSizeLimit(regionFilterPanel.getSizeLimit());

        if (isSoloEdition) {
        	// The sample-count range is stored only when min is strictly below max. For example,
        	// min 5 and max 5 leave the stored values unchanged, while the group and platform
        	// filters are still saved.
        	if (projectFilterPanel.getMinSampleCount() < projectFilterPanel.getMaxSampleCount()) {
        		options.setMinSampleFilterValue(projectFilterPanel.getMinSampleCount());
        		options.setMaxSampleFilterValue(projectFilterPanel.getMaxSampleCount());
        	}
        	options.setFilteredOutGroups(projectFilterPanel.getFilteredOutGroups());
        	options.setFilteredOutPlatforms(projectFilterPanel.getFilteredOutPlatforms());
        }
        
        return true;
    }

    public String getTitle() {
        return "Database Options";
    }
    
    private JPanel createRegionQueryFilterPanel() {
        // Two columns with a 10 px gap, the first column filling its cell, and 5 px between rows.
        JPanel result = new JPanel(new MigLayout("", "[fill]10[]", "[]5[]"));
        result.add(new JLabel(options.includeLabel()));
        // Fields are assigned inline, so updateModel can read them later.
        result.add(includeTextField = createTextField(), "wrap");
        result.add(new JLabel(options.excludeLabel()));
        result.add(excludeTextField = createTextField(), "wrap");
        
        includeTextField.setText(options.getIncludeConditions());
        excludeTextField.setText(options.getExcludeConditions());

        regionFilterPanel = new RegionFilterPanel();
        
        regionFilterPanel.populate(options.getRegionQueryOption(), options.useSizeLimit(), options.getRegionSizeLimit());

        result.add(regionFilterPanel, "span");
        
        return result;
    }
    
    private javax.swing.JTextField createTextField() {
        javax.swing.JTextField tf = new javax.swing.JTextField();        
        tf.setMinimumSize(new Dimension(100, 25)); 
        // The wide preferred width lets the field stretch to fill its column.
        tf.setPreferredSize(new Dimension(1000, 25)); 
        tf.setMaximumSize(new Dimension(2000, 25));
        return tf;
    }

	private void createProjectFilterPanel(NexusDBClient client) {
    	// Obtain group and platform information to populate the panels
		List<Group> myGroups = new ArrayList<>();
		List<DBProjectWithInfoAndFactor> allVisibleProjects = new ArrayList<>();
		try {
			// Both server calls must succeed; IO and input errors are rethrown wrapped in an
			// unchecked CompletionException.
			myGroups = client.memberOf();
			allVisibleProjects = client.listVisibleProjects();
		} catch (IOException ioe) {
			throw new CompletionException(ioe);
		} catch (UserInputException uiex) {
			throw new CompletionException(uiex);
		}
		
		// Group names and Public
        ArrayList<String> grNames = new ArrayList<String>(myGroups.size() + 1);
        for (Group gr: myGroups)
        	grNames.add(gr.name);
        Collections.sort(grNames);
        grNames.add(0, "Public");
        
        // Platform names
        HashSet<String> platformSet = new HashSet<String>();
        for (DBProjectWithInfoAndFactor projWithInfo : allVisibleProjects) {
        	// Each visible project is expected to have a comma-separated platforms property. The
        	// pieces are not trimmed, the set removes duplicates, and the resulting list follows
        	// HashSet order.
        	String[] platfs = projWithInfo.project.properties.get("platforms").split(",");
        	java.util.Collections.addAll(platformSet, platfs);
        }
        List<String> platformList = new ArrayList<String>(platformSet);
        platformSet = null;
        
        // The filter starts from the sample range, groups and platforms already saved in the
        // options.
        projectFilterPanel = new ProjectFilterPanel(
        		options.getMinSampleFilterValue(), 
        		options.getMaxSampleFilterValue(),
        		grNames, 
        		options.getFilteredOutGroups(), 
        		platformList, 
        		options.getFilteredOutPlatforms());
    }
}
