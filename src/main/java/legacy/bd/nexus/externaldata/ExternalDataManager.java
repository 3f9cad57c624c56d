package legacy.bd.nexus.externaldata;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/**
 * The external data sets of a project, kept as files in the project's "externaldata" folder.
 */
public class ExternalDataManager {
	public static final String DIR = "externaldata";

	private final File dir;
	private final List<ExternalData> data = new ArrayList<ExternalData>();

	public ExternalDataManager(File projectRoot) {
		dir = new File(projectRoot, DIR);
		// Only ".txt" files count as data sets. When the folder does not exist, listFiles gives
		// null and the project starts with none.
		File[] files = dir.listFiles((d, name) -> name.endsWith(".txt"));
		if (files != null) {
			// listFiles returns files in no set order. Sorting keeps the order of data sets, and
			// so of the gene table columns, the same on every open.
			Arrays.sort(files);
			for (File f : files) {
				data.add(new ExternalData(f));
			}
		}
	}

	public List<ExternalData> getData() {
		return data;
	}

	/**
	 * The data set of the given type, or null.
	 */
	public ExternalData getData(String type) {
		for (ExternalData ed : data) {
			if (ed.getType().equals(type)) {
				return ed;
			}
		}
		return null;
	}

	/**
	 * Copies the file into the project and adds it as a data set named after the file, replacing
	 * a data set of that name.
	 */
	public ExternalData load(File source) throws IOException {
		dir.mkdirs();
		// The copy always ends in ".txt" so the constructor finds it again on the next open: "a"
		// is stored as "a.txt", while "a.txt" is kept as is.
		File target = new File(dir, source.getName().endsWith(".txt") ? source.getName() : source.getName() + ".txt");
		Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		ExternalData ed = new ExternalData(target);
		ExternalData old = getData(ed.getType());
		if (old != null) {
			// A set reloaded under an existing name keeps its place in the list.
			data.set(data.indexOf(old), ed);
		} else {
			data.add(ed);
		}
		return ed;
	}

	public void remove(ExternalData ed) {
		data.remove(ed);
		ed.file().delete();
		// Also deletes the set's ".selected" file, which is named after its type.
		new File(dir, ed.getType() + ".selected").delete();
	}

	/**
	 * For each gene, its log ratio in every active comparison; null when no comparison is active.
	 */
	public TableModel geneInfoTableModel(final List<String> genes) {
		final List<ExternalData> sets = new ArrayList<ExternalData>();
		final List<ExternalComparison> comps = new ArrayList<ExternalComparison>();
		for (ExternalData ed : data) {
			// Each selected comparison adds one column. sets and comps grow together, so
			// sets.get(c) is always the data set of comps.get(c).
			for (String name : ed.selectedItemNames()) {
				sets.add(ed);
				comps.add(ed.getByName(name));
			}
		}
		if (comps.isEmpty()) {
			return null;
		}
		return new AbstractTableModel() {
			public int getRowCount() {
				return genes.size();
			}

			public int getColumnCount() {
				return comps.size();
			}

			public String getColumnName(int c) {
				return sets.get(c).getType() + " " + comps.get(c).getName() + " Log Ratio";
			}

			public Class<?> getColumnClass(int c) {
				return Double.class;
			}

			public Object getValueAt(int r, int c) {
				double lr = comps.get(c).getDifferentialData(genes.get(r)).getLogRatio();
				// A NaN log ratio is shown as an empty cell.
				return Double.isNaN(lr) ? null : lr;
			}
		};
	}
}
