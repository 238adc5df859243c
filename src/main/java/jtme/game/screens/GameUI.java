/*
 * Builds and drives the in-game HUD on a shared scene2d Stage: chat panels, a row of status icons,
 * tile-grid views with center and target highlights, and the Escape and logout flow. The
 * constructor creates a 1x1 white texture, adds the backdrop, runs the builder steps in a fixed
 * order, lays everything out once, then installs a stage-wide Escape handler, a hidden full-screen
 * input blocker and a DragAndDrop helper. Chat text is kept in three per-channel lists capped at
 * 25 lines, and only the list for the current channel is shown. Grid code converts between screen
 * points and tiles using centerX, centerY, radius and activeTab, which it shares with the
 * highlight painters.
 */
package jtme.game.screens;

import app.Assets;
import app.Avatar;
import app.Callbacks;
import app.CharacterSelectScreen2;
import app.GameSettings;
import app.GameUtils;
import app.MainGame;
import app.PlayerRenderer;
import app.TilePos;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.DragAndDrop;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.IntArray;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import jtme.game.ui.GameMenuOverlay;

// In-game HUD: chat, status icons, tile grid and the logout flow.
public class GameUI {
    /**
     * Kept so logoutAndExit can switch the game to the character select screen.
     */
    public final MainGame game;

    // HUD stage and cross-screen collaborators.
    final GameSettings player;
    final Stage stage;
    final Callbacks connection;

    // Background image, added to the stage before every other HUD element.
    private final Image backdrop;
    final PlayerRenderer chatLog;

    /**
     * The gameGrid map given to the constructor, stored by reference, so later changes the caller
     * makes to it are seen here.
     */
    private final Map<TilePos, Integer> indexByKey;
    /**
     * The gameItemSheet map from the constructor, also stored by reference.
     */
    private final Map<Integer, Avatar> slotItems;

    // Optional callback that receives a tile position.
    Consumer<TilePos> onTileClicked = null;

    private final float minPad = 0.0F;
    private final float headerPad = 2.0F;
    private final float footerPad = 2.0F;
    private static final float slotGap = 10.0F;
    private static final float barGap = 10.0F;
    private static final float smallGap = 5.0F;
    private final float itemGap = 10.0F;
    /**
     * Nine action buttons, with matching default up and down drawables kept in defaultUpDrawables
     * and defaultDownDrawables below.
     */
    final ImageButton[] actionButtons = new ImageButton[9];
    final ImageButton[] actionButtons2 = new ImageButton[2];
    final Stack[] slotStacks = new Stack[7];
    private final Image[] slotImages = new Image[7];
    private ImageButton extraButton;

    private final Drawable[] defaultUpDrawables = new Drawable[9];
    private final Drawable[] defaultDownDrawables = new Drawable[9];
    /**
     * Sixteen slot ids.
     */
    final int[] slotIds = new int[16];
    final int[] cooldownIds = new int[2];
    private final Drawable[] defaultSkillUp = new Drawable[2];
    private final Drawable[] defaultSkillDown = new Drawable[2];

    // 1x1 white texture.
    final Texture texture;
    /**
     * One entry per button in actionButtons2, since both arrays hold two items.
     */
    final Actor[] buttonEffects = new Actor[2];

    // Context menu popup.
    Group contextMenu;
    public int contextMenuSlot = 0;
    private ImageButton closeButton;

    private Drawable hoverDrawable;
    private Drawable pressedDrawable;

    private Image contextMarker;
    private Stack chatStack;

    private ImageButton questLogButton;
    private Label chatTitleLabel;
    private ScrollPane listScroll;
    private Container<ScrollPane> listContainer;

    private Image playerIcon;
    Image headerImage;
    private Image anchorImage;
    private Image frameImage;
    private Image healthBar;
    private Image glowImage;
    private Image borderImage;
    private Label hpLabel;
    private Label manaLabel;
    private Label xpLabel;
    private Label goldLabel;
    private static final float slotSize = 30.0F;
    private static final float panelHeight = 45.0F;
    private static final float buttonSize = 30.0F;
    private static final float tabSize = 25.0F;
    private static final float BUTTON_SIZE = 30.0F;
    private static final float barPad = 5.0F;

    // Sizes of the status bar textures.
    private final int healthBarWidth = Assets.statusbarHealth.getWidth();
    private final int manaBarWidth = Assets.statusbarMana.getWidth();
    private final int healthBarHeight = Assets.statusbarHealth.getHeight();
    private final int manaBarHeight = Assets.statusbarMana.getHeight();
    private final int xpBarWidth = Assets.statusbarXp.getWidth();
    private final int xpBarHeight = Assets.statusbarXp.getHeight();

    private final float fadeStep = 0.1F;
    private static final float minAlpha = 0.1F;

    // Last known HP values of the player.
    public int lastCurrentHp = 0;
    public int lastMaxHp = 1;

    private int currentMana = 0;

    private int currentPage = 1;

    private boolean dirty = false;

    private Group barGroup;
    private final HashMap<String, TimedMiniBar> barsByName = new HashMap<>();
    private final ArrayList<String> barNames = new ArrayList<>();
    private static final float CHAT_WIDTH = 50.0F;

    private static final float PADDING = 10.0F;
    private static final float BORDER_WIDTH = 1.0F;
    private static final float ROW_SPACING = 20.0F;
    private static final float LINE_WIDTH = 1.0F;
    private static final float FOCUS_BORDER = 1.0F;
    private static final float OUTLINE_WIDTH = 1.0F;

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

    private final float statusbarWidth = Assets.statusbarMonster.getWidth();
    private final float monsterBarHeight = Assets.statusbarMonster.getHeight();
    private static final float MARGIN = 5.0F;

    // Pixmap of the tile grid, and the texture it is drawn into.
    private Pixmap mapPixmap;
    private Texture mapTexture;

    private Image compassImage;

    private Color[] palette = new Color[10];

    private Image cornerImage;

    // Size in tiles of the grid drawn into mapPixmap.
    private int gridWidth;
    private int gridHeight;

    private final Map<TilePos, Integer> knownTiles = new HashMap<>();

    private int minimapScale = 4;

    private int minimapRadius = 20;

    private static final int minimapZoom = 2;

    private Container<Image> minimapContainer;

    // Minimap progress file.
    private static final String PROGRESS_PATH = "JTME/map/minimap_progress.dat";

    private Group depotPanel;

    private Actor depotOverlay;
    private Image panelImage;
    private Image headerImage2;
    private Label infoLabel;
    private ImageButton closeButton2;
    private ImageButton nextButton;

    // Grid view; screenToTile maps points inside it to tiles.
    Group mapGroup;
    private Image cursorImage;
    private Image bannerImage;
    private Group buttonGroup;

    private Pixmap gridPixmap;
    private Texture gridTexture;
    private TextureRegionDrawable gridDrawable;
    /**
     * Half-width of the grid view in tiles: screenToTile splits the view into radius * 2 + 1 cells
     * per side, so 35 gives 71 cells.
     */
    int radius = 35;

    // Center tile of the current grid.
    int centerX;
    int centerY;

    // Plane currently rendered.
    int activeTab;

    boolean dragging = false;
    float dragStartX;
    float dragStartY;

    boolean clickLocked = false;
    private static final float MAX_SCALE = 8.0F;

    private int rangeLimit = 30;
    private Image overlayImage;

    private static final float MIN_SCALE = 0.08F;
    private static final float SCALE_STEP = 0.28F;
    private static final float ZOOM_STEP = 0.28F;
    private static final int levelTier1 = 25, levelTier2 = 40, levelTier3 = 60;
    private static final int[] levelTiers = {levelTier1, levelTier2, levelTier3};
    private static final int rangeTiles = 5;
    private static final int maxVisibleTiles = 60;
    private boolean entriesDirty = true;
    private int cachedPlane = Integer.MIN_VALUE;
    /**
     * These IntArrays start with room for 64 * 64 = 4096 entries and grow if more are added.
     */
    private IntArray visibleIds = new IntArray(64 * 64);
    private IntArray visibleLayers = new IntArray(64 * 64);
    private IntArray colorIndices = new IntArray(64 * 64);
    private TilePos highlightTarget = null;
    private TilePos centerTile = null;
    private ImageButton zoomInButton;
    private ImageButton zoomOutButton;
    private ImageButton recenterButton;
    ImageButton mapCloseButton;
    private float panX;
    private float panY;
    Group chatGroup;
    private Image chatBackground;
    ImageButton localTabButton;
    ImageButton privateTabButton;
    ImageButton guildTabButton;

    /**
     * Only the last callback set is kept, because each call replaces the field.
     */
    public void setTileCallback(Consumer<TilePos> callback) {
        this.onTileClicked = callback;
    }

    /**
     * Stores the tile, then calls refreshNearby with an empty map, so no new tile data goes in
     * with it; a null tile makes both highlight painters return without drawing.
     */
    public void setCenterTile(TilePos pos) {
        this.centerTile = pos;
        refreshNearby(Collections.emptyMap());
    }

    /**
     * Paints a white cross on mapPixmap at the center tile and uploads the whole pixmap to
     * mapTexture; it returns early, with no upload, when there is no center tile, it is on another
     * plane, or its cell is outside the grid. The tile in cell 0 is minX - centerCellX, so minX
     * and minY are the tile drawn in the center cell. Rows are not flipped here: cellY is used
     * directly as the pixmap row.
     */
    private void drawCenterHighlight(int minX, int minY, int plane) {
        if (centerTile == null) return;
        if (centerTile.getPlane() != plane) return;

        // The center cell index is gridWidth / 2 for odd sizes and one less for even sizes: 41
        // gives 20, and 40 gives 19.
        int centerCellX = gridWidth / 2 - (gridWidth % 2 == 0 ? 1 : 0);
        int centerCellY = gridHeight / 2 - (gridHeight % 2 == 0 ? 1 : 0);

        int offsetTileX = minX - centerCellX;
        int offsetTileY = minY - centerCellY;

        // Example: gridWidth 41, minX 100 gives offsetTileX 80, so a center tile at x 105 lands in
        // cell 25.
        int cellX = centerTile.getX() - offsetTileX;
        int cellY = centerTile.getY() - offsetTileY;
        if (cellX < 0 || cellX >= gridWidth || cellY < 0 || cellY >= gridHeight) return;

        // Integer pixels per cell, so gridWidth must be non-zero: a 164-pixel pixmap over 41 tiles
        // gives 4. Any leftover pixels stay unpainted.
        int tilePixels = mapPixmap.getWidth() / gridWidth;
        mapPixmap.setColor(Color.WHITE);
        // Five-cell cross around the center tile.
        int[][] crossOffsets = {{0,0},{-1,0},{1,0},{0,-1},{0,1}};
        for (int[] cross : crossOffsets) {
            int hx = cellX + cross[0];
            int hy = cellY + cross[1];
            // Arms of the cross that fall off the grid are skipped one by one, so a center on the
            // edge still shows the cells that fit.
            if (hx < 0 || hx >= gridWidth || hy < 0 || hy >= gridHeight) continue;
            mapPixmap.fillRectangle(hx * tilePixels, hy * tilePixels, tilePixels, tilePixels);
        }
        // Only the center highlight is pushed to the GPU here; earlier drawing on mapPixmap is
        // uploaded with it in the same call.
        mapTexture.draw(mapPixmap, 0, 0);
    }

    /**
     * Paints the same five-cell cross into gridPixmap, for the plane in activeTab, but never
     * uploads it to a texture, so the caller must do that after calling. Here minX and minY are
     * the tile in cell 0, because cellX is hx - minX.
     */
    private void drawTargetHighlight(int minX, int minY, int baseW, int baseH, int tilePixels) {
        if (centerTile == null) return;
        if (centerTile.getPlane() != activeTab) return;
        gridPixmap.setColor(Color.WHITE);

        // Five-cell cross around the center tile; pixmap rows run top-down, so y is flipped.
        int[][] crossOffsets = {{0,0},{-1,0},{1,0},{0,-1},{0,1}};
        for (int[] cross : crossOffsets) {
            int hx = centerTile.getX() + cross[0];
            int hy = centerTile.getY() + cross[1];
            int cellX = hx - minX;
            int cellY = hy - minY;
            if (cellX < 0 || cellX >= baseW || cellY < 0 || cellY >= baseH) continue;
            int px = cellX * tilePixels;
            // Pixmap rows run top-down while tile y grows upward: with baseH 71, cellY 0 goes to
            // row 70, and row 70 times tilePixels is the y pixel.
            int py = (baseH - 1 - cellY) * tilePixels;
            gridPixmap.fillRectangle(px, py, tilePixels, tilePixels);
        }
    }

    /**
     * Maps a point in mapGroup's local coordinates to a tile on activeTab. The width is used for
     * both axes, so the view is treated as square. Example: width 284 and radius 35 give 71 cells
     * of 4 pixels each, so x 10 is cell 2, which is tile centerX - 33. Points outside the view are
     * clamped to the edge cells.
     */
    TilePos screenToTile(float x, float y) {
        float totalPx = mapGroup.getWidth();
        int currentRange = radius * 2 + 1;
        float tilePx = totalPx / currentRange;
        int cellX = MathUtils.clamp((int) (x / tilePx), 0, currentRange - 1);
        int cellY = MathUtils.clamp((int) (y / tilePx), 0, currentRange - 1);
        int tileX = (centerX - radius) + cellX;
        // The cell row is flipped, so y 0, the bottom of the view, gives the highest tile, centerY
        // + 35 when radius is 35.
        int tileY = (centerY - radius) + ((currentRange - 1) - cellY);
        return new TilePos(tileX, tileY, activeTab);
    }

    /**
     * The Escape handler reads this flag to decide whether to run the close action.
     */
    public void setDialogOpen(boolean open) {
        this.dialogOpen = open;
    }

    public boolean isDialogOpen() {
        return dialogOpen;
    }

    public void setCloseAction(Runnable r) {
        this.closeAction = r;
    }

    /**
     * Clears dialogOpen even when no action is set. The action itself stays stored, so it runs
     * again the next time this method is called.
     */
    void runCloseAction() {
        if (closeAction != null) closeAction.run();
        dialogOpen = false;
    }

    /**
     * True calls bindDragAndDrop; false removes every drag source and target from the DragAndDrop
     * helper with clear. isDragActive reports the flag stored here.
     */
    public void setDragActive(boolean active) {
        this.depotEnabled = active;
        if (!active && dragAndDrop != null) dragAndDrop.clear();
        else bindDragAndDrop();
    }

    public boolean isDragActive() {
        return depotEnabled;
    }

    /**
     * Step order matters: the white texture exists before any builder runs, and the backdrop is
     * the first actor on the stage, so it is drawn behind the rest. layoutHud runs only after
     * every part is built. createChatPanel puts its scroll pane into chatGroup, so one of the
     * steps before it must create chatGroup.
     */
    public GameUI(Stage stage, MainGame game, Callbacks connection, GameSettings player,
                  Map<TilePos, Integer> gameGrid, Map<Integer, Avatar> gameItemSheet, PlayerRenderer chatLog) {
        this.game = game;
        this.stage = stage;
        this.player = player;
        this.connection = connection;
        this.indexByKey = gameGrid;
        this.slotItems = gameItemSheet;
        this.chatLog = chatLog;

        Pixmap base = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        base.setColor(Color.WHITE);
        base.fill();
        this.texture = new Texture(base);
        // The Texture keeps its own copy of the pixels, so the one-pixel Pixmap can be freed at
        // once.
        base.dispose();

        this.backdrop = new Image(Assets.backdrop_interface);
        stage.addActor(backdrop);

        createButtons();
        initQuestLog();
        initHud();
        buildMonsterStatus();
        buildStatusBar();
        initMinimap();
        loadProgress();
        createLayout();
        createSideButtons();
        buildChatWindow();
        createChatPanel();
        createStatusIcons();

        layoutHud(stage.getWidth(), stage.getHeight());

        this.stage.addListener(new InputListener() {
            @Override
            public boolean keyDown(InputEvent event, int keycode) {
                // Every other key returns false, so the stage passes it on to other listeners.
                if (keycode != Input.Keys.ESCAPE) return false;

                // Escape is consumed and does nothing only while both busy flags are set.
                // Otherwise the first open item is closed, in this order: depot panel, depot,
                // context menu, dialog, and then the logout prompt.
                if (busy && busy2) return true;

                if (isDepotPanelShown()) {
                    hideDepotPanel();
                    return true;
                }

                if (isDepotShown()) {
                    closeDepot();
                    return true;
                }

                if (contextMenu != null) {
                    hideContextMenu();
                    return true;
                }

                if (dialogOpen) {
                    runCloseAction();
                    return true;
                }

                // When the menu overlay is already open, Escape is not consumed here.
                if (!GameMenuOverlay.isOpen()) {
                    showLogoutConfirm();
                    return true;
                }
                return false;
            }
        });

        // Covers the whole screen using Gdx.graphics size rather than the stage size. It is added
        // last and brought to the front, so when it is made visible its touchDown returns true and
        // takes every touch before the HUD does.
        inputBlocker = new Actor();
        inputBlocker.setTouchable(com.badlogic.gdx.scenes.scene2d.Touchable.enabled);
        inputBlocker.setBounds(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        inputBlocker.addListener(new ClickListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                return true;
            }
        });
        inputBlocker.setVisible(false);
        stage.addActor(inputBlocker);
        inputBlocker.toFront();

        this.dragAndDrop = new DragAndDrop();
        // A pointer must be held 120 milliseconds before a drag starts.
        dragAndDrop.setDragTime(120);
    }

    /**
     * Yes runs logoutAndExit and No passes null; every text is translated into the player's
     * language.
     */
    void showLogoutConfirm() {
        GameMenuOverlay.MenuSpec spec = GameMenuOverlay.begin(player)
                .title(Assets.translate(player.getLanguage(), "id_sure_header"))
                .message(Assets.translate(player.getLanguage(), "id_sure_save_and_logout_text"), 0)
                .divider()
                .buttons(
                        Assets.translate(player.getLanguage(), "id_yes"),
                        Assets.translate(player.getLanguage(), "id_no"),
                        this::logoutAndExit,
                        null
                )
                .build();
        GameMenuOverlay.show(stage, spec);
    }

    /**
     * logoutInProgress is never reset in this class, so any later confirmation does nothing. A
     * failed logout send is logged and disconnect still runs; any exception from disconnect is
     * dropped. The screen change is posted with postRunnable, so it runs on the render thread
     * rather than inside the current input callback.
     */
    private void logoutAndExit() {
        if (logoutInProgress) return;
        logoutInProgress = true;

        GameMenuOverlay.reset();
        try {
            if (connection != null) connection.sendLogout();
        } catch (IOException e) {
            Gdx.app.error("Net", "Falha ao enviar logout", e);
        }

        try {
            if (connection != null) connection.disconnect();
        } catch (Exception ignored) {}

        Gdx.app.postRunnable(() -> game.setScreen(new CharacterSelectScreen2(game)));
    }

    /**
     * Filled by createStatusIcons in creation order: 0 letter, 1 zone, 2 life, 3 boostEp, 4
     * boostGold. updateStatusIcons uses these indices directly. Each container holds its own
     * Image, not the ...IconImg fields below.
     */
    public final List<Container<Image>> statusIconContainers = new ArrayList<>();

    public Image letterIconImg;
    public Container<Image> letterIconCont;
    public Image zoneIconImg;

    public Container<Image> zoneIconCont;
    public Image lifeIconImg;
    public Container<Image> lifeIconCont;
    public Image boostEpIconImg;
    public Container<Image> boostEpIconCont;
    public Image boostGoldIconImg;
    public Container<Image> boostGoldIconCont;

    /**
     * Each container is 27 by 27 with 2 pixels of padding on every side, which leaves the 23-pixel
     * inner size that updateStatusIcons gives its images. All of them share one background
     * drawable and are added straight to the stage, with no position set here.
     */
    private void createStatusIcons() {
        final NinePatchDrawable bg = new NinePatchDrawable(Assets.goldplatinum_status);
        final float ICON_SIZE = 27f;

        Supplier<Container<Image>> makeContainer = () -> {
            Image img = new Image();
            Container<Image> cont = new Container<>(img);
            cont.setBackground(bg);
            cont.setSize(ICON_SIZE, ICON_SIZE);
            cont.pad(2);
            stage.addActor(cont);
            statusIconContainers.add(cont);
            return cont;
        };

        letterIconImg = new Image();
        letterIconCont = makeContainer.get();
        zoneIconImg = new Image();
        zoneIconCont = makeContainer.get();
        lifeIconImg = new Image();
        lifeIconCont = makeContainer.get();
        boostEpIconImg = new Image();
        boostEpIconCont = makeContainer.get();
        boostGoldIconImg = new Image();
        boostGoldIconCont = makeContainer.get();
    }

    /**
     * Needs the five containers from createStatusIcons, since it reads up to index 4. When a flag
     * is off, the container is hidden but its last drawable is kept. Bit 3 shows container 0, bit
     * 8 (0x100) container 2, bit 6 container 3 and bit 7 container 4. Container 1 is always
     * hidden.
     */
    public void updateStatusIcons(int stateMask) {
        final float size = 23f;
        boolean pzMode = (stateMask & (1 << 3)) != 0;
        Image img0 = statusIconContainers.get(0).getActor();
        if (pzMode) {
            TextureRegion r0 = Assets.othersIcon[12];
            img0.setDrawable(new TextureRegionDrawable(r0));
            img0.setSize(size, size);
        }
        statusIconContainers.get(0).setVisible(pzMode);

        // 0x207 covers bits 0, 1, 2 and 9. The first set bit wins in the order 0x200, bit 1, bit
        // 2, and only bit 0 falls through to icon 0: a mask of 0x206 gives icon 7. frameImage2 is
        // updated only if it exists.
        boolean ADMIN = (stateMask & 0x207) != 0;
        if (frameImage2 != null) {
            if (ADMIN) {
                TextureRegion r;
                if ((stateMask & 0x200) != 0) {
                    r = Assets.othersIcon[7];
                } else if ((stateMask & (1 << 1)) != 0) {
                    r = Assets.othersIcon[2];
                } else if ((stateMask & (1 << 2)) != 0) {
                    r = Assets.othersIcon[1];
                } else {
                    r = Assets.othersIcon[0];
                }
                frameImage2.setDrawable(new TextureRegionDrawable(r));
                frameImage2.setVisible(true);
            } else {
                frameImage2.setDrawable(null);
                frameImage2.setVisible(false);
            }
        }

        if (statusIconContainers.size() > 1) {
            statusIconContainers.get(1).setVisible(false);
        }

        boolean pvpMode = (stateMask & 0x100) != 0;
        Image img2 = statusIconContainers.get(2).getActor();
        if (pvpMode) {
            TextureRegion r2 = Assets.othersIcon[6];
            img2.setDrawable(new TextureRegionDrawable(r2));
            img2.setSize(size, size);
        }
        statusIconContainers.get(2).setVisible(pvpMode);

        boolean hasteMode = (stateMask & (1 << 6)) != 0;
        Image img3 = statusIconContainers.get(3).getActor();
        if (hasteMode) {
            TextureRegion r3 = Assets.othersIcon[3];
            img3.setDrawable(new TextureRegionDrawable(r3));
            img3.setSize(size, size);
        }
        statusIconContainers.get(3).setVisible(hasteMode);

        boolean manaMode = (stateMask & (1 << 7)) != 0;
        Image img4 = statusIconContainers.get(4).getActor();
        if (manaMode) {
            TextureRegion r4 = Assets.othersIcon[4];
            img4.setDrawable(new TextureRegionDrawable(r4));
            img4.setSize(size, size);
        }
        statusIconContainers.get(4).setVisible(manaMode);
        boolean boostMode = (stateMask & (1 << 4)) != 0;
    }

    private Table chatTable;
    private ScrollPane chatScroll;
    /**
     * Chooses which of the three lists is on screen; it starts as LOCAL.
     */
    ChatChannel channel = ChatChannel.LOCAL;
    /**
     * Each list keeps at most 25 lines, dropping the oldest first.
     */
    private final List<String> localMessages = new ArrayList<>();
    private final List<String> privateMessages = new ArrayList<>();
    private final List<String> guildMessages = new ArrayList<>();

    private static final float iconSize = 23f;
    private static final float smallSpacing = 2f;
    private static final float ROW_HEIGHT = 27f;

    /**
     * The chat scrolls vertically only, with scroll bars always shown.
     */
    private void createChatPanel() {
        chatTable = new Table();
        chatTable.top().left().pad(4f);

        chatScroll = new ScrollPane(chatTable);
        chatScroll.setFadeScrollBars(false);
        chatScroll.setScrollingDisabled(true, false);
        chatScroll.setFlickScroll(true);
        chatScroll.setTouchable(Touchable.enabled);

        chatGroup.addActor(chatScroll);
    }

    /**
     * Stored whatever the channel, but drawn only if LOCAL is showing. At the 26th line the oldest
     * is removed and the whole list is redrawn, because a row must go. Below the cap, only the new
     * row is appended. addPrivateMessage and addGuildMessage follow the same rule for their own
     * channels.
     */
    public void addLocalMessage(String text) {
        localMessages.add(text);
        if (localMessages.size() > 25) {
            localMessages.remove(0);
            if (channel == ChatChannel.LOCAL) refreshMessageList();
        } else if (channel == ChatChannel.LOCAL) {
            appendChatLine(text);
        }
    }

    public void addPrivateMessage(String text) {
        privateMessages.add(text);
        if (privateMessages.size() > 25) {
            privateMessages.remove(0);
            if (channel == ChatChannel.PRIVATE) refreshMessageList();
        } else if (channel == ChatChannel.PRIVATE) {
            appendChatLine(text);
        }
    }

    public void addGuildMessage(String text) {
        guildMessages.add(text);
        if (guildMessages.size() > 25) {
            guildMessages.remove(0);
            if (channel == ChatChannel.GUILD) refreshMessageList();
        } else if (channel == ChatChannel.GUILD) {
            appendChatLine(text);
        }
    }

    /**
     * A null text becomes an empty label. The scroll pane is laid out before
     * setScrollPercentY(1f), so the scroll extent already includes the new row and the view ends
     * at the bottom, on the newest line.
     */
    private void appendChatLine(String text) {
        if (text == null) text = "";
        Label label = GameUtils.createLabel(text, Color.WHITE, true, 8);
        chatTable.add(label).expandX().fillX().row();
        chatTable.invalidateHierarchy();
        chatScroll.layout();
        chatScroll.setScrollPercentY(1f);
    }

    /** Canais disponíveis no chat do jogo. */
    enum ChatChannel {LOCAL, PRIVATE, GUILD}

    TextField chatInput;
    TextField.TextFieldStyle idleInputStyle;
    TextField.TextFieldStyle activeInputStyle;
    boolean expectingName = false;
    String lastMessage = null;

    Label channelLabel;
    Container<Label> channelHeader;
    Stack chatStack2;
    private Label placeholderLabel;
    private Container<Label> chatHeaderContainer;

    private boolean closed = false;

    private Actor inputBlocker;
    DragAndDrop dragAndDrop;
    boolean actionLocked = false;
    /**
     * Shared by setDragActive and isDragActive.
     */
    private boolean depotEnabled = false;
    boolean dialogOpen = false;
    private Runnable closeAction;
    /**
     * Set once by logoutAndExit so a second confirmation cannot send another logout.
     */
    private boolean logoutInProgress = false;
    /**
     * The Escape handler swallows the key only while both this flag and busy2 are true.
     */
    boolean busy = false;
    boolean busy2 = false;

    private static final int maxStatusIcons = 7;
    Group depotPanel2;
    private Image panelImage2;
    private Label hintLabel;
    private ImageButton closeButton3;
    private Table contentTable;
    private ScrollPane menuScroll;
    private ImageButton okButton;
    private ImageButton cancelButton;
    private NinePatchDrawable headerPatch;
    private NinePatchDrawable panelPatch;
    private Image emblemImage;

    ImageButton[] depotSlotButtons;
    private Image[] depotSlotOverlays;

    int[] depotItems;
    boolean[] slotDisabled;

    boolean refreshPending = false;

    boolean depotVisible = false;
    private String filterText = "";

    int activeSlot = 0;
    private int enabledCount = 0;

    private int pressedSlot = 0;
    private TextureRegionDrawable emptyDrawable;
    Drawable idleBackground;
    private Drawable activeBackground;
    private TextureRegionDrawable hpDrawable;
    private TextureRegionDrawable backDrawable;
    private TextureRegionDrawable backActiveDrawable;
    private TextureRegionDrawable boostDrawable;
    private TextureRegionDrawable eventDrawable;

    /**
     * A fixed flag-and-count pair whose fields are set once in the constructor.
     */
    static class BoolIntPair {
        final boolean ok;
        final int count;
        BoolIntPair(boolean ok, int count) { this.ok = ok; this.count = count; }
    }
}
