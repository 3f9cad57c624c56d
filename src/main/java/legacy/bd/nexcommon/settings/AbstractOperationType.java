/*
 * Holds a named operation's parameter table and gives typed reads and writes of its values, while
 * subclasses supply the operation itself through getOperation. Parameters are declared with
 * addParam or addParamValue, then filled from saved XML by restoreParameters. That method reports
 * any declared parameters the XML did not set and any saved parameters that are no longer
 * declared. validateState names the first parameter still without a value. Equality depends only
 * on the runtime class and the parameter table, not on name or description.
 */
package legacy.bd.nexcommon.settings;

import java.util.ArrayList;

import legacy.bd.ui.table.ParamValue;
import legacy.bd.ui.table.ParamValues;
import legacy.bd.util.CompletionException;
import legacy.bd.util.HtmlUtil;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public abstract class AbstractOperationType<Op> implements OperationType<Op> {
    protected String name;
    protected String desc;
    
    /**
     * Per-operation parameter table; every value accessor below delegates to it.
     */
    protected ParamValues paramValues;

    /**
     * Step-level table stored through setStepParamValues; nothing in this class reads it, so it
     * exists for subclasses.
     */
    protected ParamValues stepParamValues;
    
    /**
     * Leaves paramValues null, so every parameter method throws NullPointerException until a
     * subclass assigns a table.
     */
    AbstractOperationType() {
    }

    public AbstractOperationType(String name, String desc) {
        this.name = name;
        this.desc = desc;
        paramValues = new ParamValues();
    }

    public AbstractOperationType(String name) {
        this(name, "");
    }
    
    public void setViewMode(boolean viewMode) {
        paramValues.setViewMode(viewMode);
    }
    
    public String getName() {
        return name;
    }
    
    /**
     * Defaults to the internal name; subclasses can override it to show something else.
     */
    public String getDisplayName() {
        return name;
    }
    
    public String getDesc() {
        return desc;
    }
    
    public void setStepParamValues(ParamValues stepPVs) {
        stepParamValues = stepPVs;
    }
    
    /**
     * The name doubles as the display name, and the value goes into no group.
     */
    public ParamValue addParamValue(String name, Object value) {
        return addParamValue(name, name, value);
    }
    
    public ParamValue addParamValue(String name, String displayName, Object value) {
        return paramValues.addParamValue(name, displayName, value, null);
    }

    public ParamValue addParamValue(String name, String displayName, Object value, String groupName) {
        return paramValues.addParamValue(name, displayName, value, groupName);
    }
    
    public void addParam(String name, Class cl) {
        paramValues.addParam(name, cl);
    }
    
    public void removeParam(String name) {
        paramValues.removeParam(name);
    }
    
    abstract public Op getOperation();
    
    public Object valueOf(String paramName) {
        return paramValues.getValue(paramName);
    }
    
    public void setValue(String paramName, Object value) {
        paramValues.setValue(paramName, value);
    }
    
    /**
     * Casts the raw stored value to Number, so a null value throws NullPointerException and a
     * non-Number value throws ClassCastException; the same holds for getIntValue.
     */
    public double getDoubleValue(String paramName) {
        return ((Number)valueOf(paramName)).doubleValue();
    }
    
    public int getIntValue(String paramName) {
        return ((Number)valueOf(paramName)).intValue();
    }    
    
    public String getStringValue(String paramName) {
        return paramValues.getStringValue(paramName);
    }
    
    public boolean getBooleanValue(String name) {
        return paramValues.getBooleanValue(name);
    }
    
    public Class typeOfParam(String paramName) {
        return paramValues.getTypeOf(paramName);
    }
    
    public String[] getParamNames() {
        return paramValues.getParamNames();
    }
    
    public Boolean isSelected(String paramName) {
        return paramValues.isSelected(paramName);
    }
    
    public Object[] getRestrictedValues(String paramName) {
        return paramValues.getRestirctedValues(paramName);
    }
    
    public ParamValues getParamTableModel() {
        return paramValues;
    }
    
    /**
     * Walks the table in index order and stops at the first null value, returning for example
     * "Blur->Undefined radius"; null means every parameter has a value.
     */
    public String validateState() {
        int pvCnt = paramValues.getPVCount();
        for(int i = 0; i < pvCnt; i++) {
            ParamValue pv = paramValues.getAt(i);
            if(pv.getValue() == null) {
                return getName() + "->" + "Undefined " + pv.getName();
            }
        }
        return null;
    }
    
    public void clearParamValues() {
        paramValues.clearValues();
    }
    
    /**
     * Same runtime class plus equal parameter tables is enough; name, desc and stepParamValues are
     * ignored.
     */
    public boolean equals(Object other) {
        if(other == null || !getClass().equals(other.getClass())) {
            return false;
        }
        return paramValues.equals(((AbstractOperationType)other).paramValues);
    }
    
    /**
     * Clearing change states first means that, after the loop, getUnchangedParamNames lists
     * declared parameters the XML never set, and these are reported as Added; getElementsByTagName
     * also matches param elements nested at any depth.
     */
    public String restoreParameters(Element el) {
        paramValues.clearChangeStates();
        ArrayList<String> obsolete = new ArrayList<String>();
        NodeList params = el.getElementsByTagName("param");
        int cnt = params.getLength();
        for(int i = 0; i < cnt; i++) {
            Element pe = (Element)params.item(i);
            if(!pe.getTagName().equals("param")) {
                throw new CompletionException("Wrong tag - " + pe.getTagName());
            }
            String pn = pe.getAttribute("name");
            String pv = pe.getAttribute("value");
            String selected = pe.getAttribute("selected");
            if(pn == null || pv == null) {
                throw new CompletionException("Wrong param tag");
            }
            if(paramValues.paramExists(pn)) {
                setValue(pn, pv);
                // An absent or empty selected attribute leaves the current selection untouched.
                if(selected != null && !selected.isEmpty()) {
                    paramValues.getByName(pn).setSelected(Boolean.parseBoolean(selected));
                }
            }
            else {
                // Saved parameters no longer declared are kept only for the report, as
                // "name=value".
                obsolete.add(pn + "=" + pv);
            }
        }
        // Notifies table views so they redraw with the restored values.
        paramValues.fireTableStructureChanged();
        String[] added = paramValues.getUnchangedParamNames();
        // Null means the saved set matched the declared set exactly; otherwise an HTML report
        // headed by the bold operation name lists the Added and Obsolete entries.
        if(added.length <= 0 && obsolete.size() <= 0) {
            return null;
        }
        String message = "Operation " + HtmlUtil.strong(name) + "<BR>";
        if(added.length > 0) {
            message += "Added:" + HtmlUtil.getHtmlList(added);
        }
        if(obsolete.size() > 0) {
            message += "Obsolete:" +HtmlUtil.getHtmlList(obsolete.toArray(new String[0]));
        }
        return message;
    }
    
    /**
     * Stops at the first param element, at any depth, whose name attribute matches exactly.
     */
    protected boolean hasParam(Element el, String param) {
        NodeList params = el.getElementsByTagName("param");
        int cnt = params.getLength();
        boolean paramFound = false;
        for(int i = 0; i < cnt && !paramFound; i++) {
            Element pe = (Element)params.item(i);
            if(pe.getTagName().equals("param") && pe.getAttribute("name").equals(param)) {
                paramFound = true;
            }
        }
        return paramFound;
    }

    /**
     * Returns the value of the first matching param element, or null when none matches; a match
     * with no value attribute yields the empty string under DOM rules.
     */
    protected String getParam(Element el, String param) {
        NodeList params = el.getElementsByTagName("param");
        for(int i = 0; i < params.getLength(); i++) {
            Element pe = (Element)params.item(i);
            if(pe.getTagName().equals("param") && pe.getAttribute("name").equals(param)) {
                return pe.getAttribute("value");
            }
        }
        return null;
    }
}
