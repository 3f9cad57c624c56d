/*
 * Background-corrects perfect-match (PM) probe intensities using their mismatch (MM) partners and
 * a sequence affinity model. correct first derives one optical offset from the smallest intensity.
 * It then fits a smooth curve from affinity to log MM intensity and takes the spread of the
 * residuals as the noise level. For each probe it combines the observed MM with the fitted means
 * into a conditional noise mean, then numerically integrates an estimate of the log signal. Each
 * probe's PM is read at (x, y) and its MM at (x, y+1).
 */
package legacy.bd.nexpr.io.affycel;

import cern.jet.stat.Probability;

import java.util.List;

import legacy.bd.math.regression.RobustRegression;
import legacy.bd.nexcommon.operations.AbstractLowessNorm;
import legacy.bd.nexus.io.affycel.CelData;
import legacy.bd.util.Algorithms;
import legacy.bd.util.Array;

public class BGModel {

    /**
     * ln 2, used to turn natural-log estimates into log2.
     */
    private static double LOG2 = Math.log(2.0);


    /**
     * Corrects the PM values in cel to estimates of the signal intensities
     * for the RNA in the cells.
     *
     * @param  affinityModel - a model of the affinities of probes to their target sequence.
     * @param  cel           - CEL format data
     * @param  seqInfo       - the probes with their sequences and positions on the array
     * @return An array of real numbers, each element is the log2 of the estimated expression value for each probe.
     */
    public static float[] correct(AffinityModel affinityModel,
                                      CelData cel,
                                      List<SequenceInfo> seqInfo) {
        double opticalCorrection = computeOpticalCorrection(seqInfo, cel);
        double[] means = computeMeans(affinityModel, opticalCorrection, seqInfo, cel);
        double sigma = computeSigma(opticalCorrection, means, seqInfo, cel);
        // Fixed correlation between log PM and log MM noise; at 0.7 the conditional spread is
        // sigma times about 0.714.
        double rho = 0.7;
        double sigma_star = sigma * Math.sqrt(1-rho*rho);

        float[] result = new float[seqInfo.size()];
        for (int i=0; i<result.length; i++) {
            SequenceInfo e = seqInfo.get(i);
            double PM = cel.value(e.x, e.y) - opticalCorrection;
            double logMM = Math.log( cel.value(e.x, e.y+1) - opticalCorrection );
            // The PM noise mean is the fitted PM mean shifted by rho times how far the observed
            // log MM lies from its fitted mean.
            double u_star = rho*(logMM - means[2*i+1]) + means[2*i];
            result[i] = (float) (bayesianEstimate(PM, u_star, sigma_star) / LOG2);
        }
        return result;
    }



    private static double computeSigma(double opticalCorrection, double[] means, List<SequenceInfo> seqInfo, CelData cel) {
        double[] alternate = new double[ seqInfo.size() ];
        for (int i=0; i<seqInfo.size(); i++) {
            SequenceInfo e = seqInfo.get(i);
            // Residuals of fitted minus observed log MM; their scaled median absolute deviation is
            // the robust noise level.
            alternate[i] = means[2*i+1] - Math.log( cel.value(e.x,e.y+1) - opticalCorrection );
        }
        return RobustRegression.scaledMedianAbsoluteDeviation(alternate);
    }

    private static double[] computeMeans(AffinityModel affinityModel, double opticalCorrection, List<SequenceInfo> seqInfo, CelData cel) {
        // The returned means keep this interleaving: entry 2i is the curve at probe i's PM
        // affinity, entry 2i+1 at its MM affinity.
        double[] affinities = affinityModel.affinities(seqInfo);
        double[] mmAffinities = extractMMAffinities(affinities);

        double[] logMmMeasured = getMMData(seqInfo, cel, opticalCorrection);
        // The lowess walk needs both domains ascending, so the fit is made on sorted copies and
        // put back in probe order.
        int[] inds = Algorithms.sort(mmAffinities);
        int[] fullInds = Algorithms.sort(affinities);
        // The curve is fitted to MM affinity versus observed log MM, with 0.2 passed as the
        // smoothing parameter, and evaluated at every PM and MM affinity.
        return Array.applyInverse(AbstractLowessNorm.computeRegressions2(Array.apply(mmAffinities, inds),
            Array.apply(logMmMeasured, inds), Array.apply(affinities, fullInds), 0.2), fullInds);
    }

    private static double[] getMMData(List<SequenceInfo> seqInfo, CelData cel, double opticalCorrection) {
        // index same as the mismatch affinities
        double[] result = new double[ seqInfo.size() ];
        for (int i=0; i<result.length; i++) {
            SequenceInfo e = seqInfo.get(i);
            result[i] = Math.log( cel.value(e.x,e.y+1) - opticalCorrection );
        }
        return result;
    }

    private static double[] extractMMAffinities(double[] affinities) {
        double[] result = new double[ affinities.length / 2 ];
        for (int i=0; i<result.length; i++) {
            result[i] = affinities[2*i+1];
        }
        return result;
    }

    private static double computeOpticalCorrection(List<SequenceInfo> seqInfo, CelData cel) {
        // one below the smallest PM or MM signal
        double min = Double.POSITIVE_INFINITY;
        for (SequenceInfo e : seqInfo) {
            min = Math.min(min, cel.value(e.x,e.y));
            min = Math.min(min, cel.value(e.x,e.y+1));
        }
        // Subtracting min-1 leaves every corrected PM and MM at least 1, so their logs are at
        // least 0.
        return min-1;
    }


    /**
     * Command-line check of the integration; the arguments are the corrected PM, the noise mean
     * and the conditional sigma.
     */
    public static void main(String[] args) {
        double p = Double.parseDouble(args[0]);
        double u = Double.parseDouble(args[1]);
        double sigma_star = Double.parseDouble(args[2]);
        System.out.println("estimate = " + bayesianEstimate(p,u,sigma_star));
    }

    private static double bayesianEstimate(double p, double u, double sigma_star) {
      double lowerbound = 0.5;
      int step = 60;
      // Signal grid points are base^k with base = 2^(16/60), so 60 steps span 1 to 65536.
      double base = Math.exp( Math.log(Math.pow(2.0,16.0)) / step );

      // log(0.5)/log(base) is about -3.75, so K0 is 0 and the grid starts at 1; K is the last grid
      // point not above p, e.g. p = 1024 gives floor(60·10/16) = 37.
      int K0 = Math.max(0, (int) Math.floor(Math.log(lowerbound) / Math.log(base)) + 1 );
      int K  = (int) Math.floor(Math.log(p) / Math.log(base));

      double[] pnorms = new double[K+1];
      pnorms[0] = pnorm(Math.log(p - Math.pow(base, K0)), u, sigma_star);
      // Each signal interval adds the change in pnorm of log(p - s) across it, times the mean of
      // 1/s at its ends. F1 adds that weight times the log of the interval midpoint, so F1/G1 is a
      // weighted mean of ln s. This first term covers 0.5 up to base^K0.
      double G1 = ( 1/lowerbound + 1/Math.pow(base, K0) )/2 *
           ( pnorm(Math.log(p - lowerbound), u, sigma_star) -
             pnorm(Math.log(p - Math.pow(base, K0)), u, sigma_star) );
      double F1 = G1 * Math.log(lowerbound/2 + Math.pow(base, K0)/2);
      for (int i=1; i<=(K-K0); i++) {
          pnorms[i] = pnorm(Math.log(p - Math.pow(base,K0+i)), u, sigma_star);
          double diff_pnorms = pnorms[i-1] - pnorms[i];
          double tmp = (base+1)/Math.pow(base, K0+i)/2 * diff_pnorms;
          G1 += tmp;
          F1 += tmp * Math.log(Math.pow(base, K0+i-1) * (base+1)/2);
      }
      // The last interval runs from base^K to p and uses only the pnorm at its lower end.
      double tmp = .5 * ( 1/Math.pow(base, K) + 1/p ) * pnorm(Math.log(p - Math.pow(base, K)), u, sigma_star);
      G1 += tmp;
      F1 += tmp * Math.log(Math.pow(base,K)/2 + p/2);
      return F1/G1;
    }

    private static double pnorm(double x, double u, double s) {
        // Probability.normal is the standard normal CDF, so this is the normal CDF with mean u and
        // standard deviation s.
        return Probability.normal((x-u)/s);
    }
}
