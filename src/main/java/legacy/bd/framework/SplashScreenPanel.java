package legacy.bd.framework;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;

import legacy.bd.ui.ResourceLoader;

// NOPMD - legacy quarantine
/**
 * A class for creating a splash screen.
 * <br>
 *
 */
public class SplashScreenPanel extends JPanel {
  private Icon icon;
  private String[] lines = null; //NOPMD (code smell)

  /**
   * Each row holds fractions of the panel width and height for one text line; for example, line 0
   * on a 300x200 panel is drawn at (30, 150).
   */
  private static final double[][] spos = new double[][] {
    new double[] { .1, .75 }, new double[] { .1, .80 }, new double[] { .1, .85 }, new double[] { .2, .95 },
  };

  /**
   * Constructs a new splash screen holding the icon loaded from the specified location.
   *
   * @param splashUrl
   *          location of the splash image
   * @param serialNo
   *          serial number line to draw
   * @param version
   *          version to draw as revision
   */
  public SplashScreenPanel(String splashUrl, String serialNo, String version) {
    this(new ImageIcon(ResourceLoader.loadImageAbsolute(splashUrl)), serialNo, version);
  }

  /**
   * Constructs a new splash screen holding the specified icon.
   *
   * @param icon
   *          the splash icon
   * @param serialNo
   *          serial number line to draw
   * @param version
   *          version to draw as revision
   */
  public SplashScreenPanel(Icon icon, String serialNo, String version) {
    // Only two lines are built, so the third and fourth positions in spos are never used.
    lines = new String[] { serialNo, "Revision: " + version };
    this.icon = icon;
    setSize(getIconDimensions());
  } // SplashScreenPanel()

  /**
   * Gets the dimensions of the splash screen icon, or if there is no icon, a generic dimension that is roughly the
   * size of the icon.
   *
   * @return The iconDimensions value
   */
  public Dimension getIconDimensions() {
    // suppose no icon exists, make a default dimension based on
    // 300x200 screen. Otherwise everyone would have to specify
    // their own dimensions every time.

    if (icon == null) {
      // Without an icon the panel is 300x200, so text positions are still defined.
      return new Dimension(300, 200);
    } else { //NOPMD - contains code
      return new Dimension(icon.getIconWidth(), icon.getIconHeight());
    }
  } // getIconDimensions()

  /**
   * Paints the icon and the text lines over it.
   *
   * @param g
   *          the graphics context
   */
  public void paint(Graphics g) {
    super.paint(g);
    if (icon != null) {
      icon.paintIcon(this, g, 0, 0);
    }

    // draw string items
    double w = getSize().getWidth();
    double h = getSize().getHeight();
    g.setColor(Color.white);

    // This font is replaced inside the loop before any line is drawn.
    g.setFont(Font.decode("Arial-PLAIN-10"));

    if (lines != null && lines.length > 0) {
      for (int i = 0; i < lines.length && i < spos.length; i++) {
        int hpos = (int) (w * spos[i][0]);
        int vpos = (int) (h * spos[i][1]);
        // The last line, the revision, is drawn in size 12; earlier lines are drawn in size 14.
        if (i == lines.length - 1) { // build version
          g.setFont(Font.decode("Dialog-PLAIN-12"));
        } else { //NOPMD - contains code
          g.setFont(Font.decode("Dialog-PLAIN-14"));
        }
        g.drawString(lines[i], hpos, vpos);
      } // for
    } // if lines

  } // paint()

}
