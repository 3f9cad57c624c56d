/*
 * Turns one or two files of copy-number calls into a single list of integer calls for a sample.
 * The work is skipped when earlier settings exist and calls are already stored. Calls from a
 * second file named by File2 are appended after the first. Neighbouring runs with the same value
 * on the same chromosome are then joined and saved as calls.
 */
package legacy.bd.nexus.process;

import java.io.File;
import java.io.IOException;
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
import legacy.bd.nexus.io.AffyCNATFileReader;
import legacy.bd.nexus.settings.DNAProcessingType;
import legacy.bd.util.CompletionException;

public class AffyCNATCGHProcess extends AbstractCGHProcess
{
    @Override
    public void run(Sample sample, Progress progress)
    {
        try
        {
            try
            {
                DNAProcessingType oldSettings=Processes.loadPreviousSettings(sample);
                Map<String, String> args=sample.processingParameters();
                // Reprocessing is skipped whenever prior settings and saved calls both exist,
                // whether or not the parameters differ.
                if (oldSettings!=null && sample.resultExists("calls")) return;

                File f=getFile(args);
                ValuedRegionList<Integer> calls=new AffyCNATFileReader().load(f);
                String file2Name=args.get("File2");
                // A File2 value that is missing or only whitespace means a single file.
                if (file2Name!=null && !"".equals(file2Name.trim()))
                {
                    ValuedRegionListBuilder<Integer> builder=ValuedRegionLists.<Integer>create(2*calls.size());
                    builder.addAll(calls);
                    // Dropping this reference leaves the builder as the only holder of the first
                    // file's calls while the second file loads.
                    calls=null;
                    builder.addAll(new AffyCNATFileReader().load(getFile("File2", args)));
                    calls=builder.extract();
                }
                ValuedRegionList<Integer> mergedCalls=merge(calls);
                sample.save("calls", mergedCalls, ValuedRegionIO.intColumnizer);
                return;
            }
            catch (IOException ioe)
            {
                // Read failures surface as CompletionException.
                throw new CompletionException(ioe);
            }
        }
        finally
        {
        }
    }

    /**
     * Joins neighbours in iteration order only, and a joined region spans from the first start to
     * the last end, so any gap between them is absorbed. Example: (chr1, 0-10, 1), (chr1, 10-20,
     * 1), (chr2, 0-5, 1) become (chr1, 0-20, 1) and (chr2, 0-5, 1).
     */
    private <T> ValuedRegionList<T> merge(ValuedRegionList<T> initial)
    {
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
        // The last run is still pending when the loop ends, so it is added here.
        result.add(current);
        return result.extract();
    }
}
