/*
 * Runs ASCAT analysis for an Affymetrix MIP sample. The first "raw" channel is loaded, its linear
 * copy-number values are log-transformed and corrected, and the dropped-probe share is recorded.
 * The result is merged with BAF and passed to Ascat.process along with the BAF of the first
 * "matched_raw" channel. QC then runs on the corrected LRR, and cancellation ends silently.
 */
package legacy.bd.nexus.ascat;

import legacy.bd.cgh.AbstractSegmenter;
import legacy.bd.cgh.MinSquaresSnpSegmenter;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.cgh.segment.CNSnpValue;
import legacy.bd.framework.Progress;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.io.probeloader.AffyMIPProbeLoader;
import legacy.bd.nexus.operations.Correction;
import legacy.bd.nexus.operations.QCOperation;
import legacy.bd.nexus.process.AbstractASCATCGHProcess;
import legacy.bd.nexus.process.SingleChannel;
import legacy.bd.ui.CancelledException;

public class AffyMIPAscatProcess extends AbstractASCATCGHProcess {

	private AffyMIPProbeLoader loader;
	private AscatParameters parameters;

	public AffyMIPAscatProcess(AffyMIPProbeLoader loader, AscatParameters params, Correction correction, QCOperation qualityControl) {
		super(correction, qualityControl);
		this.loader = loader;
		this.parameters = params;
	}

	public void run(Sample sample, Progress progress) {
		try {
			// Only the first channel returned by the loader is analysed.
			SingleChannel exp = loader.loadProbes(sample, "raw", progress).get(0);

			// Measured before the transform, which keeps one region per input, so the before and
			// after counts differ only by correction.
			int sizeBeforeCorrection = exp.lrr.size();

			progress.setText("transforming log");
			exp = new SingleChannel(transform(exp.lrr), exp.baf);

			progress.setText("performing correction");
			exp = probeCorrection.correct(exp);
			int sizeAfterCorrection = exp.lrr.size();

			addSysCorrDroppedPercent(sample, sizeBeforeCorrection, sizeAfterCorrection);

			ValuedGenome<CNSnpValue> expVG = ValuedGenome.merge(exp.lrr, exp.baf);

			// The matched channel is neither transformed nor corrected, and only its BAF is used.
			SingleChannel matched = loader.loadProbes(sample, "matched_raw", progress).get(0);

			AbstractSegmenter<CNSnpValue, CNSnpValue> seg = new MinSquaresSnpSegmenter(parameters.maxConsecutiveProbeSpacing, parameters.minProbePerSegment, parameters.significanceThreshold, 0.0);

			Ascat.process(sample, parameters, seg, expVG, new ValuedGenome<Double>(matched.baf), progress);

			progress.setText("performing QC");
			performQC(sample, exp.lrr);
		} catch (CancelledException e) {
			// no verbose info.
		}

	}

	/**
	 * Maps each value to log2(value) - 1, with negatives clamped to 0 first and results floored at
	 * -5. For example, 4 gives 2 - 1 = 1, 2 gives 0, and 0 gives negative infinity, which the
	 * floor raises to -5.
	 */
	private ValuedRegionList<Double> transform(ValuedRegionList<Double> linear) {
		ValuedRegionListBuilder<Double> result = ValuedRegionLists.create(linear.size());
		double log2 = Math.log(2);
		for (ValuedRegion<Double> r : linear) {
			double val = Math.max(0.0, r.getValue());
			double log = Math.max(-5, Math.log(val) / log2 - 1);
			result.add(ValuedRegions.create(r.getRegion(), log));
		}
		return result.extract();
	}

}
