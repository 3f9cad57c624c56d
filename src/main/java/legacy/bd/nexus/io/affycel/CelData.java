/*
 * Loads a CEL file's chip type, grid size and every cell intensity into a float array, then closes
 * and clears the Fusion reader. value(x,y) looks up an intensity using the same row-major indexing
 * as CDFData's cell positions. Read failures become a CompletionException carrying the reader's
 * error text when there is one.
 */
package legacy.bd.nexus.io.affycel;

import affymetrix.fusion.cel.FusionCELData;

import java.io.File;

import legacy.bd.util.CompletionException;

public class CelData {
    public final String chipType;
    public final float[] probes;
    public final int rows;
    public final int cols;

    public CelData(File celFile) {
        String fname = celFile.getAbsolutePath();
        FusionCELData cel = new FusionCELData();
        cel.setFileName(fname);
        if (!cel.read()) {
            String error = cel.getError();
            String msg;
            // The reader's own error text is preferred. The generic "may be corrupt" note is used
            // only when that text is null.
            if (error != null) {
                msg = "\n" + error;
            }
            else {
                msg = "\nCEL file '" + celFile.getName() + "' may be corrupt.";
            }
            throw new CompletionException("Unable to read cel file " + fname + msg);
        }
        chipType = cel.getChipType();
        probes = new float[cel.getCells()];
        int i = 0;
        try {
            for (; i < probes.length; i++) {
                probes[i] = cel.getIntensity(i);
            }
        } catch (Exception ex) {
            String error = cel.getError();
            throw new CompletionException(ex, "Unable to read cel file :" + fname + (error != null ? "\n" + error : ""));
        }
        rows = cel.getRows();
        cols = cel.getCols();
        cel.close();
        cel.clear();
    }

    /**
     * For example, with cols 10, x 3 and y 2, the index is 2*10+3 = 23. No bounds check is done,
     * so an out-of-range pair fails at the array access in value.
     */
    public int index(int x, int y) {
        return cols * y + x;
    }

    public double value(int x, int y) {
        return probes[index(x, y)];
    }

    public static void main(String[] args) {
        File f = new File(args[0]);
        System.out.println("chip type = " + new CelData(f).chipType);
    }
}
