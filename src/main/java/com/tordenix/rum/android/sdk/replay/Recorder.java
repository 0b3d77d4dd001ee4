package com.tordenix.rum.android.sdk.replay;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;

import com.tordenix.rum.android.sdk.logging.Logger;
import com.tordenix.rum.android.sdk.window.GlobalWindowViews;
import com.tordenix.rum.capture.sessionreplay.mapper.WireframeMapper;
import com.tordenix.rum.capture.sessionreplay.model.Record;
import com.tordenix.rum.capture.sessionreplay.model.Wireframe;
import com.tordenix.rum.capture.sessionreplay.privacy.ImagePrivacy;
import com.tordenix.rum.capture.sessionreplay.privacy.SessionReplayConfiguration;
import com.tordenix.rum.capture.sessionreplay.privacy.TextAndInputPrivacy;
import com.tordenix.rum.capture.sessionreplay.privacy.TouchPrivacy;
import com.tordenix.rum.capture.sessionreplay.privacy.TouchPrivacyManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The session replay recorder: the privacy rules for the mapper, the windows' latest wireframe
 * snapshot, the touch areas and the records kept per session.
 */
public class Recorder {

    public static final String TAG = "SessionReplayRecorder";

    private final SessionReplayConfiguration configuration;
    private final WireframeMapper mapper;
    private final TouchPrivacyManager touchPrivacyManager = new TouchPrivacyManager();
    private final Random random = new Random();
    // Weak keys, so marking a view never keeps it alive.
    private final Set<View> hiddenViews = Collections.newSetFromMap(new WeakHashMap<>());
    private final Map<String, List<Record>> records = new HashMap<>();

    private volatile boolean recording = false;
    private volatile List<Wireframe> snapshot = Collections.emptyList();

    public Recorder(SessionReplayConfiguration configuration) {
        this.configuration = configuration;
        this.touchPrivacyManager.setGlobalPrivacy(configuration.getTouchPrivacy());
        this.mapper = new WireframeMapper(this);
    }

    /**
     * Starts recording when this start falls within the configuration's sample rate (a percentage).
     *
     * @return whether it records
     */
    public boolean startRecording() {
        recording = random.nextInt(100) < configuration.getSampleRate();
        Logger.debug(TAG, "Recording %s (sample rate %d)", recording ? "started" : "sampled out",
                configuration.getSampleRate());
        return recording;
    }

    public boolean isRecording() {
        return recording;
    }

    // ---- Privacy rules read by the mapper ----

    public TouchPrivacy getTouchPrivacy(View view) {
        return configuration.getTouchPrivacy();
    }

    public ImagePrivacy getImagePrivacy(View view) {
        return configuration.getImagePrivacy();
    }

    public TextAndInputPrivacy getTextAndInputPrivacy(View view) {
        return configuration.getTextAndInputPrivacy();
    }

    /** Marks a view whose content is never recorded: it shows as a placeholder. */
    public synchronized void markHidden(View view) {
        hiddenViews.add(view);
    }

    public synchronized boolean isHidden(View view) {
        return hiddenViews.contains(view);
    }

    // ---- Windows and touches ----

    /**
     * Maps every window of the app (the activity's decor view when none is known) to the latest
     * snapshot and updates the hidden and shown touch areas from them.
     */
    public void refreshWindows(Activity activity) {
        List<View> roots = GlobalWindowViews.getGlobalViews();
        if (roots.isEmpty()) {
            roots = Collections.singletonList(activity.getWindow().getDecorView());
        }
        List<Wireframe> wireframes = new ArrayList<>();
        List<Rect> hiddenRects = new ArrayList<>();
        List<Rect> shownRects = new ArrayList<>();
        for (View root : roots) {
            wireframes.addAll(mapper.mapViewWithRects(root, null, hiddenRects, shownRects));
        }
        snapshot = Collections.unmodifiableList(wireframes);
        touchPrivacyManager.updateOverrideAreas(hiddenRects, shownRects);
    }

    /** Whether a touch at these screen pixels may be recorded. */
    public boolean isCaptureTarget(int x, int y) {
        return touchPrivacyManager.shouldRecordTouch(x, y);
    }

    // ---- Results ----

    public synchronized void addRecords(List<Record> newRecords, SessionContext session) {
        List<Record> kept = records.get(session.getId());
        if (kept == null) {
            kept = new ArrayList<>();
            records.put(session.getId(), kept);
        }
        kept.addAll(newRecords);
    }

    /** The records kept for the session, oldest first. */
    public synchronized List<Record> getRecords(SessionContext session) {
        List<Record> kept = records.get(session.getId());
        return kept == null ? Collections.emptyList() : new ArrayList<>(kept);
    }

    /** The wireframes of the last window refresh. */
    public List<Wireframe> getSnapshot() {
        return snapshot;
    }
}
