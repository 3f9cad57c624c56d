/*
 * Builds a form for editing a project filter: two bounded integer fields for sample counts and
 * checkbox lists of groups and platforms to exclude. The constructor fills the controls from the
 * current filter values. The getters read the controls back when asked, so they reflect whatever
 * the user has changed. Checked names are returned in the order of the lists given to the
 * constructor.
 */
package legacy.bd.nexus.ui.db;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import legacy.bd.ui.IntModel;
import legacy.bd.ui.IntTextField;

import net.miginfocom.swing.MigLayout;

public class ProjectFilterPanel extends JPanel {

  private IntModel minSamplesIntModel;
  private IntModel maxSamplesIntModel;
 
  private ArrayList<JCheckBox> platfCheckBoxes;
  private ArrayList<JCheckBox> groupCheckBoxes;


  public ProjectFilterPanel(int minSampleCount, int maxSampleCount,
      List<String> allGroups, List<String> filteredOutGroups,
      List<String> allPlatforms, List<String> filteredOutPlatforms) {
    
    initComponents(minSampleCount, maxSampleCount, allGroups, filteredOutGroups,
        allPlatforms, filteredOutPlatforms);
  }  

  private void initComponents(int minSampleCount, int maxSampleCount,
      List<String> allGroups, List<String> filteredOutGroups,
      List<String> allPlatforms, List<String> filteredOutPlatforms) {

    setLayout(new MigLayout("fill", "[]10[]", "[]5[]"));

    add(new JLabel("With Number of Samples"), "gaptop 10,span,wrap");
    
    JPanel sampleCountFilterPanel = new JPanel();

    sampleCountFilterPanel.setLayout(new MigLayout("fill", "[right]5[grow]", "[]10[]"));

    sampleCountFilterPanel.setBorder(BorderFactory.createLineBorder(new Color(143, 151, 191)));
    sampleCountFilterPanel.add(new JLabel("Less than"));

    // A zero minimum is shown as 1, the lowest the model allows: 0 becomes 1 and 25 stays 25, both
    // kept within 1 to Integer.MAX_VALUE.
    minSamplesIntModel = new IntModel(
        minSampleCount == 0? 1 : minSampleCount, 1, Integer.MAX_VALUE);
    IntTextField minField = new IntTextField(minSamplesIntModel);
    sampleCountFilterPanel.add(minField, "grow,height 21!,wrap");

    sampleCountFilterPanel.add(new JLabel("Greater than"));
    maxSamplesIntModel = new IntModel(
        maxSampleCount == 0? Integer.MAX_VALUE : maxSampleCount, 1, Integer.MAX_VALUE);
    IntTextField maxField = new IntTextField(maxSamplesIntModel);    
    sampleCountFilterPanel.add(maxField, "grow,height 21!,wrap");
    
    add(sampleCountFilterPanel, "grow, span, wrap");
    
    JPanel groupsPanel = new JPanel();
    groupsPanel.setLayout(new MigLayout());
    
    groupCheckBoxes = new ArrayList<JCheckBox>(allGroups.size());
    for (String grName : allGroups){
      JCheckBox checkBox = new JCheckBox(grName);
      // A box starts checked only if its name is in the filtered-out list; a null list leaves
      // every box unchecked. Filtered-out names missing from allGroups get no box and are dropped
      // from getFilteredOutGroups.
      checkBox.setSelected(filteredOutGroups != null
          && filteredOutGroups.contains(grName));
      groupsPanel.add(checkBox, "wrap");
      groupCheckBoxes.add(checkBox);
    }
    add(new JLabel("Filter Out Groups"), "gaptop 10,span,wrap");
    add(new JScrollPane(groupsPanel), "span 2,h 30:5000:5000,w :10000:,wrap");

    JPanel platformsPanel = new JPanel();
    platformsPanel.setLayout(new MigLayout());
    
    platfCheckBoxes = new ArrayList<JCheckBox>(allPlatforms.size());    
    for (String platfName : allPlatforms) {
      JCheckBox checkBox = new JCheckBox(platfName);
      // Same rule as for groups: a null list checks nothing, and names not in allPlatforms are
      // dropped.
      checkBox.setSelected(filteredOutPlatforms != null 
          && filteredOutPlatforms.contains(platfName));
      platformsPanel.add(checkBox, "wrap");
      platfCheckBoxes.add(checkBox);
    }
    add(new JLabel("Filter Out Platforms"), "gaptop 10,span,wrap");
    add(new JScrollPane(platformsPanel), "span 2,h 30:5000:5000,w :10000:,wrap");
  }  

  /**
   * Returns the text of each checked box in list order; boxes "A", "B", "C" with A and C checked
   * give [A, C], and none checked gives an empty list.
   */
  private List<String> listOfChecked(List<JCheckBox> cbList) {

    ArrayList<String> result = new ArrayList<String>(cbList.size());
    for (JCheckBox checkBox : cbList) {
      if (checkBox.isSelected()) {
        result.add(checkBox.getText());
      }
    }
    return result;
  }

  /**
   * A value of 1 may come from a zero passed to the constructor, so a caller cannot tell an unset
   * minimum from a real 1.
   */
  public int getMinSampleCount() {
    return minSamplesIntModel.getValue();
  }

  public int getMaxSampleCount() {
    return maxSamplesIntModel.getValue();
  }

  public List<String> getFilteredOutGroups() {
    return listOfChecked(groupCheckBoxes);
  }

  public List<String> getFilteredOutPlatforms() {
    return listOfChecked(platfCheckBoxes);
  }
}
