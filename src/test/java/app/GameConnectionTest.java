package app;

import static app.GdxTestApp.click;
import static app.GdxTestApp.find;
import static app.GdxTestApp.onGl;
import static app.GdxTestApp.text;
import static app.GdxTestApp.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.function.Predicate;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import stub.StandInServer;

/** Issue 5: from a saved character into the game world, and out again, against the stand-in server. */
class GameConnectionTest {

    private StandInServer server;
    private MainGame game;

    @BeforeEach
    void startServer() throws IOException {
        server = new StandInServer(0, 0);
        server.addCharacter("Bob", "secret1", 12);
        server.start();
        game = GdxTestApp.start();
        onGl(() -> {
            game.settings.setServerPort(server.loginPort());
            game.settings.getCharacters().removeIf(c -> c.name.equals("Bob"));
            game.settings.addCharacter(new ConfigManager.SavedCharacter("1.6", "Bob", "", 12, 1, "0", "none", "none", "never"));
            game.setScreen(new CharacterSelectScreen2(game));
        });
    }

    @AfterEach
    void stopServer() {
        server.stop();
    }

    private static String tr(String id) {
        return Assets.translate("en", id);
    }

    /** Character list: Bob, Play, then the password and OK. */
    private void play(String password) {
        waitUntil(() -> game.getScreen() instanceof CharacterSelectScreen2, 10000);
        click(find(text("Bob")));
        click(find(text(tr("id_start_game"))));
        waitUntil(() -> game.getScreen() instanceof PasswordScreen, 10000);
        TextField field = (TextField) find(a -> a instanceof TextField);
        onGl(() -> field.setText(password));
        click(find(text(tr("id_ok"))));
    }

    /** Polls the stage from the test thread (find runs on the render thread itself). */
    private static Actor waitFor(Predicate<Actor> p, long ms) {
        long end = System.currentTimeMillis() + ms;
        Actor a;
        while ((a = find(p)) == null) {
            if (System.currentTimeMillis() > end) throw new AssertionError("not shown in " + ms + " ms");
            GdxTestApp.sleep(50);
        }
        return a;
    }

    private GameScreen waitForWorld() {
        waitUntil(() -> game.getScreen() instanceof GameScreen && !((GameScreen) game.getScreen()).tiles.isEmpty(), 20000);
        return onGl(() -> (GameScreen) game.getScreen());
    }

    @Test
    void savedCharacterEntersWorldDownloadingPacksOnlyTheFirstTime() throws Exception {
        deleteRecursively(new File("JTME/pack2"));
        deleteRecursively(new File("JTME/pack5"));
        ConfigManager.setLastNews(game.settings, 0, "");
        ConfigManager.setLastError(0, "");

        play("secret1");
        waitFor(text(server.motd), 20000);
        click(find(text(tr("id_ok"))));
        GameScreen world = waitForWorld();

        File marker = new File("JTME/pack2/.complete");
        assertTrue(marker.exists() && new File("JTME/pack5/.complete").exists());
        assertEquals(new TilePos(8, 8, 7), game.settings.getPosition());
        assertNotNull(onGl(world::getGameUi));
        // the planned close of the login connection is no failure
        assertNotEquals(tr("id_connection_to_login_server_failed"), ConfigManager.getLastErrorText());

        Callbacks connection = game.getBridge().getConnectionManager();
        connection.sendLogout();
        connection.disconnect();
        onGl(() -> game.setScreen(new CharacterSelectScreen2(game)));
        long downloaded = marker.lastModified();
        play("secret1");
        waitForWorld();
        assertEquals(downloaded, marker.lastModified());
    }

    @Test
    void wrongPasswordShowsServerErrorCancelReturnsAndNoServerFails() throws Exception {
        play("wrong1");
        waitFor(text("Wrong password."), 20000);
        click(find(text(tr("id_cancel"))));
        waitUntil(() -> game.getScreen() instanceof CharacterSelectScreen2, 10000);

        server.stop();
        int closedPort;
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        onGl(() -> game.settings.setServerPort(closedPort));
        play("secret1");
        waitFor(text(tr("id_connection_to_login_server_failed")), 10000);
    }

    @Test
    void logoutReturnsToListAndServerStopReturnsToLoginScreen() {
        ConfigManager.setLastNews(game.settings, server.motdId, server.motd);
        play("secret1");
        waitForWorld();
        GdxTestApp.key(Input.Keys.ESCAPE);
        Actor yes = waitFor(text(tr("id_yes")), 5000);
        // the confirmation slides in; click once it stands still
        waitUntil(() -> {
            for (Actor a = yes; a != null; a = a.getParent()) if (a.hasActions()) return false;
            return true;
        }, 5000);
        click(yes);
        waitUntil(() -> game.getScreen() instanceof CharacterSelectScreen2, 10000);

        play("secret1");
        waitForWorld();
        server.stop();
        waitUntil(() -> game.getScreen() instanceof LoginScreen, 10000);
        waitFor(text(tr("id_connection_to_game_server_lost")), 10000);
    }

    private static void deleteRecursively(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) deleteRecursively(c);
        f.delete();
    }
}
