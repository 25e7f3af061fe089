/*
 * Binds one locally stored presentation, or the presentation inside a Session, into a list row.
 * The row shows a name, a change flag, a time, a quiz count, a slide count and a thumbnail
 * gallery. Row gestures become numbered actions on the BaseListFragment.ItemListener passed in:
 * the present button sends 13 and a long press sends 15, while the edit button opens the details
 * screen directly. The gallery reports slide actions back through this holder, which forwards them
 * with itself attached. bind stores the presentation that getItem later returns, and reloads the
 * gallery only when a different presentation id arrives.
 */
package com.talmedex.lekcher.app.ui.browse;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import common.format.text.time.util.TimeFormatter;

import com.talmedex.android.lekcher.app.R;
import com.talmedex.lekcher.api.nearby.Session;
import com.talmedex.lekcher.api.nearby.Size;
import com.talmedex.lekcher.api.nearby.Presentation;
import com.talmedex.lekcher.api.nearby.SlideRenderer;
import com.talmedex.lekcher.api.nearby.SlideSet;
import com.talmedex.lekcher.app.ui.ActivityLauncher;
import com.talmedex.lekcher.app.ui.browse.items.BrowseItem;
import com.talmedex.lekcher.app.ui.preview.SlidesThumbGalleryView;
import com.talmedex.lekcher.app.ui.render.ListItem;

import java.text.MessageFormat;

public class LocalItemViewHolder extends RecyclerView.ViewHolder implements BrowseItem, SlidesThumbGalleryView.OnSlideActionListener {
    /**
     * The constructor looks up views by id in this layout and uses the gallery and the edit and
     * present buttons at once, so a layout without any of those throws at construction.
     */
    static int layoutRes = R.layout.local_list_item;
    /**
     * Last bound presentation; it is null until the first bind, which is how bind tells that the
     * row changed.
     */
    private Presentation presentation;
    private BaseListFragment.ItemListener listener;
    private SlidesThumbGalleryView thumbGallery;
    private View root;
    private TextView detailsView;
    private TextView nameView;
    private final TextView quizCountView;
    private final TextView timeView;
    private final View changeFlag;

    LocalItemViewHolder(View root, BaseListFragment.ItemListener listener) {
        super(root);
        this.listener = listener;
        this.root = root;
        thumbGallery = root.findViewById(R.id.presentation_thumb_pager);
        thumbGallery.setVisibility(View.VISIBLE);

        nameView = root.findViewById(R.id.name_text_view);
        detailsView = root.findViewById(R.id.details_text_view);
        quizCountView = root.findViewById(R.id.quiz_count_text_view);
        timeView = root.findViewById(R.id.time_text_view);
        this.changeFlag = root.findViewById(R.id.change_flag);

        root.findViewById(R.id.edit_button).setOnClickListener((View v) -> openEditor(v));

        View startButton = root.findViewById(R.id.present_button);
        startButton.setVisibility(View.VISIBLE);
        // The button carries its holder as its tag, so code that is given only the view can reach
        // the bound row.
        startButton.setTag(this);
        startButton.setOnClickListener((View v) -> onPresentClick(listener, v));
        // A long press asks to delete the presentation (action 15).
        root.setOnLongClickListener((View v) -> {
            listener.onItemClick(15, this);
            return true;
        });
    }

    private void openEditor(View v) {
        // The cast needs the row to live inside a ListActivity; any other context throws
        // ClassCastException. The presentation comes from the latest bind and is passed with
        // false, whereas a newly imported presentation is opened with true.
        ListActivity a = (ListActivity)v.getContext();
        ActivityLauncher.startDetailsActivity(a, presentation, false);
    }

    private void onPresentClick(BaseListFragment.ItemListener listener, View v) {
        // LocalListFragment's onItemClick answers 13 by opening the presenting viewer for
        // getItem().
        listener.onItemClick(13, this);
    }

    @Override
    public void onSlideActivated(int action, ListItem item) {
        // Slide actions from the gallery reach the listener with this holder attached, so the
        // receiver can call getItem to learn which presentation they came from.
        listener.onItemAction(this, action, item);
    }

    @Override
    public void setEnabled(boolean enabled) {

    }

    @Override
    public Presentation getItem() {
        return presentation;
    }

    public SlidesThumbGalleryView getGallery() {
        return thumbGallery;
    }

    @Override
    public void bind(Object holderObject, int position) {
        // Registered on every bind, so a recycled holder's gallery reports to the holder that is
        // now showing it.
        thumbGallery.setIOnItemClick(this);
        int count;
        // A Session sets only the name; the other views keep whatever they showed before, and the
        // gallery is reloaded every time because the changed check below is skipped.
        if(holderObject instanceof Session) {
            this.presentation = ((Session) holderObject).getPresentation();
            nameView.setText(this.presentation.getName());
        }else {
            Presentation presentation = (Presentation) holderObject;
            // Computed before the field is overwritten: true on the first bind or when the id
            // differs. For example, binding id 7 after id 7 gives false, and binding it after id 4
            // gives true.
            boolean changed = this.presentation == null ||
                    this.presentation.getPresentationId() != presentation.getPresentationId();
            this.presentation = presentation;
            changeFlag.setVisibility(presentation.getLoaded() ? View.VISIBLE : View.GONE);
            timeView.setText(TimeFormatter.format(this.presentation.now()));
            // Counts slide sets whose state is non-null. With five sets of which two have a state,
            // the label shows 2; with none, the label is hidden.
            count = 0;
            for(SlideSet slideSet : this.presentation.getSlides()) {
                if(slideSet.getState() != null) {
                    count++;
                }
            }
            if(count > 0) {
                quizCountView.setVisibility(View.VISIBLE);
                quizCountView.setText(String.valueOf(count));
            } else {
                quizCountView.setVisibility(View.GONE);
            }
            // The width is recomputed only when the metadata has dimensions; the container and the
            // gallery then get the same preview width.
            if(this.presentation.getMetadata().dimensions != null) {
                Size dim = SlideRenderer.computePreviewSize(thumbGallery.getContext(), 2, 1, SlideRenderer.PreviewMode.PREVIEW_BROWSER_LIST);
                root.findViewById(R.id.internal_container).getLayoutParams().width = dim.getWidth();
                thumbGallery.getLayoutParams().width = dim.getWidth();
            }
            // Shows the slide count, a space and the localized label, for example 12 followed by
            // the label text.
            detailsView.setText(MessageFormat.format("{0} {1}", this.presentation.getSlideCount(), quizCountView.getResources().getString(R.string.slides_count_label)));
            nameView.setText(this.presentation.getName());
            // Only reload the thumbnails when a different presentation is bound
            if(!changed) {
                return;
            }
        }
        thumbGallery.setPresentation(this.presentation);
    }

    @Override
    public void onSlideSelected(int action, ListItem item) {

    }

    @Override
    public void reset() {

    }
}
