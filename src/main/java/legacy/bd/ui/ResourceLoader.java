/*
 * Loads images, icons and cursors from the classpath. The Base, loadIcon and cursor methods
 * resolve names through this class's class loader. The Absolute methods use the system class
 * loader and return null for a null name or a missing resource.
 */
package legacy.bd.ui;

import java.awt.Point;
import java.awt.Toolkit;
import java.net.URL;

public class ResourceLoader
{
    public static final String UP_ARROW_IMG = "bd/resources/uparrow.jpg";
    public static final String DOWN_ARROW_IMG = "bd/resources/downarrow.jpg";
    public static final String LEFT_ARROW_IMG = "bd/resources/leftarrow.jpg";
    public static final String RIGHT_ARROW_IMG = "bd/resources/rightarrow.jpg";
    
    public static URL url(String name) {
        return ResourceLoader.class.getClassLoader().getResource(name);
    }
    public static java.awt.Image loadImageFromBase(String name) {
        return Toolkit.getDefaultToolkit().createImage(url(name));
    }
    /**
     * Loads an image whose absolute location is in the classpath.
     */
    public static java.awt.Image loadImageAbsolute(String name) {
        if(name==null) {
            return null;
        }
        URL url = ClassLoader.getSystemResource(name);
        return url==null ? null : Toolkit.getDefaultToolkit().getImage(url);
    }
    public static javax.swing.ImageIcon loadIconAbsolute(String name) {
        if(name==null) {
            return null;
        }
        URL url = ClassLoader.getSystemResource(name);
        return url==null ? null : new javax.swing.ImageIcon(url);
    }
    public static javax.swing.ImageIcon loadIcon(String name) {
        return new javax.swing.ImageIcon(url(name));
    }
    /**
     * Uses hotspot (8,8) when none is given.
     */
    public static java.awt.Cursor loadCursor(String resourceName, String cursorName) {
        return loadCursor(resourceName, new Point(8,8), cursorName);
    }
    public static java.awt.Cursor loadCursor(String resourceName, Point hotSpot, String cursorName) {
        // The image is resolved through url, with the same lookup as loadImageFromBase.
        java.awt.Image img = loadImageFromBase(resourceName);
        return Toolkit.getDefaultToolkit().createCustomCursor(img, hotSpot , cursorName);
    }
}
