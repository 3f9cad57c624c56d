/*
 * Builds a four-tab database panel and works out which project ids a database query should cover.
 * create() wraps a new panel in a LoginOrPanel whose user callback forwards to the panel. It also
 * stores the panel in a static weak reference, so the static projectsToQuery can read that panel's
 * live selections. When the panel has been collected, or its visible-projects panel yields null,
 * the method uses the selections saved in the database options instead. When those are null too,
 * it asks ProjectFilterUtil.
 */
package legacy.bd.nexus.ui.db;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import legacy.bd.client.NexusDBClient;
import legacy.bd.client.ui.LoginOrPanel;
import legacy.bd.net.User;
import legacy.bd.nexus.options.DatabaseOptions;
import legacy.bd.nexus.options.OptionsData;
import legacy.bd.ui.LinkedPane;
import legacy.bd.util.UserInputException;

public class DBPanel extends LinkedPane {
  
  private MyDbProjectsPanel myProjectsPanel = new MyDbProjectsPanel();
  private VisibleDbProjectsPanel visibleProjectsPanel = new VisibleDbProjectsPanel();  
  private MyGroupsPanel myGroupsPanel = new MyGroupsPanel();
  private ChangePasswordPanel changePwdPanel = new ChangePasswordPanel();  
  /**
   * Set by create() to the most recent panel; being weak, it lets that panel be collected once the
   * UI drops it, after which projectsToQuery falls back to saved options.
   */
  private static WeakReference<DBPanel> refToInstance;
  
  public DBPanel() {
    add("My Projects", myProjectsPanel);
    add("Visible Projects", visibleProjectsPanel);
    add("My Groups", myGroupsPanel);
    add("Change Password", changePwdPanel);    
    setSelectedComponent("My Projects");
  } 
  
  /**
   * Only the owned-projects and groups tabs receive the user; the visible-projects and password
   * tabs are not updated here.
   */
  public void setUser(User u) {
    myProjectsPanel.setUser(u);
    myGroupsPanel.setUser(u);
  }
  
  public static LoginOrPanel create() {
    
    final DBPanel p = new DBPanel();
    
    refToInstance = new WeakReference<DBPanel>(p);
   
    return new LoginOrPanel(p) {
      @Override protected void setUser(User u) {
        p.setUser(u);
      }
    };
  }
  
  /**
   * With a live panel and publicOnly false, owned ids come first, then visible ones: owned [a] and
   * visible [b, c] give [a, b, c]; with publicOnly true only [b, c] is returned.
   */
  public static List<String> projectsToQuery(NexusDBClient client,
      boolean publicOnly) throws IOException, UserInputException {
    DBPanel instance = refToInstance.get();
    List<String> visiblesToquery;
    if (instance != null
        && (visiblesToquery = instance.visibleProjectsPanel.projectsToQuery())
            != null) {
      if (!publicOnly) {
        List<String> myToQuery = instance.myProjectsPanel.projectsToQuery();
        ArrayList<String> result = new ArrayList<String>(myToQuery.size()
            + visiblesToquery.size());
        result.addAll(myToQuery);
        result.addAll(visiblesToquery);
        return result;
      } else {
        return visiblesToquery;
      }
    } else {
      DatabaseOptions dbOptions =
        OptionsData.getInstance().getDatabaseOptions();
      
      // Here a saved visible selection is copied into a fresh list, so an empty saved list yields
      // an empty result rather than the server default.
      if (publicOnly) {
        if (dbOptions.getSelectedVisibleProjects() == null) {
          return ProjectFilterUtil.publicProjectsToQuery(client);
        } else {
          visiblesToquery = new ArrayList<String>();
          if (dbOptions.getSelectedVisibleProjects() != null) {
            visiblesToquery.addAll(dbOptions.getSelectedVisibleProjects());
          }
          return visiblesToquery;
        }
      } else {
        // The server default is used only when both saved lists are null; if one is null and the
        // other empty, the result is an empty list.
        if (dbOptions.getSelectedMyProjects() == null
            && dbOptions.getSelectedVisibleProjects() == null) {
          return ProjectFilterUtil.projectsToQuery(client);
        } else {
          visiblesToquery = new ArrayList<String>();
          if (dbOptions.getSelectedMyProjects() != null
              && !dbOptions.getSelectedMyProjects().isEmpty()) {
            visiblesToquery.addAll(dbOptions.getSelectedMyProjects());
          }
          if (dbOptions.getSelectedVisibleProjects() != null
              && !dbOptions.getSelectedVisibleProjects().isEmpty()) {
            visiblesToquery.addAll(dbOptions.getSelectedVisibleProjects());
          }
          return visiblesToquery;
        }
      }
     
    }
  }
}
