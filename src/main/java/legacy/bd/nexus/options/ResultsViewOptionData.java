package legacy.bd.nexus.options;

import java.util.Arrays;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import legacy.bd.nexcommon.OptionsNode;
import legacy.bd.ui.WeakChangeListenerList;
import legacy.bd.util.StringUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Options for the results view, written to and read back from one XML element named by nodeName().
 * Missing child elements on load leave the current values in place.
 */
public class ResultsViewOptionData implements OptionsNode {
    private static final String EXTERNAL_CMT_NODE = "ExternalCMT";
    private static final String EXTERNAL_CMT_ATTR = "externalCMT";

    private static final String CNV_NODE = "CNVs";
    private static final String CNV_ATTR = "selected";

    private static final String GENE_NODE = "Genes";
    private static final String GENE_ATTR = "showGenes";
    private static final String SELECTED_GENE_ATTR = "selected";

    private static final String EXON_NODE = "Exons";
    private static final String EXON_ATTR = "showExons";

    private static final String MIRNA_NODE = "miRNA";
    private static final String MIRNA_ATTR = "showMiRNA";

    private static final String PROBE_TYPE_NODE = "ProbeTypes";

    private static final String CUSTOM_TRACKS_NODE = "CustomTracks";

    private static final String SELECTED = "selected";

    private String[] selectedProbeTypes;
    private String[] selectedCustomTracks;
    private String selectedCNV;
    private boolean isCNVSelected;
    private boolean isGeneSelected;
    private boolean isExonSelected;
    private boolean isMiRNASelected;
    private boolean externalCorrectForMultipleTests;
    private FilterOptions filterOptions;

    private WeakChangeListenerList listeners = new WeakChangeListenerList();

    private String selectedGenesOption;

    /**
     * Creates an instance of ResultsViewOptionData and intializes all values to default.
     */
    public ResultsViewOptionData() {
        // All tracks start visible; load() only overwrites a value whose child element is present.
        isCNVSelected = true;
        isGeneSelected = true;
        isExonSelected = true;
        isMiRNASelected = true;

        // Empty arrays rather than null, so commaSeparate() in getNode() works on a fresh
        // instance.
        selectedProbeTypes = new String[0];
        selectedCustomTracks = new String[0];

        this.selectedCNV = "Database of Genomic Variants(Toronto)";

        filterOptions = new FilterOptions();

        selectedGenesOption = "genes.txt";
    }

    @Override
    public ResultsViewOptionData clone() {
        // Starts from a default instance, so any field not copied below keeps its default value.
        // Listeners are not copied; the clone starts with none.
        ResultsViewOptionData instance = new ResultsViewOptionData();

        instance.selectedCNV = this.selectedCNV;
        instance.isCNVSelected = this.isCNVSelected;
        instance.isGeneSelected = this.isGeneSelected;
        instance.isExonSelected = this.isExonSelected;
        instance.isMiRNASelected = this.isMiRNASelected;
        instance.externalCorrectForMultipleTests = this.externalCorrectForMultipleTests;
        // The filter settings are copied into the clone's own filter options object, so a filter
        // change on the clone does not affect this instance.
        instance.filterOptions.update(this.filterOptions);
        instance.selectedGenesOption = this.selectedGenesOption;

        // The arrays are copied, so replacing an element in one instance's array does not affect
        // the other.
        instance.selectedProbeTypes = Arrays.copyOf(this.selectedProbeTypes, this.selectedProbeTypes.length);
        instance.selectedCustomTracks = Arrays.copyOf(this.selectedCustomTracks, this.selectedCustomTracks.length);

        return instance;
    }

    /*
    *(non-Javadoc)
    * @see legacy.bd.nexcommon.OptionsNode#nodeName()
    */
    @Override
    public String nodeName() {
        return "Results_View";
    }

    /**
     * Adds a listener which is notified when the options have changed.
     *
     * @param listener listener to add
     */
    public void addChangeListner(ChangeListener listener) {
        listeners.addChangeListener(listener);
    }

    /**
     * Removes a listener.  The listener will no longer be notified when the options have changed.
     *
     * @param listener listener to remove.
     */
    public void removeChangeListener(ChangeListener listener) {
        listeners.removeChangeListener(listener);
    }

    public void removeAllChangeListeners() {
        listeners.removeAllChangeListeners();
    }

    /**
     * Sets the probe types which are selected
     *
     * @param probeTypes an array of probe type names.
     */
    public void setSelectedProbeTypes(String[] probeTypes) {
        // The array is stored as passed, not copied. A null array makes getNode() and clone()
        // throw.
        this.selectedProbeTypes = probeTypes;
    }

    /**
     * Gets the selected probe types.
     *
     * @return an array of probe type names.
     */
    public String[] getSelectedProbeTypes() {
        return selectedProbeTypes;
    }

    /**
     * Gets the names of custom tracks which are selected.
     *
     * @return an array of custom track names
     */
    public String[] getSelectedCustomTracks() {
        return selectedCustomTracks;
    }

    /**
     * Sets the names of the custom tracks which are selected.
     *
     * @param tracks an array of custom track names
     */
    public void setSelectedCustomTracks(String[] tracks) {
        this.selectedCustomTracks = tracks;
    }

    /**
     * Sets the CNV Track which has been selected.
     *
     * @param cnv string representing CNV dataset
     */
    public void setSelectedCNV(String cnv) {
        this.selectedCNV = cnv;
    }

    /**
     * Gets the CNV dataset which has been selected.
     *
     * @return string representing CNV dataset.
     */
    public String getSelectedCNV() {
        return selectedCNV;
    }

    /**
     * Sets whether CNV dataset will be displayed in results view.
     *
     * @param value true - shown, false - hidden
     */
    public void setCNVSelected(boolean value) {
        isCNVSelected = value;
    }

    /**
     * Determines whether CNV track is selected to be shown.
     *
     * @return true - shown, false - hidden
     */
    public boolean isCNVSelected() {
        return isCNVSelected;
    }

    /**
     * Return user selected type.
     *
     * @return string Return user selected gene option.
     */
    public String getSelectedGenesOption() {
        return selectedGenesOption;
    }

    /**
     * Method to set selected Gene option.
     *
     * @param value String representing user Selected option.
     */
    public void setSelectedGenesOption(String value) {
        this.selectedGenesOption = value;
    }

    /**
     * Sets wherer gene tracks are selected to be viewed.
     *
     * @param value true - shown, false - hidden.
     */
    public void setGeneSelected(boolean value) {
        isGeneSelected = value;
    }

    /**
     * Determines wherer gene tracks are selected to be viewed.
     *
     * @return true - shown, false - hidden.
     */
    public boolean isGeneSelected() {
        return isGeneSelected;
    }

    /**
     * Sets wherer Exon tracks are selected to be viewed.
     *
     * @param value true - shown, false - hidden.
     */
    public void setExonSelected(boolean value) {
        isExonSelected = value;
    }

    /**
     * Determines wherer Exon tracks are selected to be viewed.
     *
     * @return true - shown, false - hidden.
     */
    public boolean isExonSelected() {
        return isExonSelected;
    }

    /**
     * Sets whether miRNA tracks are selected to be viewed.
     *
     * @param value true - shown, false - hidden.
     */
    public void setMiRNASelected(boolean value) {
        isMiRNASelected = value;
    }

    /**
     * Determines whether miRNA tracks are selected to be viewed.
     *
     * @return true - shown, false - hidden.
     */
    public boolean isMiRNASelected() {
        return isMiRNASelected;
    }

    private String createProbeTypeString() {
        return commaSeparate(selectedProbeTypes);
    }

    private String createCustomTracksString() {
        return commaSeparate(selectedCustomTracks);
    }

    /**
     * Joins with commas and no trailing comma, so {"a","b"} gives "a,b" and an empty array gives
     * "". Names that contain a comma do not survive the split in load().
     */
    private String commaSeparate(String[] strs) {
        StringBuffer strBuff = new StringBuffer();

        String delimiter = ",";
        for (int i = 0; i < strs.length; i++) {
            strBuff.append(strs[i]);

            if (i < strs.length - 1) {
                strBuff.append(delimiter);
            }
        }

        return strBuff.toString();
    }

    @Override
    public Node getNode(Document doc) {
        // Each option is written as its own child element. load() matches children by name, so the
        // order here does not matter to it.
        Element node = doc.createElement(nodeName());
        Element externalCorrectForMTNode = doc.createElement(EXTERNAL_CMT_NODE);
        externalCorrectForMTNode.setAttribute(EXTERNAL_CMT_ATTR, Boolean.toString(externalCorrectForMultipleTests));
        node.appendChild(externalCorrectForMTNode);

        Element cnvNode = doc.createElement(CNV_NODE);
        // A null selectedCNV is passed to setAttribute as is; load() keeps its current value when
        // the attribute is missing.
        cnvNode.setAttribute(CNV_ATTR, selectedCNV);
        node.appendChild(cnvNode);

        Element geneNode = doc.createElement(GENE_NODE);
        // Both gene values share the Genes element. load() reads showGenes unconditionally and
        // "selected" only when it is present.
        geneNode.setAttribute(SELECTED_GENE_ATTR, selectedGenesOption);
        geneNode.setAttribute(GENE_ATTR, Boolean.toString(isGeneSelected));
        node.appendChild(geneNode);

        Element miRNANode = doc.createElement(MIRNA_NODE);
        miRNANode.setAttribute(MIRNA_ATTR, Boolean.toString(isMiRNASelected));
        node.appendChild(miRNANode);

        Element ptNode = doc.createElement(PROBE_TYPE_NODE);
        ptNode.setAttribute(SELECTED, createProbeTypeString());
        node.appendChild(ptNode);

        Element ctNode = doc.createElement(CUSTOM_TRACKS_NODE);
        ctNode.setAttribute(SELECTED, createCustomTracksString());
        node.appendChild(ctNode);

        Element exonNode = doc.createElement(EXON_NODE);
        exonNode.setAttribute(EXON_ATTR, Boolean.toString(isExonSelected));
        node.appendChild(exonNode);

        return node;
    }

    @Override
    public void load(Node node) {
        // Children that are not recognised, such as whitespace text nodes, fall through every
        // branch and are ignored.
        NodeList children = node.getChildNodes();

        for (int i = 0; i < children.getLength(); i++) {
            Node childNode = children.item(i);
            String cname = childNode.getNodeName();
            if (cname.equals(EXTERNAL_CMT_NODE)) {
                Node attr = childNode.getAttributes().getNamedItem(EXTERNAL_CMT_ATTR);
                // parseBoolean gives false for any value other than "true", ignoring case. A
                // missing attribute makes attr null and throws here.
                externalCorrectForMultipleTests = Boolean.parseBoolean(attr.getNodeValue());
            } else if (cname.equals(CNV_NODE)) {
                Node attr = childNode.getAttributes().getNamedItem(CNV_ATTR);

                // The CNV value is only replaced when the attribute is present, so an older file
                // without it keeps the default dataset.
                if (attr != null) {
                    String str = attr.getNodeValue();
                    if (str != null) {
                        selectedCNV = str;
                    }
                }
            } else if (cname.equals(GENE_NODE)) {
                Node attr = childNode.getAttributes().getNamedItem(GENE_ATTR);
                isGeneSelected = Boolean.parseBoolean(attr.getNodeValue());

                // Optional attribute: when it is absent, the current gene option (default
                // "genes.txt") stays.
                attr = childNode.getAttributes().getNamedItem(SELECTED_GENE_ATTR);
                if (attr != null) {
                    selectedGenesOption = attr.getNodeValue();
                }
            } else if (cname.equals(MIRNA_NODE)) {
                Node attr = childNode.getAttributes().getNamedItem(MIRNA_ATTR);
                isMiRNASelected = Boolean.parseBoolean(attr.getNodeValue());
            } else if (cname.equals(PROBE_TYPE_NODE)) {
                Node attr = childNode.getAttributes().getNamedItem(SELECTED);
                String str = attr.getNodeValue();
                // An empty or blank list is skipped, so the arrays keep their previous contents
                // rather than becoming one empty name. Saving an empty selection therefore does
                // not clear a non-empty one on load.
                if (str != null && !"".equals(str.trim())) {
                    this.selectedProbeTypes = StringUtil.split(str, ',');
                }
            } else if (cname.equals(CUSTOM_TRACKS_NODE)) {
                Node attr = childNode.getAttributes().getNamedItem(SELECTED);
                String str = attr.getNodeValue();
                if (str != null && !"".equals(str.trim())) {
                    this.selectedCustomTracks = StringUtil.split(str, ',');
                }
            } else if (cname.equals(EXON_NODE)) {
                Node attr = childNode.getAttributes().getNamedItem(EXON_ATTR);
                isExonSelected = Boolean.parseBoolean(attr.getNodeValue());
            }
        }
    }

    /**
     * return true if CN calls should be filtered
     *
     * @return true - filter CN events
     */
    public boolean getFilterCNVs() {
        // The filter getters and setters below forward to filterOptions, which
        // resetFilterOptions() may replace. Code that kept an old reference from
        // getFilterOptions() stops seeing changes.
        return filterOptions.filterCNVs();
    }

    /**
     * set whether CN calls should be filtered.
     *
     * @param value true - filter, false - don't filter
     */
    public void setFilterCNVs(boolean value) {
        filterOptions.setFilterCNVs(value);
    }

    /**
     * sets whether external correction for multiple tests should be performed.
     *
     * @param value true - do correction, false - don't
     */
    public void setExternalCorrectForMultipleTests(
            boolean value) {
        // Listeners are notified only on an actual change, and only for this setting; the other
        // setters broadcast nothing.
        boolean change = externalCorrectForMultipleTests != value;
        externalCorrectForMultipleTests = value;

        if (change) {
            listeners.broadcast(new ChangeEvent(this));
        }
    }

    /**
     * returns whether external correction for multiple tests should be performed.
     *
     * @return true - do correction, false - don't
     */
    public boolean getExternalCorrectForMultipleTests() {
        return externalCorrectForMultipleTests;
    }

    /**
     * returns whether CN events should be filtered based on size.
     *
     * @return true - filter based on size, false - don't
     */
    public boolean filterCNEventsBasedOnSize() {
        return filterOptions.filterCNEventsBasedOnSize();
    }

    /**
     * set whether CN events should be filtered based on size
     *
     * @param value true - filter based on size, false - don't
     */
    public void setFilterCNEventsBasedOnSize(boolean value) {
        filterOptions.setFilterCNEventsBasedOnSize(value);
    }

    /**
     * gets the amount CN events should be above for the event to pass the filter.
     *
     * @return size an event has to be greater than
     */
    public long getCNEventSize() {
        return filterOptions.getCnEventSize();
    }

    /**
     * sets the amount an event has to be over for the event to pass the filter.
     *
     * @param size size an event has to be greater than
     */
    public void setCNEventSize(long size) {
        filterOptions.setCnEventSize(size);
    }

    /**
     * returns whether allelic events should be filtered based on size
     *
     * @return true - filter based on size, false - don't
     */
    public boolean filterAllelicEventsBasedOnSize() {
        return filterOptions.filterAllelicEventsBasedOnSize();
    }

    /**
     * sets whether allelic events should be filtered based on size
     *
     * @param value true - filter based on size, false - don't
     */
    public void setFilterAllelicEventsBasedOnSize(boolean value) {
        filterOptions.setFilterAllelicEventsBasedOnSize(value);
    }

    /**
     * gets the amount allelic events should be above for the event to pass the filter.
     *
     * @return size an event has to be greater than
     */
    public long getAllelicEventSize() {
        return filterOptions.getAllelicEventSize();
    }

    /**
     * sets the amount an event has to be over for the event to pass the filter.
     *
     * @param size size an event has to be greater than
     */
    public void setAllelicEventSise(long size) {
        filterOptions.setAllelicEventSize(size);
    }

    /**
     * sets whether calls should filter based on allelic imbalance
     *
     * @param value true - filter allelic imbalance(only SNP), false - don't
     */
    public void setFilterAllelicImbalanceCalls(boolean value) {
        filterOptions.setFilterAllelicImbalance(value);
    }

    /**
     * returns whether calls should be filtered based on allelic imbalance
     *
     * @return true - filter allelic imbalance(only SNP), false - don't
     */
    public boolean getFilterAllelicImbalanceCalls() {
        return filterOptions.filterAllelicImbalance();
    }

    /**
     * sets whether calls should be filtered based on homozygous calls with CN loss
     *
     * @param filter true - filter homozygous calls with CN loss
     */
    public void setFilterHomozygousWithCNLoss(boolean filter) {
        filterOptions.setFilterHomozygousWithCNLoss(filter);
    }

    /**
     * returns whether calls should be filtered based on homozygous calls with CN loss.
     *
     * @return true - filter homozygous calls with CN loss, false - don't
     */
    public boolean getFilterHomozygousWithCNLoss() {
        return filterOptions.filterHomozygousWithCNLoss();
    }

    /**
     * returns the filter options object.
     */
    public FilterOptions getFilterOptions() {
        return filterOptions;
    }

    /**
     * resets the filter options object to a new default filter options object.
     */
    public void resetFilterOptions() {
        // This replaces the object rather than resetting it in place, so code that kept the old
        // object keeps its old filters.
        filterOptions = new FilterOptions();
    }

    public boolean isAnyFilterSelected() {
        return filterOptions.isAnyFilterSelected();
    }
}
