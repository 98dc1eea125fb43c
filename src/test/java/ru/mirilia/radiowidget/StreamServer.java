/*
 * Serves an endless stream on a loopback port chosen by the system, handling each request on its
 * own daemon thread. A request that asks for Icy metadata gets an icy-metaint of 16 and, after
 * every 16 zero audio bytes, a block holding the current title. Tests change title between
 * requests and read metaRequests and userAgent to see which requests arrived.
 */
package ru.mirilia.radiowidget;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/** A radio stream on loopback: /missing answers 404, /plain has no ICY metadata, any other path has it. */
public class StreamServer {
    static final int META_INT = 16;
    final HttpServer http;
    volatile String title = "Artist - Song";
    volatile String userAgent;
    final AtomicInteger metaRequests = new AtomicInteger();

    public StreamServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Daemon threads keep a stream that is still being written from holding the JVM open after
        // the tests.
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        }));
        http.createContext("/", this::serve);
        http.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + http.getAddress().getPort() + path;
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        // /plain ignores the Icy request header, so it answers without icy-metaint.
        boolean icy = "1".equals(ex.getRequestHeaders().getFirst("Icy-MetaData")) && !path.equals("/plain");
        if (icy) {
            metaRequests.incrementAndGet();
            ex.getResponseHeaders().set("icy-metaint", String.valueOf(META_INT));
        } else {
            // Only requests without metadata record User-Agent, so a metadata poll does not
            // overwrite the player's value.
            userAgent = ex.getRequestHeaders().getFirst("User-Agent");
        }
        if (path.equals("/missing")) {
            ex.sendResponseHeaders(404, -1);
            return;
        }
        ex.sendResponseHeaders(200, 0);
        try (OutputStream out = ex.getResponseBody()) {
            while (true) {
                out.write(new byte[META_INT]);
                if (icy) {
                    byte[] text = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
                    // The block is one length byte in 16-byte units, followed by the text
                    // zero-padded to a multiple of 16. The default 28-byte text becomes 32 bytes,
                    // with 2 as the length byte.
                    byte[] block = new byte[1 + (text.length + 15) / 16 * 16];
                    block[0] = (byte) ((block.length - 1) / 16);
                    System.arraycopy(text, 0, block, 1, text.length);
                    out.write(block);
                }
                out.flush();
                // Writes repeat every 20 ms until the client closes the connection, which ends the
                // loop with an IOException.
                Thread.sleep(20);
            }
        } catch (IOException | InterruptedException closed) {
            // the client has gone
        }
    }

    public void stop() {
        http.stop(0);
    }
}
