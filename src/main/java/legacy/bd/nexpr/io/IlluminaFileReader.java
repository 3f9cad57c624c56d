/*
 * Reads one array's probe identifiers and signal values from a delimited report file. getValues
 * skips the preamble up to a line starting with the configured section header. It then checks that
 * the array's signal column and the target id column are among the stream's keys. Finally it reads
 * rows until the section ends and returns ids and signals as index-aligned arrays. A missing
 * section or column, or a failed header read, raises CompletionException with a message for the
 * user.
 */
package legacy.bd.nexpr.io;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import legacy.bd.nexcommon.io.SimpleDelimitedKeyValuesStream;
import legacy.bd.util.CompletionException;
import legacy.bd.util.Lists;
import legacy.bd.util.Triple;

public class IlluminaFileReader
{
    /**
     * Marker that a preamble line must start with; its text between "[" and "]" is shown to the
     * user as the profile name when no line matches.
     */
    private String header;
    private String signalColumn;

    private String targetId;
    private File file;
    private String arrayName;

    public IlluminaFileReader(String arrayName, File file, String header, String signalColumn, String targetId)
    {
        this.arrayName = arrayName;
        this.file = file;
        this.header = header;
        this.signalColumn = signalColumn;
        this.targetId = targetId;
    }

    public Triple<String[], double[], String[]> getValues()
    {
         // read in header
        SimpleDelimitedKeyValuesStream stream = new SimpleDelimitedKeyValuesStream(file) {
            @Override
            public void parsePreamble()
            {
                try {
                    String line = in.readLine();
                    // The matching line is consumed, so the stream's later parsing resumes after
                    // it; reaching end of file leaves line null.
                    while (line != null && !line.startsWith(IlluminaFileReader.this.header)) {
                        line = in.readLine();
                    }

                    if (line == null || !line.startsWith(IlluminaFileReader.this.header)) {
                        // Example: a marker "[P]" yields the profile name "P".
                        String profileName = IlluminaFileReader.this.header.substring(IlluminaFileReader.this.header.indexOf("[")+1, IlluminaFileReader.this.header.indexOf("]"));
                        throw new CompletionException("File associated with array " + IlluminaFileReader.this.arrayName +
                            " doesn't contain " + profileName + ".\nPlease select " + profileName + " when producing Final Report.");
                    }
                }
                catch (IOException ex) {
                    throw new CompletionException("Error reading header of file " + IlluminaFileReader.this.file.getName());
                }
            }
        };

        Set<String> headerSet = stream.keys();
        // For array "S1" and column "Sig" the keys tried are "S1:Sig", then "S1.Sig".
        String sigColName = arrayName + ":" + signalColumn;
        if (!headerSet.contains(sigColName)) {
            sigColName = arrayName + "." + signalColumn;
        }
        if (!headerSet.contains(sigColName)) {
            String desc = "File \"" + file.getName() + "\" doesn't contain " +
                signalColumn + " column for array \"" + arrayName + "\".";

            String act = "\nPlease, correct array descriptor array.txt changing " +
                arrayName + " to match one of the Sample ids of " + file.getName();

            throw new CompletionException(desc + act);
        }

        if (!headerSet.contains(targetId))
            throw new CompletionException("File " + file.getName() + " doesn't contain column " + targetId);

        List<String> signal = new ArrayList<String>();
        List<String> probeIds = new ArrayList<String>();
        for (Map<String, String> entry : stream) {
            String id = entry.get(targetId);
            // A row with no id, or whose id begins with "[", marks the start of the next bracketed
            // section, so reading stops there and later rows are ignored.
            if (id == null || id.startsWith("["))
                break;

            signal.add(entry.get(sigColName));
            probeIds.add(id);
        }

        // Ids and signals grow in the same step, so index i refers to one row in both; the third
        // element is always an empty array.
        return Triple.create(probeIds.toArray(new String[0]),
                Lists.stringToDoubleArray(signal),
                new String[0]);
    }
}
