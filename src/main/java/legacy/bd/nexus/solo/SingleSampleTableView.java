/*
 * Builds the scrollable file table for one sample. It uses the ImaGene model and replicate adder
 * when the sample's processing type is "ImaGene", and SampleTableModel with SampleTable otherwise.
 * The model is wrapped in a TableSorter shown by a JXTable with its own sorting turned off, and
 * the last column gets a Forward/Reverse drop-down editor. Callers place the scroll pane from
 * getTableView and pass replicate requests through addReplicate.
 */
package legacy.bd.nexus.solo;

import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JScrollPane;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import legacy.bd.nexus.data.Sample;
import legacy.bd.ui.table.TableSorter;

import org.jdesktop.swingx.JXTable;

/*
 * The table used in nexus-solo for display the samples in a single sample
 */
public class SingleSampleTableView {

	private TableSorter sorter;	
	private JXTable table;
	private ReplicateAdder sampleTable;
	private Sample sample;
	private boolean isEditable;
	private TableModel tablemodel;
	private JScrollPane sp;

	public SingleSampleTableView(Sample sample, boolean isEditable) {
		this.sample = sample;
		this.isEditable = isEditable;

		initComponents();
	}

	private void initComponents() {
		if(!"ImaGene".equals(sample.processingType())) {
			this.tablemodel = new SampleTableModel(sample, isEditable);
			this.sampleTable = new SampleTable((SampleTableModel) tablemodel);
		} else {
			this.tablemodel = new ImaGeneSampleTableModel(sample, isEditable);
			this.sampleTable = new ImaGeneSampleTable((ImaGeneSampleTableModel) tablemodel);
		}

		this.sorter = new TableSorter(tablemodel);
		this.table = new JXTable(sorter);
		// JXTable's own sorting is off; the TableSorter is linked to the table header instead.
		this.table.setSortable(false);

		((TableSorter) this.table.getModel()).setTableHeader(this.table
				.getTableHeader());

		// The last column is treated as the direction column; in SampleTableModel that is
		// "Direction", the only column it lets be edited.
		TableColumn directionColumn = this.table.getColumnModel().getColumn(
				tablemodel.getColumnCount() - 1);
		
		JComboBox comboBox = new JComboBox();
		comboBox.addItem(SampleTableModel.FORWARD);
		comboBox.addItem(SampleTableModel.REVERSE);
		// The chosen item string becomes the cell value, matching the FORWARD and REVERSE
		// constants that setValueAt compares against.
		directionColumn.setCellEditor(new DefaultCellEditor(comboBox));
		
		Rectangle rect = this.table.getVisibleRect();
		sp = new JScrollPane(this.table);
		sp.setPreferredSize(new Dimension((int) rect.getWidth(),(int) rect.getHeight()));
	}

	public void addTableModelListener(TableModelListener listener) {
		// Listeners attach to the underlying model rather than the sorter, so they receive the
		// model's own change events.
		this.tablemodel.addTableModelListener(listener);

	}
	
	public JXTable getTable() {
		return this.table;
	}

	public JScrollPane getTableView() {
		return sp;
	}
	
	public void addReplicate() {
		this.sampleTable.addReplicate();
	}
}
