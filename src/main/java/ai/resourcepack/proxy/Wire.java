/*
 * Encodes and decodes the four kinds of message on the plugin channel as byte arrays built with
 * data streams. Every writer goes through write, which puts the version byte before the type byte
 * the writer emits. Readers receive the whole message, and body skips those two bytes, so a caller
 * checks type first to choose the reader. Strings carry a two-byte length prefix; a null prompt or
 * url is sent as an empty string and read back as null.
 */
package ai.resourcepack.proxy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Messages on rpengine:proxy, between RP Engine's servers and this proxy.
 *
 * <p>Every message starts with the wire version and a type byte.
 */
public final class Wire {

    public static final String CHANNEL = "rpengine:proxy";
    /**
     * A message whose first byte differs from this is reported as type 0, so both ends must change
     * it together.
     */
    public static final int VERSION = 2;

    public static final byte STACK = 1;
    public static final byte NEED = 2;
    public static final byte CHUNK = 3;
    public static final byte STATUS = 4;

    /** The most bytes one chunk message may carry. */
    public static final int CHUNK_SIZE = 256 * 1024;

    private Wire() {
    }

    public record Pack(UUID id, String sha1, String source, String url, long size) {
    }

    public record Stack(List<Pack> packs, String prompt, boolean force) {
    }

    public record Chunk(String sha1, int index, int total, byte[] bytes) {
    }

    public record Status(UUID pack, String status) {
    }

    public static byte[] stack(Stack stack) {
        return write(out -> {
            out.writeByte(STACK);
            // Because "" is read back as null, an empty prompt and no prompt arrive the same.
            out.writeUTF(stack.prompt() == null ? "" : stack.prompt());
            out.writeBoolean(stack.force());
            out.writeInt(stack.packs().size());
            for (Pack pack : stack.packs()) {
                // Most significant bits first; each reader rebuilds the id in that order, since
                // Java evaluates the two readLong arguments left to right.
                out.writeLong(pack.id().getMostSignificantBits());
                out.writeLong(pack.id().getLeastSignificantBits());
                // sha1 and source must not be null, and any string over 65535 encoded bytes fails
                // here and surfaces from write as an UncheckedIOException.
                out.writeUTF(pack.sha1());
                out.writeUTF(pack.source());
                out.writeUTF(pack.url() == null ? "" : pack.url());
                out.writeLong(pack.size());
            }
        });
    }

    public static byte[] need(String sha1) {
        return write(out -> {
            out.writeByte(NEED);
            out.writeUTF(sha1);
        });
    }

    public static byte[] chunk(Chunk chunk) {
        return write(out -> {
            out.writeByte(CHUNK);
            out.writeUTF(chunk.sha1());
            out.writeInt(chunk.index());
            out.writeInt(chunk.total());
            // The length goes first so readChunk can reject an oversized chunk before allocating
            // for it.
            out.writeInt(chunk.bytes().length);
            out.write(chunk.bytes());
        });
    }

    public static byte[] status(Status status) {
        return write(out -> {
            out.writeByte(STATUS);
            out.writeLong(status.pack().getMostSignificantBits());
            out.writeLong(status.pack().getLeastSignificantBits());
            out.writeUTF(status.status());
        });
    }

    /** 0 when the message is absent or of a wire version this build cannot read. */
    public static byte type(byte[] message) {
        // A one-byte array, or a message starting with version 1, gives 0.
        if (message == null || message.length < 2 || message[0] != VERSION) return 0;
        return message[1];
    }

    public static Stack readStack(byte[] message) throws IOException {
        DataInputStream in = body(message);
        String prompt = in.readUTF();
        boolean force = in.readBoolean();
        int count = in.readInt();
        // A corrupt count cannot make the list preallocate a huge capacity; more than 64 packs is
        // refused.
        if (count < 0 || count > 64) throw new IOException("a stack of " + count + " packs");
        List<Pack> packs = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            UUID id = new UUID(in.readLong(), in.readLong());
            String sha1 = in.readUTF(), source = in.readUTF(), url = in.readUTF();
            // The size is read after the three strings, matching the order stack writes them.
            packs.add(new Pack(id, sha1, source, url.isEmpty() ? null : url, in.readLong()));
        }
        return new Stack(packs, prompt.isEmpty() ? null : prompt, force);
    }

    public static String readNeed(byte[] message) throws IOException {
        return body(message).readUTF();
    }

    public static Chunk readChunk(byte[] message) throws IOException {
        DataInputStream in = body(message);
        String sha1 = in.readUTF();
        int index = in.readInt();
        int total = in.readInt();
        int length = in.readInt();
        if (length < 0 || length > CHUNK_SIZE) throw new IOException("a chunk of " + length + " bytes");
        byte[] bytes = new byte[length];
        // Throws EOFException when the message holds fewer bytes than its declared length.
        in.readFully(bytes);
        return new Chunk(sha1, index, total, bytes);
    }

    public static Status readStatus(byte[] message) throws IOException {
        DataInputStream in = body(message);
        return new Status(new UUID(in.readLong(), in.readLong()), in.readUTF());
    }

    private static DataInputStream body(byte[] message) {
        // Assumes at least two bytes, which type already checks before any reader is chosen.
        return new DataInputStream(new ByteArrayInputStream(message, 2, message.length - 2));
    }

    @FunctionalInterface
    private interface Writer {
        void write(DataOutputStream out) throws IOException;
    }

    private static byte[] write(Writer writer) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream flushes it before toByteArray copies the bytes out.
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeByte(VERSION);
            writer.write(out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }
}
