/*
 * Drives character creation end to end against the server from GdxTestApp.serve(). openForm walks
 * from the character list through a vocation tile to the form, submit fills the form and presses
 * Start, and saved checks what reached the stored settings. Each test starts a server and first
 * removes the names in CREATED. Teardown disconnects, stops the server, saves the cleaned list and
 * returns to the list screen, so no test depends on another's characters.
 */
package app;

import static app.GdxTestApp.await;
import static app.GdxTestApp.awaitPopup;
import static app.GdxTestApp.awaitScreen;
import static app.GdxTestApp.awaitWorld;
import static app.GdxTestApp.onGl;
import static app.GdxTestApp.press;
import static app.GdxTestApp.slidesIn;
import static app.GdxTestApp.tr;
import static app.GdxTestApp.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import stub.StandInServer;

/** Issue 6: a new character - vocation, gender, name, password, world, name proposals - against the stand-in server. */
class CharacterCreationTest {

    /**
     * Names the tests create, spelled the capitalised way they are saved; they are removed before
     * and after each test so a rerun can create them again.
     */
    private static final List<String> CREATED = List.of("Ann", "Bobo", "Cid");

    private final MainGame game = GdxTestApp.start();
    private StandInServer server;

    @BeforeEach
    void startServer() throws IOException {
        server = GdxTestApp.serve();
        onGl(() -> {
            // World 200 is treated as the world already handed over; the first test relies on
            // typing a different one.
            game.settings.setGameServerWorld(200);
            game.settings.getCharacters().removeIf(c -> CREATED.contains(c.name));
        });
    }

    @AfterEach
    void stopServer() {
        game.getBridge().getConnectionManager().disconnect();
        game.getBridge().getSessionManager().disconnect();
        server.stop();
        onGl(() -> {
            game.settings.getCharacters().removeIf(c -> CREATED.contains(c.name));
            // Written to disk because saved reads the stored settings, not the ones in memory.
            ConfigManager.save(game.settings);
            // Puts the list screen back so the next openForm finds CharacterSelectScreen2.
            game.setScreen(new CharacterSelectScreen2(game));
        });
    }

    /** Create Character → a vocation tile → OK → the form. */
    private CreateCharacterScreen openForm(int tile) {
        awaitScreen(CharacterSelectScreen2.class);
        press(tr("Create Character"));
        slidesIn(CharacterSelectScreen.class);
        CharacterSelectScreen select = onGl(() -> (CharacterSelectScreen) game.getScreen());
        // The tile index picks vocation and gender: in these tests tile 0 is saved as warrior/male
        // and tile 3 as wizard/female.
        press(select.vocationButtons.get(tile));
        press(tr("id_ok"));
        slidesIn(CreateCharacterScreen.class);
        // the packs come meanwhile, as while a user types
        waitUntil(() -> Assets.iconLoader != null, 20000);
        // Reads the current screen through onGl, as the fields are also set there.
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
        press(tr("id_start_game"));
    }

    /**
     * True only when one stored character matches all four fields, which shows the character was
     * written to the settings and not just shown.
     */
    private boolean saved(String name, int world, String vocation, String gender) {
        return GdxTestApp.savedSettings().getCharacters().stream().anyMatch(c -> c.name.equals(name) && c.worldNr == world
                && c.vocation.equals(vocation) && c.gender.equals(gender));
    }

    @Test
    void newCharacterOnAnotherWorldIsCreatedSavedAndEntersTheWorld() {
        // Cleared first, so the login screen found after the server stops can only have been left
        // by the creation path.
        onGl(() -> game.setActiveScreen(null));
        CreateCharacterScreen form = openForm(3);
        // world 12 is not the one handed over (200): the first Start asks for its hand-over
        submit(form, "ann", "secret9", "secret9", "12");
        // Start is pressed again only after the settings have switched to world 12, because the
        // second press is the one that creates the character.
        waitUntil(() -> game.settings.getGameServerWorld() == 12, 10000);
        press(tr("id_start_game"));
        awaitWorld();
        // The name was typed as "ann" and is expected back capitalised.
        assertTrue(saved("Ann", 12, "wizard", "female"));
        // the creation path leaves an active login screen for a lost connection
        server.stop();
        awaitScreen(LoginScreen.class);
        await(tr("id_connection_to_game_server_lost"));
    }

    @Test
    void formChecksShowTheirMessageAndSendNothing() {
        // A marker username that must still be there after all five rejected submissions.
        onGl(() -> game.settings.setUsername("unsent"));
        CreateCharacterScreen form = openForm(0);
        // Each row holds name, password, repeat, world and the expected popup: an empty name, a
        // two-letter name, a five-character password, a repeat that differs, and an empty world.
        // The password message is compared as literal English, not through tr.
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
        // The form is still the current screen after every rejection.
        assertTrue(game.getScreen() == form);
    }

    @Test
    void takenNameOpensProposalsAndThePickedOneIsCreated() {
        CreateCharacterScreen form = openForm(0);
        submit(form, "bob", "secret9", "secret9", "200");
        // "bob" is taken on the server, so Start opens the name proposals instead of entering the
        // world.
        slidesIn(NameProposalScreen.class);
        press("Bobo");
        awaitScreen(CreateCharacterScreen.class);
        // Choosing a proposal returns to the same form with that name filled in, and Start then
        // works without refilling the passwords.
        assertEquals("Bobo", onGl(() -> form.nameField.getText()));
        press(tr("id_start_game"));
        awaitWorld();
        assertTrue(saved("Bobo", 200, "warrior", "male"));
    }

    @Test
    void createdCharacterLogsInLaterFromTheList() {
        // Uses tile 1. The later login types "Cid" as it was saved, not the lower-case name typed
        // into the form.
        submit(openForm(1), "cid", "secret9", "secret9", "200");
        awaitWorld();
        GdxTestApp.leaveWorld();
        GdxTestApp.play("Cid", "secret9");
        awaitWorld();
    }
}
