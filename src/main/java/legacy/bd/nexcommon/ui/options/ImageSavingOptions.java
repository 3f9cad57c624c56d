/*
 * Holds image export settings, a resolution kept within 72 to 10000 and an image type string, and
 * moves them to and from XML DOM elements and a Map. getNode writes an ImageOptions element with
 * Resolution and ImageType children, each carrying a value attribute, and load reads that same
 * shape back. setResolution is the single clamping point, and both load and setSettings go through
 * it.
 */
package legacy.bd.nexcommon.ui.options;

import java.util.HashMap;
import java.util.Map;

import legacy.bd.nexcommon.OptionsNode;
import legacy.bd.util.StringUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ImageSavingOptions implements OptionsNode {
    /**
     * These bounds also limit the resolution field in ImageSavingOptionsPane.
     */
    public static final double LOWEST_RES = 72;
    public static final double HIGHEST_RES = 10000;
    public static final String PNG = "PNG";
    public static final String JPEG = "JPEG";
    public static final String TIF = "TIF";
    /**
     * Listed alongside the file formats as one more image type choice.
     */
    public static final String CTC = "Copy to clipboard";
    public static final String RESOLUTION = "Resolution";
    public static final String IMAGE_TYPE = "ImageType";
    private double resolution = LOWEST_RES;
    private String imageType = PNG;
             

    
    public String nodeName() {
        return "ImageOptions";
    }
    
    public double getResolution() {
        return resolution;
    }
    
    public void setResolution(double value) {
        // NaN needs its own test because NaN < 72 is false; so NaN and 50 both become 72, and
        // 20000 becomes 10000.
        if (Double.isNaN(value) || value < LOWEST_RES) {value = LOWEST_RES;}
        if (value > HIGHEST_RES) {value = HIGHEST_RES;}
        resolution = value;
    }
    
    public String getImageType() {
        return imageType;
    }
    
    /**
     * Takes any string unchecked, including null or text matching none of the constants.
     */
    public void setImageType(String type) {
        imageType = type;
    }
    
    /**
     * Child elements with other names are ignored, and a setting with no child element keeps its
     * current value.
     */
    public void load(Node node) {
        NodeList children = node.getChildNodes(); 

        for (int i=0; i<children.getLength(); i++) {
            Node childNode = children.item(i);
            if (childNode.getNodeType() != Node.ELEMENT_NODE) {continue;}
            String cname = childNode.getNodeName();
            // Only elements carry attributes; text nodes such as whitespace between
            // elements are skipped above.
            Node attr = childNode.getAttributes().getNamedItem("value");
            if (cname.equals(RESOLUTION)) {
                setResolution(StringUtil.toDouble(attr.getNodeValue()));
            }
            else if (cname.equals(IMAGE_TYPE)) {
                setImageType(attr.getNodeValue());
            }
        }
    }
    
    public Node getNode(Document doc) {
        Element node = doc.createElement(nodeName());
        Element childNode = doc.createElement(RESOLUTION);
        childNode.setAttribute("value", Double.toString(getResolution()));
        node.appendChild(childNode);
        
        childNode = doc.createElement(IMAGE_TYPE);
        childNode.setAttribute("value", getImageType());
        node.appendChild(childNode);
        
        return node;
    }
    
    public Map getSettings() {
        Map result = new HashMap();
        // The resolution is autoboxed to a Double in this raw map.
        result.put(RESOLUTION, getResolution());
        result.put(IMAGE_TYPE, getImageType());

        return result;
    }
    
    /**
     * Goes through toString and parseDouble, so the resolution may be either a Double or numeric
     * text; a null map changes nothing.
     */
    public void setSettings(Map settings) {
        if(settings != null) {
            setResolution(Double.parseDouble(settings.get(RESOLUTION).toString()));
            setImageType(settings.get(IMAGE_TYPE).toString());            
        }
    }
}
