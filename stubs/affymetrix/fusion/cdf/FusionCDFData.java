/*
 * A small stand-in for the outside array-file reader library, written from the project's callers.
 */
package affymetrix.fusion.cdf;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A CDF file of the text format: [Chip] with Cols and NumberOfUnits, then per probe set a
 * [UnitN] section (Name, NumberBlocks) and its [UnitN_BlockM] sections (Name,
 * CellHeader naming the columns X, Y, PBASE, TBASE..., and one CellK= line per cell). Probe sets
 * are in file order; the name is the unit's, or the first block's where the unit is named NONE.
 * QC units are skipped. The binary formats (XDA and Command Console) are refused with an error.
 */
public class FusionCDFData
{
	private String fileName;
	private String error;
	private final FusionCDFFileHeader header = new FusionCDFFileHeader();
	private final List<String> names = new ArrayList<String>();
	private final List<List<FusionCDFProbeGroupInformation.Group>> units
		= new ArrayList<List<FusionCDFProbeGroupInformation.Group>>();

	public void setFileName(String fileName)
	{
		this.fileName = fileName;
	}

	/** True when the file was read; otherwise getError tells why. */
	public boolean read()
	{
		clear();
		try (FileInputStream in = new FileInputStream(fileName)) {
			// Binary XDA and Command Console CDF files are refused here, unlike the Fusion SDK,
			// whose FusionCDFData reads those formats as well as text.
			int magic = in.read();
			if (magic == 67)
				return fail("The binary (XDA) CDF format is not supported; only text CDF files are read.");
			if (magic == 59)
				return fail("The Command Console CDF format is not supported; only text CDF files are read.");
		}
		catch (IOException ex) {
			return fail("Cannot open " + fileName + ": " + ex.getMessage());
		}
		try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), StandardCharsets.ISO_8859_1))) {
			String line = in.readLine();
			if (line == null || !line.trim().equals("[CDF]"))
				return fail(fileName + " is not a CDF file.");
			String section = "";
			boolean block = false;
			FusionCDFProbeGroupInformation.Group group = null;
			int xCol = -1, yCol = -1, pCol = -1, tCol = -1;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				if (line.startsWith("[")) {
					section = line;
					block = section.startsWith("[Unit") && section.contains("_Block");
					if (section.startsWith("[Unit") && !block) {
						names.add(null);
						units.add(new ArrayList<FusionCDFProbeGroupInformation.Group>());
					}
					else if (block) {
						group = new FusionCDFProbeGroupInformation.Group(0);
						units.get(units.size() - 1).add(group);
					}
					continue;
				}
				int eq = line.indexOf('=');
				if (eq < 0)
					continue;
				String key = line.substring(0, eq);
				String value = line.substring(eq + 1);
				if (section.equals("[Chip]")) {
					if (key.equals("Cols"))
						header.cols = Integer.parseInt(value.trim());
					else if (key.equals("NumberOfUnits"))
						header.numProbeSets = Integer.parseInt(value.trim());
				}
				else if (section.startsWith("[Unit") && !block) {
					if (key.equals("Name"))
						names.set(names.size() - 1, value);
				}
				else if (block) {
					int unit = names.size() - 1;
					if (key.equals("Name") && "NONE".equals(names.get(unit)))
						names.set(unit, value);
					else if (key.equals("CellHeader")) {
						List<String> columns = Arrays.asList(value.split("\t"));
						xCol = columns.indexOf("X");
						yCol = columns.indexOf("Y");
						pCol = columns.indexOf("PBASE");
						tCol = columns.indexOf("TBASE");
					}
					else if (key.startsWith("Cell")) {
						String[] cell = value.split("\t");
						group.add(Integer.parseInt(cell[xCol].trim()), Integer.parseInt(cell[yCol].trim()),
							cell[pCol].trim().charAt(0), cell[tCol].trim().charAt(0));
					}
				}
			}
			if (units.size() != header.numProbeSets)
				return fail(fileName + ": NumberOfUnits is " + header.numProbeSets + " but " + units.size() + " units were found.");
			return true;
		}
		catch (IOException | RuntimeException ex) {
			return fail("Error reading " + fileName + ": " + ex);
		}
	}

	private boolean fail(String message)
	{
		error = message;
		return false;
	}

	public String getError()
	{
		return error;
	}

	/** The file name without its extension. */
	public String getChipType()
	{
		String name = new File(fileName).getName();
		int dot = name.lastIndexOf('.');
		return dot < 0 ? name : name.substring(0, dot);
	}

	public FusionCDFFileHeader getHeader()
	{
		return header;
	}

	public String getProbeSetName(int index)
	{
		return names.get(index);
	}

	public void getProbeSetInformation(int index, FusionCDFProbeSetInformation info)
	{
		info.groups = units.get(index);
	}

	public void clear()
	{
		names.clear();
		units.clear();
	}
}
