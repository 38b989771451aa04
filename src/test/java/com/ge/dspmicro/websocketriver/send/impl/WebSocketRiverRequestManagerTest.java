/*
 * Runs WebSocketRiverRequestManager against an IngestionService on a free local port. Each test
 * builds a manager whose only status callback queues every status, adds requests, and then polls
 * that queue for the expected transfer id, state and code. The cases are data acknowledged or
 * refused, ping and pong, deadline and memory-limit failures (codes -1100 and -1200), refused
 * handshakes, reconnecting after a restart, the close sent on stop, and replies that match no
 * request. Every test keeps its manager in the field so that stopAll can stop it before the
 * service.
 */
package com.ge.dspmicro.websocketriver.send.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ge.dspmicro.httpclient.api.ITokenGetter;
import com.ge.dspmicro.river.api.RiverException;
import com.ge.dspmicro.river.api.TransferStatus;
import com.ge.dspmicro.river.api.TransferStatus.State;
import com.ge.dspmicro.websocketriver.send.api.IRiverRequestFormatter;
import com.ge.dspmicro.websocketriver.send.api.WebSocketRiverRequest;
import com.ge.dspmicro.websocketriver.send.api.WebSocketRiverRequest.WebSocketSendType;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.websocket.ContainerProvider;

import example.SendExample;
import org.apache.http.HttpException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import standin.IngestionService;
import standin.SignInTokenGetter;

public class WebSocketRiverRequestManagerTest {

    private static final IRiverRequestFormatter FORMATTER = new SendExample.Formatter();
    private static final ITokenGetter TOKENS = new SignInTokenGetter();

    /**
     * Filled from the callback's threads; the blocking queue lets the test thread wait with a
     * timeout.
     */
    private final BlockingQueue<TransferStatus> statuses = new LinkedBlockingQueue<>();
    private IngestionService service;
    private String url;
    private WebSocketRiverRequestManager manager;

    @Before
    public void startService() throws Exception {
        // Port 0 asks for a free port; start returns the real one and reuses it when called again,
        // which the restart test relies on.
        service = new IngestionService(0, "zone1");
        url = "ws://127.0.0.1:" + service.start() + "/v1/stream/messages";
    }

    @After
    public void stopAll() throws Exception {
        manager.stop();
        service.stop();
    }

    /**
     * Also stores the manager in the field, so stopAll stops the last one built; tests that build
     * more than one stop the earlier ones themselves.
     */
    private WebSocketRiverRequestManager manager(String destination, String zone, long memoryLimit,
            IRiverRequestFormatter formatter, ITokenGetter tokenGetter) {
        manager = new WebSocketRiverRequestManager(
                new SendExample.Config(destination, zone, memoryLimit),
                Collections.singleton(statuses::add), formatter,
                ContainerProvider.getWebSocketContainer(), tokenGetter);
        return manager;
    }

    private WebSocketRiverRequestManager manager() {
        // A memory limit of 0 means no limit.
        return manager(url, "zone1", 0, FORMATTER, TOKENS);
    }

    private static WebSocketRiverRequest request(WebSocketSendType type, String body, long wait) {
        return new WebSocketRiverRequest(type, body.getBytes(StandardCharsets.UTF_8),
                System.currentTimeMillis() + wait);
    }

    private static WebSocketRiverRequest data(String... items) {
        return new WebSocketRiverRequest(WebSocketSendType.DATA, SendExample.body(items),
                System.currentTimeMillis() + 5000);
    }

    private void assertStatus(UUID id, State state, int statusCode) throws InterruptedException {
        // A null here means no status came within 5 seconds.
        TransferStatus status = statuses.poll(5, TimeUnit.SECONDS);
        assertNotNull(status);
        assertEquals(id, status.getTransferUuid());
        assertEquals(state, status.getState());
        assertEquals(statusCode, status.getStatusCode());
    }

    @Test
    public void dataIsAcknowledgedOrRefusedByTheService() throws Exception {
        UUID sent = UUID.randomUUID();
        manager().addRequest(sent, data("temp=21.5", "pressure=1.2"));
        assertStatus(sent, State.SUCCESSFUL, 202);
        // Points arrive in item order as "zone tag time value".
        assertTrue(service.points.poll().startsWith("zone1 temp "));
        assertTrue(service.points.poll().endsWith(" 1.2"));

        UUID refused = UUID.randomUUID();
        // The entry has no datapoints array, so the service replies 400 and the transfer is
        // expected to fail with that code.
        manager.addRequest(refused, request(WebSocketSendType.DATA, "[{\"name\":\"temp\"}]", 5000));
        assertStatus(refused, State.FAILED, 400);
    }

    @Test
    public void pongAcknowledgesPing() throws Exception {
        UUID ping = UUID.randomUUID();
        manager().addRequest(ping, request(WebSocketSendType.PING, "", 5000));
        assertStatus(ping, State.SUCCESSFUL, 200);
    }

    @Test
    public void requestsFailPastTheirDeadlineOrTheMemoryLimit() throws Exception {
        UUID unanswered = UUID.randomUUID();
        // The service can't find a messageId in "not json" and never replies, so the request runs
        // past its 200 ms deadline and is expected to fail with -1100.
        manager(url, "zone1", 0, (id, data) -> "not json", TOKENS)
                .addRequest(unanswered, request(WebSocketSendType.DATA, "", 200));
        assertStatus(unanswered, State.FAILED, -1100);
        // Stopped here because the next manager call overwrites the field.
        manager.stop();

        UUID tooLarge = UUID.randomUUID();
        // A 10-byte limit is below the size of this formatted message, so it is expected to fail
        // with -1200 and no point reaches the service.
        manager(url, "zone1", 10, FORMATTER, TOKENS).addRequest(tooLarge, data("temp=21.5"));
        assertStatus(tooLarge, State.FAILED, -1200);
        assertTrue(service.points.isEmpty());
    }

    @Test
    public void aReplyDuringTheScanLeavesLaterRequestsTimingOut() throws Exception {
        // Failing one request replies to the other, which the scan has already passed to next().
        UUID first = UUID.randomUUID();
        UUID second = UUID.randomUUID();
        // The callback calls back into this manager's handleResponse; the manager field is already
        // set by the time any status arrives.
        manager = new WebSocketRiverRequestManager(new SendExample.Config(url, "zone1", 0),
                Collections.singleton(status -> {
                    statuses.add(status);
                    if (status.getState() == State.FAILED) {
                        UUID other = first.equals(status.getTransferUuid()) ? second : first;
                        manager.handleResponse(
                                "{\"messageId\":\"" + other + "\",\"statusCode\":202}");
                    }
                }), (id, data) -> "not json", ContainerProvider.getWebSocketContainer(), TOKENS);
        // Both requests share one 1 s deadline, and neither gets a reply from the service.
        WebSocketRiverRequest late = request(WebSocketSendType.DATA, "", 1000);
        manager.addRequest(first, late);
        manager.addRequest(second, late);
        assertEquals(-1100, statuses.poll(5, TimeUnit.SECONDS).getStatusCode());
        assertEquals(202, statuses.poll(5, TimeUnit.SECONDS).getStatusCode());

        UUID third = UUID.randomUUID();
        // Checks that deadlines are still enforced after the reply that came in during the scan.
        manager.addRequest(third, request(WebSocketSendType.DATA, "", 200));
        assertStatus(third, State.FAILED, -1100);
    }

    @Test
    public void refusedConnectionsThrowAndReachNoCallback() throws Exception {
        // An empty URL, an empty or wrong zone that fails the service's zone check, and a token
        // getter that throws are each expected to make addRequest throw RiverException.
        assertRefused(manager("", "zone1", 0, FORMATTER, TOKENS));
        assertRefused(manager(url, "", 0, FORMATTER, TOKENS));
        assertRefused(manager(url, "zone2", 0, FORMATTER, TOKENS));
        assertRefused(manager(url, "zone1", 0, FORMATTER, scopes -> {
            throw new HttpException("sign-in service down");
        }));
        // Waits briefly to show that no refused request produced a status.
        assertNull(statuses.poll(300, TimeUnit.MILLISECONDS));
    }

    private void assertRefused(WebSocketRiverRequestManager refusing) {
        try {
            refusing.addRequest(UUID.randomUUID(), data("temp=21.5"));
            fail("no RiverException");
        } catch (RiverException expected) {
            // Each refusing manager is stopped here, since the field holds only the last one.
            refusing.stop();
        }
    }

    @Test
    public void reconnectsAfterTheServiceRestarts() throws Exception {
        UUID first = UUID.randomUUID();
        manager().addRequest(first, data("temp=21.5"));
        assertStatus(first, State.SUCCESSFUL, 202);
        // The service restarts on the same port, so the second request needs a new session.
        service.stop();
        service.start();

        UUID second = UUID.randomUUID();
        manager.addRequest(second, data("temp=22.5"));
        assertStatus(second, State.SUCCESSFUL, 202);
    }

    @Test
    public void stopClosesTheSessionGoingAway() throws Exception {
        manager().addRequest(UUID.randomUUID(), request(WebSocketSendType.PING, "", 5000));
        manager.stop();
        // 1001 is the WebSocket "going away" close code; the service records each close as code
        // and reason.
        assertEquals("1001 River stopped", service.closes.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void unknownOrGarbledRepliesReachNoCallback() {
        // A well-formed reply for an unknown id, a non-UUID messageId and non-JSON text should
        // each give no callback.
        manager().handleResponse("{\"messageId\":\"" + UUID.randomUUID() + "\",\"statusCode\":202}");
        manager.handleResponse("{\"messageId\":\"not-a-uuid\",\"statusCode\":202}");
        manager.handleResponse("garbled");
        assertTrue(statuses.isEmpty());
    }
}
