/*
 * Pins the handler's range and rejections: the edges of the 2xx range, a quoted code, a reply
 * without messageId and non-JSON text.
 */
package com.ge.dspmicro.websocketriver.send.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ge.dspmicro.river.api.TransferStatus;

import java.util.UUID;

import org.junit.Test;

public class PredixTimeSeriesServiceResponseHandlerTest {

    private final PredixTimeSeriesServiceResponseHandler handler =
            new PredixTimeSeriesServiceResponseHandler();

    /**
     * The code is spliced in raw, so passing "\"202\"" yields a JSON string, not a number.
     */
    private TransferStatus reply(UUID id, String statusCode) {
        return handler.handleResponse(
                "{\"messageId\":\"" + id + "\",\"statusCode\":" + statusCode + "}", "river");
    }

    @Test
    public void onlyA2xxReplySucceedsAndOnlyTheServiceJsonGivesAStatus() {
        UUID id = UUID.randomUUID();
        // 299 is the top of the successful range; 300 and 199 sit just outside it.
        assertEquals(TransferStatus.State.SUCCESSFUL, reply(id, "299").getState());
        assertEquals(id, reply(id, "299").getTransferUuid());
        assertEquals(TransferStatus.State.FAILED, reply(id, "300").getState());
        assertEquals(TransferStatus.State.FAILED, reply(id, "199").getState());
        assertNull(reply(id, "\"202\""));
        // No messageId means UUID.fromString fails, so no status.
        assertNull(handler.handleResponse("{\"statusCode\":202}", "river"));
        assertNull(handler.handleResponse("<html>", "river"));
    }
}
