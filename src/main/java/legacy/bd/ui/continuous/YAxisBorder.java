/*
 * Abstract border base for a vertical axis left of a panel: fixed insets plus helpers that draw a
 * tick leftward from an edge and a right-aligned label beside it.
 */
package legacy.bd.ui.continuous;

import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.geom.Rectangle2D;

import javax.swing.border.AbstractBorder;

public abstract class YAxisBorder extends AbstractBorder{
  Insets insets;

  public YAxisBorder(Insets myInsets){
    insets = myInsets;
  }

  protected void paintLeftTick(Graphics2D g, double y, int size, int edge){
    int yp = (int)Math.round(y);
    g.drawLine(edge,yp,edge-size,yp);
  }

  /**
   * Ends the label offset pixels left of edge and puts its baseline half the ascent below y, with
   * integer halving so ascent 11 adds 5; with edge 60, offset 4 and width 20, x is 36.
   */
  protected Rectangle2D getLeftBound(String s, Graphics2D g, double y, int offset, int edge){
    FontMetrics fm = g.getFontMetrics();
    Rectangle2D rect = fm.getStringBounds(s,g);
    double xedge = edge - offset - rect.getWidth();
    int ascent = fm.getAscent();
    double yPos = y + ascent / 2;
    return new Rectangle2D.Double(xedge, yPos, rect.getWidth(), rect.getHeight() - ascent / 2 + 1);
  }

  protected void paintLeftString(Graphics2D g, String s, double y, int offset, int edge){
    Rectangle2D bounds = getLeftBound(s, g, y, offset, edge);
    g.drawString(s,(float)bounds.getX(),(float)bounds.getY());
  }

  

  public Insets getBorderInsets(Component c){
    return insets;
  }
  
}
