// Stand-in for the JW Player SDK's ErrorEvent (written from its callers).
package com.longtailvideo.jwplayer.events;

public class ErrorEvent {
    private final String message;
    private final Exception exception;

    public ErrorEvent(String message, Exception exception) {
        this.message = message;
        this.exception = exception;
    }

    public String getMessage() {
        return message;
    }

    /** The exception behind the error, or null. */
    public Exception getException() {
        return exception;
    }
}
