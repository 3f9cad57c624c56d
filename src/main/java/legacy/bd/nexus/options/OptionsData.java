/*
 * Holds the application-wide default settings shared by windows, as one object reached through a
 * static instance that must be installed with setInstance before getInstance is used. Each group
 * of settings lives in its own object, and many accessors here simply forward to the results-view
 * settings object. load reads options.xml from the user's application directory and hands each
 * top-level element to the settings object whose nodeName matches it. save rebuilds that file from
 * every settings object in a fixed order. Extra OptionsNode objects registered through
 * addOptionsNode take part in both passes, and the selected external gene sets are loaded and
 * saved separately after the XML.
 */
package legacy.bd.nexus.options;

import java.io.File;
import java.util.ArrayList;

import javax.swing.event.ChangeListener;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.dom.DOMSource;

import legacy.bd.framework.AppInfo;
import legacy.bd.nexcommon.OptionsNode;
import legacy.bd.nexcommon.annotations.SelectedExternalGeneSets;
import legacy.bd.nexcommon.ui.CommonOptions;
import legacy.bd.nexcommon.ui.options.ImageSavingOptions;
import legacy.bd.nexmeth.ui.MethylationParameters;
import legacy.bd.nexus.cluster.ClusteringOptions;
import legacy.bd.nexus.data.organsim.OrganismOptions;
import legacy.bd.nexus.significance.BasicGaussianPValuer;
import legacy.bd.nexus.significance.CallPValuer;
import legacy.bd.nexus.ui.cghgsea.EnrichmentOptions;
import legacy.bd.nexus.ui.comparison.ComparisonSettings;
import legacy.bd.util.Pair;
import legacy.bd.util.XMLDocumentSaver;
import legacy.bd.util.XmlParser;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Class to store default settings to be shared by windows.
 */
public class OptionsData implements CommonOptions, OrganismOptions {

  /**
   * Name of the settings file; load and save join it to AppInfo.appUserDir() with the platform
   * separator, so a user directory D gives D/options.xml on Unix-like systems.
   */
  private static final String FILENAME = "options.xml";

  /**
   * Shared instance; it stays null until setInstance is called, and getInstance throws while it is
   * null.
   */
  private static OptionsData options;
  private ComparisonSettings comparisonSettings = new ComparisonSettings();
  private ResultsViewOptionData resultsViewOptionData = new ResultsViewOptionData();
  private MethylationParameters methylationParameters = new MethylationParameters();
  /**
   * Taken from ClusteringOptions.instance() instead of being constructed, so this field refers to
   * whatever object that accessor returns when this object is created.
   */
  private ClusteringOptions clustOptionsData = ClusteringOptions.instance();
  private PostProcessingViewOptions postProcessingViewOptions = new PostProcessingViewOptions();
  private EnrichmentOptions enrichmentOptions = new EnrichmentOptions();
  private AggregateDefaults aggregateDefaults = new AggregateDefaults();
  private ImageSavingOptions imageOptions = new ImageSavingOptions();
  private RegionContentsOption regionContents = new RegionContentsOption();
  private DatabaseOptions databaseOptions = new DatabaseOptions();
  private FactorOptions factorOptions = new FactorOptions();
  private SampleFolderOptions sampleFolderOptions = new SampleFolderOptions();

  private SelectedExternalGeneSets externalGeneSets = new SelectedExternalGeneSets();
  /**
   * Extra settings objects, written after the built-in ones in the order they were added; one must
   * be added before load() runs for its saved element to be read back.
   */
  private ArrayList<OptionsNode> additionalOptions = new ArrayList<OptionsNode>(2);
  
  /**
   * Installs the shared instance; passing null makes getInstance throw again.
   */
  public static void setInstance(OptionsData data) {
    options = data;
  }

  public void addOptionsNode(OptionsNode node) {
    additionalOptions.add(node);
  }
  
  /**
   * Throws IllegalStateException with no message if setInstance has not installed an instance.
   */
  public static OptionsData getInstance(){
    if (options == null){
      throw new IllegalStateException();
    }
    return options;
  }
  
  /**
   * Listeners are registered on the results-view settings object, so they hear its changes, not
   * changes to the other settings groups held here.
   */
  public void addResViewOptionsListener(ChangeListener listener) {
    resultsViewOptionData.addChangeListner(listener);
  }

  public void removeResViewOptionsListener(ChangeListener listener) {
    resultsViewOptionData.removeChangeListener(listener);
  }
  
  public void removeAllResViewOptionsListeners() {
    resultsViewOptionData.removeAllChangeListeners();
  }
  
  public ComparisonSettings getCompSettting() {
    return comparisonSettings;
  }

  public ClusteringOptions getClusteringOptions(){
    return clustOptionsData;
  }
  
  public PostProcessingViewOptions getPostProcessingViewOptions(){
    return postProcessingViewOptions;
  }
  
  public EnrichmentOptions getEnrichmentOptions(){
    return enrichmentOptions;
  }

  public AggregateDefaults getAggregateDefaults(){
    return aggregateDefaults;
  }
  
  public ImageSavingOptions getImageSavingOptions() {
    return imageOptions;
  }

  public RegionContentsOption getRegionContentsOptions() {
    return regionContents;
  }

  public ResultsViewOptionData getResultsViewOptions() {
    return resultsViewOptionData;
  }
  
  public DatabaseOptions getDatabaseOptions() {
    return databaseOptions;
  }
  
  public MethylationParameters getMethylationParameters() {
    // Returns null unless the running product code is exactly "NM"; the field itself is still
    // loaded and saved in every product, so its values persist even when this returns null.
    return "NM".equals(AppInfo.productCode()) ? methylationParameters : null;
  }
  
  /**
   * From here through resetFilterOptions, each method forwards to resultsViewOptionData, which
   * holds these values; this class keeps no copy of them.
   */
  public void setSelectedProbeTypes(String[] pt) {
    resultsViewOptionData.setSelectedProbeTypes(pt);
  }
  
  @Override
  public String[] getSelectedProbeTypes() {
    return resultsViewOptionData.getSelectedProbeTypes();
  }

  public String[] getSelectedCustomTracks() {
    return resultsViewOptionData.getSelectedCustomTracks();    
  }
  
  public void setSelectedCustomTracks(String[] cts) {
    resultsViewOptionData.setSelectedCustomTracks(cts);
  }
  
  public void setCNVSelected(boolean b) {
    resultsViewOptionData.setCNVSelected(b);
  }
  
  @Override
  public String getSelectedCNV() {
    return resultsViewOptionData.getSelectedCNV();
  }

  @Override
  public void setSelectedCNV(String cnv) {
    resultsViewOptionData.setSelectedCNV(cnv);
  }
  
  public void setGeneSelected(boolean b) {
    resultsViewOptionData.setGeneSelected(b);
  }

  public boolean isGeneSelected() {
    return resultsViewOptionData.isGeneSelected();
  }

  public void setExonSelected(boolean b) {
    resultsViewOptionData.setExonSelected(b);
  }

  public boolean isExonSelected() {
    return resultsViewOptionData.isExonSelected();
  }

  public void setMiRNASelected(boolean b) {
    resultsViewOptionData.setMiRNASelected(b);
  }

  public boolean isMiRNASelected() {
    return resultsViewOptionData.isMiRNASelected();
  }

  public boolean getFilterCNVs() {
    return resultsViewOptionData.getFilterCNVs();
  }

  public void setFilterCNVs(boolean filter) {
    resultsViewOptionData.setFilterCNVs(filter);
  }

  public void setExternalCorrectForMultipleTests(boolean value) {
    resultsViewOptionData.setExternalCorrectForMultipleTests(value);
  }
  
  public boolean getExternalCorrectForMultipleTests() {
    return resultsViewOptionData.getExternalCorrectForMultipleTests();
  }

  public void setFilterCNEventsBasedOnSize(boolean filter) {
    resultsViewOptionData.setFilterCNEventsBasedOnSize(filter);
  }

  public long getCNEventSize() {
    return resultsViewOptionData.getCNEventSize();
  }

  public void setCNEvenSize(long size) {
    resultsViewOptionData.setCNEventSize(size);
  }

  public void setFilterAllelicEventsBasedOnSize(boolean create) {
    resultsViewOptionData.setFilterAllelicEventsBasedOnSize(create);
  }

  public void setAllelicEventSise(long size) {
    resultsViewOptionData.setAllelicEventSise(size);
  }

  public long getAllelicEventsSize() {
    return resultsViewOptionData.getAllelicEventSize();
  }

  public void setFilterAllelicImbalanceCalls(boolean filter) {
    resultsViewOptionData.setFilterAllelicImbalanceCalls(filter);
  }

  public void setFilterHomozygousWithCNLoss(boolean b) {
    resultsViewOptionData.setFilterHomozygousWithCNLoss(b);
  }
  
  public boolean filterHomozygousWithCNLoss() {
    return resultsViewOptionData.getFilterHomozygousWithCNLoss();
  }
  
  public FilterOptions getFilterOptions() {
    return resultsViewOptionData.getFilterOptions();
  }
  
  public void resetFilterOptions() {
    resultsViewOptionData.resetFilterOptions();
  }

  public void setFactorOptions(ArrayList<Pair<String,String>> data) {
    factorOptions.setFactors(data);
  }

  public FactorOptions getFactorOptions() {
    return factorOptions;
  }

  public SampleFolderOptions getSampleFolderOptions() {
    return sampleFolderOptions;
  }
  
  public void setSampleFolderOptions(String location) {
    sampleFolderOptions.setLocation(location);
  }
  
  public SelectedExternalGeneSets getSelectedExternalGeneSets() {
    return externalGeneSets;
  }
  
  @Override
  public String getSelectedGenesOption() {
    return resultsViewOptionData.getSelectedGenesOption();
  }
  
  @Override
  public void setSelectedGenesOption(String value) {
    resultsViewOptionData.setSelectedGenesOption(value);
  }
  
  @Override
  public void load() {
    // A missing file is not an error: the method returns early, leaving every settings object at
    // its current values and skipping externalGeneSets.load().
    String fn = AppInfo.appUserDir() + File.separator + FILENAME;
    if (!new File(fn).exists()) {
      return;
    }
    XmlParser parser = new XmlParser();
    Document doc = parser.parseDomFile(fn, null);
    
    // The first child of the parsed document is taken as the root; its element name is not checked
    // against the NexusOptions name that save writes.
    Node rootNode = doc.getFirstChild();
    NodeList children = rootNode.getChildNodes();
    // Each child is matched by node name against the built-in settings objects; a child matching
    // none of them, such as a whitespace text node, is ignored, and several children sharing one
    // name are each passed to that object's load in document order.
    for (int i=0;i<children.getLength();i++) {
      Node childNode = children.item(i);
      String nodeName = childNode.getNodeName();
      if (nodeName.equals(comparisonSettings.nodeName())) {
        comparisonSettings.load(childNode);
      }
      else if (nodeName.equals(resultsViewOptionData.nodeName())) {
        resultsViewOptionData.load(childNode);
      }
      else if (nodeName.equals(clustOptionsData.nodeName())) {
        clustOptionsData.load(childNode);
      }
      else if (nodeName.equals(postProcessingViewOptions.nodeName())) {
        postProcessingViewOptions.load(childNode);
      }
      else if (nodeName.equals(enrichmentOptions.nodeName())) {
        enrichmentOptions.load(childNode);
      }
      else if (nodeName.equals(aggregateDefaults.nodeName())) {
        aggregateDefaults.load(childNode);
      }
      else if (nodeName.equals(imageOptions.nodeName())) {
        imageOptions.load(childNode);
      }
      else if (nodeName.equals(regionContents.nodeName())) {
        regionContents.load(childNode);
      }
      else if (nodeName.equals(databaseOptions.nodeName())) {
        databaseOptions.load(childNode);
      }
      else if (nodeName.equals(factorOptions.nodeName())) {
        factorOptions.load(childNode);
      }
      else if (nodeName.equals(sampleFolderOptions.nodeName())) {
        sampleFolderOptions.load(childNode);
      }
      else if (nodeName.equals(methylationParameters.nodeName())) {
        methylationParameters.load(childNode);
      }
      // The registered extra nodes are checked for every child, even one a built-in object already
      // took, so an extra node whose nodeName equals a built-in one loads the same element too.
      for (OptionsNode opt : additionalOptions) {
        if (nodeName.equals(opt.nodeName())) {
          opt.load(childNode);
        }
      }
    }
    // Gene set selection is loaded apart from the XML, only after all elements have been handled.
    externalGeneSets.load();
  }
  
  @Override
  public void save() {
    // Builds a fresh DOM document; a ParserConfigurationException from the JAXP factory is
    // rethrown unchecked as IllegalStateException, so save declares no checked exceptions.
    Document doc = null;    
    try {
      doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    } catch (ParserConfigurationException ex) {
      throw new IllegalStateException(ex);
    }
    // Each built-in group is written in this fixed order, followed by the extra nodes in
    // registration order; load does not depend on this order because it dispatches by name.
    Element root = doc.createElement("NexusOptions");
    doc.appendChild(root);
    root.appendChild(comparisonSettings.getNode(doc));
    root.appendChild(resultsViewOptionData.getNode(doc));
    root.appendChild(clustOptionsData.getNode(doc));
    root.appendChild(postProcessingViewOptions.getNode(doc));
    root.appendChild(enrichmentOptions.getNode(doc));
    root.appendChild(aggregateDefaults.getNode(doc));
    root.appendChild(imageOptions.getNode(doc));
    root.appendChild(regionContents.getNode(doc));
    root.appendChild(databaseOptions.getNode(doc));
    root.appendChild(factorOptions.getNode(doc));
    root.appendChild(sampleFolderOptions.getNode(doc));
    // Written straight from the field, so methylation settings are saved whatever the product
    // code, unlike what getMethylationParameters returns.
    root.appendChild(methylationParameters.getNode(doc));
    for (OptionsNode opt : additionalOptions) {
      root.appendChild(opt.getNode(doc));
    }
    DOMSource dom = new DOMSource(doc);
    File file = new File(AppInfo.appUserDir() + File.separator + FILENAME);
    // Overwrites options.xml in the user directory with the new document, then stores the gene set
    // selection by its own means.
    XMLDocumentSaver.save(doc, file);
    externalGeneSets.save();
  }

  /**
   * Returns a new BasicGaussianPValuer on each call, built with no arguments, so none of these
   * settings are passed to it.
   */
  public CallPValuer getPValuer() {
    return new BasicGaussianPValuer();
  }

  public boolean isAnyFilterSelected() {
    return resultsViewOptionData.isAnyFilterSelected();
  }
}
