/*
 * Loads the processing settings a sample saved earlier and deletes their file once read, so they
 * are applied a single time; the probe-matching hook does nothing.
 */
package legacy.bd.nexus.process;

import java.io.File;
import java.io.IOException;

import legacy.bd.nexcommon.settings.ProcessingTypeStorage;
import legacy.bd.nexus.ProgramSpecificBehaviors;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.settings.DNAProcessingType;
import legacy.bd.util.CompletionException;

import org.xml.sax.SAXException;

public class Processes {
    public static DNAProcessingType loadPreviousSettings(Sample s) {
        File old_settings = s.getOldSettingsFile();
        if ( old_settings.exists() ) {
            try {
                DNAProcessingType result = ProcessingTypeStorage.loadSingle(ProgramSpecificBehaviors.current().createProcessingTypes(), old_settings);
                // The file is deleted only after a successful load, so a parse failure leaves it
                // in place.
                old_settings.delete();
                return result;
            }
            catch ( IOException ioe ) { throw new RuntimeException(ioe); }
            catch ( SAXException e ) {
                // Parse errors become a CompletionException that names the file path, while I/O
                // errors are rethrown unchecked.
                throw new CompletionException(e, "Corrupted XML file\n" + old_settings.getPath());
            }
        }
        // Null means the sample has no earlier settings file, and callers must handle that.
        return null;
    }

    public static void matchProbeProcessingSettings(Sample s) { }
}
