/*
 * Holds the decoded details a presenter advertises, such as title, icon, color, device id, session
 * id, presenter name and subtitle, and whether attendance is anonymous. describe builds a readable
 * record of most of these fields and toString returns it.
 */
package com.talmedex.lekcher.api.nearby;

import androidx.annotation.Nullable;

import java.io.Serializable;

public class PresenterSpecs implements SerializableMarker, Serializable {
    private int color;
    private int deviceId;
    private int icon;
    private String title;
    private String sessionId;
    private String presenterName;
    private String subtitle;
    private boolean anonymousAttendance;

     PresenterSpecs(String title, int iconId, int color, int deviceId, String ssId, byte anonymousAtt, String description, String presenterName){
        this.title = title;
        this.icon = iconId;
        this.color=  color;
        this.deviceId = deviceId;
        this.sessionId = ssId;
        this.subtitle = description;
        this.presenterName = presenterName;
        // Only byte value 1 means anonymous attendance; 0 and every other value mean it is off.
        this.anonymousAttendance = anonymousAtt==1;
    }

    @Override
    public PresenterSpecs clone(){
        return new PresenterSpecs(title,icon,color,deviceId,sessionId,(byte) 0,subtitle,presenterName);
    }


    public String describe(){
        StringBuilder sb = new StringBuilder();
        sb.append("PresenterSpecs{");
        sb.append("title='").append(title).append('\'');
        sb.append(", icon=").append(icon);
        // The label says hex but the color is appended in decimal; getColorInHex gives the hex
        // form.
        sb.append(", colorInHex=").append(color);
        sb.append(", deviceId=").append(deviceId);
        sb.append(", sessionId='").append(sessionId).append('\'');
        sb.append(", anonymousAttd='").append(isAnonymousAttendance()).append('\'');
        sb.append('}');
        return sb.toString();
    }

    public String getColorInHex() {
        // Uses lowercase hex without zero padding, so 0xFF2196F3 gives "#ff2196f3" while 255 gives
        // "#ff".
        return "#"+Integer.toHexString(color);
    }

    public int getDeviceId() {
        return deviceId;
    }

    public int getIcon() {
        return icon;
    }

    @Nullable public String getSubtitle() {
        return subtitle;
    }

    public String getPresenterName() {
        return presenterName;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getTitle() {
        return title;
    }

    public boolean isAnonymousAttendance() {
        return anonymousAttendance;
    }



    @Override
    public String toString() {
        return describe();
    }
}
