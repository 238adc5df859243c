/*
 * Builds and runs a modal outfit editor on a scene2d stage. open reorders the incoming option
 * lists and wraps them, with the current appearance, in a ShopModel, then shows a dimmed overlay
 * with a panel that slides in from the right. The tabs fill a four-column grid with part options,
 * and picking a part switches the grid to a colour list; picking a colour updates the model and
 * the preview, then returns to the part grid. The ShopModel is the shared state: button callbacks
 * write to it, and the previews and the save request read from it. Save sends the selected option
 * ids through NetworkClient, while the close button, Escape and Back send one leave request and
 * slide the panel away.
 */
package app;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.ButtonGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jtme.client.PlayerIconActor;
import jtme.game.ui.GameMenuOverlay;

/**
 * One instance drives one overlay. Its UI fields are set in show and cleared when dismiss
 * finishes, and session carries every request the panel sends.
 */
public final class OutfitShop {
	/**
	 * Vertical padding, in units, around the tab row and inside the sub-header.
	 */
	private static final int tabPadding = 4;
	private static final int cellPadding = 6;
	private static final float spacing = 10f;
	private static final float margin = 10f;
	private final NetworkClient session;
	/**
	 * Stage size captured in show. While these are 0, the sizing code falls back to the overlay
	 * size and then to the screen size.
	 */
	private float stageWidth = 0f;
	private float stageHeight = 0f;
	/**
	 * Set on the first requestLeave and never cleared in this class, so each instance sends at
	 * most one leave request.
	 */
	private boolean leaving = false;
	private Group overlay;
	private Table panel;
	private Actor dimmer;

	private OutfitShop(NetworkClient session) {
		this.session = session;
	}

	/**
	 * Static entry point: builds the model and shows the panel straight away. A null or empty
	 * title becomes "Outfit Shop".
	 */
	public static OutfitShop open(Stage stage, GameSettings player, String title, int subOutfitFlag, int lookType, int hair, int skin, int body, int misc, int hairColor, int skinColor, int bodyColorOne, int bodyColorTwo, int miscColor,
								  List<int[]> parts,
								  List<int[]> colors,
								  NetworkClient session) {
		// Swaps colour lists 0 and 1 and keeps 2 to 4 in place, so [A,B,C,D,E] becomes
		// [B,A,C,D,E]. A list with more than five entries loses the extras, and a null or shorter
		// list is passed through unchanged.
		List<int[]> colorsForModel = colors;
		if (colors != null && colors.size() >= 5) {
			colorsForModel = new ArrayList<>(5);

			colorsForModel.add(colors.get(1));
			colorsForModel.add(colors.get(0));
			colorsForModel.add(colors.get(2));
			colorsForModel.add(colors.get(3));
			colorsForModel.add(colors.get(4));
		}

		// The part lists get the same swap of entries 0 and 1. Only the first four entries are
		// kept, and a null or shorter list is passed through as is.
		List<int[]> partsForModel = parts;
		if (parts != null && parts.size() >= 4) {
			partsForModel = new ArrayList<>(4);
			partsForModel.add(parts.get(1));
			partsForModel.add(parts.get(0));
			partsForModel.add(parts.get(2));
			partsForModel.add(parts.get(3));
		}

		ShopModel model = new ShopModel(
				player,
				subOutfitFlag,
				lookType,
				hair,
				skin,
				body,
				misc,
				hairColor,
				skinColor,
				bodyColorOne,
				bodyColorTwo,
				miscColor,
				partsForModel,
				colorsForModel
		);
		OutfitShop shop = new OutfitShop(session);
		shop.show(stage, title != null && !title.isEmpty() ? title : "Outfit Shop", model);
		return shop;
	}

	public void close() {
		dismiss();
	}

	/**
	 * Shared by the close button and the Escape/Back keys. The finally block dismisses the panel
	 * even when sending or flushing throws, so a network failure never leaves the overlay stuck on
	 * screen.
	 */
	void requestLeave() {
		if (leaving) return;
		leaving = true;
		try {
			session.sendLeaveShop();
			session.flush();
			Gdx.app.log("OutfitShop0", "RequestLeaveShop enviado via UI (player close)");
		} catch (Exception ex) {
			Gdx.app.error("OutfitShop0", "Falha ao enviar RequestLeaveShop", ex);
		} finally {
			dismiss();
		}
	}

	private void show(Stage stage, String title, ShopModel model) {
		// On a new instance overlay is still null, so this returns at once. On a reused instance
		// it slides the old panel out first.
		dismiss();
		this.stageWidth = stage.getWidth();
		this.stageHeight = stage.getHeight();
		overlay = new Group();
		overlay.setTouchable(Touchable.enabled);
		overlay.setSize(stageWidth, stageHeight);
		overlay.setPosition(0, 0);
		// The overlay spans the whole stage and is brought to the front, so it sits above
		// everything added before it.
		stage.addActor(overlay);
		overlay.toFront();
		dimmer = createDimmer();
		overlay.addActor(dimmer);
		panel = createPanel(title, model);
		panel.setTouchable(Touchable.enabled);
		overlay.addActor(panel);
		// Runs after createPanel, which has already drawn the first grid. Grid drawing does not
		// read the selected ids, so matching them this late changes nothing on screen.
		applySelection(model);
		float panelWidth = panel.getWidth();
		float panelHeight = panel.getHeight();
		// The panel starts just past the right edge at the vertically centred y and slides to the
		// horizontal centre in 0.18 s. For example, on an 800-wide stage a 362-wide panel ends at
		// x = 219.
		float startX = stageWidth;
		float startY = (stageHeight - panelHeight) * 0.5f;
		panel.setPosition(startX, startY);
		float targetX = (stageWidth - panelWidth) * 0.5f;
		panel.addAction(Actions.moveTo(targetX, startY, 0.18f, Interpolation.smooth));
		overlay.addListener(new InputListener() {
			@Override
			public boolean keyDown(InputEvent event, int keycode) {
				// Escape and Android Back. Key events reach this listener only while the stage's
				// keyboard focus is on the overlay or one of its children.
				if (keycode == Input.Keys.ESCAPE || keycode == Input.Keys.BACK) {
					requestLeave();
					return true;
				}
				return false;
			}
		});
	}

	private void dismiss() {
		if (overlay == null) {
			return;
		}
		try {
			if (panel != null) {
				// Slides the panel off to the left over 0.2 s. The fields are cleared only inside
				// the run action at the end, so until then overlay stays non-null and another call
				// to dismiss queues a second slide.
				panel.addAction(Actions.sequence(
						Actions.moveTo(-panel.getWidth(), panel.getY(), 0.2f, Interpolation.smooth),
						Actions.run(() -> {
							if (overlay != null) overlay.remove();
							overlay = null;
							panel = null;
							dimmer = null;
						})
				));
			} else {
				// With no panel there is nothing to animate, so the overlay is removed at once.
				overlay.remove();
				overlay = null;
				panel = null;
				dimmer = null;
			}
		} catch (Throwable ignored) {
		}
	}

	private Actor createDimmer() {
		// A 1x1 white texture that the Image stretches over the whole stage. Because it is white,
		// the colour action can tint it black and fade it from alpha 0 to 0.55 over 0.12 s.
		Pixmap pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
		pixmap.setColor(Color.WHITE);
		pixmap.fill();
		Texture texture = new Texture(pixmap);
		pixmap.dispose();

		Image image = new Image(new TextureRegionDrawable(new TextureRegion(texture)));
		// Prefers the stage size cached in show, then the overlay size, then the screen size.
		image.setSize(stageWidth > 0f ? stageWidth : (overlay != null ? overlay.getWidth() : Gdx.graphics.getWidth()), stageHeight > 0f ? stageHeight : (overlay != null ? overlay.getHeight() : Gdx.graphics.getHeight()));
		image.setColor(0f, 0f, 0f, 0f);
		image.addAction(Actions.color(new Color(0f, 0f, 0f, 0.55f), 0.12f, Interpolation.smooth));
		image.setTouchable(Touchable.enabled);
		// Returning true claims every touch on the dimmed area, so taps outside the panel never
		// reach actors behind the overlay.
		image.addListener(new InputListener() {
			@Override
			public boolean touchDown(InputEvent event, float x, float y, int p, int b) {
				return true;
			}
		});
		return image;
	}

	private Table createPanel(String title, ShopModel model) {
		// All sizes derive from one square cell size. With baseHeight 64 and cellSpacing 4,
		// leftHeight is 2*64+4 = 132, rightWidth is 4*64+3*4 = 268 and rightHeight is 6*64+5*4 =
		// 404.
		float baseHeight = LayoutUtils.getCellSize(model.player);
		int tabPad = tabPadding;
		int cellPad = cellPadding;
		float columnGap = spacing;
		float verticalGap = spacing;
		float margin = OutfitShop.margin;
		float headerHeight = LayoutUtils.getHeaderHeight(model.player);
		float subHeaderHeight = LayoutUtils.patchRowHeight(Assets.subHeaderPatch, Math.max(24f, headerHeight * 0.7f));
		float cellSpacing = LayoutUtils.getPadding(baseHeight);
		float leftHeight = 2f * baseHeight + cellSpacing;
		float rightWidth = 4f * baseHeight + 3f * cellSpacing;
		float rightHeight = 6f * baseHeight + 5f * cellSpacing;
		// The tabs are packed now because their preferred width feeds contentWidth below.
		Table tabs = createTabs(model);
		tabs.pack();
		float tabsWidth = tabs.getPrefWidth();
		float tabsHeight = Math.max(subHeaderHeight, tabs.getPrefHeight());
		// Sends the nine selected option ids, then a leave request, then flushes. Any exception is
		// logged and the panel stays open.
		TextButton saveButton = createTextButton(localize(model, "id_save", "Salvar"), () -> {
			try {
				session.sendSetOutfit(
						model.selectedHairId,
						model.selectedSkinId,
						model.selectedBodyId,
						model.selectedMiscId,
						model.selectedHairColorId,
						model.selectedSkinColorId,
						model.selectedBodyColorOneId,
						model.selectedBodyColorTwoId,
						model.selectedMiscColorId
				);
				session.sendLeaveShop();
				session.flush();
			} catch (Exception e) {
				Gdx.app.error("OutfitShop0", "Falha ao enviar RequestSetOutfit", e);
			}
		});
		saveButton.pack();
		// The content column is as wide as the widest of the grid, the tab row and the save
		// button.
		float contentWidth = Math.max(rightWidth, Math.max(tabsWidth, saveButton.getPrefWidth()));
		float rightRowHeight = Math.max(leftHeight, rightHeight);
		// Example with the sizes above: 10 + 64 + 10 + 268 + 10 = 362 wide. The width is capped at
		// max(320, 0.7 * screen width), which is 560 on an 800-wide screen, so 362 is used; the
		// height is capped the same way with 220 and 0.9.
		float targetWidth = margin + baseHeight + columnGap + contentWidth + margin;
		float targetHeight = margin + headerHeight + tabsHeight + verticalGap + rightRowHeight + verticalGap + saveButton.getHeight() + margin;
		float screenWidth = stageWidth > 0f ? stageWidth : (overlay != null ? overlay.getWidth() : Gdx.graphics.getWidth());
		float screenHeight = stageHeight > 0f ? stageHeight : (overlay != null ? overlay.getHeight() : Gdx.graphics.getHeight());
		float maxWidth = Math.max(320f, screenWidth * 0.7f);
		float maxHeight = Math.max(220f, screenHeight * 0.9f);
		float panelWidth = Math.min(targetWidth, maxWidth);
		float panelHeight = Math.min(targetHeight, maxHeight);
		Table panelTable = new Table();
		panelTable.top();
		panelTable.setBackground(new NinePatchDrawable(Assets.panelPatch));
		panelTable.pad(margin);
		panelTable.setSize(panelWidth, panelHeight);
		Table header = createHeader(title, model.player);
		Table subHeader = new Table();
		subHeader.setBackground(new NinePatchDrawable(Assets.subHeaderPatch));
		subHeader.pad(tabPad, 8, tabPad, 8);
		subHeader.add(tabs).left().top();
		subHeader.pack();
		Actor preview = createPreviewButton(model);
		// Flushes pending output first and prints an IOException, then sends the action whether or
		// not the flush succeeded.
		Actor marketplaceButton = createIconButton(baseHeight, () -> {
			try {
				session.flush();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			session.sendAction(0, 111);
		});
		Table leftColumn = new Table().top().left();
		leftColumn.add(preview).size(baseHeight, baseHeight).row();
		leftColumn.add(marketplaceButton).size(baseHeight, baseHeight).padTop(cellSpacing).row();
		// itemsTable has to be on the model before showItems runs at the end of this method,
		// because showItems and showColors replace its children.
		model.itemsTable = new Table().top().left();
		ScrollPane itemsScroll = new ScrollPane(model.itemsTable);
		// The grid scrolls only vertically, with its scrollbar always shown. The outer pane below
		// can scroll both ways when the panel is capped smaller than its content.
		itemsScroll.setScrollingDisabled(true, false);
		itemsScroll.setFadeScrollBars(false);
		itemsScroll.setForceScroll(false, true);
		itemsScroll.setOverscroll(false, true);
		Table rightColumn = new Table().top().left();
		rightColumn.add(itemsScroll).top().left().size(contentWidth, rightHeight);
		Table rightContent = new Table().top().left();
		rightContent.add(leftColumn).top().left().size(baseHeight, leftHeight).padRight(verticalGap);
		rightContent.add(rightColumn).top().left().size(contentWidth, rightHeight);
		ScrollPane scrollContent = new ScrollPane(rightContent);
		scrollContent.setScrollingDisabled(false, false);
		scrollContent.setFadeScrollBars(false);
		scrollContent.setForceScroll(false, true);
		scrollContent.setOverscroll(false, true);
		Table footer = new Table();
		footer.right();
		footer.add(saveButton).right().pad(0, 0, verticalGap, verticalGap);
		// The rows go header, tabs, scrolling content and footer. Only the content row grows, so
		// it takes up whatever height the cap leaves over.
		panelTable.add(header).growX().height(headerHeight).row();
		panelTable.add(subHeader).growX().height(tabsHeight).row();
		panelTable.add(scrollContent).grow().padTop(verticalGap).row();
		panelTable.add(footer).growX().right().padTop(verticalGap).row();
		// Needs the previewImage set by createPreviewButton above, so it must stay after that
		// call.
		refreshPreview(model);
		showItems(model, model.selectedTab);
		return panelTable;
	}

	private ImageButton createCloseButton(float size) {
		Drawable transparent = transparentBackground();
		Drawable icon = Assets.closeTexture != null ? new TextureRegionDrawable(new TextureRegion(Assets.closeTexture)) : new TextureRegionDrawable(new TextureRegion(whiteTexture()));
		ImageButton.ImageButtonStyle style = new ImageButton.ImageButtonStyle();
		style.up = transparent;
		style.down = transparent;
		style.imageUp = icon;
		style.imageDown = icon;
		ImageButton closeButton = new ImageButton(style);
		closeButton.getImage().setScaling(Scaling.fit);
		// The icon fills 90% of the square header-height cell on a transparent background.
		closeButton.getImageCell().pad(0f).size(size * 0.9f, size * 0.9f);
		closeButton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				requestLeave();
			}
		});
		return closeButton;
	}

	private Table createTabs(ShopModel model) {
		Table tabs = new Table();
		tabs.setBackground(new NinePatchDrawable(Assets.subHeaderPatch));
		tabs.top().left();
		tabs.defaults().top().left();
		tabs.pad(tabPadding, 8, tabPadding, 8);
		// ButtonGroup keeps exactly one tab checked; the first is checked to match selectedTab 0.
		// The index each tab passes picks the part list and the selected id it sets.
		ButtonGroup<TextButton> group = new ButtonGroup<>();
		TextButton hairButton = createTabButton(localize(model, "id_hair", "Hair"), () -> {
			model.selectedTab = 0;
			showItems(model, 0);
		});
		TextButton headButton = createTabButton(localize(model, "id_head", "Head"), () -> {
			model.selectedTab = 1;
			showItems(model, 1);
		});
		TextButton bodyButton = createTabButton(localize(model, "id_body", "Body"), () -> {
			model.selectedTab = 2;
			showItems(model, 2);
		});
		TextButton miscButton = createTabButton(localize(model, "id_extras", "Misc"), () -> {
			model.selectedTab = 3;
			showItems(model, 3);
		});
		// The ButtonGroup only lets one tab be checked at a time, and the first one starts checked
		// to match selectedTab 0.
		group.add(hairButton, headButton, bodyButton, miscButton);
		hairButton.setChecked(true);
		float tabSpacing = 6f;
		tabs.add(hairButton).left().padRight(tabSpacing);
		tabs.add(headButton).left().padRight(tabSpacing);
		tabs.add(bodyButton).left().padRight(tabSpacing);
		tabs.add(miscButton).left();
		return tabs;
	}

	private static String localize(ShopModel model, String key, String fallback) {
		try {
			// A missing model or player gives a null language. A null or empty translation, or any
			// exception, returns the fallback text.
			String lang = (model != null && model.player != null) ? model.player.getLanguage() : null;
			String value = Assets.translate(lang, key);
			return (value == null || value.isEmpty()) ? fallback : value;
		} catch (Throwable ex) {
			return fallback;
		}
	}

	private void showItems(ShopModel model, int part) {
		model.itemsTable.clearChildren();
		model.itemsTable.top().left();
		// A null list, an out-of-range part or an empty array shows the empty label and no grid.
		int[] items = (model.partOptions != null && model.partOptions.size() > part) ? model.partOptions.get(part) : null;
		if (items == null || items.length == 0) {
			model.itemsTable.add(LayoutUtils.createLabel("Sem itens.", Color.WHITE, false, Align.left)).top().left();
			return;
		}
		// Entries are triples: the first int is the id sent on save and the third is the value
		// applied to the look. Integer division drops a trailing partial triple, so 7 ints make 2
		// cells.
		int total = items.length / 3;
		fillGrid(model, total, (index) -> {
			int base = index * 3;
			int id = items[base];
			int value = items[base + 2];
			// Each cell previews the current look with only this part swapped, so the other
			// choices already made stay visible.
			GameMenuOverlay.CreatureIconSpec preview = withPart(model.toDescriptor(), part, value);
			Actor icon = renderPreview(model, preview);
			return wrapButton(model, icon, () -> {
				// The value goes into the preview model and the id into the matching selected
				// field, using the same 0 to 3 order as withPart and setPart.
				setPart(model, part, value);
				switch (part) {
					case 0:
						model.selectedHairId = id;
						break;
					case 1:
						model.selectedSkinId = id;
						break;
					case 2:
						model.selectedBodyId = id;
						break;
					case 3:
						model.selectedMiscId = id;
						break;
				}
				refreshPreview(model);
				// Chooses the colour list opened after a part pick: part 0 opens list 1, part 1
				// opens list 0, part 3 opens list 4, and part 2 or any other part opens list 2.
				if (part == 0) {
					showColors(model, 1, false);
				} else if (part == 1) {
					showColors(model, 0, false);
				} else if (part == 3) {
					showColors(model, 4, false);
				} else {
					showColors(model, 2, false);
				}
			});
		});
		// The grid was replaced, so the enclosing ScrollPane has to lay out again for the new
		// content height.
		model.itemsTable.invalidateHierarchy();
	}

	private void showColors(ShopModel model, int part, boolean chained) {
		model.itemsTable.clearChildren();
		model.itemsTable.top().left();
		int[] tints = (model.colorOptions != null && model.colorOptions.size() > part) ? model.colorOptions.get(part) : null;
		if (tints == null || tints.length == 0) {
			model.itemsTable.add(LayoutUtils.createLabel("Sem cores.", Color.WHITE, false, Align.left)).top().left();
			return;
		}
		// Entries are (id, packed colour) pairs, and a trailing odd int is ignored.
		int total = tints.length / 2;
		fillGrid(model, total, (index) -> {
			int base = index * 2;
			int id = tints[base];
			// The colour is converted once, and that same value is used both for the cell preview
			// and for the model when the cell is picked.
			int color = convertColor(tints[base + 1]);
			GameMenuOverlay.CreatureIconSpec preview = withColor(model.toDescriptor(), part, color);
			Actor icon = renderPreview(model, preview);
			return wrapButton(model, icon, () -> {
				setColor(model, part, color);
				switch (part) {
					case 0:
						model.selectedHairColorId = id;
						break;
					case 1:
						model.selectedSkinColorId = id;
						break;
					case 2:
						model.selectedBodyColorOneId = id;
						break;
					case 3:
						model.selectedBodyColorTwoId = id;
						break;
					case 4:
						model.selectedMiscColorId = id;
						break;
				}
				refreshPreview(model);
				// Colour list 2 chains once into list 3, passing chained=true so that list 3 does
				// not chain again. Every other pick returns to the current tab's items.
				if (part == 2 && !chained) {
					showColors(model, 3, true);
				} else {
					showItems(model, model.selectedTab);
				}
			});
		});
		model.itemsTable.invalidateHierarchy();
	}

	private void fillGrid(ShopModel model, int count, CellFactory factory) {
		// Cells are square, 4 columns wide, with a row break after every fourth cell. With size 64
		// and padding 4 the grid is 4*64 + 3*4 = 268 wide, which matches rightWidth in
		// createPanel.
		float size = LayoutUtils.getCellSize(model.player);
		float padding = LayoutUtils.getPadding(size);
		Table grid = new Table();
		grid.top().left();
		grid.defaults().space(padding).size(size, size).top().left();
		int columns = 4;
		for (int index = 0; index < count; index++) {
			grid.add(factory.make(index));
			if ((index + 1) % columns == 0) {
				grid.row();
			}
		}
		model.itemsTable.add(grid).top().left().width(columns * size + (columns - 1) * padding);
	}

	private Drawable cellBackground() {
		if (Assets.grid_background_idle != null) {
			return Assets.grid_background_idle;
		}
		return new NinePatchDrawable(Assets.listItemPatch);
	}

	private static TextButton createTextButton(String text, Runnable action) {
		TextButton.TextButtonStyle style = new TextButton.TextButtonStyle();
		style.font = Assets.fontFor(text);
		// Falls back to the list-item patch when the default button patches are absent, and uses
		// the idle patch as the pressed look when there is no active patch.
		NinePatchDrawable background = Assets.button_default_idle != null ? new NinePatchDrawable(Assets.button_default_idle) : new NinePatchDrawable(Assets.listItemPatch);
		NinePatchDrawable pressed = Assets.button_default_active != null ? new NinePatchDrawable(Assets.button_default_active) : background;
		style.up = background;
		style.over = background;
		style.down = pressed;
		style.checked = background;
		TextButton button = new TextButton(text, style);
		button.pad(6f, 16f, 6f, 16f);
		button.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				if (action != null) action.run();
				// Button flips its checked state on each click. Clearing it here makes this button
				// act as a plain push button.
				button.setChecked(false);
			}
		});
		return button;
	}

	private Actor createIconButton(float size, Runnable action) {
		ImageButton.ImageButtonStyle style = new ImageButton.ImageButtonStyle();
		style.up = cellBackground();
		style.down = cellBackground();
		TextureRegionDrawable icon = Assets.marketplace_idle != null ? new TextureRegionDrawable(new TextureRegion(Assets.marketplace_idle)) : new TextureRegionDrawable(new TextureRegion(whiteTexture()));
		TextureRegionDrawable iconActive = Assets.marketplace_active != null ? new TextureRegionDrawable(new TextureRegion(Assets.marketplace_active)) : icon;
		style.imageUp = icon;
		style.imageDown = iconActive;
		ImageButton button = new ImageButton(style);
		button.getImage().setScaling(Scaling.fit);
		// The icon is fit inside 92% of the square, leaving a visible border of the cell
		// background.
		button.getImageCell().size(size * 0.92f, size * 0.92f).center();
		button.setSize(size, size);
		button.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				if (action != null) action.run();
			}
		});
		return button;
	}

	/**
	 * Same choice as cellBackground: the grid idle drawable if present, otherwise a list-item
	 * patch.
	 */
	private Drawable idleBackground() {
		return Assets.grid_background_idle != null ? Assets.grid_background_idle : new NinePatchDrawable(Assets.listItemPatch);
	}

	private Drawable activeBackground() {
		return Assets.grid_background_active != null ? Assets.grid_background_active : idleBackground();
	}

	private Actor wrapButton(ShopModel model, Actor content, Runnable action) {
		float size = LayoutUtils.getCellSize(model.player);
		Button.ButtonStyle style = new Button.ButtonStyle();
		style.up = idleBackground();
		style.over = style.up;
		style.down = activeBackground();
		style.checked = style.down;
		Button button = new Button(style);
		button.defaults().center();
		// The content is pinned to 92% of the cell, and setSize after pack forces the button to
		// exactly one cell, whatever its preferred size.
		button.add(content).size(size * 0.92f, size * 0.92f).center();
		button.pack();
		button.setSize(size, size);
		button.addListener(new ClickListener() {
			// Per-button drag state. Stage coordinates are used so that the distance still counts
			// while the scroll pane moves the button.
			private boolean moved = false;
			private float downX, downY;

			@Override
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				moved = false;
				downX = event.getStageX();
				downY = event.getStageY();
				// Calling super keeps ClickListener's press tracking, which clicked depends on.
				return super.touchDown(event, x, y, pointer, button);
			}

			// A drag of more than 10 units cancels the click.
			@Override
			public void touchDragged(InputEvent event, float x, float y, int pointer) {
				if (!moved) {
					float dx = Math.abs(event.getStageX() - downX);
					float dy = Math.abs(event.getStageY() - downY);
					moved = (dx > 10f || dy > 10f);
				}
			}

			@Override
			public void clicked(InputEvent event, float x, float y) {
				// A press that became a scroll gesture does not pick the option.
				if (!moved && action != null) action.run();
			}
		});
		return button;
	}

	private void refreshPreview(ShopModel model) {
		Image image = renderPreview(model, model.toDescriptor());
		if (image != null) {
			// Only the drawable is copied over, so the preview Image keeps the fit scaling and
			// centring set in createPreviewButton. A null render leaves the previous picture in
			// place.
			model.previewImage.setDrawable(image.getDrawable());
			model.previewImage.invalidateHierarchy();
		}
	}

	private Image renderPreview(ShopModel model, GameMenuOverlay.CreatureIconSpec spec) {
		try {
			// There is no preview for a lookType that LayoutUtils.isMobLook accepts, or when hair,
			// skin, body and misc are all 0.
			if (LayoutUtils.isMobLook(spec.lookType)) {
				return null;
			}
			// The OR is non-zero when at least one of the four parts is non-zero.
			boolean valid = (spec.hair | spec.skin | spec.body | spec.misc) != 0;
			if (!valid) {
				return null;
			}
			// Each colour is reduced to its low 24 bits before being handed to the icon actor, and
			// 0 becomes white.
			int hairColor = opaqueColor(spec.hairColor);
			int skinColor = opaqueColor(spec.skinColor);
			int bodyColorOne = opaqueColor(spec.bodyColorOne);
			int bodyColorTwo = opaqueColor(spec.bodyColorTwo);
			int miscColor = opaqueColor(spec.miscColor);
			PlayerIconActor actor = new PlayerIconActor(model.player);
			actor.setAppearance(
					spec.subOutfitFlag,
					spec.lookType,
					spec.hair,
					spec.skin,
					spec.body,
					spec.misc,
					hairColor,
					skinColor,
					bodyColorOne,
					bodyColorTwo,
					miscColor
			);
			// When the actor returns no texture, there is no preview and no texture is tracked.
			Texture texture = actor.renderToTexture();
			if (texture == null) {
				return null;
			}
			TextureRegionDrawable drawable = new TextureRegionDrawable(new TextureRegion(texture));
			GameMenuOverlay.trackTexture(texture);
			Image image = new Image(drawable);
			// Scaling.none keeps the rendered pixel size inside the grid cell image.
			image.setScaling(Scaling.none);
			return image;
		} catch (Throwable t) {
			Gdx.app.error("OutfitShop0", "OutfitShop0 preview fail", t);
			return null;
		}
	}

	/**
	 * Works on a copy, so the spec passed in is left unchanged. A part outside 0 to 3 returns an
	 * identical copy.
	 */
	private static GameMenuOverlay.CreatureIconSpec withPart(GameMenuOverlay.CreatureIconSpec spec, int part, int value) {
		GameMenuOverlay.CreatureIconSpec copy = copyOf(spec);
		switch (part) {
			case 0:
				copy.hair = value;
				break;
			case 1:
				copy.skin = value;
				break;
			case 2:
				copy.body = value;
				break;
			case 3:
				copy.misc = value;
				break;
		}
		return copy;
	}

	private static GameMenuOverlay.CreatureIconSpec withColor(GameMenuOverlay.CreatureIconSpec spec, int part, int color) {
		GameMenuOverlay.CreatureIconSpec copy = copyOf(spec);
		switch (part) {
			case 0:
				copy.hairColor = color;
				break;
			case 1:
				copy.skinColor = color;
				break;
			case 2:
				copy.bodyColorOne = color;
				break;
			case 3:
				copy.bodyColorTwo = color;
				break;
			case 4:
				copy.miscColor = color;
				break;
		}
		return copy;
	}

	/**
	 * Writes into the live model that toDescriptor reads. Any part outside 0 to 3 is ignored.
	 */
	private static void setPart(ShopModel model, int part, int value) {
		switch (part) {
			case 0:
				model.hair = value;
				break;
			case 1:
				model.skin = value;
				break;
			case 2:
				model.body = value;
				break;
			case 3:
				model.misc = value;
				break;
		}
	}

	private static void setColor(ShopModel model, int part, int color) {
		switch (part) {
			case 0:
				model.hairColor = color;
				break;
			case 1:
				model.skinColor = color;
				break;
			case 2:
				model.bodyColorOne = color;
				break;
			case 3:
				model.bodyColorTwo = color;
				break;
			case 4:
				model.miscColor = color;
				break;
		}
	}

	private static Drawable transparentBackground() {
		// A fully transparent 1x1 texture used as an invisible button background.
		Pixmap pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
		pixmap.setColor(0, 0, 0, 0);
		pixmap.fill();
		Texture texture = new Texture(pixmap);
		pixmap.dispose();
		return new TextureRegionDrawable(new TextureRegion(texture));
	}

	// Reorders the option's packed bytes into a 24-bit color; falls back to the low 24 bits, then to white.
	private static int convertColor(int value) {
		// Example: 0x11223300 gives a=0x11, r=0x22, g=0x33, so rgb is 0x332211 and the lowest byte
		// is dropped.
		int a = (value >>> 24) & 0xFF;
		int r = (value >>> 16) & 0xFF;
		int g = (value >>> 8) & 0xFF;
		int rgb = (g << 16) | (r << 8) | a;
		// A value whose top three bytes are zero, such as 0x000000AB, yields 0 above, so its low
		// 24 bits (0xAB) are used instead. A value of 0 ends up as white.
		if (rgb == 0 && (value & 0x00FFFFFF) != 0) {
			rgb = (value & 0x00FFFFFF);
		}
		if (rgb == 0) {
			rgb = 0xFFFFFF;
		}
		return rgb;
	}

	private static int opaqueColor(int rgb) {
		// Example: 0x80FF0000 becomes 0xFF0000, and 0xFF000000 masks to 0 and becomes white.
		int masked = rgb & 0x00FFFFFF;
		if (masked == 0) {
			return 0x00FFFFFF;
		}
		return masked;
	}

	private static GameMenuOverlay.CreatureIconSpec copyOf(GameMenuOverlay.CreatureIconSpec spec) {
		return new GameMenuOverlay.CreatureIconSpec(
				spec.subOutfitFlag,
				spec.lookType,
				spec.hair,
				spec.skin,
				spec.body,
				spec.misc,
				spec.hairColor,
				spec.skinColor,
				spec.bodyColorOne,
				spec.bodyColorTwo,
				spec.miscColor
		);
	}

	private static Texture whiteTexture() {
		Pixmap pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
		pixmap.setColor(Color.WHITE);
		pixmap.fill();
		Texture texture = new Texture(pixmap);
		pixmap.dispose();
		return texture;
	}

	/**
	 * Builds the cell actor for grid position index, from 0 up to count minus 1.
	 */
	interface CellFactory {
		Actor make(int index);
	}

	private static TextButton createTabButton(String text, Runnable action) {
		TextButton.TextButtonStyle style = new TextButton.TextButtonStyle();
		style.font = Assets.fontFor(text);
		NinePatchDrawable background = Assets.button_default_idle != null ? new NinePatchDrawable(Assets.button_default_idle) : new NinePatchDrawable(Assets.listItemPatch);
		NinePatchDrawable pressed = Assets.button_default_active != null ? new NinePatchDrawable(Assets.button_default_active) : background;
		style.up = background;
		style.over = background;
		style.down = pressed;
		// Unlike createTextButton, the checked state uses the pressed patch, so the active tab
		// stays looking pressed.
		style.checked = pressed;
		TextButton btn = new TextButton(text, style);
		btn.pad(6f, 12f, 6f, 12f);
		btn.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				if (action != null) action.run();
			}
		});
		return btn;
	}

	private Actor createPreviewButton(ShopModel model) {
		float size = LayoutUtils.getCellSize(model.player);
		Button.ButtonStyle style = new Button.ButtonStyle();
		style.up = cellBackground();
		style.down = cellBackground();
		style.checked = cellBackground();
		Button btn = new Button(style);
		// With transform off the preview is drawn without its own matrix. Being disabled and
		// untouchable makes it a display only, so no click reaches it.
		btn.setTransform(false);
		btn.setSize(size, size);
		btn.defaults().center();
		// Kept on the model so that refreshPreview can swap its drawable after every pick.
		model.previewImage = new Image();
		model.previewImage.setScaling(Scaling.fit);
		model.previewImage.setAlign(Align.center);
		btn.add(model.previewImage).size(size * 0.92f, size * 0.92f).center();
		btn.setDisabled(true);
		btn.setTouchable(Touchable.disabled);
		return btn;
	}

	/**
	 * Looks up, in each option list, the entry whose value matches the model's current look and
	 * records that entry's id. The first match wins, and a field keeps 0 when nothing matches or a
	 * list is missing.
	 */
	private void applySelection(ShopModel model) {
		if (model.partOptions != null) {
			if (model.partOptions.size() > 0 && model.partOptions.get(0) != null) {
				int[] opts = model.partOptions.get(0);
				// The bound i + 2 < length stops before a trailing partial triple, the same way
				// showItems drops it.
				for (int i = 0; i + 2 < opts.length; i += 3) {
					int id = opts[i];
					int value = opts[i + 2];
					if (value == model.hair) {
						model.selectedHairId = id;
						break;
					}
				}
			}
			if (model.partOptions.size() > 1 && model.partOptions.get(1) != null) {
				int[] opts = model.partOptions.get(1);
				for (int i = 0; i + 2 < opts.length; i += 3) {
					int id = opts[i];
					int value = opts[i + 2];
					if (value == model.skin) {
						model.selectedSkinId = id;
						break;
					}
				}
			}
			if (model.partOptions.size() > 2 && model.partOptions.get(2) != null) {
				int[] opts = model.partOptions.get(2);
				for (int i = 0; i + 2 < opts.length; i += 3) {
					int id = opts[i];
					int value = opts[i + 2];
					if (value == model.body) {
						model.selectedBodyId = id;
						break;
					}
				}
			}
			if (model.partOptions.size() > 3 && model.partOptions.get(3) != null) {
				int[] opts = model.partOptions.get(3);
				for (int i = 0; i + 2 < opts.length; i += 3) {
					int id = opts[i];
					int value = opts[i + 2];
					if (value == model.misc) {
						model.selectedMiscId = id;
						break;
					}
				}
			}
		}
		if (model.colorOptions != null) {
			if (model.colorOptions.size() > 0 && model.colorOptions.get(0) != null) {
				int color = model.hairColor;
				int[] opts = model.colorOptions.get(0);
				// Options are compared after convertColor, so a stored colour only matches when it
				// is in that converted 24-bit form.
				for (int i = 0; i + 1 < opts.length; i += 2) {
					int id = opts[i];
					int argbRaw = opts[i + 1];
					int conv = convertColor(argbRaw);
					if (conv == color) {
						model.selectedHairColorId = id;
						break;
					}
				}
			}
			if (model.colorOptions.size() > 1 && model.colorOptions.get(1) != null) {
				int color = model.skinColor;
				int[] opts = model.colorOptions.get(1);
				for (int i = 0; i + 1 < opts.length; i += 2) {
					int id = opts[i];
					int argbRaw = opts[i + 1];
					int conv = convertColor(argbRaw);
					if (conv == color) {
						model.selectedSkinColorId = id;
						break;
					}
				}
			}
			if (model.colorOptions.size() > 2 && model.colorOptions.get(2) != null) {
				int color = model.bodyColorOne;
				int[] opts = model.colorOptions.get(2);
				for (int i = 0; i + 1 < opts.length; i += 2) {
					int id = opts[i];
					int argbRaw = opts[i + 1];
					int conv = convertColor(argbRaw);
					if (conv == color) {
						model.selectedBodyColorOneId = id;
						break;
					}
				}
			}
			if (model.colorOptions.size() > 3 && model.colorOptions.get(3) != null) {
				int color = model.bodyColorTwo;
				int[] opts = model.colorOptions.get(3);
				for (int i = 0; i + 1 < opts.length; i += 2) {
					int id = opts[i];
					int argbRaw = opts[i + 1];
					int conv = convertColor(argbRaw);
					if (conv == color) {
						model.selectedBodyColorTwoId = id;
						break;
					}
				}
			}
			if (model.colorOptions.size() > 4 && model.colorOptions.get(4) != null) {
				int color = model.miscColor;
				int[] opts = model.colorOptions.get(4);
				for (int i = 0; i + 1 < opts.length; i += 2) {
					int id = opts[i];
					int argbRaw = opts[i + 1];
					int conv = convertColor(argbRaw);
					if (conv == color) {
						model.selectedMiscColorId = id;
						break;
					}
				}
			}
		}
	}

	private Table createHeader(String title, GameSettings player) {
		float height = LayoutUtils.getHeaderHeight(player);
		Table header = new Table();
		header.setBackground(new NinePatchDrawable(Assets.headerPatch));
		float pad = 10f;
		Actor spacer = new Actor();
		spacer.setTouchable(Touchable.disabled);
		Label label = new Label(title != null ? title : "", new Label.LabelStyle(Assets.font, Color.WHITE));
		label.setAlignment(Align.center);
		ImageButton close = createCloseButton(height);
		// The spacer is as wide as the close button so that the title stays centred. The negative
		// pads pull both end cells 5 units outward.
		header.add(spacer).size(height, height).left().padLeft(-pad / 2f);
		header.add(label).expandX().fillX().center().height(height);
		header.add(close).size(height, height).right().padRight(-pad / 2f);
		// pack measures the children, then the height is forced to the header height and validated
		// so the cells lay out at that height.
		header.pack();
		header.setHeight(height);
		header.invalidateHierarchy();
		header.validate();
		return header;
	}

	/**
	 * Mutable state shared by every callback. The part and colour lists are indexed as open
	 * reorders them, and the colour lists follow the field order hairColor, skinColor,
	 * bodyColorOne, bodyColorTwo, miscColor.
	 */
	static final class ShopModel {
		final GameSettings player;
		final int subOutfitFlag;
		final int lookType;
		final List<int[]> partOptions;
		final List<int[]> colorOptions;
		int hair;
		int skin;
		int body;
		int misc;
		int hairColor;
		int skinColor;
		int bodyColorOne;
		int bodyColorTwo;
		int miscColor;
		/**
		 * Option ids sent by the save button. They are 0 until applySelection finds a match or the
		 * user picks a cell.
		 */
		int selectedHairId = 0;
		int selectedSkinId = 0;
		int selectedBodyId = 0;
		int selectedMiscId = 0;
		int selectedHairColorId = 0;
		int selectedSkinColorId = 0;
		int selectedBodyColorOneId = 0;
		int selectedBodyColorTwoId = 0;
		int selectedMiscColorId = 0;
		/**
		 * Both are set while createPanel builds the panel and are used by every later preview and
		 * grid refresh.
		 */
		Image previewImage;
		Table itemsTable;
		/**
		 * Index of the active tab, which showColors uses to return to the right part grid.
		 */
		int selectedTab = 0;

		ShopModel(GameSettings player, int subOutfitFlag, int lookType, int hair, int skin, int body, int misc, int hairColor, int skinColor, int bodyColorOne, int bodyColorTwo, int miscColor, List<int[]> partOptions, List<int[]> colorOptions) {
			this.player = player;
			this.subOutfitFlag = subOutfitFlag;
			this.lookType = lookType;
			this.hair = hair;
			this.skin = skin;
			this.body = body;
			this.misc = misc;
			this.hairColor = hairColor;
			this.skinColor = skinColor;
			this.bodyColorOne = bodyColorOne;
			this.bodyColorTwo = bodyColorTwo;
			this.miscColor = miscColor;
			this.partOptions = partOptions;
			this.colorOptions = colorOptions;
		}

		/**
		 * Builds a new spec from the current values on each call, so the specs handed out stay
		 * independent of later edits.
		 */
		GameMenuOverlay.CreatureIconSpec toDescriptor() {
			return new GameMenuOverlay.CreatureIconSpec(
					subOutfitFlag,
					lookType,
					hair,
					skin,
					body,
					misc,
					hairColor,
					skinColor,
					bodyColorOne,
					bodyColorTwo,
					miscColor
			);
		}
	}
}
