/*
 * Carries sample maps and project maps inside one data map, under "samples" and "projects". The
 * data is built from DBSample and DBProjectAndInfo objects, taken from a message's content, or
 * passed in, and the accessors rebuild objects from it on each call. Filtering, per-project
 * selection and merging all work on these maps: projects match on the "id" inside each entry's
 * "project" map, and samples on the prefix of their own "id".
 */
package legacy.bd.net.cn.protocol;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import legacy.bd.net.Message;
import legacy.bd.net.cn.DBProjectAndInfo;
import legacy.bd.net.cn.DBSample;
import legacy.bd.util.Lists;
import legacy.bd.util.Maps;

public class SampleAndProjectListResponse extends Sendable {

	private static final String SAMPLES = "samples";
	private static final String PROJECTS = "projects";
	int visibleSamles;
	/**
	 * toMap returns this map as it is, so in-place filtering also changes what later messages
	 * send.
	 */
	Map<String,Object> data;

	public SampleAndProjectListResponse(final Message message) {
		super(message);
		data = getContent(message);
	}

	public SampleAndProjectListResponse(final Map<String,Object> encodedData) {
		super((Map<String,String>) null);
		data = encodedData;
	}
	public SampleAndProjectListResponse(final Map<DBSample,Double> result,final List<DBProjectAndInfo> projectList) {
		super((Map<String,String>) null);

		data = createMap(result, projectList);
	}

	/**
	 * Creates a new DBProjectAndInfo for each project map on every call.
	 */
	public List<DBProjectAndInfo> projects(){
		final List<DBProjectAndInfo> result = new ArrayList<DBProjectAndInfo>();
		List<Object> projects = Maps.<String,Object>getList(data,PROJECTS);
		for(int i=0; i< projects.size(); i++){
			final Map<String,Object> p = Lists.<String,Object>getMap(projects, i);
			result.add(new DBProjectAndInfo(p));
		}
		return result;
	}

	/**
	 * Changes data in place; a null or empty list keeps everything.
	 */
	public void removeOtherProjects(final List<String> idsIncluded){
		if(idsIncluded == null || idsIncluded.isEmpty())
			return;
		//Remove Projects not included
		for (final Iterator projIter = Maps.getList(data,PROJECTS).iterator();
				projIter.hasNext(); ) {
			Map projMap = (Map) projIter.next();
			Map project = (Map) projMap.get("project");
			// Project ids must match exactly, unlike the prefix test used for samples below.
			if (!idsIncluded.contains((String)project.get("id")))
				projIter.remove(); //remove from data
		}

		//Remove samples not included
		for (final Iterator sampleIter = Maps.getList(data,SAMPLES).iterator();
				sampleIter.hasNext(); ) {
			Map sample = (Map) sampleIter.next();
			String id = (String)sample.get("id");
			boolean found = false;
			for (String fromIncl : idsIncluded){
				// The assignment records the match, and the break stops at the first prefix that
				// fits. With "P1" included, sample "P1_a" stays and "P2_a" is removed.
				if (found = id.startsWith(fromIncl))
					break;
			}
			if (!found)
				sampleIter.remove();
		}
	}

	/**
	 * Extract the samples from this message
	 */
	public List<DBSample> samples(){
		List<Object> samplesList = Maps.getList(data, SAMPLES);
		final List<DBSample> result = new ArrayList<DBSample>(samplesList.size());
		for(int i=0; i < samplesList.size(); i++){
			final Map<String,Object> s = Lists.<String,Object>getMap(samplesList, i);
			result.add(new DBSample(s));
		}
		return result;
	}

	/**
	 * Samples are written with toMap(true) so each one carries "id", which DBSample(Map) reads
	 * back; their order follows the key iteration of the given map.
	 */
	public static Map<String,Object> createMap(final Map<DBSample,Double> samples,
			final List<DBProjectAndInfo> projects){
		final Map<String,Object> result = new HashMap<String,Object>();
		List<Map<String,Object>> sampleList = new ArrayList<Map<String,Object>>();
		for(final DBSample s : samples.keySet()){
			sampleList.add(s.toMap(true));
		}
		result.put(SAMPLES, sampleList);
		List<Map<String,Object>> projectList= new ArrayList<Map<String,Object>>();
		for(final DBProjectAndInfo p : projects){
			projectList.add(p.toMap());
		}
		result.put(PROJECTS, projectList);

		return result;
	}

	@Override
	public Map<String,Object> toMap() {
		return data;
	}

	/**
	 * If no project matches, the response carries an empty project list.
	 */
	public SampleAndProjectListResponse forProject(final String projectId) {
		// Takes the first project whose nested id equals projectId exactly, then every sample
		// whose id starts with projectId; this response is not changed.
		Map projMap = null;
		//Project to send back
		for (final Iterator projIter = Maps.getList(data,PROJECTS).iterator();
				projIter.hasNext(); ) {
			Map candidate = (Map) projIter.next();
			Map project = (Map) candidate.get("project");
			if (projectId.equals((String)project.get("id"))) {
				projMap = candidate;
				break;
			}
		}
		// The chosen sample maps are the same objects this response holds, so both responses share
		// them.
		ArrayList<Map> selSamples = new ArrayList<Map>();
		for (final Iterator sampleIter = Maps.getList(data,SAMPLES).iterator();
				sampleIter.hasNext(); ) {
			Map sample = (Map) sampleIter.next();
			String id = (String)sample.get("id");
			if (id.startsWith(projectId))
				selSamples.add(sample);
		}
		final HashMap<String,Object> resMap = new HashMap(3);
		resMap.put( PROJECTS, projMap == null ? Collections.EMPTY_LIST : Collections.singletonList(projMap) );
		resMap.put( SAMPLES, selSamples );
		return new SampleAndProjectListResponse(resMap);
	}


	@Override
	protected String type() {
		// Returns the decoder's constant, so the type sent and the type decoded are the same
		// string.
		return decoder.type();
	}

	/**
	 * Merges into a new response with sap1's entries first. Samples are deduplicated through
	 * DBSample.equals, that is by id, and projects by project.id; on a clash the sap1 entry wins.
	 * Samples A,B and B,C give A,B,C with B taken from sap1. Entries are rebuilt as fresh maps.
	 */
	public static SampleAndProjectListResponse add(final SampleAndProjectListResponse sap1,final SampleAndProjectListResponse sap2){
		final Map<String,Object> result = new HashMap<String,Object>();
		//New samples
		List<DBSample> samples = new ArrayList<DBSample>(sap1.samples());
		for(DBSample s : sap2.samples()){
			if (samples.indexOf(s) == -1)
				samples.add(s);
		}
		final List<Map<String,Object>> sampleList =
				new ArrayList<Map<String,Object>>();
		for(final DBSample s : samples){
			sampleList.add(s.toMap(true));
		}
		//New Projects
		List<DBProjectAndInfo> projects = new ArrayList<DBProjectAndInfo>(sap1.projects());
		List<String> projectIds = new ArrayList<String>();
		for(DBProjectAndInfo p : projects){
			projectIds.add(p.project.id);
		}
		for (DBProjectAndInfo p : sap2.projects()){
			if (projectIds.indexOf(p.project.id) == -1)
				projects.add(p);
		}
		final List<Map<String,Object>> projectList =
				new ArrayList<Map<String,Object>>();
		for(final DBProjectAndInfo p : projects){
			projectList.add(p.toMap());
		}
		result.put(SAMPLES, sampleList);
		result.put(PROJECTS, projectList);

		return new SampleAndProjectListResponse(result);
	}

	/**
	 * Pairs SAMPLE_AND_PROJECT with the Message constructor; decoded responses start with empty
	 * additional info.
	 */
	public static final SendableDecoder<Sendable> decoder = new SendableDecoder<Sendable>(){
		@Override
		public String type() {
			return ResponseTypes.SAMPLE_AND_PROJECT;
		}
		@Override
		public Sendable decode(final Message message){
			return new SampleAndProjectListResponse(message);
		}};




}
