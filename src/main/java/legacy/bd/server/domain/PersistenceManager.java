/*
 * Loads one domain's users, groups, virtual disks and projects from the storage manager into an
 * in-memory core when constructed, and hands the public projects to the public search index. After
 * that, callers only set flags or queue project changes, and a background thread writes them back
 * to storage. Every five seconds that thread runs the helpers in a fixed order: users, groups,
 * project metadata, deletions, newly uploaded projects, virtual disks, then a check for a dump
 * request. Each helper copies what it needs from the core under the shared read lock and writes to
 * storage after releasing it. Adding projects to the core takes the write lock.
 */
package legacy.bd.server.domain;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import legacy.bd.io.HierarchicalSettings;
import legacy.bd.net.Group;
import legacy.bd.net.ServiceException;
import legacy.bd.net.User;
import legacy.bd.net.VirtualDisk;
import legacy.bd.net.cn.DBProject;
import legacy.bd.net.cn.DBProjectData;
import legacy.bd.net.cn.DBProjectInfo;
import legacy.bd.server.cn.query.DBProjectQueryData;
import legacy.bd.util.Pair;

public class PersistenceManager implements PersistenceManagerInterface{

  /**
   * The logger is looked up on each call and is named after the package of the runtime class, so
   * the inner helpers log to the same logger.
   */
  private Logger logger() {
    return Logger.getLogger(
        getClass().getPackage().getName());
  }

  private final DomainInfo info;
  private final PublicData publicServer;
  private final DomainStorageManager storageManager;

  /**
   * Built once in the constructor from the loaded data, and shared with the code that holds the
   * same lock.
   */
  private DomainCore core;

  /**
   * Both are views of the lock passed to the constructor, so the core's other users and the
   * helpers here exclude each other.
   */
  private Lock readLock, writeLock;

  private UserUpdater userUpdater = new UserUpdater();
  private GroupUpdater groupUpdater = new GroupUpdater();
  private ProjectDeleter projectDeleter = new ProjectDeleter();
  private ProjectUploader projectUploader = new ProjectUploader();
  private ProjectGroupUpdater projectUpdater = new ProjectGroupUpdater();
  private VirtualDiskUpdater diskUpdater = new VirtualDiskUpdater();
  private Dumper dumper = new Dumper();

  /**
   * The loop checks this only after a full cycle, so a stop request still lets the current pass
   * finish.
   */
  private boolean stopUpdater;


  /**
   * Any IOException or ServiceException from storage while loading propagates, and no manager is
   * created.
   */
  public PersistenceManager(DomainInfo domInfo,
      PublicData publicServ,
      DomainStorageManager sm,
      Map<String, String> synonyms,
      ReentrantReadWriteLock lock) throws IOException, ServiceException{
    info = domInfo;
    publicServer = publicServ;
    storageManager = sm;
    readLock = lock.readLock();
    writeLock = lock.writeLock();

    core = new DefaultDomainCore(
        storageManager.loadUsers(info.name),
        storageManager.loadGroups(info.name),
        storageManager.loadVirtualDisks(info.name),
        synonyms);
    // This must run after the core and the locks are set, because it adds projects to the core
    // under the write lock.
    loadProjects();
  }

  public DomainCore core(){
    return core;
  }

  /**
   * Nothing is written back to storage until this is called, because the constructor only loads
   * data.
   */
  public void startUpdater(){
    new Thread(new Updater(), "NDB persistence").start();
  }

  private void loadProjects() throws IOException, ServiceException{
    List<String> keys = storageManager.listProjects(info.name);
    // The file list and the info list are parallel to the keys, one entry per project.
    Pair<List<File>, List<DBProjectInfo>> downloadInfo = storageManager.downloadProjects(info.name, keys);
    loadProjects(keys, downloadInfo.first, downloadInfo.second);
  }

  /**
   * The three lists must be index-aligned and at least as long as projectIDs.
   */
  private void loadProjects(List<String> projectIDs, List<File> projectFiles,
      List<DBProjectInfo> projectInfos){

    List<DBProjectQueryData> publics = new ArrayList<DBProjectQueryData>();

    for (int i = 0; i < projectIDs.size(); ++i) {
      File pf = projectFiles.get(i);
      DBProjectQueryData data = new DBProjectQueryData(new DBProjectData(
          projectIDs.get(i), HierarchicalSettings.loadFile(pf)));
      // The downloaded file is only a temporary copy. It is deleted once its settings are parsed.
      pf.delete();

      DBProjectInfo pinfo = projectInfos.get(i);
      writeLock.lock();
      try{
        // A missing or empty submission date is filled in with the current time, formatted in GMT
        // with the default date format. For example, a project stored with a null date gets the
        // load time.
        if (pinfo.getSubmissionUniversalDate() == null ||
            pinfo.getSubmissionUniversalDate().length() == 0){

          DateFormat format = DateFormat.getInstance();
          format.setTimeZone(TimeZone.getTimeZone("GMT"));
          String gmTimeString = format.format(new Date());
          pinfo.setSubmissionUniversalDate(gmTimeString);
        }

        // This is done under the write lock so that readers of the core never see a project half
        // added.
        core.addCNProject(data, projectInfos.get(i));
      } finally{
        writeLock.unlock();
      }

      if (pinfo.isPublic()) {
        publics.add(data);
      }
    }

    // The public projects go over in one batch, so the index takes its own write lock once per
    // load and not once per project.
    publicServer.add(publics);

  }

  public void usersChanged(){
    // This only raises a flag. The updater takes its snapshot on the next cycle, so several calls
    // between cycles cause a single write.
    userUpdater.changed = true;
  }

  public void groupsChanged(){
    groupUpdater.changed = true;
  }

  public void updateProjects(List<String> projs) {
    // The project info is read from the core now, when the project is queued, and not when it is
    // written.
    projectUpdater.addProjectsToUpdateList(projs);
  }

  public void deleteProjects(List<DBProject> proj){
    projectDeleter.addProjectsToDeleteList(proj);
  }

  public void virtualDisksChanged(){
    diskUpdater.changed = true;
  }

  private class Updater implements Runnable{
    public void run(){

      logger().log(Level.INFO, "Updater started");

      do{
        try{
          try{
            // The sleep comes before each pass, so the first write happens at least five seconds
            // after start. An interrupt is only logged, and the pass still runs.
            Thread.sleep(5000);
          } catch(InterruptedException ie){
            logger().log(Level.SEVERE, "Interrupete");
          }

          logger().log(Level.FINER, "starting update");

          userUpdater.process();
          groupUpdater.process();

          projectUpdater.process();
          projectDeleter.process();
          projectUploader.process();

          // This runs after the uploader, so disk changes flagged by the uploader are saved in the
          // same cycle.
          diskUpdater.process();

          logger().log(Level.FINER, "completing update");

          dumper.process();

        } catch(Error t){
          logger().log(Level.SEVERE, "Continuing", new RuntimeException(t));
        } catch(RuntimeException rte){
          logger().log(Level.SEVERE, "Continuing", rte);
        } catch(ServiceException se){
          logger().log(Level.SEVERE, "Coninuing", se);
        } catch(IOException ioe){
          logger().log(Level.SEVERE, "Coninuing", ioe);
        }
      } while(!stopUpdater);
    }
  }

  /**
   * A snapshot is taken only when the flag is set. It is kept until storage accepts it, so a
   * failed write is retried next cycle even without a new flag. A new flag replaces the pending
   * snapshot with a fresh one.
   */
  private class UserUpdater{
    boolean changed;
    List<User> userList;

    public void process() throws ServiceException{
      if (changed){
        readLock.lock();
        try{
          userList = core.listUsers();
          changed = false;
        } finally{
          readLock.unlock();
        }
      }

      if (userList != null){
        try{
          storageManager.updateUsersFile(info.name, userList);
          userList = null;
        } catch(IOException ex){
          logger().log(Level.SEVERE, "Ignored", ex);
        }
      }
    }
  }

  /**
   * This follows the same snapshot-then-write pattern as the user helper. A failed save keeps the
   * snapshot for the next cycle.
   */
  private class GroupUpdater{
    boolean changed;
    Map<Group, List<String>> groupsList;

    public void process() throws ServiceException{
      if (changed){
        readLock.lock();
        try{
          groupsList = core.listGroups();
          changed = false;
        } finally{
          readLock.unlock();
        }
      }

      if (groupsList != null){
        try{
          storageManager.saveGroups(info.name, groupsList);
          groupsList = null;
        } catch(IOException ex){
          logger().log(Level.SEVERE, null, ex);
        }
      }
    }
  }

  /**
   * projectsToDelete is the queue, guarded by this object's monitor, and onTap is the working
   * batch that only the updater thread uses. A project leaves the queue only after storage reports
   * it deleted, so failed deletions are retried every cycle.
   */
  private class ProjectDeleter{
    List<DBProject> projectsToDelete = new ArrayList<DBProject>();
    List<DBProject> onTap = new ArrayList<DBProject>();

    public synchronized void addProjectsToDeleteList(List<DBProject> proj){
      for (DBProject p : proj) {
        if (p != null) {
          projectsToDelete.add(p);
        }
      }
    }

    public void process(){
      if (projectsToDelete.size() > 0){
        readLock.lock();
        try{
          synchronized(this){
            // The queue is copied but not cleared. Clearing happens after the deletions, and only
            // for projects that succeeded.
            onTap.addAll(projectsToDelete);
          }
        } finally{
          readLock.unlock();
        }
      }

      if (onTap.size() > 0){
        ArrayList<DBProject> deleted = new ArrayList<DBProject>(onTap.size());
        for (DBProject project : onTap) {
          if (storageManager.deleteProject(info.name, project)) {
            deleted.add(project);
          }
        }
        // The batch is always emptied. Failed projects come back through the queue on the next
        // pass.
        onTap.clear();

        writeLock.lock();
        try{
          synchronized(this){
            projectsToDelete.removeAll(deleted);
          }
        } finally{
          writeLock.unlock();
        }
      }
    }
  }

  /**
   * Keying by project ID merges repeated updates to one project into a single entry. If the
   * metadata write throws, onTap is not cleared, so it is retried next cycle, and newer info put
   * over it wins.
   */
  private class ProjectGroupUpdater{
    Map<String, DBProjectInfo> projectsToUpdate = new HashMap<String, DBProjectInfo>();
    Map<String, DBProjectInfo> onTap = new HashMap<String, DBProjectInfo>();

    public synchronized void addProjectsToUpdateList(List<String> projects){
      for (String proj : projects) {
        projectsToUpdate.put(proj, core.getProjectInfo(proj));
      }
    }

    public void process() throws ServiceException{

      if (projectsToUpdate.size() > 0){
        readLock.lock();
        try{
          synchronized(this){
            onTap.putAll(projectsToUpdate);
            projectsToUpdate.clear();
          }
        } finally{
          readLock.unlock();
        }
      }

      if (onTap.size() > 0){
        storageManager.updateProjectMetaData(info.name, onTap);
        onTap.clear();
      }
    }
  }

  /**
   * On each pass, every project found in the upload area is taken off its owner's virtual disk
   * list. It is then loaded like a startup project and moved out as processed.
   */
  private class ProjectUploader {

    int attempt = 0;

    private void process() throws IOException, ServiceException {
      List<String> projectIDs = storageManager.listUploadedProjects(info.name);

      for(String projectId : projectIDs) {
        // The owner comes from the project's metadata entry, and that user must exist in the core
        // to find the disk.
        String owner = storageManager.getUnuploadedProjectMetadata(projectId).get("project-owner").toString();
        VirtualDisk disk = core.getVirtualDisk(core.getUser(owner).getVirtualDisk());
        disk.removeUploadedProject(projectId);
        virtualDisksChanged();
      }

      Pair<List<File>, List<DBProjectInfo>> downloadInfo =
          storageManager.downloadUploadedProjects(info.name, projectIDs);

      // If no files come back, the projects are neither loaded nor moved, and they will be listed
      // again next pass.
      if(!downloadInfo.first.isEmpty()) {
        loadProjects(projectIDs, downloadInfo.first, downloadInfo.second);
        storageManager.moveProcessedProjects(info.name, projectIDs);
      }


      // Claimed space is recomputed for every disk on each 50th pass that gets this far. At
      // five-second cycles that is about every 250 seconds.
      if (++attempt == 50) {
        List<VirtualDisk> disks = core.listVirtualDisks();

        for(VirtualDisk d : disks){
          d.adjustClaimedSpace();
        }

        attempt = 0;
      }
    }
  }

  /**
   * This uses the same snapshot-then-write pattern as the user helper, for virtual disks.
   */
  private class VirtualDiskUpdater {
    boolean changed;
    List<VirtualDisk> diskList;

    public void process() throws ServiceException {
      if (changed) {
        readLock.lock();
        try {
          diskList = core.listVirtualDisks();
          changed = false;
        } finally {
          readLock.unlock();
        }
      }

      if (diskList != null) {
        try {
          storageManager.updateVirtualDiskFile(info.name, diskList);
          diskList = null;
        } catch (IOException ex) {
          logger().log(Level.SEVERE, "Ignored", ex);
        }
      }
    }
  }

  private class Dumper{

    // the presence of this file requests a serialized dump of the core data
    File dump = new File("dump");

    /**
     * The trigger file is deleted first, so one request produces one dump. The core's map is
     * written with Java serialization, under the read lock, to a file in the working directory
     * named with the current date string.
     */
    public void process(){

      if (dump.exists()) {
        dump.delete();

        try{
          readLock.lock();
          Map data = core.dump();
          File dumpFile = new File("requestedDump_" + new Date() + ".ser");

          ObjectOutputStream out = new ObjectOutputStream(
              new BufferedOutputStream(new FileOutputStream(dumpFile)));
          out.writeObject(data);
          out.close();
        } catch(IOException ioe){
          System.err.println("Unable to dump data");
          ioe.printStackTrace();
        } finally{
          readLock.unlock();
        }

      }
    }
  }
}
