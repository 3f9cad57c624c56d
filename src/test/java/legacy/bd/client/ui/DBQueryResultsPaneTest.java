/*
 * Drives DBQueryResultsPane with a canned server response holding one sample in one project, and
 * checks the row counts of the sample tables. It also checks that a later empty response clears
 * the same JTable instance.
 */
package legacy.bd.client.ui;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import javax.swing.JScrollPane;
import javax.swing.JTable;

import org.junit.Before;
import org.junit.Test;

import legacy.bd.framework.AppInfo;
import legacy.bd.nexcommon.ui.CommonUIConstants;
import legacy.bd.net.cn.DBProject;
import legacy.bd.net.cn.DBProjectAndInfo;
import legacy.bd.net.cn.DBProjectInfo;
import legacy.bd.net.cn.DBSample;
import legacy.bd.net.cn.OrganismBuild;
import legacy.bd.net.cn.protocol.SampleAndProjectListResponse;
import legacy.bd.nexus.NexusAppInfo;
import legacy.bd.util.BdPropertyManager;

/**
 * The Search Repository window's results: the sample table filled from the server's response, and
 * a found project's own sample table.
 */
public class DBQueryResultsPaneTest {
	/**
	 * Shared by the response and by the direct SampleTableView check, so both refer to the same
	 * project.
	 */
	private final DBProject project = new DBProject("P1", new OrganismBuild("human", "hg18"), 1, Collections.singletonMap("Name", "p"));
	private SampleAndProjectListResponse found;

	@Before
	public void setUp() {
		// Runs before each test, so every pane is built with the application info and UI settings
		// installed.
		AppInfo.setInstance(new NexusAppInfo());
		BdPropertyManager.initialize(CommonUIConstants.UI_SETTINGS_FILE);
		DBSample sample = new DBSample("P1_1", Collections.singletonMap("Sample Name", "S1"), Collections.singletonMap("Grade", "II"));
		// The response maps the sample to a score of 1.0 and lists its project, giving exactly one
		// hit.
		found = new SampleAndProjectListResponse(Collections.singletonMap(sample, 1.0),
			Collections.singletonList(new DBProjectAndInfo(project, new DBProjectInfo("admin", new ArrayList<String>()))));
	}

	@Test
	public void resultsShowTheFoundSamplesAndTheirProjectsSamples() {
		DBQueryResultsPane pane = new DBQueryResultsPane();
		pane.update(found, 4);
		// The component at tab index 1 is the sample table view, and its sorter counts the rows
		// shown.
		assertEquals(1, ((SampleTableView) pane.getComponentAt(1)).getSorter().getRowCount());
		assertEquals(1, new SampleTableView(found, Collections.singletonList("P1_1"), project, null).getSorter().getRowCount());
	}

	@Test
	public void queryWithoutHitsAfterOneWithHitsEmptiesTheSampleTable() {
		DBQueryResultsPane pane = new DBQueryResultsPane();
		// The table is fetched before any update, so the asserts show that updates refill this
		// same table rather than replacing it.
		JTable table = (JTable) ((JScrollPane) ((SampleTableView) pane.getComponentAt(1)).getComponent(1)).getViewport().getView();
		pane.update(found, 4);
		// An empty hit map and an empty project list, as a query that found nothing returns.
		pane.update(new SampleAndProjectListResponse(new HashMap<DBSample, Double>(), new ArrayList<DBProjectAndInfo>()), 4);
		assertEquals(0, table.getRowCount());
		// A later response with hits fills the table again, so emptying it leaves it still in use.
		pane.update(found, 4);
		assertEquals(1, table.getRowCount());
	}
}
