/*
 * Keeps String-to-String entries together with a type name and an optional description, and stores
 * them as a small XML document. save writes a root element named by type, then a description child
 * if there is one, then one child per entry, named by the key and carrying the value in a value
 * attribute. restore reads that same shape back, taking the root element's name as the new type.
 */
package legacy.bd.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import legacy.bd.util.XMLDocumentSaver;
import legacy.bd.util.XmlParser;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A Map which contains descriptive text
 */
public class MapAndDescription extends HashMap<String,String>{
    private static final String DESC="description";
    private static final String VALUE="value";

    private String type;
    private String description;

    public MapAndDescription(String type){
        this.type=type;
    }

    public String getDescription(){
        return description;
    }

    public void setDescription(String desc){
        description=desc;
    }

    /**
     * Keys become element names, so a key that is not a legal XML name makes createElement throw.
     * A null or empty description writes no description element. An entry keyed "description"
     * would be read back by restore as the description.
     */
    public void save(File file){
        Document doc=null;
        try {
            doc=DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException ex){
            throw new RuntimeException(ex);
        }
        Element root=doc.createElement(type);
        doc.appendChild(root);
        if (description!=null&&description.length()>0){
            Element docNode=doc.createElement(DESC);
            docNode.setTextContent(description);
            root.appendChild(docNode);
        }
        Set<String> keys=keySet();
        for (String key:keys){
            Element keyElement=doc.createElement(key);
            keyElement.setAttribute(VALUE,get(key));
            root.appendChild(keyElement);
        }
        XMLDocumentSaver.save(doc,file);
    }

    /**
     * Merges the file into this map. Keys present in the file are overwritten, other keys stay,
     * and the description keeps its old value if the file has none. A missing file raises
     * FileNotFoundException before any parsing.
     */
    public void restore(File file) throws FileNotFoundException {
        if (!file.exists()){
            throw new FileNotFoundException(file.getPath());
        }
        XmlParser parser=new XmlParser();
        Document doc=parser.parseDomFile(file,null);
        Node rootNode=doc.getFirstChild();
        type=rootNode.getNodeName();
        NodeList children=rootNode.getChildNodes();
        for (int i=0;i<children.getLength();i++){
            Node childNode=children.item(i);
            if (childNode.getNodeType()!=Node.ELEMENT_NODE){
                continue;
            }
            String nodeName=childNode.getNodeName();
            if (nodeName.equals(DESC)){
                description=childNode.getTextContent();
            } else {
                // Every non-description child element must carry a value attribute; non-element
                // nodes such as whitespace text between elements are skipped above.
                Node attr=childNode.getAttributes().getNamedItem(VALUE);
                put(nodeName,attr.getNodeValue());
            }
        }
    }
}
