/*
 * Contract for a loader panel that supplies data descriptors, says whether to analyze, tracks
 * readiness, and runs a hook before completion.
 */
package legacy.bd.nexus.ui.loader;

import java.util.List;

import javax.swing.JPanel;

import legacy.bd.framework.ProgressDone;
import legacy.bd.nexcommon.DataDescriptor;

abstract class AbstractFileLoaderPanel extends JPanel {
	
	abstract List<DataDescriptor> getDataDescriptors();
	
	abstract boolean shouldAnalyze();
	
	abstract void beforePerformDone(ProgressDone progressAdapter);

	abstract void notifyReady(boolean ready);
	
	abstract boolean isReady();
}
