package com.talmedex.lekcher.app;

import android.util.Log;

import androidx.annotation.NonNull;

import com.talmedex.lekcher.api.nearby.PresentationException;
import com.talmedex.lekcher.api.nearby.PresentationManager;
import com.talmedex.lekcher.api.nearby.RetrievalTimer;
import com.talmedex.lekcher.api.nearby.TimeSource;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Runs the presentation listing for one search type and tracks its
 * foreground/background/inactivated state.
 */
public class SearchEngine<T extends TimeSource> {
	/**
	 * Thrown when a caller tries to leave the inactivated state.
	 */
	public static class StateException extends RuntimeException { StateException(String s) { super(s); }}
	
	private Thread worker;
	/** delay in milliseconds, <=0 for foreground (no timeout) or 60000 for background (inactivity timeout) */
	private int delayMs = -1;
	/**
	 * Counted up on every start call but not read anywhere here.
	 */
	private int generation;
	private final PresentationManager.ListCategory searchType;
	private SearchListener listener;
	/**
	 * Filled and drained from callback methods, which may run on the worker thread, while
	 * getResults returns this same live set.
	 */
	private Set<T> results = new HashSet<>();
	private RetrievalTimer timer = new RetrievalTimer();
	@NonNull
	private EngineState state = EngineState.none;


	public SearchEngine(PresentationManager.ListCategory searchType) {
		this.searchType = searchType;
	}
	
	private PresentationManager api () {
		return PresentationManager.getInstance();
	}


	private void unregister() {
		api().closeOrigin(searchType);
	}


	private void applyState(EngineState state) {
		// Deactivating an engine that was never started leaves it in none, so it can still be
		// started later.
		if (state == EngineState.inactivated && this.state == EngineState.none) {
			// we never were activated, no state to set
			return;
		}
		Log.d("SearchEngine", "Setting state (internal) to " + state.name() + " for " + searchType.name());
		if (state == EngineState.background) {
			// Background is refused without changing state or delay when the origin is not
			// supported.
			if (!isAvailable()) {
				return;
			}
			setDelay(60 * 1000);
		} else if (state == EngineState.foreground) {
			setDelay(0);
		} else if (state == EngineState.inactivated) {
			// State is set before unregistering so the transition holds even if closing the origin
			// fails.
			this.state = state;
			unregister();
			return;
		} else {
			return;
		}
		this.state = state;
	}


	/** worker thread function */
	private void runSearch() {
		// Reads delayMs when the thread runs; start sets it to 0 right after starting the thread,
		// so the value seen here may be either the old or the new one.
		api().listPresentationsFrom(searchType, delayMs, callback);
	}


	private void onDelayElapsed() {
		onInactivationTimeout();
	}


	private void onInactivationTimeout() {
		applyState(EngineState.inactivated);
	}


	private void setDelay (int delay) {
		this.delayMs = delay;
		scheduleInactivation();
	}


	private void scheduleInactivation() {
		// A delay of zero or less means foreground: any pending inactivation is cancelled rather
		// than scheduled.
		if (delayMs <= 0) {
			timer.cancel();
		} else {
			// After 60 s in background without another state change, the timer moves the engine to
			// inactivated.
			timer.start(delayMs, false, this::onDelayElapsed);
		}
	}


	/**
	 * Unlike setState, this is not synchronized and does not log the external request.
	 */
	public void deactivate() {
		applyState(EngineState.inactivated);
	}


	public Collection<T> getResults() {
		return results;
	}


	public EngineState getState() {
		return state;
	}


	public boolean isAvailable() {
		return api().supportsOrigin(searchType);
	}


	/**
	 * Clears earlier results, then starts the search on a new thread and switches to foreground,
	 * which cancels any pending inactivation timer.
	 */
	public void start() {
		results.clear();
		Runnable workerCallable = () -> runSearch();
		worker = new Thread(workerCallable);
		worker.start();
		++generation;
		applyState(EngineState.foreground);
	}


	public void setListener(SearchListener listener) {
		this.listener = listener;
	}


	public synchronized void setState(EngineState state) {
		Log.d("SearchEngine", "Setting state to " + state.name() + " for " + searchType.name());
		// Inactivated is final; only repeating inactivated is allowed.
		if (this.state == EngineState.inactivated && state != EngineState.inactivated) {
			throw new StateException("Inactivated state cannot be changed to " + state.name());
		}
		applyState(state);
	}


	public interface SearchListener {
		void onError(PresentationException error);
		void onEvent(EngineEvent event);
	}


	private PresentationManager.PresentationListListener<T> callback = new PresentationManager.PresentationListListener<T>() {

		@Override public void onCancel() {
			if (listener != null) {
				listener.onEvent(EngineEvent.finished);
			}
		}


		@Override public void onLoaded(List<T> items) {
			results.addAll(items);
			if (listener != null) {
				listener.onEvent(EngineEvent.update);
			}
		}


		@Override public void onItem(T t) {
			// A single item is a presenter that was lost (AttendeeEngine.onEndpointLost); found ones
			// come through onLoaded. So it leaves the results.
			results.remove(t);
			if (listener != null) {
				listener.onEvent(EngineEvent.update);
			}
		}


		@Override public void onError(PresentationException error) {
			if (listener != null) {
				listener.onError(error);
			}
		}


		@Override public void onStart() {
			if (listener != null) {
				listener.onEvent(EngineEvent.started);
			}
		}


		@Override public void onComplete() {
			if (listener != null) {
				listener.onEvent(EngineEvent.finished);
			}
		}
	};


	public enum EngineState {
		foreground,
		background,
		inactivated,
		none
	}


	public enum EngineEvent {
		started,
		finished,
		update
	}
}
