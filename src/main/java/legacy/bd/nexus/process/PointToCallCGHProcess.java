/*
 * Runs one sample through two stages: probes are loaded, processed and saved, then a pluggable
 * caller turns them into calls and a quality score is recorded. Settings saved by the previous run
 * are reloaded. When they hold a process of this same class, its loader, probe operations,
 * replicate combiner and caller are compared with the current ones, so work is redone only where
 * something relevant changed. Results, extra info and the descriptor all travel on the shared
 * sample object. setQCOperation must be called before run whenever a quality score will be
 * computed.
 */
package legacy.bd.nexus.process;

import java.io.IOException;
import java.util.Set;

import legacy.bd.cgh.ChannelVal;
import legacy.bd.cgh.ChannelValRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.framework.AppInfo;
import legacy.bd.framework.MapProgress;
import legacy.bd.framework.Progress;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.io.probeloader.ProbeLoader;
import legacy.bd.nexus.operations.CNCombineReplicates;
import legacy.bd.nexus.operations.QCOperation;
import legacy.bd.nexus.settings.DNAProcessingType;
import legacy.bd.ui.CancelledException;
import legacy.bd.util.CompletionException;
import legacy.bd.util.Fun;

/**
 * Aggregate functionality of CNProcess, but also pull out point ops and only
 * rerun when relevant change happens to point as to call operations.
 */
public class PointToCallCGHProcess extends AbstractCGHProcess {
  private ProbeLoader loader;
  private ProbeOperations probeOps;
  private CNCombineReplicates combineRepsBetnArrays;
  private PointToCallProcess caller;
  private QCOperation qualityControl;

  public PointToCallCGHProcess(ProbeLoader probeLoader, ProbeOperations probeOper,
      CNCombineReplicates comb, PointToCallProcess callProcess) {
    loader = probeLoader;
    probeOps = probeOper;
    combineRepsBetnArrays = comb;
    caller = callProcess;
  }

  public final void setQCOperation(QCOperation qcp) {
    qualityControl = qcp;
  }

  public final void run(Sample sample, Progress progress) {
    try {
      DNAProcessingType oldSettings = Processes.loadPreviousSettings(sample);
      // Stays null when there are no earlier settings or they describe another process type, and
      // null forces the probe stage to run.
      PointToCallCGHProcess oldProc = null;
      if (oldSettings != null) {
        DNAProcess oldDNAProc = oldSettings.getDefinedProcess(sample.organism());
        if (oldDNAProc instanceof PointToCallCGHProcess) {
          oldProc = (PointToCallCGHProcess)oldDNAProc;
        }
      }
      ReplicateCombinedProbesSP probes = processProbes(sample, oldProc, progress);

      // Process the probes, creating calls
      PointToCallProcess previousCaller = oldProc == null ? null : oldProc.caller;
      // The caller gets the first 90% of the progress range. It receives the previous caller so it
      // can judge for itself whether the calls need recomputing.
      boolean upd = caller.process(probes, sample, previousCaller, new MapProgress(progress, 0.0, 0.9));

      // Quality is recomputed only when the probes changed or no score is stored yet, and never
      // for product code NM. probes.get is given the next 5% of progress.
      if (!"NM".equals(AppInfo.productCode())
          && (probes.hasChanged() || sample.extraInfo().getQuality() == null)) {
        double qcValue = qualityControl.getQuality(
            probes.get(sample, new MapProgress(progress, 0.9, 0.05)));
        sample.extraInfo().setQuality(qcValue);
      }
      if (upd) { // Assume that when PointToCallProcess changes, it means calls have been updated
        sample.extraInfo().setCallsModified(false);
      }
      sample.saveSampleDescriptor("Post Processing");
      progress.setProgress(1.0);
    } catch (CancelledException e) {
    }
  }

  private ReplicateCombinedProbesSP processProbes(Sample sample, PointToCallCGHProcess oldProc, Progress progress) {
    String savedProgrText = progress.getText();
    // Probes are redone when there is no earlier run of this type, no saved probes, a different
    // loader or different probe operations, changed diploid region info, or when the loader itself
    // asks for a reload.
    boolean processProbes = oldProc == null
        || !sample.resultExists("probes")
        || !loader.equivalent(oldProc.loader)
        || !probeOps.equivalent(oldProc.probeOps)
        || sample.hasDiploidRegionInfoChanged()
        || loader.reloadProbes(sample);

    // Even when reprocessing is wanted, missing sources fall through to the else branch, which
    // fails only if no probes were saved earlier.
    if (processProbes && loader.sourcesExist(sample)) {

      progress.setText("Loading probes for " + sample.name());
      ChannelGroup probeChannels = loader.loadProbes(sample, progress);

      progress.setText("Processing probes for " + sample.name());
      probeChannels = probeOps.process(sample, probeChannels);
      addWarnings(probeOps.getWarnings());

      progress.setText("Saving probes for " + sample.name());
      SingleChannel ch = saveProbes(sample, probeChannels);
      probeChannels = null; // We can never come here again -- if things don't change, the probes are separately fetched
      progress.setText(savedProgrText);
      // Any stored combined probes were built from the old probes, so they are removed.
      if (sample.resultExists("combinedprobes")) {
        sample.removeResult("combinedprobes");
      }
      // The fresh channel, with the flag set to true, marks the probes as changed.
      return new ReplicateCombinedProbesSP(ch, combineRepsBetnArrays, true);
    } else {
      if (!loader.sourcesExist(sample)) {
        sourcesNotExist(sample, oldProc);
      }
      // With no new channel, the probes count as changed only when the replicate combiner differs
      // from the previous run's combiner.
      boolean changed = oldProc != null && !combineRepsBetnArrays.equals(oldProc.combineRepsBetnArrays);
      return new ReplicateCombinedProbesSP(null, combineRepsBetnArrays, changed);
    }
  }

  private void sourcesNotExist(Sample sample, PointToCallCGHProcess oldProc) {
    if (!sample.resultExists("probes")) {
      throw new CompletionException("The source file is absent for sample " + sample.name());
    }
    // Saved probes exist, so the run continues and the stored settings are passed to
    // Processes.matchProbeProcessingSettings instead of failing.
    Processes.matchProbeProcessingSettings(sample);
  }

  /**
   * Writes every channel's lrr values under "probes" and baf values under "snps". It returns both
   * as one channel with the channel tags dropped.
   */
  private SingleChannel saveProbes(Sample sample, final ChannelGroup group) {
    Fun<Integer,ValuedRegionList<Double>> lrrs = new Fun<Integer, ValuedRegionList<Double>>() {
      public ValuedRegionList<Double> eval(Integer ind) {
        return group.get(ind).lrr;
      }
    };
    Fun<Integer,ValuedRegionList<Double>> bafs = new Fun<Integer, ValuedRegionList<Double>>() {
      public ValuedRegionList<Double> eval(Integer ind) {
        return group.get(ind).baf;
      }
    };

    ValuedRegionList<Double> lrr = save(sample, group.inds(), lrrs, "probes");
    ValuedRegionList<Double> baf = save(sample, group.inds(), bafs, "snps");

    return new SingleChannel(lrr,baf);
  }

  private ValuedRegionList<Double> save(Sample sample, Set<Integer> inds,
      Fun<Integer,ValuedRegionList<Double>> f, String dest) {
    ValuedRegionListBuilder<ChannelVal> probes = ValuedRegionLists.create();
    // Regions from all channels go into a single builder, and each value is tagged with its
    // channel index i so the saved result keeps channels apart.
    for (int i : inds) {
      ValuedRegionList<Double> d = f.eval(i);
      for (ValuedRegion<Double> vr : d) {
        probes.add(new ChannelValRegion(vr.getRegion(), vr.getValue(), i));
      }
    }
    ValuedRegionList<ChannelVal> probeVals = probes.extract();
    try {
      sample.saveMultiChannelGenomeValues(new ValuedGenome<ChannelVal>(probeVals), dest);
    } catch(IOException ioe) {
      throw new CompletionException(ioe);
    }
    probes = null;
    return ValuedRegionLists.dropChannels(probeVals);
  }
}
