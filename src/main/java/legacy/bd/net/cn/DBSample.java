/*
 * Holds one sample: an id, the project id cut from that id, and optional properties and factors
 * maps. Instances come from arguments, from a settings file or from a map, and toMap writes the
 * same keys back, adding "id" only when asked. Equality and hashing use the id alone.
 */
package legacy.bd.net.cn;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import legacy.bd.io.HierarchicalSettings;
import legacy.bd.util.Maps;

public class DBSample {
	//Constants
	private static final String ID = "id";
	private static final String PROPERTIES = "properties";
	private static final String FACTORS = "factors";

	//Data stuff
	public final String id;
	public final String projectID;
	public final Map<String,String> properties;
	public final Map<String,String> factors;

	public DBSample(final String id, final Map<String,String> properties,
			final Map<String,String> factors){
		this.id = id;
		projectID = projectID(id);
		this.properties = (properties!=null)?Maps.immutableCopy(properties):null;
		this.factors = (factors!=null)?Maps.immutableCopy(factors):null;
	}


	/**
	 * Takes the id up to its first underscore, so "P12_S3" gives "P12". With no underscore,
	 * indexOf returns -1 and substring throws.
	 */
	public static String projectID(final String id){
		return id.substring(0,id.indexOf('_'));
	}

	public DBSample(final String id, final File f){
		this(id, HierarchicalSettings.loadFile(f));
	}
	/**
	 * The id is left out of the file, so reading the file back needs the id passed to the File
	 * constructor.
	 */
	public void write(final File f){
		HierarchicalSettings.saveFile(f, toMap(false));
	}
	
	public DBSample(final String id, final Map<String,Object> m){
		this(id, (Map<String,String>) m.get(PROPERTIES), (Map<String,String>) m.get(FACTORS));
	}
	public DBSample(final Map<String,Object> m){
		this(Maps.getString(m,ID),m);
	}
	
	public Map<String,Object> toMap(final boolean includeID){
		final Map<String,Object> result = new HashMap<String,Object>();
		if(includeID)
			result.put(ID,id);
		result.put(PROPERTIES, properties);
		result.put(FACTORS, factors);
		return result;
	}

	@Override
	public int hashCode(){
		return id.hashCode();
	}
	
	@Override
	public boolean equals(final Object o){
		if(o instanceof DBSample){
			final DBSample s = (DBSample) o;
			return id.equals(s.id);
		}else
			return false;
	}
}
