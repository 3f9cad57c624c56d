/*
 * Stores an ordered list of name and value pairs, seeded with two entries, and maps it to and from
 * XML with one element per pair carrying name and value attributes. toMap gives keyed access to
 * the same pairs.
 */
package legacy.bd.nexus.options;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import legacy.bd.nexcommon.OptionsNode;
import legacy.bd.util.Pair;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FactorOptions implements OptionsNode {

    private static final String GENDER = "Gender";
    private static final String CTRL_GENDER = "Control Gender";
    private ArrayList<Pair<String, String>> factors = new ArrayList<Pair<String, String>>();

    /**
     * Both seeded entries have the value Female. load replaces the whole list, so these defaults
     * do not survive a load.
     */
    public FactorOptions() {
        factors.add(Pair.create(GENDER, "Female"));
        factors.add(Pair.create(CTRL_GENDER,"Female"));
    }

    @Override
    public String nodeName() {
        return "FactorOptions";
    }

    @Override
    public void load(Node node) {
        NodeList factorNodes = node.getChildNodes();
        factors = new ArrayList<Pair<String, String>>();
        for (int i = 0; i < factorNodes.getLength(); i++) {
            Node factorNode = factorNodes.item(i);
            if (factorNode.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            factors.add(Pair.create(factorNode.getAttributes().getNamedItem("name").getNodeValue(),
                    factorNode.getAttributes().getNamedItem("value").getNodeValue()));
        }
    }

    @Override
    public Node getNode(Document doc) {
        Element factorOptionsNode = doc.createElement(nodeName());
        for (Pair<String, String> entry : factors) {
            Element node = doc.createElement("Factor");
            node.setAttribute("name", entry.first);
            node.setAttribute("value", entry.second);
            factorOptionsNode.appendChild(node);
        }

        return factorOptionsNode;
    }

    public ArrayList<Pair<String, String>> getFactors() {
        return factors;
    }

    public void setFactors(ArrayList<Pair<String, String>> data) {
        factors = data;
    }

    /**
     * Builds a new HashMap on each call; if a name occurs twice, the later pair's value wins.
     */
    public Map<String, String> toMap() {
        Map<String, String> map = new HashMap<String, String>();
        for (Pair<String, String> entry : factors) {
            map.put(entry.first, entry.second);
        }

        return map;
    }
}
