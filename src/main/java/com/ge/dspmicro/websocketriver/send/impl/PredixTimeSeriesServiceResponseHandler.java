/*
 * Turns one service reply into a transfer status. The reply is parsed as JSON, and if its
 * statusCode is a JSON integer, a status is built for the UUID in messageId: SUCCESSFUL for 200 to
 * 299 and FAILED for any other code, with the whole reply kept as the message. Any other reply
 * gives null after a warning. That covers text that isn't JSON, a statusCode that is missing or
 * not an integer, and a messageId that isn't a UUID.
 */
package com.ge.dspmicro.websocketriver.send.impl;

import com.ge.dspmicro.river.api.TransferStatus;
import com.ge.dspmicro.websocketriver.send.api.IWebSocketResponseHandler;

import java.io.IOException;
import java.util.UUID;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the time-series ingestion service's replies,
 * {"messageId":"&lt;transfer id&gt;","statusCode":&lt;n&gt;}.
 */
public class PredixTimeSeriesServiceResponseHandler implements IWebSocketResponseHandler {

    private static final Logger _logger =
            LoggerFactory.getLogger(PredixTimeSeriesServiceResponseHandler.class);

    private static final WebSocketRiverResources _resources =
            WebSocketRiverResources.getInstance();

    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Override
    public TransferStatus handleResponse(String message, String riverName) {
        try {
            JsonNode reply = MAPPER.readTree(message);
            // path gives a missing node instead of null, so a reply with no statusCode falls
            // through to the warning; a quoted code such as "202" is textual and fails isInt too.
            JsonNode statusCode = reply.path("statusCode");
            if (statusCode.isInt()) {
                int code = statusCode.intValue();
                // A messageId that is absent or not a UUID makes UUID.fromString throw
                // IllegalArgumentException, caught below.
                return new WebSocketRiverTransferStatus(
                        UUID.fromString(reply.path("messageId").asText()), riverName, code, message,
                        code >= 200 && code < 300 ? TransferStatus.State.SUCCESSFUL
                                : TransferStatus.State.FAILED);
            }
        } catch (IOException | IllegalArgumentException e) {
            // Not the service's JSON, or no UUID as messageId: warned of below.
        }
        // Reached both after a caught exception and after valid JSON without an integer
        // statusCode.
        _logger.warn(_resources.getString(
                "PredixTimeSeriesServiceResponseHandler.invalid_response", message));
        return null;
    }
}
