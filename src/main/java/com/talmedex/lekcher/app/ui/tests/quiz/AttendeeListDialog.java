/*
 * Dialog that lists the attendees of one session and passes the chosen one to its parent fragment.
 * newInstance stores the presenter id and the session summary in the arguments, onAttach reads
 * them back through bindArguments, and onCreateView starts loading the attendees for that user and
 * session document. Choosing a row dismisses the dialog and calls showQuestions on a parent
 * SessionListFragment; under any other parent the tap does nothing.
 */
package com.talmedex.lekcher.app.ui.tests.quiz;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.talmedex.android.lekcher.app.R;
import com.talmedex.lekcher.api.database.FirestoreStore;
import com.talmedex.lekcher.app.ui.render.AttendeeRecyclerView;

public class AttendeeListDialog extends AppCompatDialogFragment {

  private AttendeeRecyclerView attendeeList;

  private String userId;

  private FirestoreStore.SessionSummary session;

  private void onAttendeeSelected(AttendeeRecyclerView.AttendeeViewHolder viewHolder) {
    final Fragment parent = getParentFragment();
    if (parent instanceof SessionListFragment) {
      dismiss();
      ((SessionListFragment) parent).showQuestions(viewHolder.getAttendee());
    }
  }

  /**
   * userId is the presenter's user id, stored under "user_id".
   */
  public static AttendeeListDialog newInstance(
      String userId, FirestoreStore.SessionSummary session) {

    Bundle args = new Bundle();
    // These keys must match the ones read back in onAttach.
    args.putString("user_id", userId);
    args.putSerializable("session_data", session);
    AttendeeListDialog fragment = new AttendeeListDialog();
    fragment.setArguments(args);
    return fragment;
  }

  public void bindArguments(String argUserId, FirestoreStore.SessionSummary argSession) {
    userId = argUserId;
    session = argSession;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    Bundle arguments = getArguments();
    // Arguments are read again on every attach, so the values survive re-creation; a bindArguments
    // call made before attach is overwritten whenever arguments exist.
    if (arguments != null) {
      bindArguments(
          arguments.getString("user_id"),
          (FirestoreStore.SessionSummary) arguments.getSerializable("session_data"));
    }
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // No title bar; the look comes from the LekDialog style.
    setStyle(DialogFragment.STYLE_NO_TITLE, R.style.LekDialog);
  }

  @Nullable
  @Override
  public View onCreateView(
      @NonNull LayoutInflater inflater,
      @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    final View view = inflater.inflate(R.layout.attendee_list_dialog_layout, container, false);
    attendeeList = view.findViewById(R.id.attendees_recycler_view);
    attendeeList.setOnItemClickListener((viewHolder) -> onAttendeeSelected(viewHolder));
    // Without a session no load starts and the list stays as inflated.
    if (session != null) {
      // Posted to the list, which hands the rows to its own handler once it is attached.
      new FirestoreStore().loadSessionAttendees(userId, session.documentId,
          attendees -> attendeeList.post(() -> attendeeList.setAttendees(attendees)), null);
    }
    return view;
  }
}
