package legacy.bd.nexus.ui.db;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import legacy.bd.client.NexusDBClient;
import legacy.bd.framework.AppInfo;
import legacy.bd.net.Group;
import legacy.bd.net.cn.DBProjectWithInfoAndFactor;
import legacy.bd.nexus.options.DatabaseOptions;
import legacy.bd.nexus.options.OptionsData;
import legacy.bd.util.UserInputException;

public class ProjectFilterUtil {


    /**
     * Collects the ids of visible and owned projects that pass the group, platform and
     * sample-count filters from the database options. A project that is both visible and owned
     * appears twice in the input list and can yield its id twice.
     */
    public static List<String> projectsToQuery(NexusDBClient client) throws IOException, UserInputException {

        List<DBProjectWithInfoAndFactor> allProjects = client.listVisibleProjects();
        // Assumes listVisibleProjects returns a modifiable list; the owned projects are appended
        // to it in place.
        allProjects.addAll(client.listOwnedProjects());
        return projectsToQuery(allProjects, client);
    }

    // Only projects in the Public group are considered.
    public static List<String> publicProjectsToQuery(NexusDBClient client) throws IOException, UserInputException {

        List<DBProjectWithInfoAndFactor> visibleProjects = client.listVisibleProjects();
        List<DBProjectWithInfoAndFactor> publicProjects = new ArrayList<DBProjectWithInfoAndFactor>();
        for (DBProjectWithInfoAndFactor projWithInfo : visibleProjects)
            if (projWithInfo.info.groups.contains("Public"))
                publicProjects.add(projWithInfo);

        DatabaseOptions dbOptions = OptionsData.getInstance().getDatabaseOptions();
        List<String> filteredOutGroups = dbOptions.getFilteredOutGroups();

        List<String> filteredOutPlatforms = dbOptions.getFilteredOutPlatforms();
        int maxSample    = dbOptions.getMaxSampleFilterValue();
        int minSample    = dbOptions.getMinSampleFilterValue();

        // Checked after the Public list is built, so filtering out the Public group yields an
        // empty list whatever the other filters are.
        if (filteredOutGroups.contains("Public"))
            return Collections.emptyList();

        List<String> projectIds = new ArrayList<String>();
        for (DBProjectWithInfoAndFactor projWithInfo : publicProjects) {
            // A project is kept when at least one of its comma-separated platforms is not filtered
            // out and its sample count is in range. A missing "platforms" property throws a
            // NullPointerException.
            String[] projPlatfs = projWithInfo.project.properties.get("platforms").split(",");
            for (String projPlatf : projPlatfs) {
                if (!filteredOutPlatforms.contains(projPlatf)) {
                    // platfom is ok, now check sample range.
                    if ((maxSample == 0 || projWithInfo.project.sampleCount <= maxSample) &&  // maxSample == 0 - no max filter
                          (minSample == 0 || projWithInfo.project.sampleCount >= minSample)) // minSample == 0 - no min filter
                    {
                        projectIds.add(projWithInfo.project.id);
                        // Stops after the first acceptable platform so each project id is added
                        // once per input entry.
                        break;
                    }
                }
            }
        }
        return projectIds;
    }

    /**
     * Keeps a project when at least one of its groups is one the user belongs to and is not
     * filtered out, or when the user owns it. Platform and sample filters then apply as in
     * publicProjectsToQuery.
     */
    private static List<String> projectsToQuery(List<DBProjectWithInfoAndFactor>  projects,
            NexusDBClient client) throws IOException, UserInputException
    {
        List<String> projectIds = new ArrayList<String>();
        DatabaseOptions dbOptions = OptionsData.getInstance().getDatabaseOptions();
        List<Group> myGroups = client.memberOf();
        // Sized one larger than the group count, but this method adds only the member groups, so
        // "Public" passes the group test only if memberOf returns it.
        ArrayList<String> myGroupNames = new ArrayList<String>(myGroups.size() + 1);
        for (Group gr : myGroups)
            myGroupNames.add(gr.name);

        List<String> filteredOutPlatforms = dbOptions.getFilteredOutPlatforms();
        List<String> filteredOutGroups = dbOptions.getFilteredOutGroups();
        int maxSample    = dbOptions.getMaxSampleFilterValue();
        int minSample    = dbOptions.getMinSampleFilterValue();

        String username = client.getUsername();
        for (DBProjectWithInfoAndFactor projWithInfo : projects) {
            boolean ok = false; // no group name found in this project as we expected yet.
            // check groups
            List<String> projsGroups = projWithInfo.info.groups;
            for (String aGroup : projsGroups) {
                if (myGroupNames.contains(aGroup))  { // the group is the one I (currrent user) am a member of
                    if (!filteredOutGroups.contains(aGroup)) { // group is OK since it is not in the filtered out groups
                        ok = true; // at least one group founds, it is OK to query this project.
                        break;
                    }
                }
            }
            // user can have a project that is not a member of any group so add to list if owned by current user.
            if (ok || projWithInfo.info.owner.equals(username)) {
                String[] projPlatfs = projWithInfo.project.properties.get("platforms").split(",");
                for (String projPlatf : projPlatfs) {
                    if (!filteredOutPlatforms.contains(projPlatf)) {
                        // platfom is ok, now check sample range.
                        if ((maxSample == 0 || projWithInfo.project.sampleCount <= maxSample) &&  // maxSample == 0 - no max filter
                                (minSample == 0 || projWithInfo.project.sampleCount >= minSample)) // minSample == 0 - no min filter
                        {
                            projectIds.add(projWithInfo.project.id);
                            break;
                        }
                    }
                }
            }
        }
        return projectIds;
    }


    /**
     * The message depends on the product code: "NS" builds describe the filter settings, others
     * describe the selection in the Nexus DB tab.
     */
    public static String getNoProjectsToQueryMessage() {
        if(AppInfo.productCode().equals("NS"))
        {
            return "This query is based on the \"Filter Out Projects\" settings in the Database Options.\nThis query cannot be executed because your current settings, filter out all projects.";
        }
        return "This query is based on projects selected in the Nexus DB tab.\nBut since you have not selected projects in the Nexus DB tab\nwe are unable to execute this query.";
    }



}
