/*
 * A stand-in helper (tests and the example host only): the loopback HTTP server that the app server and
 * health service stand-ins (AppServer, HealthServer) run on, started and stopped the same way for both.
 */
package com.renbenix.stub;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class LoopbackHttpServer {

    private final HttpHandler handler;
    private HttpServer server;
    private ExecutorService pool;

    public LoopbackHttpServer(HttpHandler handler) {
        this.handler = handler;
    }

    /** Starts on 127.0.0.1:port (0 picks a free port); a second start while running does nothing. */
    public synchronized void start(int port) throws IOException {
        if (server != null) return;
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.createContext("/", handler);
        pool = Executors.newCachedThreadPool();
        s.setExecutor(pool);
        s.start();
        server = s;
    }

    public synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        pool.shutdownNow();
        server = null;
    }

    /** The port listened on, or -1 when stopped. */
    public synchronized int getPort() {
        return server == null ? -1 : server.getAddress().getPort();
    }
}
