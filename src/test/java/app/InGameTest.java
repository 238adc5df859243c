package app;

import static app.GdxTestApp.await;
import static app.GdxTestApp.call;
import static app.GdxTestApp.click;
import static app.GdxTestApp.find;
import static app.GdxTestApp.get;
import static app.GdxTestApp.onGl;
import static app.GdxTestApp.press;
import static app.GdxTestApp.tap;
import static app.GdxTestApp.text;
import static app.GdxTestApp.tr;
import static app.GdxTestApp.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import jtme.game.screens.GameUI;
import jtme.game.ui.GameMenuOverlay;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;
import stub.StandInServer;

/** Issue 7: the in-game jobs, driven as a user drives them, against the stand-in server's world. */
class InGameTest {

    private StandInServer server;
    private MainGame game;
    private GameScreen world;

    @BeforeEach
    void enterWorld() throws IOException {
        server = GdxTestApp.serve();
        game = GdxTestApp.start();
        new File("JTME/map/minimap_progress.dat").delete();
        GdxTestApp.play("Bob", "secret1");
        world = GdxTestApp.awaitWorld();
    }

    @AfterEach
    void leaveWorld() {
        GdxTestApp.leaveWorld();
        server.stop();
    }

    // ------------------------------------------------------------------ driving the window

    private void touch(TilePos t, int button) {
        GdxTestApp.touchTile(world, t, button);
    }

    private TilePos pos() {
        return onGl(() -> game.settings.getPosition());
    }

    private void standsOn(int x, int y) {
        GdxTestApp.standsOn(world, x, y);
    }

    private boolean heard(String line) {
        return server.world.log.contains("Bob: " + line);
    }

    private void waitHeard(String line) {
        waitUntil(() -> heard(line), 5000);
    }

    /** A floating text over the map shows this. */
    private boolean shows(String text) {
        return onGl(() -> ((List<?>) get(get(world, "damageTextRenderer"), "labels")).stream().anyMatch(l -> text.equals(get(l, "msg"))));
    }

    private GameUI ui() {
        return onGl(world::getGameUi);
    }

    // ------------------------------------------------------------------ jobs

    private Avatar creature(int uid) {
        return onGl(() -> ((Map<Integer, Avatar>) get(world, "creatures")).get(uid));
    }

    /** The button of a context menu (the map's or the slots') that shows this icon. */
    private static Actor menuButton(Object owner, Texture icon) {
        return onGl(() -> {
            for (Actor a : ((Group) get(owner, "contextMenu")).getChildren()) {
                Object d = a instanceof ImageButton ? ((ImageButton) a).getStyle().imageUp : null;
                if (d instanceof TextureRegionDrawable
                        && ((TextureRegionDrawable) d).getRegion().getTexture() == icon) return a;
            }
            throw new AssertionError("no such button");
        });
    }

    /** Right-clicks the tile and clicks the menu's button with this icon. */
    private void menu(TilePos t, Supplier<Texture> icon) {
        touch(t, Input.Buttons.RIGHT);
        click(menuButton(world, onGl(icon::get)));
    }

    /** A right click on a HUD button, once the last menu of the HUD has faded out. */
    private void rightClick(Actor a) {
        waitUntil(() -> get(world.getGameUi(), "contextMenu") == null, 5000);
        click(a, Input.Buttons.RIGHT);
    }

    private List<String> lines(String list) {
        return onGl(() -> new ArrayList<>((List<String>) get(ui(), list)));
    }

    @Test
    void selectFollowBumpTalkAndTheTileMenu() {
        // the walking player bot: a click follows it until next to it, then looks at it
        touch(onGl(() -> creature(1003).getPosition()), Input.Buttons.LEFT);
        waitHeard("LookCreature 1003");

        // Go, then a bump into the rat turns and looks at it, and the target bar shows its health
        menu(new TilePos(10, 8, 7), () -> Assets.iconGo);
        standsOn(10, 8);
        tap(GLFW.GLFW_KEY_RIGHT);
        waitHeard("LookCreature 1001");
        assertEquals(5, (int) get(get(world, "playerView"), "baseAnim"), "faces east");

        // Take: walks onto the coin and takes it into the first free slot
        menu(new TilePos(9, 9, 7), () -> Assets.iconTake);
        waitHeard("TakeToSlot 2");
        waitUntil(() -> ((int[]) get(world, "quickSlots"))[1] == 0x203, 5000);

        // Look: walks next to the tile first; the answer floats over it
        menu(new TilePos(12, 11, 7), () -> Assets.iconLook);
        waitHeard("LookTile 12,11");
        assertTrue(onGl(() -> Math.abs(pos().x() - 12) + Math.abs(pos().y() - 11) <= 1));

        // Talk on a player opens a private chat to it
        menu(onGl(() -> creature(1003).getPosition()), () -> Assets.iconTalk);
        waitUntil(() -> "Alice".equals(get(ui(), "privateRecipient")), 5000);

        // the trader: walk up to it and talk; its answer is a bubble and a chat line
        touch(new TilePos(5, 7, 7), Input.Buttons.LEFT);
        waitHeard("TalkNpc 1002");
        waitUntil(() -> lines("localMessages").contains("Trader: Hello, Bob! I sell outfits."), 5000);
        assertEquals("Hello, Bob! I sell outfits.", onGl(() -> get(creature(1002), "speech")));
    }

    private static int known(File f) {
        try {
            byte[] b = Files.readAllBytes(f.toPath());
            return b.length < 2 ? 0 : (b[0] & 0xFF) | (b[1] & 0xFF) << 8;
        } catch (IOException e) {
            return 0;
        }
    }

    /** A left press and release (optionally dragged by dx pixels first) at a point of an actor, in its own coordinates. */
    private static void pressAt(Actor a, float x, float y, int dx) {
        onGl(() -> {
            Vector2 v = a.getStage().stageToScreenCoordinates(a.localToStageCoordinates(new Vector2(x, y)));
            Gdx.input.getInputProcessor().touchDown((int) v.x, (int) v.y, 0, Input.Buttons.LEFT);
            if (dx != 0) Gdx.input.getInputProcessor().touchDragged((int) v.x + dx, (int) v.y, 0);
            Gdx.input.getInputProcessor().touchUp((int) v.x + dx, (int) v.y, 0, Input.Buttons.LEFT);
        });
    }

    @Test
    void minimapFillsAndIsKeptTheMapPanelZoomsPansAndSendsThePlayer() throws IOException {
        File progress = new File("JTME/map/minimap_progress.dat");
        waitUntil(() -> known(progress) > 0, 5000);
        int before = known(progress);
        tap(GLFW.GLFW_KEY_RIGHT);
        standsOn(9, 8);
        waitUntil(() -> known(progress) > before, 5000);

        GameUI ui = ui();
        tap(GLFW.GLFW_KEY_M);
        waitUntil(() -> (boolean) call(ui, "isMapPanelShown"), 5000);
        click((Actor) get(ui, "zoomButton"));
        assertEquals(25, (int) get(ui, "radius"));
        Actor grid = (Actor) get(ui, "gridImage");
        float tile = onGl(() -> ((Actor) get(ui, "mapGroup")).getWidth() / 51f);
        pressAt(grid, 20.5f * tile, 20.5f * tile, (int) (-3 * tile));
        assertEquals(12, (int) get(ui, "centerX"), "dragged three tiles to the east");
        // a slow drag, a pixel at a time, there and back: the view moves, and the release is no click
        onGl(() -> {
            Vector2 v = grid.getStage().stageToScreenCoordinates(grid.localToStageCoordinates(new Vector2(20.5f * tile, 20.5f * tile)));
            Gdx.input.getInputProcessor().touchDown((int) v.x, (int) v.y, 0, Input.Buttons.LEFT);
            for (int d = 1; d <= 6 * tile; d++) Gdx.input.getInputProcessor().touchDragged((int) v.x + Math.min(d, (int) (6 * tile) - d), (int) v.y, 0);
            Gdx.input.getInputProcessor().touchUp((int) v.x, (int) v.y, 0, Input.Buttons.LEFT);
        });
        assertEquals(12, (int) get(ui, "centerX"));
        assertNull(get(ui, "centerTile"));

        // a click on (7,10): column 7 - (12 - 25), row counted from the bottom
        pressAt(grid, (7 - (12 - 25) + 0.5f) * tile, (50 - (10 - (8 - 25)) + 0.5f) * tile, 0);
        standsOn(7, 10);
        click((Actor) get(ui, "mapPanelCloseButton"));
        waitUntil(() -> !(boolean) call(ui, "isMapPanelShown"), 5000);

        // a progress file cut short, as by an interrupted write, is not read: the known map stays
        int tiles = onGl(() -> ((Map<?, ?>) get(ui, "knownTiles")).size());
        Files.write(progress.toPath(), new byte[] {5, 0, 7, 0, 10, 0});
        onGl(ui::loadProgress);
        assertEquals(tiles, (int) onGl(() -> ((Map<?, ?>) get(ui, "knownTiles")).size()));
    }

    @Test
    void itemsByKeyAndClickTheSlotMenuAndTakingFromTheGround() {
        GameUI ui = ui();
        int[] slots = (int[]) get(world, "quickSlots");
        Actor[] bar = (Actor[]) get(ui, "actionButtons");
        int coin = 0x203;
        // key 1: the potion is drunk and its slot empties
        tap(GLFW.GLFW_KEY_1);
        waitHeard("UseSlot 1");
        waitUntil(() -> slots[0] == 0, 5000);
        // the sword in the first equipment slot
        click(onGl(() -> ((Stack[]) get(ui, "slotStacks"))[0].getChildren()
                .select(a -> a instanceof ImageButton).iterator().next()));
        waitHeard("UseSlot 10");

        // onto the coin: a click on an empty slot takes it
        tap(GLFW.GLFW_KEY_RIGHT);
        standsOn(9, 8);
        tap(GLFW.GLFW_KEY_DOWN);
        standsOn(9, 9);
        click(bar[1]);
        waitUntil(() -> slots[1] == coin, 5000);
        rightClick(bar[1]);
        click(menuButton(ui, Assets.iconLook));
        waitHeard("LookSlot 2");
        rightClick(bar[1]);
        click(menuButton(ui, Assets.iconDrop));
        waitUntil(() -> slots[1] == 0 && world.groundItems.containsKey(new TilePos(9, 9, 7)), 5000);
        // key 2 on the empty slot takes it again, then the menu's first button uses it: 95 + 10 gold make a platinum
        waitUntil(() -> get(ui, "contextMenu") == null, 5000);
        tap(GLFW.GLFW_KEY_2);
        waitUntil(() -> slots[1] == coin, 5000);
        rightClick(bar[1]);
        click(onGl(() -> ((Group) get(ui, "contextMenu")).getChildren()
                .select(a -> a instanceof ImageButton).iterator().next()));
        waitUntil(() -> slots[1] == 0 && "5".contentEquals(((Label) get(ui, "goldLabel")).getText())
                && "1".contentEquals(((Label) get(ui, "platinumLabel")).getText()), 5000);
    }

    @Test
    void skillsByKeyAndButtonShowTheirIconsAndCooldowns() {
        GameUI ui = ui();
        int[] icons = (int[]) get(ui, "skillIds");
        Button[] buttons = (Button[]) get(ui, "skillButtons");
        Object[] effects = (Object[]) get(ui, "buttonEffects");
        waitUntil(() -> icons[0] == 0x268 && icons[1] == 0x251, 5000);
        // Q: the strike at the rat three tiles away, then its 5 s cooldown on its button
        tap(GLFW.GLFW_KEY_Q);
        waitUntil(() -> effects[0] != null && buttons[0].isDisabled() && shows("-40"), 5000);
        // its button while it cools down: the server refuses
        click(buttons[0]);
        waitUntil(() -> shows("You are exhausted."), 5000);
        // E: the heal
        tap(GLFW.GLFW_KEY_E);
        waitUntil(() -> effects[1] != null && shows("+25"), 5000);
        // once cooled down, the button casts again
        waitUntil(() -> effects[0] == null && !buttons[0].isDisabled(), 8000);
        click(buttons[0]);
        waitUntil(() -> effects[0] != null && shows("-40"), 5000);
    }

    /** The server's notice shows this; UpPopupMessage lays out each word (and space) in a label of its own. */
    private static boolean noticeShows(String text) {
        return onGl(() -> {
            StringBuilder b = new StringBuilder();
            List<Actor> todo = new ArrayList<>();
            if (UpPopupMessage.currentPopup != null) todo.add(UpPopupMessage.currentPopup);
            while (!todo.isEmpty()) {
                Actor a = todo.remove(0);
                if (a instanceof Label) b.append(((Label) a).getText());
                if (a instanceof Group) todo.addAll(0, List.of(((Group) a).getChildren().toArray(Actor.class)));
            }
            return b.toString().replaceAll("\\s", "").contains(text.replaceAll("\\s", ""));
        });
    }

    /** Closes the server menu with this title by its back arrow. */
    private static void closeMenu(String title) {
        Actor t = GdxTestApp.still(await(text(title), 5000));
        Group top = onGl(() -> { Actor a = t; while (a.getParent().getParent() != null) a = a.getParent(); return (Group) a; });
        click(find(a -> a instanceof ImageButton && top.isAscendantOf(a)));
        waitUntil(() -> !GameMenuOverlay.isOpen(), 5000);
    }

    @Test
    void actionsInventoryMarketplaceCharacterInfoQuestLogPortraitAndTheGameMenu() {
        GameUI ui = ui();
        // the inventory button lists the slots' items in a server menu, the marketplace button the trader's wares
        click((Actor) get(ui, "inventoryButton"));
        waitHeard("Action 0,118");
        await(text("Slot 1: a potion"), 5000);
        await(text("Slot 10: a sword"), 5000);
        closeMenu("Inventory");
        click((Actor) get(ui, "marketButton"));
        waitHeard("Action 0,12");
        closeMenu("Trader's wares");
        // C shows the character's status
        tap(GLFW.GLFW_KEY_C);
        waitHeard("Action 0,14");
        waitUntil(() -> noticeShows("Bob: level 1, HP 150/150, mana 60/60, experience 0/100, 95 gold, 0 platinum."), 5000);
        // L asks for the quest log; the server's text shows in it
        tap(GLFW.GLFW_KEY_L);
        waitHeard("Action 0,18");
        waitUntil(() -> ((Label) get(ui, "questLabel")).getText().toString().startsWith("Rat hunt:"), 5000);
        server.world.log.clear();
        click((Actor) get(ui, "anchorButton"));
        waitHeard("Action 0,14");
        for (String[] row : new String[][] {{"id_premium", "13", "Premium:"}, {"id_characterinfo", "14", "Bob: level 1"}, {"id_support", "15", "Support:"}}) {
            click((Actor) get(ui, "menuButton"));
            press(await(text(tr(row[0])), 5000));
            waitHeard("Action 0," + row[1]);
            waitUntil(() -> noticeShows(row[2]), 5000);
            waitUntil(() -> !GameMenuOverlay.isOpen(), 5000);
        }
    }

    /** Types a line into the focused chat field and presses Enter. */
    private static void say(String line) {
        GdxTestApp.type(line);
        GdxTestApp.key(Input.Keys.ENTER);
    }

    @Test
    void chatLocalPrivateAndGuildAnswersInTheirChannelsAndBubbles() {
        GameUI ui = ui();
        tap(GLFW.GLFW_KEY_ENTER);
        waitUntil(() -> ui.isChatShown() && world.getStage().getKeyboardFocus() instanceof TextField, 5000);
        // local: the player bot in view repeats it, in a bubble and in the local channel
        say("hello there");
        waitUntil(() -> lines("localMessages").containsAll(List.of("Bob: hello there", "Alice: hello there")), 5000);
        assertEquals("hello there", onGl(() -> get(creature(1003), "speech")));
        // private: the first line names the recipient
        click((Actor) get(ui, "privateChannelButton"));
        say("Alice");
        assertEquals("Alice", onGl(() -> get(ui, "privateRecipient")));
        say("psst");
        waitUntil(() -> lines("privateMessages").containsAll(List.of("Bob: psst", "Alice: psst")), 5000);
        // guild
        click((Actor) get(ui, "guildChannelButton"));
        tap(GLFW.GLFW_KEY_ENTER);
        say("guild news");
        waitUntil(() -> lines("guildMessages").containsAll(List.of("Bob: guild news", "Alice: guild news")), 5000);
        assertTrue(heard("Say hello there") && heard("Whisper Alice psst") && heard("Whisper *g guild news"));
    }

    private String label(GameUI ui, String name) {
        return onGl(() -> ((Label) get(ui, name)).getText().toString());
    }

    @Test
    void hudStatusBarsMoneyTargetIconsMiniBarsTextsEffectsAndCreatureBars() {
        GameUI ui = ui();
        waitUntil(() -> "150/150".equals(label(ui, "hpLabel")) && "60/60".equals(label(ui, "manaLabel"))
                && "1".equals(label(ui, "levelLabel")) && "95".equals(label(ui, "goldLabel")) && "0".equals(label(ui, "platinumLabel"))
                && "100".equals(label(ui, "xpLabel")), 5000);
        assertEquals(List.of("Rat true", "Trader false", "Alice false"), onGl(() -> Stream.of(1001, 1002, 1003)
                .map(id -> creature(id).getName() + " " + get(creature(id), "singleBar")).collect(Collectors.toList())));
        assertTrue(onGl(() -> (boolean) get(creature(1003), "doubleBar") && (boolean) get(creature(1002), "tripleBar")));
        // the rat's frame gives no time of its own, so it lasts the default 150 ms
        assertEquals(0.15f, onGl(() -> Assets.mobLoader.getMob((2 << 8) | 1).animations.get(Mob.IDLE).getTotalDuration()), 1e-6f);

        // E: the heal brings the EXP boost and the mana cooldown mini-bars, the mana icon, less mana
        tap(GLFW.GLFW_KEY_E);
        waitUntil(() -> ((Map<?, ?>) get(ui, "barsByName")).keySet().containsAll(List.of("boost_ep", "mana_cooldown"))
                && ui.statusIconContainers.get(4).isVisible() && label(ui, "manaLabel").startsWith("5"), 5000);
        // Q: the strike shows the target's bar and name, the rat's own bar, a red text and the hit effect
        tap(GLFW.GLFW_KEY_Q);
        waitUntil(() -> "Rat".equals(label(ui, "monsterNameLabel")) && (float) get(creature(1001), "barValue") == 0.6f
                && shows("-40") && ((Map<?, ?>) get(world, "effectsByTile")).containsKey(new TilePos(11, 8, 7)), 5000);

        // next to the rat it bites; three sword blows kill it: 120 boosted experience make level 2
        tap(GLFW.GLFW_KEY_RIGHT);
        standsOn(9, 8);
        tap(GLFW.GLFW_KEY_RIGHT);
        standsOn(10, 8);
        Actor sword = onGl(() -> ((Stack[]) get(ui, "slotStacks"))[0].getChildren()
                .select(a -> a instanceof ImageButton).iterator().next());
        for (int i = 0; i < 3; i++) click(sword);
        waitUntil(() -> "2".equals(label(ui, "levelLabel")) && !creature(1001).isVisible() && "180".equals(label(ui, "xpLabel")), 5000);
        assertTrue(onGl(() -> Integer.parseInt(label(ui, "hpLabel").split("/")[0]) < 170), "bitten");

        // next to the trader: the protection-zone icon
        touch(new TilePos(7, 8, 7), Input.Buttons.LEFT);
        standsOn(7, 8);
        waitUntil(() -> ui.statusIconContainers.get(0).isVisible(), 5000);
    }

    @Test
    void deathShowsTheDeathMenuAndOkReturnsToTheList() {
        touch(new TilePos(10, 8, 7), Input.Buttons.LEFT);
        standsOn(10, 8);
        // the rat bites 20 a second: 150 HP last eight bites
        Actor ok = await(text(tr("id_ok")), 15000);
        assertTrue(find(text(tr("id_you_died"))) != null);
        assertEquals("0/150", label(ui(), "hpLabel"));
        press(ok);
        GdxTestApp.awaitScreen(CharacterSelectScreen2.class);
        waitHeard("Logout");
    }

    @Test
    void walkWithKeysClickAndDragAWallBlocksAndTurns() {
        tap(GLFW.GLFW_KEY_RIGHT);
        standsOn(9, 8);
        tap(GLFW.GLFW_KEY_S);
        standsOn(9, 9);
        tap(GLFW.GLFW_KEY_A);
        standsOn(8, 9);
        tap(GLFW.GLFW_KEY_W);
        standsOn(8, 8);
        tap(GLFW.GLFW_KEY_UP);
        standsOn(8, 7);

        touch(new TilePos(8, 4, 7), Input.Buttons.LEFT);
        standsOn(8, 4);

        // a drag upwards walks north until the wall, which turns the player and is looked at
        Vector2 s = GdxTestApp.tileOnScreen(world, new TilePos(8, 4, 7));
        onGl(() -> {
            Gdx.input.getInputProcessor().touchDown((int) s.x, (int) s.y, 0, Input.Buttons.LEFT);
            Gdx.input.getInputProcessor().touchDragged((int) s.x, (int) s.y - 60, 0);
        });
        waitHeard("LookTile 8,0");
        onGl(() -> Gdx.input.getInputProcessor().touchUp((int) s.x, (int) s.y - 60, 0, Input.Buttons.LEFT));
        standsOn(8, 1);
        assertEquals(2, (int) get(get(world, "playerView"), "baseAnim"), "faces north");
    }
}
