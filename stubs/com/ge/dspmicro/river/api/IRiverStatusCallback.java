// Stand-in for the host platform's API, which can't be had here: only the members this library calls.
package com.ge.dspmicro.river.api;

/**
 * Told of each transfer's outcome.
 */
public interface IRiverStatusCallback {

    /**
     * @param status the transfer's new status
     */
    void transferStatusChange(TransferStatus status);
}
