/*
 * Test screen that hosts QuizTestFragment in the fragment container. It refreshes the fragment's
 * slide spinner after questions are added or removed, and asks for confirmation before a back
 * press closes the question editor.
 */
package com.talmedex.lekcher.app.ui.tests.quiz;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.talmedex.android.lekcher.app.R;
import com.talmedex.lekcher.app.ui.DialogHelper;
import com.talmedex.lekcher.api.nearby.Question;

import java.util.List;

public class QuizTestActivity extends QuizBaseActivity implements QuizTestFragment.QuizTestListener {
  /**
   * Set in onCreate; addQuestion and removeQuestion rely on it being there.
   */
  private QuizTestFragment testFragment;

  @Override
  public void replaceFragment(final Fragment fragment, boolean replace, String tag) {
    // A null or empty tag throws, because fragments are later looked up by tag.
    if(tag == null || tag.equals("")) {
      throw new RuntimeException("Must inform a tag for the fragment");
    }
    final FragmentManager fm = getSupportFragmentManager();
    final FragmentTransaction ft = fm.beginTransaction();
    if(replace) {
      ft.replace(R.id.fragment_container, fragment, tag);
    } else {
      ft.add(R.id.fragment_container, fragment, tag);
    }
    // Every transaction but the test fragment's goes on the back stack: back pops what was opened
    // over the test screen, and on the test screen itself it closes the activity.
    if(fragment != testFragment) {
      ft.addToBackStack(null);
    }
    // Commits even after the activity has saved its state, at the cost of the transaction not
    // being restored.
    ft.commitAllowingStateLoss();
  }

  @Override public void addQuestion(Question question) {
    super.addQuestion(question);

    // Refreshed even when super returned early because no quiz is set.
    testFragment.refreshSlideSpinner();
  }

  @Override public void removeQuestion(final Question question) {
    super.removeQuestion(question);

    testFragment.refreshSlideSpinner();
  }

  private void onCloseConfirmed(DialogInterface dialog, int which) {
    // Pops the editor's back-stack entry only when the user confirms with "Yes"; "Cancel" leaves
    // the editor open.
    getSupportFragmentManager().popBackStack();

  }

  @Override
  public void onBackPressed() {
    final FragmentManager fm = getSupportFragmentManager();
    // With no back-stack entries only the test fragment is showing, so the default back behaviour
    // closes the activity.
    if(fm.getBackStackEntryCount() == 0) {
      super.onBackPressed();
    } else {
      List<Fragment> fragments = getSupportFragmentManager().getFragments();
      // The last fragment in the manager's list is taken as the one on top.
      final Fragment f = fragments.get(fragments.size() - 1);
      if(f instanceof QuestionEditorFragment) {
        DialogHelper.showConfirmDialog(this, "Close",                                     0, "Close editor. Are you sure", "Yes", (dialog, which) -> QuizTestActivity.this.onCloseConfirmed(dialog, which), "Cancel", (dialog, which) -> {
        }, false, null);
      } else {
        getSupportFragmentManager().popBackStack();
      }
    }
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.test_activity_quiz_test);
        final Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        this.testFragment = new QuizTestFragment();
        // Added rather than replaced, and kept off the back stack, so a back press on it closes the
        // activity.
        replaceFragment(testFragment, false, "quiz_test_fragment");


  }

  @Override
  public boolean onSupportNavigateUp() {
    // Makes the toolbar's up arrow behave exactly like back, including the editor confirmation.
    onBackPressed();
    return true;
  }

}
