package legacy.bd.client.ui;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;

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
	@Test
	public void resultsShowTheFoundSamplesAndTheirProjectsSamples() {
		AppInfo.setInstance(new NexusAppInfo());
		BdPropertyManager.initialize(CommonUIConstants.UI_SETTINGS_FILE);
		DBProject project = new DBProject("P1", new OrganismBuild("human", "hg18"), 1, Collections.singletonMap("Name", "p"));
		DBSample sample = new DBSample("P1_1", Collections.singletonMap("Sample Name", "S1"), Collections.singletonMap("Grade", "II"));
		SampleAndProjectListResponse found = new SampleAndProjectListResponse(Collections.singletonMap(sample, 1.0),
			Collections.singletonList(new DBProjectAndInfo(project, new DBProjectInfo("admin", new ArrayList<String>()))));
		DBQueryResultsPane pane = new DBQueryResultsPane();
		pane.update(found, 4);
		assertEquals(1, ((SampleTableView) pane.getComponentAt(1)).getSorter().getRowCount());
		assertEquals(1, new SampleTableView(found, Collections.singletonList("P1_1"), project, null).getSorter().getRowCount());
	}
}
