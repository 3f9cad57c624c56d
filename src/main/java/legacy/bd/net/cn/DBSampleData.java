/*
 * Pairs a sample with copy-number calls, optional zygosity calls and per-probe note lists, and
 * converts all of it to and from nested maps. The map has "info" for the sample and "data" holding
 * "cn", "zygosity", "cnNotes" and "zygosityNotes"; toMap and the map constructor share these keys.
 */
package legacy.bd.net.cn;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import legacy.bd.net.CallValues;
import legacy.bd.util.Maps;

public class DBSampleData{
	public final DBSample sample;
	public final CallValues calls;
	public final CallValues zygosity;
	//first key is key probe id, second is factor
	public final Map<String,List<String>> cnNotes;
	//first key is key probe id, second is factor
	public final Map<String,List<String>> zygosityNotes;
	
	/**
	 * Only the sample and the calls are required; zygosity and both note maps may be null.
	 */
	public DBSampleData(final DBSample s, final CallValues cs, final CallValues zygosity, final Map<String,List<String>> cnNotes, final Map<String,List<String>> zygosityNotes){
		//Assert
		if(s==null)
			throw new IllegalArgumentException();
		if(cs==null)
			throw new IllegalArgumentException();
		
		sample = s;
		calls = cs;
		this.zygosity = zygosity;
		this.cnNotes = cnNotes;
		this.zygosityNotes = zygosityNotes;
	}
	
	public DBSampleData(final DBProject project, final int ind, final Map<String,Object> map){
		// The sample id comes from the project by index, not from the "info" map, because toMap
		// writes the sample with toMap(false), which leaves the id out.
		sample = new DBSample(project.sampleID(ind), Maps.<String,Object>getStringMap(map, "info"));
		final Map<String,Object> data = Maps.<String,Object>getStringMap(map, "data");
		calls = fromMap(Maps.<String,Object>getStringMap(data, "cn"));
		zygosity = fromMap(Maps.<String,Object>getStringMap(data, "zygosity"));
		Map<String,Object> m = Maps.<String,Object>getStringMap(data, "cnNotes");
		cnNotes = new HashMap<String,List<String>>();
		// Both note maps are always created here and stay empty when getStringMap yields null;
		// list values are cast without checking their elements.
		if(m!= null){
			for(Map.Entry<String, Object> entry : m.entrySet()){
				cnNotes.put(entry.getKey(), (List<String>) entry.getValue());
			}
		}
		zygosityNotes = new HashMap<String,List<String>>();
		m = Maps.<String,Object>getStringMap(data, "zygosityNotes");
		if(m!= null){
			for(Map.Entry<String, Object> entry : m.entrySet()){
				zygosityNotes.put(entry.getKey(), (List<String>) entry.getValue());
			}
		}
	}
	
	public Map<String,Object> toMap(){
		final Map<String,Object> result = new HashMap<String,Object>();
		result.put("info", sample.toMap(false));
		final Map<String,Object> data = new HashMap<String,Object>();
		data.put("cn", toMap(calls));
		data.put("zygosity", toMap(zygosity));
		data.put("cnNotes", cnNotes);
		data.put("zygosityNotes", zygosityNotes);
		result.put("data", data);
		return result;
	}
	/**
	 * Turns each integer key into its decimal string, so 7 becomes "7"; the inner maps are put
	 * into the result as the same objects.
	 */
	private Map<String,Map<String,double[]>> toMap(final CallValues v){
		if(v==null)
			return null;
		final HashMap<String,Map<String,double[]>> result = new HashMap<String,Map<String,double[]>>();
		for(final Integer i:v.values.keySet()){
			result.put(i.toString(), v.values.get(i));
		}
		return result;
	}
	/**
	 * Parses each key with Integer.parseInt, so a non-numeric key throws NumberFormatException.
	 */
	private CallValues fromMap(Map<String,Object> m){
		if(m==null)
			return null;
		HashMap<Integer,Map<String,double[]>> entries = new HashMap<Integer,Map<String,double[]>>();
		for(final String key : m.keySet()){
			entries.put(Integer.parseInt(key), (Map<String,double[]>)m.get(key));
		}
		return new CallValues(entries);
	}
}
