/*
 * A stand-in for the Velocity proxy, which no registry here serves: it loads one plug-in and does
 * for it what the proxy does for RpeProxy, and no more. Its backends and players are stand-ins too.
 */
package velocity.standin;

import com.google.inject.Guice;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.messages.ChannelRegistrar;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;
import com.velocitypowered.api.scheduler.Scheduler;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.file.Path;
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

    /** Runs one console line. */
    public void command(String line) {
        System.out.println("usage: stop");
    }

    /** Fires the shutdown event; the console then ends. */
    public void stop() {
        fire(new ProxyShutdownEvent());
        tasks.shutdownNow();
    }

    /** Calls every {@code @Subscribe} method of the plug-in that takes this event. */
    public void fire(Object event) {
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
        return Optional.empty();
    }

    static ThreadFactory daemon(String name) {
        return runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        };
    }
}
