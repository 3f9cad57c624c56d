/*
 * Runs ASCAT on one Illumina sample. The tumor's raw probe and SNP tracks are loaded and
 * corrected, the share of probes dropped by correction is recorded, and the log ratios and BAFs
 * are merged per probe. A least-squares SNP segmenter is built from the parameters, the matched
 * normal is loaded, and Ascat.process does the fitting and saving. QC then runs on the corrected
 * log ratios.
 */
package legacy.bd.nexus.ascat;

import legacy.bd.cgh.AbstractSegmenter;
import legacy.bd.cgh.MinSquaresSnpSegmenter;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.segment.CNSnpValue;
import legacy.bd.framework.Progress;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.io.probeloader.IlluminaProbeLoader;
import legacy.bd.nexus.operations.Correction;
import legacy.bd.nexus.operations.QCOperation;
import legacy.bd.nexus.process.AbstractASCATCGHProcess;
import legacy.bd.nexus.process.SingleChannel;
import legacy.bd.ui.CancelledException;

public class IlluminaAscatProcess extends AbstractASCATCGHProcess {
	
	AscatParameters params;
	
	public IlluminaAscatProcess(AscatParameters parameters,
			Correction correction,
			QCOperation qualityControl)
	{
		super(correction, qualityControl);
		this.params = parameters;
	}

	@Override
	public void run(Sample sample, Progress progress) {
		// Only CancelledException is caught here; any other exception from loading, correction or
		// fitting leaves run.
		try {
			SingleChannel exp = IlluminaProbeLoader.loadStandard(sample, "raw", "raw_snps");
			int sizeBeforeCorrection = exp.lrr.size();
			progress.setText("performing correction");
			exp = probeCorrection.correct(exp);
			int sizeAfterCorrection = exp.lrr.size();
			// Correction can drop probes, so the probe counts before and after correction are
			// compared.
			addSysCorrDroppedPercent(sample, sizeBeforeCorrection, sizeAfterCorrection);
			ValuedGenome<CNSnpValue> expVG = ValuedGenome.merge(exp.lrr, exp.baf);

			AbstractSegmenter<CNSnpValue, CNSnpValue> seg = new MinSquaresSnpSegmenter(
					params.maxConsecutiveProbeSpacing, params.minProbePerSegment,
					params.significanceThreshold, 0.0);
			SingleChannel matched = IlluminaProbeLoader.loadStandard(sample, "matched_raw", "matched_raw_snps");
			// Only the matched normal's BAF is passed on; its log ratios are not used here.
			Ascat.process(sample, params, seg, expVG, new ValuedGenome<Double>(matched.baf), progress);
			progress.setText("performing QC");
			performQC(sample, exp.lrr);
		} catch (CancelledException e) {
		// a cancelled run ends silently
		}
	}
}
