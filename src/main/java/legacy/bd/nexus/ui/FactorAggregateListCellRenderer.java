/*
 * Draws one list row per factor-value combination kept by FactorAggregates, each row showing that
 * group's ProfileAggregate for the current chromosome. A row is a map from factor name to value,
 * and it is looked up through FactorAggregates.get each time the row is drawn, labelled or given a
 * tooltip. setSelectedElement switches the rows between an SNP view and a plain aggregate view,
 * and the tooltip reads different interval lists in each view.
 */
package legacy.bd.nexus.ui;

import java.util.Map;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.model.ProfileAggregate;
import legacy.bd.ui.continuous.ViewElement;

/**
 * Renders a list of factor aggregates.
 */
public class FactorAggregateListCellRenderer extends CGHListCellRenderer<Map<String, String>> {
    FactorAggregates aggregates;
    boolean showLOH;
    boolean lohView;

    public FactorAggregateListCellRenderer(Organism org, FactorAggregates factorAggregates, int leftLabelInset, ViewElement backgroundViewElement, boolean hasLOH) {
        super(org, leftLabelInset, backgroundViewElement, factorAggregates.factorButtons(), factorAggregates.colors(), false);
        this.aggregates = factorAggregates;
        this.showLOH = hasLOH;
        // With LOH data the lower Y bound drops 0.4 below -1; otherwise the range is symmetric.
        if (showLOH) {
            getView().setGlobalYRange(-1.4, 1);
        } else {
            getView().setGlobalYRange(-1, 1);
        }
    }

    public void setSelectedElement(String name) {
        // Only the exact name "Allelic Ratio" turns on the SNP view; any other name, including
        // null, turns it off.
        lohView = "Allelic Ratio".equals(name);
    }
    
    @Override
    protected ViewElement getViewElement(Map<String, String> elem) {
        final ProfileAggregate agg = aggregates.get(elem);
        if (lohView) {
            return new SNPAggregateViewElement(agg,chromosome);
        } else {
            return new AggregateViewElement(agg,chromosome);
        }
    }

    protected boolean labelIsLinkable(Map<String, String> elem) {
        return false;
    }

    @Override
    protected String getName(Map<String, String> elem) {
        StringBuffer buff = new StringBuffer(100);
        // The label is the group's sample count in parentheses, then the factor values in the
        // map's key order joined by ", ", for example "(12) Tumor, SNP".
        buff.append("(" + aggregates.get(elem).count + ") ");
        boolean later = false;
        for (String s : elem.keySet()) {
            if (later) {
                buff.append(", ");
            }
            buff.append(elem.get(s));
            later = true;
        }
        return buff.toString();
    }

    @Override
    protected Map<String, String> getFactors(Map<String, String> elem) {
        return elem;
    }

    /**
     * Provide tooltip indicating the percent of samples with a value at this position,
     * where the tolerance is a single pixel.
     */
    @Override
    public String getToolTip(int xpixels, double x, double y) {
        // Pixels left of the inset fall on the label area, so the superclass tooltip is used
        // there.
        if (xpixels < leftInset) {
            return super.getToolTip(xpixels, x, y);
        }

        ValuedRegionList<Integer> intervals = null;
        double value;
        ProfileAggregate pa = aggregates.get((Map) currentElement);
        // One pixel in x units; at a scale of 0.5 pixels per unit, tol is 2.
        double tol = 1.0 / getView().getScaleX();
        ChromosomeRegion r = organism.pointToRegion(chromosome, x);
        ChromosomeRegion extendedRegion = new ChromosomeRegion(r.chromosome(), r.start(), r.start() + tol);
        if (lohView) {
            // Positive y reads imbalance counts; otherwise the homozygous and missing counts are
            // summed.
            if (y > 0) {
                intervals = pa.imbalance.get(r.chromName());
                value = ValuedRegionLists.getMaxWithin(intervals, extendedRegion);
            } else {
                intervals = pa.homozygous.get(r.chromName());
                value = ValuedRegionLists.getMaxWithin(intervals, extendedRegion);
                value += ValuedRegionLists.getMaxWithin(pa.missing.get(r.chromName()), extendedRegion);
            }
        } else {
            intervals = pa.getAggregateIntervals(r.chromName(), y > 0);
            value = ValuedRegionLists.getMaxWithin(intervals, extendedRegion);
        }
        // The percent is value over the group's count; a value of 3 with a count of 12 gives 25%.
        String loc = df.format(((100.0 * value) / pa.count)) + "%";
        return "<html>" + loc + "<br>" + positionString(x) + "</html>";
    }
}
