/*
 * Builds the profile results window: a Regions table plus Genome and Chromosome profile panels in
 * tabs, with two cut-off fields below them. One q-bound model and one g-score model are created
 * here and handed to the table model, both profile panels and the text fields, so editing a
 * cut-off reaches every view. Picking a region in the table switches to the Chromosome tab and
 * moves that panel to the region.
 */
package legacy.bd.nexus.ui.profiles;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.util.HashSet;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.framework.AppInfo;
import legacy.bd.nexus.data.CGHResults;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.significance.Gistic;
import legacy.bd.nexus.ui.RegionActionFactory;
import legacy.bd.nexus.ui.RegionDrillDown;
import legacy.bd.ui.DialogUtil;
import legacy.bd.ui.DoubleModel;
import legacy.bd.ui.DoubleTextField;
import legacy.bd.ui.ResourceLoader;

import org.jdesktop.swingx.JXTable;

public class ProfilesResultUI extends JPanel {
  
  private static final String REGIONS = "Regions";
  
  private static final String GENOME = "Genome";
  private static final String CHROMOSOME = "Chromosome";
  
  private JTabbedPane tabs;

  private JXTable table;

  private ProfilesTableModel profilesTableModel;
  
  private RegionActionFactory showChromosome;

  private RegionDrillDown regionDrillDown;

  private ChromosomeProfileViewPanel chrProfilePanel;

  private Gistic results;

  private Set<String> visibleFactors;

  
  /**
   * Creates and returns a new JFrame with a ProfilesResultUI as its contents.
   * 
   * @param results results of detection
   */
  public static JFrame create(Gistic results, CGHResults cghResults, Organism organism, Set<String> visFactors) {
    // The frame is sized to 75% of the screen and placed 20 pixels right of and below the point
    // from `DialogUtil.getCenter`. A new `JFrame` starts hidden, so the caller must show it.
    ProfilesResultUI prUI = new ProfilesResultUI(results, cghResults, organism, visFactors);

    JFrame frame = new JFrame("Profile");
    frame.setSize(DialogUtil.getScreenSize(0.75, 0.75));
    Point p = DialogUtil.getCenter(frame);
    p.x += 20;
    p.y += 20;
    frame.setLocation(p);
    frame.setIconImage(ResourceLoader.loadImageAbsolute(AppInfo.smallIconUrl()));
    frame.getContentPane().add(prUI);

    return frame;
  }

  /**
   * Private constructor to enforce use of {@link #create(Gistic, CGHResults, Organism, Set) }.
   */
  private ProfilesResultUI(Gistic results, CGHResults cghResults, Organism organism, Set<String> vf) {
    
    this.results =results;
    visibleFactors = vf;
    
    tabs = new JTabbedPane();
   
    // Q-bound cut-off starting at 0.50 within 0 to 1, next to a g-score cut-off starting at 1.0.
    // These same instances are shared by all views and fields.
    DoubleModel qBoundThreshModel = new DoubleModel(0.50, 0, 1.0);
    DoubleModel gSCoreThreshModel = new DoubleModel(1.0);
    
    profilesTableModel = new ProfilesTableModel(results.gainResult.rois, results.lossResult.rois, qBoundThreshModel, gSCoreThreshModel);
    
    // Samples are collected into a set, so an entry repeating a sample adds nothing.
    Set<Sample> samples = new HashSet<Sample>();
    for (Gistic.PartitionInfo e : results.entries) samples.add(e.sample);    
    tabs.add(REGIONS, new ProfilesTableView(profilesTableModel, cghResults, samples, organism) {
    
      // `chrProfilePanel` is assigned only later in the constructor. This callback runs on user
      // action after construction, when the field is set.
      public void showChromosomeRegion(ChromosomeRegion chrReg) {    
        showTab(CHROMOSOME);
        chrProfilePanel.setChromosomeRegion(chrReg);
      }
    });
   
    
    // The genome panel is not kept in a field, so nothing here can address it after it is added.
    tabs.add(GENOME, new GenomeProfileViewPanel(results, cghResults, qBoundThreshModel, gSCoreThreshModel, vf));
    
    chrProfilePanel = new ChromosomeProfileViewPanel(results, cghResults, qBoundThreshModel, gSCoreThreshModel, vf);
    tabs.add(CHROMOSOME, chrProfilePanel);
    
    setLayout(new BorderLayout());
    add(tabs, BorderLayout.CENTER);
    
    JPanel bottomBarPanel = new JPanel();
    bottomBarPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

    DoubleTextField qBoundThreshField = new DoubleTextField(qBoundThreshModel);
    qBoundThreshField.setPreferredSize(new Dimension(60, qBoundThreshField.getPreferredSize().height));
    
    
    DoubleTextField gScoreThreshField = new DoubleTextField(gSCoreThreshModel);
    gScoreThreshField.setPreferredSize(new Dimension(60, gScoreThreshField.getPreferredSize().height));
    
    bottomBarPanel.add(new JLabel("Q-Bound cut-off"));
    bottomBarPanel.add(qBoundThreshField);
    bottomBarPanel.add(new JLabel("G-Score cut-off")); 
    bottomBarPanel.add(gScoreThreshField); 
    
    add(bottomBarPanel, BorderLayout.SOUTH);
  }
  
  /**
   * Finds the first tab whose title matches, ignoring case. An unknown title leaves the current
   * selection unchanged.
   */
  private void showTab(String tabTitle) {
    int index = -1;
    for (int i = 0; i < tabs.getTabCount(); i++) {
      if (tabTitle.equalsIgnoreCase(tabs.getTitleAt(i))) {
        index = i;
        break;
      }
    }
    if (index != -1)
      tabs.setSelectedIndex(index);
  }
  
  



}
