/*
 * Runs a small HTTP/1.1 server that hands out stored pack files named by their SHA-1. start binds
 * the listening socket, then starts one accept thread, a bounded worker pool and a once-a-second
 * watchdog. accept counts each client against its address, wraps it in a Connection, records it in
 * open and submits serve. serve reads only the request line, resolves the target through fileFor
 * and the PackStore, and streams the file, moving the Connection's deadlines along so the watchdog
 * can close stuck sockets. Every connection leaves through finish, which closes it, drops it from
 * open and undoes its address count once.
 */
package ai.resourcepack.proxy;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serves the packs this proxy holds over plain HTTP at {@code GET /<sha1>.zip}.
 *
 * <p>Connections are handled by a fixed pool with a bounded queue; once both are full, new
 * connections are closed. Each reachable address may hold only a few connections at once, and a
 * watchdog closes any connection that waits, reads or sends past its deadline.
 */
public final class PackServer {

    /** Threads that may hand a pack out at the same time. */
    static final int WORKERS = 32;
    /** Connections allowed to wait once every thread is busy. Past this, new ones are closed. */
    static final int QUEUE = 1 << 10;
    /** Outstanding connections a single reachable address may hold. */
    static final int PER_ADDRESS = 6;
    /** Writing the request line. */
    static final long REQUEST_MS = TimeUnit.SECONDS.toMillis(10);
    /** No progress within this window, and the request is dropped. */
    static final long STALL_MS = TimeUnit.SECONDS.toMillis(30);
    /** From the moment a worker takes it. Not queueing time, which {@link #QUEUED_MS} covers. */
    static final long RESPONSE_MS = TimeUnit.MINUTES.toMillis(30);
    /** Waiting for a worker. */
    static final long QUEUED_MS = TimeUnit.MINUTES.toMillis(5);

    /** Most bytes read for the request line and headers. */
    private static final int MAX_HEAD = 16 << 10;
    /** Size of the buffer a pack is copied through. */
    private static final int CHUNK = 64 << 10;

    /**
     * Only consulted through fileFor, to turn a hash into a file; this class never writes to the
     * store.
     */
    private final PackStore store;
    /**
     * Set by start and cleared by stop; closing it is what ends the accept loop.
     */
    private ServerSocket socket;
    /**
     * Null before start and after stop; accept catches the NullPointerException a null pool gives,
     * alongside rejection.
     */
    private ThreadPoolExecutor workers;
    /**
     * Runs enforceDeadlines once a second from start until stop.
     */
    private ScheduledExecutorService watchdog;
    /** Every open connection, queued or running, so {@link #enforceDeadlines} can reach them all. */
    private final Set<Connection> open = ConcurrentHashMap.newKeySet();
    /** Outstanding connections per reachable address. */
    private final Map<InetAddress, AtomicInteger> perAddress = new ConcurrentHashMap<>();

    /**
     * One accepted connection and when each of its deadlines runs out. The fields are written by
     * the worker and read by the watchdog, which is what `volatile` is for here.
     */
    private final class Connection {
        final Socket client;
        final InetAddress address;
        /**
         * True only for addresses outside the loopback, site-local and link-local ranges; only
         * counted connections touch perAddress, so local and LAN clients are never limited.
         */
        final boolean counted;
        /** When queueing for a worker times out. Cleared the moment one is found. */
        volatile long queuedBy;
        /** When writing the request line times out. Cleared the moment it is read. */
        volatile long requestBy = Long.MAX_VALUE;
        /** When handing the pack out times out. Set when a worker takes the request. */
        volatile long responseBy = Long.MAX_VALUE;
        /** The last moment data moved, updated after each {@link #CHUNK}-sized write. */
        volatile long progress = Long.MAX_VALUE;

        /**
         * The five-minute queue clock starts here, at accept, before the task is submitted; the
         * other deadlines stay at Long.MAX_VALUE so the watchdog ignores them until serve sets
         * them.
         */
        Connection(Socket client, InetAddress address, boolean counted) {
            this.client = client;
            this.address = address;
            this.counted = counted;
            this.queuedBy = System.currentTimeMillis() + QUEUED_MS;
        }

        /**
         * Called from the watchdog thread as well as the worker; closing the socket makes a read
         * or write blocked on it fail with IOException, which sends serve into its finally block.
         */
        void close() {
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
    }

    public PackServer(PackStore store) {
        this.store = store;
    }

    /**
     * Binds and starts serving, returning the port actually bound (differs from {@code port} when 0).
     *
     * @throws IOException if the address cannot be bound
     */
    public int start(String bind, int port) throws IOException {
        ServerSocket listening = new ServerSocket();
        listening.setReuseAddress(true);
        // A null or blank bind listens on every interface; up to 128 connections may wait in the
        // OS backlog before accept takes them.
        listening.bind(new InetSocketAddress(bind == null || bind.isBlank() ? "0.0.0.0" : bind, port), 128);
        socket = listening;
        // A fixed pool with a bounded queue: connections past it are refused, see the class comment.
        workers = new ThreadPoolExecutor(WORKERS, WORKERS, 30L, TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(QUEUE),
                daemon("RPE Proxy pack server"), new ThreadPoolExecutor.AbortPolicy());
        // Idle threads exit after 30 seconds, so an idle server holds no workers, and the pool
        // grows back to 32 on demand.
        workers.allowCoreThreadTimeOut(true);
        watchdog = Executors.newSingleThreadScheduledExecutor(daemon("RPE Proxy pack server watchdog"));
        // Deadlines are only checked once a second, so a connection may outlive a deadline by
        // about a second before it is closed.
        watchdog.scheduleWithFixedDelay(this::enforceDeadlines, 1, 1, TimeUnit.SECONDS);
        // The accept loop runs on its own daemon thread, so start returns at once and the thread
        // never keeps the JVM alive.
        daemon("RPE Proxy pack server accept").newThread(() -> accept(listening)).start();
        return listening.getLocalPort();
    }

    public void stop() {
        // The listening socket closes first so no new connections arrive while the pool and
        // watchdog are torn down.
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            socket = null;
        }
        if (workers != null) {
            // shutdownNow interrupts workers, but a blocking socket read or write does not react
            // to interruption, which is why every open connection is also closed below.
            workers.shutdownNow();
            workers = null;
        }
        if (watchdog != null) {
            watchdog.shutdownNow();
            watchdog = null;
        }
        // finish closes each socket, which makes a running worker's I/O fail, and takes it off the
        // books, also for the queued connections shutdownNow dropped before they reached serve.
        for (Connection pending : open) {
            finish(pending);
        }
    }

    private static ThreadFactory daemon(String name) {
        return runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        };
    }

    private void accept(ServerSocket listening) {
        while (!listening.isClosed()) {
            Socket client;
            try {
                client = listening.accept();
            } catch (IOException closed) {
                // A closed socket means stop was called and the thread ends; any other accept
                // failure is treated as passing.
                if (listening.isClosed()) {
                    return;
                }
                continue; // A failed accept. Keep listening.
            }
            InetAddress address = client.getInetAddress();
            boolean counted = !address.isLoopbackAddress()
                    && !address.isSiteLocalAddress()
                    && !address.isLinkLocalAddress();
            // The count is raised before it is checked; for example a seventh connection from one
            // address raises it to 7, exceeds PER_ADDRESS, and release brings it back to 6 before
            // the socket is closed.
            // Raised inside merge, so a release of the same address cannot drop the entry between
            // lookup and increment.
            if (counted && perAddress.merge(address, new AtomicInteger(1), (count, one) -> {
                count.incrementAndGet();
                return count;
            }).get() > PER_ADDRESS) {
                release(address);
                closeQuietly(client);
                continue;
            }
            Connection connection = new Connection(client, address, counted);
            // Added before submission so the watchdog can enforce queuedBy while the connection
            // waits for a worker.
            open.add(connection);
            try {
                workers.execute(() -> serve(connection));
            } catch (RejectedExecutionException | NullPointerException full) {
                // The queue is full, or the pool has already been shut down. Either way, this
                // connection is taken back off the books here and now. It was never given to a
                // worker, so nothing else ever will.
                finish(connection);
            }
        }
    }

    /**
     * Runs once a second and closes every connection past any of its deadlines.
     */
    private void enforceDeadlines() {
        long now = System.currentTimeMillis();
        for (Connection connection : open) {
            // Unset deadlines hold Long.MAX_VALUE, so now never exceeds them, and now -
            // Long.MAX_VALUE is a large negative number that cannot pass STALL_MS; only deadlines
            // serve has set can trip.
            if (now > connection.queuedBy
                    || now > connection.requestBy
                    || now > connection.responseBy
                    || now - connection.progress > STALL_MS) {
                // Only closes; the bookkeeping is left to finish in serve, so a queued connection
                // closed here stays in open until a worker takes it and its first read fails.
                connection.close();
            }
        }
    }

    /** Takes one connection off an address's count, dropping the entry when it reaches zero. */
    private void release(InetAddress address) {
        // Returning null removes the entry; for example a count of 1 goes to 0 and the address
        // disappears, so the map does not grow with every address ever seen.
        perAddress.computeIfPresent(address, (a, count) -> count.decrementAndGet() <= 0 ? null : count);
    }

    /** Takes a connection off the books. Safe to call twice; only the first decrements. */
    private void finish(Connection connection) {
        connection.close();
        // open.remove succeeds only once, so a connection finished by both accept and serve is
        // released once.
        if (open.remove(connection) && connection.counted) {
            release(connection.address);
        }
    }

    private void serve(Connection connection) {
        try {
            // Both the ten-second request deadline and the thirty-minute response deadline are
            // measured from this one moment.
            long started = System.currentTimeMillis();
            // Cleared first, or the watchdog would still see the five-minute queue deadline once
            // the connection is running.
            connection.queuedBy = Long.MAX_VALUE;
            connection.requestBy = started + REQUEST_MS;

            Socket client = connection.client;
            // The timeout covers a single blocking read, so a client that sends nothing for ten
            // seconds fails the read with a SocketTimeoutException; it does not cover writes,
            // which the stall check covers instead.
            client.setSoTimeout((int) REQUEST_MS); // Per read; the watchdog enforces the deadlines.
            String[] request = requestLine(new BufferedInputStream(client.getInputStream()));

            connection.requestBy = Long.MAX_VALUE;
            connection.responseBy = started + RESPONSE_MS;
            // Starts the stall clock for the response, so an error status or the headers must get
            // out within STALL_MS.
            connection.progress = System.currentTimeMillis();
            OutputStream out = client.getOutputStream();
            // A missing, oversized or cut-off head comes back as null, and a line such as "GET"
            // alone splits into one part; both get 400.
            if (request == null || request.length < 2) {
                status(out, "400 Bad Request");
                return;
            }
            // The method is compared case-sensitively, so "get" is answered 405.
            boolean head = request[0].equals("HEAD");
            if (!head && !request[0].equals("GET")) {
                status(out, "405 Method Not Allowed");
                return;
            }
            Optional<Path> file = fileFor(request[1]);
            if (file.isEmpty()) {
                status(out, "404 Not Found");
                return;
            }
            // If the file vanished after lookup this throws, and the catch below simply drops the
            // connection.
            long size = Files.size(file.get());
            // Named after the content, so a newer pack is a new URL and caches cannot go stale.
            // `HEAD` gets the same headers without the body.
            out.write(("HTTP/1.1 200 OK\r\n"
                    + "Content-Type: application/zip\r\n"
                    + "Content-Length: " + size + "\r\n"
                    + "Cache-Control: public, max-age=31536000, immutable\r\n"
                    + "Connection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            if (!head) {
                try (InputStream in = Files.newInputStream(file.get())) {
                    byte[] buffer = new byte[CHUNK];
                    int read;
                    // progress moves only after a whole write returns, so a single write blocked
                    // for more than STALL_MS lets the watchdog close the socket.
                    while ((read = in.read(buffer)) > 0) {
                        out.write(buffer, 0, read);
                        connection.progress = System.currentTimeMillis();
                    }
                }
            }
            out.flush();
        } catch (IOException ignored) {
            // The client went away, or answered too slowly.
        } finally {
            // Runs on every path, including early returns after an error status, so no connection
            // stays in open or counted.
            finish(connection);
        }
    }

    /**
     * Resolves {@code /<sha1>.zip} to a stored file.
     */
    Optional<Path> fileFor(String target) {
        String path;
        try {
            // URI.create rejects targets with illegal characters, and getPath decodes percent
            // escapes; for example "/ab%31.zip?x=1" yields the path "/ab1.zip".
            path = URI.create(target).getPath();
        } catch (IllegalArgumentException malformed) {
            return Optional.empty();
        }
        // An opaque target such as "mailto:x" has no path.
        if (path == null) {
            return Optional.empty();
        }
        // The leading slash is optional, so "/abc.zip" and "abc.zip" both give the name "abc.zip".
        String name = path.startsWith("/") ? path.substring(1) : path;
        if (!name.endsWith(".zip")) {
            return Optional.empty();
        }
        // Strips the extension and passes the rest to the store; for example "abc.zip" asks the
        // store for "abc".
        return store.file(name.substring(0, name.length() - ".zip".length()));
    }

    private static void status(OutputStream out, String status) throws IOException {
        // Every error reply has an empty body and announces Connection: close, matching the
        // one-request-per-connection handling in serve.
        out.write(("HTTP/1.1 " + status + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n")
                .getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    /**
     * Reads up to and including the blank line that ends the headers, returning the request line
     * split on spaces, or null if it is missing, too long or cut off.
     *
     * Only the first line is kept; the headers after it are read and discarded.
     */
    static String[] requestLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        String first = null;
        int total = 0;
        // Every byte counts toward MAX_HEAD, headers included, so a head of more than 16384 bytes
        // returns null even if the request line was short.
        for (int c; (c = in.read()) >= 0; ) {
            if (++total > MAX_HEAD) {
                return null;
            }
            if (c == '\n') {
                // strip removes the trailing carriage return of a CRLF line ending, so "GET /a.zip
                // HTTP/1.1\r\n" becomes "GET /a.zip HTTP/1.1" and splits into three parts.
                String text = line.toString().strip();
                // A blank line ends the head; if it comes before any text the request has no
                // request line and null is returned.
                if (text.isEmpty()) {
                    return first == null ? null : first.split(" "); // No request line at all.
                }
                // Only the first non-blank line is kept; later header lines are read to find the
                // blank line and then thrown away.
                if (first == null) {
                    first = text;
                }
                line.setLength(0);
            } else {
                // Bytes are turned into chars one by one, so non-ASCII bytes do not decode as
                // UTF-8; the request line is expected to be ASCII.
                line.append((char) c);
            }
        }
        return null; // The client stopped sending before it finished.
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
