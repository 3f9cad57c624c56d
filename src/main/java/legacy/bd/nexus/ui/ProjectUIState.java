/*
 * Saves and restores a project's UI state as uistate.xml in the project's root directory. store
 * writes one XML document holding the sample table state, the factor enrichment state, the file
 * loader's data and probe type, and a set of free-form name/value properties. load reads the same
 * sections back into this object's fields. The getters hand out the live state objects, so changes
 * made through them are what the next store writes.
 */
package legacy.bd.nexus.ui;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import legacy.bd.nexcommon.ui.FactorEnrichmentState;
import legacy.bd.nexus.data.Project;
import legacy.bd.nexus.ui.loader.SampleTableState;
import legacy.bd.util.CompletionException;
import legacy.bd.util.XMLDocumentSaver;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * <p>The project UI state holds the UI state for a project.</p>
 */

public class ProjectUIState {
    private static final String STATE_FILE = "uistate.xml";
     private static final String GEN_PROPS = "genereal-properties";
    private static final String VALUE = "value";
    private static final String NAME = "name";
    private static final String PROP = "prop";
    private SampleTableState sampleTableState = new SampleTableState();
    private FactorEnrichmentState factorEnrichmentState = new FactorEnrichmentState();
    private String dataType;
    private String probeType;
    /**
     * Written as prop elements with name and value attributes inside the properties section.
     */
    private Properties justProperties = new Properties();

    public void store(Project proj) {
        boolean success = false;
        FileOutputStream fos = null;
        File theFile = new File(proj.rootDir(), STATE_FILE);
        // The stream is opened before the try, so an open failure is reported as
        // CompletionException without the cleanup below running.
        try {
            fos = new FileOutputStream(theFile);
        } catch (FileNotFoundException fnf) {
            throw new CompletionException(fnf);
        }
        try {
            Document doc = XMLDocumentSaver.createTypelessDocument("ui_state");
            Element sState = sampleTableState.createDocNode(doc);
            Element docRoot = doc.getDocumentElement();
            docRoot.appendChild(sState);

            Element feState = factorEnrichmentState.createNode(doc);
            docRoot.appendChild(feState);

            Element fldElement = doc.createElement("FileLoaderDialog");
            fldElement.setAttribute("DataType", dataType);
            fldElement.setAttribute("ProbeType", probeType);
            docRoot.appendChild(fldElement);

            docRoot.appendChild(propertiesElement(doc));
            XMLDocumentSaver.save(doc, fos);
            success = true;
        } finally {
            // On any failure while building or saving, the stream is closed and the partly written
            // file is deleted, so no truncated state file is left behind.
            try { fos.close(); } catch (IOException ioe) {}
            if (!success && theFile.exists()) theFile.delete();
        }
    }

    public void load(Project proj) {
        File file = new File(proj.rootDir(), STATE_FILE);
        // With no saved state, every field keeps its current value.
        if (!file.exists()) return;

        try {
            FileInputStream stream = new FileInputStream(file);
            Document doc = XMLDocumentSaver.getDocument(stream);

            Element docRoot = doc.getDocumentElement();
            // getElementsByTagName searches all descendants, so exactly one table element anywhere
            // under the root is required; otherwise an IllegalStateException is thrown.
            NodeList tabNodes = docRoot.getElementsByTagName("table");
            if (tabNodes.getLength() != 1)
                throw new IllegalStateException("length=" + tabNodes.getLength());
            Element sTableElem = (Element) tabNodes.item(0);
            sampleTableState.restoreState(sTableElem);

            NodeList nodeList = docRoot.getElementsByTagName("FactorEnrichment");
            // Passes the first FactorEnrichment element to restore, or null if there is none.
            factorEnrichmentState.restore((Element) nodeList.item(0));

            nodeList = docRoot.getElementsByTagName("FileLoaderDialog");
            // The loader section is optional; without exactly one such element, dataType and
            // probeType keep their values.
            if ((nodeList != null) && (nodeList.getLength() == 1)){
                Element fldElement = (Element) nodeList.item(0);
                dataType = fldElement.getAttribute("DataType");
                probeType = fldElement.getAttribute("ProbeType");
            }
             NodeList propNodes = docRoot.getElementsByTagName(GEN_PROPS);
            if (tabNodes.getLength() != 1)
                throw new IllegalStateException("length=" + tabNodes.getLength());
            Element propElem = (Element) propNodes.item(0);
            // A file without a properties section leaves the properties unchanged.
            if (propElem != null){
                buildProperties(propElem);
            }

        } catch (FileNotFoundException fnfe) {
            return;
        } catch (SAXException se) {
            // Malformed XML is reported together with the file path.
            throw new CompletionException(se, "Corrupted file\n" + file.getPath());
        }
    }

    /**
     * Adds each prop element's name and value to the existing properties; keys already present are
     * overwritten and other keys are kept, since nothing is cleared first.
     */
    private void buildProperties(Element elem){
        NodeList propNodes = elem.getElementsByTagName(PROP);
        for(int i=0; i < propNodes.getLength(); i++){
            Element forProp = (Element)propNodes.item(i);
            justProperties.put(forProp.getAttribute(NAME), forProp.getAttribute(VALUE));
        }

    }
    //Add in properties
    private Element propertiesElement(Document doc) {
        // Builds one prop element per key, writing the key through toString and its value through
        // getProperty.
        Element props = doc.createElement(GEN_PROPS);

        for(Object key: justProperties.keySet()) {
			Element aProp = doc.createElement(PROP);
			aProp.setAttribute(NAME, key.toString());
			aProp.setAttribute(VALUE, justProperties.getProperty(key.toString()));
			props.appendChild(aProp);
		}
        return props;
    }

    public SampleTableState getSampleTableState() {
        return sampleTableState;
    }

    public FactorEnrichmentState getFactorEnrichmentState() {
        return factorEnrichmentState;
    }
    public void setDataType(String dataType){
        this.dataType = dataType;
    }
        public void setProbeType(String probeType){
        this.probeType = probeType;
    }
        public String getDataType(){
        return dataType;
    }
    public String getProbeType(){
        return probeType;
    }
    public Properties getProperties(){
        return justProperties;
    }

}
