/*
 * Looks up a gene name and returns a list of strings, as a Java List or a Scala Seq.
 */
package legacy.bd.cgh.model;

import java.util.List;

import scala.collection.Seq;

public interface CanonicalGeneTranscriptData {
	
	public List<String> lookup(String geneName);
	Seq<String> lookupScala(String geneName); 

}
