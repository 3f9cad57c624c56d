/*
 * Stores a user's annotations on a call: notes, classification, audit logs and variant
 * interpretation, all mutable. The static Columnizer writes only the Notes and Classification
 * columns. The decolumnizers rebuild an instance from four named columns, one of them bound to an
 * organism. Instances sort by classification, then notes, and a helper joins the classifications
 * of a collection.
 */
package legacy.bd.nexus.ui.sampledrilldown;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import legacy.bd.cgh.io.ValuedRegionIO.VRColumnizer;
import legacy.bd.cgh.io.ValuedRegionIO.VRDeColumnizer;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.io.Columnizer;

public class CallInfo implements Comparable {
    private String notes;
    private String classification;
    private String auditLogs;
    private String variantInterpretation;

    public CallInfo(){
        // Starts with all four fields as empty strings, so compareTo works on a fresh instance.
        this("", "", "", "");
    }

    public CallInfo(String notes, String classification){
    	this(notes, classification, "", "");
    }

    public CallInfo(String notes, String classification, String auditLogs, String variantInterpretation){
    	this.notes = notes;
        this.classification = classification;
        this.auditLogs = auditLogs;
        this.variantInterpretation = variantInterpretation;
    }

    /**
     * A free form notes that help document or describe the call
     */
    public String getNotes(){
    	return notes;
    }

    /**
     * A specific classification defined by the user to categorize a call
     */
    public String getClassification(){
    	return classification;
    }

    public String getAuditLogs() {
        return auditLogs;
    }

    public String getVariantInterpretation() {
        return variantInterpretation;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setClassification(String classification) {
        this.classification = classification;
    }

    public void setAuditLogs(String auditLogs) {
        this.auditLogs = auditLogs;
    }

    public void setVariantInterpretation(String variantInterpretation) {
        this.variantInterpretation = variantInterpretation;
    }

    @Override
    public String toString() {
    	// Leaves out variantInterpretation: notes "n", classification "c" and audit logs "a" give
    	// "n, c, a".
    	return this.notes + ", " + this.classification + ", " + this.auditLogs;
    }

    /**
     * Writes only two columns, and null fields become empty strings. Audit logs and variant
     * interpretation are not written by this columnizer.
     */
    public static VRColumnizer<CallInfo> Columnizer = new VRColumnizer<CallInfo>(new Columnizer<CallInfo>() {

        @Override
        public String[] columns() {
            return new String[] { "Notes", "Classification" };
        }

        @Override
        public Map<String, String> eval(CallInfo val) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("Notes", val.notes != null ? val.notes : "");
            map.put("Classification", val.classification != null ? val.classification : "");
            return map;
        }
    });

    /**
     * Reads four columns by name; the audit-log key is written "audit-logs", unlike the other
     * three.
     */
    public static VRDeColumnizer<CallInfo> DeColumnizer = new VRDeColumnizer<CallInfo>(values -> new CallInfo(values.get("Notes"), values.get("Classification"), values.get("audit-logs"), values.get("Variant Interpretation")));

    /**
     * Builds the same reader as DeColumnizer, but a new instance each call, with the given
     * organism set on it.
     */
    public static VRDeColumnizer<CallInfo> deColumnizer(OrganismInfo organismInfo) {
        VRDeColumnizer<CallInfo> vrDeColumnizer = new VRDeColumnizer<>(values -> new CallInfo(values.get("Notes"), values.get("Classification"), values.get("audit-logs"), values.get("Variant Interpretation")));
        vrDeColumnizer.setOrganism(organismInfo);
        return vrDeColumnizer;
    }

	/**
	 * Puts the delimiter only between entries, counting them against size(): classifications "A",
	 * "B", "C" with ";" give "A;B;C", and an empty collection gives "". A null classification is
	 * appended as the text "null".
	 */
	public static String getClassification(Collection<CallInfo> callInfoCollection, String delimiter) {
		int i = 0;
		StringBuilder strBuilder = new StringBuilder();
		for(CallInfo info : callInfoCollection) {
			strBuilder.append(info.classification);
			if(++i < callInfoCollection.size()) {
				strBuilder.append(delimiter);
			}				
		}
		return strBuilder.toString();
	}
	
    @Override
    public int compareTo(Object o) {
        if (!(o instanceof CallInfo)) {
            throw new ClassCastException("A CallInfo object is expected.");
        }

        int cmp;
        CallInfo info = (CallInfo) o;
        if (this.classification.equals(info.classification) == false) {
        	cmp = this.classification.compareTo(info.classification);
        } else {
        	cmp = this.notes.compareTo(info.notes);
        }
        
        return cmp;
    }
}
