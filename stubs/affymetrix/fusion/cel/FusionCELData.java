/*
 * A small stand-in for the outside array-file reader library, written from the project's callers.
 */
package affymetrix.fusion.cel;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

/**
 * A CEL file of the text format (version 3): [HEADER] with Cols, Rows and DatHeader (which names
 * the chip type), [INTENSITY] with CellHeader (X, Y, MEAN, ...) and one line per cell. The
 * intensities are kept as float[rows*cols], cell (x, y) at y*cols+x. The binary formats (version
 * 4 and the Command Console format) are refused with an error.
 */
public class FusionCELData
{
	private String fileName;
	private String error;
	private String chipType;
	private int rows;
	private int cols;
	private float[] intensities;

	public void setFileName(String fileName)
	{
		this.fileName = fileName;
	}

	/** True when the file was read; otherwise getError tells why. */
	public boolean read()
	{
		error = null;
		try (FileInputStream in = new FileInputStream(fileName)) {
			// Version 4 and Command Console CEL files are refused here, unlike the Fusion SDK,
			// whose FusionCELData reads them as well as version 3 text.
			byte[] magic = new byte[4];
			int n = in.read(magic);
			if (n == 4 && magic[0] == 64 && magic[1] == 0 && magic[2] == 0 && magic[3] == 0)
				return fail("The binary CEL format (version 4) is not supported; only text CEL files (version 3) are read.");
			if (n > 0 && magic[0] == 59)
				return fail("The Command Console CEL format is not supported; only text CEL files (version 3) are read.");
		}
		catch (IOException ex) {
			return fail("Cannot open " + fileName + ": " + ex.getMessage());
		}
		try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), StandardCharsets.ISO_8859_1))) {
			String line = in.readLine();
			if (line == null || !line.trim().equals("[CEL]"))
				return fail(fileName + " is not a CEL file.");
			String section = "";
			int xCol = -1, yCol = -1, meanCol = -1;
			while ((line = in.readLine()) != null) {
				if (line.startsWith("[")) {
					section = line.trim();
					continue;
				}
				int eq = line.indexOf('=');
				String key = eq < 0 ? "" : line.substring(0, eq);
				String value = eq < 0 ? "" : line.substring(eq + 1);
				if (section.equals("[HEADER]")) {
					if (key.equals("Cols"))
						cols = Integer.parseInt(value.trim());
					else if (key.equals("Rows"))
						rows = Integer.parseInt(value.trim());
					else if (key.equals("DatHeader"))
						chipType = chipType(value);
				}
				else if (section.equals("[INTENSITY]")) {
					if (key.equals("CellHeader")) {
						List<String> header = Arrays.asList(value.trim().split("\\s+"));
						xCol = header.indexOf("X");
						yCol = header.indexOf("Y");
						meanCol = header.indexOf("MEAN");
						intensities = new float[rows * cols];
					}
					else if (eq < 0 && intensities != null && !line.trim().isEmpty()) {
						StringTokenizer tokens = new StringTokenizer(line);
						int x = 0, y = 0;
						float mean = 0;
						for (int i = 0; tokens.hasMoreTokens() && i <= Math.max(meanCol, Math.max(xCol, yCol)); i++) {
							String token = tokens.nextToken();
							if (i == xCol)
								x = Integer.parseInt(token);
							else if (i == yCol)
								y = Integer.parseInt(token);
							else if (i == meanCol)
								mean = Float.parseFloat(token);
						}
						intensities[y * cols + x] = mean;
					}
				}
			}
			if (intensities == null || xCol < 0 || yCol < 0 || meanCol < 0)
				return fail(fileName + " has no [INTENSITY] section with X, Y and MEAN columns.");
			return true;
		}
		catch (IOException | RuntimeException ex) {
			return fail("Error reading " + fileName + ": " + ex);
		}
	}

	/** The chip type is the name of the .1sq file in the DatHeader, or else the word before ":CLS=". */
	private static String chipType(String datHeader)
	{
		int end = datHeader.indexOf(".1sq");
		if (end < 0)
			end = datHeader.indexOf(":CLS=");
		if (end < 0)
			return "";
		int start = end;
		while (start > 0 && !Character.isWhitespace(datHeader.charAt(start - 1)) && datHeader.charAt(start - 1) != '\u0014')
			start--;
		return datHeader.substring(start, end);
	}

	private boolean fail(String message)
	{
		error = message;
		intensities = null;
		return false;
	}

	public String getError()
	{
		return error;
	}

	public String getChipType()
	{
		return chipType;
	}

	public int getRows()
	{
		return rows;
	}

	public int getCols()
	{
		return cols;
	}

	public int getCells()
	{
		return intensities.length;
	}

	public float getIntensity(int index)
	{
		return intensities[index];
	}

	/** Nothing stays open: read closes the file. */
	public void close()
	{
	}

	public void clear()
	{
		intensities = null;
	}
}
