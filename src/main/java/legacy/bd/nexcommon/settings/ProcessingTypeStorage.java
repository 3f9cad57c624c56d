/*
 * Loads and saves processing types as XML. Loading reads the root element's name attribute,
 * fetches that type from the registry and restores it from the element. Saving writes one document
 * holding an optional last-selected marker followed by each registered type.
 */
package legacy.bd.nexcommon.settings;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import legacy.bd.util.CompletionException;
import legacy.bd.util.XMLDocumentSaver;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class ProcessingTypeStorage extends XMLDocumentSaver {
  public static final String LAST_SELECTED_TYPE = "Last_Selected";

  public static String getSettingsType(Document document) {
    Element el = document.getDocumentElement();
    return  el.getAttribute(OperationType.NAME);
  }

  public static <T extends ProcessingType> T loadSingle(ProcessingTypes<T> types, File f)
    throws SAXException, IOException {
    return loadSingle(types, new BufferedInputStream(new FileInputStream(f)));
  }

  /**
   * The registry's own instance is restored in place and returned, so other holders of it see the
   * new values. The lookup uses the root element's name attribute.
   */
  public static <T extends ProcessingType> T loadSingle(ProcessingTypes<T> types, InputStream is)
    throws SAXException {

    Document doc  = XMLDocumentSaver.getDocument(is);
    Element  el   = doc.getDocumentElement();
    String   name = el.getAttribute(OperationType.NAME);
    T st          = types.get(name);
    st.restore(el);

    return st;
  }

  /**
   * The root element is NexusSettings. A non-null lastSelected adds a Last_Selected child whose
   * type attribute names it, then each type saves into the same document in getProcessingTypeNames
   * order.
   */
  public static <T extends ProcessingType> void saveAllTypes(String lastSelected, ProcessingTypes<T> procTypes,
                                                             File outputFile)
    throws FileNotFoundException {
    Document ptRoot   = createTypelessDocument("NexusSettings");
    Element  rootElem = ptRoot.getDocumentElement();
    if (lastSelected != null) {
      Element te = ptRoot.createElement(LAST_SELECTED_TYPE);
      te.setAttribute("type", lastSelected);
      rootElem.appendChild(te);
    }

    String[] typeNames = procTypes.getProcessingTypeNames();

    for (String ptn : typeNames) {
      procTypes.get(ptn).save(ptRoot);
    }

    XMLDocumentSaver.save(ptRoot, new BufferedOutputStream(new FileOutputStream(outputFile)));
  }

  /**
   * Writes with no last-selected marker and rethrows FileNotFoundException as an unchecked
   * CompletionException.
   */
  public static <T extends ProcessingType> void createSettings(ProcessingTypes<T> procTypes, File f) {
    try {
      ProcessingTypeStorage.saveAllTypes(null, procTypes, f);
    } catch (FileNotFoundException fnf) {
      throw new CompletionException(fnf);
    }
  }

  /**
   * A missing or unreadable file becomes an unchecked CompletionException.
   */
  public static Document getDocument(File f) throws SAXException {
    try {
      InputStream is = new BufferedInputStream(new FileInputStream(f));
      // The inner finally closes the stream whether parsing succeeds or throws, and a failure to
      // close joins the IOException path.
      try {
        return getDocument(is);
      } finally {
        is.close();
      }
    } catch (IOException ioe) {
      throw new CompletionException(ioe);
    }
  }
}
