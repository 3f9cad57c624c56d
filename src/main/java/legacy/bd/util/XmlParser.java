package legacy.bd.util;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;

/**
 * Reads XML files into DOM documents. A file that can't be read or parsed throws
 * CompletionException naming the file.
 */
public class XmlParser {

    /**
     * @param handler receives parse warnings and errors; null keeps the parser's default
     */
    public Document parseDomFile(File file, ErrorHandler handler) {
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            if (handler != null)
                builder.setErrorHandler(handler);
            return builder.parse(file);
        } catch (SAXException se) {
            // Parse errors, including ones the handler rethrows, end up here.
            throw new CompletionException(se, "Corrupted file\n" + file.getPath());
        } catch (IOException ioe) {
            throw new CompletionException(ioe, "Failed to read file " + file.getPath());
        } catch (ParserConfigurationException pce) {
            // A builder that can't be configured is not the file's fault, so it stays unchecked.
            throw new IllegalStateException(pce);
        }
    }

    public Document parseDomFile(String fileName, ErrorHandler handler) {
        // A relative name resolves against the working directory.
        return parseDomFile(new File(fileName), handler);
    }
}
