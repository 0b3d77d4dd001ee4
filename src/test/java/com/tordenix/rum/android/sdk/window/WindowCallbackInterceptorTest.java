/*
 * Wraps an activity window's callback in a WindowCallbackInterceptor that feeds a session replay
 * Recorder, then sends touches through the window. Touches reach the content view in every case
 * here. Pointer records appear only under ALLOW privacy with a sampled-in start. They are in dp,
 * and a move less than 16 ms after the last one is dropped. Gaining window focus fills the
 * recorder's snapshot with wireframes.
 */
package com.tordenix.rum.android.sdk.window;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import com.tordenix.rum.android.sdk.replay.Recorder;
import com.tordenix.rum.android.sdk.replay.SessionContext;
import com.tordenix.rum.capture.sessionreplay.model.PointerInteractionRecord;
import com.tordenix.rum.capture.sessionreplay.model.Record;
import com.tordenix.rum.capture.sessionreplay.model.Wireframe;
import com.tordenix.rum.capture.sessionreplay.privacy.SessionReplayConfiguration;
import com.tordenix.rum.capture.sessionreplay.privacy.SessionReplayPrivacy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * xhdpi gives a density of 2, so recorded dp coordinates are half the pixel ones.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class WindowCallbackInterceptorTest {

    /**
     * Action codes that the content view received, showing that events pass through the
     * interceptor. The list is shared by both launches in one run.
     */
    private final List<Integer> seen = new ArrayList<>();
    private Window window;
    private Recorder recorder;

    private WindowCallbackInterceptor launch(SessionReplayPrivacy privacy, int sampleRate) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View content = new FrameLayout(activity);
        content.setBackgroundColor(0xFF112233);
        // List.add returns true, so the listener consumes ACTION_DOWN and the rest of the gesture
        // reaches it.
        content.setOnTouchListener((v, e) -> seen.add(e.getActionMasked()));
        activity.setContentView(content);
        // Runs queued main-thread work, so the content view is in place before recording starts.
        shadowOf(Looper.getMainLooper()).idle();
        recorder = new Recorder(new SessionReplayConfiguration.Builder()
                .privacy(privacy).sampleRate(sampleRate).build());
        recorder.startRecording();
        window = activity.getWindow();
        // The interceptor wraps the existing callback and then replaces it. Touches sent through
        // window.getCallback() reach the interceptor first.
        WindowCallbackInterceptor interceptor =
                new WindowCallbackInterceptor(activity, window.getCallback(), recorder);
        window.setCallback(interceptor);
        return interceptor;
    }

    private void touch(int action, float x, float y) {
        // The Robolectric clock stays put unless advanced, so consecutive touches share one time.
        // The sleep below is what separates them.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        window.getCallback().dispatchTouchEvent(event);
        event.recycle();
    }

    private void tapWithMoves() {
        touch(MotionEvent.ACTION_DOWN, 100, 200);
        touch(MotionEvent.ACTION_MOVE, 110, 210);
        touch(MotionEvent.ACTION_MOVE, 120, 220); // within 16 ms of the last move
        // Moves the clock 20 ms, past the 16 ms gap, so the next move is kept.
        SystemClock.sleep(20);
        touch(MotionEvent.ACTION_MOVE, 130, 230);
        touch(MotionEvent.ACTION_UP, 130, 230);
    }

    private String records() {
        StringBuilder out = new StringBuilder();
        // Every record is expected to be a pointer interaction, and the cast would throw
        // otherwise.
        for (Record r : recorder.getRecords(SessionContext.current())) {
            PointerInteractionRecord p = (PointerInteractionRecord) r;
            out.append(p.pointerEventType).append(' ').append(p.x).append(',').append(p.y).append(';');
        }
        return out.toString();
    }

    @Test
    public void allowRecordsTouchesInDpAndFocusRefreshesTheSnapshot() throws Exception {
        WindowCallbackInterceptor interceptor = launch(SessionReplayPrivacy.ALLOW, 100);
        tapWithMoves();
        assertEquals(5, seen.size());
        // density 2: pixels are halved; the second move is dropped
        assertEquals("DOWN 50,100;MOVE 55,105;MOVE 65,115;UP 65,115;", records());

        // The snapshot stays empty until focus is gained. After that, the content's background
        // colour appears in the wireframe JSON.
        assertTrue(recorder.getSnapshot().isEmpty());
        interceptor.onWindowFocusChanged(true);
        String snapshot = "";
        for (Wireframe wf : recorder.getSnapshot()) snapshot += wf.toJson();
        assertTrue(snapshot.contains("\"backgroundColor\":\"#FF112233\""));
    }

    @Test
    public void maskOrASampledOutStartRecordsNothingButTouchesPassOn() {
        launch(SessionReplayPrivacy.MASK, 100);
        // Under MASK the recorder still runs but stores no pointer records. A sample rate of 0
        // keeps it from starting at all.
        assertTrue(recorder.isRecording());
        tapWithMoves();
        assertEquals(5, seen.size());
        assertEquals("", records());

        launch(SessionReplayPrivacy.ALLOW, 0);
        assertFalse(recorder.isRecording());
        tapWithMoves();
        // Ten counts the five events of each launch, because both land in the same list.
        assertEquals(10, seen.size());
        assertEquals("", records());
    }
}
