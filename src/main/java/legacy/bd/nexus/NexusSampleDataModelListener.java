package legacy.bd.nexus;

/**
	Listens for changes made to the sample data model.
*/
public interface NexusSampleDataModelListener {

	void factorAdded(String factor);
	/**
	 * Callback for changes to the sample data model.
	 */
	void dataChanged();
	void structureChanged();
	void updateStructure(boolean fireEvent);	
}
