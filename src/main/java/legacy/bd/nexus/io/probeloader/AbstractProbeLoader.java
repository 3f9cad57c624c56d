/*
 * Gives ProbeLoader subclasses a default reloadProbes that returns false, meaning nothing was
 * reloaded.
 */
package legacy.bd.nexus.io.probeloader;

import legacy.bd.nexus.data.Sample;

abstract class AbstractProbeLoader
          implements ProbeLoader
   {
   /**
    Made to be overriden
   */
   public boolean reloadProbes(Sample sample) 
      { return false; }
   }
