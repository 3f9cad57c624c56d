/*
 * Shows the virtual disks from the client's listVirtualDisks for one user and switches to panels
 * that create or edit a disk. A CardLayout holds the list card plus a CreateDiskPanel and an
 * EditDiskPanel, both given this panel and the user. The list card has Add, Edit, Refresh and
 * Recalculate buttons above a table. One shared renderer shows the quota and used-space columns in
 * abbreviated form. populate replaces the table contents.
 */
package legacy.bd.client.ui;

import java.awt.CardLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

import legacy.bd.client.NexusDBClient;
import legacy.bd.net.User;
import legacy.bd.net.VirtualDisk;
import legacy.bd.ui.UIUtil;
import legacy.bd.ui.table.TableSorter;
import legacy.bd.util.CompletionException;
import legacy.bd.util.StringUtil;
import legacy.bd.util.UserInputException;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.HighlighterFactory;

public class VirtualDiskPanel extends JPanel {

	private JXTable table;

	private User user;

	private VirtualDiskTableModel tablemodel;

	private CreateDiskPanel createDiskPanel;

	private EditDiskPanel editDiskPanel;

	private TableSorter sorter;

	static final String DISK_LIST_PANEL = "list_disks";

	static final String ADD_DISK_PANEL = "creates_disks";

	static final String EDIT_DISK_PANEL = "edit_disks";

	public VirtualDiskPanel(Frame parentFrame, User user) throws RemoteException {
		this.user = user;
		// initComponents must run before populate, which writes into the table model that
		// initComponents creates.
		initComponents();
		populate();
	}

	private void initComponents() {
		setLayout(new CardLayout());
		setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

		Action addAction = new AbstractAction("Add") {
			public void actionPerformed(ActionEvent evt) {
				createDiskPanel.clear();
				((CardLayout) getLayout()).show(VirtualDiskPanel.this,
						ADD_DISK_PANEL);
			}
		};
		Action editAction = new AbstractAction("Edit") {
			public void actionPerformed(ActionEvent evt) {
				int index = table.getSelectedRow();
				if (index == -1)
					return;
				// The table shows the sorter, so the selected view row is mapped to the model row
				// before the disk is fetched.
				index = sorter.modelIndex(index);
				editDiskPanel
						.setSelectedDisk(tablemodel.getDiskAt(index));
				((CardLayout) getLayout()).show(VirtualDiskPanel.this,
						EDIT_DISK_PANEL);
			}
		};
		Action refreshAction = new AbstractAction("Refresh") {
			public void actionPerformed(ActionEvent evt) {
				// RemoteException is wrapped in CompletionException because actionPerformed cannot
				// throw a checked exception.
				try {
					populate();
				} catch (RemoteException ex) {
					throw new CompletionException(ex);
				}
			}
		};
		Action recalAction = new AbstractAction("Recalculate") {
			public void actionPerformed(ActionEvent evt) {
				try {
					// Asks the server to recompute disk space first, then reloads the list so the
					// table reflects the result.
					NexusDBClient.get(user).recomputeVirtualDiskSpace();
					populate();
				} catch (UserInputException ex) {
					throw new CompletionException(ex);
				} catch (RemoteException ex) {
					throw new CompletionException(ex);
				}
			}
		};

		JPanel buttonPanel = UIUtil.createActionPanel(new Action[] { addAction,
				editAction, refreshAction, recalAction }, false,
				5);

		panel.add(buttonPanel);
		tablemodel = new VirtualDiskTableModel();
		sorter = new TableSorter(tablemodel);
		table = new JXTable(sorter);
		table.setSortable(false);
		table.addHighlighter(HighlighterFactory
				.createSimpleStriping(HighlighterFactory.QUICKSILVER));
		sorter.setTableHeader(table.getTableHeader());
		DiskSpaceRenderer diskSpaceRenderer = new DiskSpaceRenderer();
		// getColumn looks a column up by its identifier, which here defaults to the header text
		// from getColumnName. QUOTA and USED_SPACE must therefore match the entries in columns
		// exactly.
		table.getColumn(VirtualDiskTableModel.QUOTA).setCellRenderer(
				diskSpaceRenderer);
		table.getColumn(VirtualDiskTableModel.USED_SPACE).setCellRenderer(
				diskSpaceRenderer);
		Box hbox = Box.createHorizontalBox();
		hbox.add(new JScrollPane(table));
		panel.add(hbox);
		add(DISK_LIST_PANEL, panel);
		createDiskPanel = new CreateDiskPanel(this, user);
		add(ADD_DISK_PANEL, createDiskPanel);
		editDiskPanel = new EditDiskPanel(this, user);
		add(EDIT_DISK_PANEL, editDiskPanel);
	}

	void populate() throws RemoteException {
		try {
			tablemodel.setVirtualDisks(NexusDBClient.get(user)
					.listVirtualDisks());
		} catch (UserInputException ex) {
			throw new CompletionException(ex);
		}
	}

	private class VirtualDiskTableModel extends AbstractTableModel {

		/**
		 * Column positions must agree with the index checks in getColumnClass and the switch in
		 * getValueAt, where 1 and 2 are the Long columns.
		 */
		private String[] columns = { "Disk Name", "Quota", "Used Space", "Notes" };

		static final String QUOTA = "Quota";

		static final String USED_SPACE = "Used Space";

		private List<VirtualDisk> diskList = new ArrayList<VirtualDisk>();

		public int getRowCount() {
			return diskList.size();
		}

		public int getColumnCount() {
			return columns.length;
		}

		@Override
		public String getColumnName(int columnIndex) {
			return columns[columnIndex];
		}

		@Override
		public Class getColumnClass(int columnIndex) {
			// Columns 1 and 2 report Long, which DiskSpaceRenderer relies on when it casts the
			// cell value.
			if (columnIndex == 1 || columnIndex == 2)
				return Long.class;
			else
				return String.class;
		}

		public Object getValueAt(int rowIndex, int columnIndex) {
			// There is no bounds check here: an out-of-range row throws from the list.
			VirtualDisk disk = diskList.get(rowIndex);
			switch (columnIndex) {
			case 0:
				return disk.getName();
			case 1:
				return disk.getQuota();
			case 2:
				return disk.getUsedSpace();
			case 3:
				return disk.getNotes();
			default:
				return null;
			}
		}

		void setVirtualDisks(List<VirtualDisk> list) {
			// Keeps the caller's list itself rather than a copy, so the model shows whatever that
			// list holds.
			this.diskList = list;
			fireTableDataChanged();
		}

		VirtualDisk getDiskAt(int rowIndex) {
			return diskList.get(rowIndex);
		}
	}

	private class DiskSpaceRenderer extends DefaultTableCellRenderer {
		@Override
		public void setValue(Object value) {
			// Null shows as "0". Any other value is cast to Long and passed to
			// StringUtil.getAbbreviatedLongString for the text.
			setText(value == null ? "0" : StringUtil
					.getAbbreviatedLongString(((Long) value).longValue()));
		}
	}

}
