/*
 * Abstract panel whose subclasses build data descriptors between a start and end file and report
 * readiness.
 */
package legacy.bd.nexpr.ui.loader;

import java.util.List;

import javax.swing.JPanel;

import legacy.bd.nexcommon.DataDescriptor;

public abstract class DescriptorListBuilderPanel extends JPanel {
		
	public abstract List<DataDescriptor> getDescriptors(String startFile, String endFile);
	
	public abstract void notifyReady(boolean ready);
}
