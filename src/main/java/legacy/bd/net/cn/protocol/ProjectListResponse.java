/*
 * Carries a list of project maps under "projects", either given directly or read from a message's
 * content. Each map becomes a DBProjectWithInfoAndFactor only when projects() is called.
 */
package legacy.bd.net.cn.protocol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import legacy.bd.net.Message;
import legacy.bd.net.cn.DBProjectWithInfoAndFactor;
import legacy.bd.util.Maps;

public class ProjectListResponse extends Sendable{

	public ProjectListResponse(final List<Map<String,Object>> maplist) {
		// A null argument gives an empty additional-info map in Sendable.
		super((Map<String,String>) null);
		projects = maplist;
	}

	public ProjectListResponse(final Message message){
		super(message);
		projects = Maps.<String,Object>getList(getContent(message), "projects");
	}

	/**
	 * Builds new objects on every call and leaves the stored maps as they are.
	 */
	public List<DBProjectWithInfoAndFactor> projects(){
		final List<DBProjectWithInfoAndFactor> result = new ArrayList<DBProjectWithInfoAndFactor>(projects.size());
		for(final Map<String,Object> proj: projects)
			result.add(new DBProjectWithInfoAndFactor(proj));
		return result;
	}
	private List<Map<String,Object>> projects;
	@Override
	protected Map<String, Object> toMap(){
		final Map<String,Object> result = new HashMap<String,Object>();
		result.put("projects", projects);
		return result;
	}

	@Override
	protected String type() {
		return ResponseTypes.PROJECT_LIST;
	}

}
