/*
 * Hidden Markov model with one fixed transition matrix and prior vector, doing max-over-states
 * steps in log space.
 */
package legacy.bd.cgh.segment;

public class StandardHMM extends HMM{
	private final double[][] trans;
	private final double[] priors;
	public StandardHMM(double[][] trans, double[] priors){
		this.trans = trans;
		this.priors = priors;
	}
	/**
	 * For each state i keeps the best current[j] plus log trans[j][i]; results go to a buffer
	 * first so later states still read the old scores. ind is ignored because transitions are
	 * fixed.
	 */
	protected void logMaxStep(double[] current, int ind){
		double[] bests = new double[current.length];
		for(int i=0; i<current.length; i++){
			double best = Double.NEGATIVE_INFINITY;
			for(int j=0; j<current.length; j++){
				double newVal = current[j] + Math.log(trans[j][i]);
				if(newVal>best) best = newVal;
			}
			bests[i] = best;
		}
		System.arraycopy(bests, 0, current, 0, bests.length);
	}
	/**
	 * Same, but maximizes over successors using trans[i][j].
	 */
	protected void logReverseMaxStep(double[] current, int ind){
		double[] bests = new double[current.length];
		for(int i=0; i<current.length; i++){
			double best = Double.NEGATIVE_INFINITY;
			for(int j=0; j<current.length; j++){
				double newVal = current[j] + Math.log(trans[i][j]);
				if(newVal>best) best = newVal;
			}
			bests[i] = best;
		}
		System.arraycopy(bests, 0, current, 0, bests.length);
	}

	protected double[] prior(){
		return priors;
	}
}
