/*
 * Builds a Swing options panel that loads the shared enrichment options once, when it is
 * constructed. The user picks which of eight result columns to show, which column is the primary
 * sort key and which is the secondary sort key, and a direction for each key. The choices are
 * written back only when updateModel is called. Each column is a SingleRow with one checkbox and
 * two radio buttons. All rows share one ButtonGroup for the primary key and one for the secondary
 * key, so at most one row holds each key. Clicking a hidden "none" button in a group clears that
 * key.
 */
package legacy.bd.nexus.ui.cghgsea;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import legacy.bd.nexcommon.ui.AbstractOptionsPanel;
import legacy.bd.nexus.options.OptionsData;
import legacy.bd.util.Pair;

public class EnrichmentOptionsPanel extends AbstractOptionsPanel {

	private JCheckBox ignoreSexChromCb;
	private SingleRow gainScoreRow;
	private SingleRow gainPvalRow;
	private SingleRow lossScoreRow;
	private SingleRow lossPvalRow;
	private SingleRow maxScoreRow;
	private SingleRow maxPvalRow;
	private SingleRow sumScoreRow;
	private SingleRow sumPvalRow;
	private JComboBox pSortCbx;
	private JComboBox sSortCbx;
	private JRadioButton pNoneRb;
	private JRadioButton sNoneRb;

	/**
	 * Stored sort column names, matched by exact string against each row's label. They stay null
	 * when the options hold no pair, so no row starts with that sort radio selected.
	 */
	private String primaryColumn;
	private String secondaryColumn;
	/**
	 * Used directly as the combo box index, where 0 is Ascending and 1 is Descending. With no
	 * stored pair the value stays 0, so the combo shows Ascending.
	 */
	private int primarySortOrder;
	private int secondarySortOrder;
	/**
	 * Only queried with indexOf, so duplicates or order in this list make no difference to which
	 * checkboxes start checked.
	 */
	private List<String> selectedColumns;

	/**
	 * Kept so that updateModel writes into the same options object that initComponents read from.
	 */
	private EnrichmentOptions eOptions;
	private static final String ASC = "Ascending";
	private static final String DESC = "Descending";

	public EnrichmentOptionsPanel() {
		initComponents();
	}

	private void initComponents() {
		eOptions = OptionsData.getInstance().getEnrichmentOptions();
		selectedColumns = eOptions.getSelectedColumns();
		Pair<String, Integer> pSortColPair = eOptions.getPrimaryColumn();
		Pair<String, Integer> sSortColPair = eOptions.getSecondaryColumn();
		// Either pair may be null independently. For example, a stored primary pair with no
		// secondary pair leaves secondaryColumn null and secondarySortOrder at 0.
		if (pSortColPair!=null) {
			primaryColumn = pSortColPair.first;
			primarySortOrder = pSortColPair.second;
		}
		if (sSortColPair!=null) {
			secondaryColumn = sSortColPair.first;
			secondarySortOrder = sSortColPair.second;
		}

		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		Box hbox = Box.createHorizontalBox();
		ignoreSexChromCb = new JCheckBox("Ignore sex chromosomes");
		ignoreSexChromCb.setSelected(eOptions.getIgnoreSexChromosomes());
		hbox.add(ignoreSexChromCb);
		hbox.add(Box.createHorizontalGlue());
		add(hbox);
		
		add(Box.createVerticalStrut(20));

		ButtonGroup pbg = new ButtonGroup();
		ButtonGroup sbg = new ButtonGroup();

		Box vbox = Box.createVerticalBox();
		vbox.setBorder(BorderFactory.createLineBorder(Color.black));

		hbox = Box.createHorizontalBox();
		// A 25-pixel maximum height keeps the vertical BoxLayout from stretching header rows when
		// the panel grows taller.
		hbox.setMaximumSize(new Dimension(1000, 25));
		hbox.add(Box.createRigidArea(new Dimension(70, 25)));
		JLabel lbl = new JLabel("Primary Sort");
		lbl.setPreferredSize(new Dimension(100, 25));
		lbl.setMaximumSize(new Dimension(100, 25));
		hbox.add(lbl);
		hbox.add(Box.createHorizontalStrut(5));
		lbl = new JLabel("Secondary Sort");
		lbl.setPreferredSize(new Dimension(100, 25));
		lbl.setMaximumSize(new Dimension(100, 25));
		hbox.add(lbl);
		hbox.add(Box.createHorizontalGlue());
		vbox.add(hbox);

		hbox = Box.createHorizontalBox();
		hbox.setMaximumSize(new Dimension(1000, 25));
		hbox.add(Box.createRigidArea(new Dimension(70, 25)));
		pSortCbx = new JComboBox<String>(new String[]{ASC, DESC});
		// JComboBox.setSelectedIndex throws IllegalArgumentException for an index below -1 or at
		// least 2, so a stored order outside 0..1 makes construction fail.
		pSortCbx.setSelectedIndex(primarySortOrder);
		pSortCbx.setPreferredSize(new Dimension(100, 25));
		pSortCbx.setMaximumSize(new Dimension(100, 25));
		hbox.add(pSortCbx);
		hbox.add(Box.createHorizontalStrut(5));
		sSortCbx = new JComboBox<String>(new String[]{ASC, DESC});
		sSortCbx.setSelectedIndex(secondarySortOrder);
		sSortCbx.setPreferredSize(new Dimension(100, 25));
		sSortCbx.setMaximumSize(new Dimension(100, 25));
		hbox.add(sSortCbx);
		hbox.add(Box.createHorizontalGlue());
		vbox.add(hbox);

		hbox = Box.createHorizontalBox();
		// The label doubles as the column key, both for the lookups here and in the names that
		// updateModel saves. Each literal must match the stored column names exactly. A row can
		// start with a sort radio selected while its checkbox is unchecked, if the stored key is
		// not among the selected columns.
		gainScoreRow = new SingleRow("Gain Score",
									selectedColumns.indexOf("Gain Score")>=0,
									"Gain Score".equals(primaryColumn), 
									"Gain Score".equals(secondaryColumn),
									pbg, sbg);
		hbox.add(gainScoreRow);
		hbox.add(Box.createHorizontalGlue());
		vbox.add(hbox);

		hbox = Box.createHorizontalBox();
		gainPvalRow = new SingleRow("Gain P-Value",
									selectedColumns.indexOf("Gain P-Value")>=0,
									"Gain P-Value".equals(primaryColumn), 
									"Gain P-Value".equals(secondaryColumn),
									pbg, sbg);
		hbox.add(gainPvalRow);
		hbox.add(Box.createHorizontalGlue());
		vbox.add(hbox);

		hbox = Box.createHorizontalBox();
		lossScoreRow = new SingleRow("Loss Score",
									selectedColumns.indexOf("Loss Score")>=0,
									"Loss Score".equals(primaryColumn), 
									"Loss Score".equals(secondaryColumn),
									pbg, sbg);
		hbox.add(lossScoreRow);
		hbox.add(Box.createHorizontalGlue());
		vbox.add(hbox);

		hbox = Box.createHorizontalBox();
		lossPvalRow = new SingleRow("Loss P-Value",
									selectedColumns.indexOf("Loss P-Value")>=0,
									"Loss P-Value".equals(primaryColumn), 
									"Loss P-Value".equals(secondaryColumn),
									pbg, sbg);
		hbox.add(lossPvalRow);
		hbox.add(Box.createHorizontalGlue());
		vbox.add(hbox);

		hbox = Box.createHorizontalBox();
		maxScoreRow = new SingleRow("Max Score",
									selectedColumns.indexOf("Max Score")>=0,
									"Max Score".equals(primaryColumn), 
									"Max Score".equals(secondaryColumn),
									pbg, sbg);
		hbox.add(maxScoreRow);
		hbox.add(Box.createHorizontalGlue());
		vbox.add(hbox);

		hbox = Box.createHorizontalBox();
		maxPvalRow = new SingleRow("Max P-Value",
									selectedColumns.indexOf("Max P-Value")>=0,
									"Max P-Value".equals(primaryColumn), 
									"Max P-Value".equals(secondaryColumn),
									pbg, sbg);
		hbox.add(maxPvalRow);
		hbox.add(Box.createHorizontalGlue());
		vbox.add(hbox);

		hbox = Box.createHorizontalBox();
		sumScoreRow = new SingleRow("Sum Score",
									selectedColumns.indexOf("Sum Score")>=0,
									"Sum Score".equals(primaryColumn), 
									"Sum Score".equals(secondaryColumn),
									pbg, sbg);
		hbox.add(sumScoreRow);
		hbox.add(Box.createHorizontalGlue());
		vbox.add(hbox);

		hbox = Box.createHorizontalBox();
		sumPvalRow = new SingleRow("Sum P-Value",
									selectedColumns.indexOf("Sum P-Value")>=0,
									"Sum P-Value".equals(primaryColumn), 
									"Sum P-Value".equals(secondaryColumn),
									pbg, sbg);
		hbox.add(sumPvalRow);
		hbox.add(Box.createHorizontalGlue());
		vbox.add(hbox);

		// These invisible buttons join the two groups last. Selecting one deselects whichever row
		// radio held that key, which is how a key returns to "none".
		hbox = Box.createHorizontalBox();
		hbox.setMaximumSize(new Dimension(1000, 25));
		hbox.add(Box.createRigidArea(new Dimension(70, 25)));
		pNoneRb = new JRadioButton();
		pNoneRb.setPreferredSize(new Dimension(100, 25));
		hbox.add(pNoneRb);
		hbox.add(Box.createHorizontalStrut(5));
		sNoneRb = new JRadioButton();
		sNoneRb.setPreferredSize(new Dimension(100, 25));
		hbox.add(sNoneRb);
		hbox.add(Box.createHorizontalGlue());
		vbox.add(hbox);

		pbg.add(pNoneRb);
		sbg.add(sNoneRb);
		pNoneRb.setVisible(false);
		sNoneRb.setVisible(false);

		vbox.add(Box.createVerticalGlue());
		add(vbox);
	}

	/**
	 * Reads the live checkbox, so the value can differ from the saved options until updateModel
	 * runs.
	 */
	public boolean ignoreSexChrom() {
		return ignoreSexChromCb.isSelected();
	}

	/**
	 * Copies every control into eOptions and returns true in every case. The sort column passed
	 * may be null when the hidden "none" button or nothing is selected. The direction index is
	 * still saved alongside it.
	 */
	public boolean updateModel() {
		eOptions.setIgnoreSexChromosomes(ignoreSexChromCb.isSelected());
		String pSortCol = getPrimaryColumn();
		String sSortCol = getSecondaryColumn();
		eOptions.setPrimaryColumn(pSortCol, pSortCbx.getSelectedIndex());
		eOptions.setSecondaryColumn(sSortCol, sSortCbx.getSelectedIndex());
		eOptions.setSelectedColumns(getSelectedColumns());
		return true;
	}
	
	public String getTitle() {
		return "Enrichment Options";
	}
	
	/**
	 * Scans rows in display order and returns the first that holds the primary radio. The shared
	 * ButtonGroup normally leaves at most one. Returns null when no row holds it.
	 */
	private String getPrimaryColumn() {
		if (gainScoreRow.isPrimarySortSelected())  return gainScoreRow.name();
		else if (gainPvalRow.isPrimarySortSelected()) return gainPvalRow.name();
		else if (lossScoreRow.isPrimarySortSelected()) return lossScoreRow.name();
		else if (lossPvalRow.isPrimarySortSelected()) return lossPvalRow.name();
		else if (maxScoreRow.isPrimarySortSelected()) return maxScoreRow.name();
		else if (maxPvalRow.isPrimarySortSelected()) return maxPvalRow.name();
		else if (sumScoreRow.isPrimarySortSelected()) return sumScoreRow.name();
		else if (sumPvalRow.isPrimarySortSelected()) return sumPvalRow.name();
		return null;
	}
	
	/**
	 * Same scan as getPrimaryColumn, but for the secondary-sort ButtonGroup.
	 */
	private String getSecondaryColumn() {
		if (gainScoreRow.isSecondarySortSelected())  return gainScoreRow.name();
		else if (gainPvalRow.isSecondarySortSelected()) return gainPvalRow.name();
		else if (lossScoreRow.isSecondarySortSelected()) return lossScoreRow.name();
		else if (lossPvalRow.isSecondarySortSelected()) return lossPvalRow.name();
		else if (maxScoreRow.isSecondarySortSelected()) return maxScoreRow.name();
		else if (maxPvalRow.isSecondarySortSelected()) return maxPvalRow.name();
		else if (sumScoreRow.isSecondarySortSelected()) return sumScoreRow.name();
		else if (sumPvalRow.isSecondarySortSelected()) return sumPvalRow.name();
		return null;
	}

	/**
	 * Returns a HashSet, so the order in which columns appear on screen is not carried into the
	 * saved selection.
	 */
	private Set<String> getSelectedColumns() {
		Set<String> cols = new HashSet<String>();
		if (gainScoreRow.isSelected()) cols.add(gainScoreRow.name());
		if (gainPvalRow.isSelected())  cols.add(gainPvalRow.name());
		if (lossScoreRow.isSelected()) cols.add(lossScoreRow.name());
		if (lossPvalRow.isSelected())  cols.add(lossPvalRow.name());
		if (maxScoreRow.isSelected())  cols.add(maxScoreRow.name());
		if (maxPvalRow.isSelected())   cols.add(maxPvalRow.name());
		if (sumScoreRow.isSelected())  cols.add(sumScoreRow.name());
		if (sumPvalRow.isSelected())   cols.add(sumPvalRow.name());
		return cols;
	}

	/**
	 * One line of the column table: a checkbox naming the column, then a primary and a secondary
	 * sort radio. It reaches the outer panel's hidden "none" buttons to release keys it holds.
	 */
	private class SingleRow extends JPanel {
		private JCheckBox cb;
		private JRadioButton prb;
		private JRadioButton srb;
		private String name;

		private SingleRow(String name, boolean selected, boolean primarySort, boolean secondarySort, ButtonGroup pbg, ButtonGroup sbg) {
			this.name = name;
			setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
			Box hbox = Box.createHorizontalBox();
			cb = new JCheckBox(name());
			// Runs on every toggle of the checkbox. Any sort key this row holds is released first,
			// then both radios are enabled only if the box is now checked. For example, unchecking
			// a row that is the primary key clicks pNoneRb, which leaves getPrimaryColumn
			// returning null.
			cb.addActionListener(new AbstractAction() {
				public void actionPerformed(ActionEvent evt) {
					if (isPrimarySortSelected()) pNoneRb.doClick();
					if (isSecondarySortSelected()) sNoneRb.doClick();
					prb.setEnabled(isSelected());
					srb.setEnabled(isSelected());
				}
			});
			cb.setPreferredSize(new Dimension(100, 25));
			hbox.add(cb);
			prb = new JRadioButton();
			prb.setPreferredSize(new Dimension(100, 25));
			pbg.add(prb);
			// Selecting a radio inside a ButtonGroup deselects the group's current member. So if
			// two rows were told to start selected, the later row wins.
			prb.setSelected(primarySort);
			hbox.add(prb);
			srb = new JRadioButton();
			srb.setPreferredSize(new Dimension(100, 25));
			sbg.add(srb);
			srb.setSelected(secondarySort);
			hbox.add(srb);
			hbox.add(Box.createHorizontalGlue());
			add(hbox);
			// Keeps one column from being both keys. Choosing it as primary clears the secondary
			// key if this same row held it.
			prb.addActionListener(new AbstractAction() {
				public void actionPerformed(ActionEvent evt) {
					if (isSecondarySortSelected()) sNoneRb.doClick();
				}
			});
			// Mirror of the primary listener: choosing this row as secondary clears the primary
			// key if this row held it.
			srb.addActionListener(new AbstractAction() {
				public void actionPerformed(ActionEvent evt) {
					if (isPrimarySortSelected()) pNoneRb.doClick();
				}
			});
			// setSelected fires no ActionEvent, so the clearing listeners above do not run for the
			// initial state. A stored key on an unchecked row, or one column stored as both keys,
			// stays as loaded until the user acts. The row's radios are still disabled in that
			// case.
			cb.setSelected(selected);
			prb.setEnabled(selected);
			srb.setEnabled(selected);
		}

		public String name() {
			return name;
		}

		public boolean isSelected() {
			return cb.isSelected();
		}

		public boolean isPrimarySortSelected() {
			return prb.isSelected();
		}

		public boolean isSecondarySortSelected() {
			return srb.isSelected();
		}

	}

}
