/*
 * Stand-in game world behind StandInServer's game port. It is NOT the real game: a small local
 * world for development and tests, written from the client's requests (NetworkClient) and the
 * events its GameScreen handles. It keeps each character's status and 16 slots, the items on the
 * ground and three creatures (a rat that bites whoever stands next to it, a player bot that walks
 * up and down and repeats what it hears, and a trader NPC), and answers every in-game request
 * from that state.
 */
package stub;

import stub.StandInServer.Frame;
import stub.StandInServer.GameSession;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInWorld {

    static final int SKILL_STRIKE = 101, SKILL_HEAL = 102;
    /** Icons of the two skills as the client's icon loader keys them. */
    static final int ICON_HEAL = StandInServer.key(81), ICON_STRIKE = StandInServer.key(104);
    static final int EFFECT_HEAL = 1, EFFECT_HIT = 2;
    static final int WHITE = 1, RED = 2, GREEN = 3;

    /** Status of a character, kept between logins. */
    static class Player {
        int hp = 150, maxHp = 150, mana = 60, maxMana = 60, level = 1;
        long exp;
        int gold = 95, platinum;
        final int[] slots = new int[17];
        final long[] skillReady = new long[2];
        long manaCooldownUntil, boostUntil;
        int kills;
        int flags = -1;

        Player() {
            slots[1] = StandInServer.ITEM_POTION;
            slots[10] = StandInServer.ITEM_SWORD;
        }

        /** Total experience for the next level: 100, 300, 600, ... */
        long expMax() { return 50L * level * (level + 1); }
    }

    /** A creature: type 2 mob, 1 player, 3 NPC (as the client's GameScreen tells them apart). */
    static class Creature {
        final int uid, type, mob, hair, body, stepMs;
        final String name;
        final int homeX, homeY;
        int x, y, dir = 2, hp = 100;
        boolean alive = true;
        long deadSince;

        Creature(int uid, String name, int type, int mob, int hair, int body, int x, int y, int stepMs) {
            this.uid = uid;
            this.name = name;
            this.type = type;
            this.mob = mob;
            this.hair = hair;
            this.body = body;
            this.x = homeX = x;
            this.y = homeY = y;
            this.stepMs = stepMs;
        }
    }

    final StandInServer server;
    final Map<StandInServer.Character, Player> players = new HashMap<>();
    final Map<Long, Integer> ground = new HashMap<>();
    final Map<Integer, Creature> creatures = new LinkedHashMap<>();
    final List<GameSession> sessions = new CopyOnWriteArrayList<>();
    /** Every request the world received, as "name: request" lines (also printed). */
    public final List<String> log = new CopyOnWriteArrayList<>();
    final Creature rat, bot, trader;
    private int ticks;
    /** The bot's pending step: a direction 0..3, or -1. */
    private int botStep = -1;

    StandInWorld(StandInServer server) {
        this.server = server;
        rat = add(new Creature(1001, "Rat", 2, StandInServer.MOB_RAT, 0, 0, 11, 8, 600));
        trader = add(new Creature(1002, "Trader", 3, StandInServer.MOB_TRADER,
                StandInServer.OUTFIT_HAIR, StandInServer.OUTFIT_BODY, 5, 7, 600));
        bot = add(new Creature(1003, "Alice", 1, StandInServer.MOB_TRADER,
                StandInServer.OUTFIT_HAIR, StandInServer.OUTFIT_BODY, 4, 12, 500));
        ground.put(key(9, 9), StandInServer.ITEM_COIN);
    }

    private Creature add(Creature c) {
        creatures.put(c.uid, c);
        return c;
    }

    static long key(int x, int y) { return ((long) x << 32) | (y & 0xFFFFFFFFL); }

    /** Runs the world clock (creatures, bites, regeneration) every 500 ms while the server runs. */
    void start() {
        Thread t = new Thread(() -> {
            while (server.running) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    return;
                }
                tick();
            }
        }, "stand-in-world");
        t.setDaemon(true);
        t.start();
    }

    // ------------------------------------------------------------------ sending

    private void send(GameSession s, Frame f) {
        try {
            s.c.send(f);
        } catch (IOException e) {
            sessions.remove(s);
        }
    }

    boolean inView(GameSession s, int x, int y) {
        int vx = x - (s.ch.x - s.cols / 2), vy = y - (s.ch.y - s.rows / 2);
        return vx >= 0 && vy >= 0 && vx < s.cols && vy < s.rows;
    }

    /** Sends to every session that sees the tile, with the tile's index in that session's view. */
    private void sendAt(int x, int y, java.util.function.IntFunction<Frame> frame) {
        for (GameSession s : sessions) if (inView(s, x, y)) send(s, frame.apply(s.index(x, y)));
    }

    private void text(GameSession s, int x, int y, int color, String text) {
        send(s, new Frame(0x35).u16(s.index(x, y)).u8(color).utf8(text));
    }

    private Frame addFrame(GameSession s, Creature c) {
        return new Frame(0x40).i32(c.uid).u16(s.index(c.x, c.y)).u8(c.dir).utf8(c.name).u8(c.type).u16(c.mob).u8(0)
                .u16(c.hair).u16(0).u16(c.body).u16(0).i32(StandInWindows.COLORS[0]).i32(StandInWindows.COLORS[1])
                .i32(StandInWindows.COLORS[2]).i32(StandInWindows.COLORS[3]).i32(StandInWindows.COLORS[4]).u16(c.stepMs).i32(c.hp);
    }

    private void showCreature(GameSession s, Creature c) {
        send(s, addFrame(s, c));
        if (c.type == 2) send(s, new Frame(0x47).i32(c.uid).u8(1).u8(c.hp));
        if (c.type == 1) send(s, new Frame(0x47).i32(c.uid).u8(2).u8(c.hp).u8(40));
        if (c.type == 3) send(s, new Frame(0x47).i32(c.uid).u8(3).u8(c.hp).u8(50).u16(0));
    }

    private void sendStatus(GameSession s, Player p) {
        send(s, new Frame(0x53).i32(p.hp).i32(p.maxHp).i32(p.mana).i32(p.maxMana).u16(p.level)
                .i64(p.exp).i64(p.expMax()).i64(p.gold).u16(manaCooldown(p)).i32(flags(s, p)));
    }

    private void stat(GameSession s, int kind, int value) {
        send(s, new Frame(0x54).u8(kind).i32(value));
    }

    private int manaCooldown(Player p) {
        return (int) Math.max(0, (p.manaCooldownUntil - System.currentTimeMillis() + 999) / 1000);
    }

    /** Bit 3: protection zone (next to the trader); bit 7: mana on cooldown. */
    private int flags(GameSession s, Player p) {
        int f = 0;
        if (Math.abs(s.ch.x - trader.x) <= 2 && Math.abs(s.ch.y - trader.y) <= 2) f |= 1 << 3;
        if (manaCooldown(p) > 0) f |= 1 << 7;
        return f;
    }

    private void updateFlags(GameSession s, Player p) {
        int f = flags(s, p);
        if (f != p.flags) {
            p.flags = f;
            stat(s, 7, f);
        }
    }

    // ------------------------------------------------------------------ session life

    synchronized void enter(GameSession s) {
        Player p = players.computeIfAbsent(s.ch, k -> new Player());
        if (p.hp <= 0) p.hp = p.maxHp;
        sessions.add(s);
        p.flags = flags(s, p);
        sendStatus(s, p);
        Frame slots = new Frame(0x60).u8(16);
        for (int i = 1; i <= 16; i++) slots.u16(p.slots[i]);
        send(s, slots);
        stat(s, 3, p.gold);
        stat(s, 4, p.platinum);
        send(s, new Frame(0x62).u8(SKILL_STRIKE).u16(ICON_STRIKE).u16(0).u16(0));
        send(s, new Frame(0x62).u8(SKILL_HEAL).u16(ICON_HEAL).u16(0).u16(0));
        for (Map.Entry<Long, Integer> e : ground.entrySet()) {
            int x = (int) (e.getKey() >> 32), y = (int) (long) e.getKey();
            if (inView(s, x, y)) send(s, new Frame(0x33).u16(s.index(x, y)).u16(e.getValue()));
        }
        for (Creature c : creatures.values()) if (c.alive && inView(s, c.x, c.y)) showCreature(s, c);
        send(s, new Frame(0x70).u8(0).utf8("").utf8("Welcome, " + s.ch.name + "."));
    }

    /** Logout; a dead character starts again at the spawn, whole. */
    synchronized void leave(GameSession s) {
        if (s.ch == null) return;
        log(s, "Logout");
        sessions.remove(s);
        Player p = players.get(s.ch);
        if (p != null && p.hp <= 0) {
            s.ch.x = 8;
            s.ch.y = 8;
            p.hp = p.maxHp;
            p.mana = p.maxMana;
        }
    }

    // ------------------------------------------------------------------ requests

    synchronized void handle(GameSession s, int id, ByteBuffer b) {
        Player p = players.get(s.ch);
        if (p == null) return;
        switch (id) {
            case 0x10: move(s, p, b.get() & 0xFF); break;
            case 0x11: lookTile(s, (b.get() & 0xFF), (b.get() & 0xFF)); break;
            case 0x13: lookCreature(s, b.getInt()); break;
            case 0x14: talk(s, b.getInt()); break;
            case 0x15: {
                int choice = b.get() & 0xFF;
                log(s, "NpcAnswer " + choice);
                if (choice == 0) sendAt(trader.x, trader.y, i -> new Frame(0x49).i32(trader.uid).utf8("Farewell, " + s.ch.name + "."));
                break;
            }
            case 0x16: log(s, "CloseNpc"); break;
            case 0x17: action(s, p, b.get() & 0xFF, b.getShort() & 0xFFFF); break;
            case 0x18: use(s, p, b.get() & 0xFF); break;
            case 0x19: take(s, p, b.get() & 0xFF); break;
            case 0x1A: drop(s, p, b.get() & 0xFF); break;
            case 0x1B: {
                int slot = b.get() & 0xFF;
                log(s, "LookSlot " + slot);
                text(s, s.ch.x, s.ch.y, WHITE, slot <= 16 && p.slots[slot] != 0 ? "You see " + itemName(p.slots[slot]) + "." : "Nothing there.");
                break;
            }
            case 0x21: say(s, StandInServer.readString(b)); break;
            case 0x22: whisper(s, StandInServer.readString(b), StandInServer.readString(b)); break;
            default: log(s, "request 0x" + Integer.toHexString(id)); break;
        }
    }

    private void log(GameSession s, String line) {
        log.add(s.ch.name + ": " + line);
        System.out.println("[stand-in] " + s.ch.name + ": " + line);
    }

    static boolean inMap(int x, int y) {
        return x >= 0 && y >= 0 && x < StandInServer.MAP_W && y < StandInServer.MAP_H;
    }

    /** Around the walled area the world is solid rock. */
    boolean walkable(int x, int y) {
        if (!inMap(x, y)) return false;
        int t = server.map[x][y];
        return t != StandInServer.WALL && t != StandInServer.SHOP;
    }

    private Creature creatureAt(int x, int y) {
        for (Creature c : creatures.values()) if (c.alive && c.x == x && c.y == y) return c;
        return null;
    }

    /** A step onto a free floor tile moves the player; anything else puts the client back. */
    private void move(GameSession s, Player p, int dir) {
        int nx = s.ch.x + (dir == 101 ? 1 : dir == 103 ? -1 : 0), ny = s.ch.y + (dir == 102 ? 1 : dir == 100 ? -1 : 0);
        Creature there = creatureAt(nx, ny);
        if (p.hp <= 0 || !walkable(nx, ny) || (there != null && there.type == 2)) {
            log(s, "Move " + dir + " refused at " + nx + "," + ny);
            send(s, new Frame(0x32).u16(s.ch.x).u16(s.ch.y).u8(s.ch.z));
            return;
        }
        int ox = s.ch.x, oy = s.ch.y;
        s.ch.x = nx;
        s.ch.y = ny;
        // the row or column that comes into view
        List<int[]> fresh = new ArrayList<>();
        for (int x = nx - s.cols / 2; x < nx - s.cols / 2 + s.cols; x++) {
            for (int y = ny - s.rows / 2; y < ny - s.rows / 2 + s.rows; y++) {
                if (x < ox - s.cols / 2 || x >= ox - s.cols / 2 + s.cols || y < oy - s.rows / 2 || y >= oy - s.rows / 2 + s.rows) {
                    fresh.add(new int[] {x, y});
                }
            }
        }
        log(s, "Move " + dir + " to " + nx + "," + ny);
        Frame f = new Frame(0x30).u16(nx).u16(ny).u8(s.ch.z).u16(fresh.size());
        for (int[] t : fresh) {
            f.u16(s.index(t[0], t[1]));
            int tile = inMap(t[0], t[1]) ? server.map[t[0]][t[1]] : StandInServer.WALL;
            if (tile == StandInServer.WALL) f.u8(1).u16(tile);
            else f.u8(2).u16(StandInServer.FLOOR).u16(tile == StandInServer.SHOP ? tile : StandInServer.WALKABLE);
        }
        send(s, f);
        for (int[] t : fresh) {
            Integer item = ground.get(key(t[0], t[1]));
            if (item != null) send(s, new Frame(0x33).u16(s.index(t[0], t[1])).u16(item));
            Creature c = creatureAt(t[0], t[1]);
            if (c != null) showCreature(s, c);
        }
        updateFlags(s, p);
    }

    private String describe(int x, int y) {
        StringBuilder t = new StringBuilder("You see ");
        Creature c = creatureAt(x, y);
        Integer item = ground.get(key(x, y));
        if (c != null) t.append(c.name);
        else if (item != null) t.append(itemName(item));
        else if (!walkable(x, y)) t.append(inMap(x, y) && server.map[x][y] == StandInServer.SHOP ? "a shop" : "a wall");
        else t.append("the floor");
        return t.append(".").toString();
    }

    private void lookTile(GameSession s, int vx, int vy) {
        int x = s.ch.x - s.cols / 2 + vx, y = s.ch.y - s.rows / 2 + vy;
        log(s, "LookTile " + x + "," + y);
        text(s, x, y, WHITE, describe(x, y));
    }

    private void lookCreature(GameSession s, int uid) {
        Creature c = creatures.get(uid);
        log(s, "LookCreature " + uid);
        if (c == null || !c.alive) return;
        text(s, c.x, c.y, WHITE, "You see " + c.name + (c.type == 2 ? " (" + c.hp + "% health)." : "."));
        if (c.type == 2) send(s, new Frame(0x4A).i32(c.uid).u8(c.hp));
    }

    private void talk(GameSession s, int uid) {
        Creature c = creatures.get(uid);
        log(s, "TalkNpc " + uid);
        if (c == null || c.type != 3) return;
        if (Math.abs(c.x - s.ch.x) > 1 || Math.abs(c.y - s.ch.y) > 1) {
            text(s, s.ch.x, s.ch.y, WHITE, "You are too far away.");
            return;
        }
        c.dir = s.ch.y < c.y ? 0 : s.ch.x > c.x ? 1 : s.ch.y > c.y ? 2 : 3;
        sendAt(c.x, c.y, i -> new Frame(0x44).i32(c.uid).u8(c.dir));
        sendAt(c.x, c.y, i -> new Frame(0x49).i32(c.uid).utf8("Hello, " + s.ch.name + "! I sell outfits."));
    }

    private void action(GameSession s, Player p, int group, int id) {
        log(s, "Action " + group + "," + id);
        if (id == 18) {
            send(s, new Frame(0x71).utf8(p.kills > 0
                    ? "Rat hunt: done. The trader thanks you."
                    : "Rat hunt: kill the rat east of the spawn (0/1)."));
        }
    }

    static String itemName(int item) {
        return item == StandInServer.ITEM_POTION ? "a potion" : item == StandInServer.ITEM_SWORD ? "a sword"
                : item == StandInServer.ITEM_COIN ? "a coin" : "an item";
    }

    private void use(GameSession s, Player p, int slot) {
        log(s, "UseSlot " + slot);
        if (p.hp <= 0) return;
        if (slot == SKILL_HEAL || slot == SKILL_STRIKE) {
            skill(s, p, slot);
            return;
        }
        int item = slot <= 16 ? p.slots[slot] : 0;
        if (item == StandInServer.ITEM_POTION) {
            setSlot(s, p, slot, 0);
            heal(s, p, 50);
        } else if (item == StandInServer.ITEM_COIN) {
            setSlot(s, p, slot, 0);
            addGold(s, p, 10);
        } else if (item == StandInServer.ITEM_SWORD) {
            Creature c = rat.alive && Math.abs(rat.x - s.ch.x) + Math.abs(rat.y - s.ch.y) == 1 ? rat : null;
            if (c == null) text(s, s.ch.x, s.ch.y, WHITE, "Nothing to hit.");
            else hit(s, p, c, 25);
        }
    }

    private void skill(GameSession s, Player p, int slot) {
        long now = System.currentTimeMillis();
        int cost = slot == SKILL_HEAL ? 10 : 15, seconds = slot == SKILL_HEAL ? 3 : 5;
        Creature target = rat.alive && Math.abs(rat.x - s.ch.x) <= 3 && Math.abs(rat.y - s.ch.y) <= 3 ? rat : null;
        String refusal = now < p.skillReady[slot - 101] ? "You are exhausted."
                : p.mana < cost ? "Not enough mana."
                : slot == SKILL_STRIKE && target == null ? "No target in range." : null;
        if (refusal != null) {
            text(s, s.ch.x, s.ch.y, WHITE, refusal);
            return;
        }
        p.skillReady[slot - 101] = now + seconds * 1000L;
        p.manaCooldownUntil = now + 2000;
        p.mana -= cost;
        stat(s, 2, p.mana);
        stat(s, 6, 2);
        send(s, new Frame(0x63).u8(slot).u16(seconds).u8(1));
        if (slot == SKILL_HEAL) {
            heal(s, p, 25);
            p.boostUntil = now + 30000;
            send(s, new Frame(0x56).u8(1).i32(30).i32(30));
        } else {
            hit(s, p, target, 40);
        }
        updateFlags(s, p);
    }

    private void heal(GameSession s, Player p, int amount) {
        p.hp = Math.min(p.maxHp, p.hp + amount);
        stat(s, 1, p.hp);
        send(s, new Frame(0x34).u16(s.index(s.ch.x, s.ch.y)).u16(EFFECT_HEAL));
        text(s, s.ch.x, s.ch.y, GREEN, "+" + amount);
    }

    private void addGold(GameSession s, Player p, int amount) {
        p.gold += amount;
        if (p.gold >= 100) {
            p.platinum += p.gold / 100;
            p.gold %= 100;
            stat(s, 4, p.platinum);
        }
        stat(s, 3, p.gold);
    }

    private void hit(GameSession s, Player p, Creature c, int damage) {
        c.hp = Math.max(0, c.hp - damage);
        sendAt(c.x, c.y, i -> new Frame(0x34).u16(i).u16(EFFECT_HIT));
        sendAt(c.x, c.y, i -> new Frame(0x35).u16(i).u8(RED).utf8("-" + damage));
        sendAt(c.x, c.y, i -> new Frame(0x46).i32(c.uid).u8(c.hp));
        sendAt(c.x, c.y, i -> new Frame(0x47).i32(c.uid).u8(1).u8(c.hp));
        send(s, new Frame(0x4A).i32(c.uid).u8(c.hp));
        if (c.hp > 0) return;
        c.alive = false;
        c.deadSince = System.currentTimeMillis();
        sendAt(c.x, c.y, i -> new Frame(0x41).i32(c.uid));
        if (!ground.containsKey(key(c.x, c.y))) {
            ground.put(key(c.x, c.y), StandInServer.ITEM_COIN);
            sendAt(c.x, c.y, i -> new Frame(0x33).u16(i).u16(StandInServer.ITEM_COIN));
        }
        p.kills++;
        p.exp += System.currentTimeMillis() < p.boostUntil ? 120 : 60;
        text(s, s.ch.x, s.ch.y, WHITE, "+" + (System.currentTimeMillis() < p.boostUntil ? 120 : 60) + " exp");
        if (p.exp >= p.expMax()) {
            p.level++;
            p.maxHp += 20;
            p.maxMana += 10;
            stat(s, 5, p.level);
            sendStatus(s, p);
        }
        send(s, new Frame(0x55).i64(p.exp).i64(p.expMax()));
    }

    private void setSlot(GameSession s, Player p, int slot, int item) {
        p.slots[slot] = item;
        send(s, new Frame(0x61).u8(slot).u16(item));
    }

    private void take(GameSession s, Player p, int slot) {
        Integer item = ground.get(key(s.ch.x, s.ch.y));
        log(s, "TakeToSlot " + slot);
        if (item == null || slot < 1 || slot > 16 || p.slots[slot] != 0) {
            text(s, s.ch.x, s.ch.y, WHITE, item == null ? "Nothing to take." : "That slot is not free.");
            return;
        }
        ground.remove(key(s.ch.x, s.ch.y));
        sendAt(s.ch.x, s.ch.y, i -> new Frame(0x33).u16(i).u16(0));
        setSlot(s, p, slot, item);
    }

    private void drop(GameSession s, Player p, int slot) {
        log(s, "DropSlot " + slot);
        if (slot < 1 || slot > 16 || p.slots[slot] == 0 || ground.containsKey(key(s.ch.x, s.ch.y))) {
            text(s, s.ch.x, s.ch.y, WHITE, "You cannot drop that here.");
            return;
        }
        int item = p.slots[slot];
        setSlot(s, p, slot, 0);
        ground.put(key(s.ch.x, s.ch.y), item);
        sendAt(s.ch.x, s.ch.y, i -> new Frame(0x33).u16(i).u16(item));
    }

    /** Local speech is heard by the bot when it is in view; it says the same back. */
    private void say(GameSession s, String text) {
        log(s, "Say " + text);
        if (bot.alive && inView(s, bot.x, bot.y)) {
            sendAt(bot.x, bot.y, i -> new Frame(0x49).i32(bot.uid).utf8(text));
        }
    }

    /** Private lines go to the named character (the bot answers with the same words); "*g" is the guild. */
    private void whisper(GameSession s, String to, String text) {
        log(s, "Whisper " + to + " " + text);
        boolean guild = to.equals("*g");
        boolean delivered = false;
        for (GameSession o : sessions) {
            if (o != s && (guild || o.ch.name.equalsIgnoreCase(to))) {
                send(o, new Frame(0x70).u8(guild ? 2 : 1).utf8(s.ch.name).utf8(text));
                delivered = true;
            }
        }
        if (guild || to.equalsIgnoreCase(bot.name)) {
            send(s, new Frame(0x70).u8(guild ? 2 : 1).utf8(bot.name).utf8(text));
        } else if (!delivered) {
            send(s, new Frame(0x70).u8(1).utf8(to).utf8("(" + to + " is not online.)"));
        }
    }

    // ------------------------------------------------------------------ clock

    synchronized void tick() {
        ticks++;
        long now = System.currentTimeMillis();
        // the bot walks between x 3 and 7 on its row: a step every 1.5 s, confirmed half a second later
        if (botStep >= 0) {
            bot.x += botStep == 1 ? 1 : botStep == 3 ? -1 : 0;
            bot.dir = botStep;
            botStep = -1;
            for (GameSession s : sessions) {
                if (inView(s, bot.x, bot.y)) send(s, new Frame(0x42).i32(bot.uid).u16(s.index(bot.x, bot.y)).u8(bot.dir));
            }
        } else if (ticks % 3 == 0) {
            int dir = bot.dir == 1 ? (bot.x >= 7 ? 3 : 1) : (bot.x <= 3 ? 1 : 3);
            int nx = bot.x + (dir == 1 ? 1 : -1);
            boolean blocked = creatureAt(nx, bot.y) != null;
            for (GameSession s : sessions) blocked |= s.ch.x == nx && s.ch.y == bot.y;
            if (!blocked) {
                botStep = dir;
                sendAt(bot.x, bot.y, i -> new Frame(0x43).i32(bot.uid).u8(dir));
            }
        }
        if (!rat.alive && now - rat.deadSince > 15000) {
            rat.alive = true;
            rat.hp = 100;
            for (GameSession s : sessions) if (inView(s, rat.x, rat.y)) showCreature(s, rat);
        }
        for (GameSession s : sessions) {
            Player p = players.get(s.ch);
            if (p == null) continue;
            // the rat bites once a second whoever stands next to it
            if (ticks % 2 == 0 && rat.alive && p.hp > 0 && Math.abs(rat.x - s.ch.x) + Math.abs(rat.y - s.ch.y) == 1) {
                rat.dir = s.ch.y < rat.y ? 0 : s.ch.x > rat.x ? 1 : s.ch.y > rat.y ? 2 : 3;
                send(s, new Frame(0x44).i32(rat.uid).u8(rat.dir));
                send(s, new Frame(0x45).i32(rat.uid).u16(rat.stepMs));
                p.hp = Math.max(0, p.hp - 20);
                send(s, new Frame(0x34).u16(s.index(s.ch.x, s.ch.y)).u16(EFFECT_HIT));
                text(s, s.ch.x, s.ch.y, RED, "-20");
                if (p.hp > 0) {
                    stat(s, 1, p.hp);
                } else {
                    sendStatus(s, p);
                }
            }
            if (p.hp > 0 && ticks % 2 == 0 && p.mana < p.maxMana) {
                p.mana = Math.min(p.maxMana, p.mana + 2);
                stat(s, 2, p.mana);
            }
            updateFlags(s, p);
        }
    }
}
