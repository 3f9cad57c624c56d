package legacy.bd.nexus.data.organsim;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import org.junit.rules.ExternalResource;

import legacy.bd.framework.AppInfo;
import legacy.bd.nexus.NexusAppInfo;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.options.OptionsData;

/**
 * Test fixture: the smallest organism the loader reads, Organisms/species/build under the working
 * directory (where Organism looks) with chr1-3, X and Y of 10 Mb and one gene, removed after the
 * test. Sets the application and options instances the program sets at start.
 */
public class OrganismFolder extends ExternalResource {
	public static final String BUILD = "b1";
	private final String species;
	private final String[] geneLines;
	private File dir;
	private Organism organism;

	/** geneLines: further rows of genes.txt. */
	public OrganismFolder(String species, String... geneLines) {
		this.species = species;
		this.geneLines = geneLines;
	}

	@Override
	protected void before() throws IOException {
		// The path is resolved against the working directory, where Organism looks for it.
		dir = new File(new File(Organism.ORGANISMS_DIR, species).getAbsoluteFile(), BUILD);
		dir.mkdirs();
		PrintWriter cyto = new PrintWriter(new File(dir, "cytoband.txt"));
		// Five chromosomes, each a single 10 Mb band.
		for (String c : new String[]{"1", "2", "3", "X", "Y"}) cyto.println("chr" + c + "\t0\t10000000\tp1\tgneg");
		cyto.close();
		PrintWriter genes = new PrintWriter(new File(dir, Organism.GENES_FILE));
		genes.println("name\ttranscript\tchrom\tstrand\ttxStart\ttxEnd\tcdsStart\tcdsEnd\texonCount\texonStarts\texonEnds");
		genes.println("GENEA\tNM_1\tchr1\t+\t100\t500\t100\t500\t1\t100,\t500,");
		for (String g : geneLines) genes.println(g);
		genes.close();
	}

	public Organism organism() {
		// Set up once per rule instance. This replaces the global application and OptionsData
		// instances, so a test gets fresh options the first time it asks.
		if (organism == null) {
			AppInfo.setInstance(new NexusAppInfo());
			OptionsData options = new OptionsData();
			OptionsData.setInstance(options);
			organism = Organism.getFor(species, BUILD, options);
		}
		return organism;
	}

	public File dir() {
		return dir;
	}

	@Override
	protected void after() {
		// Removes the species folder. The Organisms folder is then deleted only if it is empty,
		// since File.delete does not remove a directory with contents.
		delete(dir.getParentFile());
		new File(Organism.ORGANISMS_DIR).getAbsoluteFile().delete();
	}

	private static void delete(File f) {
		File[] kids = f.listFiles();
		// listFiles gives null for a plain file, which ends the recursion.
		if (kids != null) for (File k : kids) delete(k);
		f.delete();
	}
}
