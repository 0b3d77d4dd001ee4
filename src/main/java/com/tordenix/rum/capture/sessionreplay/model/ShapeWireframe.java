/*
 * Models a plain shape for session replay, giving a full JSON form through toJson and a change set
 * against the previous frame through diff. Fluent setters fill the style fields. shapeStyleJson
 * and borderJson build the nested objects used by both outputs, so a full frame and a change set
 * carry the same shape for a style. diff resends a nested object whole when any of its compared
 * fields changes, and sends JSON null when the style is removed.
 */
package com.tordenix.rum.capture.sessionreplay.model;

import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wireframe for a plain shape. "shapeStyle" is written only when a background color is set, and
 * "border" only when a border color is set.
 */
public class ShapeWireframe extends Wireframe {
    public String backgroundColor; // 背景颜色
    /**
     * Truncated to an int when serialised, so 4.7 is written as 4.
     */
    public float cornerRadius = 0;
    public float opacity = 1;//透明度
    public String borderColor; // 边框颜色
    /**
     * Only written while borderColor is non-null; on its own it never appears.
     */
    public int borderWidth;    // 边框宽度

    /**
     * The base receives WireframeType.SHAPE, which toJson later writes as "type".
     */
    public ShapeWireframe(long id, int x, int y, int width, int height) {
        super(WireframeType.SHAPE, id, x, y, width, height);
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();

        // 添加背景样式
        if (this.backgroundColor != null) {
            json.put("shapeStyle", shapeStyleJson());
        }

        // 添加边框
        if (this.borderColor != null) {
            json.put("border", borderJson());
        }

        json.put("type", this.getType().getValue());
        return json;
    }

    public final JSONObject shapeStyleJson() throws JSONException {
        JSONObject style = new JSONObject();
        style.put("backgroundColor", this.backgroundColor);
        // The cast drops the fraction (2.9 becomes 2), whereas opacity keeps its float value.
        style.put("cornerRadius", (int)this.cornerRadius);
        style.put("opacity", this.opacity);
        return style;
    }

    public final JSONObject borderJson() throws JSONException {
        JSONObject border = new JSONObject();
        border.put("color", this.borderColor);
        border.put("width", this.borderWidth);
        return border;
    }

    // 构建器方法
    public ShapeWireframe setBorderColor(String borderColor, int borderWidth) {
        this.borderColor = borderColor;
        this.borderWidth = borderWidth;
        return this;
    }

    public ShapeWireframe setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
        return this;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public float getCornerRadius() {
        return cornerRadius;
    }

    public float getOpacity() {
        return opacity;
    }

    public ShapeWireframe setCornerRadius(float cornerRadius) {
        this.cornerRadius = cornerRadius;
        return this;
    }

    public ShapeWireframe setOpacity(float opacity) {
        this.opacity = opacity;
        return this;
    }

    @Override
    public Map<String, Object> diff(Wireframe oldWireframe) throws JSONException {

        if (!(oldWireframe instanceof ShapeWireframe)) {
            return super.diff(oldWireframe);
        }

        ShapeWireframe old = (ShapeWireframe)oldWireframe;

        Map<String, Object> diff = super.diffBase(old, null);

        boolean hasOldBackgroundColor = old.backgroundColor != null;
        boolean hasNewBackgroundColor = this.backgroundColor != null;

        if(samePresence(hasOldBackgroundColor, hasNewBackgroundColor))
        {
            if(hasNewBackgroundColor)
            {
                // Both frames have a background, so the whole style is resent when color,
                // truncated radius or opacity differ; a radius going from 3.2 to 3.8 truncates to
                // 3 both times and reports no change.
                if(!Objects.equals(old.backgroundColor, this.backgroundColor) ||
                        (int)old.cornerRadius != (int)this.cornerRadius ||
                        Float.compare(old.opacity, this.opacity) != 0)
                    diff = super.putDiff(diff, "shapeStyle", this.shapeStyleJson());
            }
        }
        else{
            // Presence changed: a newly added background sends the full style, a removed one sends
            // JSON null.
            diff = super.putDiff(diff, "shapeStyle", hasNewBackgroundColor ? this.shapeStyleJson() : JSONObject.NULL);
        }

        // The border is resent whole when it changes, or sent as JSON null when removed.
        boolean hasOldBorder = old.borderColor != null;
        boolean hasNewBorder = this.borderColor != null;
        if(samePresence(hasOldBorder, hasNewBorder))
        {
            // Width is compared exactly, and only when both frames have a border color.
            if(hasNewBorder && (!Objects.equals(old.borderColor, this.borderColor) ||
                    old.borderWidth != this.borderWidth))
                diff = super.putDiff(diff, "border", this.borderJson());
        }
        else{
            // A border added sends the full object, and a border removed sends JSON null.
            diff = super.putDiff(diff, "border", hasNewBorder ? this.borderJson() : JSONObject.NULL);
        }

        return diff;

    }
}
