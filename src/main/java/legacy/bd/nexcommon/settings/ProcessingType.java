/*
 * Contract for a named processing configuration made of steps, each with a StepAdapter, with XML
 * save and restore, validation, an id, a description and cloning.
 */
package legacy.bd.nexcommon.settings;

import legacy.bd.nexcommon.DataDescriptor;
import legacy.bd.ui.table.ParamValues;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public
interface ProcessingType {
    String getName();

    String[] getStepNames();

    StepAdapter getStepAdapter(String step);

    Object getStepAdapterOperation(String stepAdapter);

    boolean containsStepAdapter(String step);

    Object getParamValue(String param);

    ParamValues getParamTableModel(boolean viewMode);

    // Reset the ProcessingType to this set of values
    String restore(Element el);

    void validateState();

    /**
     * ProcessingTypeStorage calls this once per type on one shared document and ignores the
     * returned value.
     */
    public Document save(Document doc);

    public void clearParamValues();

    void validateDescriptor(DataDescriptor cdd);

    void setId(String value);

    String getId();

    void setDescription(String value);

    String getDescription();
    
    ProcessingType createClone();
}
