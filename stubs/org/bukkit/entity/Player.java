// Stand-in for the Bukkit server API: an online player whose client takes plugin messages.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public final class Player {

    private final UUID id;
    private final String name;

    public Player(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public UUID getUniqueId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isOnline() {
        return Bukkit.getPlayer(id) == this;
    }

    public void sendPluginMessage(JavaPlugin source, String channel, byte[] message) {
        Bukkit.getMessenger().send(source, this, channel, message);
    }
}
