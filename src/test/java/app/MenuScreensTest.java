package app;

import static app.GdxTestApp.*;
import static org.junit.jupiter.api.Assertions.*;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;
import org.junit.jupiter.api.Test;

/** The menu-screen jobs, driven through the real window as a user drives them. */
class MenuScreensTest {

    private final MainGame game = start();

    private String tr(String id) {
        return onGl(() -> Assets.translate(game.settings.getLanguage(), id));
    }

    /** What the next start would load. */
    private GameSettings restart() {
        return onGl(() -> {
            GameSettings s = new GameSettings();
            ConfigManager.load(s);
            return s;
        });
    }

    private void home() {
        onGl(() -> game.setScreen(new CharacterSelectScreen2(game)));
    }

    private void waitScreen(Class<?> type) {
        waitUntil(() -> type.isInstance(game.getScreen()), 5000);
    }

    /** Waits until an actor matches (or, with present false, until none does). */
    private Actor await(Predicate<Actor> p, boolean present) {
        long end = System.currentTimeMillis() + 5000;
        Actor a;
        while (((a = find(p)) != null) != present) {
            if (System.currentTimeMillis() > end) fail("not " + (present ? "shown" : "gone") + " in time");
            sleep(20);
        }
        return a;
    }

    private Actor await(String text) {
        return await(text(text), true);
    }

    /** The popup lays out each word in a label of its own. */
    private void awaitPopup(String text) {
        await(a -> a == PopupMessage.currentPopup && text.equals(labels(a, new StringBuilder()).toString()), true);
    }

    private static StringBuilder labels(Actor a, StringBuilder sb) {
        if (a instanceof Label) sb.append(((Label) a).getText());
        if (a instanceof Group) for (Actor c : ((Group) a).getChildren()) labels(c, sb);
        return sb;
    }

    /**
     * Waits until the actor stands still (the stage drops touches outside the window, as during a
     * slide-in), scrolls it into view when it sits in a scroll pane, then clicks it.
     */
    private void press(Actor a) {
        assertNotNull(a);
        waitUntil(() -> {
            for (Actor p = a; p != null; p = p.getParent()) if (p.hasActions()) return false;
            return true;
        }, 5000);
        onGl(() -> {
            for (Group p = a.getParent(); p != null; p = p.getParent()) {
                if (p instanceof ScrollPane) {
                    ScrollPane sp = (ScrollPane) p;
                    Vector2 v = a.localToAscendantCoordinates(sp.getActor(), new Vector2());
                    sp.scrollTo(v.x, v.y, a.getWidth(), a.getHeight());
                    sp.updateVisualScroll();
                }
            }
        });
        sleep(100);
        click(a);
    }

    private void press(String text) {
        press(await(text));
    }

    /** The first actor of the type in the same row as the actor. */
    private static <T extends Actor> T inRow(Actor a, Class<T> type) {
        for (Actor c : a.getParent().getChildren()) if (type.isInstance(c)) return type.cast(c);
        return null;
    }

    private Actor imageButton(Supplier<Texture> image) {
        return find(a -> a instanceof ImageButton && ((ImageButton) a).getStyle().imageUp instanceof TextureRegionDrawable
                && ((TextureRegionDrawable) ((ImageButton) a).getStyle().imageUp).getRegion().getTexture() == image.get());
    }

    @Test
    void characterListOpensAndEscapeSlidesOutAndQuits() {
        home();
        assertNotNull(find(text(tr("id_new_game_vocation"))));
        // Esc ends in Application.exit; a recording Application keeps the shared window alive.
        AtomicBoolean exited = new AtomicBoolean();
        onGl(() -> {
            Application real = Gdx.app;
            Gdx.app = (Application) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Application.class},
                    (p, m, args) -> {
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
        assertFalse(exited.get(), "quits only after the slide");
        waitUntil(exited::get, 3000);
    }

    @Test
    void addSelectAndDeleteCharacter() {
        onGl(() -> game.settings.getCharacters().removeIf(c -> c.name.equals("Tester")));
        home();
        press(tr("id_add_character_name"));
        waitScreen(CharacterCreateScreen.class);
        CharacterCreateScreen add = onGl(() -> (CharacterCreateScreen) game.getScreen());

        press(tr("id_save"));
        awaitPopup(tr("id_name_empty"));
        press(add.nameField);
        type("Tester");
        press(tr("id_save"));
        awaitPopup(tr("id_invalid_world"));
        press(add.worldField);
        type("7");
        press(tr("id_save"));
        waitScreen(PasswordScreen.class);
        assertTrue(restart().getCharacters().stream().anyMatch(c -> c.name.equals("Tester") && c.worldNr == 7));

        // The same name on the same world is refused.
        key(Keys.ESCAPE);
        waitScreen(CharacterSelectScreen2.class);
        press(tr("id_add_character_name"));
        waitScreen(CharacterCreateScreen.class);
        CharacterCreateScreen again = onGl(() -> (CharacterCreateScreen) game.getScreen());
        press(again.nameField);
        type("tester");
        press(again.worldField);
        type("7");
        press(tr("id_save"));
        awaitPopup(tr("id_character_already_exist"));

        home();
        Actor name = find(text("Tester"));
        press(name);
        Actor row = name.getParent().getParent();
        assertTrue(onGl(() -> ((com.badlogic.gdx.scenes.scene2d.ui.Button) row).isChecked()));
        press(inRow(name.getParent(), ImageButton.class));
        waitScreen(ConfirmDialog.class);
        press(tr("id_ok"));
        waitScreen(CharacterSelectScreen2.class);
        await(text("Tester"), false);
        assertFalse(restart().getCharacters().stream().anyMatch(c -> c.name.equals("Tester")));
    }

    @Test
    void flagCyclesLanguagesAndTheChoiceIsKept() {
        home();
        String[] cycle = {"en", "de", "ms", "pt"};
        Set<String> headers = new HashSet<>();
        for (int i = 0; i < 4; i++) {
            String before = onGl(() -> game.settings.getLanguage());
            press(imageButton(() -> before.equals("de") ? Assets.flagDe : before.equals("ms") ? Assets.flagMs
                    : before.equals("pt") ? Assets.flagPt : Assets.flagEn));
            String now = onGl(() -> game.settings.getLanguage());
            assertEquals(cycle[(List.of(cycle).indexOf(before) + 1) % 4], now);
            String header = tr("id_new_game_vocation");
            headers.add(header);
            assertNotNull(find(text(header)), now);
            assertEquals(now, restart().getLanguage());
        }
        assertEquals(4, headers.size(), "each language has its own texts");
    }

    @Test
    void optionsTogglesSlidersSaveBackAndAbout() {
        onGl(() -> {
            game.settings.setSfxVolume(0.2f);
            game.settings.setAmbientVolume(0.2f);
        });
        home();
        press(imageButton(() -> Assets.settings_idle));
        waitScreen(OptionsScreen.class);

        String[] toggles = {"Show FPS", "Circular HP/MP Bar", "Quest Indicator", "Show Creature Levels"};
        List<BooleanSupplier> values = List.of(game.settings::isShowFps, game.settings::isCircularBar,
                game.settings::isQuestIndicator, game.settings::isShowCreatureLevels);
        List<Boolean> before = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            BooleanSupplier v = values.get(i);
            before.add(onGl(v::getAsBoolean));
            press(inRow(find(text(toggles[i])), ImageButton.class));
            assertEquals(!before.get(i), onGl(v::getAsBoolean), toggles[i]);
        }
        press(inRow(find(text(tr("id_sound_effect_volume"))), Slider.class));
        press(inRow(find(text(tr("id_ambient_volume"))), Slider.class));
        assertEquals(0.5f, onGl(() -> game.settings.getSfxVolume()), 0.05f);
        assertEquals(0.5f, onGl(() -> game.settings.getAmbientVolume()), 0.05f);

        press(tr("id_save"));
        waitScreen(CharacterSelectScreen2.class);
        GameSettings saved = restart();
        assertEquals(!before.get(1), saved.isCircularBar());
        assertEquals(!before.get(2), saved.isQuestIndicator());
        assertEquals(!before.get(3), saved.isShowCreatureLevels());
        assertEquals(0.5f, saved.getSfxVolume(), 0.05f);
        assertEquals(0.5f, saved.getAmbientVolume(), 0.05f);

        press(imageButton(() -> Assets.settings_idle));
        waitScreen(OptionsScreen.class);
        press(imageButton(() -> Assets.backTexture));
        waitScreen(CharacterSelectScreen2.class);

        press(imageButton(() -> Assets.settings_idle));
        waitScreen(OptionsScreen.class);
        press(tr("id_about"));
        waitScreen(ConfirmDialog.class);
        assertNotNull(find(text(tr("id_copyright_cipsoft"))));
        press(tr("id_ok"));
        waitScreen(CharacterSelectScreen2.class);
    }

    @Test
    void resolutionEntriesResizeTheWindowAndAreKept() {
        onGl(() -> game.setScreen(SettingsScreens.buildOptionsScreen(game)));
        for (String size : new String[] {"640 x 360", "1468 x 918", "Recommended"}) {
            press("Resolution");
            await("Choose:");
            Actor entry = find(a -> a instanceof TextButton && ((TextButton) a).getText().toString().startsWith(size));
            String[] wh = onGl(() -> ((TextButton) entry).getText().toString()).replaceAll("[^0-9 ]", "").trim().split(" +");
            press(entry);
            int w = Integer.parseInt(wh[0]), h = Integer.parseInt(wh[wh.length - 1]);
            waitUntil(() -> Gdx.graphics.getWidth() == w && Gdx.graphics.getHeight() == h, 5000);
            await(tr("id_options"));
            GameSettings saved = restart();
            assertEquals(w + "x" + h, saved.getWindowWidth() + "x" + saved.getWindowHeight());
            assertEquals(size.startsWith("640") ? 37 : 64, saved.getSpriteSize());
        }
    }

    @Test
    void controlsRebindEscapeAndResetDefaults() {
        onGl(() -> game.setScreen(SettingsScreens.buildControlsScreen(game)));
        press("Chat: [" + onGl(() -> KeyBindings.getKeyName(KeyAction.CHAT)) + "]");
        await("Press a key for Chat");
        key(Keys.K);
        await("Chat: [K]");
        assertEquals(Keys.K, onGl(() -> Gdx.app.getPreferences("jtme_keybinds").getInteger("CHAT")));

        press("Chat: [K]");
        await("Press a key for Chat");
        key(Keys.ESCAPE);
        await(text("Press a key for Chat"), false);
        assertEquals(Keys.K, onGl(() -> KeyBindings.getKey(KeyAction.CHAT)));

        press("Reset Defaults");
        await("Chat: [Enter]");
        assertEquals(Keys.ENTER, onGl(() -> Gdx.app.getPreferences("jtme_keybinds").getInteger("CHAT")));
    }

    @Test
    void uncaughtErrorShowsCrashScreenAndWritesReport() throws Exception {
        try {
            onGl(() -> game.setScreen(new ScreenAdapter() {
                @Override
                public void render(float delta) {
                    throw new IllegalStateException("menu test crash");
                }
            }));
            waitScreen(CrashScreen.class);
            assertNotNull(find(text("An unexpected error occurred")));
            boolean written = onGl(() -> {
                for (FileHandle f : Gdx.files.local("crashes").list(".log"))
                    if (f.readString("UTF-8").contains("menu test crash")) return true;
                return false;
            });
            assertTrue(written);
        } finally {
            // Only the first crash of a run is handled; later ones end the process.
            java.lang.reflect.Field f = CrashHandler.class.getDeclaredField("handlingCrash");
            f.setAccessible(true);
            ((AtomicBoolean) f.get(null)).set(false);
        }
    }
}
