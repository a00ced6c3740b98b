/*
 * Bukkit listener that hands the player of each join and quit event straight to
 * PrettyMarkerRelayPlugin's handleJoin and handleQuit; it keeps no state besides the plugin it
 * forwards to.
 */
package echo.prettyMarkerRelayPlugin;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

final class RelayListener implements Listener {

    private final PrettyMarkerRelayPlugin plugin;

    RelayListener(PrettyMarkerRelayPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        plugin.handleJoin(event.getPlayer());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        plugin.handleQuit(event.getPlayer());
    }
}
