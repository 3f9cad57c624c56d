/*
 * Dialog for the custom builder: two FactorValueSetTables show the builder's experiment and
 * baseline models side by side, with two arrow buttons between them. The right arrow moves the
 * selected rows from the left table to the end of the right one, and the left arrow does the
 * reverse. Each move removes the rows from the source model and appends them to the target. Each
 * arrow is attached to its source table, which enables it only while that table has a selection.
 * The builder is handed to the base class through setComparisonBuilder.
 */
package legacy.bd.nexcommon.ui.comparison;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

import legacy.bd.nexcommon.data.FactorValueSet;
import legacy.bd.ui.DialogUtil;
import legacy.bd.ui.SwingxUIClient;

public class CustomComparisonBuilderUI extends ComparisonBuilderUI
{
	private CustomComparisonBuilder builder;
	private FactorValueSetTable leftTable;
	private FactorValueSetTable rightTable;
	private JButton leftArrow;
	private JButton rightArrow;
	
	// creates a new Custom Comparison builder ui with "experiment" value
	// sets on the left side and "baseline" value sets on the right. Value
	// sets are moved between the tables with the arrow buttons.
	public CustomComparisonBuilderUI(Dialog parent, List<FactorValueSet> fvSets)
	{
		super(parent, "Define Custom Baseline");
		
		// The field keeps the concrete type so that the table models can be reached. The same
		// builder is registered with the base class, and the wizard page later asks it for
		// comparisons.
		setComparisonBuilder(this.builder = new CustomComparisonBuilder(fvSets));
		
		add(createCentralPanel(), BorderLayout.CENTER);
		add(createBottomButtonPanel(), BorderLayout.SOUTH);
		
		setSize(DialogUtil.getHeightRelativeScreenSize(0.5, 0.3));
		setLocation(DialogUtil.getCenteredLocation(SwingxUIClient.getFrame(), this));
	}
	
	private JPanel createCentralPanel()
	{
		leftTable = new FactorValueSetTable(builder.getLeftTableModel());
		leftTable.id = "left";
		rightTable = new FactorValueSetTable(builder.getRightTableModel());
		rightTable.id = "right";
		
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		panel.add(new JScrollPane(leftTable, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER));
		panel.add(Box.createHorizontalStrut(4));
		panel.add(createCentralButtonPanel());
		panel.add(Box.createHorizontalStrut(4));
		panel.add(new JScrollPane(rightTable, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER));
		
		return panel;
	}
	
	private JPanel createCentralButtonPanel()
	{
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.add(Box.createVerticalGlue());
		rightArrow = createImageButton("bd/resources/rightarrow.jpg");
		panel.add(rightArrow);
		panel.add(Box.createVerticalStrut(4));
		leftArrow = createImageButton("bd/resources/leftarrow.jpg");
		panel.add(leftArrow);
		panel.add(Box.createVerticalGlue());

		// Each arrow is tied to the table it takes rows from, so selection changes in that table
		// enable or disable it.
		leftTable.attachFromButton(rightArrow);
		rightTable.attachFromButton(leftArrow);
		leftArrow.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				moveFromTo(rightTable, leftTable);	
			}
		});
		rightArrow.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				moveFromTo(leftTable, rightTable);
			}
		});
		
		return panel;
	}
	
	/**
	 * The picked rows are removed from the source model before being appended to the target, so a
	 * set is never in both tables. The full data-change event makes JTable clear the source
	 * selection, which disables the arrow again.
	 */
	private void moveFromTo(FactorValueSetTable from, FactorValueSetTable to)
	{
		List<FactorValueSet> picked = from.pickSelectedFactorValueSets();
		to.pasteFactorValueSets(picked);
	}
}
