package legacy.bd.nexpr.io.affycel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import legacy.bd.io.TabbedIO;

/**
* A probe's probe set id, sequence and X,Y position on the array image.
*/
public class SequenceInfo {
    public final String probeSetID;
    public final String sequence;
    public final int x;
    public final int y;

    private SequenceInfo(String probe, String s, int xpos, int ypos) {
        probeSetID = probe;
        sequence = s;
        x = xpos;
        y = ypos;
    }

    /**
     * Loads a mapping of probes to X,Y positions on an array image and
     * a mapping of probes to ideal sequences they were designed to
     * capture.
     *
     * @param  f A tab separated text file.  The first line contains column (field) names.
     *           Required fields are: "Probe Set ID" or "Probe Set Name", "Probe Sequence", "Probe X", "Probe Y";
     * @return A list in the same order as the original file.
     */
    public static List<SequenceInfo> load(File f) {
        try {
            BufferedReader in = new BufferedReader(new FileReader(f));
            // Header matching is case-insensitive; "Probe Set Name" is the fallback when "Probe
            // Set ID" is absent.
            String header = in.readLine().toLowerCase();

            int idCol = TabbedIO.indexOf(header,"probe set id");
            if (idCol < 0) {
                idCol = TabbedIO.indexOf(header,"probe set name");
            }
            // Missing columns are not checked here; a negative index goes straight to
            // TabbedIO.get.
            int sequenceCol = TabbedIO.indexOf(header,"probe sequence");
            int xcol = TabbedIO.indexOf(header,"probe x");
            int ycol = TabbedIO.indexOf(header,"probe y");
            List<SequenceInfo> sequences = new ArrayList<SequenceInfo>();
            String line = in.readLine();
            // Every line after the header becomes an entry; a blank line fails in
            // Integer.parseInt.
            while (line != null) {
                String id = new String(TabbedIO.get(line,idCol));
                String seq = new String(TabbedIO.get(line,sequenceCol));
                int x = Integer.parseInt(TabbedIO.get(line,xcol));
                int y = Integer.parseInt(TabbedIO.get(line,ycol));
                sequences.add( new SequenceInfo(id, seq, x, y) );
                line = in.readLine();
            }
            return sequences;
        }
        catch (IOException ioe) {
            // I/O failures are rethrown unchecked; the reader is not closed on any path.
            throw new RuntimeException(ioe);
        }
    }

    public static void main(String[] args) {
        File f = new File(args[0]);
        List<SequenceInfo> seqInfo = load(f);
        System.err.println("count : " + seqInfo.size());
    }
}
