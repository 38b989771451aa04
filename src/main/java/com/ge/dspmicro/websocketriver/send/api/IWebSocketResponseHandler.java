package com.ge.dspmicro.websocketriver.send.api;

import com.ge.dspmicro.river.api.TransferStatus;

/**
 * Reads the service's replies.
 */
public interface IWebSocketResponseHandler {

    /**
     * @param message the reply
     * @param riverName the river's name
     * @return the status the reply gives, or null if it gives none
     */
    TransferStatus handleResponse(String message, String riverName);
}
