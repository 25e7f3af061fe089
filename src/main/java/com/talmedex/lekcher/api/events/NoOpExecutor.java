/*
 * Executor whose execute throws away every command without running it.
 */
package com.talmedex.lekcher.api.events;

public class NoOpExecutor implements Executor {

    @Override
    public void execute(Runnable cmd) {
    }
}
