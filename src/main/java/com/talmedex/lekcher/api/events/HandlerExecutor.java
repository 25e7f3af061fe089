/*
 * Runs commands on an Android Handler's thread when one is given, and otherwise on a new thread
 * for each command.
 */
package com.talmedex.lekcher.api.events;

import android.os.Handler;

public class HandlerExecutor implements Executor {

    String name;
    private Handler handler;

    public HandlerExecutor(Handler handler) {
        this.name = "AndroidEventQueue";
        this.handler = handler;
    }

    @Override
    public void execute(Runnable cmd) {
        // A null handler takes the thread path.
        if (this.handler != null) {
            this.handler.post(cmd);
        }
        else {
            Thread thread = new Thread(cmd);
            thread.start();
        }
    }
}
