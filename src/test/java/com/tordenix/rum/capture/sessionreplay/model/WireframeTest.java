/*
 * Checks toJson and diff of ShapeWireframe and TextWireframe. toJson writes the style, border and
 * text groups only when something in them is set. diff returns null when nothing written changed;
 * otherwise it returns a map with id, type and only the changed fields, where a changed group is
 * sent whole and a removed one as JSONObject.NULL. Sizes and radii are written as whole numbers,
 * so 4.7 becomes 4 and 14.6 becomes 14, while opacity keeps its fraction.
 */
package com.tordenix.rum.capture.sessionreplay.model;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Map;

public class WireframeTest {

    private static ShapeWireframe shape(int x, String color, float opacity) {
        // Constructor arguments are written as id, x, y, width and height; the helper varies only
        // x, background colour and opacity.
        return new ShapeWireframe(7, x, 2, 30, 40).setBackgroundColor(color).setOpacity(opacity);
    }

    private static TextWireframe text(String value, String color, float size, int padLeft) {
        return new TextWireframe(9, 0, 0, 50, 20).setText(value).setTextColor(color)
                .setTextSize(size).setPadding(padLeft, 0, 0, 0);
    }

    @Test
    public void shapeJsonWritesStyleAndBorderOnlyWhenSet() throws Exception {
        ShapeWireframe s = new ShapeWireframe(7, 1, 2, 30, 40);
        assertEquals("{\"id\":7,\"x\":1,\"y\":2,\"width\":30,\"height\":40,\"type\":\"shape\"}",
                s.toJson().toString());
        // cornerRadius 4.7 is written as 4, and opacity comes out as 1 without being set.
        s.setBackgroundColor("#FF000000").setCornerRadius(4.7f).setBorderColor("#FF00FF00", 1);
        JSONObject json = s.toJson();
        assertEquals("{\"backgroundColor\":\"#FF000000\",\"cornerRadius\":4,\"opacity\":1}",
                json.getJSONObject("shapeStyle").toString());
        assertEquals("{\"color\":\"#FF00FF00\",\"width\":1}", json.getJSONObject("border").toString());
    }

    @Test
    public void shapeDiffHoldsOnlyWhatChanged() throws Exception {
        ShapeWireframe old = shape(1, "#FF000000", 1f);
        assertNull(shape(1, "#FF000000", 1f).diff(old));

        // x goes from 1 to 5 and a border is added; nothing else differs.
        ShapeWireframe moved = shape(5, "#FF000000", 1f).setBorderColor("#FFFFFFFF", 2);
        Map<String, Object> diff = moved.diff(old);
        // id and type come first, followed only by the fields that changed.
        assertEquals("[id, type, x, border]", diff.keySet().toString());
        // The id is boxed as a Long and x as an Integer; assertEquals on objects compares the
        // boxed types too.
        assertEquals(7L, diff.get("id"));
        assertEquals(5, diff.get("x"));
        assertEquals(moved.borderJson().toString(), diff.get("border").toString());

        // Dropping a border sends border as JSONObject.NULL.
        assertEquals(JSONObject.NULL, old.diff(moved).get("border"));
        // Without a background colour the whole shapeStyle is sent as NULL.
        assertEquals(JSONObject.NULL, shape(1, null, 1f).diff(old).get("shapeStyle"));
        assertEquals(0.5, ((JSONObject) shape(1, "#FF000000", 0.5f).diff(old).get("shapeStyle"))
                .getDouble("opacity"), 0.001);
        // another kind of wireframe falls back to the shared fields
        assertEquals("shape", shape(1, "#FF000000", 1f).diff(text("a", null, 0, 0)).get("type"));
    }

    @Test
    public void textJsonAlwaysHasPositionAndStyleOnlyWithColorOrSize() throws Exception {
        // A bare text wireframe has no text and no textStyle, yet always a textPosition with left
        // and center alignment and zero padding.
        JSONObject bare = new TextWireframe(9, 0, 0, 50, 20).toJson();
        assertFalse(bare.has("textStyle") || bare.has("text"));
        assertEquals("{\"alignment\":{\"horizontal\":\"left\",\"vertical\":\"center\"},"
                + "\"padding\":{\"bottom\":0,\"left\":0,\"right\":0,\"top\":0}}",
                bare.getJSONObject("textPosition").toString());
        JSONObject json = text("Hi", "#FF112233", 14.6f, 3).toJson();
        assertEquals("Hi", json.getString("text"));
        assertEquals("{\"color\":\"#FF112233\",\"family\":\"roboto, sans-serif\",\"size\":14}",
                json.getJSONObject("textStyle").toString());
        assertEquals(3, json.getJSONObject("textPosition").getJSONObject("padding").getInt("left"));
    }

    @Test
    public void textDiffResendsChangedGroupsWhole() throws Exception {
        TextWireframe old = text("Hi", "#FF112233", 14.2f, 0);
        // 14.8 and 14.2 are both written as 14, so the sizes count as equal and there is no diff.
        assertNull(text("Hi", "#FF112233", 14.8f, 0).diff(old));
        // Text and left padding change but colour and size do not, so textStyle is left out.
        Map<String, Object> diff = text("Ho", "#FF112233", 14.2f, 4).diff(old);
        assertEquals("[id, type, text, textPosition]", diff.keySet().toString());
        assertEquals("Ho", diff.get("text"));
        assertEquals(4, ((JSONObject) diff.get("textPosition")).getJSONObject("padding").getInt("left"));
        // With no colour and size 0 the style group is gone, so textStyle is sent as NULL.
        assertEquals(JSONObject.NULL, text("Hi", null, 0, 0).diff(old).get("textStyle"));
        assertEquals(JSONObject.NULL, text(null, "#FF112233", 14.2f, 0).diff(old).get("text"));
        // A size change from 14 to 16 resends the whole textStyle.
        assertEquals(16, ((JSONObject) text("Hi", "#FF112233", 16f, 0).diff(old).get("textStyle"))
                .getInt("size"));
        // the background's opacity is a fraction: written and compared whole
        TextWireframe half = text("Hi", null, 0, 0).setBackgroundColor("#FF000000").setOpacity(0.5f);
        assertEquals(0.5, half.toJson().getJSONObject("shapeStyle").getDouble("opacity"), 0.001);
        Map<String, Object> faded = text("Hi", null, 0, 0).setBackgroundColor("#FF000000").setOpacity(0.9f).diff(half);
        assertEquals(0.9, ((JSONObject) faded.get("shapeStyle")).getDouble("opacity"), 0.001);
    }
}
