package legacy.bd.math;

import java.util.List;

/**
 * A continuous-time Markov process with states 0 (down) and 1 (up), switching from 0 to 1 at
 * rate01 and from 1 to 0 at rate10.
 */
public class TwoStateMarkovProcess {
	final double rate01;
	final double rate10;

	public TwoStateMarkovProcess(double rate01, double rate10) {
		this.rate01 = rate01;
		this.rate10 = rate10;
	}

	/**
	 * Maximum likelihood rates from observed trajectories: for each state, the number of switches
	 * out of it over the total time spent in it.
	 */
	public static TwoStateMarkovProcess create(List<Trajectory> trajectories) {
		double[] time = new double[2];
		int[] switches = new int[2];
		for (Trajectory t : trajectories) {
			// Stays alternate from the starting state, so state flips after each one.
			int state = t.upFirst ? 1 : 0;
			for (int i = 0; i < t.durations.length; i++) {
				time[state] += t.durations[i];
				// the last stay ends with a switch only when the trajectory is not cut off there
				if (i < t.durations.length - 1 || !t.endCensored)
					switches[state]++;
				state = 1 - state;
			}
		}
		// Rate = switches / time in the state; 2 switches out of state 0 over time 10 give rate01
		// 0.2.
		return new TwoStateMarkovProcess(switches[0] / time[0], switches[1] / time[1]);
	}

	/**
	 * Long-run probability of state 0.
	 */
	public double state0SteadyState() {
		// E.g. rate01 0.2 and rate10 0.3 give 0.6.
		return rate10 / (rate01 + rate10);
	}

	/**
	 * Probability of state 0 after time dt, given the probability p0 of state 0 at the start.
	 */
	public double state0Probability(double p0, double dt) {
		double steady = state0SteadyState();
		// The gap to the steady state decays at rate01 + rate10; dt 0 returns p0.
		return steady + (p0 - steady) * Math.exp(-(rate01 + rate10) * dt);
	}

	/**
	 * An observed path: the stays, alternating between the states and starting in state 1 when
	 * upFirst is set. When endCensored is set the observation stops during the last stay, so that
	 * stay ends with no switch.
	 */
	public static class Trajectory {
		final boolean upFirst;
		final double[] durations;
		final boolean endCensored;

		public Trajectory(boolean upFirst, double[] durations, boolean endCensored) {
			this.upFirst = upFirst;
			// The durations array is kept as given.
			this.durations = durations;
			this.endCensored = endCensored;
		}
	}
}
