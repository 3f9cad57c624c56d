/*
 * Reads one ImaGene file as a single channel, taking the path from the FILE argument.
 * ImaGeneProbeValueReader reads the values using the configured signal and background columns and
 * the inherited correction setting. No flag or control filtering happens here.
 */
package legacy.bd.nexpr.process;

import java.util.Map;

import legacy.bd.nexpr.ExpArray;
import legacy.bd.nexpr.operations.ImaGeneProbeValueReader;
import legacy.bd.nexpr.settings.ig.ImaGeneExpSingleChannelProcessingType;
import legacy.bd.util.CompletionException;
import legacy.bd.util.Triple;

/**
 * This class processes ImaGene expression Files for single channel type.
 *
 */
public class ImaGeneExpSingleChannelProcess
    extends SingleChannelExpProcess {

  private String signalColumn;

  private String backgroundColumn;

  public void setSignalColumn(final String sc) {
    this.signalColumn = sc;
  }

  public void setBackgroundColumn(final String bgrc) {
    this.backgroundColumn = bgrc;
  }

  @Override
  protected Triple<String[], double[], String[]> getValues(final ExpArray array, final Map<String, String> args) {

    final String expPath = args.get(FILE);
    if (expPath == null) {
      throw new CompletionException(FILE
                                        + " column is needed for ImaGene single channel type");
    }

    final ImaGeneProbeValueReader igPVReader
        = new ImaGeneProbeValueReader(
        new ImaGeneExpSingleChannelProcessingType().getName(), this.signalColumn,
        this.backgroundColumn, this.backgroundCorrection);

    final Triple<String[], String[], double[]> experiment
        = igPVReader.getChannelProbeValue(expPath);

    // The reader returns IDs, flags and values; they are reordered to IDs, values and flags, the
    // shape single-channel processes return.
    return Triple.create(experiment.first, experiment.third, experiment.second);
  }

}
