/*
 * Supplies the pager with one fragment per entry in an ItemListModel registry, choosing the
 * fragment kind from the entry's type code and from the presentation mode fixed at construction.
 * updateSlides swaps the registry's presentation and notifies the pager, which then re-reads
 * getCount and builds pages through getItem. setPrimaryItem records the shown page as a Selectable
 * and, for slide pages, stores the slide number minus one as currentPosition.
 */
package com.talmedex.lekcher.app.ui.render;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.talmedex.lekcher.api.nearby.Presentation;
import com.talmedex.lekcher.api.nearby.Slide;
import com.talmedex.lekcher.api.nearby.SlideSet;
import com.talmedex.lekcher.app.service.PresentationService;
import com.talmedex.lekcher.app.ui.tests.quiz.QuestionMode;
import com.talmedex.lekcher.app.ui.tests.quiz.QuizResultFragment;
import com.talmedex.lekcher.app.ui.tests.quiz.QuizViewerFragment;

public class SlidePagerAdapter extends FragmentStatePagerAdapter {
    private final PresentationService.Mode presentationMode;
    private Selectable currentPage;
    /**
     * Starts at 0 and changes only when a SlideFragment becomes primary, so on a quiz page it
     * keeps the last slide's value.
     */
    private int currentPosition = 0;
    private ItemListModel pageRegistry = new ItemListModel();

    SlidePagerAdapter(@NonNull FragmentManager fm, PresentationService.Mode mode) {
        // With this behavior only the current fragment is resumed; neighbouring pages stop at the
        // started state.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.presentationMode = mode;
    }

    public Selectable getCurrentPage() {
        return currentPage;
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    <T> ListItem<T> getPageEntry(int position) {
        return pageRegistry.getItem(position);
    }

    int getPageType(int position) {
        return pageRegistry.getItemType(position);
    }

    int getIndexForId(long quizId) {
        return pageRegistry.indexOfQuizId(quizId);
    }

    @Override
    public int getCount() {
        return pageRegistry.getSize();
    }

    @Override
    public Fragment getItem(int position) {
        Bundle args = new Bundle();
        Fragment page = null;
        switch (getPageType(position)) {
            // These entries hold a SlideSet: its page count is passed as slide_number, and swiping
            // is locked only while attending.
            case 20:
                args.putInt("slide_number",
                        ((SlideSet) pageRegistry.getItem(position).value).getPageCount());
                args.putBoolean("lock_swiping",
                        presentationMode == PresentationService.Mode.ATTENDING);
                page = new SlideFragment();
                page.setArguments(args);
                break;
            case 21:
                ListItem<Slide> item = pageRegistry.getItem(position);
                QuestionMode qMode = QuestionMode.READONLY;
                // Attendees get an answerable quiz, presenters get the results view, and both
                // viewing modes get the read-only viewer.
                switch (presentationMode) {
                    case ATTENDING:
                        page = QuizViewerFragment.newInstance(item.value, QuestionMode.ANSWER);
                        break;
                    case PRESENTING:
                        page = QuizResultFragment.newInstance(item.value);
                        break;
                    case VIEWING:
                    case VIEWING_WATCHED:
                        page = QuizViewerFragment.newInstance(item.value, qMode);
                        break;
                    // Any other mode leaves page null, which the Selectable check below turns into
                    // an exception.
                    default:
                        break;
                }
                break;
            case 22:
                pageRegistry.getItem(position);
                break;
        }
        // Every page must implement Selectable because setPrimaryItem casts the primary object to
        // it; a null page also fails instanceof and throws here.
        if (!(page instanceof Selectable)) {
            throw new RuntimeException("Adapter: Fragment must be of type PageInterface");
        }
        return page;
    }

    @Override
    public float getPageWidth(int position) {
        // Each page fills the whole pager width.
        return 1f;
    }

    public int getTotalSize() {
        return pageRegistry.getItemCount();
    }

    public void updateSlides(Presentation presentation) {
        pageRegistry.setPresentation(presentation);
        // Called after the registry changes so the pager picks up the new count and pages.
        notifyDataSetChanged();
    }

    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // Compared by identity, so the cast runs only when a different page becomes primary.
        if (currentPage != object) {
            currentPage = (Selectable) object;
        }
        if (object instanceof SlideFragment) {
            currentPosition = ((SlideFragment) object).getSlideNumber() - 1;
        }
        super.setPrimaryItem(container, position, object);
    }
}
