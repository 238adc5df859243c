/*
 * Drives the menu screens of the running game through its real window, as a user would. Each test
 * sets or reaches a screen on the GL thread, presses buttons and keys, waits for the next screen,
 * then checks both the live settings and the saved ones. The helpers below find actors by their
 * row or by the exact texture object on an image button. One test instead starts the desktop
 * launcher in a JVM of its own. Another makes a screen throw so the crash handler runs, then
 * resets that handler's private flag.
 */
package app;

import static app.GdxTestApp.*;
import static org.junit.jupiter.api.Assertions.*;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The menu-screen jobs, driven through the real window as a user drives them. */
class MenuScreensTest {

    /**
     * Each test instance gets its MainGame from GdxTestApp.start(); every screen change below goes
     * through onGl so it runs on the render thread.
     */
    private final MainGame game = start();

    /**
     * Puts a fresh character list in place, so a test does not depend on the screen an earlier
     * test left behind.
     */
    private void home() {
        onGl(() -> game.setScreen(new CharacterSelectScreen2(game)));
    }

    /** The first actor of the type in the same row as the actor. */
    private static <T extends Actor> T inRow(Actor a, Class<T> type) {
        // Walks the children of a's parent in order, so a itself is a candidate and the first
        // match wins; returns null when no sibling has the type.
        for (Actor c : a.getParent().getChildren()) if (type.isInstance(c)) return type.cast(c);
        return null;
    }

    /**
     * Matches on texture identity (==), not equality, so only a button drawn from that exact
     * Assets texture qualifies. The supplier is read inside the search, after the screen has been
     * built.
     */
    private Actor imageButton(Supplier<Texture> image) {
        return find(a -> a instanceof ImageButton && ((ImageButton) a).getStyle().imageUp instanceof TextureRegionDrawable
                && ((TextureRegionDrawable) ((ImageButton) a).getStyle().imageUp).getRegion().getTexture() == image.get());
    }

    @Test
    void characterListOpensAndEscapeSlidesOutAndQuits() {
        home();
        slidesIn(CharacterSelectScreen2.class);
        assertNotNull(find(text(tr("id_new_game_vocation"))));
        // Esc ends in Application.exit; a recording Application keeps the shared window alive.
        AtomicBoolean exited = new AtomicBoolean();
        // The swap of Gdx.app and the key press run together on the GL thread, so no frame can see
        // the proxy outside this block.
        onGl(() -> {
            Application real = Gdx.app;
            Gdx.app = (Application) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Application.class},
                    (p, m, args) -> {
                        // Only exit is intercepted and answered with null; every other Application
                        // method is forwarded unchanged to the real instance.
                        if (m.getName().equals("exit")) exited.set(true);
                        else return m.invoke(real, args);
                        return null;
                    });
            try {
                Gdx.input.getInputProcessor().keyDown(Keys.ESCAPE);
            } finally {
                Gdx.app = real;
            }
        });
        // Right after keyDown returns, exit must not have been called yet; it must then arrive
        // within 3000 ms, once the list has slid out.
        assertFalse(exited.get(), "quits only after the slide");
        waitUntil(exited::get, 3000);
    }

    /** The desktop start in a JVM of its own: Esc on the list ends it with status 0 and no crash report. */
    @Test
    void escapeOnTheListQuitsWithoutACrashReport(@TempDir Path dir) throws Exception {
        // Reuses this JVM's java binary and class path, and points user.home and the working
        // directory at the temp dir. Any crashes folder the client writes therefore lands inside
        // dir, where the test looks for it.
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.home=" + dir, "-cp", System.getProperty("java.class.path"), QuitOnEscape.class.getName())
                .directory(dir.toFile()).inheritIO().start();
        // waitFor returns false on timeout, so a client that hangs fails here instead of blocking
        // the test run.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS), "the client did not end");
        assertEquals(0, p.exitValue());
        assertFalse(Files.exists(dir.resolve("crashes")), "a crash report was written");
    }

    /** DesktopLauncher's start, with Esc pressed once the character list takes the input. */
    public static final class QuitOnEscape {
        public static void main(String[] args) {
            Thread esc = new Thread(() -> {
                while (Gdx.app == null || Gdx.input == null || Gdx.input.getInputProcessor() == null) sleep(50);
                // postRunnable hands the key press to the render thread instead of calling the
                // input processor from this helper thread.
                Gdx.app.postRunnable(() -> Gdx.input.getInputProcessor().keyDown(Keys.ESCAPE));
            });
            // As a daemon, this thread cannot keep the JVM alive if the launcher ends first.
            esc.setDaemon(true);
            esc.start();
            DesktopLauncher.main(args);
        }
    }

    @Test
    void addSelectAndDeleteCharacter() {
        // Removes a Tester left by an earlier run, so the first save below is not refused as a
        // duplicate.
        onGl(() -> game.settings.getCharacters().removeIf(c -> c.name.equals("Tester")));
        home();
        press(tr("id_add_character_name"));
        slidesIn(CharacterCreateScreen.class);
        CharacterCreateScreen add = onGl(() -> (CharacterCreateScreen) game.getScreen());

        // Checks run in order: an empty name is refused first, then a missing world number, and
        // only then does the save lead on to the password screen.
        press(tr("id_save"));
        awaitPopup(tr("id_name_empty"));
        press(add.nameField);
        type("Tester");
        press(tr("id_save"));
        awaitPopup(tr("id_invalid_world"));
        press(add.worldField);
        type("7");
        press(tr("id_save"));
        slidesIn(PasswordScreen.class);
        assertTrue(savedSettings().getCharacters().stream().anyMatch(c -> c.name.equals("Tester") && c.worldNr == 7));

        // The same name on the same world is refused.
        key(Keys.ESCAPE);
        awaitScreen(CharacterSelectScreen2.class);
        press(tr("id_add_character_name"));
        awaitScreen(CharacterCreateScreen.class);
        CharacterCreateScreen again = onGl(() -> (CharacterCreateScreen) game.getScreen());
        press(again.nameField);
        // Lowercase "tester" against the stored "Tester" is expected to be refused too, so the
        // duplicate check ignores letter case.
        type("tester");
        press(again.worldField);
        type("7");
        press(tr("id_save"));
        awaitPopup(tr("id_character_already_exist"));

        home();
        Actor name = find(text("Tester"));
        press(name);
        // The name label sits two levels under the row button; pressing the label must leave that
        // row checked.
        Actor row = name.getParent().getParent();
        assertTrue(onGl(() -> ((com.badlogic.gdx.scenes.scene2d.ui.Button) row).isChecked()));
        // The delete button is the ImageButton among the siblings of the label's parent.
        press(inRow(name.getParent(), ImageButton.class));
        awaitScreen(ConfirmDialog.class);
        press(tr("id_ok"));
        awaitScreen(CharacterSelectScreen2.class);
        // Waits for the list to lose the row before reading the saved settings, so the assertion
        // does not race the rebuild.
        waitUntil(() -> find(text("Tester")) == null, 5000);
        assertFalse(savedSettings().getCharacters().stream().anyMatch(c -> c.name.equals("Tester")));
    }

    @Test
    void flagCyclesLanguagesAndTheChoiceIsKept() {
        home();
        String[] cycle = {"en", "de", "ms", "pt"};
        Set<String> headers = new HashSet<>();
        for (int i = 0; i < 4; i++) {
            String before = onGl(() -> game.settings.getLanguage());
            // Presses the flag of the current language; any code other than de, ms or pt maps to
            // the English flag.
            press(imageButton(() -> before.equals("de") ? Assets.flagDe : before.equals("ms") ? Assets.flagMs
                    : before.equals("pt") ? Assets.flagPt : Assets.flagEn));
            String now = onGl(() -> game.settings.getLanguage());
            // Expects the next code in the cycle. For example, before = "pt" has index 3, (3 + 1)
            // % 4 = 0, so "en" is expected; a code not in the list gives index -1 and also expects
            // "en".
            assertEquals(cycle[(List.of(cycle).indexOf(before) + 1) % 4], now);
            String header = tr("id_new_game_vocation");
            headers.add(header);
            assertNotNull(find(text(header)), now);
            assertEquals(now, savedSettings().getLanguage());
        }
        // Four distinct headers show that tr returned a different text after each switch.
        assertEquals(4, headers.size(), "each language has its own texts");
    }

    @Test
    void optionsTogglesSlidersSaveBackAndAbout() {
        // Volumes start at 0.2, so a slider press that sets them to about 0.5 is a visible change.
        onGl(() -> {
            game.settings.setSfxVolume(0.2f);
            game.settings.setAmbientVolume(0.2f);
        });
        home();
        press(imageButton(() -> Assets.settings_idle));
        slidesIn(OptionsScreen.class);

        String[] toggles = {"Show FPS", "Circular HP/MP Bar", "Quest Indicator", "Show Creature Levels"};
        List<BooleanSupplier> values = List.of(game.settings::isShowFps, game.settings::isCircularBar,
                game.settings::isQuestIndicator, game.settings::isShowCreatureLevels);
        List<Boolean> before = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            BooleanSupplier v = values.get(i);
            before.add(onGl(v::getAsBoolean));
            // Each toggle is the ImageButton in the same row as its label, and one press must flip
            // the setting.
            press(inRow(find(text(toggles[i])), ImageButton.class));
            assertEquals(!before.get(i), onGl(v::getAsBoolean), toggles[i]);
        }
        press(inRow(find(text(tr("id_sound_effect_volume"))), Slider.class));
        press(inRow(find(text(tr("id_ambient_volume"))), Slider.class));
        assertEquals(0.5f, onGl(() -> game.settings.getSfxVolume()), 0.05f);
        assertEquals(0.5f, onGl(() -> game.settings.getAmbientVolume()), 0.05f);

        press(tr("id_save"));
        awaitScreen(CharacterSelectScreen2.class);
        GameSettings saved = savedSettings();
        assertEquals(!before.get(1), saved.isCircularBar());
        assertEquals(!before.get(2), saved.isQuestIndicator());
        assertEquals(!before.get(3), saved.isShowCreatureLevels());
        assertEquals(0.5f, saved.getSfxVolume(), 0.05f);
        assertEquals(0.5f, saved.getAmbientVolume(), 0.05f);

        press(imageButton(() -> Assets.settings_idle));
        awaitScreen(OptionsScreen.class);
        // Back returns to the character list.
        press(imageButton(() -> Assets.backTexture));
        awaitScreen(CharacterSelectScreen2.class);

        press(imageButton(() -> Assets.settings_idle));
        awaitScreen(OptionsScreen.class);
        press(tr("id_about"));
        awaitScreen(ConfirmDialog.class);
        assertNotNull(find(text(tr("id_copyright_cipsoft"))));
        press(tr("id_ok"));
        awaitScreen(CharacterSelectScreen2.class);
    }

    @Test
    void resolutionEntriesResizeTheWindowAndAreKept() {
        onGl(() -> game.setScreen(SettingsScreens.buildOptionsScreen(game)));
        for (String size : new String[] {"640 x 360", "1468 x 918", "Recommended"}) {
            press("Resolution");
            await("Choose:");
            Actor entry = find(a -> a instanceof TextButton && ((TextButton) a).getText().toString().startsWith(size));
            // Keeps only digits and spaces, then splits on runs of spaces. For example, "640 x
            // 360" becomes ["640", "360"]; the first and last numbers are width and height, which
            // also handles the Recommended entry's extra text.
            String[] wh = onGl(() -> ((TextButton) entry).getText().toString()).replaceAll("[^0-9 ]", "").trim().split(" +");
            press(entry);
            int w = Integer.parseInt(wh[0]), h = Integer.parseInt(wh[wh.length - 1]);
            waitUntil(() -> Gdx.graphics.getWidth() == w && Gdx.graphics.getHeight() == h, 5000);
            await(tr("id_options"));
            GameSettings saved = savedSettings();
            assertEquals(w + "x" + h, saved.getWindowWidth() + "x" + saved.getWindowHeight());
            // The 640 x 360 entry is expected to save a sprite size of 37, and the other entries
            // 64.
            assertEquals(size.startsWith("640") ? 37 : 64, saved.getSpriteSize());
        }
    }

    @Test
    void controlsRebindEscapeAndResetDefaults() {
        onGl(() -> game.setScreen(SettingsScreens.buildControlsScreen(game)));
        // The button label is built from the current key name, so the test works whatever CHAT is
        // bound to at the start.
        press("Chat: [" + onGl(() -> KeyBindings.getKeyName(KeyAction.CHAT)) + "]");
        await("Press a key for Chat");
        key(Keys.K);
        await("Chat: [K]");
        // The new binding is stored at once under CHAT in the jtme_keybinds preferences, not only
        // when the screen is left.
        assertEquals(Keys.K, onGl(() -> Gdx.app.getPreferences("jtme_keybinds").getInteger("CHAT")));

        press("Chat: [K]");
        await("Press a key for Chat");
        key(Keys.ESCAPE);
        waitUntil(() -> find(text("Press a key for Chat")) == null, 5000);
        // Escape while waiting for a key cancels the capture and keeps the K binding.
        assertEquals(Keys.K, onGl(() -> KeyBindings.getKey(KeyAction.CHAT)));

        press("Reset Defaults");
        await("Chat: [Enter]");
        assertEquals(Keys.ENTER, onGl(() -> Gdx.app.getPreferences("jtme_keybinds").getInteger("CHAT")));
    }

    @Test
    void uncaughtErrorShowsCrashScreenAndWritesReport() throws Exception {
        try {
            // A screen whose render throws on its first frame sends the exception to the game's
            // uncaught-error handling.
            onGl(() -> game.setScreen(new ScreenAdapter() {
                @Override
                public void render(float delta) {
                    throw new IllegalStateException("menu test crash");
                }
            }));
            awaitScreen(CrashScreen.class);
            assertNotNull(find(text("An unexpected error occurred")));
            // Reads the crashes directory on the GL thread and accepts any .log file that holds
            // this test's message, so reports left by other crashes do not matter.
            boolean written = onGl(() -> {
                for (FileHandle f : Gdx.files.local("crashes").list(".log"))
                    if (f.readString("UTF-8").contains("menu test crash")) return true;
                return false;
            });
            assertTrue(written);
        } finally {
            // Only the first crash of a run is handled; later ones end the process.
            java.lang.reflect.Field f = CrashHandler.class.getDeclaredField("handlingCrash");
            // setAccessible is needed because the flag is a private static field; resetting it
            // lets a later crash in the same JVM be handled again.
            f.setAccessible(true);
            ((AtomicBoolean) f.get(null)).set(false);
        }
    }
}
