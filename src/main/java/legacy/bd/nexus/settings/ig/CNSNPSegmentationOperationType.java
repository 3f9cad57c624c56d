/*
 * Defines a copy-number plus SNP segmentation operation. The constructor registers segmentation,
 * copy-number threshold and SNP caller parameters. getOperation turns their current values into a
 * CNLOHPointToCallProcess. createParams reads every value at call time, so edits made after
 * construction are used. It nests a SimpleSegmentCaller inside a CNSnpCaller and wraps the caller
 * with the segmentation settings in CNLOHParameters.
 */
package legacy.bd.nexus.settings.ig;

import legacy.bd.nexus.process.CNLOHParameters;
import legacy.bd.nexus.process.CNLOHPointToCallProcess;
import legacy.bd.nexus.process.CNSnpCaller;
import legacy.bd.nexus.process.PointToCallProcess;
import legacy.bd.nexus.process.SimpleSegmentCaller;
import legacy.bd.nexus.settings.CnLrCallThresholds;
import legacy.bd.nexus.settings.SNPPointToCallOperationType;
import legacy.bd.nexus.settings.SimpleSegmentCallerParams;

public class CNSNPSegmentationOperationType
  extends SNPPointToCallOperationType {
  /**
   * Kept in kilobase pairs. createParams passes it on unconverted, so the default reaches
   * CNLOHParameters as 1000.0.
   */
  private final static String MAX_SPACING = "Max Contiguous Probe Spacing (Kbp)";
  private final static String MIN_PROBE_CNT = "Min number of probes per segment";

  public CNSNPSegmentationOperationType(String name, double sigThresh) {
    super(name);
    addParamValue("Significance Threshold", sigThresh);
    addParamValue(MAX_SPACING, 1000d);
    addParamValue(MIN_PROBE_CNT, 3);
    // createParams reads the CnLrCallThresholds entries by name, so they have to be registered
    // before getOperation is called.
    SimpleSegmentCallerParams.addParamsToSNPOperation(this);
    addParamValue("Homozygous Frequency Threshold", "Homozygous Frequency Threshold",
                         0.85, "SNP Caller Params");
    addParamValue("Homozygous Value Threshold", "Homozygous Value Threshold",
                         0.8, "SNP Caller Params");
    addParamValue("Heterozygous Imbalance Threshold",
                         "Heterozygous Imbalance Threshold",
                         0.4, "SNP Caller Params");
    // Entered in kilobases and stored as the integer 500. createParams multiplies it by 1000, so
    // the default becomes 500000.0.
    addParamValue("Minimum LOH Length (KB)", "Minimum LOH Length (KB)",
                         500, "SNP Caller Params");
    addParamValue("Minimum SNP Probe Density (Probes/MB)", "Minimum SNP Probe Density (Probes/MB)",
                         0.0, "SNP Caller Params");
  }

  public PointToCallProcess getOperation() {
    return new CNLOHPointToCallProcess(createParams());
  }

  private CNLOHParameters createParams() {
    double sigThresh = getDoubleValue("Significance Threshold");
    double maxSpacing = getDoubleValue(MAX_SPACING);
    double homozThresh = getDoubleValue("Homozygous Value Threshold");
    double homozFreqThresh = getDoubleValue("Homozygous Frequency Threshold");

    // The value is cast straight to Integer, so the stored value must be an Integer, as the
    // default 3 is.
    int minProbes = (Integer) valueOf(MIN_PROBE_CNT);
    SimpleSegmentCaller simpleSegmentCaller = new SimpleSegmentCaller(
        getDoubleValue(CnLrCallThresholds.HIGH_GAIN.name),
        getDoubleValue(CnLrCallThresholds.GAIN.name),
        getDoubleValue(CnLrCallThresholds.LOSS.name),
        getDoubleValue(CnLrCallThresholds.BIG_LOSS.name),
        getDoubleValue(CnLrCallThresholds.MALE_SEX_CHR_BIG_LOSS.name),
        getDoubleValue(CnLrCallThresholds.MALE_SEX_CHR_ZERO_TWO_THRESH.name),
        getDoubleValue(CnLrCallThresholds.ONE_ONE_THRESH.name),
        getDoubleValue(CnLrCallThresholds.TWO_ONE_THRESH.name),
        getDoubleValue(CnLrCallThresholds.TWO_TWO_THRESH.name),
        getDoubleValue(CnLrCallThresholds.THREE_ONE_GAIN.name),
        getDoubleValue(CnLrCallThresholds.FOUR_ONE_GAIN.name),
        expectedNormalization);

    CNSnpCaller caller = new CNSnpCaller(
        simpleSegmentCaller,
        getDoubleValue("Heterozygous Imbalance Threshold"),
        getDoubleValue("Minimum LOH Length (KB)") * 1000d,
        getDoubleValue("Minimum SNP Probe Density (Probes/MB)"));

    // The boolean is fixed at false. Every other argument comes from the parameters read above.
    return new CNLOHParameters(
        maxSpacing, minProbes, false, sigThresh, caller, homozThresh, homozFreqThresh);
  }
}
