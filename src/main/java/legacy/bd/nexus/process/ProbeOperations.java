/*
 * Applies three probe steps to each channel in a fixed order: replicate combining, correction,
 * then recentering. It also records what share of probes the correction step removed. A
 * diploid-region recenter step is handed the sample's diploid regions before any channel is
 * processed. The equivalent method lets a caller compare these step settings with an earlier run.
 */
package legacy.bd.nexus.process;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.operations.CNCombineReplicates;
import legacy.bd.nexus.operations.Correction;
import legacy.bd.nexus.operations.DiploidRegionsRecenterOp;
import legacy.bd.nexus.operations.Recenter;
import legacy.bd.util.CompletionException;

/**
 * Process probes using the specified probe processing algorithms.
 */
public class ProbeOperations {
  private Recenter recenter;
  private CNCombineReplicates combineReplicates;
  private Correction probeCorrection;

  /**
   * Never cleared, so warnings from every sample this instance processes build up in the list.
   */
  private List<String> warnings = new ArrayList<String>();
  public ProbeOperations(Recenter rec, CNCombineReplicates combineReps, Correction corr) {
    recenter = rec;
    combineReplicates = combineReps;
    probeCorrection = corr;
  }

  public ChannelGroup process(Sample sample, ChannelGroup g) {
    if (recenter instanceof DiploidRegionsRecenterOp) {
      List<ChromosomeRegion> diploidRegions = sample.diploidRegions();
      // Recentering on diploid regions cannot proceed without them, so an empty list stops
      // processing with an error.
      if (diploidRegions.isEmpty()) {
        throw new CompletionException("Diploid Regions not specified for the recentering step of sample '" + sample.name() + "'.");
      }
      ((DiploidRegionsRecenterOp)recenter).setDiploidRegions(diploidRegions);
    }
    // A TreeMap keeps the output channels ordered by index.
    Map<Integer, SingleChannel> result = new TreeMap<Integer, SingleChannel>();

    int combProbeCnt = 0, correctedProbeCnt = 0;
    for (int i : g.inds()) {

      // Combine replicates -
      SingleChannel processed = combineReplicates.combineReplicates(g.get(i));
      combProbeCnt += processed.lrr.size();
      // Correct --
      processed = probeCorrection.correct(processed);
      correctedProbeCnt += processed.lrr.size();
      // Recenter --
      processed = recenter.recenter(processed);
      result.put(i, processed);
    }

    // Guards the division; when there are no combined probes, no percentage is recorded.
    if (combProbeCnt > 0) {
      // Counts are summed over all channels. For example, 1000 combined and 985 corrected gives
      // 1.5%, which is above the 1% warning limit.
      double droppedPrcnt = 100.0 * (combProbeCnt - correctedProbeCnt) / combProbeCnt;
      Formatter fmtr = new Formatter(Locale.US);
      if (droppedPrcnt > 1.0) {
        warnings.add("Systematic Correction dropped " + fmtr.format("%3.1f", droppedPrcnt) + "% probes of sample '" + sample + "'.");
      }
  		sample.extraInfo().setSysCorrDroppedPercent(droppedPrcnt);
    }

    return new ChannelGroup(result);
  }

  public List<String> getWarnings() {
    return warnings;
  }

  public boolean equivalent(ProbeOperations op) {
    return recenter.equals(op.recenter) &&
           combineReplicates.equals(op.combineReplicates) &&
           probeCorrection.equals(op.probeCorrection);
  }
}
