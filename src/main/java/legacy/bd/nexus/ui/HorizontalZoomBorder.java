/*
 * Paints a bottom border strip that acts like a magnifier: trapezoids link a window of the panel's
 * own x scale to the full inner width, joining each colored region's position in the view above to
 * its stretched position across the border. setWindow and setRegions only store values, and
 * paintBorder reads them on the next paint. paintBorder expects the component to be a ViewerPanel.
 */
package legacy.bd.nexus.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.Shape;

import javax.swing.border.Border;

import legacy.bd.ui.continuous.View;
import legacy.bd.ui.continuous.ViewerPanel;

public class HorizontalZoomBorder implements Border {
    
    private Insets insets;
    private double[] edges;
    private Color[] colors;
    private Color windowEdgeColor;
    private double windowStart;
    private double windowEnd;

    
    public HorizontalZoomBorder(Insets borderInsets, Color edgeColor) {
        windowEdgeColor = edgeColor;
        insets=borderInsets;
    }    
    
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
    	Graphics2D g2 = (Graphics2D) g;
        RenderingHints hints = g2.getRenderingHints();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        View view = ((ViewerPanel) c).getView();
        double sx = view.getScaleX();
        double tx = view.getTranslateX();
        // Window ends in component pixels, from the panel view's world-to-pixel scale and
        // translation.
        int xwinstart = (int) Math.round(sx*windowStart + tx);
        int xwinend = (int) Math.round(sx*windowEnd + tx)-1;
        int leftBase = x+insets.left;
        int rightBase = x+width-insets.right;
        int bottomBase = y+height;
        int topBase = bottomBase-insets.bottom;
        Shape oldClip = g2.getClip();       
        // Trapezoid from the window at the top of the strip to the full inner width at its bottom;
        // region fills are clipped to it.
        Shape newClip = new Polygon(new int[] {xwinstart, leftBase, rightBase, xwinend}, new int[] {topBase, bottomBase, bottomBase, topBase}, 4);
        g2.clip(newClip);
        int[] xpoints = new int[4];
        int[] ypoints = {topBase, bottomBase, bottomBase, topBase};
        // Maps the window onto leftBase..rightBase. Example: bases 10 and 110 with window [0.2,
        // 0.7] give scale 200 and offset -30, so edge 0.45 lands at 60, halfway across.
        double scale = (rightBase-leftBase)/(windowEnd-windowStart);
        double offset = leftBase - (scale)*windowStart; 
        if (edges != null) {               
            for(int i=0;i<edges.length-1;i++) {
                xpoints[0] = (int) Math.round(sx*edges[i] + tx);
                xpoints[1] = (int) Math.round(scale*edges[i] + offset);
                xpoints[2] = (int) Math.round(scale*edges[i+1] + offset);
                xpoints[3] = (int) Math.round(sx*edges[i+1] + tx);
                // Colors repeat cyclically when there are more regions than colors; edges.length -
                // 1 regions are drawn.
                g2.setColor(colors[i%colors.length]);
                g2.fillPolygon(xpoints, ypoints, 4);
            }
        }
        // The clip is restored before the edge lines so they are not cut off by the trapezoid.
        g2.setClip(oldClip);
        g2.setColor(windowEdgeColor);
        g2.drawLine(xwinstart, topBase, leftBase, bottomBase);                
        g2.drawLine(xwinend, topBase, rightBase-1, bottomBase);
        g2.setRenderingHints(hints);

    }
    
    public void setWindow(double low, double high) {
        windowStart = low;
        windowEnd = high;
    }
    
    public void setRegions(double[] boundaryEdges, Color[] regionColors) {
        edges = boundaryEdges;
        colors = regionColors;
    }
    
    public Insets getBorderInsets(Component c) {
        return insets;
    }
    
    public boolean isBorderOpaque() {
        return false;
    }
}
