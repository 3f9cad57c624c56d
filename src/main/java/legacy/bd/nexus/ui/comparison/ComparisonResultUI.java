/*
 * Builds the window that shows one comparison result: a Regions table, a whole-genome plot and a
 * per-chromosome plot in tabs, with a bar below for the table view and the two thresholds. Raw
 * p-values from the result are corrected to Benjamini–Hochberg q-values once, and that one
 * corrected result feeds the table and both plots. The same two threshold models are passed to the
 * table, both plots and the bar's text fields. Choosing a region in the table switches to the
 * Chromosome tab and opens the matching view there.
 */
package legacy.bd.nexus.ui.comparison;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.framework.AppInfo;
import legacy.bd.nexus.options.OptionsData;
import legacy.bd.ui.DialogUtil;
import legacy.bd.ui.DoubleModel;
import legacy.bd.ui.DoubleTextField;
import legacy.bd.ui.ResourceLoader;

public class ComparisonResultUI extends JPanel {
    private static final String REGIONS="Regions";
    private static final String GENOME="Genome";
    private static final String CHROMOSOME="Chromosome";
    private JTabbedPane tabs;
    private ComparisonResult compRes;

    /**
     * Returns the frame sized to three quarters of the screen in each direction and placed 20
     * pixels right of and below the point DialogUtil.getCenter gives; the caller still has to make
     * it visible.
     */
    public static JFrame create(ComparisonResult compRes) {
        ComparisonResultUI ui=new ComparisonResultUI(compRes);
        JFrame frame=new JFrame(compRes.comparison().getName());
        frame.setSize(DialogUtil.getScreenSize(0.75, 0.75));
        Point p=DialogUtil.getCenter(frame);p.x+=20;p.y+=20;
        frame.setLocation(p);
        frame.setIconImage(ResourceLoader.loadImageAbsolute(AppInfo.smallIconUrl()));
        frame.getContentPane().add(ui);
        return frame;
    }

    private ComparisonResultUI(ComparisonResult compResult) {
        compRes=compResult;
        SignificanceTestResult result=new QValueSignificanceResult(compRes.getPValueResult());
        tabs=new JTabbedPane();
        // Thresholds start from the saved comparison settings but live in new models, so editing
        // them here changes only this window and never the stored options.
        double pvalThresh = OptionsData.getInstance().getCompSettting().getSigPvalue();
        DoubleModel pvalThreshModel = new DoubleModel(pvalThresh);
        double diffThresh = OptionsData.getInstance().getCompSettting().getMinDiffThreshold();
        DoubleModel diffThreshModel = new DoubleModel(diffThresh);
        // Final because the combo box listener below reads it both to switch the table view and to
        // collect row regions.
        final SignificanceThresholdTableModel sigTableModel =new SignificanceThresholdTableModel(result, pvalThreshModel, diffThreshModel);
        tabs.add(REGIONS, new SignificanceThresholdTableView(compResult, sigTableModel) {
                @Override
                public void showChromosomeRegion(ChromosomeRegion chrReg, String value) {
                    showChrRegion(chrReg, value);
                }
            });
        CompVisEntry cnEntry=new CNCompVisEntry(result);
        // Insertion order fixes the order of the views, and the keys are the names showChrRegion
        // passes to the chromosome panel; the allelic view is added only when the result has
        // allelic events.
        LinkedHashMap<String, CompVisEntry> entryMap=new LinkedHashMap<String, CompVisEntry>();
        entryMap.put("Copy Number", cnEntry);
        if(compRes.hasAllelicEvents()) {
            CompVisEntry alleleEntry=new AlleleCompVisEntry(result);
            entryMap.put("Allelic Ratio", alleleEntry);
        }
        final CompVisManager cvm=new CompVisManager(entryMap);
        tabs.add(GENOME, new GenomeComparisonDisplayPanel(cvm, pvalThreshModel, diffThreshModel)); /*needs CompVisManager*/
        tabs.add(CHROMOSOME, new ChromosomeComparisonDisplayPanel(cvm, pvalThreshModel, diffThreshModel));
        setLayout(new BorderLayout());
        add(tabs, BorderLayout.CENTER);
        {
            JPanel bar=new JPanel();
            final JComboBox tableViewCbx=new JComboBox(new String[]{
                    "Classic",
                    "Combined",
                    "Peaks Only"});
            tableViewCbx.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        JComboBox cb=(JComboBox)e.getSource();
                        String tableview=(String)cb.getSelectedItem();
                        // The view is set before the rows are read, so getRowCount and getRegion
                        // reflect the newly chosen view.
                        sigTableModel.setTableView(tableview);
                        List<ChromosomeRegion> regions=new ArrayList<ChromosomeRegion>();
                        if(("Peaks Only").equals(tableview)) {
                            for(int i=0; i<sigTableModel.getRowCount(); i++) {
                                regions.add(sigTableModel.getRegion(i));
                            }
                        }
                        // Peaks Only sends the region of every row, so three rows give three
                        // regions; any other view sends an empty list instead of the row regions.
                        cvm.setPeakRegions(regions);
                    }
                });
            bar.add(tableViewCbx);
            bar.add(new JLabel("     P-Value Threshold"));
            DoubleTextField pvalThreshField=new DoubleTextField(pvalThreshModel);
            // Only the width is fixed, at 40 pixels; the field keeps its own preferred height.
            pvalThreshField.setPreferredSize(new Dimension(40, pvalThreshField.getPreferredSize().height));
            bar.add(pvalThreshField);
            bar.add(new JLabel("     Differential Threshold"));
            DoubleTextField diffThreshField=new DoubleTextField(diffThreshModel);
            diffThreshField.setPreferredSize(new Dimension(40, diffThreshField.getPreferredSize().height));
            bar.add(diffThreshField);
            bar.add(new JLabel("%"));
            add(bar, BorderLayout.SOUTH);
        }
    }

    private void showChrRegion(ChromosomeRegion chrReg, String value) {
        // The tab is found by its title, so the cast holds only while the tab titled CHROMOSOME
        // holds a ChromosomeComparisonDisplayPanel.
        int tabIndex=tabs.indexOfTab(CHROMOSOME);
        ChromosomeComparisonDisplayPanel chrDisplayPanel=(ChromosomeComparisonDisplayPanel)tabs.getComponentAt(tabIndex);
        tabs.setSelectedIndex(tabIndex);
        String viewName="Copy Number";
        // The values Allele Imbalance and Allele Loss open the Allelic Ratio view; every other
        // value, null included, falls back to Copy Number.
        if(("Allele Imbalance").equals(value)||("Allele Loss").equals(value))viewName="Allelic Ratio";
        chrDisplayPanel.setChromosomeRegion(chrReg, viewName);
    }
}
