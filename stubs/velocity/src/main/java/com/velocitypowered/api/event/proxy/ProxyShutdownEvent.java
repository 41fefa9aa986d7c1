/*
 * A stand-in for the Velocity API, which no registry here serves: only what RpeProxy calls.
 */
package com.velocitypowered.api.event.proxy;

/** Fired when the proxy stops. */
public final class ProxyShutdownEvent {
}
