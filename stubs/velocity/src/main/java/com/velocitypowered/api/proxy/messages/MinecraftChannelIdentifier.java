/*
 * A stand-in for the Velocity API, which no registry here serves: only what RpeProxy calls.
 */
package com.velocitypowered.api.proxy.messages;

/** A channel named {@code namespace:name}; equal when the names are. */
public record MinecraftChannelIdentifier(String id) {

    public static MinecraftChannelIdentifier from(String id) {
        return new MinecraftChannelIdentifier(id);
    }
}
