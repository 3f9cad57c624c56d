package legacy.bd.nexcommon.clustering.ui;

import java.util.List;
import java.util.Set;

import javax.swing.JComponent;

import legacy.bd.util.ChangeNotifier;

/** <p>Generic UI interface for clustering panels. Defines basic API for interaction with visualizer.</p>
 *
 */
public interface ClusteringPanelUI extends ChangeNotifier {
	/** @return set of factor names */
	Set<String> getFactors();
	/** @return groups of samples found by current clustering methods */
	List<Set<Integer>> getGroups();
	/** update showing of given factor name
	 * @param factor factor name
	 * @param show true if it will be shown
	 * */
	void updateFactorView(String factor, boolean show);

	/** @return returns the UI component that shows the actual clustering */
	JComponent getClusteringUI();
}
