/*
 * Sends one HTTP request with an empty body through a shared JDK HttpClient and returns the body
 * as text only on status 200. The one-second limit bounds both connecting and the whole request.
 * I/O errors, timeouts, malformed URIs and interrupts all give an empty Optional rather than an
 * exception.
 */
package software.amazon.codeguruprofilerjavaagent.profile.metadata;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Optional;

/**
 * Asks a metadata endpoint of the machine the application runs on, with a short timeout.
 */
final class MetadataEndpoint {
    private static final Duration TIMEOUT = Duration.ofSeconds(1);
    private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();

    private MetadataEndpoint() {
    }

    /**
     * @return the answer's body, or empty when the endpoint does not answer with 200
     */
    static Optional<String> fetch(final String method, final String uri, final String... headers) {
        try {
            final HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(uri)).timeout(TIMEOUT)
                    .method(method, HttpRequest.BodyPublishers.noBody());
            // headers are name then value in turn; the guard skips headers() when none are given,
            // and an odd count makes it throw IllegalArgumentException, which the catch below
            // turns into empty.
            if (headers.length > 0) {
                request.headers(headers);
            }
            final HttpResponse<String> response = CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
            return response.statusCode() == 200 ? Optional.of(response.body()) : Optional.empty();
        } catch (final IOException | IllegalArgumentException e) {
            return Optional.empty();
        } catch (final InterruptedException e) {
            // Sets the interrupt flag again, since the thrown InterruptedException cleared it, so
            // callers can still see the interrupt.
            Thread.currentThread().interrupt();
            return Optional.empty();
        }
    }
}
