/*
 * Simple data-load panel that adds a choice of reference genotype file, listed from a reference
 * folder, and stamps the chosen file onto every descriptor it returns. Readiness also requires a
 * selected reference.
 */
package legacy.bd.nexus.ui.loader;

import java.awt.Component;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;

import legacy.bd.nexcommon.DataDescriptor;
import legacy.bd.nexus.data.Project;

abstract class AgilentSNPDataLoadPanel extends SimpleDataLoadPanel {

	private JComboBox fileCbx;
	
	AgilentSNPDataLoadPanel(JDialog parent,	String selectedType, Project project) {
		super(parent, selectedType, project);
	}	
	
	@Override
	protected void layoutComponents() {
		addReferenceFileChooser();
		addGuidePanel();
		addActionsPanel();
		addTable();
	}
	
	private void addReferenceFileChooser(){	
		add(new JLabel("Reference"));
		// The path is relative, so the folder is resolved against the process working directory;
		// if the folder is absent the list stays empty and isReady stays false.
		File refDir=new File("AgilentSNPReferenceFiles");
		// The set drops duplicate names; its iteration order, and so the list order, is not
		// sorted.
		HashSet<String> fileSet=new HashSet<String>();	
		if(refDir.exists()) fileSet.addAll(Arrays.asList(refDir.list()));
		fileCbx= new JComboBox(fileSet.toArray(new String[0]));
		fileCbx.setRenderer(new DefaultListCellRenderer() {
			public Component getListCellRendererComponent(JList list, Object value, int index,boolean isSelected, boolean cellHasFocus) {
				// A null value, as in an empty combo, renders as blank text.
				if (value==null){setText(null);return this;}			
				if (isSelected) {
					setBackground(list.getSelectionBackground());
					setForeground(list.getSelectionForeground());
				} else {
					setBackground(list.getBackground());
					setForeground(list.getForeground());
				}
				String filename = value.toString();			
				setText(filename);				
				return this;
			}
		});
		// The layout constraint string lets the combo span the remaining columns and end the row.
		add(fileCbx, "span, wrap");
	}
	
	@Override
	ArrayList<DataDescriptor> getDataDescriptors() {
		ArrayList<DataDescriptor> descriptors=super.getDataDescriptors();
		for(DataDescriptor desc: descriptors){
			// Each descriptor gets the reference as folder, separator and file name, e.g.
			// AgilentSNPReferenceFiles/ref1.txt on Unix.
			desc.parameters.put("ReferenceGenotype", "AgilentSNPReferenceFiles"+File.separator+fileCbx.getSelectedItem().toString());
		}		
		return descriptors;
	}
	
	@Override
	boolean isReady() {
		// Needs both the inherited readiness and a chosen reference file.
		return super.isReady() && fileCbx.getSelectedItem()!=null;
	}
}
