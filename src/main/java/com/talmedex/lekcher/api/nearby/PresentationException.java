/*
 * A checked exception of the presentation layer that carries an integer code. The code-only and
 * cause constructors build a message that includes the code, and getErrorCode returns it.
 */
package com.talmedex.lekcher.api.nearby;

/**
 * A checked error of the presentation layer, carrying a numeric code.
 */
public class PresentationException extends Exception {

    private final int errorCode;

    public PresentationException(int code) {
        this(code, "Presentation error " + code);
    }

    public PresentationException(int code, String message) {
        super(message);
        this.errorCode = code;
    }

    public PresentationException(int code, Throwable cause) {
        super("Presentation error " + code + ": " + cause, cause);
        this.errorCode = code;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
