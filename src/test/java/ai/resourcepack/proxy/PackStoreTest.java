/*
 * Tests PackStore's chunked arrival. expect announces a SHA-1 and a size. accept takes that pack's
 * chunks in any order and returns the stored file only once the last chunk is in and the joined
 * bytes hash to the announced SHA-1. A bad chunk throws IOException and drops the arrival, so the
 * same pack can be expected again.
 */
package ai.resourcepack.proxy;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PackStoreTest {

    private static final byte[] BYTES = {1, 2, 3, 4, 5};
    /**
     * Uses the same PackStore.sha1 that the store checks arrivals against.
     */
    private static final String SHA1 = PackStore.sha1(BYTES);

    @TempDir
    Path folder;

    @Test
    void aPackIsStoredOnlyUnderTheSha1OfItsOwnBytes() throws IOException {
        PackStore store = new PackStore(folder);
        // A chunk for a pack nobody expected is ignored: it returns empty and does not throw.
        assertEquals(Optional.empty(), store.accept(new Wire.Chunk(SHA1, 0, 1, BYTES)));
        assertTrue(store.expect(SHA1, BYTES.length));
        // The second expect for a pack already arriving returns false.
        assertFalse(store.expect(SHA1, BYTES.length));

        // Chunk 1 of 2 may come first. Sending it again is taken without error and still completes
        // nothing.
        assertEquals(Optional.empty(), store.accept(new Wire.Chunk(SHA1, 1, 2, new byte[] {4, 5})));
        assertEquals(Optional.empty(), store.accept(new Wire.Chunk(SHA1, 1, 2, new byte[] {4, 5})));
        // Chunk 0 brings {1, 2, 3}, which joins with {4, 5} to give all five bytes, so the file is
        // written and returned.
        Path file = store.accept(new Wire.Chunk(SHA1, 0, 2, new byte[] {1, 2, 3})).orElseThrow();
        assertArrayEquals(BYTES, Files.readAllBytes(file));
        assertEquals(Optional.of(file), store.file(SHA1));
        assertFalse(store.arriving(SHA1));
        // Lookup by SHA-1 is case-sensitive.
        assertEquals(Optional.empty(), store.file(SHA1.toUpperCase()));

        String other = PackStore.sha1(new byte[] {9});
        store.expect(other, 1);
        // The bytes hash to SHA1, not to the announced other, so accept throws, stores nothing and
        // drops the arrival; expect then returns true again.
        assertThrows(IOException.class, () -> store.accept(new Wire.Chunk(other, 0, 1, BYTES)));
        assertEquals(Optional.empty(), store.file(other));
        assertTrue(store.expect(other, 1));
        // A name that is not a SHA-1 is refused.
        assertThrows(IOException.class, () -> store.accept(new Wire.Chunk("../x", 0, 1, BYTES)));
    }

    @Test
    void aBadIndexOrTotalDropsTheArrival() throws IOException {
        PackStore store = new PackStore(folder);
        // Index equal to total, negative index, zero total and a total of 1002 are each refused.
        for (Wire.Chunk bad : new Wire.Chunk[] {
                new Wire.Chunk(SHA1, 2, 2, BYTES), new Wire.Chunk(SHA1, -1, 2, BYTES),
                new Wire.Chunk(SHA1, 0, 0, BYTES), new Wire.Chunk(SHA1, 0, 1002, BYTES)}) {
            // Each failure drops the arrival, so it is announced again before every bad chunk.
            store.expect(SHA1, BYTES.length);
            assertThrows(IOException.class, () -> store.accept(bad));
            assertFalse(store.arriving(SHA1));
        }

        store.expect(SHA1, BYTES.length);
        store.accept(new Wire.Chunk(SHA1, 0, 2, new byte[] {1, 2, 3}));
        // This chunk claims a total of 3 after the first claimed 2, and the disagreement drops the
        // whole arrival.
        assertThrows(IOException.class, () -> store.accept(new Wire.Chunk(SHA1, 1, 3, new byte[] {4, 5})));
        assertFalse(store.arriving(SHA1));
    }
}
