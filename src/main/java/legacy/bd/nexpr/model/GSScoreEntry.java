/*
 * Pairs a gene symbol with a score; equality and hash use only the symbol, ignoring case and
 * score, so a hash set keeps one entry per symbol, e.g. "TP53" and "tp53" collide.
 */
package legacy.bd.nexpr.model;

import java.io.Serializable;

public class GSScoreEntry implements Serializable {

	private static final long serialVersionUID = 7765037597264585021L;
	
	private String genesymbol;
	private double score;
	
	public GSScoreEntry(String genesymbol, double score) {
		this.genesymbol = genesymbol;
		this.score = score;
	}
	
	public String geneSymbol() {
		return genesymbol;
	}
	
	public double score() {
		return score;
	}
	
	@Override
	public boolean equals(Object obj) {
		if(obj instanceof GSScoreEntry) {
			GSScoreEntry entry = (GSScoreEntry)obj;
			return genesymbol.equalsIgnoreCase(entry.geneSymbol());
		}
		else {
			return false;
		}
	}
	
	@Override
	public int hashCode() {
		// case-insensitive to match equals()
		return genesymbol.toLowerCase().hashCode();
	}
}
