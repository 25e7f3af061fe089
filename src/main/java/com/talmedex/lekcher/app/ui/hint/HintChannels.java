/*
 * Keeps a static table of hint templates keyed by channel id, filled once when the class loads.
 * show and showWithOptions look a template up, copy it, attach the caller's hint view and optional
 * target to the copy, and wrap it in a one-hint HintSequence. getChannel hands out copies for
 * building longer sequences with HintSequence.add. Callers never receive the stored templates
 * themselves, so customising a hint never changes what later lookups return. The sequence comes
 * back unstarted, so the caller must call start on it.
 */
package com.talmedex.lekcher.app.ui.hint;

import android.app.Activity;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talmedex.android.lekcher.app.R;

import java.util.HashMap;

public class HintChannels {
    /**
     * These strings are both the map keys and the ids that HintSequence passes to AppPreferences
     * to read and record whether a hint was shown, so changing a value changes which stored record
     * is consulted.
     */
    public static final String WELCOME_HINT_CHANNEL = "welcome_hint_channel";
    public static final String WELCOME_NEW_HINT_CHANNEL = "welcome_new_hint_channel";
    public static final String WELCOME_DEMO_HINT_CHANNEL = "welcome_demo_hint_channel";

    public static final String ADD_QUESTION_HINT_CHANNEL = "add_question_hint_channel";
    /**
     * The value differs from the constant's name; the value is what is stored, so keep it as it is
     * when renaming the constant.
     */
    public static final String CREATE_FIRST_QUIZ_HINT_CHANNEL = "new_presentation_hint_channel";
    public static final String CREATE_QUIZ_MENU_HINT_CHANNEL = "new_presentation_badge_hint_channel";
    public static final String CREATE_POLY_MENU_HINT_CHANNEL = "new_presentation_poly_hint_channel";
    public static final String QUIZ_PRESENT_MENU_HINT_CHANNEL = "new_presentation_present_hint_channel";
    public static final String QUIZ_CONTROLS_HINT_CHANNEL = "new_presentation_quiz_hint_channel";
    public static final String OPEN_QUIZ_DRAWER_MENU_HINT_CHANNEL = "new_presentation_quiz_drawer_menu";

    /**
     * Written only by registerChannels; every read path hands out a clone instead of the stored
     * object.
     */
    private static HashMap<String, HintChannel> channels = new HashMap<>();

    static {
        // Runs once on first use of the class, so every id below is present before any lookup.
        registerChannels();
    }

    /**
     * Passes force as false, so tracking is on and a channel already recorded as shown is skipped
     * when the sequence runs.
     */
    public static HintSequence show(
            Activity activity,
            String channelId,
            @NonNull View hintView,
            @Nullable View targetView
    ) {
        return showWithOptions(activity, channelId, hintView, targetView, false);
    }

    public static HintSequence showWithOptions(
            Activity activity,
            String channelId,
            @NonNull View hintView,
            @Nullable View targetView,
            boolean force
    ) {
        // An unknown id fails fast with a RuntimeException instead of yielding a null template.
        if (!channels.containsKey(channelId)) {
            throw new RuntimeException("Channel not found");
        }

        HintChannel hintChannel = getChannel(channelId);

        // The setters return the same object, so the chain yields the copy with both views set. No
        // template here sets a target view id, so a null targetView means nothing is highlighted.
        HintSequence hintSequence = new HintSequence(
                activity,
                hintChannel.clone()
                        .setView(hintView)
                        .setTargetView(targetView)
        );

        // A forced hint is shown even if it was already seen
        hintSequence.setTrackShown(!force);

        // Not started yet: call start on the result to schedule the display.
        return hintSequence;
    }

    /**
     * Returns a fresh copy each time, so a caller can change it, for example with setTitleText,
     * and pass it to HintSequence.add without touching the stored template.
     */
    public static HintChannel getChannel(String channelId) {
        if (!channels.containsKey(channelId)) {
            throw new RuntimeException("Channel not found");
        }

        return channels.get(channelId).clone();
    }

    /**
     * Each entry uses the same constant as key and as id, so HintSequence.find and the shown-state
     * records agree with the lookup key. A template without setOutsideTouchable keeps the field's
     * default of false.
     */
    private static void registerChannels() {
        // Shape.None sets no shape animators in HintSequence.display. A target, if one is given,
        // is highlighted with a rectangular shape because only Circular turns the halo on.
        channels.put(
                CREATE_FIRST_QUIZ_HINT_CHANNEL,
                new HintChannel(
                        CREATE_FIRST_QUIZ_HINT_CHANNEL,
                        HintChannel.Shape.None,
                        R.string.hint_new_presentation_title,
                        R.string.hint_new_presentation_description,
                        R.drawable.hint_setup_presentation
                )
        );

        // Circular selects the circle reveal and unreveal animators and a circular target shape;
        // false is passed to HintCase.setTarget as its outside-touch flag.
        channels.put(
                CREATE_QUIZ_MENU_HINT_CHANNEL,
                new HintChannel(
                        CREATE_QUIZ_MENU_HINT_CHANNEL,
                        HintChannel.Shape.Circular,
                        R.string.hint_new_presentation_badge_title,
                        R.string.hint_new_presentation_badge_description,
                        R.drawable.hint_setup_presentation
                ).setOutsideTouchable(false)
        );

        channels.put(
                CREATE_POLY_MENU_HINT_CHANNEL,
                new HintChannel(
                        CREATE_POLY_MENU_HINT_CHANNEL,
                        HintChannel.Shape.Circular,
                        R.string.hint_new_presentation_poly_title,
                        R.string.hint_new_presentation_poly_description,
                        R.drawable.hint_setup_presentation
                ).setOutsideTouchable(false)
        );

        channels.put(
                QUIZ_PRESENT_MENU_HINT_CHANNEL,
                new HintChannel(
                        QUIZ_PRESENT_MENU_HINT_CHANNEL,
                        HintChannel.Shape.Circular,
                        R.string.hint_new_presentation_present_title,
                        R.string.hint_new_presentation_present_description,
                        R.drawable.logo_wired
                ).setOutsideTouchable(false)
        );

        channels.put(
                QUIZ_CONTROLS_HINT_CHANNEL,
                new HintChannel(
                        QUIZ_CONTROLS_HINT_CHANNEL,
                        HintChannel.Shape.Circular,
                        R.string.hint_new_presentation_quiz_title,
                        R.string.hint_new_presentation_quiz_description,
                        R.drawable.hint_quiz_icon_white
                ).setOutsideTouchable(false)
        );

        channels.put(
                OPEN_QUIZ_DRAWER_MENU_HINT_CHANNEL,
                new HintChannel(
                        OPEN_QUIZ_DRAWER_MENU_HINT_CHANNEL,
                        HintChannel.Shape.Circular,
                        R.string.hint_new_presentation_drawer_title,
                        R.string.hint_new_presentation_drawer_description,
                        R.drawable.hint_drawer_icon_white
                ).setOutsideTouchable(false)
        );

        // This key is put three times with equal templates; HashMap.put replaces the earlier
        // value, so the table holds a single entry for it.
        channels.put(
                ADD_QUESTION_HINT_CHANNEL,
                new HintChannel(
                        ADD_QUESTION_HINT_CHANNEL,
                        HintChannel.Shape.Circular,
                        R.string.hint_new_question_title,
                        R.string.hint_new_question_description,
                        R.drawable.hint_quiz_icon_white
                ).setOutsideTouchable(true)
        );

        channels.put(
                ADD_QUESTION_HINT_CHANNEL,
                new HintChannel(
                        ADD_QUESTION_HINT_CHANNEL,
                        HintChannel.Shape.Circular,
                        R.string.hint_new_question_title,
                        R.string.hint_new_question_description,
                        R.drawable.hint_quiz_icon_white
                ).setOutsideTouchable(true)
        );

        channels.put(
                ADD_QUESTION_HINT_CHANNEL,
                new HintChannel(
                        ADD_QUESTION_HINT_CHANNEL,
                        HintChannel.Shape.Circular,
                        R.string.hint_new_question_title,
                        R.string.hint_new_question_description,
                        R.drawable.hint_quiz_icon_white
                ).setOutsideTouchable(true)
        );

        channels.put(
                WELCOME_HINT_CHANNEL,
                new HintChannel(
                        WELCOME_HINT_CHANNEL,
                        HintChannel.Shape.None,
                        R.string.hint_welcome_title,
                        R.string.hint_welcome_description,
                        R.drawable.pres_icon_1
                )
        );

        channels.put(
                WELCOME_NEW_HINT_CHANNEL,
                new HintChannel(
                        WELCOME_NEW_HINT_CHANNEL,
                        HintChannel.Shape.Circular,
                        R.string.hint_welcome_new_title,
                        R.string.hint_welcome_new_description,
                        R.drawable.open_google_docs_picker
                ).setOutsideTouchable(false)
        );

        // Rectangular selects the rectangular reveal and unreveal animators and a rectangular
        // target shape.
        channels.put(
                WELCOME_DEMO_HINT_CHANNEL,
                new HintChannel(
                        WELCOME_DEMO_HINT_CHANNEL,
                        HintChannel.Shape.Rectangular,
                        R.string.hint_welcome_demo_title,
                        R.string.hint_welcome_demo_description,
                        0
                ).setOutsideTouchable(false)
        );
    }
}
