/*
 * Contract for running a command; each implementation decides where it runs.
 */
package com.talmedex.lekcher.api.events;

public interface Executor {
    void execute(Runnable cmd);
}
