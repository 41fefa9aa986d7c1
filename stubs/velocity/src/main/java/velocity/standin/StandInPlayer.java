/*
 * A stand-in for a player's game client, which is not rebuilt here: it prints the packs it is
 * sent, downloads them on its own thread and reports each one's status as a client would.
 */
package velocity.standin;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ServerConnection;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.kyori.adventure.resource.ResourcePackCallback;
import net.kyori.adventure.resource.ResourcePackInfo;
import net.kyori.adventure.resource.ResourcePackRequest;
import net.kyori.adventure.resource.ResourcePackStatus;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/** One connected player. */
final class StandInPlayer implements Player {

    private final String name;
    private final UUID id;
    private final ExecutorService thread;
    private volatile ServerConnection server;

    StandInPlayer(String name, UUID id) {
        this.name = name;
        this.id = id;
        this.thread = Executors.newSingleThreadExecutor(StandInProxy.daemon(name));
    }

    /** Moves the player to a backend, or off the network with null. */
    void connect(Backend backend) {
        server = backend == null ? null : backend.new Connection(this);
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public Optional<ServerConnection> getCurrentServer() {
        return Optional.ofNullable(server);
    }

    @Override
    public void removeResourcePacks(UUID first, UUID... others) {
        List<UUID> ids = new ArrayList<>(List.of(first));
        ids.addAll(List.of(others));
        System.out.println(name + ": removed " + ids);
    }

    @Override
    public void sendResourcePacks(ResourcePackRequest request) {
        String prompt = request.prompt() == null ? null : PlainTextComponentSerializer.plainText().serialize(request.prompt());
        for (ResourcePackInfo pack : request.packs()) {
            System.out.println(name + ": pack " + pack.id() + " " + pack.uri() + " required=" + request.required()
                    + " prompt=" + prompt);
        }
        thread.execute(() -> request.packs().forEach(pack -> load(pack, request.callback())));
    }

    /** Downloads a pack and reports it loaded when its bytes hash to the pack's SHA-1. */
    private void load(ResourcePackInfo pack, ResourcePackCallback callback) {
        callback.packEventReceived(pack.id(), ResourcePackStatus.ACCEPTED, this);
        ResourcePackStatus status = ResourcePackStatus.FAILED_DOWNLOAD;
        try (InputStream in = pack.uri().toURL().openStream()) {
            if (StandInProxy.sha1(in.readAllBytes()).equals(pack.hash())) {
                callback.packEventReceived(pack.id(), ResourcePackStatus.DOWNLOADED, this);
                status = ResourcePackStatus.SUCCESSFULLY_LOADED;
            }
        } catch (IOException e) {
            System.out.println(name + ": could not download " + pack.uri() + ": " + e);
        }
        System.out.println(name + ": status " + pack.id() + " " + status);
        callback.packEventReceived(pack.id(), status, this);
    }
}
