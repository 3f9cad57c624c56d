/*
 * Models a processing type: a name, an optional id and description, its own parameter table, and
 * an ordered array of StepAdapter objects whose names are mirrored in stepNames. save first
 * validates every step, then writes the type as an XML element with its attributes, one procParam
 * per type parameter and one node per step. restore reads that element back, matches steps by
 * name, marks declared steps missing from the XML, and returns an HTML report of parameter
 * changes. createClone chains save and restore through a fresh instance of the runtime class.
 * Equality compares class, name and the per-step adapters.
 */
package legacy.bd.nexcommon.settings;

import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import legacy.bd.nexcommon.DataDescriptor;
import legacy.bd.ui.table.ParamValue;
import legacy.bd.ui.table.ParamValues;
import legacy.bd.util.CompletionException;
import legacy.bd.util.HtmlUtil;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public abstract class AbstractProcessingType implements ProcessingType {
    
    /**
     * Root tag written by save; subclasses change it by overriding getTagName.
     */
    private static final String PROCT = "ProcessingType";
    
    private static final String DESC = "description";

    /**
     * Type-level parameters, saved as procParam elements, separate from each step's own
     * parameters.
     */
    protected ParamValues typeParamValues = new ParamValues();
    
        String name;

        String id;
        
        // Processing type description
        String description;

        /**
         * Parallel to steps by index and rebuilt only in setStepAdapters; setStep replaces an
         * adapter in place and leaves this array as is.
         */
        String[] stepNames;

        StepAdapter[] steps;

        /**
         * Starts with empty arrays so lookups, loops and equals work before any steps are set.
         */
        protected AbstractProcessingType(String name) {
            this.name = name;
            steps = new StepAdapter[0];
            stepNames = new String[0];
        }

        protected AbstractProcessingType(String name, StepAdapter[] theSteps) {
            this(name);
            setStepAdapters(theSteps);
        }
        
        /* 
         * @see java.lang.Object#equals(java.lang.Object)
         */
        @Override
        public boolean equals(Object other) {
            // For each of this instance's step names, both sides must have an adapter of that name
            // and the two must be equal; id, description and typeParamValues do not take part.
            if(other == null || !other.getClass().equals(getClass())) {
                return false;
            }
            AbstractProcessingType otherPt = (AbstractProcessingType)other;
            if(!otherPt.name.equals(name) || stepNames.length != otherPt.stepNames.length) {
                return false;
            }
            for(String adapterName: stepNames) {
                StepAdapter myAdapter = getStepAdapter(adapterName);
                StepAdapter otherAdapter = otherPt.getStepAdapter(adapterName);
                if(myAdapter == null || otherAdapter == null ||
                        !myAdapter.equals(otherAdapter)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * save calls validateState, so cloning an incomplete type fails. newInstance needs an
         * accessible no-arg constructor. The clone's name comes from that constructor, because
         * restore never reads the name attribute. Every failure is rethrown as RuntimeException.
         */
        public AbstractProcessingType createClone() {
            Document doc = save(null);
            try {
                AbstractProcessingType result = getClass().newInstance();
                result.restore(doc.getDocumentElement());
                return result;
            }
            catch(Exception ex) {
                throw new RuntimeException(ex);
            }
        }
        
        /**
         * Keeps the given array itself and rebuilds stepNames from it in the same order.
         */
        protected void setStepAdapters(StepAdapter[] theSteps) {
            steps = theSteps;
            stepNames = new String[steps.length];
            for (int i = 0; i < stepNames.length; i++) {
                stepNames[i] = steps[i].getName();
            }
        }

        public String getName() {
            return name;
        }
        
        public String getId() {
            return id;
        }
        
        public void setId(String id) {
            this.id = id;
        }
        
        public String getDescription() {
            return description;
        }
        
        public void setDescription(String desc) {
            description = desc;
        }
        
        /**
         * pos must lie within the current steps array, or an ArrayIndexOutOfBoundsException is
         * thrown.
         */
        public void setStep(int pos, StepAdapter adapt) {
            steps[pos] = adapt;
        }
        
        public void addParamValue(String name, Object value) {
            typeParamValues.addParamValue(name, value);
        }

        public void addParam(String name, Class type) {
            typeParamValues.addParam(name, type);
        }
        
        public Object getParamValue(String name) {
            return typeParamValues.getValue(name);
        }

        private void setParamValue(String name, String value) {
            typeParamValues.setValue(name, value);
        }
        
        /**
         * Switches view mode on the shared table before returning it, so the setting applies to
         * every holder of that table.
         */
        public ParamValues getParamTableModel(boolean view) {
            typeParamValues.setViewMode(view);
            return typeParamValues;
        }

        public final String[] getStepNames() {
            return stepNames;
        }
        
        /**
         * @param step - step name
         */
        public StepAdapter getStepAdapter(String step) {
            // Linear search returning the first adapter with the exact name, or null.
            for(StepAdapter ad: steps) {
                if(ad.getName().equals(step)) {
                    return ad;
                }
            }
            return null;
        }

        public Object getStepAdapterOperation(String step) {
            StepAdapter sa = getStepAdapter(step);
            return sa == null ? null : sa.getOperation();
        }

        public boolean containsStepAdapter(String step) {
            for(StepAdapter ad: steps) {
                if(ad.getName().equals(step)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Throws at the first adapter that reports a problem, prefixing the type name as
         * "name->message"; it returns normally when every step is valid.
         */
        public void validateState() {
            for(StepAdapter st: steps) {
                String adaptVal = st.validateState();
                if(adaptVal != null) {
                    throw new CompletionException(getName() + "->" + adaptVal);
                }
            }            
        }
        
        /**
         * With a null rootDoc, a new document is created whose root element is this type.
         * Otherwise the element is appended under the given document's root, so several types can
         * share one document. In both cases the same document is returned.
         */
        public Document save(Document rootDoc) {
            try {
                Element root = null;
                Document doc = null;
                validateState();
                if(rootDoc == null) {
                    doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().getDOMImplementation().
                            createDocument(null, getTagName(), null);             
                    root = doc.getDocumentElement();
                }
                else {
                    doc = rootDoc;
                    root = doc.createElement(getTagName());
                    doc.getDocumentElement().appendChild(root);
                }
                root.setAttribute("name", getName());
                // id and description are written only when set.
                if(id != null) {
                    root.setAttribute("id", id);
                }
                if(description != null) {
                    root.setAttribute(DESC, description);
                }
                for(int i = 0; i < typeParamValues.getPVCount(); i++) {
                    ParamValue pv = typeParamValues.getAt(i);
                    Element paramElem = doc.createElement("procParam");
                    paramElem.setAttribute("name", pv.getName());
                    // A null value is saved as an empty string, and selected is written only when
                    // the parameter has a selection state.
                    if(pv.getValue() != null) {
                        paramElem.setAttribute("value", pv.getValue().toString());
                    }
                    else {
                        paramElem.setAttribute("value", "");
                    }
                    Boolean sel = pv.isSelected();
                    if(sel != null) {
                        paramElem.setAttribute("selected", Boolean.toString(sel));
                    }
                    root.appendChild(paramElem);
                }
                // Each adapter builds its own element, in steps order.
                for(StepAdapter step: steps) {
                    Element node = step.createDocNode(doc);
                    root.appendChild(node);
                }
                return doc;
            }
            catch(DOMException ex) {
                throw new RuntimeException(ex);
            }
            catch(ParserConfigurationException ex) {
                throw new RuntimeException(ex);
            }
        }

        public String restore(Element el) {
            // DOM returns an empty string for a missing attribute, so after restore id and
            // description are empty rather than null when absent.
            id = el.getAttribute("id");
            description = el.getAttribute(DESC);
            String pts = HtmlUtil.tag("H4", "Processing type: " + name);
            NodeList nodes = el.getElementsByTagName("procParam");
            String result = setParams(nodes);
            // The Processing type heading is added only when the parameter report is non-empty.
            if(result.length() > 0) {
                result = pts + "<BR>" + "Parameters <BR> " + result;
            }
            nodes = el.getElementsByTagName("step");
            int st = nodes.getLength();
            // Starts with every declared step name; each one found in the XML is removed, so the
            // leftovers are the steps absent from the saved settings.
            ArrayList<String> stepNameList = new ArrayList<String>(stepNames.length);
            for(String stepName: stepNames) {
                stepNameList.add(stepName);
            }
            for(int i = 0; i < st; i++) {
                Element stel = (Element)nodes.item(i);
                String stepName = stel.getAttribute("name");
                stepNameList.remove(stepName);
                StepAdapter step = getStepAdapter(stepName);
                // Step elements with no matching adapter are skipped silently.
                if(step != null) {
                    String msg = step.restoreOperation(stel);
                    if(msg != null && msg.length() > 0) {
                        // The first step message opens with the heading when there was no
                        // parameter report; later ones are separated by <BR>. For example,
                        // unchanged parameters plus one message m give heading followed by m.
                        if(result.length() == 0) {
                            result = pts;
                        }
                        else {
                            result += "<BR>";
                        }
                        result += msg;
                    }
                }
            }
            // Declared steps missing from the XML are flagged through their adapters.
            for(String stepName: stepNameList) {
                getStepAdapter(stepName).setStepAbstentStatus();
            }
            return result;
        }
        
        /**
         * Returns an empty string when every declared parameter was set and none were unknown. As
         * in restoreParameters, clearing change states first lets getUnchangedParamNames report
         * the declared parameters the XML left unset.
         */
        protected String setParams(NodeList nodes) {
            String message = "";
            typeParamValues.clearChangeStates();
            ArrayList<String> obsolete = new ArrayList<String>();
            int cnt = nodes.getLength();
            for(int i = 0; i < cnt; i++) {
                Element el = (Element)nodes.item(i);
                String name = el.getAttribute("name");
                String value = el.getAttribute("value");
                String selected = el.getAttribute("selected");
                if(typeParamValues.paramExists(name)) {
                    setParamValue(name, value);
                    if(selected != null && !selected.isEmpty()) {
                        typeParamValues.getByName(name).setSelected(Boolean.parseBoolean(selected));
                    }
                }
                else {
                    obsolete.add(name + "=" + value);
                }
            }
            String[] added = typeParamValues.getUnchangedParamNames();
            if(added.length > 0 || obsolete.size() > 0) {
                if(added.length > 0) {
                    message += "Added:" + HtmlUtil.getHtmlList(added);
                }
                if(obsolete.size() > 0) {
                    message += "Obselete:" 
                        + HtmlUtil.getHtmlList(obsolete.toArray(new String[0]));
                }
            }
            return message;
        }
        
        /**
         * Both objects must share the runtime class, and this one must have the step, or
         * IllegalArgumentException is thrown. The result is equals between the two adapters'
         * selected operation types.
         */
        public boolean operationMatches(AbstractProcessingType other, String stepName) {
            if(getClass() != other.getClass()) {
                throw new IllegalArgumentException("Type " + getClass() + " differs " + 
                        other.getClass());
            }
            StepAdapter forThis = getStepAdapter(stepName);
            StepAdapter forOther = other.getStepAdapter(stepName);
            if(forThis == null) {
                throw new IllegalArgumentException("Wrong step " + stepName +
                        " for processing type " + getClass());
            }
            OperationType forThisOperationType = forThis.getSelectedOperationType();
            OperationType forOtherOperationType = forOther.getSelectedOperationType();
            return forThisOperationType.equals(forOtherOperationType);
        }
        
        /**
         * Clears type-level values and then every step's values.
         */
        @Override
        public void clearParamValues() {
            typeParamValues.clearValues();
            for(StepAdapter step: steps) {
                step.clearParamValues();
            }
        }

        protected String getTagName() {
            return PROCT;
        }
        
        /**
         * Accepts any descriptor; subclasses override it to add checks.
         */
        @Override
        public void validateDescriptor(DataDescriptor dd) {
        }
 }
