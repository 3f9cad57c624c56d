/*
 * Background job that runs a region query against the Nexus database and then shows the results in
 * a dialog. compute picks the private and public project lists and queries each non-empty one. It
 * merges the responses and records the visible sample count. When a query region was set, it also
 * fetches calls per project and builds per-project call aggregates. finishUp then hands the
 * response, count, calls and aggregates to a DBQueryResultsPane on the Swing event thread.
 * setCallTypeString and setQueryRegion must be called before the worker starts, since compute
 * reads both fields.
 */
package legacy.bd.nexus.ui;

import java.awt.Window;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.model.CallAggregate;
import legacy.bd.cgh.model.CallAggregateBuilder;
import legacy.bd.client.NexusDBClient;
import legacy.bd.client.ui.DBQueryResultsPane;
import legacy.bd.framework.AppInfo;
import legacy.bd.framework.ProgressDone;
import legacy.bd.net.User;
import legacy.bd.net.cn.DBProject;
import legacy.bd.net.cn.DBProjectAndInfo;
import legacy.bd.net.cn.DBSample;
import legacy.bd.net.cn.protocol.SampleAndProjectListResponse;
import legacy.bd.nexus.data.Project;
import legacy.bd.nexus.ui.db.DBPanel;
import legacy.bd.nexus.ui.db.ProjectFilterUtil;
import legacy.bd.ui.BdSwingxWorker;
import legacy.bd.util.CompletionException;
import legacy.bd.util.UserInputException;

public class DBRegionQueryWorker extends BdSwingxWorker<SampleAndProjectListResponse, Object> {
	
	private User user;
	private String query;
	private int totalSamples;
	private String callTypeString; // gain, loss or loh
	private ChromosomeRegion queryRegion;
	/**
	 * Filled only when the response has projects and a query region is set; otherwise it stays
	 * null and is passed as null to the results pane.
	 */
	private Map<DBProject,Map<String,double[]>> callsMap;
	private List<CallAggregate> projectAggregates; 


	public DBRegionQueryWorker(Window w, User user, String query, boolean useQueryAsTag) {
		super(w, false);
		this.user = user;
		this.query = query;
	}
	
	/**
	 * Sets the call type used when retrieving calls for the query region.
	 * @param call the call type keyword
	 */
	public void setCallTypeString(String call) {
		this.callTypeString = call;
	}
	
	public void setQueryRegion(ChromosomeRegion reg) {
		this.queryRegion = reg;
	}
	

	protected SampleAndProjectListResponse compute(ProgressDone info) {
		try {
			NexusDBClient client = NexusDBClient.get(user);

			// The product check chooses which helper lists the projects; the second argument to
			// DBPanel selects the public list.
			boolean solo = AppInfo.isProduct("NS");

			List<String> projectsToQuery = solo ? 
						ProjectFilterUtil.projectsToQuery(client) :
						DBPanel.projectsToQuery(client, false);

			List<String> publicProjectsToQuery = solo ?
						ProjectFilterUtil.publicProjectsToQuery(client) :
						DBPanel.projectsToQuery(client, true);

			// With both lists empty there is nothing to query, so the worker ends with the
			// standard no-projects message.
			if (projectsToQuery.isEmpty() && publicProjectsToQuery.isEmpty()) {
				throw new CompletionException(ProjectFilterUtil.getNoProjectsToQueryMessage());
			}
			

			// Each list is queried only if non-empty; the last argument is false for private
			// projects and true for public ones.
			SampleAndProjectListResponse sapPrivate = null;
			if (!projectsToQuery.isEmpty()) {
				sapPrivate = client.query(Project.currentProject().getOrganism(), query, 
															projectsToQuery, false);	
			}
			SampleAndProjectListResponse sapPublic = null;
			if (!publicProjectsToQuery.isEmpty()) {
				sapPublic = client.query(Project.currentProject().getOrganism(), query, 
																publicProjectsToQuery, true);
			}
			
			// The results pane shows this count of visible samples for the current organism
			// alongside the matches.
			totalSamples = client.visibleSampleCount(Project.currentProject().getOrganism(),	false);
			
			SampleAndProjectListResponse resp = null;
			// When both responses exist they are merged; otherwise whichever one exists is used
			// alone.
			if (sapPrivate != null && sapPublic != null) {
				resp = SampleAndProjectListResponse.add(sapPrivate, sapPublic);
			} else {
				if (sapPrivate != null) {
					resp = sapPrivate;	
				} else if (sapPublic != null) {
					resp = sapPublic;
				} 
			}
			
			
			List<DBProjectAndInfo> projects = resp.projects();
			if (projects.size() > 0 && queryRegion != null)	{

				List<DBSample> samples = resp.samples();

				callsMap = new HashMap<DBProject,Map<String,double[]>>(2 * projects.size());

				for (DBProjectAndInfo projectAndInfo : projects) {
					DBProject proj = projectAndInfo.project;
					ArrayList<String> sampleIdList = new ArrayList<String>();
					for (DBSample sample : samples) {
						// A sample belongs to a project when its id starts with the project id.
						if (sample.id.startsWith(proj.id))
						{	sampleIdList.add(sample.id);	}
					}
					

					// Calls are fetched for only this project's samples, for the chosen call type
					// and the query region; the map's values feed the aggregate builder below.
					Map<String,double[]> calls =
						client.retrieveCalls(sampleIdList, callTypeString, queryRegion.chromName(),
																 queryRegion.start(), queryRegion.end());		

					callsMap.put(proj, calls);
					
					// The aggregate list is rebuilt from every project in callsMap after each
					// project is added. After the last pass it holds one aggregate per project,
					// each named by its projectname property.
					projectAggregates = new ArrayList<CallAggregate>(projects.size());
					for (DBProject dbProj : callsMap.keySet()) {
						CallAggregateBuilder builder = 
							new CallAggregateBuilder(dbProj.properties.get("projectname"),	
																						callsMap.get(dbProj).values());
						projectAggregates.add(builder.extract());
					}
				}
			}
			
			return resp;

		} catch (IOException e) {
			throw new CompletionException(e);
		} catch (UserInputException e) {
			throw new CompletionException(e);
		}
	}
	
	@Override
	protected void finishUp(boolean cancelled) {
		// bdGet returns the response computed in compute, and invokeLater builds the dialog on the
		// Swing event thread.
		final SampleAndProjectListResponse sap = bdGet();
		SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					DBQueryResultsPane pane = new DBQueryResultsPane(sap, totalSamples,	query, 
							callTypeString, queryRegion, callsMap, projectAggregates);				
					JDialog dialog = pane.getDialog(getWindow(), "Results of " + query);
					dialog.setVisible(true);
				}
		});
	}

}
