/*
 * Converts a live Android view tree into a flat list of Wireframe records, measured in dp, for
 * session replay, applying the Recorder's privacy rules along the way. mapViewWithRects starts a
 * depth-first walk. For each visible, non-empty view, mapViewRecursive records touch-privacy
 * rects, then either emits a "Hidden" placeholder and stops, or calls buildViewWireframes and
 * descends into the children. buildViewWireframes adds a background, then text, image, checkable,
 * progress and switch parts. Paths that produce images either append a copied drawable to the
 * caller's CapturedDrawable list or, when that list is null, resolve the drawable to a resource
 * reference. Composite parts get ids made by OR-ing a type tag above bit 32 into the view's 32-bit
 * identity id, so one view can yield several wireframes without id clashes.
 */
package com.tordenix.rum.capture.sessionreplay.mapper;

import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.tordenix.rum.android.sdk.drawable.CapturedDrawable;
import com.tordenix.rum.android.sdk.drawable.DrawableResolver;
import com.tordenix.rum.android.sdk.drawable.ImageResource;
import com.tordenix.rum.android.sdk.logging.Logger;
import com.tordenix.rum.android.sdk.replay.Recorder;
import com.tordenix.rum.android.sdk.widget.DrawableColorExtractor;
import com.tordenix.rum.android.sdk.widget.SwitchCompatMapper;
import com.tordenix.rum.capture.sessionreplay.model.ImageWireframe;
import com.tordenix.rum.capture.sessionreplay.model.PlaceholderWireframe;
import com.tordenix.rum.capture.sessionreplay.model.ShapeWireframe;
import com.tordenix.rum.capture.sessionreplay.model.TextWireframe;
import com.tordenix.rum.capture.sessionreplay.model.Wireframe;
import com.tordenix.rum.capture.sessionreplay.privacy.ImagePrivacy;
import com.tordenix.rum.capture.sessionreplay.privacy.TextAndInputPrivacy;
import com.tordenix.rum.capture.sessionreplay.privacy.TextMasker;
import com.tordenix.rum.capture.sessionreplay.privacy.TouchPrivacy;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps Android Views to Wireframe objects for Session Replay
 *
 * <p>Supports: backgrounds, TextView, ImageView, CheckBox / RadioButton, ProgressBar / SeekBar
 * and Switch. Applies privacy rules to hide sensitive content.
 */
public class WireframeMapper {

    public static final String TAG = "WireframeMapper";

    /**
     * Depth limit for mapViewRecursive: the root is depth 0 and a view is skipped only once depth
     * exceeds this, so at most 51 levels are mapped.
     */
    public static final int MAX_DEPTH = 50;

    /**
     * Fallback side length, in dp, for a CheckBox or RadioButton box when its button drawable
     * reports no positive intrinsic height.
     */
    public static final int DEFAULT_CHECKBOX_SIZE = 32;

    /**
     * Divided by density to give the bar height for progress bars and the fallback switch track,
     * never below 1: density 2 gives 4, density 3 gives round(2.67) = 3.
     */
    public static final int BAR_HEIGHT_DP = 8;

    /**
     * Threshold in dp for MASK_LARGE_ONLY; a width or height at or above it counts as large.
     */
    public static final int LARGE_IMAGE_SIZE = 100;

    /**
     * Resolved once when the class loads; null means the reflected SwitchCompat branch in
     * buildViewWireframes is never taken.
     */
    public static final Class<?> SWITCH_COMPAT_CLASS = loadSwitchCompatClass();

    /**
     * May be null; each privacy check then picks its own default, and the default differs between
     * the background, image, text and input paths.
     */
    public final Recorder privacyRules;
    public final DrawableResolver drawableResolver;
    /**
     * Cap on the caller's CapturedDrawable list, checked by the background and ImageView paths
     * before they add an entry.
     */
    public static final int MAX_DRAWABLES = 30;

    /**
     * @param privacyRules Privacy rules to apply
     */
    public WireframeMapper(Recorder privacyRules) {
        this.privacyRules = privacyRules;
        // Each mapper owns one DrawableResolver, used both for copying drawables and for resolving
        // them to resources.
        this.drawableResolver = new DrawableResolver();
    }
    /**
     * Same as mapViewWithRects without touch-privacy collection; a null drawables list makes image
     * paths resolve resources instead of copying drawables.
     */
    public List<Wireframe> mapView(View rootView, List<CapturedDrawable> drawables) {
        return mapViewWithRects(rootView, drawables, null, null);
    }
    public final long getViewId(View view) {
        // Masks the signed identity hash to an unsigned 32-bit value, so -1 becomes 0xFFFFFFFF
        // (4294967295); bits 32 and up stay free for withTypeBits.
        return System.identityHashCode(view) & 0xFFFFFFFFL;
    }
    /**
     * Also collects touch-privacy rectangles in screen pixels into hiddenRects and shownRects when
     * hiddenRects is non-null. Output order is pre-order: each view's own wireframes come before
     * its children's.
     */
    public List<Wireframe> mapViewWithRects(View rootView, List<CapturedDrawable> drawables,
                                                   List<Rect> hiddenRects, List<Rect> shownRects) {
        List<Wireframe> wireframes = new ArrayList<>();

        if (rootView == null) {
            // A null root yields an empty list rather than an exception.
            Logger.warn(TAG, "Root view is null");
            return wireframes;
        }

        long rootId = 0; // No parent for root
        // The shared wireframes list and both rect lists are filled in place by the recursion.
        mapViewRecursive(rootView, rootId, wireframes, 0, drawables, hiddenRects, shownRects);
        return wireframes;
    }
    public List<Wireframe> mapViewSimple(View rootView) {
        // Passes no drawable list and no touch rects, so images go through
        // DrawableResolver.resolve.
        return mapView(rootView, null);
    }

    /**
     * Inserts a solid background shape for the given view at the front of the list,
     * unless a background shape with a color already exists for it.
     */
    public void addRootBackground(View view, List<Wireframe> wireframes, int color) {
        if (view != null && wireframes != null) {
            int width = view.getWidth();
            int height = view.getHeight();
            // Views that are not visible, or have zero width or height, leave the list untouched.
            if (view.getVisibility() == View.VISIBLE && width != 0 && height != 0) {
                // Same background id as buildViewWireframes uses, so a coloured background shape
                // that the tree walk already produced for this view suppresses the insert.
                long bgId = toViewBackgroundId(getViewId(view));
                for (Wireframe wireframe : wireframes) {
                    if (wireframe instanceof ShapeWireframe && wireframe.getId() == bgId
                            && ((ShapeWireframe) wireframe).getBackgroundColor() != null) {
                        return;
                    }
                }
                // Position and size are converted exactly as in mapViewRecursive: the origin is
                // rounded and the extent is rounded up.
                int[] coords = new int[2];
                view.getLocationOnScreen(coords);
                float density = getDensity(view);
                ShapeWireframe bgWf = new ShapeWireframe(bgId, pxToDpRounded(coords[0], density),
                        pxToDpRounded(coords[1], density), pxToDpCeil(width, density),
                        pxToDpCeil(height, density));
                // The caller's colour int is written as #AARRGGBB, and the view's alpha becomes
                // the shape's opacity.
                bgWf.backgroundColor = toHexColor(color);
                bgWf.opacity = view.getAlpha();
                // Index 0 puts this background ahead of every other wireframe in the list.
                wireframes.add(0, bgWf);
            }
        }
    }

    // ==================== ID bit-encoding helpers ====================
    // All composite IDs are derived from the view's identityHashCode id.

    private static final int ID_TYPE_BARBG        = 4;
    /**
     * Tags 4 to 8 are passed to withTypeBits for the progress track, progress fill, SeekBar thumb,
     * switch track and switch thumb; tags 1 and 2 are fixed inside toViewBackgroundId and
     * toCheckableId.
     */
    private static final int ID_TYPE_BARFILL      = 5;
    private static final int ID_TYPE_THUMB        = 6;
    private static final int ID_TYPE_SWITCH_TRACK = 7;
    private static final int ID_TYPE_SWITCH_THUMB = 8;

    /**
     * Encode a view ID with a type bit so composite wireframes (background,
     * checkbox, progress track …) do not collide with the parent view's own ID.
     */
    public final long withTypeBits(long viewId, int type) {
        // Example: viewId 0x12345678 with type 1 gives 0x212345678. getViewId never sets bits
        // above 31 and tags start at bit 33, so each distinct tag gives a distinct id for the same
        // view.
        return viewId | ((long) type << 33);
    }

    public final long toViewBackgroundId(long viewId) {
        return withTypeBits(viewId, 1);
    }

    public final long toCheckableId(long viewId) {
        return withTypeBits(viewId, 2);
    }

    public static int pxToDpCeil(int px, float density) {
        // Rounds up so a size is never smaller than its pixel extent: 3 px at density 2.625 is
        // about 1.14 and becomes 2 dp, where pxToDpRounded gives 1. A non-positive density is
        // treated as 1.
        return (int) Math.ceil(px / (density > 0 ? density : 1f));
    }

    /**
     * Per-view step of the walk. id is passed down as the children's parentId, and depth counts
     * tree levels from the root.
     */
    public final void mapViewRecursive(View view, long parentId, List<Wireframe> wireframes, int depth,
                                   List<CapturedDrawable> drawables,
                                   List<Rect> hiddenRects, List<Rect> shownRects) {
        // The test is depth > MAX_DEPTH, so a view at depth 50 is still mapped.
        if (view == null || depth > MAX_DEPTH) return;

        // Skip hidden views
        if (view.getVisibility() != View.VISIBLE) return;

        int[] coords = new int[2];
        view.getLocationOnScreen(coords);
        // Screen coordinates in px; the touch rects below use these raw values, while wireframes
        // use the dp values.
        int x = coords[0],  y = coords[1];
        int w = view.getWidth(), h = view.getHeight();
        // A zero-sized view is skipped together with its whole subtree.
        if (w == 0 || h == 0) return;

        long id = getViewId(view);
        float density = getDensity(view);

        // Convert px → dp once for this view
        int xDp = pxToDpRounded(x, density);
        int yDp = pxToDpRounded(y, density);
        int wDp = pxToDpCeil(w, density);
        int hDp = pxToDpCeil(h, density);

        // ---- Collect touch-privacy rects (px screen coords) ----
        if (hiddenRects != null && privacyRules != null) {
            TouchPrivacy touchPrivacy =
                    privacyRules.getTouchPrivacy(view);
            // A touch privacy other than HIDE or SHOW adds no rect; a rect spans the view's full
            // pixel bounds.
            if (touchPrivacy == TouchPrivacy.HIDE) {
                hiddenRects.add(new Rect(x, y, x + w, y + h));
            } else if (touchPrivacy == TouchPrivacy.SHOW) {
                shownRects.add(new Rect(x, y, x + w, y + h));
            }
        }

        // Hidden view privacy: emit a placeholder and skip the subtree
        if (privacyRules != null && privacyRules.isHidden(view)) {
            // The placeholder reuses the view's own id, and nothing below it is mapped, including
            // children; touch rects for this view were already collected above.
            PlaceholderWireframe placeholder = new PlaceholderWireframe(id, xDp, yDp, wDp, hDp);
            placeholder.label = "Hidden";
            wireframes.add(placeholder);
            return;
        }
        // Skip views 4px wide or narrower (dividers, separators) unless they are text or images
        if (w <= 4 && !(view instanceof TextView) && !(view instanceof ImageView)) return;

        // Build wireframes: background, text/image, and form-like controls.
        List<Wireframe> viewWireframes = buildViewWireframes(view,id, parentId,
                xDp, yDp, wDp, hDp, drawables);
        // Appended before recursion, so a parent's shapes precede its children's.
        wireframes.addAll(viewWireframes);

        // Recurse into children
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Each child is visited in index order with this view's id as its parentId.
                mapViewRecursive(group.getChildAt(i), id, wireframes, depth + 1, drawables,
                        hiddenRects, shownRects);
            }
        }
    }

    /**
     * Assembles one view's wireframes in a fixed order: background, then text or image, then
     * checkable box, progress parts and switch parts. The type checks are independent where types
     * overlap, so a CheckBox gets both a text wireframe and a box, and a Switch, being a TextView
     * subclass, gets text plus track parts.
     */
    public final List<Wireframe> buildViewWireframes(View view, long id, long parentId,
                                                int xDp, int yDp, int wDp, int hDp,
                                                List<CapturedDrawable> drawables) {
        List<Wireframe> result = new ArrayList<>();

        Drawable background =  view.getBackground();
        if (background != null) {
            long bgId = toViewBackgroundId(id);
            // A solid colour becomes a plain shape. Any other drawable goes through the image
            // privacy and capture path, which may return null; the view then has no background
            // wireframe.
            Integer bgColor = DrawableColorExtractor.extractSolidColor(background);
            if (bgColor != null) {
                ShapeWireframe bgWf = new ShapeWireframe(bgId, xDp, yDp, wDp, hDp);
                bgWf.backgroundColor = toHexColor(bgColor);
                bgWf.opacity = view.getAlpha();
                result.add(bgWf);
            } else {
                Wireframe bgImageWf = buildBackgroundImageWireframe(
                        view, background, bgId, xDp, yDp, wDp, hDp, drawables);
                if (bgImageWf != null) {
                    result.add(bgImageWf);
                }
            }
        }

        // Text views
        if (view instanceof TextView) {
            Wireframe textWf = buildTextWireframe((TextView) view, id,  parentId,
                    xDp, yDp, wDp, hDp);
            if (textWf != null) {
                result.add(textWf);
            }
        }
        // Image views — ImageView is not a TextView, so use else-if.
        else if (view instanceof ImageView) {
            Wireframe imageWf = buildImageWireframe((ImageView) view, id, parentId,
                    xDp, yDp, wDp, hDp, drawables);
            if (imageWf != null) {
                result.add(imageWf);
            }
        }

        // CheckBox / RadioButton
        // Both extend CompoundButton / Button → TextView, so this branch is
        // independent and will run even when the block above ran for TextView.
        if (view instanceof CheckBox || view instanceof RadioButton) {
            Wireframe checkWf = buildCheckableWireframe((CompoundButton) view, id, xDp, yDp, wDp, hDp, drawables);
            if (checkWf != null) result.add(checkWf);
        }
        // ProgressBar / SeekBar
        if (view instanceof ProgressBar) {
            result.addAll(buildProgressWireframes((ProgressBar) view, id, xDp, yDp, wDp, hDp));
        }
        // Switch, or AndroidX SwitchCompat when it is on the classpath.
        if (view instanceof Switch) {
            // The platform Switch check runs first; the reflective check covers SwitchCompat,
            // which does not extend the platform Switch.
            result.addAll(buildSwitchWireframes((Switch) view, id, xDp, yDp, wDp, hDp, drawables));
        } else if (SWITCH_COMPAT_CLASS != null && SWITCH_COMPAT_CLASS.isInstance(view)) {
            result.addAll(SwitchCompatMapper.map(
                    this, view, id, xDp, yDp, wDp, hDp, drawables));
        }

        return result;
    }

    /**
     * Builds wireframes for a platform Switch from its track and thumb drawables.
     */
    public final List<Wireframe> buildSwitchWireframes(Switch sw, long id, int xDp, int yDp, int wDp, int hDp, List<CapturedDrawable> drawables) {
        // Tint lists are read here and passed on because the copies made in buildSwitchParts are
        // re-tinted with them.
        ColorStateList trackTints = sw.getTrackTintList();
        ColorStateList thumbTints = sw.getThumbTintList();
        int textColor = sw.getCurrentTextColor();
        return buildSwitchParts(
                sw, sw.getTrackDrawable(), sw.getThumbDrawable(),
                trackTints, thumbTints, textColor,
                id, xDp, yDp, wDp, hDp, drawables);
    }

    /**
     * Switch assembly shared by platform {@link Switch} and reflected SwitchCompat paths.
     * Under MASK_SENSITIVE_INPUTS the track and thumb drawables are captured as images;
     * otherwise, or when nothing could be copied, the track is a shape in the text color.
     */
    public List<Wireframe> buildSwitchParts(View view, Drawable trackDrawable,
                                     Drawable thumbDrawable,
                                     ColorStateList trackTints, ColorStateList thumbTints,
                                     int textColor, long id,
                                     int xDp, int yDp, int wDp, int hDp,
                                     List<CapturedDrawable> drawables) {
        List<Wireframe> wireframes = new ArrayList<>();
        // With no track drawable there are no switch parts at all, not even the shape fallback.
        if (trackDrawable == null) {
            return wireframes;
        }

        float density = getDensity(view);
        // Drawable bounds are relative to the view, so they are offset by the view's dp origin.
        Rect trackBounds = trackDrawable.getBounds();
        int tx = xDp + Math.round(trackBounds.left / density);
        int ty = yDp + Math.round(trackBounds.top / density);
        int tw = Math.round(trackBounds.width() / density);
        int th = Math.round(trackBounds.height() / density);
        // Track not yet laid out: the fallback bar spans the view's width and is centred
        // vertically. At density 2 the bar is round(8 / 2) = 4, and with hDp 48 it sits (48 - 4) /
        // 2 = 22 below yDp.
        if (tw <= 0 || th <= 0) {
            th = Math.max(1, Math.round(BAR_HEIGHT_DP / density));
            tx = xDp;
            ty = yDp + (hDp - th) / 2;
            tw = wDp;
        }

        // Images are captured only when the caller supplies a drawable list and the view's privacy
        // is exactly MASK_SENSITIVE_INPUTS; with no privacyRules the MASK_ALL default rules that
        // out.
        boolean useImageTrack = false;
        if (drawables != null) {
            useImageTrack = (privacyRules != null
                    ? privacyRules.getTextAndInputPrivacy(view) : TextAndInputPrivacy.MASK_ALL)
                    == TextAndInputPrivacy.MASK_SENSITIVE_INPUTS;
        }
        if (useImageTrack) {
            Drawable trackCopy = copyDrawableForView(view, trackDrawable, trackTints);
            if (trackCopy != null) {
                long trackId = withTypeBits(id, ID_TYPE_SWITCH_TRACK);
                ImageWireframe trackWf = new ImageWireframe(
                        trackId, tx, ty, tw, th);
                trackWf.placeholder = false;
                drawables.add(new CapturedDrawable(
                        trackWf, trackCopy, "SwitchTrack_" + id));
                wireframes.add(trackWf);
            }
            if (thumbDrawable != null) {
                Rect tBounds = thumbDrawable.getBounds();
                // The thumb's size comes from its intrinsic dimensions, while its position comes
                // from its current bounds.
                int thumbW = Math.round(thumbDrawable.getIntrinsicWidth() / density);
                int thumbH = Math.round(thumbDrawable.getIntrinsicHeight() / density);
                int tx2 = xDp + Math.round(tBounds.left / density);
                int ty2 = yDp + Math.round(tBounds.top / density);
                if (thumbW > 0 && thumbH > 0) {
                    Drawable thumbCopy = copyDrawableForView(view, thumbDrawable, thumbTints);
                    if (thumbCopy != null) {
                        long thumbId = withTypeBits(id, ID_TYPE_SWITCH_THUMB);
                        ImageWireframe thumbWf = new ImageWireframe(
                                thumbId, tx2, ty2, thumbW, thumbH);
                        thumbWf.placeholder = false;
                        drawables.add(new CapturedDrawable(
                                thumbWf, thumbCopy, "SwitchThumb_" + id));
                        wireframes.add(thumbWf);
                    }
                }
            }
            // Returns when at least one image part was captured; if the track copy failed but the
            // thumb succeeded, the result holds only the thumb.
            if (!wireframes.isEmpty()) {
                return wireframes;
            }
        }

        // Shape fallback: a single track rectangle filled with the switch's text colour, with no
        // thumb.
        ShapeWireframe trackWf = new ShapeWireframe(
                withTypeBits(id, ID_TYPE_SWITCH_TRACK), tx, ty, tw, th);
        trackWf.backgroundColor = toHexColor(textColor);
        wireframes.add(trackWf);
        return wireframes;
    }

    /**
     * Makes an independent copy through the constant state and mutates it, so setting state,
     * bounds and tint on the copy leaves the original alone. A drawable without a constant state,
     * or any exception, yields null.
     */
    public final Drawable copyDrawableForView(View view, Drawable drawable, ColorStateList tints) {
        try {
            Drawable.ConstantState cs = drawable.getConstantState();
            if (cs == null) return null;
            Drawable copy = cs.newDrawable(view.getResources()).mutate();
            // Applying the view's drawable state makes a state-list drawable show the variant for
            // the view's current state.
            copy.setState(view.getDrawableState());
            copy.setBounds(drawable.getBounds());
            if (tints != null) {
                copy.setTintList(tints);
            }
            return copy;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Builds the box of a CheckBox / RadioButton.
     * Under MASK_SENSITIVE_INPUTS a copy of the state drawable is emitted as an ImageWireframe;
     * otherwise, or when no copy is available, a square ShapeWireframe bordered in the
     * current text color (border width 1).
     */
    public final Wireframe buildCheckableWireframe(CompoundButton cb, long id,
                                               int xDp, int yDp, int wDp, int hDp,
                                               List<CapturedDrawable> drawables) {
        // Square size = button drawable intrinsic height in dp
        float density = getDensity(cb);
        Drawable btnDraw = cb.getButtonDrawable();
        int intrinsicH = btnDraw != null ? btnDraw.getIntrinsicHeight() : 0;
        // An intrinsic height of 0 or -1 means none is known, so the 32 dp default applies; for
        // example, 96 px at density 3 gives 32.
        int sizeDp = intrinsicH > 0
                ? Math.round(intrinsicH / density)
                : DEFAULT_CHECKBOX_SIZE;

        // Centre vertically: y + (height - size) / 2
        int cx = xDp;
        // Pins the box to the left edge and centres it vertically: hDp 48 and sizeDp 32 give cy =
        // yDp + 8; a box taller than the view gets a negative offset.
        int cy = yDp + (hDp - sizeDp) / 2;
        long cid = toCheckableId(id);

        TextAndInputPrivacy privacy =
                privacyRules != null ? privacyRules.getTextAndInputPrivacy(cb)
                        : TextAndInputPrivacy.MASK_ALL;
        // Image capture needs both MASK_SENSITIVE_INPUTS and a drawable list; otherwise, or when
        // no copy can be made, the colour-only shape below is returned.
        if (privacy == TextAndInputPrivacy.MASK_SENSITIVE_INPUTS && drawables != null) {
            Drawable checkedDraw = getCheckedStateDrawable(cb, btnDraw);
            Drawable copy = checkedDraw != null ? copyButtonDrawable(cb, checkedDraw) : null;
            if (copy != null) {
                String label = "Checkable_" + id;
                ImageWireframe wf = new ImageWireframe(cid, cx, cy, sizeDp, sizeDp);
                wf.placeholder = false;
                drawables.add(new CapturedDrawable(wf, copy, label));
                return wf;
            }
        }

        // Shape fallback (colour-only)
        ShapeWireframe wf = new ShapeWireframe(cid, cx, cy, sizeDp, sizeDp);
        try {
            // If setting the border throws, the shape is returned without a border.
            wf.setBorderColor(toHexColor(cb.getCurrentTextColor()), 1);
        } catch (Exception ignored) {}
        return wf;
    }

    /**
     * State-aware selection from a DrawableContainer (e.g. StateListDrawable).
     * Picks child index 0 when checked and index 1 when unchecked.
     */
    public final Drawable getCheckedStateDrawable(CompoundButton cb, Drawable drawable) {
        // Only container constant states are inspected; for anything else, an out-of-range index
        // or a null child, the original drawable is returned unchanged.
        if (drawable == null) return null;
        try {
            Drawable.ConstantState cs = drawable.getConstantState();
            if (cs instanceof DrawableContainer.DrawableContainerState) {
                DrawableContainer.DrawableContainerState dcs =
                        (DrawableContainer.DrawableContainerState) cs;
                // A fixed index mapping, with no lookup of which child belongs to which state.
                int idx = cb.isChecked() ? 0 : 1;
                if (idx < dcs.getChildCount()) {
                    Drawable child = dcs.getChild(idx);
                    if (child != null) return child;
                }
            }
        } catch (Exception ignored) {}
        return drawable;
    }

    /**
     * Creates a re-tintable copy of the button drawable for ImageWireframe encoding.
     * Applies the button's drawable state and tint list so the renderer draws the correct variant.
     */
    public final Drawable copyButtonDrawable(CompoundButton cb, Drawable src) {
        // Unlike copyDrawableForView, it leaves the copy's bounds unset and takes the tint from
        // the button's own tint list.
        try {
            Drawable.ConstantState cs = src.getConstantState();
            if (cs == null) return null;
            Drawable copy = cs.newDrawable(cb.getResources()).mutate();
            copy.setState(cb.getDrawableState());
            if (cb.getButtonTintList() != null) {
                copy.setTintList(cb.getButtonTintList());
            }
            return copy;
        } catch (Exception e) {
            return null;
        }
    }

    public final List<Wireframe> buildProgressWireframes(ProgressBar pb, long id,
                                                    int xDp, int yDp, int wDp, int hDp) {
        List<Wireframe> wfs = new ArrayList<>();
        float density = getDensity(pb);

        // Bar height is BAR_HEIGHT_DP divided by density, kept at least 1.
        int barH = Math.max(1, Math.round(BAR_HEIGHT_DP / density));
        int padL = Math.round(pb.getPaddingLeft() / density);
        int padR = Math.round(pb.getPaddingRight() / density);
        int padT = Math.round(pb.getPaddingTop() / density);
        int padB = Math.round(pb.getPaddingBottom() / density);
        int innerX = xDp + padL;
        int innerW = wDp - padL - padR;
        // The bar is centred in the padded content area: hDp 40, padT 4, padB 4 and barH 4 give
        // innerY = yDp + 4 + 14.
        int innerY = yDp + padT + (hDp - padT - padB - barH) / 2;
        // With no width left between the paddings, nothing is emitted, not even the track.
        if (innerW <= 0) return wfs;

        // Progress colour without alpha: progress tint list, else white / black by night mode
        // Keeps just the low 24 bits. Example: 0xFF3366CC becomes 0x3366CC.
        int baseRgb = getProgressColor(pb) & 0xFFFFFF;

        // Example: base 0x3366CC gives track "#803366CC" and fill "#FF3366CC".
        String trackHex = toHexColor(0x80000000 | baseRgb); // alpha=80 → ~50 % opacity
        String fillHex  = toHexColor(0xFF000000 | baseRgb); // alpha=FF → full opacity

        // Track
        ShapeWireframe bgBar = new ShapeWireframe(withTypeBits(id, ID_TYPE_BARBG),
                innerX, innerY, innerW, barH);
        bgBar.backgroundColor = trackHex;
        wfs.add(bgBar);

        // Determinate fill (and SeekBar thumb) only when the input may be shown.
        // Indeterminate spinners have no reliable fixed progress.
        TextAndInputPrivacy privacy =
                privacyRules != null ? privacyRules.getTextAndInputPrivacy(pb)
                        : TextAndInputPrivacy.MASK_ALL;
        // The fill shows under MASK_SENSITIVE_INPUTS, and also under MASK_ALL_INPUTS for a plain
        // ProgressBar, which is no input. The thumb below needs MASK_SENSITIVE_INPUTS.
        boolean sensitivePrivacy = privacy == TextAndInputPrivacy.MASK_SENSITIVE_INPUTS
                || (privacy == TextAndInputPrivacy.MASK_ALL_INPUTS && !(pb instanceof SeekBar));
        // A null privacy level from the rules matches neither level, so only the track is drawn.
        if (!pb.isIndeterminate() && sensitivePrivacy) {
            float fraction = getProgressFraction(pb);
            // Fill width truncates: innerW 200 and fraction 0.333 give 66; a zero-width fill is
            // omitted.
            int fillW = (int) (innerW * fraction);
            if (fillW > 0) {
                ShapeWireframe fill = new ShapeWireframe(withTypeBits(id, ID_TYPE_BARFILL),
                        innerX, innerY, fillW, barH);
                fill.backgroundColor = fillHex;
                wfs.add(fill);
            }

            if (pb instanceof SeekBar && privacy == TextAndInputPrivacy.MASK_SENSITIVE_INPUTS) {
                ShapeWireframe thumb = buildThumbWireframe((SeekBar) pb, id, innerX, innerY,
                        innerW, barH, fraction, density, fillHex);
                if (thumb != null) wfs.add(thumb);
            }
        }
        return wfs;
    }

    /**
     * Returns the progress tint for the current state, falling back to opaque white in
     * night mode and opaque black otherwise.
     */
    public final int getProgressColor(ProgressBar pb) {
        try {
            ColorStateList tints = pb.getProgressTintList();
            if (tints != null) {
                // Colour for the current drawable state, or the list's default colour when no
                // state matches.
                return tints.getColorForState(pb.getDrawableState(), tints.getDefaultColor());
            }
        } catch (Exception ignored) {}
        // The result is 0xFFFFFFFF in night mode and 0xFF000000 otherwise. An exception from the
        // tint lookup also lands here.
        return ((pb.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES ? 0xFFFFFF : 0) | 0xFF000000;
    }

    /**
     * Circular dot centred on the thumb position along the track.
     */
    public final ShapeWireframe buildThumbWireframe(SeekBar sb, long id, int innerX, int innerY,
            int innerW, int barH, float fraction, float density, String fillHex) {
        Drawable thumb = sb.getThumb();
        if (thumb == null) return null;
        // Size comes from the thumb's laid-out bounds; an unmeasured thumb yields no wireframe.
        int tw = Math.round(thumb.getBounds().width() / density);
        int th = Math.round(thumb.getBounds().height() / density);
        if (tw <= 0 || th <= 0) return null;
        // Centres the thumb on the fill's end: innerX 16, innerW 200, fraction 0.5 and tw 20 give
        // 16 + 100 - 10 = 106.
        int thumbX = innerX + (int) (innerW * fraction) - tw / 2;
        int thumbY = innerY + barH / 2 - th / 2;
        ShapeWireframe thumbWf = new ShapeWireframe(withTypeBits(id, ID_TYPE_THUMB),
                thumbX, thumbY, tw, th);
        thumbWf.backgroundColor = fillHex;
        // A radius of half the larger side turns a square thumb into a circle.
        thumbWf.cornerRadius = Math.max(tw, th) / 2f;
        return thumbWf;
    }

    public final float getProgressFraction(ProgressBar pb) {
        int min = pb.getMin();
        int max = pb.getMax();
        int progress = pb.getProgress();
        float range = (float) max - min;
        // min 0, max 200 and progress 50 give 0.25; an empty range gives 0 instead of dividing by
        // zero.
        return range == 0f ? 0f : (float) (progress - min) / range;
    }

    public final Wireframe buildBackgroundImageWireframe(View view, Drawable drawable, long id,
                                                    int x, int y, int w, int h,
                                                    List<CapturedDrawable> drawables) {
        // With no privacyRules, or a null answer, backgrounds default to MASK_ALL, so non-solid
        // backgrounds become placeholders. buildImageWireframe instead skips masking entirely when
        // privacyRules is null.
        ImagePrivacy privacy =
                privacyRules != null ? privacyRules.getImagePrivacy(view) :
                        ImagePrivacy.MASK_ALL;
        if (privacy == null) {
            privacy = ImagePrivacy.MASK_ALL;
        }

        if (privacy == ImagePrivacy.MASK_ALL) {
            PlaceholderWireframe placeholder = new PlaceholderWireframe(id, x, y, w, h);
            placeholder.label = "Masked Image";
            return placeholder;
        }
        // w and h are dp here, compared against the 100 dp threshold.
        if (privacy == ImagePrivacy.MASK_LARGE_ONLY && isLargeImage(w, h)) {
            PlaceholderWireframe placeholder = new PlaceholderWireframe(id, x, y, w, h);
            placeholder.label = "Large Image (Masked)";
            return placeholder;
        }

        ImageWireframe wireframe = new ImageWireframe(id, x, y, w, h);
        // id is already the background id, so the identifier carries its type bits.
        String identifier = String.format("Bg_%d", id);
        try {
            if (drawables != null) {
                // Unlike the ImageView path, reaching the cap or failing to copy returns null, so
                // the background is dropped rather than shown as a placeholder.
                if (drawables.size() >= MAX_DRAWABLES) return null;
                Drawable copied = drawableResolver.copyDrawable(drawable, identifier);
                if (copied == null) return null;
                wireframe.placeholder = false;
                drawables.add(new CapturedDrawable(wireframe, copied, identifier));
                return wireframe;
            }

            // Without a drawable list, the background is resolved to a resource reference instead
            // of being copied.
            ImageResource resource = drawableResolver.resolve(drawable, identifier);
            if (resource == null) return null;
            wireframe.placeholder = false;
            wireframe.resourceId = resource.getResourceId();
            wireframe.resourceName = resource.getResourceName();
            return wireframe;
        } catch (Exception e) {
            Logger.error(TAG, "Error mapping background image: %s", e.getMessage());
            return null;
        }
    }

    /**
     * Maps TextView → TextWireframe
     */
    public final Wireframe buildTextWireframe(TextView textView, long id, long parentId, int x, int y, int w, int h) {
        TextWireframe textWireframe = new TextWireframe(id, x, y, w, h);

        CharSequence textSeq = textView.getText();
        // Null text is treated as empty, which lets the hint take its place.
        String text = textSeq != null ? textSeq.toString() : "";

        // Show hint when text is empty. Hint is a placeholder.
        boolean isHint = false;
        if (text.isEmpty()) {
            CharSequence hint = textView.getHint();
            if (hint != null && hint.length() > 0) {
                text = hint.toString();
                isHint = true;
            }
        }

        // Resolve privacy to mask text
        // Hint handling:
        // MASK_ALL + hint → length-preserving mask
        // Other levels + hint → kept as-is
        if (privacyRules != null && !text.isEmpty()) {
            TextAndInputPrivacy privacy =
                    privacyRules.getTextAndInputPrivacy(textView);
            // A null level is treated as MASK_ALL.
            if (privacy == null) privacy = TextAndInputPrivacy.MASK_ALL;

            String masked;
            if (isHint) {
                masked = privacy == TextAndInputPrivacy.MASK_ALL
                        ? TextMasker.maskTextPreservingLength(text)
                        : null;  // other levels: keep hint as-is
            } else {
                // Real text is passed to TextMasker together with the view; a null result leaves
                // the text unmasked.
                masked = TextMasker.maskText(text, textView, privacy);
            }
            if (masked != null) {
                text = masked;
            }
        }

        textWireframe.text = text;

        // Text color (ARGB hex)
        int textColorInt = textView.getCurrentTextColor();
        // Example: 0xFF333333 becomes "#FF333333", the same format toHexColor produces.
        String colorHex = String.format("#%08X", textColorInt);
        textWireframe.textColor = colorHex;

        // Font size in dp; view.getTextSize() is in pixels
        textWireframe.textSize = textView.getTextSize() / getDensity(textView);

        // Font family
        Typeface typeface = textView.getTypeface();
        textWireframe.fontFamily = fontFamilyName(typeface);

        int gravity = textView.getGravity();
        String hAlign;
        // Only the masked horizontal bits are compared: CENTER_HORIZONTAL maps to center, RIGHT to
        // right, and any other value, such as LEFT or no horizontal bits, to left.
        switch (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.CENTER_HORIZONTAL: hAlign = "center"; break;
            case Gravity.END:               // fall through
            case Gravity.RIGHT:             hAlign = "right";  break;
            default:                        hAlign = "left";   break;
        }
        String vAlign;
        // CENTER_VERTICAL and BOTTOM are recognised; everything else, such as TOP or
        // FILL_VERTICAL, maps to top.
        switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
            case Gravity.CENTER_VERTICAL:   vAlign = "center"; break;
            case Gravity.BOTTOM:            vAlign = "bottom"; break;
            default:                        vAlign = "top";    break;
        }
        textWireframe.horizontalAlignment = hAlign;
        textWireframe.verticalAlignment = vAlign;

        // Padding in DP
        float density = getDensity(textView);
        int padTop = Math.round(textView.getPaddingTop() / density);
        int padRight = Math.round(textView.getPaddingRight() / density);
        int padBottom = Math.round(textView.getPaddingBottom() / density);
        int padLeft = Math.round(textView.getPaddingLeft() / density);
        // setPadding takes left, top, right, bottom, which is not the order the values were read
        // in.
        textWireframe.setPadding(padLeft, padTop, padRight, padBottom);

        return textWireframe;
    }

    /**
     * Maps ImageView → ImageWireframe
     */
    public final Wireframe buildImageWireframe(ImageView imageView, long id, long parentId, int x, int y, int w, int h,
                                          List<CapturedDrawable> drawables) {
        // Apply image privacy before resolving drawables.
        if (privacyRules != null) {
            // Masking applies only when privacyRules is present; without it, every ImageView goes
            // straight to capture. A null level is treated as MASK_ALL.
            ImagePrivacy imagePrivacy =
                    privacyRules.getImagePrivacy(imageView);
            if (imagePrivacy == null) {
                imagePrivacy = ImagePrivacy.MASK_ALL;
            }

            if (imagePrivacy == ImagePrivacy.MASK_ALL) {

                // Return PlaceholderWireframe for masked images
                Logger.debug(TAG, "Masking all images (privacy=MASK_ALL)");
                PlaceholderWireframe placeholder = new PlaceholderWireframe(id, x, y, w, h);
                placeholder.label = "Masked Image";
                return placeholder;
            } else if (imagePrivacy == ImagePrivacy.MASK_LARGE_ONLY) {
                // Check if this is a large image
                if (isLargeImage(w, h)) {

                    // Return PlaceholderWireframe for large images only
                    PlaceholderWireframe placeholder = new PlaceholderWireframe(id, x, y, w, h);
                    placeholder.label = "Large Image (Masked)";
                    return placeholder;
                }
            }
        }

        ImageWireframe imageWireframe = new ImageWireframe(id, x, y, w, h);

        // Get drawable from ImageView
        Drawable drawable = imageView.getDrawable();
        // A missing drawable still yields an ImageWireframe, flagged as a placeholder, rather than
        // a PlaceholderWireframe.
        if (drawable == null) {

            // Placeholder for no image
            imageWireframe.placeholder = true;
            return imageWireframe;
        }
        String identifier = String.format("ImageView_%d", id);
        if (drawables != null) {


            // Check drawable limit
            if (drawables.size() >= MAX_DRAWABLES) {
                // At the cap, the view still gets an ImageWireframe flagged as a placeholder.
                imageWireframe.placeholder = true;
                return imageWireframe;
            }

            try {
                // Copy drawable
                Drawable drawableCopy = drawableResolver.copyDrawable(drawable, identifier);

                if (drawableCopy == null) {

                    // Placeholder for copy failure
                    imageWireframe.placeholder = true;
                } else {
                    imageWireframe.placeholder = false;
                    // The same wireframe object is stored with the copy, pairing the drawable with
                    // its id, position and size.
                    drawables.add(new CapturedDrawable(
                            imageWireframe, drawableCopy, identifier));
                }
            } catch (Exception e) {
                Logger.error(TAG, "Error copying ImageView drawable: %s", e.getMessage());
                imageWireframe.placeholder = true;
            }
            return imageWireframe;
        }

        try {
            // Resolve drawable to resource
            ImageResource
                    imageResource = drawableResolver.resolve(
                    drawable, identifier);

            if (imageResource == null) {
                // Placeholder for resolution failure
                imageWireframe.placeholder = true;
                Logger.warn(TAG, "Failed to resolve image resource for %s", identifier);
                return imageWireframe;
            }

            // Set resource information
            imageWireframe.placeholder = false;
            imageWireframe.resourceId = imageResource.getResourceId();
            imageWireframe.resourceName = imageResource.getResourceName();

            // The debug line is logged only when the resource reports a positive size.
            if (imageResource.getSize() > 0) {
                Logger.debug(TAG,
                        "Mapped ImageView: resourceId=%s, size=%d bytes, dimensions=%dx%d",
                        imageResource.getResourceId(),
                        imageResource.getSize(),
                        w,
                        h);
            }

        } catch (Exception e) {
            Logger.error(TAG, "Error mapping ImageView: %s", e.getMessage());
            // Any exception during resolution leaves a placeholder ImageWireframe instead of
            // propagating.
            imageWireframe.placeholder = true;
        }
        
        return imageWireframe;
    }

    public final boolean isLargeImage(int width, int height) {
        // Either side reaching 100 is enough: 120 x 40 is large, 99 x 99 is not.
        return width >= LARGE_IMAGE_SIZE || height >= LARGE_IMAGE_SIZE;
    }
    /**
     * Gets the DrawableResolver used for images
     */
    public DrawableResolver getDrawableResolver() {
        return drawableResolver;
    }

    /**
     * @return String like "#AARRGGBB"
     */
    public final String toHexColor(int color) {
        // %08X prints the int as unsigned hex with alpha first: 0x80FF0000 gives "#80FF0000".
        return String.format("#%08X", color);
    }

    public static String fontFamilyName(Typeface typeface) {
        // Compares by identity with the shared platform typefaces; any other Typeface object maps
        // to the default sans-serif string.
        if (typeface == Typeface.MONOSPACE) return "monospace";
        if (typeface == Typeface.SERIF)     return "serif";
        return "roboto, sans-serif";
    }

    /** Looks up AndroidX SwitchCompat by reflection; null when it is not on the classpath. */
    public static Class<?> loadSwitchCompatClass() {
        try {
            // Throwable is caught, so linkage errors as well as ClassNotFoundException leave the
            // result null.
            return Class.forName("androidx.appcompat.widget.SwitchCompat");
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static float getDensity(View view) {
        try {
            // A density of zero or below, or any exception while reading it, gives 1, so callers
            // never divide by zero.
            float density = view.getResources().getDisplayMetrics().density;
            return density > 0 ? density : 1f;
        } catch (Exception e) {
            return 1f;
        }
    }

    /** Convert a px value to DP (rounded). */
    public static int pxToDpRounded(int px, float density) {
        // Rounds to the nearest dp: 101 px at density 2 is 50.5, which rounds to 51.
        return Math.round(px / (density > 0 ? density : 1f));
    }

}
