package com.ge.dspmicro.websocketriver.send.api;

import java.util.UUID;

/**
 * Formats the data of a request into the message sent.
 */
public interface IRiverRequestFormatter {

    /**
     * @param transferId the request's transfer id
     * @param data the request's payload
     * @return the message to send
     */
    String generateRequest(UUID transferId, byte[] data);
}
