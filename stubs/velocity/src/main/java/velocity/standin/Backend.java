/*
 * A stand-in for a backend server running RP Engine, which is not rebuilt here: it sends the
 * stacks the console asks for and answers the plug-in on its own thread, as a network would.
 */
package velocity.standin;

import ai.resourcepack.proxy.Wire;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;
import com.velocitypowered.api.proxy.server.ServerInfo;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** One backend server; the zips it has sent, by SHA-1, are the ones it can send again. */
final class Backend {

    static final MinecraftChannelIdentifier CHANNEL = MinecraftChannelIdentifier.from(Wire.CHANNEL);

    private final StandInProxy proxy;
    private final ServerInfo info;
    private final Map<String, Path> zips = new ConcurrentHashMap<>();
    private final ExecutorService thread;

    Backend(StandInProxy proxy, String name) {
        this.proxy = proxy;
        this.info = new ServerInfo(name);
        this.thread = Executors.newSingleThreadExecutor(StandInProxy.daemon(name));
    }

    private void receive(Connection connection, byte[] message) {
        try {
            switch (Wire.type(message)) {
                case Wire.NEED -> send(connection, Wire.readNeed(message));
                case Wire.STATUS -> {
                    Wire.Status status = Wire.readStatus(message);
                    System.out.println(info.getName() + ": status " + status.pack() + " " + status.status());
                }
                default -> System.out.println(info.getName() + ": a message it cannot read");
            }
        } catch (IOException e) {
            System.out.println(info.getName() + ": " + e);
        }
    }

    /** Sends the zip with that SHA-1 in pieces of at most {@link Wire#CHUNK_SIZE} bytes. */
    private void send(Connection connection, String sha1) throws IOException {
        System.out.println(info.getName() + ": need " + sha1);
        Path zip = zips.get(sha1);
        if (zip == null) {
            System.out.println(info.getName() + ": sent no zip with that SHA-1");
            return;
        }
        byte[] bytes = Files.readAllBytes(zip);
        int total = (bytes.length + Wire.CHUNK_SIZE - 1) / Wire.CHUNK_SIZE;
        for (int index = 0; index < total; index++) {
            int from = index * Wire.CHUNK_SIZE;
            byte[] piece = Arrays.copyOfRange(bytes, from, Math.min(bytes.length, from + Wire.CHUNK_SIZE));
            proxy.fromBackend(connection, CHANNEL, Wire.chunk(new Wire.Chunk(sha1, index, total, piece)));
        }
    }

    /** One player's connection to this backend. */
    final class Connection implements ServerConnection {

        private final Player player;

        Connection(Player player) {
            this.player = player;
        }

        /**
         * Sends the player's stack to the proxy: a pack for each {@code ZIP[=LINK]}, its id taken from
         * the file's name, its source the zip's path.
         */
        void stack(List<String> packs, String prompt, boolean force) throws IOException {
            List<Wire.Pack> stack = new ArrayList<>();
            for (String pack : packs) {
                int split = pack.indexOf('=');
                Path zip = Path.of(split < 0 ? pack : pack.substring(0, split));
                byte[] bytes = Files.readAllBytes(zip);
                String sha1 = StandInProxy.sha1(bytes);
                UUID id = UUID.nameUUIDFromBytes(zip.getFileName().toString().getBytes(StandardCharsets.UTF_8));
                String link = split < 0 ? null : pack.substring(split + 1);
                stack.add(new Wire.Pack(id, sha1, zip.toString(), link, bytes.length));
                zips.put(sha1, zip);
            }
            byte[] message = Wire.stack(new Wire.Stack(stack, prompt, force));
            thread.execute(() -> proxy.fromBackend(this, CHANNEL, message));
        }

        @Override
        public Player getPlayer() {
            return player;
        }

        @Override
        public ServerInfo getServerInfo() {
            return info;
        }

        @Override
        public boolean sendPluginMessage(MinecraftChannelIdentifier identifier, byte[] data) {
            thread.execute(() -> receive(this, data));
            return true;
        }
    }
}
