package com.talmedex.lekcher.api.events;

import com.talmedex.lekcher.api.protocol.events.PresentationEvent;
import com.talmedex.lekcher.api.protocol.events.PresentationListener;
import com.talmedex.lekcher.api.protocol.events.QuizEvent;
import com.talmedex.lekcher.api.protocol.events.QuizListener;
import com.talmedex.lekcher.api.protocol.events.ResourceEvent;
import com.talmedex.lekcher.api.protocol.events.ResourceListener;

import java.util.LinkedList;
import java.util.Vector;

/**
 * Queues events and delivers each to the listeners whose interface matches the event's class, on
 * whatever executor the provider supplies.
 */
public class EventDispatcher implements Runnable {

    private static ExecutorProvider provider;
    private final LinkedList<Event> pending = new LinkedList();
    private final Vector<Listener> listeners = new Vector();

    /**
     * Each event goes to only the first matching branch, so an event implementing several event
     * types reaches only one listener kind.
     */
    private void dispatch(Event message) {
        // Holding the listener lock during delivery means a listener that adds or removes
        // listeners from another thread blocks until delivery ends.
        synchronized (this.listeners) {
            if (this.listeners.size() == 0) {
                return;
            }

            int i;
            if (message instanceof PresentationEvent) {
                for (i = 0; i < this.listeners.size(); i++) {
                    if (this.listeners.elementAt(i) instanceof PresentationListener) {
                        ((PresentationListener) this.listeners.elementAt(i)).handlePresentationEvent((PresentationEvent) message);
                    }
                }
            }
            else if (message instanceof QuizEvent) {
                for (i = 0; i < this.listeners.size(); i++) {
                    if (this.listeners.elementAt(i) instanceof QuizListener) {
                        ((QuizListener) this.listeners.elementAt(i)).handleQuizEvent((QuizEvent) message);
                    }
                }
            }
            else if (message instanceof ResourceEvent) {
                for (i = 0; i < this.listeners.size(); i++) {
                    if (this.listeners.elementAt(i) instanceof ResourceListener) {
                        ((ResourceListener) this.listeners.elementAt(i)).handleResource((ResourceEvent) message);
                    }
                }
            }

        }
    }

    private static ExecutorProvider getProvider() {
        // Until setProvider is called, posts are queued but not run, because the default
        // executor drops every command; the next run after it delivers them.
        if (provider == null) {
            provider = new NoOpExecutorProvider();
        }

        return provider;
    }

    public static void setProvider(ExecutorProvider newProvider) {
        // Only the first provider set takes effect; later calls are ignored. The no-op default,
        // which a post made before any provider was set stored, is replaced.
        if (provider == null || provider instanceof NoOpExecutorProvider) {
            provider = newProvider;
        }
    }

    /**
     * Each post schedules one run, and each run drains the queue, so events queued while the
     * executor dropped runs go out with the next one.
     */
    public synchronized void post(Event message) {
        this.pending.add(message);
        getProvider().getExecutor().execute(this);
    }

    public void addListener(Listener listener) {
        if (listener == null) {
            return;
        }

        synchronized (this.listeners) {
            // Removing first keeps each listener registered once and moves a re-added one to the
            // end of delivery order.
            this.listeners.remove(listener);
            this.listeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        synchronized (this.listeners) {
            this.listeners.remove(listener);
        }
    }

    @Override
    public synchronized void run() {
        // Takes the oldest event first, so delivery follows post order when the executor runs
        // commands in order.
        synchronized (this.pending) {
            while (this.pending.size() != 0) {
                Event message = this.pending.removeFirst();
                if (message != null) {
                    this.dispatch(message);
                }
            }

        }
    }
}
