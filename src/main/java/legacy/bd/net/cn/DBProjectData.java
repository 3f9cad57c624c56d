/*
 * Holds a project with its per-sample data and converts it to and from a map with "project" and
 * "samples" entries. The map carries no project id: toMap writes the project without it, and the
 * name argument supplies it when reading.
 */
package legacy.bd.net.cn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import legacy.bd.util.Lists;
import legacy.bd.util.Maps;

public class DBProjectData {

	public final DBProject project;
	public final List<DBSampleData> samples;

	public DBProjectData(DBProject proj, List<DBSampleData> sampleData) {
		project= proj;
		samples= Lists.immutableCopy(sampleData);
	}

	public DBProjectData(String name, Map<String, Object> map) {
		this.project= new DBProject(name, Maps.getStringMap(map, "project"));
		List sampleList= Maps.getList(map, "samples");
		List<DBSampleData> sampleList2= new ArrayList<DBSampleData>(sampleList.size());
		for (int i= 0; i<sampleList.size(); ++i)
			sampleList2.add(new DBSampleData(this.project, i, Lists.getMap(sampleList, i)));
		this.samples= Collections.unmodifiableList(sampleList2);
	}

	public Map<String, Object> toMap() {
		Map<String, Object> result= new HashMap<String, Object>();

		result.put("project", project.toMap(false));

		List<Map<String, Object>> sampleList= new ArrayList<Map<String, Object>>(samples.size());
		for (DBSampleData s : samples)
			sampleList.add(s.toMap());

		result.put("samples", sampleList);

		return result;
	}
}
