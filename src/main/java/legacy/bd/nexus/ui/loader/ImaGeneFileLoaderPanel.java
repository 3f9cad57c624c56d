/*
 * Loader panel for ImaGene files that pairs experiment and control channel files into descriptors
 * tagged with a probe type. The probe-type combo is filled from the project organism's available
 * mappings. It starts at the type last stored in the shared UI state and writes every new
 * selection back there. Readiness comes from the file tables, which forward their ready changes to
 * notifyReady; loading never requests analysis and needs no step before completion.
 */
package legacy.bd.nexus.ui.loader;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;

import legacy.bd.framework.ProgressDone;
import legacy.bd.nexcommon.DataDescriptor;
import legacy.bd.nexcommon.ui.ImaGeneFileLoaderTables;
import legacy.bd.nexus.NexusCore;
import legacy.bd.nexus.data.Project;
import legacy.bd.nexus.solo.SoloAppInfo;
import legacy.bd.ui.FileUtil;

abstract class ImaGeneFileLoaderPanel extends AbstractFileLoaderPanel {
	
	private static final String EXP_CH = "File";
	private static final String CTL_CH = "Cnt Channel";
	private static final String PROBE_TYPE = "Probe Type";

	/**
	 * Used for spacing.
	 */
	private static int EDGE = 10;
	private JComboBox probeMappingsCB;
	private ImaGeneFileLoaderTables tables;

	ImaGeneFileLoaderPanel(Project project) {
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		Box typeHBox = Box.createHorizontalBox();
		typeHBox.add(new JLabel("Probe Type"));
		// The gap between label and combo is half the spacing unit, 10 / 2 = 5 pixels wide.
		typeHBox.add(Box.createRigidArea(new Dimension(EDGE / 2, 1)));
		probeMappingsCB = new JComboBox(project.getOrganism()
				.probeMappingManager().availableMappings()
				.toArray(new String[0]));
		// Height is pinned at 25 pixels so the vertical box layout cannot stretch the combo; width
		// may range from 10 to 1000.
		probeMappingsCB.setMinimumSize(new Dimension(10, 25));
		probeMappingsCB.setMaximumSize(new Dimension(1000, 25));
		probeMappingsCB.setPreferredSize(new Dimension(100, 25));
		// Each selection change is saved to the UI state, so a panel created later starts with it.
		probeMappingsCB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String selItem = (String) probeMappingsCB.getSelectedItem();
				NexusCore.current().getUIState().setProbeType(selItem);
			}
		});
		// Use previously selected combobox item.
		String probeType = NexusCore.current().getUIState().getProbeType();
		// A null or blank stored type leaves the combo at its initial first item.
		if (!(probeType == null) && !"".equals(probeType.trim())) {
			probeMappingsCB.setSelectedItem(probeType);
		}
		typeHBox.add(probeMappingsCB);
		add(typeHBox);

		add(Box.createRigidArea(new Dimension(1, 3)));

		// Table readiness changes are relayed to this panel's notifyReady, which the subclass
		// implements.
		tables = new ImaGeneFileLoaderTables(SoloAppInfo.isSoloEdition()) {
			@Override
			protected void notifyReady(boolean ready) {
				ImaGeneFileLoaderPanel.this.notifyReady(ready);
			}
		};
		add(tables);
		add(Box.createVerticalGlue());
	}

	@Override
	List<DataDescriptor> getDataDescriptors() {
		List<File> expFileList = tables.getExpFileList();
		List<File> ctrlFileList = tables.getCtrlFileList();
		// Files are paired by position and extras on the longer side are dropped; e.g. 3
		// experiment files and 2 control files give 2 descriptors.
		int descCnt = Math.min(expFileList.size(), ctrlFileList.size());
		ArrayList<DataDescriptor> descs = new ArrayList<DataDescriptor>(descCnt);
		String probeType = (String) probeMappingsCB.getSelectedItem();
		for (int i = 0; i < descCnt; i++) {
			Map<String, String> procParams = new HashMap<String, String>();
			// The sample name is the experiment file name without its suffix.
			String sampleName = FileUtil.removeSuffixFromFilename(expFileList.get(i).getName());
			procParams.put(ImaGeneFileLoaderPanel.EXP_CH, expFileList.get(i).getPath());
			procParams.put(ImaGeneFileLoaderPanel.CTL_CH, ctrlFileList.get(i).getPath());
			// All descriptors share the probe type selected at call time.
			procParams.put(ImaGeneFileLoaderPanel.PROBE_TYPE, probeType);
			DataDescriptor dd = new DataDescriptor(sampleName, 
					new HashMap(), "ImaGene",
					new HashMap(), procParams, new HashMap());
			descs.add(dd);
		}
		return descs;
	}

	@Override
	boolean shouldAnalyze() {
		// Loading these files never asks for analysis afterwards.
		return false;
	}

	@Override
	void beforePerformDone(ProgressDone progressAdapter) {
		
	}
	
	@Override
	boolean isReady() {
		return tables.isReady();
	}
}
