package com.ge.dspmicro.websocketriver.send.impl;

import com.ge.dspmicro.river.api.RiverException;

import javax.websocket.CloseReason;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.PongMessage;
import javax.websocket.Session;

import org.eclipse.jetty.websocket.api.UpgradeException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the response to a Web Socket request, similar to a callback.
 */
public class WebSocketRiverResponseEndpoint extends Endpoint {

    private static final WebSocketRiverResources _resources =
            WebSocketRiverResources.getInstance();

    private static final Logger _logger =
            LoggerFactory.getLogger(WebSocketRiverResponseEndpoint.class);

    private WebSocketRiverRequestManager manager;

    /**
     * @param manager the callback will be used for reporting transfer completion
     * which class operates on
     */
    public WebSocketRiverResponseEndpoint(WebSocketRiverRequestManager manager) {
        this.manager =  manager;
    }

    @Override
    public void onOpen(Session session, EndpointConfig cfg) {
        _logger.info(_resources.getString("WebSocketRiverResponseEndpoint.connection_opened",
                session.getRequestURI().toString()));

        //Set up handler for messages
        session.addMessageHandler(new MessageHandler.Whole<String>() {
            /**
             * Notify the request manager that the response has arrived
             */
            @Override
            public void onMessage(String s) {
                //NOTE: The ID used for tracking is passed via the Timeseries
                //service in this response.
                manager.handleResponse(s);
            }
        });

        //Set up handler for pong messages
        session.addMessageHandler(new MessageHandler.Whole<PongMessage>() {
            /**
             * Notify the request manager that the ping has been acknowledged
             */
            @Override
            public void onMessage(PongMessage pongMessage) {
                //NOTE: The ID used for pong message tracking is passed via ping and
                //acknowledged in this pong response.
                manager.handlePong(pongMessage);
            }
        });
    }

    @Override
    public void onClose(Session session, CloseReason reason) {
        _logger.info(_resources.getString("WebSocketRiverResponseEndpoint.connection_closed",
                 session.getRequestURI().toString(), reason.getReasonPhrase(),
                 reason.getCloseCode().getCode()));
        // Clearing the session makes the next addRequest open a new connection. Requests still
        // pending on the old session are left to time out.
        manager.invalidateSession();

    }

    @Override
    public void onError(Session session, Throwable err) {
        // Upgrade failures usually mean the handshake was rejected, so the HTTP status code is
        // included in the message.
        if (err instanceof UpgradeException) {

            //Throw a RiverException so that a log message gets written
            UpgradeException ue = (UpgradeException) err;
            throw new RiverException(_resources.getString(
                    "WebSocketRiverResponseEndpoint.upgrade_error",
                    ue.getResponseStatusCode()), ue);
        } else {

            //Just log the error.  The Timeseries service will send an appropriate
            //error message if there is one.  Otherwise, the send will time out.
           _logger.warn(_resources.getString(
                   "WebSocketRiverResponseEndpoint.connection_error", err));
        }
    }
}
