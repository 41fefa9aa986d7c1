/*
 * A stand-in for the Velocity proxy, which no registry here serves: it loads one plug-in and does
 * for it what the proxy does for RpeProxy, and no more. Its backends and players are stand-ins too.
 */
package velocity.standin;

import com.google.inject.Guice;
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
import com.velocitypowered.api.proxy.messages.ChannelRegistrar;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;
import com.velocitypowered.api.scheduler.Scheduler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates the plug-in through Guice, calls its {@code @Subscribe} methods with each event, runs its
 * scheduled tasks and reads console commands from standard input until {@code stop} or its end.
 */
public final class StandInProxy implements ProxyServer, ChannelRegistrar, Scheduler {

    private final Object plugin;
    private final Set<MinecraftChannelIdentifier> channels = ConcurrentHashMap.newKeySet();
    private final Map<UUID, StandInPlayer> players = new ConcurrentHashMap<>();
    private final Map<String, Backend> backends = new ConcurrentHashMap<>();
    private final ScheduledExecutorService tasks = Executors.newSingleThreadScheduledExecutor(daemon("tasks"));

    /** Loads the plug-in with its data under {@code <root>/plugins/<id>} and starts it. */
    public StandInProxy(Path root, Class<?> pluginClass) {
        String id = pluginClass.getAnnotation(Plugin.class).id();
        plugin = Guice.createInjector(binder -> {
            binder.bind(ProxyServer.class).toInstance(this);
            binder.bind(Logger.class).toInstance(LoggerFactory.getLogger(id));
            binder.bind(Path.class).annotatedWith(DataDirectory.class).toInstance(root.resolve("plugins").resolve(id));
        }).getInstance(pluginClass);
        fire(new ProxyInitializeEvent());
    }

    /** Arguments: the root folder and the plug-in's class. */
    public static void main(String[] args) throws Exception {
        StandInProxy proxy = new StandInProxy(Path.of(args[0]), Class.forName(args[1]));
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = console.readLine()) != null && !line.strip().equals("stop"); ) {
            proxy.command(line);
        }
        proxy.stop();
    }

    /** Runs one console line: join, stack or leave. */
    public void command(String line) {
        String[] words = line.strip().split("\\s+");
        StandInPlayer player = words.length < 2 ? null : players.get(id(words[1]));
        try {
            if (words[0].equals("join") && words.length == 3) {
                players.computeIfAbsent(id(words[1]), id -> new StandInPlayer(words[1], id))
                        .connect(backends.computeIfAbsent(words[2], name -> new Backend(this, name)));
            } else if (words[0].equals("stack") && player != null && player.getCurrentServer().isPresent()) {
                List<String> zips = new ArrayList<>(Arrays.asList(words).subList(2, words.length));
                boolean force = zips.remove("--force");
                String prompt = zips.stream().filter(word -> word.startsWith("--prompt=")).findFirst().orElse(null);
                zips.remove(prompt);
                ((Backend.Connection) player.getCurrentServer().get())
                        .stack(zips, prompt == null ? null : prompt.substring("--prompt=".length()), force);
            } else if (words[0].equals("leave") && player != null) {
                players.remove(player.getUniqueId());
                player.connect(null);
                fire(new DisconnectEvent(player));
            } else {
                System.out.println("usage: join PLAYER SERVER | stack PLAYER [--force] [--prompt=TEXT] [ZIP[=LINK] ...]"
                        + " | leave PLAYER | stop (a player must have joined first)");
            }
        } catch (IOException e) {
            System.out.println("cannot read " + e.getMessage());
        }
    }

    /** Hands a backend's message to the plug-in on a channel it registered; forwards it otherwise. */
    void fromBackend(ServerConnection connection, MinecraftChannelIdentifier channel, byte[] data) {
        if (channels.contains(channel)) {
            PluginMessageEvent event = new PluginMessageEvent(connection, channel, data);
            fire(event);
            if (!event.getResult().isAllowed()) {
                return;
            }
        }
        System.out.println("proxy: forwarded " + data.length + " bytes on " + channel.id() + " from "
                + connection.getServerInfo().getName() + " to the player untouched");
    }

    /** Fires the shutdown event; the console then ends. */
    public void stop() {
        fire(new ProxyShutdownEvent());
    }

    /** Calls every {@code @Subscribe} method of the plug-in that takes this event. */
    public void fire(Object event) {
        // Only the plug-in object's public methods are searched. Each matching method runs on the
        // calling thread, one after another, with no priority ordering, whereas Velocity's event
        // manager honours the order given in @Subscribe.
        for (Method method : plugin.getClass().getMethods()) {
            if (method.isAnnotationPresent(Subscribe.class) && method.getParameterTypes()[0].isInstance(event)) {
                try {
                    method.invoke(plugin, event);
                } catch (ReflectiveOperationException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public ChannelRegistrar getChannelRegistrar() {
        return this;
    }

    @Override
    public void register(MinecraftChannelIdentifier... identifiers) {
        channels.addAll(Set.of(identifiers));
    }

    @Override
    public Scheduler getScheduler() {
        return this;
    }

    @Override
    public TaskBuilder buildTask(Object owner, Runnable task) {
        // The owner argument is ignored here, unlike Velocity, which ties each task to its
        // plug-in. Every task runs on one daemon thread, so tasks never overlap.
        return new TaskBuilder() {
            private long delayMillis;

            @Override
            public TaskBuilder delay(long time, TimeUnit unit) {
                delayMillis = unit.toMillis(time);
                return this;
            }

            @Override
            public void schedule() {
                tasks.schedule(task, delayMillis, TimeUnit.MILLISECONDS);
            }
        };
    }

    @Override
    public Optional<Player> getPlayer(UUID id) {
        return Optional.ofNullable(players.get(id));
    }

    /** An offline-mode player's id, the same for the same name. */
    private static UUID id(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    static String sha1(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static ThreadFactory daemon(String name) {
        return runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        };
    }
}
