/*
 * Paints an image over the panel's normal background in a layout fixed by the mode given at
 * construction; the superclass fills the background first, and nothing more is drawn until the
 * image reports a positive size.
 */
package legacy.bd.ui;

import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JPanel;

/**
 * Panel that paints an image over its background: tiled (mode 0), centred (mode 1) or in its
 * bottom left corner (mode 2).
 */
public class WallpaperPanel extends JPanel {
    private Image image;
    private int mode;

    public WallpaperPanel(Image image, int mode) {
        this.image = image;
        this.mode = mode;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (image == null) {
            return;
        }
        int iw = image.getWidth(this);
        int ih = image.getHeight(this);
        // Image sizes are -1 while the image is still loading; passing the panel as observer lets
        // it repaint once the size is known.
        if (iw <= 0 || ih <= 0) {
            return;
        }
        switch (mode) {
        case 0:
            // Tiles start at the top left, so a 100-pixel-wide image on a 250-pixel panel lands at
            // x 0, 100 and 200, the last one clipped.
            for (int x = 0; x < getWidth(); x += iw) {
                for (int y = 0; y < getHeight(); y += ih) {
                    g.drawImage(image, x, y, this);
                }
            }
            break;
        case 1:
            // An image larger than the panel gets negative offsets and is cropped evenly on both
            // sides.
            g.drawImage(image, (getWidth() - iw) / 2, (getHeight() - ih) / 2, this);
            break;
        // Any mode other than 0 or 1 lands here.
        default:
            g.drawImage(image, 0, getHeight() - ih, this);
        }
    }
}
