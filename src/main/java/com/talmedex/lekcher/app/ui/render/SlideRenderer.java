/*
 * Builds the view tree for one slide (image, drawing canvas and helper overlay inside a zoom
 * layout) and keeps the canvas aligned with the image. applyConfiguration sizes the image and draw
 * container from the screen size and orientation, then installs a layout listener that copies the
 * image's laid-out size onto canvas and overlay, publishes the canvas size to ScreenInfo and
 * redraws the slide's graphs. setSlide binds a SlideSet, loading its bitmap and graph drawings. As
 * the canvas's DrawingListener it uploads new strokes through PresentationManager and removes the
 * resource of changed drawings.
 */
package com.talmedex.lekcher.app.ui.render;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import common.core.logging.android.util.Logger;

import com.talmedex.android.lekcher.app.R;
import com.talmedex.lekcher.api.nearby.PresentationManager;
import com.talmedex.lekcher.api.nearby.ResourceUrn;
import com.talmedex.lekcher.api.nearby.SlideImageLoader;
import com.talmedex.lekcher.api.nearby.SlideSet;
import com.talmedex.lekcher.app.ui.render.draw.DrawCanvas;
import com.talmedex.lekcher.app.ui.render.draw.Drawing;
import com.talmedex.lekcher.app.ui.widgets.ExtendedZoomLayout;
import com.talmedex.libs.ui.screen.ScreenInfo;
import com.talmedex.libs.ui.screen.ViewSize;
import com.talmedex.libs.ui.utils.UiUtils;

public class SlideRenderer implements DrawCanvas.DrawingListener {

    private final Context context;
    private final ScreenInfo screenInfo;
    private int slideHeight;
    private int slideWidth;
    /**
     * Counts passes handled by the listener from addLayoutListener; it is reset to 0 each time a
     * listener is added.
     */
    private int layoutPassCount;
    private ImageView slideImageView;
    private View renderView;
    private FrameLayout drawContainer;
    private View drawingHelperOverlay;
    private DrawCanvas drawCanvas;
    private TextView slideNumberText;
    private SlideSet slide;
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;
    private ExtendedZoomLayout zoomLayout;
    /**
     * Becomes the zoom layout's only child; resizeView gives it the slide's content size.
     */
    private View placeholderView;

    SlideRenderer(Context context) {
        this.context = context;
        screenInfo = ScreenInfo.getInstance(context);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Without an inflater every view stays null; setSlide and applyConfiguration check for
        // that and return early.
        if (inflater == null) {
            return;
        }
        renderView = inflater.inflate(R.layout.slide_renderer, null);
        zoomLayout = renderView.findViewById(R.id.zoom_view);
        slideImageView = renderView.findViewById(R.id.slide_render_image_view);
        slideNumberText = renderView.findViewById(R.id.debug_slide_number_text);
        drawContainer = renderView.findViewById(R.id.slide_draw_container);
        drawingHelperOverlay = renderView.findViewById(R.id.slide_drawing_helper_overlay);
        drawCanvas = renderView.findViewById(R.id.drawing_board);
        drawCanvas.setDrawingListener(this);
        drawCanvas.addOnLayoutChangeListener((v, left, top, right, bottom,
                                              oldLeft, oldTop, oldRight, oldBottom) -> {
        });
        // Clearing first leaves the placeholder as the zoom layout's sole child.
        zoomLayout.removeAllViews();
        placeholderView = new View(context);
        zoomLayout.addView(placeholderView);
        zoomLayout.trackView(renderView.findViewById(R.id.main_content));
        // Runs last because it needs every view looked up above.
        applyConfiguration(context.getResources().getConfiguration());
    }

    private PresentationManager getModel() {
        return PresentationManager.getInstance();
    }

    private void drawGraphs() {
        // Clearing first keeps repeated calls, once per layout pass and once per setSlide, from
        // stacking copies of the same graphs.
        drawCanvas.clearDrawings();
        if (slide == null) {
            return;
        }
        // Only Graph resources become drawings; one that fails to parse is printed and skipped so
        // the rest still draw.
        for (ResourceUrn resource : slide.getItems()) {
            if (resource.getType() == ResourceUrn.ResourceType.Graph) {
                try {
                    Drawing drawing =
                            Drawing.fromResource(resource, screenInfo);
                    drawCanvas.addDrawing(drawing);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        drawCanvas.invalidate();
    }

    private void updateSlideViews() {
        if (drawCanvas == null || slide == null) {
            return;
        }
        // Both the text and the canvas tag use the SlideSet's page count, e.g. a count of 5 gives
        // the tag drawingBoard_5.
        slideNumberText.setText("" + slide.getPageCount());
        drawCanvas.setTag("drawingBoard_" + slide.getPageCount());
        Bitmap image = SlideImageLoader.loadBitmap(context, slide);
        // A null bitmap leaves the previously shown image in place.
        if (image != null) {
            slideImageView.setImageBitmap(image);
        }
    }

    /**
     * Sets the view's layout size and sizes the zoom layout's placeholder to the given content size.
     */
    private synchronized void resizeView(View view, int width, int height, int contentWidth, int contentHeight) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Params are reassigned only when the size differs, since setLayoutParams requests a new
        // layout and this runs from inside a layout listener.
        if (params.width != width || params.height != height) {
            params.width = width;
            params.height = height;
            view.setLayoutParams(params);
        }
        // The placeholder gets fresh params on every call, so it always matches the latest
        // slideWidth and slideHeight.
        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(contentWidth, contentHeight);
        placeholderView.setLayoutParams(contentParams);
    }

    private void addLayoutListener() {
        layoutPassCount = 0;
        renderView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                Logger.debug("SlideRender ", "Width: " + slideImageView.getWidth()
                        + " Height: " + slideImageView.getHeight());
                // Canvas and overlay take the image's actual on-screen size, while the placeholder
                // takes the content size computed in applyConfiguration.
                resizeView(drawCanvas, slideImageView.getWidth(), slideImageView.getHeight(),
                        slideWidth, slideHeight);
                resizeView(drawingHelperOverlay, slideImageView.getWidth(), slideImageView.getHeight(),
                        slideWidth, slideHeight);
                reportCanvasSize();
                // Draw graphs once size is set
                drawGraphs();
                // Stop listening after a few layout passes
                if (layoutPassCount >= 3) {
                    renderView.removeOnLayoutChangeListener(this);
                } else {
                    layoutPassCount++;
                }
            }
        });
    }

    private void reportCanvasSize() {
        int width = drawCanvas.getWidth();
        int height = drawCanvas.getHeight();
        // Runs before drawGraphs so the shared ScreenInfo passed to Drawing.fromResource already
        // holds the new canvas size.
        screenInfo.setCanvasSize(new ViewSize(width, height));
    }

    @Override
    public void onDrawingChanged(Drawing drawing) {
        ResourceUrn resource = drawing.getResource();
        // A drawing that was never given a resource has nothing to remove from the model.
        if (resource == null) {
            return;
        }
        getModel().removeResource(resource);
    }

    @Override
    public void uploadDrawing(Drawing drawing) {
        try {
            byte[] content = drawing.toBytes();
            // The returned resource is attached to the drawing. If the upload throws, the stroke,
            // which is the canvas's selected drawing, is taken off the board, since it was not
            // shared.
            ResourceUrn subResource =
                    getModel().uploadGraph(slide, content);
            drawing.setResource(subResource);
        } catch (Exception e) {
            e.printStackTrace();
            drawCanvas.deleteSelected();
        }
    }

    public View getView() {
        return renderView;
    }

    public void removeLayoutListener() {
        if (slideImageView != null) {
            slideImageView.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
        }
    }

    @Override
    public void hideOverlay() {
        // DrawingListener callback that hides the helper overlay.
        setOverlayVisible(false);
    }

    public void applyConfiguration(Configuration config) {
        if (config == null || slideImageView == null) {
            return;
        }
        ScreenInfo screen = ScreenInfo.getInstance(context);
        // Resets the zoom engine before the slide dimensions are recomputed.
        zoomLayout.getEngine().clear();
        int padding = 24; // dp
        // The padding in pixels is taken off the slide height in both orientations.
        int gap = UiUtils.dpToPx(context, padding);
        int layoutWidth = ViewGroup.LayoutParams.MATCH_PARENT;
        int layoutHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
        // Trace with getWidth 1080, getHeight 1920 and a 48 px gap: portrait gives 1080 × 1872
        // with views matching width; landscape gives 1920 × 1032 with views wrapping width and
        // matching height.
        switch (config.orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                slideHeight = screen.getHeight() - gap;
                slideWidth = screen.getWidth();
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                slideWidth = screen.getHeight();
                slideHeight = screen.getWidth() - gap;
                layoutWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
                layoutHeight = ViewGroup.LayoutParams.MATCH_PARENT;
                break;
            // Any other orientation returns before any resizing, so no layout listener is added.
            default:
                return;
        }
        resizeView(slideImageView, layoutWidth, layoutHeight, slideWidth, slideHeight);
        resizeView(drawContainer, layoutWidth, layoutHeight, slideWidth, slideHeight);
        // Each call adds a new listener with its count reset, so canvas and overlay follow the
        // sizes just set.
        addLayoutListener();
        // Marks the container so it is measured again on the next layout pass.
        drawContainer.forceLayout();
    }

    public void setSlide(SlideSet slide) {
        if (drawCanvas == null) {
            return;
        }
        zoomLayout.setTag("slide_num_" + slide.getPageCount());
        this.slide = slide;
        // The graphs are drawn right away using the canvas size known now, and the layout listener
        // redraws them as sizes settle.
        updateSlideViews();
        drawGraphs();
    }

    @Override
    public void setActive(boolean active) {
        // The active page shows its drawing helper overlay, and an inactive one hides it.
        setOverlayVisible(active);
    }

    public void setOverlayVisible(boolean visible) {
        if (visible) {
            UiUtils.show(drawingHelperOverlay);
        } else {
            UiUtils.hide(drawingHelperOverlay);
        }
    }
}
