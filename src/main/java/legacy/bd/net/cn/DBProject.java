/*
 * Holds a project's id, organism build, sample count and string properties. It is built from
 * values or from a nested map such as HierarchicalSettings.loadFile returns, and written back as a
 * map. Files written by write omit the id; load takes it from its caller instead. equals and
 * hashCode use only the id. sampleID pads sample indexes to a width fixed by the sample count.
 */
package legacy.bd.net.cn;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import legacy.bd.io.HierarchicalSettings;
import legacy.bd.util.Maps;

/**
 * Class to hold the RealProject information that goes to the database.
 */
public class DBProject {
	
	private static final String ID= "id";
	private static final String ORGANISM= "organism";
	private static final String SAMPLE_COUNT= "sampleCount";
	private static final String PROPERTIES= "properties";
	
	public static final String NAME_PROP = "projectname";
	public static final String DESCR_PROP = "description";
	public static final String KWRDS_PROP = "keywords";
	
	public static final String PRODUCT_BUILD_PROP = "Product build";
    public static final String PRODUCT_VERSION_PROP = "Product version";
	
	public final OrganismBuild organism;
	public final String id;
	
	public final int sampleCount;
	public final Map<String, String> properties;
	
	/**
	 * Power-of-ten base that sampleID uses to zero-pad indexes.
	 */
	private final int bufferValue;
	
	public DBProject(String projId, OrganismBuild org,
			int projSampleCount, Map<String, String> props) {
		id= projId;
		organism= org;
		sampleCount= projSampleCount;
		bufferValue= computeBufferValue(sampleCount);
		properties= Maps.immutableCopy(props);
	}
	
	public DBProject(Map<String, Object> m) {
		this(Maps.getString(m, ID), m);
	}
	
	public DBProject(String projectID, Map<String, Object> m) {
		this.id = projectID;
		organism= new OrganismBuild(Maps.getStringMap(m, ORGANISM));
		sampleCount= Maps.getInt(m, SAMPLE_COUNT);
		bufferValue= computeBufferValue(sampleCount);
		// The properties entry is cast unchecked; if the entry is missing, properties is null.
		properties= (Map<String, String>)m.get(PROPERTIES);
	}
	
	// smallest power of ten that is at least 10 and not below count
	private static int computeBufferValue(int count) {
		int c;
		// Examples: count 5 or 10 gives 10, count 11 gives 100, and count 0 or below gives 10.
		for (c= 10; c<count; c*= 10) ;
		return c;
	}
	
	public static DBProject load(String projectID, File f) throws IOException {
		return new DBProject(projectID, HierarchicalSettings.loadFile(f));
	}
	
	public Map<String, Object> toMap(boolean includeID) {
		Map<String, Object> m= new HashMap<String, Object>();
		m.put(ORGANISM, organism.toMap());
		m.put(SAMPLE_COUNT, sampleCount);
		m.put(PROPERTIES, properties);
		// write passes false; load then supplies the id from its projectID argument.
		if (includeID) m.put(ID, id);
		return m;
	}
	
	public void write(File f) throws IOException {
		HierarchicalSettings.saveFile(f, toMap(false));
	}

	public boolean equals(Object obj) {
		return obj instanceof DBProject &&
			((DBProject)obj).id.equals(id);
	}

	public String sampleID(int ind) {
		// Adds the index to the base and drops the leading 1. For example, base 100 and ind 7 give
		// "107", then "07". The padding holds for 0 <= ind < bufferValue.
		return id + "_" +
			Integer.toString(bufferValue + ind).substring(1);
	}
	
	public int hashCode() {
		return id.hashCode();
	}
}
