/*
 * Presents MeanInfo comparison results as twelve fixed columns per region, followed by one column
 * per external data type and then any optional columns. External columns show the minimum of that
 * type's values for the region and are labelled Q-Bound or P Value according to qbounds().
 * Optional columns come from optColumnIndexes: index 0 is the B/P Genes string array, and any
 * other index k shows column k-1 of the TrackViewTableModel built in the constructor.
 * getColumnName, getColumnClass and getValueAt must all follow this same layout.
 */
package legacy.bd.nexus.ui.comparison.continuous;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.nexus.ui.TrackViewTableModel;

public class PredictivePowerTableModel extends ContinuousComparisonTableModel<MeanInfo> {
    /**
     * Columns 0 and 1 are Region and Event; every index below COLUMN_COUNT must be handled by a
     * case, because the default branch treats higher indexes as extra columns.
     */
    private static final int LENGTH = 2, GENE_CNT =3, IN_CNT = 4, IN_MEAN = 5,
            OUT_CNT=6, OUT_MEAN=7, DIFFERENCE = 8, STDDEV = 9;
    public static final int PVALUE = 10, QVALUE = 11;
    private static final int COLUMN_COUNT = 12;
    
    public PredictivePowerTableModel(ContinuousComparisonData<MeanInfo> data) {
        super(data);
        trackTableModel = new TrackViewTableModel(this, false);
    }

    @Override
    public int getColumnCount() {
        return COLUMN_COUNT+externalDataTypes.size()+optColumnIndexes.length;
    }

    @Override
    public String getColumnName(int columnIndex) {
        switch(columnIndex) {
        case 0 : return "Region";
        case 1 : return "Event";
        case LENGTH : return "Length";
        case GENE_CNT : return "# Genes";
        case IN_CNT : return "In";
        case IN_MEAN : return "In Mean";
        case OUT_CNT : return "Out";
        case OUT_MEAN : return "Out Mean";
        case DIFFERENCE : return "Difference";
        case STDDEV : return "Stdev";
        case PVALUE : return "P-Value";
        case QVALUE : return "Q-Bound";
        default :
            // Example: with two external types and optColumnIndexes {0, 3}, columns 12 and 13 are
            // external, 14 is B/P Genes and 15 is track column 2.
            int ind = columnIndex-COLUMN_COUNT;
            if(ind < externalDataTypes.size()) {
                return externalDataTypes.get(ind).getType()+(qbounds() ? " Q-Bound" : " P Value");
            }
            int optInd = optColumnIndexes[ind-externalDataTypes.size()];
            if(optInd == 0) {
                return "B/P Genes";
            } else {
                return trackTableModel.getColumnName(optInd-1);
            }
        }
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        switch(columnIndex) {
        case 0 : return ChromosomeRegion.class;
        case 1 : return String.class;
        case LENGTH: return Long.class;
        case GENE_CNT: return Integer.class;
        case IN_CNT: return Integer.class;
        case IN_MEAN: return Double.class;
        case OUT_CNT: return Integer.class;
        case OUT_MEAN: return Double.class;
        case DIFFERENCE: return Double.class;
        case STDDEV: return Double.class;
        case PVALUE: return Double.class;
        case QVALUE: return Double.class;
        default :
            int ind = columnIndex-COLUMN_COUNT;
            if(ind < externalDataTypes.size()) {
                return Double.class;
            } else {
                int optInd = optColumnIndexes[ind-externalDataTypes.size()];
                if(optInd == 0) {
                    return String[].class;
                } else {
                    return trackTableModel.getColumnClass(optInd-1);
                }
            }
        }
    }
    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        ValuedRegion<MeanInfo> vr = getValuedRegion(rowIndex);
        switch(columnIndex) {
        case 0: return vr.getRegion();
        case 1: return getEvent(rowIndex);
        // The length is inclusive: start 100 and end 199 give 100. The sum is computed as a double
        // and then cast to long.
        case LENGTH: return (long)(vr.end()-vr.start()+1.0);
        case GENE_CNT: return geneCnt[rowIndex];
        case IN_CNT:return vr.getValue().inCnt;
        case IN_MEAN: return vr.getValue().inValue;
        case OUT_CNT:return vr.getValue().outCnt;
        case OUT_MEAN: return vr.getValue().outValue;
        // In mean minus out mean, so it is NaN when there are no out samples.
        case DIFFERENCE: return vr.getValue().inValue-vr.getValue().outValue;
        case STDDEV: return vr.getValue().std;
        case PVALUE : return vr.getValue().getPvalue();
        case QVALUE : return vr.getValue().getQBound();

        default :
            int ind = columnIndex-COLUMN_COUNT;
            if(ind < externalDataTypes.size()) {
                // The type name looks up per-region values, and the smallest of them is shown.
                return minimum(externalPQValues.get(externalDataTypes.get(ind).getType()).get(vr).values(), !qbounds());
            } else {
                int optInd = optColumnIndexes[ind-externalDataTypes.size()];
                if(optInd == 0) {
                    return trackTableModel.getBpGenesValues(rowIndex);
                } else {
                    return trackTableModel.getValueAt(rowIndex, optInd-1);
                }
            }
        }
    }

    @Override
    public double getPValue(int rowIndex) {
        ValuedRegion<MeanInfo> vr = getValuedRegion(rowIndex);
        return vr.getValue().getPvalue();
    }
}
