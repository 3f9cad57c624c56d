/*
 * Runs ASCAT analysis for one Affymetrix CEL sample. The experiment's LRR and BAF channels are
 * loaded and combined, then corrected, with the share of probes dropped by correction recorded on
 * the sample. They are merged into one genome and passed with the matched sample's BAF and a
 * least-squares SNP segmenter to Ascat.process. Finally QC runs on the corrected LRR. Cancellation
 * ends the run silently.
 */
package legacy.bd.nexus.ascat;

import java.util.Collection;

import legacy.bd.cgh.AbstractSegmenter;
import legacy.bd.cgh.MinSquaresSnpSegmenter;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.cgh.segment.CNSnpValue;
import legacy.bd.framework.Progress;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.io.probeloader.AffyCelSingleChannelLoader;
import legacy.bd.nexus.io.probeloader.MultiChannelProbeLoader;
import legacy.bd.nexus.operations.Correction;
import legacy.bd.nexus.operations.QCOperation;
import legacy.bd.nexus.process.AbstractASCATCGHProcess;
import legacy.bd.nexus.process.ChannelGroup;
import legacy.bd.nexus.process.SingleChannel;
import legacy.bd.ui.CancelledException;

public class AffyAscatProcess extends AbstractASCATCGHProcess {

	private AscatParameters parameters;

	public AffyAscatProcess(AscatParameters params, Correction correction, QCOperation qualityControl) {
		super(correction, qualityControl);
		this.parameters = params;
	}

	public void run(Sample sample, Progress progress) {
		try {
			String ascat = "Affy ASCAT: ";
			progress.setText(ascat + "exp");
			SingleChannel singleChannel = loadExp(sample, progress);

			// System correction
			int sizeBeforeCorrection = singleChannel.lrr.size();
			progress.setText("performing correction");
			singleChannel = probeCorrection.correct(singleChannel);
			int sizeAfterCorrection = singleChannel.lrr.size();

			addSysCorrDroppedPercent(sample, sizeBeforeCorrection, sizeAfterCorrection);

			// LRR and BAF are merged only after correction, so segmentation sees the corrected
			// values.
			ValuedGenome<CNSnpValue> exp = ValuedGenome.merge(singleChannel.lrr, singleChannel.baf);

			progress.setText(ascat + "matched BAF");
			ValuedGenome<Double> matchedBaf = loadMatchedBaf(sample, progress);

			progress.setText(ascat + "segmenting");

			// The spacing, probe count and significance settings come from the ASCAT parameters.
			// The last argument is fixed at 0.5 here, whereas the MIP process passes 0.0.
			AbstractSegmenter<CNSnpValue, CNSnpValue> seg = new MinSquaresSnpSegmenter(parameters.maxConsecutiveProbeSpacing, parameters.minProbePerSegment, parameters.significanceThreshold, 0.5);
			progress.setText(ascat + "analysis");
			Ascat.process(sample, parameters, seg, exp, matchedBaf, progress);

			progress.setText("performing QC");
			// QC is given the corrected LRR, not the merged genome.
			performQC(sample, singleChannel.lrr);

		} catch (CancelledException e) {
			// no verbose info.
		}
	}

	/**
	 * Loads every channel of the sample's FILE entry and flattens all LRR lists into one list and
	 * all BAF lists into another.
	 */
	private SingleChannel loadExp(Sample sample, Progress progress) {
		ChannelGroup group = loadGroup(sample, FILE, progress);
		ValuedRegionList<Double> lrr = combineAll(group.lrrs().values());
		ValuedRegionList<Double> baf = combineAll(group.bafs().values());
		return new SingleChannel(lrr, baf);
	}

	/**
	 * Only the BAF values of the "Matched File" channels are used as the matched-normal reference.
	 */
	private ValuedGenome<Double> loadMatchedBaf(Sample sample, Progress progress) {
		ChannelGroup group = loadGroup(sample, "Matched File", progress);
		return new ValuedGenome<Double>(combineAll(group.bafs().values()));
	}

	private ValuedGenome<CNSnpValue> load(Sample sample, String info, Progress progress) {
		SingleChannel channel = new AffyCelSingleChannelLoader().loadProbes(sample, info, progress);
		return ValuedGenome.merge(channel.lrr, channel.baf);
	}

	/**
	 * Wraps a single-channel CEL loader in a multi-channel loader keyed by the info label, so one
	 * sample entry can yield several channels.
	 */
	private ChannelGroup loadGroup(Sample sample, String info, Progress progress) {
		AffyCelSingleChannelLoader singleLoader = new AffyCelSingleChannelLoader();
		MultiChannelProbeLoader loader = new MultiChannelProbeLoader(singleLoader, info);
		return loader.loadProbes(sample, progress);
	}

	/**
	 * A single list is returned as is, without copying. With two or more lists, say of 3 and 5
	 * regions, all 8 regions are appended in iteration order into a new list.
	 */
	private ValuedRegionList<Double> combineAll(Collection<ValuedRegionList<Double>> entries) {
		if (entries.size() == 1) {
			return entries.iterator().next();
		}
		ValuedRegionListBuilder<Double> builder = ValuedRegionLists.create();
		for (ValuedRegionList<Double> e : entries) {
			builder.addAll(e);
		}
		return builder.extract();
	}

}
