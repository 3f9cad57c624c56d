/*
 * Keeps a search index of public projects and answers sample queries against it. One read-write
 * lock guards the index: adding and removing projects take the write lock, and queries and public
 * checks share the read lock. A query returns scored samples, optionally limited to one organism
 * build, along with the set of projects those samples come from.
 */
package legacy.bd.server.domain;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import legacy.bd.net.cn.DBProject;
import legacy.bd.net.cn.DBSample;
import legacy.bd.net.cn.OrganismBuild;
import legacy.bd.server.cn.query.DBProjectQueryData;
import legacy.bd.server.cn.query.QueryManager;
import legacy.bd.util.Pair;

public class PublicData{

  private final ReentrantReadWriteLock readWriteLock =
      new ReentrantReadWriteLock();

  private final Lock readLock = readWriteLock.readLock();
  private final Lock writeLock = readWriteLock.writeLock();

  private final QueryManager index;

  public PublicData(Map<String, String> synonyms){
    index = new QueryManager(synonyms);
  }

  /**
   * This is called only from cnQuery, with the read lock already held.
   */
  private Map<DBSample, Double> samplesQuery(String query, OrganismBuild build){

    Map<DBSample, Double> result = index.sampleQuery(query);

    Iterator<DBSample> iter = result.keySet().iterator();

    while (iter.hasNext()) {

      DBSample s = iter.next();

      OrganismBuild sbuild = index.getProjectQueryData(s.projectID).project.organism;

      // A null build keeps every sample. Removing through the key-set iterator drops the sample
      // from the returned map.
      if ((build != null) && !sbuild.equals(build)) {
        iter.remove();
      }
    }

    return result;

  }

  public Pair<Map<DBSample, Double>, Set<DBProject>> cnQuery(String query, OrganismBuild build){

    readLock.lock();
    try{
      Map<DBSample, Double> result = samplesQuery(query, build);
      // The project set is built from the samples left after filtering, so projects from other
      // builds are excluded.
      Set<DBProject> projectSet = getProjectsFromSamples(result.keySet());
      return Pair.create(result, projectSet);
    } finally{
      readLock.unlock();
    }
  }

  private Set<DBProject> getProjectsFromSamples(Set<DBSample> samples) {
    Set<DBProject> result = new HashSet<DBProject>();

    for (DBSample s : samples) {
      result.add(index.getProjectQueryData(s.projectID).project);
    }

    return result;
  }

  public void add(List<DBProjectQueryData> entries){
    writeLock.lock();
    try{
      for (DBProjectQueryData e : entries) {
        index.add(e);
      }
    } finally{
      writeLock.unlock();
    }
  }

  public void remove(String domain, Collection<String> projectIDs){
    writeLock.lock();
    try{
      index.removeAll(projectIDs);
    } finally{
      writeLock.unlock();
    }
  }

  /**
   * The result is aligned with the input, one flag per sample ID.
   */
  public boolean[] arePublicSamples(List<String> sampleIDs) {

    readLock.lock();

    try {
      boolean[] result = new boolean[sampleIDs.size()];

      for (int i = 0; i < sampleIDs.size(); ++i) {
        // A sample counts as public when its project still has query data in the index, meaning it
        // was added and not removed since.
        result[i] = index.getProjectQueryData(DBSample.projectID(sampleIDs.get(i))) != null;
      }

      return result;
    } finally {
      readLock.unlock();
    }
  }

}
