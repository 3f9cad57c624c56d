package legacy.bd.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Base of classes that keep settings in XML documents: creates, reads and writes DOM documents.
 * Documents are written without added whitespace, so the children of an element read back are
 * exactly the elements written.
 */
public abstract class XMLDocumentSaver {

    /**
     * A new document holding only an empty root element of the given name.
     */
    public static Document createTypelessDocument(String rootName) {
        Document doc = newDocument();
        doc.appendChild(doc.createElement(rootName));
        return doc;
    }

    /**
     * Parses the stream and closes it. Malformed or unreadable input throws SAXException.
     */
    public static Document getDocument(InputStream in) throws SAXException {
        try {
            // The inner finally closes the stream even when parsing fails; an IOException from
            // close also becomes SAXException.
            try {
                return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            } finally {
                in.close();
            }
        } catch (IOException ioe) {
            throw new SAXException(ioe);
        } catch (ParserConfigurationException pce) {
            // A factory that can't make a default builder is a setup problem, not bad input, so it
            // is unchecked.
            throw new IllegalStateException(pce);
        }
    }

    /**
     * Writes the document to the stream and closes it; failures become CompletionException.
     */
    public static void save(Document doc, OutputStream out) {
        try {
            try {
                Transformer t = TransformerFactory.newInstance().newTransformer();
                // Without INDENT set, no whitespace nodes are added, which the class relies on.
                t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
                t.transform(new DOMSource(doc), new StreamResult(out));
            } finally {
                // Closed even when the transform fails; a failing close is reported like a failing
                // write.
                out.close();
            }
        } catch (TransformerException te) {
            throw new CompletionException(te, "Failed to write XML document");
        } catch (IOException ioe) {
            throw new CompletionException(ioe, "Failed to write XML document");
        }
    }

    public static void save(Document doc, File file) {
        try {
            // A file that can't be opened fails here with its path; write failures inside carry
            // the general message.
            save(doc, new BufferedOutputStream(new FileOutputStream(file)));
        } catch (IOException ioe) {
            throw new CompletionException(ioe, "Failed to write " + file.getPath());
        }
    }

    /**
     * Shared by createTypelessDocument; configuration failures are unchecked, as in getDocument.
     */
    static Document newDocument() {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException pce) {
            throw new IllegalStateException(pce);
        }
    }
}
