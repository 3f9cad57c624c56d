/*
 * Tabbed view of a comparison result: a table tab plus a heat map tab built from the data rows the
 * table displays or selects. The table pane's callbacks rebuild the heat map when its indexes
 * change and swap the table tab for a loading animation while it works. A tab-change listener
 * rebuilds the heat map when the user opens that tab after the table selection changed. getInFrame
 * wraps the tabs in a standalone window.
 */
package legacy.bd.nexpr.ui.results;

import java.awt.Color;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Set;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import legacy.bd.framework.AppInfo;
import legacy.bd.framework.license.CapabilityManager;
import legacy.bd.math.datamatrix.DataSubMatrix;
import legacy.bd.nexpr.data.ComparisonParameters;
import legacy.bd.nexpr.data.ComparisonResultSet;
import legacy.bd.ui.BdStatusBar;
import legacy.bd.ui.BlockingPane;
import legacy.bd.ui.DialogUtil;
import legacy.bd.ui.ResourceLoader;
import legacy.bd.ui.UIUtil;
import legacy.bd.util.StringUtil;

import org.jdesktop.swingx.JXFrame;

public class ResultsTabs extends JTabbedPane {
    private static final String TABLE_VIEW = "Table View";
    private static final String HEATMAP = "Heat Map";
    private ResultsTablePane tablePane;
    private String frameName;
    private ComparisonResultSet compResSet;

    public ResultsTabs(ComparisonResultSet compRes) {
        // No probe set restriction, enrichment options shown, default comparison parameters.
        this(compRes, null, true, new ComparisonParameters());
    }

    public ResultsTabs(ComparisonResultSet compRes, Set<String> displayProbeSet, boolean showEnrichmentOptions, ComparisonParameters compParams) {
        compResSet = compRes;
        tablePane = new ResultsTablePane(compRes, displayProbeSet, showEnrichmentOptions, compParams) {
            @Override
            public void indexesChanged(int[] indexes) {
                replaceHeatMap(indexes);
            }

            @Override
            public void animate(boolean anim) {
                if(anim) {
                    JLabel lbl = new JLabel(UIUtil.loadAnimation());
                    lbl.setBackground(Color.GRAY);
                    // Tab 0 is the table tab, added first; the animation label takes its place
                    // until anim is false.
                    ResultsTabs.this.setComponentAt(0, lbl);
                } else {
                    // this is the table pane itself, put back into tab 0.
                    ResultsTabs.this.setComponentAt(0, this);
                    repaint();
                }
            }
            
        };
        // Window title is the comparison names joined with ", ", e.g. "A, B".
        frameName = StringUtil.separate(compRes.comparisons(), ", ");
        addTab(TABLE_VIEW, tablePane);
        
        this.addChangeListener(new ChangeListener() {
            
            @Override
            public void stateChanged(ChangeEvent e) {
                // Ignore changes while no heat map tab exists.
                int ind = indexOfTab(HEATMAP);
                if(ind == -1) {
                    return;
                }
                if(ind == getSelectedIndex()) {
                    if(tablePane.getSelectionChanged()) {
                        replaceHeatMap(tablePane.getSelectedProbeIndexes());
                        tablePane.setSelectionChanged(false);
                        // replaceHeatMap removes and re-appends the tab, so its index may change;
                        // reselecting by title keeps the user on the heat map.
                        setSelectedIndex(indexOfTab(HEATMAP));
                    }
                }
            }
        });
        
        // The first heat map covers the rows the table displays.
        replaceHeatMap(tablePane.displayedProbeIndexes());
    }

    public JFrame getInFrame() {
        JXFrame frame = new JXFrame(frameName);
        frame.setGlassPane(new BlockingPane(frame, CapabilityManager.isDemo()));
        frame.getGlassPane().setVisible(true);
        // Closing is handled by the listener below, which hides and disposes the frame.
        frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        BdStatusBar statusBar = new BdStatusBar();
        frame.getRootPaneExt().setStatusBar(statusBar);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                frame.setVisible(false);
                frame.dispose();
            }

            @Override
            public void windowClosed(WindowEvent e) {
            }
        });
        frame.getContentPane().add(this);
        frame.setSize(DialogUtil.getHeightRelativeScreenSize(1, 0.8));
        frame.setLocation(DialogUtil.getCenteredDialogLocation(frame));
        frame.setIconImage(ResourceLoader.loadImageAbsolute(AppInfo.smallIconUrl()));
        return frame;
    }
    
    private void replaceHeatMap(int[] probeIndexes) {
        int tabIndex = indexOfTab(HEATMAP);
        if(tabIndex != -1) {
            // Removing first keeps a single heat map tab; the new one is always appended last.
            removeTabAt(tabIndex);
        }
        addTab(HEATMAP, new SamplesHeatMap(new DataSubMatrix<>(compResSet.dataMatrix(), probeIndexes, null)));
    }

    public ResultsTablePane getTablePane() {
        return tablePane;
    }

}
