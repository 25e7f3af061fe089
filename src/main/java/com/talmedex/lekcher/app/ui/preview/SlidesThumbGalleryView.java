/*
 * Shows a presentation's slides and quiz entries as thumbnails, either as a vertical grid or as a
 * horizontal strip that snaps to one page at a time. Both constructors call readAttributes, which
 * reads the XML attributes, inflates the layout, picks the layout manager and attaches one
 * SlideAdapter. setPresentation passes the presentation to the adapter. The adapter sizes every
 * item from the presentation's dimensions and the preview mode, and builds one of three holder
 * kinds for each item type. Slide holders render thumbnails in the background and drop stale
 * results. Taps, page snaps and holder attachment are reported through three listener interfaces,
 * and respondToTouch can turn off scrolling.
 */
package com.talmedex.lekcher.app.ui.preview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import com.talmedex.lekcher.api.nearby.ResourceMetadata;
import com.talmedex.lekcher.api.nearby.PresentationManager;
import com.talmedex.lekcher.api.nearby.Presentation;
import com.talmedex.lekcher.api.nearby.Question;
import com.talmedex.lekcher.api.nearby.SlideRenderer;
import com.talmedex.lekcher.api.nearby.SlideSet;
import com.talmedex.lekcher.api.nearby.Slide;
import com.talmedex.lekcher.api.nearby.Size;
import com.talmedex.lekcher.app.ui.ColorUtils;
import com.talmedex.lekcher.app.ui.render.ListItem;
import com.talmedex.lekcher.app.ui.render.ItemListModel;

import java.text.MessageFormat;

public class SlidesThumbGalleryView extends FrameLayout {
    /**
     * Used only inside readAttributes. A direction attribute other than "vertical" (case is
     * ignored), or no direction at all, gives HORIZONTAL.
     */
    private enum Orientation {
        VERTICAL,
        HORIZONTAL
    }

    /**
     * Used both to compute item sizes in refresh and to render thumbnails. readAttributes sets it
     * from the orientation and setScale can replace it, but a new value only shows at the next
     * refresh or bind.
     */
    private SlideRenderer.PreviewMode previewScale;

    private boolean showSlideNumber;
    private boolean useCardElevation;
    private boolean showQuizDetails;

    private OnSlideActionListener itemClickListener;
    /**
     * The position last returned by the snap helper, passed as oldPos to the next onPageChanged.
     * It starts at 0, and setPosition does not update it.
     */
    private int lastSnapPosition;

    /**
     * Holders read this only in their constructors, so it affects holders created after the call;
     * existing holders keep their details visibility.
     */
    public void setShowQuizDetails(boolean showQuizDetails) {
        this.showQuizDetails = showQuizDetails;
    }

    /**
     * Applied to each holder's card in the BaseViewHolder constructor. It defaults to 8 when
     * attributes are present and stays 0 when attrs is null.
     */
    private float cornerRadius;
    private SlideAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * Filled lazily; 0 means not resolved yet.
     */
    private int selectedColor;
    /**
     * Passed to the item model's setShowProgress on every setPresentation call.
     */
    private boolean fixedItemSize;

    /**
     * When false, SlideViewHolder.setSelected returns at once, so selection has no visible effect
     * on slides.
     */
    private boolean showThumbIcon;

    /**
     * Both constructors run readAttributes right after super, so recyclerView, layoutManager and
     * adapter exist before any public setter is used.
     */
    public SlidesThumbGalleryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    public SlidesThumbGalleryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(attrs);
    }

    /**
     * Resolves colorPrimary on the first call and caches it. A resolved color whose value is 0
     * would be looked up again on each call, because 0 also means unset.
     */
    private int getSelectedColor() {
        if (selectedColor == 0) {
            selectedColor = getResources().getColor(com.talmedex.android.lekcher.app.R.color.colorPrimary);
        }
        return selectedColor;
    }

    /**
     * Either a GridLayoutManager (vertical) or the anonymous LinearLayoutManager subclass
     * (horizontal), chosen once in readAttributes.
     */
    RecyclerView.LayoutManager layoutManager;

    /**
     * The layout manager reads this on every scroll query, and the touch overrides read it on
     * every event, so toggling it takes effect at once.
     */
    private boolean respondToTouch = true;
    private OnSlideAddedListener slideAddedListener;
    private OnPageChangedListener pageChangedListener;

    /**
     * Span count of the vertical grid only. It is read from the attributes with a default of 1.
     */
    private int columnCount;

    /**
     * In edit mode this returns before inflating, so the preview shows an empty frame and adapter,
     * recyclerView and layoutManager stay null.
     */
    private void readAttributes(AttributeSet attrs) {
        if (isInEditMode()) {
            return;
        }
        String direction = null;
        Orientation orientation;
        if (attrs != null) {
            // Values are read by position within the styleable, and each read falls back to its
            // default when that attribute is missing. The TypedArray must be recycled, and no
            // reads may come after that.
            TypedArray a = getContext().obtainStyledAttributes(attrs, com.talmedex.android.lekcher.app.R.styleable.SlidesThumbGalleryView);
            direction = a.getString(3);
            showThumbIcon = a.getBoolean(0, false);
            showQuizDetails = a.getBoolean(5, false);
            showSlideNumber = a.getBoolean(7, true);
            columnCount = a.getInt(2, 1);
            useCardElevation = a.getBoolean(4, false);
            fixedItemSize = a.getBoolean(6, false);
            cornerRadius = a.getFloat(1, 8);
            a.recycle();
        }
        if (direction != null && direction.equalsIgnoreCase("vertical")) {
            orientation = Orientation.VERTICAL;
        } else {
            orientation = Orientation.HORIZONTAL;
        }

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this view as root attaches the layout's children to it and returns this
        // view, so the lookups below search the inflated content.
        View v = inflater.inflate(com.talmedex.android.lekcher.app.R.layout.slide_thumb_galery_layout, this);
        if (orientation == Orientation.VERTICAL) {
            // The two modes use different RecyclerViews from the same layout; only the chosen one
            // is made visible further down.
            this.recyclerView = v.findViewById(com.talmedex.android.lekcher.app.R.id.recycler_view);
            GridLayoutManager layoutManager = new GridLayoutManager(getContext(), columnCount, GridLayoutManager.VERTICAL, false);
            this.layoutManager = layoutManager;
            recyclerView.setLayoutManager(layoutManager);
            this.previewScale = SlideRenderer.PreviewMode.PREVIEW_SMALL;
        } else {
            this.recyclerView = v.findViewById(com.talmedex.android.lekcher.app.R.id.recycler_view_pager);
            // Tells RecyclerView that adapter changes never change its own size, so it skips
            // relaying out itself when items change.
            recyclerView.setHasFixedSize(true);
            // Returning respondToTouch from both scroll queries stops drag and fling scrolling
            // while touch is disabled.
            LinearLayoutManager linLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false) {
                @Override
                public boolean canScrollHorizontally() {
                    return respondToTouch;
                }

                @Override
                public boolean canScrollVertically() {
                    return respondToTouch;
                }
            };
            this.layoutManager = linLayoutManager;
            recyclerView.setLayoutManager(linLayoutManager);
            // Snaps to single pages and reports page changes to the listener
            SnapHelper snapHelper = new LinearSnapHelper() {
                @Nullable
                @Override
                public int[] calculateDistanceToFinalSnap(@NonNull RecyclerView.LayoutManager layoutManager, @NonNull View targetView) {
                    // Returns the x and y distance still needed to centre targetView; it is only
                    // logged here.
                    final int[] result = super.calculateDistanceToFinalSnap(layoutManager, targetView);
                    Log.d("ThmbGallery", "calculateDistanceToFinalSnap " + result[0] + ", " + result[1]);
                    return result;
                }

                @Override
                public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {
                    // Runs when a fling is resolved. The position is passed to the listener as
                    // given, which may be RecyclerView.NO_POSITION. For example, flinging from
                    // page 2 to page 3 calls onPageChanged(2, 3) and stores 3.
                    final int snapPosition = super.findTargetSnapPosition(layoutManager, velocityX, velocityY);
                    Log.d("ThmbGallery", "snapPosition " + snapPosition);
                    if (pageChangedListener != null) {
                        pageChangedListener.onPageChanged(lastSnapPosition, snapPosition);
                    }
                    lastSnapPosition = snapPosition;
                    return snapPosition;
                }
            };
            snapHelper.attachToRecyclerView(recyclerView);
            // The horizontal strip renders with PREVIEW_BROWSER_LIST; the vertical grid uses
            // PREVIEW_SMALL.
            this.previewScale = SlideRenderer.PreviewMode.PREVIEW_BROWSER_LIST;
        }

        recyclerView.setVisibility(View.VISIBLE);
        // The adapter is created last. The holders it builds later read the enclosing view's flags
        // and cornerRadius, which are already set by then.
        this.adapter = new SlideAdapter();
        recyclerView.setAdapter(adapter);
    }

    /**
     * Takes the first visible adapter position, finds the child laid out at it and returns that
     * child's holder; it returns null when nothing is visible or that child is not laid out. The
     * first visible item must be a slide item, because any other holder kind fails the cast with
     * ClassCastException.
     */
    @Nullable
    public SlideViewHolder getFirstVisibleViewHolder() {
        int position = RecyclerView.NO_POSITION;
        if (layoutManager instanceof LinearLayoutManager){
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
            position = linearLayoutManager.findFirstVisibleItemPosition();
        } else if (layoutManager instanceof GridLayoutManager){
            GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
            position = gridLayoutManager.findFirstVisibleItemPosition();
        }
        final SlideViewHolder result;
        if (position != RecyclerView.NO_POSITION) {
            View child = layoutManager.findViewByPosition(position);
            if (child != null) {
                result = (SlideViewHolder) recyclerView.findContainingViewHolder(child);
            } else {
                result = null;
            }
        } else {
            result = null;
        }
        return result;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning false here does not stop child views from getting events. Scrolling is blocked
        // by the layout manager overrides instead, and item click listeners still receive taps.
        return respondToTouch && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only reached for events that no child consumed.
        return respondToTouch && super.onTouchEvent(event);
    }

    /**
     * Moves the highlight only; adapter.select rebinds the old and new positions but does not
     * scroll.
     */
    public void setCurrentSlide(int position) {
        adapter.select(position);
    }

    /**
     * Holders capture the listener when they are created, so it must be set before the adapter
     * builds holders. Holders built earlier keep the old listener, and if that was null they have
     * no click handlers.
     */
    public void setIOnItemClick(OnSlideActionListener listener) {
        this.itemClickListener = listener;
    }

    /**
     * Read on each snap, so it can be replaced at any time; snaps only happen in horizontal mode.
     */
    public void setOnPageChangedListener(OnPageChangedListener pageChangedListener) {
        this.pageChangedListener = pageChangedListener;
    }

    /**
     * Read each time a holder is attached to the window.
     */
    public void setOnSlideAddedListener(OnSlideAddedListener listener) {
        this.slideAddedListener = listener;
    }

    /**
     * Jumps without animation and changes neither the selection nor lastSnapPosition.
     */
    public void setPosition(int position) {
        this.recyclerView.scrollToPosition(position);
    }

    /**
     * Leads to a full rebind through the adapter's refresh(-1).
     */
    public void setPresentation(Presentation presentation) {
        adapter.setPresentation(presentation);
    }

    public void setRespondToTouch(boolean respondToTouch) {
        this.respondToTouch = respondToTouch;
    }

    public void setScale(SlideRenderer.PreviewMode scale) {
        this.previewScale = scale;
    }

    /**
     * An inner class, so its constructor can read the enclosing view's cornerRadius. cardView is
     * null when the item layout lacks slide_card_view, and the radius is then skipped.
     */
    public abstract class BaseViewHolder extends RecyclerView.ViewHolder {
        public BaseViewHolder(@NonNull View itemView) {
            super(itemView);
            cardView = itemView.findViewById(com.talmedex.android.lekcher.app.R.id.slide_card_view);
            setCornerRadius(cornerRadius);
        }

        @Nullable
        CardView cardView;

        /**
         * The view whose layout params applyItemSize overwrites; it must not be null.
         */
        abstract View getCardView();

        /**
         * Gets the whole item model together with the adapter position, so holders can read
         * neighbouring items.
         */
        abstract void bind(int position, ItemListModel itemModel);

        abstract void setSelected(boolean b);

        void setCornerRadius(float cornerRadius) {
            if (cardView != null) {
                cardView.setRadius(cornerRadius);
            }
        }
    }

    /**
     * Owns the presentation, the item model and the selected position. getItemCount stays 0 until
     * a presentation is set.
     */
    protected class SlideAdapter extends RecyclerView.Adapter<BaseViewHolder> {
        /**
         * -1 equals ViewGroup.LayoutParams.MATCH_PARENT, and these values stay in place until a
         * refresh runs with a presentation.
         */
        private int itemWidth = -1, itemHeight = -1;
        private ItemListModel slideList = new ItemListModel();

        private Presentation presentation;

        /**
         * -1 means no item is selected.
         */
        private int selectedPosition = -1;

        /**
         * Changes the existing layout params in place without calling setLayoutParams, so the new
         * size depends on the layout pass that follows binding.
         */
        private void applyItemSize(BaseViewHolder item) {
            ViewGroup.LayoutParams params = item.getCardView().getLayoutParams();
            params.width = itemWidth;
            params.height = itemHeight;
        }

        @Override
        public void onBindViewHolder(@NonNull BaseViewHolder item, int position) {
            // Binding comes first, then the selection style, then the size; each step overwrites
            // what the previous use of a recycled holder left behind.
            item.bind(position, slideList);
            item.setSelected(selectedPosition == position);
            applyItemSize(item);
        }

        @NonNull
        @Override
        public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            final BaseViewHolder item;
            // 20: slide page, 23: quiz placeholder, anything else: quiz
            if (viewType == 20) {
                View v = LayoutInflater.from(parent.getContext()).inflate(com.talmedex.android.lekcher.app.R.layout.slide_thumb_item, parent, false);
                item = new SlideViewHolder(v, itemClickListener);
            } else if (viewType == 23) {
                View v = LayoutInflater.from(parent.getContext()).inflate(com.talmedex.android.lekcher.app.R.layout.slide_quiz_placeholder_item, parent, false);
                item = new QuizPlaceholderViewHolder(v, itemClickListener);
            } else {
                View v = LayoutInflater.from(parent.getContext()).inflate(com.talmedex.android.lekcher.app.R.layout.slide_quiz_item, parent, false);
                item = new QuizViewHolder(v, itemClickListener);
            }
            return item;
        }

        @Override
        public void onViewAttachedToWindow(@NonNull BaseViewHolder holder) {
            super.onViewAttachedToWindow(holder);
            if (slideAddedListener != null) {
                slideAddedListener.onSlideAdded(holder);
            }
        }

        /**
         * Recomputes the item size from the presentation's metadata on every call, then notifies
         * either the whole list (-1) or one position. For example, the first select(4) from -1
         * calls refresh(-1), which rebinds everything, and then refresh(4).
         */
        void refresh(int position) {
            if (presentation != null) {
                ResourceMetadata rm = presentation.getMetadata();
                final Size sz = SlideRenderer.computePreviewSize(getContext(), rm.dimensions.getWidth(), rm.dimensions.getHeight(), previewScale);
                this.itemWidth = sz.getWidth();
                this.itemHeight = sz.getHeight();
                // The item count and the view types come from the model, so it is reloaded before
                // the notify below.
                slideList.setPresentation(presentation);
            }
            if (position == -1) {
                notifyDataSetChanged();
            } else {
                notifyItemChanged(position);
            }
        }

        @Override
        public int getItemCount() {
            return presentation == null ? 0 : slideList.getSize();
        }

        @Override
        public int getItemViewType(int position) {
            // The value returned here picks the holder kind in onCreateViewHolder.
            return slideList.getItemType(position);
        }

        void select(int position) {
            final int prevPosition = selectedPosition;
            // Selecting the position that is already selected returns without rebinding.
            if (prevPosition == position) {
                return;
            }
            this.selectedPosition = position;
            refresh(prevPosition);
            refresh(position);
        }

        /**
         * setShowProgress runs before the new presentation is stored. With a null presentation the
         * size is not recomputed and getItemCount drops to 0.
         */
        public void setPresentation(Presentation presentation) {
            this.slideList.setShowProgress(fixedItemSize);
            this.presentation = presentation;
            refresh(-1);
        }
    }

    /**
     * The holder for view type 20, a slide page.
     */
    public class SlideViewHolder extends BaseViewHolder {
        private final CardView slideCardView;
        private final TextView editorButton;
        private final View touchArea;
        private final TextView numberView;
        private ImageView thumbView;

        private OnSlideActionListener listener;

        @Override
        View getCardView() {
            return slideCardView;
        }

        SlideViewHolder(View v, OnSlideActionListener listener) {
            super(v);
            thumbView = v.findViewById(com.talmedex.android.lekcher.app.R.id.slide_thumb);
            slideCardView = v.findViewById(com.talmedex.android.lekcher.app.R.id.slide_card_view);
            editorButton = v.findViewById(com.talmedex.android.lekcher.app.R.id.quiz_editor_button);
            View details = v.findViewById(com.talmedex.android.lekcher.app.R.id.details);
            // Visibility of the details, the elevation and the number badge are fixed when the
            // holder is built.
            details.setVisibility(showQuizDetails ? View.VISIBLE : View.GONE);
            touchArea = v.findViewById(com.talmedex.android.lekcher.app.R.id.slide_thumb_touch);
            if (useCardElevation) {
                final float elevation = v.getResources().getDimension(com.talmedex.android.lekcher.app.R.dimen.slide_thumb_elevation);
                slideCardView.setCardElevation(elevation);
            }
            numberView = v.findViewById(com.talmedex.android.lekcher.app.R.id.slide_number);
            if (!showSlideNumber) {
                numberView.setVisibility(View.GONE);
            }
            this.listener = listener;
        }

        private void onThumbClick(final int position, final ItemListModel slideList, View v) {
            listener.onSlideActivated(position, slideList.getItem(position));
        }

        private void onEditClick(final int position, final ItemListModel slideList, View v) {
            listener.onSlideSelected(position, slideList.getItem(position));
        }

        /**
         * Identifies the content currently bound, so a late thumbnail result can be checked
         * against it.
         */
        private int slideNumber;

        @Override
        void bind(final int position, final ItemListModel slideList) {
            // The item's value must be a SlideSet for this view type.
            SlideSet slideSet = (SlideSet) slideList.getItem(position).value;
            // This one value is the number shown in numberView, the page index of the thumbnail
            // request and the key that onLoaded compares.
            slideNumber = slideSet.getPageCount();
            Slide state = slideSet.getState();
            // A null state shows the add-survey label in colorControlNormal. Otherwise the
            // question count goes into the singular or plural resource; for example, 1 question
            // uses the singular string with 1, and 3 questions use the plural string with 3.
            if (state == null) {
                editorButton.setText(com.talmedex.android.lekcher.app.R.string.quiz_editor_button_add_survey);
                editorButton.setTextColor(getResources().getColor(com.talmedex.android.lekcher.app.R.color.colorControlNormal));
            } else {
                @StringRes int labelResId = state.getQuestions().length == 1 ? com.talmedex.android.lekcher.app.R.string.question_indicator_singular : com.talmedex.android.lekcher.app.R.string.question_indicator_plural;
                String countText = getContext().getString(labelResId);
                // MessageFormat fills the resource's placeholders with the count.
                editorButton.setText(MessageFormat.format(countText, state.getQuestions().length));
                editorButton.setTextColor(getResources().getColor(com.talmedex.android.lekcher.app.R.color.colorPrimary));
            }
            // MessageFormat formats the int with locale grouping; for example, 1234 shows as
            // "1,234" in an English locale.
            numberView.setText(MessageFormat.format("{0}", slideNumber));

            // The lambdas capture the position from bind time, and each rebind replaces them. With
            // no listener no handlers are set, so handlers set earlier stay in place.
            if (listener != null) {
                touchArea.setOnClickListener((v) -> {
                    onThumbClick(position, slideList, v);
                });
                editorButton.setOnClickListener((v) -> {
                    onEditClick(position, slideList, v);
                });
            }
            // Any exception thrown while starting the load is only printed, and the image stays
            // cleared.
            try {
                loadThumbnail(slideNumber, slideList.getPresentation());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        @Override
        public void setSelected(boolean b) {
            if (!showThumbIcon) {
                return;
            }
            // Selected: white text on the circle background. Unselected: the background is
            // removed, and on API 23 and later the text goes back to colorControlNormal, since
            // Context.getColor needs API 23.
            if (b) {
                numberView.setTextColor(Color.WHITE);
                numberView.setBackgroundResource(com.talmedex.android.lekcher.app.R.drawable.circle_on_bg);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    numberView.setTextColor(getContext().getColor(com.talmedex.android.lekcher.app.R.color.colorControlNormal));
                }
                numberView.setBackground(null);
            }
        }


        /**
         * The image is cleared first so a recycled holder does not show the previous slide's
         * bitmap while the new one loads. Each call starts a new task, because an AsyncTask can
         * run only once.
         */
        void loadThumbnail(int number, Presentation presentation) {
            thumbView.setImageBitmap(null);
            ThumbnailLoader.LoadRequest request = new ThumbnailLoader.LoadRequest(presentation, number, previewScale) {
                @Override
                void onLoaded(int number, Bitmap bitmap) {
                    // Skip results for a slide this holder no longer shows
                    if (SlideViewHolder.this.slideNumber == number) {
                        thumbView.setImageBitmap(bitmap);
                    }
                }
            };
            // execute runs tasks one at a time, in submission order, on AsyncTask's shared
            // background thread.
            new ThumbnailLoader().execute(request);
        }
    }

    /**
     * The holder for view type 23. cardContainer, not cardView, is the view that gets the item
     * size.
     */
    public class QuizPlaceholderViewHolder extends BaseViewHolder {
        private final View cardContainer;
        private final TextView editorButton;
        private final View touchArea;
        private final TextView quizText;
        private View itemView;
        private ImageView quizIcon;

        @Override
        View getCardView() {
            return cardContainer;
        }

        QuizPlaceholderViewHolder(@NonNull View v, OnSlideActionListener listener) {
            super(v);
            itemView = v;
            this.cardContainer = v.findViewById(com.talmedex.android.lekcher.app.R.id.container_card_view);
            editorButton = v.findViewById(com.talmedex.android.lekcher.app.R.id.quiz_editor_button);
            quizText = v.findViewById(com.talmedex.android.lekcher.app.R.id.quiz_text);

            View details = v.findViewById(com.talmedex.android.lekcher.app.R.id.details);
            details.setVisibility(showQuizDetails ? View.VISIBLE : View.GONE);
            quizText.setVisibility(showQuizDetails ? View.VISIBLE : View.GONE);
            touchArea = v.findViewById(com.talmedex.android.lekcher.app.R.id.slide_thumb_touch);
            quizIcon = v.findViewById(com.talmedex.android.lekcher.app.R.id.thumb_quiz_icon);
            this.listener = listener;
        }

        private OnSlideActionListener listener;

        /**
         * The placeholder must never be at position 0, and the item before it must hold a
         * SlideSet. For example, a placeholder at position 5 shows the page count of item 4.
         */
        @Override
        void bind(final int position, final ItemListModel slidesList) {
            // The placeholder follows the slide it belongs to
            ListItem item = slidesList.getItem(position - 1);
            SlideSet slideSet = (SlideSet) item.getValue();
            // This label uses String.format specifiers, unlike the MessageFormat text in the slide
            // holder.
            quizText.setText(String.format(getContext().getString(com.talmedex.android.lekcher.app.R.string.quiz_index_label), slideSet.getPageCount()));
            if (listener != null) {
                touchArea.setOnClickListener((v) -> {
                    onTouchClick(position, slidesList, v);
                });
                editorButton.setOnClickListener((v) -> {
                    onEditorClick(position, slidesList, v);
                });
            }
        }

        /**
         * Both handlers report the placeholder's own position and item, not those of the preceding
         * slide.
         */
        private void onTouchClick(final int position, final ItemListModel slideList, View v) {
            listener.onSlideActivated(position, slideList.getItem(position));
        }

        private void onEditorClick(final int position, final ItemListModel slideList, View v) {
            listener.onSlideSelected(position, slideList.getItem(position));
        }


        /**
         * Selection does not change placeholders.
         */
        @Override
        public void setSelected(boolean b) {
        }
    }

    /**
     * The holder for every view type other than 20 and 23.
     */
    public class QuizViewHolder extends BaseViewHolder {
        private final CardView quizCardView;
        private final TextView editorButton;
        private final View touchArea;
        private final TextView quizText;
        private TextView thumbQuizIcon;
        private TextView quizDetails;

        @Override
        View getCardView() {
            return quizCardView;
        }

        QuizViewHolder(@NonNull View v, OnSlideActionListener listener) {
            super(v);
            quizCardView = v.findViewById(com.talmedex.android.lekcher.app.R.id.slide_card_view);
            editorButton = v.findViewById(com.talmedex.android.lekcher.app.R.id.quiz_editor_button);
            quizText = v.findViewById(com.talmedex.android.lekcher.app.R.id.quiz_text);

            View details = v.findViewById(com.talmedex.android.lekcher.app.R.id.details);
            details.setVisibility(showQuizDetails ? View.VISIBLE : View.GONE);
            quizText.setVisibility(showQuizDetails ? View.VISIBLE : View.GONE);
            touchArea = v.findViewById(com.talmedex.android.lekcher.app.R.id.slide_thumb_touch);
            thumbQuizIcon = v.findViewById(com.talmedex.android.lekcher.app.R.id.thumb_quiz_icon);
            quizDetails = v.findViewById(com.talmedex.android.lekcher.app.R.id.slide_quiz_details);

            if (useCardElevation) {
                final float elevation = v.getResources().getDimension(com.talmedex.android.lekcher.app.R.dimen.slide_thumb_elevation);
                quizCardView.setCardElevation(elevation);
            }
            this.listener = listener;
        }

        private OnSlideActionListener listener;

        @Override
        void bind(final int position, final ItemListModel slideList) {
            // The value must be a Slide with at least one question; only the first question's text
            // is shown.
            Slide slide = (Slide) slideList.getItem(position).value;
            Question question = slide.getQuestions()[0];
            quizDetails.setText(Slide.HtmlUtils.toSpanned(question.getText()));
            quizText.setText(String.format(getContext().getString(com.talmedex.android.lekcher.app.R.string.quiz_index_label), slide.getSlideNumber()));
            // The text is built in code, not read from resources, and always starts at 1; for
            // example, 3 questions show "Question 1 of 3".
            thumbQuizIcon.setText("Question " + 1 + " of " + slide.getQuestions().length);

            final int slot = question.getSlot();
            final int slotColor = ColorUtils.getSlotColor(slot);
            // Index 0 is the start drawable, which the layout must provide. mutate gives this
            // TextView its own drawable state, so the tint does not reach other views that share
            // the drawable.
            thumbQuizIcon.getCompoundDrawablesRelative()[0].mutate().setColorFilter(slotColor, PorterDuff.Mode.SRC_IN);
            thumbQuizIcon.setTextColor(slotColor);
            quizDetails.setTextColor(slotColor);

            final int backgroundColor = ColorUtils.getSlotBackgroundColor(slot);
            // The slot sets the icon, text and card colors together.
            quizCardView.setCardBackgroundColor(backgroundColor);

            if (listener != null) {
                touchArea.setOnClickListener((v) -> {
                    onTouchClick(position, slideList, v);
                });
                editorButton.setOnClickListener((v) -> {
                    onEditorClick(position, slideList, v);
                });
            }
        }

        private void onTouchClick(final int position, final ItemListModel slideList, View v) {
            listener.onSlideActivated(position, slideList.getItem(position));
        }

        private void onEditorClick(final int position, final ItemListModel slideList, View v) {
            listener.onSlideSelected(position, slideList.getItem(position));
        }

        /**
         * Selection does not change quiz items.
         */
        @Override
        public void setSelected(boolean b) {
        }
    }

    /**
     * Static, so it holds no reference to the gallery view; its request does reference the holder
     * that created it.
     */
    private static class ThumbnailLoader extends AsyncTask<ThumbnailLoader.LoadRequest, Long, Bitmap> {
        abstract static class LoadRequest {
            private Presentation presentation;
            private int pageIndex;
            private SlideRenderer.PreviewMode scale;

            public LoadRequest(Presentation presentation, int pageIndex, SlideRenderer.PreviewMode scale) {
                this.presentation = presentation;
                this.pageIndex = pageIndex;
                this.scale = scale;
            }

            abstract void onLoaded(int number, Bitmap bitmap);
        }

        private LoadRequest request;


        @Override
        protected Bitmap doInBackground(LoadRequest... params) {
            // Only the first request is used. It is kept in a field so onPostExecute, which runs
            // on the main thread, can reach it.
            request = params[0];
            return PresentationManager.getInstance().renderThumbnail(request.presentation, request.pageIndex, request.scale);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (request != null) {
                // Passing pageIndex back lets the holder compare it with its current slideNumber.
                request.onLoaded(request.pageIndex, bitmap);
            }
        }
    }

    /**
     * onSlideActivated comes from the touch area and onSlideSelected from the editor button, in
     * every holder kind. position is the adapter position at bind time, and item is the model item
     * at that position.
     */
    public interface OnSlideActionListener {
        @Deprecated
        void onSlideSelected(final int position, ListItem item);

        void onSlideActivated(final int position, ListItem item);
    }

    /**
     * Fires on every attach, so a holder scrolled off and back on is reported again.
     */
    public interface OnSlideAddedListener {
        void onSlideAdded(BaseViewHolder holder);
    }

    /**
     * Fired only by the horizontal mode's snap helper.
     */
    public interface OnPageChangedListener {
        void onPageChanged(int oldPos, int newPos);
    }
}
