package app;

import static app.GdxTestApp.await;
import static app.GdxTestApp.call;
import static app.GdxTestApp.click;
import static app.GdxTestApp.find;
import static app.GdxTestApp.get;
import static app.GdxTestApp.onGl;
import static app.GdxTestApp.press;
import static app.GdxTestApp.still;
import static app.GdxTestApp.text;
import static app.GdxTestApp.tr;
import static app.GdxTestApp.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import jtme.game.screens.GameUI;
import jtme.game.ui.GameMenuOverlay;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import stub.StandInServer;

/** Issue 8: the windows the game server opens (depot, outfit shop, NPC talk, menu and prompt, notices, go-to target), against the stand-in. */
class ServerWindowsTest {

    /** Item and outfit ids of the stand-in's graphics pack: (pack 2 << 8) | si. */
    private static final int SWORD = 513, POTION = 514, HAIR = 514;

    private StandInServer server;
    private MainGame game;
    private GameScreen world;
    private GameUI ui;

    @BeforeEach
    void enterWorld() throws IOException {
        server = GdxTestApp.serve();
        game = GdxTestApp.start();
        GdxTestApp.play("Bob", "secret1");
        world = GdxTestApp.awaitWorld();
        ui = onGl(world::getGameUi);
    }

    @AfterEach
    void leaveWorld() {
        GdxTestApp.leaveWorld();
        server.stop();
    }

    private boolean heard(String line) {
        return server.windows.log.contains("Bob: " + line);
    }

    /** The texts of the visible labels of the stage, one line: a notice's rows join up again. */
    private static String shownText() {
        return onGl(() -> {
            StringBuilder b = new StringBuilder();
            List<Actor> todo = new ArrayList<>(List.of(GdxTestApp.stage().getRoot()));
            while (!todo.isEmpty()) {
                Actor a = todo.remove(0);
                if (!a.isVisible()) continue;
                if (a instanceof Label) b.append(' ').append(((Label) a).getText());
                if (a instanceof Group) todo.addAll(0, List.of(((Group) a).getChildren().toArray(Actor.class)));
            }
            return b.toString().replaceAll("\\s+", " ");
        });
    }

    private static void waitShown(String text, long ms) {
        waitUntil(() -> shownText().contains(text), ms);
    }

    /** The first visible actor that matches inside the same window (top-level group) as the anchor. */
    private static Actor within(Actor anchor, Predicate<Actor> p) {
        return onGl(() -> {
            Actor top = anchor;
            while (top.getParent() != null && top.getParent().getParent() != null) top = top.getParent();
            List<Actor> todo = new ArrayList<>(List.of(top));
            while (!todo.isEmpty()) {
                Actor a = todo.remove(0);
                if (!a.isVisible()) continue;
                if (p.test(a)) return a;
                if (a instanceof Group) todo.addAll(0, List.of(((Group) a).getChildren().toArray(Actor.class)));
            }
            return null;
        });
    }

    /** Window coordinates (y down) of an actor's centre. */
    private static Vector2 screenOf(Actor a) {
        return onGl(() -> a.getStage().stageToScreenCoordinates(a.localToStageCoordinates(new Vector2(a.getWidth() / 2f, a.getHeight() / 2f))));
    }

    /** A left click on a map tile, where the HUD leaves the map free: the player walks there (or to the creature on it). */
    private void clickTile(int x, int y) {
        GdxTestApp.touchTile(world, new TilePos(x, y, 7), Input.Buttons.LEFT);
    }

    private void walkTo(int x, int y) {
        clickTile(x, y);
        GdxTestApp.standsOn(world, x, y);
    }

    /** Press, move past the tap square, hold past the drag delay, then release over the target. */
    private static void drag(Actor from, Actor to) {
        Vector2 a = screenOf(from), b = screenOf(to);
        onGl(() -> Gdx.input.getInputProcessor().touchDown((int) a.x, (int) a.y, 0, Input.Buttons.LEFT));
        onGl(() -> Gdx.input.getInputProcessor().touchDragged((int) a.x + 15, (int) a.y, 0));
        GdxTestApp.sleep(250);
        onGl(() -> Gdx.input.getInputProcessor().touchDragged((int) b.x, (int) b.y, 0));
        onGl(() -> Gdx.input.getInputProcessor().touchUp((int) b.x, (int) b.y, 0, Input.Buttons.LEFT));
    }

    /** The grid cells of the outfit shop holding the anchor (plain Buttons; the preview is a disabled one), in order. */
    private static List<Actor> cells(Actor shop) {
        return onGl(() -> {
            List<Actor> out = new ArrayList<>();
            Actor top = shop;
            while (top.getParent().getParent() != null) top = top.getParent();
            List<Actor> todo = new ArrayList<>(List.of(top));
            while (!todo.isEmpty()) {
                Actor a = todo.remove(0);
                if (!a.isVisible()) continue;
                if (a.getClass() == Button.class && !((Button) a).isDisabled()) out.add(a);
                if (a instanceof Group) todo.addAll(0, List.of(((Group) a).getChildren().toArray(Actor.class)));
            }
            return out;
        });
    }

    private boolean hudFree() {
        return onGl(() -> !world.isBusy() && !ui.isOverlayShown());
    }

    // ------------------------------------------------------------------ the five jobs

    @Test
    void depotOpensFromItsShopTilePagesTakesStoresDragsBothWaysAndCloses() {
        clickTile(12, 4);
        waitUntil(ui::isDepotShown, 20000);
        await(text("Depot (0)"), 5000);
        assertEquals(SWORD, ((int[]) get(ui, "depotItems"))[0]);
        assertFalse(onGl(ui::isOverlayShown));

        click(get(ui, "nextPageButton"));
        await(text("Depot (1)"), 5000);
        boolean[] locked = get(ui, "slotDisabled");
        assertTrue(locked[9] && !locked[8]);
        Actor[] depot = get(ui, "depotSlotButtons");
        Actor[] backpack = get(ui, "actionButtons");
        int[] slots = get(ui, "slotIds");
        int[] items = get(ui, "depotItems");

        click(depot[0]);
        waitUntil(() -> slots[1] == POTION && items[0] == 0, 5000);
        click(backpack[1]);
        waitUntil(() -> slots[1] == 0 && items[0] == POTION, 5000);
        drag(depot[0], backpack[2]);
        waitUntil(() -> slots[2] == POTION && items[0] == 0, 5000);
        drag(backpack[2], depot[1]);
        waitUntil(() -> slots[2] == 0 && items[1] == POTION, 5000);

        click(get(ui, "depotCloseButton"));
        // the server closes the shop: the camera comes back from the counter to the player's tile
        waitUntil(() -> !ui.isDepotShown() && hudFree() && game.settings.getPosition().equals(call(world, "playerTile")), 5000);
        assertTrue(heard("LeaveShop"));
    }

    @Test
    void tailorOpensOutfitShopAndSavedHairBodyAndColoursShowOnThePlayer() {
        walkTo(6, 5);
        clickTile(5, 3);
        Actor save = still(await(text(tr("id_save")), 20000));
        assertFalse(onGl(ui::isOverlayShown));
        click(within(save, text(tr("id_body"))));
        click(cells(save).get(1));
        click(cells(save).get(1));
        click(cells(save).get(2));
        click(within(save, text(tr("id_hair"))));
        click(cells(save).get(1));
        click(cells(save).get(3));
        click(save);

        PlayerRenderer view = get(world, "playerView");
        waitUntil(() -> view.playerBodyId == HAIR && view.playerHairId == 0, 5000);
        assertEquals(0xFF5050, view.playerBodyColorOne);
        assertEquals(0x50FF50, view.playerBodyColorTwo);
        assertEquals(0x5050FF, view.playerSkinColor);
        waitShown("Your new look suits you.", 5000);
        waitUntil(() -> get(world, "npcChat") == null && hudFree(), 5000);
    }

    @Test
    void traderShowsLinesAndChoicesAnswersAChoiceAndFarewellCloses() {
        clickTile(5, 7);
        Actor line = still(await(text("What can I do for you?"), 20000));
        assertFalse(onGl(ui::isOverlayShown));
        press(within(line, text("Where is the depot?")));
        Actor answer = still(await(text("I marked the way for you."), 5000));
        press(within(answer, text(tr("id_npc_farewell"))));
        waitUntil(() -> find(text("I marked the way for you.")) == null && hudFree(), 5000);
        assertTrue(heard("NpcAnswer 3") && heard("NpcAnswer 0"));
    }

    @Test
    void waresMenuChoiceAndMessagePromptTextReachTheServer() {
        clickTile(5, 7);
        Actor wares = still(await(text("Show me your wares."), 20000));
        press(wares);
        click(still(await(text("Swords"), 5000)));
        click(await(text("Short sword (20 gold)"), 5000));
        waitShown("You bought a sword.", 5000);
        assertEquals(SWORD, ((int[]) get(ui, "slotIds"))[1]);

        waitUntil(() -> !GameMenuOverlay.isOpen(), 5000);
        press(within(wares, text("I want to leave a message.")));
        // the prompt's field has the keys at once
        still(await(text("Message:"), 5000));
        GdxTestApp.type("Hello guild");
        click(find(text(tr("id_ok"))));
        waitShown("The trader will pass on your message: Hello guild", 5000);
        assertTrue(heard("MenuAnswer 1 513") && heard("MenuAnswer 2 1 Hello guild"));
    }

    @Test
    void noticeShowsAndGoToTargetShowsItsPathUntilReached() {
        clickTile(5, 7);
        press(still(await(text("Where is the depot?"), 20000)));
        waitShown("The way to the depot is marked.", 5000);
        assertEquals(new TilePos(12, 5, 7), get(world, "gotoTile"));
        assertFalse(((List<?>) get(world, "pathPreview")).isEmpty());

        GdxTestApp.key(Input.Keys.ESCAPE);
        waitUntil(() -> find(text("Where is the depot?")) == null && hudFree(), 5000);
        walkTo(9, 6);
        clickTile(12, 5);
        waitShown(tr("id_target_reached"), 15000);
        assertNull(get(world, "gotoTile"));
    }

    // ------------------------------------------------------------------ rules the jobs rest on

    private long heardCount(String prefix) {
        return server.windows.log.stream().filter(l -> l.startsWith("Bob: " + prefix)).count();
    }

    @Test
    void depotPageRequestsWaitForTheAnswerAndLockedSlotsOrEscapeBehaveAsTheWindowSays() {
        clickTile(12, 4);
        waitUntil(ui::isDepotShown, 20000);
        Actor prev = get(ui, "prevPageButton"), next = get(ui, "nextPageButton");
        // no page before the first; a second click waits for the server's answer to the first (all
        // three clicks in one frame, so that the answer cannot come between them)
        onGl(() -> { click(prev); click(next); click(next); });
        await(text("Depot (1)"), 5000);
        GdxTestApp.sleep(300);
        assertEquals(1, heardCount("DepotPage"));
        // the answer frees the page buttons again (the server stays on its last page)
        click(next);
        waitUntil(() -> heardCount("DepotPage") == 2, 5000);

        // a locked slot takes no drop
        Actor[] depot = get(ui, "depotSlotButtons");
        Actor[] backpack = get(ui, "actionButtons");
        drag(backpack[0], depot[9]);

        // Escape closes the depot first and leaves the shop; the server, in order, heard no store before
        GdxTestApp.key(Input.Keys.ESCAPE);
        waitUntil(() -> !ui.isDepotShown() && hudFree() && heard("LeaveShop"), 5000);
        assertEquals(0, heardCount("DepotStore"));
    }

    @Test
    void shopMenuAndPromptClosedWithoutAChoiceTellTheServerAndFreeTheHud() {
        // the tailor's counter opens the outfit shop; its close button leaves it with the look unchanged
        walkTo(5, 5);
        clickTile(5, 4);
        Actor save = still(await(text(tr("id_save")), 20000));
        assertFalse(onGl(ui::isOverlayShown));
        click(within(save, a -> a instanceof com.badlogic.gdx.scenes.scene2d.ui.ImageButton));
        waitUntil(() -> get(world, "npcChat") == null && find(text(tr("id_save"))) == null && hudFree()
                && game.settings.getPosition().equals(call(world, "playerTile")), 5000);
        assertTrue(heard("LeaveShop"));
        assertEquals(513, ((PlayerRenderer) get(world, "playerView")).playerBodyId);

        // the wares menu's back arrow and the prompt's Cancel answer 0
        clickTile(5, 7);
        Actor wares = still(await(text("Show me your wares."), 20000));
        press(wares);
        Actor title = still(await(text("Trader's wares"), 5000));
        click(within(title, a -> a instanceof com.badlogic.gdx.scenes.scene2d.ui.ImageButton));
        waitUntil(() -> heard("MenuAnswer 1 0") && find(text("Trader's wares")) == null, 5000);
        press(within(wares, text("I want to leave a message.")));
        click(still(await(text(tr("id_cancel")), 5000)));
        waitUntil(() -> heard("MenuAnswer 2 0"), 5000);

        // Escape says farewell and closes the talk
        GdxTestApp.key(Input.Keys.ESCAPE);
        waitUntil(() -> find(text("Show me your wares.")) == null && hudFree() && heard("NpcAnswer 0"), 5000);
    }
}
