/*
 * Loads a Properties object from a file and stores one back to a file, closing each stream even
 * when the read or write fails.
 */
package legacy.bd.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Reads and writes java.util.Properties files.
 */
public class PropertiesUtil {

    private PropertiesUtil() {
    }

    public static Properties load(File file) throws IOException {
        Properties result = new Properties();
        InputStream in = new FileInputStream(file);
        try {
            result.load(in);
        } finally {
            // Runs whether or not load throws, so the file handle is released before any
            // IOException reaches the caller.
            in.close();
        }
        return result;
    }

    public static void save(Properties props, File file) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            props.store(out, null);
        } finally {
            out.close();
        }
    }
}
