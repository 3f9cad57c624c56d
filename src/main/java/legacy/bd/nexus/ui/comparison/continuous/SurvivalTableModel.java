/*
 * Presents survival results as a table with one row per valued region. Columns 0 to 11 are fixed.
 * Columns from COLUMN_COUNT onward go first to the external data types and then to entries of
 * optColumnIndexes. An optColumnIndexes entry of 0 selects the "B/P Genes" values, and any other
 * entry k maps to column k - 1 of trackTableModel. getColumnName, getColumnClass and getValueAt
 * share this one index mapping, so a change to it must be made in all three.
 */
package legacy.bd.nexus.ui.comparison.continuous;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.nexus.ui.TrackViewTableModel;

public class SurvivalTableModel extends ContinuousComparisonTableModel<SurvivalInfo> {
	/**
	 * Columns 0 (Region) and 1 (Event) are matched by literal numbers in the switches.
	 */
	private static final int LENGTH = 2;
	private static final int GENE_CNT = 3;
	private static final int IN_CNT = 4;
	private static final int IN_MEDIAN = 5;
	private static final int OUT_CNT = 6;
	private static final int OUT_MEDIAN = 7;
	public static final int DIFFERENCE = 8;
	public static final int PVALUE = 9;
	public static final int PERM_PVALUE = 10;
	public static final int QVALUE = 11;
	private static final int COLUMN_COUNT = 12;

	public SurvivalTableModel(ContinuousComparisonData<SurvivalInfo> data) {
		super(data);
		trackTableModel = new TrackViewTableModel(this, false);
	}

	public int getColumnCount() {
		return COLUMN_COUNT + externalDataTypes.size();
	}

	public String getColumnName(int columnIndex) {
		switch (columnIndex) {
		case 0:
			return "Region";
		case 1:
			return "Event";
		case LENGTH:
			return "Length";
		case GENE_CNT:
			return "# Genes";
		case IN_CNT:
			return "In";
		case IN_MEDIAN:
			return "In Median";
		case OUT_CNT:
			return "Out";
		case OUT_MEDIAN:
			return "Out Median";
		case DIFFERENCE:
			return "Difference";
		case PVALUE:
			return "P-Value";
		case PERM_PVALUE:
			return "Perm P-Value";
		case QVALUE: 
			return "Q-Bound";
		default:
			// e.g. with two external types, columns 12 and 13 are external, and column 14 gives
			// ind 2, which reads optColumnIndexes[0].
			int ind = columnIndex - COLUMN_COUNT;
			if(ind < externalDataTypes.size()) {
				// The header suffix follows qbounds(), matching which kind of value getValueAt
				// passes to minimum.
				return externalDataTypes.get(ind).getType() + (qbounds() ? " Q-Bound" : " P Value");
			} else {
				int optInd = optColumnIndexes[ind - externalDataTypes.size()];
				if (optInd == 0) {
					return "B/P Genes";
				} else {
					return trackTableModel.getColumnName(optInd - 1);
				}
			}
		}
	}

	public Class<?> getColumnClass(int columnIndex) {
		switch (columnIndex) {
		case 0:
			return ChromosomeRegion.class;
		case 1:
			return String.class;
		case LENGTH:
			return Long.class;
		case GENE_CNT:
			return Integer.class;
		case IN_CNT:
			return Integer.class;
		case IN_MEDIAN:
			return Double.class;
		case OUT_CNT:
			return Integer.class;
		case OUT_MEDIAN:
			return Double.class;
		case DIFFERENCE:
			return Double.class;
		case PVALUE:
			return Double.class;
		case PERM_PVALUE:
			return Double.class;
		case QVALUE:
			return Double.class;
		default:
			int ind = columnIndex - COLUMN_COUNT;
			if(ind < externalDataTypes.size()) {
				return Double.class;
			} else {
				int optInd = optColumnIndexes[ind - externalDataTypes.size()];
				if (optInd == 0) {
					return String[].class;
				} else {
					return trackTableModel.getColumnClass(optInd - 1);
				}
			}
		}
	}

	public Object getValueAt(int rowIndex, int columnIndex) {
		ValuedRegion<SurvivalInfo> vr = getValuedRegion(rowIndex);
		switch (columnIndex) {
		case 0:
			return vr.getRegion();
		case 1:
			return getEvent(rowIndex);
		case LENGTH:
			// Counts both ends, e.g. start 100 and end 199 give length 100.
			return (long) (vr.end() - vr.start() + 1);
		case GENE_CNT:
			return geneCnt[rowIndex];
		case IN_CNT:
			return vr.getValue().inCount;
		case IN_MEDIAN:
			return vr.getValue().inMedian;
		case OUT_CNT:
			return vr.getValue().outCount;
		case OUT_MEDIAN:
			return vr.getValue().outMedian;
		case DIFFERENCE:
			// In minus out; NaN when either group was empty.
			return vr.getValue().inMedian - vr.getValue().outMedian;
		case PVALUE:
			return vr.getValue().getPvalue();
		case PERM_PVALUE:
			return vr.getValue().getPermPValue();
		case QVALUE:
			return vr.getValue().getQBound();
		default:
			int ind = columnIndex - COLUMN_COUNT;
			if(ind < externalDataTypes.size()) {
				return minimum(externalPQValues.get(externalDataTypes.get(ind).getType()).get(vr).values(), !qbounds());
			} else {
				int optInd = optColumnIndexes[ind - externalDataTypes.size()];
				if(optInd == 0) {
					return trackTableModel.getBpGenesValues(rowIndex);
				} else {
					return trackTableModel.getValueAt(rowIndex, optInd - 1);
				}
			}
		}
	}

	/**
	 * Returns the chi-square p-value, not the permutation one.
	 */
	public double getPValue(int rowIndex) {
		ValuedRegion<SurvivalInfo> vr = getValuedRegion(rowIndex);
		return vr.getValue().getPvalue();
	}

}
