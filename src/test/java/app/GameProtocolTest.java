/*
 * Checks the network client's wire format in both directions. The first test connects a
 * NetworkClient to a local ServerSocket and sends every request in a table. It reads them back as
 * length-prefixed frames and compares them as hex text. The second test feeds each packet in a
 * table through handlePacket with a dynamic proxy as listener. The proxy records every call as its
 * name and arguments, and the recorded calls are compared in order. The two hex helpers convert
 * between the tables' spaced text and bytes.
 */
package app;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.DataInputStream;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;

/** Issue 7's rules: every in-game request in the shared wire format, every server packet to its listener call. */
class GameProtocolTest {

    /**
     * Parses space-separated base-16 pairs; values above 7f wrap when cast, so "ff" becomes -1.
     */
    private static byte[] hex(String s) {
        String[] parts = s.trim().split("\\s+");
        byte[] b = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) b[i] = (byte) Integer.parseInt(parts[i], 16);
        return b;
    }

    /**
     * Masks each byte to 0 to 255 and prints it as two lower-case digits separated by single
     * spaces, the same form the tables use.
     */
    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(s.length() == 0 ? "" : " ").append(String.format("%02x", x & 0xFF));
        return s.toString();
    }

    /**
     * Lets a lambda sit in the Object table next to its expected bytes.
     */
    interface Request {
        void send(NetworkClient c) throws Exception;
    }

    @Test
    void everyRequestGoesOutInTheSharedWireFormat() throws Exception {
        // Each row pairs a call with the frame body it must produce. Multi-byte numbers go low
        // byte first, and strings are a length byte followed by the characters. For example,
        // sendAction(0, 300) gives 17 00 2c 01 because 300 is 0x012c, and sendLocalChat("hi")
        // gives 21 02 68 69.
        Object[][] requests = {
                {(Request) c -> c.sendMove((byte) 101), "10 65"},
                {(Request) c -> c.sendLookAt(3, 14), "11 03 0e"},
                {(Request) c -> c.sendEnterShop(5, 6), "12 05 06"},
                {(Request) c -> c.sendLookCreature(0x01020304), "13 04 03 02 01"},
                {(Request) c -> c.sendChatWithNpc(1002), "14 ea 03 00 00"},
                {(Request) c -> c.sendFarewell(0), "15 00"},
                {(Request) c -> c.sendCloseNpcChat(), "16"},
                {(Request) c -> c.sendAction(0, 300), "17 00 2c 01"},
                {(Request) c -> c.requestAction(0, 118), "17 00 76 00"},
                {(Request) c -> c.sendCommand(0, 14), "17 00 0e 00"},
                {(Request) c -> c.sendOpenPanel(0, 18), "17 00 12 00"},
                {(Request) c -> c.requestUseItem(16), "18 10"},
                {(Request) c -> c.sendUseSkill(102), "18 66"},
                {(Request) c -> c.requestTake(101), "19 65"},
                {(Request) c -> c.sendTake(9), "19 09"},
                {(Request) c -> c.requestDropItem(2), "1a 02"},
                {(Request) c -> c.requestLookItem(10), "1b 0a"},
                {(Request) c -> c.requestStoreDepotItem(3, 300), "1c 03 2c 01"},
                {(Request) c -> c.requestTakeDepotItem(300, 4), "1d 2c 01 04"},
                {(Request) c -> c.requestDepotPage(1), "1e 01"},
                {(Request) c -> c.requestLeaveShop(), "1f"},
                {(Request) c -> c.sendSetOutfit(1, 2, 3, 260, 5, 6, 7, 8, 9), "20 01 00 02 00 03 00 04 01 05 06 07 08 09"},
                {(Request) c -> c.sendLocalChat("hi"), "21 02 68 69"},
                {(Request) c -> c.sendChatTo("*g", "yo"), "22 02 2a 67 02 79 6f"},
                {(Request) c -> c.sendLogout(), "23"},
        };
        try (ServerSocket server = new ServerSocket(0)) {
            NetworkClient client = new NetworkClient(new GameSettings(), null);
            // The bytes passed to connect are expected as the first frame body, which is why
            // expected starts with "01".
            client.connect("127.0.0.1", server.getLocalPort(), new byte[] {0x01});
            try (Socket peer = server.accept()) {
                DataInputStream in = new DataInputStream(peer.getInputStream());
                List<String> expected = new ArrayList<>(List.of("01")), sent = new ArrayList<>();
                // All requests are written before any reading starts; the socket buffers them
                // until the loop below reads them.
                for (Object[] r : requests) {
                    ((Request) r[0]).send(client);
                    expected.add((String) r[1]);
                }
                while (sent.size() < expected.size()) {
                    // Each frame is a two-byte length, low byte first, followed by that many body
                    // bytes.
                    byte[] body = new byte[in.readUnsignedByte() | in.readUnsignedByte() << 8];
                    in.readFully(body);
                    sent.add(hex(body));
                }
                // The list comparison also checks that the requests go out in the order they were
                // made.
                assertEquals(expected, sent);
            } finally {
                client.disconnect();
            }
        }
    }

    @Test
    void everyServerPacketReachesItsListenerCallWithItsFieldsInOrder() {
        // The settings are filled in before the client is created from them.
        GameSettings settings = new GameSettings();
        settings.setGridColumns(5);
        settings.setGridRows(3);
        settings.setPosition(10, 20, 7);
        NetworkClient client = new NetworkClient(settings, null);
        List<String> calls = new ArrayList<>();
        // A proxy for MapListener answers every method call. It records the method name and the
        // arguments joined in parentheses, prints a TileStack argument through allValues, and
        // returns null.
        Object listener = Proxy.newProxyInstance(MapListener.class.getClassLoader(), new Class<?>[] {MapListener.class},
                (proxy, method, args) -> {
                    // A call with no arguments has null args, hence the empty array and the output
                    // "()".
                    calls.add(method.getName() + Arrays.stream(args == null ? new Object[0] : args)
                            .map(a -> a instanceof TileStack ? ((TileStack) a).allValues().toString() : String.valueOf(a))
                            .collect(Collectors.joining(",", "(", ")")));
                    return null;
                });
        client.setMapListener((MapListener) listener);
        client.setGameEventListener((GameEventListener) listener);
        // Each row holds a packet code, its payload and the call it must produce. Numbers in the
        // payload are read low byte first, so 01 02 becomes 513 and 05 01 becomes 261. Strings are
        // a length byte followed by the characters, as 02 68 69 gives "hi".
        String[][] packets = {
                {"31", "06 00 02 01 02 03 02", "onTileUpdated(6,[513, 515])"},
                {"33", "04 00 03 02", "onGroundItemAdded(4,515)"},
                {"33", "04 00 00 00", "onGroundItemRemoved(4)"},
                {"34", "07 00 02 00", "onEffect(7,2)"},
                {"35", "07 00 02 03 2d 34 30", "onFloatingText(7,2,-40)"},
                {"40", "e9 03 00 00 0c 00 02 03 52 61 74 02 01 02 00 02 00 03 00 04 00 05 00 01 00 00 00 02 00 00 00"
                        + " 03 00 00 00 04 00 00 00 ff ff ff 00 58 02 64 00 00 00", "onCreatureAdded(1001,12,2,Rat,2,513,0,2,3,4,5,1,2,3,4,16777215,600,100)"},
                {"41", "e9 03 00 00", "onCreatureRemoved(1001)"},
                {"42", "e9 03 00 00 0d 00 01", "onCreatureMoved(1001,13,1)"},
                {"43", "e9 03 00 00 03", "onCreatureStepStart(1001,3)"},
                {"44", "e9 03 00 00 02", "onCreatureLookDir(1001,2)"},
                {"45", "e9 03 00 00 58 02", "onCreatureSpeed(1001,600)"},
                {"46", "e9 03 00 00 3c", "onCreatureHealthChanged(1001,60)"},
                {"47", "e9 03 00 00 01 3c", "onCreatureSingleBar(1001,60)"},
                {"47", "e9 03 00 00 02 3c 28", "onCreatureDoubleBar(1001,60,40)"},
                {"47", "e9 03 00 00 03 3c 28 05 01", "onCreatureTripleBar(1001,60,40,261)"},
                {"48", "e9 03 00 00 01 02 02 02 00 03 00 04 00 05 00 01 00 00 00 02 00 00 00 03 00 00 00 04 00 00 00 ff ff ff 00",
                        "onCreatureOutfit(1001,1,514,2,3,4,5,1,2,3,4,16777215)"},
                {"49", "e9 03 00 00 02 68 69", "onCreatureSpeech(1001,hi)"},
                {"4a", "e9 03 00 00 3c", "onMonsterHealth(1001,60)"},
                {"50", "01 02 00 03 00 04 00 05 00 06 00 01 00 00 00 02 00 00 00 03 00 00 00 04 00 00 00 ff ff ff 00",
                        "onPlayerOutfit(1,2,3,4,5,6,1,2,3,4,16777215)"},
                {"51", "00 05 00", "onPlayerOneShotAnim(5)"},
                {"51", "01 03 00", "onPlayerBaseState(3)"},
                {"52", "90 01", "onPlayerAnimDuration(400)"},
                {"53", "00 00 00 00 96 00 00 00 32 00 00 00 3c 00 00 00 02 00 78 00 00 00 00 00 00 00 2c 01 00 00 00 00 00 00"
                        + " 05 00 00 00 00 00 00 00 02 00 88 00 00 00", "onStatusUpdate(0,150,50,60,2,120,300,5,2,136)"},
                {"54", "01 82 00 00 00", "onHealthChanged(130)"},
                {"54", "02 30 00 00 00", "onManaChanged(48)"},
                {"54", "03 05 00 00 00", "onGoldChanged(5)"},
                {"54", "04 01 00 00 00", "onPlatinumChanged(1)"},
                {"54", "05 02 00 00 00", "onLevelChanged(2)"},
                {"54", "06 02 00 00 00", "onManaCooldown(2)"},
                {"54", "07 08 00 00 00", "onStatusFlags(8)"},
                {"55", "78 00 00 00 00 00 00 00 2c 01 00 00 00 00 00 00", "onExperienceChanged(120,300)"},
                {"56", "01 1e 00 00 00 1e 00 00 00", "onBoost(1,30,30)"},
                {"61", "02 03 02", "onSlotItem(2,515)"},
                {"61", "02 00 00", "onSlotCleared(2)"},
                {"62", "65 51 02 00 00 00 00", "onSkillIcon(101,593,0,0)"},
                // GameScreen passes its second argument on as GameUI.startCooldown's type
                {"63", "65 03 00 01", "onSkillCooldown(101,1,3)"},
                {"70", "00 00 02 68 69", "onLocalMessage(hi)"},
                {"70", "01 05 41 6c 69 63 65 02 68 69", "onPrivateMessage(Alice,hi)"},
                {"70", "02 05 41 6c 69 63 65 02 68 69", "onGuildMessage(Alice,hi)"},
                {"71", "02 68 69", "onQuestText(hi)"},
        };
        List<String> expected = new ArrayList<>();
        for (String[] p : packets) {
            // The code and payload are joined into one body and framed with a short length, as on
            // the wire.
            byte[] body = hex(p[0] + " " + p[1]);
            PacketWriter w = new PacketWriter();
            w.writeShort(body.length);
            w.writeByteArray(body);
            ByteStreamReader r = new ByteStreamReader(w.toBytes(), 0);
            // Skips the length so the reader sits on the code; handlePacket then gets the code and
            // a reader placed at the payload.
            r.readUnsignedShort();
            client.handlePacket(r.readUnsignedByte(), r);
            expected.add(p[2]);
        }
        // The lists are compared whole and in order, so each packet must produce exactly one call.
        assertEquals(expected, calls);
    }
}
