/*
 * Runs a blocking HTTP server in which start binds the socket and starts a listener thread, and
 * the listener hands each accepted socket to a new worker thread running handle. handle parses the
 * request line, headers, query string and any form body, passes them to serve, and writes the
 * returned Response. Subclasses change the answers only by overriding serve. The listener, the
 * workers and stop share openSockets, so stop can cut off connections still in progress.
 * Response.send writes the status line and headers, then the body, and releases the body stream
 * and onClose in every case.
 */
package cn.valvonex.httpserver;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A small HTTP/1.1 server on plain sockets. Each request is read on its own thread and answered by
 * serve(); every connection is closed after one response. Header names reach serve() in lower
 * case, the path percent-decoded and without its query, query and form fields in parms.
 */
public class HttpServer {
    private static final String logTag = HttpServer.class.getSimpleName();

    /**
     * A request whose method is not one of these names, spelled exactly as here, gets a 400.
     */
    public enum Method {GET, HEAD, POST, PUT, DELETE, OPTIONS}

    private final String hostname;
    private final int port;
    /**
     * Set by start only after bind succeeds; stop closes it, which also ends the listener loop.
     */
    private ServerSocket serverSocket;
    /**
     * Workers add and remove their sockets concurrently, so stop iterates it inside a lock on the
     * set itself.
     */
    private final Set<Socket> openSockets = Collections.synchronizedSet(new HashSet<>());

    /**
     * A null hostname listens on every interface. Nothing is served from files, so wwwroot is not
     * kept.
     */
    public HttpServer(String hostname, int port, File wwwroot) {
        this.hostname = hostname;
        this.port = port;
    }

    /**
     * The default answer is 404. handle turns an exception thrown here into a 500 and a null
     * result into a 404; files is always a new empty map.
     */
    public Response serve(String uri, Method method, Map<String, String> headers, Map<String, String> parms, Map<String, String> files) {
        return new Response(Response.Status.NOT_FOUND, "text/plain", "404");
    }

    public void start() throws IOException {
        final ServerSocket ss = new ServerSocket();
        // Set before bind so a restarted server can bind the port while old connections are still
        // closing.
        ss.setReuseAddress(true);
        ss.bind(hostname != null ? new InetSocketAddress(hostname, port) : new InetSocketAddress(port));
        serverSocket = ss;
        Thread listener = new Thread(() -> {
            // stop closes ss, which makes accept throw; the isClosed check keeps that expected
            // throw out of the log.
            while (!ss.isClosed()) {
                try {
                    Socket socket = ss.accept();
                    openSockets.add(socket);
                    // One thread per connection, with no pool or limit on how many run at once.
                    Thread worker = new Thread(() -> handle(socket), "HttpServer:" + port + " request");
                    // Daemon threads do not keep the process alive.
                    worker.setDaemon(true);
                    worker.start();
                } catch (IOException e) {
                    if (!ss.isClosed()) {
                        Log.w(logTag, "accept(): " + e);
                    }
                }
            }
        }, "HttpServer:" + port);
        listener.setDaemon(true);
        listener.start();
    }

    /**
     * Closes the listening socket and every open connection, which ends the responses in progress.
     */
    public void stop() {
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException ignored) {
        }
        synchronized (openSockets) {
            for (Socket socket : openSockets) {
                closeQuietly(socket);
            }
            openSockets.clear();
        }
    }

    private void handle(Socket socket) {
        try {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            // Null when the peer closed without sending anything; parts is then empty and the
            // request gets a 400.
            String requestLine = readLine(in);
            // For example, "GET /a?b=1 HTTP/1.1" splits into three parts, and parts[1] is the
            // target.
            String[] parts = requestLine != null ? requestLine.split(" ") : new String[0];
            Method method = null;
            if (parts.length >= 2) {
                try {
                    method = Method.valueOf(parts[0]);
                } catch (IllegalArgumentException ignored) {
                }
            }
            if (method == null) {
                new Response(Response.Status.BAD_REQUEST, "text/plain", "400").send(out, false);
                return;
            }
            Map<String, String> headers = new HashMap<>();
            String line;
            // Reads headers until the blank line or the end of the stream. A repeated header keeps
            // its last value, and a line with no name before its colon is skipped.
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
                }
            }
            Map<String, String> parms = new HashMap<>();
            String target = parts[1];
            // For example, "/x%20y?a=1&b" gives parms a=1 and b="", and leaves the target
            // "/x%20y", which is decoded to "/x y" before serve.
            int query = target.indexOf('?');
            if (query >= 0) {
                decodeParms(target.substring(query + 1), parms);
                target = target.substring(0, query);
            }
            String length = headers.get("content-length");
            String type = headers.get("content-type");
            // Only form bodies are read; any other body stays unread. An oversized or non-numeric
            // length throws, which the outer catch turns into a dropped connection with no
            // response.
            if (length != null && type != null && type.startsWith("application/x-www-form-urlencoded")) {
                long size = Long.parseLong(length);
                if (size > 16 * 1024 * 1024) {
                    throw new IOException("Form body too long");
                }
                byte[] body = readBody(in, size);
                // Body fields go in after the query fields, so a name used in both keeps its body
                // value.
                decodeParms(new String(body, StandardCharsets.UTF_8), parms);
            }
            Response response;
            try {
                response = serve(decode(target), method, headers, parms, new HashMap<>());
            } catch (Exception e) {
                Log.w(logTag, "serve(): " + e);
                response = new Response(Response.Status.INTERNAL_ERROR, "text/plain", "500");
            }
            if (response == null) {
                response = new Response(Response.Status.NOT_FOUND, "text/plain", "404");
            }
            // A HEAD answer still carries the Content-Length of the full body.
            response.send(out, method == Method.HEAD);
        } catch (Exception e) {
            // The peer went away or sent something unreadable; the connection is dropped.
            Log.i(logTag, "request on port " + port + ": " + e);
        } finally {
            // Runs whether or not a response was sent, so stop never sees a finished socket.
            openSockets.remove(socket);
            closeQuietly(socket);
        }
    }

    /**
     * Reads byte by byte, which stays cheap because of the BufferedInputStream. CR bytes are
     * dropped and LF ends the line, so both CRLF and bare LF endings work.
     */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            // Bounds memory for a peer that never sends a newline.
            if (line.size() > 16384) {
                throw new IOException("Header line too long");
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        // Null only at end of stream with nothing read; a bare CRLF gives "", which ends the
        // header loop.
        if (c == -1 && line.size() == 0) {
            return null;
        }
        return line.toString("UTF-8");
    }

    /**
     * Returns fewer than length bytes if the stream ends early. The int cast is bounded by the
     * buffer size.
     */
    private static byte[] readBody(InputStream in, long length) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (body.size() < length) {
            int n = in.read(buf, 0, (int) Math.min(buf.length, length - body.size()));
            if (n < 0) {
                break;
            }
            body.write(buf, 0, n);
        }
        return body.toByteArray();
    }

    /**
     * For example, "a=1&&b=%41&c" yields a=1, b=A and c="", and the empty pair is skipped.
     */
    private static void decodeParms(String text, Map<String, String> parms) {
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            parms.put(decode(eq >= 0 ? pair.substring(0, eq) : pair), eq >= 0 ? decode(pair.substring(eq + 1)) : "");
        }
    }

    private static String decode(String text) {
        try {
            // URLDecoder also turns '+' into a space, in paths as well as in fields.
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            // A malformed escape such as "%zz" leaves the text undecoded instead of failing the
            // request.
            return text;
        }
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    public static class Response {
        public enum Status {
            OK(200, "OK"),
            PARTIAL_CONTENT(206, "Partial Content"),
            BAD_REQUEST(400, "Bad Request"),
            FORBIDDEN(403, "Forbidden"),
            NOT_FOUND(404, "Not Found"),
            INTERNAL_ERROR(500, "Internal Server Error");

            private final int code;
            private final String description;

            Status(int code, String description) {
                this.code = code;
                this.description = description;
            }
        }

        private final Status status;
        private final String mimeType;
        private final InputStream data;
        private final byte[] prefix;
        /**
         * A value of zero or less means no limit; the body then ends with the stream or with
         * ended.
         */
        private final long length;
        /**
         * Null selects plain blocking reads; non-null selects the polling loop for a live source.
         */
        private final AtomicBoolean ended;
        /**
         * Runs after the body stream is closed, even when writing failed.
         */
        private final Runnable onClose;
        /**
         * Insertion order is the order headers are written in; adding the same name again replaces
         * the value.
         */
        private final Map<String, String> headers = new LinkedHashMap<>();

        public Response(Status status, String mimeType, String text) {
            // Content-Length counts UTF-8 bytes, not characters, so "é" is sent with length 2.
            this(status, mimeType, new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
            addHeader("Content-Length", String.valueOf(text.getBytes(StandardCharsets.UTF_8).length));
        }

        /**
         * Without a Content-Length header the body runs until the stream ends.
         */
        public Response(Status status, String mimeType, InputStream data) {
            // Leaves no length limit and no ended flag, so the stream is read until it ends.
            this(status, mimeType, data, null, -1L, null, null);
        }

        /**
         * A live body: prefix first, then data as it arrives, until ended is set and data has
         * nothing left, or length bytes in all when length is positive. A null data sends the
         * headers only. onClose runs once the response is over, however it ends.
         */
        public Response(Status status, String mimeType, InputStream data, byte[] prefix, long length, AtomicBoolean ended, Runnable onClose) {
            this.status = status;
            this.mimeType = mimeType;
            this.data = data;
            this.prefix = prefix;
            this.length = length;
            this.ended = ended;
            this.onClose = onClose;
        }

        public void addHeader(String name, String value) {
            headers.put(name, value);
        }

        void send(OutputStream out, boolean headOnly) throws IOException {
            try {
                // A new formatter for each response, because SimpleDateFormat is not thread-safe
                // and responses are sent on separate threads.
                SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("GMT"));
                StringBuilder head = new StringBuilder();
                // For example, "HTTP/1.1 404 Not Found".
                head.append("HTTP/1.1 ").append(status.code).append(' ').append(status.description).append("\r\n");
                if (mimeType != null) {
                    head.append("Content-Type: ").append(mimeType).append("\r\n");
                }
                head.append("Date: ").append(format.format(new Date())).append("\r\n");
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
                }
                // Always last, followed by the blank line that ends the head; it matches handle
                // closing the socket after one response.
                head.append("Connection: close\r\n\r\n");
                out.write(head.toString().getBytes(StandardCharsets.UTF_8));
                if (!headOnly) {
                    sendBody(out);
                }
                out.flush();
            } finally {
                // Cleanup in finally means an IOException from writing still reaches handle, but
                // only after the stream is closed and onClose has run.
                if (data != null) {
                    try {
                        data.close();
                    } catch (IOException ignored) {
                    }
                }
                if (onClose != null) {
                    onClose.run();
                }
            }
        }

        private void sendBody(OutputStream out) throws IOException {
            // For example, with length 100 and a 30-byte prefix, 70 bytes remain for data.
            long left = length > 0 ? length : Long.MAX_VALUE;
            if (prefix != null && prefix.length > 0) {
                int n = (int) Math.min(prefix.length, left);
                out.write(prefix, 0, n);
                left -= n;
            }
            if (data == null) {
                return;
            }
            byte[] buf = new byte[16384];
            long idleSince = System.currentTimeMillis();
            while (left > 0) {
                int n;
                if (ended == null) {
                    n = data.read(buf, 0, (int) Math.min(buf.length, left));
                    if (n < 0) {
                        break;
                    }
                } else {
                    // A live source is polled: its writer may stay alive after the last byte, so a
                    // blocking read could wait forever. It ends with the ended flag, or after 15 s
                    // without data.
                    int available = data.available();
                    if (available <= 0) {
                        // The ended flag is checked only when nothing is available, so bytes
                        // already buffered are still sent after it is set.
                        if (ended.get() || System.currentTimeMillis() - idleSince > 15000L) {
                            break;
                        }
                        try {
                            Thread.sleep(10L);
                        } catch (InterruptedException e) {
                            // An interrupt ends the body early instead of spinning.
                            break;
                        }
                        continue;
                    }
                    // Asking for no more than available keeps the read from blocking.
                    n = data.read(buf, 0, (int) Math.min(Math.min(buf.length, available), left));
                    if (n < 0) {
                        break;
                    }
                    // Any data resets the 15 s idle limit.
                    idleSince = System.currentTimeMillis();
                    // A piped writer waits on the pipe for room: wake it now that there is some.
                    synchronized (data) {
                        data.notifyAll();
                    }
                }
                out.write(buf, 0, n);
                left -= n;
            }
        }
    }
}
