package org.cocos2dx.javascript;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A server on loopback whose answers fall short: each request gets body from the start its Range
 * asks for, with the length declared (none when -1) but only the bytes before index sent; then
 * the connection is closed, or kept open with nothing more (a stall).
 */
public class ShortServer implements Closeable {
    /**
     * Port 0 picks a free port, and binding to loopback keeps the server off other interfaces.
     */
    final ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    /**
     * Accepted sockets are kept so that close() can end stalled connections, which would otherwise
     * stay open.
     */
    final List<Socket> open = new CopyOnWriteArrayList<>();

    public ShortServer(byte[] body, int length, int sent, boolean stall) throws IOException {
        Thread thread = new Thread(() -> {
            try {
                while (true) {
                    Socket client = socket.accept();
                    open.add(client);
                    BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
                    int start = 0;
                    for (String line; (line = in.readLine()) != null && !line.isEmpty(); ) {
                        if (line.toLowerCase().startsWith("range: bytes=")) {
                            // Only the start of "bytes=start-" is read, and any end is ignored. 13
                            // is the length of "range: bytes=".
                            start = Integer.parseInt(line.substring(13, line.indexOf('-')));
                        }
                    }
                    // The declared length counts from start. For example, length 100 with start 40
                    // declares 60, though only sent - 40 bytes follow.
                    String head = "HTTP/1.1 " + (start > 0 ? "206 Partial Content" : "200 OK") + "\r\n"
                            + (length >= 0 ? "Content-Length: " + (length - start) + "\r\n" : "") + "Connection: close\r\n\r\n";
                    OutputStream out = client.getOutputStream();
                    out.write(head.getBytes(StandardCharsets.ISO_8859_1));
                    // Needs sent >= start. Otherwise write throws an unchecked exception, which
                    // ends the accept thread.
                    out.write(body, start, sent - start);
                    out.flush();
                    if (!stall) {
                        client.close();
                    }
                }
            } catch (IOException closed) {
                // the server was closed
            }
        });
        // A daemon thread, so a server left open does not keep the JVM running.
        thread.setDaemon(true);
        thread.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + socket.getLocalPort() + path;
    }

    @Override
    public void close() throws IOException {
        // Closing the listening socket makes accept throw, which ends the thread.
        socket.close();
        for (Socket client : open) {
            client.close();
        }
    }
}
