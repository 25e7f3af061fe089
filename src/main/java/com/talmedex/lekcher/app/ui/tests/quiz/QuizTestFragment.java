/*
 * Test screen for choosing a local presentation and one of its slides, then opening the quiz
 * editor, a collecting viewer or the results for that slide. onResume loads the presentations into
 * the first spinner and a name-keyed map. Picking a presentation rebuilds the slide spinner, and
 * picking a slide sends a new QuizItem to the host activity. The buttons check that the host holds
 * a quiz item and then ask the listener to swap in the next fragment. The host must implement
 * QuizTestListener, which onAttach checks, and QuestionFragmentListener, which is cast without a
 * check.
 */
package com.talmedex.lekcher.app.ui.tests.quiz;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.talmedex.android.lekcher.app.R;
import com.talmedex.lekcher.api.nearby.Presentation;
import com.talmedex.lekcher.api.nearby.PresentationManager;
import com.talmedex.lekcher.api.nearby.SlideSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Main fragment for the quiz test flow. */
public class QuizTestFragment extends Fragment {
    /**
     * Implemented by the host activity, which performs every fragment switch started here.
     */
    public interface QuizTestListener {
        void replaceFragment(Fragment fragment, boolean replace, @Nullable String tag);
    }

    private Spinner presentationSpinner;
    private Spinner slideSpinner;

    private QuizTestListener listener;
    private View rootView;
    /**
     * Rebuilt on each onResume from the loaded list. A later presentation with the same name
     * replaces the earlier map entry, while both names stay in the spinner.
     */
    private Map<String, Presentation> questionsByPresentation;

    @Nullable
    private QuizItem getQuiz() {
        FragmentActivity activity = getActivity();
        // Reads the item most recently stored through notifySlideSelected, so a quiz exists only
        // after a slide or presentation has been picked.
        return activity == null ? null : ((QuestionFragmentListener) activity).getQuiz();
    }

    private void onCreateQuizClicked(View parentView) {
        // Check item state before doing anything.
        if (getQuiz() == null) {
            Toast.makeText(getContext(), "Select a presentation slide", Toast.LENGTH_LONG).show();
            return;
        }

        QuizEditorFragment fragment = new QuizEditorFragment();
        listener.replaceFragment(fragment, false, "quiz_creator_fragment");
    }

    private void onPlayQuizClicked(View parentView) {
        // Check item state before doing anything.
        if (getQuiz() == null) {
            Toast.makeText(getContext(), "Select a presentation slide", Toast.LENGTH_LONG).show();
            return;
        }
        String presentationName = (String) presentationSpinner.getSelectedItem();
        Presentation presentation = questionsByPresentation.get(presentationName);
        // The spinner position is used directly as the slide index, so the entry labelled "0"
        // reads slide 0.
        SlideSet slide = presentation.getSlide(slideSpinner.getSelectedItemPosition());

        if (slide != null && slide.getState() != null) {
            // Only a slide that already has quiz state opens the viewer, in COLLECT mode;
            // otherwise the click does nothing.
            Fragment fragment = QuizViewerFragment.newInstance(slide.getState(), QuestionMode.COLLECT);
            listener.replaceFragment(fragment, false, "quiz_viewer_fragment");
        }
    }

    private void onShowResultsClicked(View parentView) {
        // Check item state before doing anything.
        if (getQuiz() == null) {
            Toast.makeText(getContext(), "Select a presentation slide", Toast.LENGTH_LONG).show();
            return;
        }
        String presentationName = (String) presentationSpinner.getSelectedItem();
        Presentation presentation = questionsByPresentation.get(presentationName);
        SlideSet slide = presentation.getSlide(slideSpinner.getSelectedItemPosition());
        // Shows results for the selected slide's state, under the same tag the viewer uses.
        Fragment fragment = QuizResultFragment.newInstance(slide.getState());
        listener.replaceFragment(fragment, false, "quiz_viewer_fragment");
    }

    private void hideJsonViewer(View button) {
        rootView.findViewById(R.id.json_viewer_container).setVisibility(View.GONE);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof QuizTestListener) {
            listener = (QuizTestListener) context;
        } else {
            // Failing in onAttach keeps the click handlers from ever running with a null listener.
            throw new RuntimeException(
                    context.toString() + " must implement OnQuestionFragmentInteractionListener");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_quiz_test, container, false);
        presentationSpinner = (Spinner) rootView.findViewById(R.id.presentation_selector);
        slideSpinner = (Spinner) rootView.findViewById(R.id.slide_selector);

        rootView.findViewById(R.id.test_create_quiz_button).setOnClickListener(this::onCreateQuizClicked);
        rootView.findViewById(R.id.test_play_quiz_button).setOnClickListener(this::onPlayQuizClicked);
        rootView.findViewById(R.id.show_results_button).setOnClickListener(this::onShowResultsClicked);
        rootView.findViewById(R.id.close_json_button).setOnClickListener(this::hideJsonViewer);

        presentationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each presentation change rebuilds the slide list and resets the host's item to
                // that presentation.
                refreshSlideSpinner();
            }
            public void onNothingSelected(AdapterView<?> parent) { }
        });
        slideSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String presentationName = (String) presentationSpinner.getSelectedItem();
                Presentation presentation = questionsByPresentation.get(presentationName);
                // The host receives the spinner position plus one, so the first entry (position 0)
                // is reported as slide index 1.
                notifySlideSelected(presentation, position + 1);
            }
            public void onNothingSelected(AdapterView<?> parent) { }
        });
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the detached activity is not kept by this fragment.
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so presentations added while the screen was away show up when it
        // returns.
        PresentationManager.getInstance().listPresentations(
                PresentationManager.ListCategory.local, new PresentationManager.EmptyListListener<Presentation>() {
                    @Override
                    public void onLoaded(List<Presentation> list) {
                        Context context = getContext();
                        // The result can arrive after the fragment has been detached, when there
                        // is no context to build the adapter with.
                        if (context == null)
                            return;

                        questionsByPresentation = new HashMap<>();
                        List<String> spinnerArray =  new ArrayList<>();
                        for (Presentation p : list) {
                            questionsByPresentation.put(p.getName(), p);
                            spinnerArray.add(p.getName());
                        }
                        ArrayAdapter<String> stringArrayAdapter =
                                new ArrayAdapter<>(context,
                                        android.R.layout.simple_spinner_item, spinnerArray);
                        stringArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        // Installing the adapter selects its first entry, which in turn drives the
                        // presentation listener and refreshSlideSpinner.
                        presentationSpinner.setAdapter(stringArrayAdapter);
                    }
                });
    }

    public void refreshSlideSpinner() {
        String presentationName = (String) presentationSpinner.getSelectedItem();
        Presentation presentation = questionsByPresentation.get(presentationName);

        List<String> spinnerArray =  new ArrayList<>();
        int i = 0;
        for (SlideSet slide : presentation.getSlides()) {
            // Each label is the slide's index, with " (Has)" added when the slide carries quiz
            // state. Slides with null and non-null state become "0" and "1 (Has)".
            spinnerArray.add(i++ +  (slide.getState() != null ? " (Has)" : ""));
        }
        ArrayAdapter<String> stringArrayAdapter =
                new ArrayAdapter<>(getContext(),
                        android.R.layout.simple_spinner_item, spinnerArray);
        stringArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        slideSpinner.setAdapter(stringArrayAdapter);

        // The slide spinner's listener may also report its first entry; either way the host starts
        // with index 1.
        notifySlideSelected(presentation, 1);
    }

    private void notifySlideSelected(Presentation presentation, int slideIndex) {
        // A fresh item replaces whatever the host held; it is stored only while an activity is
        // attached.
        QuizItem item = new QuizItem(presentation, slideIndex, null);
        FragmentActivity activity = getActivity();
        if (activity != null)
            ((QuestionFragmentListener) activity).setQuiz(item);
    }
}
