/*
 * Log-ratio segmenter. initialize gathers all probe values grouped by chromosome, estimates
 * mixture components from them and builds the model through the createModel hook. segment then
 * hands each region list to that model, and subclasses swap the model by overriding createModel.
 */
package legacy.bd.nexus.process;

import java.util.ArrayList;
import java.util.List;

import legacy.bd.cgh.AbstractLogRatioSegmenter;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.util.Pair;

public class Fasst2Segmenter extends AbstractLogRatioSegmenter {

  final GenderSpecificCaller caller;
  final double significanceThreshold;

  /**
   * Set only by initialize; segment uses it, so initialize must run first.
   */
  private AbstractFasstModel model;

  public Fasst2Segmenter(double maxConsecutiveProbeSpacingp,
          double significanceThresholdp, int minProbesPerSeg, boolean innerProbeBound, GenderSpecificCaller gcaller) {
    super(maxConsecutiveProbeSpacingp, minProbesPerSeg, innerProbeBound);
    caller = gcaller;
    significanceThreshold = significanceThresholdp;
    CallExplanation.initialize();
  }

  @Override
  protected void initialize(ValuedGenome<Double> probes) {
    int histDensity = 100;
	List<List<Double>> vals = valuedGenomeValues(probes);
	Pair<double[], double[]> actualComponents =
	    Fasst2Model.estimateActualComponents(vals, histDensity);
	model = createModel(actualComponents);
  }

protected AbstractFasstModel createModel(
		  Pair<double[], double[]> actualComponents) {
	  return new Fasst2Model(caller, actualComponents, significanceThreshold);
  }

private static List<List<Double>> valuedGenomeValues(ValuedGenome<Double> probes) {
	List<List<Double>> vals = new ArrayList<>();
	// One inner list per available chromosome, in the order availableChromosomes returns them.
	for(Integer i: probes.availableChromosomes()) {
		vals.add(probes.get(i).extractValuesAsList());
	}
	return vals;
}

  @Override
  protected double[] segment(ValuedRegionList<Double> values) {
    // An empty list returns an empty array without touching the model. Otherwise the chromosome
    // comes from the first region and the span runs from the first region's start to the last
    // region's end.
    if(values.size() > 0){
      int chrom = values.get(0).chromosome();
      double start = values.get(0).start();
      double end = values.get(values.size()-1).end();
      return model.segment(values.getOrganism(), chrom, values.extractValuesAsList(), start, end);
    }else{
      return new double[0];
    }
  }







}
