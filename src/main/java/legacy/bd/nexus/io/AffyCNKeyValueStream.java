package legacy.bd.nexus.io;

import java.io.File;
import java.io.IOException;

import legacy.bd.nexcommon.io.AbstractDelimitedKeyValueStream;
import legacy.bd.util.CompletionException;
import legacy.bd.util.Maps;
import legacy.bd.util.StringUtil;

/**
 * Reads the tab-separated text files of the Affymetrix copy number tools: header lines starting
 * with '#' come first, then the column names, then one row per probe set.
 */
public class AffyCNKeyValueStream extends AbstractDelimitedKeyValueStream {

    public AffyCNKeyValueStream(File file) {
        super(file);
        try {
            String line = in.readLine();
            // '#' header lines and blank lines are skipped. The first other line holds the column
            // names.
            while (line != null && (line.startsWith("#") || line.trim().length() == 0)) {
                line = in.readLine();
            }
            // A file holding only header or blank lines is rejected.
            if (line == null) {
                throw new CompletionException("File " + file + "\nhas no column header line.");
            }
            index = Maps.indexMap(StringUtil.split(line, delimiter));
        } catch (IOException ioe) {
            throw new CompletionException(ioe);
        }
    }
}
