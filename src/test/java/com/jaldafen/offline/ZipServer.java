/*
 * A JUnit rule that starts a JDK HttpServer on a free loopback port before each test and stops it
 * afterwards. serve builds a ZIP in memory from name/content pairs, stores it in a map under a
 * path and returns its URL. The handler answers each request by looking its path up in that map.
 */
package com.jaldafen.offline;

import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** A test rule: serves ZIPs made in the test over HTTP on 127.0.0.1; any other path answers 404. */
public class ZipServer extends ExternalResource {

    private HttpServer server;
    /**
     * A concurrent map, because the server's handler thread reads what the test thread stores.
     */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    @Override
    protected void before() throws IOException {
        // Port 0 lets the OS pick a free port, so url reads the real port from getAddress.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            // With HttpServer a length of -1 means no body, which is used for the 404 on an
            // unknown path.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Serves a ZIP of the entries given as name, content, name, content... and returns its URL. */
    public String serve(String path, String... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // Stepping by 2 pairs each name with the next string; an odd count throws
            // ArrayIndexOutOfBoundsException on the last name.
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        files.put(path, bytes.toByteArray());
        return url(path);
    }

    @Override
    protected void after() {
        server.stop(0);
    }
}
