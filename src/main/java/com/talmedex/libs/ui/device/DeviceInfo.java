/*
 * Captures the display metrics once, in from, and turns them together with the build's maker,
 * model and API level into a JSON object.
 */
package com.talmedex.libs.ui.device;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This device's screen and hardware.
 */
public class DeviceInfo {

    /**
     * Pixel sizes as they were when from was called; a later rotation or resize is not reflected.
     */
    private final int screenWidth;
    private final int screenHeight;
    private final float density;

    private DeviceInfo(int screenWidth, int screenHeight, float density) {
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.density = density;
    }

    public static DeviceInfo from(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new DeviceInfo(metrics.widthPixels, metrics.heightPixels, metrics.density);
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    /** Maker, model, system version and screen, as stored in a session's manifest. */
    public JSONObject getHardwareInfo() throws JSONException {
        JSONObject info = new JSONObject();
        info.put("manufacturer", Build.MANUFACTURER);
        info.put("model", Build.MODEL);
        // The numeric API level of the running system.
        info.put("sdk", Build.VERSION.SDK_INT);
        info.put("screen_width", screenWidth);
        info.put("screen_height", screenHeight);
        // The display scale factor, for example 2.0 where 1 dp is 2 px.
        info.put("density", density);
        return info;
    }
}
