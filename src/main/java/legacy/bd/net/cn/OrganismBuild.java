/*
 * Holds a species and build pair and converts it to and from a map with "species" and "build"
 * keys; the static helpers pass null through.
 */
package legacy.bd.net.cn;

import java.util.HashMap;
import java.util.Map;

import legacy.bd.util.Maps;

public class OrganismBuild {
	private static final String SPECIES = "species";
	private static final String BUILD = "build";

	private final String species;
	private final String build;

	public OrganismBuild(String species, String build){
		this.species = species;
		this.build = build;
	}
	public OrganismBuild(final Map<String,Object> m){
		species = Maps.getString(m, SPECIES);
		build = Maps.getString(m, BUILD);
	}
	public Map<String,Object> toMap(){
		final Map<String,Object> result = new HashMap<String,Object>();
		result.put(SPECIES, species());
		result.put(BUILD, build());
		return result;
	}
	public static Map toMap(final OrganismBuild build){
		if(build==null)
			return null;
		else
			return build.toMap();
	}
	public static OrganismBuild fromMap(final Map m){
		if(m==null)
			return null;
		else
			return new OrganismBuild((String)m.get(SPECIES), (String)m.get(BUILD));
	}

	/**
	 * This overloads Object.equals rather than overriding it, so collections and equals(Object)
	 * still compare by identity; a null species or build throws NullPointerException here.
	 */
	public boolean equals(OrganismBuild other){
		return other != null && species.equals(other.species) && build.equals(other.build);
	}
	public String species(){
		return species;
	}
	public String build(){
		return build;
	}
	@Override
	public String toString(){
		// Joins the two with a colon: species "a" and build "b" give "a:b".
		return species + ":" + build;
	}
}
