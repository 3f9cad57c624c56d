/*
 * A tabbed view of query results with Projects and Samples tabs, plus an Aggregate tab when call
 * aggregates are supplied. update pushes one response into both table views. It then writes a
 * found-of-total percentage into a title border at the right. The same pane is either embedded by
 * DBQueryDialog through the no-argument constructor or wrapped in its own dialog by getDialog.
 */
package legacy.bd.client.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Insets;
import java.awt.Window;
import java.text.NumberFormat;
import java.util.List;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JTabbedPane;
import javax.swing.border.TitledBorder;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.model.CallAggregate;
import legacy.bd.net.cn.DBProject;
import legacy.bd.net.cn.protocol.SampleAndProjectListResponse;
import legacy.bd.ui.BdDialog;
import legacy.bd.ui.DialogUtil;

public class DBQueryResultsPane extends JTabbedPane {
    private SampleTableView sampleTableView;
    private ProjectTableView projectTableView;
    private TitledBorder border;
    private String nexusDBTag;


    /**
     * All-null arguments mean no Aggregate tab and a null tag until setNexusDBTag is called.
     */
    public DBQueryResultsPane() {
        initComponents(null,null,null);
    }

    public DBQueryResultsPane(SampleAndProjectListResponse response, int totalSamples,
            String nexusDBTag, String call ,ChromosomeRegion queryRegion,
            Map<DBProject,Map<String,double[]>> callRegions, List<CallAggregate>aggregates) {
        // The tag is stored before initComponents because both table views receive it at
        // construction.
        this.nexusDBTag = nexusDBTag;
        initComponents(call,queryRegion,aggregates);
        update(response, totalSamples);

        // Fires the project sorter's sort-order event once the tables hold data.
        projectTableView.getSorter().fireSortOrderChanged();
    }

    private void initComponents(String call, ChromosomeRegion queryRegion, List<CallAggregate>aggregates ) {
        projectTableView = new ProjectTableView(call, queryRegion, nexusDBTag);
        add("Projects", projectTableView);

        sampleTableView = new SampleTableView(nexusDBTag);
        add("Samples", sampleTableView);

        if (aggregates != null){
            QueriedCallsProjectAggreatePanel aggPanel = new QueriedCallsProjectAggreatePanel(call, queryRegion, aggregates);
            add("Aggregate", aggPanel);

            // Hands the project table's sorter to the aggregate panel.
            aggPanel.setFriendSorter(projectTableView.getSorter());
        }



        // Zero insets let the title be drawn without the border taking space around the tabs.
        border =  new TitledBorder("") {
        @Override
            public Insets getBorderInsets(Component c) {
                return new Insets(0, 0, 0, 0);
            }
        };

        border.setTitlePosition(TitledBorder.RIGHT);
        border.setTitleJustification(TitledBorder.RIGHT);
        border.setTitleColor(Color.BLACK);
        setBorder(border);
    }


    void setStatus(String status) {
        sampleTableView.setStatus(status);
        projectTableView.setStatus(status);
    }
    
    void update(SampleAndProjectListResponse response, int totalCount ){

        sampleTableView.update(response);
        projectTableView.update(response);

        int found = response.samples().size();
        String pcString = null;
        // Example: 5 of 40 gives 0.125 and one fraction digit, "12.5%"; 3 of 200 gives 0.015 and
        // two digits, "1.50%"; 1 of 5000 gives 0.0002 and three digits, "0.020%". A zero total
        // skips the division and leaves an empty title.
        if (totalCount != 0){
            double percent = ((double) found) / totalCount;
            NumberFormat format= NumberFormat.getPercentInstance();
            int fract = (percent >= .1 ? 1 :
                percent >= .01 ? 2 : 3);

            format.setMaximumFractionDigits(fract);
            format.setMinimumFractionDigits(fract);

            String pcVal =  format.format(percent);
            pcString = pcVal + " (" + found + " of " + totalCount + " ) samples";
        }
        else{
            pcString = "";
        }


        border.setTitle(pcString);
        repaint();
    }

    /**
     * Only the sample view's state is saved.
     */
    void saveState(){
        sampleTableView.saveState();
    }

    /**
     * Wraps this pane in a new modal dialog sized and centred like DBQueryDialog; the caller must
     * show it.
     */
    public JDialog getDialog(Window window, String title){

        BdDialog dialog = new BdDialog(window);
        dialog.setTitle(title);
        
        dialog.getContentPane().add(this);
        dialog.setDefaultCloseOperation(BdDialog.DISPOSE_ON_CLOSE);
        dialog.setSize(DialogUtil.getHeightRelativeScreenSize(.8, .45));
        dialog.setLocation(DialogUtil.getCenteredDialogLocation(dialog));
        dialog.setModal(true);
        return dialog;
    }

    /**
     * The tag is kept here and also pushed into both table views.
     */
    void setNexusDBTag(String value) {
        this.nexusDBTag = value;
        this.projectTableView.setNexusDBTag(this.nexusDBTag);
        sampleTableView.setNexusDBTag(this.nexusDBTag);
    }


}
