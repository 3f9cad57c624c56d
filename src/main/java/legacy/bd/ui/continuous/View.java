package legacy.bd.ui.continuous;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * A mapping from a rectangle of global (continuous) coordinates onto a rectangle of display
 * pixels, each axis an affine map display = scale*global + translate.
 */
public interface View{

  /**
   * The display pixels that show the view.
   */
  Rectangle displayRect();

  /**
   * The global rectangle shown. Its origin is the global point at the top left of the display,
   * and its width and height run to the bottom right, so they are negative on a reversed axis.
   */
  Rectangle2D globalRect();

  /**
   * Each axis maps on its own, so the transform has no rotation or shear.
   */
  AffineTransform global2display();

  /**
   * This is (x - translateX) / scaleX, the inverse of the x map.
   */
  double displayToGlobalX(double x);

  double displayToGlobalY(double y);

  double getScaleX();

  double getScaleY();

  double getTranslateX();

  double getTranslateY();

}
