package legacy.bd.server.cn.query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import legacy.bd.net.CallValues;
import legacy.bd.net.cn.DBProject;
import legacy.bd.net.cn.DBProjectData;
import legacy.bd.net.cn.DBSample;
import legacy.bd.net.cn.DBSampleData;

/**
 * Objects of this class hold the data from a {@link DBProject} that
 * is needed by the CN query system
 *
 */
public class DBProjectQueryData {

    /**
     * The project
     */
    public final DBProject project;

    /**
     * The samples, in the same order as samplesData
     */
    public final List<DBSample> samples;

    // CN notes per sample
    public final List<Map<String, List<String>>> cnNotes;

    // zygosity notes per sample
    public final List<Map<String, List<String>>> zygosityNotes;

    /**
     * Each map in the list has up to three entries:
     * "gain": the gains for the sample
     * "loss": the losses for the sample
     * "loh": the lohs for the sample, if zygosity data is present
     */
    public final List<Map<String, Map<String, double[]>>> samplesData;

    /**
     * Initialize a query data map
     */
    public DBProjectQueryData(DBProjectData data) {
        // All four per-sample lists are filled in the same loop, so index i in samples,
        // samplesData, cnNotes and zygosityNotes always refers to the same sample.
        project = data.project;
        samples = new ArrayList<DBSample>(data.samples.size());
        samplesData = new ArrayList<Map<String, Map<String, double[]>>>(data.samples.size());
        cnNotes = new ArrayList<Map<String, List<String>>>();
        zygosityNotes = new ArrayList<Map<String, List<String>>>();
        for(DBSampleData sampleData : data.samples) {
            samples.add(sampleData.sample);
            // A sample without zygosity data gets a map with only "gain" and "loss"; callers must
            // treat a missing "loh" entry as no LOH calls.
            samplesData.add(extractData(sampleData.calls, sampleData.zygosity));
            cnNotes.add(sampleData.cnNotes);
            zygosityNotes.add(sampleData.zygosityNotes);
        }
    }

    /**
     * Builds the per-sample map keyed by GAIN, LOSS and LOH; calls must be non-null, while
     * zygosity may be null.
     */
    private static Map<String, Map<String, double[]>> extractData(CallValues calls, CallValues zygosity) {
        Map<String, Map<String, double[]>> result = new HashMap<String, Map<String, double[]>>();
        result.put(GAIN, calls.computeGains());
        result.put(LOSS, calls.computeLosses());
        if(zygosity != null) {
            result.put(LOH, zygosity.computeLOH());
        }
        return result;
    }

    /**
     * These keys are the "kind" strings that RegionOracle groups intervals by, so queries must use
     * the same values.
     */
    public final static String GAIN = "gain";
    public final static String LOSS = "loss";
    public final static String LOH = "loh";
}
