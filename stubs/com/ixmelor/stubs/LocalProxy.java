/*
 * Each accepted client is served on its own daemon thread. Every client and origin socket is held
 * in open so that stop can close them and end the threads blocked on them. A request is read up to
 * its blank line, and a forwarded one loses its hop-by-hop headers and gets Connection: close in
 * both directions, so each client connection carries one exchange. A CONNECT tunnel copies bytes
 * each way until one side closes.
 */
package com.ixmelor.stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the proxy that the native library cproxy runs on the device: a plain HTTP proxy on
 * 127.0.0.1. Absolute-form requests are forwarded to their origin (with a Via header) and the reply
 * relayed, CONNECT opens a tunnel, and a request addressed to the proxy itself is answered 200.
 * Origins are reached over plain sockets made with Proxy.NO_PROXY, never through the ProxySelector.
 */
final class LocalProxy implements Runnable {
    /** host:port of every CONNECT tunnel opened, and every origin of a forwarded request. */
    static final List<String> routed = new CopyOnWriteArrayList<>();

    private final ServerSocket server;
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();

    LocalProxy() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        start(this);
    }

    int port() {
        return server.getLocalPort();
    }

    void stop() {
        close(server);
        for (Socket socket : open) {
            close(socket);
        }
    }

    @Override
    public void run() {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                open.add(client);
                start(() -> serve(client));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        Socket origin = null;
        try {
            InputStream in = new BufferedInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            String[] head = readHead(in);
            if (head == null) {
                return;
            }
            String[] request = head[0].split(" ");
            if (request[0].equals("CONNECT")) {
                int colon = request[1].lastIndexOf(':');
                origin = dial(request[1].substring(0, colon), Integer.parseInt(request[1].substring(colon + 1)));
                routed.add(request[1]);
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                Socket tunnel = origin;
                start(() -> copy(in, tunnel, -1));
                copy(origin.getInputStream(), client, -1);
                return;
            }
            URI uri = new URI(request[1]);
            int port = uri.getPort() == -1 ? 80 : uri.getPort();
            if (port == port() && InetAddress.getByName(uri.getHost()).isLoopbackAddress()) {
                out.write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            origin = dial(uri.getHost(), port);
            routed.add(uri.getHost() + ":" + port);
            String target = uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
            if (uri.getRawQuery() != null) {
                target += "?" + uri.getRawQuery();
            }
            long length = 0;
            StringBuilder forward = new StringBuilder(request[0] + " " + target + " " + request[2] + "\r\n");
            for (int i = 1; i < head.length; i++) {
                String name = head[i].substring(0, Math.max(0, head[i].indexOf(':'))).trim();
                if (name.equalsIgnoreCase("Content-Length")) {
                    length = Long.parseLong(head[i].substring(head[i].indexOf(':') + 1).trim());
                }
                if (!isHopByHop(name)) {
                    forward.append(head[i]).append("\r\n");
                }
            }
            forward.append("Via: 1.1 cproxy\r\nConnection: close\r\n\r\n");
            origin.getOutputStream().write(forward.toString().getBytes(StandardCharsets.ISO_8859_1));
            copy(in, origin, length);

            InputStream originIn = new BufferedInputStream(origin.getInputStream());
            String[] reply = readHead(originIn);
            if (reply == null) {
                return;
            }
            StringBuilder back = new StringBuilder(reply[0] + "\r\n");
            for (int i = 1; i < reply.length; i++) {
                if (!isHopByHop(reply[i].substring(0, Math.max(0, reply[i].indexOf(':'))).trim())) {
                    back.append(reply[i]).append("\r\n");
                }
            }
            out.write(back.append("Connection: close\r\n\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
            copy(originIn, client, -1);
        } catch (Exception e) {
            // the client sees the connection close
        } finally {
            close(origin);
            close(client);
        }
    }

    private static boolean isHopByHop(String name) {
        return name.equalsIgnoreCase("Connection") || name.equalsIgnoreCase("Proxy-Connection")
                || name.equalsIgnoreCase("Keep-Alive");
    }

    private Socket dial(String host, int port) throws IOException {
        IOException last = new IOException("No address for " + host);
        for (InetAddress address : InetAddress.getAllByName(host)) {
            Socket socket = new Socket(Proxy.NO_PROXY);
            try {
                socket.connect(new InetSocketAddress(address, port), 10000);
                open.add(socket);
                return socket;
            } catch (IOException e) {
                close(socket);
                last = e;
            }
        }
        throw last;
    }

    /** The request or status line and the header lines, or null at the end of the stream. */
    private static String[] readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int state = 0;
        for (int b; state < 4 && (b = in.read()) != -1; ) {
            head.write(b);
            state = (b == '\r' && state % 2 == 0) || (b == '\n' && state % 2 == 1) ? state + 1 : 0;
        }
        if (state < 4) {
            return null;
        }
        return head.toString(StandardCharsets.ISO_8859_1).trim().split("\r\n");
    }

    /** Copies length bytes, or everything up to the end of the stream when length is -1. */
    private void copy(InputStream in, Socket to, long length) {
        byte[] buffer = new byte[8192];
        try {
            OutputStream out = to.getOutputStream();
            while (length != 0) {
                int n = in.read(buffer, 0, length < 0 ? buffer.length : (int) Math.min(buffer.length, length));
                if (n == -1) {
                    break;
                }
                out.write(buffer, 0, n);
                out.flush();
                length -= length < 0 ? 0 : n;
            }
            if (length < 0) {
                to.shutdownOutput();
            }
        } catch (IOException e) {
            close(to);
        }
    }

    private static void start(Runnable work) {
        Thread thread = new Thread(work, "cproxy-stub");
        thread.setDaemon(true);
        thread.start();
    }

    private void close(java.io.Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            // already closed
        }
        if (closeable instanceof Socket) {
            open.remove(closeable);
        }
    }
}
