/*
 * Contract for one selectable way to perform a step. It covers named parameters with values,
 * optional restricted values and selection flags, a ParamValues table model for editing, restoring
 * from an XML element, and getOperation, which builds the operation from the current values. NAME
 * is the attribute ProcessingTypeStorage reads from a settings root element.
 */
package legacy.bd.nexcommon.settings;

import legacy.bd.ui.table.ParamValues;

import org.w3c.dom.Element;

public
interface OperationType<Op> {
	public static final String OPERATION = "operation";
	public static final String PARAM = "param";
	public static final String NAME = "name";
	public static final String VALUE = "value";
	public static final String SELECTED = "selected";
	public static final String CONC = "->";

	public String[] getParamNames();

	public Object[] getRestrictedValues(String name);

	public Boolean isSelected(String name);

	public Object valueOf(String paramName);

	public void setValue(String paramName, Object value);

	public String getName();

	public String getDisplayName();

	public String getDesc();

	public void setViewMode(boolean viewMode);

	public Op getOperation();

	public ParamValues getParamTableModel();

	public String validateState();

	public String restoreParameters(Element el);

	public void setStepParamValues(ParamValues vals);

	public void clearParamValues();

	public void addParam(String paramName, Class type);

	public void removeParam(String paramName);
}
