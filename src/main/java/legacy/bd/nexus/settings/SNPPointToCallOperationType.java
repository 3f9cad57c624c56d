package legacy.bd.nexus.settings;

/**
 * An analysis operation that segments and calls copy number and B allele frequencies together, so
 * it is offered only for SNP arrays.
 */
public abstract class SNPPointToCallOperationType extends PointToCallOperationType {

	/**
	 * Adds nothing; the type itself marks an operation as SNP-only.
	 */
	public SNPPointToCallOperationType(String name) {
		super(name);
	}
}
