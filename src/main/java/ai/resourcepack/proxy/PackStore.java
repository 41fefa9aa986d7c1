package ai.resourcepack.proxy;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.Instant;
import java.util.HexFormat;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * The packs this proxy has been given, stored on disk by their SHA-1.
 *
 * <p>Nothing is deleted on shutdown; zips nobody has been sent for a while are
 * removed by {@link #prune()}.
 *
 * <p>Arriving packs are assembled under a lock per pack, not one for the whole
 * store, so two different packs arriving at once do not wait on each other.
 */
public final class PackStore {

    /**
     * Lowercase only, so a hash always maps to exactly one file name.
     */
    private static final Pattern SHA1 = Pattern.compile("[0-9a-f]{40}");

    /** A zip nobody has asked for in this long is gone. */
    private static final Duration KEEP = Duration.ofDays(30);

    /**
     * Minecraft refuses a resource pack past this.
     */
    static final long MAX_SIZE = 250L << 20;

    private final Path folder;

    /**
     * Packs being received, by SHA-1.
     */
    private final Map<String, Incoming> incoming = new ConcurrentHashMap<>();

    public PackStore(Path folder) throws IOException {
        this.folder = folder;
        Files.createDirectories(folder);
    }

    public static boolean isSha1(String value) {
        return value != null && SHA1.matcher(value).matches();
    }

    /** The stored zip for that sha1, if it is here. */
    public Optional<Path> file(String sha1) {
        if (!isSha1(sha1)) {
            return Optional.empty();
        }
        Path file = folder.resolve(sha1 + ".zip");
        return Files.isRegularFile(file) ? Optional.of(file) : Optional.empty();
    }

    /** Keeps it from {@link #prune()}. */
    public void touch(String sha1) {
        file(sha1).ifPresent(file -> {
            try {
                // A failure here only means the zip may be pruned sooner; sending goes ahead.
                Files.setLastModifiedTime(file, FileTime.from(Instant.now()));
            } catch (IOException ignored) {
            }
        });
    }

    /** Whether some server is already sending it. */
    public boolean arriving(String sha1) {
        return incoming.containsKey(sha1);
    }

    /**
     * Claims the right to receive this one, so that two players switching at the
     * same time ask for it once, not twice.
     *
     * @return whether this call is the one that should ask
     */
    public boolean expect(String sha1, long size) {
        // Only the first caller for a hash gets true; later callers wait for that one's arrival.
        return incoming.putIfAbsent(sha1, new Incoming(size)) == null;
    }

    /** Forgets an arrival, so it is asked for again when someone needs it again. */
    public void abandon(String sha1) {
        incoming.remove(sha1);
    }

    /**
     * Takes one piece of a pack.
     *
     * <p>The hash is recomputed over what actually arrived: a pack is stored
     * under the name of its own bytes or under no name at all. Returns the
     * finished file when this chunk was the last one, empty while pieces are
     * still missing.
     *
     * @throws IOException if the chunk or the finished pack is invalid
     */
    public Optional<Path> accept(Wire.Chunk chunk) throws IOException {
        if (!isSha1(chunk.sha1())) {
            // Not a name a file can be stored under
            throw new IOException("not a pack name: " + chunk.sha1());
        }
        Incoming in = incoming.get(chunk.sha1());
        if (in == null) {
            // A pack nobody asked for, or a piece of one nobody is waiting on anymore
            return Optional.empty();
        }
        byte[] whole;
        synchronized (in) {
            // At most 1001 chunks of CHUNK_SIZE bytes, about 250 MiB. Any bad chunk drops the
            // whole arrival, so it must be asked for again.
            if (chunk.total() <= 0 || chunk.total() > 1001
                    || chunk.index() < 0 || chunk.index() >= chunk.total()) {
                // More chunks than any pack Minecraft accepts could need,
                // or an index outside the pack
                incoming.remove(chunk.sha1());
                throw new IOException("chunk " + chunk.index() + " of " + chunk.total());
            }
            if (in.parts == null) {
                in.parts = new byte[chunk.total()][];
            }
            if (in.parts.length != chunk.total()) {
                incoming.remove(chunk.sha1());
                throw new IOException("chunks of one pack disagree on how many there are");
            }
            // A repeated index is ignored rather than counted twice, so received only reaches the
            // total once every slot is filled.
            if (in.parts[chunk.index()] == null) {
                in.parts[chunk.index()] = chunk.bytes();
                in.received++;
            }
            if (in.received < in.parts.length) {
                return Optional.empty();
            }
            int length = 0;
            for (byte[] part : in.parts) length += part.length;
            whole = new byte[length];
            int at = 0;
            for (byte[] part : in.parts) {
                System.arraycopy(part, 0, whole, at, part.length);
                at += part.length;
            }
        }
        // Removed before hashing so a new request can start even if the bytes turn out wrong.
        incoming.remove(chunk.sha1());
        String actual = sha1(whole);
        if (!actual.equals(chunk.sha1())) {
            throw new IOException("the bytes sent for " + chunk.sha1() + " hash to " + actual);
        }
        Path file = folder.resolve(chunk.sha1() + ".zip");
        Path temp = folder.resolve(chunk.sha1() + ".part");
        // Written to .part first and moved atomically, so a reader never sees a half-written zip;
        // leftovers are removed by prune.
        Files.write(temp, whole);
        Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        return Optional.of(file);
    }

    /** Deletes everything not asked for within {@link #KEEP}, and any crash's leftovers. */
    public int prune() {
        Instant cutoff = Instant.now().minus(KEEP);
        int removed = 0;
        try (Stream<Path> files = Files.list(folder)) {
            for (Path file : files.toList()) {
                String name = file.getFileName().toString();
                // Any .part is stale, since nothing runs across restarts; zips go by last-modified
                // time, which touch refreshes.
                boolean stale = name.endsWith(".part")
                        || name.endsWith(".zip") && Files.getLastModifiedTime(file).toInstant().isBefore(cutoff);
                if (stale && Files.deleteIfExists(file)) {
                    removed++;
                }
            }
        } catch (IOException ignored) {
            // The next start tries again
        }
        return removed;
    }

    static String sha1(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform is required to provide SHA-1, so this is not expected.
            throw new IllegalStateException(e);
        }
    }

    /** One pack, arriving. */
    private static final class Incoming {
        final long size;
        byte[][] parts;
        int received;

        Incoming(long size) {
            this.size = size;
        }
    }
}
