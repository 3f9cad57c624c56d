/*
 * Holds one chromosome's calls as a flat array that alternates start and end positions, with a
 * cursor for walking them in order. startScan resets the cursor, state reports whether the next
 * value is a start, an end or past the last one, and nextPositon returns that value and advances.
 * compareTo orders lists by their start positions.
 */
package legacy.bd.cgh.model;

import java.util.Random;

import legacy.bd.ui.Formatter;

public class CallRegionList implements Comparable<CallRegionList> {

	public static final int START = 0;
	public static final int END = 1;
	public static final int FINISHED = -1;
	public final String chromName;
	
	public final double[] startsAndEnds;

	private int scanPos;
	
	public CallRegionList(String chrName, double[] aray) {
		this.chromName = chrName;
		this.startsAndEnds = aray;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder(chromName); sb.append(":");
		for(int i = 0; i < startsAndEnds.length; i+=2) {
			if(i!=0) sb.append(", ");
			sb.append(Formatter.nf.format(Math.round(startsAndEnds[i]))); sb.append("-");
			sb.append(Formatter.nf.format(Math.round(startsAndEnds[i+1])));
		}
		return sb.toString();
	}

	public int compareTo(CallRegionList o) {
		// Lists with no calls sort after the others. Otherwise starts are compared pair by pair,
		// and when one list's starts are a prefix of the other's, the shorter list sorts later;
		// only the sign of the result carries meaning.
		if(this.startsAndEnds.length == 0) return 1;
		if(o.startsAndEnds.length == 0) return -1;
		int minLen = Math.min(this.startsAndEnds.length, o.startsAndEnds.length);
		// Stepping by two visits only the start of each pair, so ends do not affect the ordering.
		for(int ind = 0; ind < minLen; ind+=2) {
			int stComp = Double.compare(startsAndEnds[ind], o.startsAndEnds[ind]);
			if(stComp != 0) return stComp;
		}
		return this.startsAndEnds.length == o.startsAndEnds.length ? 0 : 
			(this.startsAndEnds.length < o.startsAndEnds.length) ? 1 : -2; 
	}

	public void startScan() {
		this.scanPos = 0;
	}
	
	public int state() {
		// Even positions are starts and odd positions are ends. Example: for [10, 20, 30, 40], the
		// state before each nextPositon call after startScan is START, END, START, END, and then
		// FINISHED.
		return (scanPos >= this.startsAndEnds.length) ? FINISHED : (scanPos % 2);
	}
	
	public double nextPositon() {
		if(scanPos < this.startsAndEnds.length) return startsAndEnds[scanPos++];
		else throw new IllegalStateException();
	}
	
	public static void main(String[] args) {
		int size = 60000000;
		long mills = 0L;
		int[] ints = new int[size];
		double[] doubs = new double[size];
		Random rnd = new Random(754L);
		for(int i=0; i < size; i++) {
			doubs[i] = 10000 * rnd.nextDouble();
			ints[i] = (int) Math.round(doubs[i]);
		}
		
		mills = System.currentTimeMillis();
		for(int i=0; i<size;i++){ doubs[i] = 3 * ints[i] + 10; }
		long intTime = System.currentTimeMillis() -mills;
		
		mills = System.currentTimeMillis();
		for(int i=0; i<size;i++){ doubs[i] = 3 * doubs[i] + 10; }
		long doubleTime = System.currentTimeMillis() -mills;
		

		System.out.println("doubles : " + doubleTime);
		System.out.println("integer :" + intTime);
	}
	
}
