package legacy.bd.nexus.options;

import legacy.bd.nexcommon.OptionsNode;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stores the sample folder path. Defaults to the working directory of the process.
 */
public class SampleFolderOptions implements OptionsNode {

    static final String LOCATION = "location";
    private String location;

    public SampleFolderOptions() {
        location = System.getProperty("user.dir");
    }

    @Override
    public String nodeName() {
        return "SampleFolderOptions";
    }

    public void setLocation(String value) {
        this.location = value;
    }

    /**
     * returns the file location of the samples.
     *
     * @return the file path of the samples.
     */
    public String getLocation() {
        return this.location;
    }

    @Override
    public void load(Node node) {
        NodeList nodes = node.getChildNodes();
        Node childNode = null;
        for (int i = 0; i < nodes.getLength() && childNode == null; i++) {
            if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                childNode = nodes.item(i);
            }
        }
        // Takes the first child element, whatever its name, and reads its "value" attribute.
        // Text nodes such as whitespace before the location element are skipped.
        location = childNode.getAttributes().getNamedItem("value").getNodeValue();
    }

    @Override
    public Node getNode(Document doc) {
        Element sampleFolderOptionsNode = doc.createElement(nodeName());
        Element node = doc.createElement(LOCATION);
        node.setAttribute("value", this.location);
        sampleFolderOptionsNode.appendChild(node);
        return sampleFolderOptionsNode;
    }
}
