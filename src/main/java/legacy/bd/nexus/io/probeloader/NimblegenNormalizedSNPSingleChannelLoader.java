/*
 * Extends the normalized NimbleGen single-channel load with B-allele frequency (SNP) values read
 * from GFF files that sit beside the array file. loadProbes keeps the log-ratio list from the base
 * loader and replaces its second part with the SNP list built by loadSNPs. The SNP files are found
 * by the array id prefix of the array file name, and expDesign decides whether two dye files are
 * combined or one is read.
 */
package legacy.bd.nexus.io.probeloader;

import java.io.File;
import java.io.IOException;

import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.framework.MapProgress;
import legacy.bd.framework.Progress;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.io.GFFBAFReader;
import legacy.bd.nexus.operations.PairedNormalization;
import legacy.bd.nexus.process.SingleChannel;
import legacy.bd.nexus.process.SingleChannelLoader;
import legacy.bd.ui.FileUtil;
import legacy.bd.util.CompletionException;

public class NimblegenNormalizedSNPSingleChannelLoader extends NimbleGenNormalizedSingleChannelLoader {
    private String expDesign;

    public NimblegenNormalizedSNPSingleChannelLoader(String expDesign) {
        this.expDesign = expDesign;
    }
    /**
     * Two loaders match only when both are this type and have the same experiment design string.
     */
    public boolean equivalent(SingleChannelLoader loader) {
        return loader instanceof NimblegenNormalizedSNPSingleChannelLoader &&
                expDesign.equals(((NimblegenNormalizedSNPSingleChannelLoader) loader).expDesign);
    }

    public SingleChannel loadProbes(Sample s, String info, Progress progress) {
        SingleChannel results = super.loadProbes(s, info, progress);
        try {
            // An IOException from the SNP read is rethrown unchecked as CompletionException,
            // because loadProbes declares no checked exceptions.
            return new SingleChannel(results.lrr, loadSNPs(s, info, progress));
        } catch (IOException ioe) {
            throw new CompletionException(ioe);
        }
    }

    public boolean sourceExists(Sample sample, String info) {
        return super.sourceExists(sample, info);
    }

    private ValuedRegionList<Double> loadSNPs(Sample sample, String info, Progress progress) throws IOException {
        ValuedRegionListBuilder<Double> snps = ValuedRegionLists.create();
        File arrayFile = ProbeLoaderHelpter.getFile(sample, info);
        String arrayFileName = arrayFile.getName();
        int underscore = arrayFileName.indexOf("_");
        // the array id is the file name prefix before the first underscore
        String arrayIdStr = underscore >= 0 ? arrayFileName.substring(0, underscore) : null;

        // For a file named 12345_532.pair the id is 12345; a name with no underscore leaves the id
        // null and the SNP list empty.
        if (arrayIdStr != null) {
            File[] files = FileUtil.locateFiles(arrayFile.getParentFile(), arrayIdStr, "_baf_532.gff");
            // A file is used only when exactly one match exists; no match or several matches leave
            // it null.
            File baf532File = files.length == 1 ? files[0] : null;
            files = FileUtil.locateFiles(arrayFile.getParentFile(), arrayIdStr, "_baf_635.gff");
            File baf635File = files.length == 1 ? files[0] : null;

            // Paired needs both files and filters them against each other, Pooled Reference reads
            // only the 532 file, and any other design or a missing file yields an empty list.
            if ("Paired".equals(expDesign)) {
                if (baf532File != null && baf635File != null) {

                    ValuedRegionList<Double> baf532Values = GFFBAFReader.read(baf532File, new MapProgress(progress, 0.5,0.25));
                    ValuedRegionList<Double> baf635Values = GFFBAFReader.read(baf635File, new MapProgress(progress, 0.75,0.25));
                    snps.addAll(PairedNormalization.balleleFilter(baf532Values, baf635Values));
                }
            } else if ("Pooled Reference".equals(expDesign)) {
                if (baf532File != null) {
                    snps.addAll(GFFBAFReader.read(baf532File, new MapProgress(progress, 0.5, 0.5)));
                }
            }
        }

        return snps.extract();
    }


}
