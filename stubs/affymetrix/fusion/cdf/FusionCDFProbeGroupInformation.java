/*
 * A small stand-in for the outside array-file reader library, written from the project's callers.
 */
package affymetrix.fusion.cdf;

/** A group (block) of a probe set: its cells in file order. */
public class FusionCDFProbeGroupInformation
{
	/** The group's cells, set by FusionCDFProbeSetInformation.getGroup. */
	Group group;

	public int getNumCells()
	{
		return group.count;
	}

	public void getCell(int index, FusionCDFProbeInformation cell)
	{
		cell.x = group.x[index];
		cell.y = group.y[index];
		cell.pbase = group.pbase[index];
		cell.tbase = group.tbase[index];
	}

	/** The cells of one [Unit..._Block...] section. */
	static class Group
	{
		int count;
		int[] x;
		int[] y;
		char[] pbase;
		char[] tbase;

		Group(int capacity)
		{
			x = new int[capacity];
			y = new int[capacity];
			pbase = new char[capacity];
			tbase = new char[capacity];
		}

		void add(int cx, int cy, char p, char t)
		{
			if (count == x.length) {
				int n = Math.max(4, 2 * count);
				x = java.util.Arrays.copyOf(x, n);
				y = java.util.Arrays.copyOf(y, n);
				pbase = java.util.Arrays.copyOf(pbase, n);
				tbase = java.util.Arrays.copyOf(tbase, n);
			}
			x[count] = cx;
			y[count] = cy;
			pbase[count] = p;
			tbase[count] = t;
			count++;
		}
	}
}
