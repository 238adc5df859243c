/*
 * Builds and drives the in-game HUD on a scene2d Stage: a nine-button action bar (slots 1–9),
 * seven inventory images (slots 10–16), two skill slots (101–102), a gold/platinum status bar and
 * a timed monster health bar. Slot contents live in slotIds and cooldownIds, where 0 means empty;
 * setSlotItem and clearSlot keep those arrays and the drawn icons in step. Clicking or pressing a
 * slot key opens a context menu or sends a request through NetworkClient: use, look, drop, or take
 * when the slot is empty and the player stands on a tile found in indexByKey. Only one context
 * menu exists at a time, and hideContextMenu must run before a new one is built. The status bar is
 * positioned relative to anchorImage, so layout has to run again after resizes and after label
 * text changes.
 */
package jtme.game.screens;

import app.Assets;
import app.Avatar;
import app.GameSettings;
import app.GameUtils;
import app.LitAnimation;
import app.NetworkClient;
import app.TilePos;
import app.TintedAnimation;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Scaling;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Holds the HUD actors plus the slot state arrays, which the context menu, keyboard shortcuts and
 * network-driven updates all read and write.
 */
public class GameUI {


    final GameSettings player;
    final Stage stage;

    final NetworkClient connection;

    /**
     * Keyed by tile position; isOnOccupiedTile checks the player's current tile against these keys
     * to decide whether "take" is offered.
     */
    private final Image backdrop;

    // Mapas de memória do protocolo
    private final Map<TilePos, Integer> indexByKey;   // posição → index
    /**
     * Looked up by monster id in setMonsterHealth to find the name shown above the health bar; an
     * id missing from the map leaves the bar unchanged.
     */
    private final Map<Integer, Avatar> slotItems;  // id → avatar

    /**
     * Action bar buttons for slots 1–9; index is slotNumber - 1.
     */
    final ImageButton[] actionButtons = new ImageButton[9];


    /**
     * Inventory images for slots 10–16; index is slotNumber - 10, so slot 16 maps to index 6.
     */
    private final Image[] slotImages = new Image[7];

    // backups “originais” para restaurar quando limpar
    private final Drawable[] defaultUpDrawables = new Drawable[9];
    /**
     * Original icon drawables of the action buttons, restored by clearSlot and by setSlotItem when
     * an item has no animation.
     */
    private final Drawable[] defaultDownDrawables = new Drawable[9];

    /**
     * Item id per slot, indexed by slotNumber - 1: indices 0–8 are the action bar and 9–15 the
     * inventory; 0 means the slot is empty.
     */
    final int[] slotIds = new int[16];
    /**
     * Skill ids for slots 101 and 102 (index slotNumber - 101); 0 means no skill.
     */
    final int[] cooldownIds = new int[2];

    private final Drawable[] defaultSkillDown = new Drawable[2];

    final Texture texture;

    Group contextMenu;
    /**
     * Slot number the open menu belongs to; reset to 0 once the menu has faded out.
     */
    public int contextMenuSlot = 0;
    private ImageButton closeButton;
    private Drawable hoverDrawable;
    private Drawable pressedDrawable;
    private Image contextMarker;

    private Image anchorImage;
    private Table leftTable;
    private Table iconTable;


    private Image frameImage2;
    private Image borderImage2;
    private Image bottomFrame;
    private Label goldLabel2;
    private Label mpLabel;

    private Group minimapGroup;
    private Image minimapImage;
    private Image borderImage3;
    private Label monsterNameLabel;


    /**
     * Full unscaled size of the monster bar texture; setMonsterHealth crops its width in
     * proportion to health.
     */
    private final float statusbarWidth = Assets.statusbarMonster.getWidth();
    private final float monsterBarHeight = Assets.statusbarMonster.getHeight();



    // índice auxiliar (x,y,z → index)
    private final Map<TilePos, Integer> knownTiles = new HashMap<>();


    private float buttonHeight;

    String lastMessage = null;


    private static final float iconSize = 23f;
    private static final float smallSpacing = 2f;


    // helper interno:
    static class BoolIntPair {
        /**
         * Plain immutable pair holding a flag and a count.
         */
        final boolean enabled;
        final int count;

        BoolIntPair(boolean enabled, int count) {
            this.enabled = enabled;
            this.count = count;
        }

    }

    /**
     * Opens the action menu for a slot, positioned above the slot (or below it when there is no
     * room), with a triangle pointing at the slot.
     */
    void showContextMenu(int slotNumber, float anchorX, float anchorY) {


        // No slot menu opens while the depot is shown.
        if (isDepotShown())
            return;
        // Closes any existing menu first, so only one menu is on screen at a time.
        if (contextMenu != null) hideContextMenu();

        // Slots 101–102 are skills backed by cooldownIds; every other number indexes slotIds. For
        // example, 101 becomes index 0 and 5 becomes index 4.
        boolean isSkill = (slotNumber >= 101 && slotNumber <= 102);
        int index = isSkill
            ? slotNumber - 101
            : slotNumber - 1;
        if (index < 0 || index >= (isSkill ? cooldownIds.length : slotIds.length)) {
            Gdx.app.error("GameUI", "slotNumber inválido: " + slotNumber);
            return;
        }

        // checa o array correspondente
        boolean isEmpty = isSkill
            ? (cooldownIds[index] == 0)
            : (slotIds[index] == 0);
        // An empty slot gets the single-button take menu, and only when the player stands on an
        // occupied tile; otherwise nothing opens.
        if (isEmpty) {
            if (!isOnOccupiedTile()) return;
            showTakeMenu(slotNumber, anchorX, anchorY);
            return;
        }


        // The menu is added to the stage and brought to the front so it draws above the HUD and
        // receives touches before the actors under it.
        contextMenu = new Group();
        contextMenuSlot = slotNumber;
        stage.addActor(contextMenu);
        contextMenu.toFront();
        contextMenu.setTouchable(Touchable.enabled);

        selectSlot(slotNumber);

        /* ===== dimensões base ===== */
        final float pixelSize = player.getPixelSize();
        float uiWidth = stage.getWidth();
        float uiHeight = stage.getHeight();

        // The triangle marker is a child of the menu, so its position below is in menu-local
        // coordinates.
        Texture triangle = Assets.iconTrianglemarker;
        float triWidth = triangle.getWidth();
        float triHeight = triangle.getHeight();

        contextMarker = new Image(new TextureRegionDrawable(new TextureRegion(triangle)));
        contextMarker.setSize(triWidth, triHeight);
        contextMenu.addActor(contextMarker);

        // monta lista de ações com base em ocupação de tile
        boolean onOccupiedTile = isOnOccupiedTile();

        float gap = 2f;                             // espaço entre o triângulo e o menu


        // item "soltar" (omitido para itens do inventário em tile ocupado)
        boolean canDrop = isSkill || !onOccupiedTile;

        // monta lista de ações conforme regras
        java.util.ArrayList<Integer> choices = new java.util.ArrayList<>();
        if (canDrop) choices.add(0); // 0 = Soltar
        choices.add(1);              // 1 = Olhar
        choices.add(2);              // 2 = Usar


        // largura total do menu = 1 quadrado (preview) + 1 quadrado por ação
        float fullWidth = (1 + choices.size()) * pixelSize;
        float fullHeight = pixelSize;

        // ponto-alvo X/Y (centro do slot e acima dele)
        float slotCenterX = anchorX + pixelSize / 2f;
        float slotTopY = anchorY + pixelSize;

        // preferir abrir ACIMA
        float menuY = slotTopY + gap + triHeight;
        // Above is used only if the whole menu, including the triangle and gap, fits under the
        // stage's top edge.
        boolean placeAbove = (menuY + fullHeight <= uiHeight);


// fallback: abrir ABAIXO
        if (!placeAbove) {
            // Below the slot the menu's top sits gap + triHeight under anchorY; if that goes
            // off-screen it is pinned 2 px above the bottom.
            menuY = (anchorY - gap - triHeight - fullHeight);
            if (menuY < 0) menuY = 2f; // respiro pequeno
        }

// centraliza no X do slot e garante que não estoure a UI
        float menuX = slotCenterX - fullWidth / 2f;
        if (menuX < 0) menuX = 0;
        if (menuX + fullWidth > uiWidth) menuX = uiWidth - fullWidth;

        contextMenu.setPosition(menuX, menuY);

// posição do triângulo (acoplado ao menu): abaixo do menu se abriu para cima; acima se foi fallback
        float markerX = MathUtils.clamp(slotCenterX,
            menuX + triWidth / 2f,
            menuX + fullWidth - triWidth / 2f) - menuX - triWidth / 2f;

        // Above the slot, the triangle hangs under the menu pointing down; below the slot, it sits
        // on top of the menu.
        float markerY = placeAbove ? (-triHeight - gap) : (fullHeight + gap);
        contextMarker.setPosition(markerX, markerY);


        // This local value uses the player's pixel size and is the one captured by both button
        // factories below.
        float iconSize = pixelSize;


        // Builds an action button; up and down share the same idle nine-patch and image, so
        // pressing causes no visual change.
        Function<Texture, ImageButton> createIconButton = tex -> {
            NinePatchDrawable bg = new NinePatchDrawable(Assets.backdrop_button_contextmenu_idle);
            ImageButton.ImageButtonStyle s = new ImageButton.ImageButtonStyle();
            s.up = bg;
            s.down = bg;

            Drawable img = new TextureRegionDrawable(new TextureRegion(tex));
            s.imageUp = img;
            s.imageDown = img;

            ImageButton btn = new ImageButton(s);
            btn.setSize(iconSize, iconSize);
            return btn;
        };

// fábrica para o primeiro botão (preview da skill/item)
        Supplier<ImageButton> createPreviewButton = () -> {
            NinePatchDrawable bg = new NinePatchDrawable(Assets.backdrop_button_contextmenu_idle);
            ImageButton.ImageButtonStyle s = new ImageButton.ImageButtonStyle();
            s.up = bg;
            s.down = bg;

            Drawable img = null;
            if (isSkill) {
                int skillId = cooldownIds[index];
                TintedAnimation tintAnim = Assets.iconLoader.get(skillId);
                if (tintAnim != null) {
                    TextureRegion frame = tintAnim.getFrame(0f);
                    img = new TextureRegionDrawable(frame);
                }
            } else {
                int itemId = slotIds[index];
                LitAnimation litAnim = Assets.itemLoader.get(itemId);
                if (litAnim != null) {
                    TextureRegion frame = litAnim.getFrame(0f);
                    img = new TextureRegionDrawable(frame);
                }
            }
            s.imageUp = img;
            s.imageDown = img;

            ImageButton btn = new ImageButton(s);
            btn.setSize(iconSize, iconSize);
            return btn;
        };

// x inicial
        float x = 0f;

// 1) PRIMEIRO: SEMPRE O PREVIEW
        ImageButton usePreviewBtn = createPreviewButton.get();
        usePreviewBtn.setPosition(x, 0);
        contextMenu.addActor(usePreviewBtn);
        usePreviewBtn.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float ex, float ey) {
                try {
                    connection.requestUseItem(slotNumber);
                } catch (Exception e) {
                    Gdx.app.error("GameUI", "RequestUseItem falhou no preview", e);
                }
                hideContextMenu();
            }
        });
        // Each button advances x by one pixelSize, matching the width computed in fullWidth.
        x += pixelSize;

// 2) depois os demais, conforme 'choices'
        for (int choice : choices) {
            ImageButton btn;
            switch (choice) {
                case 0:
                    btn = createIconButton.apply(Assets.iconDrop);
                    btn.addListener(new ClickListener() {
                        @Override
                        public void clicked(InputEvent event, float ex, float ey) {
                            try {
                                connection.requestDropItem(slotNumber);
                            } catch (Exception e) {
                                Gdx.app.error("GameUI", "RequestDropItem falhou", e);
                            }
                            hideContextMenu();
                        }
                    });
                    break;
                case 1:
                    btn = createIconButton.apply(Assets.iconLook);
                    btn.addListener(new ClickListener() {
                        @Override
                        public void clicked(InputEvent event, float ex, float ey) {
                            try {
                                connection.requestLookItem(slotNumber);
                            } catch (Exception e) {
                                Gdx.app.error("GameUI", "RequestLookItem falhou", e);
                            }
                            hideContextMenu();
                        }
                    });
                    break;


                default:
                    btn = createIconButton.apply(Assets.iconUse);
                    btn.addListener(new ClickListener() {
                        @Override
                        public void clicked(InputEvent ev, float ex, float ey) {
                            try {
                                connection.requestUseItem(slotNumber);
                            } catch (Exception e) {
                                Gdx.app.error("GameUI", "RequestUseItem falhou", e);
                            }
                            hideContextMenu();
                        }
                    });
                    break;
            }
            btn.setPosition(x, 0);
            contextMenu.addActor(btn);
            x += pixelSize;
        }

        // Starts fully transparent and fades in over 0.2 s.
        contextMenu.getColor().a = 0f;
        contextMenu.addAction(Actions.fadeIn(0.2f));
    }

    /**
     * Shows a single Take button for an empty slot, placed with the same above-or-below rule as
     * the full menu.
     */
    void showTakeMenu(int slotNumber,
                      float anchorX,
                      float anchorY) {


        if (contextMenu != null) hideContextMenu();

        contextMenu = new Group();
        contextMenuSlot = slotNumber;

        /* dimensões */
        final float iconSize = player.getPixelSize();
        // Bounds here come from Gdx.graphics width and height, not from the stage size.
        float uiWidth = Gdx.graphics.getWidth();
        float uiHeight = Gdx.graphics.getHeight();

        Texture triangle = Assets.iconTrianglemarker;
        float triWidth = triangle.getWidth();
        float triHeight = triangle.getHeight();

        contextMarker = new Image(new TextureRegionDrawable(new TextureRegion(triangle)));
        contextMarker.setSize(triWidth, triHeight);

        // campos auxiliares
        float extraUp = iconSize + triHeight + 2f;
        float menuW = 1 * iconSize;
        float menuH = iconSize;

        // posição inicial sugerida
        float menuX = anchorX;
        float preferredY = anchorY + extraUp;
        float menuY = preferredY;

        if (menuX + menuW > uiWidth) menuX = uiWidth - menuW;
        if (menuX < 0) menuX = 0;
        // If the preferred position overflows the top, the menu flips below the slot and is pinned
        // 2 px above the bottom if that is also off-screen.
        if (menuY + menuH > uiHeight) {
            menuY = anchorY - triHeight - menuH - 2f;
            if (menuY < 0) menuY = 2f;
        }

        contextMenu.setPosition(menuX, menuY);

        // posição do triângulo
        float slotCenterX = anchorX + (iconSize / 2f);
        float markerLeftLimit = menuX + (triWidth / 2f);
        float markerRightLimit = menuX + menuW - (triWidth / 2f);
        float markerCenterX = slotCenterX;
        if (markerCenterX < markerLeftLimit) markerCenterX = markerLeftLimit;
        if (markerCenterX > markerRightLimit) markerCenterX = markerRightLimit;

        float markerX = markerCenterX - menuX - (triWidth / 2f);
        // menuY still equals preferredY unless the flip branch ran, so this comparison tells which
        // side the menu opened on.
        float markerY = (menuY == preferredY)
            ? (-triHeight - 2f)
            : (menuH + 2f);

        contextMarker.setPosition(markerX, markerY);
        contextMenu.addActor(contextMarker);

        // botão
        NinePatchDrawable menuBg = new NinePatchDrawable(Assets.backdrop_button_contextmenu_idle);
        ImageButton.ImageButtonStyle style = new ImageButton.ImageButtonStyle();
        style.up = menuBg;
        style.down = menuBg;
        style.imageUp = new TextureRegionDrawable(new TextureRegion(Assets.iconTake));
        style.imageDown = new TextureRegionDrawable(new TextureRegion(Assets.iconTake));

        ImageButton takeBtn = new ImageButton(style);
        takeBtn.setSize(iconSize, iconSize);
        takeBtn.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float ex, float ey) {
                try {
                    // The take request carries the target slot number, so the picked-up item goes
                    // into that slot.
                    connection.requestTake(slotNumber);
                } catch (Exception e) {
                    Gdx.app.error("GameUI", "Falha ao enviar RequestTake", e);
                }
                hideContextMenu();
            }
        });
        takeBtn.setPosition(0, 0);
        contextMenu.addActor(takeBtn);

        // inicia invisível
        contextMenu.getColor().a = 0f;
        stage.addActor(contextMenu);
        contextMenu.toFront();
        contextMenu.addAction(Actions.fadeIn(0.2f));
        contextMenu.setTouchable(Touchable.enabled);
    }

    /**
     * Starts a 0.2 s fade-out and only removes the group and clears contextMenu and
     * contextMenuSlot when it finishes; until then contextMenu is still non-null.
     */
    void hideContextMenu() {
        if (contextMenu == null) return;

        contextMenu.addAction(Actions.sequence(
            Actions.fadeOut(0.2f),
            Actions.run(() -> {
                contextMenu.remove();
                contextMenu = null;
                contextMenuSlot = 0;
            })
        ));

        // Restores the saved up/down drawables of a highlighted close button, then drops the
        // references so the restore runs only once.
        if (closeButton != null) {
            closeButton.getStyle().up = hoverDrawable;
            closeButton.getStyle().down = pressedDrawable;
            closeButton = null;
            hoverDrawable = null;
            pressedDrawable = null;
        }
        if (contextMarker != null) {
            contextMarker = null;
        }
    }


    /**
     * Limpa a imagem do slot 'slotNumber' (1–16).
     */
    public void clearSlot(int slotNumber) {
        // Numbers outside 1–16 are ignored.
        if (slotNumber < 1 || slotNumber > 16) return;

        // Action bar slots restore the backed-up icon drawables; inventory slots just lose their
        // image.
        if (slotNumber <= 9) {
            // reseta o style do botão para o backup
            int idx = slotNumber - 1;
            ImageButton btn = actionButtons[idx];
            ImageButton.ImageButtonStyle style = btn.getStyle();
            style.imageUp = defaultUpDrawables[idx];
            style.imageDown = defaultDownDrawables[idx];
            // setStyle is called again on the same style object so the button picks up the changed
            // images.
            btn.setStyle(style); // força update visual
            slotIds[idx] = 0;
        } else {
            int idx = slotNumber - 10;
            // The check at the top already keeps idx in 0–6, since 10–16 maps to 0–6.
            if (idx < 0 || idx > 6) return;
            slotImages[idx].setDrawable(null);
            slotIds[slotNumber - 1] = 0;
        }
    }

    /**
     * Define o item do slot 'slotNumber' (1–16).
     */
    public void setSlotItem(int slotNumber, int itemId) {
        if (slotNumber < 1 || slotNumber > 16) return;
        // A zero or negative id means "empty" and is handled entirely by clearSlot.
        if (itemId <= 0) {
            clearSlot(slotNumber);
            return;
        }

        if (slotNumber <= 9) {
            // seta o Drawable diretamente no style
            int idx = slotNumber - 1;
            ImageButton btn = actionButtons[idx];
            ImageButton.ImageButtonStyle style = btn.getStyle();

            LitAnimation la = Assets.itemLoader.get(itemId);
            if (la != null) {
                // Both branches take frame 0, so animated items show their first frame as a still
                // icon.
                TextureRegion frame = la.isAnimated()
                    ? la.getFrame(0)
                    : la.getFrame(0);
                Drawable d = new TextureRegionDrawable(frame);
                style.imageUp = d;
                style.imageDown = d;
            } else {
                style.imageUp = defaultUpDrawables[idx];
                style.imageDown = defaultDownDrawables[idx];
            }

            btn.setStyle(style);
            // The id is recorded even when no animation was found, so the slot counts as occupied
            // while showing its default art.
            slotIds[idx] = itemId;

        } else {
            // slots 10–16: imagem centralizada no slot
            int idx = slotNumber - 10;
            if (idx < 0 || idx > 6) return;
            Image img = slotImages[idx];
            LitAnimation la = Assets.itemLoader.get(itemId);
            if (la != null) {
                TextureRegion frame = la.isAnimated()
                    ? la.getFrame(0)
                    : la.getFrame(0);
                img.setDrawable(new TextureRegionDrawable(frame));
                // The image keeps its native size (Scaling.none) and is centred in a pixelSize
                // square. For example, a 24×24 frame with pixel size 32 lands at (4, 4).
                float w = frame.getRegionWidth(), h = frame.getRegionHeight();
                img.setSize(w, h);
                img.setScaling(Scaling.none);
                float ps = player.getPixelSize();
                img.setPosition((ps - w) / 2f, (ps - h) / 2f);
                slotIds[slotNumber - 1] = itemId;
            } else {
                img.setDrawable(null);
                // Inventory slots with an unknown item are treated as empty, unlike action bar
                // slots.
                slotIds[slotNumber - 1] = 0;
            }
        }
    }


    /**
     * Keyboard shortcut for action bar keys 1–9: it uses the item in the slot, or takes from the
     * tile when the slot is empty.
     */
    public void useSlot(int slotKey) {
        if (isDepotShown() || isOverlayShown())
            return;

        // When a menu is open, the key press only closes it and performs no action.
        if (contextMenu != null) {
            hideContextMenu();
            return;
        }

        // Only indices 0–8 are accepted; inventory and skill slots cannot be triggered this way.
        int idx = slotKey - 1;
        // 0..8 = barra de ações, 9.. = inventário
        if (idx < 0 || idx >= 9)
            return; // não existe esse slot


        // Same rule as the context menu: an empty slot sends take only when the player stands on
        // an occupied tile.
        if (slotIds[idx] == 0) {
            // sem item: take, se estiver em tile ocupado
            if (isOnOccupiedTile()) {
                try {
                    // Send failures are swallowed silently here, whereas the menu buttons log
                    // them.
                    connection.requestTake(slotKey);
                } catch (Exception ignored) {
                }
            }
            return;
        }

        try {
            connection.requestUseItem(slotKey);
        } catch (Exception ignored) {
        }
    }


    /**
     * A new TilePos is built from the player's current x, y, z each call, so the map lookup only
     * matches if TilePos compares by its coordinates.
     */
    boolean isOnOccupiedTile() {
        int px = player.getCurrentX();
        int py = player.getCurrentY();
        int pz = player.getCurrentZ();

        TilePos pos = new TilePos(px, py, pz);
        return indexByKey.containsKey(pos);
    }


    /**
     * Builds a three-panel bar (gold amount | empty icon box | platinum amount) inside leftTable
     * and adds it to the stage.
     */
    private void buildStatusBar() {
        TextureRegion gold = Assets.iconRegions[13];
        TextureRegion platinum = Assets.iconRegions[17];


        // 1) gold[index] no container esquerdo
        borderImage2 = new Image(new TextureRegionDrawable(gold));


        goldLabel2 = GameUtils.createLabel("0", Color.WHITE, false, 16);

        // 2) platinum[index] no container direito
        bottomFrame = new Image(new TextureRegionDrawable(platinum));


        mpLabel = GameUtils.createLabel("0", Color.WHITE, false, 16);

        // 3) containers (ouro | slot | platina)
        NinePatchDrawable statusPanel = new NinePatchDrawable(Assets.goldplatinum_status);


        // Sizes derive from BASE 27: H = 19.44, W_SIDE = 60.75, ICON_SZ = 12.96, so the packed bar
        // is about 60.75 + 2 + 19.44 + 2 + 60.75 ≈ 145 px wide.
        float BASE = 27f;
        float H = BASE * 0.72f;
        float PAD_V = 3f, PAD_H = 6f;
        float W_SIDE = BASE * 2.25f;
        float ICON_SZ = BASE * 0.48f;
        float GAP = 6f;
        float STEP = 2f;

        borderImage2.setSize(ICON_SZ, ICON_SZ);
        bottomFrame.setSize(ICON_SZ, ICON_SZ);
        borderImage2.setScaling(Scaling.fit);
        bottomFrame.setScaling(Scaling.fit);

        Table left = new Table();
        left.setBackground(statusPanel);
        left.pad(PAD_V, PAD_H, PAD_V, PAD_H);
        left.add(borderImage2).size(ICON_SZ, ICON_SZ).padRight(GAP);
        // The amount label takes the remaining width and is right-aligned, so numbers line up
        // against the panel's right padding.
        left.add(goldLabel2).expandX().right();
        left.setSize(W_SIDE, H);
        left.setWidth(W_SIDE);
        left.setHeight(H);
        left.setTransform(false);

        // The middle icon stays hidden, so the centre panel shows only its background at size H ×
        // H.
        frameImage2 = new Image();
        frameImage2.setSize(ICON_SZ, ICON_SZ);
        frameImage2.setScaling(Scaling.fit);
        frameImage2.setVisible(false);

        iconTable = new Table();
        iconTable.setBackground(statusPanel);
        iconTable.pad(PAD_V);
        iconTable.add(frameImage2).size(ICON_SZ, ICON_SZ);
        iconTable.setSize(H, H);
        iconTable.setWidth(H);
        iconTable.setHeight(H);
        iconTable.setTransform(false);

        Table right = new Table();
        right.setBackground(statusPanel);
        right.pad(PAD_V, PAD_H, PAD_V, PAD_H);
        right.add(bottomFrame).size(ICON_SZ, ICON_SZ).padRight(GAP);
        right.add(mpLabel).expandX().right();
        right.setSize(W_SIDE, H);
        right.setWidth(W_SIDE);
        right.setHeight(H);
        right.setTransform(false);


        leftTable = new Table();
        // The bar ignores touches, so clicks pass through to the actors underneath.
        leftTable.setTouchable(Touchable.disabled);
        leftTable.top().left();

        leftTable.add(left).size(W_SIDE, H).padRight(STEP);
        leftTable.add(iconTable).size(H, H).padRight(STEP);
        leftTable.add(right).size(W_SIDE, H);
        leftTable.pack();
        stage.addActor(leftTable);


        // 4) posiciona ao topo central
        layoutStatusBar(stage.getWidth(), stage.getHeight());


    }


    /**
     * The text is shown in compact form, and layout runs again because the packed width, and with
     * it the centred x, can change.
     */
    public void setGold(long newGold) {
        goldLabel2.setText(GameUtils.formatCompact(newGold));
        layoutStatusBar(stage.getWidth(), stage.getHeight());
    }

    public void setPlatinum(long newPlatinum) {
        mpLabel.setText(GameUtils.formatCompact(newPlatinum));
        layoutStatusBar(stage.getWidth(), stage.getHeight());
    }


    /**
     * Status bar layout runs after layoutHud because its y is taken from anchorImage's position
     * and height.
     */
    public void resize(int w, int h) {
        layoutHud(w, h);
        layoutStatusBar(w, h);
    }

    private void layoutStatusBar(float screenW, float screenH) {
        // Does nothing until buildStatusBar has created leftTable.
        if (leftTable == null) return;
        // Repacks so the width reflects the current label text before centring.
        leftTable.pack();

        // The bar's top is aligned 2 px below anchorImage's top edge; without an anchor it sits 10
        // px below the screen top.
        float statusY = (anchorImage != null)
            ? anchorImage.getY() + anchorImage.getHeight() - leftTable.getHeight() - 2f
            : screenH - leftTable.getHeight() - 10f;

        float margin = 10f;
        float centered = (screenW - leftTable.getWidth()) / 2f;
        // Centred horizontally but kept at least 10 px from both edges. For example, screenW 800
        // and width 145 give 327.5, which is within bounds and rounds to 328.
        float clampedX = Math.max(margin, Math.min(centered, screenW - margin - leftTable.getWidth()));
        // Rounding to whole pixels keeps the nine-patch and text from being drawn at fractional
        // positions.
        float x = Math.round(clampedX);
        float y = Math.round(statusY);
        leftTable.setPosition(x, y);

        // Moves the bar just above the anchor in draw order, but only when both share the same
        // parent, since z-indices are only compared among siblings.
        if (anchorImage != null && leftTable.getParent() == anchorImage.getParent()) {
            leftTable.setZIndex(anchorImage.getZIndex() + 1);
        }
    }

    private void buildMonsterStatus() {


        // Stacks backdrop, health bar and name label in a hidden group, drawn in the order they
        // are added; setMonsterHealth shows it.
        minimapGroup = new Group();
        minimapGroup.addActor(
            minimapImage = new Image(
                new TextureRegionDrawable(new TextureRegion(Assets.backdrop_monsterstatus))
            )
        );
        minimapGroup.addActor(
            borderImage3 = new Image(
                new TextureRegionDrawable(new TextureRegion(Assets.statusbarMonster))
            )
        );

        monsterNameLabel = GameUtils.createLabel("", Color.WHITE, false, 1);
        minimapGroup.addActor(monsterNameLabel);

        minimapGroup.setVisible(false);
        stage.addActor(minimapGroup);
    }

    /**
     * Define a “saúde” do monstro id com pct em [0f,1f].
     */
    public void setMonsterHealth(int id, float pct) {
        // Unknown ids are ignored and leave the current display as it is.
        Avatar a = slotItems.get(id);
        if (a == null) return;

        monsterNameLabel.setText(a.getName());

        // Health is clamped to 0–1 and turned into a pixel width. For example, a bar 100 px wide
        // at pct 0.456 rounds to 46 px.
        float clamp = MathUtils.clamp(pct, 0f, 1f);
        int w = MathUtils.round(statusbarWidth * clamp);
        // The region is cropped from the texture's left edge rather than scaled, so the bar
        // empties from right to left without distorting.
        TextureRegion reg = new TextureRegion(
            Assets.statusbarMonster, 0, 0, w, (int) monsterBarHeight
        );
        borderImage3.setDrawable(new TextureRegionDrawable(reg));
        borderImage3.setSize(w, monsterBarHeight);

        // Clearing pending actions restarts the 5 s hide timer on every update, so the bar stays
        // up while health keeps changing.
        minimapGroup.clearActions();
        minimapGroup.setVisible(true);
        minimapGroup.addAction(
            Actions.sequence(
                Actions.delay(5f),
                Actions.run(() -> minimapGroup.setVisible(false))
            )
        );
    }


}
