package legacy.bd.nexus.io;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import legacy.bd.nexcommon.io.AbstractDelimitedKeyValueStream;
import legacy.bd.util.CompletionException;
import legacy.bd.util.Maps;
import legacy.bd.util.StringUtil;

/**
 * Reads a tab-separated BlueFuse export. The header lines of the export come first; the column
 * names are on the first line naming both probe id columns, "ID" and "NAME", and the spot rows
 * follow it.
 */
public class BluefuseKeyValueStream extends AbstractDelimitedKeyValueStream {

    public BluefuseKeyValueStream(File file) {
        super(file);
        try {
            String line = in.readLine();
            // Lines are read until one names both "ID" and "NAME" as whole columns; the header
            // block may be any length.
            while (line != null) {
                List<String> cols = Arrays.asList(StringUtil.split(line, delimiter));
                if (cols.contains("ID") && cols.contains("NAME")) {
                    break;
                }
                line = in.readLine();
            }
            // Reaching the end without such a line means the file is rejected.
            if (line == null) {
                throw new CompletionException("File " + file + "\n is not a BlueFuse export file");
            }
            // Column indexes come from the line that names "ID" and "NAME", so spot rows are read
            // by these names.
            index = Maps.indexMap(StringUtil.split(line, delimiter));
        } catch (IOException ioe) {
            throw new CompletionException(ioe);
        }
    }
}
