/*
 * Stand-in for the login server and the game server the client talks to. It is NOT the real game:
 * a small local server (127.0.0.1 only) for development and tests, written from the client's own
 * code (PackDownloader for the login protocol, NetworkClient for the game protocol, both framed as
 * u16 LE length | u8 id | payload).
 *
 * Login server: pack index (50), pack downloads (40-43) of a generated graphics pack and sound pack,
 * message of the day (20), hand-over to its own game port (100), errors (11).
 * Game server: keeps characters with their passwords (from the command line and created through it),
 * refuses a wrong password, and puts the player into a small walled map; StandInWorld answers the
 * in-game requests (steps, looks, items, skills, chat) and StandInWindows opens the server's windows.
 *
 * Usage: StandInServer [--login-port N] [--game-port N] name:password:world ...
 * (defaults 7171 and 7172; port 0 picks a free port; the bound ports are printed).
 */
package stub;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

public class StandInServer {

    /** Pack number the graphics pack is stored under on the client (JTME/pack2), and the XML packid. */
    static final int GRAPHICS_PACK = 2;
    static final int SOUND_PACK = 5;
    static final int PACK_VERSION = 2;
    static final int DEFAULT_WORLD = 200;

    // Ids as the client's loaders key them: (packid << 8) | si.
    static final int FLOOR = key(1), WALL = key(2), SHOP = key(3), WALKABLE = key(4);
    static final int ITEM_SWORD = key(1), ITEM_POTION = key(2), ITEM_COIN = key(3);
    static final int MOB_RAT = key(1), MOB_TRADER = key(2);
    static final int OUTFIT_BODY = key(1), OUTFIT_HAIR = key(2);

    static final int MAP_W = 24, MAP_H = 16;

    static int key(int si) { return (GRAPHICS_PACK << 8) | si; }

    /** A character the game server knows. */
    static class Character {
        final String name;
        final String password;
        final int world;
        int x = 8, y = 8, z = 7;
        int vocation = 1, gender = 1;
        Character(String name, String password, int world) {
            this.name = name;
            this.password = password;
            this.world = world;
        }
    }

    final Map<String, Character> characters = new ConcurrentHashMap<>();
    final int[][] map = new int[MAP_W][MAP_H];
    public final StandInWorld world = new StandInWorld(this);
    /** The windows the server opens on the client (depot, outfit shop, NPC talk, menus); after the world. */
    public final StandInWindows windows = new StandInWindows(this);
    final Map<String, byte[]> graphicsPack = new LinkedHashMap<>();
    final Map<String, byte[]> soundPack = new LinkedHashMap<>();
    public String motd = "Welcome to the stand-in server.";
    public int motdId = 3;

    private final int requestedLoginPort, requestedGamePort;
    private ServerSocket loginSocket, gameSocket;
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();
    volatile boolean running;

    public StandInServer(int loginPort, int gamePort) throws IOException {
        this.requestedLoginPort = loginPort;
        this.requestedGamePort = gamePort;
        buildMap();
        buildGraphicsPack();
        buildSoundPack();
    }

    public void addCharacter(String name, String password, int world) {
        characters.put(name.toLowerCase(), new Character(name, password, world));
    }

    public int loginPort() { return loginSocket.getLocalPort(); }

    public int gamePort() { return gameSocket.getLocalPort(); }

    public void start() throws IOException {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        loginSocket = new ServerSocket(requestedLoginPort, 50, local);
        gameSocket = new ServerSocket(requestedGamePort, 50, local);
        running = true;
        world.start();
        acceptLoop(loginSocket, true);
        acceptLoop(gameSocket, false);
    }

    /** Closes the listening sockets and every open connection. */
    public void stop() {
        running = false;
        closeQuietly(loginSocket);
        closeQuietly(gameSocket);
        for (Socket s : open) closeQuietly(s);
    }

    private void acceptLoop(ServerSocket server, boolean login) {
        Thread t = new Thread(() -> {
            while (running) {
                try {
                    Socket s = server.accept();
                    open.add(s);
                    Thread c = new Thread(() -> serve(s, login), login ? "stand-in-login" : "stand-in-game");
                    c.setDaemon(true);
                    c.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "stand-in-accept");
        t.setDaemon(true);
        t.start();
    }

    private void serve(Socket s, boolean login) {
        try (Socket socket = s) {
            Connection c = new Connection(socket);
            if (login) new LoginSession(c).run();
            else new GameSession(c).run();
        } catch (IOException ignored) {
            // connection ended
        } finally {
            open.remove(s);
        }
    }

    private static void closeQuietly(AutoCloseable c) {
        try { if (c != null) c.close(); } catch (Exception ignored) {}
    }

    // ------------------------------------------------------------------ framing

    /** One framed connection: u16 LE (1 + payload) | u8 id | payload, little-endian fields. */
    static class Connection {
        final DataInputStream in;
        final OutputStream out;

        Connection(Socket s) throws IOException {
            in = new DataInputStream(s.getInputStream());
            out = s.getOutputStream();
        }

        /** Reads one frame; the returned buffer starts at the id byte. */
        ByteBuffer read() throws IOException {
            int len = in.readUnsignedByte() | (in.readUnsignedByte() << 8);
            byte[] body = new byte[len];
            in.readFully(body);
            return ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
        }

        synchronized void send(Frame f) throws IOException {
            byte[] body = f.bytes.toByteArray();
            out.write(body.length & 0xFF);
            out.write(body.length >> 8);
            out.write(body);
            out.flush();
        }
    }

    /** Frame builder, little-endian. */
    static class Frame {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        Frame(int id) { u8(id); }

        Frame u8(int v) { bytes.write(v); return this; }
        Frame u16(int v) { bytes.write(v); bytes.write(v >> 8); return this; }
        Frame i32(int v) { u16(v); return u16(v >> 16); }
        Frame i64(long v) { i32((int) v); return i32((int) (v >> 32)); }
        Frame raw(byte[] b) { bytes.write(b, 0, b.length); return this; }

        /** u8 length (0xFF then u16 for long ones), as ByteStreamReader reads strings. */
        Frame str(String s, java.nio.charset.Charset cs) {
            byte[] b = s.getBytes(cs);
            if (b.length >= 0xFF) u8(0xFF).u16(b.length); else u8(b.length);
            return raw(b);
        }
        Frame latin1(String s) { return str(s, StandardCharsets.ISO_8859_1); }
        Frame utf8(String s) { return str(s, StandardCharsets.UTF_8); }
    }

    /** Client strings: u8 UTF-8 byte count, then the bytes (PacketWriter.writeUtf8Prefixed). */
    static String readString(ByteBuffer b) {
        byte[] s = new byte[b.get() & 0xFF];
        b.get(s);
        return new String(s, StandardCharsets.UTF_8);
    }

    // ------------------------------------------------------------------ login server

    class LoginSession {
        final Connection c;
        int version;

        LoginSession(Connection c) { this.c = c; }

        void run() throws IOException {
            while (true) {
                ByteBuffer b = c.read();
                int id = b.get() & 0xFF;
                switch (id) {
                    case 3: // login: u8 36, str user, u8 build, u16 store(version), u8 0, str pass
                        b.get();
                        readString(b);
                        b.get();
                        version = b.getShort() & 0xFFFF;
                        break;
                    case 19: // pack index request
                        sendIndex();
                        break;
                    case 12: { // graphics pack: u8 packType, u8 pixelSize, u8 1
                        int pack = b.get() & 0xFF;
                        if (pack == GRAPHICS_PACK) sendPack(GRAPHICS_PACK, graphicsPack);
                        else c.send(new Frame(11).u16(2).latin1("Unknown pack " + pack));
                        break;
                    }
                    case 20: // sound pack: str category
                        if ("ogg".equals(readString(b))) sendPack(SOUND_PACK, soundPack);
                        break;
                    case 17: { // message of the day for a world
                        int world = b.getShort() & 0xFFFF;
                        if (!hasWorld(world)) { refuseWorld(world); return; }
                        c.send(new Frame(20).u16(motdId).latin1(motd).latin1(""));
                        break;
                    }
                    case 16: { // join: hand over to the game server
                        int world = b.getShort() & 0xFFFF;
                        if (!hasWorld(world)) { refuseWorld(world); return; }
                        Frame f = new Frame(100);
                        if (version > 228) f.u8(0);
                        c.send(f.u16(world).latin1("127.0.0.1").u16(gamePort()));
                        break;
                    }
                    default: // 18 (package request) and others need no answer
                        break;
                }
            }
        }

        void refuseWorld(int world) throws IOException {
            c.send(new Frame(11).u16(3).latin1("World " + world + " does not exist."));
        }

        void sendIndex() throws IOException {
            Frame f = new Frame(50);
            f.u8(1).u8(GRAPHICS_PACK).u16(PACK_VERSION).i32(size(graphicsPack)).u8(0);
            f.u8(0); // no dictionaries
            f.u8(0); // skipped list
            f.u8(1).u16(PACK_VERSION).i32(size(soundPack)).latin1("ogg");
            c.send(f);
        }

        void sendPack(int pack, Map<String, byte[]> files) throws IOException {
            c.send(new Frame(40).u8(pack).u16(PACK_VERSION).i32(size(files)).u8(0).latin1(""));
            for (Map.Entry<String, byte[]> e : files.entrySet()) {
                c.send(new Frame(41).latin1(e.getKey()));
                byte[] data = e.getValue();
                for (int off = 0; off < data.length; off += 4096) {
                    int n = Math.min(4096, data.length - off);
                    byte[] chunk = new byte[n];
                    System.arraycopy(data, off, chunk, 0, n);
                    c.send(new Frame(42).u16(n).raw(chunk));
                }
            }
            c.send(new Frame(43));
        }
    }

    boolean hasWorld(int world) {
        if (world == DEFAULT_WORLD) return true;
        for (Character ch : characters.values()) if (ch.world == world) return true;
        return false;
    }

    static int size(Map<String, byte[]> files) {
        int n = 0;
        for (byte[] b : files.values()) n += b.length;
        return n;
    }

    // ------------------------------------------------------------------ game server

    class GameSession {
        final Connection c;
        Character ch;
        int cols, rows;

        GameSession(Connection c) { this.c = c; }

        void run() throws IOException {
            while (true) {
                ByteBuffer b = c.read();
                int id = b.get() & 0xFF;
                switch (id) {
                    case 0x01:
                    case 0x02:
                        if (!login(b, id == 0x02)) return;
                        break;
                    case 0x23: // logout
                        world.leave(this);
                        return;
                    default: // in-game requests: the world answers them
                        ByteBuffer copy = b.duplicate().order(b.order());
                        if (ch != null) world.handle(this, id, b);
                        if (ch != null) windows.handle(this, id, copy);
                        break;
                }
            }
        }

        /** Login (0x01) or character creation (0x02); false when refused. */
        boolean login(ByteBuffer b, boolean create) throws IOException {
            b.getShort();
            String name = readString(b);
            String password = decodePassword(readString(b));
            int world = b.getShort() & 0xFFFF;
            readString(b);
            cols = b.get() & 0xFF;
            rows = b.get() & 0xFF;
            b.get();
            Character known = characters.get(name.toLowerCase());
            if (create) {
                if (known != null) {
                    List<String> names = new ArrayList<>();
                    for (String suffix : new String[] {"a", "o", "us"}) {
                        if (!characters.containsKey((name + suffix).toLowerCase())) names.add(name + suffix);
                    }
                    Frame f = new Frame(0x0C).u8(names.size());
                    for (String n : names) f.utf8(n);
                    c.send(f);
                    return false;
                }
                known = new Character(name, password, world);
                known.vocation = b.get() & 0xFF;
                known.gender = b.get() & 0xFF;
                characters.put(name.toLowerCase(), known);
            } else if (known == null || known.world != world) {
                c.send(new Frame(0x0B).u16(4).utf8("Character " + name + " does not exist on world " + world + "."));
                return false;
            } else if (!known.password.equals(password)) {
                c.send(new Frame(0x0B).u16(5).utf8("Wrong password."));
                return false;
            }
            ch = known;
            enter();
            return true;
        }

        /** Index of an absolute position in the client's view grid around the player. */
        int index(int x, int y) {
            return (x - (ch.x - cols / 2)) + (y - (ch.y - rows / 2)) * cols;
        }

        void enter() throws IOException {
            c.send(new Frame(0x0D).u16(ch.x).u16(ch.y).u8(ch.z).u8(ch.vocation).u8(ch.gender));
            sendMap();
            // places the player (and the client's camera) on its position
            c.send(new Frame(0x32).u16(ch.x).u16(ch.y).u8(ch.z));
            windows.sendLook(this);
            c.send(new Frame(0x52).u16(400));
            // status, slots, gold, ground items and creatures come from the world's state
            world.enter(this);
        }

        void sendMap() throws IOException {
            List<int[]> cells = new ArrayList<>();
            for (int vy = 0; vy < rows; vy++) {
                for (int vx = 0; vx < cols; vx++) {
                    int x = ch.x - cols / 2 + vx, y = ch.y - rows / 2 + vy;
                    // around the walled area the world is solid rock
                    cells.add(new int[] {vx + vy * cols, x >= 0 && y >= 0 && x < MAP_W && y < MAP_H ? map[x][y] : WALL});
                }
            }
            Frame f = new Frame(0x30).u16(ch.x).u16(ch.y).u8(ch.z).u16(cells.size());
            for (int[] cell : cells) {
                f.u16(cell[0]);
                if (cell[1] == WALL) f.u8(1).u16(WALL);
                else f.u8(2).u16(FLOOR).u16(cell[1] == SHOP ? SHOP : WALKABLE);
            }
            c.send(f);
        }
    }

    /** The client sends LayoutUtils.xorWithKey(password): XOR with its key, then Base64. */
    static String decodePassword(String sent) {
        try {
            byte[] data = Base64.getDecoder().decode(sent);
            byte[] key = "JtmeLocalCacheKey".getBytes(StandardCharsets.UTF_8);
            for (int i = 0; i < data.length; i++) data[i] ^= key[i % key.length];
            return new String(data, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return sent;
        }
    }

    // ------------------------------------------------------------------ world and data packs

    void buildMap() {
        for (int x = 0; x < MAP_W; x++) {
            for (int y = 0; y < MAP_H; y++) {
                boolean border = x == 0 || y == 0 || x == MAP_W - 1 || y == MAP_H - 1;
                map[x][y] = border ? WALL : FLOOR;
            }
        }
        map[12][4] = SHOP;
        map[StandInWindows.TAILOR_SHOP_X][StandInWindows.TAILOR_SHOP_Y] = SHOP;
    }

    /** One atlas of coloured 32x32 cells and one XML with every section the loaders read. */
    void buildGraphicsPack() throws IOException {
        Color[] colors = {
                new Color(60, 140, 60), new Color(110, 110, 110), new Color(170, 120, 40),  // floor, wall, shop
                new Color(200, 200, 220), new Color(200, 40, 40), new Color(230, 200, 40),  // sword, potion, coin
                new Color(120, 80, 50), new Color(50, 60, 160), new Color(90, 50, 20),     // rat, body, hair
                new Color(255, 255, 255), new Color(255, 255, 0), new Color(0, 200, 255),   // icons
                new Color(0, 0, 0, 0)                                                        // walkable marker
        };
        BufferedImage atlas = new BufferedImage(32 * colors.length, 32, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = atlas.createGraphics();
        for (int i = 0; i < colors.length; i++) {
            g.setColor(colors[i]);
            g.fillRect(i * 32 + (i >= 3 ? 8 : 0), i >= 3 ? 8 : 0, i >= 3 ? 16 : 32, i >= 3 ? 16 : 32);
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(atlas, "png", png);

        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<pack>\n<images>\n");
        x.append("<texture file=\"pack").append(GRAPHICS_PACK).append("/atlas.png\">\n");
        for (int i = 0; i < colors.length; i++) {
            x.append("<t id=\"").append(i + 1).append("\" s=\"32,32\" p=\"").append(i * 32).append(",0\"/>\n");
        }
        x.append("</texture>\n</images>\n");
        String p = " packid=\"" + GRAPHICS_PACK + "\"";
        x.append("<statics").append(p).append(">\n")
                .append("<x si=\"1\" mc=\"2\"><a><f id=\"1\"/></a></x>\n")
                .append("<x si=\"2\" up=\"1\" mc=\"1\"><a><f id=\"2\"/></a></x>\n")
                .append("<x si=\"3\" up=\"1\" sh=\"1\" mc=\"5\"><a><f id=\"3\"/></a></x>\n")
                // the client refuses a step onto a cell holding an upper-layer tile (the wall above);
                // a transparent tile marks the walkable cells
                .append("<x si=\"4\"><a><f id=\"13\"/></a></x>\n")
                .append("</statics>\n");
        // effects 1 (heal) and 2 (hit), keyed by si
        x.append("<effects").append(p).append(">\n<x si=\"1\"><a><f id=\"12\"/><f id=\"11\"/></a></x>\n<x si=\"2\"><a><f id=\"5\"/><f id=\"13\"/></a></x>\n</effects>\n");
        x.append("<items").append(p).append(">\n");
        for (int i = 1; i <= 3; i++) x.append("<x si=\"").append(i).append("\"><a><f id=\"").append(i + 3).append("\"/></a></x>\n");
        x.append("</items>\n");
        x.append("<creatures").append(p).append(">\n");
        for (int m = 1; m <= 2; m++) {
            x.append("<x si=\"").append(m).append("\">");
            for (int a = 0; a < 14; a++) x.append("<a id=\"").append(a).append("\"><f id=\"").append(m == 1 ? 7 : 9).append("\"/></a>");
            x.append("</x>\n");
        }
        x.append("</creatures>\n");
        x.append("<outfits").append(p).append(">\n");
        for (int o = 1; o <= 2; o++) {
            x.append("<x si=\"").append(o).append("\">");
            for (int a = 0; a < 14; a++) {
                x.append("<ap p=\"").append(o).append("\" pn=\"1\" a=\"").append(a).append("\"><f id=\"").append(o + 7).append("\"/></ap>");
            }
            x.append("</x>\n");
        }
        x.append("</outfits>\n");
        // HUD icons: 528 portrait, 593 status, 594 goto marker, 596 tap marker, 616-618 menu rows
        x.append("<icons").append(p).append(">\n");
        int[][] icons = {{16, 10}, {81, 11}, {82, 12}, {84, 12}, {104, 10}, {105, 10}, {106, 10}};
        for (int[] icon : icons) {
            x.append("<x si=\"").append(icon[0]).append("\"><a><f id=\"").append(icon[1]).append("\"/></a></x>\n");
        }
        x.append("</icons>\n</pack>\n");
        graphicsPack.put("1.xml", x.toString().getBytes(StandardCharsets.UTF_8));
        graphicsPack.put("atlas.png", png.toByteArray());
    }

    /** soundfx.xml (ids 1-4), music.xml (ids 1-4) and short WAV tones. */
    void buildSoundPack() {
        StringBuilder sfx = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<sounds>\n");
        StringBuilder music = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<music>\n");
        for (int id = 1; id <= 4; id++) {
            sfx.append("<setting id=\"").append(id).append("\"><client><channel><sound file=\"tone").append(id)
                    .append("\" volume=\"100\"/></channel></client></setting>\n");
            music.append("<setting id=\"").append(id).append("\"><sound file=\"tune").append(id)
                    .append("\" volume=\"60\" repetitions=\"infinite\"/></setting>\n");
        }
        soundPack.put("soundfx.xml", sfx.append("</sounds>\n").toString().getBytes(StandardCharsets.UTF_8));
        soundPack.put("music.xml", music.append("</music>\n").toString().getBytes(StandardCharsets.UTF_8));
        for (int id = 1; id <= 4; id++) {
            soundPack.put("tone" + id + ".wav", wav(440 + 110 * id, 0.15));
            soundPack.put("tune" + id + ".wav", wav(220 + 55 * id, 1.0));
        }
    }

    /** A mono 16-bit PCM WAV with a sine tone. */
    static byte[] wav(int hz, double seconds) {
        int rate = 22050, samples = (int) (rate * seconds);
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            b.putShort((short) (Math.sin(2 * Math.PI * hz * i / rate) * 8000));
        }
        return b.array();
    }

    // ------------------------------------------------------------------ command line

    public static void main(String[] args) throws IOException {
        int loginPort = 7171, gamePort = 7172;
        List<String[]> chars = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--login-port")) loginPort = Integer.parseInt(args[++i]);
            else if (args[i].equals("--game-port")) gamePort = Integer.parseInt(args[++i]);
            else chars.add(args[i].split(":", 3));
        }
        StandInServer server = new StandInServer(loginPort, gamePort);
        Set<Integer> worlds = new TreeSet<>();
        for (String[] c : chars) {
            server.addCharacter(c[0], c[1], Integer.parseInt(c[2]));
            worlds.add(Integer.parseInt(c[2]));
        }
        server.start();
        System.out.println("Stand-in login server on 127.0.0.1:" + server.loginPort()
                + ", game server on 127.0.0.1:" + server.gamePort()
                + ", characters " + server.characters.keySet() + " on worlds " + worlds);
        try {
            Thread.currentThread().join();
        } catch (InterruptedException e) {
            server.stop();
        }
    }
}
