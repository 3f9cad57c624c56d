/*
 * Represents one processing step: a fixed list of alternative operation types, one of them
 * selected, plus a table of parameters shared by the whole step. The selected operation is built
 * together with those shared values. Every change of selection goes through setOperationType,
 * whether it comes from the constructor, stored XML or the absent-step fallback. createDocNode
 * writes the step as a "step" XML element. restoreOperation reads it back, common parameters first
 * and then the selected operation's own ones, and reports added or dropped parameters as an HTML
 * message. A table listener registered once is carried over to each operation selected later.
 */
package legacy.bd.nexcommon.settings;

import java.util.ArrayList;

import javax.swing.event.TableModelListener;

import legacy.bd.ui.UIClient;
import legacy.bd.ui.table.ParamValues;
import legacy.bd.util.CompletionException;
import legacy.bd.util.HtmlUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * T is the type of object the selected operation type builds and getOperation returns.
 */
public class StepAdapter<T> {

    public static final String STEP = "step";
    public static final String OPER = "operation";
    /**
     * Tag of the child elements that hold step-wide parameters; the selected operation's own
     * parameters use "param" elements in the same step element.
     */
    private static final String COMMON_PARAM = "common_param";

    private String name;
    private String displayName;
    /**
     * Kept in the same order as operations, so indexOf on this list gives the array index of an
     * operation; duplicate names are rejected when it is filled.
     */
    private ArrayList<String> operationNames;
    /**
     * Null only when the step has no operations; in view mode it can hold an ObsoleteOperationType
     * for a stored name that is not in operations.
     */
    protected OperationType<T> current;
    private OperationType<T>[] operations;
    private ParamValues commonParamValues;
    private boolean viewMode;
    /**
     * Name chosen by setStepAbstentStatus; the constructors without this argument leave it null,
     * and setOperationType ignores null.
     */
    private String operationWhenStepAbsent;
    /**
     * Remembered so that setOperationType can attach it to each operation selected after
     * registration.
     */
    private TableModelListener stepListener;

    public StepAdapter(final String name, OperationType<T>[] ops, String operationWhenStepAbsent) {
        this(name, ops);
        this.operationWhenStepAbsent = operationWhenStepAbsent;
    }

    public StepAdapter(String name, OperationType<T>[] ops) {
        this(name, name, ops);
    }

    public StepAdapter(String name, String displayName, OperationType<T>[] ops) {
        this.name = name;
        this.displayName = displayName;
        operations = ops;
        operationNames = new ArrayList<String>(ops.length);
        for (OperationType<T> opt : operations) {
            String on = opt.getName();
            // Two operations with the same name would make lookups by name ambiguous, so the
            // constructor fails instead.
            if(operationNames.contains(on))
                throw new IllegalArgumentException();
            operationNames.add(on);
        }
        // The first operation starts as the selection; with an empty array current stays null and
        // only common parameters apply.
        if (operations.length > 0) {
            setOperationType(operations[0].getName());
        }
    }

    /**
     * Registers one listener on both the common table and the current operation's table, and keeps
     * it for later selections, so a parent panel hears edits in either.
     */
    public void addAccumulatedTableModelListener(TableModelListener listener) {
        ParamValues commonParams = getCommonParamValues();
        if (commonParams != null) {
            commonParamValues.addTableModelListener(listener);
        }
        if (current != null) {
            current.getParamTableModel().addTableModelListener(listener);
        }
        this.stepListener = listener;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof StepAdapter)) {
            return false;
        }
        StepAdapter otherAdapter = (StepAdapter) other;
        if (!name.equals(otherAdapter.name)) {
            return false;
        }
        if (operations.length > 0) {
            // Steps are equal when the names, the selected operation (by name and by its own
            // equals) and the common values all match; with no operations only name and common
            // values count.
            return (current != null && otherAdapter.current != null) && current.getName().equals(otherAdapter.current.getName()) && current.equals(otherAdapter.current) && getCommonParamValues().equals(otherAdapter.getCommonParamValues());
        } else {
            return getCommonParamValues().equals(otherAdapter.getCommonParamValues());
        }
    }

    public String getName() {
        return name;
    }
    
    public String displayName() {
        return displayName;
    }

    public void setViewMode(boolean viewMode) {
        this.viewMode = viewMode;
    }

    public boolean isViewMode() {
        return viewMode;
    }

    /**
     * Created lazily, so callers get an empty table instead of null; the current view mode is
     * pushed on every call because setViewMode only stores the flag.
     */
    public ParamValues getCommonParamValues() {
        if (commonParamValues == null) {
            commonParamValues = new ParamValues();
        }
        commonParamValues.setViewMode(viewMode);
        return commonParamValues;
    }

    /**
     * Requires a selected operation; an ObsoleteOperationType has no index, so that case ends in
     * IllegalStateException with its name.
     */
    public int getSelectedOperationIndex() {
        for (int i = 0; i < operations.length; i++) {
            if (operations[i].getName().equals(current.getName())) {
                return i;
            }
        }
        throw new IllegalStateException(current.getName());
    }

    public String[] getOperationNames() {
        return operationNames.toArray(new String[0]);
    }

    public OperationType<T> getSelectedOperationType() {
        return current;
    }

    public T getOperation() {
        // The step's common values are handed to the operation type before it builds, so the
        // result sees both sets of parameters; on an ObsoleteOperationType both calls throw
        // UnsupportedOperationException.
        current.setStepParamValues(commonParamValues);
        return current.getOperation();
    }

    public OperationType<T>[] getAllOperationTypes() {
        return operations;
    }

    /**
     * Null means nothing to report; a message is returned only when operations exist but none is
     * selected, otherwise the selected operation decides.
     */
    public String validateState() {
        if (current == null) {
            if (operations.length > 0) {
                return getName() + "->" + "No operation is defined for " + name;
            } else {
                return null;
            }
        }
        return current.validateState();
    }

    public void setOperationType(String s) {
        // Null, empty or already selected names leave the selection and its listeners untouched.
        if (s != null && s.length() > 0 && !(current != null && current.getName().equals(s))) {
            int index = operationNames.indexOf(s);
            if (index >= 0) {
                current = operations[index];
            } else if (viewMode) {
                current = new ObsoleteOperationType(s);
            } else {
                // When editing, an unknown name falls back to the first operation, for example a
                // stored "X" not among ["A","B"] selects "A".
                current = operations[0];
            }
            current.setViewMode(viewMode);
            // The step listener is added to the new operation's table, and a data-changed event is
            // fired so the listening panel refreshes at once.
            if (stepListener != null) {
                current.getParamTableModel().addTableModelListener(stepListener);
                current.getParamTableModel().fireTableDataChanged();
            }
        }
    }

    /**
     * Stand-in for an operation name that is no longer known; it only keeps
     * the stored parameters so they can be shown in view mode.
     */
    private static class ObsoleteOperationType implements OperationType {

        /**
         * Reported as both name and display name, since no display text is known for it.
         */
        String name;
        ParamValues paramValues;

        ObsoleteOperationType(String opName) {
            this.name = opName;
            paramValues = new ParamValues();
        }

        @Override
        public String[] getParamNames() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public Object[] getRestrictedValues(String paramName) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public Object valueOf(String paramName) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public Boolean isSelected(String paramName) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public void setValue(String paramName, Object value) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getDisplayName() {
            return name;
        }

        @Override
        public String getDesc() {
            return "";
        }

        @Override
        public void setViewMode(boolean viewMode) {
        }

        @Override
        public Object getOperation() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public ParamValues getParamTableModel() {
            return paramValues;
        }

        @Override
        public String validateState() {
            return null;
        }

        @Override
        public String restoreParameters(Element el) {
            // Copies each stored param into a fresh table without checking it against any
            // definition, converting numeric-looking text to numbers.
            NodeList params = el.getElementsByTagName("param");
            int cnt = params.getLength();
            for (int i = 0; i < cnt; i++) {
                Element pe = (Element) params.item(i);
                if (!pe.getTagName().equals("param")) {
                    throw new CompletionException("Wrong tag - " + pe.getTagName());
                }
                String pn = pe.getAttribute("name");
                String pv = pe.getAttribute("value");
                if (pn == null || pv == null) {
                    throw new CompletionException("Wrong param tag");
                }
                paramValues.addParamValue(pn, getValue(pv));
            }
            // Structure change is fired because whole rows were added, not just values changed.
            paramValues.fireTableStructureChanged();
            return null;
        }

        /**
         * Tries int, then double, then keeps text: "42" gives Integer 42, "3.5" gives Double 3.5,
         * "Median" stays a String.
         */
        private Object getValue(String val) {
            try {
                return Integer.parseInt(val);
            } catch (NumberFormatException ex) {
                try {
                    return Double.parseDouble(val);
                } catch (NumberFormatException ex2) {
                    return val;
                }
            }
        }

        @Override
        public void setStepParamValues(ParamValues stepPVs) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public void clearParamValues() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public void addParam(String name, Class cl) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public void removeParam(String name) {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }

    /**
     * Clears the common table only if it was ever created, and clears every operation, not only
     * the selected one.
     */
    public void clearParamValues() {
        if (commonParamValues != null) {
            commonParamValues.clearValues();
        }
        for (OperationType<T> oper : operations) {
            oper.clearParamValues();
        }
    }

    /**
     * Common parameters come first as common_param children, then the selected operation name goes
     * in an attribute with its parameters as param children; the selected attribute is written
     * only when the table reports a non-null flag.
     */
    public Element createDocNode(Document doc) {
        Element stepEl = doc.createElement(STEP);
        stepEl.setAttribute("name", name);
        if (commonParamValues != null) {
            String[] pNames = commonParamValues.getParamNames();
            for (String pn : pNames) {
                Element commParEl = doc.createElement(COMMON_PARAM);
                commParEl.setAttribute("name", pn);
                commParEl.setAttribute("value", commonParamValues.getValue(pn).toString());
                Boolean selected = commonParamValues.isSelected(pn);
                if (selected != null) {
                    commParEl.setAttribute("selected", Boolean.toString(selected));
                }
                stepEl.appendChild(commParEl);
            }
        }
        if (current != null) {
            stepEl.setAttribute(OPER, current.getName());
            String[] paramNames = current.getParamNames();
            for (String pn : paramNames) {
                Element parEl = doc.createElement("param");
                parEl.setAttribute("name", pn);
                parEl.setAttribute("value", current.valueOf(pn).toString());
                Boolean selected = current.isSelected(pn);
                if (selected != null) {
                    parEl.setAttribute("selected", Boolean.toString(selected));
                }
                stepEl.appendChild(parEl);
            }
        }
        return stepEl;
    }
    
    /**
     * Common parameters are restored before the operation is selected; the operation's own message
     * is joined with "<BR>".
     */
    public String restoreOperation(Element el) {
        String msg = restoreCommonParams(el);
        if (operations.length > 0) {
            String opName = el.getAttribute(OPER);
            setOperationType(opName);
            String prm = current.restoreParameters(el);
            if(prm != null) {
                msg += "<BR>" + prm;
            }
        }
        return msg;
    }

    /**
     * Linear search by name; returns null when no operation matches.
     */
    public OperationType getOperationWithName(String name) {
        for(OperationType ot: operations) {
            if(ot.getName().equals(name)) {
                return ot;
            }
        }
        return null;
    }

    /**
     * Returns an HTML message, empty when stored and current common parameter sets match, and also
     * shows it through UIClient when a client instance exists.
     */
    private String restoreCommonParams(Element el) {
        String message = "";
        ArrayList<String> obsolete = new ArrayList<String>();
        NodeList params = el.getElementsByTagName(COMMON_PARAM);
        int cnt = params.getLength();
        if (commonParamValues != null) {
            // Change flags are reset so that, after the loop, getUnchangedParamNames lists exactly
            // the defined parameters that the stored element did not set.
            commonParamValues.clearChangeStates();
        }
        for (int i = 0; i < cnt; i++) {
            Element pe = (Element) params.item(i);
            if (!pe.getTagName().equals(COMMON_PARAM)) {
                throw new CompletionException("Wrong tag - " + pe.getTagName());
            }
            String pn = pe.getAttribute("name");
            String pv = pe.getAttribute("value");
            String selected = pe.getAttribute("selected");
            if (pn == null || pv == null) {
                throw new CompletionException("Wrong param tag");
            }
            if (commonParamValues == null) {
                commonParamValues = new ParamValues();
            }
            // Only parameters that are already defined take stored values; for example, stored a=1
            // and z=2 with defined a and b give z=2 as obsolete and b as added.
            if (commonParamValues.paramExists(pn)) {
                commonParamValues.setValue(pn, pv);
                // An empty or missing selected attribute leaves the existing selection flag as it
                // is.
                if (selected != null && !selected.isEmpty()) {
                    commonParamValues.getByName(pn).setSelected(Boolean.parseBoolean(selected));
                }
            } else {
                obsolete.add(pn + "=" + pv);
            }
        }
        if (commonParamValues != null) {
            String[] added = commonParamValues.getUnchangedParamNames();
            if (added.length > 0 || obsolete.size() > 0) {
                message = "The common parameter set of step " + HtmlUtil.strong(name) + "<BR>";
                if (added.length > 0) {
                    message += ("Added:" + HtmlUtil.getHtmlList(added));
                }
                if (obsolete.size() > 0) {
                    message += ("Obselete:" + HtmlUtil.getHtmlList(obsolete.toArray(new String[0])));
                }
                if(UIClient.getInstance() != null)
                    UIClient.getInstance().displayMessage(HtmlUtil.wrap(message), "Modified");
            }
            // Fired even when nothing was reported, so views rebuild from the restored values.
            commonParamValues.fireTableStructureChanged();
        }
        return message;
    }
    
    /**
     * Applies only in view mode, selecting the configured fallback operation; with no fallback
     * name the selection stays.
     */
    public void setStepAbstentStatus() {
        if(viewMode) {
            setOperationType(operationWhenStepAbsent);
        }
    }
    
}
