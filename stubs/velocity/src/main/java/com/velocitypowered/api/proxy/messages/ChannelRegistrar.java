/*
 * A stand-in for the Velocity API, which no registry here serves: only what RpeProxy calls.
 */
package com.velocitypowered.api.proxy.messages;

/** The channels whose messages the proxy hands to plug-ins. */
public interface ChannelRegistrar {

    void register(MinecraftChannelIdentifier... identifiers);
}
