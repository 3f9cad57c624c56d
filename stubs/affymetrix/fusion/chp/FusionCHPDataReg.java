/*
 * A small stand-in for the outside array-file reader library, written from the project's callers.
 */
package affymetrix.fusion.chp;

import affymetrix.calvin.data.GenericData;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

/**
 * Reads a CHP file of the generic binary format and hands it to the kind registered (by each
 * kind's registerReader) for the data type identifier in its header.
 */
public class FusionCHPDataReg
{
	private static final Map<String,BiFunction<String,GenericData,FusionCHPData>> readers
		= new HashMap<String,BiFunction<String,GenericData,FusionCHPData>>();

	static synchronized void register(String dataTypeId, BiFunction<String,GenericData,FusionCHPData> reader)
	{
		readers.put(dataTypeId, reader);
	}

	/**
	 * The file's data, or null when it cannot be read or no registered kind reads its data type.
	 * The older binary (XDA) CHP format is refused with an UnsupportedOperationException.
	 */
	public static FusionCHPData read(String fileName)
	{
		GenericData data;
		try (InputStream in = new FileInputStream(fileName)) {
			// XDA CHP files throw here, unlike the Fusion SDK, which reads them.
			if (in.read() == 65)
				throw new UnsupportedOperationException("CHP file " + fileName
					+ " is in the older binary (XDA) format, which is not supported; only Command Console (generic) CHP files are read.");
			data = new GenericData(fileName);
		}
		catch (IOException ex) {
			return null;
		}
		BiFunction<String,GenericData,FusionCHPData> reader;
		synchronized (FusionCHPDataReg.class) {
			reader = readers.get(data.getDataTypeId());
		}
		return reader == null ? null : reader.apply(fileName, data);
	}
}
