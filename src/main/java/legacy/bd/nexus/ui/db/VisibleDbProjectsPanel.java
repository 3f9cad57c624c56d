/*
 * Panel that lists the database projects visible to the current user, narrowed by the saved
 * "Filter Out Projects" settings for groups, platforms and sample range. It offers Refresh, Filter
 * and Download actions. allVisibleProjects is a shared, temporary cache. updateFilters fills it on
 * a worker thread, the filter dialog reads it to collect platform names, and refreshedProjectList
 * uses it if it is set and clears it afterwards. Row selections are persisted in the options as
 * the selected visible project ids.
 */
package legacy.bd.nexus.ui.db;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import legacy.bd.client.ClientUserInstance;
import legacy.bd.client.DBProjectDownloader;
import legacy.bd.client.NexusDBClient;
import legacy.bd.framework.ProgressDone;
import legacy.bd.net.Group;
import legacy.bd.net.cn.DBProjectWithInfoAndFactor;
import legacy.bd.nexus.NexusFrame;
import legacy.bd.nexus.options.DatabaseOptions;
import legacy.bd.nexus.options.OptionsData;
import legacy.bd.ui.BdSwingxWorker;
import legacy.bd.ui.DialogUtil;
import legacy.bd.ui.UIClient;
import legacy.bd.ui.UIUtil;
import legacy.bd.util.CompletionException;
import legacy.bd.util.UserInputException;

public class VisibleDbProjectsPanel extends AbstractDbProjectsPanel
{
    /**
     * Set to true only by the OK action. It is read after the modal filter dialog returns.
     */
    private boolean okFromDialog;
    /**
     * A null value means the next refreshedProjectList call fetches the project list from the
     * server.
     */
    private List<DBProjectWithInfoAndFactor> allVisibleProjects;
    /**
     * Assigned in getActions. The constructor calls setEnabled on it after super(true), so it must
     * already be set by then.
     */
    private Action downloadAction;


    public VisibleDbProjectsPanel()
    {
        super(true);
        selectAction.setEnabled(false);
        downloadAction.setEnabled(false);

        addComponentListener(new ComponentAdapter(){
           @Override
           public void componentShown(ComponentEvent e) {
               // The user is resolved lazily, on the first show, when none has been set yet.
               if(user == null)
                   setUser(ClientUserInstance.getUser());
           }
        });
    }


    @Override
    protected List<String> getSelectedProjectIds()
    {
        return OptionsData.getInstance().getDatabaseOptions().getSelectedVisibleProjects();
    }


    @Override
    protected List<Action> getActions()
    {
        // Kept in a field so performTableChanged can enable or disable it.
        downloadAction = downloadAction();
        return Arrays.asList(refreshAction(), filterAction(), downloadAction);
    }


    @Override
    protected void performTableChanged()
    {
        downloadAction.setEnabled(selectedCount() > 0);
    }

    @Override
    protected List<DBProjectWithInfoAndFactor> refreshedProjectList(NexusDBClient client)
            throws IOException, UserInputException
    {
        DatabaseOptions dbOptions = OptionsData.getInstance().getDatabaseOptions();
        // Reuses the list that updateFilters prefetched, if there is one; otherwise fetches it
        // here.
        if (allVisibleProjects == null)
            allVisibleProjects = client.listVisibleProjects();

        List<DBProjectWithInfoAndFactor> result = new ArrayList<>(allVisibleProjects.size());
        List<String> filteredOutGroups = dbOptions.getFilteredOutGroups();
        // With no group filter stored, every visible project is returned, and the platform and
        // sample filters are skipped as well.
        if(filteredOutGroups == null)
        {
            result = allVisibleProjects;
            allVisibleProjects = null;
            return result;

        }

        List<Group> myGroups = NexusDBClient.get(user).memberOf();
        ArrayList<String> myGroupNames = new ArrayList<>(myGroups.size() + 1);
        for (Group gr : myGroups)
            myGroupNames.add(gr.name);
        // Lets projects in the Public group pass unless "Public" itself is filtered out.
        myGroupNames.add("Public");

        List<String> filteredOutPlatforms = dbOptions.getFilteredOutPlatforms();
        int maxSample = dbOptions.getMaxSampleFilterValue();
        int minSample = dbOptions.getMinSampleFilterValue();
        for (DBProjectWithInfoAndFactor projWithInfo : allVisibleProjects) {
            boolean ok = false; // no group name found in this project as we expected yet.
            // check groups
            List<String> projsGroups = projWithInfo.info.groups;
            for (String aGroup : projsGroups) {
                if (myGroupNames.contains(aGroup))  { // the group is the one I am a member of
                    if (!filteredOutGroups.contains(aGroup)) { // group is OK
                        ok = true; // at least one group founds, it is OK to query this project.
                        break;
                    }
                }
            }
            // A project passes only if at least one of its groups passes. Unlike
            // ProjectFilterUtil.projectsToQuery, ownership does not let a project through here.
            if (!ok) continue;
            // Platforms are comma-separated; a project is kept once any one of them is not
            // filtered out and the sample count is in range. With min 10 and max 0, a count of 5
            // is dropped and a count of 20 is kept.
            String[] projPlatfs = projWithInfo.project.properties.get("platforms").split(",");
            for (String projPlatf : projPlatfs) {
                if (!filteredOutPlatforms.contains(projPlatf)) {
                    // platfom is ok, now check sample range.
                    if ((maxSample == 0 || projWithInfo.project.sampleCount <= maxSample) &&  // maxSample == 0 - no max filter
                          (minSample == 0 || projWithInfo.project.sampleCount >= minSample)) // minSample == 0 - no min filter
                    {
                        result.add(projWithInfo);
                        break;
                    }
                }
            }
        }
        // Clearing it forces the next refresh to fetch a fresh list.
        allVisibleProjects = null; // allow Gargage Collector to do its magic on this temp Collection.
        return result;
    }


    private Action filterAction()
    {
        return new AbstractAction("Filter")
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                updateFilters();
            }
        };
    }

    private Action downloadAction()
    {
        return new AbstractAction("Download")
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                download();
            }
        };
    }

    /**
     * Fetches the visible projects and the user's group memberships off the UI thread, then builds
     * the filter dialog on the event thread. Remote and input failures are rethrown as
     * CompletionException.
     */
    private void updateFilters()
    {
        BdSwingxWorker<List<Group>, Object> worker = new BdSwingxWorker<List<Group>, Object>(false)
        {

            @Override
            protected List<Group> compute(ProgressDone progress)
            {
                // Cleared first so that a failed fetch leaves no stale list for the dialog or the
                // next refresh.
                allVisibleProjects = null;
                try {
                    allVisibleProjects = NexusDBClient.get(user).listVisibleProjects();
                    return NexusDBClient.get(user).memberOf();
                }
                catch (RemoteException re) {
                    throw new CompletionException(re, "Database connection failed");
                } catch (UserInputException uio) {
                    throw new CompletionException(uio);
                }
            }

            @Override
            protected void finishUp(boolean cancelled) {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the event thread and passes on the group list that compute
                        // returned.
                        buildAndShowFilterDialog((List) bdGet());
                    }
                });
            }
        };
        worker.start(true);
    }

    private void buildAndShowFilterDialog(List<Group> myGroups)
    {
        DatabaseOptions dbOptions = OptionsData.getInstance().getDatabaseOptions();

        ArrayList<String> grNames = new ArrayList<>(myGroups.size() + 1);
        for (Group gr : myGroups)
            grNames.add(gr.name);
        Collections.sort(grNames);
        // "Public" always comes first, followed by the user's group names in sorted order.
        grNames.add(0, "Public");
        //take all platforms of all projects
        HashSet<String> platformSet = new HashSet<>();
        // The platform choices are the union of every visible project's platforms. The HashSet
        // removes duplicates, so the list order is unspecified.
        for (DBProjectWithInfoAndFactor projWithInfo : allVisibleProjects)
        {
            String[] platfs = projWithInfo.project.properties.get("platforms").split(",");
            Collections.addAll(platformSet, platfs);
        }
        List<String> platformList = new ArrayList<>(platformSet);
        platformSet = null;
        final ProjectFilterPanel projectFilterPanel =
                new ProjectFilterPanel(dbOptions.getMinSampleFilterValue(),
                        dbOptions.getMaxSampleFilterValue(),
                        grNames, dbOptions.getFilteredOutGroups(),
                        platformList, dbOptions.getFilteredOutPlatforms());

        final JDialog dialog = new JDialog(NexusFrame.currentFrame, "Filter Out Projects");
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        okFromDialog = false;
        Action okAction = new AbstractAction("OK")
        {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Rejects a minimum above the maximum. Because 0 means no maximum in the filter, a
                // minimum of 5 with a maximum of 0 is also rejected here.
                if (projectFilterPanel.getMinSampleCount() > projectFilterPanel.getMaxSampleCount()) {
                    UIClient.getInstance().displayMessage("Incorrect minimum and maximum number of samples.");
                } else {
                    okFromDialog = true;
                    dialog.dispose();
                }
            }
        };
        Action cancelActin = new AbstractAction("Cancel")
        {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Cancel drops the cache so the next refresh fetches again. OK leaves it set for
                // the next refreshedProjectList call.
                allVisibleProjects = null;
                dialog.dispose();
            }
        };

        projectFilterPanel.add(UIUtil.createActionPanel(new Action[]{ okAction, cancelActin }, true, 10), "span 2, center");
        dialog.getContentPane().add(projectFilterPanel);
        dialog.setSize(DialogUtil.getHeightRelativeScreenSize(.30, .50));
        DialogUtil.center(NexusFrame.currentFrame, dialog);

        dialog.setModal(true);
        // Blocks until OK or Cancel disposes the dialog, so okFromDialog is final when it is read
        // below.
        dialog.setVisible(true);
        if (okFromDialog) {
            dbOptions.setMinSampleFilterValue(projectFilterPanel.getMinSampleCount());
            dbOptions.setMaxSampleFilterValue(projectFilterPanel.getMaxSampleCount());
            dbOptions.setFilteredOutGroups(projectFilterPanel.getFilteredOutGroups());
            dbOptions.setFilteredOutPlatforms(projectFilterPanel.getFilteredOutPlatforms());
            // The new filters are persisted before update() rebuilds the list with them.
            OptionsData.getInstance().save();
            update();
        }
    }

    /**
     * Returns the labels of the selected boxes, in list order.
     */
    private List<String> listOfChecked(List<JCheckBox> cbList)
    {
        ArrayList<String> result = new ArrayList<>(cbList.size());
        for (JCheckBox checkBox : cbList)
            if (checkBox.isSelected())
                result.add(checkBox.getText());
        return result;
    }


    private void download()
    {
        // The setupUI and restoreUI hooks are empty, so the panel's UI is not changed around the
        // download.
        DBProjectDownloader projectDownloader = new DBProjectDownloader() {
            @Override
            public void setupUI() {

            }

            @Override
            public void restoreUI() {

            }
        };
        projectDownloader.download((Window) getTopLevelAncestor(), selectedProjects());
    }

    @Override
    protected void saveSelections()
    {
        // Stores the ids of the selected rows and persists the options right away.
        OptionsData.getInstance().getDatabaseOptions().setSelectedVisibleProjects(selectedProjectIds());
        OptionsData.getInstance().save();
    }
}
