package legacy.bd.nexus.ui.vis;

/** An object that can display just one chromosome. */
public interface GenomeChromosomeObject {
	/**
	 * A null chromosome means the whole genome is displayed.
	 */
	public void setChromosome(String chromosome);
}
