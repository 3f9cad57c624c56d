/*
 * A fixed set of eleven threshold keys, with a private constructor so that no other instances can
 * exist. Each pairs the name a parameter is stored and looked up under with the name shown to the
 * user, and for every constant here the two are the same. Operations both add and read their
 * parameters through these names.
 */
package legacy.bd.nexus.settings;

/**
 * The copy number log-ratio call thresholds kept as operation parameters: the parameter name each
 * is stored under and the name shown to the user.
 */
public final class CnLrCallThresholds {
	public static final CnLrCallThresholds HIGH_GAIN = new CnLrCallThresholds("High Gain", "High Gain");
	public static final CnLrCallThresholds GAIN = new CnLrCallThresholds("Gain", "Gain");
	public static final CnLrCallThresholds LOSS = new CnLrCallThresholds("Loss", "Loss");
	public static final CnLrCallThresholds BIG_LOSS = new CnLrCallThresholds("Big Loss", "Big Loss");
	public static final CnLrCallThresholds MALE_SEX_CHR_BIG_LOSS =
		new CnLrCallThresholds("Male Sex Chr Big Loss", "Male Sex Chr Big Loss");
	public static final CnLrCallThresholds MALE_SEX_CHR_ZERO_TWO_THRESH =
		new CnLrCallThresholds("Male Sex Chr 0:2 Threshold", "Male Sex Chr 0:2 Threshold");
	public static final CnLrCallThresholds ONE_ONE_THRESH = new CnLrCallThresholds("1:1 Threshold", "1:1 Threshold");
	public static final CnLrCallThresholds TWO_ONE_THRESH = new CnLrCallThresholds("2:1 Threshold", "2:1 Threshold");
	public static final CnLrCallThresholds TWO_TWO_THRESH = new CnLrCallThresholds("2:2 Threshold", "2:2 Threshold");
	public static final CnLrCallThresholds THREE_ONE_GAIN = new CnLrCallThresholds("3:1 Gain", "3:1 Gain");
	public static final CnLrCallThresholds FOUR_ONE_GAIN = new CnLrCallThresholds("4:1 Gain", "4:1 Gain");

	/**
	 * The lookup key for getDoubleValue and setValue; renaming it means stored values under the
	 * old name no longer match.
	 */
	public final String name;
	public final String displayName;

	private CnLrCallThresholds(String name, String displayName) {
		this.name = name;
		this.displayName = displayName;
	}
}
