/*
 * Shows one watched session as a list row. bind takes a Session and fills the presenter name, the
 * presentation name, the session time, the avatar and colors, and the slide thumbnail gallery. It
 * keeps the session's presentation for getPresentation. When a slide in the gallery is activated,
 * the holder reports this row and the slide position to the list listener. Slide selection,
 * enabling and attachment are ignored.
 */
package com.talmedex.lekcher.app.ui.browse;

import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import common.format.text.time.util.TimeFormatter;

import com.talmedex.android.lekcher.app.R;
import com.talmedex.lekcher.api.nearby.Presentation;
import com.talmedex.lekcher.api.nearby.Session;
import com.talmedex.lekcher.app.ui.AvatarColors;
import com.talmedex.lekcher.app.ui.ColorUtils;
import com.talmedex.lekcher.app.ui.browse.items.BrowseItem;
import com.talmedex.lekcher.app.ui.browse.items.ItemHelper;
import com.talmedex.lekcher.app.ui.preview.PreviewIcons;
import com.talmedex.lekcher.app.ui.preview.SlidesThumbGalleryView;
import com.talmedex.lekcher.app.ui.render.ListItem;
import com.talmedex.lekcher.app.ui.widgets.TextAvatarIconView;

/** ViewHolder for the watched sessions list. */
public class WatchedItemViewHolder extends RecyclerView.ViewHolder implements SlidesThumbGalleryView.OnSlideActionListener, BrowseItem {
    /**
     * ItemAdapter inflates this layout for any list category other than live and local.
     */
    public static int layoutRes = R.layout.watched_list_item;
    private final TextView timeView;
    private TextView nameView;
    private TextView presenterView;
    private TextAvatarIconView avatarView;
    private SlidesThumbGalleryView thumbPager;
    BaseListFragment.ItemListener listener;
    private View itemView;
    private final View shadowView;
    private Presentation presentation;

    public WatchedItemViewHolder(View viewRoot, BaseListFragment.ItemListener listener) {
        super(viewRoot);
        this.listener = listener;
        itemView = viewRoot;
        avatarView = viewRoot.findViewById(R.id.presentation_avatar);
        // 0xFFFFFFFF is opaque white in ARGB, set once for every bind of this holder.
        avatarView.setIconColor(0xFFFFFFFF);
        thumbPager = viewRoot.findViewById(R.id.presentation_thumb_pager);
        thumbPager.setVisibility(View.VISIBLE);
        nameView = viewRoot.findViewById(R.id.name_text_view);
        presenterView = viewRoot.findViewById(R.id.presenter_text);
        timeView = viewRoot.findViewById(R.id.time_text_view);
        shadowView = viewRoot.findViewById(R.id.item_bottom_shadow);
    }


    @Override
    public void bind(Object item, int position) {
        thumbPager.setIOnItemClick(this);
        // The item must be a Session, or this cast throws. Its presentation supplies the name, the
        // badge, the colors and the thumbnails.
        Session session = (Session) item;
        this.presentation = session.getPresentation();
        presenterView.setText(session.getSessionInfo().getName());
        ItemHelper.bindAvatar(AvatarColors.forSession(session), avatarView, presenterView.getResources(),
                presentation.getBadge());

        // The badge is used as an index into PreviewIcons.thumbDrawableIds, so it must lie within
        // that array's bounds.
        avatarView.setIconBitmap(BitmapFactory.decodeResource(itemView.getResources(),
                PreviewIcons.thumbDrawableIds[presentation.getBadge()]), false);

        // The text color and the background color come from the same color hex, so the text is
        // picked to match the row background.
        int textClr = ColorUtils.textColorFor(presentation.getColorHex());
        int bkColor = ColorUtils.backgroundColorFor(presentation.getColorHex());

        itemView.setBackgroundColor(bkColor);
        timeView.setTextColor(textClr);
        nameView.setTextColor(textClr);

        // The time shown is the session's now() value, the same key ItemAdapter sorts by, so rows
        // read newest first by this time.
        timeView.setText(TimeFormatter.format(session.now()));
        nameView.setText(presentation.getName());
        thumbPager.setPresentation(presentation);
    }

    @Override
    public void onSlideSelected(int position, ListItem listItem) {

    }

    @Override
    public void setEnabled(boolean enabled) {

    }

    @Override
    public void onAttached() {

    }

    /**
     * pos is the slide position in the gallery. The fragment's listener reads getPresentation from
     * this holder and opens the viewer at that slide.
     */
    @Override
    public void onSlideActivated(int pos, ListItem listItem) {
        listener.onItemAction(this, pos, listItem);
    }

    /**
     * Stays null until the first bind.
     */
    @Override
    public Presentation getPresentation() {
        return presentation;
    }
}
