/*
 * Wraps an activity's Window.Callback and forwards every callback to it unchanged, while tapping
 * touch events for session replay. When the recorder is recording and the gesture began on a
 * capture target, each touch is turned into pointer interaction records. These records are
 * buffered and handed to the recorder at once on down, up and cancel, and otherwise at most every
 * 200 ms. Move events are throttled to one batch per 16 ms. The gesture, throttle and buffer
 * fields are plain mutable state shared across successive dispatchTouchEvent calls, and reset
 * clears them. A window focus change also asks the recorder to refresh its windows.
 */
package com.tordenix.rum.android.sdk.window;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.KeyboardShortcutGroup;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import com.tordenix.rum.android.sdk.logging.Logger;
import com.tordenix.rum.android.sdk.replay.Recorder;
import com.tordenix.rum.android.sdk.replay.SessionContext;
import com.tordenix.rum.android.sdk.time.Clock;
import com.tordenix.rum.capture.sessionreplay.model.PointerInteractionRecord;
import com.tordenix.rum.capture.sessionreplay.model.Record;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WindowCallbackInterceptor implements Window.Callback {

    public static final String TAG = "WindowCallbackInterceptor";

    /**
     * Held weakly; once the activity has been collected, touch recording and window refresh are
     * skipped rather than failing.
     */
    public final WeakReference<Activity> activityRef;
    public final Window.Callback wrappedCallback;
    public final Recorder recorder;
    /**
     * Pointer id to pointer type, written only by createRecord: a DOWN record adds the id and an
     * UP record removes it.
     */
    public final Map<Integer, PointerInteractionRecord.PointerType> activePointers = new HashMap<>();

    public long lastMoveNanos = 0L;
    /**
     * 16,000,000 ns = 16 ms; a move arriving sooner than this after the last recorded move is
     * dropped.
     */
    public static final long MOVE_THROTTLE_NANOS = 16000000L;

    // Touch records buffered until the next flush to the recorder
    public final List<Record> pendingRecords = new ArrayList<>();
    /**
     * Zero means the flush timer has not started; flushRecords sets it to the time of each flush.
     */
    public long lastFlushNanos = 0L;
    /**
     * 200,000,000 ns = 200 ms, the longest buffered move records wait before a timed flush.
     */
    public static final long FLUSH_INTERVAL_NANOS = 200000000L;

    // Whether the current gesture is captured, decided at its start
    public boolean hitTarget = false;
    /**
     * True between a DOWN and the matching UP/CANCEL; while false, the next event re-runs the
     * capture-target hit test.
     */
    public boolean gestureActive = false;

    public WindowCallbackInterceptor(Activity activity, Window.Callback wrappedCallback, Recorder recorder) {
        this.activityRef = new WeakReference<>(activity);
        this.wrappedCallback = wrappedCallback;
        this.recorder = recorder;
    }

    public Window.Callback getWrappedCallback() {
        return wrappedCallback;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return wrappedCallback.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        return wrappedCallback.dispatchKeyShortcutEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event != null) {
            try {
                // Recording reads a private copy, which the finally block recycles even if
                // recordTouch throws, so the original event reaches the wrapped callback
                // untouched.
                MotionEvent copy = MotionEvent.obtain(event);
                try {
                    recordTouch(copy);
                } finally {
                    copy.recycle();
                }
            } catch (Exception e) {
                Logger.warn(TAG, "Failed to capture touch event safely: %s", e.getMessage());
            }
        }

        // Recording failures are caught above, so the event is always forwarded afterwards.
        try {
            return wrappedCallback.dispatchTouchEvent(event);
        } catch (NullPointerException e) {
            String message = e.getMessage();
            // Only an NPE carrying this non-null parameter check message is swallowed and reported
            // as consumed; any other NPE is rethrown to the caller.
            if (message != null && message.contains("Parameter specified as non-null is null")) {
                Logger.warn(TAG, "Wrapped callback non-null contract NPE, swallowing: %s", message);
                return true;
            }
            throw e;
        }
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent event) {
        return wrappedCallback.dispatchTrackballEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        return wrappedCallback.dispatchGenericMotionEvent(event);
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        return wrappedCallback.dispatchPopulateAccessibilityEvent(event);
    }

    @Override
    public View onCreatePanelView(int featureId) {
        return wrappedCallback.onCreatePanelView(featureId);
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        return wrappedCallback.onCreatePanelMenu(featureId, menu);
    }

    @Override
    public boolean onPreparePanel(int featureId, View view, Menu menu) {
        return wrappedCallback.onPreparePanel(featureId, view, menu);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        return wrappedCallback.onMenuOpened(featureId, menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        return wrappedCallback.onMenuItemSelected(featureId, item);
    }

    @Override
    public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
        wrappedCallback.onWindowAttributesChanged(attrs);
    }

    @Override
    public void onContentChanged() {
        wrappedCallback.onContentChanged();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        wrappedCallback.onWindowFocusChanged(hasFocus);
        // Runs after forwarding, so the wrapped callback sees the focus change first; refresh
        // failures are logged and never propagate.
        try {
            if (recorder.isRecording()) {
                Activity activity = activityRef.get();
                if (activity != null) {
                    recorder.refreshWindows(activity);
                }
            }
        } catch (Exception e) {
            Logger.warn(TAG, "Failed to refresh windows on focus change: %s", e.getMessage());
        }
    }

    @Override
    public void onAttachedToWindow() {
        wrappedCallback.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        wrappedCallback.onDetachedFromWindow();
    }

    @Override
    public void onPanelClosed(int featureId, Menu menu) {
        wrappedCallback.onPanelClosed(featureId, menu);
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
        wrappedCallback.onPointerCaptureChanged(hasCapture);
    }

    @Override
    public void onProvideKeyboardShortcuts(List<KeyboardShortcutGroup> data, Menu menu, int deviceId) {
        wrappedCallback.onProvideKeyboardShortcuts(data, menu, deviceId);
    }

    @Override
    public boolean onSearchRequested(SearchEvent searchEvent) {
        return wrappedCallback.onSearchRequested(searchEvent);
    }

    @Override
    public boolean onSearchRequested() {
        return wrappedCallback.onSearchRequested();
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
        return wrappedCallback.onWindowStartingActionMode(callback);
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
        return wrappedCallback.onWindowStartingActionMode(callback, type);
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        wrappedCallback.onActionModeStarted(mode);
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        wrappedCallback.onActionModeFinished(mode);
    }

    /**
     * Drops buffered records without flushing them and clears gesture and throttle state, so the
     * next event starts a fresh hit test.
     */
    public void reset() {
        activePointers.clear();
        lastMoveNanos = 0L;
        hitTarget = false;
        gestureActive = false;
        pendingRecords.clear();
        lastFlushNanos = 0L;
    }

    public final void recordTouch(MotionEvent event) {
        if (!recorder.isRecording()) {
            return;
        }
        Activity activity = activityRef.get();
        if (activity == null) {
            return;
        }

        int action = event.getActionMasked();

        // The hit test uses rounded screen coordinates. It also runs for an event arriving with no
        // active gesture, such as a MOVE after reset mid-gesture.
        if (action == MotionEvent.ACTION_DOWN || !gestureActive) {
            hitTarget = recorder.isCaptureTarget(Math.round(event.getRawX()), Math.round(event.getRawY()));
        }
        // Set after the hit test, so the closing UP/CANCEL still uses the DOWN's decision and is
        // recorded, and only the next event re-tests.
        gestureActive = !(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL);

        if (!hitTarget) {
            return;
        }

        try {
            List<Record> records = new ArrayList<>();

            // From API 29, DOWN, POINTER_DOWN, UP and POINTER_UP record just the pointer at the
            // action index. MOVE records every pointer, and CANCEL emits an UP for every pointer
            // so each one is closed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                int pointerCount = event.getPointerCount();
                int actionIndex = event.getActionIndex();

                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        records.add(createRecord(event, actionIndex, PointerInteractionRecord.PointerEventType.DOWN));
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        records.add(createRecord(event, actionIndex, PointerInteractionRecord.PointerEventType.DOWN));
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // A throttled move returns before flushIfNeeded, so records already
                        // buffered wait for a later event.
                        if (isThrottled()) {
                            Logger.debug(TAG, "Throttling MOVE event");
                            return;
                        }
                        for (int i = 0; i < pointerCount; i++) {
                            records.add(createRecord(event, i, PointerInteractionRecord.PointerEventType.MOVE));
                        }
                        // Stamped after the batch is built; the 16 ms window counts from the last
                        // recorded move, not the last received one.
                        this.lastMoveNanos = Clock.nanoTime();
                        break;
                    case MotionEvent.ACTION_UP:
                        records.add(createRecord(event, actionIndex, PointerInteractionRecord.PointerEventType.UP));
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        records.add(createRecord(event, actionIndex, PointerInteractionRecord.PointerEventType.UP));
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        for (int i = 0; i < pointerCount; i++) {
                            records.add(createRecord(event, i, PointerInteractionRecord.PointerEventType.UP));
                        }
                        break;
                }
            } else {
                // Before API 29 only pointer index 0 is recorded; POINTER_DOWN and POINTER_UP
                // match no case, leave records empty and only reach flushIfNeeded.
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        records.add(createRecord(event, 0, PointerInteractionRecord.PointerEventType.DOWN));
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (isThrottled()) {
                            return;
                        }
                        records.add(createRecord(event, 0, PointerInteractionRecord.PointerEventType.MOVE));
                        this.lastMoveNanos = Clock.nanoTime();
                        break;
                    case MotionEvent.ACTION_UP:
                        records.add(createRecord(event, 0, PointerInteractionRecord.PointerEventType.UP));
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        records.add(createRecord(event, 0, PointerInteractionRecord.PointerEventType.UP));
                        break;
                }
            }

            if (!records.isEmpty()) {
                pendingRecords.addAll(records);
            }
            flushIfNeeded(action);

        } catch (Exception e) {
            Logger.warn(TAG, "Failed to capture touch event: %s", e.getMessage());
        }
    }

    /**
     * Down, pointer down, up, pointer up and cancel flush at once. Otherwise a move flushes only
     * when 200 ms have passed since the last flush. For example, with the last flush at 1,000 ms,
     * moves buffered at 1,050 and 1,150 ms wait and a move at 1,210 ms flushes all three batches.
     * If nothing has been flushed yet, the first move only starts the timer.
     */
    public final void flushIfNeeded(int action) {
        if (pendingRecords.isEmpty()) {
            return;
        }
        boolean forceFlush = action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN
                || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP
                || action == MotionEvent.ACTION_CANCEL;
        if (forceFlush) {
            flushRecords();
            return;
        }

        long now = Clock.nanoTime();
        if (lastFlushNanos == 0L) {
            lastFlushNanos = now;
            return;
        }
        if (now - lastFlushNanos >= FLUSH_INTERVAL_NANOS) {
            flushRecords();
        }
    }

    public final void flushRecords() {
        if (pendingRecords.isEmpty()) {
            return;
        }
        // The recorder receives its own list, and the buffer is emptied before the call, so
        // records are not sent twice if addRecords throws.
        List<Record> copy = new ArrayList<>(pendingRecords);
        pendingRecords.clear();
        lastFlushNanos = Clock.nanoTime();
        recorder.addRecords(copy, SessionContext.current());
    }

    /**
     * For example, a last move at 100 ms and now 110 ms gives 10 ms, which is under 16 ms and so
     * throttled. A lastMoveNanos of 0 (no move yet, or after reset) never throttles.
     */
    public final boolean isThrottled() {
        long now = Clock.nanoTime();
        return lastMoveNanos != 0 && (now - lastMoveNanos) < MOVE_THROTTLE_NANOS;
    }

    /**
     * Converts the pointer's screen position from pixels to density-independent units by dividing
     * by the display density and rounding. For example, 540 px at density 2.625 gives 205.71,
     * which rounds to 206. Every record is typed TOUCH, whatever the input device.
     */
    public final PointerInteractionRecord createRecord(MotionEvent event, int pointerIndex,
            PointerInteractionRecord.PointerEventType eventType) {
        long timestamp = Clock.timestamp();
        int pointerId = event.getPointerId(pointerIndex);

        float localX = getPointerX(event, pointerIndex);
        float localY = getPointerY(event, pointerIndex);
        float density = getDensity();

        long mapX = Math.round(localX / (double) density);
        long mapY = Math.round(localY / (double) density);

        PointerInteractionRecord.PointerType pointerType = PointerInteractionRecord.PointerType.TOUCH;

        if (eventType == PointerInteractionRecord.PointerEventType.DOWN) {
            activePointers.put(pointerId, pointerType);
        } else if (eventType == PointerInteractionRecord.PointerEventType.UP) {
            activePointers.remove(pointerId);
        }

        return new PointerInteractionRecord(timestamp, eventType, pointerId, pointerType, mapX, mapY);
    }

    /**
     * Without per-pointer raw coordinates before API 29, the screen offset of pointer 0 (raw minus
     * local) is added to the chosen pointer's local X. For example, raw 300 and local 100 give an
     * offset of 200, so a local 150 maps to 350.
     */
    public final float getPointerX(MotionEvent event, int pointerIndex) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return event.getRawX(pointerIndex);
        }
        float offset = event.getRawX() - event.getX(0);
        return event.getX(pointerIndex) + offset;
    }

    public final float getPointerY(MotionEvent event, int pointerIndex) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return event.getRawY(pointerIndex);
        }
        float offset = event.getRawY() - event.getY(0);
        return event.getY(pointerIndex) + offset;
    }

    /**
     * Falls back to 1.0 when the activity is gone, the lookup throws, or the density is not
     * positive, so createRecord never divides by zero.
     */
    public final float getDensity() {
        Context context = activityRef.get();
        if (context != null) {
            try {
                float density = context.getResources().getDisplayMetrics().density;
                if (density > 0) {
                    return density;
                }
            } catch (Exception ignored) {
            }
        }
        return 1.0f;
    }
}
