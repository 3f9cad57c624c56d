/*
 * Pairs a project with its submission info and converts both to and from a two-entry map under
 * "project" and "info". The project map includes its id, which DBProject(Map) reads back.
 */
package legacy.bd.net.cn;

import java.util.HashMap;
import java.util.Map;

public class DBProjectAndInfo {

	private static final String PROJECT= "project";
	private static final String INFO= "info";
	
	public final DBProject project;
	public final DBProjectInfo info;
	
	public DBProjectAndInfo(DBProject proj, DBProjectInfo projInfo) {
		project= proj;
		info= projInfo;
	}
	
	public DBProjectAndInfo(Map<String, Object> map) {
		project= new DBProject((Map<String, Object>)map.get(PROJECT));
		info= new DBProjectInfo((Map<String, Object>)map.get(INFO));
	}
	
	public Map<String, Object> toMap() {
		Map<String, Object> result= new HashMap<String, Object>();
		result.put(PROJECT, project.toMap(true));
		result.put(INFO, info.toMap());
		return result;
	}
}
