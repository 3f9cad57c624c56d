/*
 * Builds tiny files of the generic binary CHP layout in memory with chp() and reads them through
 * three readers. chp() writes each section in order, leaving zeros where offsets are not yet
 * known, then patches those offsets once the whole byte array exists. Expression files carry no
 * names, so names come from the PSI file. Quantification files name each row in an ASCII column
 * and still parse when the PSI file is absent. The genotype file is read both by GTData and by the
 * composite-profile builder.
 */
package legacy.bd.nexcommon.io.affy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Map;

import legacy.bd.nexus.io.affycel.GTData;
import legacy.bd.nexus.io.probeloader.AffySNP6CGHSingleChannelLoader;
import legacy.bd.util.Triple;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Reads small CHP files of the generic binary format, written here, through ChpFileParser (with a
 * PSI file), GTData and AffySNP6CGHSingleChannelLoader.
 */
public class ChpFileParserTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Column type codes. chp() uses them to pick both the size declared for a column and how each
	 * cell of that column is written.
	 */
	public static final byte UBYTE = 1, USHORT = 3, FLOAT = 6, ASCII = 7;

	@Test
	public void readsExpressionChpWithPsiNames() throws Exception
	{
		// Detection codes 0 and 2 come back as "P" and "A", and the float signals come back as
		// doubles in row order.
		File chp = chp(folder, "expr.chp", "affymetrix-expression-probeset-analysis", "Expression Results", "Expression Results",
			new String[] { "Detection", "Detection p-value", "Signal", "Number of Pairs", "Number of Pairs Used" },
			new byte[] { UBYTE, FLOAT, FLOAT, USHORT, USHORT },
			new Object[][] { { 0, 0.01f, 812.5f, 11, 11 }, { 2, 0.4f, 20.25f, 11, 10 } });
		File psi = folder.newFile("chip.psi");
		// The PSI text has a count header, then index, name and pair count per probe set, tab
		// separated; ISO-8859-1 keeps one byte per character.
		Files.write(psi.toPath(), "#Probe Sets=2\n0\tAFFX-1_at\t11\n1\t1007_s_at\t11\n".getBytes("ISO-8859-1"));

		Triple<String[],double[],String[]> result = new ChpFileParser(chp, psi).execute();

		assertArrayEquals(new String[] { "AFFX-1_at", "1007_s_at" }, result.first);
		assertArrayEquals(new double[] { 812.5, 20.25 }, result.second, 0);
		assertArrayEquals(new String[] { "P", "A" }, result.third);
	}

	@Test
	public void readsQuantificationAndQuantificationDetectionChp() throws Exception
	{
		// This PSI file declares zero probe sets, so the names asserted below can only come from
		// the ASCII column.
		File psi = folder.newFile("none.psi");
		Files.write(psi.toPath(), "#Probe Sets=0\n".getBytes("ISO-8859-1"));
		File quant = chp(folder, "quant.chp", "affymetrix-quantification-analysis", "Quantification", "Quantification",
			new String[] { "ProbeSetName", "Quantification" }, new byte[] { ASCII, FLOAT },
			new Object[][] { { "2315554", 7.5f }, { "2315633", 3.125f } });
		File det = chp(folder, "det.chp", "affymetrix-quantification-detection-analysis", "Quantification", "Quantification",
			new String[] { "ProbeSetName", "Quantification", "PValue" }, new byte[] { ASCII, FLOAT, FLOAT },
			new Object[][] { { "TC01000001.hg", 5.5f, 0.01f } });

		Triple<String[],double[],String[]> q = new ChpFileParser(quant, psi).execute();
		Triple<String[],double[],String[]> d = new ChpFileParser(det, psi).execute();

		assertArrayEquals(new String[] { "2315554", "2315633" }, q.first);
		assertArrayEquals(new double[] { 7.5, 3.125 }, q.second, 0);
		assertArrayEquals(new String[] { "TC01000001.hg" }, d.first);
		assertArrayEquals(new double[] { 5.5 }, d.second, 0);
	}

	@Test
	public void readsQuantificationChpWithoutPsiFile() throws Exception
	{
		File quant = chp(folder, "quant.chp", "affymetrix-quantification-analysis", "Quantification", "Quantification",
			new String[] { "ProbeSetName", "Quantification" }, new byte[] { ASCII, FLOAT },
			new Object[][] { { "2315554", 7.5f } });

		// This PSI path names a file that is never created.
		Triple<String[],double[],String[]> q = new ChpFileParser(quant, new File(folder.getRoot(), "missing.psi")).execute();

		assertArrayEquals(new String[] { "2315554" }, q.first);
		assertArrayEquals(new double[] { 7.5 }, q.second, 0);
	}

	@Test
	public void readsMultiDataGenotypes() throws Exception
	{
		File chp = chp(folder, "geno.chp", "affymetrix-multi-data-type-analysis", "MultiData", "Genotype",
			new String[] { "ProbeSetName", "Call", "Confidence", "Signal A", "Signal B" },
			new byte[] { ASCII, UBYTE, FLOAT, FLOAT, FLOAT },
			new Object[][] { { "SNP_A-1", GTData.AB, 0.01f, 100f, 300f }, { "SNP_A-2", GTData.BB, 0.02f, 10f, 590f } });

		GTData gt = new GTData(chp, null);
		// The profile sums the two signals per probe set: 100 + 300 = 400 and 10 + 590 = 600.
		Map<String,Double> profile = AffySNP6CGHSingleChannelLoader.createCompositeProfile(new File[] { chp });

		assertArrayEquals(new String[] { "SNP_A-1", "SNP_A-2" }, gt.names);
		assertArrayEquals(new byte[] { GTData.AB, GTData.BB }, gt.calls);
		assertEquals(400.0, profile.get("SNP_A-1"), 0);
		assertEquals(600.0, profile.get("SNP_A-2"), 0);
	}

	/**
	 * Writes a file of the generic format with one data group of one data set: file header, data
	 * header (with one parameter), group, data set header and rows.
	 */
	public static File chp(TemporaryFolder folder, String name, String dataType, String group, String set, String[] columns, byte[] types, Object[][] rows)
		throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The file header starts with two fixed bytes, then the group count (1), then a
		// placeholder for the first group's offset.
		out.writeByte(59);
		out.writeByte(1);
		out.writeInt(1);
		out.writeInt(0); // first group position, set below
		string(out, dataType);
		string(out, "0000-guid");
		wstring(out, "2024-01-01T00:00:00Z");
		wstring(out, "en-US");
		out.writeInt(1);
		wstring(out, "program-name");
		// string() keeps only the low byte of each char, so these interleaved zeros give the
		// UTF-16BE bytes of "test", with a length prefix of 8.
		string(out, "\0t\0e\0s\0t");
		wstring(out, "text/plain");
		out.writeInt(0);
		// The group starts here: the next-group offset (0, none), then the first data set's
		// offset. That offset skips four ints and two bytes per UTF-16 char of the name, so
		// "Quantification" (14 chars) gives groupPos + 44.
		int groupPos = out.size();
		out.writeInt(0);
		out.writeInt(groupPos + 16 + 2 * group.length());
		out.writeInt(1);
		wstring(out, group);
		int setPos = out.size();
		out.writeInt(0); // first row position, set below
		out.writeInt(0); // next data set position, set below
		wstring(out, set);
		out.writeInt(0);
		out.writeInt(columns.length);
		for (int i = 0; i < columns.length; i++) {
			wstring(out, columns[i]);
			out.writeByte(types[i]);
			// Declared cell sizes are ASCII 4 + 16 = 20 (length int plus padded text), UBYTE 1,
			// USHORT 2 and FLOAT 4. An ASCII value over 16 chars would make the padding array
			// negative.
			out.writeInt(types[i] == ASCII ? 4 + 16 : types[i] == UBYTE ? 1 : types[i] == USHORT ? 2 : 4);
		}
		out.writeInt(rows.length);
		// The first-row offset points past the row count, at the first cell.
		int rowPos = out.size();
		// Rows are written one after another, each cell at its column's fixed width and
		// big-endian. For example, "TC01000001.hg" takes 4 + 13 bytes plus 3 zero bytes of
		// padding.
		for (Object[] row: rows)
			for (int i = 0; i < row.length; i++) {
				if (types[i] == ASCII) {
					out.writeInt(((String) row[i]).length());
					out.writeBytes(((String) row[i]));
					out.write(new byte[16 - ((String) row[i]).length()]);
				}
				else if (types[i] == FLOAT)
					out.writeFloat((Float) row[i]);
				else if (types[i] == USHORT)
					out.writeShort(((Number) row[i]).intValue());
				else
					out.writeByte(((Number) row[i]).intValue());
			}
		ByteBuffer file = ByteBuffer.wrap(bytes.toByteArray());
		// Offset 6 follows the two leading bytes and the group-count int. The only data set's
		// next-set offset is the file end.
		file.putInt(6, groupPos);
		file.putInt(setPos, rowPos);
		file.putInt(setPos + 4, file.capacity());
		File f = folder.newFile(name);
		Files.write(f.toPath(), file.array());
		return f;
	}

	/**
	 * Int length, then one byte per char. This suits only single-byte text.
	 */
	private static void string(DataOutputStream out, String s) throws IOException
	{
		out.writeInt(s.length());
		out.writeBytes(s);
	}

	/**
	 * Int char count, then two big-endian bytes per char.
	 */
	private static void wstring(DataOutputStream out, String s) throws IOException
	{
		out.writeInt(s.length());
		out.writeChars(s);
	}
}
