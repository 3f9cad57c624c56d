/*
 * Table model that lists User objects in five fixed columns, with the last showing Active or
 * InActive. The list is replaced, appended to, cleared or filtered through its methods. Each one
 * fires a full data-changed event, so the table redraws every row.
 */
package legacy.bd.client.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.table.AbstractTableModel;

import legacy.bd.net.User;

public class UserTableModel extends AbstractTableModel {

	private List<User> userList = new ArrayList<User>();

	private static final String[] columns = { "Username", "Real Name", "Email",
			"Virtual Disk", "Status" };

	UserTableModel() {
	}

	public int getRowCount() {
		return userList == null ? 0 : userList.size();
	}

	public String getColumnName(int columnIndex) {
		return columns[columnIndex];
	}

	public int getColumnCount() {
		return columns.length;
	}

	public Object getValueAt(int rowIndex, int columnIndex) {
		// An out-of-range row or column gives null rather than an exception, unlike getUserAt.
		if (rowIndex < 0 || rowIndex >= userList.size())
			return null;
		if (columnIndex < 0 || columnIndex >= columns.length)
			return null;
		User user = userList.get(rowIndex);
		switch (columnIndex) {
		case 0:
			return user.getUserName();
		case 1:
			return user.getRealName();
		case 2:
			return user.getEmail();
		case 3:
			return user.getVirtualDisk();
		case 4:
			// Only a status equal to User.ACTIVE shows "Active"; every other value shows
			// "InActive".
			return (User.ACTIVE == user.getStatus()) ? "Active" : "InActive";
		default:
			return null;
		}
	}

	public void setUserList(List<User> list) {
		// Copies the elements into the model's own list, so later changes to the passed list do
		// not show here.
		userList.clear();
		userList.addAll(list);
		fireTableDataChanged();
	}

	public User getUserAt(int rowIndex) {
		return userList.get(rowIndex);
	}

	public void addUserList(List<User> list) {
		for (User user : list) {
			// indexOf uses equals, so a user already present is not added twice.
			if (userList.indexOf(user) == -1)
				userList.add(user);
		}
		fireTableDataChanged();
	}

	public void clear() {
		userList.clear();
		fireTableDataChanged();
	}

	void removeUsers(Set<User> removed) {
		// The remaining users keep their old order.
		List<User> oldList = new ArrayList<User>(userList);
		userList.clear();
		for (User u : oldList) {
			if (!removed.contains(u)) {
				userList.add(u);
			}
		}
		fireTableDataChanged();
	}

}
