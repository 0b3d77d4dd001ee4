/*
 * Checks TouchPrivacyManager. A point in a hide area is never recorded, even when a show area
 * covers it. A point in a show area only is recorded. Elsewhere the global level decides, and the
 * first check shows that this level starts as HIDE.
 */
package com.tordenix.rum.capture.sessionreplay.privacy;

import static org.junit.Assert.*;

import android.graphics.Rect;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TouchPrivacyManagerTest {

    @Test
    public void hiddenAreasWinOverShownOnesAndTheGlobalLevelDecidesElsewhere() {
        TouchPrivacyManager manager = new TouchPrivacyManager();
        List<Rect> hide = new ArrayList<>(Arrays.asList(new Rect(0, 0, 50, 50)));
        manager.updateOverrideAreas(hide, Arrays.asList(new Rect(0, 0, 100, 100)));
        // The hide area is still in force after this clear, as the next check shows.
        hide.clear(); // the manager keeps its own copy

        assertFalse(manager.shouldRecordTouch(10, 10));
        assertFalse(manager.shouldRecordTouch(0, 0));    // left and top edges are inside
        assertTrue(manager.shouldRecordTouch(50, 50));   // right and bottom edges are outside
        assertTrue(manager.shouldRecordTouch(99, 99));
        assertFalse(manager.shouldRecordTouch(100, 10)); // outside both: global HIDE

        manager.setGlobalPrivacy(TouchPrivacy.SHOW);
        manager.setGlobalPrivacy(null);                  // ignored
        assertTrue(manager.shouldRecordTouch(100, 10));
        // Null lists clear both kinds of area, so (10, 10) now follows the global SHOW.
        manager.updateOverrideAreas(null, null);
        assertTrue(manager.shouldRecordTouch(10, 10));
    }
}
