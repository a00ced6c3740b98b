// Stand-in for the Bukkit server API: the plugin channels, both ways, and the messages that reached clients.
package org.bukkit.plugin.messaging;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class Messenger {

    /** A plugin message that reached a player's client. */
    public record Message(Player player, String channel, byte[] data) {
    }

    private record Incoming(JavaPlugin plugin, String channel, PluginMessageListener listener) {
    }

    private record Outgoing(JavaPlugin plugin, String channel) {
    }

    private final List<Incoming> incoming = new ArrayList<>();
    private final Set<Outgoing> outgoing = new HashSet<>();
    private final List<Message> sent = new ArrayList<>();

    public void registerIncomingPluginChannel(JavaPlugin plugin, String channel, PluginMessageListener listener) {
        incoming.add(new Incoming(plugin, channel, listener));
    }

    public void registerOutgoingPluginChannel(JavaPlugin plugin, String channel) {
        outgoing.add(new Outgoing(plugin, channel));
    }

    public void unregisterIncomingPluginChannel(JavaPlugin plugin) {
        incoming.removeIf(registration -> registration.plugin() == plugin);
    }

    public void unregisterOutgoingPluginChannel(JavaPlugin plugin) {
        outgoing.removeIf(registration -> registration.plugin() == plugin);
    }

    /** A player's client sent a message: each listener registered for its channel gets it. */
    public void receive(Player player, String channel, byte[] message) {
        for (Incoming registration : List.copyOf(incoming)) {
            if (registration.channel().equals(channel)) {
                registration.listener().onPluginMessageReceived(channel, player, message);
            }
        }
    }

    /** A plugin sends a message to a player's client, on a channel that it registered as outgoing. */
    public void send(JavaPlugin plugin, Player player, String channel, byte[] message) {
        if (!outgoing.contains(new Outgoing(plugin, channel))) {
            throw new IllegalArgumentException("Plugin has not registered outgoing channel " + channel);
        }
        sent.add(new Message(player, channel, message.clone()));
    }

    /** The messages that reached clients since the last call, oldest first. */
    public List<Message> takeSent() {
        List<Message> taken = List.copyOf(sent);
        sent.clear();
        return taken;
    }
}
