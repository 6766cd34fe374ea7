// Stand-in for the model download host: a small HTTP file server on 127.0.0.1:18431 that serves
// the stand-in model files of stubs/models in the pieces src/main/assets/web/engines.json lists
// (GET /<file>/part<i>, partBytes 16384), with Range requests answered by 206 and Content-Range.
// For trying faults it can cut a piece short once (-Dmodelhost.cut) or spoil a file (-Dmodelhost.bad).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ModelHost {
    public static final int PORT = 18431;
    public static final int PART_BYTES = 16384;
    private static final Pattern PATH = Pattern.compile("^/([A-Za-z0-9._-]+)/part(\\d+)$");
    private static final Pattern RANGE = Pattern.compile("^bytes=(\\d+)-(\\d*)$");
    private static HttpServer server;
    private static final java.util.Set<String> CUT = java.util.concurrent.ConcurrentHashMap.newKeySet();

    private ModelHost() {}

    /** Starts the host once per process, serving the files of dir. */
    public static synchronized void start(File dir) throws IOException {
        if (server != null) return;
        HttpServer s;
        try {
            s = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 16);
        } catch (java.net.BindException served) {
            // Robolectric loads this class once per sandbox; the first sandbox's host already
            // serves the same files for the whole test run.
            return;
        }
        s.createContext("/", exchange -> {
            try {
                serve(exchange, dir);
            } finally {
                exchange.close();
            }
        });
        s.start();
        server = s;
    }

    private static void serve(HttpExchange exchange, File dir) throws IOException {
        Matcher m = PATH.matcher(exchange.getRequestURI().getPath());
        File file = m.matches() ? new File(dir, m.group(1)) : null;
        if (file == null || !file.isFile() || !"GET".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        long start = Long.parseLong(m.group(2)) * PART_BYTES;
        long length = Math.min(PART_BYTES, file.length() - start);
        if (length <= 0) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        long from = 0;
        long to = length - 1;
        String range = exchange.getRequestHeaders().getFirst("Range");
        int status = 200;
        if (range != null) {
            Matcher r = RANGE.matcher(range.trim());
            if (!r.matches() || Long.parseLong(r.group(1)) >= length) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            from = Long.parseLong(r.group(1));
            if (!r.group(2).isEmpty()) to = Math.min(to, Long.parseLong(r.group(2)));
            status = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
        }
        byte[] body = new byte[(int) (to - from + 1)];
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(start + from);
            in.readFully(body);
        }
        // -Dmodelhost.bad=<file>,...: those files are served with their first byte changed, so
        // their checksum does not match.
        if (start + from == 0 && listed("modelhost.bad", m.group(1))) body[0] ^= 1;
        // -Dmodelhost.cut=<file>/part<i>,...: the first whole-piece request of those pieces stops
        // halfway through its body.
        if (range == null && listed("modelhost.cut", m.group(1) + "/part" + m.group(2)) && CUT.add(m.group(0))) {
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body, 0, body.length / 2);
            exchange.getResponseBody().flush();
            throw new IOException("cut short");
        }
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static boolean listed(String property, String name) {
        return java.util.Arrays.asList(System.getProperty(property, "").split(",")).contains(name);
    }
}
