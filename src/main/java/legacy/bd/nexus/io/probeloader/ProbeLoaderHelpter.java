/*
 * Static helpers that probe loaders call to find a sample's input file from its processing
 * parameters, to resolve the Probe Type parameter into an organism's ProbeMapper, and to show the
 * probe failures gathered in the shared FailureAccumulator. getProbeMapper throws
 * CompletionException when the type is absent or unknown, so callers either accept that or check
 * hasProbeType first, as getOverriddenMapper does.
 */
package legacy.bd.nexus.io.probeloader;

import java.io.File;
import java.util.Map;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.framework.SwallowException;
import legacy.bd.nexcommon.process.AbstractProcess;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.data.organsim.ProbeMapper;
import legacy.bd.ui.UIClient;
import legacy.bd.util.CompletionException;
import legacy.bd.util.FailureAccumulator;

public class ProbeLoaderHelpter {
    public static String PROBE_TYPE = "Probe Type";

	public static File getFile(Map<String,String> args) {
		return AbstractProcess.getFile(args);
	}

	public static File getFile(String columnName, Map<String,String> args) {
		return AbstractProcess.getFile(columnName, args);
	}
	
	public static final File getFile(Sample s, String col) {
		return getFile(col, s.processingParameters());
	}

	/**
	 * Returns null when Probe Type is missing, empty or only spaces; the value is trimmed here,
	 * unlike in hasProbeType, which counts a value of spaces as present.
	 */
	static ProbeMapper getProbeMapperIfNeeded(Organism organism, Map<String,String> args) {
		String pt = args.get(PROBE_TYPE);
		boolean usesProbeType = pt != null && !pt.trim().equals("");
		if (usesProbeType) {
			return  getProbeMapper(organism, args);
		} else {
			return null;
		}
	}
	
	/**
	 * Null when the sample has no Probe Type; otherwise an unknown type still throws from
	 * getProbeMapper.
	 */
	public final static Map<String, ChromosomeRegion> getOverriddenMapper(Sample sample) {
		Map<String, ChromosomeRegion> mapping = null;
		if (hasProbeType(sample.processingParameters())) {

			ProbeMapper mapper = getProbeMapper(sample.organism(), sample.processingParameters());
			mapping = mapper.getMapping();
		}
		return mapping;
	}
	
	public static ProbeMapper getProbeMapper(Organism organism, Map<String,String> args) {
		if (args.containsKey(PROBE_TYPE)) {
			String pt = args.get(PROBE_TYPE);
			ProbeMapper result = organism.probeMappingManager().getMapperOrNull(args.get(PROBE_TYPE));
			if (result== null) {
				throw new CompletionException("There is no probe mapping named '" + pt + "' in probe mapping descriptor file.");
			}
			return result; 
		} else {
			throw new CompletionException("Required column " + PROBE_TYPE + " not in configuration file");
		}
	}
	public static boolean hasProbeType(Map<String,String> args) {
		return notEmpty(args.get(PROBE_TYPE));
	}

	static boolean notEmpty(String s) {
		return s != null && s.length() > 0 ;
	}

    private static final String CHROMOSOME_FAILURE_MSG = "The following Probe IDs have start positions after the end position:\n";
	private static final String[] BUTTON_OPTIONS = {
        "Ignore",
        "Cancel",
        "Ignore All"

};
    /**
     * Shows the accumulated ids only when failures exist and showing is still on. Choice 0
     * (Ignore) keeps later dialogs on, 2 (Ignore All) turns them off, and any other result, such
     * as 1 for Cancel, aborts by throwing SwallowException.
     */
    static void showFailuresIfAny() {
        if (FailureAccumulator.getInstance().containsFailures() && FailureAccumulator.getInstance().showFailures()){
            int retval = UIClient.getInstance()
                      .displayChoice(FailureAccumulator.getInstance().getFailuresPane(CHROMOSOME_FAILURE_MSG),
                            "Chromosome Region Failures", BUTTON_OPTIONS);
              if (retval == 0 || retval == 2) {
                  FailureAccumulator.getInstance().setShowFailures(retval != 2);
              } else {
                 throw new SwallowException();
              }

          }
    }
}
