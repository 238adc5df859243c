/*
 * Part of the stand-in game server (StandInServer). It is NOT the real game: it opens on the client
 * the windows a plain game server opens, written from the client's callers (NetworkClient's
 * dispatch, GameUI's depot window, OutfitShop, ConversationDialog, GameMenuOverlay and
 * GameScreen.setGotoTarget), and keeps each character's depot and look between logins.
 * - The depot behind its shop tile (12,4): two pages of 21 slots, the first 30 unlocked; paging,
 *   take into the backpack, store from it, leave.
 * - The tailor (an NPC at 5,3) and its shop tile (5,4): the outfit shop; Save stores the look and
 *   sends it back.
 * - The trader (the world's NPC): a conversation whose choices open the trader's wares as a server
 *   menu (buying puts the item into the backpack, with a popup), ask for a message with a text
 *   prompt (answered with a notice), and mark the way to the depot as a go-to target.
 * - The HUD's actions: the inventory as a server menu of the slots' items, the marketplace as the
 *   trader's wares, character info (from the world's status), premium and support as notices.
 * Packets: 0x80-0x89 to the client (read by NetworkClient.handlePacket), 0x24 MenuAnswer from it.
 */
package stub;

import stub.StandInServer.Character;
import stub.StandInServer.Frame;
import stub.StandInServer.GameSession;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInWindows {

    static final int DEPOT_X = 12, DEPOT_Y = 4, TAILOR_SHOP_X = 5, TAILOR_SHOP_Y = 4;
    static final int PAGE_SLOTS = 21, PAGES = 2, UNLOCKED = 30;
    static final int MENU_WARES = 1, PROMPT_MESSAGE = 2, MENU_INVENTORY = 3;
    /** The colours on offer (RGB); colour id n is COLORS[n - 1] in every colour list. */
    static final int[] COLORS = {0xFFFFFF, 0xFF5050, 0x50FF50, 0x5050FF, 0xFFFF50};
    /** Part options in the order OutfitShop.open takes them (head, hair, body, misc): id, price, part. */
    static final int[][] PARTS = {
            {1, 0, 0},
            {1, 0, StandInServer.OUTFIT_HAIR, 2, 0, 0},
            {1, 0, StandInServer.OUTFIT_BODY, 2, 0, StandInServer.OUTFIT_HAIR},
            {1, 0, 0}};

    /** What the server keeps for a character: its depot, its look, and the window it has open. */
    static class Keep {
        final int[] depot = new int[PAGES * PAGE_SLOTS];
        /** subOutfit, lookType, hair, skin, body, misc, then the colours hair, skin, body 1, body 2, misc. */
        final int[] look = {0, 0, StandInServer.OUTFIT_HAIR, 0, StandInServer.OUTFIT_BODY, 0,
                COLORS[0], COLORS[0], COLORS[0], COLORS[0], COLORS[0]};
        /** Open depot page, -1 when the depot is closed. */
        int page = -1;
        boolean tailor, talking;

        Keep() {
            depot[0] = StandInServer.ITEM_SWORD;
            depot[1] = StandInServer.ITEM_COIN;
            depot[PAGE_SLOTS] = StandInServer.ITEM_POTION;
        }
    }

    final StandInServer server;
    final StandInWorld.Creature tailor;
    final Map<Character, Keep> kept = new HashMap<>();
    /** What reached the server through these windows, as "name: request" lines. */
    public final List<String> log = new CopyOnWriteArrayList<>();

    StandInWindows(StandInServer server) {
        this.server = server;
        tailor = new StandInWorld.Creature(1004, "Tailor", 3, StandInServer.MOB_TRADER,
                StandInServer.OUTFIT_HAIR, StandInServer.OUTFIT_BODY, TAILOR_SHOP_X, TAILOR_SHOP_Y - 1, 600);
        server.world.creatures.put(tailor.uid, tailor);
    }

    Keep keep(Character ch) {
        synchronized (server.world) {
            return kept.computeIfAbsent(ch, c -> new Keep());
        }
    }

    /** The requests these windows answer; the world has already seen them (and ignores most). */
    void handle(GameSession s, int id, ByteBuffer b) throws IOException {
        synchronized (server.world) {
            StandInWorld.Player p = server.world.players.get(s.ch);
            if (p == null) return;
            Keep k = keep(s.ch);
            switch (id) {
                case 0x12: enterShop(s, k, s.ch.x - s.cols / 2 + (b.get() & 0xFF), s.ch.y - s.rows / 2 + (b.get() & 0xFF)); break;
                case 0x14: talk(s, k, b.getInt()); break;
                case 0x15: if (k.talking) answer(s, k, b.get() & 0xFF); break;
                case 0x16: if (k.talking) close(s, k); break;
                case 0x17: if (b.get() == 0) action(s, p, b.getShort() & 0xFFFF); break;
                case 0x1C: store(s, p, k, b.get() & 0xFF, b.getShort() & 0xFFFF); break;
                case 0x1D: takeOut(s, p, k, b.getShort() & 0xFFFF, b.get() & 0xFF); break;
                case 0x1E: if (k.page >= 0) page(s, k, b.get() & 0xFF); break;
                case 0x1F: if (k.page >= 0 || k.tailor) leave(s, k); break;
                case 0x20: if (k.tailor) setOutfit(s, k, b); break;
                case 0x24: menuAnswer(s, p, b.get() & 0xFF, b.getShort() & 0xFFFF, StandInServer.readString(b)); break;
                default: break;
            }
        }
    }

    private void log(GameSession s, String line) {
        log.add(s.ch.name + ": " + line);
        System.out.println("[stand-in] " + s.ch.name + ": " + line);
    }

    private void notice(GameSession s, String text) throws IOException {
        s.c.send(new Frame(0x85).utf8(text));
    }

    /** NpcClose: whatever window the character has open is closed. */
    private void close(GameSession s, Keep k) throws IOException {
        k.page = -1;
        k.tailor = k.talking = false;
        s.c.send(new Frame(0x84));
    }

    /** A shop step onto a counter next to the player; anything else is closed at once. */
    private void enterShop(GameSession s, Keep k, int x, int y) throws IOException {
        log(s, "EnterShop " + x + "," + y);
        boolean next = Math.abs(x - s.ch.x) + Math.abs(y - s.ch.y) == 1;
        if (next && x == DEPOT_X && y == DEPOT_Y) openDepot(s, k, 0);
        else if (next && x == TAILOR_SHOP_X && y == TAILOR_SHOP_Y) openOutfitShop(s, k);
        else close(s, k);
    }

    private void leave(GameSession s, Keep k) throws IOException {
        log(s, "LeaveShop");
        close(s, k);
    }

    // ------------------------------------------------------------------ depot

    private void page(GameSession s, Keep k, int page) throws IOException {
        log(s, "DepotPage " + page);
        openDepot(s, k, page);
    }

    private void openDepot(GameSession s, Keep k, int page) throws IOException {
        k.page = Math.min(page, PAGES - 1);
        int enabled = Math.max(0, Math.min(PAGE_SLOTS, UNLOCKED - k.page * PAGE_SLOTS));
        Frame f = new Frame(0x80).utf8("Depot").u16(k.page).u16(enabled).u16(PAGE_SLOTS);
        for (int i = 0; i < PAGE_SLOTS; i++) f.u16(k.depot[k.page * PAGE_SLOTS + i]);
        s.c.send(f);
    }

    /** Index into the depot of a 1-based slot on the open page, or -1 when it is not usable. */
    private int depotIndex(Keep k, int slot) {
        int i = k.page * PAGE_SLOTS + slot - 1;
        return k.page >= 0 && slot >= 1 && slot <= PAGE_SLOTS && i < UNLOCKED ? i : -1;
    }

    private void takeOut(GameSession s, StandInWorld.Player p, Keep k, int slot, int to) throws IOException {
        log(s, "DepotTake " + slot + " to " + to);
        int i = depotIndex(k, slot);
        if (i < 0 || k.depot[i] == 0 || to < 1 || to > 16 || p.slots[to] != 0) {
            notice(s, "You cannot take that.");
            return;
        }
        p.slots[to] = k.depot[i];
        k.depot[i] = 0;
        s.c.send(new Frame(0x81).u16(slot).u16(0));
        s.c.send(new Frame(0x61).u8(to).u16(p.slots[to]));
    }

    private void store(GameSession s, StandInWorld.Player p, Keep k, int from, int slot) throws IOException {
        log(s, "DepotStore " + from + " to " + slot);
        int i = depotIndex(k, slot);
        if (i < 0 || k.depot[i] != 0 || from < 1 || from > 16 || p.slots[from] == 0) {
            notice(s, "You cannot store that there.");
            return;
        }
        k.depot[i] = p.slots[from];
        p.slots[from] = 0;
        s.c.send(new Frame(0x61).u8(from).u16(0));
        s.c.send(new Frame(0x81).u16(slot).u16(k.depot[i]));
    }

    // ------------------------------------------------------------------ outfit shop

    /** PlayerOutfit (0x50) with the character's look; colours are RGB. */
    void sendLook(GameSession s) throws IOException {
        int[] l = keep(s.ch).look;
        Frame f = new Frame(0x50).u8(l[0]).u16(l[1]);
        for (int i = 2; i < 6; i++) f.u16(l[i]);
        for (int i = 6; i < 11; i++) f.i32(l[i]);
        s.c.send(f);
    }

    private void openOutfitShop(GameSession s, Keep k) throws IOException {
        k.tailor = true;
        int[] l = k.look;
        Frame f = new Frame(0x82).utf8("Tailor").u8(l[0]).u16(l[1]);
        for (int i = 2; i < 6; i++) f.u16(l[i]);
        for (int i = 6; i < 11; i++) f.i32(l[i]);
        for (int[] part : PARTS) {
            f.u8(part.length);
            for (int v : part) f.i32(v);
        }
        // five colour lists (skin, hair, body 1, body 2, misc): id, then the colour as OutfitShop decodes it
        for (int list = 0; list < 5; list++) {
            f.u8(COLORS.length * 2);
            for (int c = 0; c < COLORS.length; c++) f.i32(c + 1).i32(Integer.reverseBytes(COLORS[c]));
        }
        s.c.send(f);
    }

    /** The part an option id of a list stands for, or the old part for an id not on offer. */
    private static int part(int[] options, int id, int old) {
        for (int i = 0; i + 2 < options.length; i += 3) if (options[i] == id) return options[i + 2];
        return old;
    }

    private static int color(int id, int old) {
        return id >= 1 && id <= COLORS.length ? COLORS[id - 1] : old;
    }

    /** SetOutfit: hair, skin, body, misc ids, then the colour ids hair, skin, body 1, body 2, misc. */
    private void setOutfit(GameSession s, Keep k, ByteBuffer b) throws IOException {
        int[] l = k.look;
        l[2] = part(PARTS[1], b.getShort() & 0xFFFF, l[2]);
        l[3] = part(PARTS[0], b.getShort() & 0xFFFF, l[3]);
        l[4] = part(PARTS[2], b.getShort() & 0xFFFF, l[4]);
        l[5] = part(PARTS[3], b.getShort() & 0xFFFF, l[5]);
        for (int i = 6; i < 11; i++) l[i] = color(b.get() & 0xFF, l[i]);
        log(s, "SetOutfit hair " + l[2] + " body " + l[4] + " colours " + Integer.toHexString(l[6]) + "," + Integer.toHexString(l[8]));
        sendLook(s);
        notice(s, "Your new look suits you.");
    }

    // ------------------------------------------------------------------ NPC talk, menu, prompt, go-to

    private void talk(GameSession s, Keep k, int uid) throws IOException {
        StandInWorld.Creature c = server.world.creatures.get(uid);
        // the world answers the greeting, or that the player is too far away
        if (c == null || c.type != 3 || Math.abs(c.x - s.ch.x) > 1 || Math.abs(c.y - s.ch.y) > 1) return;
        log(s, "TalkNpc " + c.name);
        if (c == tailor) {
            openOutfitShop(s, k);
            return;
        }
        k.talking = true;
        dialog(s, c, new String[] {"Welcome, " + s.ch.name + "! I trade in potions and swords.", "What can I do for you?"},
                "Show me your wares.", "I want to leave a message.", "Where is the depot?");
    }

    private void dialog(GameSession s, StandInWorld.Creature c, String[] lines, String... choices) throws IOException {
        Frame f = new Frame(0x83).utf8(c.name).u8(lines.length);
        for (String line : lines) f.utf8(line);
        f.u8(choices.length);
        for (String choice : choices) f.utf8(choice);
        s.c.send(f.u16(s.index(c.x, c.y)));
    }

    /** NpcAnswer: 0 is the farewell. */
    private void answer(GameSession s, Keep k, int choice) throws IOException {
        log(s, "NpcAnswer " + choice);
        StandInWorld.Creature trader = server.world.trader;
        switch (choice) {
            case 0:
                close(s, k);
                break;
            case 1:
                wares(s);
                break;
            case 2:
                s.c.send(new Frame(0x87).u8(PROMPT_MESSAGE).utf8("Trader").utf8("Message:").u8(0).u8(60).utf8(""));
                break;
            case 3:
                dialog(s, trader, new String[] {"The depot is the counter north-east of the spawn.", "I marked the way for you."},
                        "Show me your wares.", "I want to leave a message.", "Where is the depot?");
                s.c.send(new Frame(0x88).u16(DEPOT_X).u16(DEPOT_Y + 1).u8(s.ch.z).utf8("Depot"));
                notice(s, "The way to the depot is marked.");
                break;
            default:
                break;
        }
    }

    private void wares(GameSession s) throws IOException {
        s.c.send(new Frame(0x86).u8(MENU_WARES).utf8("Trader's wares").u8(3)
                .u8(0).u8(2).u16(StandInServer.ITEM_POTION).utf8("Potion (10 gold)").u8(0)
                .u8(0).u8(2).u16(StandInServer.ITEM_SWORD).utf8("Swords").u8(2)
                .utf8("Short sword (20 gold)").utf8("Long sword (60 gold)")
                .u8(2).u8(2).u16(StandInServer.ITEM_COIN).utf8("Coins (sold out)").u8(0));
    }

    /** Action (group 0): 118 inventory, 12 marketplace, 14 character info, 13 premium, 15 support; the world answers 18. */
    private void action(GameSession s, StandInWorld.Player p, int id) throws IOException {
        if (id == 118) {
            int n = 0;
            for (int slot = 1; slot <= 16; slot++) if (p.slots[slot] != 0) n++;
            Frame f = new Frame(0x86).u8(MENU_INVENTORY).utf8("Inventory").u8(n);
            for (int slot = 1; slot <= 16; slot++) {
                if (p.slots[slot] != 0) f.u8(0).u8(2).u16(p.slots[slot]).utf8("Slot " + slot + ": " + StandInWorld.itemName(p.slots[slot])).u8(0);
            }
            s.c.send(f);
        } else if (id == 12) {
            wares(s);
        } else if (id == 14) {
            notice(s, s.ch.name + ": level " + p.level + ", HP " + p.hp + "/" + p.maxHp + ", mana " + p.mana + "/" + p.maxMana
                    + ", experience " + p.exp + "/" + p.expMax() + ", " + p.gold + " gold, " + p.platinum + " platinum.");
        } else if (id == 13) {
            notice(s, "Premium: " + s.ch.name + " has a free account.");
        } else if (id == 15) {
            notice(s, "Support: write to the game masters in the guild chat.");
        }
    }

    /** MenuAnswer: a row (or row << 8 | sub-entry) of the wares, or the prompt's text; 0 = closed. */
    private void menuAnswer(GameSession s, StandInWorld.Player p, int menu, int choice, String text) throws IOException {
        log(s, "MenuAnswer " + menu + " " + choice + (text.isEmpty() ? "" : " " + text));
        if (choice == 0) return;
        if (menu == PROMPT_MESSAGE) {
            notice(s, "The trader will pass on your message: " + text);
            return;
        }
        if (menu != MENU_WARES) return;
        int item = choice == 1 ? StandInServer.ITEM_POTION : StandInServer.ITEM_SWORD;
        int price = choice == 1 ? 10 : choice == (2 << 8 | 1) ? 20 : choice == (2 << 8 | 2) ? 60 : -1;
        int free = 0;
        for (int slot = 9; slot >= 1; slot--) if (p.slots[slot] == 0) free = slot;
        if (price < 0) return;
        if (price > p.gold) {
            notice(s, "You do not have enough gold.");
        } else if (free == 0) {
            notice(s, "Your backpack is full.");
        } else {
            p.gold -= price;
            p.slots[free] = item;
            s.c.send(new Frame(0x54).u8(3).i32(p.gold));
            s.c.send(new Frame(0x61).u8(free).u16(item));
            s.c.send(new Frame(0x89).u16(item).u8(2).utf8("Trader").utf8("-" + price + " gold")
                    .utf8("You bought " + StandInWorld.itemName(item) + "."));
        }
    }
}
