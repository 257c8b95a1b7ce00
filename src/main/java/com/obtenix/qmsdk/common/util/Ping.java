/*
 * Measures how quickly a TCP connection to each TURN server opens. Each target gets its own
 * Connector thread, which starts a non-blocking connect and waits on its own Selector for it to
 * complete. PingUtil drives it: init stops and forgets earlier connectors, ping starts one per
 * PingIceServerBean, and finish stops them all and copies each measured time, or a 500 ms ceiling,
 * into the bean. Every target dials the shared static port, not the port in its URI. main is a
 * console variant that probes host names from a string resource and prints each outcome.
 */
package com.obtenix.qmsdk.common.util;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.renbenix.common.IceServer;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.obtenix.qmsdk.common.PingIceServerBean;
import com.obtenix.qmsdk.QMCoreApi;
import com.renbenix.obtenix.R;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

public class Ping {
	/**
	 * The port dialled for every target; main replaces it when the first listed entry is all
	 * digits.
	 */
	static int port = 34708;

	/**
	 * Connectors started by ping; the list is created by init, so init has to run before ping, or
	 * the add fails and the failure is only logged.
	 */
	static List conList;


	public static void ping(PingIceServerBean tt) {

		try {
			Connector c = new Connector();
			c.set(new Target(tt));
			c.start();
			conList.add(c);
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
			HostInterfaceManager.getHostApplicationItf().addlog("ping ping:"+e.getMessage());
		}

	}

	public static void init() {
		if (conList == null) {
			conList = new CopyOnWriteArrayList();

		}
		try {
			// Earlier connectors are stopped and joined before the list is cleared, so threads
			// from a previous round do not outlive it; their times are not written back.
			for (Object anConList1 : conList) {
				Connector c = (Connector) anConList1;

				c.shutdown();
				c.join();

			}
		} catch (Exception e) {
			HostInterfaceManager.getHostApplicationItf().addlog("ping init:"+e.getMessage());
		} finally {
			conList.clear();
		}
	}

	public static void finish() {
		if (conList == null) {
			return;
		}
		try {
			for (Object anConList : conList) {
				Connector c = (Connector) anConList;

				c.shutdown();
				// Joining first means the connector's thread has stopped updating the target
				// before its result is copied into the bean.
				c.join();
                c.getTt().finish();

			}
		} catch (Exception e) {
			HostInterfaceManager.getHostApplicationItf().addlog("ping finish:"+e.getMessage());
		} finally {
			conList.clear();
		}
	}

	private static String getIPOnly(String uri) {
		uri = uri.substring(5);
		int p = uri.indexOf(":");
		uri = uri.substring(0, p);
		return uri;
	}

	public static void main(String[] args) throws InterruptedException, IOException {
		String[] argc = QMCoreApi.ctx.getString(R.string.TURN_HOSTS).split(",");
		if (argc.length < 1) {
			System.err.println("Usage: java Ping [port] host...");
			return;
		}

		int a = 0;

		// If first argument is numeric, then it must be a port number
		if (Pattern.matches("[0-9]+", argc[0])) {

			port = Integer.parseInt(argc[0]);
			a++;
		}

		// Create a connector for each host and start them
		List connectors = new CopyOnWriteArrayList();
		for (; a < argc.length; a++) {
			String h = argc[a];
			Connector c = new Connector();
			c.start();
			c.set(new Target(h));
			connectors.add(c);
		}

		// Wait half a second before closing all selectors and reporting
		Thread.sleep(500);
		Iterator iter = connectors.iterator();
		while (iter.hasNext()) {
			Connector c = (Connector) iter.next();
			c.shutdown();
			c.join();
			if (!c.getTt().shown) {
				c.getTt().show();
			}
		}

	}

	static class Connector extends Thread {
		public Target getTt() {
			return tt;
		}

		Selector sel;
		Target tt;
		volatile boolean shutdown = false;

		// Opens the selector used to wait for the connection
		Connector() throws IOException {
			sel = Selector.open();
			this.setName("Connector");
		}

		void set(Target tt) {
			this.tt = tt;
		}

		// Use a non-blocking-connect technique to establish connections in
		// parallel. As each connection is established (or fails) record its
		// completion time and then close its channel.
		void processSelectedKeys() throws IOException {

			for (Iterator i = sel.selectedKeys().iterator(); i.hasNext(); ) {
				SelectionKey sk = (SelectionKey) i.next();
				i.remove();

				// Retrieve the target and the channel
				Target tt = (Target) sk.attachment();
				SocketChannel sc = (SocketChannel) sk.channel();

				// Attempt to complete the connection
				try {
					if (sc.finishConnect()) {
						sk.cancel();

						// Only completed connections get a finish time; the elapsed time is this
						// minus the start that connect stamped.
						tt.connectFinish = System.currentTimeMillis();
						sc.close();

					}
				} catch (IOException x) {
					sc.close();
					tt.failure = x;
                    HostInterfaceManager.getHostApplicationItf().addlog("ping processSelectedKeys：" + x.getMessage());
				}
			}
		}

		// Register the target's channel with the selector
		void processPendingTargets() throws IOException {
			// Runs after every select. The wakeup in connect makes the first select return at
			// once, so the new channel is registered without waiting.
			if (tt.channel == null) {
				return;
			}
			try {
				tt.channel.register(sel, SelectionKey.OP_CONNECT, tt);

			} catch (IOException x) {

                // A channel that connect already closed after an immediate success fails to
                // register here; finish and show check connectFinish before failure, so the
                // measured time still stands.
                tt.channel.close();
                tt.failure = x;
                if (x.getMessage() != null) {
                    HostInterfaceManager.getHostApplicationItf().addlog("ping register：" + x.getMessage());
                }
            }
		}

		void shutdown() {
			// The wakeup breaks a blocking select, so run sees the flag and closes the selector.
			shutdown = true;
			sel.wakeup();
		}

		// Initiate a non-blocking connection to the target
		void connect() {
			SocketChannel sc = null;
			// An unresolved host leaves the address null; its failure is already recorded.
			if (tt.address == null) {
				return;
			}
			try {
				sc = SocketChannel.open();
				sc.configureBlocking(false);

				boolean connected = sc.connect(tt.address);

				tt.channel = sc;
				tt.connectStart = System.currentTimeMillis();

				// An immediate connect counts as zero milliseconds and needs no selector.
				if (connected) {
					tt.connectFinish = tt.connectStart;
					sc.close();
				} else {
					sel.wakeup();
				}
			} catch (IOException x) {
				if (sc != null) {
					try {
						sc.close();
					} catch (IOException e) {
						HostInterfaceManager.getHostApplicationItf().addlog("ping sc.close()：" + x.getMessage());

					}
				}
				tt.failure = x;
                HostInterfaceManager.getHostApplicationItf().addlog("ping open：" + x.getMessage());
			}
		}

		public void run() {
			connect();
			// Loops until shutdown; select errors are logged and the loop tries again.
			for (; ; ) {
				try {
					int n = sel.select();
					if (n > 0) {

						processSelectedKeys();
					}
					processPendingTargets();

					if (shutdown) {

						sel.close();
						return;
					}
				} catch (IOException e) {
					ThrowableExtension.printStackTrace(e);
                    HostInterfaceManager.getHostApplicationItf().addlog("ping select：" + e.getMessage());

				}
			}
		}
	}

	// A (hostname, iceserver)-tuple, its address, and the time it took to establish
	// a connection
	static class Target {
		private PingIceServerBean iceServer;

		InetSocketAddress address;
		SocketChannel channel;
		Exception failure;
		long connectStart;
		long connectFinish = 0;
		boolean shown = false;

		Target(PingIceServerBean tt) {
			this.iceServer = tt;
			try {
				address = new InetSocketAddress(
						InetAddress.getByName(getIPOnly(this.iceServer.getIceServer().getUri())), port);
			} catch (IOException x) {
				failure = x;
			}
		}

		Target(String host) {
			try {
				address = new InetSocketAddress(InetAddress.getByName(host), port);
			} catch (IOException x) {
				failure = x;
			}
		}

		void finish() {
			// Start 1000 and finish 1042 give 42. An unfinished connect, whether failed or timed
			// out, scores 500, the same default PingUtil gives each server before probing.
			if (connectFinish != 0) {

				iceServer.setTime((int) (connectFinish - connectStart));

			} else {
				if (failure != null) {
					iceServer.setTime(500);
				} else {
					iceServer.setTime(500);

				}
			}
		}

		void show() {

			String result;
			if (connectFinish != 0)
				result = Long.toString(connectFinish - connectStart) + "ms";
			else if (failure != null)
				result = failure.toString();
			else
				result = "Timed out";
			System.out.println(address + " : " + result);
			shown = true;
		}
	}
}
