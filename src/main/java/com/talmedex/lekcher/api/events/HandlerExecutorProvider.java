/*
 * Hands out one shared HandlerExecutor: setHandler replaces it, and if none was set, getExecutor
 * builds one without a handler, which starts a thread for each command.
 */
package com.talmedex.lekcher.api.events;

import android.os.Handler;

public class HandlerExecutorProvider implements ExecutorProvider {

    private static HandlerExecutor instance;

    public static void setHandler(Handler handler) {
        instance = new HandlerExecutor(handler);
    }

    @Override
    public HandlerExecutor getExecutor() {
        if (instance == null) {
            instance = new HandlerExecutor(null);
        }

        return instance;
    }
}
