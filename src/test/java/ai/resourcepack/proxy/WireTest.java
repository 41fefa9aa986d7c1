/*
 * Tests Wire's binary messages. Each encoder (stack, need, chunk, status) round-trips through its
 * reader. type reads the second byte only when the first matches VERSION, and gives 0 otherwise.
 * The readers throw IOException when a pack count or chunk length is over its bound.
 */
package ai.resourcepack.proxy;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class WireTest {

    @Test
    void messagesRoundTrip() throws IOException {
        // One pack with a link and one without, so the null link must survive the round trip.
        Wire.Pack linked = new Wire.Pack(UUID.randomUUID(), "ab", "a.zip", "http://x/a.zip", 7);
        Wire.Pack unlinked = new Wire.Pack(UUID.randomUUID(), "cd", "c.zip", null, 9);
        byte[] stack = Wire.stack(new Wire.Stack(List.of(linked, unlinked), null, true));
        assertEquals(Wire.STACK, Wire.type(stack));
        Wire.Stack read = Wire.readStack(stack);
        assertEquals(linked, read.packs().get(0));
        assertEquals(unlinked, read.packs().get(1));
        assertEquals(null, read.prompt());
        assertEquals(true, read.force());
        // A prompt with a section-sign colour code comes back unchanged.
        assertEquals("§aGo", Wire.readStack(Wire.stack(new Wire.Stack(List.of(), "§aGo", false))).prompt());

        assertEquals("ab", Wire.readNeed(Wire.need("ab")));
        Wire.Chunk chunk = Wire.readChunk(Wire.chunk(new Wire.Chunk("ab", 2, 3, new byte[] {1, 2})));
        // Compares SHA-1, index and total in a single assertion.
        assertEquals(List.of("ab", 2, 3), List.of(chunk.sha1(), chunk.index(), chunk.total()));
        assertArrayEquals(new byte[] {1, 2}, chunk.bytes());
        Wire.Status status = new Wire.Status(UUID.randomUUID(), "DECLINED");
        assertEquals(status, Wire.readStatus(Wire.status(status)));
    }

    @Test
    void anotherVersionOrAShortMessageIsTypeZero() {
        byte[] need = Wire.need("ab");
        // Changing only the version byte makes the message unreadable as any type.
        need[0] = Wire.VERSION + 1;
        assertEquals(0, Wire.type(need));
        // A lone version byte has no type byte, and null is also taken as type 0.
        assertEquals(0, Wire.type(new byte[] {Wire.VERSION}));
        assertEquals(0, Wire.type(null));
    }

    @Test
    void countsAndLengthsAreBounded() throws IOException {
        Wire.Pack pack = new Wire.Pack(UUID.randomUUID(), "ab", "a.zip", null, 1);
        // 64 packs are read back; one more than that throws.
        Wire.readStack(Wire.stack(new Wire.Stack(Collections.nCopies(64, pack), null, false)));
        assertThrows(IOException.class,
                () -> Wire.readStack(Wire.stack(new Wire.Stack(Collections.nCopies(65, pack), null, false))));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Builds a chunk by hand, field by field: version, type, SHA-1, index, total and then a
        // length.
        out.writeByte(Wire.VERSION);
        out.writeByte(Wire.CHUNK);
        out.writeUTF("ab");
        out.writeInt(0);
        out.writeInt(1);
        // A declared length of CHUNK_SIZE + 1 must be refused.
        out.writeInt(Wire.CHUNK_SIZE + 1);
        assertThrows(IOException.class, () -> Wire.readChunk(bytes.toByteArray()));
    }
}
