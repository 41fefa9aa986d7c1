/*
 * A stand-in for the Velocity API, which no registry here serves: only what RpeProxy calls.
 */
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.proxy.messages.ChannelRegistrar;
import com.velocitypowered.api.scheduler.Scheduler;

import java.util.Optional;
import java.util.UUID;

/** The proxy, as a plug-in sees it. */
public interface ProxyServer {

    ChannelRegistrar getChannelRegistrar();

    Scheduler getScheduler();

    Optional<Player> getPlayer(UUID id);
}
