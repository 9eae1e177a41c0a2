// Stands in for the search client's error type.
package com.algolia.search.saas;

public class AlgoliaException extends Exception {
    private final int statusCode;

    public AlgoliaException(String message, int statusCode) {
        super(message);
        this.statusCode = statusCode;
    }

    public AlgoliaException(String message, Throwable cause) {
        super(message, cause);
        this.statusCode = 0;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
