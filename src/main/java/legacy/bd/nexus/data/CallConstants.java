/*
 * Defines the integer call values and maps them to display names. When AppInfo.productCode() is
 * "NM", the values 1 and -1 are read as methylation states, the labels change, and treatAsGain
 * counts only value 1 as a gain. fillEventMap registers the four values other than UNCHANGED under
 * their names.
 */
package legacy.bd.nexus.data;

import java.util.Map;

import legacy.bd.framework.AppInfo;
import legacy.bd.util.Array;

/** Call value constants and product specific names for calls */
public class CallConstants
{
	public static final int HIGH_GAIN			= 2;
	public static final int GAIN_OR_METHYL		= 1;
	public static final int UNCHANGED		= 0;
	public static final int LOSS_OR_UNMETH		= -1;
	public static final int BIG_LOSS	= -2;

	public static final int GAIN = GAIN_OR_METHYL;
	public static final int LOSS = LOSS_OR_UNMETH;
	
	public static final String AMPLIFICATION			="Amplification";
	public static final String CN_GAIN			="Gain";
	public static final String CN_LOSS		="Loss";
	public static final String HEMIZYGOUS_COPY_LOSS		= "Hemizygous Loss";
	public static final String HOMOZYGOUS_COPY_LOSS	= "Homozygous Loss";

	public static final String ANY_LOSS="Any Loss";
	public static final String ANY_GAIN="Any Gain";
	public static final String ANY_EVENT="Any CNV";
	
	public final static String OLD_HIGH_COPY_GAIN = "High Copy Gain";
	public final static String OLD_CN_GAIN = "CN Gain";
	public final static String OLD_CN_LOSS = "CN Loss";
	public final static String OLD_HOMOZYGOUS_COPY_LOSS = "Homozygous Copy Loss";
	
	/**
	 * cnKinds and cnNames are parallel arrays, so their order must stay aligned. For example, call
	 * -1 is at index 3 of cnKinds, which gives "Loss".
	 */
	private static final int[] cnKinds = {HIGH_GAIN, GAIN_OR_METHYL, UNCHANGED, LOSS_OR_UNMETH, BIG_LOSS};
	public static final String[] cnNames = {AMPLIFICATION, CN_GAIN, "Unchanged", CN_LOSS, HOMOZYGOUS_COPY_LOSS};

	/**
	 * Same as getCallValueName except that BIG_LOSS is shown as hemizygous. For example, -2 is
	 * found at index 4, giving "Homozygous Loss", which is returned as "Hemizygous Loss".
	 */
	public static String getHemizygousCallValueName(int call) {
		String callValueName = cnNames[Array.find(cnKinds, call)];
		return callValueName.equals(HOMOZYGOUS_COPY_LOSS) ? HEMIZYGOUS_COPY_LOSS : callValueName;		
	}

	public static String getCallValueName(int call) {
		return cnNames[Array.find(cnKinds, call)];
	}

	/**
	 * Outside "NM", both 1 and 2 count as a gain; in "NM" only 1 does, so HIGH_GAIN is not a gain
	 * there.
	 */
	public static boolean treatAsGain(int call) {
		return "NM".equals(AppInfo.productCode()) ? call == GAIN_OR_METHYL :
			(call == HIGH_GAIN || call == GAIN_OR_METHYL);
	}
	
	public static String gainOrMeth() {
		return "NM".equals(AppInfo.productCode()) ? "Meth" : "Gain";
	}
	
	public static String lossOrUnmeth() {
		return "NM".equals(AppInfo.productCode()) ? "Unmeth" : "Loss";
	}
	
	public static String normal() {
		return "NM".equals(AppInfo.productCode()) ? "Normal" : "Unchanged";
	}
	
	/**
	 * UNCHANGED is not added. The keys are the display names, so existing entries with those names
	 * are overwritten.
	 */
	public static void fillEventMap(Map<String, Integer> eventMap) {
		eventMap.put(getCallValueName(HIGH_GAIN), HIGH_GAIN);
		eventMap.put(getCallValueName(GAIN_OR_METHYL), GAIN_OR_METHYL);
		eventMap.put(getCallValueName(LOSS_OR_UNMETH), LOSS_OR_UNMETH);
		eventMap.put(getCallValueName(BIG_LOSS), BIG_LOSS);
	}
}
