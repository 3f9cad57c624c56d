/*
 * Shows the factor value sets in one table backed by the SequentialComparisonBuilder's own table
 * model, with up and down image buttons beside it attached to that table. The builder reads the
 * model's list each time comparisons are requested. So the row order the model holds at that
 * moment is the sequence that gets compared.
 */
package legacy.bd.nexcommon.ui.comparison;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import legacy.bd.nexcommon.data.FactorValueSet;
import legacy.bd.ui.DialogUtil;
import legacy.bd.ui.SwingxUIClient;

public class SequentialComparisonBuilderUI extends ComparisonBuilderUI {

	private SequentialComparisonBuilder builder;
	private FactorValueSetTable fvTable;
	private JButton upArrow;
	private JButton downArrow;

	/**
	 * Creates the dialog with the given parent.
	 * 
	 * @param parent
	 */
	public SequentialComparisonBuilderUI(Dialog parent,
			List<FactorValueSet> setList) {
		super(parent, "Define Sequential Baseline");
		// The builder is created first because createTablePanel takes the table model from it.
		setComparisonBuilder(builder = new SequentialComparisonBuilder(setList));
		add(createTablePanel(), BorderLayout.CENTER);
		add(createBottomButtonPanel(), BorderLayout.SOUTH);
		setSize(DialogUtil.getHeightRelativeScreenSize(0.3, .3));
		setLocation(DialogUtil.getCenteredLocation(SwingxUIClient.getFrame(),
				this));
	}

	private JPanel createTablePanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		// The table wraps the model object the builder holds, so the displayed rows and the
		// compared sequence come from the same list.
		fvTable = new FactorValueSetTable(builder.getTableModel());
		panel.add(new JScrollPane(fvTable, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER));
		panel.add(Box.createHorizontalStrut(4));
		panel.add(createLeftButtonPanel());
		panel.add(Box.createHorizontalStrut(4));
		return panel;
	}

	private JPanel createLeftButtonPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		// Glue above and below keeps the two buttons vertically centred beside the table.
		panel.add(Box.createVerticalGlue());
		upArrow = createImageButton("bd/resources/uparrow.jpg");
		panel.add(upArrow);
		panel.add(Box.createVerticalStrut(4));
		downArrow = createImageButton("bd/resources/downarrow.jpg");
		panel.add(downArrow);
		panel.add(Box.createVerticalGlue());

		fvTable.attachUpDownButtons(upArrow, downArrow);
		return panel;
	}
}
