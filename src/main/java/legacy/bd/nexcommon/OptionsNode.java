/*
 * Contract for objects that read from a DOM Node and build one in a Document.
 */
package legacy.bd.nexcommon;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public interface OptionsNode {
	String VALUE = "value";

	String nodeName();

	void load(Node node);

	Node getNode(Document doc);
}
