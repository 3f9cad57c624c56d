package legacy.bd.nexus.ui.vis;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.io.ValuedRegionIO;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.framework.AbsorbingProgressDone;
import legacy.bd.framework.AppInfo;
import legacy.bd.framework.license.LicenseManager;
import legacy.bd.nexcommon.DataDescriptor;
import legacy.bd.nexcommon.ui.CommonUIConstants;
import legacy.bd.nexus.CNBehaviors;
import legacy.bd.nexus.NexusCore;
import legacy.bd.nexus.ProgramSpecificBehaviors;
import legacy.bd.nexus.data.CGHResults;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.data.Project;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.data.organsim.OrganismFolder;
import legacy.bd.nexus.model.ProfileAggregate;
import legacy.bd.nexus.process.SegmentCallAlgorithm;
import legacy.bd.nexus.ui.AggregateViewElement;
import legacy.bd.nexus.ui.CGHDisplayModel;
import legacy.bd.nexus.ui.CGHTabbedView;
import legacy.bd.nexus.ui.ColorViewSettings;
import legacy.bd.nexus.ui.InsertionDeletionPanel;
import legacy.bd.nexus.ui.TrackPanel;
import legacy.bd.nexus.ui.options.DisplayOptions;
import legacy.bd.nexus.ui.sampledrilldown.SampleDrillDownTest;
import legacy.bd.ui.continuous.ViewerPanel;
import legacy.bd.ui.continuous.ViewerPanelTest;
import legacy.bd.util.BdPropertyManager;

/**
 * Genome and chromosome views painted into an image: the aggregate frequency bars of four samples'
 * calls (loaded through CGHResults, aggregated as the aggregate model does), and a sample's call
 * threshold lines; the gene track of the results' Genome and Chromosome tabs over the whole genome
 * and a whole chromosome.
 */
public class AggregateBarsPaintTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	@Rule public OrganismFolder folder = new OrganismFolder("Taggpaint");

	@After
	public void closeProject() {
		// Closes what the gene-track test opened through NexusCore, then clears the current
		// project.
		NexusCore.current().close(new AbsorbingProgressDone());
		Project.setCurrentProject(null, new AbsorbingProgressDone());
	}

	/**
	 * calls holds groups of four ints: chromosome index (1 is chr2), start, end and call value. A
	 * length that is not a multiple of four throws ArrayIndexOutOfBoundsException.
	 */
	private Sample sample(Organism org, String name, int... calls) throws Exception {
		ValuedRegionListBuilder<Integer> b = ValuedRegionLists.create(org);
		for (int i = 0; i < calls.length; i += 4) b.add(ValuedRegions.create(org, calls[i], calls[i + 1], calls[i + 2], calls[i + 3]));
		Sample s = new Sample(tmp.newFolder(), new DataDescriptor(name, "Agilent FE", new HashMap<String, String>(),
				new HashMap<String, String>()), org);
		s.save("calls", b.extract(), ValuedRegionIO.intColumnizer);
		return s;
	}

	/** Three samples gain chr2 2-5 Mb (one of them a high gain), all four lose chr3 4-8 Mb. */
	@Test
	public void gainedRegionShowsBarOfItsFrequencyOverItsSpan() throws Exception {
		Organism org = folder.organism();
		ChromosomeRegion.setOrganism(org);
		List<Sample> samples = new ArrayList<Sample>();
		// s0's value 2 is the high gain, 1 is a gain and -1 a loss; s3 has only the loss.
		samples.add(sample(org, "s0", 1, 2000000, 5000000, 2, 2, 4000000, 8000000, -1));
		samples.add(sample(org, "s1", 1, 2000000, 5000000, 1, 2, 4000000, 8000000, -1));
		samples.add(sample(org, "s2", 1, 2000000, 5000000, 1, 2, 4000000, 8000000, -1));
		samples.add(sample(org, "s3", 2, 4000000, 8000000, -1));
		CGHResults results = new CGHResults(samples, null, new AbsorbingProgressDone());
		ProfileAggregate agg = new ProfileAggregate(org, results.sampleData.values(), new AbsorbingProgressDone());
		GenomeChromosomeSceneElement scene = new GenomeChromosomeSceneElement(new AggregateViewElement(agg));
		ColorViewSettings c = ColorViewSettings.getInstance();

		// Genome view: 50 Mb over 500 px, chr2 from px 100, chr3 from px 200.
		double[] b = org.boundaries();
		BufferedImage img = paint(scene, 500 / b[b.length - 1]);
		// These are the middle of each call, 3.5 Mb into chr2 and 6 Mb into chr3: px 135 and 260
		// at 100 kb per px.
		int x2 = (int) ((b[1] + 3500000) * 500 / b[b.length - 1]), x3 = (int) ((b[2] + 6000000) * 500 / b[b.length - 1]);
		// 2 of 4 single gains (to y 50) in the gain colour, above them the third, high, gain (to y 25)
		assertEquals(c.up.getRGB(), img.getRGB(x2, 60));
		assertEquals(c.highUp.getRGB(), img.getRGB(x2, 30));
		// Under y = 100 - 100 * frequency, 3 of 4 tops out at y 25, so y 22 is above every bar. y
		// 120 is below the axis, where chr2 has no loss.
		assertEquals(Color.WHITE.getRGB(), img.getRGB(x2, 22));
		assertEquals(Color.WHITE.getRGB(), img.getRGB(x2, 120));
		// 4 of 4 losses: a bar down to the bottom
		assertEquals(c.down.getRGB(), img.getRGB(x3, 195));
		// The 4-of-4 loss reaches y 200. y 80 is above the axis, where chr3 has no gain.
		assertEquals(Color.WHITE.getRGB(), img.getRGB(x3, 80));
		// The gain spans px 120-150, chr2's start plus 2 and 5 Mb. Pixels 122 and 148 fall inside,
		// 117 and 153 outside, and px 60 on chr1 carries no call.
		assertEquals(c.up.getRGB(), img.getRGB(122, 60));
		assertEquals(c.up.getRGB(), img.getRGB(148, 60));
		assertEquals(Color.WHITE.getRGB(), img.getRGB(117, 60));
		assertEquals(Color.WHITE.getRGB(), img.getRGB(153, 60));
		assertEquals(Color.WHITE.getRGB(), img.getRGB(60, 60));

		// Chromosome view of chr2: 10 Mb over 500 px, the gain from px 100 to 250.
		scene.setChromosome("chr2");
		img = paint(scene, 500 / 1e7);
		// Three pixels in from each edge is bar and three out is white. y 150 is below the axis,
		// where chr2 has no loss.
		assertEquals(c.up.getRGB(), img.getRGB(103, 60));
		assertEquals(c.highUp.getRGB(), img.getRGB(247, 30));
		assertEquals(Color.WHITE.getRGB(), img.getRGB(97, 60));
		assertEquals(Color.WHITE.getRGB(), img.getRGB(253, 30));
		assertEquals(Color.WHITE.getRGB(), img.getRGB(175, 150));
	}

	/** Each chromosome's call thresholds are drawn over that chromosome's own span of the genome. */
	@Test
	public void callThresholdsFollowTheirChromosome() {
		Organism org = folder.organism();
		ChromosomeRegion.setOrganism(org);
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		// Under y = 100 - 100 * value, chr1's 0.3/-0.3 fall at y 70/130 and chr2's 0.5/-0.6 at y
		// 50/160.
		for (String[] t : new String[][] { { "chr1", "0.3", "-0.3" }, { "chr2", "0.5", "-0.6" } }) {
			Map<String, String> row = new HashMap<String, String>();
			row.put("Chromosome", t[0]);
			row.put(SegmentCallAlgorithm.GAIN_LBL, t[1]);
			row.put(SegmentCallAlgorithm.LOSS_LBL, t[2]);
			rows.add(row);
		}
		GenomeChromosomeViewElement bars = CallBarsViewElement.create(org, rows, false);
		double[] b = org.boundaries();
		BufferedImage img = paint(bars, 500 / b[b.length - 1]);
		int up = ColorViewSettings.getInstance().up.getRGB(), down = ColorViewSettings.getInstance().down.getRGB();
		// At 100 kb per px, px 50 is chr1, 150 is chr2 and 250 is chr3. Each line stays on its own
		// chromosome, and chr3, with no row, gets none.
		assertEquals(up, img.getRGB(50, 70));
		assertEquals(down, img.getRGB(50, 130));
		assertEquals(Color.WHITE.getRGB(), img.getRGB(150, 70));
		assertEquals(up, img.getRGB(150, 50));
		assertEquals(down, img.getRGB(150, 160));
		assertEquals(Color.WHITE.getRGB(), img.getRGB(50, 50));
		assertEquals(Color.WHITE.getRGB(), img.getRGB(250, 50));
		bars.setChromosome("chr2");
		img = paint(bars, 500 / 1e7);
		// With chr2 alone in view, its gain line spans the whole width, and chr1's line at y 70 is
		// absent.
		assertEquals(up, img.getRGB(20, 50));
		assertEquals(up, img.getRGB(480, 50));
		assertEquals(Color.WHITE.getRGB(), img.getRGB(250, 70));
	}

	@Test(timeout = 60000)
	public void resultsViewsDrawTheGeneTrackOverAWholeGenomeAndChromosome() throws Exception {
		Organism org = folder.organism();
		ChromosomeRegion.setOrganism(org);
		BdPropertyManager.initialize(CommonUIConstants.UI_SETTINGS_FILE); // kept in memory, as at start
		// The user folder and options the start makes: closing the project saves the options there, with the clusterings the window registers.
		new java.io.File(AppInfo.appUserDir()).mkdirs();
		new CNBehaviors().initializeOptionsData();
		NexusCore.current().newProject(new java.io.File(tmp.getRoot(), "p"), "Taggpaint", OrganismFolder.BUILD);
		// Runs after the project exists and before the view is built.
		startUp();
		List<Sample> samples = new ArrayList<Sample>();
		samples.add(sample(org, "s0", 1, 2000000, 5000000, 1));
		CGHTabbedView view = new CGHTabbedView(new CGHDisplayModel(new CGHResults(samples, null, new AbsorbingProgressDone()),
				new HashMap(), new ArrayList()), null, new HashSet<String>());
		assertTrue(geneInk((Container) view.showTab("Genome")) > 0);
		assertTrue(geneInk((Container) view.showTab("Chromosome")) > 0); // chr1
	}

	/** What the program's start sets before the results views are built, the licence refused. */
	public static void startUp() {
		ProgramSpecificBehaviors.setBehavior(new CNBehaviors());
		new DisplayOptions(); // registered at start, as NexusFrame does
		try {
			// An IllegalStateException, as when an earlier test made the instance, is swallowed,
			// so every test in one JVM may call startUp.
			LicenseManager.createInstance(null);
		} catch (IllegalStateException alreadyMade) {
		}
	}

	/** Dark pixels (genes under the track's shade) of the gene track of a results-style panel laid out at 1000x700. */
	public static int geneInk(Container panel) {
		// The size is set before layout, which sizes the children from it.
		panel.setSize(1000, 700);
		SampleDrillDownTest.layout(panel);
		// Paints the first child of the first TrackPanel found; the cast fails if that child is
		// not a ViewerPanel.
		BufferedImage img = ViewerPanelTest.paint((ViewerPanel) find(panel, TrackPanel.class).getComponent(0));
		int ink = 0;
		// Columns left of LABEL_INSET are skipped, so label text is not counted as gene ink.
		for (int x = InsertionDeletionPanel.LABEL_INSET; x < img.getWidth(); x++)
			for (int y = 0; y < img.getHeight(); y++) if (new Color(img.getRGB(x, y)).getRed() < 128) ink++;
		return ink;
	}

	/** The first component of the type inside c, depth first. */
	public static Container find(Container c, Class<?> type) {
		for (Component k : c.getComponents()) {
			// A matching component is returned without searching inside it; other containers are
			// searched in order.
			Container f = type.isInstance(k) ? (Container) k : k instanceof Container ? find((Container) k, type) : null;
			if (f != null) return f;
		}
		return null;
	}

	/** White 500x201 image, x scaled by xScale, y from 1 (top) to -1 (bottom) around row 100. */
	private static BufferedImage paint(GenomeChromosomeViewElement e, double xScale) {
		BufferedImage img = new BufferedImage(500, 201, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 500, 201);
		// Maps x to x * xScale and a value v to row 100 - 100 * v: 1 goes to row 0, 0 to row 100
		// and -1 to row 200.
		AffineTransform t = new AffineTransform(xScale, 0, 0, -100, 0, 100);
		Rectangle r = new Rectangle(0, 0, 500, 201);
		e.paint(g, t, r, r);
		g.dispose();
		return img;
	}
}
