// Stand-in for the host platform's API, which can't be had here: only the members this library calls.
package com.ge.dspmicro.river.api;

/**
 * Thrown when a river can't do what it was asked.
 */
public class RiverException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * @param message what went wrong
     */
    public RiverException(String message) {
        super(message);
    }

    /**
     * @param message what went wrong
     * @param cause the error behind it
     */
    public RiverException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * @param cause the error behind it
     */
    public RiverException(Throwable cause) {
        super(cause);
    }
}
