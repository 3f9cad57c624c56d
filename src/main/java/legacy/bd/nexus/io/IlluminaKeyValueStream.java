/*
 * Opens a delimited report file whose data section follows a "[Data]" marker line. The constructor
 * reads the preamble, keeps the "Num SNPs" value when it parses, and builds the column index from
 * the line right after the marker. The inherited reader is left at the first data row.
 */
package legacy.bd.nexus.io;

import java.io.File;
import java.io.IOException;

import legacy.bd.nexcommon.io.AbstractDelimitedKeyValueStream;
import legacy.bd.util.CompletionException;
import legacy.bd.util.Maps;
import legacy.bd.util.StringUtil;

public class IlluminaKeyValueStream extends AbstractDelimitedKeyValueStream {

    /**
     * Remains -1 when the preamble has no parsable "Num SNPs" line.
     */
    private int snpCount = -1;

    public IlluminaKeyValueStream(File file) {
        super(file);
        // Files ending in ".csv" are split on commas, and all others on tabs.
        delimiter = file.getName().endsWith(".csv") ? ',' : '\t';
        try {
            String line = in.readLine();
            while (line != null && !line.startsWith("[Data]")) {
                if (line.startsWith("Num SNPs" + delimiter)) {
                    try {
                        // For example, "Num SNPs\t650000" gives 650000; an unparsable number
                        // leaves the count at -1.
                        snpCount = Integer.parseInt(line.substring("Num SNPs".length()+1).trim());
                    } catch (NumberFormatException ignore) {
                    }
                }
                line = in.readLine();
            }
            if (line == null) {
                // A file without a "[Data]" line is rejected.
                throw new CompletionException("File " + file + "\n is not an illumina final report file");
            }
            line = in.readLine();
            index = Maps.indexMap(StringUtil.split(line, delimiter));
        } catch (IOException ioe) {
            throw new CompletionException(ioe);
        }
    }

    public int snpCount() {
        return snpCount;
    }

}
