package legacy.bd.nexus.process;

import java.util.Formatter;
import java.util.Locale;

import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.operations.Correction;
import legacy.bd.nexus.operations.QCOperation;

public abstract class AbstractASCATCGHProcess extends AbstractCGHProcess {

    protected Correction probeCorrection;
    protected QCOperation qualityControl;

    protected AbstractASCATCGHProcess(Correction correction, QCOperation qualityControl) {
        this.probeCorrection = correction;
        this.qualityControl = qualityControl;
    }

    /**
     * calculates the quality control stat from the given values and adds it to the extra info of a sample.
     *
     * @param sample          sample to add the extra info to.
     * @param rawProbeIntMMPM a region list of values to compute the quality from.
     */
    protected void performQC(Sample sample, ValuedRegionList<Double> rawProbeIntMMPM) {
        // The quality value is computed from the raw probe intensities passed in and stored on the
        // sample's extra info.
        double qcValue = qualityControl.getQuality(rawProbeIntMMPM);
        sample.extraInfo().setQuality(qcValue);
    }

    /**
     * adds the percentage of probes dropped by systematic correction to the extra info of a sample,
     * warning if more than 1% were dropped.
     *
     * @param sample               sample.
     * @param sizeBeforeCorrection size before correction
     * @param sizeAfterCorrection  size after correction.
     */
    protected void addSysCorrDroppedPercent(Sample sample, int sizeBeforeCorrection, int sizeAfterCorrection) {
        // Percentage of probes removed. For example, 1000 before and 985 after gives 1.5 and a
        // warning. A size of zero before correction gives NaN (or NaN or infinity), and no warning
        // because the comparison is false.
        double droppedPrcnt = 100.0 * (sizeBeforeCorrection - sizeAfterCorrection) / sizeBeforeCorrection;
        // Locale.US keeps the decimal point a '.' whatever the default locale. A Formatter
        // accumulates its output, so it is used for only one format call.
        Formatter fmtr = new Formatter(Locale.US);
        if (droppedPrcnt > 1.0) {
            addWarning("Systematic Correction dropped " +
                    fmtr.format("%3.1f", droppedPrcnt) +
                    "% probes of sample '" + sample + "'.");
        }
        sample.extraInfo().setSysCorrDroppedPercent(droppedPrcnt);
    }

}
