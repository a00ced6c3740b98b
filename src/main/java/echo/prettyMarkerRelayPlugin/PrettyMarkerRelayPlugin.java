/*
 * Relays marker-sharing packets between players over one plugin channel. A player becomes
 * compatible by sending a hello or player-list request, and each compatible player is then sent
 * the sorted list of the other compatible online players. A share request is checked, stored under
 * its request id and forwarded to the target. The target's response removes the stored entry and
 * tells the original sender whether it was accepted. handleJoin and handleQuit drop a player's
 * compatibility and every pending request naming them, and packets use a type byte, big-endian
 * ints and varint-prefixed UTF-8 strings.
 */
package echo.prettyMarkerRelayPlugin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.PluginMessageListener;

public final class PrettyMarkerRelayPlugin extends JavaPlugin implements PluginMessageListener {

    /**
     * Used for both the incoming and the outgoing registration, so the client must send and listen
     * on this exact name.
     */
    private static final String CHANNEL = "prettymarker:main";

    /**
     * Types 0 to 3 arrive from clients, and types 10 to 12 are sent by this relay.
     */
    private static final byte HELLO = 0;
    private static final byte REQUEST_PLAYERS = 1;
    private static final byte SHARE_REQUEST = 2;
    private static final byte SHARE_RESPONSE = 3;
    private static final byte PLAYER_LIST = 10;
    private static final byte INCOMING_SHARE_REQUEST = 11;
    private static final byte INFO_MESSAGE = 12;

    /**
     * Only players in this set receive player lists or can be chosen as share targets.
     */
    private final Set<UUID> compatiblePlayers = new HashSet<>();
    /**
     * Keyed by the client-supplied request id, so a repeated id replaces the earlier pending
     * entry.
     */
    private final Map<UUID, PendingShareRequest> pendingRequests = new HashMap<>();

    @Override
    public void onEnable() {
        // Passing this as the listener routes every packet on the channel to
        // onPluginMessageReceived.
        Bukkit.getMessenger().registerIncomingPluginChannel(this, CHANNEL, this);
        Bukkit.getMessenger().registerOutgoingPluginChannel(this, CHANNEL);

        Bukkit.getPluginManager().registerEvents(new RelayListener(this), this);
    }

    @Override
    public void onDisable() {
        Bukkit.getMessenger().unregisterIncomingPluginChannel(this);
        Bukkit.getMessenger().unregisterOutgoingPluginChannel(this);
        // Emptied so that after a reload no player counts as compatible until they say hello
        // again.
        compatiblePlayers.clear();
        pendingRequests.clear();
    }

    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] message) {
        // An empty message is rejected here because the first readByte would otherwise index past
        // the array.
        if (!CHANNEL.equals(channel) || player == null || message == null || message.length == 0) {
            return;
        }

        // Parse failures from a short packet or a bad UUID land in the catch below, so the packet
        // is dropped, but state already changed stays changed.
        try {
            PacketReader in = new PacketReader(message);
            byte type = in.readByte();

            // The newcomer is added first so the broadcast reaches them too; the sender therefore
            // receives the list twice, once directly and once through the broadcast.
            if (type == HELLO) {
                compatiblePlayers.add(player.getUniqueId());
                sendPlayerList(player);
                broadcastPlayerList();
                return;
            }

            if (type == REQUEST_PLAYERS) {
                compatiblePlayers.add(player.getUniqueId());
                sendPlayerList(player);
                broadcastPlayerList();
                return;
            }

            if (type == SHARE_REQUEST) {
                handleShareRequest(player, in);
                return;
            }

            // Any other type byte is ignored without a log entry.
            if (type == SHARE_RESPONSE) {
                handleShareResponse(player, in);
            }
        } catch (Exception ex) {
            getLogger().warning("Failed to handle PrettyMarker packet from " + player.getName() + ": " + ex.getMessage());
        }
    }

    private void handleShareRequest(Player sender, PacketReader in) {
        // Only the two ids are read before the checks, so a rejected request leaves the marker
        // fields unread.
        UUID requestId = parseUuid(in.readString(), "requestId");
        UUID targetUuid = parseUuid(in.readString(), "targetUuid");

        Player target = Bukkit.getPlayer(targetUuid);
        if (target == null || !target.isOnline()) {
            sendInfo(sender, "Игрок не найден или уже вышел с сервера");
            return;
        }

        if (target.getUniqueId().equals(sender.getUniqueId())) {
            sendInfo(sender, "Нельзя отправить метку самому себе");
            return;
        }

        // The target must itself have sent HELLO or REQUEST_PLAYERS before it can be offered a
        // marker.
        if (!compatiblePlayers.contains(target.getUniqueId())) {
            sendInfo(sender, "У игрока " + safe(target.getName()) + " нет PrettyMarker relay");
            return;
        }

        UUID markerId = parseUuid(in.readString(), "markerId");
        String markerName = safe(in.readString());
        String serverKey = safe(in.readString());
        String dimension = safe(in.readString());
        int x = in.readInt();
        int y = in.readInt();
        int z = in.readInt();
        int color = in.readInt();
        String icon = safe(in.readString());

        PendingShareRequest pending = new PendingShareRequest(
                requestId,
                sender.getUniqueId(),
                target.getUniqueId(),
                markerId,
                markerName,
                serverKey,
                dimension,
                x,
                y,
                z,
                color,
                icon
        );

        // Stored before sending so a quick response can find it, and it is removed again below if
        // the send fails.
        pendingRequests.put(requestId, pending);

        if (!sendIncomingShareRequest(target, pending, sender.getName())) {
            pendingRequests.remove(requestId);
            sendInfo(sender, "Не удалось отправить запрос на метку игроку " + safe(target.getName()));
            return;
        }

        sendInfo(sender, "Кликабельное сообщение с меткой отправлено игроку " + safe(target.getName()));
    }

    private void handleShareResponse(Player player, PacketReader in) {
        UUID requestId = parseUuid(in.readString(), "requestId");
        // Any nonzero byte counts as accepted.
        boolean accepted = in.readBoolean();
        String senderName = "";
        String markerNameFromResponse = "";

        // The two trailing strings are optional: a packet holding only the id and the boolean
        // leaves both empty, so the stored marker name is used.
        if (in.hasRemaining()) {
            senderName = safe(in.readString());
        }
        if (in.hasRemaining()) {
            markerNameFromResponse = safe(in.readString());
        }

        // Removing the entry makes each request answerable once, and unknown or repeated ids
        // return here silently.
        PendingShareRequest pending = pendingRequests.remove(requestId);
        if (pending == null) {
            return;
        }

        Player sender = Bukkit.getPlayer(pending.senderId());
        Player target = Bukkit.getPlayer(pending.targetId());

        // When the target is offline, the responding player's name is shown instead.
        String targetName = target != null ? safe(target.getName()) : safe(player.getName());
        String markerName = !markerNameFromResponse.isBlank() ? markerNameFromResponse : pending.markerName();

        if (sender != null && sender.isOnline()) {
            if (accepted) {
                sendInfo(sender, "Игрок " + targetName + " принял метку " + markerName);
            } else {
                sendInfo(sender, "Игрок " + targetName + " отклонил метку " + markerName);
            }
        }

        // Only logged, at fine level, when the response carried a sender name.
        if (accepted && target != null && target.isOnline() && !senderName.isBlank()) {
            getLogger().fine("Marker share accepted: " + senderName + " -> " + targetName + " / " + markerName);
        }
    }

    public void handleJoin(Player player) {
        if (player == null) {
            return;
        }
        // A fresh session must announce itself again, so earlier compatibility and pending
        // requests involving this player are discarded.
        compatiblePlayers.remove(player.getUniqueId());
        pendingRequests.entrySet().removeIf(entry ->
                entry.getValue().senderId().equals(player.getUniqueId())
                        || entry.getValue().targetId().equals(player.getUniqueId()));

        // The broadcast runs 20 server ticks later instead of immediately.
        Bukkit.getScheduler().runTaskLater(this, this::broadcastPlayerList, 20L);
    }

    public void handleQuit(Player player) {
        if (player == null) {
            return;
        }
        // Others are refreshed only if the player was actually listed, which avoids needless
        // broadcasts for players without the relay.
        boolean removed = compatiblePlayers.remove(player.getUniqueId());
        if (removed) {
            broadcastPlayerList();
        }

        pendingRequests.entrySet().removeIf(entry ->
                entry.getValue().senderId().equals(player.getUniqueId())
                        || entry.getValue().targetId().equals(player.getUniqueId()));
    }

    /**
     * Each compatible recipient gets its own list, because sendPlayerList leaves out the
     * recipient.
     */
    private void broadcastPlayerList() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (compatiblePlayers.contains(player.getUniqueId())) {
                sendPlayerList(player);
            }
        }
    }

    private void sendPlayerList(Player player) {
        try {
            PacketWriter out = new PacketWriter();
            out.writeByte(PLAYER_LIST);

            // With compatible players Bob, alice and Carl online, Bob receives alice then Carl,
            // because the sort ignores case and Bob is excluded.
            List<Player> compatible = Bukkit.getOnlinePlayers().stream()
                    .filter(p -> !p.getUniqueId().equals(player.getUniqueId()))
                    .filter(p -> compatiblePlayers.contains(p.getUniqueId()))
                    .sorted((a, b) -> a.getName().compareToIgnoreCase(b.getName()))
                    .collect(Collectors.toList());

            // The count comes first as a varint, followed by a UUID string and a name for each
            // player.
            out.writeVarInt(compatible.size());
            for (Player compatiblePlayer : compatible) {
                out.writeString(compatiblePlayer.getUniqueId().toString());
                out.writeString(safe(compatiblePlayer.getName()));
            }

            player.sendPluginMessage(this, CHANNEL, out.toByteArray());
        } catch (IOException ex) {
            getLogger().warning("Failed to send player list: " + ex.getMessage());
        }
    }

    /**
     * The field order must match the client's decoder, with the sender's name last; false is
     * returned only when building the packet throws IOException.
     */
    private boolean sendIncomingShareRequest(Player target, PendingShareRequest request, String senderName) {
        try {
            PacketWriter out = new PacketWriter();
            out.writeByte(INCOMING_SHARE_REQUEST);
            out.writeString(request.requestId().toString());
            out.writeString(request.markerId().toString());
            out.writeString(request.markerName());
            out.writeString(request.serverKey());
            out.writeString(request.dimension());
            out.writeInt(request.x());
            out.writeInt(request.y());
            out.writeInt(request.z());
            out.writeInt(request.color());
            out.writeString(request.icon());
            out.writeString(safe(senderName));

            target.sendPluginMessage(this, CHANNEL, out.toByteArray());
            return true;
        } catch (IOException ex) {
            getLogger().warning("Failed to send incoming share request: " + ex.getMessage());
            return false;
        }
    }

    /**
     * Info text goes to the client as a single string packet.
     */
    private void sendInfo(Player player, String text) {
        try {
            PacketWriter out = new PacketWriter();
            out.writeByte(INFO_MESSAGE);
            out.writeString(safe(text));
            player.sendPluginMessage(this, CHANNEL, out.toByteArray());
        } catch (IOException ex) {
            getLogger().warning("Failed to send info message: " + ex.getMessage());
        }
    }

    /**
     * A malformed UUID becomes an IllegalStateException naming the field, which the packet handler
     * logs.
     */
    private UUID parseUuid(String value, String fieldName) {
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException ex) {
            throw new IllegalStateException("Invalid UUID for " + fieldName + ": " + value);
        }
    }

    /**
     * Maps null to an empty string so names and packet fields are never written as null.
     */
    private String safe(String value) {
        return value == null ? "" : value;
    }

    /**
     * Holds what is needed to forward a share to the target and later report the outcome to the
     * sender.
     */
    private record PendingShareRequest(
            UUID requestId,
            UUID senderId,
            UUID targetId,
            UUID markerId,
            String markerName,
            String serverKey,
            String dimension,
            int x,
            int y,
            int z,
            int color,
            String icon
    ) {
    }

    /**
     * Reads fields in order from a cursor; readByte and readInt do no bounds checks, so a
     * truncated packet raises a runtime exception that the handler catches.
     */
    private static final class PacketReader {
        private final byte[] data;
        private int index;

        private PacketReader(byte[] data) {
            this.data = data;
        }

        private byte readByte() {
            return data[index++];
        }

        private boolean readBoolean() {
            return readByte() != 0;
        }

        private int readInt() {
            // ByteBuffer reads big-endian by default, matching DataOutputStream.writeInt on the
            // writing side.
            int value = ByteBuffer.wrap(data, index, 4).getInt();
            index += 4;
            return value;
        }

        /**
         * Each byte carries seven bits, lowest group first, and a set high bit means more follow;
         * bytes 0xAC 0x02 give 44 + (2 << 7) = 300, and a sixth byte throws.
         */
        private int readVarInt() {
            int numRead = 0;
            int result = 0;
            byte read;
            do {
                read = data[index++];
                int value = (read & 0x7F);
                result |= value << (7 * numRead);
                numRead++;
                if (numRead > 5) {
                    throw new IllegalStateException("VarInt too big");
                }
            } while ((read & 0x80) != 0);
            return result;
        }

        private String readString() {
            int length = readVarInt();
            // A five-byte varint can come out negative, and a length past the end would overrun
            // the array, so both cases are rejected before decoding.
            if (length < 0 || index + length > data.length) {
                throw new IllegalStateException("Invalid string length: " + length);
            }
            String value = new String(data, index, length, StandardCharsets.UTF_8);
            index += length;
            return value;
        }

        /**
         * Lets optional trailing fields be read only when bytes are left.
         */
        private boolean hasRemaining() {
            return index < data.length;
        }
    }

    /**
     * Produces the layout that PacketReader consumes, with big-endian ints, varints and
     * length-prefixed UTF-8.
     */
    private static final class PacketWriter {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private final DataOutputStream out = new DataOutputStream(bytes);

        private void writeByte(int value) throws IOException {
            out.writeByte(value);
        }

        private void writeInt(int value) throws IOException {
            out.writeInt(value);
        }

        private void writeVarInt(int value) throws IOException {
            // For 300, the test sees bits above seven, writes 300 & 127 | 128 = 0xAC, shifts to 2
            // and writes 0x02; the unsigned shift makes a negative value end after five bytes.
            while ((value & -128) != 0) {
                out.writeByte(value & 127 | 128);
                value >>>= 7;
            }
            out.writeByte(value);
        }

        private void writeString(String value) throws IOException {
            // The prefix is the UTF-8 byte count, not the character count, so each Cyrillic letter
            // adds two; null is written as an empty string.
            byte[] data = (value == null ? "" : value).getBytes(StandardCharsets.UTF_8);
            writeVarInt(data.length);
            out.write(data);
        }

        private byte[] toByteArray() {
            return bytes.toByteArray();
        }
    }
}
