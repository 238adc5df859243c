/*
 * Keeps one TCP connection to the game server. connect sends a first frame and starts a daemon
 * reader thread, which reads length-prefixed frames and decodes each one by its id in
 * handlePacket. handlePacket forwards the fields to the registered listeners, or posts runnables
 * to the libGDX render thread for UI work. Packet 0x0D builds the GameScreen on the render thread,
 * and the reader waits on a latch until that screen exists before reading more. Outgoing requests
 * are small frames written under a lock; most of them swallow IOException and leave loss detection
 * to the reader.
 */
package app;

import com.badlogic.gdx.Gdx;
import jtme.game.ui.GameMenuOverlay;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Conexão com o game server: login, leitura e despacho dos pacotes para o GameScreen, e os pedidos do jogador.
 * Frames como no PackDownloader: u16 LE (1+payload), u8 id, payload.
 */
public class NetworkClient {
    protected final GameSettings settings;
    protected final MainGame game;
    /**
     * Receives login-stage errors: a 0x0B that arrives before the game screen exists, and a lost
     * connection when no DisconnectListener is set.
     */
    protected DisplayListener progressListener;

    private Socket socket;
    private DataOutputStream output;
    private DataInputStream input;
    private Thread readerThread;
    /**
     * Written by caller threads and read by the reader loop, hence volatile; true means the end of
     * the stream is expected and is not reported.
     */
    private volatile boolean closing;
    /**
     * Created when 0x0D arrives and counted down once the GameScreen is set, holding the reader
     * until then.
     */
    private CountDownLatch screenReady;
    /**
     * Null until the screen built for 0x0D is set; while it is null, a 0x0B message is treated as
     * a login refusal.
     */
    private GameScreen screen;
    /**
     * The open NPC conversation, kept so that a new 0x83 or a 0x84 can dismiss it.
     */
    private ConversationDialog npcDialog;

    private DisconnectListener disconnectListener;
    private MapListener mapListener;
    private PackCallback packCallback;
    private PositionListener positionListener;
    private GameEventListener gameEventListener;

    public NetworkClient(GameSettings settings, MainGame game) {
        this.settings = settings;
        this.game = game;
    }

    public void setDisconnectListener(DisconnectListener l) { this.disconnectListener = l; }
    public void setMapListener(MapListener l) { this.mapListener = l; }
    public void setPackCallback(PackCallback l) { this.packCallback = l; }
    public void setPositionListener(PositionListener l) { this.positionListener = l; }
    public void setGameEventListener(GameEventListener l) { this.gameEventListener = l; }

    /** Conecta, envia o pacote inicial (login ou criação) e inicia a leitura. */
    protected void connect(String host, int port, byte[] firstPacket) throws IOException {
        // Closing any earlier connection first sets closing and closes that socket, so its reader
        // ends without reporting a loss.
        disconnect();
        screen = null;
        // The disconnect and map listeners set before connect are dropped here, so they have to be
        // registered after connect returns.
        disconnectListener = null;
        mapListener = null;
        socket = new Socket();
        // Reset only after the new socket is assigned; an older reader that is still running sees
        // own != socket and stays silent.
        closing = false;
        // The connect timeout is 5000 ms, and the input below is buffered with 5000 bytes.
        socket.connect(new InetSocketAddress(host, port), 5000);
        output = new DataOutputStream(socket.getOutputStream());
        input = new DataInputStream(new BufferedInputStream(socket.getInputStream(), 5000));
        // Sent before the reader starts; a failure here throws to the caller while no reader is
        // running.
        sendFrame(firstPacket);
        startReader();
    }

    /** Login fields shared by Login (0x01) and CreateCharacter (0x02). */
    protected PacketWriter loginPacket(int id) {
        // Field order of the login body; Callbacks builds the creation packet by appending
        // vocation and gender bytes after these fields.
        PacketWriter w = new PacketWriter();
        w.writeByte(id);
        w.writeShort(settings.getClientVersion());
        w.writeUtf8Prefixed(settings.getUsername());
        w.writeUtf8Prefixed(settings.getPassword());
        w.writeShort(settings.getWorldNr());
        w.writeUtf8Prefixed(settings.getLanguage());
        w.writeByte(settings.getGridColumns());
        w.writeByte(settings.getGridRows());
        w.writeByte(settings.getPixelSize());
        return w;
    }

    /**
     * Synchronized because requests come from the render thread and from reader-side callbacks,
     * and the lock keeps two frames from interleaving on the stream. A null output, left by
     * closeSocket, throws instead of writing.
     */
    private synchronized void sendFrame(byte[] body) throws IOException {
        if (output == null) throw new IOException("not connected");
        PacketWriter writer = new PacketWriter();
        // The length prefix counts the body only, that is the id byte plus the payload; a move
        // request of 2 bytes gets prefix 2.
        writer.writeShort(body.length);
        writer.writeByteArray(body);
        output.write(writer.toBytes());
        output.flush();
    }

    /**
     * Each vararg is written as a single byte, so callers split wider values themselves, as
     * sendAction does.
     */
    private void send(int id, int... bytes) throws IOException {
        PacketWriter w = new PacketWriter();
        w.writeByte(id);
        for (int b : bytes) w.writeByte(b);
        sendFrame(w.toBytes());
    }

    private void sendQuietly(int id, int... bytes) {
        try {
            send(id, bytes);
        } catch (IOException ignored) {
            // a perda da conexão chega pelo leitor
        }
    }

    /**
     * The reader captures this connection's stream and socket, so a later connect cannot swap them
     * under it.
     */
    private void startReader() {
        final DataInputStream in = input;
        final Socket own = socket;
        readerThread = new Thread(() -> {
            try {
                while (!closing) {
                    // The length is little-endian: the bytes 0x05 0x00 give len 5.
                    int lo = in.readUnsignedByte();
                    int hi = in.readUnsignedByte();
                    int len = (hi << 8) | lo;
                    // The whole frame, prefix included, is read before decoding, so a packet that
                    // the switch does not fully parse or does not know still leaves the stream
                    // aligned on the next frame.
                    byte[] full = new byte[2 + len];
                    full[0] = (byte) lo;
                    full[1] = (byte) hi;
                    in.readFully(full, 2, len);
                    ByteStreamReader packet = new ByteStreamReader(full, 0);
                    // Skips the two length bytes that were copied into the buffer.
                    packet.readUnsignedShort();
                    int packetId = packet.readUnsignedByte();
                    handlePacket(packetId, packet);
                    // Holds the reader after 0x0D until the render thread has built and set the
                    // GameScreen, so the packets that follow find screen set.
                    if (packetId == 0x0D) screenReady.await();
                }
            } catch (IOException | InterruptedException e) {
                // fim do socket
            }
            // Only an unexpected end on the current socket is reported: disconnect and sendLogout
            // set closing first, and the reader of a replaced socket has own != socket.
            if (!closing && own == socket) {
                closing = true;
                closeSocket();
                // The DisconnectListener takes precedence; without one, the login-stage listener
                // gets the translated lost-connection error.
                if (disconnectListener != null) disconnectListener.onDisconnected();
                else if (progressListener != null) progressListener.showError(1, Assets.translate(settings.getLanguage(), "id_connection_to_game_server_lost"));
            }
        }, "GameClient-Response");
        // Daemon, so an open connection does not keep the JVM alive.
        readerThread.setDaemon(true);
        readerThread.start();
    }

    /** Despacha um pacote do game server, na ordem de chegada, na thread de leitura. */
    protected void handlePacket(int packetId, ByteStreamReader p) {
        // Runs on the reader thread: listener calls happen here directly, while anything that
        // touches the stage or the screen is posted with Gdx.app.postRunnable. Fields must be read
        // in exact wire order, because the reader is sequential.
        switch (packetId) {
            case 0x0B: {
                int code = p.readUnsignedShort();
                String msg = p.readUtf8String();
                // Once the game screen exists, 0x0B is only a message on it; before that it is a
                // login refusal that closes the connection and passes the server's code on.
                if (screen != null) {
                    showMessage(msg);
                } else {
                    disconnect();
                    if (progressListener != null) progressListener.showError(code, msg);
                }
                break;
            }
            case 0x0D: {
                // Coordinates are read as u16 and cast to short, so 0xFFFF becomes -1; the floor
                // is one unsigned byte.
                settings.setPosition((short) p.readUnsignedShort(), (short) p.readUnsignedShort(), p.readUnsignedByte());
                // The latch has to exist before handlePacket returns, since the reader awaits it
                // right after.
                screenReady = new CountDownLatch(1);
                Gdx.app.postRunnable(() -> {
                    try {
                        screen = new GameScreen(game, this, settings);
                        game.setScreen(screen);
                    } finally {
                        screenReady.countDown();
                    }
                });
                break;
            }
            case 0x30: {
                int px = (short) p.readUnsignedShort(), py = (short) p.readUnsignedShort(), pz = p.readUnsignedByte();
                settings.setPosition(px, py, pz);
                if (positionListener != null) positionListener.setPoint(px, py, pz);
                Map<TilePos, TileStack> tiles = new HashMap<>();
                // The tile count is u16; each entry is a grid index followed by its stack.
                for (int n = p.readUnsignedShort(); n > 0; n--) {
                    int index = p.readUnsignedShort();
                    // The index is row-major in the view grid centred on the player. With 15
                    // columns, 11 rows and the player at (100, 50), index 0 maps to (93, 45) and
                    // index 16 maps to (94, 46). The column and row counts are the ones sent in
                    // the login packet.
                    int x = px - settings.getGridColumns() / 2 + index % settings.getGridColumns();
                    int y = py - settings.getGridRows() / 2 + index / settings.getGridColumns();
                    tiles.put(new TilePos(x, y, pz), readStack(p, x, y, pz));
                }
                mapListener.onMapReceived(tiles);
                break;
            }
            case 0x31: {
                int index = p.readUnsignedShort();
                // An update carries only the grid index, so the stack gets coordinates 0,0 on the
                // current floor.
                mapListener.onTileUpdated(index, readStack(p, 0, 0, settings.getCurrentZ()));
                break;
            }
            case 0x32: {
                int x = (short) p.readUnsignedShort(), y = (short) p.readUnsignedShort(), z = p.readUnsignedByte();
                settings.setPosition(x, y, z);
                if (positionListener != null) positionListener.setPoint(x, y, z);
                // The new position is stored and passed to the position listener before the map
                // listener is asked to respawn.
                mapListener.onRespawnRequested();
                break;
            }
            case 0x33: {
                int index = p.readUnsignedShort(), itemId = p.readUnsignedShort();
                if (itemId == 0) mapListener.onGroundItemRemoved(index);
                else mapListener.onGroundItemAdded(index, itemId);
                break;
            }
            case 0x34: mapListener.onEffect(p.readUnsignedShort(), p.readUnsignedShort()); break;
            case 0x35: mapListener.onFloatingText(p.readUnsignedShort(), p.readUnsignedByte(), p.readUtf8String()); break;
            case 0x40: {
                // Field order of 0x40: i32 uid, u16 index, u8 look, name, u8 type, u16 mob, u8
                // sub, four u16 part ids, five i32 colors, u16 stack and i32 tag.
                int uid = p.readInt(), index = p.readUnsignedShort(), look = p.readUnsignedByte();
                String name = p.readUtf8String();
                int type = p.readUnsignedByte(), mob = p.readUnsignedShort(), sub = p.readUnsignedByte();
                int hair = p.readUnsignedShort(), skin = p.readUnsignedShort(), body = p.readUnsignedShort(), misc = p.readUnsignedShort();
                int hc = p.readInt(), sc = p.readInt(), bc1 = p.readInt(), bc2 = p.readInt(), mc = p.readInt();
                int stack = p.readUnsignedShort(), tag = p.readInt();
                mapListener.onCreatureAdded(uid, index, look, name, type, mob, sub, hair, skin, body, misc, hc, sc, bc1, bc2, mc, stack, tag);
                break;
            }
            case 0x41: mapListener.onCreatureRemoved(p.readInt()); break;
            case 0x42: mapListener.onCreatureMoved(p.readInt(), p.readUnsignedShort(), (byte) p.readUnsignedByte()); break;
            case 0x43: mapListener.onCreatureStepStart(p.readInt(), p.readUnsignedByte()); break;
            case 0x44: mapListener.onCreatureLookDir(p.readInt(), p.readUnsignedByte()); break;
            case 0x45: mapListener.onCreatureSpeed(p.readInt(), p.readUnsignedShort()); break;
            case 0x46: mapListener.onCreatureHealthChanged(p.readInt(), p.readUnsignedByte()); break;
            case 0x47: {
                // The kind byte decides how many bytes follow v1: none for kind 1, one u8 for kind
                // 2, and a u8 plus a u16 otherwise.
                int uid = p.readInt(), k = p.readUnsignedByte(), v1 = p.readUnsignedByte();
                if (k == 1) mapListener.onCreatureSingleBar(uid, v1);
                else if (k == 2) mapListener.onCreatureDoubleBar(uid, v1, p.readUnsignedByte());
                else mapListener.onCreatureTripleBar(uid, v1, p.readUnsignedByte(), p.readUnsignedShort());
                break;
            }
            case 0x48: {
                int uid = p.readInt(), sub = p.readUnsignedByte(), mob = p.readUnsignedShort();
                int hair = p.readUnsignedShort(), skin = p.readUnsignedShort(), body = p.readUnsignedShort(), misc = p.readUnsignedShort();
                // Java evaluates arguments from left to right, so the five color ints are consumed
                // in wire order.
                mapListener.onCreatureOutfit(uid, sub, mob, hair, skin, body, misc, p.readInt(), p.readInt(), p.readInt(), p.readInt(), p.readInt());
                break;
            }
            case 0x49: mapListener.onCreatureSpeech(p.readInt(), p.readUtf8String()); break;
            case 0x4A: mapListener.onMonsterHealth(p.readInt(), p.readUnsignedByte()); break;
            case 0x50: {
                int sub = p.readUnsignedByte(), look = p.readUnsignedShort();
                int hair = p.readUnsignedShort(), skin = p.readUnsignedShort(), body = p.readUnsignedShort(), misc = p.readUnsignedShort();
                mapListener.onPlayerOutfit(sub, look, hair, skin, body, misc, p.readInt(), p.readInt(), p.readInt(), p.readInt(), p.readInt());
                break;
            }
            case 0x51: {
                int mode = p.readUnsignedByte(), id = p.readUnsignedShort();
                if (mode == 0) mapListener.onPlayerOneShotAnim(id);
                else mapListener.onPlayerBaseState(id);
                break;
            }
            // Goes to the GameEventListener, not to the map listener.
            case 0x52: gameEventListener.onPlayerAnimDuration(p.readUnsignedShort()); break;
            case 0x53: {
                // Status layout: four i32 values, a u16 level, three i64 experience values, then a
                // u16 cooldown and an i32 status.
                int hp = p.readInt(), maxHp = p.readInt(), mana = p.readInt(), maxMana = p.readInt(), lvl = p.readUnsignedShort();
                long cur = p.readLong(), max = p.readLong(), delta = p.readLong();
                mapListener.onStatusUpdate(hp, maxHp, mana, maxMana, lvl, cur, max, delta, p.readUnsignedShort(), p.readInt());
                break;
            }
            case 0x54: {
                int kind = p.readUnsignedByte(), v = p.readInt();
                // Kinds outside 1 to 7 are read and dropped.
                switch (kind) {
                    case 1: mapListener.onHealthChanged(v); break;
                    case 2: mapListener.onManaChanged(v); break;
                    case 3: mapListener.onGoldChanged(v); break;
                    case 4: mapListener.onPlatinumChanged(v); break;
                    case 5: mapListener.onLevelChanged(v); break;
                    case 6: mapListener.onManaCooldown(v); break;
                    case 7: mapListener.onStatusFlags(v); break;
                    default: break;
                }
                break;
            }
            case 0x55: mapListener.onExperienceChanged(p.readLong(), p.readLong()); break;
            case 0x56: mapListener.onBoost(p.readUnsignedByte(), p.readInt(), p.readInt()); break;
            case 0x60: {
                // The slot count is one byte, and each slot is a u16 item id.
                int[] items = new int[p.readUnsignedByte()];
                for (int i = 0; i < items.length; i++) items[i] = p.readUnsignedShort();
                mapListener.onSlotsReceived(items);
                break;
            }
            case 0x61: {
                int slot = p.readUnsignedByte(), itemId = p.readUnsignedShort();
                if (itemId == 0) mapListener.onSlotCleared(slot);
                else mapListener.onSlotItem(slot, itemId);
                break;
            }
            case 0x62: mapListener.onSkillIcon(p.readUnsignedByte(), p.readUnsignedShort(), p.readUnsignedShort(), p.readUnsignedShort()); break;
            case 0x63: {
                // GameScreen hands its second argument on as GameUI.startCooldown's type, the third as the amount
                int slot = p.readUnsignedByte(), amount = p.readUnsignedShort();
                // On the wire the amount comes before the type byte; the arguments are reordered
                // here to match onSkillCooldown.
                mapListener.onSkillCooldown(slot, p.readUnsignedByte(), amount);
                break;
            }
            case 0x70: {
                int ch = p.readUnsignedByte();
                // The sender name is always read, even for local chat, where it is not passed on.
                // Channel 0 is local, 1 is private and any other value is guild.
                String from = p.readUtf8String(), text = p.readUtf8String();
                if (ch == 0) mapListener.onLocalMessage(text);
                else if (ch == 1) mapListener.onPrivateMessage(from, text);
                else mapListener.onGuildMessage(from, text);
                break;
            }
            case 0x71: mapListener.onQuestText(p.readUtf8String()); break;
            case 0x80: {
                String title = p.readUtf8String();
                int page = p.readUnsignedShort(), enabled = p.readUnsignedShort();
                int[] items = new int[p.readUnsignedShort()];
                for (int i = 0; i < items.length; i++) items[i] = p.readUnsignedShort();
                // Fields are read on the reader thread; only the UI calls are posted, and the
                // lambda holds the values already read.
                Gdx.app.postRunnable(() -> {
                    screen.getGameUi().setDragActive(true);
                    screen.getGameUi().showWithItems(title, page, enabled, items.length, items);
                });
                break;
            }
            case 0x81: {
                int slot = p.readUnsignedShort(), itemId = p.readUnsignedShort();
                Gdx.app.postRunnable(() -> screen.getGameUi().setDepotItem(slot, itemId));
                break;
            }
            case 0x82: {
                String title = p.readUtf8String();
                int sub = p.readUnsignedByte(), look = p.readUnsignedShort();
                int hair = p.readUnsignedShort(), skin = p.readUnsignedShort(), body = p.readUnsignedShort(), misc = p.readUnsignedShort();
                int hc = p.readInt(), sc = p.readInt(), bc1 = p.readInt(), bc2 = p.readInt(), mc = p.readInt();
                // Four lists of parts come first, then five lists of colors, each list a u8 count
                // followed by i32 values.
                List<int[]> parts = readIntLists(p, 4), colors = readIntLists(p, 5);
                Gdx.app.postRunnable(() -> {
                    // Windows that the server opens first clear the input blocker that a shop step
                    // put over the HUD.
                    unblock();
                    screen.setNpcChat(OutfitShop.open(screen.getStage(), settings, title, sub, look, hair, skin, body, misc, hc, sc, bc1, bc2, mc, parts, colors, this));
                });
                break;
            }
            case 0x83: {
                String title = p.readUtf8String();
                List<String> lines = readStrings(p), choices = readStrings(p);
                int index = p.readUnsignedShort();
                // The tile is resolved from the grid index at read time, on the reader thread,
                // before the dialog work is posted.
                TilePos tile = screen.indexToTile(index);
                Gdx.app.postRunnable(() -> {
                    // Only one conversation stays open: a new one dismisses the previous dialog.
                    if (npcDialog != null) npcDialog.dismiss();
                    unblock();
                    screen.beginTalkTo(tile);
                    screen.sayFarewell();
                    // Closing the dialog sends 0x16, and choosing an answer sends 0x15 with the
                    // choice.
                    npcDialog = ConversationDialog.show(screen.getStage(), settings, title, lines, choices, this::sendCloseNpcChat, this::sendFarewell, null);
                });
                break;
            }
            case 0x84:
                // 0x84 has no payload and closes the NPC dialog, the HUD window, the NPC chat
                // buttons and the NPC state.
                Gdx.app.postRunnable(() -> {
                    if (npcDialog != null) npcDialog.dismiss();
                    npcDialog = null;
                    unblock();
                    screen.getGameUi().hide();
                    screen.hideNpcChatButtons();
                    screen.resetNpcState();
                });
                break;
            case 0x85: showMessage(p.readUtf8String()); break;
            case 0x86: {
                int menu = p.readUnsignedByte();
                // Closing the overlay answers choice 0, which is why rows count from 1.
                GameMenuOverlay.MenuBuilder b = GameMenuOverlay.begin(settings).title(p.readUtf8String()).modal(true).setOnClose(() -> sendMenuAnswer(menu, 0, ""));
                for (int row = 1, n = p.readUnsignedByte(); row <= n; row++) {
                    // r copies the loop variable because the lambda needs an effectively final
                    // value.
                    int style = p.readUnsignedByte(), iconType = p.readUnsignedByte(), iconId = p.readUnsignedShort(), r = row;
                    b.addRow(row, style, p.readUtf8String(), iconType, iconId, () -> sendMenuAnswer(menu, r, ""));
                    for (int sub = 1, m = p.readUnsignedByte(); sub <= m; sub++) {
                        // A sub-entry answer packs row and entry into one u16: row 2, entry 3
                        // gives 0x0203, which is 515. Rows and entries come from u8 counts, so the
                        // result always fits.
                        int choice = (row << 8) | sub;
                        b.addSubEntry(row, p.readUtf8String(), () -> sendMenuAnswer(menu, choice, ""));
                    }
                }
                GameMenuOverlay.MenuSpec spec = b.build();
                Gdx.app.postRunnable(() -> GameMenuOverlay.show(screen.getStage(), spec));
                break;
            }
            case 0x87: {
                int menu = p.readUnsignedByte();
                String title = p.readUtf8String(), label = p.readUtf8String();
                // Bits 0 and 1 of flags are passed as the prompt's two boolean options. The string
                // read inside the builder call follows max on the wire.
                int flags = p.readUnsignedByte(), max = p.readUnsignedByte();
                GameMenuOverlay.MenuSpec spec = GameMenuOverlay.begin(settings).title(title)
                        .setPromptInput(label, 0, max, (flags & 1) != 0, (flags & 2) != 0, p.readUtf8String(),
                                () -> sendMenuAnswer(menu, 1, GameMenuOverlay.getInputText()), Assets.translate(settings.getLanguage(), "id_ok"),
                                Assets.translate(settings.getLanguage(), "id_cancel"), () -> sendMenuAnswer(menu, 0, ""))
                        .build();
                Gdx.app.postRunnable(() -> GameMenuOverlay.show(screen.getStage(), spec));
                break;
            }
            case 0x88: {
                // Coordinates are signed 16-bit values, read as in 0x0D.
                TilePos target = new TilePos((short) p.readUnsignedShort(), (short) p.readUnsignedShort(), p.readUnsignedByte());
                String label = p.readUtf8String();
                Gdx.app.postRunnable(() -> screen.setGotoTarget(target, label));
                break;
            }
            case 0x89: {
                int iconId = p.readUnsignedShort(), iconType = p.readUnsignedByte();
                String title = p.readUtf8String(), right = p.readUtf8String(), text = p.readUtf8String();
                Gdx.app.postRunnable(() -> PopupManager.show(screen.getStage(), iconId, iconType, title, right, text, settings));
                break;
            }
            default:
                // Unknown ids are only logged; the frame was read in full, so the stream stays in
                // step.
                System.out.println("Unk Packet GAME ID: 0x" + Integer.toHexString(packetId));
                break;
        }
    }

    /** A window the server opens, or its close, ends the input blocker a shop step put over the HUD. */
    private void unblock() {
        // Called from runnables posted to the render thread; it only acts while the overlay is
        // shown.
        if (screen.getGameUi().isOverlayShown()) screen.getGameUi().setOverlayVisible(false);
    }

    /** u8 n, n×str. */
    static List<String> readStrings(ByteStreamReader p) {
        List<String> out = new ArrayList<>();
        // The count is one byte, so at most 255 strings arrive; a count of 0 gives an empty list.
        for (int n = p.readUnsignedByte(); n > 0; n--) out.add(p.readUtf8String());
        return out;
    }

    /** lists × (u8 n, n×i32). */
    private static List<int[]> readIntLists(ByteStreamReader p, int lists) {
        List<int[]> out = new ArrayList<>();
        for (int l = 0; l < lists; l++) {
            // Each list has its own u8 count, and a count of 0 gives an empty array rather than
            // skipping the list.
            int[] values = new int[p.readUnsignedByte()];
            for (int i = 0; i < values.length; i++) values[i] = p.readInt();
            out.add(values);
        }
        return out;
    }

    private TileStack readStack(ByteStreamReader p, int x, int y, int z) {
        TileStack stack = new TileStack(x, y, z);
        // The first item is pushed with 0 as its first argument, and every later item with 1.
        for (int k = p.readUnsignedByte(), i = 0; i < k; i++) {
            stack.push(i == 0 ? 0 : 1, p.readUnsignedShort());
        }
        return stack;
    }

    private void closeSocket() {
        try { if (socket != null) socket.close(); } catch (IOException ignored) {}
        // Clearing output makes every later sendFrame throw "not connected" instead of writing to
        // a closed stream.
        output = null;
    }

    /** Fecha sem avisar o DisconnectListener. */
    public void disconnect() {
        // closing is set before the close, so the reader, whose blocking read fails on the closed
        // socket, treats the end as expected.
        closing = true;
        closeSocket();
    }

    public void sendMove(byte direction) throws IOException { send(0x10, direction); }

    /**
     * Both view coordinates go out as single bytes.
     */
    public void sendLookAt(int viewX, int viewY) throws IOException { send(0x11, viewX, viewY); }

    public void sendEnterShop(int viewX, int viewY) throws IOException { send(0x12, viewX, viewY); }

    public void sendLookCreature(int uid) throws IOException { sendInt(0x13, uid); }

    public void sendChatWithNpc(int uid) throws IOException { sendInt(0x14, uid); }

    /**
     * Writes the id byte, then the value through PacketWriter.writeInt.
     */
    private void sendInt(int id, int value) throws IOException {
        PacketWriter w = new PacketWriter();
        w.writeByte(id);
        w.writeInt(value);
        sendFrame(w.toBytes());
    }

    /**
     * As with the other sendQuietly requests, failures are ignored and surface through the reader
     * instead.
     */
    public void sendFarewell(int choice) { sendQuietly(0x15, choice); }

    public void sendCloseNpcChat() { sendQuietly(0x16); }

    public void sendAction(int group, int id) {
        // The id is split with its low byte first: 0x0123 goes out as 0x23, then 0x01.
        sendQuietly(0x17, group, id & 0xFF, (id >> 8) & 0xFF);
    }

    /**
     * This method, sendCommand and sendOpenPanel all send the same 0x17 frame through sendAction.
     */
    public void requestAction(int group, int id) { sendAction(group, id); }

    public void sendCommand(int group, int id) { sendAction(group, id); }

    public void sendOpenPanel(int group, int id) { sendAction(group, id); }

    public void requestUseItem(int slot) { sendQuietly(0x18, slot); }

    /**
     * Sends the same 0x18 frame as requestUseItem.
     */
    public void sendUseSkill(int slot) { requestUseItem(slot); }

    public void requestTake(int slot) { sendQuietly(0x19, slot); }

    /**
     * Sends the same 0x19 frame as requestTake, but the IOException reaches the caller.
     */
    public void sendTake(int slot) throws IOException { send(0x19, slot); }

    public void requestDropItem(int slot) { sendQuietly(0x1A, slot); }

    public void requestLookItem(int slot) { sendQuietly(0x1B, slot); }

    public void requestStoreDepotItem(int fromSlot, int depotSlot1Based) {
        // The depot slot goes out as a little-endian u16 after the source slot byte.
        sendQuietly(0x1C, fromSlot, depotSlot1Based & 0xFF, (depotSlot1Based >> 8) & 0xFF);
    }

    public void requestTakeDepotItem(int depotSlot1Based, int toSlot) {
        sendQuietly(0x1D, depotSlot1Based & 0xFF, (depotSlot1Based >> 8) & 0xFF, toSlot);
    }

    public void requestDepotPage(int page) { sendQuietly(0x1E, page); }

    /** Só local: nada pendente a limpar antes do pedido de saída. */
    public void prepareLeave() {
    }

    public void sendLeaveShop() { sendQuietly(0x1F); }

    public void requestLeaveShop() { sendLeaveShop(); }

    public void sendSetOutfit(int hair, int skin, int body, int misc, int hairColor, int skinColor, int bodyColorOne, int bodyColorTwo, int miscColor) {
        PacketWriter w = new PacketWriter();
        w.writeByte(0x20);
        w.writeShort(hair);
        w.writeShort(skin);
        w.writeShort(body);
        w.writeShort(misc);
        // Part ids go out as u16 and the five colors through writeIntsAsBytes; send errors are
        // ignored, as in sendQuietly.
        w.writeIntsAsBytes(new int[] {hairColor, skinColor, bodyColorOne, bodyColorTwo, miscColor});
        try {
            sendFrame(w.toBytes());
        } catch (IOException ignored) {
        }
    }

    /** Cada pedido já é enviado e descarregado ao ser feito. */
    public void flush() throws IOException {
        if (output != null) output.flush();
    }

    public void sendLocalChat(String text) {
        PacketWriter w = new PacketWriter();
        w.writeByte(0x21);
        w.writeUtf8Prefixed(text);
        try {
            sendFrame(w.toBytes());
        } catch (IOException ignored) {
        }
    }

    public void sendChatTo(String recipient, String text) {
        PacketWriter w = new PacketWriter();
        w.writeByte(0x22);
        w.writeUtf8Prefixed(recipient);
        w.writeUtf8Prefixed(text);
        try {
            sendFrame(w.toBytes());
        } catch (IOException ignored) {
        }
    }

    /** Answer to a server menu or prompt: choice 0 = closed, text = the prompt's text. */
    public void sendMenuAnswer(int menu, int choice, String text) {
        PacketWriter w = new PacketWriter();
        w.writeByte(0x24);
        w.writeByte(menu);
        w.writeShort(choice);
        w.writeUtf8Prefixed(text);
        try {
            sendFrame(w.toBytes());
        } catch (IOException ignored) {
        }
    }

    public void sendLogout() throws IOException {
        // closing is set before sending, so when the server closes the socket the reader ends
        // without a lost-connection report.
        closing = true;
        send(0x23);
    }

    /** Aviso local na tela do jogo. */
    public void showMessage(String text) {
        Gdx.app.postRunnable(() -> {
            // The screen is checked on the render thread when the runnable runs, not when the
            // message is queued.
            if (screen != null) UpPopupMessage.showPopup(screen.getStage(), text);
        });
    }

    /**
     * Status messages use the same popup path as showMessage.
     */
    public void sendStatusMessage(String text) { showMessage(text); }
}
