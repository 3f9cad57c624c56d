/*
 * Reads a tab-separated NimbleGen normalized file and turns each row's RATIO_CORRECTED value into
 * a located point. The location comes from the CHROMOSOME and CHR_POSITION columns, or, when the
 * sample supplies an overridden probe mapping, from looking up PROBE_ID in that map. Rows with
 * unparseable numbers or rejected chromosomes are skipped. An unmappable probe or a missing column
 * aborts the load.
 */
package legacy.bd.nexus.io.probeloader;

import java.io.File;
import java.util.Map;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.framework.Progress;
import legacy.bd.io.TabbedKeyValueStream;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.process.SingleChannel;
import legacy.bd.nexus.process.SingleChannelLoader;
import legacy.bd.util.CompletionException;
import legacy.bd.util.DataCheckException;

public class NimbleGenNormalizedSingleChannelLoader extends AbstractSingleChannelLoader {
  private static final String PROBE_ID = "PROBE_ID";
  private static final String CHROMOSOME = "CHROMOSOME";
  private static final String POSITION = "CHR_POSITION";
  private static final String VALUE = "RATIO_CORRECTED";

  @Override
  public boolean equivalent(SingleChannelLoader loader) {
    return loader instanceof NimbleGenNormalizedSingleChannelLoader;
  }
  @Override
  public SingleChannel loadProbes(Sample sample, String info, Progress progress) {
    File f = ProbeLoaderHelpter.getFile(sample, info);
    TabbedKeyValueStream stream = new TabbedKeyValueStream(f);
    ValuedRegionListBuilder<Double> points = ValuedRegionLists.create();
    // A null mapping means no override, so locations are taken from the file's own columns.
    Map<String, ChromosomeRegion> mapping = ProbeLoaderHelpter.getOverriddenMapper(sample);

    for (Map<String, String> entry: stream) {
      try {
        // The value is parsed first, so a row with a non-numeric ratio is skipped whichever
        // location path applies.
        double value = Double.parseDouble(entry.get(VALUE));
        if (mapping == null) {
          String chromosome = standardize(entry.get(CHROMOSOME));
          double position = Double.parseDouble(entry.get(POSITION));
          int chromInd = ChromosomeRegion.chrToIndexWithCheck(chromosome);
          // Each probe becomes a single-point region whose start and end are both the position.
          points.add(ValuedRegions.create(chromInd, position, position, value));
        }
        else {
          ChromosomeRegion rgn = null;
          String probe_id = entry.get(PROBE_ID);
          // A probe id that is missing, or that notEmpty rejects, leaves rgn null, so the row ends
          // in the mapping error below.
          if (ProbeLoaderHelpter.notEmpty(probe_id)) {
            rgn = mapping.get(probe_id);
          }
          if (rgn != null) {
            points.add(ValuedRegions.create(rgn, value));
          }
          else {
            throw new CompletionException("Unable to map probe \"" + probe_id
                                          + "\" at line " + stream.getLineNumber()
                                          + " of " + f);
          }
        }
      }
      catch (NullPointerException npe) {
        // A missing column yields null, which parseDouble or standardize turns into a
        // NullPointerException. This is reported as the wrong file format.
        npe.printStackTrace();
        throw new CompletionException("Not a NimbleGen Normalized data file");
      }
      catch (NumberFormatException nfe) {
        // rows with unparseable values are skipped
      }
      catch (DataCheckException dce) {
        // rows with unknown chromosomes are skipped
      }
    }
    // No B allele data exists in this format, so that part is null.
    return new SingleChannel(points.extract(), null);
  }
  private String standardize(String chrom) {
    // Drops one leading zero after "chr", so "chr01" becomes "chr1". "chr10" is unchanged because
    // it starts with "chr1", not "chr0".
    if (chrom.startsWith("chr0")) {
      return "chr" + chrom.substring(4);
    }
    else {
      return chrom;
    }
  }
  @Override
  public boolean sourceExists(Sample sample, String info) {
    return ProbeLoaderHelpter.getFile(sample, info).exists();
  }
}
