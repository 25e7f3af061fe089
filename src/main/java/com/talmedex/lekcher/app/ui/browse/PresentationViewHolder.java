/*
 * Binds one RemotePresentation into a list row that shows the title, an optional place subtitle,
 * the presenter name and a colored avatar. Taps on the row's open button go to the list's
 * ItemListener with action code 11. The holder itself is the BrowseItem passed in that callback,
 * so getItem returns the presentation that was last bound.
 */
package com.talmedex.lekcher.app.ui.browse;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talmedex.android.lekcher.app.R;
import com.talmedex.lekcher.api.nearby.RemotePresentation;
import com.talmedex.lekcher.app.ui.AvatarColors;
import com.talmedex.lekcher.app.ui.browse.items.BrowseItem;
import com.talmedex.lekcher.app.ui.browse.items.ItemHelper;
import com.talmedex.lekcher.app.ui.widgets.TextAvatarIconView;

public class PresentationViewHolder extends RecyclerView.ViewHolder implements BrowseItem {
    private RemotePresentation presentation;
    private View itemRoot;
    private TextAvatarIconView avatarView;
    private TextView nameView;
    private TextView presenterView;
    private TextView placeView;
    private final View colorStrip;
    private final Button openButton;

    public PresentationViewHolder(View view, BaseListFragment.ItemListener listener) {
        super(view);
        itemRoot = view;
        avatarView = view.findViewById(R.id.presentation_avatar);
        nameView = view.findViewById(R.id.name_text_view);
        presenterView = view.findViewById(R.id.presenter_text);
        placeView = view.findViewById(R.id.place_text);
        colorStrip = view.findViewById(R.id.presentation_color_strip);
        openButton = view.findViewById(R.id.open_presentation_button);
        // The tag leads from the button back to its holder.
        openButton.setTag(this);

        // The listener is captured once for the holder's whole life and is used across rebinds.
        openButton.setOnClickListener((v) -> onOpenClicked(listener, v));
    }

    private void onOpenClicked(BaseListFragment.ItemListener listener, View v){
        // 11 identifies the open presentation action
        listener.onItemClick(11, this);
    }

    @Override
    public void bind(Object tag, int position) {
        // The tag must be a RemotePresentation. Before the first bind, getItem returns null.
        presentation = (RemotePresentation) tag;

        nameView.setText(presentation.displayData.getTitle());
        String placeName = presentation.displayData.getSubtitle();
        // A null subtitle sets the place row to GONE, so its space collapses. A later bind sets it
        // back to VISIBLE, since holders are reused for other items.
        if (placeName != null){
            placeView.setVisibility(View.VISIBLE);
            placeView.setText(placeName);
        } else
            placeView.setVisibility(View.GONE);

        presenterView.setText(presentation.displayData.getPresenterName());

        AvatarColors ac = AvatarColors.forPresentation(presentation.displayData);
        ItemHelper.bindAvatar(ac, avatarView, itemRoot.getResources(), presentation.displayData.getIcon());
    }

    @Override
    public void onRecycled() {

    }

    @Override
    public Object getItem() {
        return presentation;
    }

    /**
     * Disabled rows are drawn at half alpha and their open button is disabled as well.
     */
    @Override
    public void setEnabled(boolean enabled) {
        openButton.setEnabled(enabled);
        itemView.setEnabled(enabled);
        itemView.setAlpha(enabled ? 1.f : 0.5f);
    }
}
