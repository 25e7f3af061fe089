/*
 * Holds a presentation's identity (origin mode plus id), its editable name, colour and badge, its
 * PDF resource, its per-page SlideSets and its metadata. Only identity drives equals and hashCode,
 * so two instances with the same id and origin are equal even when their names or pages differ. As
 * a TimeSource, it reports the fixed creation timestamp.
 */
package com.talmedex.lekcher.api.nearby;

import androidx.annotation.Nullable;

import com.talmedex.libs.ui.device.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * A stored presentation: its PDF resource, its pages with their quizzes, and its style.
 */
public class Presentation implements TimeSource {

    private final PresenceMode origin;
    private final long presentationId;
    private String name;
    private final ResourceUrn resource;
    /**
     * Indexed by 0-based position. It may be null or empty when no pages are present, which
     * getLoaded reports.
     */
    private final SlideSet[] slides;
    private int color;
    private int badge;
    private final long createdAt;
    private final ResourceMetadata metadata;
    private DeviceInfo localScreen;

    public Presentation(PresenceMode origin, long presentationId, String name, ResourceUrn resource,
                        SlideSet[] slides, int color, int badge, long createdAt, ResourceMetadata metadata) {
        this.origin = origin;
        this.presentationId = presentationId;
        this.name = name;
        this.resource = resource;
        // The array is stored as given: PresentationParser fills its entries after this
        // constructor returns.
        this.slides = slides;
        this.color = color;
        this.badge = badge;
        this.createdAt = createdAt;
        this.metadata = metadata;
    }

    public long getPresentationId() {
        return presentationId;
    }

    public PresenceMode getOrigin() {
        return origin;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    /** The colour as "#rrggbb", which Color.parseColor reads back. */
    public String getColorHex() {
        // Masking drops the alpha byte. For example, 0xFF336699 gives "#336699", and the parser's
        // default of -1 gives "#ffffff".
        return String.format("#%06x", color & 0xffffff);
    }

    public int getBadge() {
        return badge;
    }

    public void setBadge(int badge) {
        this.badge = badge;
    }

    public ResourceUrn getResource() {
        return resource;
    }

    public SlideSet[] getSlides() {
        return slides;
    }

    /** Whether its pages are here: a presentation read from its manifest has them. */
    public boolean getLoaded() {
        return slides != null && slides.length > 0;
    }

    public int getSlideCount() {
        return slides.length;
    }

    /** The page at a 0-based index, or null out of range. */
    @Nullable
    public SlideSet getSlide(int index) {
        // For example, with 3 pages, index 2 gives the last page, while 3 or -1 gives null.
        return index >= 0 && index < slides.length ? slides[index] : null;
    }

    /** The quizzes of the pages that have one, in page order. */
    public List<Slide> getQuizzes() {
        List<Slide> quizzes = new ArrayList<>();
        for (SlideSet slide : slides) {
            // Pages whose state is null are skipped, so the list can be shorter than the page
            // count.
            if (slide.getState() != null) quizzes.add(slide.getState());
        }
        return quizzes;
    }

    public ResourceMetadata getMetadata() {
        return metadata;
    }

    public void setLocalScreen(DeviceInfo localScreen) {
        this.localScreen = localScreen;
    }

    @Override
    public long now() {
        // Returns the stored creation time, not the current clock, so anything timed by this
        // source sees one fixed instant.
        return createdAt;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Presentation)) return false;
        Presentation that = (Presentation) o;
        // Name, pages and style are ignored, so identity is just id plus origin.
        return presentationId == that.presentationId && origin == that.origin;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals and allows a null origin.
        return 31 * Long.hashCode(presentationId) + (origin != null ? origin.hashCode() : 0);
    }
}
