package com.tordenix.rum.android.sdk.track;

import android.content.res.Resources;
import android.view.View;

import com.tordenix.rum.android.sdk.resourcetrace.SpanFactory;
import com.tordenix.rum.android.sdk.span.TraceSpan;
import com.tordenix.rum.android.sdk.util.NetUtils;

/**
 * Click tracking that app code calls first in its click handlers. Each click is recorded as a RUM
 * action: an ended span named for the view, through the SDK's span factory.
 */
public final class TrackInstrument {

    private TrackInstrument() {
    }

    public static void trackViewOnClick(View view) {
        String actionKey = NetUtils.generateId();
        SpanFactory spanFactory = SpanFactory.Holder.INSTANCE;
        TraceSpan traceSpan = spanFactory.createSpan(actionKey, viewName(view), null);
        traceSpan.addAttribute("action.type", "click");
        spanFactory.endSpan(actionKey);
    }

    /** The entry name of the view's id, or its class name when it has no id with an entry. */
    private static String viewName(View view) {
        if (view.getId() != View.NO_ID) {
            try {
                return view.getResources().getResourceEntryName(view.getId());
            } catch (Resources.NotFoundException e) {
                // An id made at run time has no entry name.
            }
        }
        return view.getClass().getName();
    }
}
