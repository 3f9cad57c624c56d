/*
 * Caches custom tracks loaded from files in a "customtracks" folder beneath the base directory,
 * keyed by file name. Each track is loaded lazily on first request, and the folder can also be
 * listed.
 */
package legacy.bd.nexus.data;

import java.io.File;
import java.util.HashMap;

import legacy.bd.nexus.io.UCSCBedTrack;

public class CustomTrackManager 
{
   private HashMap<String, UCSCBedTrack> map;
   private File baseFile;
   
   public CustomTrackManager(File baseFile) {
      map = new HashMap<String, UCSCBedTrack>();
      this.baseFile = baseFile;
   }
   
   
   private File customTracksDir() {
      return new File(baseFile, "customtracks");
   }

   public UCSCBedTrack getCustomTrack(String name) {
      
      UCSCBedTrack track = map.get(name);
      
      if (track == null) {
         File f = new File(customTracksDir(),name);
         if (f.exists() && !f.isDirectory()) {
            track = new UCSCBedTrack(Organism.current(), f);
            // A track that fails validation is still returned but not cached, so it is re-read on
            // the next request.
            if (track.isValid()) map.put(name,track);
         }
      }
      
      return track;
   }
   
   
   
   public String[] availableCustomTracks() {
      File tracksDir = customTracksDir();
      if (tracksDir.exists() && tracksDir.isDirectory()) {
         // Lists every entry name, including subdirectories, which getCustomTrack then refuses to
         // load.
         return tracksDir.list();
      }
      else {
         return new String[0];
      }
      
   }

}
