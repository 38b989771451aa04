package com.ge.dspmicro.websocketriver.send.impl;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.websocket.ClientEndpointConfig;

/**
 * Adds the zone, bearer token and origin headers to the WebSocket handshake.
 */
public class PredixTimeSeriesServiceClientConfigurator extends ClientEndpointConfig.Configurator {

    private final String url;
    private final String zoneHeaderName;
    private final String zoneHeaderValue;
    private final String accessToken;

    /**
     * @param url the destination URL, sent as the origin
     * @param zoneHeaderName the name of the zone header
     * @param zoneHeaderValue the zone
     * @param accessToken the bearer token
     */
    public PredixTimeSeriesServiceClientConfigurator(String url, String zoneHeaderName,
            String zoneHeaderValue, String accessToken) {
        this.url = url;
        this.zoneHeaderName = zoneHeaderName;
        this.zoneHeaderValue = zoneHeaderValue;
        this.accessToken = accessToken;
    }

    @Override
    public void beforeRequest(Map<String, List<String>> headers) {
        // put replaces any header of the same name already in the handshake.
        headers.put(zoneHeaderName, Collections.singletonList(zoneHeaderValue));
        // A null token is sent as "Bearer null".
        headers.put("Authorization", Collections.singletonList("Bearer " + accessToken));
        headers.put("Origin", Collections.singletonList(url));
    }
}
