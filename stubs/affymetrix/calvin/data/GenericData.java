/*
 * A small stand-in for the outside array-file reader library, written from the project's callers.
 */
package affymetrix.calvin.data;

import affymetrix.calvin.exception.UnsignedOutOfLimitsException;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A file of the instrument software's generic binary data format (big-endian). File header: magic
 * byte 59, version byte 1, int32 data group count, uint32 position of the first group. Data
 * header: data type identifier, file id, date time, locale, parameters, parent headers. Each data
 * group: uint32 next group position, uint32 first data set position, int32 data set count, name.
 * Each data set: uint32 first row position, uint32 next data set position, name, parameters,
 * columns (name, type byte, int32 size), uint32 row count, then the rows. Strings are an int32
 * length and bytes, wide strings an int32 length and UTF-16BE chars. The headers are read at
 * once; the rows of a data set when first asked for.
 */
public class GenericData
{
	private final String dataTypeId;
	private final List<DataSet> dataSets = new ArrayList<DataSet>();

	public GenericData(String fileName) throws IOException
	{
		try (RandomAccessFile in = new RandomAccessFile(fileName, "r")) {
			if (in.length() < 10 || in.readUnsignedByte() != 59)
				throw new IOException(fileName + " is not a generic data file");
			int version = in.readUnsignedByte();
			if (version != 1)
				throw new IOException(fileName + " has unsupported generic file version " + version);
			int groupCount = in.readInt();
			long groupPos = uint(in);
			// The rest of the data header is not needed: the groups are found by their position.
			dataTypeId = readString(in);
			for (int g = 0; g < groupCount; g++) {
				in.seek(groupPos);
				groupPos = uint(in);
				long setPos = uint(in);
				int setCount = in.readInt();
				readWString(in);
				for (int s = 0; s < setCount; s++) {
					in.seek(setPos);
					DataSet set = new DataSet(fileName, in);
					setPos = set.nextPos;
					dataSets.add(set);
				}
			}
		}
	}

	/** The data type identifier of the data header, e.g. affymetrix-quantification-analysis. */
	public String getDataTypeId()
	{
		return dataTypeId;
	}

	/** The index-th data set of the file, counting through the groups in order; null if none. */
	public DataSet getDataSet(int index)
	{
		return index < dataSets.size() ? dataSets.get(index) : null;
	}

	/** The first data set of that name in any group; null if none. */
	public DataSet findDataSet(String name)
	{
		for (DataSet set: dataSets)
			if (set.name.equals(name))
				return set;
		return null;
	}

	private static long uint(RandomAccessFile in) throws IOException
	{
		return in.readInt() & 0xFFFFFFFFL;
	}

	private static String readString(RandomAccessFile in) throws IOException
	{
		byte[] b = new byte[in.readInt()];
		in.readFully(b);
		return new String(b, StandardCharsets.ISO_8859_1);
	}

	private static String readWString(RandomAccessFile in) throws IOException
	{
		byte[] b = new byte[2 * in.readInt()];
		in.readFully(b);
		return new String(b, StandardCharsets.UTF_16BE);
	}

	/** MIME types of the column types 0..8. */
	private static final String[] MIME_TYPES = {
		"text/x-calvin-integer-8", "text/x-calvin-unsigned-integer-8",
		"text/x-calvin-integer-16", "text/x-calvin-unsigned-integer-16",
		"text/x-calvin-integer-32", "text/x-calvin-unsigned-integer-32",
		"text/x-calvin-float", "text/ascii", "text/plain" };

	/** A table of typed columns. */
	public static class DataSet
	{
		private final String fileName;
		private final String name;
		private final long firstPos;
		private final long nextPos;
		private final String[] columnNames;
		private final byte[] columnTypes;
		private final int[] columnOffsets;
		private final int rowSize;
		private final long rowCount;
		private ByteBuffer rows;

		private DataSet(String fileName, RandomAccessFile in) throws IOException
		{
			this.fileName = fileName;
			firstPos = uint(in);
			nextPos = uint(in);
			name = readWString(in);
			int paramCount = in.readInt();
			for (int i = 0; i < paramCount; i++) {
				readWString(in);
				readString(in);
				readWString(in);
			}
			int columnCount = in.readInt();
			columnNames = new String[columnCount];
			columnTypes = new byte[columnCount];
			columnOffsets = new int[columnCount];
			int offset = 0;
			for (int i = 0; i < columnCount; i++) {
				columnNames[i] = readWString(in);
				columnTypes[i] = in.readByte();
				columnOffsets[i] = offset;
				offset += in.readInt();
			}
			rowSize = offset;
			rowCount = uint(in);
		}

		public String getName()
		{
			return name;
		}

		public int getRowCount()
		{
			return (int) Math.min(rowCount, Integer.MAX_VALUE);
		}

		public int getColumnCount()
		{
			return columnNames.length;
		}

		public String getColumnName(int col)
		{
			return columnNames[col];
		}

		/** The MIME type of the column's values. */
		public String getColumnMimeType(int col)
		{
			return MIME_TYPES[columnTypes[col]];
		}

		/** The column of that name, or -1. */
		public int findColumn(String columnName)
		{
			for (int i = 0; i < columnNames.length; i++)
				if (columnNames[i].equals(columnName))
					return i;
			return -1;
		}

		/** A cell: a Number for the numeric types (Long for unsigned int32), a String for the text types. */
		public Object getValue(int row, int col) throws IOException, UnsignedOutOfLimitsException
		{
			ByteBuffer b = rows();
			if (row < 0 || row >= rowCount)
				throw new IOException("Row " + row + " out of range in data set " + name + " of " + fileName);
			int p = row * rowSize + columnOffsets[col];
			switch (columnTypes[col]) {
			case 0: return b.get(p);
			case 1: return b.get(p) & 0xFF;
			case 2: return b.getShort(p);
			case 3: return b.getShort(p) & 0xFFFF;
			case 4: return b.getInt(p);
			case 5: return b.getInt(p) & 0xFFFFFFFFL;
			case 6: return b.getFloat(p);
			case 7: return new String(b.array(), p + 4, b.getInt(p), StandardCharsets.ISO_8859_1);
			case 8: return new String(b.array(), p + 4, 2 * b.getInt(p), StandardCharsets.UTF_16BE);
			default: throw new IOException("Unknown column type " + columnTypes[col] + " in " + fileName);
			}
		}

		public float getFloat(int row, int col) throws IOException, UnsignedOutOfLimitsException
		{
			return ((Number) getValue(row, col)).floatValue();
		}

		private synchronized ByteBuffer rows() throws IOException, UnsignedOutOfLimitsException
		{
			if (rows == null) {
				if (rowCount * rowSize > Integer.MAX_VALUE)
					throw new UnsignedOutOfLimitsException("Data set " + name + " of " + fileName + " has too many rows: " + rowCount);
				byte[] b = new byte[(int) (rowCount * rowSize)];
				try (RandomAccessFile in = new RandomAccessFile(fileName, "r")) {
					in.seek(firstPos);
					in.readFully(b);
				}
				rows = ByteBuffer.wrap(b);
			}
			return rows;
		}
	}
}
