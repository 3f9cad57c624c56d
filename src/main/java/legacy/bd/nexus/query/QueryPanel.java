/*
 * Builds a dialog with a query-type box and an entry area. The Query button turns the text into
 * trimmed, non-blank lines, locates them with the chosen type and opens a results dialog, or shows
 * a message when nothing is located. The caller's action is disabled while the dialog is up and
 * enabled again by a window listener once it closes.
 */
package legacy.bd.nexus.query;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import legacy.bd.nexus.data.CGHResults;
import legacy.bd.ui.DialogUtil;
import legacy.bd.ui.UIUtil;

/**
 * Lets the user query the given results: a query type and a list of entries, one a line, give
 * the results dialog for the entries found.
 */
public class QueryPanel extends JPanel {

	private final JComboBox typeBox;
	private final JTextArea entriesArea = new JTextArea(12, 30);

	private QueryPanel() {
		setLayout(new BorderLayout(5, 5));
		setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		// The items are the QueryType objects themselves, in the order of the type map, so the
		// selection can be cast back to QueryType when a query runs.
		typeBox = new JComboBox(QueryResults.getQueryTypes().values().toArray());
		JPanel top = new JPanel(new BorderLayout(5, 5));
		top.add(new JLabel("Query by:"), BorderLayout.WEST);
		top.add(typeBox, BorderLayout.CENTER);
		add(top, BorderLayout.NORTH);
		add(new JLabel("Entries, one per line:"), BorderLayout.CENTER);
		add(new JScrollPane(entriesArea), BorderLayout.SOUTH);
	}

	private List<String> entries() {
		List<String> result = new ArrayList<String>();
		// A "\r" left by Windows line ends is removed by trim, and blank lines are dropped:
		// "TP53\n\n  EGFR \n" gives TP53 and EGFR.
		for (String line : entriesArea.getText().split("\n")) {
			if (line.trim().length() > 0) {
				result.add(line.trim());
			}
		}
		return result;
	}

	/**
	 * The action stays disabled while the query dialog is open.
	 */
	public static void showQueryPanel(final JFrame frame, final Action action, final CGHResults results) {
		final QueryPanel panel = new QueryPanel();
		final JDialog dialog = DialogUtil.createJDialog(frame, "Query", false);
		Action queryAction = new AbstractAction("Query") {
			public void actionPerformed(ActionEvent e) {
				List<String> entries = panel.entries();
				if (entries.isEmpty()) {
					JOptionPane.showMessageDialog(dialog, "Enter at least one entry.");
					return;
				}
				QueryType type = (QueryType) panel.typeBox.getSelectedItem();
				// The query dialog is the parent of the results dialog, and a null result means no
				// entry could be located.
				QueryResults qr = QueryResults.getResults(type.getLocations(entries), results, dialog);
				if (qr == null) {
					JOptionPane.showMessageDialog(dialog, "Query returned no results.");
				} else {
					qr.getDialog().setTitle("Query Results: " + type);
					qr.getDialog().setVisible(true);
				}
			}
		};
		Action closeAction = new AbstractAction("Close") {
			public void actionPerformed(ActionEvent e) {
				// Disposing fires windowClosed, which is what enables the caller's action again.
				dialog.dispose();
			}
		};
		dialog.getContentPane().setLayout(new BorderLayout());
		dialog.getContentPane().add(panel, BorderLayout.CENTER);
		dialog.getContentPane().add(UIUtil.createActionPanel(new Action[] {queryAction, closeAction}, true, 5), BorderLayout.SOUTH);
		dialog.addWindowListener(new WindowAdapter() {
			public void windowClosed(WindowEvent e) {
				action.setEnabled(true);
			}
		});
		dialog.pack();
		DialogUtil.center(frame, dialog);
		// The action is disabled before the dialog is shown, so it cannot open a second query
		// dialog.
		action.setEnabled(false);
		dialog.setVisible(true);
	}
}
