/*
 * Holds the two comparison thresholds, the minimum difference percentage (default 25) and the
 * significance p-value (default 0.05), and stores them as attributes of one ComparisonSettings XML
 * element.
 */
package legacy.bd.nexus.ui.comparison;

import legacy.bd.nexcommon.OptionsNode;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class ComparisonSettings implements OptionsNode {

    public static final String MIN_DIFF_THRESHOLD="MinDiffThreshold";
    public static final String SIG_PVALUE="SigPValue";
    private double minDiffThreshold=25.0;
    private double sigPvalue=0.05;

    @Override
    public String nodeName() {
        return "ComparisonSettings";
    }

    public double getMinDiffThreshold() {
        return minDiffThreshold;
    }

    public void setMinDiffThreshold(double minDiffThreshold) {
        this.minDiffThreshold=minDiffThreshold;
    }

    public double getSigPvalue() {
        return sigPvalue;
    }

    public void setSigPvalue(double sigPvalue) {
        this.sigPvalue=sigPvalue;
    }

    @Override
    public Element getNode(Document doc) {
        Element node=doc.createElement("ComparisonSettings");
        // Double.toString here and Double.parseDouble in load give back the same double, so a save
        // and load round trip keeps both values exactly.
        node.setAttribute(MIN_DIFF_THRESHOLD, Double.toString(minDiffThreshold));
        node.setAttribute(SIG_PVALUE, Double.toString(sigPvalue));
        return node;
    }
    
    @Override
    public void load(Node node) {
        // With no node the current values, such as the defaults, stay as they are; otherwise both
        // attributes written by getNode are expected to be present.
        if(node==null)return;
        NamedNodeMap attributes=node.getAttributes();
        Node attribute=attributes.getNamedItem(MIN_DIFF_THRESHOLD);
        String attributeVal=attribute.getNodeValue();
        setMinDiffThreshold(Double.parseDouble(attributeVal));
        attribute=attributes.getNamedItem(SIG_PVALUE);
        attributeVal=attribute.getNodeValue();
        setSigPvalue(Double.parseDouble(attributeVal));
    }
}
