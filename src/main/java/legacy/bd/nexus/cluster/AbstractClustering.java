/*
 * Holds what the clustering algorithms share: a display name, a ParamValues set, and the locations
 * and samples fields that subclasses fill and read during clustering. It also writes the name and
 * parameters as an XML element. createFromNode parses such an element back into the name paired
 * with a new ParamValues, without choosing an algorithm.
 */
package legacy.bd.nexus.cluster;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import legacy.bd.nexus.data.Sample;
import legacy.bd.ui.table.ParamValues;
import legacy.bd.util.Pair;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class AbstractClustering
        implements Clustering {
    /* constants */
    private static final String CLUSTERING = "Clustering";

    /* fields */
    private String name;
    protected ParamValues paramValues;
    /**
     * One row per sample, in the order of samples.
     */
    protected double[][] locations;
    protected List<Sample> samples;

    public AbstractClustering(String name) {
        this.name = name;
        paramValues = new ParamValues();
    }

    public String getName() {
        return name;
    }

    public void setParamValues(ParamValues pv) {
        this.paramValues = pv;
    }

    public ParamValues getParamValues() {
        return this.paramValues;
    }

    public List<Sample> getSamples() {
        return samples;
    }

    public String toString() {
        return name + " " + paramValues.toString();
    }

    /************************************************************************
     * XML read/write
     ***********************************************************************/
    private Element getClusteringAlgoNode(Document doc) {

        Element clusterAlgoNode = doc.createElement(CLUSTERING);
        clusterAlgoNode.setAttribute("Algorithm", getName());

        ParamValues pvs = getParamValues();

        String[] paramNames = pvs.getParamNames();
        for (String pn : paramNames) {
            Element pvNode = doc.createElement("param");
            pvNode.setAttribute("name", pn);
            // Each parameter becomes a param child holding its value's toString, so a null value
            // throws here.
            pvNode.setAttribute("value", pvs.getValue(pn).toString());
            clusterAlgoNode.appendChild(pvNode);
        }
        return clusterAlgoNode;
    }

    public Element getClusteringAlgoNode() {
        try {
            // Builds a new empty document on every call and returns an element owned by it; a
            // caller placing it in another document must import or adopt it first.
            return getClusteringAlgoNode(DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument());
        } catch (ParserConfigurationException ex) {
            Logger.getLogger(AbstractClustering.class.getName()).log(Level.SEVERE, null, ex);
            throw new RuntimeException(ex);
        }
    }

    /**
     * Returns null for a null node. Every child node is read as a param carrying name and value
     * attributes, and the values are kept as strings.
     */
    public static Pair<String, ParamValues> createFromNode(Node algoNode) {
        if (algoNode != null) {
            NamedNodeMap attributes = algoNode.getAttributes();
            String algoName = attributes.getNamedItem("Algorithm").getNodeValue();

            NodeList paramList = algoNode.getChildNodes();

            ParamValues pvs = new ParamValues();
            for (int i = 0; i < paramList.getLength(); i++) {
                Node paramNode = paramList.item(i);
                attributes = paramNode.getAttributes();

                pvs.addParamValue(attributes.getNamedItem("name").getNodeValue(),
                        attributes.getNamedItem("value").getNodeValue());
            }
            return Pair.create(algoName, pvs);
        }
        return null;

    }
}
