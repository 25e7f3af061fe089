/*
 * Supplies the executor that event dispatch posts its runs to.
 */
package com.talmedex.lekcher.api.events;

public interface ExecutorProvider {
    Executor getExecutor();
}
