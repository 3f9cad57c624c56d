package legacy.bd.nexpr.ui.results.computedcolumns;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.Serializable;

import legacy.bd.util.HtmlUtil;
import legacy.bd.ui.SwingxUIClient;

/**
 * Says how a computed probe column was made: its name and the parameters of the computation.
 */
public abstract class ComputedColumnDescriptor implements Serializable {

	/**
	 * Descriptors are stored with their columns in the project file; changing this makes stored
	 * columns unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The column header shown in the probe tables.
	 */
	public abstract String getFullName();

	/**
	 * Lines of "name: value" describing the computation, shown by showDetails.
	 */
	protected abstract String[] details();

	/**
	 * Shows the parameters of the computation in a message dialog over the owner; a null title
	 * gives "Column Details".
	 */
	public void showDetails(Window owner, String title) {
		String message = "<b>" + getFullName() + "</b>" + HtmlUtil.getHtmlList(details());
		String t = title == null ? "Column Details" : title;
		// The owner's kind picks the dialog parent; a null owner or any other window gives a
		// dialog without one.
		if (owner instanceof Frame) {
			SwingxUIClient.getInstance().displayHtmlMessageDialog((Frame) owner, message, t, false);
		} else if (owner instanceof Dialog) {
			SwingxUIClient.getInstance().displayHtmlMessageDialog((Dialog) owner, message, t, false);
		} else {
			SwingxUIClient.getInstance().displayHtmlMessageDialog(message, t, false);
		}
	}
}
