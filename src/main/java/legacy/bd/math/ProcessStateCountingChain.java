/*
 * Computes, for a two-state Markov process observed at a list of times, the probability
 * distribution of how many of those times find it in state 1. countProbability starts from the
 * steady-state split, steps through the times with advance and swaps two buffers after each step.
 * The transition probabilities for each time gap come from the process.
 */
package legacy.bd.math;

public class ProcessStateCountingChain {
	TwoStateMarkovProcess process;
	
	public ProcessStateCountingChain(TwoStateMarkovProcess mp) {
		process = mp;
	}
	
	/**
	 * For each k, the probability that the process is in state 1 at exactly k of the given times.
	 * The state matrices are indexed by current state first and by that count second.
	 */
	public double[] countProbability(double[] ts) {
		double[][] currentState = new double[2][ts.length+1];
		double[][] nextState = new double[2][ts.length+1];
		
		double S0prob = process.state0SteadyState();
		currentState[0][0] = S0prob;
		currentState[1][0] = 1-S0prob;
		
		double previousTime, dt, s0NewGivenS0, s0NewGivenS1;
		
		// The first gap is zero, since it is measured from ts[0] itself.
		if (ts.length > 0) {
			previousTime = ts[0];
			for (int i = 0; i < ts.length; i++) {
				dt = ts[i] - previousTime;
				s0NewGivenS0 = process.state0Probability(1, dt);
				s0NewGivenS1 = process.state0Probability(0, dt);
				advance(currentState, s0NewGivenS0, s0NewGivenS1, i, nextState);
				previousTime = ts[i];
				// The buffers are swapped to reuse arrays; entries above the written range stay
				// zero because the reused buffer was only filled at lower counts.
				double[][] temp = currentState;
				currentState = nextState;
				nextState = temp;
			}
		}
		
		double[] result = new double[ts.length+1];
		for (int i = 0; i < result.length; i++) {
			result[i] = currentState[0][i]+currentState[1][i];
		}		
		return result;
	}
	
	/**
	 * max is the largest count reachable before this step. Staying in or moving to state 0 keeps
	 * the count, while moving to state 1 adds one, so row 1 is shifted up one index and its count
	 * 0 is impossible.
	 */
	private void advance(double[][] currentState, double s0NewGivenS0, double s0NewGivenS1, int max, double[][] nextState) {
		for (int i = 0; i <= max; i++) {
			nextState[0][i] = currentState[0][i] * s0NewGivenS0 + currentState[1][i] * s0NewGivenS1;
		}
		double s1NewGivenS0 = 1-s0NewGivenS0;
		double s1NewGivenS1 = 1-s0NewGivenS1;
		nextState[1][0] = 0;
		for (int i = 0; i <= max; i++) {
			nextState[1][i+1] = currentState[0][i] * s1NewGivenS0 + currentState[1][i] * s1NewGivenS1;
		}
	}
	
	public static void main(String[] args) {
		ProcessStateCountingChain ch = new ProcessStateCountingChain(new TwoStateMarkovProcess(0.0001, 0.0001));
		double[] vals = ch.countProbability(new double[]{1, 2, 5, 9, 11});
		for (int i = 0; i < vals.length; i++) {
			System.out.println( "" + i + "\t" + vals[i]);
		}
	}
	
	
	
}
