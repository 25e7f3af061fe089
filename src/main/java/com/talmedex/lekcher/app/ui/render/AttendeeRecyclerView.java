/*
 * Shows a vertical list of attendees, each row with a name, an email and a text avatar whose
 * colours depend on the row position. Both constructors call setup, which creates the layout
 * manager and a private adapter. Callers push whole lists through setAttendees, which posts the
 * swap to the view's message queue, and the adapter then redraws every row. Row clicks go through
 * OnAttendeeClickListener, which receives the view holder so the caller can read its bound
 * Attendee.
 */
package com.talmedex.lekcher.app.ui.render;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talmedex.android.lekcher.app.R;
import com.talmedex.lekcher.api.nearby.Attendee;
import com.talmedex.lekcher.api.nearby.FakeDataSource;
import com.talmedex.lekcher.app.ui.ColorUtils;
import com.talmedex.lekcher.app.ui.widgets.TextAvatarIconView;

import java.util.ArrayList;
import java.util.List;

public class AttendeeRecyclerView extends RecyclerView {
    private AttendeeAdapter adapter;

    public AttendeeRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public AttendeeRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    private void setup() {
        setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new AttendeeAdapter();
        setAdapter(adapter);
    }

    /**
     * The adapter keeps the given list object itself, not a copy.
     */
    private void updateAttendees(List<Attendee> attendees) {
        adapter.setAttendees(attendees);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    public void setAttendees(final List<Attendee> attendees) {
        // The list update is posted so the adapter changes on the UI thread, whatever thread the
        // caller is on; before the view is attached to a window the post waits for the attach.
        post(() -> updateAttendees(attendees));
    }

    /**
     * Each view holder captures the listener when it is created, so it must be set before rows are
     * first created; holders made earlier keep no click handler.
     */
    public void setOnItemClickListener(OnAttendeeClickListener listener) {
        adapter.setClickListener(listener);
    }

    private static class AttendeeAdapter extends RecyclerView.Adapter<AttendeeViewHolder> {
        private List<Attendee> attendees;
        private OnAttendeeClickListener clickListener;

        /**
         * Starts with an empty list so getItemCount works before the first setAttendees call.
         */
        AttendeeAdapter() {
            super();
            attendees = new ArrayList<>();
        }

        @Override
        public void onBindViewHolder(@NonNull AttendeeViewHolder holder, int position) {
            holder.bind(attendees.get(position), position);
        }

        @Override
        public @NonNull AttendeeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.attendee_view_holder_layout, parent, false);
            return new AttendeeViewHolder(view, clickListener);
        }

        /**
         * notifyDataSetChanged rebinds every row; a null list would make getItemCount throw
         * NullPointerException.
         */
        public void setAttendees(List<Attendee> attendees) {
            this.attendees = attendees;
            notifyDataSetChanged();
        }

        void setClickListener(OnAttendeeClickListener listener) {
            clickListener = listener;
        }

        @Override
        public int getItemCount() {
            return attendees.size();
        }
    }

    public static class AttendeeViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private final TextView emailView;
        private TextAvatarIconView avatarView;
        private Attendee attendee;
        private View itemView;

        /**
         * Without a listener the cover button gets no click handler at all.
         */
        AttendeeViewHolder(View view, OnAttendeeClickListener listener) {
            super(view);
            itemView = view;

            if (listener != null) {
                view.findViewById(R.id.cover_button).setOnClickListener(_view -> dispatchClick(listener, _view));
            }

            avatarView = view.findViewById(R.id.presenter_avatar);
            avatarView.setIconColor(Color.LTGRAY);
            avatarView.setTextSize(view.getContext().getResources().getDimension(R.dimen.avatar_text_size));
            nameView = view.findViewById(R.id.attendee_name_text);
            emailView = view.findViewById(R.id.attendee_email_text);
        }

        /**
         * The clicked view is ignored; the listener gets the holder, whose getAttendee returns the
         * attendee most recently bound to it.
         */
        private void dispatchClick(OnAttendeeClickListener listener, View view) {
            listener.onAttendeeClick(this);
        }

        public Attendee getAttendee() {
            return attendee;
        }

        /**
         * The avatar colour comes from FakeDataSource.getColorName(position), so it follows the
         * row position rather than the attendee, and after a list change the same attendee can get
         * a different colour. The text colour is chosen by ColorUtils.textColorFor from that same
         * colour string, and Color.parseColor throws IllegalArgumentException on a string it
         * cannot parse.
         */
        void bind(Attendee attendee, int position) {
            this.attendee = attendee;
            nameView.setText(attendee.name);
            emailView.setText(attendee.email);
            avatarView.setNameAvatar(attendee.name);

            String colorStr = FakeDataSource.getColorName(position);
            int textColor = ColorUtils.textColorFor(colorStr);
            avatarView.setTextColor(textColor);
            avatarView.setBackgroundColor(Color.parseColor(colorStr));
        }


    }

    /**
     * Receives the holder rather than the attendee, so the caller reads the attendee through
     * getAttendee.
     */
    public interface OnAttendeeClickListener {
        void onAttendeeClick(AttendeeViewHolder holder);
    }
}
