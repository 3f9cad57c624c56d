/*
 * Holds, for each probe set of a CDF chip layout, its name and the perfect-match probe positions
 * of its first two groups (A and B), stored as flat cell indices y*cols+x. An instance is built
 * either from a CDF file through the Fusion reader or from a binary stream that serialize wrote.
 * fromSerialized must read fields in exactly the order serialize writes them. A probe set with an
 * empty B array counts as copy number, and any other probe set counts as SNP.
 */
package legacy.bd.nexus.io.affycel;

import affymetrix.fusion.cdf.FusionCDFData;
import affymetrix.fusion.cdf.FusionCDFProbeGroupInformation;
import affymetrix.fusion.cdf.FusionCDFProbeInformation;
import affymetrix.fusion.cdf.FusionCDFProbeSetInformation;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import legacy.bd.util.CompletionException;

public class CDFData {
    public final String chipType;
    public final List<String> probeSetNames;
    public final List<int[]> perfectMatchProbesA;
    public final List<int[]> perfectMatchProbesB;

    /**
     * The format is the chip type as UTF, then the count, then for each set its name as UTF, its A
     * array and its B array. Each array is written as an int length followed by its ints. All
     * three lists must have the same length.
     */
    public void serialize(DataOutputStream out) throws IOException {
        out.writeUTF(chipType);
        out.writeInt(probeSetNames.size());
        for (int i = 0; i < probeSetNames.size(); i++) {
            out.writeUTF(probeSetNames.get(i));
            writeArray(out, perfectMatchProbesA.get(i));
            writeArray(out, perfectMatchProbesB.get(i));
        }
    }

    public static CDFData fromSerialized(DataInputStream in) throws IOException {
        String chipType = in.readUTF();
        int count = in.readInt();
        List<String> probeSetNames = new ArrayList<String>(count);
        List<int[]> perfectMatchProbesA = new ArrayList<int[]>(count);
        List<int[]> perfectMatchProbesB = new ArrayList<int[]>(count);
        for (int i = 0; i < count; i++) {
            probeSetNames.add(in.readUTF());
            perfectMatchProbesA.add(readArray(in));
            perfectMatchProbesB.add(readArray(in));
        }
        return new CDFData(chipType, probeSetNames, perfectMatchProbesA, perfectMatchProbesB);
    }

    /**
     * A single zero-length array is shared by every empty entry, both from readArray and from the
     * file constructor.
     */
    private static final int[] empty = new int[0];

    private static int[] readArray(DataInputStream in) throws IOException {
        int len = in.readInt();
        if (len == 0) {
            return empty;
        }
        else {
            int[] result = new int[len];
            for (int i = 0; i < len; i++) {
                result[i] = in.readInt();
            }
            return result;
        }
    }

    private void writeArray(DataOutputStream out, int[] vals) throws IOException {
        out.writeInt(vals.length);
        for (int i = 0; i < vals.length; i++) {
            out.writeInt(vals[i]);
        }
    }

    private CDFData(String chipType, List<String> probeSetNames, List<int[]> perfectMatchProbesA, List<int[]> perfectMatchProbesB) {
        this.chipType = chipType;
        this.probeSetNames = probeSetNames;
        this.perfectMatchProbesA = perfectMatchProbesA;
        this.perfectMatchProbesB = perfectMatchProbesB;
    }

    public CDFData(File cdfFile) {
        FusionCDFData cdf = new FusionCDFData();
        cdf.setFileName(cdfFile.getAbsolutePath());
        // When the read fails, the Fusion reader's error text is included in the
        // CompletionException.
        if (!cdf.read()) {
            throw new CompletionException("Unable to read CDF file " + cdfFile.getAbsolutePath() + " Error: " + cdf.getError());
        }

        chipType = cdf.getChipType();

        int probeSetCount = cdf.getHeader().getNumProbeSets();

        probeSetNames = new ArrayList<String>(probeSetCount);
        perfectMatchProbesA = new ArrayList<int[]>(probeSetCount);
        perfectMatchProbesB = new ArrayList<int[]>(probeSetCount);

        FusionCDFProbeSetInformation info = new FusionCDFProbeSetInformation();
        int cols = cdf.getHeader().getCols();

        // The group index selects the target list: 0 goes to A and 1 goes to B.
        List<List<int[]>> entries = Arrays.asList(perfectMatchProbesA, perfectMatchProbesB);

        FusionCDFProbeGroupInformation group = new FusionCDFProbeGroupInformation();
        FusionCDFProbeInformation probe = new FusionCDFProbeInformation();

        for (int psInd = 0; psInd < probeSetCount; psInd++) {
            probeSetNames.add(cdf.getProbeSetName(psInd));

            cdf.getProbeSetInformation(psInd, info);

            int ngroups = info.getNumGroups();
            // Only groups 0 and 1 are read, and later groups are ignored. A missing group still
            // adds an empty array, so both lists grow by one per probe set and stay aligned with
            // probeSetNames.
            for (int groupInd = 0; groupInd < 2; groupInd++) {
                if (groupInd >= ngroups) {
                    entries.get(groupInd).add(empty);
                }
                else {
                    info.getGroup(groupInd, group);
                    int ncells = group.getNumCells();
                    int[] locs = new int[ncells];
                    int pmCount = 0;
                    for (int icell = 0; icell < ncells; icell++) {
                        group.getCell(icell, probe);
                        if (isPerfectMatch(probe)) {
                            // This is a row-major cell index. For example, with cols 2560, x 5 and
                            // y 3, the index is 3*2560+5 = 7685. It is the same formula as
                            // CelData.index.
                            locs[pmCount] = probe.getY() * cols + probe.getX();
                            pmCount++;
                        }
                    }

                    // locs is sized for every cell and then trimmed here to the perfect-match
                    // cells only.
                    int[] pmLocs = new int[pmCount];
                    System.arraycopy(locs, 0, pmLocs, 0, pmCount);

                    entries.get(groupInd).add(pmLocs);
                }
            }

        }

        cdf.clear();
    }

    /**
     * This is also true when a second group exists but none of its cells is a perfect match.
     */
    public boolean isCopyNumber(int ind) {
        return perfectMatchProbesB.get(ind).length == 0;
    }

    public boolean isSnp(int ind) {
        return !isCopyNumber(ind);
    }

    /**
     * A probe is a perfect match when its probe base is the complement of its target base,
     * ignoring case. For example, P 'A' with T 't' gives true, while P 'A' with T 'a' gives false.
     */
    private static boolean isPerfectMatch(FusionCDFProbeInformation cell) {
        char pbase = Character.toLowerCase(cell.getPBase());
        char tbase = Character.toLowerCase(cell.getTBase());

        return (pbase == 'a' && tbase == 't') ||
               (pbase == 't' && tbase == 'a') ||
               (pbase == 'g' && tbase == 'c') ||
               (pbase == 'c' && tbase == 'g');
    }

    /**
     * Parses the CDF named by args[0] and discards the result, which only exercises reading.
     */
    public static void main(String[] args) {
        File f = new File(args[0]);
        CDFData cdf = new CDFData(f);
    }
}
