/*
 * Keeps one process-wide registry of clustering algorithms keyed by name, plus the name of the
 * selected one. instance creates the registry on its first call. Algorithms are added with
 * addClustering and chosen with setSelectedName. getNode writes the selected algorithm's name and
 * parameters as XML. load reads such a node back, selecting the named algorithm and overwriting
 * values in its existing ParamValues.
 */
package legacy.bd.nexus.cluster;

import java.util.HashMap;

import legacy.bd.nexcommon.OptionsNode;
import legacy.bd.ui.table.ParamValues;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ClusteringOptions
        implements OptionsNode {
    /***********************************
     * constants
     **********************************/
    public static final String ALG = "Algorithm";
    public static final String PARAM = "param";
    public static final String VALUE = "value";
    public static final String NAME = "name";
    /***************************************
     * fields
     **************************************/
    private String selectedName;
    /**
     * Keyed by getName, so adding a second algorithm with the same name replaces the first.
     */
    private HashMap<String, Clustering> algorithms = new HashMap<>();
    private static ClusteringOptions options;


    /***************************************************************************
     * Constructor and Getter methods                                          *
     **************************************************************************/

    private ClusteringOptions() {
    }

    public String nodeName() {
        return "Clustering";
    }

    public void addClustering(Clustering alg) {
        algorithms.put(alg.getName(), alg);
    }

    /**
     * Returns null when nothing is selected or the selected name was never registered.
     */
    public Clustering getSelectedAlgorithm() {
        return algorithms.get(selectedName);
    }

    /**
     * The order follows the HashMap and is not fixed.
     */
    public String[] getClusteringNames() {
        return algorithms.keySet().toArray(new String[0]);
    }

    /**
     * Any name is accepted; it is not checked against the registry.
     */
    public void setSelectedName(String name) {
        this.selectedName = name;
    }

    public Clustering getAlgorithm(String algorithmName) {
        return algorithms.get(algorithmName);
    }
    

    /***************************************************************************
     * Singleton instance
     **************************************************************************/

    public static ClusteringOptions instance() {
        if (options == null) {
            options = new ClusteringOptions();            
        }
        return options;
    }

    /***************************************************************************
     * Implements xml read write interface
     **************************************************************************/
    public Node getNode(Document doc) {

        // Needs a registered selection; otherwise getSelectedAlgorithm returns null and this line
        // throws NullPointerException.
        Element node = doc.createElement(nodeName());
        node.setAttribute(ALG, getSelectedAlgorithm().getName());

        ParamValues pvs = getSelectedAlgorithm().getParamValues();
        
        String[] paramNames = pvs.getParamNames();
        for (String pn : paramNames) {
            Element pvNode = doc.createElement(PARAM);
            pvNode.setAttribute(NAME, pn);
            pvNode.setAttribute(VALUE, pvs.getValue(pn).toString());
            node.appendChild(pvNode);
        }

        return node;
    }

    public void load(Node node) {
        String alg = node.getAttributes().getNamedItem(ALG).getNodeValue();
        // An unknown algorithm name leaves the selection and every parameter unchanged.
        if (!algorithms.keySet().contains(alg)) {
            return;
        }
        setSelectedName(alg);
        // Values are written into the algorithm's own ParamValues, so they reach it without a
        // setParamValues call.
        ParamValues pvs = getSelectedAlgorithm().getParamValues();

        NodeList children = node.getChildNodes();
        for (int i=0;i<children.getLength();i++) {
            Node childNode = children.item(i);
            // Skips text nodes, such as whitespace between param elements.
            if (childNode.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            // Every child element must carry name and value attributes.
            String pName = childNode.getAttributes().getNamedItem(NAME).getNodeValue();
            String pValue = childNode.getAttributes().getNamedItem(VALUE).getNodeValue();
            pvs.setValue(pName, pValue);
            // Listeners are notified after every value, not once at the end.
            pvs.fireTableDataChanged();


        }
    }

   
}
