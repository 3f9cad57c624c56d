/*
 * Shows each enrichment table of a CghGoGseaModel as a tab, applying the column visibility and
 * sort order kept in the enrichment options, colouring the term column blue and opening a term
 * viewer when a term cell is clicked. setFrame then installs the action panel and widens the
 * tables once to fill the frame.
 */
package legacy.bd.nexus.ui.cghgsea;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.Action;
import javax.swing.JFrame;

import legacy.bd.nexus.options.OptionsData;
import legacy.bd.nexus.ui.TermViewer;
import legacy.bd.ui.TabbedTableViewer;
import legacy.bd.ui.UIUtil;
import legacy.bd.ui.table.TableSorter;
import legacy.bd.util.Pair;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.ColorHighlighter;
import org.jdesktop.swingx.decorator.HighlightPredicate;
import org.jdesktop.swingx.decorator.Highlighter;
import org.jdesktop.swingx.decorator.HighlighterFactory;
import org.jdesktop.swingx.table.TableColumnExt;

public class CghGoGseaTabs extends TabbedTableViewer
{
    CghGoGseaModel gseaModel;

    private boolean rescaled;

    public CghGoGseaTabs(CghGoGseaModel gseaModel)
    {
        super("CGH GO Enrichment");

        this.gseaModel = gseaModel;

        // The tables come from buildTableModels, so it must have finished before this viewer is
        // built.
        CghGoGseaTableModel[] models = gseaModel.getTableModels();
        for (final CghGoGseaTableModel model : models)
        {
            int index = addTable(model.getTabname(), model);
            final JXTable table = tables.get(index);

            table.setAutoResizeMode(JXTable.AUTO_RESIZE_OFF);

            // Columns are found by their header names, so the names used here must match those
            // built in CghGoGseaModel.
            int termCol = table.getColumn(CghGoGseaTableModel.TERM).getModelIndex();

            //set the column width for the ontology term - make it a little wider
            table.getColumnExt(termCol).setPreferredWidth(100);

            EnrichmentOptions eOptions = OptionsData.getInstance().getEnrichmentOptions();
            List<String> selectedCols = eOptions.getSelectedColumns();
            TableColumnExt tc;
            // Each score and p-value column is shown only if its exact name is in the selected
            // list; a name not in the table is passed over by the null check.
            for (String s : CghGoGseaModel.measurementName) {
                tc = table.getColumnExt(s + " " + CghGoGseaModel.PVALUE);
                if (tc != null)
                    tc.setVisible(selectedCols.indexOf(s + " " + CghGoGseaModel.PVALUE) >= 0);

                tc = table.getColumnExt(s + " " + CghGoGseaModel.SCORE);
                if (tc != null)
                    tc.setVisible(selectedCols.indexOf(s + " " + CghGoGseaModel.SCORE) >= 0);
            }
            // A sort column is applied only when it is also selected for display. Stored state 0
            // (ascending in the options) becomes sorter status 1, and any other value becomes -1.
            Pair<String, Integer> primaryCol = eOptions.getPrimaryColumn();
            Pair<String, Integer> secondaryCol = eOptions.getSecondaryColumn();
            boolean updateTable = false;
            // sorting status: 1 ascending, -1 descending
            if (primaryCol != null && selectedCols.indexOf(primaryCol.first) >= 0) {
                int pColIndex = table.getColumn(primaryCol.first).getModelIndex();
                ((TableSorter)table.getModel()).setSortingStatus(
                    pColIndex, (primaryCol.second == 0) ? 1 : -1);
                updateTable = true;
            }
            if (secondaryCol != null && selectedCols.indexOf(secondaryCol.first) >= 0) {
                int pColIndex = table.getColumn(secondaryCol.first).getModelIndex();
                ((TableSorter)table.getModel()).setSortingStatus(
                    pColIndex, (secondaryCol.second == 0) ? 1 : -1);
                updateTable = true;
            }

            // The data-changed event fires only when a sort was set, so the view redraws in sorted
            // order.
            if ( updateTable )
                ((TableSorter)table.getModel()).fireTableDataChanged();

            // A null background with a blue foreground marks the clickable term cells while
            // keeping the striped background.
            ColorHighlighter ch = new ColorHighlighter(new HighlightPredicate.ColumnHighlightPredicate(
                new int[] {termCol}), null, Color.BLUE);

            table.setHighlighters(
                new Highlighter[]{HighlighterFactory.createSimpleStriping(HighlighterFactory.QUICKSILVER),
                ch});

            table.addMouseListener(new MouseAdapter()
            {
                public void mouseClicked(MouseEvent evt)
                {
                    displayTermDetails(table, evt.getPoint(), model.getTabname());
                }
            });
        }
    }

    /**
     * Replaces the second default action with the caller's close action, then widens columns to
     * the frame's current width.
     */
    public void setFrame(JFrame frame, Action closeAction)
    {
        this.frame = frame;
        frame.setTitle(title);

        Action[] actions = getActions();
        actions[1] = closeAction;	// replace the default close action with the one passed in
        frame.add(UIUtil.createActionPanel(actions, true, 15), BorderLayout.SOUTH);

        rescaleTableColumns(frame.getSize().width);
    }

    /**
     * May run only once. The frame width less 3.5 times vertBarWidth, truncated to an int, is the
     * target; any narrower table gives the difference to its first view column. For example, a
     * 1000 wide frame with vertBarWidth 16 leaves 944, so a 700 wide table gains 244 there.
     */
    protected void rescaleTableColumns(int frameWidth)
    {
        if (rescaled)
            throw new IllegalStateException("ONCE!");

        frameWidth -= 3.5*vertBarWidth;

        for (JXTable table : tables)
        {
            int tolColWidth = table.getColumnModel().getTotalColumnWidth();
            if (frameWidth > tolColWidth)
            {
                int additional = frameWidth - tolColWidth;
                TableColumnExt tce = table.getColumnExt(0);
                int initial = tce.getPreferredWidth();
                tce.setPreferredWidth(initial + additional);
            }
        }

        rescaled = true;
    }

    /**
     * Reacts only to clicks on the term column, converting the view column and the sorted row to
     * model indexes before reading the term; clicks outside the rows are ignored. kind is the tab
     * name, passed to the viewer with the term.
     */
    private void displayTermDetails(JXTable table, Point p, String kind)
    {
        int col = table.columnAtPoint(p);
        col = table.getColumnModel().getColumn(col).getModelIndex();
        if (col == 0)
        {
            int row = table.rowAtPoint(p);
            if (row < 0 || row >= table.getRowCount())
                return;
            int modelRow = ((TableSorter)table.getModel()).modelIndex(row);
            CghGoGseaTableModel underlyingModel =
                (CghGoGseaTableModel)((TableSorter)table.getModel()).getTableModel();
            String term = underlyingModel.getValueAt(modelRow, col).toString();
            TermViewer viewer = new TermViewer(gseaModel.getCghResults());
            viewer.showTerm(kind, term, frame);
        }
    }
}
