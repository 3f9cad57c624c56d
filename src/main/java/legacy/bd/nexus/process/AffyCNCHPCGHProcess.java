/*
 * Reads copy-number states from the CNState column of one file and shifts them so that state 2
 * becomes 0. Neighbouring equal calls on a chromosome are then joined and saved as the sample's
 * calls. Nothing happens when earlier settings and saved calls already exist.
 */
package legacy.bd.nexus.process;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.io.ValuedRegionIO;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.framework.Progress;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.io.AffyCNCHPFileReader;
import legacy.bd.nexus.settings.DNAProcessingType;
import legacy.bd.util.Pair;

public class AffyCNCHPCGHProcess extends AbstractCGHProcess
{
    private static final String COLUMN_NAME = "CNState";

    @Override
    public void run(Sample sample, Progress progress)
    {
        DNAProcessingType oldSettings=Processes.loadPreviousSettings(sample);
        Map<String, String> args=sample.processingParameters();
        if (oldSettings!=null && sample.resultExists("calls")) return;

            File f=getFile(args);
            // Only the first list of the returned pair is used here.
            Pair<ValuedRegionList<Double>, ValuedRegionList<Double>> pair=new AffyCNCHPFileReader(null).readFile(f, COLUMN_NAME, progress);
            ValuedRegionList<Double> calls=pair.first;
            ValuedRegionListBuilder<Integer> callsInt=ValuedRegionLists.create();
            for (ValuedRegion<Double> call:calls)
            {
                // intValue truncates toward zero before the shift, so 3.0 gives 1, 1.0 gives -1
                // and 2.7 gives 0.
                int val=call.getValue().intValue()-2;
                callsInt.add(ValuedRegions.create(call.getRegion(), val));
            }
            ValuedRegionList<Integer> mergedCalls=merge(callsInt.extract());
            sample.save("calls", mergedCalls, ValuedRegionIO.intColumnizer);
    }

    /**
     * Joins only neighbours with equal value and chromosome, and the joined region runs from the
     * first start to the last end.
     */
    private <T> ValuedRegionList<T> merge(ValuedRegionList<T> initial)
    {
        // An empty list returns early because iter.next below needs at least one element.
        if (initial.size()==0) return ValuedRegionLists.createEmpty();
        ValuedRegionListBuilder<T> result=ValuedRegionLists.<T>create(initial.size());
        Iterator<ValuedRegion<T>> iter=initial.iterator();
        ValuedRegion<T> current=iter.next();
        while (iter.hasNext())
        {
            ValuedRegion<T> next=iter.next();
            if (current.getValue().equals(next.getValue()) && current.chromosome()==next.chromosome())
            {
                current=ValuedRegions.<T>create(current.chromosome(), current.start(), next.end(), current.getValue());
            }
            else
            {
                result.add(current);
                current=next;
            }
        }
        result.add(current);
        return result.extract();
    }
}
