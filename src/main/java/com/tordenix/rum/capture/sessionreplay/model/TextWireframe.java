/*
 * Models a text element for session replay, with a full JSON form from toJson and a change set
 * from diff against the previous frame. Fluent setters fill text, color, size, font, alignment,
 * padding and background fields. Three builder methods produce the nested "shapeStyle",
 * "textPosition" and "textStyle" objects that both outputs reuse. diff compares each group and
 * resends the group whole when any member changes, sending JSON null when an optional group
 * disappears.
 */
package com.tordenix.rum.capture.sessionreplay.model;

import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class TextWireframe extends Wireframe {
    /**
     * A null text is left out of toJson; diff still compares it through putDiffIfChanged.
     */
    public String text;
    public String textColor;       // 文本颜色
    public float textSize;          // 字体大小
    /**
     * Non-null by default, yet a family alone does not count as a text style, so it is written
     * only with a color or positive size.
     */
    public String fontFamily = "roboto, sans-serif"; // 字体系列
    public String  horizontalAlignment = "left" ; // 水平对齐
    public String verticalAlignment = "center" ;   // 垂直对齐
    public int paddingLeft;        // 左边距
    public int paddingRight;       // 右边距
    public int paddingTop;         // 上边距
    public int paddingBottom;      // 下边距
    public String backgroundColor; // 背景颜色
    public float cornerRadius = 0;
    /**
     * Used only inside shapeStyle, so it has no effect without a background color.
     */
    public float opacity = 1;//透明度

    public TextWireframe(long id, int x, int y, int width, int height) {
        super(WireframeType.TEXT, id, x, y, width, height);
    }

    @Override
    public JSONObject toJson() throws JSONException {
        // Background style and text are optional, but textPosition is always written, since the
        // alignments have defaults and the paddings default to 0.
        JSONObject json = super.toJson();

        // 添加背景样式
        if (this.backgroundColor != null) {
            json.put("shapeStyle", shapeStyleJson());
        }

        // 添加文本内容
        if (this.text != null) {
            json.put("text", text);
        }

        // 添加文本位置
        json.put("textPosition", textPositionJson());

        // 添加文本样式
        if(hasTextStyle())
            json.put("textStyle", textStyleJson());

        json.put("type", this.getType().getValue());

        return json;
    }

    /**
     * Same layout as the shape wireframe's style, with the radius truncated to an int.
     */
    public final JSONObject shapeStyleJson() throws JSONException {
        JSONObject style = new JSONObject();
        style.put("backgroundColor", this.backgroundColor);
        style.put("cornerRadius", (int)this.cornerRadius);
        style.put("opacity", this.opacity);
        return style;
    }

    public final JSONObject textPositionJson() throws JSONException {
        JSONObject position = new JSONObject();

        JSONObject alignment = new JSONObject();
        alignment.put("horizontal", this.horizontalAlignment);
        alignment.put("vertical", this.verticalAlignment);
        position.put("alignment", alignment);

        JSONObject padding = new JSONObject();
        padding.put("bottom", this.paddingBottom);
        padding.put("left", this.paddingLeft);
        padding.put("right", this.paddingRight);
        padding.put("top", this.paddingTop);
        position.put("padding", padding);

        return position;
    }


    /**
     * Each key is present only when set; a size of 0 or below is left out, and 14.6 is written as
     * 14.
     */
    public final JSONObject textStyleJson() throws JSONException {
        JSONObject style = new JSONObject();

        if(this.textColor != null)
            style.put("color", this.textColor);

        if(this.fontFamily != null)
            style.put("family", this.fontFamily);

        if(this.textSize > 0f)
            style.put("size", (int)this.textSize);
        return style;
    }

    // 构建器方法
    public TextWireframe setText(String text) {
        this.text = text;
        return this;
    }

    public TextWireframe setHorizontalAlignment(String alignment) {
        this.horizontalAlignment = alignment;
        return this;
    }

    public TextWireframe setVerticalAlignment(String alignment) {
        this.verticalAlignment = alignment;
        return this;
    }

    public TextWireframe setTextColor(String textColor) {
        this.textColor = textColor;
        return this;
    }

    public TextWireframe setTextSize(float textSize) {
        this.textSize = textSize;
        return this;
    }

    public TextWireframe setFontFamily(String fontFamily) {
        this.fontFamily = fontFamily;
        return this;
    }

    /**
     * Arguments run left, top, right, bottom, unlike the bottom-first key order of the padding
     * JSON.
     */
    public TextWireframe setPadding(int left, int top, int right, int bottom) {
        this.paddingLeft = left;
        this.paddingTop = top;
        this.paddingRight = right;
        this.paddingBottom = bottom;
        return this;
    }

    public TextWireframe setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
        return this;
    }

    public TextWireframe setOpacity(float opacity) {
        this.opacity = opacity;
        return this;
    }

    public TextWireframe setCornerRadius(float cornerRadius) {
        this.cornerRadius = cornerRadius;
        return this;
    }

    public String getFontFamily() {
        return fontFamily;
    }

    public String getHorizontalAlignment() {
        return horizontalAlignment;
    }

    public String getText() {
        return text;
    }

    public String getTextColor() {
        return textColor;
    }

    public float getTextSize() {
        return textSize;
    }

    public String getVerticalAlignment() {
        return verticalAlignment;
    }

    /**
     * fontFamily is ignored here, so a view with only a font family has no textStyle in either
     * toJson or diff.
     */
    public final boolean hasTextStyle() {
        // 是否有任一文本样式属性
        return (textColor != null || textSize > 0.0f);
    }

    @Override
    public Map<String, Object> diff(Wireframe oldWireframe) throws JSONException {

        if (!(oldWireframe instanceof TextWireframe)) {
            return super.diff(oldWireframe);
        }

        TextWireframe old = (TextWireframe)oldWireframe;

        Map<String, Object> diff = super.diffBase(old, null);

        boolean hasOldBackgroundColor = old.backgroundColor != null;
        boolean hasNewBackgroundColor = this.backgroundColor != null;

        if(samePresence(hasOldBackgroundColor, hasNewBackgroundColor))
        {
            if(hasNewBackgroundColor)
            {
                // The radius is compared after the same int truncation that shapeStyleJson
                // applies to it; the opacity, a 0-1 fraction, exactly.
                if(!Objects.equals(old.backgroundColor, this.backgroundColor) ||
                        (int)old.cornerRadius != (int)this.cornerRadius ||
                        Float.compare(old.opacity, this.opacity) != 0)
                    diff = super.putDiff(diff, "shapeStyle", this.shapeStyleJson());
            }
        }
        else{
            diff = super.putDiff(diff, "shapeStyle", hasNewBackgroundColor ? this.shapeStyleJson() : JSONObject.NULL);
        }

        diff = super.putDiffIfChanged(diff, "text", old.text, text);

        // Any change to either alignment or any padding side resends the whole textPosition
        // object.
        if(!Objects.equals(old.horizontalAlignment, horizontalAlignment) ||
                !Objects.equals(old.verticalAlignment, verticalAlignment) ||
                old.paddingBottom != paddingBottom ||
                old.paddingLeft != paddingLeft ||
                old.paddingRight != paddingRight ||
                old.paddingTop != paddingTop)
        {
            diff = super.putDiff(diff, "textPosition" ,this.textPositionJson());
        }

        boolean hasOldTextStyle = old.hasTextStyle();
        boolean hasNewTextStyle = this.hasTextStyle();

        if(samePresence(hasOldTextStyle, hasNewTextStyle))
        {
            if(hasNewTextStyle)
            {
                // Size is compared after the same int truncation the JSON uses, so 14.2 to 14.9 is
                // no change; a family change counts only while both frames have a style.
                if(!Objects.equals(old.textColor, this.textColor) ||
                        !Objects.equals(old.fontFamily, this.fontFamily) ||
                        (int)old.textSize != (int)this.textSize)
                    diff = super.putDiff(diff, "textStyle", this.textStyleJson());
            }
        }
        else{
            // The style appearing sends the full object, and the style disappearing (no color and
            // size at most 0) sends JSON null.
            diff = super.putDiff(diff, "textStyle", hasNewTextStyle ? this.textStyleJson() : JSONObject.NULL);
        }

        return diff;

    }
}
