/*
 * Turns Affymetrix CEL files into per-probe-set expression values. Each file is
 * background-corrected and written to a temp file, and its values are also fed to one
 * QuantileAggregator shared by all chip types. Once every array is read, the pooled profile
 * quantile-normalizes each file. Each ChipManager then summarizes probe groups by median polish
 * and saves the results to its arrays. Temp files hold an int count followed by that many floats.
 */
package legacy.bd.nexpr.process;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import legacy.bd.framework.Progress;
import legacy.bd.math.QuantileAggregator;
import legacy.bd.math.regression.RobustRegression;
import legacy.bd.nexcommon.process.AbstractProcess;
import legacy.bd.nexpr.ExpArray;
import legacy.bd.nexpr.NexprProject;
import legacy.bd.nexpr.io.affycel.AffinityModel;
import legacy.bd.nexpr.io.affycel.BGModel;
import legacy.bd.nexpr.io.affycel.SequenceInfo;
import legacy.bd.nexus.io.affycel.CelData;
import legacy.bd.ui.CancelledException;
import legacy.bd.util.CompletionException;
import legacy.bd.util.Triple;

public class AffyCelExpProcess extends AbstractProcess implements ExpProcess {

  public void run(List<ExpArray> tarray, Progress progress) throws CancelledException {
    try {
      Map<String,ChipManager> chipManagers = new HashMap<String,ChipManager>();
      // The affinity file is resolved relative to the working directory, under the current
      // project's type.
      File affinityFile = new File("ArrayTypes"+File.separator+NexprProject.currentProject().getProjectType()+File.separator+"Affymetrix"+File.separator+"affinities.txt");
      AffinityModel affinityModel = new AffinityModel(affinityFile);
      QuantileAggregator agg = new QuantileAggregator(10000);

      int size = tarray.size();
      int count = 0;
      for (ExpArray array : tarray) {
        System.out.println("processing: "+array.name());
        CelData cel = new CelData(getFile(array.getProcessingParams()));
        // The sequence file below comes from the descriptor's directory, so the chip type in the
        // CEL header must match the descriptor.
        if (!array.getArrayType().name().equals(cel.chipType)) {
          throw new CompletionException("Mismatch between descriptor array type and cel array type in array " + array.name() +
                  ".  In descriptor it is " + array.getArrayType().name() + " but the cel is "+ cel.chipType + ".");
        }
        // ChipManagers are created lazily, one per chip type, so each sequence list is loaded
        // once.
        if (!chipManagers.containsKey(cel.chipType)) {
          File seqFile = new File(array.getArrayType().dir(), "sequences.txt");
          if (!seqFile.exists()) {
            throw new CompletionException("File required for cel processing is missing.\n" +
                    "Expected file : " + seqFile.getPath() + "\n" + "If you are processing Gene/Exon/miRNA cel files please refer to the \nmanual for processing these cel files.");
          }
          ChipManager manager = new ChipManager(cel.chipType, affinityModel, SequenceInfo.load(seqFile));
          chipManagers.put(cel.chipType, manager);
        }
        chipManagers.get(cel.chipType).add(array, cel, agg);
        count++;
        progress.setProgress((double) count / size);
        // Cancellation is checked only between arrays; temp files already written are left to
        // deleteOnExit.
        if (progress.isCancelled())
          throw new CancelledException();
      }

      // Taken after the loop because each file is normalized to the distribution pooled over all
      // arrays.
      float[] profile = agg.extractProfile();

      // normalize and summarize all the arrays
      for (ChipManager manager : chipManagers.values()) {
        manager.normalize(profile);
        manager.summarize();
      }
    } catch (IOException ioe) {
      throw new CompletionException(ioe);
    }

  }

  /**
   * Reshapes a file's values onto the shared profile and writes them to a new temp file; the
   * caller deletes the input.
   */
  private static File normalize(File f, float[] profile) throws IOException {
    float[] values = loadData(f);
    QuantileAggregator.reshape(profile, values);
    return saveData(values);
  }

  private static File bgCorrect(CelData cel, List<SequenceInfo> infos, AffinityModel affinityModel,
                                QuantileAggregator agg) throws IOException {
    float[] corrected = BGModel.correct(affinityModel, cel, infos);
    agg.add(corrected);
    return saveData(corrected);
  }

  /**
   * Reads the format written by saveData: a leading int count, then that many floats.
   */
  private static float[] loadData(File f) throws IOException {
    DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(f)));
    float[] result = new float[in.readInt()];
    for (int i = 0; i < result.length; i++) {
      result[i] = in.readFloat();
    }
    in.close();
    return result;
  }

  /**
   * Reads exactly count floats with no leading length, matching the files written in summarize.
   */
  private static float[] loadData(File f, int count) throws IOException {
    DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(f)));
    float[] result = new float[count];
    for (int i = 0; i < result.length; i++) {
      result[i] = in.readFloat();
    }
    in.close();
    return result;
  }

  private static File createTempFile() throws IOException {
    File f = File.createTempFile("xdki", "3021w");
    f.deleteOnExit();
    return f;
  }

  /**
   * Writes the count, then each float; loadData(File) and the readInt skip in summarize rely on
   * that leading int.
   */
  private static File saveData(float[] values) throws IOException {
    File f = createTempFile();
    DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(f)));
    out.writeInt(values.length);
    for (int i = 0; i < values.length; i++) {
      out.writeFloat(values[i]);
    }
    out.close();
    return f;
  }


  /**
   * Reads the next groupSize floats from each stream, one row per array, runs median polish, and
   * adds the overall effect to each row's value; an overall 7.0 with row values -0.5 and 0.5 gives
   * 6.5 and 7.5.
   */
  private static double[] summarizeValues(List<DataInputStream> entries, int groupSize) throws IOException {
    double[][] values = new double[entries.size()][groupSize];
    for (int i = 0; i < entries.size(); i++) {
      for (int j = 0; j < groupSize; j++) {
        values[i][j] = entries.get(i).readFloat();
      }
    }

    Triple<Double, double[], double[]> polish = RobustRegression.medianPolish(values);
    double baseWeight = polish.first;
    double[] result = polish.second;
    for (int i = 0; i < result.length; i++) {
      result[i] += baseWeight;
    }
    return result;
  }


  /**
   * Holds one chip type's arrays and each one's latest temp file at the same index; add, normalize
   * and summarize must run in that order.
   */
  private static class ChipManager {
    String chipType;
    AffinityModel affinityModel;
    List<SequenceInfo> seqInfo;
    List<ExpArray> arrays;
    List<File> currentFiles;

    public ChipManager(String chip, AffinityModel affinity, List<SequenceInfo> seqs) {
      this.chipType = chip;
      this.affinityModel = affinity;
      this.seqInfo = seqs;
      arrays = new ArrayList<ExpArray>();
      currentFiles = new ArrayList<File>();
    }

    public void add(ExpArray array, CelData cel, QuantileAggregator agg) throws IOException {
      arrays.add(array);
      currentFiles.add(bgCorrect(cel, seqInfo, affinityModel, agg));
    }

    public void normalize(float[] profile) throws IOException {
      for (int i = 0; i < currentFiles.size(); i++) {
        File bgCorrFile = currentFiles.get(i);
        // The slot is replaced before the old file is deleted, so currentFiles tracks the latest
        // stage.
        currentFiles.set(i, AffyCelExpProcess.normalize(bgCorrFile, profile));
        bgCorrFile.delete();
      }
    }

    public void summarize() throws IOException {
      int seqInd = 0;
      List<DataInputStream> ins = new ArrayList<DataInputStream>();
      List<File> tempFiles = new ArrayList<File>();
      List<DataOutputStream> outs = new ArrayList<DataOutputStream>();
      for (int i = 0; i < currentFiles.size(); i++) {
        ins.add(new DataInputStream(new BufferedInputStream(new FileInputStream(currentFiles.get(i)))));
        File f = createTempFile();
        tempFiles.add(f);
        outs.add(new DataOutputStream(new BufferedOutputStream(new FileOutputStream(f))));
      }
      // skip the value count stored at the start of each file
      for (int i = 0; i < ins.size(); i++) {
        ins.get(i).readInt();
      }

      List<String> probeSetIDs = new ArrayList<String>();

      // Each run of consecutive equal probe set IDs is one group, and probe values in the files
      // must follow the same order; IDs A,A,A,B,B give groups of 3 and 2.
      while (seqInd < seqInfo.size()) {
        probeSetIDs.add(seqInfo.get(seqInd).probeSetID);
        String currentSeqID = seqInfo.get(seqInd).probeSetID;
        int probeCount = 0;
        while (seqInd < seqInfo.size() && seqInfo.get(seqInd).probeSetID.equals(currentSeqID)) {
          probeCount++;
          seqInd++;
        }
        double[] vals = summarizeValues(ins, probeCount);
        for (int i = 0; i < outs.size(); i++) {
          outs.get(i).writeFloat((float) vals[i]);
        }
      }

      for (int i = 0; i < outs.size(); i++) {
        outs.get(i).close();
        ins.get(i).close();
        // Normalized inputs are deleted once read; the summary temp files remain until
        // writeArraySummary.
        currentFiles.get(i).delete();
      }

      String[] probeSetIDStrs = probeSetIDs.toArray(new String[0]);
      for (int i = 0; i < arrays.size(); i++) {
        writeArraySummary(arrays.get(i), tempFiles.get(i), probeSetIDStrs);
      }
    }

  }

  /**
   * Summary files have no count prefix, so the probe set count sets how many floats are read.
   */
  private static void writeArraySummary(ExpArray array, File data, String[] probeSetIDs) throws IOException {
    float[] values = loadData(data, probeSetIDs.length);
    data.delete();
    array.save(probeSetIDs, values);
  }
}
