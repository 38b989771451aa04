package com.ge.dspmicro.websocketriver.send.impl;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * The WebSocket river's messages, from its resource bundle.
 */
public final class WebSocketRiverResources {

    /**
     * Built when the class loads, so a missing bundle fails class initialization.
     */
    private static final WebSocketRiverResources INSTANCE = new WebSocketRiverResources();

    private final ResourceBundle bundle =
            ResourceBundle.getBundle("com.ge.dspmicro.websocketriver.send.impl.messages");

    private WebSocketRiverResources() {
    }

    /**
     * @return the one instance
     */
    public static WebSocketRiverResources getInstance() {
        return INSTANCE;
    }

    /**
     * @param key the message's key
     * @param args the values put into the message
     * @return the message
     */
    public String getString(String key, Object... args) {
        // A key missing from the bundle throws MissingResourceException.
        return MessageFormat.format(bundle.getString(key), args);
    }
}
