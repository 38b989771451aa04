// Stand-in for the host platform's API, which can't be had here: only the members this library calls.
package com.ge.dspmicro.river.api;

import java.util.UUID;

/**
 * The outcome of one transfer.
 */
public interface TransferStatus {

    /**
     * Whether a transfer went through.
     */
    enum State {
        /** The transfer went through. */
        SUCCESSFUL,
        /** The transfer failed. */
        FAILED
    }

    /**
     * @return the transfer's id
     */
    UUID getTransferUuid();

    /**
     * @return the status code
     */
    int getStatusCode();

    /**
     * @return whether the transfer went through
     */
    State getState();

    /**
     * @return a message about the outcome, or null
     */
    String getMessage();
}
