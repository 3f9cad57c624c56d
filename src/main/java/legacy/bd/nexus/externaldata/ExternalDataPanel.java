/*
 * Keeps a single-selection list of the manager's data sets beside a table with the chosen set's
 * comparisons. Every selection change goes through showSelected, which swaps the table model and
 * enables Remove only while a set is chosen. Loading and removing both act on the manager first
 * and only then update the list model.
 */
package legacy.bd.nexus.externaldata;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;

import legacy.bd.ui.DialogUtil;
import legacy.bd.ui.FileUtil;
import legacy.bd.ui.UIUtil;
import legacy.bd.util.CompletionException;

import org.jdesktop.swingx.JXTable;

/**
 * The External Data tab: lists the project's external data sets, loads new ones from
 * tab-delimited files (Symbol, Comparison, Log Ratio, P-Value), and shows the comparisons of the
 * chosen set, whose "Use" column makes them active.
 */
public class ExternalDataPanel extends JPanel {
	private final ExternalDataManager manager;
	private final DefaultListModel listModel = new DefaultListModel();
	private final JList dataList = new JList(listModel);
	private final JXTable comparisonTable = new JXTable();
	private final Action removeAction;

	public ExternalDataPanel(ExternalDataManager manager) {
		this.manager = manager;
		setLayout(new BorderLayout());
		setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		for (ExternalData ed : manager.getData()) {
			listModel.addElement(ed);
		}
		dataList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// The listener also fires for the programmatic selections made below and after loading, so
		// showSelected must handle a null selection.
		dataList.addListSelectionListener(e -> showSelected());

		Action loadAction = new AbstractAction("Load...") {
			public void actionPerformed(ActionEvent e) {
				load();
			}
		};
		removeAction = new AbstractAction("Remove") {
			public void actionPerformed(ActionEvent e) {
				remove();
			}
		};
		// Stays disabled until showSelected sees a selected set.
		removeAction.setEnabled(false);

		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
				new JScrollPane(dataList), new JScrollPane(comparisonTable));
		split.setDividerLocation(200);
		add(split, BorderLayout.CENTER);
		add(UIUtil.createActionPanel(new Action[] {loadAction, removeAction}, false, 5), BorderLayout.SOUTH);
		// Selecting the first entry fires the listener, which fills the table; with no sets the
		// table stays empty and Remove stays disabled.
		if (!listModel.isEmpty()) {
			dataList.setSelectedIndex(0);
		}
	}

	private void showSelected() {
		ExternalData ed = (ExternalData) dataList.getSelectedValue();
		removeAction.setEnabled(ed != null);
		if (ed != null) {
			comparisonTable.setModel(ed.getTableModel());
			comparisonTable.packAll();
		} else {
			// A fresh empty model clears the previous set's columns.
			comparisonTable.setModel(new javax.swing.table.DefaultTableModel());
		}
	}

	private void load() {
		File f = FileUtil.specifyFile(this, true, FileUtil.TEXT_FILE_FILTER, "Load External Data");
		if (f == null) {
			return;
		}
		try {
			ExternalData ed = manager.load(f);
			// The list is rebuilt rather than appended to, because the manager puts a reloaded set
			// of the same type at the old set's position.
			listModel.clear();
			for (ExternalData d : manager.getData()) {
				listModel.addElement(d);
			}
			dataList.setSelectedValue(ed, true);
		} catch (IOException ioe) {
			throw new CompletionException(ioe);
		}
	}

	private void remove() {
		ExternalData ed = (ExternalData) dataList.getSelectedValue();
		if (ed != null && DialogUtil.displayWarningDialog(this, "Remove " + ed.getType() + "?",
				"The data set is removed from the project.", "Remove External Data")) {
			manager.remove(ed);
			listModel.removeElement(ed);
			// Refreshes the table and Remove for whatever selection remains, possibly none.
			showSelected();
		}
	}
}
