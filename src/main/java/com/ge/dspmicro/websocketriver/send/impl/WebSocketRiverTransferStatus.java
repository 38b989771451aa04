package com.ge.dspmicro.websocketriver.send.impl;

import com.ge.dspmicro.river.api.TransferStatus;

import java.util.UUID;

/**
 * The status of a WebSocket river transfer.
 */
public class WebSocketRiverTransferStatus implements TransferStatus {

    private final UUID transferId;
    private final String riverName;
    private final int statusCode;
    private final String message;
    /**
     * Stored as given: the constructor neither derives the state from statusCode nor checks that
     * the two agree.
     */
    private final State state;

    /**
     * @param transferId the transfer's id
     * @param riverName the river's name
     * @param statusCode the status code
     * @param message a message about the outcome, or null
     * @param state whether the transfer went through
     */
    public WebSocketRiverTransferStatus(UUID transferId, String riverName, int statusCode,
            String message, State state) {
        this.transferId = transferId;
        this.riverName = riverName;
        this.statusCode = statusCode;
        this.message = message;
        this.state = state;
    }

    @Override
    public UUID getTransferUuid() {
        return transferId;
    }

    @Override
    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public State getState() {
        return state;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
