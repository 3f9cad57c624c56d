/*
 * Lets the user pick a file and appends it to a SampleTableModel as a new forward replicate,
 * remembering the chosen folder as the current directory.
 */
package legacy.bd.nexus.solo;

import java.io.File;

import legacy.bd.ui.FileUtil;
import legacy.bd.ui.SwingxUIClient;

public class SampleTable implements ReplicateAdder {

	private SampleTableModel tablemodel;

	SampleTable(SampleTableModel tablemodel) {
		this.tablemodel = tablemodel;
	}

	/*
	 * Adds replicate to current sample
	 */
	public void addReplicate() {
		File file = FileUtil.specifyFile(SwingxUIClient.getFrame(), true);
		if (file == null) {
			return;
		}

		FileUtil.setCurrentDir(file.getParentFile());
		tablemodel.addReplicate(file.getPath());
	}
}
