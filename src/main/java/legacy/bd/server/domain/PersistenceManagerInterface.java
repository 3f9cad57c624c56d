/*
 * Declares access to the domain core, plus notifications that users, groups, disks or projects
 * changed or must be deleted.
 */
package legacy.bd.server.domain;

import java.util.List;

import legacy.bd.net.cn.DBProject;

public interface PersistenceManagerInterface{

  public DomainCore core();
  public void deleteProjects(List<DBProject> proj);
  public void groupsChanged();

  public void updateProjects(List<String> proj);
  public void usersChanged();
  public void virtualDisksChanged();

}
