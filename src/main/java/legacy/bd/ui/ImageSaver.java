/*
 * Draws a Swing component into a BufferedImage, scaled by the options' resolution, then puts the
 * image on the system clipboard or writes it as JPEG, TIFF or PNG to a file the user picks.
 * saveImageFileDialog drives this flow, paint does the off-screen drawing, and ImageTransferable
 * wraps the image for the clipboard.
 */
package legacy.bd.ui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import legacy.bd.nexcommon.ui.options.ImageSavingOptions;
import legacy.bd.util.CompletionException;

/**
 * Saves what a component shows as an image file, or copies it to the clipboard, at the resolution
 * and in the format of the image saving options.
 */
public class ImageSaver {

    /**
     * Draws the component at the options' resolution (72 dpi being screen size) and either copies
     * the image to the clipboard or asks, over parent, for a file to write it to. The listener,
     * when given, is told once the image has been saved.
     */
    public static void saveImageFileDialog(JComponent parent, JComponent component, String title,
        ChangeListener afterSave, ImageSavingOptions options) {
        String type = options.getImageType();
        // The scale is the chosen resolution over the lowest one, so at twice the lowest
        // resolution a component 300 pixels wide is drawn 600 pixels wide. Only PNG keeps an alpha
        // channel; every other type, the clipboard included, gets a white background.
        BufferedImage image = paint(component, options.getResolution() / ImageSavingOptions.LOWEST_RES,
            !ImageSavingOptions.PNG.equals(type));
        // No owner is passed, so nothing is told when other content later replaces the image on
        // the clipboard.
        if (ImageSavingOptions.CTC.equalsIgnoreCase(type)) {
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new ImageTransferable(image), null);
        } else {
            // Any type other than JPEG or TIF falls back to png.
            String ext = ImageSavingOptions.JPEG.equals(type) ? "jpg"
                : ImageSavingOptions.TIF.equals(type) ? "tif" : "png";
            File file = FileUtil.checkSaveFile(parent, null, "." + ext,
                new ExtFileFilter(type + " images (*." + ext + ")", ext), title);
            // Without a file nothing is written, and returning here also skips the listener.
            if (file == null) {
                return;
            }
            try {
                // ImageIO's format names differ from the extensions. write returns false when no
                // installed writer handles the format; that case becomes an IOException, so both
                // failures surface as one CompletionException.
                if (!ImageIO.write(image, ext.equals("jpg") ? "jpeg" : ext.equals("tif") ? "tiff" : ext, file)) {
                    throw new IOException("No writer for " + type + " images");
                }
            } catch (IOException e) {
                throw new CompletionException(e, "Could not save the image to " + file);
            }
        }
        // Reached after a clipboard copy as well as after a file write.
        if (afterSave != null) {
            afterSave.stateChanged(new ChangeEvent(component));
        }
    }

    private static BufferedImage paint(JComponent component, double scale, boolean opaque) {
        // Rounding up keeps partial pixels, and the minimum of 1 keeps a zero-sized component from
        // giving BufferedImage an invalid size.
        int width = Math.max(1, (int) Math.ceil(component.getWidth() * scale));
        int height = Math.max(1, (int) Math.ceil(component.getHeight() * scale));
        BufferedImage image = new BufferedImage(width, height,
            opaque ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        // An RGB image starts black, so it is filled white first. The ARGB image stays transparent
        // wherever nothing is painted.
        if (opaque) {
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, width, height);
        }
        // The graphics are scaled before printAll, so the component draws itself at the larger
        // size instead of a screen-sized bitmap being stretched.
        g.scale(scale, scale);
        component.printAll(g);
        g.dispose();
        return image;
    }

    private static class ImageTransferable implements Transferable {
        private Image image;

        ImageTransferable(Image image) {
            this.image = image;
        }

        public DataFlavor[] getTransferDataFlavors() {
            return new DataFlavor[] { DataFlavor.imageFlavor };
        }

        public boolean isDataFlavorSupported(DataFlavor flavor) {
            return DataFlavor.imageFlavor.equals(flavor);
        }

        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
            if (!isDataFlavorSupported(flavor)) {
                throw new UnsupportedFlavorException(flavor);
            }
            return image;
        }
    }
}
