// Stand-in for the firmware server (which cannot be had here). This is a test stand-in:
// GET /info answers an info page whose fourth line is the newest bb_PROJECT_M.N.BBB.bin of the
// folder followed by "<br>" (404 when the folder has none); GET /NAME serves that file.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FirmwareServer {
    private final File folder;
    private final HttpServer server;

    public FirmwareServer(File folder, String bindAddress, int port) {
        this.folder = folder;
        try {
            server = HttpServer.create(new InetSocketAddress(bindAddress, port), 0);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        server.createContext("/", this::handle);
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

    /** M.N.BBB of bb_PROJECT_M.N.BBB.bin, or null when the name does not have that form. */
    static int[] version(String name) {
        if (!name.startsWith("bb_") || !name.endsWith(".bin")) return null;
        String[] v = name.substring(name.lastIndexOf('_') + 1, name.length() - 4).split("\\.");
        try {
            return new int[] {Integer.parseInt(v[0]), Integer.parseInt(v[1]), Integer.parseInt(v[2])};
        } catch (RuntimeException e) {
            return null;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring(1);
        if (name.equals("info")) {
            String newest = null;
            int[] best = null;
            String[] names = folder.list();
            for (String n : names == null ? new String[0] : names) {
                int[] v = version(n);
                if (v != null && (best == null || java.util.Arrays.compare(v, best) > 0)) {
                    best = v;
                    newest = n;
                }
            }
            if (newest == null) send(ex, 404, "no firmware\n".getBytes(StandardCharsets.UTF_8));
            else send(ex, 200, ("<html>\n<body>\nfirmware<br>\n" + newest + "<br>\n</body>\n</html>\n")
                    .getBytes(StandardCharsets.UTF_8));
            return;
        }
        File f = new File(folder, name);
        if (f.isFile()) send(ex, 200, Files.readAllBytes(f.toPath()));
        else send(ex, 404, "not found\n".getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) {
        if (args.length < 1) {
            System.err.println("usage: FirmwareServer folder [port]");
            System.exit(2);
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8081;
        FirmwareServer s = new FirmwareServer(new File(args[0]), "127.0.0.1", port);
        s.start();
        System.out.println("firmware server stand-in on 127.0.0.1:" + s.port() + " serving " + args[0]);
    }
}
