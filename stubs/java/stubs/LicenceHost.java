// Stand-in for the licence server (the app posts to https://vendor.example/api/licence/...): it
// always refuses. The app's host constant stays; JVM settings point the connection here: the
// https.proxyHost/https.proxyPort proxy settings send the request through this server's CONNECT
// tunnel (on a free 127.0.0.1 port), where it answers TLS with a throwaway certificate for
// vendor.example that javax.net.ssl.trustStore trusts. Every request gets 403 and
// {"ok":false,"error":"refused"}; a tunnel to any other host is refused with 403. It holds and
// makes no key of the licence check.
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public final class LicenceHost {
    public static final String HOST = "vendor.example";
    private static final String PASS = "standin";
    private static ServerSocket server;

    private LicenceHost() {}

    /** Starts the host once per process and sets the JVM settings that lead the app to it. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        File dir = Files.createTempDirectory("licence-host").toFile();
        File store = new File(dir, "vendor.p12");
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "vendor", "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "2",
                "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST, "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", PASS, "-keypass", PASS)
                .redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, PASS.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keys, PASS.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        ServerSocket s = new ServerSocket(0, 16, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket client = s.accept();
                    Thread t = new Thread(() -> serve(client, tls), "licence-host");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "licence-host-accept");
        accept.setDaemon(true);
        accept.start();
        server = s;
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(s.getLocalPort()));
        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASS);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    private static void serve(Socket client, SSLContext tls) {
        try (Socket plain = client) {
            plain.setSoTimeout(20000);
            InputStream in = plain.getInputStream();
            String connect = readHead(in).split("\r\n")[0];
            OutputStream out = plain.getOutputStream();
            if (!connect.startsWith("CONNECT " + HOST + ":443 ")) {
                out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            try (SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(plain, "127.0.0.1", plain.getPort(), true)) {
                ssl.setUseClientMode(false);
                InputStream sin = ssl.getInputStream();
                String head = readHead(sin);
                int length = 0;
                for (String line : head.split("\r\n")) {
                    if (line.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(line.substring(15).trim());
                }
                sin.readNBytes(length);
                byte[] body = "{\"ok\":false,\"error\":\"refused\"}".getBytes(StandardCharsets.UTF_8);
                OutputStream sout = ssl.getOutputStream();
                sout.write(("HTTP/1.1 403 Forbidden\r\nContent-Type: application/json\r\nContent-Length: " + body.length
                        + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                sout.write(body);
                sout.flush();
            }
        } catch (IOException ignored) {
            // the client went away
        }
    }

    /** Reads up to and including the blank line that ends an HTTP head. */
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int matched = 0;
        while (matched < 4) {
            int b = in.read();
            if (b < 0) break;
            head.write(b);
            matched = (b == (matched % 2 == 0 ? '\r' : '\n')) ? matched + 1 : (b == '\r' ? 1 : 0);
        }
        return head.toString(StandardCharsets.US_ASCII);
    }
}
