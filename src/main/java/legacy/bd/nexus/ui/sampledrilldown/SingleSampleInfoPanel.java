/*
 * Builds the Sample Info tab: a vertical split pane with the sample's table view on top and a
 * scrollable SampleInfoPanel below, both built from the same sample and editable flag.
 */
package legacy.bd.nexus.ui.sampledrilldown;

import java.awt.Dimension;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.options.FilterOptions;
import legacy.bd.nexus.solo.SampleInfoPanel;
import legacy.bd.nexus.solo.SingleSampleTableView;

import org.jdesktop.swingx.JXTable;

/**
 * Sample tab shown when a single sample is viewed: the sample table
 * above the sample info panel.
 */
public class SingleSampleInfoPanel extends JPanel
{
    /**
     * Set by getTableView and read afterwards to size the table pane.
     */
    private JXTable table;
    private Sample sample;

    // If false, user cannot edit values.
    private boolean editable;
    private Frame parentFrame;

    public SingleSampleInfoPanel(Frame f, Sample sm, boolean edit) {
        this(f, sm, edit, null);
    }
    
    /**
     * filterOptions is passed through to SampleInfoPanel; the three-argument constructor passes
     * null.
     */
    public SingleSampleInfoPanel(Frame f, Sample sm, boolean edit, FilterOptions filterOptions) {
        sample = sm;
        editable = edit;
        parentFrame = f;
        initComponents(filterOptions);
    }

    private void initComponents(FilterOptions filterOptions) {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        Box hbox = Box.createHorizontalBox();
        JSplitPane splitPane = new JSplitPane();
        splitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
        splitPane.setDividerSize(3);

        // getTableView must run first because it sets the table field used for the height. The
        // height allows two rows beyond the data rows: a row height of 16 with one row gives 16 ×
        // 3 = 48 pixels. That height is used as both the preferred and minimum size, so the split
        // pane keeps the whole table visible.
        JScrollPane tablePane = getTableView();
        int height = table.getRowHeight() * (table.getRowCount() + 2);
        tablePane.setPreferredSize(new Dimension(100,height));
        tablePane.setMinimumSize(new Dimension(100, height));
        splitPane.setTopComponent(tablePane);

        SampleInfoPanel infoPanel = new SampleInfoPanel(parentFrame, sample, editable, filterOptions);
        JScrollPane infoScrollPane = new JScrollPane(infoPanel);
        splitPane.setBottomComponent(infoScrollPane);

        hbox.add(splitPane);

        add(hbox);
    }

    private JScrollPane getTableView() {
        SingleSampleTableView sampleTableView = new SingleSampleTableView(sample, editable);
        table = sampleTableView.getTable();
        return sampleTableView.getTableView();
    }
}
