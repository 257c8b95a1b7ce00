package com.obtenix.qmsdk.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.obtenix.qmsdk.QMCoreApi;
import com.obtenix.qmsdk.common.PingIceServerBean;
import com.renbenix.common.IceServer;
import com.renbenix.example.ExampleHost;
import com.renbenix.obtenix.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * TURN servers are probed (a TCP connect to their host on the TURN port) and ranked by the time the
 * connect took, TURN hosts from the setting R.string.TURN_HOSTS.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class TurnRankingTest {
    /**
     * Holds server and client sockets as Object, and tearDown casts each to AutoCloseable.
     */
    private final List<Object> closers = new ArrayList<>();

    @After
    public void tearDown() throws Exception {
        for (Object c : closers) ((AutoCloseable) c).close();
        ExampleHost.stop();
    }

    /** A TURN stand-in that answers a connect at once. */
    private void answering(String host) throws Exception {
        // A listener with the usual backlog of 50, bound to just that host's address.
        closers.add(new ServerSocket(Ping.port, 50, InetAddress.getByName(host)));
    }

    /** A TURN stand-in whose accept queue is full: a new connect gets no answer within the probe. */
    private void silent(String host) throws Exception {
        // Backlog 1, then up to 10 client connects of 300 ms each, until one times out. The
        // clients stay open in closers so that the queue stays full.
        ServerSocket s = new ServerSocket(Ping.port, 1, InetAddress.getByName(host));
        closers.add(s);
        for (int i = 0; i < 10; i++) {
            Socket c = new Socket();
            closers.add(c);
            try {
                c.connect(new InetSocketAddress(host, Ping.port), 300);
            } catch (SocketTimeoutException full) {
                return;
            }
        }
        throw new AssertionError("accept queue never filled");
    }

    @Test
    public void ranksTurnServersByConnectTime() throws Exception {
        ExampleHost.start("obtenix.phone");
        // The resource holds comma-separated hosts. Each one is trimmed and gets an answering
        // listener and a TURN entry.
        String[] hosts = QMCoreApi.ctx.getString(R.string.TURN_HOSTS).split(",");
        silent("127.0.0.2");
        // 127.0.0.3: nothing listens, the connect is refused.
        LinkedList<IceServer> servers = new LinkedList<>();
        servers.add(new IceServer("turn:127.0.0.2:" + Ping.port, "u2", "p2"));
        servers.add(new IceServer("turn:127.0.0.3:" + Ping.port, "u3", "p3"));
        for (String h : hosts) {
            answering(h.trim());
            servers.add(new IceServer("turn:" + h.trim() + ":" + Ping.port, "u1", "p1"));
        }
        // A STUN entry with its own credentials, to check which of its fields survive ranking.
        servers.add(new IceServer("stun:127.0.0.1:" + Ping.port, "stun-user", "stun-pass"));

        final List<IceServer> ranked = new ArrayList<>();
        // The handler runs on the main looper, where it reads the sorted list that PingUtil keeps.
        PingUtil.ping(servers, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                ranked.addAll(PingUtil.sortPingIceServer());
            }
        });
        // The paused main looper runs the posted result only when it is idled.
        ExampleHost.idle();

        assertEquals("turn:" + hosts[0].trim() + ":" + Ping.port, ranked.get(0).getUri());
        assertEquals("turn:127.0.0.2:" + Ping.port, ranked.get(1).getUri());
        assertEquals("turn:127.0.0.3:" + Ping.port, ranked.get(2).getUri());
        // The STUN entry comes last, with its URI on the first TURN host but its own username
        // kept.
        assertEquals("stun:" + hosts[0].trim() + ":" + Ping.port, ranked.get(3).getUri());
        assertEquals("stun-user", ranked.get(3).getUsername());
        for (PingIceServerBean b : PingUtil.pingIceServer) {
            boolean answers = b.getIceServer().getUri().equals(ranked.get(0).getUri());
            // Only the answering host is under 100 ms. Both the silent and the refused server are
            // recorded as exactly 500.
            assertTrue(b.getIceServer().getUri() + " " + b.getTime(), answers ? b.getTime() < 100 : b.getTime() == 500);
        }
    }
}
