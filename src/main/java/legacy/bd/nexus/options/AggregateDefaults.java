/*
 * Holds three aggregate settings, two numeric cutoffs kept in DoubleModel objects and a peaks-only
 * flag, and moves them to and from XML through the OptionsNode methods. getNode writes one child
 * element per setting, each with a value attribute. load reads the same element names back, so a
 * node written by getNode restores the same values.
 */
package legacy.bd.nexus.options;

import legacy.bd.nexcommon.OptionsNode;
import legacy.bd.ui.DoubleModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AggregateDefaults implements OptionsNode {

    private static final String PEAKS_ONLY = "peaks_only";
    private static final String PVAL_CUTOFF = "pval_cutoff";
    private static final String PERCNT_CUTOFF = "percent_cutoff";
    private static final String VALUE = "value";
    /**
     * The two model objects are created once and never replaced. The setters below only change
     * their value, so a model handed out by a getter stays the one this class reads and writes.
     */
    private DoubleModel pvalueCutoffModel = new DoubleModel(0.05, 0, 1.0);
    private DoubleModel percentageCutoffModel = new DoubleModel(35.0,0,100.0);
    private boolean peaksOnly;

    @Override
    public String nodeName() {
        return "AggregateDefaults";
    }

    public DoubleModel getPValCutOffModel(){
        return pvalueCutoffModel;
    }

    public void setPValCutOffModel(double val){
        pvalueCutoffModel.setValue(val);
    }

    public DoubleModel getPercentageCutoffModel(){
        return percentageCutoffModel;
    }

    public void setPercentageCutoffModel(double val){
        percentageCutoffModel.setValue(val);
    }

    public void setPeaksOnly(boolean val){
        peaksOnly = val;
    }

    public boolean isPeaksOnly(){
        return peaksOnly;
    }

    @Override
    public void load(Node node) {
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node childNode = children.item(i);
            if (childNode.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            String cname = childNode.getNodeName();
            Node attr = childNode.getAttributes().getNamedItem(VALUE);
            if (cname.equals(PERCNT_CUTOFF)) {
                setPercentageCutoffModel(Double.parseDouble(attr.getNodeValue()));
            } else if (cname.equals(PVAL_CUTOFF)) {
                setPValCutOffModel(Double.parseDouble(attr.getNodeValue()));
            } else if (cname.equals(PEAKS_ONLY)){
                setPeaksOnly(Boolean.parseBoolean(attr.getNodeValue()));
            }
        }
    }

    @Override
    public Node getNode(Document doc) {
        Element node = doc.createElement(nodeName());
        Element cfNode = doc.createElement(PERCNT_CUTOFF);
        cfNode.setAttribute(VALUE, Double.toString(percentageCutoffModel.getValue()));
        node.appendChild(cfNode);
        Element pcfNode = doc.createElement(PVAL_CUTOFF);
        pcfNode.setAttribute(VALUE, Double.toString(pvalueCutoffModel.getValue()));
        node.appendChild(pcfNode);
        Element pNode = doc.createElement(PEAKS_ONLY);
        pNode.setAttribute(VALUE, Boolean.toString(peaksOnly));
        node.appendChild(pNode);
        return node;
    }
}
