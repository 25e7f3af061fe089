/*
 * Lists the three outcome values an answer can carry.
 */
package com.talmedex.lekcher.api.nearby;

public enum AnswerStatus {
    VALID,
    FAILED,
    ANSWERED
}
