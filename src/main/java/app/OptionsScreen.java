/*
 * Builds and shows a settings panel: a header with a title and an optional back button, a
 * subheader, a vertically scrolling list of toggles, buttons and sliders, and an optional footer
 * of buttons. The constructor builds the table once through buildPanel, fixes the header heights,
 * wraps the table in a nine-patch container on a stage and hands input to that stage. relayout
 * sizes and centres the container from the static width and height ratios, sliding it in from the
 * right edge the first time; resize repeats it without the slide. Entry callbacks run at once,
 * except the header back button, which first slides the panel out through closeAnimated.
 */
package app;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.badlogic.gdx.utils.viewport.Viewport;

import java.util.ArrayList;
import java.util.List;

public class OptionsScreen extends ScreenAdapter {
	private final MainGame game;
	private final Stage stage;
	private final Container<Table> panelContainer;
	private final SpriteBatch batch;
	/**
	 * Set by the first closeAnimated call and never cleared, so the exit slide and its callback
	 * run at most once per screen instance.
	 */
	private boolean isClosing;
	/**
	 * Static, so a setSizeRatios call affects every OptionsScreen, including this one on its next
	 * relayout; the ratio is a share of the viewport world size, later bounded in pixels by
	 * relayout.
	 */
	private static float widthRatio = 0.6f;
	private static float heightRatio = 0.9f;
	private Table panel;
	/**
	 * Limits the slide-in to the first relayout(true); later layouts place the panel directly.
	 */
	private boolean slideDone = false;

	// доли размера панели ограничены диапазоном 0.2..0.95
	public static void setSizeRatios(float w, float h) {
		// For example, setSizeRatios(1.2f, 0.1f) stores 0.95 and 0.2.
		widthRatio = Math.max(0.2f, Math.min(0.95f, w));
		heightRatio = Math.max(0.2f, Math.min(0.95f, h));
	}

	/**
	 * itemAlignment is an Align constant used for the list labels; the stage becomes the input
	 * processor as soon as the screen is constructed, even before it is shown.
	 */
	public OptionsScreen(MainGame game, String title, String subtitle, List<MenuEntry> listItems, List<MenuEntry> footerItems, int itemAlignment) {
		this.game = game;
		batch = new SpriteBatch();
		stage = new Stage(new ScreenViewport());
		Gdx.input.setInputProcessor(stage);
		// Padding 0 makes every pad(...) default inside buildPanel zero, and the back button's
		// padLeft(-padding) has no effect.
		panel = buildPanel(title, subtitle, listItems, footerItems, itemAlignment, Assets.grid_vocation_background_idle.getTotalWidth() * 2.5f, 0f);
		// Packing first gives the table its preferred size; applyHeaderHeights then fixes the two
		// header rows and packs again.
		panel.pack();
		applyHeaderHeights(panel);
		panelContainer = new Container<>(panel);
		panelContainer.setBackground(new NinePatchDrawable(Assets.panelPatch));
		// fill makes the table stretch to the container, so the size set in relayout is the area
		// the table lays out into.
		panelContainer.fill();
		stage.addActor(panelContainer);
		relayout(true); // первый раз с анимацией

		Assets.playMusic(1);
	}

	// использовать высоты из NinePatch контролируемые
	private void applyHeaderHeights(Table panelTable) {
		// ожидаем структуру: header (0), subheader (1), content (2), footer (3, optional)
		if (panelTable.getChildren().size >= 2) {
			// The casts depend on buildPanel adding the header and then the subheader first; the
			// size check only guards against fewer than two children.
			Table header = (Table) panelTable.getChildren().get(0);
			Table sub = (Table) panelTable.getChildren().get(1);
			// The heights come from the same nine-patches used as backgrounds, so the bars keep
			// their artwork height instead of stretching with the panel.
			float headerH = Assets.headerPatch.getTotalHeight();
			float subH = Assets.subHeaderPatch.getTotalHeight();
			// фиксированная высота для header и subheader
			panelTable.getCell(header).height(headerH);
			panelTable.getCell(sub).height(subH);
			// Invalidating the hierarchy makes the parents, including the container, lay out again
			// with the new row heights.
			panelTable.invalidateHierarchy();
			panelTable.pack();
		}
	}

	/**
	 * The target size is the ratio share of the world size, raised to at least 320x220 and then
	 * capped at 95% of the world, so the cap wins on tiny windows. Example: a 1280x720 world with
	 * ratios 0.6 and 0.9 gives 768x648 at (256, 36); a 300-wide world gives max(180, 320) = 320,
	 * which is then capped to 285.
	 */
	private void relayout(boolean animate) {
		if (panelContainer == null || panel == null) return;

		Viewport vp = stage.getViewport();
		float sw = vp.getWorldWidth();
		float sh = vp.getWorldHeight();

		// ограничим максимальный размер, чтобы панель не вылезала за границы
		float minPanelWidth = 320f;
		float minPanelHeight = 220f;
		float maxAllowedWidth = sw * 0.95f;
		float maxAllowedHeight = sh * 0.95f;

		float targetW = Math.min(Math.max(sw * widthRatio, minPanelWidth), maxAllowedWidth);
		float targetH = Math.min(Math.max(sh * heightRatio, minPanelHeight), maxAllowedHeight);

		// Обновляем высоты фиксированных header/subheader
		applyHeaderHeights(panel);
		// задаём размер контейнера
		panelContainer.setSize(targetW, targetH);
		// стартовая позиция/показ через Actions.moveTo
		float finalX = (sw - targetW) * 0.5f;
		float finalY = (sh - targetH) * 0.5f;

		if (animate && !slideDone) {
			// Starts at x = sw, just past the right edge; clearActions drops any running move so
			// only this slide plays.
			panelContainer.setPosition(sw, finalY);
			panelContainer.clearActions();
			panelContainer.addAction(Actions.moveTo(finalX, finalY, 0.3f, Interpolation.smooth));
			slideDone = true;
		} else {
			// Non-animated layouts snap straight to the centred position.
			panelContainer.setPosition(finalX, finalY);
		}
	}

	@Override
	public void render(float delta) {
		Viewport vp = stage.getViewport();
		// Clears the screen, then draws the background stretched over the whole world with the
		// stage camera, then draws the stage on top. The batch is ended before stage.draw because
		// the stage draws with its own batch.
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		batch.setProjectionMatrix(vp.getCamera().combined);
		batch.begin();
		batch.draw(Assets.menuBackground, 0, 0, vp.getWorldWidth(), vp.getWorldHeight());
		batch.end();

		stage.act(delta);
		stage.draw();
	}

	@Override
	public void resize(int width, int height) {
		// Returns early when LayoutUtils.isStageSize(stage, width, height) is true; otherwise the
		// viewport is updated with its camera centred, and the panel is laid out again without the
		// slide.
		if (LayoutUtils.isStageSize(stage, width, height)) return;
		Viewport vp = stage.getViewport();

		vp.update(width, height, true);

		relayout(false); // без анимации
	}

	@Override
	public void dispose() {
		// Assets-owned textures and patches are not disposed here, only the stage and this
		// screen's batch.
		stage.dispose();
		batch.dispose();
	}

	/**
	 * Builds the table in a fixed child order: header, subheader, scroll pane of content, and then
	 * a footer only when it has buttons. footerItems is split three ways: an entry whose text
	 * matches the translated id_back, ignoring case, becomes the header back button; SliderItem
	 * entries become slider rows at the end of the scrolling content; the rest become footer
	 * buttons.
	 */
	private Table buildPanel(
			String title,
			String subtitle,
			List<MenuEntry> listItems,
			List<MenuEntry> footerItems,
			int itemAlignment,
			float maxWidth,
			float padding
	) {
		MenuEntry back = null;
		List<MenuEntry> sliderItems = new ArrayList<>();
		List<MenuEntry> remainingFooter = new ArrayList<>();

		for (MenuEntry item : footerItems) {
			// If several entries match, the last one wins because each match overwrites back;
			// finalBack below is the effectively final copy the listener needs.
			if (item.getText().equalsIgnoreCase(Assets.translate(game.getSettings().getLanguage(), "id_back"))) {
				back = item;
			} else if (item instanceof SliderItem) {
				sliderItems.add(item);
			} else {
				remainingFooter.add(item);
			}
		}
		final MenuEntry finalBack = back;

		Table table = new Table();
		table.top().left();
		table.defaults().pad(padding);

		// header
		Table header = new Table();
		header.setBackground(new NinePatchDrawable(Assets.headerPatch));
		if (finalBack != null) {
			TextureRegion backRegion = new TextureRegion(Assets.backTexture);
			ImageButton backBtn = new ImageButton(new TextureRegionDrawable(backRegion));
			backBtn.addListener(new ChangeListener() {
				@Override
				public void changed(ChangeEvent event, Actor actor) {
					Assets.playMusic(3);
					// The back action runs only after the slide-out finishes, and closeAnimated
					// ignores repeated presses.
					closeAnimated(() -> finalBack.getAction().run());
				}
			});
			// A square button as tall as the back texture region; with padding 0 the negative left
			// pad is zero.
			header.add(backBtn).size(backRegion.getRegionHeight(), backRegion.getRegionHeight()).left().padLeft(-padding);
		}
		// expandX gives the label the remaining header width, so the title centres in the space to
		// the right of the back button.
		header.add(new Label(title, new Label.LabelStyle(Assets.font, Color.WHITE)))
				.expandX().center();
		table.add(header).growX().row();
		// subheader
		Table subHeader = new Table();
		subHeader.setBackground(new NinePatchDrawable(Assets.subHeaderPatch));
		subHeader.add(new Label(subtitle, new Label.LabelStyle(Assets.font, Color.WHITE))).expandX().left();
		table.add(subHeader).growX().row();
		// content list
		Table content = new Table();
		content.top();
		// padding / 2 is 0 with the padding the constructor passes.
		content.defaults().pad(padding / 2).growX();

		TextureRegionDrawable checkboxUp = new TextureRegionDrawable(new TextureRegion(Assets.checkboxIdleTex));
		TextureRegionDrawable checkboxChecked = new TextureRegionDrawable(new TextureRegion(Assets.checkboxActiveTex));

		// сохраняем базовую высоту строк
		float rowHeight = Assets.listItemPatch.getTotalHeight();

		// Each list entry becomes either a ToggleEntry row with a checkbox or a plain text button
		// that runs the entry's action; rowHeight above makes each checkbox a square of side
		// rowHeight + 10.
		for (MenuEntry item : listItems) {
			if (item instanceof ToggleEntry) {
				ToggleEntry toggle = (ToggleEntry) item;
				Table row = new Table();
				row.setBackground(new NinePatchDrawable(Assets.listItemPatch));
				row.defaults().fill().expandX();

				Label label = new Label(toggle.getText(), new Label.LabelStyle(Assets.font, Color.WHITE));
				label.setAlignment(itemAlignment);

				row.add(label).expandX().align(itemAlignment);

				ImageButton.ImageButtonStyle style = new ImageButton.ImageButtonStyle();
				style.imageUp = checkboxUp;
				style.imageChecked = checkboxChecked;

				ImageButton checkbox = new ImageButton(style);
				// The initial state comes from the entry and is set before the listener is
				// attached, so building the row does not call toggle().
				checkbox.setChecked(toggle.isChecked());

				checkbox.addListener(new ChangeListener() {
					@Override
					public void changed(ChangeEvent event, Actor actor) {
						// toggle flips the entry and calls its consumer. After a click the
						// button's state already equals the new flag, so setChecked changes
						// nothing and fires no second change.
						toggle.toggle();
						Assets.playMusic(4);
						checkbox.setChecked(toggle.isChecked());
					}
				});

				// чекбокс справа, по центру по вертикали
				row.add(checkbox).size(rowHeight + 10, rowHeight + 10).align(Align.center | Align.right);
				// The cell's preferred height is fixed to the row's preferred height at build
				// time.
				content.add(row).growX().prefHeight(row.getPrefHeight()).row();

			} else {
				// The same nine-patch serves as the up, down and checked drawables, so a pressed
				// button looks the same as an idle one.
				TextButton btn = new TextButton(item.getText(),
						new TextButton.TextButtonStyle(
								new NinePatchDrawable(Assets.listItemPatch),
								new NinePatchDrawable(Assets.listItemPatch),
								new NinePatchDrawable(Assets.listItemPatch),
								Assets.font));

				btn.getLabel().setAlignment(itemAlignment);
				// Wrapping lets long labels break across lines within the row width.
				btn.getLabel().setWrap(true);
				btn.addListener(new ChangeListener() {
					@Override
					public void changed(ChangeEvent event, Actor actor) {
						Assets.playMusic(3);
						// The action runs straight away, without the slide-out the back button
						// uses.
						item.getAction().run();
					}
				});
				content.add(btn).growX().prefHeight(btn.getPrefHeight()).row();
			}
		}

		// Slider rows follow the list after a spacer of height padding, which is 0 here.
		if (!sliderItems.isEmpty()) {
			content.add().height(padding).row();

			for (MenuEntry e : sliderItems) {
				if (e instanceof SliderItem) {
					SliderItem s = (SliderItem) e;
					Table row = new Table();
					row.setBackground(new NinePatchDrawable(Assets.listItemPatch));
					row.pad(8f, 15f, 8f, 15f);

					// --- Заголовок ползунка ---
					Label label = new Label(s.getTitle(), new Label.LabelStyle(Assets.font, Color.WHITE));
					label.setAlignment(Align.left);
					label.setWrap(false);
					row.add(label).expandX().fillX().left().padRight(10f);

					// Falls back to the list patch for the track or the knob when the preferred
					// patch is null.
					NinePatchDrawable bg = new NinePatchDrawable(Assets.subHeaderPatch != null ? Assets.subHeaderPatch : Assets.listItemPatch);
					bg.setMinHeight(10f);
					NinePatchDrawable knob = new NinePatchDrawable(Assets.button_default_idle != null ? Assets.button_default_idle : Assets.listItemPatch);
					knob.setMinWidth(20f);
					knob.setMinHeight(20f);

					Slider.SliderStyle style = new Slider.SliderStyle(bg, knob);

					final Slider slider = new Slider(s.getMinValue(), s.getMaxValue(), s.getStep(), false, style);
					// --- ИНИЦИАЛИЗАЦИЯ ЗНАЧЕНИЯ ЧЕРЕЗ SUPPLIER ---
					float initialValue = 0f;
					// A missing supplier, or one that throws, leaves the start value at 0; the
					// slider clamps whatever it gets to its range.
					try {
						if (s.getValueSupplier() != null) {
							initialValue = s.getValueSupplier().get();
						}
					} catch (Throwable ignored) { }
					// Set before any listener is attached, so building the row does not call the
					// value consumer.
					slider.setValue(initialValue);
					row.add(slider).width(100f).height(32f).padRight(12f);

					// --- Лейбл текущего значения ---
					final Label valueLabel = new Label(Math.round(slider.getValue() * 100) + "%", new Label.LabelStyle(Assets.font, Color.WHITE));

					// Shows value × 100 rounded, e.g. 0.374 shows as 37%.
					valueLabel.setAlignment(Align.right);

					row.add(valueLabel).width(50f).right();

					// --- Обработчик изменений (обновляет UI и вызывает consumer) ---
					slider.addListener(new ChangeListener() {
						@Override
						public void changed(ChangeEvent event, Actor actor) {
							// Fires on every change while dragging, so the consumer sees each
							// intermediate value, not just the final one.
							float v = slider.getValue();
							valueLabel.setText(Math.round(v * 100) + "%");
							if (s.getValueConsumer() != null) {
								s.getValueConsumer().accept(v);
							}
						}
					});
					// --- Обработчик при отпускании ---
					slider.addListener(new InputListener() {
						// Returning true claims the touch, so this listener also receives the
						// matching touchUp, where onRelease runs once per release.
						@Override public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) { return true; }
						@Override public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
							if (s.getOnRelease() != null) s.getOnRelease().run();
						}
					});

					// --- Добавляем строку ---
					content.add(row).growX().prefHeight(row.getPrefHeight()).row();
				}
			}
		}

		// Only vertical scrolling is enabled; the content is never scrolled sideways.
		ScrollPane scrollPane = new ScrollPane(content);
		scrollPane.setScrollingDisabled(true, false);
		table.add(scrollPane).grow().row();

		// footer (buttons only, sliders handled above)
		if (!remainingFooter.isEmpty()) {
			Table footer = new Table();
			footer.defaults().padTop(padding).growX();

			// At least 50 units tall, or the list row height if that is larger.
			float buttonHeight = Math.max(50, rowHeight);
			for (MenuEntry item : remainingFooter) {
				// Entries whose text matches the translated id_ok or id_save, ignoring case, get
				// the default button patch instead of the list patch.
				boolean isOk = item.getText().equalsIgnoreCase(Assets.translate(game.getSettings().getLanguage(), "id_ok")) || item.getText().equalsIgnoreCase(Assets.translate(game.getSettings().getLanguage(), "id_save"));
				NinePatchDrawable bg = new NinePatchDrawable(isOk ? Assets.button_default_idle : Assets.listItemPatch);

				TextButton btn = new TextButton(item.getText(),
						new TextButton.TextButtonStyle(bg, bg, bg, Assets.font));
				btn.addListener(new ChangeListener() {
					@Override
					public void changed(ChangeEvent event, Actor actor) {
						Assets.playMusic(3);
						item.getAction().run();
					}
				});
				// Each footer button sits on its own row, so footer buttons stack vertically.
				footer.add(btn).height(buttonHeight).row();
			}
			table.add(footer).growX().padBottom(padding).row();
		}

		return table;
	}

	/**
	 * Slides the container to x = world width at its current y over 0.3 s, then runs onComplete.
	 * Once closing has started, later calls return at once, so a repeated press cannot queue the
	 * callback twice.
	 */
	void closeAnimated(Runnable onComplete) {
		if (isClosing) return;
		isClosing = true;

		float sw = stage.getViewport().getWorldWidth();
		float y = panelContainer.getY();
		Assets.playMusic(2);
		panelContainer.addAction(Actions.sequence(
				Actions.moveTo(sw, y, 0.3f, Interpolation.smooth),
				Actions.run(onComplete)
		));
	}

	/**
	 * Exposed so callers can attach dialogs to this screen's stage, as the controls screen does
	 * for key rebinding.
	 */
	public Stage getStage() {
		return stage;
	}
}
