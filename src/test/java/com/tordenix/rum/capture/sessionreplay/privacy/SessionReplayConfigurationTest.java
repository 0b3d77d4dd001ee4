/*
 * Checks that SessionReplayConfiguration.Builder.privacy presets the text, image and touch levels
 * together, that per-level setters called later override one level, and that privacy() called
 * later presets all three again. It also checks that numeric setters throw at once for values just
 * past their bounds and accept the bounds themselves.
 */
package com.tordenix.rum.capture.sessionreplay.privacy;

import static org.junit.Assert.*;

import org.junit.Test;

public class SessionReplayConfigurationTest {

    private static String levels(SessionReplayConfiguration c) {
        // Joins the three enum levels by name so that one string comparison covers them all.
        return c.getTextAndInputPrivacy() + " " + c.getImagePrivacy() + " " + c.getTouchPrivacy();
    }

    private static SessionReplayConfiguration.Builder builder() {
        return new SessionReplayConfiguration.Builder();
    }

    @Test
    public void presetsFillTheLevelsAndOverridesSurvive() {
        assertEquals("MASK_SENSITIVE_INPUTS MASK_NONE SHOW",
                levels(builder().privacy(SessionReplayPrivacy.ALLOW).build()));
        assertEquals("MASK_ALL_INPUTS MASK_LARGE_ONLY HIDE",
                levels(builder().privacy(SessionReplayPrivacy.MASK_USER_INPUT).build()));
        SessionReplayConfiguration defaults = SessionReplayConfiguration.getDefault();
        assertEquals("MASK_ALL MASK_ALL HIDE", levels(defaults));
        // An untouched builder gives the same levels as getDefault, which match the MASK preset.
        assertEquals(levels(builder().build()), levels(defaults));

        assertEquals("MASK_ALL MASK_ALL SHOW", levels(builder()
                .privacy(SessionReplayPrivacy.MASK).touchPrivacy(TouchPrivacy.SHOW).build()));
        // privacy() after an override presets all three again
        assertEquals("MASK_SENSITIVE_INPUTS MASK_NONE SHOW", levels(builder()
                .imagePrivacy(ImagePrivacy.MASK_ALL).privacy(SessionReplayPrivacy.ALLOW).build()));
    }

    @Test
    public void outOfRangeValuesAreRejectedAndBoundsAccepted() {
        // Each lambda passes a value one past a bound: sampleRate 0 to 100, debounceDelayMs from
        // 0, maxImageSize from 1, webpQuality 0 to 100. The setter itself throws, before build.
        Runnable[] bad = {
                () -> builder().sampleRate(-1), () -> builder().sampleRate(101),
                () -> builder().debounceDelayMs(-1), () -> builder().maxImageSize(0),
                () -> builder().webpQuality(-1), () -> builder().webpQuality(101)};
        for (Runnable r : bad) {
            // The method reference adapts each Runnable to the ThrowingRunnable that assertThrows
            // takes.
            assertThrows(IllegalArgumentException.class, r::run);
        }
        // The lower bounds and webpQuality's upper bound pass.
        SessionReplayConfiguration c = builder().sampleRate(0).debounceDelayMs(0).maxImageSize(1)
                .webpQuality(100).build();
        assertEquals(0, c.getSampleRate());
        assertEquals(0, c.getDebounceDelayMs());
        assertEquals(1, c.getMaxImageSize());
    }
}
