package zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An HTTP server on this machine for tests, at a port the track arrays name: it answers fixed
 * bodies at paths and counts the requests.
 */
final class LocalServer implements AutoCloseable {
    final HttpServer server;
    final AtomicInteger requests = new AtomicInteger();

    LocalServer(final int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.start();
    }

    LocalServer serve(final String path, final int status, final String contentType, final byte[] body) {
        server.createContext(path, exchange -> {
            requests.incrementAndGet();
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        return this;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
