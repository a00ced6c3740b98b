// Stand-in for the Bukkit server API: the static calls that the plugin makes, answered by the current StandInServer.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {

    static StandInServer server;

    private Bukkit() {
    }

    public static Messenger getMessenger() {
        return server.messenger;
    }

    public static PluginManager getPluginManager() {
        return server.pluginManager;
    }

    public static BukkitScheduler getScheduler() {
        return server.scheduler;
    }

    public static Player getPlayer(UUID id) {
        return server.players.get(id);
    }

    public static Collection<Player> getOnlinePlayers() {
        return server.players.values();
    }
}
