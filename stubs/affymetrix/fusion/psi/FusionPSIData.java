/*
 * A small stand-in for the outside array-file reader library, written from the project's callers.
 */
package affymetrix.fusion.psi;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** A PSI file: a line "#Probe Sets=N", then N lines of index, probe set name and probe count, tab-separated. */
public class FusionPSIData
{
	private String fileName;
	private final List<String> names = new ArrayList<String>();

	public void setFileName(String fileName)
	{
		this.fileName = fileName;
	}

	/** True when the file was read. */
	public boolean read()
	{
		names.clear();
		try (BufferedReader in = new BufferedReader(new FileReader(fileName))) {
			String line = in.readLine();
			if (line == null || !line.startsWith("#Probe Sets="))
				return false;
			int count = Integer.parseInt(line.substring(line.indexOf('=') + 1).trim());
			for (int i = 0; i < count; i++) {
				line = in.readLine();
				if (line == null)
					return false;
				names.add(line.split("\t")[1]);
			}
			return true;
		}
		catch (IOException | RuntimeException ex) {
			return false;
		}
	}

	public int getProbeSetCount()
	{
		return names.size();
	}

	public String getProbeSetName(int index)
	{
		return names.get(index);
	}
}
