/*
 * Builds the form for a new sample, with organism and build pickers, a processing type with
 * optional probe mapping, and a card area holding one of three file selection panels. Choices
 * cascade through listeners. Picking an organism reloads the builds, and picking a build loads the
 * probe mappings from the Organisms folder for that organism and build. Picking a processing type
 * sets the probe mapping checkbox and shows the matching file card. setDefaults drives this
 * cascade by selecting values in order, and lastSelectedProbeType is reapplied each time the probe
 * list is rebuilt. Validation and the file and sample getters read the card that is currently
 * visible.
 */
package legacy.bd.nexus.solo;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import legacy.bd.nexus.ProgramSpecificBehaviors;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.data.organsim.ProbeMappingManager;
import legacy.bd.nexus.options.OptionsData;
import legacy.bd.nexus.settings.DNAProcessingType;
import legacy.bd.nexus.settings.custom.CustomProcessingType;

import net.miginfocom.swing.MigLayout;

public class NewSamplePanel extends JPanel
{
  private JComboBox organismCbx;
  private JComboBox buildCbx;
  private JComboBox processingTypeCbx;
  private JComboBox probeTypeCbx;
  private JCheckBox useProbeMapping;
  /**
   * Card container that the processing type listener switches between the IG, NON_IG and
   * MULTI_SAMPLE cards.
   */
  private JPanel fileSelectionPanel;
  private JLabel probeTypeLbl;

  private IGFileSelectionPanel igFileSelectionPanel;
  private SingleFileSelectionPanel singleFileSelectionPanel;
  private MultiSampleFileSelectionPanel multiSampleFileSelectionPanel;
  /**
   * Probe type given to setDefaults; it is reselected every time a build change rebuilds the probe
   * list.
   */
  private String lastSelectedProbeType;

  /**
   * Card names are used both when the file panels are added and when they are shown, so the two
   * uses must match.
   */
  private static final String IG = "IG";
  private static final String NON_IG = "NON_IG";
  private static final String MULTI_SAMPLE = "Multi_Sample";

  NewSamplePanel(String[] organismNames, String[] processingTypes)
  {
    initComponents();

    // A leading empty entry lets the organism start unselected; isInputValid rejects it.
    String[] vals = new String[organismNames.length + 1];
    vals[0] = "";
    System.arraycopy(organismNames, 0, vals, 1, organismNames.length);
    organismCbx.setModel(new DefaultComboBoxModel(vals));
    organismCbx.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // Guards against an event that arrives with nothing selected.
        if (organismCbx.getSelectedItem() == null)
          return;

        String species = organismCbx.getSelectedItem().toString();
        // The blank organism gives no builds, so the list holds only its leading blank and stays
        // disabled; a species with builds X and Y gives ["", X, Y].
        String[] builds = species.length() == 0 ?
          new String[0] :
          Organism.organismBuilds(species);

        String[] buildsPlusEmpty = new String[builds.length + 1];
        buildsPlusEmpty[0] = "";
        System.arraycopy(builds, 0, buildsPlusEmpty, 1, builds.length);

        // A model built from an array selects its first entry, the blank one, so isInputValid
        // fails until a real build is chosen again.
        buildCbx.setModel(new DefaultComboBoxModel(buildsPlusEmpty));
        buildCbx.setEnabled(species.length() > 0);
      }
    });
    // Stays disabled until a non-blank organism has been picked.
    buildCbx.setEnabled(false);
    buildCbx.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // Mappings are looked up under Organisms/organism/build, a path relative to the working
        // directory, using the current option settings.
        Set<String> availableProbeMappings = ProbeMappingManager.load(
          new File("Organisms" + File.separator +
            getOrganism() + File.separator +
            getBuild()),
          OptionsData.getInstance()).availableMappings();

        probeTypeCbx.setModel(new DefaultComboBoxModel(
          availableProbeMappings.toArray(new String[0])));

        // Reapplies the remembered probe type to each freshly built list.
        if (lastSelectedProbeType != null)
          probeTypeCbx.setSelectedItem(lastSelectedProbeType);
      }
    });

    processingTypeCbx.setModel(new DefaultComboBoxModel(processingTypes));
    processingTypeCbx.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        String processingType = processingTypeCbx.getSelectedItem().toString();

        // Only ImaGene and GenePix turn probe mapping on; any other type turns it off, overriding
        // a manual tick of the checkbox.
        useProbeMapping.setSelected("ImaGene".equals(processingType) ||
          "GenePix".equals(processingType));
        showProbeMappingSelection(useProbeMapping.isSelected());

        DNAProcessingType pt;
        CustomProcessingType cpt;

        pt = ProgramSpecificBehaviors.current().createProcessingTypes().get(processingType);

        boolean multiSample = false;
        if (pt instanceof CustomProcessingType)
        {
          cpt = (CustomProcessingType)pt;
          // A custom type counts as multi-sample when it has a column per sample or names a sample
          // column.
          multiSample = cpt.isMultiSampleColumned() || cpt.sampleColumn().length() > 0;
        }

        // ImaGene is checked first; Illumina or any multi-sample custom type gets the multi-sample
        // card, whose panel is told the type so its sample read picks the matching reader.
        if ("ImaGene".equals(processingType))
          ((CardLayout)fileSelectionPanel.getLayout()).show(fileSelectionPanel, IG);
        else if (("Illumina".equals(processingType)) || multiSample)
        {
          ((CardLayout)fileSelectionPanel.getLayout()).show(fileSelectionPanel, MULTI_SAMPLE);
          multiSampleFileSelectionPanel.setProcessingType(processingType);
        }
        else
          ((CardLayout)fileSelectionPanel.getLayout()).show(fileSelectionPanel, NON_IG);
      }
    });

    // Syncs the probe widgets with the checkbox's initial unticked state before any processing
    // type event has fired.
    showProbeMappingSelection(useProbeMapping.isSelected());
  }

  private void initComponents()
  {
    setLayout(new MigLayout("fillx"));
    setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

    JPanel orgPanel = new JPanel();
    orgPanel.setLayout(new MigLayout("fillx", "[right]rel[grow, fill]", "[]10[]"));
    orgPanel.setBorder(BorderFactory.createEtchedBorder());
    organismCbx = new JComboBox();
    orgPanel.add(new JLabel("Organism:"));
    orgPanel.add(organismCbx, "wrap");
    buildCbx = new JComboBox();
    orgPanel.add(new JLabel("Build:"));
    orgPanel.add(buildCbx, "wrap");

    add(orgPanel, "wrap, grow");


    JPanel pTypePanel = new JPanel();
    pTypePanel.setLayout(new MigLayout("fillx", "[left]rel[grow, fill]", "[]10[]"));
    pTypePanel.setBorder(BorderFactory.createEtchedBorder());
    processingTypeCbx = new JComboBox();
    pTypePanel.add(new JLabel("Type:"));
    pTypePanel.add(processingTypeCbx, "wrap, grow");
    useProbeMapping = new JCheckBox("Use probe mapping file.");
    pTypePanel.add(useProbeMapping, "span, grow, wrap");
    useProbeMapping.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        showProbeMappingSelection(useProbeMapping.isSelected());
      }
    });
    probeTypeCbx = new JComboBox();
    probeTypeLbl = new JLabel("Probe Type:");
    pTypePanel.add(probeTypeLbl);
    pTypePanel.add(probeTypeCbx, "wrap");

    add(pTypePanel, "wrap, grow");

    fileSelectionPanel = new JPanel(new CardLayout());
    fileSelectionPanel.setBorder(BorderFactory.createEtchedBorder());
    igFileSelectionPanel = new IGFileSelectionPanel();
    singleFileSelectionPanel = new SingleFileSelectionPanel();
    multiSampleFileSelectionPanel = new MultiSampleFileSelectionPanel();

    // NON_IG is added first, so CardLayout shows the single-file card until a processing type
    // event picks another.
    fileSelectionPanel.add(singleFileSelectionPanel, NON_IG);
    fileSelectionPanel.add(igFileSelectionPanel, IG);
    fileSelectionPanel.add(multiSampleFileSelectionPanel, MULTI_SAMPLE);

    add(fileSelectionPanel, "grow");
  }

  void setDefaults(String organism, String build, String probeType, String processingType)
  {
    // Order matters: the probe type is stored first so the build listener can reapply it, and the
    // build is selected only after the organism listener has filled the build list.
    lastSelectedProbeType = probeType;

    if (organism != null)
      organismCbx.setSelectedItem(organism);
    if (build != null)
      buildCbx.setSelectedItem(build);
    if (processingType != null)
      processingTypeCbx.setSelectedItem(processingType);
  }

  private void showProbeMappingSelection(boolean show)
  {
    probeTypeLbl.setVisible(show);
    probeTypeCbx.setVisible(show);
  }

  /**
   * Checks the form from top to bottom and then delegates to the visible file card; a probe type
   * is required only while mapping is ticked.
   */
  boolean isInputValid()
  {
    if (organismCbx.getSelectedItem() == null || organismCbx.getSelectedItem().toString().length() == 0)
      return false;
    if (buildCbx.getSelectedItem() == null || buildCbx.getSelectedItem().toString().length() == 0)
      return false;
    if (processingTypeCbx.getSelectedItem() == null)
      return false;
    if (useProbeMapping.isSelected() && probeTypeCbx.getSelectedItem() == null)
      return false;
    return getSelectedComponent().isInputValid();
  }

  /**
   * CardLayout keeps only the shown card visible, so the first visible child is the current file
   * panel; null comes back only if no child is visible.
   */
  private FileSelectionInterface getSelectedComponent()
  {
    Component[] comps = fileSelectionPanel.getComponents();
    for (Component comp : comps)
    {
      if (comp.isVisible())
        return (FileSelectionInterface)comp;
    }

    return null;
  }

  private boolean isIG()
  {
    String processingType = processingTypeCbx.getSelectedItem().toString();
    return "ImaGene".equals(processingType);
  }

  String[] getFilenames()
  {
    return getSelectedComponent().getFilenames();
  }

  String getOrganism()
  {
    return organismCbx.getSelectedItem().toString();
  }

  String getBuild()
  {
    return buildCbx.getSelectedItem().toString();
  }

  String getProcessingType()
  {
    return processingTypeCbx.getSelectedItem().toString();
  }

  boolean usingProbeType()
  {
    return useProbeMapping.isSelected();
  }

  String getProbeType()
  {
    // Meaningful only while usingProbeType returns true, since the probe list may otherwise be
    // hidden or empty.
    return probeTypeCbx.getSelectedItem().toString();
  }

  String getSampleName()
  {
    // Null unless the multi-sample card is showing, which lets callers tell a single-file sample
    // apart.
    return multiSampleFileSelectionPanel.isVisible() ?
      multiSampleFileSelectionPanel.getSampleName() : null;
  }

  String getSampleNameIdHeader()
  {
    return multiSampleFileSelectionPanel.isVisible() ?
      multiSampleFileSelectionPanel.getNameIdHeader() : null;
  }
}
