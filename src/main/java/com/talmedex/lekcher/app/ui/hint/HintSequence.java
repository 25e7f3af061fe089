/*
 * Shows a queue of hints one at a time, each only after the previous one closes. start schedules
 * the first entry on a Handler after firstDelay. display builds a HintCase for the channel with
 * background, shape animators, optional target and a content panel, and its close listener
 * schedules the next index, until an index past the end marks the sequence finished. When
 * trackShown is on, channels recorded in AppPreferences as shown are skipped, and every channel
 * that is displayed is recorded. The activity is held weakly so pending posts do not keep it
 * alive.
 */
package com.talmedex.lekcher.app.ui.hint;

import android.app.Activity;
import android.os.Handler;
import android.view.View;

import androidx.annotation.Nullable;

import com.joanfuentes.hintcase.HintCase;
import com.joanfuentes.hintcase.RectangularShape;
import com.joanfuentes.hintcase.Shape;
import com.joanfuentes.hintcaseassets.contentholderanimators.FadeInContentHolderAnimator;
import com.joanfuentes.hintcaseassets.contentholderanimators.FadeOutContentHolderAnimator;
import com.joanfuentes.hintcaseassets.shapeanimators.RevealCircleShapeAnimator;
import com.joanfuentes.hintcaseassets.shapeanimators.RevealRectangularShapeAnimator;
import com.joanfuentes.hintcaseassets.shapeanimators.UnrevealCircleShapeAnimator;
import com.joanfuentes.hintcaseassets.shapeanimators.UnrevealRectangularShapeAnimator;
import com.joanfuentes.hintcaseassets.shapes.CircularShape;
import com.talmedex.android.lekcher.app.R;
import com.talmedex.lekcher.app.preferences.AppPreferences;
import com.talmedex.libs.ui.utils.UiUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class HintSequence {
    /**
     * Handler() binds to the Looper of the constructing thread, so build the sequence on the main
     * thread; every display then runs there.
     */
    private Handler handler = new Handler();
    private ArrayList<HintChannel> channels;
    private boolean started;
    private boolean finished;
    private boolean paused;
    private WeakReference<Activity> activityRef;
    private int firstDelay;
    private int delay;
    /**
     * Off unless setTrackShown turns it on; HintChannels.showWithOptions sets it to the opposite
     * of force.
     */
    boolean trackShown;

    public HintSequence(Activity activity, HintChannel channel) {
        channels = new ArrayList<>();
        firstDelay = 300;
        delay = 300;
        trackShown = false;
        activityRef = new WeakReference<>(activity);
        channels.add(channel);
    }

    /**
     * 0 is Android's value for no resource, so it marks an unset title or description.
     */
    private boolean isSet(int resId) {
        return resId != 0;
    }

    private void showHint(HintChannel channel, int i) {
        display(channel, i);
    }

    private void showNext(int i) {
        showAt(i + 1);
    }

    /**
     * Example with two channels: start calls showAt(0), posted after firstDelay (300 ms). Closing
     * it calls showAt(1), posted after that channel's delay. Closing that calls showAt(2), which
     * is past the end and sets finished.
     */
    private void showAt(int i) {
        int size = channels.size();
        if (i < size) {
            HintChannel channel = channels.get(i);
            // The first hint waits for firstDelay, later ones for their own delay
            int delay = started ? channel.delay : firstDelay;
            // The index is captured here. The next channel is only scheduled by the callback given
            // to hint.setOnClosedListener in display.
            handler.postDelayed(() -> showHint(channel, i), delay);
        }
        else {
            finished = true;
        }
    }

    private void display(HintChannel channel, int index) {
        if (paused || isFinished()) {
            return;
        }
        // If the activity is gone, nothing is shown and nothing further is scheduled, so finished
        // stays false.
        Activity activity = activityRef.get();
        if (activity == null) {
            return;
        }
        // With tracking on, an already-shown channel is skipped and the next one follows.
        if (trackShown) {
            if (AppPreferences.isHintChannelShown(channel.getId())){
                // The skip still goes through showAt, so the next channel waits its own delay.
                showNext(index);
                return;
            }
        }

        View view = channel.getView();

        HintCase hint = new HintCase(view);

        hint.setBackgroundColorByResourceId(R.color.color_hint_bg);

        // Only Circular sets hasHalo; Rectangular and None both get a rectangular target shape,
        // and None sets no shape animators.
        boolean hasHalo = false;
        if (channel.getShape() != null) {
            if (channel.getShape() == HintChannel.Shape.Circular) {
                hint.setShapeAnimators(new RevealCircleShapeAnimator(), new UnrevealCircleShapeAnimator());
                hasHalo = true;
            }
            else if (channel.getShape() == HintChannel.Shape.Rectangular) {
                hint.setShapeAnimators(new RevealRectangularShapeAnimator(), new UnrevealRectangularShapeAnimator());
            }
        }

        // A target View takes precedence over a target id; with neither, no target is set.
        if (channel.getTargetView() != null) {
            View targetView = channel.getTargetView();
            Shape strategy = hasHalo ? new CircularShape() : new RectangularShape();

            hint.setTarget(targetView, strategy, channel.isOutsideTouchable());
        }
        else if (channel.getTargetViewId() != 0) {
            View targetView = activity.findViewById(channel.getTargetViewId());
            Shape strategy = hasHalo ? new CircularShape() : new RectangularShape();

            hint.setTarget(targetView, strategy, channel.isOutsideTouchable());
        }
        // The panel is built only when there is a title. The description and the icon are added
        // only when the description is set too, so a title-only hint shows no image.
        if (isSet(channel.getTitleRes()) || channel.getTitleText() != null) {
            HintContent.Builder hintBuilder = new HintContent.Builder(activity);
            if (channel.getTitleText() != null) {
                hintBuilder.setTitle(channel.getTitleText());
            } else {
                hintBuilder.setTitleRes(channel.getTitleRes());
            }

            int margin = UiUtils.dpToPx(activity.getApplicationContext(), 48);
            hintBuilder.setMargins(margin, margin, margin, margin);

            if (isSet(channel.getDescriptionRes())) {
                hintBuilder.setDescriptionRes(channel.getDescriptionRes())
                        .setTitleStyle(R.style.hint_title_style)
                        .setDescriptionStyle(R.style.hint_description_style)
                        .setImageRes(channel.getIconRes());
            }

            HintContent hintContent = hintBuilder.build();

            hint.setHintBlock(
                    hintContent,
                    new FadeInContentHolderAnimator(),
                    new FadeOutContentHolderAnimator()
            );
        }

        // Closing this hint is what advances the chain.
        hint.setOnClosedListener(() -> showNext(index));

        hint.show();

        // Recorded after every display whether or not tracking is on, so a forced hint is also
        // marked as shown.
        AppPreferences.markHintChannelShown(channel.getId());
    }

    /**
     * Overwrites the passed channel's delay with this sequence's delay (300 ms); the channel given
     * to the constructor keeps its own.
     */
    public HintSequence add(HintChannel channel) {
        channel.delay = delay;
        channels.add(channel);
        return this;
    }

    @Nullable
    public HintChannel find(String channelId) {
        for (HintChannel channel : channels) {
            if (channel.getId().equals(channelId)) {
                return channel;
            }
        }
        return null;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setTrackShown(boolean track) {
        trackShown = track;
    }

    public HintSequence setFirstDelay(int delayMillis) {
        firstDelay = delayMillis;
        return this;
    }

    public void start() {
        if (channels.isEmpty() || started) {
            return;
        }
        // showAt reads started to choose firstDelay, so it has to run before started is set. A
        // second call returns early, so the first hint is never scheduled twice.
        showAt(0);
        started = true;
    }
}
