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
        Node childNode = nodes.item(0);
        // Takes the first child, whatever its name, and reads its "value" attribute. Any
        // whitespace text node before the location element makes getAttributes() return null and
        // throws.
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
