package legacy.bd.nexus.ui.sampledrilldown;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.WindowConstants;

import legacy.bd.framework.AppInfo;
import legacy.bd.nexus.data.Sample;
import legacy.bd.ui.ResourceLoader;
import legacy.bd.ui.SwingxUIClient;

/**
 * Keeps one drill-down frame per sample: asking again for an open sample brings its frame to the
 * front instead of opening a second one.
 */
public class SampleDrillDownManager {
    /**
     * The one shared manager, so a sample asked for from anywhere finds the frame already open for
     * it.
     */
    private static final SampleDrillDownManager instance = new SampleDrillDownManager();

    private final Map<String, JFrame> frames = new LinkedHashMap<String, JFrame>();

    public static SampleDrillDownManager instance() {
        return instance;
    }

    /**
     * Returns a new, still hidden frame for the sample, or null when the sample already has a
     * shown one; that frame is then brought to the front. A frame that was never shown, because
     * its loading gave nothing to show, is replaced.
     */
    public JFrame createFrameForSample(Sample sample) {
        // Frames are keyed by the sample's name, while the title shows its alias.
        final String key = sample.name();
        JFrame existing = frames.get(key);
        if (existing != null && existing.isVisible()) {
            existing.toFront();
            // Callers must check for null: it means the sample's frame already shows and nothing
            // new is to be filled.
            return null;
        } else if (existing != null) {
            // A hidden frame left under this key is disposed and dropped before the new one takes
            // its place.
            removeFrame(existing);
        }
        final JFrame jf = new JFrame("Sample: " + sample.alias());
        jf.setIconImage(ResourceLoader.loadImageAbsolute(AppInfo.smallIconUrl()));
        jf.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        jf.setSize(1000, 750);
        jf.setLocationRelativeTo(SwingxUIClient.getFrame());
        jf.addWindowListener(new WindowAdapter() {
            public void windowClosed(WindowEvent e) {
                // Removes only if the key still maps to this frame, so a replaced frame that
                // closes late cannot drop its successor.
                frames.remove(key, jf);
            }
        });
        frames.put(key, jf);
        return jf;
    }

    public void removeFrame(JFrame jf) {
        frames.values().remove(jf);
        jf.dispose();
    }

    public void closeAllFrames() {
        // Closing fires windowClosing first, so each panel saves its notes before disposal.
        for (JFrame jf : new ArrayList<JFrame>(frames.values())) {
            jf.dispatchEvent(new WindowEvent(jf, WindowEvent.WINDOW_CLOSING));
            jf.dispose();
        }
        // Window-closed events that arrive after this find nothing to remove.
        frames.clear();
    }
}
