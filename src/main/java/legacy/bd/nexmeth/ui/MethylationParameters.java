/*
 * Holds the methylation up/down extension and converts it to and from XML. getNode writes a
 * "Methylation" element with one "ExtendUpDown" child that stores the number in its "value"
 * attribute. load reads that same shape back into the field.
 */
package legacy.bd.nexmeth.ui;

import legacy.bd.nexcommon.OptionsNode;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Methylation processing parameters
 */
public class MethylationParameters implements OptionsNode {

    private int upDownExtend;

    public String nodeName() {
		return "Methylation";
	}

	public Node getNode(Document doc) {
		Element node = doc.createElement(nodeName());

        Element extElement = doc.createElement("ExtendUpDown");
        extElement.setAttribute("value", Integer.toString(upDownExtend));
        node.appendChild(extElement);

		return node;
	}


	/**
	 * Scans the direct children only; if "ExtendUpDown" appears twice, the last one wins, and if
	 * it is absent the current value stays unchanged.
	 */
	public void load(Node node) {
        NodeList children = node.getChildNodes();

        for(int i = 0; i < children.getLength(); i++) {
            if("ExtendUpDown".equals(children.item(i).getNodeName())) {
                // Throws if the attribute is missing, and Integer.parseInt throws on text that is
                // not an integer.
                String str=children.item(i).getAttributes().getNamedItem("value").getNodeValue();
                upDownExtend=Integer.parseInt(str);
            }
        }
    }

    public int getUpDownExtend() {
        return upDownExtend;
    }

    public void setUpDownExtend(int upDownExtend) {
        this.upDownExtend = upDownExtend;
    }

}
