package legacy.bd.nexcommon.settings.ui;

import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Arrays;

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JLabel;

import legacy.bd.nexcommon.settings.OperationType;
import legacy.bd.nexcommon.settings.StepAdapter;
import legacy.bd.ui.table.ParamValueTable;
import legacy.bd.ui.table.ParamValues;
import legacy.bd.ui.table.ParamValuesTableModel;

import org.jdesktop.swingx.JXTaskPane;

/**
 * A {@link org.jdesktop.swingx.JXTaskPane} used to define the user parameters of a
 * processing step.
 */
public class StepDefinitionPanel extends JXTaskPane
{
	private StepAdapter adapter;

	// The GUI component for step types with parameters.
	private ParamValueTable operationParamTable;


	/**
	 * Creates a JXTaskPane for the given processing step.
	 * 
	 * @param sn
	 * the name of the processing step
	 * @param adapter
	 * an adapter to the processing step settings.
	 */
	public StepDefinitionPanel(String sn, StepAdapter adapter)
	{
		// Special styling marks this pane apart from ordinary task panes.
		setSpecial(true);

		setTitle(sn);

		this.adapter = adapter;
		initUi();

	}

	private void initUi()
	{
		// The common table is optional; the operation section is built even when it is absent.
		ParamValues stepPvs = adapter.getCommonParamValues();
		if (stepPvs != null)
		{
			// Display the common parameter table
			ParamValueTable commonParamTable = new ParamValueTable(stepPvs);
			add(commonParamTable);

			// Add some extra space before the parameter type.
			add(Box.createRigidArea(new Dimension(5, 5)));
		}
		String[] opNames = adapter.getOperationNames();
		// A step with no operation types shows only the common parameters.
		if (opNames.length == 0) return;
		Box opSel = Box.createHorizontalBox();
		opSel.add(new JLabel("Type: "));
		add(Box.createVerticalStrut(5));
		add(opSel);
		// With a single operation there is no choice, so a label is shown in place of a combo box.
		if (opNames.length == 1)
		{
			opSel.add(new JLabel(opNames[0]));
			setTablePanel(opNames[0]);
		}
		else
		{
			JComboBox opBox = new JComboBox();
			for (String opName : opNames)
			{
				opBox.addItem(opName);
			}
			String selectedName = adapter.getSelectedOperationType().getName();
			// A stored type not among the offered names is still added, so it can be shown and
			// kept rather than silently swapped for another.
			if (!Arrays.asList(opNames).contains(selectedName)) opBox.addItem(selectedName);
			opBox.setSelectedItem(selectedName);
			// setTablePanel runs here because the listener is added only afterwards and would not
			// fire for this first selection.
			opBox.setEnabled(!adapter.isViewMode());
			setTablePanel(selectedName);
			opBox.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent ie)
				{
					// Only SELECTED is handled, so each change builds the table once and not again
					// for the deselected item.
					if (ie.getStateChange() == ItemEvent.SELECTED)
					{
						setTablePanel((String) ie.getItem());
					}
				}
			});
			opSel.add(opBox);
		}
	}

	/**
	 * Adjust the step panel to pick the requested operation type by name
	 * Replaces the operation type parameter table with that for the requested type.
	 * 
	 * @param opName
	 * the operation type name
	 */
	private void setTablePanel(String opName)
	{
		// The old table is removed first so the pane never shows two operation tables at once.
		if (operationParamTable != null) remove(operationParamTable);
		// Changes the step's stored operation type as well as the display.
		adapter.setOperationType(opName);
		OperationType ot = adapter.getSelectedOperationType();
		ParamValuesTableModel tm = ot.getParamTableModel();
		tm.setViewMode(adapter.isViewMode());
		operationParamTable = new ParamValueTable(tm);
		add(operationParamTable);
		revalidate();
	}

}
