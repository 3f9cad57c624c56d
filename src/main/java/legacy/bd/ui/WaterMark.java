/*
 * Paints a text watermark tiled across a rectangle. The clip is narrowed to the rectangle, the
 * transform is rotated, and the text is drawn many times in a large, faint gray font. Only the
 * size of the current font is replaced; its family and style are kept. The caller's clip and
 * transform are restored afterwards, but the font and color set here stay on the graphics.
 */
package legacy.bd.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

public class WaterMark {
    /**
     * Shared instance; it is null until some code assigns it.
     */
    public static WaterMark defaultWaterMark;
    
    private String text;
    public WaterMark(String txt) {
        text = txt;
    }
    
    public void paint(Graphics2D g, Rectangle rect) {
        final Shape s = g.getClip();
        final AffineTransform oldTrans = g.getTransform();
        // The clip is set before the rotation, so it stays fixed to the rectangle on screen while
        // the text is tilted.
        g.setClip(rect);
        {
            AffineTransform trans = g.getTransform();
            // Rotating by -0.5 radians tilts the baseline so the text rises to the right.
            trans.rotate(-0.5);
            g.setTransform(trans);
            final Font f = new Font(
                    g.getFont().getName(),
                    g.getFont().getStyle(), 
                    100);
            g.setFont(f);
            g.setColor(new Color(0.5f,0.5f,0.5f,0.11f));
            final Rectangle2D textRect = 
                    f.getStringBounds(text, g.getFontRenderContext());
            
            // The clip bounds are read after rotating, so they are the rectangle's box in rotated
            // coordinates. The 100-unit pad on each side lets tiles start partly outside so the
            // corners are still covered.
            final Rectangle2D biggerRect = g.getClipBounds();
            final int widthBase = (int)Math.round(biggerRect.getMinX())-100;
            final int heightBase = (int)Math.round(biggerRect.getMinY())-100;
            final int widthMax = (int)Math.round(biggerRect.getMaxX())+100;
            final int heightMax = (int)Math.round(biggerRect.getMaxY()+100.0);
            
            // Each step is 1.25 times the text bounds. For example, text 400 wide gives a step of
            // 500, and clip x from 0 to 1000 gives columns at -100, 400 and 900.
            final int widthIncrement =
                    (int)Math.round(1.25*textRect.getWidth());
            final int heightIncrement =
                    (int)Math.round(1.25*textRect.getHeight());
            
            // a zero step (e.g. empty text) would never advance the tiling loops
            if(widthIncrement > 0 && heightIncrement > 0) {
                for(int i = widthBase; i<widthMax;i+=widthIncrement) {
                    for(int j = heightBase; j<heightMax;j+=heightIncrement) {
                        g.drawString(text, i, j);
                    }
                }
            }
        }
        
        
        
        g.setTransform(oldTrans);
        g.setClip(s);
    }
}
