package com.ge.dspmicro.websocketriver.send.api;

/**
 * One request to send over the WebSocket river.
 */
public class WebSocketRiverRequest {

    /**
     * What a request sends.
     */
    public enum WebSocketSendType {
        /** A data message, formatted by the river's formatter. */
        DATA,
        /** A ping holding the transfer id. */
        PING
    }

    private final WebSocketSendType type;
    private final byte[] data;
    private final long timeout;

    /**
     * @param type what the request sends
     * @param data the payload handed to the formatter
     * @param timeout the deadline, in epoch milliseconds
     */
    public WebSocketRiverRequest(WebSocketSendType type, byte[] data, long timeout) {
        this.type = type;
        // Stored without a copy, so changing the array after construction can change what is sent.
        this.data = data;
        // An absolute deadline, not a duration: for example, System.currentTimeMillis() + 5000.
        this.timeout = timeout;
    }

    /**
     * @return what the request sends
     */
    public WebSocketSendType getType() {
        return type;
    }

    /**
     * @return the payload handed to the formatter
     */
    public byte[] getData() {
        return data;
    }

    /**
     * @return the deadline, in epoch milliseconds
     */
    public long getTimeout() {
        return timeout;
    }
}
