/*
 * Shows a dialog for picking a presentation icon and a color swatch. It reads its start values
 * from the fragment arguments set by newInstance. A color selector and an icon grid or list write
 * into the shared selectedColor, selectedColorValue and selectedIcon fields. The confirm button
 * reports those fields to the ChooserListener found in onAttach, so onAttach must run before any
 * confirm click. displayMode decides which of the two pickers are visible.
 */
package com.talmedex.lekcher.app.ui.render;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.talmedex.android.lekcher.app.R;
import com.talmedex.lekcher.app.ui.preview.PreviewIcons;
import com.talmedex.lekcher.app.ui.preview.SlidesThumbGalleryView;
import com.talmedex.libs.ui.utils.UiUtils;

public class IconChooserDialog extends AppCompatDialogFragment {

    /**
     * Set from the arguments. 1 or less gives a single snapping column; more gives a grid.
     */
    private int columnCount;
    /**
     * Cell edge in pixels, set in onCreate to 62dp. It is used for each icon cell and for the
     * container width.
     */
    int iconSize;
    private int selectedColor;
    private String selectedColorValue;
    /**
     * Index into PreviewIcons.thumbDrawableIds. It is both the starting highlight and the value
     * that is reported.
     */
    private int selectedIcon;
    /**
     * 100 shows only colors, 101 only icons and 102 both. Any other value leaves both containers
     * as the layout defines them.
     */
    private int displayMode;

    private ColorSelectorView colorSelector;
    private ChooserListener listener;
    private SlidesThumbGalleryView.OnPageChangedListener snapListener;
    /**
     * Last target returned by the snap helper. It is passed as the old position on the next snap.
     */
    private int snapPosition;


    /**
     * The Bundle keys written here must match the ones read back in onCreate.
     */
    public static IconChooserDialog newInstance(int displayMode, int columnCount, int icon, String color) {
        IconChooserDialog fragment = new IconChooserDialog();
        Bundle args = new Bundle();
        args.putInt("displayMode", displayMode);
        args.putInt("columnCount", columnCount);
        args.putInt("currentIcon", icon);
        args.putString("currentColor", color);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Reports whatever the pickers last stored, then closes the dialog.
     */
    private void onConfirmClicked(View view) {
        listener.onIconChosen(selectedColor, selectedIcon, selectedColorValue);
        dismiss();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A parent fragment that implements the interface wins over the host activity. If neither
        // does, the fragment refuses to attach.
        Object callback;
        if (getParentFragment() != null && getParentFragment() instanceof ChooserListener)
            callback = getParentFragment();
        else if (context instanceof ChooserListener)
            callback = context;
        else throw new RuntimeException(context.toString() + " must implement ChooserListener");

        listener = (ChooserListener) callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            displayMode = getArguments().getInt("displayMode");
            columnCount = getArguments().getInt("columnCount");
            selectedIcon = getArguments().getInt("currentIcon");
            selectedColorValue = getArguments().getString("currentColor");
            // The current color stands until another swatch is picked.
            if (selectedColorValue != null)
                selectedColor = Color.parseColor(selectedColorValue);
            // Only set when arguments exist. Without them iconSize stays 0 and the icon cells get
            // zero size.
            iconSize = UiUtils.dpToPx(getContext(),  62);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view_root = inflater.inflate(R.layout.aspect_chooser_layout, container, false);

        getDialog().setTitle(R.string.change_icon_dialog_title);

        colorSelector = view_root.findViewById(R.id.color_selector);
        // Only color picks matter here. Delete and close are deliberately empty.
        colorSelector.addListener(new ColorSelectorView.ColorSelectionListener() {
            @Override
            public void onColorSelected(View colorView, String colorValue, int color) {
                IconChooserDialog.this.selectedColor = color;
                IconChooserDialog.this.selectedColorValue = colorValue;
            }

            @Override
            public void onDeleteClicked() {

            }

            @Override
            public void onCloseClicked() {

            }
        });

        final Button confirmButton = view_root.findViewById(R.id.confirm_setup_button);
        confirmButton.setOnClickListener(this::onConfirmClicked);

        Context context = view_root.getContext();
        RecyclerView iconsList = view_root.findViewById( R.id.icons_list);
        if(columnCount <= 1) {
            iconsList.setLayoutManager(new LinearLayoutManager(context));
            // Single-column mode pages one icon at a time. The override keeps the base target but
            // first notifies a page listener, if one is set, of the old and new position.
            new PagerSnapHelper() {
                @Override
                public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {
                    int target = super.findTargetSnapPosition(layoutManager, velocityX, velocityY);
                    if(snapListener != null)
                        snapListener.onPageChanged(snapPosition, target);
                    snapPosition = target;
                    return target;
                }
            }.attachToRecyclerView(iconsList);
        } else {
            iconsList.setLayoutManager(new GridLayoutManager(context, columnCount));
        }

        // The listener passed in is used only as a null check before a click changes the
        // selection.
        iconsList.setAdapter(new IconAdapter(listener));

        View iconContainer = view_root.findViewById( R.id.icon_container);
        // The container fits the columns plus 60dp of padding. For example, 3 columns give 3 ×
        // 62dp + 60dp = 246dp, converted to pixels.
        iconContainer.getLayoutParams().width = iconSize * columnCount + UiUtils.dpToPx(getContext(),  60);

        View toShow = null;
        switch (displayMode) {
            case 100:
                toShow = view_root.findViewById(R.id.color_container);
                break;
            case 102:
                view_root.findViewById(R.id.color_container).setVisibility(View.VISIBLE);
                // falls through to also show the icons
            case 101:
                toShow = view_root.findViewById(R.id.icon_container);
                break;
        }
        if(toShow != null)
            toShow.setVisibility(View.VISIBLE);

        return view_root;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Applied on every resume, so the selector shows the last stored color, including one
        // picked before the dialog was paused.
        colorSelector.setCurrentColor(selectedColorValue);
    }

    public interface ChooserListener {
        void onIconChosen(int color, int icon, String colorValue);
    }

    /**
     * Binds one cell per entry in PreviewIcons.thumbDrawableIds and highlights the cell whose
     * position equals the dialog's selectedIcon.
     */
    public class IconAdapter extends RecyclerView.Adapter<IconAdapter.IconViewHolder> {

        private final ChooserListener chooserListener;

        IconAdapter(ChooserListener listener) {
            chooserListener = listener;
        }

        @Override
        public IconViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.lek_fragment_presentation_icon, parent, false);
            view.setLayoutParams(new ViewGroup.LayoutParams(iconSize, iconSize));
            return new IconViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull final IconViewHolder holder, final int position) {
            holder.position = position;
            holder.iconButton.setImageResource(PreviewIcons.thumbDrawableIds[position]);
            // Each bind both highlights and clears, so reused holders never keep a stale
            // highlight.
            holder.updateSelection(position == selectedIcon);
            holder.iconButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != chooserListener) {
                        // Every cell is rebound so that the old highlight is removed along with
                        // the new one being drawn.
                        selectedIcon = position;
                        notifyDataSetChanged();
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return PreviewIcons.thumbDrawableIds.length;
        }

        public class IconViewHolder extends RecyclerView.ViewHolder {

            final View itemView;
            final ImageButton iconButton;
            final View imageContainer;
            int position;

            public IconViewHolder(View iconView) {
                super(iconView);
                itemView = iconView;
                iconButton = iconView.findViewById(R.id.id);
                imageContainer = iconView.findViewById(R.id.image_container);
            }

            /**
             * Weighted luminance from 0 to 255. Pure red (255,0,0) gives 255·299/1000 = 76, which
             * is below 128, so the icon is tinted white.
             */
            private int contrastColor(int color) {
                // Counting the perceptive luminance - human eye favors green color...
                int luminance = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;

                return luminance >= 128 ? Color.BLACK : Color.WHITE;
            }

            /**
             * Selected cells get the primary color as a circular background and a contrasting tint
             * on the icon. Unselected cells lose both.
             */
            void updateSelection(boolean selected) {

                Drawable background = null;
                if(selected) {
                    int color = IconChooserDialog.this.getResources().getColor( R.color.colorPrimary);
                    iconButton.setColorFilter(contrastColor(color), PorterDuff.Mode.SRC_ATOP);
                    background = IconChooserDialog.this.getResources().getDrawable( R.drawable.circle_bg);
                    background.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                } else {
                    iconButton.clearColorFilter();
                }
                iconButton.setBackground(background);
            }

            @Override
            public String toString() {
                return super.toString() + " '" + iconButton.toString() + "'";
            }
        }
    }
}
