/*
 * A stand-in for the Velocity API, which no registry here serves: only what RpeProxy calls.
 */
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.proxy.messages.ChannelMessageSource;

import java.util.Optional;
import java.util.UUID;

import net.kyori.adventure.audience.Audience;

/** A connected player; resource packs go to them through Adventure's Audience. */
public interface Player extends Audience, ChannelMessageSource {

    UUID getUniqueId();

    /** The backend the player is on now, if any. */
    Optional<ServerConnection> getCurrentServer();
}
