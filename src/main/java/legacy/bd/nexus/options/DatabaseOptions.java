/*
 * Keeps the settings for database queries: sample include and exclude conditions, region overlap
 * and size options, filtered-out groups and platforms, project sample bounds and selected project
 * lists. load and getNode map each setting to a child element holding a value attribute. Lists are
 * stored as comma-joined text, which toList splits again. getQueryFilter turns the condition
 * strings into prefixed terms, getRegionQueryString turns the region settings into a bracketed
 * clause, and getRegionQueryOption picks one of three region modes from the two query flags.
 */
package legacy.bd.nexus.options;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import legacy.bd.nexcommon.OptionsNode;
import legacy.bd.util.StringUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Contains options for database queries:
 * - sample filtering
 * - region query settings
 */
public class DatabaseOptions implements OptionsNode {

    private static final String SAMPLES_WITH = " samples with:";

    private static final String INCL = "Include";
    private static final String EXCL = "Exclude";
    private static final String COMPLETE_OVERLAPS = "QueryCompleteOverlaps";
    private static final String USE_SPECIFIC_SIZE = "UseSpecificSize";
    private static final String SIZE = "Size";
    private static final String FILTERED_OUT_GROUPS = "FilteredOutGroups";
    private static final String FILTERED_OUT_PLATFORMS = "FilteredOutPlatforms";
    private static final String PROJ_MAX_SAMPLES = "MaxSamplesInProject";
    private static final String PROJ_MIN_SAMPLES = "MinSamplesInProject";
    private static final String USE_POINT_BASED_QUERY = "UsePointBasedQuery";
    private static final String SELECTED_MY_PROJECTS = "SelectedMyProjects";
    private static final String SELECTED_VISIBLE_PROJECTS = "SelectedVisibleProjects";

    /**
     * Both condition strings are comma-separated lists, which getQueryFilter splits on commas
     * before prefixing each item.
     */
    private String includeCond;
    private String excludeCond;

    private boolean queryCompleteOverlaps;

    /**
     * This limit counts only when useSizeLimit is true and the value is above zero; see
     * getRegionQueryString.
     */
    private int regionSizeLimit;
    private boolean useSizeLimit;
    private boolean usePointBasedQuerying;

    private List<String> filteredOutGroups = new ArrayList<String>();
    private List<String> filteredOutPlatforms = new ArrayList<String>();

    /**
     * The bounds start as 0 and Integer.MAX_VALUE. The maximum is written as 2147483647 and parses
     * back unchanged.
     */
    private int maxSampleFilterValue = Integer.MAX_VALUE;
    private int minSampleFilterValue;

    /**
     * Both lists start as null, and getNode writes null as an empty string. load turns that string
     * into an empty list, so after loading a node that getNode wrote they are non-null but may be
     * empty.
     */
    private List<String> selectedMyProjectList;
    private List<String> selectedVisibleProjectList;

    /**
     * Returns the fixed text "Include samples with:"; excludeLabel builds its text the same way.
     */
    public String includeLabel() {
        return "Include" + SAMPLES_WITH;
    }

    public String nodeName() {
        return "DataBaseOptions";
    }

    public String excludeLabel() {
        return "Exclude" + SAMPLES_WITH;
    }

    public String getIncludeConditions() {
        return includeCond;
    }

    public String getExcludeConditions() {
        return excludeCond;
    }

    public void setIncludeConditions(String cond) {
        this.includeCond = cond;
    }

    public void setExcludeConditions(String cond) {
        this.excludeCond = cond;
    }

    public boolean queryCompleteOverlaps() {
        return queryCompleteOverlaps;
    }

    public void setCompleteOverlaps(boolean value) {
        queryCompleteOverlaps = value;
    }

    public int getRegionSizeLimit() {
        return regionSizeLimit;
    }

    public void setRegionSizeLimit(int value) {
        regionSizeLimit = value;
    }

    public boolean useSizeLimit() {
        return useSizeLimit;
    }

    public void setUseSizeLimit(boolean value) {
        useSizeLimit = value;
    }

    public boolean usePointBasedQuerying() {
        return usePointBasedQuerying;
    }

    public void setUsePointBasedQuerying(boolean value) {
        usePointBasedQuerying = value;
    }

    public int getMinSampleFilterValue() {
        return minSampleFilterValue;
    }

    public void setMinSampleFilterValue(int number) {
        this.minSampleFilterValue = number;
    }

    public int getMaxSampleFilterValue() {
        return maxSampleFilterValue;
    }

    public void setMaxSampleFilterValue(int number) {
        this.maxSampleFilterValue = number;
    }

    public List<String> getFilteredOutGroups() {
        return filteredOutGroups;
    }

    public void setFilteredOutGroups(List<String> groups) {
        this.filteredOutGroups = groups;
    }

    public List<String> getFilteredOutPlatforms() {
        return filteredOutPlatforms;
    }

    public void setFilteredOutPlatforms(List<String> platforms) {
        this.filteredOutPlatforms = platforms;
    }


    public List<String> getSelectedMyProjects() {
        return selectedMyProjectList;
    }

    public void setSelectedMyProjects(List<String> projects) {
        this.selectedMyProjectList = projects;
    }

    public List<String> getSelectedVisibleProjects() {
        return selectedVisibleProjectList;
    }

    public void setSelectedVisibleProjects(List<String> projects) {
        this.selectedVisibleProjectList = projects;
    }

    @Override
    public void load(Node node) {
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node childNode = children.item(i);
            if (childNode.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            String cname = childNode.getNodeName();
            Node attr = childNode.getAttributes().getNamedItem("value");
            if (cname.equals(INCL)) {
                setIncludeConditions(attr.getNodeValue());
            } else if (cname.equals(EXCL)) {
                setExcludeConditions(attr.getNodeValue());
            } else if (cname.equals(COMPLETE_OVERLAPS)) {
                // Boolean.valueOf yields true only for the text true in any letter case; anything
                // else, including an empty value, becomes false.
                setCompleteOverlaps(Boolean.valueOf(attr.getNodeValue()));
            } else if (cname.equals(USE_POINT_BASED_QUERY)) {
                setUsePointBasedQuerying(Boolean.valueOf(attr.getNodeValue()));
            } else if (cname.equals(USE_SPECIFIC_SIZE)) {
                setUseSizeLimit(Boolean.valueOf(attr.getNodeValue()));
                // This element carries two attributes: value holds the flag and Size holds the
                // limit. A missing Size attribute or non-integer text throws.
                setRegionSizeLimit(Integer.parseInt(childNode.getAttributes()
                        .getNamedItem(SIZE).getNodeValue()));
            } else if (cname.equals(FILTERED_OUT_GROUPS)) {
                setFilteredOutGroups(toList(attr.getNodeValue()));
            } else if (cname.equals(FILTERED_OUT_PLATFORMS)) {
                setFilteredOutPlatforms(toList(attr.getNodeValue()));
            } else if (cname.equals(PROJ_MAX_SAMPLES)) {
                // Integer.parseInt throws NumberFormatException on empty or non-integer text. That
                // aborts the load after the earlier elements have already been applied.
                setMaxSampleFilterValue(Integer.parseInt(attr.getNodeValue()));
            } else if (cname.equals(PROJ_MIN_SAMPLES)) {
                setMinSampleFilterValue(Integer.parseInt(attr.getNodeValue()));
            } else if (cname.equals(SELECTED_MY_PROJECTS)) {
                setSelectedMyProjects(toList(attr.getNodeValue()));
            } else if (cname.equals(SELECTED_VISIBLE_PROJECTS)) {
                setSelectedVisibleProjects(toList(attr.getNodeValue()));
            }
        }
    }

    /**
     * Returns an immutable empty list for null or blank text. Otherwise it returns a fixed-size
     * list over the split array, so callers cannot add or remove items. Items are not trimmed, so
     * "a, b" gives "a" and " b".
     */
    private List<String> toList(String str) {
        if (str == null || "".equals(str.trim())) {
            return Collections.EMPTY_LIST;
        }

        return Arrays.asList(str.split(","));
    }

    @Override
    public Node getNode(Document doc) {
        Element node = doc.createElement(nodeName());
        Element inclNode = doc.createElement(INCL);
        inclNode.setAttribute("value", getIncludeConditions());
        node.appendChild(inclNode);
        Element exclNode = doc.createElement(EXCL);
        exclNode.setAttribute("value", getExcludeConditions());
        node.appendChild(exclNode);
        Element element = doc.createElement(USE_POINT_BASED_QUERY);
        element.setAttribute("value", Boolean.toString(usePointBasedQuerying));
        node.appendChild(element);
        element = doc.createElement(COMPLETE_OVERLAPS);
        element.setAttribute("value", Boolean.toString(queryCompleteOverlaps));
        node.appendChild(element);
        element = doc.createElement(USE_SPECIFIC_SIZE);
        element.setAttribute("value", Boolean.toString(useSizeLimit));
        // The size limit shares the USE_SPECIFIC_SIZE element with its flag, matching how load
        // reads both attributes from one element.
        element.setAttribute(SIZE, Integer.toString(regionSizeLimit));
        node.appendChild(element);
        element = doc.createElement(FILTERED_OUT_GROUPS);
        element.setAttribute("value", filteredOutGroups != null ?
                StringUtil.concatenate(filteredOutGroups, ",") : "");
        node.appendChild(element);
        element = doc.createElement(FILTERED_OUT_PLATFORMS);
        element.setAttribute("value", filteredOutPlatforms != null ?
                StringUtil.concatenate(filteredOutPlatforms, ",") : "");
        node.appendChild(element);
        element = doc.createElement(PROJ_MIN_SAMPLES);
        element.setAttribute("value", Integer.toString(minSampleFilterValue));
        node.appendChild(element);
        element = doc.createElement(PROJ_MAX_SAMPLES);
        element.setAttribute("value", Integer.toString(maxSampleFilterValue));
        node.appendChild(element);
        element = doc.createElement(SELECTED_MY_PROJECTS);
        element.setAttribute("value", selectedMyProjectList != null ?
                StringUtil.concatenate(selectedMyProjectList, ",") : "");
        node.appendChild(element);
        element = doc.createElement(SELECTED_VISIBLE_PROJECTS);
        element.setAttribute("value", selectedVisibleProjectList != null ?
                StringUtil.concatenate(selectedVisibleProjectList, ",") : "");
        node.appendChild(element);
        return node;
    }

    /**
     * Concatenates the include terms with a " +" prefix and the exclude terms with a " -" prefix.
     * For include "a, b" and exclude "c" the result is " +a +b -c"; when both are empty or null it
     * is empty.
     */
    public String getQueryFilter() {
        return toQuery(" +", getIncludeConditions()) +
                toQuery(" -", getExcludeConditions());
    }

    private String toQuery(String pref, String queryLine) {
        if (queryLine == null || queryLine.length() == 0)
            return "";
        StringBuilder buff = new StringBuilder();
        String[] items = queryLine.split(",");
        // Only items of length zero, such as one between two adjacent commas, are skipped, and the
        // test runs before trimming. For example, "a,,b" with prefix " +" gives " +a +b".
        for (String item : items) {
            if (item.length() > 0) {
                buff.append(pref);
                buff.append(item.trim());
            }
        }
        return buff.toString();
    }

    /**
     * The flag suppresses only the complete-overlaps part; the size part depends only on
     * useSizeLimit and a positive limit. With both parts active and a limit of 500 the result is
     * "[queryCompleteOverlaps,regionSize<500]". With only the size it is "[regionSize<500]", and
     * with neither it is an empty string, never null.
     */
    public String getRegionQueryString(boolean ignoreRegionSettingForQueries) {
        String result = null;

        if (!ignoreRegionSettingForQueries && queryCompleteOverlaps()) {
            result = "queryCompleteOverlaps";
        }

        int sizeLimit = regionSizeLimit;
        if (useSizeLimit() && sizeLimit > 0) {
            if (result != null) {
                result += "," + "regionSize<" + sizeLimit;
            } else {
                result = "regionSize<" + sizeLimit;
            }
        }

        if (result != null) {
            result = "[".concat(result).concat("]");
        }
        return (result != null) ? result : "";
    }

    public static enum RegionFilterOption {
        COMPLETE_REGION, ANYWHERE, POINT_REGION
    }

    /**
     * Point-based querying takes precedence. With both flags true the result is POINT_REGION, with
     * only complete overlaps it is COMPLETE_REGION, and with neither it is ANYWHERE.
     */
    public RegionFilterOption getRegionQueryOption() {
        return usePointBasedQuerying ? RegionFilterOption.POINT_REGION
                : queryCompleteOverlaps ? RegionFilterOption.COMPLETE_REGION
                : RegionFilterOption.ANYWHERE;
    }

}
