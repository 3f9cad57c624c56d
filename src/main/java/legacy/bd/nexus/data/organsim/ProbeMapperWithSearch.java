/*
 * Extends a probe mapper with a search URL and field, and a probe-to-search-field map.
 */
package legacy.bd.nexus.data.organsim;

import java.util.Map;

public interface ProbeMapperWithSearch extends ProbeMapper {
    public void setSearchParams(String url, String field) ;
    public String getSearchUrl() ;

    public String getSearchField() ;

    public Map<String, String> getProbeSearchFieldMap() ;

}
