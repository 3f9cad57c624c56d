package legacy.bd.nexus;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.framework.AbsorbingProgressDone;
import legacy.bd.framework.AppInfo;
import legacy.bd.nexcommon.DataDescriptor;
import legacy.bd.nexus.data.Project;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.data.organsim.OrganismFolder;
import legacy.bd.nexus.process.DNAProcess;
import legacy.bd.nexcommon.settings.ProcessingTypeStorage;
import legacy.bd.nexus.settings.fe.FEProcessingType;
import legacy.bd.nexus.ui.CGHTableModel;
import legacy.bd.nexus.ui.UIConstants;
import legacy.bd.nexus.ui.options.DisplayOptions;
import legacy.bd.nexus.ui.sampledrilldown.SampleDrillDownTest;
import legacy.bd.ui.table.ColumnVisibilityModel;
import legacy.bd.ui.table.FilteredTableModel;
import legacy.bd.ui.table.TabDelimitedTableWriter;
import legacy.bd.util.BdPropertyManager;

/**
 * After processing, batch mode runs the analysis and exports the calls table (-exporttable) the
 * way Batch.exportResultsTable does: every selected sample's included calls, one row a call.
 */
public class BatchExportTableTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	@Rule public OrganismFolder orgFolder = new OrganismFolder("TbatchExport");
	private final String home = System.getProperty("user.home");

	@After
	public void closeProject() {
		NexusCore.current().close(new AbsorbingProgressDone());
		Project.setCurrentProject(null, new AbsorbingProgressDone());
		System.setProperty("user.home", home);
	}

	@Test
	public void analysisOfProcessedSamplesExportsEachSamplesCalls() throws Exception {
		ChromosomeRegion.setOrganism(orgFolder.organism());
		System.setProperty("user.home", tmp.getRoot().getPath());
		new File(AppInfo.appUserDir()).mkdirs();
		CNBehaviors behaviors = new CNBehaviors();
		ProgramSpecificBehaviors.setBehavior(behaviors);
		behaviors.initializeOptionsData();
		BdPropertyManager.initialize(UIConstants.UI_SETTINGS_FILE);
		new DisplayOptions();
		NexusCore core = NexusCore.current();
		core.newProject(new File(tmp.getRoot(), "proj"), "TbatchExport", OrganismFolder.BUILD);
		core.setStoreUIState(false);
		Map<String, String> none = Collections.emptyMap();
		FEProcessingType type = new FEProcessingType();
		for (String name : new String[] { "changed", "flat" }) {
			File fe = tmp.newFile(name + ".txt");
			SampleDrillDownTest.writeFE(fe, name.equals("changed"));
			Map<String, String> params = new HashMap<String, String>();
			params.put(DNAProcess.EXP_CHANNEL, fe.getPath());
			core.project().addSample(new DataDescriptor(name, none, FEProcessingType.NAME, none, params, none));
			// Processed as NexusDataCore.processAll does for a single-sample type.
			Sample s = core.project().getSample(name);
			type.getDefinedProcess(s.organism()).run(s, new AbsorbingProgressDone());
			ProcessingTypeStorage.save(type.save(null), s.getSettingsFile());
		}
		core.projectTableModel().updateState(true);

		assertTrue(core.performAnalysis(new AbsorbingProgressDone()));
		CGHTableModel table = core.results().getCGHTableModel(new AbsorbingProgressDone(), false);
		table.setVisibilityModel(new ColumnVisibilityModel());
		File out = tmp.newFile("calls.txt");
		new TabDelimitedTableWriter().write(out, new FilteredTableModel(table, 1, Boolean.TRUE));

		List<String> lines = Files.readAllLines(out.toPath());
		assertTrue(lines.get(0), lines.get(0).startsWith("Sample\tInclude\tChromosome Region\tEvent\tRegion Length\t"));
		// The flat sample has no calls; the changed one lists its gain and loss (in any chromosome order).
		Set<String> rows = new TreeSet<String>();
		for (String line : lines.subList(1, lines.size())) rows.add(String.join(" ", Arrays.copyOf(line.split("\t"), 5)));
		assertEquals("[changed true chr2:2390030-5590029 Gain 3199999, changed true chr3:3990030-7970060 Loss 3980030]", rows.toString());
	}
}
