/*
 * Lets the user pick one of five ways to build comparisons, each shown as a radio button paired
 * with a button that stays disabled until its radio is chosen. Pressing that button reads the
 * combined factor value sets from the wizard data. It then builds comparisons either at once
 * (average of others) or through a modal builder dialog, and lists their names in a one-column
 * table. Finishing is allowed only while the table has rows, and the current comparisons are then
 * stored as wizard data under "Comparisons". Revisiting the page with a different set of selected
 * factors empties the table.
 */
package legacy.bd.nexcommon.ui.comparison;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import legacy.bd.nexcommon.data.Comparison;
import legacy.bd.nexcommon.data.FactorValueSet;
import legacy.bd.ui.UIClient;

import org.jdesktop.swingx.JXTable;
import org.netbeans.spi.wizard.Wizard;
import org.netbeans.spi.wizard.WizardPage;
import org.netbeans.spi.wizard.WizardPanelNavResult;

/**
 * Wizard page for comparison design.
 * @see AverageOfOthersComparisonBuilder
 * @see SequentialComparisonBuilderUI
 * @see PairedComparisonBuilderUI
 * @see SelectedBaselineComparisonBuilderUI
 * @see CustomComparisonBuilderUI
 */
public class ComparisonDesignWizardPanelTwo extends WizardPage
	implements ActionListener {

	private ButtonGroup buttonGroup;
	private static final String AVG_OF_OTHERS = "Avg. of others";
	private static final String SEQUENTIAL = "Sequential";
	private static final String PAIRED = "Paired";
	private static final String SELECTED = "Selected";
	private static final String CUSTOM = "Custom";
	private JXTable comparisonTable;
	private ComparisonDesignTableModel comparisonDesignTableModel;
	private List<FactorValueSet> listOfFactorValueSet;
	/**
	 * Holds the comparisons built by the last successful button press, and is set to null when a
	 * builder dialog is cancelled. Clearing the table does not reset it, so allowFinish relies on
	 * the table row count rather than on this field.
	 */
	private List<Comparison> comparisons;
	/**
	 * Holds the factors seen on the last visit to the page; renderingPage compares against it to
	 * detect a changed selection.
	 */
	private List<String> oldSelectedFactors = new ArrayList<String>();

	/** Creates new form ComparisonDesignWizardPanelTwo */
	public ComparisonDesignWizardPanelTwo(String stepId, String stepDescription)
	{
		super(stepId, stepDescription);
		initComponents();
	}

	private void initComponents() 
	{
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		Box hbox = Box.createHorizontalBox();
		JLabel label = new JLabel("Comparison Baseline");
		hbox.add(label);
		hbox.add(Box.createHorizontalGlue());
		add(hbox);

		buttonGroup = new ButtonGroup(); 
		createButton(AVG_OF_OTHERS);
		createButton(SEQUENTIAL);
		createButton(PAIRED);
		createButton(SELECTED);
		createButton(CUSTOM);

		comparisonDesignTableModel = new ComparisonDesignTableModel();
		comparisonTable = new JXTable(comparisonDesignTableModel);
		comparisonTable.setRowSelectionAllowed(false);
		// With auto-resize off, the 500-pixel column keeps its width, and long comparison names
		// scroll horizontally inside the scroll pane instead of being squeezed.
		comparisonTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		comparisonTable.getColumnModel().getColumn(0).setPreferredWidth(500);
		comparisonTable.getTableHeader().setBackground(Color.white);

		add(Box.createVerticalStrut(5));
		add(new JScrollPane(comparisonTable));
	}

	/**
	 * Adds one row holding a radio button and its action button. The radio joins the shared group,
	 * so selecting one deselects the others, and the listener on each radio toggles only its own
	 * button.
	 */
	private void createButton(String name)
	{
		Box hbox = Box.createHorizontalBox();

		JRadioButton rButton = new JRadioButton(name);
		buttonGroup.add(rButton);

		JButton dButton = new JButton("Details");
		// The radio label doubles as the action command, which actionPerformed matches against the
		// same constants, so the label and the constant must stay identical.
		dButton.setActionCommand(name);
		dButton.addActionListener(this);
		// The button starts disabled; RadioButtonItemListener enables it only while its radio is
		// selected.
		dButton.setEnabled(false);
		rButton.addItemListener(new RadioButtonItemListener(dButton));

		rButton.setPreferredSize(new Dimension(100, 25)); 
		hbox.add(rButton);
		hbox.add(Box.createRigidArea(new Dimension(10,0)));

		dButton.setPreferredSize(new Dimension(84, 25));
		hbox.add(dButton);
		hbox.add(Box.createHorizontalGlue());
		add(hbox);
	}

	/// react to details buttons
	public void actionPerformed(ActionEvent e)
	{
		 // The value sets are re-read on every press, so a builder always sees them as they are at
		 // that moment.
		 listOfFactorValueSet = (List<FactorValueSet>) getWizardData("Combined factor values");
		 String actCmd = e.getActionCommand();
		 System.out.println(actCmd);
		 // Average of others needs no user input, so its builder runs directly on the value sets
		 // without a dialog.
		 if (AVG_OF_OTHERS.equals(actCmd)) 
		 {
			 AverageOfOthersComparisonBuilder builder = new AverageOfOthersComparisonBuilder();
			 comparisons = builder.getComparisons(listOfFactorValueSet);
		 }
		 else if (SEQUENTIAL.equals(actCmd)) 
		 {
			 // The page must sit inside a Dialog, because the top-level ancestor is cast to one to
			 // parent the modal builder; any other ancestor throws ClassCastException.
			 defineThroughUI(new SequentialComparisonBuilderUI(
					 (Dialog) getTopLevelAncestor(), listOfFactorValueSet));
		 }
		 else if (PAIRED.equals(actCmd))
		 {
			 defineThroughUI(new PairedComparisonBuilderUI(
					 (Dialog) getTopLevelAncestor(), listOfFactorValueSet));
		 }
		 else if (SELECTED.equals(actCmd))
		 {
			 defineThroughUI(new SelectedBaselineComparisonBuilderUI(
				  (Dialog) getTopLevelAncestor(), listOfFactorValueSet));
		 }
		 else if (CUSTOM.equals(actCmd))
		 {
			 defineThroughUI(new CustomComparisonBuilderUI(
					 (Dialog) getTopLevelAncestor(), listOfFactorValueSet));
		 }

		 // A cancelled builder dialog leaves comparisons null and the table empty.
		 if (comparisons != null)
		 {
			 updateTableModel();
		 }
	}


	/**
	 * Shows the builder dialog modally, so setVisible blocks until the user closes it. Afterwards
	 * the result is either taken from the dialog's builder or dropped.
	 */
	private void defineThroughUI(ComparisonBuilderUI ui)
	{
		ui.setModal(true);
		ui.setVisible(true);
		// done() is read before dispose() so the outcome is captured while the dialog still
		// exists.
		boolean done = ui.done();
		ui.dispose();

		if (done)
		{
			// The argument is null because the builders shown here, Custom and Paired, read their
			// own table models and ignore it.
			comparisons = ui.getComparisonBuilder().getComparisons(null);
		}
		else
		{
			comparisons = null;
			comparisonDesignTableModel.clear();
		}
	}

	/**
	 * Gates the finish step on the table, not on comparisons. An empty table, whether never filled
	 * or cleared by a radio change or a factor change, keeps the user on the page with an error
	 * message.
	 */
	public WizardPanelNavResult allowFinish(String stepName,Map settings,
			Wizard wizard)
	{
		if (comparisonDesignTableModel.getRowCount() > 0)
		{
			putWizardData("Comparisons", comparisons);
			return WizardPanelNavResult.PROCEED;
		}
		else 
		{
			UIClient.getInstance().displayErrorMessage("Please specify comparisons.");
			return WizardPanelNavResult.REMAIN_ON_PAGE;
		}
	}

	/**
	 * Copies each comparison's name into the table in list order; three comparisons give three
	 * rows, and an empty list gives none.
	 */
	private void updateTableModel()
	{
		StringBuffer[] strBuffer = new StringBuffer[comparisons.size()];
		for (int i = 0; i < comparisons.size(); i++)
		{
			Comparison comparison = comparisons.get(i);
			strBuffer[i] = new StringBuffer(comparison.getName());
		}
		comparisonDesignTableModel.setValues(strBuffer);
	}

	/**
	 * clear table if selected factors change
	 */
	@Override
	@SuppressWarnings("unchecked")
	protected void renderingPage()
	{
		super.renderingPage();

		// A copy is taken so the sorting below does not reorder the wizard's own list. The wizard
		// data must hold a list under this key, because the copy constructor throws on null.
		List<String> newSelectedFactors = new ArrayList<String>(
				(List<String>) getWizardData("Selected Factors"));

		// On the first visit the selection is only recorded. An empty selection records nothing,
		// so the next visit is treated as a first visit again.
		if (oldSelectedFactors.isEmpty())
		{
			oldSelectedFactors.addAll(newSelectedFactors);
		}
		else
		{
			// Sorting both lists makes the test order-insensitive: a previous [B, A] and a new [A,
			// B] compare equal, and the table is kept.
			Collections.sort(newSelectedFactors);
			Collections.sort(oldSelectedFactors);

			if (!oldSelectedFactors.equals(newSelectedFactors))
			{
				comparisonDesignTableModel.clear();
				oldSelectedFactors.clear();
				oldSelectedFactors.addAll(newSelectedFactors);
			}
		}
	}

	private class RadioButtonItemListener implements ItemListener
	{
		private JButton button;

		public RadioButtonItemListener(JButton button)
		{
			this.button = button;
		}

		/**
		 * This fires for the radio losing selection as well as for the one gaining it, so
		 * switching options clears the table and swaps the button states. The newly chosen button
		 * reads "Select" and is enabled, while the previous one reverts to "Details" and is
		 * disabled.
		 */
		public void itemStateChanged(ItemEvent evt)
		{            comparisonDesignTableModel.clear();
			boolean isSelected =((JRadioButton) evt.getSource()).isSelected();
			button.setEnabled(isSelected);
			if (isSelected)
			{
				button.setText("Select");
			}
			else
			{
				button.setText("Details");
			}
		}
	}

	/// Design table model
	private class ComparisonDesignTableModel
		extends AbstractTableModel
	{
		private String COMPARISON_HEADER = "Comparisons";
		private String[] columns = {COMPARISON_HEADER};
		/**
		 * Stays null until the first setValues, and getRowCount reports null as zero rows; clear
		 * uses an empty array instead.
		 */
		private StringBuffer[] strBuffer;


		public int getRowCount()
		{
			return strBuffer == null ? 0 : strBuffer.length; 
		}

		public int getColumnCount()
		{ return columns.length; }

		public String getColumnName(int columnIndex)
		{
			return columns[columnIndex];
		}

		public Object getValueAt(int rowIndex, int columnIndex)
		{
			return strBuffer[rowIndex].toString();
		}

		public void setValues(StringBuffer[] strBuffer)
		{
			this.strBuffer = strBuffer;
			fireTableDataChanged();
		}

		public void clear()
		{
			strBuffer = new StringBuffer[0];
			fireTableDataChanged();
		}
	}

}
