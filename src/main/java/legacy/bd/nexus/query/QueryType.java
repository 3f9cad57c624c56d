package legacy.bd.nexus.query;

import java.util.List;

/**
 * A kind of query entry, such as a gene symbol or a region: finds the location of each entry.
 */
public interface QueryType {

	/**
	 * The located entries, and those that could not be located.
	 */
	QueryInfo getLocations(List<String> entries);
}
