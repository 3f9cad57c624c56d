/*
 * Shared parameter names for probe loaders; FILE reuses the column name defined by
 * AbstractProcess.
 */
package legacy.bd.nexus.io.probeloader;

import legacy.bd.nexcommon.process.AbstractProcess;

public interface ProbeLoaderConstants {

	String EXP_CHANNEL = "File";
	
	String CNT_CHANNEL = "Cnt Channel";
	
	String FILE = AbstractProcess.FILE;
}
