/*
 * Column header labels for the signal and background means of the 635 and 532 channels, plus the
 * ID, flags and name columns.
 */
package legacy.bd.nexcommon.settings;

public interface GenepixConstants {
	public static final String SIG_635 = "F635 Mean";
	public static final String BG_635 = "B635 Mean";

	public static final String SIG_532 = "F532 Mean";
	public static final String BG_532 = "B532 Mean";
	
	public static final String ID = "ID";
	public static final String FLAG = "Flags";
	public static final String NAME = "Name";
	
}
