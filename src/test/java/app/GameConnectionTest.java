/*
 * Plays a saved character into the world and back out against the server from GdxTestApp.serve().
 * The tests cover the first pack download, a wrong password, a port where nothing listens, logout,
 * and a server that stops mid-game. Each test gets a fresh server and game, and teardown leaves
 * the world before it stops the server.
 */
package app;

import static app.GdxTestApp.await;
import static app.GdxTestApp.awaitScreen;
import static app.GdxTestApp.awaitWorld;
import static app.GdxTestApp.click;
import static app.GdxTestApp.find;
import static app.GdxTestApp.onGl;
import static app.GdxTestApp.play;
import static app.GdxTestApp.press;
import static app.GdxTestApp.slidesIn;
import static app.GdxTestApp.text;
import static app.GdxTestApp.tr;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.badlogic.gdx.Input;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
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
        server = GdxTestApp.serve();
        game = GdxTestApp.start();
    }

    @AfterEach
    void stopServer() {
        GdxTestApp.leaveWorld();
        server.stop();
    }

    @Test
    void savedCharacterEntersWorldDownloadingPacksOnlyTheFirstTime() throws Exception {
        // Removing both pack folders makes the first play download them.
        deleteRecursively(new File("JTME/pack2"));
        deleteRecursively(new File("JTME/pack5"));
        // Stored news and the last error are reset, so the error check below starts from nothing.
        ConfigManager.setLastNews(game.settings, 0, "");
        ConfigManager.setLastError(0, "");

        play("Bob", "secret1");
        slidesIn(LoginScreen.class);
        await(text(server.motd), 20000);
        click(find(text(tr("id_ok"))));
        GameScreen world = awaitWorld();

        // The .complete files mark a finished download; the first one's timestamp is kept to
        // detect a second download.
        File marker = new File("JTME/pack2/.complete");
        assertTrue(marker.exists() && new File("JTME/pack5/.complete").exists());
        // TilePos compares by value, so a new instance can be checked against the stored position.
        assertEquals(new TilePos(8, 8, 7), game.settings.getPosition());
        assertNotNull(onGl(world::getGameUi));
        // the planned close of the login connection is no failure
        assertNotEquals(tr("id_connection_to_login_server_failed"), ConfigManager.getLastErrorText());

        GdxTestApp.leaveWorld();
        long downloaded = marker.lastModified();
        play("Bob", "secret1");
        awaitWorld();
        // An unchanged timestamp shows that the second login reused the packs.
        assertEquals(downloaded, marker.lastModified());
    }

    @Test
    void wrongPasswordShowsServerErrorCancelReturnsAndNoServerFails() throws Exception {
        play("Bob", "wrong1");
        await(text("Wrong password."), 20000);
        click(find(text(tr("id_cancel"))));
        awaitScreen(CharacterSelectScreen2.class);

        server.stop();
        // Opening a socket on port 0 takes a free port, and closing it leaves nothing listening
        // there, so the next login must fail to connect.
        int closedPort;
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        onGl(() -> game.settings.setServerPort(closedPort));
        play("Bob", "secret1");
        await(text(tr("id_connection_to_login_server_failed")), 10000);
    }

    @Test
    void logoutReturnsToListAndServerStopReturnsToLoginScreen() {
        play("Bob", "secret1");
        awaitWorld();
        // Esc opens the logout confirmation.
        GdxTestApp.key(Input.Keys.ESCAPE);
        // the confirmation slides in; click once it stands still
        press(await(text(tr("id_yes")), 5000));
        awaitScreen(CharacterSelectScreen2.class);

        play("Bob", "secret1");
        awaitWorld();
        server.stop();
        awaitScreen(LoginScreen.class);
        await(text(tr("id_connection_to_game_server_lost")), 10000);
    }

    /**
     * Deletes the children before the folder, because File.delete fails on a directory that is not
     * empty. listFiles returns null for a plain file or a missing path, which ends the recursion.
     */
    private static void deleteRecursively(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) deleteRecursively(c);
        f.delete();
    }
}
