/*
 * Implements every SettableView operation by passing it unchanged to the view returned by
 * underlying(), which subclasses supply. Because underlying() is called afresh on each operation,
 * a subclass can swap the target at any time and the next call goes to the new view. No
 * change-listener methods are forwarded here, so each subclass decides where listeners are
 * registered, as the deck's wrapper does with its own set.
 */
package legacy.bd.ui.continuous;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import legacy.bd.util.ChangeNotifier;

public abstract class WrappedSettableView implements SettableView, ChangeNotifier{
  public Rectangle displayRect(){
    return underlying().displayRect();
  }

  public double displayToGlobalX(double x){
    return underlying().displayToGlobalX(x);
  }

  public double displayToGlobalY(double y){
    return underlying().displayToGlobalY(y);
  }

  public double getScaleX(){
    return underlying().getScaleX();
  }

  public double getScaleY(){
    return underlying().getScaleY();
  }

  public double getTranslateX(){
    return underlying().getTranslateX();
  }

  public double getTranslateY(){
    return underlying().getTranslateY();
  }

  public AffineTransform global2display(){
    return underlying().global2display();
  }

  public Rectangle2D globalRect(){
    return underlying().globalRect();
  }

  public void setDisplayRect(Rectangle rect, int updateType){
    underlying().setDisplayRect(rect, updateType);
  }

  public void setDisplayRect(Rectangle rect, int xUpdateType, 
      int yUpdateType, boolean shouldFire){
    underlying().setDisplayRect(rect, xUpdateType, yUpdateType, shouldFire);
  }

  public void setGlobalRect(Rectangle2D rect){
    underlying().setGlobalRect(rect);
  }

  public void setGlobalXRange(double x0, double x1){
    underlying().setGlobalXRange(x0, x1);
  }

  public void setGlobalYRange(double y0, double y1){
    underlying().setGlobalYRange(y0, y1);
  }

  public void setTransform(double sx, double tx, double sy, double ty){
    underlying().setTransform(sx, tx, sy, ty);
  }

  public void setView(Rectangle2D global, Rectangle disp){
    underlying().setView(global, disp);
  }

  public void setXTransform(double sx, double tx){
    underlying().setXTransform(sx, tx);
  }

  public void setYTransform(double sy, double ty){
    underlying().setYTransform(sy, ty);
  }

  /**
   * Must return a non-null view whenever a forwarded method is called; the result is not cached.
   */
  protected abstract SettableView underlying();
}
