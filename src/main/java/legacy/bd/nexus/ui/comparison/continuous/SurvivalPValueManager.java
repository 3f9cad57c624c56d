/*
 * Gives the base PValueManager survival scorers, which all share one set of times and censoring
 * flags, with times.length as the item count.
 */
package legacy.bd.nexus.ui.comparison.continuous;

public class SurvivalPValueManager extends PValueManager {

	private double[] deathTimes;
	private boolean[] isCensored;
	
	public SurvivalPValueManager(double[] times, boolean[] censored, int maxPermutations) {
		super(times.length, maxPermutations);
		this.deathTimes = times;
		this.isCensored = censored;
	}
	
	@Override
	protected PValuer createPValuer(int selectedCount, int maxPermutations) {
		return new SurvivalPValuer(deathTimes, isCensored, selectedCount, maxPermutations);
	}
	
}
