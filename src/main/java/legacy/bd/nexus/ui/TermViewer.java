package legacy.bd.nexus.ui;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JFrame;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.framework.license.CapabilityManager;
import legacy.bd.nexcommon.annotations.ExplicitAnnotationMap;
import legacy.bd.nexcommon.ui.SymbolDrillDown;
import legacy.bd.nexus.data.CGHResults;
import legacy.bd.nexus.data.Project;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.options.OptionsData;
import legacy.bd.nexus.ui.cghgsea.CghGoGseaModel;
import legacy.bd.ui.table.TableViewer;
import legacy.bd.ui.table.ToolTipCellRenderer;
import legacy.bd.ui.util.JXUtil;
import legacy.bd.util.Array;
import legacy.bd.util.Maps;
import legacy.bd.util.Pair;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.ColorHighlighter;
import org.jdesktop.swingx.decorator.HighlightPredicate;
import org.jdesktop.swingx.table.TableColumnExt;

/**
 * Given a gene set or GO term, display pertinent information about each
 * gene in the set or term.
 */
public class TermViewer {

   private TermGenesTableModel tm;
   private CGHResults results;

   private static boolean isDemo = CapabilityManager.isDemo();
   private static final String GENE = "Gene";

   public TermViewer(CGHResults results) {
      this.results = results; // project results
   }

   /**
    * Visually enables display of the TermViewer object (table of gene values corrected for
    * ontology term or gene set, etc.).
    *
    * @param kind  the GO module, Pathway, or GSEA name,
    * @param term  the GO term, PathwaysView or GeneSetName,
    * @param frame the JFrame window from which this method is called
    */
   public void showTerm(
         String kind,
         String term,
         JFrame frame ) {

      // genes is the set of <Gene/Chromosomal Location> objects matching the search criteria
      ValuedRegionList<String> locations = getGeneLocations( kind, term );
      // Holds one (gain, loss) fraction pair per location, in the same order as locations, so row
      // i of the table model reads values.get(i).
      List<Pair.Of<Double>> values = new ArrayList<Pair.Of<Double>>( locations.size() );

      // Create an array of gain (insertion) and loss (deletion) frequencies for each gene.
      for( ValuedRegion r : locations ) {
         // Each fraction lies in 0..1 and is scaled to a percentage only when the table model
         // returns it.
         values.add( getInsertionDeletionFractions( r.getRegion() ) );
      }     //todo may need site-specific model if the viewer can set gene-specific breakpoints

      // The table is rendered here.
      tm = new TermGenesTableModel( locations, values, results.organism().getExternalAnnotationMap() );
      TableViewer tv = new TableViewer( kind + " : " + term, tm );
      // This is a model index, while ColumnHighlightPredicate and getColumn work on view columns,
      // so the Gene column is found correctly only while it keeps its model position 0.
      int decCol = tv.table().getColumn( GENE ).getModelIndex(); // column whose text gets colored

      // highlight gene label string on Color
      tv.table().addHighlighter(
            new ColorHighlighter(
                  new HighlightPredicate.ColumnHighlightPredicate( decCol ), null, Color.BLUE ) );

      // Long text cells are shortened and shown in full as tool tips.
      ToolTipCellRenderer cellRenderer = new ToolTipCellRenderer();
      // Cells in the Name and Description columns are cut to ten words, with the full text in the
      // tool tip.
      cellRenderer.setWordCount( 10 );
      setCellRenderer( tv.table(), "Name", cellRenderer );
      setCellRenderer( tv.table(), "Description", cellRenderer );

      // Limit displayed decimal places to one by default
      tv.table().setDefaultRenderer( Double.class, JXUtil.getDoubleRenderer( ".0" ) );

      // Clicking a gene symbol opens a search; the right button shows a menu instead.
      tv.table().addMouseListener( new MouseAdapter() {
         @Override
         public void mouseClicked( MouseEvent evt ) {
            // columnAtPoint returns -1 outside any column, and getColumn(-1) would then throw
            // before the header check runs.
            int col = tv.table().columnAtPoint( evt.getPoint() ); // locate the user click
            TableColumn tCol = tv.table().getColumnModel().getColumn( col );
            // Matching is on the header text, not the index, so the test still holds after the
            // user reorders columns.
            if( tCol.getHeaderValue().equals( GENE ) ) {       // drill down gene symbols only
               int row = tv.table().rowAtPoint( evt.getPoint() );
               // rowAtPoint returns -1 below the last row, so a click on empty table space is
               // ignored here.
               if( row < 0 || row >= tv.table().getRowCount() ) {
                  return;
               }
               // In demo mode this cell holds the placeholder text, so the drill-down searches for
               // that text rather than a real symbol.
               Object value = tv.table().getValueAt( row, col );
               SymbolDrillDown dd =
                     new SymbolDrillDown( Project.currentProject().getOrganism().getWebBases(),
                                          value.toString() );
               // BUTTON3 is the right mouse button; any other click opens the search directly.
               if( evt.getButton() == MouseEvent.BUTTON3 ) {
                  dd.showMenu( tv.table(), evt.getX(), evt.getY() );
               } else {
                  dd.displaySearch();
               }
            }
         }
      } );

      // Called from a mouse listener, so the table it builds is left in tm for that listener and
      // replaced on the next call.
      tv.showDialog( frame, true, 0.5 );
   }

   // Sets the renderer of the named column, if the table has it.
   private void setCellRenderer( JXTable table, String colName,
                                 TableCellRenderer cellRenderer ) {
      // getColumnExt returns null for an unknown identifier, which the check below tolerates.
      TableColumnExt tc = table.getColumnExt( colName );
      if( tc != null ) {
         tc.setCellRenderer( cellRenderer );
      }
   }

   /**
    * Compute the fraction of replicates reporting a marker insertion event and
    * the fraction of replicates reporting a marker deletion event.
    *
    * @param region the chromosome region to examine
    * @return a Pair.Of<Double> object that stores the insertion and deletion frequencies
    */
   private Pair.Of<Double> getInsertionDeletionFractions( ChromosomeRegion region ) {
      int insertionCount = 0;
      int deletionCount = 0;

      // A sample counts as a gain when the minimum value over the region is above zero, and as a
      // loss when it is below zero; a sample at exactly zero counts as neither.
      for( Sample s : results.getSamples() ) {
         int minValue =
               ValuedGenome.getMinimumInRegion( results.getValues( s ),
                                                region ); // corresponding gene chromosomal locus ranges
         if( minValue > 0 ) {
            insertionCount++;
         } else if( minValue < 0 ) {
            deletionCount++;
         }
      }
      // With no samples count is 0.0, and both divisions give NaN rather than throwing. Example: 3
      // gains out of 12 samples gives 0.25.
      double count = results.getSamples().size();
      return Pair.Of.make( insertionCount / count, deletionCount / count );
   }

   /**
    * Returns a list of relevant gene/chromosomal location pairs that match search criteria.
    *
    * @param kind GO ontology module (biological process, etc.), pathway name or GSEA gene set name,
    *             e.g., "GOTERM_BP_ALL" or "KEGG_PATHWAYS"
    * @param term the GO term or Pathway, e.g., "GO:0008285" or "hsa00100"
    * @return a type <Gene></><Chromosomal Location></> Pair.Of objects that match each gene of the
    *         enrichment ontology module
    */
   private ValuedRegionList<String> getGeneLocations( String kind, String term ) {
      // A kind found among the ontology names is read from the annotation map; any other kind is
      // treated as a gene set collection.
      int retval = Array.find( CghGoGseaModel.ontologyNames, kind ); // search for ontology name string: GOTERM
      Set<String> genes;

      if( retval != -1 ) { // is GOTerm
         genes = results.organism().getExternalAnnotationMap().getKeysWithAnnotation( kind, term );
      } else { // PathwaysView or GSEA

         // Invert the gene set collection so that each set name maps to its genes,
         // then look up the genes of the requested term.
         Set<String> gsSet = Maps.setInvert(
               results.organism().getExternalGeneSets().getSetCollections().get( kind ) )
               .get( term );
         // An unknown term yields an empty set, so the viewer opens with no rows.
         genes = (gsSet == null) ? new HashSet<String>() : gsSet; // remove annoying null pointers
      }
      // The ignore-sex-chromosomes enrichment option is applied here, so genes it drops get no
      // row.
      return results.organism().genes().find( genes, // the gene ID string objects
            OptionsData.getInstance().getEnrichmentOptions().getIgnoreSexChromosomes() );
   }

   private static class TermGenesTableModel extends AbstractTableModel {

      //objects of genes, gain/loss values and ontology term annotations
      ValuedRegionList<String> genes;
      List<Pair.Of<Double>> values;

      ExplicitAnnotationMap<String> extAnnotModel;
      Map<String, String> map;

      TermGenesTableModel( ValuedRegionList<String> geneList,
                           List<Pair.Of<Double>> vals, ExplicitAnnotationMap<String> extAnnotModel ) {
         genes = geneList;
         values = vals;
         this.extAnnotModel = extAnnotModel;
      }

      public int getRowCount() {
         return genes.size();
      }

      public int getColumnCount() {
         // Must stay in step with the cases in getValueAt, getColumnName and getColumnClass.
         return 6;
      }

      public Object getValueAt( int rowIndex, int columnIndex ) {

         // gene annotation map object
         map = (extAnnotModel != null ) ? extAnnotModel.get( genes.get( rowIndex ).getValue() ) : null;

         switch( columnIndex ) {
            case 0:
               return (isDemo)
                     ? "xxxxx" : genes.get( rowIndex ).getValue(); // column 1, gene label
            case 1:
               return genes.get( rowIndex ).getRegion(); // column 2, chromosomal location
            case 2:
               // The fraction is scaled to a percentage; for example 0.25 becomes 25.0, shown as
               // "25.0" by the one-decimal renderer.
               return 100 * values.get( rowIndex ).first; // column 3, insertion frequencies
            case 3:
               return 100 * values.get( rowIndex ).second; // column 4, deletion frequencies
            case 4:
               return (map != null )
                     ? map.get( "Name" ) : null; // column 5, gene names
            case 5:
               return (map != null )
                     ? map.get( "Description" ) : null; // column 6, gene notes
         }
         // Reached only for an index outside 0..5.
         throw new IllegalStateException();
      }

      // define table's column string names
      public String getColumnName( int columnIndex ) {
         switch( columnIndex ) {
            case 0:
               return GENE;
            case 1:
               return "Location";
            case 2:
               return "Gain %";
            case 3:
               return "Loss %";
            case 4:
               return "Name";
            case 5:
               return "Description";
         }
         throw new IllegalStateException();
      }

      // percentage columns are Double, Location is a region, all others String
      public Class getColumnClass( int columnIndex ) {
         if( columnIndex == 1 ) {
            // Location returns the region object, so its column is declared with that class.
            return ChromosomeRegion.class;
         }
         if( columnIndex == 0 ||
               columnIndex == 4 ||
               columnIndex == 5 ) {
            return String.class;
         } else {
            return Double.class;
         }
      }
   }
}
