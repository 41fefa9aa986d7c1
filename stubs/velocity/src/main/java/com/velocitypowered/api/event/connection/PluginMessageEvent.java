/*
 * A stand-in for the Velocity API, which no registry here serves: only what RpeProxy calls.
 */
package com.velocitypowered.api.event.connection;

import com.velocitypowered.api.proxy.messages.ChannelMessageSource;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;

/** A message on a registered channel; it is forwarded on unless a subscriber marks it handled. */
public final class PluginMessageEvent {

    private final ChannelMessageSource source;
    private final MinecraftChannelIdentifier identifier;
    private final byte[] data;
    private ForwardResult result = ForwardResult.forward();

    public PluginMessageEvent(ChannelMessageSource source, MinecraftChannelIdentifier identifier, byte[] data) {
        this.source = source;
        this.identifier = identifier;
        this.data = data;
    }

    public ChannelMessageSource getSource() {
        return source;
    }

    public MinecraftChannelIdentifier getIdentifier() {
        return identifier;
    }

    public byte[] getData() {
        return data;
    }

    public ForwardResult getResult() {
        return result;
    }

    public void setResult(ForwardResult result) {
        this.result = result;
    }

    /** Whether the message goes on to the other side. */
    public record ForwardResult(boolean isAllowed) {

        public static ForwardResult forward() {
            return new ForwardResult(true);
        }

        public static ForwardResult handled() {
            return new ForwardResult(false);
        }
    }
}
