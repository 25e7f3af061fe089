package com.talmedex.lekcher.app.ui.render.draw;

import android.graphics.Path;

import com.talmedex.lekcher.api.nearby.ResourceUrn;
import com.talmedex.libs.ui.screen.ScreenInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * One stroke drawn on a slide. Points are kept as fractions of the canvas size, so a graph drawn
 * on one screen lands on the same spot of the slide on another. Stored and sent as a graph
 * resource: JSON text with the colour and the flat list of x,y fractions.
 */
public class Drawing {

    private final int color;
    private final List<Float> points = new ArrayList<>();
    private ResourceUrn resource;

    Drawing(int color) {
        this.color = color;
    }

    public static Drawing fromResource(ResourceUrn resource, ScreenInfo screenInfo) throws Exception {
        File file = resource.getFile();
        // A missing file is reported as an exception, like malformed JSON, so callers handle both
        // the same way.
        if (file == null || !file.exists())
            throw new FileNotFoundException("No file for graph " + resource.asString());
        byte[] content = new byte[(int) file.length()];
        try (FileInputStream in = new FileInputStream(file)) {
            int read = 0;
            // A single read may return fewer bytes than asked for, so reading repeats until the
            // array is full or the stream ends.
            while (read < content.length) {
                int n = in.read(content, read, content.length - read);
                if (n < 0) break;
                read += n;
            }
        }
        JSONObject json = new JSONObject(new String(content, StandardCharsets.UTF_8));
        // A missing "color" or "points" key throws a JSONException.
        Drawing drawing = new Drawing(json.getInt("color"));
        JSONArray list = json.getJSONArray("points");
        for (int i = 0; i < list.length(); i++)
            drawing.points.add((float) list.getDouble(i));
        drawing.resource = resource;
        return drawing;
    }

    public ResourceUrn getResource() {
        return resource;
    }

    public void setResource(ResourceUrn resource) {
        this.resource = resource;
    }

    public byte[] toBytes() throws Exception {
        JSONArray list = new JSONArray();
        for (Float value : points)
            list.put(value.doubleValue());
        JSONObject json = new JSONObject();
        json.put("color", color);
        json.put("points", list);
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }

    int getColor() {
        return color;
    }

    void addPoint(float xFraction, float yFraction) {
        points.add(xFraction);
        points.add(yFraction);
    }

    /**
     * The stroke as a path on a canvas of the given size.
     */
    Path toPath(int width, int height) {
        Path path = new Path();
        // A trailing x without its y is ignored.
        for (int i = 0; i + 1 < points.size(); i += 2) {
            float x = points.get(i) * width;
            float y = points.get(i + 1) * height;
            if (i == 0)
                path.moveTo(x, y);
            else
                path.lineTo(x, y);
        }
        // A single tap still leaves a visible dot.
        if (points.size() == 2)
            path.lineTo(points.get(0) * width + 0.5f, points.get(1) * height);
        return path;
    }
}
