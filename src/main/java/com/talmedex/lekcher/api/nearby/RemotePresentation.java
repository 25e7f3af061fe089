/*
 * Describes a presentation offered by a remote endpoint, with its display data and id. It reports
 * its creation time as now() and bases equality and hashing on endpoint, presentationId and
 * displayData, choosing an Objects-based or a hand-written path by the running API level.
 */
package com.talmedex.lekcher.api.nearby;

import android.os.Build;

import androidx.annotation.RequiresApi;

import java.io.Serializable;
import java.util.Objects;

public class RemotePresentation implements TimeSource, Serializable {
    public Endpoint endpoint;
    public PresenterSpecs displayData;
    public long presentationId;

    /**
     * Taken once in the constructor and left out of equals, hashCode and toString, so two
     * instances made at different times can still be equal.
     */
    private long createdTime;

    RemotePresentation() {
        this.createdTime = System.currentTimeMillis();
    }

    /**
     * Returns the creation time, not the current clock, so time read through this source stays
     * fixed for the instance.
     */
    @Override
    public long now() {
        return createdTime;
    }

    /**
     * Delegates to displayData, which must be set before this is called.
     */
    public boolean allowsAnonymousAttendance() {
        return displayData.isAnonymousAttendance();
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private boolean modernEquals(Object o) {
        if (this == o) return true;

        if (o == null || RemotePresentation.class != o.getClass()) return false;

        RemotePresentation that = (RemotePresentation) o;
         return  presentationId == that.presentationId
                 && Objects.equals(endpoint, that.endpoint)
                 && Objects.equals(displayData, that.displayData);
    }

    private boolean legacyEquals(Object o) {
        if (this == o) return true;

        if (o == null || RemotePresentation.class != o.getClass()) return false;

        RemotePresentation that = (RemotePresentation) o;

        if (presentationId != that.presentationId) return false;
        if (!endpoint.equals(that.endpoint)) return false;

        return displayData.equals(that.displayData);
    }

    @Override
    public boolean equals(Object o) {
        // SDK_INT above JELLY_BEAN_MR2 means KitKat or newer, where java.util.Objects exists,
        // which matches the RequiresApi on modernEquals.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return modernEquals(o);
        } else {
            return legacyEquals(o);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private int modernHashCode() {
        return Objects.hash(endpoint, presentationId, displayData);
    }

    private int legacyHashCode() {
        int result;
        result = endpoint.hashCode();
        // Folds the 64-bit id into 32 bits by XOR of its high and low halves; a null displayData
        // adds nothing.
        result = 31 * result + (int) (presentationId ^ (presentationId >>> 32));
        return displayData != null ? 31 * result + displayData.hashCode() : result;
    }

    @Override
    public int hashCode() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return modernHashCode();
        } else {
            return legacyHashCode();
        }
    }

    @Override
    public String toString() {
        return "RemotePresentation{" +
                "endpoint='" + endpoint + '\'' +
                ", presentationId=" + presentationId +
                ", displayData=" + displayData +
                '}';
    }
}
