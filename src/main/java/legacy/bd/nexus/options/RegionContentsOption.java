/*
 * Holds one boolean flag, includeInsertions, off by default, and stores it as the
 * include_insertions attribute of a RegionContents element.
 */
package legacy.bd.nexus.options;

import legacy.bd.nexcommon.OptionsNode;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class RegionContentsOption implements OptionsNode {

  private boolean includeInsertions = false;

  private static final String INCLUDE_INSERTIONS = "include_insertions";

  public RegionContentsOption() {
  }

  @Override
  public String nodeName() {
    return "RegionContents";
  }

  public boolean includeInsertions() {
    return includeInsertions;
  }

  public void setIncludeInsertions(boolean value) {
    includeInsertions = value;
  }

  @Override
  public Node getNode(Document doc) {
    Element node = doc.createElement(nodeName());
    node.setAttribute(INCLUDE_INSERTIONS, Boolean.toString(includeInsertions));
    return node;
  }

  @Override
  public void load(Node node) {
    // A null node or one with another name is ignored, the name test being case-insensitive; a
    // missing attribute also leaves the current value unchanged, so a file without it keeps the
    // default false.
    if (node == null || !nodeName().equalsIgnoreCase(node.getNodeName())) {
      return;
    }
    NamedNodeMap attrs = node.getAttributes();
    Node attr = attrs.getNamedItem(INCLUDE_INSERTIONS);
    if (attr != null) {
      includeInsertions = Boolean.parseBoolean(attr.getNodeValue());
    }
  }
}
