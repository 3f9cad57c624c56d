/*
 * Holds an ordered list of factor names and round-trips it through a DOM element. createNode
 * writes a FactorEnrichment element with one FactorNames child whose value attribute joins the
 * names with commas, and restore reads that attribute back, replacing the current list.
 */
package legacy.bd.nexcommon.ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * code for saving/loading factor names
 */
public class FactorEnrichmentState {

    public static final String FACTOR_ENRICHMENT = "FactorEnrichment";

    private List<String> factorNames = new ArrayList<String>();

    /**
     * @return the factorNames
     */
    public String[] getFactorNames() {
        // Returns a new array each call, so changing it leaves the stored list untouched.
        return factorNames.toArray(new String[0]);
    }

    /**
     * @param name adds to factorNames list
     */
    public void addFactorName(String name) {
        factorNames.add(name);
    }

    /** Removes all Factor names */
    public void clearAllNames() {
        factorNames.clear();
    }

    public Element createNode(Document doc) {
        Element element = doc.createElement(FACTOR_ENRICHMENT);

        Element fnElement = doc.createElement("FactorNames");
        StringBuffer sb = new StringBuffer();
        int i = 0;
        for (final String name : this.factorNames) {
            sb.append(name);
            // A comma follows every name but the last: for a, b, c the counter is 0 and 1 (below
            // 2) for the first two and 2 for c, giving "a,b,c"; an empty list gives "".
            if (i++ < factorNames.size() - 1) {
                sb.append(",");
            }
        }
        fnElement.setAttribute("value", sb.toString());
        element.appendChild(fnElement);

        return element;
    }

    public void restore(Element element) {
        if (element == null) {
            return;
        }
        NodeList nodeList = element.getElementsByTagName("FactorNames");
        Element fnElement = (Element) nodeList.item(0);
        Attr valueAttr = fnElement.getAttributeNode("value");
        String value = valueAttr.getValue();
        // The list is cleared before the blank check, so a blank value restores to no names.
        clearAllNames();
        if (value == null || "".equals(value.trim())) {
            return;
        }
        String[] values = value.split(",");
        factorNames.addAll(Arrays.asList(values));
    }
}
