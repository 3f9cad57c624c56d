/*
 * Writes a made-up feature-extraction text file and runs it through FEProcessingType's defined
 * process as the program does. It then loads the result with SampleDrillDownLoader and checks the
 * calls table. Last it paints the chromosome scatter panel to an image and finds the gained probes
 * by their pixel color and plotted value. ProfilesTableModelTest also uses writeFE.
 */
package legacy.bd.nexus.ui.sampledrilldown;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.DefaultSingleSelectionModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.framework.AbsorbingProgressDone;
import legacy.bd.nexcommon.DataDescriptor;
import legacy.bd.nexus.CNBehaviors;
import legacy.bd.nexus.ProgramSpecificBehaviors;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.data.SingleSampleDrillDownModel;
import legacy.bd.nexus.data.organsim.OrganismFolder;
import legacy.bd.nexus.process.DNAProcess;
import legacy.bd.nexus.settings.fe.FEProcessingType;
import legacy.bd.nexus.ui.MarkModel;
import legacy.bd.nexus.ui.MarkTool;
import legacy.bd.nexus.ui.options.DisplayOptions;
import legacy.bd.ui.continuous.ViewerPanel;

/**
 * A sample processed as after analysis (gain on chr2, loss on chr3) is loaded for the drill-down:
 * its calls reach the calls table with their probe counts, and the chromosome view plots its probes.
 */
public class SampleDrillDownTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	@Rule public OrganismFolder orgFolder = new OrganismFolder("TdrillDown");

	/** 200 probes 40 kb apart on each of chr1-3 as log10 ratios; changed: log2 +0.5 on chr2, -0.7 on chr3. */
	public static void writeFE(File f, boolean changed) throws IOException {
		PrintWriter w = new PrintWriter(f);
		w.println("FEATURES\tFeatureNum\tProbeName\tSystematicName\tLogRatio\tControlType\tIsSaturated\tIsFeatNonUnifOL");
		// The fixed seed makes each run write the same noise.
		Random r = new Random(1);
		for (int n = 0; n < 600; n++) {
			// Probe n sits on chromosome n / 200 + 1 at 10000 + 40000 * (n % 200); n = 260, for
			// example, is chr2 at 2410000.
			int c = n / 200 + 1, i = n % 200, pos = 10000 + i * 40000;
			double log2 = 0.05 * r.nextGaussian();
			// Changed files raise chr2 probes 60-139 (80 probes, 2410000-5530000) and lower chr3
			// probes 100-199 (100 probes, 4010000-7970000), the counts the calls table shows.
			if (changed) log2 += c == 2 && i >= 60 && i < 140 ? 0.5 : c == 3 && i >= 100 ? -0.7 : 0;
			// Dividing by 3.321928, the log2 of 10, turns the log2 value into the log10 ratio the
			// file holds, and each probe spans 60 bases.
			w.println("DATA\t" + n + "\tA_" + n + "\tchr" + c + ":" + pos + "-" + (pos + 60) + "\t" + log2 / 3.321928 + "\t0\t0\t0");
		}
		w.close();
	}

	@Test
	public void processedSampleReachesCallsTableAndChromosomeScatter() throws Exception {
		Organism org = orgFolder.organism();
		ChromosomeRegion.setOrganism(org);
		File fe = tmp.newFile("s1.txt");
		writeFE(fe, true);
		Map<String, String> params = new HashMap<String, String>();
		params.put(DNAProcess.EXP_CHANNEL, fe.getPath());
		Sample sample = new Sample(tmp.newFolder("samples"), new DataDescriptor("s1", new HashMap<String, String>(),
			FEProcessingType.NAME, new HashMap<String, String>(), params, new HashMap<String, String>()), org);
		new FEProcessingType().getDefinedProcess(org).run(sample, new AbsorbingProgressDone());

		ProgramSpecificBehaviors.setBehavior(new CNBehaviors());
		new DisplayOptions(); // registered at start, as NexusFrame does
		SingleSampleDrillDownModel dd = new SampleDrillDownLoader().load(org, sample);
		SampleCallModel calls = new SampleCallModel(dd);
		// A TreeSet fixes the row order for the comparison.
		Set<String> rows = new TreeSet<String>();
		for (int row = 0; row < calls.getRowCount(); row++) {
			rows.add(calls.getRegion(row) + " " + calls.getRegionEvent(row) + " " + calls.getProbeCnt(row));
		}
		assertEquals("[chr2:2390030-5590029 Gain 80, chr3:3990030-7970060 Loss 100]", rows.toString());

		// The chromosome view, switched to chr2, plots its probes: those above 0.25 are the gained ones.
		DefaultSingleSelectionModel chromosome = new DefaultSingleSelectionModel();
		DisplayOptions opts = DisplayOptions.getInstance();
		ChromosomeScatterPlotPanel panel = new ChromosomeScatterPlotPanel(null, dd, chromosome, opts.getScatterMinYModel(),
				opts.getScatterMaxYModel(), opts.getBallPlotPercentModel(), false, null, null, new MarkTool(new MarkModel())) {
			public void reload() {
			}
		};
		chromosome.setSelectedIndex(1);
		panel.setSize(800, 400);
		// Nothing puts the panel on screen, so every nested container is laid out by hand before
		// painting.
		layout(panel);
		ViewerPanel scatter = find(panel);
		BufferedImage img = new BufferedImage(scatter.getWidth(), scatter.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		scatter.paint(g);
		g.dispose();
		// Only pixels exactly in the probe color count as probes.
		int probe = opts.getDrillDownColor(DisplayOptions.PROBES_COLOR).getRGB();
		double gainFrom = Double.MAX_VALUE, gainTo = 0;
		int low = 0;
		for (int x = 0; x < img.getWidth(); x++) {
			for (int y = 0; y < img.getHeight(); y++) {
				if (img.getRGB(x, y) != probe) continue;
				// Pixel x maps back to a genome position through the view.
				double gx = scatter.getView().displayToGlobalX(x);
				// Gained probes sit near +0.5 against noise with a standard deviation of 0.05, so
				// 0.25 separates them.
				if (scatter.getView().displayToGlobalY(y) > 0.25) {
					gainFrom = Math.min(gainFrom, gx);
					gainTo = Math.max(gainTo, gx);
				} else {
					low++;
					assertTrue(gx + " is in the gain", gx < 2.4e6 || gx > 5.58e6);
				}
			}
		}
		// The bounds bracket the first and last gained probes, at 2410000 and 5530000.
		assertTrue(gainFrom + "-" + gainTo, gainFrom > 2.35e6 && gainFrom < 2.45e6 && gainTo > 5.53e6 && gainTo < 5.63e6);
		// More than 100 low pixels show that the unchanged probes are drawn too.
		assertTrue(low > 100);
	}

	public static void layout(Container c) {
		c.doLayout();
		// The method recurses so that containers at every depth get laid out.
		for (Component k : c.getComponents()) if (k instanceof Container) layout((Container) k);
	}

	private static ViewerPanel find(Container c) {
		for (Component k : c.getComponents()) {
			// Searching depth-first, the first ViewerPanel that is not the ideogram zoom tool is
			// the scatter.
			if (k instanceof ViewerPanel && !(k instanceof HorizontalChromIdeogramZoomTool)) return (ViewerPanel) k;
			ViewerPanel v = k instanceof Container ? find((Container) k) : null;
			if (v != null) return v;
		}
		return null;
	}
}
