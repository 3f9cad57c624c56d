/*
 * Builds a dialog in which the factor value sets are split between a left and a right table, whose
 * models come from a PairedComparisonBuilder that the dialog registers as its comparison builder.
 * A column of four image buttons sits between the tables. The left and right arrows move the
 * selected sets from one table to the other, and the up and down arrows are attached to both
 * tables. Each table clears the other's selection when rows are selected in it, so only one table
 * keeps a selection after a non-empty selection change.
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

import legacy.bd.nexcommon.data.FactorValueSet;
import legacy.bd.ui.DialogUtil;
import legacy.bd.ui.SwingxUIClient;

/**
 * Dialog that lets the user split the factor value sets into a left and a
 * right table, which are then compared pairwise.
 */
public class PairedComparisonBuilderUI extends ComparisonBuilderUI {

	/**
	 * Kept as a field so the panels can read the left and right models it owns; the same object is
	 * handed to the superclass as the comparison builder.
	 */
	private PairedComparisonBuilder builder;

	private FactorValueSetTable leftTable;
	private FactorValueSetTable rightTable;

	private JButton upArrow;
	private JButton downArrow;
	private JButton leftArrow;
	private JButton rightArrow;

	/**
	 * Creates the dialog with the given parent.
	 * 
	 * @param parent
	 */
	public PairedComparisonBuilderUI(Dialog parent,
			List<FactorValueSet> fvSetList) {
		super(parent, "Define Paired Baseline");
		// The builder must exist before the panels are built, because createCentralPanel reads its
		// table models.
		setComparisonBuilder(builder = new PairedComparisonBuilder(fvSetList));
		add(createCentralPanel(), BorderLayout.CENTER);
		add(createBottomButtonPanel(), BorderLayout.SOUTH);
		setSize(DialogUtil.getHeightRelativeScreenSize(0.5, .3));
		setLocation(DialogUtil.getCenteredLocation(SwingxUIClient.getFrame(),
				this));
	}

	private JPanel createCentralPanel() {
		// Suppose clearing the other table's selection makes that table run its own
		// updateOnSelection. That call sees zero selected rows and returns before clearing back,
		// so the two tables do not keep clearing each other.
		leftTable = new FactorValueSetTable(builder.getLeftTableModel()) {

			@Override
			public void updateOnSelection() {
				if (leftTable.getSelectedRowCount() == 0) { /*
															 * The selection was
															 * cleared, so the
															 * other table is
															 * left alone.
															 */
					super.updateOnSelection();
					return;
				}
				rightTable.clearSelection();
				super.updateOnSelection();
			}
		};

		leftTable.id = "left";

		rightTable = new FactorValueSetTable(builder.getRightTableModel()) {

			@Override
			public void updateOnSelection() {
				if (rightTable.getSelectedRowCount() == 0) {/* See equivalent comment for leftTable */
					super.updateOnSelection();
					return;
				}
				leftTable.clearSelection();
				super.updateOnSelection();
			}
		};
		
		rightTable.id = "right";

		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

		// Set up left table
		panel.add(new JScrollPane(leftTable, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER));
		panel.add(Box.createHorizontalStrut(4));

		// The button column is created only after both tables exist, because it attaches its
		// buttons to them.
		panel.add(createCentralButtonPanel());
		panel.add(Box.createHorizontalStrut(4));

		// Set up right table
		panel.add(new JScrollPane(rightTable, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER));
		return panel;
	}

	private JPanel createCentralButtonPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.add(Box.createVerticalGlue());

		// Up arrow
		upArrow = createImageButton("bd/resources/uparrow.jpg");
		panel.add(upArrow);
		panel.add(Box.createVerticalStrut(4));

		// Right arrow
		rightArrow = createImageButton("bd/resources/rightarrow.jpg");
		panel.add(rightArrow);
		panel.add(Box.createVerticalStrut(4));

		// Left arrow
		leftArrow = createImageButton("bd/resources/leftarrow.jpg");
		panel.add(leftArrow);
		panel.add(Box.createVerticalStrut(4));

		// down arrow
		downArrow = createImageButton("bd/resources/downarrow.jpg");
		panel.add(downArrow);

		panel.add(Box.createVerticalGlue());

		// Attach to table
		leftTable.attachUpDownButtons(upArrow, downArrow);
		// The right arrow is the from-button of the left table and the left arrow that of the
		// right table, matching the direction in which each listener below moves sets.
		leftTable.attachFromButton(rightArrow);
		rightTable.attachUpDownButtons(upArrow, downArrow);
		rightTable.attachFromButton(leftArrow);

		leftArrow.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				moveFromTo(rightTable, leftTable);
			}
		});

		rightArrow.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				moveFromTo(leftTable, rightTable);
			}
		});

		return panel;
	}

	/**
	 * Moves all selected FVs from the "from" table to the "to" table.
	 */
	private void moveFromTo(FactorValueSetTable from, FactorValueSetTable to) {
		// Sets are first taken from the source table and then pasted into the target as the
		// returned list.
		List<FactorValueSet> picked = from.pickSelectedFactorValueSets();
		to.pasteFactorValueSets(picked);
	}
}
