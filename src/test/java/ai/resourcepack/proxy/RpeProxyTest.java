/*
 * Drives RpeProxy end to end through StandInProxy. Each test writes a config.yml, loads the
 * plug-in under a temporary home, issues text commands (join, stack, leave) and fires plugin
 * messages. It then checks what the plug-in and the simulated players and backends print to a
 * captured System.out. await polls that output until a line shows up often enough, or fails after
 * a timeout. The http helper talks straight to the pack server's socket.
 */
package ai.resourcepack.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.velocitypowered.api.event.connection.PluginMessageEvent;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.messages.ChannelMessageSource;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import velocity.standin.StandInProxy;

/** What RpeProxy does, through the stand-in proxy that loads and drives it. */
class RpeProxyTest {

    /**
     * Built from Wire.CHANNEL so that fired events carry the channel the plug-in registered.
     */
    private static final MinecraftChannelIdentifier CHANNEL = MinecraftChannelIdentifier.from(Wire.CHANNEL);

    @TempDir
    Path root;

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * The real System.out, kept so that release can put it back.
     */
    private final PrintStream console = System.out;
    private StandInProxy proxy;

    @BeforeEach
    void capture() {
        // Autoflush means every println reaches the buffer at once, which count and await depend
        // on.
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
    }

    @AfterEach
    void release() {
        if (proxy != null) {
            // Stopping the proxy first frees its port and its threads before output goes back to
            // the console.
            proxy.stop();
        }
        System.setOut(console);
    }

    @Test
    void serveStartPrunesThenListensAndWarnsOfALocalAddress() throws Exception {
        Path packs = Files.createDirectories(root.resolve("plugins/rpe-proxy/packs"));
        Path old = Files.write(packs.resolve(PackStore.sha1(new byte[] {1}) + ".zip"), new byte[] {1});
        // Dated 31 days back so the start-up pruning removes it. That zip and the leftover .part
        // file are the two deletions reported.
        Files.setLastModifiedTime(old, FileTime.from(Instant.now().minus(Duration.ofDays(31))));
        Path fresh = Files.write(packs.resolve(PackStore.sha1(new byte[] {2}) + ".zip"), new byte[] {2});
        Files.write(packs.resolve("left.part"), new byte[] {3});
        int port = start(root, "serve");

        assertTrue(output().contains("Deleted 2 pack(s)"));
        assertTrue(output().contains("Serving packs on port " + port + " as http://127.0.0.1:" + port + "."));
        assertTrue(output().contains("which only a player on this machine can reach"));
        try (Stream<Path> left = Files.list(packs)) {
            assertEquals(List.of(fresh), left.toList());
        }
        // The fresh zip survived pruning and is still served.
        assertTrue(http(port, "GET /" + fresh.getFileName() + " HTTP/1.1").startsWith("HTTP/1.1 200 OK"));
    }

    @Test
    void relayModeATakenPortAndAnUnreadableConfig() throws Exception {
        start(root.resolve("relay"), "relay");
        assertTrue(output().contains("Relaying the links"));

        Path a = zip("a.zip", 10);
        // Holding this port open makes the plug-in's bind fail, which it only logs.
        try (ServerSocket taken = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            startWith(root.resolve("taken"), config("serve", taken.getLocalPort()));
            assertTrue(output().contains("Could not listen on port " + taken.getLocalPort()));
            proxy.command("join alice lobby");
            // Even without a pack server, a pack given with its own link (path=uri) goes to the
            // player with that link.
            proxy.command("stack alice " + a + "=" + a.toUri());
            await("alice: pack " + id("a.zip") + " " + a.toUri());
        }

        proxy.stop();
        // config.yml is created as a directory, so reading it fails.
        Files.createDirectories(root.resolve("inert/plugins/rpe-proxy/config.yml"));
        // Built directly so that no config.yml is written over the directory.
        proxy = new StandInProxy(root.resolve("inert"), RpeProxy.class);
        assertTrue(output().contains("Could not read RPE Proxy's config.yml"));
        proxy.command("join alice lobby");
        proxy.command("stack alice");
        // With no usable config, the plug-in leaves the stack message to be forwarded as is.
        await("proxy: forwarded");
    }

    @Test
    void packServerAnswers() throws Exception {
        int port = start(root, "serve");
        byte[] bytes = "a pack".getBytes(StandardCharsets.US_ASCII);
        String name = PackStore.sha1(bytes) + ".zip";
        // Written straight into the packs folder, so it is served without any arrival.
        Files.write(root.resolve("plugins/rpe-proxy/packs").resolve(name), bytes);

        String get = http(port, "GET /" + name + " HTTP/1.1");
        // The body follows the blank line that ends the headers.
        assertTrue(get.startsWith("HTTP/1.1 200 OK") && get.endsWith("\r\n\r\na pack"), get);
        String head = http(port, "HEAD /" + name + " HTTP/1.1");
        // "a pack" is 6 bytes. HEAD reports that length but sends nothing after the headers.
        assertTrue(head.contains("Content-Length: 6\r\n") && head.endsWith("\r\n\r\n"), head);
        // A well-formed name that is not stored gets 404.
        assertTrue(http(port, "GET /" + PackStore.sha1(new byte[0]) + ".zip HTTP/1.1").startsWith("HTTP/1.1 404"));
        // A target with a parent segment gets 404.
        assertTrue(http(port, "GET /../" + name + " HTTP/1.1").startsWith("HTTP/1.1 404"));
        assertTrue(http(port, "POST /" + name + " HTTP/1.1").startsWith("HTTP/1.1 405"));
        // A request line with no target gets 400.
        assertTrue(http(port, "GET").startsWith("HTTP/1.1 400"));
    }

    @Test
    void serveAsksOnceForEachPackAndReleasesEveryWaitingStack() throws Exception {
        int port = start(root, "serve");
        // CHUNK_SIZE * 2 + 5 bytes must arrive in three chunks.
        Path big = zip("big.zip", Wire.CHUNK_SIZE * 2 + 5);
        Path small = zip("small.zip", 10);
        String bigSha = sha(big);
        proxy.command("join alice lobby");
        proxy.command("join bob lobby");
        proxy.command("stack alice " + big + " " + small);
        proxy.command("stack bob " + big);

        await("alice: status " + id("big.zip") + " SUCCESSFULLY_LOADED");
        await("alice: status " + id("small.zip") + " SUCCESSFULLY_LOADED");
        await("bob: status " + id("big.zip") + " SUCCESSFULLY_LOADED");
        // alice and bob both want big, yet the backend is asked for it only once.
        assertEquals(1, count("lobby: need " + bigSha));
        assertTrue(output().contains("Stored pack " + bigSha.substring(0, 8) + " from lobby."));
        // The link is public-address followed by the pack's SHA-1 and .zip.
        assertTrue(output().contains("bob: pack " + id("big.zip") + " http://127.0.0.1:" + port + "/" + bigSha + ".zip "));
        // The stored file's bytes hash to its own name.
        assertEquals(bigSha, PackStore.sha1(Files.readAllBytes(root.resolve("plugins/rpe-proxy/packs/" + bigSha + ".zip"))));

        // A stack sent at once replaces one still waiting, which is then not sent over it.
        Path late = zip("late.zip", 0);
        // A zero-byte pack comes in no chunks, so this stack stays waiting after the backend is
        // asked for it.
        proxy.command("stack alice " + late);
        await("lobby: need " + sha(late));
        proxy.command("stack alice " + small);
        // The replacing stack holds only small. alice held big and small, so big is removed.
        await("alice: removed [" + id("big.zip") + "]");
        // The single empty chunk is delivered by hand. The pack is stored, but the replaced stack
        // is not sent.
        fromBackend("alice", Wire.chunk(new Wire.Chunk(sha(late), 0, 1, new byte[0])));
        assertTrue(output().contains("Stored pack " + sha(late).substring(0, 8)));
        assertEquals(0, count("alice: pack " + id("late.zip")));
    }

    @Test
    void sendsOnlyWhatThePlayerLacks() throws Exception {
        start(root, "serve");
        Path a = zip("a.zip", 10);
        Path b = zip("b.zip", 20);
        Path c = zip("c.zip", 30);
        proxy.command("join alice lobby");
        proxy.command("stack alice " + a + " " + b);
        await("alice: status " + id("b.zip") + " SUCCESSFULLY_LOADED");
        // An identical stack sends nothing.
        proxy.command("stack alice " + a + " " + b);
        // Adding c sends only c, which is why a and b are each offered once.
        proxy.command("stack alice " + a + " " + b + " " + c);
        await("alice: status " + id("c.zip") + " SUCCESSFULLY_LOADED");
        assertEquals(1, count("alice: pack " + id("a.zip")));
        assertEquals(1, count("alice: pack " + id("b.zip")));

        proxy.command("stack alice " + a + " " + c);
        await("alice: removed [" + id("b.zip") + "]");
        proxy.command("stack alice --force --prompt=§aGo " + c + " " + a);
        // Reordering to c, a differs at the first pack, so both held packs are removed and sent
        // again as forced packs with the prompt.
        await("alice: removed [" + id("a.zip") + ", " + id("c.zip") + "]");
        // Two matches, one for each pack sent with the prompt.
        await("required=true prompt=Go", 2);
        await("alice: status " + id("a.zip") + " SUCCESSFULLY_LOADED", 2);
    }

    @Test
    void relayPassesOnTheLinksAndOffersNothingForAPackWithoutOne() throws Exception {
        start(root, "relay");
        Path a = zip("a.zip", 10);
        Path c = zip("c.zip", 30);
        proxy.command("join alice lobby");
        // path=uri gives the pack a link that relay mode passes on.
        proxy.command("stack alice " + a + "=" + a.toUri());
        await("alice: pack " + id("a.zip") + " " + a.toUri() + " ");
        await("lobby: status " + id("a.zip") + " SUCCESSFULLY_LOADED");

        proxy.command("stack alice " + a + "=" + a.toUri() + " " + c);
        // In relay mode a pack without a link is logged and never offered.
        await("No link for pack " + sha(c).substring(0, 8));
        // An empty stack removes everything held.
        proxy.command("stack alice");
        await("alice: removed [" + id("a.zip") + "]");
        assertEquals(0, count("alice: pack " + id("c.zip")));
    }

    @Test
    void statusesGoToTheCurrentBackendAndAFailedPackIsOfferedAgain() throws Exception {
        start(root, "serve");
        Path a = zip("a.zip", 10);
        Files.createDirectories(root.resolve("plugins/rpe-proxy/packs"));
        // A file with the pack's name but different bytes means the pack is already stored, so the
        // backend is never asked for it, and the player's download fails.
        Files.writeString(root.resolve("plugins/rpe-proxy/packs/" + sha(a) + ".zip"), "changed on disk");
        proxy.command("join alice lobby");
        proxy.command("stack alice " + a);
        await("lobby: status " + id("a.zip") + " FAILED_DOWNLOAD");

        // Moving alice to other sends her statuses to the new backend.
        proxy.command("join alice other");
        proxy.command("stack alice " + a);
        await("other: status " + id("a.zip") + " FAILED_DOWNLOAD");
        // A failed pack is not kept as held, so the same stack offers it again.
        assertEquals(2, count("alice: pack " + id("a.zip")));
        assertEquals(0, count("lobby: need"));
    }

    @Test
    void aPlayerWhoLeavesIsForgottenAndShutdownStopsThePackServer() throws Exception {
        int port = start(root, "serve");
        Path a = zip("a.zip", 10);
        Path never = zip("never.zip", 0);
        proxy.command("join alice lobby");
        proxy.command("stack alice " + a);
        await("alice: status " + id("a.zip") + " SUCCESSFULLY_LOADED");
        // Leaving forgets what alice holds, so after she rejoins the same stack is sent and loaded
        // a second time.
        proxy.command("leave alice");
        proxy.command("join alice lobby");
        proxy.command("stack alice " + a);
        await("lobby: status " + id("a.zip") + " SUCCESSFULLY_LOADED\n", 2);

        // The empty zip comes in no chunks, so bob's stack waits until it is sent here by hand.
        proxy.command("join bob lobby");
        proxy.command("stack bob " + never);
        await("lobby: need " + sha(never));
        // bob's waiting stack is dropped when he leaves, so the later chunk is stored but sent to
        // nobody.
        proxy.command("leave bob");
        proxy.command("join bob lobby");
        fromBackend("bob", Wire.chunk(new Wire.Chunk(sha(never), 0, 1, new byte[0])));
        assertTrue(output().contains("Stored pack " + sha(never).substring(0, 8)));
        assertEquals(0, count("bob: pack"));

        proxy.stop();
        // Shutdown closes the pack server, so connecting fails.
        assertThrows(IOException.class, () -> http(port, "GET / HTTP/1.1"));
    }

    @Test
    void badInputIsRefused() throws Exception {
        start(root, "serve");
        Path never = zip("never.zip", 0);
        String sha = sha(never);
        proxy.command("join alice lobby");
        proxy.command("stack alice " + never);
        await("lobby: need " + sha);

        // A version byte one higher is logged as unreadable.
        fromBackend("alice", new byte[] {Wire.VERSION + 1, Wire.STACK});
        assertTrue(output().contains("lobby sent a message RPE Proxy cannot read"));
        Player alice = player("alice");
        // A stack sent by the player rather than a backend is marked handled and not forwarded.
        PluginMessageEvent fromPlayer = new PluginMessageEvent(alice, CHANNEL, stack(sha, 1));
        proxy.fire(fromPlayer);
        assertFalse(fromPlayer.getResult().isAllowed());

        fromBackend("alice", stack("NOT A SHA-1", 1));
        assertTrue(output().contains("lobby sent a pack with no usable SHA-1"));
        String big = PackStore.sha1(new byte[] {9});
        // 250 MiB plus one byte is refused, and that pack is never asked for.
        fromBackend("alice", stack(big, 250L * 1024 * 1024 + 1));
        assertTrue(output().contains("bigger than Minecraft accepts"));

        // Index 1 of a total of 1 is refused and drops the arrival, so the next stack asks again:
        // the second need.
        fromBackend("alice", Wire.chunk(new Wire.Chunk(sha, 1, 1, new byte[0])));
        assertTrue(output().contains("Unreadable message from lobby: chunk 1 of 1"));
        proxy.command("stack alice " + never);
        await("lobby: need " + sha + "\n", 2);
        // One byte that does not hash to sha drops the arrival again, which leads to the third
        // need.
        fromBackend("alice", Wire.chunk(new Wire.Chunk(sha, 0, 1, new byte[] {1})));
        assertTrue(output().contains("hash to " + PackStore.sha1(new byte[] {1})));
        proxy.command("stack alice " + never);
        await("lobby: need " + sha + "\n", 3);

        // An arrival that gets no chunks is given up within 70 seconds, and the fourth stack then
        // asks once more.
        await("Pack " + sha.substring(0, 8) + " never finished arriving from lobby", 1, 70);
        proxy.command("stack alice " + never);
        await("lobby: need " + sha + "\n", 4);
        assertEquals(0, count("lobby: need " + big));
        assertEquals(0, count("alice: pack"));
    }

    // --- helpers ---

    /** Starts the plug-in under home with a config.yml of that mode on a free port; returns the port. */
    private int start(Path home, String mode) throws IOException {
        int port;
        // Binding port 0 picks a free port. The socket is closed again so the plug-in can bind it.
        try (ServerSocket free = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        startWith(home, config(mode, port));
        return port;
    }

    private void startWith(Path home, String config) throws IOException {
        // Only one proxy runs at a time, so a test can restart under another home or config.
        if (proxy != null) {
            proxy.stop();
        }
        Path folder = Files.createDirectories(home.resolve("plugins/rpe-proxy"));
        Files.writeString(folder.resolve("config.yml"), config);
        proxy = new StandInProxy(home, RpeProxy.class);
    }

    private static String config(String mode, int port) {
        return "mode: " + mode + "\nserve:\n  bind: 127.0.0.1\n  port: " + port
                + "\n  public-address: http://127.0.0.1:" + port + "/\n";
    }

    private Path zip(String name, int size) throws IOException {
        byte[] bytes = new byte[size];
        // Seeded with the name's hash, so a name always gives the same bytes, id and SHA-1 within
        // a run.
        new Random(name.hashCode()).nextBytes(bytes);
        return Files.write(root.resolve(name), bytes);
    }

    private static String sha(Path zip) throws IOException {
        return PackStore.sha1(Files.readAllBytes(zip));
    }

    /** The id the stand-in backend gives the zip of that name. */
    private static UUID id(String name) {
        return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
    }

    private Player player(String name) {
        // Looks the player up by the UUID made from "OfflinePlayer:" and the name.
        return proxy.getPlayer(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)))
                .orElseThrow();
    }

    private static byte[] stack(String sha1, long size) {
        Wire.Pack pack = new Wire.Pack(UUID.randomUUID(), sha1, "test", null, size);
        // One pack under a random id with no link, no prompt and no force.
        return Wire.stack(new Wire.Stack(List.of(pack), null, false));
    }

    /** Hands the plug-in a message from the player's current backend, as the proxy does. */
    private void fromBackend(String player, byte[] message) {
        ChannelMessageSource backend = player(player).getCurrentServer().orElseThrow();
        proxy.fire(new PluginMessageEvent(backend, CHANNEL, message));
    }

    private String output() {
        return out.toString(StandardCharsets.UTF_8);
    }

    private int count(String text) {
        // The limit of -1 keeps trailing empty pieces, so a match at the very end counts: "xax"
        // split on "x" gives three pieces, which means two matches.
        return output().split(Pattern.quote(text), -1).length - 1;
    }

    private void await(String text) throws InterruptedException {
        await(text, 1);
    }

    private void await(String text, int times) throws InterruptedException {
        await(text, times, 10);
    }

    private void await(String text, int times, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        // Polls every 20 ms until the text appears times times or the deadline passes.
        while (count(text) < times) {
            if (System.currentTimeMillis() > end) {
                fail(times + " × \"" + text + "\" not in:\n" + output());
            }
            Thread.sleep(20);
        }
    }

    /** Sends one request line and a blank line, and returns the whole answer. */
    static String http(int port, String requestLine) throws IOException {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            OutputStream request = socket.getOutputStream();
            request.write((requestLine + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            request.flush();
            // ISO-8859-1 maps each byte to one char, so a body of any bytes comes back unchanged.
            return new String(socket.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }
}
