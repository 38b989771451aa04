// Stand-in for the time-series ingestion service, which can't be had here: a WebSocket server on
// 127.0.0.1 that checks the handshake's bearer and zone headers, keeps and prints the points of each
// message, acknowledges it with the message's id, and keeps each close's code and reason.
package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.eclipse.jetty.websocket.server.WebSocketHandler;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

/**
 * The ingestion service's stand-in, at ws://127.0.0.1:&lt;port&gt;/v1/stream/messages.
 */
public class IngestionService {

    /** The handshake header that names the zone. */
    public static final String ZONE_HEADER = "Zone-Id";

    private static final String PATH = "/v1/stream/messages";
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** Each point kept, as "zone tag time value". */
    public final BlockingQueue<String> points = new LinkedBlockingQueue<>();

    /** Each close, as "code reason". */
    public final BlockingQueue<String> closes = new LinkedBlockingQueue<>();

    private final String zone;
    private int port;
    private Server server;

    /**
     * @param port the port to listen on; 0 for a free one
     * @param zone the zone served
     */
    public IngestionService(int port, String zone) {
        this.port = port;
        this.zone = zone;
    }

    /**
     * Starts listening, on the same port as before when started again.
     *
     * @return the port listened on
     * @throws Exception if the server can't start
     */
    public int start() throws Exception {
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);
        server.setHandler(new WebSocketHandler() {
            @Override
            public void configure(WebSocketServletFactory factory) {
                factory.setCreator((request, response) -> {
                    try {
                        String auth = request.getHeader("Authorization");
                        if (!PATH.equals(request.getRequestURI().getPath())) {
                            response.sendError(404, "No such path");
                        } else if (auth == null || !auth.startsWith("Bearer ")) {
                            response.sendError(401, "No bearer token");
                        } else if (!zone.equals(request.getHeader(ZONE_HEADER))) {
                            response.sendError(403, "Zone not served");
                        } else {
                            return new Socket();
                        }
                    } catch (IOException e) {
                        System.out.println("could not refuse the handshake: " + e);
                    }
                    return null;
                });
            }
        });
        server.start();
        port = connector.getLocalPort();
        return port;
    }

    /**
     * Stops listening.
     *
     * @throws Exception if the server can't stop
     */
    public void stop() throws Exception {
        server.stop();
    }

    /**
     * Serves until the process is ended.
     *
     * @param args the port and the zone served
     * @throws Exception if the server can't start
     */
    public static void main(String[] args) throws Exception {
        IngestionService service = new IngestionService(Integer.parseInt(args[0]), args[1]);
        System.out.println("serving zone " + args[1] + " at ws://127.0.0.1:" + service.start() + PATH);
        service.server.join();
    }

    private class Socket extends WebSocketAdapter {

        @Override
        public void onWebSocketText(String text) {
            JsonNode message;
            try {
                message = MAPPER.readTree(text);
            } catch (IOException e) {
                message = MAPPER.missingNode();
            }
            String id = message.path("messageId").textValue();
            if (id == null) {
                System.out.println("no reply to: " + text);
                return;
            }
            JsonNode body = message.path("body");
            boolean valid = body.isArray();
            List<String> found = new ArrayList<>();
            for (JsonNode entry : body) {
                JsonNode datapoints = entry.path("datapoints");
                valid &= entry.path("name").isTextual() && datapoints.isArray();
                for (JsonNode point : datapoints) {
                    valid &= point.isArray();
                    found.add(zone + " " + entry.path("name").asText() + " "
                            + point.path(0).asText() + " " + point.path(1).asText());
                }
            }
            if (valid) {
                for (String point : found) {
                    System.out.println("point " + point);
                    points.add(point);
                }
            }
            String reply = MAPPER.createObjectNode().put("messageId", id)
                    .put("statusCode", valid ? 202 : 400).toString();
            System.out.println("reply " + reply);
            getRemote().sendStringByFuture(reply);
        }

        @Override
        public void onWebSocketClose(int statusCode, String reason) {
            System.out.println("closed " + statusCode + " " + reason);
            closes.add(statusCode + " " + reason);
        }
    }
}
