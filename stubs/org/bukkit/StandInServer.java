// Stand-in for the Bukkit server API: the game server behind Bukkit's static calls. It loads the plugin from
// plugin.yml and, from its console, lets players join, quit and send plugin messages, and ticks pass.
package org.bukkit;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;

public final class StandInServer {

    final Map<UUID, Player> players = new LinkedHashMap<>();
    final Messenger messenger = new Messenger();
    final PluginManager pluginManager = new PluginManager();
    final BukkitScheduler scheduler = new BukkitScheduler();

    /** The new server answers Bukkit's static calls from now on. */
    public StandInServer() {
        Bukkit.server = this;
    }

    /** Creates the class that plugin.yml names as main, and enables it. */
    public JavaPlugin load() throws IOException, ReflectiveOperationException {
        String main = null;
        try (InputStream yml = StandInServer.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            for (String line : new String(yml.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                // Only a line starting with main: counts and its rest is taken as it stands, so a
                // quoted value keeps its quotes, unlike Bukkit, which parses plugin.yml as YAML.
                if (line.startsWith("main:")) {
                    main = line.substring("main:".length()).trim();
                }
            }
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName(main).getDeclaredConstructor().newInstance();
        // Only onEnable is called here, whereas Bukkit calls onLoad on a plugin before enabling
        // it.
        plugin.onEnable();
        return plugin;
    }

    /** The player comes online with the UUID that an offline-mode server gives its name. */
    public Player join(String name) {
        Player player = new Player(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        players.put(player.getUniqueId(), player);
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(String name) {
        Player player = online(name);
        pluginManager.callEvent(new PlayerQuitEvent(player));
        players.remove(player.getUniqueId());
    }

    /** The player's client sends a plugin message. */
    public void send(String name, String channel, byte[] message) {
        messenger.receive(online(name), channel, message);
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            scheduler.tick();
        }
    }

    private Player online(String name) {
        return players.values().stream().filter(player -> player.getName().equals(name)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException(name + " is not online"));
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%n");
        StandInServer server = new StandInServer();
        JavaPlugin plugin = server.load();
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = console.readLine()) != null && !line.trim().equals("stop"); ) {
            String[] words = line.trim().split("\\s+");
            try {
                switch (words[0]) {
                    case "join" -> server.join(words[1]);
                    case "quit" -> server.quit(words[1]);
                    case "send" -> server.send(words[1], words[2], HexFormat.of().parseHex(words.length > 3 ? words[3] : ""));
                    case "tick" -> server.tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
                    default -> System.out.println("Commands: join NAME, quit NAME, send NAME CHANNEL HEX, tick [N], stop");
                }
            } catch (RuntimeException ex) {
                System.out.println("Error: " + ex);
            }
            for (Messenger.Message message : server.messenger.takeSent()) {
                System.out.println(message.player().getName() + " <- " + message.channel() + " " + HexFormat.of().formatHex(message.data()));
            }
        }
        plugin.onDisable();
    }
}
