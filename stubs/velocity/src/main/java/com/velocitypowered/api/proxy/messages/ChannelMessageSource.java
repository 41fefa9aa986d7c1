/*
 * A stand-in for the Velocity API, which no registry here serves: only what RpeProxy calls.
 */
package com.velocitypowered.api.proxy.messages;

/** Where a plugin message came from: a player or a backend connection. */
public interface ChannelMessageSource {
}
