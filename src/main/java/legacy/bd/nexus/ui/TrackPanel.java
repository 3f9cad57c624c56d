/*
 * Builds a vertical stack of genome annotation tracks (genes, exons, CNVs, miRNAs, probe types and
 * custom BED tracks) in a GridBagLayout panel, one track per row. Each track is a ViewerPanel
 * whose view is registered with one ViewCoordinator built on this panel's view, and whose drawing
 * element is recorded so that setChromosome can switch every track to a new chromosome.
 * setUpTracks adds the tracks the options select and then pushes the current chromosome to all of
 * them; tracks added while it runs are marked removable so removeTracks can take them out later.
 * Rows get alternating translucent gray backgrounds blended into the panel color, and click
 * listeners open web searches, CNV tables or a transcript chooser that recolors exons.
 */
package legacy.bd.nexus.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.nexcommon.ui.SymbolDrillDown;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.data.organsim.GeneTranscriptRecord;
import legacy.bd.nexus.data.organsim.ProbeMapper;
import legacy.bd.nexus.data.organsim.ProbeMapperWithSearch;
import legacy.bd.nexus.io.UCSCBedTrack;
import legacy.bd.nexus.options.OptionsData;
import legacy.bd.nexus.options.ResultsViewOptionData;
import legacy.bd.nexus.ui.vis.CNVElement;
import legacy.bd.nexus.ui.vis.GenomeChromosomeObject;
import legacy.bd.nexus.ui.vis.GenomeChromosomeViewElement;
import legacy.bd.ui.BrowserControl;
import legacy.bd.ui.LeftLabelBorder;
import legacy.bd.ui.continuous.EmptyViewElement;
import legacy.bd.ui.continuous.FillElement;
import legacy.bd.ui.continuous.SceneElement;
import legacy.bd.ui.continuous.SettableView;
import legacy.bd.ui.continuous.StandardSettableView;
import legacy.bd.ui.continuous.ViewCoordinator;
import legacy.bd.ui.continuous.ViewElement;
import legacy.bd.ui.continuous.ViewerPanel;
import legacy.bd.ui.continuous.event.ContinuousMouseAdapter;
import legacy.bd.ui.continuous.event.ContinuousMouseEvent;
import legacy.bd.ui.continuous.event.ContinuousMouseListener;
import legacy.bd.util.Fun;

/**
 * A TrackPanel stacks annotation tracks (genes, exons, CNVs, miRNAs, probes and custom
 * BED tracks) for the displayed chromosome, all sharing one coordinated view.
 *
 * @see CNVElement
 * @see StandardSettableView
 */
public class TrackPanel extends JPanel implements GenomeChromosomeObject {
   /**
    * Pixel height used as both preferred and minimum height by the addTrack overload that takes no
    * size.
    */
   public static final int TRACKHEIGHT = 17;
   /**
    * Alpha of 100 out of 255; addTrack blends this color over the panel background to get an
    * opaque row color.
    */
   private static Color oddTrackColor= new Color( 220, 220, 220, 100 );
   /**
    * Flipped by getAlternateDecorationColor on every addTrack; it starts false, so the first track
    * gets the gray row.
    */
   private boolean evenTrack;
   private final int LABEL_INSET;
   private final int RIGHT_INSET;
   private final ViewElement backgroundViewElement;
   private final Organism organism;
   /**
    * Every element that must follow chromosome changes: the background (if given) and each track
    * visual passed to addTrack.
    */
   private List<GenomeChromosomeViewElement> chromosomeGenomeViews = new ArrayList<GenomeChromosomeViewElement>();
   private SettableView view = new StandardSettableView();
   /**
    * Each track's view is added to this coordinator in addTrack.
    */
   private ViewCoordinator viewCoordinator = new ViewCoordinator( view, true, false );
   private String chromosome;
   private ViewerPanel exonTrack;
   /**
    * For each gene region, the transcript last chosen in the exon chooser; it is handed back to
    * the chooser as the current selection and is recreated by each addExonTrack call.
    */
   private Map<ValuedRegion<String>, GeneTranscriptRecord> exonSelectionMap;
   private ArrayList<ViewerPanel> removableTracks;
   /**
    * True while setUpTracks runs, so the shorter addTrack overloads mark tracks removable; it
    * starts true, so tracks added before the first setUpTracks are removable too, while those
    * added after it are not.
    */
   private boolean addingRemovables=true;

   public TrackPanel( Organism org, int labelInset, int rightInset, GenomeChromosomeViewElement background ) {
      LABEL_INSET = labelInset; // reserved left space for the track labels
      RIGHT_INSET = rightInset; // reserved space to the right of each track
      removableTracks = new ArrayList<ViewerPanel>();
      organism = org;
      // A null background is replaced by an empty element for painting, but only a real background
      // is registered for chromosome changes.
      backgroundViewElement = background == null ? new EmptyViewElement() : background;
      if( background != null ) {
         chromosomeGenomeViews.add( background );
      }
      // Tracks are placed row by row in this layout by addTrack.
      setLayout( new GridBagLayout() );
   }

   /**
    * Reporting non-opaque lets the parent paint behind areas the tracks leave unpainted.
    */
   @Override
   public boolean isOpaque() {
      return false;
   }

   /**
    * Removes only the panels recorded as removable, then forgets them, so a second call does
    * nothing.
    */
   public void removeTracks() {
      for( ViewerPanel vp : removableTracks ) {
         remove(vp);
      }
      removableTracks.clear();
   }

   /**
    * Adds one track per selected probe type that has a mapper; types without a mapper are skipped.
    */
   private void addProbeTracks( ResultsViewOptionData options ) {
      // select probe type panel in session options
      String[] selectedProbeTypes = options.getSelectedProbeTypes();
      for( String probeType : selectedProbeTypes ) {
         ProbeMapper mapper = organism.probeMappingManager().getMapperOrNull( probeType );
         if( mapper != null ) {
            // todo provide sequence information for viewing inside tooltip
            final GeneListElement probeElem = createViewElement( mapper );
            ContinuousMouseAdapter glistener = new ContinuousMouseAdapter() {
               @Override
               public void mouseClicked( ContinuousMouseEvent e ) {
                  // The search tolerance is two pixels expressed in view units through pixelWidth,
                  // so it widens as the view zooms out.
                  String geneName = probeElem.closestGene( e.getX(), (double) 2 * e.pixelWidth() );
                  if( geneName != null &&
                        mapper instanceof ProbeMapperWithSearch ) {
                     // Uses the mapper's search-field entry for the probe when one exists,
                     // otherwise the probe name itself, appended to the mapper's search URL.
                     String searchField =
                           ((ProbeMapperWithSearch) mapper).getProbeSearchFieldMap().get( geneName );
                     BrowserControl.displayURL(
                           ((ProbeMapperWithSearch) mapper).getSearchUrl() +
                                 (searchField == null ? geneName : searchField ) );
                  }
               }
            };
            addTrack( probeType, probeElem, -1, 1, glistener,
                      probeElem.getToolTipFun() );
         }
      }
   }

   /**
    * When the mapper supplies colors, entry i is drawn in the color the mapper gives for the value
    * of the i-th current entry; otherwise the default element coloring applies.
    */
   private GeneListElement createViewElement( final ProbeMapper mapper ) {
      if( mapper.hasColor() ) {
         return new GeneListElement( organism, mapper.orderedRegionsToProbe() ) {
            @Override
            protected Color getColor( int i ) {
               return mapper.getColor( currentValues.get( i ).getValue() );
            }
         };
      } else {
         return new GeneListElement( organism, mapper.orderedRegionsToProbe() );
      }
   }

   /**
    * Adds a track for each selected custom track that exists and is valid; the others are
    * collected and then dropped from the global option selection, whatever options object was
    * passed in.
    */
   public void addCustomTracks( ResultsViewOptionData options ) {
      String[] selectedCustomTracks = options.getSelectedCustomTracks();
      ArrayList<String> badTracks = new ArrayList<String>();
      for( String trackName : selectedCustomTracks ) {
         UCSCBedTrack t = organism.getCustomTrack( trackName );
         if( t != null && t.isValid() ) {
            GeneListElement view = t.createView();
            addTrack( trackName, view, -1, 1, null, view.getToolTipFun() );
         } else {
            badTracks.add( trackName );
         }
      }
      if(!badTracks.isEmpty()) {
         // Example: selected {A, B, C} with B invalid gives an array of length 2, filled in order
         // as {A, C}.
         String[] validTracks = new String[selectedCustomTracks.length-badTracks.size()];
         int valInd=0;
         for(String sel: selectedCustomTracks) {
            if(!badTracks.contains( sel )) {
               validTracks[valInd++]=sel;
            }
         }
         OptionsData.getInstance().setSelectedCustomTracks( validTracks );
      }
   }

   /**
    * Without options the organism's default CNV set is used, otherwise the selected one; no track
    * is added when the lookup gives null.
    */
   private void addCNVTrack( ResultsViewOptionData options ) {
      ValuedGenome<String> cnvs = null;
      if( options == null ) {
         cnvs = organism.cnvs();
      } else {
         cnvs = organism.cnvs( options.getSelectedCNV() );
      }
      if( cnvs != null ) {
         final CNVElement cnvElement = new CNVElement( organism, cnvs );
         ContinuousMouseAdapter cnvListener = new ContinuousMouseAdapter() {
            @Override
            public void mouseClicked( ContinuousMouseEvent continuousMouseEvent ) {
               // The click's complete range in view coordinates supplies the start and end passed
               // to the CNV drill-down.
               Rectangle2D.Double clickRect = continuousMouseEvent.completeRange();
               cnvDrillDown( clickRect.x, clickRect.x + clickRect.width );
            }
         };
         addTrack( "CNVs", cnvElement, -1, 1, cnvListener, null );
      }
   }

   private void addMiRNATrack() {
      ValuedGenome<String> miRNAs = organism.miRNAs();
      if( miRNAs != null ) {
         final GeneListElement mle = new GeneListElement( organism, miRNAs );
         ContinuousMouseAdapter mlistener = new ContinuousMouseAdapter() {
            @Override
            public void mouseClicked( ContinuousMouseEvent e ) {
               String name = mle.closestGene( e.getX(), (double) 2 * e.pixelWidth() );
               if( name != null ) {
                  // The miRNA name found under the click is appended as the id parameter of this
                  // fixed URL.
                  String url = "http://microrna.sanger.ac.uk/cgi-bin/sequences/mirna_entry.pl?id=";
                  BrowserControl.displayURL( url + name );
               }
            }
         };
         addTrack( "miRNA", mle, -1, 1, mlistener, mle.getToolTipFun() );
      }
   }

   /**
    * Maps a view x coordinate to a region on the current chromosome.
    */
   private ChromosomeRegion position( double x ) {
      return organism.pointToRegion( chromosome, x );
   }

   /**
    * Converts both the currently visible global range and the clicked range to chromosome regions
    * and opens the CNV display on the window that holds this panel.
    */
   private void cnvDrillDown( double start, double end ) {
      Rectangle2D global = view.globalRect();
      ChromosomeRegion displayedRegion = organism.rangeToRegion( chromosome, global.getX(),
            global.getX() + global.getWidth() );
      ChromosomeRegion reg = organism.rangeToRegion( chromosome, start, end );
      GeneRegionTabs.displayCNVs( (Window) getTopLevelAncestor(), reg, displayedRegion );
   }

   private void addGeneTrack() {
      final GeneListElement gle = new GeneListElement( organism, organism.genes() );
      ContinuousMouseAdapter glistener = new ContinuousMouseAdapter() {
         @Override
         public void mouseClicked( ContinuousMouseEvent e ) {
            // The drill-down object is built even when no gene is near the click, but it is used
            // only for a found name: the right button shows its menu at screen coordinates, any
            // other button opens its search.
            String geneName = gle.closestGene( e.getX(), (double) 2 * e.pixelWidth() );
            SymbolDrillDown dd = new SymbolDrillDown( organism.getWebBases(), geneName );
            if( geneName != null ) {
               if( e.isButton3() ) {
                  dd.showMenu( TrackPanel.this, e.screenX(), e.screenY() );
               } else {
                  dd.displaySearch();
               }
            }
         }
      };
      addTrack( "Genes", gle, -1, 1, glistener, gle.getToolTipFun() );
   }

   private void addExonTrack() {
      exonSelectionMap = new HashMap<ValuedRegion<String>, GeneTranscriptRecord>();
      // This gene element is never added as a track; it only finds the gene under a click, and the
      // exon element's setChromosome keeps it on the same chromosome.
      final GeneListElement gle = new GeneListElement( organism, organism.genes() );
      final ExonListElement ele =
            new ExonListElement( organism, organism.exons() ) {
               // keep the gene lookup element on the same chromosome
               public void setChromosome( String chromosome ) {
                  super.setChromosome( chromosome );
                  gle.setChromosome( chromosome );
               }
            };

      // Create mouse listener on Exon array
      ContinuousMouseAdapter glistener = new ContinuousMouseAdapter() {
         @Override
         public void mouseClicked( ContinuousMouseEvent e ) {
            if( e.isRightClick() ) { // right mouse button only
               // Finds the nearest gene within two pixels, then drops the click unless that gene's
               // region contains the clicked point's region.
               final ValuedRegion<String> geneRegion = gle.getClosestGeneRegion( e.getX(), (double) 2 * e.pixelWidth() );
               if( geneRegion == null ) {
                  return;
               }
               final String geneName = geneRegion.getValue();
               final ChromosomeRegion chrRegion = position( e.getX() );

               // if geneName overlaps the clicked-on point
               if( !geneRegion.getRegion().contains( chrRegion ) ) {
                  return;
               }

               // transcript info
               final List<GeneTranscriptRecord> transcriptRecords = organism.getGeneTranscriptRecords( geneName, chrRegion );

               // right-click action
               ExonTranscriptChooser popup = new ExonTranscriptChooser( transcriptRecords, exonSelectionMap.get( geneRegion ),
                     new ActionListener() {
                        public void actionPerformed( ActionEvent ae ) {
                           // The chosen menu item's text is matched against transcript names and
                           // the first matching record is stored for this gene region.
                           String selectedTranscript = ((JRadioButtonMenuItem) ae.getSource()).getText();
                           for( GeneTranscriptRecord rec : transcriptRecords ) {
                              if( rec.transcriptName.equals( selectedTranscript ) ) {
                                 exonSelectionMap.put( geneRegion, rec );
                                 break;
                              }
                           }

                           // Uncolor the exons of every transcript of this gene
                           for( String transcript : organism.getGeneTranscripts( geneName, chrRegion ) ) {
                              ValuedRegionList<String> vrList = organism.getTranscriptExons( geneName, transcript, chrRegion );
                              int[] inds = new int[vrList.size()];
                              int i = 0;
                              for( ValuedRegion<String> vr : vrList ) {
                                 inds[i++] = ele.indexOf( vr );
                              }
                              ele.uncolor( inds );
                           }

                           ValuedRegionList<String> vrList = organism.getTranscriptExons( geneName, selectedTranscript, chrRegion );
                           int[] inds = new int[vrList.size()];
                           int i = 0;
                           for( ValuedRegion<String> vr : vrList ) {
                              inds[i++] = ele.indexOf( vr );
                           }
                           ele.color( inds );
                           // Repaints the panel stored in exonTrack, which the listener reads at
                           // click time.
                           exonTrack.hardRepaint();
                        }
                     }
               );
               // Displays the context menu object
               popup.showMenu( TrackPanel.this, e.screenX(), e.screenY(), chrRegion );
            }
         }
      };
      // Keeping the returned panel lets the transcript chooser's listener force a repaint after
      // recoloring.
      exonTrack = addTrack( "Exons", ele, -1, 1, glistener, ele.getToolTipFun() );
   }

   public SettableView getView() {
      return view;
   }

   /**
    * Sets the chromosome shown by all tracks.
    *
    * @param chrom a parsable chromosome string object
    */
   public void setChromosome( String chrom ) {
      chromosome = chrom;
      for( GenomeChromosomeViewElement e : chromosomeGenomeViews ) {
         e.setChromosome( chromosome );
      }
   }

   /**
    * A null options argument falls back to the global results-view options; tracks are added in
    * the order genes, exons, CNVs, miRNA, probes, custom, which is also their top-to-bottom order.
    */
   public void setUpTracks( ResultsViewOptionData options ) {
      if( options == null ) {
         options = OptionsData.getInstance().getResultsViewOptions();
      }

      addingRemovables = true;
      if( options.isGeneSelected() ) {
         addGeneTrack();
      }
      if( options.isExonSelected() ) {
         addExonTrack();
      }
      // Unlike the other built-in tracks, the CNV track has no selection check here; it is skipped
      // only when no CNV data is found.
      addCNVTrack( options );
      if( options.isMiRNASelected() ) {
         addMiRNATrack();
      }
      // todo consolidate probe with custom tracks
      addProbeTracks( (options != null) ? options : OptionsData.getInstance().getResultsViewOptions() );
      addCustomTracks( (options != null) ? options : OptionsData.getInstance().getResultsViewOptions() );

      // Re-sends the current chromosome so the newly added elements match the existing ones;
      // before any setChromosome call this passes null.
      setChromosome( chromosome );   // Initialize track panel
      addingRemovables = false;
   }

   /**
    * Uses TRACKHEIGHT as the row height.
    */
   public ViewerPanel addTrack( String name,
                                GenomeChromosomeViewElement visual,
                                double low, double high,
                                ContinuousMouseListener listener,
                                Fun<ContinuousMouseEvent, String> toolTipFun ) {
      return addTrack( name, visual, low, high, TRACKHEIGHT, listener, toolTipFun );
   }

   /**
    * Removability follows addingRemovables, so it depends on whether setUpTracks is running.
    */
   public ViewerPanel addTrack( String name,
                                GenomeChromosomeViewElement visual,
                                double low, double high, int size,
                                ContinuousMouseListener listener,
                                Fun<ContinuousMouseEvent, String> toolTipFun ) {
      return addTrack( name, visual, low, high, size, listener, toolTipFun, addingRemovables  );
   }

   public ViewerPanel addTrack( String name,
                                GenomeChromosomeViewElement visual,
                                double low, double high, int size,
                                ContinuousMouseListener listener,
                                Fun<ContinuousMouseEvent, String> toolTipFun, boolean isTrackRemoveable ) {
      // Registers the visual so later setChromosome calls reach it.
      chromosomeGenomeViews.add( visual );
      // The panel's own element is a placeholder; the real content comes from the scene set below.
      final ViewerPanel track = new ViewerPanel( new EmptyViewElement(), false, true );
      if( toolTipFun != null ) {
         track.setToolTipFun( toolTipFun );
      }
      viewCoordinator.add( track.getView() );

      track.setPreferredSize( new Dimension( 10, size ) );
      track.setMinimumSize( new Dimension( 10, size ) );
      // Passing true advances the alternation, so consecutive tracks alternate gray and clear
      // rows.
      Color c = getAlternateDecorationColor( true );
      // Example: a white background with the gray decoration (alpha 100, a about 0.392) gives red
      // (255*0.608 + 220*0.392)/255 ≈ 0.946, about 241.
      track.setBackground( composeColors( getBackground(), c ) );
      // Built-in tracks all use -1 to 1 as their vertical range.
      track.getView().setGlobalYRange( low, high );
      track.setBorder( new LeftLabelBorder( name, LABEL_INSET, RIGHT_INSET ) );
      // The scene combines the shared background, the track's visual and a fill in the row's
      // decoration color.
      SceneElement sc = new SceneElement( backgroundViewElement, visual, new FillElement( c ) );
      track.setScene( sc );
      if( listener != null ) {
         track.addContinuousMouseListener( listener );
      }
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.gridx = 0;
      // Using the current component count as the row index puts each new track below the existing
      // ones.
      gbc.gridy = getComponentCount();
      gbc.fill = GridBagConstraints.BOTH;
      // Equal weights make all tracks share extra space and fill their cells.
      gbc.weightx = 1;
      gbc.weighty = 1;
      add( track, gbc );
      if( isTrackRemoveable ) {
         removableTracks.add( track );
      }
      return track;
   }

   // blends the RGB values of src over dest using the alpha of src
   private Color composeColors( Color dest, Color src ) {
      // Alpha is scaled to 0..1 and each channel is divided by 255, giving the 0..1 floats the
      // float Color constructor needs; the result is fully opaque.
      float a = src.getAlpha() / 255f;
      float r = ((dest.getRed() * (1 - a)) + (src.getRed() * a )) / 255;
      float g = ((dest.getGreen() * (1 - a)) + (src.getGreen() * a )) / 255;
      float b = ((dest.getBlue() * (1 - a)) + (src.getBlue() * a )) / 255;
      return new Color( r, g, b );
   }

   /**
    * Gives the gray color while evenTrack is false and a fully transparent one otherwise; the flag
    * flips after the choice only when toggle is true.
    */
   private Color getAlternateDecorationColor( boolean toggle ) {
      Color result;
      if( !evenTrack ){
         result = oddTrackColor;
      } else {
         result = new Color(0,0,0,0);
      }
      if( toggle ) {
         evenTrack = !evenTrack;
      }
      return result;
   }

   /**
    * Exon element that draws each entry black or red according to a per-entry flag set by color
    * and uncolor.
    */
   private class ExonListElement extends GeneListElement {

      /**
       * Sized once, when the element is constructed, from currentSize() after the superclass
       * constructor has run; indices given to color and uncolor must fall within it.
       */
      private int[] colorInds = new int[currentSize()];

      private ExonListElement( OrganismInfo org, ValuedGenome<String> geneEntries ) {
         super( org, geneEntries );
      }

      public void color( int[] inds ) {
         for( int i = 0; i < inds.length; i++ ) {
            colorInds[inds[i]] = 1;
         }
      }

      public void uncolor( int[] inds ) {
         for( int i = 0; i < inds.length; i++ ) {
            colorInds[inds[i]] = 0;
         }
      }

      /**
       * A flag of 0 draws black, any other value draws red.
       */
      public Color getColor( int ind ) {
         return (colorInds[ind] == 0) ? Color.BLACK : Color.RED;
      }
   }
}
