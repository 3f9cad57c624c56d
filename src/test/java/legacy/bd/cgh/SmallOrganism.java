package legacy.bd.cgh;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Proxy;

import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.EmptyPARRegionData;
import legacy.bd.cgh.model.OrganismInfo;

/**
 * Test stand-in: an organism of three chromosomes (chr1 with its centromere at 500,000, chr2 and
 * chrX without one) read from a cytoband text by the real loader. Only the chromosome lookups the
 * segmenters and region code call are answered.
 */
public class SmallOrganism {
	/**
	 * chrX is listed before chr2, but the loader's sort puts chrX at index 2.
	 */
	static final String CYTOBAND = "chr1\t0\t400000\tp11\tgneg\nchr1\t400000\t500000\tp10\tacen\n"
			+ "chr1\t500000\t3000000\tq11\tgpos50\nchrX\t0\t1000000\tp11\tgneg\nchr2\t0\t2000000\tp11\tgneg\n";

	public static OrganismInfo create() throws IOException {
		final ChromosomeInfo[] chroms = ChromosomeInfo.loadChromosomeInfo(new StringReader(CYTOBAND));
		// The one-element array lets the handler reach the proxy, which isn't assigned yet when
		// the lambda is made.
		final OrganismInfo[] self = new OrganismInfo[1];
		self[0] = (OrganismInfo) Proxy.newProxyInstance(OrganismInfo.class.getClassLoader(),
				new Class<?>[] { OrganismInfo.class }, (proxy, m, a) -> {
					switch (m.getName()) {
					case "chromosomes": return chroms;
					// a[0] is the index; this returns the name, not the ChromosomeInfo.
					case "getChromosomeByNumber": return chroms[(Integer) a[0]].name;
					// Both overloads share one name, so the argument's type picks the lookup.
					case "getChromosome": return a[0] instanceof Integer ? chroms[(Integer) a[0]] : chroms[index(chroms, (String) a[0])];
					case "isValidChromosomeName": return index(chroms, (String) a[0]) >= 0;
					case "getChromosomeIndex":
						int i = index(chroms, (String) a[0]);
						if (i < 0) throw new IllegalArgumentException((String) a[0]);
						return i;
					case "getPARRegionData": return new EmptyPARRegionData(self[0]);
					// Object methods go through the handler too; identity keeps the proxy usable
					// as a map key.
					case "hashCode": return System.identityHashCode(proxy);
					case "equals": return proxy == a[0];
					case "toString": return "test organism";
					// Any other call fails, so a test that reaches further shows up at once.
					default: throw new UnsupportedOperationException(m.getName());
					}
				});
		return self[0];
	}

	private static int index(ChromosomeInfo[] chroms, String name) {
		for (int i = 0; i < chroms.length; i++)
			if (chroms[i].name.equals(name)) return i;
		return -1;
	}
}
