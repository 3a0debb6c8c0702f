// Stand-in for the EC2 instance metadata service (IMDSv2) and the ECS task metadata endpoint, which can't be had here:
// a small HTTP server on 127.0.0.1 whose answers come from its command line.
// java -cp target/classes metadata.MetadataService <port> <instance-id> <instance-type> [<task-arn>]
package metadata;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class MetadataService {
    private MetadataService() {
    }

    public static void main(final String[] args) throws IOException {
        final HttpServer server = start(Integer.parseInt(args[0]), args[1], args[2], args.length > 3 ? args[3] : null);
        System.out.println("Metadata stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Serves the EC2 answers, and the ECS task metadata under {@code /task} when a task ARN is given. */
    public static HttpServer start(final int port, final String instanceId, final String instanceType,
                                   final String taskArn) throws IOException {
        final String token = UUID.randomUUID().toString();
        final Map<String, String> answers = new HashMap<>();
        answers.put("PUT /latest/api/token", token);
        answers.put("GET /latest/meta-data/instance-id", instanceId);
        answers.put("GET /latest/meta-data/instance-type", instanceType);
        if (taskArn != null) {
            answers.put("GET /task", "{\"TaskARN\":\"" + taskArn + "\"}");
        }
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            String answer = answers.get(exchange.getRequestMethod() + " " + path);
            if (path.startsWith("/latest/meta-data/")
                    && !token.equals(exchange.getRequestHeaders().getFirst("X-aws-ec2-metadata-token"))) {
                answer = null;
            }
            final byte[] body = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }
}
