/*
 * Shows one radio button per factor value set and passes the chosen set to a
 * SelectedBaselineComparisonBuilder as its baseline. The buttons share one ButtonGroup, so only
 * one set can be chosen. They also share one listener, which looks up the clicked button's set in
 * buttonToFV and hands it to the builder.
 */
package legacy.bd.nexcommon.ui.comparison;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;

import legacy.bd.nexcommon.data.FactorValueSet;
import legacy.bd.ui.DialogUtil;
import legacy.bd.ui.SwingxUIClient;

public class SelectedBaselineComparisonBuilderUI extends ComparisonBuilderUI {

	SelectedBaselineComparisonBuilder builder;
	/**
	 * Filled by initUI with one entry per button; updateBuilder expects every button it receives
	 * to be a key here.
	 */
	Map<JRadioButton, FactorValueSet> buttonToFV;

	public SelectedBaselineComparisonBuilderUI(Dialog parent,
			List<FactorValueSet> fvSetList) {
		super(parent, "Define Selected Baseline");
		setComparisonBuilder(builder = new SelectedBaselineComparisonBuilder(
				fvSetList));
		buttonToFV = new HashMap<JRadioButton, FactorValueSet>();
		initUI();
		add(createBottomButtonPanel(), BorderLayout.SOUTH);
		setSize(DialogUtil.getHeightRelativeScreenSize(0.3, .3));
		setLocation(DialogUtil.getCenteredLocation(SwingxUIClient.getFrame(),
				this));
	}

	private void initUI() {
		JPanel panel = new JPanel();
		ActionListener rbListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				updateBuilder(ae);
			}
		};
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		List<FactorValueSet> fvSets = builder.getFactorValueSets();
		// Grouping makes selecting one button deselect the previous one, so the builder is given a
		// single baseline at a time.
		ButtonGroup bg = new ButtonGroup();
		for (FactorValueSet fvs : fvSets) {
			JRadioButton rb = new JRadioButton(fvs.toString());
			buttonToFV.put(rb, fvs);
			panel.add(rb);
			rb.addActionListener(rbListener);
			bg.add(rb);
			panel.add(Box.createVerticalStrut(4));
		}
		add(new JScrollPane(panel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED), BorderLayout.CENTER);
	}

	private void updateBuilder(ActionEvent ae) {
		JRadioButton button = (JRadioButton) ae.getSource();

		/*
		 * Only a button that is now selected changes the baseline.
		 */
		if (!button.isSelected())
			return;

		// Until a button is clicked the builder has no baseline and its invalidStateMessage asks
		// the user to select a value set.
		FactorValueSet fvs = buttonToFV.get(button);
		builder.setSelectedFVSet(fvs);
	}
}
