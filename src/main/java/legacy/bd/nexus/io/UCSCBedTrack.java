/*
 * Reads a BED-style tab file into a table whose rows are sorted by chromosome index, then start,
 * then end. That table is turned into a region list labelled by name and into a gene list view,
 * which is colored per row when an item color column exists. A bad or empty file makes read show a
 * message and return null, which leaves data null and isValid false. The other public methods
 * dereference data, so they assume a valid track. Rows with a negative chromosome index stay in
 * the table but are dropped from both the region list and the color list, which keeps the two
 * index-aligned.
 */
package legacy.bd.nexus.io;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.nexus.ui.GeneListElement;
import legacy.bd.ui.UIClient;
import legacy.bd.ui.UIUtil;
import legacy.bd.util.Algorithms;
import legacy.bd.util.Array;
import legacy.bd.util.dtable.DCol;
import legacy.bd.util.dtable.DRow;
import legacy.bd.util.dtable.DTable;
import legacy.bd.util.dtable.DoubleCol;
import legacy.bd.util.dtable.IntCol;
import legacy.bd.util.dtable.ObjectCol;
import legacy.bd.util.dtable.StringCol;

public class UCSCBedTrack {

    /**
     * Splits the full color list into per-chromosome lists with entries.partition. It then
     * switches currentColors whenever the shown chromosome changes, so getColor indexes into the
     * list for the current view.
     */
    private static class ColoredGeneListElement extends GeneListElement {
        List<Color> allColors;
        Map<Integer, List<Color>> geneColors;
        List<Color> currentColors;

        ColoredGeneListElement(OrganismInfo org, ValuedGenome<String> entries, List<Color> colors) {
            super(org, entries);
            allColors = colors;
            geneColors = entries.partition(colors);
            currentColors = allColors;
        }

        @Override
        protected void setChromosomeStructures() {
            super.setChromosomeStructures();
            // A null chrom means the whole genome is shown, so indices refer to the full color
            // list.
            if (chrom == null) {
                currentColors = allColors;
            }
            else {
                // The per-chromosome lists are keyed by the chromosome index that chrToIndex
                // returns.
                currentColors = geneColors.get(ChromosomeRegion.chrToIndex(chrom));
            }
        }

        @Override
        protected Color getColor(int ind) {
            return currentColors.get(ind);
        }
    }

    private static final String ITEM_RGB = "ItemRGB";

    private OrganismInfo organism;
    private DTable data;

    public UCSCBedTrack(OrganismInfo org, File f) {
        this.organism = org;
        DTable notSorted = read(f);
        if (notSorted != null) {
            data = sort(notSorted);
        }
    }

    public boolean isValid() {
        return data != null;
    }

    /**
     * Uses columns 0 to 3 as chromosome index, start, end and name. Call this only when isValid is
     * true, because data is null otherwise.
     */
    public ValuedRegionList<String> createValuedRegionList() {
        ValuedRegionListBuilder<String> list = ValuedRegionLists.create();
        for (int i = 0; i < data.rows(); i++) {
            DRow r = data.row(i);
            if (r.intValue(0) >= 0) {
                list.add(ValuedRegions.create(r.intValue(0), r.doubleValue(1), r.doubleValue(2), r.stringValue(3)));
            }
        }
        return list.extract();
    }

    public GeneListElement createView() {
        ValuedRegionList<String> list = createValuedRegionList();
        // The color column exists only when the first data line had at least nine fields, since
        // read creates only as many columns as that line has fields.
        DCol col = data.col(ITEM_RGB);
        if (col == null) {
            return new GeneListElement(organism, new ValuedGenome<String>(list));
        }
        else {
            ArrayList<Color> colors = new ArrayList<Color>(col.rows());
            for (int i = 0; i < col.rows(); i++) {
                // Rows left out of the region list are left out here too, so indices stay aligned.
                if (data.intValue(i, 0) < 0) {
                    continue;
                }
                colors.add((Color)col.value(i));
            }
            return new ColoredGeneListElement(organism, new ValuedGenome<String>(list), colors);
        }
    }

    /**
     * The comparator compares row indices rather than rows. Sorting the index array therefore
     * gives the new order, and subTable builds the sorted copy. Start and end differences are
     * reduced to their sign because casting a difference such as 0.5 straight to int would give 0
     * and tie the rows.
     */
    private static DTable sort(DTable t) {
        Algorithms.IntComparator comp = new Algorithms.IntComparator() {
            @Override
            public int compare(int val1, int val2) {
                int cd = t.intValue(val1, 0) - t.intValue(val2, 0);
                if (cd != 0) {
                    return cd;
                }
                double sd = t.doubleValue(val1, 1) - t.doubleValue(val2, 1);
                if (sd != 0) {
                    return (int)Math.signum(sd);
                }
                double ed = t.doubleValue(val1, 2) - t.doubleValue(val2, 2);
                return (int)Math.signum(ed);
            }
        };
        int[] inds = Array.indArray(t.rows());
        Algorithms.sortInPlace(inds, comp);
        return t.subTable(inds);
    }

    /**
     * Columns follow the standard BED field order. Only lines starting with "chr" count as data,
     * so header, track and comment lines are ignored. The first data line fixes the table width,
     * and any later line with a different field count shows a message and returns null. Column 0
     * holds the chromosome index, and every other field is passed to row.set as a String. An
     * IOException is rethrown wrapped in a RuntimeException.
     */
    public static DTable read(File f) {
        List<DCol> cols = new ArrayList<DCol>();
        cols.add(new IntCol("Chromosome"));
        cols.add(new DoubleCol("Start"));
        cols.add(new DoubleCol("End"));
        cols.add(new StringCol("Name"));
        cols.add(new DoubleCol("Score"));
        cols.add(new StringCol("Strand"));
        cols.add(new DoubleCol("ThickStart"));
        cols.add(new DoubleCol("ThickEnd"));
        cols.add(new ObjectCol(ITEM_RGB));
        cols.add(new IntCol("BlockCount"));
        cols.add(new StringCol("BlockSizes"));
        cols.add(new StringCol("BlockStarts"));

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(f));

            DTable result = null;

            int lineNumber = 0;
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                lineNumber++;

                if (line.startsWith("chr")) {
                    String[] entries = line.split("\t");

                    if (result == null) {
                        // For example, a first data line with four fields gives the columns
                        // Chromosome, Start, End and Name.
                        result = new DTable(cols.subList(0, entries.length));
                    }

                    // The row is added before the length check, but on a mismatch the whole table
                    // is discarded anyway.
                    DRow row = result.addRow();

                    if (entries.length != result.cols()) {
                        showBadFileMessage(f, "Line " + lineNumber + " is not complete");
                        return null;
                    }

                    row.set(0, ChromosomeRegion.chrToIndex(entries[0]));

                    for (int i = 1; i < entries.length; i++) {
                        row.set(i, new String(entries[i]));
                    }
                }
            }

            if (result == null) {
                showBadFileMessage(f, "The file seems to be empty");
                return null;
            }
            else {
                // Color strings are replaced by Color objects here, before the table is trimmed
                // and locked.
                correctColors(result);
                result.trimToSize();
                result.lock();
                return result;
            }
        }
        catch (IOException ioe) {
            throw new RuntimeException(ioe);
        }
        finally {
            if (reader != null) {
                try {
                    reader.close();
                }
                catch (IOException e) {

                }
            }
        }
    }

    /**
     * The message runs on the event thread and this call waits for it, so the message is
     * dispatched before read returns null.
     */
    private static void showBadFileMessage(final File f, final String msg) {
        UIUtil.runOnEventThreadAndWait(new Runnable() {
            @Override
            public void run() {
                UIClient.getInstance().displayMessage("Bad BED file : " + f.getAbsolutePath() + ".\n" + msg);
            }
        });
    }

    /**
     * Parses an "r,g,b" string, optionally wrapped in double quotes, into a packed 0xRRGGBB int. A
     * null string, a part count other than three, or a non-integer part all give 0. For example,
     * "255,0,0" gives 255<<16 = 16711680. Equal packed values share one Color instance through the
     * map.
     */
    private static void correctColors(DTable table) {
        DCol col = table.col(ITEM_RGB);
        if (col != null) {
            Map<Integer, Color> colors = new HashMap<Integer, Color>();
            for (int i = 0; i < col.rows(); i++) {
                String s = col.stringValue(i);
                int color;
                if (s == null) {
                    color = 0;
                }
                else {
                    // For example, "\"0,128,0\"" becomes 0,128,0, which packs to 128<<8 = 32768.
                    if (s.startsWith("\"") && s.endsWith("\"")) {
                        s = s.substring(1, s.length() - 1);
                    }
                    String[] subs = s.split(",");
                    if (subs.length == 3) {
                        try {
                            int r = Integer.parseInt(subs[0]);
                            int g = Integer.parseInt(subs[1]);
                            int b = Integer.parseInt(subs[2]);
                            color = (r << 16) | (g << 8) | b;
                        }
                        catch (NumberFormatException nfe) {
                            color = 0;
                        }
                    }
                    else {
                        color = 0;
                    }
                }
                Color c = colors.get(color);
                if (c == null) {
                    c = new Color(color);
                    colors.put(color, c);
                }
                col.set(i, c);
            }
        }
    }
}
