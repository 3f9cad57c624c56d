/*
 * Builds two-channel ImaGene descriptors from the paired experiment and control file lists held by
 * an ImaGeneFileLoaderTables component. It forwards the readiness changes of that component to its
 * own abstract notifyReady, which the dialog implements.
 */
package legacy.bd.nexpr.ui.loader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BoxLayout;

import legacy.bd.nexcommon.DataDescriptor;
import legacy.bd.nexcommon.ui.ImaGeneFileLoaderTables;
import legacy.bd.ui.FileUtil;

public abstract class ImaGeneExpLoaderPanel extends DescriptorListBuilderPanel {
	
	private ImaGeneFileLoaderTables tables;

	public ImaGeneExpLoaderPanel() {
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		tables = new ImaGeneFileLoaderTables(false) {
			
			@Override
			protected void notifyReady(boolean ready) {
				ImaGeneExpLoaderPanel.this.notifyReady(ready);
			}
		};
		add(tables);
	}

	/**
	 * Pairs experiment and control files by index, so the count is the size of the shorter list;
	 * for example, 3 experiment and 2 control files give 2 descriptors, and the third experiment
	 * file is ignored. procType is not used: every descriptor is labelled ImaGene.
	 */
	@Override
	public List<DataDescriptor> getDescriptors(String procType, String arrayType) {
		List<File> expFileList = tables.getExpFileList();
		List<File> ctrlFileList = tables.getCtrlFileList();
		int descCnt = Math.min(expFileList.size(), ctrlFileList.size());
		ArrayList<DataDescriptor> descs = new ArrayList<DataDescriptor>(descCnt);
		for (int i = 0; i < descCnt; i++) {
			Map<String, String> procParams = new HashMap<String, String>();
			String arrayName = FileUtil.removeSuffixFromFilename(expFileList.get(i).getName());
			procParams.put("Channel 1", expFileList.get(i).getPath());
			procParams.put("Channel 2", ctrlFileList.get(i).getPath());
			procParams.put("Channel 1 Sample", "CH1_" + arrayName);
			procParams.put("Channel 2 Sample", "CH2_" + arrayName);
			Map<String, String> aux = new HashMap<String, String>();
			aux.put("Manufacturer/Array Type:", arrayType);
			DataDescriptor dd = new DataDescriptor(arrayName, "ImaGene", aux, procParams);
			descs.add(dd);
		}
		return descs;
	}

}
