/*
 * String keys for the columns of CNV annotation records, given in two forms: the original names
 * and a lowercase V2 set.
 */
package legacy.bd.nexus.data;

public class CNVAnnotationConstants
{
	public static final String PUBMED_ID = "PubMedID";
	public static final String VARIATION_ID = "VariationID";
	public static final String REFERENCE = "Reference";
	public static final String METHOD_PLATFORM = "Method/platform";
	public static final String GAIN = "Gain";
	public static final String LOSS = "Loss";
	public static final String TOTAL_GAIN_LOSS_INV = "TotalGainLossInv";
	public static final String SAMPLE_SIZE= "SampleSize";
	
	// V2 constants
	public static final String PUBMED_ID_V2 = "pubmedid";
	public static final String VARIATION_ID_V2 = "variantaccession";
	public static final String REFERENCE_V2 = "reference";
	public static final String METHOD_PLATFORM_V2 = "method";
	public static final String GAIN_V2 = "observedgains";
	public static final String LOSS_V2 = "observedlosses";
	/**
	 * This key is the same string as TOTAL_GAIN_LOSS_INV, so it is one of the V2 keys that is not
	 * lowercase.
	 */
	public static final String TOTAL_GAIN_LOSS_INV_V2 = "TotalGainLossInv";
	public static final String SAMPLE_SIZE_V2= "samplesize";

}
