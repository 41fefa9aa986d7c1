/*
 * A stand-in for the Velocity API, which no registry here serves: only what RpeProxy calls.
 */
package com.velocitypowered.api.proxy.server;

/** A backend server's name. */
public final class ServerInfo {

    private final String name;

    public ServerInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
