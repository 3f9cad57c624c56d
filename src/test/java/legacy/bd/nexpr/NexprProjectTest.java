/*
 * Creates a one-channel project on disk, reopens it from its folder and checks what the reopened
 * project loads: arrays, processed state, sample factors and values. processedProject adds two
 * arrays, saves their probe values and runs the no-op arrays-to-samples step, so the sample
 * results file exists before any reopening. The other tests check which arrays addArray refuses
 * and how a sort reported by the table reaches the sample model's change listeners.
 */
package legacy.bd.nexpr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import legacy.bd.framework.AbsorbingProgressDone;
import legacy.bd.framework.AppInfo;
import legacy.bd.math.datamatrix.DataMatrix;
import legacy.bd.nexcommon.DataDescriptor;
import legacy.bd.nexpr.analysis.arraystosamples.NoOpArraysToSampleAlgorithm;
import legacy.bd.nexpr.model.Sample;
import legacy.bd.nexpr.model.SampleDataModel;
import legacy.bd.nexpr.settings.ExpProcessingTypes;
import legacy.bd.util.CompletionException;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NexprProjectTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Every descriptor built here uses this type name.
	 */
	static final String TYPE = "ImaGene Single Channel";

	@Before
	public void startUp() {
		// the program's own start-up names the application (its settings are only read here)
		AppInfo.setInstance(new NexprAppInfo());
	}

	/**
	 * Builds a descriptor whose File is dir/name.txt with a channel-1 sample. A non-null ch2Sample
	 * adds a second-channel header and sample, which makes the array two-channel.
	 */
	public static DataDescriptor array(File dir, String name, String sample, String ch2Sample) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("File", new File(dir, name + ".txt").getPath());
		params.put(ExpArray.CH1_SAMPLE, sample);
		if (ch2Sample != null) {
			params.put(ExpArray.CH2_HEADER, new File(dir, name + "_2.txt").getPath());
			params.put(ExpArray.CH2_SAMPLE, ch2Sample);
		}
		return new DataDescriptor(name, TYPE, new HashMap<String, String>(), params);
	}

	/** Creates a project of two processed one-channel arrays; the samples file is written the way processing writes it. */
	public static NexprProject processedProject(File root) throws Exception {
		Map<String, String> types = new ExpProcessingTypes().getCorrectedTypeMapping();
		// The project is opened with true when it is created here and with false when an existing
		// folder is reopened below.
		NexprProject p = new NexprProject(root.getPath(), true, types);
		p.addArray(array(root, "a1", "S1", null));
		p.addArray(array(root, "a2", "S2", null));
		String[] probes = { "p1", "p2", "p3" };
		p.getArray("a1").save(probes, new float[] { 1, 2, 3 });
		p.getArray("a2").save(probes, new float[] { 4, 6, 8 });
		// Writes the samples results file that isProcessed and the sample model read back after
		// reopening.
		new NoOpArraysToSampleAlgorithm().process(new HashSet<ExpArray>(p.getArrays()),
				p.getSampleDataModel().resultsFile(), new AbsorbingProgressDone());
		return p;
	}

	@Test
	public void reopenedProjectLoadsArraysSamplesAndFactors() throws Exception {
		File root = new File(tmp.getRoot(), "proj");
		processedProject(root);
		FileWriter w = new FileWriter(new File(root, "sampleFactors.txt"));
		// "tumor " comes back trimmed as "tumor". S9 belongs to no array and makes the load fail
		// in no way that the assertions show.
		w.write("Sample\tTissue\nS1\ttumor \nS2\tnormal\nS9\tother\n");
		w.close();

		NexprProject p = new NexprProject(root.getPath(), false, new ExpProcessingTypes().getCorrectedTypeMapping());
		assertEquals(2, p.getArrays().size());
		assertTrue(p.isProcessed());
		assertEquals(1, p.channelNumber());
		SampleDataModel model = p.getSampleDataModel();
		assertEquals(2, model.getProcessedSampleCount());
		assertEquals("tumor", model.getSample("S1").getFactorValue("Tissue"));
		assertEquals("normal", model.getSample("S2").getFactorValue("Tissue"));

		DataMatrix<String, Sample> data = model.createSampleResultsData();
		assertEquals(Arrays.asList("p1", "p2", "p3"), data.rowHeaders());
		List<Sample> cols = data.colHeaders();
		int s2 = cols.indexOf(model.getSample("S2"));
		// values are stored centred on their mean and given back with it
		assertEquals(8.0, data.value(2, s2), 1e-6);
	}

	@Test
	public void arraysThatDoNotFitTheProjectAreRefused() throws Exception {
		File root = new File(tmp.getRoot(), "proj");
		NexprProject p = processedProject(root);
		try {
			// A two-channel array is refused in a one-channel project with a CompletionException.
			p.addArray(array(root, "two", "S3", "Ref"));
			fail("a two-channel array was added to a one-channel project");
		} catch (CompletionException e) {
			assertTrue(e.getMessage().startsWith("Two-channel arrays"));
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("File", "x.txt");
		try {
			// This descriptor lacks CH1_SAMPLE.
			p.addArray(new DataDescriptor("nosample", TYPE, new HashMap<String, String>(), params));
			fail("an array without a sample was added");
		} catch (CompletionException e) {
			assertTrue(e.getMessage().contains("Channel 1 Sample must be specified"));
		}
		// Neither refused add changed the array list.
		assertEquals(2, p.getArrays().size());
	}

	@Test
	public void sortingSamplesOfAReopenedProjectTellsListenersTheNewOrder() throws Exception {
		File root = new File(tmp.getRoot(), "proj");
		processedProject(root);
		NexprProject p = new NexprProject(root.getPath(), false, new ExpProcessingTypes().getCorrectedTypeMapping());
		final SampleDataModel model = p.getSampleDataModel();
		final List<Object> heard = new java.util.ArrayList<Object>();
		model.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				heard.add(e.getSource());
			}
		});
		// The test finds which table row holds S1 instead of assuming a row order.
		int s1 = model.tableModel().getSample(0).name().equals("S1") ? 0 : 1;
		// the table sorted S2 first, before any values were asked for
		model.getSortOrderChangeListener().stateChanged(new ChangeEvent(new int[] { 1 - s1, s1 }));
		assertEquals(1, heard.size());
		@SuppressWarnings("unchecked")
		DataMatrix<String, Sample> data = (DataMatrix<String, Sample>) heard.get(0);
		// One event is expected, and its source is the sample matrix already reordered with S2
		// first.
		assertEquals(Arrays.asList(model.getSample("S2"), model.getSample("S1")), data.colHeaders());
	}
}
