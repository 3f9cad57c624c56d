/*
 * Single callback for any component that can add a replicate; callers simply invoke addReplicate.
 */
package legacy.bd.nexus.solo;

public interface ReplicateAdder
{
  void addReplicate();
}
