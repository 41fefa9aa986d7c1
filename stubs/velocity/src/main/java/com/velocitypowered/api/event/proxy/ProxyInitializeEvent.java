/*
 * A stand-in for the Velocity API, which no registry here serves: only what RpeProxy calls.
 */
package com.velocitypowered.api.event.proxy;

/** Fired once the proxy has loaded its plug-ins. */
public final class ProxyInitializeEvent {
}
