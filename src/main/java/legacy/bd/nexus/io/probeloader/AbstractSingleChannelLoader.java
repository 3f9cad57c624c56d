/*
 * Gives SingleChannelLoader subclasses a default reloadProbes returning false, so only loaders
 * that can reload need to override it.
 */
package legacy.bd.nexus.io.probeloader;

import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.process.SingleChannelLoader;

abstract class AbstractSingleChannelLoader
          implements SingleChannelLoader
   {
   /**
    Made to be overriden
   */
   public boolean reloadProbes(Sample sample) { return false; }
   }
