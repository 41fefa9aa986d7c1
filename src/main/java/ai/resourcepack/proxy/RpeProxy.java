/*
 * Runs as a Velocity plugin that decides, per player, which resource packs to add or remove, and
 * delivers them either through its own PackServer or by passing on links the backend sent.
 * onInitialize loads Settings and the PackStore, prunes old packs, starts the HTTP server in serve
 * mode, falling back to relay if binding fails, and only then registers the channel. In
 * onPluginMessage a stack is planned against Holdings; in serve mode any pack not yet stored is
 * requested from that server while the stack waits in waiting. Chunks fill the store, and a
 * finished pack releases every waiting stack whose packs are now all stored. send removes stale
 * packs before adding new ones, records the plan in Holdings and reports each final load status to
 * the player's current server.
 */
package ai.resourcepack.proxy;

import com.google.inject.Inject;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.PluginMessageEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.kyori.adventure.resource.ResourcePackInfo;
import net.kyori.adventure.resource.ResourcePackRequest;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.slf4j.Logger;

/**
 * The proxy half of RP Engine's resource-pack pipeline.
 *
 * <p>Backend servers running RP Engine describe each player's packs on the {@code rpengine:proxy}
 * channel. This plugin sends each player only the packs they do not already hold, either from its
 * own store (serve mode) or by relaying the links the servers send (relay mode).
 */
@Plugin(
        id = "rpe-proxy",
        name = "RPE Proxy",
        version = BuildInfo.VERSION,
        description = "Sends RP Engine's resource packs from the proxy, once per network join.",
        url = "https://rp-engine.example/rp-engine",
        authors = {"Example Studio"}
)
public final class RpeProxy {

    // Registered only after setup succeeds, and every message on it is consumed by
    // onPluginMessage.
    private static final MinecraftChannelIdentifier CHANNEL = MinecraftChannelIdentifier.from(Wire.CHANNEL);

    /** How long a requested pack may take to arrive before the claim on it is given up. */
    private static final long ARRIVAL_TIMEOUT_SECONDS = 60;

    private final ProxyServer proxy;
    private final Logger logger;
    private final Path folder;

    // Records what each player has been sent; plan compares it with an incoming pack list to give
    // the packs to remove and to add.
    private final Holdings holdings = new Holdings();
    /** Players whose stack is waiting on packs still arriving from a server. */
    private final Map<UUID, Wire.Stack> waiting = new ConcurrentHashMap<>();

    // Replaced by a relay-mode copy if the server cannot bind; if config loading fails the channel
    // is never registered, so stack and chunk never read it.
    private Settings settings;
    private PackStore store;
    /** Null in relay mode, or after a failed bind has switched this run to relay. */
    private PackServer server;

    @Inject
    public RpeProxy(ProxyServer proxy, Logger logger, @DataDirectory Path folder) {
        this.proxy = proxy;
        this.logger = logger;
        this.folder = folder;
    }

    // --- lifecycle ---

    @Subscribe
    public void onInitialize(ProxyInitializeEvent event) {
        // On failure the method returns before the channel is registered, so the plugin stays
        // inert and messages on the channel are not handled here.
        try {
            settings = Settings.load(folder);
            store = new PackStore(folder.resolve("packs"));
        } catch (IOException e) {
            logger.error("Could not read RPE Proxy's config.yml or make its packs folder: {}. "
                    + "RP Engine's servers will send their packs themselves.", e.getMessage());
            return;
        }

        // Pruning runs once, at startup, before any pack is served.
        int pruned = store.prune();
        if (pruned > 0) {
            logger.info("Deleted {} pack(s) nobody has been sent for 30 days.", pruned);
        }

        if (settings.mode() == Settings.Mode.SERVE) {
            server = new PackServer(store);
            try {
                int port = server.start(settings.bind(), settings.port());
                logger.info("Serving packs on port {} as {}.", port, settings.publicAddress());
                // A plain substring check, so any public address containing either text triggers
                // the warning.
                if (settings.publicAddress().contains("127.0.0.1") || settings.publicAddress().contains("localhost")) {
                    logger.warn("serve.public-address is {}, which only a player on this machine can reach. "
                            + "Set it to your public IP or domain, with the port, in plugins/rpe-proxy/config.yml.",
                            settings.publicAddress());
                }
            } catch (IOException e) {
                logger.error("Could not listen on port {} ({}). Packs are relayed instead: players are sent "
                        + "the link their server would have sent.", settings.port(), e.getMessage());
                server = null;
                // Rebuilt with the same bind, port and address but relay mode, so stack and url
                // take the relay path for the rest of this run.
                settings = new Settings(Settings.Mode.RELAY, settings.bind(), settings.port(), settings.publicAddress());
            }
        } else {
            logger.info("Relaying the links RP Engine's servers send (mode: relay).");
        }

        // Registered last, so the channel only comes up once the store and, in serve mode, the
        // server are ready.
        proxy.getChannelRegistrar().register(CHANNEL);
    }

    @Subscribe
    public void onShutdown(ProxyShutdownEvent event) {
        if (server != null) {
            server.stop();
        }
    }

    @Subscribe
    public void onDisconnect(DisconnectEvent event) {
        // Dropping holdings means the next join is planned from nothing; dropping the waiting
        // stack keeps a later pack arrival from trying to send it.
        holdings.forget(event.getPlayer().getUniqueId());
        waiting.remove(event.getPlayer().getUniqueId());
    }

    // --- the rpengine:proxy channel ---

    @Subscribe
    public void onPluginMessage(PluginMessageEvent event) {
        // Everything on the channel is ours; marking it handled keeps it from being forwarded.
        if (!event.getIdentifier().equals(CHANNEL)) {
            return;
        }
        // Set before the source is checked, so messages a player sends on this channel are also
        // kept from reaching the backend.
        event.setResult(PluginMessageEvent.ForwardResult.handled());

        // Only messages from a backend are acted on, and none while the store could not be
        // created.
        if (!(event.getSource() instanceof ServerConnection connection) || store == null) {
            return;
        }
        byte[] data = event.getData();
        try {
            // Type 0 is logged as unreadable and types not listed are ignored; type 1 carries a
            // stack and type 3 a piece of a pack.
            switch (Wire.type(data)) {
                case Wire.STACK -> stack(connection, Wire.readStack(data)); // A stack of packs.
                case Wire.CHUNK -> chunk(connection, Wire.readChunk(data)); // Part of a pack's bytes.
                case 0 -> logger.warn("{} sent a message RPE Proxy cannot read; RP Engine and "
                        + "RPE Proxy are probably different versions. Update both.",
                        connection.getServerInfo().getName());
                default -> { // Other types are only sent to servers.
                }
            }
        } catch (IOException e) {
            // Covers both unreadable payloads and store failures rethrown by chunk.
            logger.warn("Unreadable message from {}: {}", connection.getServerInfo().getName(), e.getMessage());
        }
    }

    /** Plans what the player lacks, asks the server for packs not yet stored, then sends. */
    private void stack(ServerConnection connection, Wire.Stack stack) {
        Player player = connection.getPlayer();
        // toSend holds only the packs the player lacks according to Holdings, so packs they
        // already hold are neither checked nor requested.
        List<Wire.Pack> toSend = holdings.plan(player.getUniqueId(), stack.packs()).add();

        // In relay mode nothing is stored, so the stack is sent straight away with the links the
        // server supplied.
        if (settings.mode() == Settings.Mode.SERVE) {
            List<Wire.Pack> missing = new ArrayList<>();
            for (Wire.Pack pack : toSend) {
                // One pack without a valid hash ends the whole call, so none of this stack's packs
                // are sent.
                if (!PackStore.isSha1(pack.sha1())) {
                    logger.warn("{} sent a pack with no usable SHA-1; skipped.", connection.getServerInfo().getName());
                    return;
                }
                if (store.file(pack.sha1()).isEmpty()) {
                    missing.add(pack);
                }
            }

            if (!missing.isEmpty()) {
                // put replaces any earlier waiting stack for this player, so only the newest stack
                // is sent once its packs arrive.
                waiting.put(player.getUniqueId(), stack);
                for (Wire.Pack pack : missing) {
                    // Too large a pack clears the waiting stack and ends the call, so none of the
                    // stack is sent.
                    if (pack.size() > PackStore.MAX_SIZE) {
                        // Minecraft will not fetch it, so waiting on it would strand the stack.
                        logger.warn("A pack of {} MB is bigger than Minecraft accepts; not sent.", pack.size() >> 20);
                        waiting.remove(player.getUniqueId());
                        return;
                    }
                    // Only ask the server for a pack the store has agreed to expect, so the same
                    // pack is not requested twice.
                    if (store.expect(pack.sha1(), pack.size())) {
                        connection.sendPluginMessage(CHANNEL, Wire.need(pack.sha1()));
                        // A server can stop sending before the pack is complete. Giving up the
                        // claim after the timeout lets the pack be asked for again.
                        // Runs once after the timeout; a pack that has finished arriving is no
                        // longer arriving, so the check leaves it alone.
                        proxy.getScheduler().buildTask(this, () -> {
                            if (store.arriving(pack.sha1())) {
                                store.abandon(pack.sha1());
                                logger.warn("Pack {} never finished arriving from {}; it is asked for again next time.",
                                        pack.sha1().substring(0, 8), connection.getServerInfo().getName());
                            }
                        }).delay(ARRIVAL_TIMEOUT_SECONDS, TimeUnit.SECONDS).schedule();
                    }
                }
                // Nothing is sent now; chunk sends the stack once every pack it needs is stored.
                return;
            }
        }
        // A stack sent now replaces any older one still waiting, so that one is not sent over it
        // once its packs arrive.
        waiting.remove(player.getUniqueId());
        send(player, stack);
    }

    /** Stores an arriving pack and sends anyone waiting for it. */
    private void chunk(ServerConnection connection, Wire.Chunk chunk) throws IOException {
        Optional<Path> done;
        try {
            // Returns the stored file only when this chunk completes the pack, and empty for every
            // earlier chunk.
            done = store.accept(chunk);
        } catch (IOException e) {
            // A failed write gives up the claim so the pack can be requested again, and the error
            // is rethrown for onPluginMessage to log.
            store.abandon(chunk.sha1());
            throw e;
        }
        if (done.isEmpty()) {
            return; // Mid-download.
        }
        logger.info("Stored pack {} from {}.", chunk.sha1().substring(0, 8), connection.getServerInfo().getName());
        // Each waiting player is planned again, and sent their stack once every pack they still
        // need is stored.
        for (Map.Entry<UUID, Wire.Stack> entry : List.copyOf(waiting.entrySet())) {
            boolean ready = holdings.plan(entry.getKey(), entry.getValue().packs()).add().stream()
                    .allMatch(p -> store.file(p.sha1()).isPresent());
            // The two-argument remove succeeds only if the same stack is still mapped, so a stack
            // is sent once, and one replaced by a newer stack is not sent in its place.
            if (ready && waiting.remove(entry.getKey(), entry.getValue())) {
                // A player who has left is skipped; the stack has already been removed.
                proxy.getPlayer(entry.getKey()).ifPresent(p -> send(p, entry.getValue()));
            }
        }
    }

    /** Removes the packs the player should no longer hold and sends the ones they lack. */
    private void send(Player player, Wire.Stack stack) {
        // Planned again here because holdings may have changed since the stack arrived, for
        // example while it waited for packs.
        Holdings.Plan plan = holdings.plan(player.getUniqueId(), stack.packs());
        if (plan.isEmpty()) {
            return; // Nothing has changed since they were sent these packs.
        }

        // Remove before add, always, or a replaced pack's old copy applies on top of its new one.
        if (!plan.remove().isEmpty()) {
            // The removal method takes a first id and then the rest, so a list [a, b, c] is passed
            // as a and [b, c].
            UUID first = plan.remove().get(0);
            UUID[] rest = plan.remove().subList(1, plan.remove().size()).toArray(new UUID[0]);
            player.removeResourcePacks(first, rest);
        }

        List<ResourcePackInfo> infos = new ArrayList<>();
        for (Wire.Pack pack : plan.add()) {
            // A missing link ends the call after the removal has gone out but before holdings are
            // updated or any pack is offered.
            String url = url(pack);
            if (url == null) {
                logger.warn("No link for pack {} (mode: relay, and the server sent none). Set the "
                        + "server's RP Engine host.mode to upload, or this proxy's mode to serve.",
                        pack.sha1().substring(0, 8));
                return;
            }
            // The hash goes with the link, so the client can check the downloaded file against it.
            infos.add(ResourcePackInfo.resourcePackInfo(pack.id(), URI.create(url), pack.sha1()));
            store.touch(pack.sha1());
        }

        // Recorded before sending; a failed status later marks the pack as lost.
        holdings.applied(player.getUniqueId(), plan);
        if (infos.isEmpty()) {
            return; // A removal alone. There is no status to report.
        }

        ResourcePackRequest.Builder request = ResourcePackRequest.resourcePackRequest()
                .packs(infos)
                // Added to the packs the player already holds rather than replacing them.
                .replace(false)
                .required(stack.force())
                // Final statuses are reported back to the player's current server.
                .callback((id, status, audience) -> {
                    // Only final statuses are acted on; progress updates such as the start of a
                    // download are ignored.
                    if (status.intermediate()) {
                        return;
                    }
                    // A declined pack stays recorded as held, so the player is not offered it
                    // again on the next plan, while a failed download is.
                    if (!status.name().equals("SUCCESSFULLY_LOADED") && !status.name().equals("DECLINED")) {
                        // Any other final status means the player does not hold the pack, so
                        // planning must offer it again.
                        holdings.lost(player.getUniqueId(), id);
                    }
                    // The status goes to whichever server the player is on when it arrives, which
                    // may not be the one that sent the stack.
                    player.getCurrentServer().ifPresent(server ->
                            server.sendPluginMessage(CHANNEL, Wire.status(new Wire.Status(id, status.name()))));
                });
        if (stack.prompt() != null) {
            // The prompt text is read with section-sign colour codes.
            request.prompt(LegacyComponentSerializer.legacySection().deserialize(stack.prompt()));
        }
        player.sendResourcePacks(request.build());
    }

    private String url(Wire.Pack pack) {
        if (settings.mode() == Settings.Mode.SERVE) {
            // Points at this proxy's PackServer, whose fileFor turns "/<sha1>.zip" back into the
            // stored file.
            return settings.publicAddress() + "/" + pack.sha1() + ".zip";
        }
        // In relay mode the server's own link is used, and an absent or empty one becomes null,
        // which send reports and stops on.
        return pack.url() == null || pack.url().isEmpty() ? null : pack.url();
    }
}
