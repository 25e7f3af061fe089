/*
 * Keeps one QuizRunner per slide state id for a session and lets at most one be active. load
 * rebuilds the runners; start or startWithData activates one and stops the one before; answers
 * reach only the active runner; releaseById stops it and sets the active id back to 0, the value
 * meaning none.
 */
package com.talmedex.lekcher.api.nearby;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;

public class PresenterRegistry {

    private HashMap<Long, QuizRunner> runners = new HashMap();
    private long activeId;

    /**
     * Activating the current id again does nothing. Otherwise the old runner is stopped first,
     * then the new one gets the listener and either init(dataMode) or start().
     */
    private void activate(Slide state, QuizRunner.Listener listener, boolean shouldInitializeData, DataMode dataMode) {
        long id = state.getId();
        if (this.activeId == id) {
            return;
        }

        this.releaseById(this.activeId);
        this.activeId = id;
        QuizRunner runner = this.runners.get(id);
        runner.setListener(listener);
        if (shouldInitializeData) {
            runner.init(dataMode);
        }
        else {
            runner.start();
        }
    }

    @Nullable
    public QuizRunner getRunner(@NonNull Slide state) {
        return this.runners.get(state.getId());
    }

    public void clear() {
        this.releaseById(this.activeId);
        this.runners.clear();
    }

    public void addAnswers(long id, String attendeeId, String json) {
        // Answers for a slide that is not active are dropped.
        if (activeId != id) {
            return;
        }

        QuizRunner runner = this.runners.get(id);
        if (runner != null) {
            runner.addPending(attendeeId, json);
        }
    }

    public void load(@NonNull Session model) {
        // Clearing first stops any active runner; only slides that have state get a runner.
        clear();

        SlideSet[] slides = model.getPresentation().getSlides();
        int len = slides.length;

        for (int i = 0; i < len; i++) {
            Slide state = slides[i].getState();
            if (state != null) {
                this.runners.put(state.getId(), new QuizRunner(model, state));
            }
        }

    }

    public void start(Slide state, QuizRunner.Listener callback) {
        activate(state, callback, false, null);
    }

    public void startWithData(Slide state, DataMode mockData, QuizRunner.Listener callback) {
        activate(state, callback, true, mockData);
    }

    /**
     * Ignores 0 and every id except the active one, so releasing a slide that is not active leaves
     * the active runner running.
     */
    public void releaseById(long id) {
        if (id == 0L) {
            return;
        }
        else if (id != this.activeId) {
            return;
        }
        else {
            QuizRunner runner = this.runners.get(id);
            if (runner != null) {
                runner.stop();
                runner.setListener(null);
            }

            this.activeId = 0L;
        }
    }

    public void release(Slide state) {
        this.releaseById(state.getId());
    }

    enum DataMode {
        TEST_TYPE_UIX,
        TEXT_TYPE_FAKE_DATA
    }
}
