package com.ge.dspmicro.websocketriver.send.impl;

import com.ge.dspmicro.httpclient.api.ClientConfigurationException;
import com.ge.dspmicro.httpclient.api.ITokenGetter;
import com.ge.dspmicro.river.api.IRiverStatusCallback;
import com.ge.dspmicro.river.api.RiverException;
import com.ge.dspmicro.river.api.TransferStatus;
import com.ge.dspmicro.websocketriver.send.api.IRiverRequestFormatter;
import com.ge.dspmicro.websocketriver.send.api.IWebSocketResponseHandler;
import com.ge.dspmicro.websocketriver.send.api.IWebSocketRiverConfig;
import com.ge.dspmicro.websocketriver.send.api.WebSocketRiverRequest;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.CloseReason;
import javax.websocket.DeploymentException;
import javax.websocket.PongMessage;
import javax.websocket.SendHandler;
import javax.websocket.SendResult;
import javax.websocket.Session;
import javax.websocket.WebSocketContainer;

import org.apache.http.HttpException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages in-flight WebSocket river requests.
 */
public class WebSocketRiverRequestManager implements Runnable {

    private static final String TIMESERIES_USER_TOKEN_SCOPE_SUFFIX = ".user";
    private static final String TIMESERIES_INGEST_TOKEN_SCOPE_SUFFIX = ".ingest";
    private static final String TIMESERIES_ZONES_TOKEN_SCOPE_PREFIX = "timeseries.zones.";
    private static final int THREAD_SLEEP_INTERVAL = 100; // don't scan till next interval
    private static final int MIN_THREAD_SLEEP_INTERVAL = 25; // don't scan right away

    private static Logger _logger =
            LoggerFactory.getLogger(WebSocketRiverRequestManager.class);

    private static WebSocketRiverResources _resources = WebSocketRiverResources.getInstance();

    private Map<UUID, Long> requests;
    private Long memUsage = new Long(0);
    // memUsage is reassigned on every update, so it cannot serve as its own lock
    private final Object memUsageLock = new Object();
    private volatile boolean stop;
    private Set<IRiverStatusCallback> callbacks;
    private String riverName;
    private IWebSocketResponseHandler responseHandler;
    private IWebSocketRiverConfig config;
    private WebSocketContainer clientContainer;
    private Session session;
    private Object sessionLock;
    private IRiverRequestFormatter formatter;
    private Thread timeoutThread;
    private ITokenGetter tokenGetter;

    /**
     * @param config IWebSocketRiverConfig to get basic configuration from
     * @param callbacks status callbacks registered with the river
     * @param formatter IRiverRequestFormatter used to format outgoing messages
     * @param container WebSocketContainer used to open the WebSocket session
     * @param tokenGetter used to get authorization tokens required to connect to Timeseries service
     */
    public WebSocketRiverRequestManager(IWebSocketRiverConfig config,
            Set<IRiverStatusCallback> callbacks, IRiverRequestFormatter formatter,
            WebSocketContainer container, ITokenGetter tokenGetter) {
        this.riverName = config.getName();
        this.requests = new ConcurrentHashMap<UUID, Long>();
        this.callbacks = callbacks;
        this.responseHandler = new PredixTimeSeriesServiceResponseHandler();
        this.config = config;
        this.sessionLock = new Object();
        this.formatter = formatter;
        this.clientContainer = container;
        this.tokenGetter = tokenGetter;
    }

    /**
     * Add a request to the manager and send the Web Socket requests.
     *
     * @param transferId ID of the particular request
     * @param request the Web Socket request
     * @throws {@link RiverException} If there was some error sending the request.
     */
    public void addRequest(UUID transferId, WebSocketRiverRequest request) {
        if (_logger.isDebugEnabled()) {
            _logger.debug(_resources.getString("WebSocketRiverRequestManager.adding_request",
                    transferId));
        }

        // If no destination Web Socket URL is configured, send() should not have been called.
        if (config.getDestinationUrl() == null || config.getDestinationUrl().isEmpty()) {
            throw new RiverException(_resources.getString(
                    "WebSocketRiverConfigImpl.config.emptyUrl"));
        }

        // Starts the timeout thread on the first request, before any connection attempt, so
        // requests marked -1 are still failed.
        this.start();

        // Opening under sessionLock keeps concurrent senders from opening two sessions.
        // invalidateSession takes the same lock when the endpoint reports a close.
        synchronized (sessionLock) {
            if (session == null || !session.isOpen()) {
                if (_logger.isDebugEnabled()) {
                    _logger.debug(_resources.getString(
                            "WebSocketRiverRequestManager.opening_session", transferId));
                }

                try {
                    this.establishSession();
                } catch (TimeoutException e) {
                    session = null;
                    throw new RiverException(_resources.getString(
                            "WebSocketRiverRequestManager.unable_to_connect"), e);
                } catch (InterruptedException e) {
                    session = null;
                    throw new RiverException(_resources.getString(
                            "WebSocketRiverRequestManager.connect_interrupted"), e);
                } catch (ExecutionException e) {
                    session = null;
                    throw new RiverException(_resources.getString(
                            "WebSocketRiverRequestManager.execution_exception", e.getMessage()), e);
                }

                // establishSession can return normally yet leave session null, so this is checked
                // separately.
                if (session == null) {
                    throw new RiverException(_resources.getString(
                            "WebSocketRiverRequestManager.error_connecting"));
                }
            }
        }

        if (WebSocketRiverRequest.WebSocketSendType.DATA.equals(request.getType())) {

            // If we would exceed the memory limit, mark the request so the timeout thread fails it.
            String requestBody = formatter.generateRequest(transferId, request.getData());

            // A request over the limit is still stored with -1, so the caller learns of the
            // failure through the status callbacks, not through an exception.
            // Usage is counted before the asynchronous send, and SizeBasedSendHandler releases
            // it when the send completes, whether it succeeded or not. The check and the count
            // share one lock, so concurrent senders can't all pass the check.
            boolean surpass;
            synchronized (memUsageLock) {
                surpass = wouldSurpassMemoryLimit(requestBody.length());
                if (!surpass) {
                    updateMemUsage(requestBody.length());
                }
            }
            if (surpass) {
                requests.put(transferId,-1L);
            } else {
                requests.put(transferId, request.getTimeout());
                session.getAsyncRemote().sendObject(requestBody,
                        new SizeBasedSendHandler(requestBody.length()));
            }
        } else if (WebSocketRiverRequest.WebSocketSendType.PING.equals(request.getType())) {
            try {

                // If we would exceed the memory limit, mark the request so the timeout thread fails it.
                if (wouldSurpassMemoryLimit(transferId.toString().length())) {
                    requests.put(transferId, -1L);
                    return;

                }
                // A UUID string is pure ASCII, so its character count equals its UTF-8 byte count.
                // handlePong decodes these same bytes back into the transfer id.
                ByteBuffer pingContents = ByteBuffer.wrap(transferId.toString().getBytes(StandardCharsets.UTF_8),
                        0, transferId.toString().length());

                session.getAsyncRemote().sendPing(pingContents);
            } catch (IllegalArgumentException | IOException e) {
                throw new RiverException(_resources.getString(
                        "WebSocketRiverRequestManager.could_not_send_ping"));
            }
        }
    }

    private void establishSession() throws InterruptedException,
        ExecutionException, TimeoutException {
        // Connecting runs on its own thread so it can be bounded by the configured timeout.
        // shutdownNow interrupts a connect that is still running after a timeout.
        ExecutorService executor  = Executors.newSingleThreadExecutor();

        Future<Object> future = executor.submit(new Callable<Object>() {

            @Override
            public Object call() throws Exception {
                openConnection();
                return null;
            }

        });

        try {
            future.get(this.config.getTimeout(), TimeUnit.MILLISECONDS);
        } finally {
            executor.shutdownNow();
        }
    }

    /**
     * Periodically expires old requests until stopped.
     */
    public void run() {
        while (requests != null && !stop) {
            Date iterationStart = new Date();
            //loop through requests and check if they are expired or not
            Set<UUID> currentRequests = requests.keySet();
            Iterator<UUID> currentRequestsIterator = currentRequests.iterator();
            while (currentRequestsIterator.hasNext()) {
                Date now = new Date();
                UUID requestId = currentRequestsIterator.next();
                // The stored value is an absolute deadline in milliseconds; -1 marks a request
                // refused for memory, so it always compares below the current time and is failed
                // on this same scan. A reply can remove the entry after next(), leaving null.
                Long requestTimeout = requests.get(requestId);
                if (requestTimeout != null && requestTimeout < now.getTime()) {
                    // -1100 reports a timeout or lost connection, and -1200 reports a memory
                    // refusal; neither is in the 2xx range, so finalizeRequest logs no completion.
                    int statusCode = -1100;
                    String message;
                    // A null session is reported as a connection failure even for requests marked
                    // -1, so that check comes first.
                    if (session == null) {
                        message = _resources.getString(
                            "WebSocketRiverRequestManager.unable_to_connect");
                    } else if (requestTimeout < 0) {
                        message = _resources.getString(
                                "WebSocketRiverRequestManager.insufficient_resources",
                                requestId);
                        statusCode = -1200;
                    } else {
                        message = _resources.getString(
                                "WebSocketRiverRequestManager.timed_out", requestId);
                    }
                    TransferStatus status = new WebSocketRiverTransferStatus(requestId, riverName,
                            statusCode,
                            message, TransferStatus.State.FAILED);
                    try {
                        finalizeRequest(status);
                    } catch (Exception e) {
                        _logger.warn(
                            "Error when finalizing request with ID: " + requestId.toString(),
                            e);
                    }
                }
            }
            Date iterationEnd = new Date();
            long elapsedTime = iterationEnd.getTime() - iterationStart.getTime();
            // Keeps every sleep at least 25 ms even when a scan runs long. For example, a 90 ms
            // scan would leave 10 ms, so elapsedTime is clamped to 75 and the thread sleeps 25 ms.
            if ((THREAD_SLEEP_INTERVAL - elapsedTime) < MIN_THREAD_SLEEP_INTERVAL) {
                elapsedTime = THREAD_SLEEP_INTERVAL - MIN_THREAD_SLEEP_INTERVAL;
            }

            //sleep for scan interval then scan again
            try {
                Thread.sleep(THREAD_SLEEP_INTERVAL - elapsedTime);
            } catch (InterruptedException e) {
                _logger.warn(_resources.getString("WebSocketRiverRequestManager.interrupted"));
            }
        }
    }

    /**
     * Call the open method of the client container to open the connection
     *
     */
    private void openConnection() {
        // A zone name and value are required both for the token scopes and for the connection
        // headers.
        if (config.getZoneHeaderName() == null || config.getZoneHeaderName().isEmpty() ||
                config.getZoneHeaderValue() == null || config.getZoneHeaderValue().isEmpty()) {
            throw new RiverException(_resources.getString(
                    "WebSocketRiverRequestManager.timeseries_zone_not_configured"));
        }

        String accessToken;

        try {
            // For zone value Z, this requests scopes "timeseries.zones.Z.ingest" and
            // "timeseries.zones.Z.user".
            List<String> scopes = Arrays.asList(
                TIMESERIES_ZONES_TOKEN_SCOPE_PREFIX + config.getZoneHeaderValue()
                    + TIMESERIES_INGEST_TOKEN_SCOPE_SUFFIX,
                TIMESERIES_ZONES_TOKEN_SCOPE_PREFIX + config.getZoneHeaderValue()
                    + TIMESERIES_USER_TOKEN_SCOPE_SUFFIX);
            accessToken = tokenGetter.getAccessToken(scopes);
        } catch (HttpException e) {
            throw new RiverException(_resources.getString(
                    "WebSocketSendImpl.unable_to_retrieve_token"), e);
        } catch (ClientConfigurationException e) {
            throw new RiverException(_resources.getString(
                    "WebSocketSendImpl.client_config_error"), e);
        }

        final ClientEndpointConfig cec = ClientEndpointConfig.Builder.create()
                .configurator(new PredixTimeSeriesServiceClientConfigurator(
                        config.getDestinationUrl(), config.getZoneHeaderName(),
                        config.getZoneHeaderValue(), accessToken))
                .build();
        try {
            if (_logger.isDebugEnabled()) {
                _logger.debug("Opening WebSocket connection to " + config.getDestinationUrl());
            }
            final URI uri = new URI(config.getDestinationUrl());
            // The connection runs with this code's own permissions, so callers higher on the stack
            // need no socket permission.
            AccessController.doPrivileged(new PrivilegedExceptionAction<Void>() {
                @Override
                public Void run() {
                    try {
                        session = clientContainer.connectToServer(
                                new WebSocketRiverResponseEndpoint(
                                        WebSocketRiverRequestManager.this), cec, uri);
                        return null;
                    } catch (IOException|DeploymentException e) {
                        // A RiverException is unchecked, so it escapes run() directly rather than
                        // being wrapped in a PrivilegedActionException.
                        throw new RiverException(e);
                    }
                }
            });
        } catch (PrivilegedActionException exc) {
            throw new RiverException(_resources.getString(
                    "WebSocketSendImpl.unable_to_open"),
                    exc.getCause());
        } catch (URISyntaxException uri_exc) {
            throw new RiverException(_resources.getString("WebSocketSendImpl.invalid_url",
                    config.getDestinationUrl()), uri_exc);
        }
    }

    /**
     * Updates status of request on successful delivery, and notifies callbacks.
     *
     * @param status status of the transfer
     */
    private void finalizeRequest(TransferStatus status) {
        if (status.getStatusCode() >= 200 && status.getStatusCode() < 300) {
            if (_logger.isDebugEnabled()) {
                _logger.debug(_resources.getString(
                        "WebSocketRiverRequestManager.transfer_complete",
                        status.getTransferUuid().toString()));
            }
        }

        // Callbacks are notified before removal; if one throws, the entry stays in the map and is
        // retried on the next scan.
        notifyCallbacks(status);
        requests.remove(status.getTransferUuid());
    }

    /**
     * Notifies all status callbacks of the given transfer status update.
     *
     * @param status status to be set on transfer
     */
    private void notifyCallbacks(TransferStatus status) {
        for (IRiverStatusCallback callback: callbacks) {
            callback.transferStatusChange(status);
        }
    }

    /**
     * Processes a web socket response that came in for one of our requests.
     * @param message message content of the response.
     */
    public void handleResponse(String message) {
        if (_logger.isDebugEnabled()) {
            _logger.debug(_resources.getString(
                    "WebSocketRiverRequestManager.response_received", message));
        }

        TransferStatus status = responseHandler.handleResponse(message, riverName);

        if (status instanceof WebSocketRiverTransferStatus) {
            // Responses for ids no longer tracked, such as ones that already timed out, are only
            // logged and never reach the callbacks twice.
            if (requests.containsKey(status.getTransferUuid())) {
                finalizeRequest(status);
            } else {
                _logger.warn(_resources.getString(
                        "WebSocketRiverRequestManager.unknown_id",
                        status.getTransferUuid().toString(),
                        status.getStatusCode()));
            }
        }
    }

    /**
     * Requests the river send manager to stop.
     */
    public void stop() {
        if (session != null) {
            try {
                if (_logger.isDebugEnabled()) {
                    _logger.debug(_resources.getString("WebSocketSendImpl.shutting_down"));
                }
                session.close(new CloseReason(CloseReason.CloseCodes.GOING_AWAY,
                        _resources.getString("WebSocketSendImpl.close.bundle_stopped")));
            } catch (IOException e) {
                _logger.error(_resources.getString("WebSocketSendImpl.unable_to_close"));
            }
        }

        // The flag is checked only between scans, so the thread can finish the current scan and
        // sleep once more before it exits.
        stop = true;
    }

    /**
     * start the manager's thread. The should only be done
     * after a successful config.
     */
    private synchronized void start() {
        // synchronized guarantees only one timeout thread per manager.
        if (this.timeoutThread == null) {
            this.timeoutThread = new Thread(this);
            this.timeoutThread.start();
        }
    }

    /**
     * Process request acknowledgement via pong message.
     *
     * @param pongMessage acknowledgement of ping message via pong response
     */
    public void handlePong(PongMessage pongMessage) {
        byte[] bytes = new byte[pongMessage.getApplicationData().remaining()];
        pongMessage.getApplicationData().get(bytes);
        String id = new String(bytes, StandardCharsets.UTF_8);

        // Any pong whose payload parses as a UUID is treated as a success, whether or not that id
        // is still tracked. A payload that is not a UUID makes fromString throw.
        TransferStatus status = new WebSocketRiverTransferStatus(
                UUID.fromString(id), riverName,
                200, null, TransferStatus.State.SUCCESSFUL);

        finalizeRequest(status);
    }

    /**
     * Resets the session so that it will be reopened the next time a
     * send happens. Used by WebSocketRiverResponseEndpoint to indicate that
     * the previous session is no longer valid.
     */
    public void invalidateSession() {
        synchronized (this.sessionLock) {
            this.session = null;
        }
    }

    /**
     * Update track of memory usage of outbound messages that have not been received. Will only
     * increase memory usage amount, so use an appropriately negative value.
     *
     * @param bytesUsed Will be added to present usage data, negative values for memory freed
     */
    void updateMemUsage(long bytesUsed) {
        synchronized (memUsageLock) {
            memUsage += bytesUsed;
        }
    }

    /**
     * Check whether updating memory usage would exceed the configured limits.
     *
     * @param bytes additional number of bytes to potentially use
     * @return true if the updated usage would surpass configured limits
     */
    private boolean wouldSurpassMemoryLimit(long bytes) {
        // A limit of zero or below disables the check.
        if (config.getMemoryLimit() > 0) {
            synchronized (memUsageLock) {
                // The limit is reached at equality. With a limit of 1000 and 900 in use, a
                // 100-byte message is refused.
                return ((memUsage + bytes) >= config.getMemoryLimit());
            }
        } else {
            return false;
        }
    }

    /**
     * Releases the tracked memory of a message once its send has completed.
     *
     */
    private class SizeBasedSendHandler implements SendHandler {
        private long size;

        /**
         * @param size number of bytes sent
         */
        public SizeBasedSendHandler(long size) {
            this.size = size;
        }

        @Override
        public void onResult(SendResult result) {
            // Runs on completion of every send, including failed ones, so usage never keeps bytes
            // for a finished send.
            updateMemUsage(-1*size);
        }
    }
}
