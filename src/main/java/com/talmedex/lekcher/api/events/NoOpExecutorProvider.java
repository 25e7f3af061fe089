/*
 * Returns one lazily created NoOpExecutor shared by all instances, so any command handed to it is
 * dropped.
 */
package com.talmedex.lekcher.api.events;

public class NoOpExecutorProvider implements ExecutorProvider {

    private static NoOpExecutor instance;

    @Override
    public NoOpExecutor getExecutor() {
        if (instance == null) {
            instance = new NoOpExecutor();
        }

        return instance;
    }
}
