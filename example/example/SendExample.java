// The library's one example: it does a river's part (config, formatter, token getter, WebSocket
// container and a callback that prints) and sends one DATA request and one PING.
package example;

import com.ge.dspmicro.river.api.IRiverStatusCallback;
import com.ge.dspmicro.river.api.RiverException;
import com.ge.dspmicro.websocketriver.send.api.IRiverRequestFormatter;
import com.ge.dspmicro.websocketriver.send.api.IWebSocketRiverConfig;
import com.ge.dspmicro.websocketriver.send.api.WebSocketRiverRequest;
import com.ge.dspmicro.websocketriver.send.api.WebSocketRiverRequest.WebSocketSendType;
import com.ge.dspmicro.websocketriver.send.impl.WebSocketRiverRequestManager;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.websocket.ContainerProvider;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import standin.IngestionService;
import standin.SignInTokenGetter;

/**
 * Sends tag=value items to the ingestion service as one DATA request, then a PING.
 */
public final class SendExample {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private SendExample() {
    }

    /**
     * Prints both statuses; prints the error and exits non-zero if the river can't send.
     *
     * @param args the url, the zone, and tag=value items
     * @throws InterruptedException if interrupted while waiting for the statuses
     */
    public static void main(String[] args) throws InterruptedException {
        // Needs the URL, the zone and at least one item; exit code 2 keeps a usage error apart
        // from a failed send, which exits 1.
        if (args.length < 3) {
            System.err.println("usage: SendExample <url> <zone> <tag=value>...");
            System.exit(2);
        }
        // One count for each of the two requests; the callback counts down on every status it is
        // told of, whatever its state.
        CountDownLatch statuses = new CountDownLatch(2);
        IRiverStatusCallback printer = status -> {
            System.out.println(status.getTransferUuid() + " " + status.getState() + " "
                    + status.getStatusCode() + " " + status.getMessage());
            statuses.countDown();
        };
        // 1 << 20 is a memory limit of 1,048,576 bytes.
        WebSocketRiverRequestManager manager = new WebSocketRiverRequestManager(
                new Config(args[0], args[1], 1 << 20), Collections.singleton(printer),
                new Formatter(), ContainerProvider.getWebSocketContainer(),
                new SignInTokenGetter());
        // Both requests share one absolute deadline 10 s from now, so the 15 s wait below outlasts
        // it.
        long deadline = System.currentTimeMillis() + 10000;
        int exitCode;
        try {
            manager.addRequest(UUID.randomUUID(), new WebSocketRiverRequest(WebSocketSendType.DATA,
                    body(Arrays.copyOfRange(args, 2, args.length)), deadline));
            manager.addRequest(UUID.randomUUID(),
                    new WebSocketRiverRequest(WebSocketSendType.PING, null, deadline));
            // Exit 0 only means two statuses arrived within 15 s; either may still be FAILED.
            exitCode = statuses.await(15, TimeUnit.SECONDS) ? 0 : 1;
        } catch (RiverException e) {
            System.err.println(e.getMessage());
            exitCode = 1;
        }
        // Reached on both paths, so the manager is stopped before exiting.
        manager.stop();
        System.exit(exitCode);
    }

    /**
     * @param items tag=value items
     * @return the message body: one entry for each item, with one datapoint at the current time
     */
    public static byte[] body(String... items) {
        ArrayNode body = MAPPER.createArrayNode();
        for (String item : items) {
            // Limit 2 splits at the first '=' only. An item with no '=' throws
            // ArrayIndexOutOfBoundsException, and a value that is not a number throws
            // NumberFormatException.
            String[] tagValue = item.split("=", 2);
            // "temp=21.5" gives {"name":"temp","datapoints":[[<now in ms>,21.5,3]]}; the third
            // element is always 3.
            body.addObject().put("name", tagValue[0]).putArray("datapoints").addArray()
                    .add(System.currentTimeMillis()).add(Double.parseDouble(tagValue[1])).add(3);
        }
        return body.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The river's config: a 5 s connect timeout and the service's zone header.
     */
    public static class Config implements IWebSocketRiverConfig {

        private final String url;
        private final String zone;
        private final long memoryLimit;

        /**
         * @param url the service's WebSocket URL
         * @param zone the zone
         * @param memoryLimit the memory limit in bytes
         */
        public Config(String url, String zone, long memoryLimit) {
            this.url = url;
            this.zone = zone;
            this.memoryLimit = memoryLimit;
        }

        @Override
        public String getName() {
            return "example-river";
        }

        @Override
        public String getDestinationUrl() {
            return url;
        }

        @Override
        public long getTimeout() {
            // Fixed at 5000 ms, whatever the constructor was given.
            return 5000;
        }

        @Override
        public String getZoneHeaderName() {
            return IngestionService.ZONE_HEADER;
        }

        @Override
        public String getZoneHeaderValue() {
            return zone;
        }

        @Override
        public long getMemoryLimit() {
            return memoryLimit;
        }
    }

    /**
     * Wraps a request's body into the service's message, with the transfer id as messageId.
     */
    public static class Formatter implements IRiverRequestFormatter {

        @Override
        public String generateRequest(UUID transferId, byte[] data) {
            // The data goes in unquoted, so the message is JSON only if the data already is. The
            // reply handler reads messageId back as the transfer id.
            return "{\"messageId\":\"" + transferId + "\",\"body\":"
                    + new String(data, StandardCharsets.UTF_8) + "}";
        }
    }
}
