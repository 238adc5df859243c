/*
 * Tests NetworkClient with no server for the packet tests, and with a local ServerSocket for the
 * disconnect test. Packets are built with PacketWriter, passed through frame() and fed straight to
 * handlePacket. A proxy MapListener records each call together with the position GameSettings
 * holds at that moment. The recorded order therefore shows which packets move the position, and
 * when.
 */
package app;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.Test;

/** The game-server connection's rules that the login jobs rest on: dispatch in packet order, ending the connection. */
class NetworkClientTest {

    /** Frame body as the game server sends it: id, then the payload. */
    private static ByteStreamReader frame(PacketWriter body) {
        // Prefixes the body with its length as a short, then skips that length and the leading id
        // byte. The returned reader stands at the payload, as handlePacket expects.
        byte[] b = body.toBytes();
        PacketWriter w = new PacketWriter();
        w.writeShort(b.length);
        w.writeByteArray(b);
        ByteStreamReader r = new ByteStreamReader(w.toBytes(), 0);
        r.readUnsignedShort();
        r.readUnsignedByte();
        return r;
    }

    @Test
    void mapAndCreaturesResolveIndicesAgainstThePositionOfTheirPacket() {
        GameSettings settings = new GameSettings();
        settings.setGridColumns(5);
        settings.setGridRows(3);
        // A null second argument is enough here, because handlePacket is called directly and no
        // connection is made.
        NetworkClient client = new NetworkClient(settings, null);
        List<String> seen = new ArrayList<>();
        client.setMapListener((MapListener) Proxy.newProxyInstance(MapListener.class.getClassLoader(),
                new Class<?>[] {MapListener.class}, (proxy, method, args) -> {
                    // Map arguments are reduced to the tile at (9,20,7), the cell the map packet
                    // fills. Tile stacks become their values, int arrays their length, and other
                    // calls keep their first argument.
                    Object first = args == null ? null : args[0] instanceof Map ? ((Map<?, ?>) args[0]).get(new TilePos(9, 20, 7)) : args[0];
                    if (first instanceof TileStack) first = ((TileStack) first).allValues();
                    if (first instanceof int[]) first = ((int[]) first).length;
                    seen.add(method.getName() + " " + first + " at " + settings.getPosition());
                    return null;
                }));

        PacketWriter map = new PacketWriter();
        map.writeByte(0x30);
        map.writeShort(10);
        map.writeShort(20);
        map.writeByte(7);
        map.writeShort(1);
        map.writeShort(5 + 1); // row 1, column 1 of a 5x3 grid around (10,20): (9,20)
        map.writeByte(2);
        map.writeShort(513);
        map.writeShort(515);
        // The recorded line expects [513, 515] at (9,20,7) with the position (10,20,7), so the
        // packet's own centre is set before the listener resolves tile index 6.
        client.handlePacket(0x30, frame(map));

        PacketWriter move = new PacketWriter();
        move.writeByte(0x42);
        move.writeInt(7);
        move.writeShort(12);
        move.writeByte(3);
        client.handlePacket(0x42, frame(move));

        PacketWriter reset = new PacketWriter();
        reset.writeByte(0x32);
        reset.writeShort(-4);
        reset.writeShort(2);
        reset.writeByte(6);
        // The later lines expect the position (-4,2,6) from this packet; negative coordinates come
        // through as written.
        client.handlePacket(0x32, frame(reset));

        PacketWriter slots = new PacketWriter();
        slots.writeByte(0x60);
        slots.writeByte(16);
        for (int i = 1; i <= 16; i++) slots.writeShort(i);
        client.handlePacket(0x60, frame(slots));

        // 770 then 0 on the same index 4: the non-zero item is expected as onGroundItemAdded and
        // the 0 as onGroundItemRemoved.
        for (int item : new int[] {770, 0}) {
            PacketWriter ground = new PacketWriter();
            ground.writeByte(0x33);
            ground.writeShort(4);
            ground.writeShort(item);
            client.handlePacket(0x33, frame(ground));
        }

        assertEquals(List.of(
                "onMapReceived [513, 515] at TilePos[x=10, y=20, z=7]",
                "onCreatureMoved 7 at TilePos[x=10, y=20, z=7]",
                "onRespawnRequested null at TilePos[x=-4, y=2, z=6]",
                "onSlotsReceived 16 at TilePos[x=-4, y=2, z=6]",
                "onGroundItemAdded 4 at TilePos[x=-4, y=2, z=6]",
                "onGroundItemRemoved 4 at TilePos[x=-4, y=2, z=6]"), seen);
    }

    @Test
    void privateUseCharsOfAStringBecomeTheirUtf8IconMarkers() {
        PacketWriter w = new PacketWriter();
        w.writeUtf8Prefixed("a\uE005b\uE041");
        // U+E005 is EE 80 85 in UTF-8 and U+E041 is EE 81 81. readUtf8String is expected to return
        // each of those bytes as one char, while the ASCII a and b stay one char each.
        assertEquals("a\u00EE\u0080\u0085b\u00EE\u0081\u0081", new ByteStreamReader(w.toBytes(), 0).readUtf8String());
    }

    @Test
    void disconnectListenerHearsOnlyAnUnplannedEnd() throws Exception {
        // Port 0 lets the system pick a free port, read back through getLocalPort.
        try (ServerSocket gameServer = new ServerSocket(0)) {
            for (String end : new String[] {"server closes", "disconnect", "logout"}) {
                NetworkClient client = new NetworkClient(new GameSettings(), null);
                AtomicInteger calls = new AtomicInteger();
                client.connect("127.0.0.1", gameServer.getLocalPort(), new byte[] {0x01});
                // The listener is set after connect, so it only hears how the connection ends.
                client.setDisconnectListener(calls::incrementAndGet);
                try (Socket peer = gameServer.accept()) {
                    // Waits for the client's first bytes, so the connection is fully up before it
                    // is ended. Closing peer at the end of the try is the server's end in the
                    // "server closes" case.
                    peer.getInputStream().read(new byte[3]);
                    if (end.equals("disconnect")) client.disconnect();
                    if (end.equals("logout")) client.sendLogout();
                }
                // the reader ends with the socket; only then has it called the listener or not
                java.lang.reflect.Field reader = NetworkClient.class.getDeclaredField("readerThread");
                reader.setAccessible(true);
                ((Thread) reader.get(client)).join(10000);
                // A second disconnect after the reader has finished must not call the listener,
                // since the count is checked only afterwards.
                client.disconnect();
                // Only the server-side close should call the listener once; the client's own
                // disconnect and logout should call it zero times.
                assertEquals(end.equals("server closes") ? 1 : 0, calls.get(), end);
            }
        }
    }

}
