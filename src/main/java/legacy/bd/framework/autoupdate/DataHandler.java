/*
 * Collects XML text into a map keyed by element name as a SAX parser streams events into it. Each
 * element's text is stored under its name when the element ends; inside a "features" element,
 * matched in any case, nested tags are written back into the text as markup, so the whole inner
 * content becomes one string. The tag and value fields carry the element being read between
 * callbacks.
 */
package legacy.bd.framework.autoupdate;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class DataHandler extends DefaultHandler
{
    private String tag = null;
    /**
     * Raw map of element name to text; get casts values back to String.
     */
    private Map map = new HashMap();
    private static boolean verbose = false;
    private String value = "";

    public String get(String attribute) {
        return (String)map.get(attribute);
    }

    public void put(String attribute, String value) {
        map.put(attribute, value);
    }

    public String toString() {

        String s = "";
        String attr;

        for (Iterator it = map.keySet().iterator(); it.hasNext(); ) {
            attr = (String)it.next();
            s += attr + "={" + map.get(attr) + "} ";
        }

        return s;
    }

    public void startElement(
        String namespaceURI,
        String localName,
        String qName,
        Attributes atts)
        throws SAXException
    {
        if (verbose) {
            System.out.println(
                "startElement:  namespaceURI=" + namespaceURI +
                " localName=" + localName +
                " qName=" + qName
            );
        }
        // Example: for <features><b>x</b></features> the start of b adds "<b>", the text adds "x"
        // and the end of b adds "</b>", so features maps to "<b>x</b>".
        if (isFeatures(qName)) {
            tag = qName;
            value = "";
        } else if (isFeatures(tag)) {
            value += "<" + qName + ">";
        } else {
            // Any other element resets the buffer, so a parent's text that comes before a child is
            // dropped.
            tag = qName;
            value = "";
        }
    }

    public void characters(char[] ch, int start, int length)
        throws SAXException
    {
        String value = new String(ch, start, length);
        if (verbose) {
            System.out.println("characters: {" + value + "} (" + length + ")");
        }
        // Text can arrive in several chunks and is appended; only a chunk that is exactly one
        // newline is skipped, other whitespace is kept.
        if (length > 0 && !value.equals("\n")) {
            this.value += value;
        }
    }

    public void endElement(String namespaceURI, String localName, String qName)
        throws SAXException
    {
        if (verbose) {
            System.out.println(
                "endElement:  namespaceURI=" + namespaceURI +
                " localName=" + localName +
                " qName=" + qName
            );
        }

        if (isFeatures(qName)) {
            // An empty features element is stored as null, while other empty elements store "".
            map.put(tag, value.length() == 0 ? null : value);
            tag = null ; value = "";
        } else if (isFeatures(tag)) {
            value += "</" + qName + ">";
        } else {
            // After a child closes, tag is null, so a parent closing next stores its trailing text
            // under a null key.
            map.put(tag, value);
            tag = null ; value = "";
        }

    }

    boolean isFeatures(String s) {
        return "features".equalsIgnoreCase(s);
    }

}
