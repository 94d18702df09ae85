// Stand-in for the app store's page of the app (which cannot be had here). This is a test
// stand-in: any GET answers a small HTML page carrying the version it was started with in
// <div itemprop="softwareVersion"> VERSION </div>.
package stubs;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class StorePage {
    private final HttpServer server;

    public StorePage(String version, String bindAddress, int port) {
        byte[] page = ("<html>\n<head><title>Store</title></head>\n<body>\n"
                + "<div itemprop=\"softwareVersion\"> " + version + " </div>\n</body>\n</html>\n")
                .getBytes(StandardCharsets.UTF_8);
        try {
            server = HttpServer.create(new InetSocketAddress(bindAddress, port), 0);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        server.createContext("/", ex -> {
            ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            ex.sendResponseHeaders(200, page.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(page);
            }
        });
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) {
        if (args.length < 1) {
            System.err.println("usage: StorePage version [port]");
            System.exit(2);
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8082;
        StorePage s = new StorePage(args[0], "127.0.0.1", port);
        s.start();
        System.out.println("store page stand-in on 127.0.0.1:" + s.port() + " (version " + args[0] + ")");
    }
}
