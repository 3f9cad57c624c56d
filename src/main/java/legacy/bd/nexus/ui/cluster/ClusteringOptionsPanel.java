/*
 * Lets the user pick a clustering algorithm from the shared ClusteringOptions singleton and edit a
 * private clone of its parameter values in a table. Changing the combobox switches the singleton's
 * selected algorithm at once and reloads the table. Edited parameters reach the algorithm only
 * when updateModel is called. viewSettings turns the panel into a read-only display of given
 * settings.
 */
package legacy.bd.nexus.ui.cluster;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JTable;

import legacy.bd.nexcommon.ui.AbstractOptionsPanel;
import legacy.bd.nexus.cluster.ClusteringOptions;
import legacy.bd.ui.UIUtil;
import legacy.bd.ui.table.ParamValueTable;
import legacy.bd.ui.table.ParamValues;

/**
 *
 * Represents a panel to configure clustering options.
 * 
 *
 */
@SuppressWarnings("serial")
public class ClusteringOptionsPanel extends AbstractOptionsPanel {

	private JComboBox algNames;
	private ClusteringOptions optionsData;
	private JTable table;
	private ParamValues currentParamValues;

	@SuppressWarnings({"unchecked", "rawtypes"})
	public ClusteringOptionsPanel() {
		this.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
		this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		optionsData = ClusteringOptions.instance();
		String[] names = optionsData.getClusteringNames();
		algNames = new JComboBox(names);
		algNames.setSelectedItem(optionsData.getSelectedAlgorithm().getName());
		algNames.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {
				// viewSettings disables the combobox before selecting a name, so this check keeps
				// a read-only display from changing the shared selection.
				if (algNames.isEnabled()) {
					switchClustering();
				}
			}

		});
		add(UIUtil.label("Clustering", algNames));
		add(Box.createVerticalStrut(4));
		
		// A clone, so table edits stay off the algorithm until updateModel writes them back.
		this.currentParamValues = (ParamValues) optionsData.getSelectedAlgorithm().getParamValues().clone();
		
		add(Box.createVerticalStrut(20));
		table = new ParamValueTable(currentParamValues);
		this.add(table);
		add(Box.createVerticalGlue());
	}
	
	private void switchClustering() {
		optionsData.setSelectedName((String) algNames.getSelectedItem());
		this.currentParamValues = (ParamValues) optionsData.getSelectedAlgorithm().getParamValues().clone();
		table.setModel(currentParamValues);
	}

	@Override
	public boolean updateModel() {
		// Writes the clone to whichever algorithm is selected now; after viewSettings the table
		// shows pvs, but this still writes currentParamValues.
		optionsData.getSelectedAlgorithm().setParamValues(this.currentParamValues);
		return true;
	}

	public void viewSettings(String name, ParamValues pvs) {
		algNames.setEnabled(false);
		algNames.setSelectedItem(name);
		table.setModel(pvs);
		table.setEnabled(false);
	}

	@Override
	public String getTitle() {
		return "Clustering Settings";
	}

}
