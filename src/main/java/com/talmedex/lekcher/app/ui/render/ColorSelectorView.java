/*
 * Builds a horizontal drawing-tool bar in code: a scrollable row of color swatches in pencil or
 * ball style, then, unless tools are hidden, a delete button, a divider and a close button. The
 * constructors set dimensions and call readAttributes, which parses the XML attributes and adds
 * all children, with populateColors creating one ColorItem per color. Tapping a swatch stores its
 * color in the static selectedColor, animates the old and new swatch through selectItem, passes
 * the color to the attached DrawCanvas and notifies each registered ColorSelectionListener.
 * animateShow slides the bar in or out and, once shown, re-selects the stored color through
 * setCurrentColor, which replays a swatch click.
 */
package com.talmedex.lekcher.app.ui.render;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talmedex.lekcher.app.ui.render.draw.DrawCanvas;
import com.talmedex.libs.ui.utils.UiUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ColorSelectorView extends LinearLayout {

    /**
     * Side of the square base image of a Ball swatch, 40dp.
     */
    private int itemSize;
    private int itemHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
    /**
     * Width of a Pencil swatch and side of the square delete button, 45dp.
     */
    private int itemWidth;
    /**
     * Static, so the last chosen color is shared by every ColorSelectorView in the process; 0
     * means none chosen yet and makes getCurrentColor and animateShow fall back to the first map
     * entry.
     */
    private static int selectedColor;
    /**
     * Maps each swatch tag, the trimmed color string, to its parsed ARGB value; swatches are laid
     * out in this HashMap's iteration order, not in the order given.
     */
    private HashMap<String, Integer> colorMap;
    private ColorItem selectedItem;
    private int dividerHeight = dpToPx(45);
    /**
     * Downward shift of an unselected pencil, 10dp; a selected pencil moves back to 0, so it sits
     * higher than the others.
     */
    private int pencilOffset;
    boolean toolsHidden;
    private DrawCanvas drawCanvas;
    /**
     * Created lazily by addListener, so it stays null until the first listener is added.
     */
    private ArrayList<ColorSelectionListener> listeners;
    enum ToolStyle {
        Pencil,
        Ball
    }
    private ToolStyle style;
    /**
     * Last state requested from animateShow, used to ignore repeated calls with the same value.
     */
    private boolean shown;
    private int ballMargin = dpToPx(8);

    public ColorSelectorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The dimensions must be set before readAttributes, because it builds the swatches and
        // buttons that read them.
        itemSize = dpToPx(40);
        itemWidth = dpToPx(45);
        pencilOffset = dpToPx(10);
        readAttributes(attrs);
    }

    public ColorSelectorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        itemSize = dpToPx(40);
        itemWidth = dpToPx(45);
        pencilOffset = dpToPx(10);
        readAttributes(attrs);
    }

    private LayoutParams getDefaultParams() {
        return createParams(itemSize,0);
    }

    private Drawable getSelectableItemBackground() {

        int[] attrs = new int[] { androidx.appcompat.R.attr.selectableItemBackground};
        TypedArray ta = getContext().obtainStyledAttributes(attrs);
        Drawable drawableFromTheme = ta.getDrawable(0);
        ta.recycle();
        return drawableFromTheme;
    }

    /**
     * Moves the selection from prevItem to item, animating the old swatch back to its idle look
     * and the new one to its selected look; a null item leaves the selection unchanged.
     */
    private void selectItem(ColorItem item, ColorItem prevItem) {
        if (item == null)
            return;
        this.selectedItem = item;
        if (prevItem != null)
            animateItem(prevItem, false);
        animateItem(item, true);
        forceLayout();
    }

    /**
     * Adds a HorizontalScrollView holding a centered row of swatches, so a long color list can
     * scroll sideways.
     */
    private void populateColors(String colors) {
        HorizontalScrollView scrollView = new HorizontalScrollView(getContext());
        LayoutParams scrollViewParams = new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        scrollViewParams.setMargins(0, 0, 0, 0);
        scrollView.setLayoutParams(scrollViewParams);
        addView(scrollView);

        LinearLayout lay = new LinearLayout(getContext());
        LayoutParams params = new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.setMargins(0, 0, 0, 0);
        lay.setLayoutParams(params);
        lay.setGravity(Gravity.CENTER);
        scrollView.addView(lay);
        colorMap = new HashMap<>();
        // Each comma-separated entry is trimmed and used both as the tag and as input to
        // Color.parseColor, which throws IllegalArgumentException for an unparsable entry; for "
        // red, #00FF00" the tags are "red" and "#00FF00".
        if (colors != null) {
            String[] colorParts = colors.split(",");
            for (String colStr : colorParts) {
                colStr = colStr.trim();
                colorMap.put(colStr, Color.parseColor(colStr));
            }
        } else {
            colorMap.put("red", 0xFFFF0000);
            colorMap.put("green", 0xFF00FF00);
            colorMap.put("blue", 0xFF0000FF);
            colorMap.put("yellow", 0xFFFFFF00);
        }

        // One listener serves all swatches and identifies the tapped one by its tag. selectedColor
        // is set before the canvas and listeners are told, so getCurrentColor already returns the
        // new value inside their callbacks.
        OnClickListener colorClickListener = new OnClickListener() {
            @Override public void onClick(View v) {
                String tag = (String) v.getTag();
                selectedColor = colorMap.get(tag);
                selectItem((ColorItem) v, selectedItem);
                if (drawCanvas != null)
                    drawCanvas.setColor(selectedColor);
                if (listeners != null) {
                    for (ColorSelectionListener listener : listeners) {
                        listener.onColorSelected(v, tag, selectedColor);
                    }
                }
            }
        };

        for (Map.Entry<String, Integer> entry : colorMap.entrySet()) {
            String tag = entry.getKey();
            ColorItem colorItem;
                colorItem = new ColorItem(getContext(), entry.getValue());
            colorItem.setTag(tag);
            colorItem.setOnClickListener(colorClickListener);
            LayoutParams itemParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            itemParams.gravity = Gravity.CENTER;
            // Ball swatches get 8dp side margins; pencils sit edge to edge.
            if (style == ToolStyle.Ball) {
                itemParams.leftMargin = itemParams.rightMargin = ballMargin;
            }
            lay.addView(colorItem, itemParams);
        }
    }

    private LayoutParams createParams(int size, int margin) {
        LayoutParams params = new LayoutParams(size, size);
        params.gravity = Gravity.CENTER;
        params.leftMargin = params.rightMargin = margin;
        return params;
    }

    /**
     * Rounds to the nearest pixel: at density 1.5, 45dp gives 67.5 + 0.5 = 68 px; at density 2,
     * 40dp gives 80 px.
     */
    private int dpToPx(int dp) {
        float density = getContext().getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    /**
     * Reads the colors string from index 0 along with style and toolsHidden, then builds the bar.
     * Without attributes the tool buttons are hidden. The style must be resolved before
     * populateColors, because each ColorItem switches on it while it is constructed.
     */
    private void readAttributes(@Nullable AttributeSet attrs) {
        String colors = null;
        if (attrs == null)
            toolsHidden = true;
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(
                    attrs,
                    com.talmedex.android.lekcher.app.R.styleable.ColorSelectorView, 0, 0
            );

            // Index 2 is the style enum (10 = Ball, 11 = Pencil) and index 3 the toolsHidden
            // boolean. Any other integer leaves style null, so it falls back to Pencil below.
            if (a.hasValue(2)) {
                int value = a.getInt(2, 0);
                switch (value) {
                    case 10:
                        style = ToolStyle.Ball;
                        break;
                    case 11:
                        style = ToolStyle.Pencil;
                        break;
                }
            }
            toolsHidden = a.getBoolean(3, false);
            if (a.hasValue(0))
                colors = a.getString(0);
            a.recycle();
        }
        if (style == null)
            style = ToolStyle.Pencil;
        // Children are added left to right: the swatch scroller, then in Ball style a 1dp by 45dp
        // divider, then, unless toolsHidden, delete, separator and close.
        setOrientation(HORIZONTAL);
        populateColors(colors);
        if (style == ToolStyle.Ball) {
            View divider = new View(getContext());
            LayoutParams params = getDefaultParams();
            params.height = dividerHeight;
            params.width = dpToPx(1);
            addView(divider, params);
        }

        if (!toolsHidden) {
            ImageButton deleteButton = new ImageButton(getContext());
            deleteButton.setImageResource(com.talmedex.android.lekcher.app.R.drawable.delete);
            int bgRes = com.talmedex.android.lekcher.app.R.drawable.circular_button_ripple_bg;
            deleteButton.setBackgroundResource(bgRes);
            LayoutParams params = new LayoutParams(itemWidth, itemWidth);
            params.gravity = Gravity.CENTER;
            params.leftMargin = params.rightMargin = dpToPx(8);
            addView(deleteButton, params);
            // Delete first asks the attached canvas to remove its selection, then tells each
            // listener.
            deleteButton.setOnClickListener(new OnClickListener() {
                @Override public void onClick(View v) {
                    if (drawCanvas != null)
                        drawCanvas.deleteSelected();
                    if (listeners != null) {
                        for (ColorSelectionListener listener : listeners) {
                            listener.onDeleteClicked();
                        }
                    }
                }
            });

            // A 1dp full-height separator with 4dp top and bottom margins, in translucent black,
            // between delete and close.
            View divider = new View(getContext());
            params = getDefaultParams();
            params.width = dpToPx(1);
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            params.topMargin = params.bottomMargin = dpToPx(4);
            divider.setBackgroundColor(Color.parseColor("#64000000"));
            addView(divider, params);

            final Button closeButton = new Button(getContext());
            closeButton.setText(com.talmedex.android.lekcher.app.R.string.color_selector_close_label);
            closeButton.setTextSize(12);
            LayoutParams closeParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            closeParams.gravity = Gravity.CENTER;
            addView(closeButton, closeParams);
            closeButton.setOnClickListener(new OnClickListener() {
                @Override public void onClick(View v) {
                    if (listeners != null){
                        for (ColorSelectionListener listener : listeners) {
                            listener.onCloseClicked();
                        }
                    }
                }
            });
            // The close button is shown, so listeners receive onCloseClicked.
            closeButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Pencil style only moves the swatch vertically, to 0 when selected and to pencilOffset
     * otherwise, with the animator's default duration. Ball style scales it to 1.3 with a tinted
     * overlay icon when selected, or back to 1.0 without the overlay, over 100 ms.
     */
    private void animateItem(ColorItem item, boolean select) {
        if (style == ToolStyle.Pencil) {
            float translY = select ? 0 : pencilOffset;
            ObjectAnimator translate = ObjectAnimator.ofFloat(item, "translationY", translY);
            translate.start();
        }
        if (style == ToolStyle.Ball) {
            AnimatorSet animatorSet;
            if (select) {
                item.setOverlayIcon(com.talmedex.android.lekcher.app.R.drawable.pen_color_icon_circle_pen);

                ObjectAnimator scaleX = ObjectAnimator.ofFloat(item, "scaleX", 1.3f);
                ObjectAnimator scaleY = ObjectAnimator.ofFloat(item, "scaleY", 1.3f);
                animatorSet = new AnimatorSet();
                animatorSet.playTogether(scaleX, scaleY);
            } else {
                item.setOverlayDrawable(null);
                ObjectAnimator scaleX = ObjectAnimator.ofFloat(item, "scaleX", 1.0f);
                ObjectAnimator scaleY = ObjectAnimator.ofFloat(item, "scaleY", 1.0f);
                animatorSet = new AnimatorSet();
                animatorSet.playTogether(scaleX, scaleY);
            }
            animatorSet.setDuration(100);
            animatorSet.start();
        }
    }

    public int getCurrentColor() {
        // Falls back to the first configured color when none was selected yet
        if (selectedColor == 0) {
            // The fallback is written back to the shared selectedColor, so later reads and
            // animateShow treat it as the chosen color.
            selectedColor = colorMap.entrySet().iterator().next().getValue();
        }
        return selectedColor;
    }

    /**
     * Listeners are notified in registration order; one added twice is notified twice.
     */
    public void addListener(ColorSelectionListener listener) {
        if (listeners == null)
            listeners = new ArrayList<>();
        listeners.add(listener);
    }

    /**
     * One swatch: a FrameLayout whose base image is tinted with the swatch color. The constructor
     * runs setupStyle before setColor because setColor tints baseImage, which setupStyle creates.
     */
    private class ColorItem extends FrameLayout {

        private int color;
        private ImageView baseImage;
        private ImageView overlayImage;

        public ColorItem(Context context, int color) {
            super(context);
            setupStyle();
            setColor(color);
        }

        private @NonNull FrameLayout.LayoutParams createLayoutParams() {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            return params;
        }

        private void setupStyle() {
            setClickable(true);
            switch (style) {
                case Pencil:
                    setupPencil();
                    break;
                case Ball:
                    setupBall();
                    break;
            }
        }

        /**
         * Ball swatch: a circle tinted with the color, with an empty overlay image above it that
         * setOverlayIcon fills while the swatch is selected.
         */
        private void setupBall() {
            baseImage = new ImageView(getContext());
            baseImage.setImageResource(com.talmedex.android.lekcher.app.R.drawable.pen_color_icon_circle);
            overlayImage = new ImageView(getContext());

            FrameLayout.LayoutParams baseParams = new FrameLayout.LayoutParams(
                    itemSize, itemSize);
            baseParams.gravity = Gravity.CENTER;

            addView(baseImage, baseParams);
            addView(overlayImage, createLayoutParams());
        }

        /**
         * Pencil swatch: two stacked layers of the same size, of which only the lower one is
         * tinted. The swatch starts lowered by pencilOffset, its unselected position.
         */
        private void setupPencil() {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            params.width = itemWidth;
            params.height = itemHeight;

            baseImage = new ImageView(getContext());
            baseImage.setImageResource(com.talmedex.android.lekcher.app.R.drawable.pencil_layer_2);
            addView(baseImage, params);

            ImageView upperImage = new ImageView(getContext());
            upperImage.setImageResource(com.talmedex.android.lekcher.app.R.drawable.pencil_layer_1);
            addView(upperImage, params);

            setTranslationY(pencilOffset);
        }

        public void setColor(int color) {
            this.color = color;
            // MULTIPLY multiplies each pixel by the color, so white areas take the color and dark
            // areas stay dark.
            baseImage.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        }

        /**
         * Only Ball swatches have an overlay, so for Pencil swatches this and setOverlayDrawable
         * do nothing. The icon is tinted with the filter UiUtils.colorFilterFor builds from the
         * swatch color.
         */
        void setOverlayIcon(int res) {
            if (overlayImage == null)
                return;
            overlayImage.setImageResource(res);
            overlayImage.setColorFilter(UiUtils.colorFilterFor(color));
        }

        void setOverlayDrawable(Drawable drawable) {
            if (overlayImage == null)
                return;
            overlayImage.setImageDrawable(drawable);
        }
    }

    /**
     * onColorSelected comes from a swatch tap, onDeleteClicked and onCloseClicked from the tool
     * buttons, which exist only when tools are shown.
     */
    public interface ColorSelectionListener {
        void onDeleteClicked();
        void onColorSelected(View v, String tag, int color);
        void onCloseClicked();
    }

    /**
     * Hides at once, without animation, and clears any translation left by animateShow.
     */
    public void hide() {
        setVisibility(INVISIBLE);
        setTranslationY(0f);
    }

    public void setCurrentColor(String tag) {
        Integer color = colorMap.get(tag);
        // An unknown tag, such as a color value that no swatch has, leaves the shared drawing color
        // as it is and returns without selecting any swatch and without notifying anyone.
        if (color != null)
            selectedColor = color;
        // findViewWithTag compares tags with equals and reaches swatches inside the scroller;
        // performClick runs the shared swatch listener, so a known tag updates the canvas and
        // notifies listeners just like a real tap.
        View currentColorView = findViewWithTag(tag);
        if (currentColorView == null)
            return;
        currentColorView.performClick();
    }

    public void setDrawCanvas(DrawCanvas drawCanvas) {
        this.drawCanvas = drawCanvas;
    }

    /**
     * Slides the bar up into view from one height below, or down out of view; a call with the
     * current state does nothing.
     */
    public void animateShow(boolean show) {
        if (show == shown)
            return;

        ObjectAnimator animator;
        Animator.AnimatorListener listenerAdapter = null;

        if (show) {

            // Children slide in one after another with a staggered delay
            long delay = 90;
            // Each direct child starts one child height lower and animates up; the delays grow by
            // 20 ms, so the third child starts at 130 ms.
            for (int i = 0; i < getChildCount(); i++) {
                final View child = getChildAt(i);
                final int translation;
                translation = child.getHeight();

                child.setTranslationY(translation);
                ObjectAnimator transAnim = ObjectAnimator.ofFloat(child, "translationY",
                        (child instanceof ColorItem ? pencilOffset : 0));
                transAnim.setStartDelay(delay);
                transAnim.start();
                delay += 20;
            }
            // The bar itself starts one measured height down and slides to 0 with an ease-in-out
            // curve.
            setTranslationY(getMeasuredHeight());
            setVisibility(View.VISIBLE);
            animator = ObjectAnimator.ofFloat(this, "translationY", 0);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            // Once the bar is in place, the stored color, or the first map entry if none, is
            // looked up by value and re-selected through setCurrentColor, so the swatch, canvas
            // and listeners all match it.
            listenerAdapter = new AnimatorListenerAdapter() {
                @Override public void onAnimationEnd(Animator animation) {
                    if (selectedColor == 0) {
                        selectedColor = colorMap.entrySet().iterator().next().getValue();
                    }
                    for (Map.Entry<String, Integer> entry : colorMap.entrySet()) {
                        // getValue() is unboxed here, so the comparison is by value.
                        if (entry.getValue() == selectedColor) {
                            setCurrentColor(entry.getKey());
                            break;
                        }
                    }
                }
            };
        } else {
            // Hiding slides down by the current height; at the end the bar turns invisible and its
            // translation returns to 0, so the next show starts from a known position.
            animator = ObjectAnimator.ofFloat(this, "translationY", getHeight());
            listenerAdapter = new Animator.AnimatorListener() {
                @Override public void onAnimationStart(Animator animator) {

                }

                @Override public void onAnimationEnd(Animator animator) {
                    setVisibility(INVISIBLE);
                    setTranslationY(0);
                }

                @Override public void onAnimationCancel(Animator animation) {}

                @Override public void onAnimationRepeat(Animator animator) {}
            };
        }

        animator.addListener(listenerAdapter);
        animator.start();

        // shown changes immediately rather than when the animation ends, so an opposite call
        // during the slide starts a new animation.
        this.shown = show;
    }
}
