package app;

import static app.GdxTestApp.click;
import static app.GdxTestApp.find;
import static app.GdxTestApp.onGl;
import static app.GdxTestApp.sleep;
import static app.GdxTestApp.text;
import static app.GdxTestApp.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import java.io.IOException;
import java.util.List;
import java.util.function.Predicate;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import stub.StandInServer;

/** Issue 6: a new character - vocation, gender, name, password, world, name proposals - against the stand-in server. */
class CharacterCreationTest {

    private static final List<String> CREATED = List.of("Ann", "Bobo", "Cid");

    private final MainGame game = GdxTestApp.start();
    private StandInServer server;

    @BeforeEach
    void startServer() throws IOException {
        server = new StandInServer(0, 0);
        server.addCharacter("Bob", "secret1", 12);
        server.start();
        onGl(() -> {
            game.settings.setServerPort(server.loginPort());
            game.settings.setChatHistoryLimit(200);
            game.settings.getCharacters().removeIf(c -> CREATED.contains(c.name));
            ConfigManager.setLastNews(game.settings, server.motdId, server.motd);
            game.setScreen(new CharacterSelectScreen2(game));
        });
    }

    @AfterEach
    void stopServer() {
        game.getBridge().getConnectionManager().disconnect();
        game.getBridge().getSessionManager().disconnect();
        server.stop();
        onGl(() -> {
            game.settings.getCharacters().removeIf(c -> CREATED.contains(c.name));
            ConfigManager.save(game.settings);
            game.setScreen(new CharacterSelectScreen2(game));
        });
    }

    private String tr(String id) {
        return onGl(() -> Assets.translate(game.settings.getLanguage(), id));
    }

    private void waitScreen(Class<?> type) {
        waitUntil(() -> type.isInstance(game.getScreen()), 10000);
    }

    private static Actor await(Predicate<Actor> p) {
        long end = System.currentTimeMillis() + 10000;
        Actor a;
        while ((a = find(p)) == null) {
            if (System.currentTimeMillis() > end) throw new AssertionError("not shown in time");
            sleep(20);
        }
        return a;
    }

    /** Clicks once the actor and its parents stand still (the panels slide in), scrolled into view. */
    private static void press(Actor a) {
        assertNotNull(a);
        waitUntil(() -> {
            for (Actor p = a; p != null; p = p.getParent()) if (p.hasActions()) return false;
            return true;
        }, 5000);
        onGl(() -> {
            for (Group p = a.getParent(); p != null; p = p.getParent()) {
                if (p instanceof ScrollPane) {
                    Vector2 v = a.localToAscendantCoordinates(((ScrollPane) p).getActor(), new Vector2());
                    ((ScrollPane) p).scrollTo(v.x, v.y, a.getWidth(), a.getHeight());
                    ((ScrollPane) p).updateVisualScroll();
                }
            }
        });
        click(a);
    }

    /** The popup lays out each word in a label of its own. */
    private static void awaitPopup(String message) {
        await(a -> a == PopupMessage.currentPopup && message.equals(labels(a, new StringBuilder()).toString()));
    }

    private static StringBuilder labels(Actor a, StringBuilder sb) {
        if (a instanceof Label) sb.append(((Label) a).getText());
        if (a instanceof Group) for (Actor c : ((Group) a).getChildren()) labels(c, sb);
        return sb;
    }

    /** Create Character → a vocation tile → OK → the form. */
    private CreateCharacterScreen openForm(int tile) {
        waitScreen(CharacterSelectScreen2.class);
        press(await(text(tr("Create Character"))));
        waitScreen(CharacterSelectScreen.class);
        CharacterSelectScreen select = onGl(() -> (CharacterSelectScreen) game.getScreen());
        press(select.vocationButtons.get(tile));
        press(await(text(tr("id_ok"))));
        waitScreen(CreateCharacterScreen.class);
        // the packs come meanwhile, as while a user types
        waitUntil(() -> Assets.iconLoader != null, 20000);
        return onGl(() -> (CreateCharacterScreen) game.getScreen());
    }

    /** Fills name, password twice and world, then Start. */
    private void submit(CreateCharacterScreen form, String name, String password, String repeat, String world) {
        onGl(() -> {
            form.nameField.setText(name);
            form.passwordField.setText(password);
            form.repeatPasswordField.setText(repeat);
            form.worldField.setText(world);
        });
        press(await(text(tr("id_start_game"))));
    }

    private void waitForWorld() {
        waitUntil(() -> game.getScreen() instanceof GameScreen && !((GameScreen) game.getScreen()).tiles.isEmpty(), 20000);
    }

    private boolean saved(String name, int world, String vocation, String gender) {
        GameSettings restart = onGl(() -> {
            GameSettings s = new GameSettings();
            ConfigManager.load(s);
            return s;
        });
        return restart.getCharacters().stream().anyMatch(c -> c.name.equals(name) && c.worldNr == world
                && c.vocation.equals(vocation) && c.gender.equals(gender));
    }

    @Test
    void newCharacterOnAnotherWorldIsCreatedSavedAndEntersTheWorld() {
        onGl(() -> game.setActiveScreen(null));
        CreateCharacterScreen form = openForm(3);
        // world 12 is not the one handed over (200): the first Start asks for its hand-over
        submit(form, "ann", "secret9", "secret9", "12");
        waitUntil(() -> game.settings.getChatHistoryLimit() == 12, 10000);
        press(await(text(tr("id_start_game"))));
        waitForWorld();
        assertTrue(saved("Ann", 12, "wizard", "female"));
        // the creation path leaves an active login screen for a lost connection
        server.stop();
        waitScreen(LoginScreen.class);
        await(text(tr("id_connection_to_game_server_lost")));
    }

    @Test
    void formChecksShowTheirMessageAndSendNothing() {
        onGl(() -> game.settings.setUsername("unsent"));
        CreateCharacterScreen form = openForm(0);
        String[][] cases = {
                {"", "secret9", "secret9", "200", tr("id_name_empty")},
                {"ab", "secret9", "secret9", "200", tr("id_name_not_available")},
                {"abc", "short", "short", "200", "Password must be at least 6 characters long."},
                {"abc", "secret9", "secret8", "200", tr("id_password_not_equal")},
                {"abc", "secret9", "secret9", "", tr("id_invalid_world")},
        };
        for (String[] c : cases) {
            submit(form, c[0], c[1], c[2], c[3]);
            awaitPopup(c[4]);
        }
        assertEquals("unsent", onGl(() -> game.settings.getUsername()));
        assertTrue(game.getScreen() == form);
    }

    @Test
    void takenNameOpensProposalsAndThePickedOneIsCreated() {
        CreateCharacterScreen form = openForm(0);
        submit(form, "bob", "secret9", "secret9", "200");
        waitScreen(NameProposalScreen.class);
        press(await(text("Bobo")));
        waitScreen(CreateCharacterScreen.class);
        assertEquals("Bobo", onGl(() -> form.nameField.getText()));
        press(await(text(tr("id_start_game"))));
        waitForWorld();
        assertTrue(saved("Bobo", 200, "warrior", "male"));
    }

    @Test
    void createdCharacterLogsInLaterFromTheList() throws IOException {
        submit(openForm(1), "cid", "secret9", "secret9", "200");
        waitForWorld();
        Callbacks connection = game.getBridge().getConnectionManager();
        connection.sendLogout();
        connection.disconnect();
        onGl(() -> game.setScreen(new CharacterSelectScreen2(game)));

        press(await(text("Cid")));
        press(await(text(tr("id_start_game"))));
        waitScreen(PasswordScreen.class);
        TextField field = (TextField) find(a -> a instanceof TextField);
        onGl(() -> field.setText("secret9"));
        press(await(text(tr("id_ok"))));
        waitForWorld();
    }
}
