/*
 * Holds fourteen on/off filter flags for copy-number and allelic events, plus four size thresholds
 * that each pair with an enable flag. Callers read and write the fields through getters and
 * setters. update copies every field from another instance and then notifies weakly held
 * listeners. getNode and load write and read a subset of the fields as a DOM element with one
 * child per filter. The equality and change-detection methods compare the fields either all
 * together or as a copy-number group and an allelic group, so a caller can tell which kind of
 * event a change affects.
 */
package legacy.bd.nexus.options;

import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import legacy.bd.cgh.ValuedRegion;
import legacy.bd.nexcommon.OptionsNode;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Node to represent the filter options 
 */
public class FilterOptions implements OptionsNode {
    
    /**
     * Name of the root element built by getNode and returned by nodeName.
     */
    public static final String NODE_NAME = "FilterOptions";

    // XML element and attribute names
    public static final String FILTER_CNVS_NODE = "FilterCNVs";
    public static final String FILTER_CN = "FilterCNRegions";
    public static final String FILTER_AE = "FilterAERegions";
    public static final String FILTER_HOMO = "FilterHomoWithCNLoss";
    /**
     * Attribute names used on every child element: SELECTED holds the text produced by
     * Boolean.toString, and SIZE holds a decimal long produced by Long.toString.
     */
    private static final String SELECTED = "selected";
    private static final String SIZE = "size";
    public static final String FILTER_CN_GREATER_THAN = "FilterCNRegionsGreaterThan";
    public static final String FILTER_AE_GREATER_THAN = "FilterAERegionsGreaterThan";
    public static final String FILTER_LOH = "FilterLOHEvents";
    public static final String FILTER_IMBALANCE_WITH_CN = "FilterImbalanceWithCN";

    /**
     * Each threshold is stored alongside its enable flag, and the size keeps its value, is
     * persisted and is compared even while its flag is false.
     */
    private boolean filterCNEventsBasedOnSize;
    private long cnEventSize;
    private boolean filterAllelicEventsBasedOnSize;
    private long allelicEventSize;
    /**
     * Upper-bound counterparts of the two size filters above, written under the
     * FilterCNRegionsGreaterThan and FilterAERegionsGreaterThan elements.
     */
    private boolean filterCNEventsBasedOnMaxSize;
    private long cnEventMaxSize;
    private boolean filterAllelicEventsBasedOnMaxSize;
    private long allelicEventMaxSize;

    public long getCnEventMaxSize()
    {
        return cnEventMaxSize;
    }

    public long getCnEventSize()
    {
        return cnEventSize;
    }

    public boolean filterAllelicEventsBasedOnMaxSize()
    {
        return filterAllelicEventsBasedOnMaxSize;
    }

    public boolean filterAllelicEventsBasedOnSize()
    {
        return filterAllelicEventsBasedOnSize;
    }
    public boolean filterAllelicImbalance()
    {
        return filterAllelicImbalance;
    }

    public boolean filterAllelicImbalanceWithCNEvent()
    {
        return filterAllelicImbalanceWithCNEvent;
    }

    public boolean filterCNEventsBasedOnMaxSize()
    {
        return filterCNEventsBasedOnMaxSize;
    }

    public boolean filterCNEventsBasedOnSize()
    {
        return filterCNEventsBasedOnSize;
    }

    public boolean filterCNVs()
    {
        return filterCNVs;
    }

    public boolean filterHighCopyGain()
    {
        return filterHighCopyGain;
    }

    public boolean filterHomozygousLoss()
    {
        return filterHomozygousLoss;
    }

    public boolean filterHomozygousWithCNLoss()
    {
        return filterHomozygousWithCNLoss;
    }

    public boolean filterLOHEvents()
    {
        return filterLOHEvents;
    }

    public boolean filterOneCopyGain()
    {
        return filterOneCopyGain;
    }

    public boolean filterOneCopyLoss()
    {
        return filterOneCopyLoss;
    }

    public boolean filterSexChrCalls()
    {
        return filterSexChrCalls;
    }

    public void setAllelicEventMaxSize(long allelicEventMaxSize)
    {
        this.allelicEventMaxSize = allelicEventMaxSize;
    }

    public void setAllelicEventSize(long allelicEventSize)
    {
        this.allelicEventSize = allelicEventSize;
    }

    public void setCnEventMaxSize(long cnEventMaxSize)
    {
        this.cnEventMaxSize = cnEventMaxSize;
    }

    public void setCnEventSize(long cnEventSize)
    {
        this.cnEventSize = cnEventSize;
    }

    public void setFilterAllelicEventsBasedOnMaxSize(boolean filterAllelicEventsBasedOnMaxSize)
    {
        this.filterAllelicEventsBasedOnMaxSize = filterAllelicEventsBasedOnMaxSize;
    }

    public void setFilterAllelicEventsBasedOnSize(boolean filterAllelicEventsBasedOnSize)
    {
        this.filterAllelicEventsBasedOnSize = filterAllelicEventsBasedOnSize;
    }

    public void setFilterAllelicImbalance(boolean filterAllelicImbalance)
    {
        this.filterAllelicImbalance = filterAllelicImbalance;
    }

    public void setFilterAllelicImbalanceWithCNEvent(boolean filterAllelicImbalanceWithCNEvent)
    {
        this.filterAllelicImbalanceWithCNEvent = filterAllelicImbalanceWithCNEvent;
    }

    public void setFilterCNEventsBasedOnMaxSize(boolean filterCNEventsBasedOnMaxSize)
    {
        this.filterCNEventsBasedOnMaxSize = filterCNEventsBasedOnMaxSize;
    }

    public void setFilterCNEventsBasedOnSize(boolean filterCNEventsBasedOnSize)
    {
        this.filterCNEventsBasedOnSize = filterCNEventsBasedOnSize;
    }

    public void setFilterCNVs(boolean filterCNVs)
    {
        this.filterCNVs = filterCNVs;
    }

    public void setFilterHighCopyGain(boolean filterHighCopyGain)
    {
        this.filterHighCopyGain = filterHighCopyGain;
    }

    public void setFilterHomozygousLoss(boolean filterHomozygousLoss)
    {
        this.filterHomozygousLoss = filterHomozygousLoss;
    }

    public void setFilterHomozygousWithCNLoss(boolean filterHomozygousWithCNLoss)
    {
        this.filterHomozygousWithCNLoss = filterHomozygousWithCNLoss;
    }

    public void setFilterLOHEvents(boolean filterLOHEvents)
    {
        this.filterLOHEvents = filterLOHEvents;
    }

    public void setFilterOneCopyGain(boolean filterOneCopyGain)
    {
        this.filterOneCopyGain = filterOneCopyGain;
    }

    public void setFilterOneCopyLoss(boolean filterOneCopyLoss)
    {
        this.filterOneCopyLoss = filterOneCopyLoss;
    }

    public void setFilterSexChrCalls(boolean filterSexChrCalls)
    {
        this.filterSexChrCalls = filterSexChrCalls;
    }
    /**
     * All flags start false and all sizes start at 0, so a newly constructed instance reports
     * false from isAnyFilterSelected.
     */
    private boolean filterAllelicImbalance;
    private boolean filterHomozygousWithCNLoss;
    private boolean filterCNVs;
    private boolean filterOneCopyGain;
    private boolean filterOneCopyLoss;
    private boolean filterHighCopyGain;
    private boolean filterHomozygousLoss;
    private boolean filterSexChrCalls;
    private boolean filterLOHEvents;
    private boolean filterAllelicImbalanceWithCNEvent;

    /**
     * Leaves every field at its Java default; callers configure the instance through the setters,
     * update or load.
     */
    public FilterOptions()
    {
    }

    /**
     * Copies all eighteen fields from the argument and only then fires a single change event, so
     * listeners never see a half-copied state. A null argument throws NullPointerException before
     * any field changes.
     */
    public void update(FilterOptions newFilterOptions)
    {
        this.filterCNVs = newFilterOptions.filterCNVs;
        this.filterCNEventsBasedOnSize = newFilterOptions.filterCNEventsBasedOnSize;
        this.cnEventSize = newFilterOptions.cnEventSize;
        this.filterAllelicEventsBasedOnSize = newFilterOptions.filterAllelicEventsBasedOnSize;
        this.allelicEventSize = newFilterOptions.allelicEventSize;
        this.filterAllelicImbalance = newFilterOptions.filterAllelicImbalance;
        this.filterHomozygousWithCNLoss = newFilterOptions.filterHomozygousWithCNLoss;
        this.filterOneCopyGain = newFilterOptions.filterOneCopyGain;
        this.filterOneCopyLoss = newFilterOptions.filterOneCopyLoss;
        this.filterHighCopyGain = newFilterOptions.filterHighCopyGain;
        this.filterHomozygousLoss = newFilterOptions.filterHomozygousLoss;
        this.filterSexChrCalls = newFilterOptions.filterSexChrCalls;
        this.filterCNEventsBasedOnMaxSize = newFilterOptions.filterCNEventsBasedOnMaxSize;
        this.cnEventMaxSize = newFilterOptions.cnEventMaxSize;
        this.filterAllelicEventsBasedOnMaxSize = newFilterOptions.filterAllelicEventsBasedOnMaxSize;
        this.allelicEventMaxSize= newFilterOptions.allelicEventMaxSize;
        this.filterLOHEvents= newFilterOptions.filterLOHEvents;
        this.filterAllelicImbalanceWithCNEvent = newFilterOptions.filterAllelicImbalanceWithCNEvent;
        fireUpdate();
    }
    
    /**
     * Sends one shared ChangeEvent whose source is this instance to every listener still present
     * in the weak map. The call order is the map's iteration order, which is unspecified. The
     * setters and load do not call this, so changes made through them reach listeners only when a
     * caller fires an event explicitly.
     */
    public void fireUpdate() {
        ChangeEvent e= new ChangeEvent(this);
        for (ChangeListener l : changeListeners.keySet()) {
            l.stateChanged(e);
        }
    }
    
    /**
     * Used as a set: only the keys matter and every value is null. Because WeakHashMap holds its
     * keys weakly, a listener disappears once nothing else references it, so the caller must keep
     * its own reference for as long as it wants events. Adding the same listener twice still
     * leaves one entry.
     */
    Map<ChangeListener, Void> changeListeners= new WeakHashMap<>();
    
    /**
     * Registers the listener without a strong reference; see the map above for how long the entry
     * lasts.
     */
    public void addWeakChangeListener(ChangeListener l) {
        changeListeners.put(l, null);
    }
    
    public boolean apply(ValuedRegion<Integer> event) {
        return true;
    }
    
    @Override
    public String nodeName() {
        return FilterOptions.NODE_NAME;
    }

    /**
     * Builds the root element with eight children in a fixed order, each carrying SELECTED, with
     * the four size filters also carrying SIZE. For example, with the copy-number size flag on and
     * cnEventSize 5000, the output contains FilterCNRegions with selected="true" and size="5000".
     * The one-copy gain and loss, high-copy gain, homozygous loss, sex-chromosome and
     * allelic-imbalance flags are not written here.
     */
    @Override
    public Node getNode(Document doc) {
        Element node = doc.createElement(nodeName());
        
        Element filterCNVsNode = doc.createElement(FilterOptions.FILTER_CNVS_NODE);
        filterCNVsNode.setAttribute(FilterOptions.SELECTED, Boolean.toString(this.filterCNVs));
        node.appendChild(filterCNVsNode);
        
        Element filterCNNode = doc.createElement(FilterOptions.FILTER_CN);
        filterCNNode.setAttribute(FilterOptions.SELECTED, Boolean.toString(this.filterCNEventsBasedOnSize));
        filterCNNode.setAttribute(FilterOptions.SIZE, Long.toString(this.cnEventSize));
        node.appendChild(filterCNNode);

        Element filterAENode = doc.createElement(FilterOptions.FILTER_AE);
        filterAENode.setAttribute(FilterOptions.SELECTED, Boolean.toString(this.filterAllelicEventsBasedOnSize));
        filterAENode.setAttribute(FilterOptions.SIZE, Long.toString(this.allelicEventSize));
        node.appendChild(filterAENode);
        
        Element filterHomo = doc.createElement(FilterOptions.FILTER_HOMO);
        filterHomo.setAttribute(FilterOptions.SELECTED, Boolean.toString(this.filterHomozygousWithCNLoss));
        node.appendChild(filterHomo);
        
        Element filterCNGreaterThanNode = doc.createElement(FilterOptions.FILTER_CN_GREATER_THAN);
        filterCNGreaterThanNode.setAttribute(FilterOptions.SELECTED, Boolean.toString(this.filterCNEventsBasedOnMaxSize));
        filterCNGreaterThanNode.setAttribute(FilterOptions.SIZE, Long.toString(this.cnEventMaxSize));
        node.appendChild(filterCNGreaterThanNode);

        Element filterAENodeGreaterThan = doc.createElement(FilterOptions.FILTER_AE_GREATER_THAN);
        filterAENodeGreaterThan.setAttribute(FilterOptions.SELECTED, Boolean.toString(this.filterAllelicEventsBasedOnMaxSize));
        filterAENodeGreaterThan.setAttribute(FilterOptions.SIZE, Long.toString(this.allelicEventMaxSize));
        node.appendChild(filterAENodeGreaterThan);        

        Element filterLohNode = doc.createElement(FilterOptions.FILTER_LOH);
        filterLohNode.setAttribute(FilterOptions.SELECTED, Boolean.toString(this.filterLOHEvents));
        node.appendChild(filterLohNode);

        Element filterAIWithCN = doc.createElement(FilterOptions.FILTER_IMBALANCE_WITH_CN);
        filterAIWithCN.setAttribute(FilterOptions.SELECTED, Boolean.toString(this.filterAllelicImbalanceWithCNEvent));
        node.appendChild(filterAIWithCN);
        return node;
    }

    /**
     * Reads the element produced by getNode, dispatching each child on its node name. Children
     * with other names, including text and whitespace nodes, are skipped. Fields whose element is
     * absent keep their current values, and no change event is fired.
     */
    @Override
    public void load(Node node) {
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node childNode = children.item(i);
            String cname = childNode.getNodeName();
            if (cname.equals(FILTER_CNVS_NODE)) {
                // getNamedItem returns null when the attribute is missing, so an element without
                // SELECTED throws NullPointerException here. Boolean.parseBoolean maps any text
                // other than a case-insensitive "true" to false.
                Node attr = childNode.getAttributes().getNamedItem(SELECTED);
                this.filterCNVs = Boolean.parseBoolean(attr.getNodeValue());
            } else if (cname.equals(FILTER_CN)) {
                Node attr = childNode.getAttributes().getNamedItem(SELECTED);
                this.filterCNEventsBasedOnSize = Boolean.parseBoolean(attr.getNodeValue());
                // The size filters need both attributes. A missing SIZE throws
                // NullPointerException, and non-numeric text throws NumberFormatException, leaving
                // the fields read before it already changed.
                attr = childNode.getAttributes().getNamedItem(SIZE);
                this.cnEventSize = Long.parseLong(attr.getNodeValue());
            } else if (cname.equals(FILTER_AE)) {
                Node attr = childNode.getAttributes().getNamedItem(SELECTED);
                this.filterAllelicEventsBasedOnSize = Boolean.parseBoolean(attr.getNodeValue());
                attr = childNode.getAttributes().getNamedItem(SIZE);
                this.allelicEventSize = Long.parseLong(attr.getNodeValue());
            } else if (cname.equals(FILTER_HOMO)) {
                Node attr = childNode.getAttributes().getNamedItem(SELECTED);
                this.filterHomozygousWithCNLoss = Boolean.parseBoolean(attr.getNodeValue());
            } else if (cname.equals(FILTER_CN_GREATER_THAN)) {
                Node attr = childNode.getAttributes().getNamedItem(SELECTED);
                this.filterCNEventsBasedOnMaxSize = Boolean.parseBoolean(attr.getNodeValue());
                attr = childNode.getAttributes().getNamedItem(SIZE);
                this.cnEventMaxSize = Long.parseLong(attr.getNodeValue());
            } else if (cname.equals(FILTER_AE_GREATER_THAN)) {
                Node attr = childNode.getAttributes().getNamedItem(SELECTED);
                this.filterAllelicEventsBasedOnMaxSize = Boolean.parseBoolean(attr.getNodeValue());
                attr = childNode.getAttributes().getNamedItem(SIZE);
                this.allelicEventMaxSize = Long.parseLong(attr.getNodeValue());
            } else if (cname.equals(FILTER_LOH)) {
                Node attr = childNode.getAttributes().getNamedItem(SELECTED);
                this.filterLOHEvents = Boolean.parseBoolean(attr.getNodeValue());
            } else if (cname.equals(FILTER_IMBALANCE_WITH_CN)) {
                Node attr = childNode.getAttributes().getNamedItem(SELECTED);
                this.filterAllelicImbalanceWithCNEvent = Boolean.parseBoolean(attr.getNodeValue());
            }
         }
    }
    
    /**
     * Takes a FilterOptions rather than Object, so it overloads instead of overriding
     * Object.equals. Collections and any call through an Object reference still use identity.
     * Compares all eighteen fields, and a null argument throws NullPointerException.
     */
    public boolean equals(FilterOptions o) {
        return this.filterOneCopyGain == o.filterOneCopyGain && this.filterOneCopyLoss == o.filterOneCopyLoss 
            && this.filterCNVs == o.filterCNVs
            && this.filterAllelicImbalance == o.filterAllelicImbalance
            && this.filterHighCopyGain == o.filterHighCopyGain
            && this.filterHomozygousLoss == o.filterHomozygousLoss
            && this.filterCNEventsBasedOnSize == o.filterCNEventsBasedOnSize
            && this.cnEventSize == o.cnEventSize
            && this.filterAllelicEventsBasedOnSize == o.filterAllelicEventsBasedOnSize
            && this.allelicEventSize == o.allelicEventSize
            && this.filterHomozygousWithCNLoss == o.filterHomozygousWithCNLoss
            && this.filterSexChrCalls == o.filterSexChrCalls
            && this.filterCNEventsBasedOnMaxSize == o.filterCNEventsBasedOnMaxSize
            && this.cnEventMaxSize == o.cnEventMaxSize
            && this.filterAllelicEventsBasedOnMaxSize == o.filterAllelicEventsBasedOnMaxSize
            && this.allelicEventMaxSize == o.allelicEventMaxSize
            && this.filterLOHEvents == o.filterLOHEvents
            && this.filterAllelicImbalanceWithCNEvent == o.filterAllelicImbalanceWithCNEvent
            ;
    }

    /**
     * True when any of the nine copy-number fields differ. Sizes are compared even when their
     * flags are off: both size flags false but cnEventSize 1000 against 2000 still gives true.
     * filterCNVs belongs to neither this group nor the allelic one, so a change to it alone is
     * visible only through equals.
     */
    public boolean cnOptionsChanged(FilterOptions o) {
        return
             (this.filterOneCopyGain != o.filterOneCopyGain
             || this.filterOneCopyLoss != o.filterOneCopyLoss
             || this.filterHighCopyGain != o.filterHighCopyGain
             || this.filterHomozygousLoss != o.filterHomozygousLoss
             || this.filterCNEventsBasedOnSize != o.filterCNEventsBasedOnSize
             || this.filterCNEventsBasedOnMaxSize != o.filterCNEventsBasedOnMaxSize
             || this.cnEventSize != o.cnEventSize
             || this.cnEventMaxSize != o.cnEventMaxSize
             || this.filterSexChrCalls != o.filterSexChrCalls);
    }

    /**
     * True when any of the eight allelic fields differ, including both size thresholds regardless
     * of their flags. filterHomozygousWithCNLoss and filterAllelicImbalanceWithCNEvent count here,
     * even though they relate allelic events to copy-number ones.
     */
    public boolean allelicEventsOptionsChanged(FilterOptions o) {
        return (this.filterAllelicEventsBasedOnSize != o.filterAllelicEventsBasedOnSize
            || this.filterAllelicEventsBasedOnMaxSize != o.filterAllelicEventsBasedOnMaxSize
            || this.allelicEventSize != o.allelicEventSize
            || this.allelicEventMaxSize != o.allelicEventMaxSize
            || this.filterAllelicImbalance != o.filterAllelicImbalance
            || this.filterHomozygousWithCNLoss != o.filterHomozygousWithCNLoss
            || this.filterLOHEvents != o.filterLOHEvents
            || this.filterAllelicImbalanceWithCNEvent != o.filterAllelicImbalanceWithCNEvent);
    }

    /**
     * These getters return the same fields as the identically purposed accessors above, differing
     * only in name casing or prefix.
     */
    public boolean getFilterCNVs() {
        return this.filterCNVs;
    }
    
    public long getCNEventSize() {
        return this.cnEventSize;
    }

    public long getAllelicEventSize() {
        return this.allelicEventSize;
    }

    public boolean filterAllelicImbalanceCalls() {
        return this.filterAllelicImbalance;
    }

    public long getCNEventMaxSize() {
        return cnEventMaxSize;
    }

    public long getAllelicEventMaxSize() {
        return allelicEventMaxSize;
    }

    /**
     * ORs all fourteen boolean flags and ignores the size values, so a non-zero threshold with its
     * flag off does not count as a selected filter.
     */
    public boolean isAnyFilterSelected() {
        return this.filterOneCopyGain || this.filterOneCopyLoss || this.filterHighCopyGain || this.filterHomozygousLoss
            || this.filterCNVs || this.filterAllelicImbalance || this.filterAllelicEventsBasedOnSize || this.filterCNEventsBasedOnSize || this.filterSexChrCalls
            || filterAllelicEventsBasedOnMaxSize || filterCNEventsBasedOnMaxSize || filterLOHEvents || filterAllelicImbalanceWithCNEvent || filterHomozygousWithCNLoss;
    }

    /**
     * The sex-chromosome flag and both copy-number size flags count toward gains and toward
     * losses, so enabling any of them makes both this method and areLossesFiltered return true.
     */
    public boolean areGainsFiltered() {
        return filterOneCopyGain() || filterHighCopyGain() || filterSexChrCalls() || filterCNEventsBasedOnSize() || filterCNEventsBasedOnMaxSize();
    }

    public boolean areLossesFiltered() {
        return filterOneCopyLoss() || filterHomozygousLoss() || filterSexChrCalls() || filterCNEventsBasedOnSize() || filterCNEventsBasedOnMaxSize();
    }
        
    /**
     * Equals areGainsFiltered OR areLossesFiltered, covering the seven copy-number flags;
     * filterCNVs is not included.
     */
    public boolean areTotalAbberationsFiltered() {
        return filterOneCopyGain() || filterHighCopyGain() || filterOneCopyLoss() || filterHomozygousLoss()|| filterSexChrCalls()|| filterCNEventsBasedOnSize()|| filterCNEventsBasedOnMaxSize();
    }

    /**
     * Covers the six allelic flags, the same flags whose changes allelicEventsOptionsChanged
     * detects, but without the size values.
     */
    public boolean areLohCallsFiltered() {
        return filterAllelicEventsBasedOnSize() || filterAllelicEventsBasedOnMaxSize() || filterAllelicImbalanceCalls() || filterHomozygousWithCNLoss() || filterLOHEvents() || filterAllelicImbalanceWithCNEvent();
    }
}
