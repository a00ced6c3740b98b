/*
 * Drives the relay plugin through StandInServer as a client would: each test starts with the
 * plugin loaded and alice and bob online, sends plugin messages built by packet(), and compares
 * what reached clients, read by received(), with replies built by to() in the same format.
 * Comparing hex strings of whole packets checks every byte of field order and encoding, and the
 * gathered warnings tell logged input from input that is dropped silently.
 */
package echo.prettyMarkerRelayPlugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.bukkit.Bukkit;
import org.bukkit.StandInServer;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PrettyMarkerRelayPluginTest {

    private static final String CHANNEL = "prettymarker:main";
    /**
     * First byte of each packet: 0 to 3 are only sent by clients here, and 10 to 12 only come back
     * from the plugin.
     */
    private static final byte HELLO = 0;
    private static final byte REQUEST_PLAYERS = 1;
    private static final byte SHARE_REQUEST = 2;
    private static final byte SHARE_RESPONSE = 3;
    private static final byte PLAYER_LIST = 10;
    private static final byte INCOMING_SHARE_REQUEST = 11;
    private static final byte INFO_MESSAGE = 12;

    private final StandInServer server = new StandInServer();
    private final List<LogRecord> warnings = new ArrayList<>();
    private JavaPlugin plugin;
    private UUID alice;
    private UUID bob;

    @BeforeEach
    void load() throws Exception {
        plugin = server.load();
        // Non-warnings pass at once; a warning is added to the list, and since add returns true it
        // is still logged.
        plugin.getLogger().setFilter(record -> record.getLevel() != Level.WARNING || warnings.add(record));
        // Joining alone does not register a player for the relay: until alice or bob sends HELLO,
        // neither appears in the other's list.
        alice = server.join("alice").getUniqueId();
        bob = server.join("bob").getUniqueId();
    }

    @Test
    void helloIsAnsweredOnlyOnItsChannelAndOnlyWhileEnabled() {
        send("alice", "other:channel", HELLO);
        assertEquals(List.of(), received());

        send("alice", HELLO);
        // Alice's HELLO is answered with two identical player lists, each with count 0, as bob has
        // not registered yet.
        assertEquals(List.of(to("alice", PLAYER_LIST, (byte) 0), to("alice", PLAYER_LIST, (byte) 0)), received());

        plugin.onDisable();
        send("alice", HELLO);
        assertEquals(List.of(), received());
        assertEquals(List.of(), warnings);
    }

    @Test
    void playerListNamesOtherRegisteredPlayersSortedIgnoringCase() {
        UUID carl = server.join("Carl").getUniqueId();
        UUID ann = server.join("ann").getUniqueId();
        send("Carl", REQUEST_PLAYERS);
        send("ann", HELLO);
        received();

        send("alice", HELLO);
        // Entries are sorted ignoring case, so ann comes before Carl although 'C' (0x43) sorts
        // before 'a' (0x61) by char value; bob never registered and is left out, and Carl and ann
        // are each sent the new list too.
        assertEquals(List.of(
                to("alice", PLAYER_LIST, (byte) 2, ann, "ann", carl, "Carl"),
                to("alice", PLAYER_LIST, (byte) 2, ann, "ann", carl, "Carl"),
                to("Carl", PLAYER_LIST, (byte) 2, alice, "alice", ann, "ann"),
                to("ann", PLAYER_LIST, (byte) 2, alice, "alice", carl, "Carl")), received());
    }

    @Test
    void shareRequestReachesRegisteredTarget() {
        helloFromAliceAndBob();
        UUID requestId = UUID.randomUUID();
        UUID markerId = UUID.randomUUID();

        // Bob's copy drops the target UUID and adds the sender's name at the end; each int goes as
        // four big-endian bytes, so -2 is fffffffe.
        send("alice", SHARE_REQUEST, requestId, bob, markerId, "Home", "srv", "overworld", 1, -2, 3, 0xFF00FF, "star");
        assertEquals(List.of(
                to("bob", INCOMING_SHARE_REQUEST, requestId, markerId, "Home", "srv", "overworld", 1, -2, 3, 0xFF00FF, "star", "alice"),
                to("alice", INFO_MESSAGE, "Кликабельное сообщение с меткой отправлено игроку bob")), received());
    }

    @Test
    void shareRequestIsRefusedToUnknownSelfOrUnregisteredTarget() {
        helloFromAliceAndBob();
        UUID carl = server.join("carl").getUniqueId();

        // In order: a UUID of no online player, alice herself, and carl, who is online but never
        // sent HELLO.
        shareRequest(UUID.randomUUID(), UUID.randomUUID());
        shareRequest(UUID.randomUUID(), alice);
        shareRequest(UUID.randomUUID(), carl);
        assertEquals(List.of(
                to("alice", INFO_MESSAGE, "Игрок не найден или уже вышел с сервера"),
                to("alice", INFO_MESSAGE, "Нельзя отправить метку самому себе"),
                to("alice", INFO_MESSAGE, "У игрока carl нет PrettyMarker relay")), received());
    }

    @Test
    void shareResponseIsAnsweredOnceWithTheMarkerName() {
        helloFromAliceAndBob();
        UUID accepted = UUID.randomUUID();
        UUID declined = UUID.randomUUID();
        shareRequest(accepted, bob);
        shareRequest(declined, bob);
        received();

        // The repeat of an answered request gets no second reply; the accepted one is reported
        // with the name in the response, Cabin, the declined one, sent without a name, with Home
        // from the request.
        send("bob", SHARE_RESPONSE, accepted, true, "alice", "Cabin");
        send("bob", SHARE_RESPONSE, accepted, true, "alice", "Cabin");
        send("bob", SHARE_RESPONSE, declined, false);
        assertEquals(List.of(
                to("alice", INFO_MESSAGE, "Игрок bob принял метку Cabin"),
                to("alice", INFO_MESSAGE, "Игрок bob отклонил метку Home")), received());
    }

    @Test
    void quitAndRejoinDropListingAndRequests() {
        helloFromAliceAndBob();
        UUID requestId = UUID.randomUUID();
        shareRequest(requestId, bob);
        // Runs whatever the joins in load() scheduled, so its output is discarded below and cannot
        // mix with what follows the rejoin.
        server.tick(20);
        received();

        server.quit("bob");
        assertEquals(List.of(to("alice", PLAYER_LIST, (byte) 0)), received());

        server.join("bob");
        // The rejoin sends nothing for 19 ticks; at tick 20 alice gets a list, still with count 0
        // because the rejoined bob has not sent HELLO again.
        server.tick(19);
        assertEquals(List.of(), received());
        server.tick(1);
        assertEquals(List.of(to("alice", PLAYER_LIST, (byte) 0)), received());

        send("bob", SHARE_RESPONSE, requestId, true);
        assertEquals(List.of(), received());
    }

    @Test
    void malformedPacketsAreDroppedAndOnlyBrokenOnesLogged() {
        helloFromAliceAndBob();
        UUID markerId = UUID.randomUUID();
        // 36 in six VarInt bytes, followed by a UUID of that length: only the VarInt is wrong.
        byte[] sixByteVarInt = {(byte) 0xA4, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, 0};
        byte[] uuid = UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8);

        // Four broken SHARE_REQUESTs, together logging four warnings: a request id that does not
        // parse as a UUID, an x coordinate cut to two of its four bytes, a string length of 50
        // with one byte after it, and a length VarInt that runs to six bytes.
        send("alice", SHARE_REQUEST, "not-a-uuid", bob);
        send("alice", SHARE_REQUEST, UUID.randomUUID(), bob, markerId, "Home", "srv", "overworld", new byte[] {0, 0});
        send("alice", SHARE_REQUEST, new byte[] {50, 'a'});
        send("alice", SHARE_REQUEST, sixByteVarInt, uuid, UUID.randomUUID());
        assertEquals(List.of(), received());
        assertEquals(4, warnings.size());

        // An unknown packet type and an empty packet are dropped without a warning.
        send("alice", (byte) 7);
        server.send("alice", CHANNEL, new byte[0]);
        assertEquals(List.of(), received());
        assertEquals(4, warnings.size());
    }

    private void helloFromAliceAndBob() {
        send("alice", HELLO);
        send("bob", HELLO);
        received();
    }

    private void shareRequest(UUID requestId, UUID target) {
        // Every request here comes from alice with a fresh marker id and the marker name Home.
        send("alice", SHARE_REQUEST, requestId, target, UUID.randomUUID(), "Home", "srv", "overworld", 1, 2, 3, 0, "star");
    }

    private void send(String name, Object... fields) {
        send(name, CHANNEL, fields);
    }

    private void send(String name, String channel, Object... fields) {
        server.send(name, channel, packet(fields));
    }

    private static String to(String name, Object... fields) {
        return name + " <- " + HexFormat.of().formatHex(packet(fields));
    }

    private static List<String> received() {
        // takeSent empties the stub's list, so each call returns only what was sent since the
        // previous call.
        return Bukkit.getMessenger().takeSent().stream()
                .map(message -> message.player().getName() + " <- " + HexFormat.of().formatHex(message.data()))
                .toList();
    }

    /** Bytes and raw byte arrays as they are, big-endian ints, and strings and UUIDs after a VarInt length. */
    private static byte[] packet(Object... fields) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            for (Object field : fields) {
                if (field instanceof Byte value) {
                    out.writeByte(value);
                } else if (field instanceof Boolean value) {
                    out.writeBoolean(value);
                } else if (field instanceof Integer value) {
                    out.writeInt(value);
                } else if (field instanceof byte[] value) {
                    out.write(value);
                } else {
                    byte[] text = field.toString().getBytes(StandardCharsets.UTF_8);
                    // One length byte equals the VarInt the plugin reads only while the text is
                    // under 128 UTF-8 bytes; a UUID, as its 36-character text, gets 0x24.
                    out.writeByte(text.length);
                    out.write(text);
                }
            }
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
        return bytes.toByteArray();
    }
}
