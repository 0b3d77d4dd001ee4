/*
 * Decides whether a touch at a screen point may be recorded, from a global TouchPrivacy setting
 * plus lists of hide and show rectangles. Hide areas win over show areas, which win over the
 * global setting. The fields are volatile and each update replaces a whole list with a fresh copy,
 * so readers never see a list being changed.
 */
package com.tordenix.rum.capture.sessionreplay.privacy;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TouchPrivacyManager {

    /**
     * Starts as HIDE, so touches outside show areas are dropped until SHOW is set.
     */
    private volatile TouchPrivacy globalPrivacy = TouchPrivacy.HIDE;
    private volatile List<Rect> hideAreas = Collections.emptyList();
    private volatile List<Rect> showAreas = Collections.emptyList();

    /**
     * 设置全局触摸隐私策略
     */
    public void setGlobalPrivacy(TouchPrivacy privacy) {
        // A null argument is ignored and the previous setting stays.
        if (privacy != null) {
            this.globalPrivacy = privacy;
        }
    }

    /**
     * 获取当前全局隐私策略
     */
    public TouchPrivacy getGlobalPrivacy() {
        return globalPrivacy;
    }

    /**
     * 更新隐藏区域和显示区域
     *
     * @param hideAreas 要隐藏的区域列表
     * @param showAreas 要显示的区域列表
     */
    public void updateOverrideAreas(List<Rect> hideAreas, List<Rect> showAreas) {
        // The caller's lists are copied, so later changes to them do not alter the areas; null or
        // empty becomes the shared empty list.
        this.hideAreas = hideAreas == null || hideAreas.isEmpty() ?
                Collections.emptyList() : new ArrayList<>(hideAreas);
        this.showAreas = showAreas == null || showAreas.isEmpty() ?
                Collections.emptyList() : new ArrayList<>(showAreas);
    }

    /**
     * 判断是否应该记录指定位置的触摸事件
     */
    public boolean shouldRecordTouch(int x, int y) {
        // 1. 优先检查隐藏区域（最高优先级）
        if (contains(hideAreas, x, y)) {
            return false;
        }

        // 2. 检查显示区域
        if (contains(showAreas, x, y)) {
            return true;
        }

        // 3. 最后检查全局设置
        return globalPrivacy == TouchPrivacy.SHOW;
    }

    /**
     * 检查点是否在任何区域内
     */
    private static boolean contains(List<Rect> areas, int x, int y) {
        for (int i = 0; i < areas.size(); i++) {
            // Rect.contains includes the left and top edges but not the right and bottom, so the
            // right edge x of a rectangle falls outside it.
            if (areas.get(i).contains(x, y)) {
                return true;
            }
        }

        return false;
    }
}
