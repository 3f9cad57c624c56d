/*
 * Holds a call aggregate: its sample count plus breakpoint positions, paired by index with the
 * counts of active calls.
 */
package legacy.bd.cgh.model;

public class CallAggregate {
	
	public  final String id;
	public  final int sampleCnt;
	public  final double[] positions;
	public  final int[]    values;
	
	public CallAggregate(String id, int cnt, double[] positions, int[] values) {
		this.id = id;
		this.sampleCnt = cnt;
		this.positions = positions;
		this.values = values;
	}

}
