/*
 * Supplies the current time as a long through now().
 */
package com.talmedex.lekcher.api.nearby;

public interface TimeSource {
    long now();

}
