/*
 * Imports chip data for a sample: probe-level log ratios, SNP values when present, copy-number and
 * zygosity segment calls, and a quality score. run first checks stored settings; if calls exist
 * and the ratio column is unchanged, it only refreshes the quality score when needed. Otherwise it
 * reads the file twice, once for probe data and once for segment calls. It converts the integer
 * states into relative calls and saves everything. logRatioColumn and qualityControl must be set
 * through the setters before run.
 */
package legacy.bd.nexus.process;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.io.ValuedRegionIO;
import legacy.bd.cgh.model.Gender;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.framework.AppInfo;
import legacy.bd.framework.MapProgress;
import legacy.bd.framework.Progress;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.io.AffyCYCHPFileReader;
import legacy.bd.nexus.io.probeloader.ProbeLoaderHelpter;
import legacy.bd.nexus.operations.QCOperation;
import legacy.bd.nexus.operations.RobustVarianceQC;
import legacy.bd.nexus.settings.DNAProcessingType;
import legacy.bd.util.CompletionException;
import legacy.bd.util.Pair;

public class AffyCYCHPCGHProcess extends AbstractCGHProcess
{
    private String logRatioColumn;
    private QCOperation qualityControl;

    public void setLogRatioColumn(String colValue)
    {
        this.logRatioColumn=colValue;
    }

    public void setQCOperation(QCOperation qcp)
    {
        this.qualityControl=qcp;
    }

    private boolean parametersChanged(DNAProcessingType oldSettings)
    {
        // Needs logRatioColumn to be set, since equals is called on it.
        return !logRatioColumn.equals(oldSettings.getParamValue("Ratio Column"));
    }

    private boolean qcParamsChanged(DNAProcessingType oldSettings)
    {
        // Returns true only when both the stored and the current QC steps are RobustVarianceQC
        // with different percentage thresholds; any other mix counts as unchanged.
        QCOperation oldQCOperation=(QCOperation)oldSettings.getStepAdapter("Robust Variance Sample QC Calculation").getOperation();
        return oldQCOperation instanceof RobustVarianceQC &&
               qualityControl instanceof RobustVarianceQC &&
               ((RobustVarianceQC)oldQCOperation).getPercentageThreshold()!=((RobustVarianceQC)qualityControl).getPercentageThreshold();
    }

    @Override
    public void run(Sample sample, Progress progress)
    {
        DNAProcessingType oldSettings=Processes.loadPreviousSettings(sample);
        Map<String, String> args=sample.processingParameters();
        File f;
        if (oldSettings!=null && sample.resultExists("calls") && !parametersChanged(oldSettings))
        {
            // The quality score is recomputed from stored probes only if none was saved or the
            // threshold differs.
            if (sample.resultExists("probes") && (sample.extraInfo().getQuality()==null || qcParamsChanged(oldSettings)))
            {
                try
                {
                    performQC(sample, ValuedRegionLists.create(sample.loadDoubleGenomeValues("probes").allRegions()));
                }
                catch (IOException ioe)
                {
                    throw new CompletionException(ioe);
                }
            }
            return;
        }
        f=getFile(args);
        // Stays null unless the parameters name a probe type; in that case probe positions come
        // from the organism's mapper.
        Map<String, ChromosomeRegion> mapping=null;
        if (ProbeLoaderHelpter.hasProbeType(args))
        {
            mapping=ProbeLoaderHelpter.getProbeMapper(sample.organism(), args).getMapping();
        }
        // The reader reports into the first half of the progress range, and the segment pass below
        // reports into the second half.
        Pair<ValuedRegionList<Double>, ValuedRegionList<Double>> probesetLevelData=
            new AffyCYCHPFileReader(mapping).readData(f, logRatioColumn, new MapProgress(progress, 0, .5));
        ValuedRegionList<Double> points = probesetLevelData.first;
        // An empty log-ratio column stops processing with a message naming the column.
        if (points.isEmpty())
        {
            throw new CompletionException("No values were found for the column " + logRatioColumn + ".");
        }
        try
        {
            sample.saveDoubleGenomeValues(new ValuedGenome<Double>(points), "probes");
            // SNP values are stored only when the file supplies them.
            if (probesetLevelData.second!=null)
            {
                points = probesetLevelData.second;
                sample.saveDoubleGenomeValues(new ValuedGenome<Double>(points), "snps");
            }
        }
        catch (IOException ioe)
        {
            throw new CompletionException(ioe);
        }

        // The file is read again for segment calls, and this reader is given no probe mapping.
        Pair<ValuedRegionList<Integer>, ValuedRegionList<Integer>> pair=new AffyCYCHPFileReader(null).readSegmentData(f, new MapProgress(progress, 0.5, 0.5));
        progress.setText("Creating calls");
        ValuedRegionListBuilder<Integer> cnCalls=ValuedRegionLists.<Integer>create(pair.first.size());
        Gender gender=sample.gender();
        for (int i=0;i<pair.first.size();i++)
        {
            ValuedRegion<Integer> call=pair.first.get(i);
            String chrName=call.getRegion().chromName();
            // Male X and Y calls subtract 1 and are capped at 2, so state 1 becomes 0 and state 5
            // becomes 2. Other calls subtract 2, so state 3 becomes 1 and state 1 becomes -1.
            if (Gender.Male==gender && ("chrX".equalsIgnoreCase(chrName) || "chrY".equalsIgnoreCase(chrName)))
            {
                cnCalls.add(ValuedRegions.create(call.getRegion(), Math.min(call.getValue()-1, 2)));
            }
            else
            {
                cnCalls.add(ValuedRegions.create(call.getRegion(), call.getValue()-2));
            }
        }
        ValuedRegionListBuilder<Integer> lohCalls=ValuedRegionLists.<Integer>create(pair.second.size());
        for (int i=0;i<pair.second.size();i++)
        {
            ValuedRegion<Integer> call=pair.second.get(i);
            // Zygosity is reduced to two codes: 1 stays 1 and every other value becomes 2.
            lohCalls.add(ValuedRegions.create(call.getRegion(), call.getValue()==1?1:2));
        }
        // merge joins neighbouring equal calls before saving.
        sample.save("calls", cnCalls.extract().merge(), ValuedRegionIO.intColumnizer);
        sample.save("zygosity", lohCalls.extract().merge(), ValuedRegionIO.intColumnizer);
        // Quality is scored on this path for every product code except NM.
        if (!"NM".equals(AppInfo.productCode()))
        {
            performQC(sample, probesetLevelData.first);
        }
    }

    private void performQC(Sample sample, ValuedRegionList<Double> values)
    {
        // Needs qualityControl to be set.
        double qcValue=qualityControl.getQuality(values);
        sample.extraInfo().setQuality(qcValue);
    }

}
