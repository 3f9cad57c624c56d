/*
 * Pairs CN-LOH parameters with resolved sample and control genders. Copy-number/SNP calls and
 * threshold tables go to the parameters' SNP caller. The constructor applies the same
 * matched-sample gender rule as GenderSpecificCaller, then wraps the SNP caller's inner caller in
 * a GenderSpecificCaller exposed as cnCaller.
 */
package legacy.bd.nexus.process;

import java.util.List;
import java.util.Map;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.model.Gender;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.segment.CNSnpValue;
import legacy.bd.nexus.data.Organism;
import legacy.bd.util.Pair;

public class GenderSpecificSnpCaller {
    public final AbstractCNLOHParameters params;
    public final GenderSpecificCaller cnCaller;

    public final Gender sampleGender;
    public final Gender controlGender;


    public GenderSpecificSnpCaller(AbstractCNLOHParameters parameters,
                                   Gender sample, Gender control, boolean isMatchedSample) {
        params = parameters;

        // Genders are resolved before cnCaller is built, so cnCaller and this class hold the same
        // pair.
        if (isMatchedSample && control == null) {
            sampleGender = sample;
            controlGender = sample;
        } else {
            sampleGender = sample;
            controlGender = control;
        }

        // isMatchedSample is passed on, but the genders are already resolved, so applying the rule
        // again there leaves them unchanged.
        cnCaller = new GenderSpecificCaller(params.getCnSnpCaller().caller,
            sampleGender, controlGender,
            isMatchedSample);
    }


    public Pair<ValuedRegionList<Integer>, ValuedRegionList<Integer>>
    call(ValuedRegionList<CNSnpValue> segments, ValuedGenome<Double> probes,
         ValuedGenome<Double> snps) {
        // getCnSnpCaller() is called again on each request rather than being kept from
        // construction.
        return params.getCnSnpCaller().call(segments, probes, snps,
            sampleGender, controlGender);
    }


    public List<Map<String, String>> callThresholds(Organism organism) {
        return params.getCnSnpCaller().callThresholds(organism, sampleGender, controlGender);
    }


}
