package com.ge.dspmicro.websocketriver.send.api;

/**
 * Configuration of a WebSocket river.
 */
public interface IWebSocketRiverConfig {

    /**
     * @return the river's name
     */
    String getName();

    /**
     * @return the WebSocket URL that data is sent to
     */
    String getDestinationUrl();

    /**
     * @return how long opening a session may take, in milliseconds
     */
    long getTimeout();

    /**
     * @return the name of the zone header
     */
    String getZoneHeaderName();

    /**
     * @return the zone sent in the zone header
     */
    String getZoneHeaderValue();

    /**
     * @return the bytes that unacknowledged messages may hold; 0 or less for no limit
     */
    long getMemoryLimit();
}
