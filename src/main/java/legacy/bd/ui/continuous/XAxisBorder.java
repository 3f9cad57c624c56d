/*
 * Abstract border base for a horizontal axis below a panel: it reserves fixed insets and offers
 * helpers that draw a tick downward from a baseline and a label centred on the tick's x.
 */
package legacy.bd.ui.continuous;

import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.geom.Rectangle2D;

import javax.swing.border.AbstractBorder;

public abstract class XAxisBorder extends AbstractBorder{
  Insets insets;

  public XAxisBorder(Insets myInsets){
    insets = myInsets;
  }


  protected void paintBottomTick(Graphics2D g, double x, int size, int base){
    int xp = (int)Math.round(x);
    g.drawLine(xp, base, xp, base+size);
  }

  /**
   * Centres on x by subtracting half the string width, so a 20-pixel label at x 100 starts at 90;
   * y and height stay the font's baseline-relative values.
   */
  protected Rectangle2D getCenteredBound(String s, Graphics2D g, double x, int offset, int base){
    FontMetrics fm = g.getFontMetrics();
    Rectangle2D rect = fm.getStringBounds(s,g);
    double xedge = x - rect.getWidth() /2.0;
    return  new Rectangle2D.Double(xedge,rect.getY(), rect.getWidth(), rect.getHeight());
  }

  protected void paintBottomString(Graphics2D g, String s, double x, int offset, int base){
    Rectangle2D bounds = getCenteredBound(s, g, x, offset, base);
    g.drawString(s,(float)bounds.getX(),(float)offset+base);
  }

  

  /**
   * Returns the Insets object given to the constructor itself, not a copy.
   */
  public Insets getBorderInsets(Component c){
    return insets;
  }


  
}
