/*
 * Tests PackServer's two request helpers without opening a socket. requestLine reads a request
 * head from a stream and returns the split first line, or null when the head is empty, unfinished
 * or over its size limit. fileFor maps a request target to a stored pack file and accepts only a
 * lowercase SHA-1 name ending in .zip that exists in the PackStore's folder.
 */
package ai.resourcepack.proxy;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PackServerTest {

    @TempDir
    Path folder;

    @Test
    void requestLineKeepsTheFirstLineWithinTheHeadLimit() throws IOException {
        assertArrayEquals(new String[] {"GET", "/a.zip", "HTTP/1.1"},
                requestLine("GET /a.zip HTTP/1.1\r\nHost: x\r\n\r\n"));
        // An empty first line gives null even though the head is complete.
        assertNull(requestLine("\r\n\r\n"));
        // The stream ends before the blank line that closes the head, so nothing is returned.
        assertNull(requestLine("GET /a.zip HTTP/1.1\r\nHost: x\r\n"));
        // A header of 16 << 10 = 16384 characters pushes the head past the limit, so it is refused
        // even though it ends properly.
        assertNull(requestLine("GET /a.zip HTTP/1.1\r\nX: " + "x".repeat(16 << 10) + "\r\n\r\n"));
    }

    @Test
    void fileForTakesOnlyAStoredSha1Zip() throws IOException {
        String sha1 = PackStore.sha1(new byte[] {1});
        Path file = Files.write(folder.resolve(sha1 + ".zip"), new byte[] {1});
        PackServer server = new PackServer(new PackStore(folder));

        // A leading slash is allowed and the query string is ignored.
        assertEquals(Optional.of(file), server.fileFor("/" + sha1 + ".zip?x=1"));
        // The last hex digit is percent-encoded, for example 'a' as %61, and there is no leading
        // slash; the decoded name still finds the file.
        assertEquals(Optional.of(file), server.fileFor(sha1.substring(0, 39) + "%" + Integer.toHexString(sha1.charAt(39)) + ".zip"));
        assertEquals(Optional.empty(), server.fileFor("/" + sha1));
        // Names must be lowercase hex; the uppercase form of a stored name is not found.
        assertEquals(Optional.empty(), server.fileFor("/" + sha1.toUpperCase() + ".zip"));
        assertEquals(Optional.empty(), server.fileFor("/a b.zip"));
        // A target with a scheme is refused even though it ends in a valid stored name.
        assertEquals(Optional.empty(), server.fileFor("mailto:" + sha1 + ".zip"));
    }

    private static String[] requestLine(String head) throws IOException {
        return PackServer.requestLine(new ByteArrayInputStream(head.getBytes(StandardCharsets.US_ASCII)));
    }
}
