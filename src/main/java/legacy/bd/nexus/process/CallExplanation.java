/*
 * Shows a diagnostic Swing window of how probe values score against each model state inside one
 * region. initialize reads that region from a file named explain in the working directory, and the
 * explain overloads do nothing until it has been read. Each explain call keeps the points whose
 * midpoints fall in the region and turns them into ScoreReport objects, holding per-state
 * log-likelihoods from a LogLikLookupTable. It then lays the plots out in a frame. The two-channel
 * overload also builds a Compound that pairs every copy-number state with every allelic state at
 * each point.
 */
package legacy.bd.nexus.process;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.io.File;

import javax.swing.JFrame;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.cgh.segment.CNSnpValue;
import legacy.bd.cgh.segment.LogLikLookupTable;
import legacy.bd.ui.continuous.EmptyViewElement;
import legacy.bd.ui.continuous.SceneElement;
import legacy.bd.ui.continuous.SimpleScatter;
import legacy.bd.ui.continuous.ViewElement;
import legacy.bd.ui.continuous.Views;
import legacy.bd.util.Pair;
import legacy.bd.util.StringUtil;

public class CallExplanation {

    /**
     * Null means no explanation is wanted, and relevantPoints then returns nothing.
     */
    private static ChromosomeRegion explanationRegion;

    public static void initialize() {
        File explanationFile = new File("explain");
        // Cleared first, so removing the file and calling initialize again switches explanations
        // off.
        explanationRegion = null;
        if (explanationFile.exists()) {
            String contents = StringUtil.loadFile(explanationFile);
            explanationRegion = ChromosomeRegion.create(contents);
        }
    }

    /**
     * Builds parallel arrays indexed like points: copy-number values first, B allele frequencies
     * second.
     */
    private static Pair<double[], double[]> extractValues(ValuedRegionList<CNSnpValue> points) {
        double[] lrr = new double[points.size()];
        double[] baf = new double[points.size()];
        for (int i = 0; i < lrr.length; i++) {
            CNSnpValue v = points.get(i).getValue();
            lrr[i] = v.cn;
            baf[i] = v.balleleFreq;
        }
        return Pair.create(lrr, baf);
    }

    /**
     * Output length is 2*(n+1): the given centers fill even slots, odd slots stay 0, and the last
     * two are 0.6. For {0.1, 0.3} the result is {0.1, 0, 0.3, 0, 0.6, 0.6}.
     */
    private static double[] bafStateCenters(double[] bafHZStateCenters) {
        double[] result = new double[2 * (bafHZStateCenters.length + 1)];
        for (int i = 0; i < bafHZStateCenters.length; i++) {
            result[2 * i] = bafHZStateCenters[i];
        }
        result[2 * bafHZStateCenters.length] = 0.6;
        result[2 * bafHZStateCenters.length + 1] = 0.6;
        return result;
    }

    /**
     * Mirrors values above 0.5 onto the lower half, so 0.8 becomes 0.2; NaN fails the comparison
     * and is copied as is.
     */
    private static double[] foldOver(double[] bvals) {
        double[] result = new double[bvals.length];
        for (int i = 0; i < result.length; i++) {
            if (bvals[i] > .5) {
                result[i] = 1 - bvals[i];
            } else {
                result[i] = bvals[i];
            }
        }
        return result;
    }

    /**
     * Flattens every point and state pair into one array, with index k = (p * lrrStates + i) *
     * bafStates + j. Both reports are expected to cover the same points, since the loops size by
     * lrr but read baf.vals too.
     */
    private static class Compound {
        double[] midpoints;

        double[] lrrPointVals;
        double[] bafPointVals;

        double[] lrrStateVals;
        double[] bafStateVals;
        Color[]  cnColors;
        Color[]  snpColors;

        double[] compoundScore;

        private Compound(ScoreReport lrr, ScoreReport baf) {
            final int pointCount = lrr.midpoints.length;
            // Example: 3 copy-number states and 4 allelic states over 10 points give 12 pairs and
            // 120 entries.
            final int stateCount = lrr.colors.length * baf.colors.length;
            int totalStates = pointCount * stateCount;
            midpoints = new double[totalStates];
            lrrPointVals = new double[totalStates];
            bafPointVals = new double[totalStates];
            lrrStateVals = new double[totalStates];
            bafStateVals = new double[totalStates];
            cnColors = new Color[totalStates];
            snpColors = new Color[totalStates];
            compoundScore = new double[totalStates];

            int k = 0;
            for (int p = 0; p < pointCount; p++) {
                for (int i = 0; i < lrr.colors.length; i++) {
                    for (int j = 0; j < baf.colors.length; j++) {
                        midpoints[k] = lrr.midpoints[p];
                        lrrPointVals[k] = lrr.vals[p];
                        bafPointVals[k] = baf.vals[p];
                        lrrStateVals[k] = lrr.stateCenters[i];
                        bafStateVals[k] = baf.stateCenters[j];
                        cnColors[k] = lrr.colors[i];
                        snpColors[k] = baf.colors[j];
                        // Adding log-likelihoods scores the pair as if the two measurements were
                        // independent.
                        compoundScore[k] = lrr.scores[i][p] + baf.scores[j][p];
                        k++;
                    }
                }
            }
        }

        /**
         * Overlays two scatters at identical coordinates, one coloured by copy-number state and
         * one by allelic state, so each point shows both colours.
         */
        ViewElement byMidpoint() {
            SimpleScatter lrrScatter = new SimpleScatter(midpoints, compoundScore, cnColors, true, true, 6);
            SimpleScatter bafScatter = new SimpleScatter(midpoints, compoundScore, snpColors, true, true, 9);
            return buf(new SceneElement(lrrScatter, bafScatter));
        }
    }

    public static void explain(double[] lrrStateCenters, LogLikLookupTable lrrLookup, double[] hzBafStateCenters, LogLikLookupTable bafLookup, ValuedRegionList<CNSnpValue> pts) {
        ValuedRegionList<CNSnpValue> points = relevantPoints(pts);

        if (points.size() > 0) {
            double[] midpoints = ValuedRegionLists.extractMidpoints(points);
            Pair<double[], double[]> valPair = extractValues(points);
            // Expands the heterozygous centers into the full allelic center list before scoring.
            double[] bafStateCenters = bafStateCenters(hzBafStateCenters);
            ScoreReport lrr = new ScoreReport(midpoints, valPair.first, lrrStateCenters, lrrLookup);
            // Only the B allele frequencies are folded before lookup; copy-number values are
            // scored as they are.
            ScoreReport baf = new ScoreReport(midpoints, foldOver(valPair.second), bafStateCenters, bafLookup);
            Compound c = new Compound(lrr, baf);
            // Four-by-four grid: rows alternate state summaries and per-point plots for each
            // channel, and only the top-left cell of the first column is used.
            JFrame frame = Views.showMatrixInFrame(new ViewElement[][]{
                    {c.byMidpoint(), lrr.total(), lrr.distCurves(), lrr.lookupCurves()},
                    {null, lrr.points(), lrr.distPoints(), lrr.valPoints()},
                    {null, baf.total(), baf.distCurves(), baf.lookupCurves()},
                    {null, baf.points(), baf.distPoints(), baf.valPoints()}
            });
            // explanationRegion is non-null here, since relevantPoints returns points only when it
            // is set.
            frame.setTitle(explanationRegion.toString() + " explanation");
            frame.setVisible(true);
        }
    }

    /**
     * Single-channel variant: one ScoreReport shown as a two-by-three grid.
     */
    public static void explain(double[] stateCenters, LogLikLookupTable lookup, ValuedRegionList<Double> pts) {
        ValuedRegionList<Double> points = relevantPoints(pts);
        if (points.size() > 0) {
            double[] midpoints = ValuedRegionLists.extractMidpoints(points);
            double[] vals = ValuedRegionLists.extractDoubleValues(points);
            ScoreReport r = new ScoreReport(midpoints, vals, stateCenters, lookup);
            JFrame frame = Views.showMatrixInFrame(new ViewElement[][]{
                    {r.total(), r.distCurves(), r.lookupCurves()},
                    {r.points(), r.distPoints(), r.valPoints()}
            });
            frame.setTitle(explanationRegion.toString() + " explanation");
            frame.setVisible(true);
        }
    }

    /**
     * Only the first entry's chromosome is checked, so the whole list is treated as lying on that
     * chromosome.
     */
    private static <T> ValuedRegionList<T> relevantPoints(ValuedRegionList<T> pts) {
        if (explanationRegion == null ||
                pts.isEmpty() ||
                pts.get(0).getRegion().chromosome() != explanationRegion.chromosome()) {
            return ValuedRegionLists.createEmpty();
        }
        return midpointsInside(pts, explanationRegion);
    }

    /**
     * Linear scan that keeps input order.
     */
    private static <T> ValuedRegionList<T> midpointsInside(ValuedRegionList<T> entries, ChromosomeRegion region) {
        ValuedRegionListBuilder<T> result = ValuedRegionLists.create();
        for (ValuedRegion<T> e : entries) {
            if (region.containsMidpoint(e.getRegion()))
                result.add(e);
        }
        return result.extract();
    }

    /**
     * Holds per-state results indexed [state][point]; the state count comes from the lookup's
     * colours.
     */
    private static class ScoreReport {
        double[]            midpoints;
        double[]            vals;
        double[]            stateCenters;
        LogLikLookupTable   lookup;

        double[][]          scores;
        double[][]          distVals;

        Color[]             colors;
        double[]            totals;

        ScoreReport(double[] mids, double[] values, double[] stateLocs, LogLikLookupTable lookupTable) {
            midpoints = mids;
            vals = values;

            stateCenters = stateLocs;
            lookup = lookupTable;
            colors = lookup.colors();

            scores = new double[colors.length][midpoints.length];
            distVals = new double[colors.length][midpoints.length];
            totals = new double[colors.length];
            for (int i = 0; i < vals.length; i++) {
                // Each lookup returns one log-likelihood per state for this value.
                double[] lv = lookup.lookup(vals[i]);
                for (int j = 0; j < lv.length; j++) {
                    scores[j][i] = lv[j];
                    // Exponentiating turns the log-likelihood back into a likelihood for the
                    // distribution plots.
                    distVals[j][i] = Math.exp(lv[j]);
                    // Sums log-likelihoods over all points, giving each state's total support for
                    // the region.
                    totals[j] += lv[j];
                }
            }
        }

        ViewElement points() {
            return buf(new SimpleScatter(midpoints, vals, null, true, true, 3));
        }

        ViewElement total() {
            // One point per state, at its center, with height equal to that state's total.
            return buf(new SimpleScatter(stateCenters, totals, colors, true, true, 6));
        }

        ViewElement valPoints() {
            ViewElement[] valPoints = new ViewElement[colors.length];
            for (int i = 0; i < valPoints.length; i++) {
                valPoints[i] = new SimpleScatter(midpoints, scores[i], true, true, 3, colors[i]);
            }
            return buf(new SceneElement(valPoints));
        }

        ViewElement distPoints() {
            ViewElement[] distPoints = new ViewElement[colors.length];
            for (int i = 0; i < distPoints.length; i++) {
                distPoints[i] = new SimpleScatter(midpoints, distVals[i], true, true, 3, colors[i]);
            }
            return buf(new SceneElement(distPoints));
        }

        ViewElement lookupCurves() {
            return buf(new SceneElement(lookup.lookUpValues()));
        }

        ViewElement distCurves() {
            return buf(new SceneElement(lookup.distValues()));
        }
    }

    /**
     * Pads the element's bounding box by 10% on every side: a box of width 100 at x spans x-10 to
     * x+110.
     */
    private static ViewElement buf(ViewElement e) {
        Rectangle2D rect = e.boundingBox();
        // Elements without a bounding box are returned unpadded.
        if (rect == null)
            return e;
        double wbuf = 0.1 * rect.getWidth();
        double hbuf = 0.1 * rect.getHeight();
        Rectangle2D r = new Rectangle2D.Double(rect.getX() - wbuf, rect.getY() - hbuf,
                rect.getWidth() + 2 * wbuf, rect.getHeight() + 2 * hbuf);
        EmptyViewElement ev = new EmptyViewElement(r);
        return new SceneElement(ev, e);
    }
}
