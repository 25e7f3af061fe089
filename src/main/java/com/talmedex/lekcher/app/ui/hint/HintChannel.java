/*
 * Describes one hint: an id, a highlight shape, title, description and icon resources or a literal
 * title, the view the hint is shown over, the target to highlight (a View or a view id), whether
 * touches outside pass through, and a wait before display. Setters return the same instance so
 * calls chain. clone makes a field-by-field copy whose View fields still point at the same views,
 * so a shared template can be copied and given its own views without changing the template.
 */
package com.talmedex.lekcher.app.ui.hint;

import android.view.View;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

public class HintChannel implements Cloneable {
    private String id;
    private String titleText;
    private View view;
    private View targetView;
    /**
     * 0 means no id; the sequence looks the view up only when this is non-zero and targetView is
     * null.
     */
    private int targetViewId;
    private int titleRes;
    private int descriptionRes;
    private int iconRes;
    private Shape shape;
    private boolean outsideTouchable;
    /**
     * Milliseconds to wait before this hint when it is not the first of its sequence; it stays 0
     * unless HintSequence.add sets it.
     */
    protected int delay;

    public HintChannel(
            String id,
            Shape shape,
            @StringRes int titleRes,
            @StringRes int descriptionRes,
            @DrawableRes int iconRes
    ) {
        this.id = id;
        this.shape = shape;
        this.titleRes = titleRes;
        this.descriptionRes = descriptionRes;
        this.iconRes = iconRes;
    }

    @Override
    public HintChannel clone() {
        try {
            return (HintChannel) super.clone();
        } catch (CloneNotSupportedException exception) {
            exception.printStackTrace();
            return null;
        }
    }

    public String getId() {
        return id;
    }

    @StringRes
    public int getDescriptionRes() {
        return descriptionRes;
    }

    public int getIconRes() {
        return iconRes;
    }

    public View getView() {
        return view;
    }

    public Shape getShape() {
        return shape;
    }

    public View getTargetView() {
        return targetView;
    }

    public int getTargetViewId() {
        return targetViewId;
    }

    @StringRes
    public int getTitleRes() {
        return titleRes;
    }

    @Nullable
    public String getTitleText() {
        return titleText;
    }

    public boolean isOutsideTouchable() {
        return outsideTouchable;
    }

    public HintChannel setView(View view) {
        this.view = view;
        return this;
    }
    public HintChannel setTargetViewId(int targetViewId) {
        this.targetViewId = targetViewId;
        return this;
    }
    public HintChannel setTargetView(View view) {
        targetView = view;
        return this;
    }
    public HintChannel setOutsideTouchable(boolean touchable) {
        outsideTouchable = touchable;
        return this;
    }

    public HintChannel setTitleText(String titleText) {
        this.titleText = titleText;
        return this;
    }

    public enum Shape { Circular, Rectangular, None }
}
