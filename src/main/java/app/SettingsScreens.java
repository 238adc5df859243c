/*
 * Static factories assemble the settings menus as OptionsScreen instances from MenuEntry lists,
 * plus confirm dialogs reached from the menus. Each callback navigates by building a fresh screen
 * and passing it to game.setScreen, so labels and states are read again from the settings and key
 * bindings on every visit. Settings changes go into game.settings and are written with
 * ConfigManager.save, either at once, on slider release, or through the Save entry.
 */
package app;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Event;
import com.badlogic.gdx.scenes.scene2d.EventListener;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.Align;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jtme.game.ui.KeybindDialog;

public class SettingsScreens {
	private final MainGame game;

	private SettingsScreens(MainGame game) {
		this.game = game;
	}

	// === основной экран настроек ===
	public static OptionsScreen buildOptionsScreen(MainGame game) {
		List<MenuEntry> listItems = new ArrayList<>();

		// Show FPS only updates the in-memory setting; unlike the toggles below, it is written
		// only by Save or a later save.
		listItems.add(new ToggleEntry("Show FPS", game.settings.isShowFps(), (Boolean v) -> {
			game.settings.setShowFps(v);
		}));
		listItems.add(new ToggleEntry("Circular HP/MP Bar", game.settings.isCircularBar(), (Boolean v) -> {
			game.settings.setCircularBar(v);
			ConfigManager.save(game.settings);
		}));
		listItems.add(new ToggleEntry("Quest Indicator", game.settings.isQuestIndicator(), (Boolean v) -> {
			game.settings.setQuestIndicator(v);
			ConfigManager.save(game.settings);
		}));
		listItems.add(new ToggleEntry("Show Creature Levels", game.settings.isShowCreatureLevels(), (Boolean v) -> {
			game.settings.setShowCreatureLevels(v);
			ConfigManager.save(game.settings);
		}));

		// пункт — Controls / Keybinds
		listItems.add(new MenuEntry("Controls / Keybinds", () -> {
			game.setScreen(SettingsScreens.buildControlsScreen(game));
		}));

		// === разрешения ===
		List<ResolutionOption> options = List.of(
				new ResolutionOption(new Vector2(640, 360), 37),
				new ResolutionOption(new Vector2(1468, 918), 64)
		);
		listItems.add(new ResolutionItem(game, options));
		listItems.add(new MenuEntry(Assets.translate(game.getSettings().getLanguage(), "id_about"), () -> {
			// The About dialog's OK leads to the character select screen, not back to this menu.
			game.setScreen(SettingsScreens.buildAboutDialog(game));
		}));

		// OptionsScreen sorts this footer list: the id_back entry becomes the header back button,
		// the two SliderItems become slider rows in the list, and the id_save entry becomes a
		// highlighted footer button.
		List<MenuEntry> footerItems = List.of(
				new MenuEntry(Assets.translate(game.getSettings().getLanguage(), "id_back"), () -> {
					game.setScreen(new CharacterSelectScreen2(game));
				}),
				new SliderItem(Assets.translate(game.getSettings().getLanguage(), "id_sound_effect_volume"), 0f, 1f, 0.01f,
						() -> game.settings.getSfxVolume(),
						v -> {
							// Each drag step updates the setting and the live volume; the file is
							// saved only when the slider is released.
							game.settings.setSfxVolume(v);
							AudioManager.setSfxVolume(v);
						},
						() -> ConfigManager.save(game.settings)
				),
				new SliderItem(Assets.translate(game.getSettings().getLanguage(), "id_ambient_volume"), 0f, 1f, 0.01f,
						() -> game.settings.getAmbientVolume(),
						v -> {
							game.settings.setAmbientVolume(v);
							AudioManager.setMusicVolume(v);
						},
						() -> ConfigManager.save(game.settings)
				),
				new MenuEntry(Assets.translate(game.getSettings().getLanguage(), "id_save"), () -> {
					// Save writes the settings and then returns to character select; Back goes to
					// the same screen without an explicit save.
					ConfigManager.save(game.settings);
					game.setScreen(new CharacterSelectScreen2(game));
				})
		);

		// The title uses id_options and the subtitle id_name; list labels are left-aligned.
		return new OptionsScreen(game, Assets.translate(game.getSettings().getLanguage(), "id_options"), Assets.translate(game.getSettings().getLanguage(), "id_name"), listItems, footerItems, Align.left);
	}

	public static OptionsScreen buildControlsScreen(MainGame game) {
		List<MenuEntry> listItems = new ArrayList<>();

		// Each label reads the current binding when the screen is built, which is why every change
		// below rebuilds this screen.
		for (KeyAction action : KeyAction.values()) {
			String name = action.getName();
			String keyName = KeyBindings.getKeyName(action);

			listItems.add(new MenuEntry(name + ": [" + keyName + "]", () -> {
				// The dialog needs the current OptionsScreen's stage; if the current screen is
				// anything else, nothing opens.
				Stage stage = game.getScreen() instanceof OptionsScreen ? ((OptionsScreen) game.getScreen()).getStage() : null;
				if (stage != null) {
					// Rebuilding in the dialog's callback refreshes the [key] labels.
					new KeybindDialog(stage, action, () -> {
						game.setScreen(SettingsScreens.buildControlsScreen(game));
					});
				}
			}));
		}
		// Resets all bindings, then rebuilds the screen so every label shows its default key.
		listItems.add(new MenuEntry("Reset Defaults", () -> {
			KeyBindings.resetBindings();
			game.setScreen(SettingsScreens.buildControlsScreen(game));
		}));

		List<MenuEntry> footerItems = Collections.singletonList(
				new MenuEntry(Assets.translate(game.getSettings().getLanguage(), "id_back"), () -> {
					game.setScreen(SettingsScreens.buildOptionsScreen(game));
				})
		);

		return new OptionsScreen(game, "Controls", "Select action to rebind", listItems, footerItems, Align.left);
	}

	// === экран выбора разрешения ===
	public static OptionsScreen buildResolutionScreen(MainGame game, List<ResolutionOption> options) {
		List<MenuEntry> listItems = new ArrayList<>();
		for (ResolutionOption opt : options) {
			// The vector sizes are truncated to whole pixels, e.g. 1468.0 x 918.0 becomes 1468 x
			// 918.
			final int w = (int) opt.size.x;
			final int h = (int) opt.size.y;
			final int spriteSize = opt.spriteSize;

			listItems.add(new MenuEntry(w + " x " + h, () -> {
				// The old sprite size is kept so textures reload only when the option changes it;
				// e.g. picking 640 x 360 (37) while 64 is set clears the caches and reloads, while
				// picking an option with the current size skips the reload.
				int oldSpriteSize = game.settings.getSpriteSize();
				Gdx.graphics.setWindowedMode(w, h);
				LayoutUtils.setWindowSizeLimits(w, h);
				Gdx.graphics.setWindowedMode(w, h);

				game.settings.setWindowWidth(w);
				game.settings.setWindowHeight(h);
				game.settings.setSpriteSize(spriteSize);
				game.settings.applyResolution(w, h, 3);
				ConfigManager.save(game.settings);
				// The reload runs after the new sprite size is stored and saved, so queueTextures
				// and setupTextures read the updated settings.
				if (oldSpriteSize != spriteSize) {
					// сброс кэша и перезагрузка текстур
					Assets.clearLocalCache();
					Assets.getManager().clear();
					Assets.queueTextures(game.getSettings());
					Assets.setupTextures(game.getSettings());
				}

				// A fresh options screen is built so it picks up the new window size and textures.
				game.setScreen(SettingsScreens.buildOptionsScreen(game));
			}));
		}

		// Computed once when this screen is built, for sprite size 64 and a 16:9 aspect; the label
		// and the action share the same values.
		Vector2 recommended = LayoutUtils.computeViewportSize(64, 0.9f, 16f / 9f);
		String recLabel = "Recommended (" + (int) recommended.x + " x " + (int) recommended.y + ")";

		listItems.add(new MenuEntry(recLabel, () -> {
			int oldSpriteSize = game.settings.getSpriteSize();
			// Always uses sprite size 64, so textures reload only when the current size differs
			// from 64.
			final int sprite = 64;
			final int w = (int) recommended.x;
			final int h = (int) recommended.y;

			Gdx.graphics.setWindowedMode(w, h);
			LayoutUtils.setWindowSizeLimits(w, h);

			Gdx.graphics.setWindowedMode(w, h);
			game.settings.setWindowWidth(w);
			game.settings.setWindowHeight(h);
			game.settings.setSpriteSize(sprite);
			game.settings.applyResolution(w, h, 3);

			ConfigManager.save(game.settings);
			if (oldSpriteSize != sprite) {
				Assets.clearLocalCache();
				Assets.getManager().clear();
				Assets.queueTextures(game.getSettings());
				Assets.setupTextures(game.getSettings());
			}

			game.setScreen(SettingsScreens.buildOptionsScreen(game));
		}));

		List<MenuEntry> footerItems = Collections.singletonList(
				new MenuEntry(Assets.translate(game.getSettings().getLanguage(), "id_back"), () -> {
					game.setScreen(SettingsScreens.buildOptionsScreen(game));
				})
		);

		// List items here are centred, unlike the left-aligned menus above.
		return new OptionsScreen(
				game,
				"Resolution",
				"Choose:",
				listItems,
				footerItems,
				Align.center
		);
	}

	/**
	 * True only for input events of type touchDown; other input types and non-input events give
	 * false.
	 */
	public static boolean isTouchDown(Event event) {
		return event instanceof InputEvent && ((InputEvent) event).getType() == InputEvent.Type.touchDown;
	}

	public static EventListener touchDownListener(final Runnable callback) {
		return new EventListener() {
			@Override
			public boolean handle(Event event) {
				// Returns true (handled) only for touch-down, so other events go on to other
				// listeners.
				if (isTouchDown(event)) {
					callback.run();
					return true;
				}
				return false;
			}
		};
	}

	// === вспомогательные диалоги ===
	public static ConfirmDialog buildDeleteConfirm(MainGame game, Runnable onConfirm) {
		// OK runs the deletion callback before returning to character select; cancel just returns.
		Runnable onOk = () -> {
			onConfirm.run(); // удаляем персонажа
			game.setScreen(new CharacterSelectScreen2(game));
		};
		Runnable onCancel = () -> game.setScreen(new CharacterSelectScreen2(game));
		return new ConfirmDialog(game, Assets.translate(game.getSettings().getLanguage(), "id_really_delete_header"), Assets.translate(game.getSettings().getLanguage(), "id_really_delete_character_entry_text"), onOk, onCancel, true);
	}


	public static ConfirmDialog buildAboutDialog(MainGame game) {
		// No cancel action is passed (null), and OK goes to the character select screen.
		Runnable onOk = () -> game.setScreen(new CharacterSelectScreen2(game));
		final String language = game.settings.getLanguage();
		final String dialog_text = Assets.translate(language, "id_copyright_cipsoft");
		final String dialog_name = Assets.translate(language, "id_about");
		return new ConfirmDialog(game, dialog_name, dialog_text, onOk, null, false);
	}

	// === Модель разрешения ===
	public static class ResolutionOption {
		/**
		 * Window size in pixels; it is truncated to ints when used.
		 */
		public final Vector2 size;
		/**
		 * Sprite size stored in the settings when this option is picked; a change from the current
		 * size triggers a texture reload.
		 */
		public final int spriteSize;

		public ResolutionOption(Vector2 size, int spriteSize) {
			this.size = size;
			this.spriteSize = spriteSize;
		}
	}
}
