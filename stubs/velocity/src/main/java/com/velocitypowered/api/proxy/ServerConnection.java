/*
 * A stand-in for the Velocity API, which no registry here serves: only what RpeProxy calls.
 */
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.proxy.messages.ChannelMessageSource;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;
import com.velocitypowered.api.proxy.server.ServerInfo;

/** One player's connection to a backend server. */
public interface ServerConnection extends ChannelMessageSource {

    Player getPlayer();

    ServerInfo getServerInfo();

    /** Sends a message to the backend; false when it cannot be sent. */
    boolean sendPluginMessage(MinecraftChannelIdentifier identifier, byte[] data);
}
