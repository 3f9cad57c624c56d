/*
 * Abstract base for list cell renderers that draw each element as a graphic scene with a text
 * label on the left. One renderer panel is reused for every cell: getListCellRendererComponent
 * loads the element into the shared ViewerPanel and returns the panel itself. Subclasses supply
 * each element's graphic, name and tooltip.
 */
package legacy.bd.nexus.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.ui.LeftLabelBorder;
import legacy.bd.ui.continuous.EmptyViewElement;
import legacy.bd.ui.continuous.SceneElement;
import legacy.bd.ui.continuous.SettableView;
import legacy.bd.ui.continuous.ViewElement;
import legacy.bd.ui.continuous.ViewerPanel;

public abstract class InsertionDeletionListCellRenderer<T> extends JPanel implements ListCellRenderer {

    /**
     * Shared formatter with one or two decimals, for example 3.14159 as 3.14 and 2 as 2.0.
     */
    protected static DecimalFormat df=new DecimalFormat("##0.0#");
    
	protected ViewerPanel viewerPanel;
	protected OrganismInfo organism;
	protected String chromosome;
	protected int    leftInset;
	protected T currentElement;
	
	private ViewElement background;
	
	private LeftLabelBorder labelBorder;
	
	public InsertionDeletionListCellRenderer(OrganismInfo org, int leftLabelInset, ViewElement backgroundElement, boolean linkable) {
	    organism = org;
	    background = backgroundElement;
	    leftInset = leftLabelInset;
		viewerPanel = new ViewerPanel(new EmptyViewElement(), false, true);
		setLayout(new BorderLayout());
		setBackground(Color.WHITE);
		viewerPanel.setBackground(Color.WHITE);
		labelBorder = new LeftLabelBorder("", leftLabelInset);
		labelBorder.setLabelAsLink(linkable);
		viewerPanel.setBorder(labelBorder);
		add(viewerPanel, BorderLayout.CENTER);
	}
	
	public void setChromosome(String chr) {
		chromosome = chr;
	}
	
	protected abstract ViewElement getViewElement(T element); 
	protected abstract String getName(T element);
	
	/**
	 * Remembers the element for subclass use, then builds a scene with the shared background
	 * listed before the element's own graphic.
	 */
	public void setScene(T elem) {
		currentElement = elem;
	    List<ViewElement> views = new ArrayList<ViewElement>();
	    views.add(background);
	    views.add(getViewElement(elem));
		labelBorder.setLabel(getName(elem));
		viewerPanel.setScene(new SceneElement(views));
	}
	
	/**
	 * Empty hook for subclasses; nothing here calls it.
	 */
	protected void initialize(JList list) { }
	
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		setScene((T) value);
		return this;
	}
	
	public SettableView getView() {
		return viewerPanel.getView();
	}
	
	public abstract String getToolTip(int index, double start, double end);
	
	/**
	 * Formats a position as chromosome name and start, with the start rounded and raised to at
	 * least 1; it uses the chromosome set by setChromosome.
	 */
	protected String positionString(double pos) {
        ChromosomeRegion r = organism.pointToRegion(chromosome, pos);
        return r.chromName() + ":" + Math.max(1, (int) Math.round(r.start()));  		
	}
	
}
