/*
 * Timer task that, each time it runs, tells the Nexus DB service through the current user's client
 * that the given project's upload is still going. A RemoteException is only printed, so that run
 * ends normally. A UserInputException is rethrown unchecked, which would end a java.util.Timer's
 * thread.
 */
package legacy.bd.client.upload;

import java.rmi.RemoteException;
import java.util.TimerTask;

import legacy.bd.client.ClientUserInstance;
import legacy.bd.client.NexusDBClient;
import legacy.bd.util.CompletionException;
import legacy.bd.util.UserInputException;

/**
 * Connects to Nexus Server after some time of upload to retrieve information about upoad in progress
 */
public class ProjectUploadMonitor extends TimerTask {

    private String projectId;

    public ProjectUploadMonitor(String projectId){
        this.projectId = projectId;
    }

    @Override
    public void run() {
        try{
            System.out.println("Project upload in progress");
            NexusDBClient.get(ClientUserInstance.getUser()).projectUploadInProgress(projectId);
        } catch (UserInputException ex){
                throw new CompletionException(ex);
        } catch (RemoteException ex){
            ex.printStackTrace();
        }
    }
}
