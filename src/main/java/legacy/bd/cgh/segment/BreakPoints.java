/*
 * Finds the segmentation of a sequence that minimizes each segment's squared deviation from its
 * own mean plus a fixed penalty per segment, using dynamic programming over prefix sums. Each
 * entry point fills scoreUpToBreak[i], the best cost for the first i values, by trying earlier
 * breaks j, and links a Path node to the best j; the Path at the last index is then walked back to
 * give the break positions. One variant scores two parallel series with a weight, and another
 * prunes candidate breaks with a domination test.
 */
package legacy.bd.cgh.segment;

/** Goal is to identify break points within a sequence that allows using a different mean for each region. */
public class BreakPoints {

	/**
	 * Segment cost is weight times the x error plus (1-weight) times the y error, so weight 1
	 * ignores y. Only x.length positions are segmented, so y must be at least that long or the
	 * prefix lookups go out of bounds.
	 */
	public static int[] breakPoints(double[] x, double[] y, double weight, double penalty ) {
		double[] scoreUpToBreak = new double[x.length+1];
		double[][] xstats = stats(x);
		double[] xs = xstats[0];
		double[] x2s = xstats[1];
		double[][] ystats = stats(y);
		double[] ys = ystats[0];
		double[] y2s = ystats[1];
		
		Path[] breakPath = new Path[x.length+1];
		scoreUpToBreak[0] = 0; // first segment has no penalty
		breakPath[0] = new Path(0,null);
		for (int i = 1 ; i < scoreUpToBreak.length ; i++) {
			double bestScore = Double.POSITIVE_INFINITY;
			int bestInd = -1;
			for (int j = 0 ; j <i ; j++) {
				
				double xtotal = xs[i]-xs[j];
				// Sum of squares minus squared sum over count gives the squared error about the
				// run's mean; e.g. values 1 and 3 give 10 - 16/2 = 2.
				double xerror = x2s[i]-x2s[j]-xtotal*xtotal/(i-j);				
				double ytotal = ys[i]-ys[j];
				double yerror = y2s[i]-y2s[j]-ytotal*ytotal/(i-j);
				double candidateScore = weight*xerror + (1.0-weight)*yerror +  scoreUpToBreak[j];
				if (candidateScore < bestScore) {
					bestScore = candidateScore;
					bestInd = j;
				}
			}
			// The penalty is added once per segment, so a split only wins when it cuts the error
			// by more than the penalty.
			scoreUpToBreak[i] = bestScore +  penalty;			
			// Paths share their tails, so each node is O(1) and the break array is built only
			// once, at the end.
			breakPath[i] = new Path(i, breakPath[bestInd]);	
		}
		return breakPath[breakPath.length-1].extractPath();
	}
	/**
	 * Both arrays have length n+1 with index 0 zero, so any run [j,i) has sum s[i]-s[j].
	 */
	private static double[][] stats(double[] x) {
		double[] xs = new double[x.length+1];
		double[] x2s = new double[x.length+1];
		for (int i  =0 ; i < x.length ; i++) {
			double xv = x[i];
			xs[i+1] = xs[i] + xv;
			x2s[i+1] = x2s[i]+ xv*xv;
		}
		return new double[][]{xs,x2s};
	}
		
	/**
	 * Tries every j for every i, about n*n/2 evaluations; empty input returns just [0].
	 */
	public static int[] breakPoints(double[] values, double penalty) {
		double[] scoreUpToBreak = new double[values.length+1];
		double[] xs = new double[scoreUpToBreak.length];
		double[] x2s = new double[scoreUpToBreak.length];
		
		for (int i  =0 ; i < values.length ; i++) {
			xs[i+1] = xs[i] + values[i];
			x2s[i+1] = x2s[i]+ values[i]*values[i];
		}
		Path[] breakPath = new Path[values.length+1];
		scoreUpToBreak[0] = 0; // first segment has no penalty
		breakPath[0] = new Path(0,null);
		for (int i = 1 ; i < scoreUpToBreak.length ; i++) {
			double bestScore = Double.POSITIVE_INFINITY;
			int bestInd = -1;
			for (int j = 0 ; j <i ; j++) {
				
				double total = xs[i]-xs[j];
				double error = x2s[i]-x2s[j]-total*total/(i-j);				
				double candidateScore = error +  scoreUpToBreak[j];
				if (candidateScore < bestScore) {
					bestScore = candidateScore;
					bestInd = j;
				}
			}
			scoreUpToBreak[i] = bestScore +  penalty;			
			breakPath[i] = new Path(i, breakPath[bestInd]);	
		}
		return breakPath[breakPath.length-1].extractPath();
	}
	
	/**
	 * Same recurrence, but candidate starts live in a doubly linked list (next/prev), and starts
	 * judged dominated are unlinked so later i skip them. Work counters are printed to standard
	 * output.
	 */
	public static int[] breakPointsWithDomination(double[] values, double penalty) {
		double[] scoreUpToBreak = new double[values.length+1];
		double[] xs = new double[scoreUpToBreak.length];
		double[] x2s = new double[scoreUpToBreak.length];
		boolean[] dominated = new boolean[scoreUpToBreak.length]; 
		int[] next = new int[scoreUpToBreak.length];
		int[] prev = new int[scoreUpToBreak.length];
		prev[0] = -1;
		for (int i = 0 ; i < values.length ; i++) {
			xs[i+1] = xs[i] + values[i];
			x2s[i+1] = x2s[i]+ values[i]*values[i];
			next[i] = i+1;
			prev[i+1] = i;
		}
		next[values.length] = -1;
		Path[] breakPath = new Path[values.length+1];
		scoreUpToBreak[0] = 0; // first segment has no penalty
		breakPath[0] = new Path(0,null);
		int first = 0;
		// Pruning runs every round(sqrt(n)) positions, e.g. every 50 for 2500 values; it is zero
		// only for empty input, where the main loop never runs.
		int dominationTestPeriod = (int)Math.round(Math.sqrt(values.length));
		int firstDominated = 0;
		int secondDominated = 0;
		int firstDuplicateDominated = 0;
		int secondDuplicateDominated = 0;
		int overallCount = 0;
		for (int i = 1 ; i < scoreUpToBreak.length ; i++) {
			
			double bestScore = Double.POSITIVE_INFINITY;
			int bestInd = -1;
			// next[j] is read after the body, so starts unlinked during this pass are already
			// skipped.
			for (int j = first ; j <i ; j = next[j]) {
				overallCount++;
				double total = xs[i]-xs[j];
				double error = x2s[i]-x2s[j]-total*total/(i-j);				
				double candidateScore = error +  scoreUpToBreak[j];
				if (candidateScore < bestScore) {
					bestScore = candidateScore;
					bestInd = j;
				}
				if (i%dominationTestPeriod == 0) {
					// eliminate dominated break points.
					boolean shouldContinue = true;
					while (shouldContinue && next[j] < i  && next[j] >= 0) {
						shouldContinue = false;
						
						int k = next[j];
						double sx = xs[k]-xs[j];
						double s2x = x2s[k]-x2s[j];
						int nshort = k-j;
						double shortMean = sx/nshort;
						int n = i - k;
						// y is the edge of the band mean_k ± sqrt(penalty/n) that lies farther
						// from the short run's mean.
						double delta=Math.sqrt(penalty/n);						
						double mean_k = (xs[i]-xs[k])/(i-k);						
						double low = mean_k-delta;
						double high = mean_k+delta;
						double y;
						if (Math.abs(shortMean-high) > Math.abs(shortMean-low)) y = high;
						else y = low;
						// Squared error of x[j..k) about level y, expanded as n*y*y - 2*y*sum +
						// sum of squares.
						double err = nshort*y*y-2*sx*y+s2x;						
						if (scoreUpToBreak[j]+ err <= scoreUpToBreak[k]) {
							if (!dominated[k]) {
								dominated[k] = true;
								firstDominated++;
							} else {
								firstDuplicateDominated++;
							}
							shouldContinue = true;
							next[j] = next[k];
							if (next[j] != -1) prev[next[j]] = j;
						}						
					}					
					shouldContinue = true;
					// Backward test: y is the short run's mean clamped into the band, and the
					// preceding start k is dropped when its score plus that error reaches
					// scoreUpToBreak[j].
					while (shouldContinue && prev[j] != -1) {
						shouldContinue = false;
						
						int k = prev[j];
						double sx = xs[j]-xs[k];
						double s2x = x2s[j]-x2s[k];
						int nshort = j-k;
						double shortMean = sx/nshort;
						int n = i - k;
						double delta=Math.sqrt(penalty/n);						
						double mean_k = (xs[i]-xs[k])/(i-k);						
						double low = mean_k-delta;
						double high = mean_k+delta;
						double y;
						if (low <=shortMean && shortMean <= high) y = shortMean;
						else if (shortMean < low) y = low;
						else y = high;
						double err = nshort*y*y-2*sx*y+s2x;						
						if (scoreUpToBreak[k]+ err >= scoreUpToBreak[j]) {
							if (!dominated[k]) {
								dominated[k] = true;
								secondDominated++;
							} else {
								secondDuplicateDominated++;
							}
							shouldContinue = true;
							prev[j] = prev[k];
							if (prev[j] != -1) {
								next[prev[j]] = j;
							} else {
								// k was the list head, so later walks start at j.
								first = j;
							}
						}						
					}				
				}
			}
			
			scoreUpToBreak[i] = bestScore +  penalty;			
			breakPath[i] = new Path(i, breakPath[bestInd]);	
		}
		int count = 0;
		for (int i  =0 ; i < dominated.length ; i++) if (dominated[i]) count++;
		System.out.println("dominated count:"+count);
		System.out.println("first dominated : "+firstDominated);
		System.out.println("second dominated : "+secondDominated);
		System.out.println("first duplicate dominated : "+firstDuplicateDominated);
		System.out.println("second duplicate dominated : "+secondDuplicateDominated);
		System.out.println("total examined : "+overallCount);
		System.out.println("possible: "+((long)values.length)*values.length);
		System.out.print("fraction computed :"+((double)overallCount)/(((long)values.length)*values.length));
		return breakPath[breakPath.length-1].extractPath();
	}
	
	
	private static class Path {
		int bp;
		Path previous;	
		Path(int bpval,  Path prev) {
			bp = bpval;
			previous = prev;
		}
		/**
		 * Counts the chain, then fills from the end so positions come out ascending; e.g. chain 10
		 * -> 4 -> 0 gives [0, 4, 10].
		 */
		int[] extractPath() {
			int count = 1;
			Path current = previous;
			while (current!=null) {
				count++;
				current = current.previous;
			}
			int[] result = new int[count];
			current = this;
			for (int i = result.length-1 ; i >=0 ; i--){
				result[i] = current.bp;
				current = current.previous;
			}
			return result;
		}
	}

	public static void main(String[] args) {
		compoundTest();
	}
	
	/**
	 * Offsets 0 and 0.25 alternate over five regions of 500, added to vals1 and subtracted from
	 * vals2, so both series shift at 500, 1000, 1500 and 2000.
	 */
	private static void compoundTest() {
		int count = 500;
		int n = 5;
		double[] vals1 = new double[n*count];
		double[] vals2 = new double[n*count];
		for (int region = 0 ; region < n ; region++) {
			int base = region*count;
			double offset = region%2 == 0 ? 0.0 :0.25; 
			for (int i = 0 ; i < count ; i++) {
				vals1[i+base] = offset + Math.random();
				vals2[i+base] = Math.random()-offset;
			}
		}
		double penalty = 1;
		long start =System.currentTimeMillis();
		int[] bps = breakPoints(vals1,vals2, .5, penalty); 
		for (int i = 0 ; i < bps.length ; i++) {
			System.out.println(bps[i]);
		}
		long end = System.currentTimeMillis();
		System.out.println("total time = "+((end-start)/1000.0));
	}
	/**
	 * Times the pruned search against the full search on the same 10000 values.
	 */
	private static void simpleTest() {
		int count = 2000;
		int n = 5;
		double[] vals = new double[n*count];
		for (int region = 0 ; region < n ; region++) {
			int base = region*count;
			double offset = region%2 == 0 ? 0.0 :0.25; 
			for (int i = 0 ; i < count ; i++) {
				vals[i+base] = offset + Math.random();			
			}
		}
		double penalty = 20;
		long start =System.currentTimeMillis();
		int[] bps = breakPointsWithDomination(vals,penalty); 
		for (int i = 0 ; i < bps.length ; i++) {
			System.out.println(bps[i]);
		}
		long end = System.currentTimeMillis();
		System.out.println("total time = "+((end-start)/1000.0));
		
		bps = breakPoints(vals,penalty);
		long secondEnd = System.currentTimeMillis();
		for (int i = 0 ; i < bps.length ; i++) {
			System.out.println(bps[i]);
		}
		System.out.println("brute force = "+((secondEnd-end)/1000.0));
	} 
	
}
