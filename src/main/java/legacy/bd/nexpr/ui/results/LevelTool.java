/*
 * Mouse tool that sets a DoubleModel level from the pointer position. Press, drag and release each
 * write the event's X coordinate (horizontal) or Y coordinate (vertical) into the model. A
 * multiplexed painter shows a red line bound to the model while the button is down and switches to
 * an empty element on release, so the line is visible only during the gesture. The resize cursor
 * matches the axis being edited.
 */
package legacy.bd.nexpr.ui.results;

import java.awt.Color;
import java.awt.Cursor;

import legacy.bd.ui.DoubleModel;
import legacy.bd.ui.continuous.DoubleModelLine;
import legacy.bd.ui.continuous.EmptyViewElement;
import legacy.bd.ui.continuous.MultiplexedViewElement;
import legacy.bd.ui.continuous.ViewElement;
import legacy.bd.ui.continuous.event.ContinuousMouseEvent;
import legacy.bd.ui.continuous.tool.ManagedMouseAdapter;

public class LevelTool extends ManagedMouseAdapter {
    /**
     * Indices into the multiplexed painter, in the order the elements are passed to create: the
     * empty element first, the line second.
     */
    private static final int EMPTY_VIEW = 0;
    private static final int LINE_VIEW = 1;
    private Cursor cursor = Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
    private DoubleModel level;
    private MultiplexedViewElement<Integer, ViewElement> painter;
    private boolean horizontal;

    public LevelTool(DoubleModel levelModel, boolean horiz) {
        level = levelModel;
        horizontal = horiz;
        if (horizontal) {
            cursor = Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);
        }
        else {
            cursor = Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
        }
        boolean dir = horizontal ? false : true;
        painter = MultiplexedViewElement.create(new EmptyViewElement(), new DoubleModelLine(levelModel, Color.RED, dir));
    }

    @Override
    public Cursor getCursor() {
        return cursor;
    }

    @Override
    public void mousePressed(ContinuousMouseEvent e) {
        painter.setElement(LINE_VIEW);
        level.setValue(val(e));
    }

    @Override
    public void mouseDragged(ContinuousMouseEvent e) {
        painter.setElement(LINE_VIEW);
        level.setValue(val(e));
    }

    @Override
    public void mouseReleased(ContinuousMouseEvent e) {
        painter.setElement(EMPTY_VIEW);
        // Release still writes the position, so the level ends exactly where the pointer stopped
        // even without a final drag event.
        level.setValue(val(e));
    }

    /**
     * Picks the coordinate on the axis chosen at construction, so one tool instance always edits
     * the same axis.
     */
    private double val(ContinuousMouseEvent e) {
        if (horizontal) {
            return e.getX();
        }
        else {
            return e.getY();
        }
    }

    @Override
    public ViewElement painter() {
        return painter;
    }

}
