/*
 * Clicks the flashlight view of a launched VinScanActivity and expects one ended span. The span is
 * named after the view's id entry name, carries action.type click and has an end time set.
 */
package com.tordenix.rum.android.sdk.track;

import static org.junit.Assert.assertEquals;

import com.telnero.activity.VinScanActivity;
import com.telnero.vinlibrary.R;
import com.tordenix.rum.android.sdk.resourcetrace.SpanFactory;
import com.tordenix.rum.android.sdk.span.TraceSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInstrumentTest {

    @Test
    public void scanScreenClickEndsAClickSpanNamedForTheView() {
        VinScanActivity activity = Robolectric.buildActivity(VinScanActivity.class).setup().get();
        // Discards spans ended during setup or earlier in the shared holder, so only the click's
        // span is counted.
        SpanFactory.Holder.INSTANCE.drainEndedSpans();

        activity.findViewById(R.id.aevs_ll_flashlight).performClick();

        List<TraceSpan> spans = SpanFactory.Holder.INSTANCE.drainEndedSpans();
        assertEquals(1, spans.size());
        assertEquals("aevs_ll_flashlight", spans.get(0).getName());
        assertEquals("click", spans.get(0).getAttributes().get("action.type"));
        assertEquals(true, spans.get(0).getEndTime() > 0);
    }
}
