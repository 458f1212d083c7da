/*
 * Runs as its own thread. run binds a loopback ServerSocket, tells InjectorService through its
 * handler that it is listening, then accepts connections and gives each one a Tunnel thread. Each
 * Tunnel opens the remote proxy named by the squid setting, writes the payload, and starts two
 * Relays, one per direction. Every socket is recorded so that stopProxy can close them all. The
 * caller must set isAlive to true before starting, or the accept loop never runs.
 */
package mph.trunksku.apps.opc.injector;

import app.vpn.target.core.JxApplication;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * The injector: listens on a local port, and for each connection sends the tweak's payload to the
 * remote proxy, then relays bytes both ways. The VPN session connects to PORT when a tweak is
 * picked.
 */
public class ProxyRequest extends Thread {
    public static final int PORT = 8989;

    public boolean isAlive;
    private final InjectorService service;
    private final List<Socket> sockets = new ArrayList<>();
    private ServerSocket listener;

    public ProxyRequest(InjectorService service) {
        this.service = service;
    }

    @Override
    public void run() {
        try {
            ServerSocket server = new ServerSocket();
            listener = server;
            // SO_REUSEADDR, set before bind, lets the port be bound again soon after an earlier
            // listener has closed.
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
            service.log("Injector listening on port " + PORT);
            // Sent only after bind succeeds, so the service hears it only once the port accepts
            // connections.
            service.handler.sendEmptyMessage(InjectorService.START_SSH);
            while (isAlive) {
                new Thread(new Tunnel(track(server.accept()))).start();
            }
        } catch (IOException e) {
            // An exception after stopProxy cleared isAlive is the expected result of closing the
            // listener, so it is not logged.
            if (isAlive) {
                service.log("Injector error: " + e);
            }
        }
    }

    /**
     * Stops listening and closes every open connection, so that run() ends.
     */
    public void stopProxy() {
        isAlive = false;
        close(listener);
        synchronized (sockets) {
            for (Socket socket : sockets) {
                close(socket);
            }
            sockets.clear();
        }
    }

    private Socket track(Socket socket) {
        synchronized (sockets) {
            sockets.add(socket);
        }
        return socket;
    }

    private static void close(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
        }
    }

    /**
     * Copies one side to the other until either closes, then closes both.
     */
    static class Relay implements Runnable {
        private final Socket from;
        private final Socket to;

        Relay(Socket from, Socket to) {
            this.from = from;
            this.to = to;
        }

        @Override
        public void run() {
            try {
                InputStream in = from.getInputStream();
                OutputStream out = to.getOutputStream();
                byte[] buffer = new byte[8192];
                int size;
                // Each chunk is flushed so relayed bytes go out at once. When one direction ends,
                // closing both sockets also ends the opposite Relay's blocked read.
                while ((size = in.read(buffer)) > 0) {
                    out.write(buffer, 0, size);
                    out.flush();
                }
            } catch (IOException e) {
            } finally {
                close(from);
                close(to);
            }
        }
    }

    class Tunnel implements Runnable {
        private final Socket client;

        Tunnel(Socket client) {
            this.client = client;
        }

        @Override
        public void run() {
            String squid = JxApplication.getSquid();
            try {
                // The squid setting is split at its last colon into host and port. A value with no
                // colon throws, which lands in the catch and closes the client.
                int colon = squid.lastIndexOf(':');
                Socket remote = track(new Socket(squid.substring(0, colon), Integer.parseInt(squid.substring(colon + 1))));
                service.log("Injector connected to proxy " + squid);
                // For example, server "localhost" and port "8443" turn "CONNECT [host_port]
                // HTTP/1.1" into "CONNECT localhost:8443 HTTP/1.1".
                String payload = JxApplication.getPayload()
                        .replace("[host_port]", JxApplication.getServer() + ":" + JxApplication.getPort());
                OutputStream out = remote.getOutputStream();
                out.write(payload.getBytes("UTF-8"));
                out.flush();
                service.log("Injector sent payload");
                new Thread(new Relay(remote, client)).start();
                // The client-to-remote direction runs on this Tunnel thread and the other on a new
                // thread, so both copy at the same time.
                new Relay(client, remote).run();
            } catch (Exception e) {
                service.log("Injector failed to reach proxy " + squid + ": " + e);
                close(client);
            }
        }
    }
}
