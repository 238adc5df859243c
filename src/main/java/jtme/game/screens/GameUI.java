/*
 * Builds and drives the in-game HUD on a shared scene2d Stage: chat panels, a row of status icons,
 * tile-grid views with center and target highlights, and the Escape and logout flow. The
 * constructor creates a 1x1 white texture, adds the backdrop, runs the builder steps in a fixed
 * order, lays everything out once, then installs a stage-wide Escape handler, a hidden full-screen
 * input blocker and a DragAndDrop helper. Chat text is kept in three per-channel lists capped at
 * 25 lines, and only the list for the current channel is shown. Grid code converts between screen
 * points and tiles using centerX, centerY, radius and viewPlane, which it shares with the
 * highlight painters.
 */
package jtme.game.screens;

import app.Assets;
import app.Avatar;
import app.CharacterSelectScreen2;
import app.GameSettings;
import app.LayoutUtils;
import app.LitAnimation;
import app.MainGame;
import app.NetworkClient;
import app.PlayerRenderer;
import app.TileFrames;
import app.TilePos;
import app.TileStack;
import app.TintedAnimation;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Input.Buttons;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.ButtonGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.DragAndDrop;
import com.badlogic.gdx.scenes.scene2d.utils.DragAndDrop.Payload;
import com.badlogic.gdx.scenes.scene2d.utils.DragAndDrop.Source;
import com.badlogic.gdx.scenes.scene2d.utils.DragAndDrop.Target;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.FocusListener;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.IntArray;
import com.badlogic.gdx.utils.Scaling;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import jtme.game.ui.GameMenuOverlay;

// In-game HUD: chat, status icons, tile grid and the logout flow.
public class GameUI {
    /**
     * Kept so logoutAndExit can switch the game to the character select screen.
     */
    public final MainGame game;

    // HUD stage and cross-screen collaborators.
    /**
     * Supplies the language for every translated string, the username prefixed to sent lines and
     * the pixel size of the side buttons.
     */
    final GameSettings player;
    final Stage stage;
    /**
     * Outbound path: chat text goes through sendLocalChat or sendChatTo, and menu and button
     * clicks go through sendAction.
     */
    final NetworkClient connection;

    // Background image, added to the stage before every other HUD element.
    private final Image backdrop;
    /**
     * Receives each local message sent from this window, along with the sender's username.
     */
    final PlayerRenderer playerView;

    /**
     * Keyed by tile position; isOnOccupiedTile checks the player's current tile against these keys
     * to decide whether "take" is offered. It is the groundItems map given to the constructor,
     * stored by reference, so later changes the caller makes to it are seen here.
     */
    private final Map<TilePos, Integer> groundItems;
    /**
     * The creatures map from the constructor, also stored by reference.
     */
    private final Map<Integer, Avatar> creatures;

    // Optional callback that receives a tile position.
    /**
     * Called with the tile after an accepted click; while null, clicks still recenter but notify
     * no one.
     */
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
    /**
     * The skill buttons, addressed by slot ids 101 and 102; every skill method turns the id into
     * index 0 or 1 by subtracting 101.
     */
    final ImageButton[] skillButtons = new ImageButton[2];
    /**
     * One Stack per equipment slot 10..16, each holding a button under a non-touchable overlay
     * image; context and take menus are placed at the stack's position.
     */
    final Stack[] slotStacks = new Stack[7];
    /**
     * Inventory images for slots 10–16; index is slotNumber - 10, so slot 16 maps to index 6.
     */
    private final Image[] slotImages = new Image[7];
    private ImageButton inventoryButton;

    /**
     * Each item button's imageUp and imageDown as they were right after creation, indexed like
     * actionButtons.
     */
    private final Drawable[] defaultUpDrawables = new Drawable[9];
    /**
     * These drawables are put back on a button when its slot id is 0 or its icon fails to load;
     * the first pair of arrays matches actionButtons by index and the skill pair matches
     * skillButtons.
     */
    private final Drawable[] defaultDownDrawables = new Drawable[9];
    /**
     * Sixteen slot ids.
     */
    final int[] slotIds = new int[16];
    /**
     * State of skill slots 101 and 102 at indices 0 and 1; 0 means free, so a left click asks to
     * take instead of use.
     */
    final int[] skillIds = new int[2];
    private final Drawable[] defaultSkillUp = new Drawable[2];
    private final Drawable[] defaultSkillDown = new Drawable[2];

    // 1x1 white texture.
    final Texture texture;
    /**
     * One entry per button in skillButtons, since both arrays hold two items.
     */
    final Actor[] buttonEffects = new Actor[2];

    // Context menu popup.
    Group contextMenu;
    /**
     * Slot number the open menu belongs to; reset to 0 once the menu has faded out.
     */
    public int contextMenuSlot = 0;
    /**
     * Selection state for selectSlot: the currently highlighted button and the original up and
     * down drawables it had, which are restored when another slot is selected.
     */
    private ImageButton selectedSlotButton;

    private Drawable savedUpDrawable;
    private Drawable savedDownDrawable;

    private Image contextMarker;
    private Stack questLogStack;

    private ImageButton questLogButton;
    private Label questLabel;
    private ScrollPane listScroll;
    private Container<ScrollPane> listContainer;

    private Image playerIcon;
    Image highlightImage;
    private Image profileImage;
    private Image greyBarImage;
    private Image healthBar;
    private Image manaBar;
    private Image xpBar;
    private Label hpLabel;
    private Label manaLabel;
    private Label xpLabel;
    private Label levelLabel;
    private static final float slotSize = 30.0F;
    private static final float panelHeight = 45.0F;
    private static final float buttonSize = 30.0F;
    private static final float tabSize = 25.0F;
    private static final float BUTTON_SIZE = 30.0F;
    private static final float barPad = 5.0F;

    // Sizes of the status bar textures.
    /**
     * These pixel sizes are read once, when the instance is created, so the Assets status bar
     * textures must already be loaded by then.
     */
    private final int healthBarWidth = Assets.statusbarHealth.getWidth();
    /**
     * These sizes are read from the Assets textures when GameUI is constructed, so those textures
     * must already be loaded; the labels are later given these sizes so that their text sits over
     * the bars.
     */
    private final int manaBarWidth = Assets.statusbarMana.getWidth();
    private final int healthBarHeight = Assets.statusbarHealth.getHeight();
    private final int manaBarHeight = Assets.statusbarMana.getHeight();
    private final int xpBarWidth = Assets.statusbarXp.getWidth();
    private final int xpBarHeight = Assets.statusbarXp.getHeight();

    private final float fadeStep = 0.1F;
    private static final float minAlpha = 0.1F;

    // Last known HP values of the player.
    public int lastCurrentHp = 0;
    /**
     * Starts at 1 rather than 0 so the ratio in setHealth stays finite if it runs before the first
     * updateStatusBars.
     */
    public int lastMaxHp = 1;

    private int currentMana = 0;

    /**
     * Holds the maximum mana passed to updateStatusBars and is the divisor in setMana and
     * setUseGreyBar; it starts at 1 for the same reason as lastMaxHp.
     */
    private int maxMana = 1;

    /**
     * True while the grey texture is the mana bar's source; only setUseGreyBar writes it.
     */
    private boolean greyManaBar = false;

    private Group barGroup;
    /**
     * Maps a bar's key to its actor; layoutMiniBars skips any name in barNames that has no entry
     * here.
     */
    private final HashMap<String, TimedMiniBar> barsByName = new HashMap<>();
    /**
     * Keeps the insertion order of bar names, which the HashMap does not; showBar, removeBar and
     * clearBars update both collections together.
     */
    private final ArrayList<String> barNames = new ArrayList<>();
    private static final float CHAT_WIDTH = 50.0F;

    private static final float PADDING = 10.0F;
    private static final float BORDER_WIDTH = 1.0F;
    private static final float ROW_SPACING = 20.0F;
    private static final float LINE_WIDTH = 1.0F;
    private static final float FOCUS_BORDER = 1.0F;
    private static final float OUTLINE_WIDTH = 1.0F;

    private Table statusBarTable;
    private Table iconTable;
    private Image adminIcon;
    private Image goldIcon;
    private Image platinumIcon;
    private Label goldLabel;
    private Label platinumLabel;
    private Group monsterStatusGroup;
    private Image monsterBackdrop;
    private Image monsterHealthBar;
    private Label monsterNameLabel;

    /**
     * Full unscaled size of the monster bar texture; setMonsterHealth crops its width in
     * proportion to health.
     */
    private final float monsterBarWidth = Assets.statusbarMonster.getWidth();
    private final float monsterBarHeight = Assets.statusbarMonster.getHeight();
    private static final float MARGIN = 5.0F;

    // Pixmap of the tile grid, and the texture it is drawn into.
    private Pixmap mapPixmap;
    private Texture mapTexture;

    private Image minimapImage;

    /**
     * The initial ten empty entries are replaced in initMinimap by twelve parsed colors, so valid
     * indices become 0..11; index 0 is the empty background.
     */
    private Color[] palette = new Color[10];

    private Image cornerImage;

    // Size in tiles of the grid drawn into mapPixmap.
    /**
     * Minimap cells per side, set to 2 * minimapRadius + 1, so 41 with the default radius of 20.
     */
    private int gridWidth;
    private int gridHeight;

    /**
     * Global tile position mapped to a palette index. Entries are only added; the map is emptied
     * by reset and replaced by loadProgress, and saveProgress writes all of it to disk.
     */
    private final Map<TilePos, Integer> knownTiles = new HashMap<>();

    /**
     * Half-width of the square around the player from which new tiles are captured: 4 gives a 9x9
     * area.
     */
    private int nearRadius = 4;

    /**
     * Half-width of the area that is drawn. It fixes gridWidth and the pixmap size in initMinimap,
     * so changing it later no longer matches the pixmap.
     */
    private int minimapRadius = 20;

    private static final int minimapZoom = 2;

    private Container<Image> minimapContainer;

    // Minimap progress file.
    /**
     * Resolved with Gdx.files.local, so it is relative to the app's local storage directory.
     */
    private static final String PROGRESS_PATH = "JTME/map/minimap_progress.dat";

    private Group mapPanel;

    private Actor mapOverlay;
    private Image panelImage;
    private Image mapHeaderImage;
    private Label infoLabel;
    private ImageButton mapPanelCloseButton;
    private ImageButton zoomButton;

    // Grid view; screenToTile maps points inside it to tiles.
    Group mapGroup;
    private Image gridImage;
    private Image playerMarker;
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
    /**
     * Tile shown at the middle of the view; drags, accepted clicks and recenters move it.
     */
    int centerX;
    int centerY;

    // Plane currently rendered.
    /**
     * Plane (z) being shown. redrawGrid resets it, together with the center, whenever the player's
     * plane differs.
     */
    int viewPlane;

    boolean dragging = false;
    /**
     * Pointer position in map-group coordinates; each drag step advances it by the whole tiles
     * consumed, so the leftover pixels carry into the next drag event.
     */
    float dragStartX;
    float dragStartY;

    boolean pendingClick = false;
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
    /**
     * Set whenever knownTiles gains entries or is reloaded from disk.
     */
    private boolean entriesDirty = true;
    private int cachedPlane = Integer.MIN_VALUE;
    /**
     * These IntArrays start with room for 64 * 64 = 4096 entries and grow if more are added.
     */
    private IntArray tileXs = new IntArray(64 * 64);
    private IntArray tileYs = new IntArray(64 * 64);
    private IntArray colorIndices = new IntArray(64 * 64);
    private TilePos highlightTarget = null;
    private TilePos centerTile = null;
    private ImageButton menuButton;
    private ImageButton marketButton;
    private ImageButton recenterButton;
    ImageButton mapCloseButton;
    private float panX;
    private float panY;
    Group chatGroup;
    private Image chatBackground;
    ImageButton localTabButton;
    ImageButton privateTabButton;
    ImageButton privateChannelButton;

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
     * Paints the same five-cell cross into gridPixmap, for the plane in viewPlane, but never
     * uploads it to a texture, so the caller must do that after calling. Here minX and minY are
     * the tile in cell 0, because cellX is hx - minX.
     */
    private void drawTargetHighlight(int minX, int minY, int baseW, int baseH, int tilePixels) {
        if (centerTile == null) return;
        if (centerTile.getPlane() != viewPlane) return;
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
     * Maps a point in mapGroup's local coordinates to a tile on viewPlane. The width is used for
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
        return new TilePos(tileX, tileY, viewPlane);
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
        this.dragActive = active;
        if (!active && dragAndDrop != null) dragAndDrop.clear();
        else bindDragAndDrop();
    }

    public boolean isDragActive() {
        return dragActive;
    }

    /**
     * Step order matters: the white texture exists before any builder runs, and the backdrop is
     * the first actor on the stage, so it is drawn behind the rest. layoutHud runs only after
     * every part is built.
     */
    public GameUI(Stage stage, MainGame game, NetworkClient connection, GameSettings player,
                  Map<TilePos, Integer> groundItems, Map<Integer, Avatar> creatures, PlayerRenderer playerView) {
        this.game = game;
        this.stage = stage;
        this.player = player;
        this.connection = connection;
        this.groundItems = groundItems;
        this.creatures = creatures;
        this.playerView = playerView;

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
        buildMapPanel();
        createSideButtons();
        buildChatWindow();
        createStatusIcons();

        layoutHud(stage.getWidth(), stage.getHeight());

        this.stage.addListener(new InputListener() {
            @Override
            public boolean keyDown(InputEvent event, int keycode) {
                // Every other key returns false, so the stage passes it on to other listeners.
                if (keycode != Input.Keys.ESCAPE) return false;

                // Escape is consumed and does nothing only while overlayShown and panelOpen are both
                // set. Otherwise the first open item is closed, in this order: map panel, depot,
                // context menu, dialog, and then the logout prompt.
                if (overlayShown && panelOpen) return true;

                if (isMapPanelShown()) {
                    hideMapPanel();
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
        // 2, and only bit 0 falls through to icon 0: a mask of 0x206 gives icon 7. adminIcon is
        // updated only if it exists.
        boolean adminMode = (stateMask & 0x207) != 0;
        if (adminIcon != null) {
            if (adminMode) {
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
                adminIcon.setDrawable(new TextureRegionDrawable(r));
                adminIcon.setVisible(true);
            } else {
                adminIcon.setDrawable(null);
                adminIcon.setVisible(false);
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
        Label label = LayoutUtils.createLabel(text, Color.WHITE, true, Align.left);
        chatTable.add(label).expandX().fillX().row();
        chatTable.invalidateHierarchy();
        chatScroll.layout();
        chatScroll.setScrollPercentY(1f);
    }

    /** Canais disponíveis no chat do jogo. */
    enum ChatChannel {LOCAL, PRIVATE, GUILD}

    TextField chatInput;
    /**
     * Swapped on keyboard focus by the FocusListener; updateFontStyles may replace both with
     * copies that use a different font.
     */
    TextField.TextFieldStyle idleInputStyle;
    TextField.TextFieldStyle activeInputStyle;
    /**
     * In the PRIVATE channel, true means the next Enter takes the typed text as the recipient's
     * name instead of sending it.
     */
    boolean expectingName = false;
    /**
     * Holds the private-chat recipient's name, not a message text; it is null until a name is
     * entered or openPrivateChat sets one.
     */
    String privateRecipient = null;

    Label channelLabel;
    Container<Label> channelHeader;
    /**
     * Layers the text field under the placeholder label; whether it is visible is what the other
     * methods treat as the input being open.
     */
    Stack inputStack;
    private Label placeholderLabel;
    private Container<Label> placeholderContainer;

    /**
     * Set true by focusInput and openPrivateChat, false by unfocusInput, and saved by hideChat
     * from inputStack's visibility, so showChat can reopen the input in the state it was left in.
     */
    private boolean inputOpen = false;

    private Actor inputBlocker;
    DragAndDrop dragAndDrop;
      /**
       * While true, clicks on item buttons in depot mode send nothing.
       */
    boolean actionLocked = false;
    /**
     * Shared by setDragActive and isDragActive.
     */
    private boolean dragActive = false;
    boolean dialogOpen = false;
    private Runnable closeAction;
    /**
     * Set once by logoutAndExit so a second confirmation cannot send another logout.
     */
    private boolean logoutInProgress = false;
    /**
     * The Escape handler swallows the key only while both this flag and panelOpen are true.
     */
    boolean overlayShown = false;
    boolean panelOpen = false;

    private static final int maxStatusIcons = 7;
    Group depotPanel;
    private Image depotPanelImage;
    private Label depotTitleLabel;
    private ImageButton depotCloseButton;
    private Table contentTable;
    private ScrollPane depotScroll;
    private ImageButton prevPageButton;
    private ImageButton nextPageButton;
    private NinePatchDrawable headerPatch;
    private NinePatchDrawable panelPatch;
    private Image depotHeaderImage;

	/**
	 * depotSlotButtons, depotItems, slotDisabled and depotSlotOverlays are parallel arrays indexed
	 * by depot slot minus one; setSlotDisabled reads all of them at the same index.
	 */
    ImageButton[] depotSlotButtons;
    private Image[] depotSlotOverlays;

    /**
     * Item id per depot slot, with 0 meaning empty; buildSlots recreates it together with
     * slotDisabled at the same length.
     */
    int[] depotItems;
    boolean[] slotDisabled;

    /**
     * While true, both page buttons ignore clicks.
     */
    boolean refreshPending = false;

	/**
	 * True only between showWithItems and hide.
	 */
    boolean depotVisible = false;
    private String depotTitle = "";

    /**
     * Current depot page index, 0 for the first; the page buttons only read it and request the
     * page before or after it.
     */
    int depotPage = 0;
    /**
     * When positive, findEmptyDepotSlot treats every index at or beyond it as unavailable; 0 means
     * no limit.
     */
    private int enabledCount = 0;

    private int pressedSlot = 0;
    private TextureRegionDrawable emptyDrawable;
    Drawable idleBackground;
    private Drawable activeBackground;
    private TextureRegionDrawable lockDrawable;
    private TextureRegionDrawable backDrawable;
    private TextureRegionDrawable backActiveDrawable;
    private TextureRegionDrawable nextDrawable;
    private TextureRegionDrawable nextActiveDrawable;

    /*
     * Builds and drives the in-game chat window and the side buttons of a scene2d HUD, with three chat
     * channels (local, private, guild) that share one scrolling message table and one text field. Tab
     * clicks set the channel, refreshMessageList redraws that channel's history, and
     * focusInput/unfocusInput open or close the input layer (inputStack). The shared flags channel,
     * expectingName, privateRecipient and inputOpen decide the placeholder text, whether the private-chat
     * header shows and what Enter does. buildChatWindow must run before any other chat method, because
     * they dereference the widgets it creates.
     */
    private ImageButton chatToggleButton;

    private Image chatBackdrop;
    ImageButton localChannelButton, guildChannelButton;

    /**
     * Creates every chat widget, wires their listeners and adds the hidden group to the stage;
     * stage and player must already be set.
     */
    private void buildChatWindow() {
        // === Root Group && chatBackdrop
        chatGroup = new Group();
        // The group must receive touches so the click-outside listener at the end of this method
        // can toggle the input.
        chatGroup.setTouchable(Touchable.enabled);

        NinePatchDrawable backdrop_chat = new NinePatchDrawable(Assets.backdrop_chat);
        chatBackdrop = new Image(backdrop_chat);
        chatGroup.addActor(chatBackdrop);

        // === etiqueta custom no cabeçalho
        channelLabel = new Label("",
            new Label.LabelStyle(Assets.font, Color.WHITE));
        channelLabel.setAlignment(Align.left);

        // usa a sua imagem de fundo para o header
        NinePatchDrawable bg = new NinePatchDrawable(Assets.goldplatinum_status);
        channelHeader = new Container<>(channelLabel);
        channelHeader.setBackground(bg);
        channelHeader.pad(4, 8, 4, 8);
        // inputStack is still null at this point, so the computed show flag is false and the header
        // starts hidden.
        updateChannelHeader();
        channelHeader.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // The header only reacts in the PRIVATE channel; clicking it reopens name entry so
                // the user can pick another recipient.
                if (channel != ChatChannel.PRIVATE) return;
                updateChannelHeader();
                expectingName = true;
                chatInput.setText("");
                inputStack.setVisible(true);
                chatInput.setVisible(true);
                chatInput.setDisabled(false);
                refreshPlaceholder();
                updatePlaceholderVisibility();
                updateFontStyles();
                updateChannelHeader();
                stage.setKeyboardFocus(chatInput);
            }});
        chatGroup.addActor(channelHeader);

        // === botões de canal ===
        // 1) Base Drawables para TODOS os botões (iguais aos do sideButtons)
        ImageButton.ImageButtonStyle baseIdle = new ImageButton.ImageButtonStyle();
        baseIdle.up      = Assets.grid_background_idle;
        baseIdle.down    = Assets.grid_background_active;
        // Keeps the pressed background while a tab stays checked, so the active channel stays
        // highlighted.
        baseIdle.checked = Assets.grid_background_active; // mantém o mesmo visual quando marcado

        // 2) Channel LOCAL
        ImageButton.ImageButtonStyle localStyle = new ImageButton.ImageButtonStyle(baseIdle);
        // ícone muda com o estado: idle -> chat_local_idle ; down/checked -> chat_local_active
        localStyle.imageUp      = new TextureRegionDrawable(new TextureRegion(Assets.chat_local_idle));
        localStyle.imageDown    = new TextureRegionDrawable(new TextureRegion(Assets.chat_local_active));
        // Reuses the same drawable object, so the down and checked icons always match.
        localStyle.imageChecked = localStyle.imageDown; // checado usa o mesmo visual do "down"
        localChannelButton = new ImageButton(localStyle);

        // 3) Channel PRIVATE
        ImageButton.ImageButtonStyle privateStyle = new ImageButton.ImageButtonStyle(baseIdle);
        privateStyle.imageUp      = new TextureRegionDrawable(new TextureRegion(Assets.chat_private_idle));
        privateStyle.imageDown    = new TextureRegionDrawable(new TextureRegion(Assets.chat_private_active));
        privateStyle.imageChecked = privateStyle.imageDown;
        // privateChannelButton carries the private icons and selects PRIVATE; guildChannelButton below carries
        // the guild icons and selects GUILD.
        privateChannelButton = new ImageButton(privateStyle);

        // 4) Channel GUILD
        ImageButton.ImageButtonStyle guildStyle = new ImageButton.ImageButtonStyle(baseIdle);
        guildStyle.imageUp      = new TextureRegionDrawable(new TextureRegion(Assets.chat_guild_idle));
        guildStyle.imageDown    = new TextureRegionDrawable(new TextureRegion(Assets.chat_guild_active));
        guildStyle.imageChecked = guildStyle.imageDown;
        guildChannelButton = new ImageButton(guildStyle);

        // === group virtual para os 3 botões
        ButtonGroup<ImageButton> group = new ButtonGroup<>(localChannelButton, privateChannelButton, guildChannelButton);
        // Min and max of 1 keep exactly one tab checked; with uncheckLast, checking a new tab
        // unchecks the previous one instead of being refused.
        group.setMinCheckCount(1);
        group.setMaxCheckCount(1);
        group.setUncheckLast(true);

        // estado inicial
        localChannelButton.setChecked(true);

        // listeners para trocar canal
        localChannelButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent e, float x, float y) {
                channel = ChatChannel.LOCAL;
                refreshMessageList();
                unfocusInput();
                refreshPlaceholder();
                updatePlaceholderVisibility();
                updateChannelHeader();
            }
        });
        privateChannelButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent e, float x, float y) {
                channel = ChatChannel.PRIVATE;
                refreshMessageList();
                // Both branches open the input; the only difference is that with no recipient yet
                // the field asks for a name first.
                if (privateRecipient == null) {
                    expectingName = true;
                    focusInput();
                } else {
                    expectingName = false;
                    focusInput();
                }
                refreshPlaceholder();
                updatePlaceholderVisibility();
                updateChannelHeader();
            }
        });
        guildChannelButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent e, float x, float y) {
                channel = ChatChannel.GUILD;
                refreshMessageList();
                unfocusInput();
                refreshPlaceholder();
                updatePlaceholderVisibility();
                updateChannelHeader();
            }
        });

        // adiciona todos ao chatGroup
        chatGroup.addActor(localChannelButton);
        chatGroup.addActor(privateChannelButton);
        chatGroup.addActor(guildChannelButton);

        // === área de scroll para as mensagens
        chatTable = new Table();
        chatTable.top().left().pad(4f);
        chatScroll = new ScrollPane(chatTable);
        chatScroll.setFadeScrollBars(false);
        chatScroll.setScrollingDisabled(true, false);
        chatScroll.setFlickScroll(false);
        // IMPORTANTE: o scroll não pode capturar clique e deixar o input ativo
        chatScroll.setTouchable(Touchable.disabled);
        chatGroup.addActor(chatScroll);

        // ================= cursor custom =================
        Pixmap cpm = new Pixmap(1, (int) Assets.font.getCapHeight(), Pixmap.Format.RGBA8888);
        cpm.setColor(Color.WHITE);
        cpm.fill();
        Texture cursorTex = new Texture(cpm);
        cpm.dispose();
        TextureRegionDrawable cursor = new TextureRegionDrawable(new TextureRegion(cursorTex));

        // ================= seleção =================
        Pixmap spm = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        // The selection highlight is white at 35% alpha, stretched from a 1x1 texture.
        spm.setColor(1f, 1f, 1f, 0.35f);
        spm.fill();
        Texture selTex = new Texture(spm);
        spm.dispose();
        TextureRegionDrawable selection = new TextureRegionDrawable(new TextureRegion(selTex));

        // ================= styles (idle & active) =================
        BitmapFont chosen = Assets.fontFor("\u0e81\u0e01");

        idleInputStyle = new TextField.TextFieldStyle();
        idleInputStyle.font = chosen;
        idleInputStyle.fontColor = Color.WHITE;
        idleInputStyle.cursor = cursor;
        idleInputStyle.selection = selection;
        idleInputStyle.background = new NinePatchDrawable(Assets.grid_textfield_usertext_Idle);
        // The hint text is drawn at half alpha, the same colour as placeholderLabel.
        idleInputStyle.messageFontColor = new Color(1f, 1f, 1f, 0.5f);
        idleInputStyle.messageFont = chosen;

        activeInputStyle = new TextField.TextFieldStyle();
        activeInputStyle.font = chosen;
        activeInputStyle.fontColor = Color.WHITE;
        activeInputStyle.cursor = cursor;
        activeInputStyle.selection = selection;
        activeInputStyle.background = new NinePatchDrawable(Assets.grid_textfield_usertext_Active);
        // Both styles share the same Color instance for the hint text.
        activeInputStyle.messageFontColor = idleInputStyle.messageFontColor;
        activeInputStyle.messageFont = chosen;

        // === campo de texto ===
        chatInput = new TextField("", idleInputStyle);
        // Input is capped at 40 characters and starts disabled until focusInput enables it; with
        // focus traversal off, Tab does not move focus away.
        chatInput.setMaxLength(40);
        chatInput.setFocusTraversal(false);
        chatInput.setDisabled(true);
        // Characters missing from the current font are still accepted, because the font can change
        // with the typed text.
        chatInput.setOnlyFontChars(false);

        // === placeholder por cima ===
        placeholderLabel = LayoutUtils.createLabel("", new Color(1f, 1f, 1f, 0.5f), false, Align.left);
        placeholderLabel.setAlignment(Align.left);
        placeholderLabel.setTouchable(Touchable.disabled);

        // Label dentro de Container para alinhar à esquerda
        placeholderContainer = new Container<>(placeholderLabel);
        placeholderContainer.setTouchable(Touchable.disabled);
        placeholderContainer.align(Align.left);
        placeholderContainer.padLeft(8);
        placeholderContainer.padBottom(BORDER_WIDTH);

        inputStack = new Stack();
        // Only the children are hit-tested, so clicks land on the text field and the stack itself
        // adds no hit area.
        inputStack.setTouchable(Touchable.childrenOnly);
        // Hidden at start, which means the input is closed until focusInput or openPrivateChat.
        inputStack.setVisible(false);
        inputStack.addActor(chatInput);
        inputStack.addActor(placeholderContainer);

        refreshPlaceholder();

        updatePlaceholderVisibility();

        chatGroup.addActor(inputStack);

        // ============= LISTENERS =============
        // FocusListener: troca style em foco e atualiza placeholder imediatamente
        chatInput.addListener(new FocusListener() {
            @Override
            public void keyboardFocusChanged(FocusEvent event, Actor actor, boolean focused) {
                // The guard keeps the listener to focus changes of the field itself.
                if (actor == chatInput) {
                    chatInput.setStyle(focused ? activeInputStyle : idleInputStyle);
                    chatInput.invalidate();
                    updatePlaceholderVisibility();
                    updateFontStyles();
                }
            }
        });

        // ChangeListener: atualiza placeholder em tempo real esconde/mostra conforme texto
        chatInput.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                updatePlaceholderVisibility();
                updateFontStyles();
            }
        });

        // InputListener para Enter + atalho (ctrl+a)
        chatInput.addListener(new InputListener() {
            @Override
            public boolean keyDown(InputEvent event, int keycode) {
                // ENTER envia mensagem / aceita nome
                if (keycode == Keys.ENTER) {
                    // Text is trimmed before use; blank input is consumed without sending or
                    // changing state.
                    String text = chatInput.getText().trim();
                    if (text.isEmpty()) return true;
                    // Se está no modo "esperando nome" (PRIVATE + expectingName)
                    if (channel == ChatChannel.PRIVATE && expectingName) {
                        String name = text;
                        // Recipient names keep at most 15 characters; a 20-character name keeps
                        // its first 15.
                        if (name.length() > 15) name = name.substring(0, 15);
                        privateRecipient = name;
                        expectingName = false;
                        // título com nome customizado
                        Assets.setLabelText(channelLabel,Assets.translate(player.getLanguage(),"id_chat_with") + ": " + privateRecipient);
                        updateChannelHeader();
                        // prepara input para digitar mensagem sem perder placeholder atual
                        chatInput.setText("");
                        refreshPlaceholder();
                        updatePlaceholderVisibility();
                        // Focus is restored so the user can type the message straight after naming
                        // the recipient.
                        stage.setKeyboardFocus(chatInput);
                        return true;
                    }
                    // PRIVATE sem alvo definido
                    if (channel == ChatChannel.PRIVATE) {
                        if (privateRecipient == null || privateRecipient.trim().isEmpty()) {
                            expectingName = true;
                            chatInput.setText("");
                            refreshPlaceholder();
                            updatePlaceholderVisibility();
                            updateChannelHeader();
                            stage.setKeyboardFocus(chatInput);
                            return true;
                        }
                    }
                    // Envia conforme canal
                    switch (channel) {
                        case LOCAL:
                            addLocalMessage(player.getUsername() + ": " + text);
                            try {
                                connection.sendLocalChat(text);
                                playerView.setChat(player.getUsername(), text, 3);
                            } catch (Exception ex) {
                                Gdx.app.error("GameUI", "Falha ao enviar chat local", ex);
                            }
                            break;
                        case PRIVATE:
                            addPrivateMessage(player.getUsername() + ": " + text);
                            try {
                                connection.sendChatTo(privateRecipient, text);
                            } catch (Exception ex) {
                                Gdx.app.error("GameUI", "Falha ao enviar private", ex);
                            }
                            break;
                        case GUILD:
                            addGuildMessage(player.getUsername() + ": " + text);
                            try {
                                // Guild messages use sendChatTo with the literal recipient "*g"
                                // instead of a player name.
                                connection.sendChatTo("*g", text);
                            } catch (Exception ex) {
                                Gdx.app.error("GameUI", "Falha ao enviar guild", ex);
                            }
                            break;
                    }
                    // limpa input e mostra o placeholder novamente
                    chatInput.setText("");
                    refreshPlaceholder();
                    updatePlaceholderVisibility();
                    stage.setKeyboardFocus(chatInput);
                    return true;
                }

                // CTRL+A (select all)
                boolean ctrlPressed = Gdx.input.isKeyPressed(Keys.CONTROL_LEFT) || Gdx.input.isKeyPressed(Keys.CONTROL_RIGHT);
                if (ctrlPressed && keycode == Keys.A) {
                    chatInput.selectAll();
                    return true;
                }

                // Returning false lets the TextField itself handle every other key.
                return false;
            }
        });

        // Clicar fora alterna o campo, protegendo o input e tabs/header
        chatGroup.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                Actor target = event.getTarget();
                // Se o clique veio do inputStack (placeholder/chatInput) não trate como "clique fora"
                if (isAncestor(target, inputStack) || isAncestor(target, chatInput)) return;
                // Se o clique veio dos tab buttons também não desativa
                if (isAncestor(target, localChannelButton) || isAncestor(target, privateChannelButton) || isAncestor(target, guildChannelButton) || isAncestor(target, channelHeader)) return;

                // Comportamento padrão: toggle foco/base
                if (inputStack.isVisible()) unfocusInput();
                else focusInput();
            }
        });

        // The chat starts hidden; showChat or openPrivateChat reveals it.
        chatGroup.setVisible(false);
        stage.addActor(chatGroup);
    }

    /**
     * Walks parent links upward from start and returns true if maybe is start itself or any of its
     * ancestors. For example, a click on the label inside channelHeader matches channelHeader.
     * Returns false if either argument is null.
     */
    boolean isAncestor(Actor start, Actor maybe) {
        if (start == null || maybe == null) return false;
        Actor a = start;
        while (a != null) {
            if (a == maybe) return true;
            a = a.getParent();
        }
        return false;
    }

    /**
     * Chooses the name prompt or the message prompt from channel and expectingName, and writes it
     * to both the overlay label and the field's native hint.
     */
    void refreshPlaceholder() {
        if (placeholderLabel == null) return;

        String txt;

        // Se está em modo "PM" e ainda não definiu alvo -> texto alternativo
        if (channel == ChatChannel.PRIVATE && expectingName) {
            // Shown only when the private channel is waiting for a recipient name.
            txt = Assets.translate(player.getLanguage(), "id_enter_name");
        } else {
            // Placeholder padrão
            txt = Assets.translate(player.getLanguage(), "id_enter_message");
        }

        // >>> Atualiza tanto o Label custom quanto o messageText nativo
        Assets.setLabelText(placeholderLabel, txt);
        if (chatInput != null) {
            chatInput.setMessageText(txt);
            // Invalidating makes the next layout and render use the new hint text.
            chatInput.invalidate(); // força o layout/render a pegar a nova mensagem
        }

        // Mantém a fonte coerente com o buffer
        updateFontStyles();
    }

    /**
     * Also safe to call before buildChatWindow, because the null check comes first.
     */
    public boolean isChatShown() {
        return chatGroup != null && chatGroup.isVisible();
    }

    // --- Métodos de fonte ---
    void updateFontStyles() {
        if (chatInput == null || idleInputStyle == null || activeInputStyle == null) return;

        String userText = chatInput.getText();
        if (userText == null) userText = "";
        String ph = (placeholderLabel != null) ? placeholderLabel.getText().toString() : "";
        if (ph == null) ph = "";

        // escolhe o texto que decide a fonte: o digitado, senão o placeholder
        String probe = !userText.isEmpty() ? userText : ph;

        BitmapFont newFont = Assets.fontFor(probe);

        boolean changed = false;
        // Styles are compared by object identity; a change builds a copy, so the style objects
        // built in buildChatWindow are left unmodified.
        if (idleInputStyle.font != newFont || idleInputStyle.messageFont != newFont) {
            TextField.TextFieldStyle s = new TextField.TextFieldStyle(idleInputStyle);
            s.font = newFont;
            s.messageFont = newFont;
            idleInputStyle = s;
            changed = true;
        }
        if (activeInputStyle.font != newFont || activeInputStyle.messageFont != newFont) {
            TextField.TextFieldStyle s = new TextField.TextFieldStyle(activeInputStyle);
            s.font = newFont;
            s.messageFont = newFont;
            activeInputStyle = s;
            changed = true;
        }

        if (changed) {
            // re-aplica estilo conforme foco e invalida layout
            chatInput.setStyle(chatInput.hasKeyboardFocus() ? activeInputStyle : idleInputStyle);
            chatInput.invalidate();
        }
    }

    /**
     * The placeholder is visible only when the field is empty; typing a single character hides it.
     */
    void updatePlaceholderVisibility() {
        if (placeholderLabel == null || chatInput == null) return;
        boolean empty = chatInput.getText().isEmpty();
        placeholderLabel.setVisible(empty);
    }

    /**
     * Jumps straight to a private conversation with the given user, skipping name entry, and
     * leaves the input open and focused.
     */
    public void openPrivateChat(String username) {
        if (!chatGroup.isVisible()) {
            chatGroup.setVisible(true);
        }
        channel = ChatChannel.PRIVATE;          // muda o canal
        // setChecked does not fire ClickListener, so the tab's click handler is not run and the
        // channel is set by hand above.
        privateChannelButton.setChecked(true);    // marca a tab de PRIVATE
        privateRecipient = username;                 // guarda o destinatário
        channelLabel.setText(Assets.translate(this.player.getLanguage(), "id_chat_with")+": " + username); // rótulo da aba
        refreshMessageList();                   // mostra histórico do canal
        expectingName = false;
        chatInput.setText("");
        inputStack.setVisible(true);
        chatInput.setVisible(true);
        chatInput.setDisabled(false);
        refreshPlaceholder();
        updatePlaceholderVisibility();
        updateChannelHeader();
        stage.setKeyboardFocus(chatInput);      // foca pra digitar
        // Marks the input as open, so a later hideChat and showChat reopens it.
        inputOpen = true;
    }

    /**
     * Rebuilds chatTable from scratch with the current channel's history; any channel other than
     * PRIVATE and GUILD falls back to the local list.
     */
    void refreshMessageList() {
        chatTable.clear();
        List<String> src;
        switch (channel) {
            case PRIVATE:
                src = privateMessages;
                break;
            case GUILD:
                src = guildMessages;
                break;
            default:
                src = localMessages;
                break;
        }
        for (String line : src) {
            appendChatLine(line);
        }
    }

    /**
     * Makes the group visible, redraws the history, restores the input's open or closed state from
     * the inputOpen flag, then lays out the HUD.
     */
    public void showChat() {
        chatGroup.setVisible(true);
        refreshMessageList();

        if (inputOpen) {
            // Se estava "focado" antes, restaura o foco
            inputStack.setVisible(true);
            chatInput.setVisible(true);
            chatInput.setDisabled(false);
            // Gives focus back to the field, as it had when the chat was hidden.
            stage.setKeyboardFocus(chatInput);
        } else {
            // Se estava "não focado", mantém o campo oculto e desativado
            inputStack.setVisible(false);
            chatInput.setVisible(true); // ou false, depende do look
            chatInput.setDisabled(true);
            // Removes focus, so keys no longer go to the disabled field.
            stage.setKeyboardFocus(null);
        }

        refreshPlaceholder();
        updatePlaceholderVisibility();
        updateChannelHeader();
        // Layout runs after visibility is set, so it uses the chat's final state.
        layoutHud(stage.getWidth(), stage.getHeight());
    }

    /**
     * Hides the chat and closes the input; calling it while already hidden does nothing, so the
     * saved inputOpen state is not overwritten.
     */
    public void hideChat() {
        if (!chatGroup.isVisible()) return; // evitar estado redundante
        // The input's open state is saved before inputStack is hidden below; read afterwards it
        // would always be false.
        inputOpen = inputStack.isVisible();
        chatGroup.setVisible(false);
        inputStack.setVisible(false);
        chatInput.setVisible(true);
        chatInput.setDisabled(true);
        stage.setKeyboardFocus(null);
        refreshPlaceholder();
        updatePlaceholderVisibility();
        updateChannelHeader();
    }

    /**
     * Opens the input layer, enables the field, gives it keyboard focus and marks it open in
     * inputOpen; the HUD is then laid out again.
     */
    public void focusInput() {
        inputStack.setVisible(true);
        chatInput.setVisible(true);
        chatInput.setDisabled(false);
        refreshPlaceholder();
        updatePlaceholderVisibility();
        updateChannelHeader();
        stage.setKeyboardFocus(chatInput);
        inputOpen = true;
        layoutHud(stage.getWidth(), stage.getHeight());
    }

    /**
     * Clears focus first, then hides and disables the input layer and marks it closed.
     */
    public void unfocusInput() {
        stage.setKeyboardFocus(null);
        inputStack.setVisible(false);
        chatInput.setVisible(true);
        chatInput.setDisabled(true);
        inputOpen = false;
        refreshPlaceholder();
        updatePlaceholderVisibility();
        updateChannelHeader();
    }

    /**
     * The header shows only when the input is open, the channel is PRIVATE, a recipient is set and
     * no name is being entered; for example, during name entry expectingName is true, so it stays
     * hidden.
     */
    void updateChannelHeader() {
        boolean show = inputStack != null
            && inputStack.isVisible()           // input está visível
            && channel == ChatChannel.PRIVATE
            && privateRecipient != null
            && !expectingName;
        if (channelHeader != null) {
            channelHeader.setVisible(show);
        }
    }

    // =========================
    // Botões laterais
    // =========================
    private void createSideButtons() {
        // All three side buttons are square, with sides equal to the player's pixel size, and
        // share the idle and active backgrounds.
        float btn = player.getPixelSize();

        com.badlogic.gdx.scenes.scene2d.utils.Drawable btnBgIdle   = Assets.grid_background_idle;
        com.badlogic.gdx.scenes.scene2d.utils.Drawable btnBgActive = Assets.grid_background_active;

        // --- Botão 1: Menu (menu_idle/menu_active) ---
        ImageButton.ImageButtonStyle s1 = new ImageButton.ImageButtonStyle();
        s1.up   = btnBgIdle;
        s1.down = btnBgActive;
        s1.imageUp   = new TextureRegionDrawable(new TextureRegion(Assets.menu_idle));
        s1.imageDown = new TextureRegionDrawable(new TextureRegion(Assets.menu_active));
        // menuButton opens the modal menu overlay built below.
        menuButton = new ImageButton(s1);
        menuButton.setSize(btn, btn);
        menuButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent e, float x, float y) {
                // Each regular item sends its own action through the connection; the footer item
                // calls showLogoutConfirm instead of sending an action.
                GameMenuOverlay.MenuSpec spec =
                        GameMenuOverlay.begin(player)
                        .title(Assets.translate(player.getLanguage(), "id_showmenu_tooltip"))
                        .modal(true)
                        .item(
                                1, 0,
                                Assets.translate(player.getLanguage(), "id_premium"),
                                4, 617,
                                () -> connection.sendAction(0, 13)
                        )
                        .item(2, 0,
                                Assets.translate(player.getLanguage(), "id_characterinfo"),
                                4, 528,
                                () -> connection.sendAction(0, 14)
                        )
                        .item(3, 0,
                                Assets.translate(player.getLanguage(), "id_support"),
                                4, 616,
                                () -> connection.sendAction(0, 15)
                        )
                        .footerItem(
                                4, 0,
                                Assets.translate(player.getLanguage(), "id_logout"),
                                4, 618,
                                () -> showLogoutConfirm()
                        )
                        .build();
                // The overlay is shown on the same stage as the HUD.
                GameMenuOverlay.show(stage, spec);
            }
        });
        stage.addActor(menuButton);

        // --- Botão 2: Mercado (marketplace_idle/marketplace_active) ---
        ImageButton.ImageButtonStyle s2 = new ImageButton.ImageButtonStyle();
        s2.up   = btnBgIdle;
        s2.down = btnBgActive;
        s2.imageUp   = new TextureRegionDrawable(new TextureRegion(Assets.marketplace_idle));
        s2.imageDown = new TextureRegionDrawable(new TextureRegion(Assets.marketplace_active));
        // marketButton sends a single action to the connection when clicked.
        marketButton = new ImageButton(s2);
        marketButton.setSize(btn, btn);
        marketButton.addListener(new ClickListener() {
            @Override public void clicked(InputEvent e, float x, float y) {
                connection.sendAction(0, 12);
            }
        });
        stage.addActor(marketButton);

        // --- Botão 3: Toggle Chat (ShowChat_idle/ShowChat_active) ---
        ImageButton.ImageButtonStyle s3 = new ImageButton.ImageButtonStyle();
        s3.up   = btnBgIdle;
        s3.down = btnBgActive;
        s3.imageUp   = new TextureRegionDrawable(new TextureRegion(Assets.ShowChat_idle));
        s3.imageDown = new TextureRegionDrawable(new TextureRegion(Assets.ShowChat_active));
        chatToggleButton = new ImageButton(s3);
        chatToggleButton.setSize(btn, btn);
        chatToggleButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent e, float x, float y) {
                // Toggling goes through showChat and hideChat, so the input's open state survives
                // closing and reopening the chat.
                if (!chatGroup.isVisible()) showChat();
                else hideChat();
            }
        });
        stage.addActor(chatToggleButton);
    }

    /*
     * Builds and drives a scene2d HUD made of two parts. The first is a minimap drawn into a Pixmap
     * and uploaded to a Texture from a growing cache of seen tiles, keyed by global position and saved
     * to a small binary file. The second is nine item buttons, two skill buttons, seven equipment slot
     * stacks and an inventory button, whose listeners turn clicks into NetworkClient requests. What
     * each click does depends on shared state: slotIds and skillIds (nonzero means occupied), the
     * open contextMenu and whether the depot is shown. initMinimap must run before reset, the refresh
     * methods or paintTile, because they all use mapPixmap, palette and gridWidth; loadProgress
     * returns early if it has not run.
     */
    float panelScroll;
    private static final float PANEL_PAD = 8.0F;
    private static final float PANEL_MARGIN = 0.08F;
    private static final float PANEL_WIDTH_FRACTION = 0.28F;
    private static final float PANEL_HEIGHT_FRACTION = 0.28F;
    private float panelAlpha;

    /**
     * Forgets every known tile and blanks the minimap. The file on disk is untouched until the
     * next saveProgress, which then writes the emptied cache.
     */
    public void reset() {
        knownTiles.clear();
        // preenche com vazio (índice 0)
        mapPixmap.setColor(palette[0]);
        mapPixmap.fill();
        // Copies the pixmap into the GPU texture; without this step the screen keeps showing the
        // old minimap.
        mapTexture.draw(mapPixmap, 0, 0);
    }

    /**
     * Atualiza a vizinhança imediata ao redor do player e redesenha o minimapa.
     */
    public void refreshNearby(Map<TilePos, TileStack> map) {
        // Captures unseen tiles on the player's floor that lie within nearRadius of the player,
        // repaints every cached tile within minimapRadius, saves the cache, and refreshes the
        // map panel grid if it is open. Example: player at (100,50,7) with nearRadius 4 captures
        // (103,46,7), since dx 3 and dy 4 are both at most 4, but skips (105,50,7), since dx is 5.
        int cx = player.getCurrentX();
        int cy = player.getCurrentY();
        int cz = player.getCurrentZ();
        boolean addedAny = false;

        // acumula tiles nos caches com base no nearRadius atual (pequena vizinhança)
        for (Map.Entry<TilePos, TileStack> e : map.entrySet()) {
            TilePos k = e.getKey();
            if (k.getZ() != cz) continue;
            int dx = Math.abs(k.getX() - cx);
            int dy = Math.abs(k.getY() - cy);
            if (dx <= this.nearRadius && dy <= this.nearRadius) {
                // A tile already in the cache keeps its first color; later changes at that
                // position are not recorded.
                if (!knownTiles.containsKey(k)) {
                    knownTiles.put(k, tileColor(e.getValue()));
                    addedAny = true;
                }
            }
        }
        if (addedAny) {
            entriesDirty = true;
        }

        // limpa fundo e pinta apenas tiles conhecidos no raio do minimapa (minimapRadius)
        mapPixmap.setColor(palette[0]);
        mapPixmap.fill();
        for (Map.Entry<TilePos, Integer> e : knownTiles.entrySet()) {
            TilePos k = e.getKey();
            if (k.getZ() != cz) continue;
            int dx = Math.abs(k.getX() - cx);
            int dy = Math.abs(k.getY() - cy);
            if (dx > this.minimapRadius || dy > this.minimapRadius) continue;
            // paintTile places the tile relative to the player's current position and drops it if
            // it falls outside the grid.
            paintTile(k, e.getValue());
        }
        drawSelectionOnOverlay(cx, cy, cz);
        drawCenterHighlight(cx, cy, cz);
        mapTexture.draw(mapPixmap, 0, 0);

        // persiste progresso do mapa conhecido
        saveProgress();

        // Atualiza imediatamente o painel de entradas se visível.
        if (this.mapPanel != null && this.mapPanel.isVisible()) {
            collectEntries(this.viewPlane);
            redrawGrid();
        }
    }

    /**
     * Redesenha o mapa baseado nos caches já acumulados.
     */
    public void refreshAll(Map<TilePos, TileStack> map) {
        // Works like refreshNearby but walks every position in the capture square and looks it up
        // in the map, instead of iterating the map's entries. Positions missing from the map stay
        // unknown, so they can be captured on a later call.
        int cx = player.getCurrentX();
        int cy = player.getCurrentY();
        int cz = player.getCurrentZ();
        // (re)preenche caches com base no nearRadius (quadrado) ao seu redor caso algo novo venha aqui
        boolean addedAny = false;
        for (int dx = -this.nearRadius; dx <= this.nearRadius; dx++) {
            for (int dy = -this.nearRadius; dy <= this.nearRadius; dy++) {
                TilePos p = new TilePos(cx + dx, cy + dy, cz);
                if (!knownTiles.containsKey(p)) {
                    TileStack tc = map.get(p);
                    if (tc != null) {
                        int c = tileColor(tc);
                        knownTiles.put(p, c);
                        addedAny = true;
                    }
                }
            }
        }
        // Here the file is rewritten only when something new was captured.
        if (addedAny) {
            saveProgress();
            entriesDirty = true;
        }

        // limpa fundo
        mapPixmap.setColor(palette[0]);
        mapPixmap.fill();
        // Redesenha a partir do cache no raio fixo do minimapa
        int tileSize = mapPixmap.getWidth() / gridWidth;
        int R = this.minimapRadius;
        // Visits all (2R+1)^2 positions, 1681 for R = 20, and draws each known one at
        // ((dx+R)*tileSize, (dy+R)*tileSize). The player's own cell is (20,20), which covers
        // pixels 40..41 on each axis.
        for (int dx = -R; dx <= R; dx++) {
            for (int dy = -R; dy <= R; dy++) {
                TilePos p = new TilePos(cx + dx, cy + dy, cz);
                if (knownTiles.containsKey(p)) {
                    int ci = knownTiles.get(p);
                    // Unlike paintTile, index 0 is looked up directly here, and indices outside
                    // the palette fall back to palette[0].
                    Color col = (ci >= 0 && ci < palette.length) ? palette[ci] : palette[0];
                    mapPixmap.setColor(col);
                    mapPixmap.fillRectangle((dx + R) * tileSize, (dy + R) * tileSize, tileSize, tileSize);
                }
            }
        }
        drawSelectionOnOverlay(cx, cy, cz);
        drawCenterHighlight(cx, cy, cz);
        mapTexture.draw(mapPixmap, 0, 0);

        // Se o painel está visível, a grade deve refletir imediatamente a nova área visível.
        if (isMapPanelShown()) {
            redrawGrid();
        }
    }

    /**
     * Converts a global tile position into a grid cell centered on the player and fills that cell
     * with the color for terrainIndex.
     */
    public void paintTile(TilePos p, int terrainIndex) {
        // calcule baseado no centro esperado (para conversão de coordenadas)
        int center = gridWidth / 2 - (gridWidth % 2 == 0 ? 1 : 0);
        int centerY = gridHeight / 2 - (gridHeight % 2 == 0 ? 1 : 0);
        // originX is the global x of column 0. Example: player x 100 and center 20 give origin 80,
        // so a tile at x 103 lands in column 23.
        int originX = player.getCurrentX() - center;
        int originY = player.getCurrentY() - centerY;

        int lx = p.getX() - originX;
        int ly = p.getY() - originY;
        // Positions outside the grid are ignored without drawing anything.
        if (lx < 0 || lx >= gridWidth || ly < 0 || ly >= gridHeight) return;

        int tileSize = mapPixmap.getWidth() / gridWidth;
        // 0 é vazio; índices fora de 1..palette.length-1 usam a cor 0
        Color c = (terrainIndex >= 1 && terrainIndex < palette.length)
                ? palette[terrainIndex] : palette[0];

        mapPixmap.setColor(c);
        mapPixmap.fillRectangle(lx * tileSize, ly * tileSize, tileSize, tileSize);
    }

    private int tileColor(TileStack c) {
        // percorre do último (topo) para o primeiro (fundo)
        List<Integer> vals = c.allValues();
        // Walks the tile's values from the last to the first and returns the getMaxCount of the
        // first one that has a TileFrames entry whose value is not -1. Example: for values [A, B,
        // C], where C has no entry, B has -1 and A has 3, the result is 3. The result is not
        // range-checked here; the drawing code clamps it.
        for (int i = vals.size() - 1; i >= 0; i--) {
            TileFrames tl = Assets.tileLoader.getTile(vals.get(i));
            if (tl == null) continue;                      // sem descrição para esse id
            if (tl.getMaxCount() == -1) continue;          // ignorar
            return tl.getMaxCount();                       // índice para paleta
        }
        return 0; // não encontrado -> 0
    }

    /**
     * Define o raio da vizinhança (em tiles) ao redor do player capturado para "escuta" (cache).
     * Ex.: 1 = vizinhança 3x3; 2 = 5x5; 3 = 7x7.
     */
    public void setNearRadius(int nearRadius) {
        // Changes only the capture square. The drawn radius and the grid stay the same. A negative
        // value means nothing is captured, because both refresh loops then match no position.
        this.nearRadius = nearRadius;
    }

    /**
     * Parses the palette, sizes the pixmap from minimapRadius at 2 pixels per cell, wraps its
     * texture in an Image inside a nine-patch Container, and adds a small white corner image and a
     * click listener that toggles the map panel.
     */
    private void initMinimap() {
        // cores da paleta em hex
        String[] hex = {
                "#000000",
                "#989898",
                "#00cb00",
                "#fecb98",
                "#986532",
                "#fefe00",
                "#656565",
	                "#006500",
	                "#3200cb",
	                "#653200",
	                "#fe3200",
	                "#fefefe"
		};
        palette = new Color[hex.length];
        for (int i = 0; i < hex.length; i++) {
            String h = hex[i].startsWith("#") ? hex[i].substring(1) : hex[i];
            // The leading '#' is stripped first so that only the hex digits reach Color.valueOf.
            palette[i] = Color.valueOf(h);
        }

        // grade de (2 * raio + 1) tiles por lado
        int tiles = (minimapRadius * 2) + 1;
        gridWidth = tiles;
        gridHeight = tiles;
        int tileSize = 2;
        int w = gridWidth * tileSize;
        int h = gridHeight * tileSize;

        mapPixmap = new Pixmap(w, h, Pixmap.Format.RGBA8888);
        // preenche com o índice 0 (vazio) por padrão
        mapPixmap.setColor(palette[0]);
        mapPixmap.fill();

        // The texture is created from the pixmap once; every later pixmap edit needs
        // mapTexture.draw to become visible.
        mapTexture = new Texture(mapPixmap);

        minimapImage = new Image(new TextureRegionDrawable(new TextureRegion(mapTexture)));
        // Scaling.fill stretches the small texture to whatever size the container is given.
        minimapImage.setScaling(Scaling.fill);

        NinePatchDrawable mapBackground = new NinePatchDrawable(Assets.goldplatinum_status);

        minimapContainer = new Container<>(minimapImage);
        minimapContainer.setBackground(mapBackground);

        // pad no container (aumenta o espaço visual entre borda e imagem)
        minimapContainer.pad(4f);
        minimapContainer.fill(); // faz a imagem preencher a área interna do container

        stage.addActor(minimapContainer);

        // --- quadrado branco sólido para o canto usando setColor ---
        Pixmap cornerPixmap = new Pixmap(3, 3, Pixmap.Format.RGBA8888);
        cornerPixmap.setColor(Color.WHITE);
        cornerPixmap.fill();
        Texture t = new Texture(cornerPixmap);
        // The pixmap can be disposed as soon as the texture is built from it.
        cornerPixmap.dispose();

        cornerImage = new Image(new TextureRegionDrawable(new TextureRegion(t)));
        stage.addActor(cornerImage);

        // --- permitir clique no minimapa para abrir/fechar o painel ---
        minimapContainer.setTouchable(Touchable.enabled);
        minimapImage.setTouchable(Touchable.enabled);
        // The same listener instance is attached to both the container and the image inside it.
        ClickListener cl = new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // apenas botão esquerdo
                if (event.getButton() != Input.Buttons.LEFT) return;
                toggleMapPanel();
            }
        };
        minimapContainer.addListener(cl);
        minimapImage.addListener(cl);
    }

public void saveProgress() {
        // caminho relativo ao diretório de dados local do jogo
        FileHandle f = Gdx.files.local(PROGRESS_PATH);
        // mkdirs creates the directory if it is missing, so the write does not fail on a first
        // run.
        f.parent().mkdirs();

        int n = knownTiles.size();
        // Little-endian layout: a 2-byte count, then 6 bytes per tile (x short, y short, z byte,
        // index byte). Three tiles take 2 + 18 = 20 bytes.
        ByteBuffer buf = ByteBuffer.allocate(2 + n * 6).order(ByteOrder.LITTLE_ENDIAN);
        buf.putShort((short) n);
        for (Map.Entry<TilePos, Integer> e : knownTiles.entrySet()) {
            TilePos k = e.getKey();
            int idx = e.getValue();
            // The casts keep only the low 16 bits of x and y and the low 8 bits of z and the
            // index.
            buf.putShort((short) k.getX());
            buf.putShort((short) k.getY());
            buf.put((byte) k.getZ());
            buf.put((byte) idx);
        }
        // false means the file is overwritten rather than appended to.
        f.writeBytes(buf.array(), false);
    }

    /**
     * Lê o progresso do mapa do disco e reconstrói os caches e a textura do minimapa (centrada no player atual).
     */
    public void loadProgress() {
        // Rebuilds knownTiles from the file and paints the tiles on the current floor around the
        // player. It returns without changes if initMinimap has not run, the file is missing, or
        // the file is shorter than the count.
        if (mapPixmap == null || palette == null) return; // chame após initMinimap
        FileHandle f = Gdx.files.local(PROGRESS_PATH);
        if (!f.exists()) return;

        byte[] bytes = f.readBytes();
        if (bytes.length < 2) return;
        ByteBuffer buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        // The mask reads the count as unsigned, 0..65535.
        int n = buf.getShort() & 0xFFFF;
        if (bytes.length < 2 + n * 6) return;

        // The file replaces the cache entirely instead of merging with it.
        knownTiles.clear();
        mapPixmap.setColor(palette[0]);
        mapPixmap.fill();

        int cz = player.getCurrentZ();
        for (int i = 0; i < n; i++) {
            short sx = buf.getShort();
            short sy = buf.getShort();
            // x and y are sign-extended from the stored shorts, while z and the index are read as
            // unsigned bytes 0..255.
            int gx = sx;
            int gy = sy;
            int gz = (buf.get() & 0xFF);
            int idx = (buf.get() & 0xFF);

            // Não converter coordenadas aqui; guardamos as coordenadas globais originais
            TilePos tp = new TilePos(gx, gy, gz);

            // armazena no cache e pinta se estiver no andar atual
            knownTiles.put(tp, idx);
            // Only tiles on the current floor are painted, and paintTile still drops those outside
            // the grid around the player.
            if (gz == cz) {
                paintTile(tp, idx);
            }
        }

        // Atualiza a textura apenas uma vez após carregar todos os tiles
        mapTexture.draw(mapPixmap, 0, 0);

        // Marcar cache de entradas como sujo após carregar o progresso em disco
        entriesDirty = true;
    }

    /**
     * Creates every HUD button and adds it to the stage. Its listeners read slotIds, skillIds,
     * contextMenu and depot visibility at click time, so the same button can take, use, store or
     * open menus depending on state.
     */
    private void createButtons() {
        // Criar um estilo comum para os botões de ação
        Drawable tileselect_idle = Assets.grid_background_idle;
        Drawable tileselect_active = Assets.grid_background_active;

        // Each call builds a fresh style with the shared background drawables, so editing one
        // button's imageUp or imageDown does not affect the others.
        Supplier<ImageButton> createActionButton = () -> {
            ImageButton.ImageButtonStyle style = new ImageButton.ImageButtonStyle();
            style.up = tileselect_idle;
            style.down = tileselect_active;
            return new ImageButton(style);
        };

        // Criar os botões de ação com imagem de fundo
        for (int i = 0; i < 9; i++) {
            final int slotIndex = i;
            actionButtons[slotIndex] = createActionButton.get();

            // Scaling.none keeps the item icon at its native size, centered in an expanded cell.
            actionButtons[slotIndex].getImage().setScaling(Scaling.none);
            actionButtons[slotIndex].getImageCell().expand().center();

            // slot is 1-based; slotIds is read at slot - 1.
            final int slot = i + 1; // slot atual do botão (1..9)
            actionButtons[slotIndex].addListener(new ClickListener() {
                @Override
                public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                    // Se painel de depósito aberto, não abrir context menus
                    if (isDepotShown()) return super.touchDown(event, x, y, pointer, button);
                    if (contextMenu != null) {
                        hideContextMenu();
                        return true;
                    }
                    // An occupied slot opens the context menu on right click at the button's
                    // position; other buttons go to super so that clicked can fire.
                    if (slotIds[slot - 1] != 0) {
                        if (button == Input.Buttons.RIGHT) { // botão direito -> abrir menu de contexto
                            float btnX = actionButtons[slotIndex].getX();
                            float btnY = actionButtons[slotIndex].getY();
                            showContextMenu(slot, btnX, btnY);
                            return true;
                        }
                        return super.touchDown(event, x, y, pointer, button);
                    } else
                        // slot vazio: botão direito abre o menu TakeFrom
                        if (slotIds[slot - 1] == 0) {
                            // An empty slot acts only while isOnOccupiedTile is true: right click
                            // opens the take menu, left click sends requestTake. Returning true
                            // without calling super keeps ClickListener from tracking the press,
                            // so clicked does not fire for this touch.
                            if (button == Input.Buttons.RIGHT && isOnOccupiedTile()) {
                                float btnX = actionButtons[slotIndex].getX();
                                float btnY = actionButtons[slotIndex].getY();
                                showTakeMenu(slot, btnX, btnY);
                                return true;
                            }
                            // clique esquerdo com slot vazio: pedir para pegar
                            if (button == Input.Buttons.LEFT && isOnOccupiedTile()) {
                                try {
                                    connection.requestTake(slot);
                                } catch (Exception e) {
                                    Gdx.app.error("GameUI", "Falha ao enviar RequestTake", e);
                                }
                                return true;
                            }
                        }

                    return super.touchDown(event, x, y, pointer, button);

                }

                @Override
                public void clicked(InputEvent event, float x, float y) {
                    // In depot mode a left click on an occupied slot stores the item in the first
                    // free depot position. findEmptyDepotSlot returning 0 means none is free, and
                    // a translated message is shown instead.
                    if (isDepotShown()) {
                        if (actionLocked) { /* ações bloqueadas: não processa cliques */
                        } else if (event.getButton() == Input.Buttons.LEFT && slotIds[slot - 1] != 0) {
                            // clique esquerdo -> guardar no depósito na primeira posição livre
                            int tgt = findEmptyDepotSlot();
                            if (tgt != 0) {
                                try {
                                    connection.requestStoreDepotItem(slot, tgt);
                                } catch (Exception e) {
                                    Gdx.app.error("Depot", "Falha ao enviar RequestStoreDepotItem", e);
                                }
                            } else {
                                connection.showMessage(Assets.translate(player.getLanguage(), "id_no_free_depot_position_found"));
                            }
                        }
                    } else {
                        // Outside the depot, a left click uses the item only if the slot is
                        // occupied and no context menu is open.
                        if (event.getButton() == Input.Buttons.LEFT && slotIds[slot - 1] != 0 && contextMenu == null) {
                            // usar o item do slot
                            try {
                                connection.requestUseItem(slot);
                            } catch (Exception e) {
                                Gdx.app.error("GameUI", "Falha ao enviar RequestUseItem: slot " + slot, e);
                            }
                        }
                    }
                }
            });

            stage.addActor(actionButtons[slotIndex]);
            // armazenar os drawables padrões para poder restaurar depois
            defaultUpDrawables[slotIndex] = actionButtons[slotIndex].getStyle().imageUp;
            defaultDownDrawables[slotIndex] = actionButtons[slotIndex].getStyle().imageDown;
        }
        // Criar os botões 101 e 102 (ataque/defesa)
        for (int i = 0; i < 2; i++) {
            final int index = i;
            // The server-side slot number is 101 or 102, while local state lives in
            // skillIds[index].
            final int buttonSlot = 101 + i;
            skillButtons[i] = createActionButton.get();
            // Definir imagens específicas por índice: índice 0 (101) usa as imagens de ataque, índice 1 (102) usa as de defesa
            ImageButton btn = skillButtons[i];
            ImageButton.ImageButtonStyle style = btn.getStyle();
            if (buttonSlot == 101) {
                style.imageUp = new TextureRegionDrawable(new TextureRegion(Assets.SkillAttack_idle));
                style.imageDown = new TextureRegionDrawable(new TextureRegion(Assets.SkillAttack_active));
            } else { // 102
                style.imageUp = new TextureRegionDrawable(new TextureRegion(Assets.SkillDefense_idle));
                style.imageDown = new TextureRegionDrawable(new TextureRegion(Assets.SkillDefense_active));
            }
            btn.setStyle(style);
            // registrar defaults
            defaultSkillUp[index] = style.imageUp;
            defaultSkillDown[index] = style.imageDown;

            stage.addActor(btn);

            // armazenar os drawables padrões para poder restaurar depois
            defaultSkillUp[i] = skillButtons[i].getStyle().imageUp;
            defaultSkillDown[i] = skillButtons[i].getStyle().imageDown;
            skillButtons[i].addListener(new ClickListener() {
                @Override
                public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                    // Se painel de depósito aberto, não abrir context menus
                    if (isDepotShown()) return super.touchDown(event, x, y, pointer, button);
                    if (contextMenu != null) {
                        hideContextMenu();
                        return true;
                    }
                    // verifica se o slot está livre
                    boolean isAvailable = skillIds[index] == 0;

                    // posição do botão para o menu
                    float btnX = skillButtons[index].getX();
                    float btnY = skillButtons[index].getY();
                    // slot livre: esquerdo pede RequestTake, direito abre o menu TakeFrom
                    if (isAvailable) {
                        if (button == Input.Buttons.LEFT) {
                            try {
                                connection.requestTake(buttonSlot);
                            } catch (Exception e) {
                                Gdx.app.error("GameUI", "Falha ao enviar RequestTake: slot " + buttonSlot, e);
                            }
                            return true;
                        } else if (button == Input.Buttons.RIGHT) {
                            // mostrar menu TakeFrom
                            showTakeMenu(buttonSlot, btnX, btnY);
                            return true;
                        }
                    } else {
                        if (button == Input.Buttons.RIGHT) { // botão direito -> abrir menu de contexto
                            showContextMenu(buttonSlot, btnX, btnY);
                            return true;
                        }
                    }
                    return super.touchDown(event, x, y, pointer, button);
                }

                @Override
                public void clicked(InputEvent event, float x, float y) {
                    // In depot mode skill buttons do nothing on click.
                    if (isDepotShown()) return;
                    // usar o item: só no botão esquerdo e se o slot estiver ocupado
                    if (event.getButton() == Input.Buttons.LEFT && skillIds[index] != 0) {
                        if (contextMenu == null) {
                            try {
                                connection.requestUseItem(buttonSlot);
                            } catch (Exception e) {
                                Gdx.app.error("GameUI", "Falha ao enviar RequestUseItem: slot " + buttonSlot, e);
                            }
                        }
                    }
                }
            });
        }
        Texture t = Assets.playerIconTexture;
        // Without a player icon texture, a 1x1 transparent texture is used so the Image still has
        // a drawable.
        if (t == null) {
            Pixmap p = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
            p.setColor(0f, 0f, 0f, 0f);
            p.fill();
            t = new Texture(p);
            p.dispose();
        }
        playerIcon = new Image(new TextureRegionDrawable(new TextureRegion(t)));
        stage.addActor(playerIcon);

        // Equipment slot 10 + i is kept in slotIds[9 + i] and slotStacks[i].
        int[] equipSlots = {10, 11, 12, 13, 14, 15, 16};
        for (int ei = 0; ei < 7; ei++) {
            final int equipIndex = ei;
            final int equipSlot = equipSlots[ei];
            ImageButton btn = createActionButton.get();
            // configurar imagens conforme específico do slot
            ImageButton.ImageButtonStyle style = btn.getStyle();
            // Each slot gets its own idle and active icon; any other number keeps the plain
            // background.
            switch (equipSlot) {
                case 10: // equipped
                    style.imageUp = new TextureRegionDrawable(new TextureRegion(Assets.Equipped_idle));
                    style.imageDown = new TextureRegionDrawable(new TextureRegion(Assets.Equipped_active));
                    break;
                case 11: // helmet
                    style.imageUp = new TextureRegionDrawable(new TextureRegion(Assets.Helmet_idle));
                    style.imageDown = new TextureRegionDrawable(new TextureRegion(Assets.Helmet_active));
                    break;
                case 12: // armor
                    style.imageUp = new TextureRegionDrawable(new TextureRegion(Assets.Armor_idle));
                    style.imageDown = new TextureRegionDrawable(new TextureRegion(Assets.Armor_active));
                    break;
                case 13: // legs
                    style.imageUp = new TextureRegionDrawable(new TextureRegion(Assets.Legs_idle));
                    style.imageDown = new TextureRegionDrawable(new TextureRegion(Assets.Legs_active));
                    break;
                case 14: // amulet
                    style.imageUp = new TextureRegionDrawable(new TextureRegion(Assets.Amulet_idle));
                    style.imageDown = new TextureRegionDrawable(new TextureRegion(Assets.Amulet_active));
                    break;
                case 15: // shield
                    style.imageUp = new TextureRegionDrawable(new TextureRegion(Assets.Shield_idle));
                    style.imageDown = new TextureRegionDrawable(new TextureRegion(Assets.Shield_active));
                    break;
                case 16: // ring
                    style.imageUp = new TextureRegionDrawable(new TextureRegion(Assets.Ring_idle));
                    style.imageDown = new TextureRegionDrawable(new TextureRegion(Assets.Ring_active));
                    break;
                default:
                    break;
            }
            btn.setStyle(style);

            // listener similar aos outros botões
            btn.addListener(new ClickListener() {
                @Override
                public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                    // Se painel de depósito aberto, não abrir context menus
                    if (isDepotShown()) return super.touchDown(event, x, y, pointer, button);
                    if (contextMenu != null) {
                        hideContextMenu();
                        return true;
                    }
                    if (slotIds[equipSlot - 1] != 0) {
                        if (button == Input.Buttons.RIGHT) {
                            // Uses the stack's position rather than the button's, because the
                            // button's coordinates are local to the stack.
                            float btnX = slotStacks[equipIndex].getX();
                            float btnY = slotStacks[equipIndex].getY();
                            showContextMenu(equipSlot, btnX, btnY);
                            return true;
                        }
                        return super.touchDown(event, x, y, pointer, button);
                    } else if (slotIds[equipSlot - 1] == 0) {
                        if (button == Input.Buttons.RIGHT && isOnOccupiedTile()) {
                            float btnX = slotStacks[equipIndex].getX();
                            float btnY = slotStacks[equipIndex].getY();
                            // Mostrar menu de TakeFrom
                            showTakeMenu(equipSlot, btnX, btnY);
                            return true;
                        }
                        // clique esquerdo com slot vazio: pedir para pegar
                        if (button == Input.Buttons.LEFT && isOnOccupiedTile()) {
                            try {
                                connection.requestTake(equipSlot);
                            } catch (Exception e) {
                                Gdx.app.error("GameUI", "Falha ao enviar RequestTake", e);
                            }
                            return true;
                        }
                    }
                    return super.touchDown(event, x, y, pointer, button);
                }

                @Override
                public void clicked(InputEvent event, float x, float y) {
                    if (isDepotShown()) {
                        // em depot, clique esquerdo com slot ocupado guarda o item no depósito
                        if (event.getButton() == Input.Buttons.LEFT && slotIds[equipSlot - 1] != 0) {
                            // encontrar a primeira posição livre no depósito
                            int tgt = findEmptyDepotSlot();
                            if (tgt != 0) {
                                try {
                                    connection.requestStoreDepotItem(equipSlot, tgt);
                                } catch (Exception e) {
                                    Gdx.app.error("Depot", "Falha ao enviar RequestStoreDepotItem a partir do slot equip " + equipSlot, e);
                                }
                            } else {
                                connection.showMessage(Assets.translate(player.getLanguage(), "id_no_free_depot_position_found"));
                            }
                        }
                    } else {
                        // uso para equip slots
                        if (slotIds[equipSlot - 1] != 0) {
                            if (event.getButton() == Input.Buttons.LEFT && contextMenu == null) {
                                try {
                                    connection.requestUseItem(equipSlot);
                                } catch (Exception e) {
                                    Gdx.app.error("GameUI", "Falha ao enviar RequestUseItem: slot " + equipSlot, e);
                                }
                            }
                        }
                    }
                }
            });
            // criar overlay image (vazio) e stack com button embaixo e image por cima
            Image overlay = new Image((Drawable) null);
            overlay.setTouchable(Touchable.disabled);
            slotImages[equipIndex] = overlay;
            Stack st = new Stack();
            st.add(btn);
            st.add(overlay);
            slotStacks[equipIndex] = st;
            stage.addActor(slotStacks[equipIndex]);
        }
        // botão extra (inventário) com o mesmo fundo padrão
        inventoryButton = createActionButton.get();
        // ajustar imagem do botão (Inventory_idle -> Inventory_active)
        ImageButton.ImageButtonStyle eb = inventoryButton.getStyle();
        eb.imageUp = new TextureRegionDrawable(new TextureRegion(Assets.Inventory_idle));
        eb.imageDown = new TextureRegionDrawable(new TextureRegion(Assets.Inventory_active));
        inventoryButton.setStyle(eb);
        // tocar no extra button fecha o menu de contexto aberto
        inventoryButton.addListener(new ClickListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                if (contextMenu != null) {
                    hideContextMenu();
                    return true;
                }
                return super.touchDown(event, x, y, pointer, button);
            }

            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Nothing is sent while overlayShown is set or the depot is shown.
                if (overlayShown || isDepotShown()) return; // ignora clique enquanto ocupado ou com depósito aberto
                // enviar ActionRequest(0, 118)
                connection.requestAction(0, 118);
            }
        });
        stage.addActor(inventoryButton);
    }

    /*
     * Builds and lays out the in-game HUD on a scene2d Stage: a backdrop column at the right edge with
     * seven equipment slots, a player icon, two skill buttons, a 3x3 action grid and a quest-log area,
     * plus status bars, a minimap with the menu and marketplace buttons beside it and a chat group
     * at the bottom left. layoutHud
     * derives every actor's bounds from the stage size and player.getPixelSize(), so the actors it
     * touches must already exist when it runs. Updates arrive through setSlots, setSkillIcon,
     * startCooldown, setQuestText and updatePlayerIcon. These swap drawables in the buttons' styles
     * and attach cooldown actors to the skill buttons, which buttonEffects tracks so that each skill
     * slot has at most one. The overlayShown and panelOpen flags and an input-blocking actor gate
     * interaction while an overlay is shown.
     */
    /**
     * Number of equipment slots; setSlots reads their item ids from slots[9] through slots[15],
     * one for each slotStacks and slotImages entry.
     */
    private static final int MAX_SLOTS = 7;
    private float buttonWidth, buttonHeight;
    /**
     * Reference point for the mini-bar stack; while it is null, layoutMiniBars does nothing.
     */
    ImageButton anchorButton;
    boolean toggled = false;

    static class FlagEntry {
        final boolean flag;
        final int value;

        FlagEntry(boolean flag, int value) {
            this.flag = flag;
            this.value = value;
        }
    }

    /**
     * Shows or hides the overlay state: it always closes the context menu, chat group and depot
     * panel, and only switches the input blocker according to on.
     */
    public void setOverlayVisible(boolean on) {
        overlayShown = on;
        hideContextMenu();
        chatGroup.setVisible(false);
        if (depotPanel != null) {
            depotPanel.setVisible(false);
        }
        if (inputBlocker != null) {
            // depotPanel has just been hidden above, so whenever the blocker exists block ends up
            // equal to on.
            boolean block = on && (depotPanel == null || !depotPanel.isVisible());
            inputBlocker.setVisible(block);
            // Bringing the blocker to the front and resizing it to the whole stage on every call
            // lets it cover all other actors, even after the stage has changed size.
            inputBlocker.toFront();
            inputBlocker.setSize(stage.getWidth(), stage.getHeight());
            inputBlocker.setPosition(0, 0);
        }
        // Clearing keyboard focus stops any text field, such as the chat input, from going on
        // receiving key events.
        stage.setKeyboardFocus(null);
    }

    public boolean isOverlayShown() {
        return overlayShown;
    }

    public void setPanelOpen(boolean open) {
        panelOpen = open;
    }

    /**
     * Builds the quest-log panel as a Stack, with the nine-patch button first so that it is drawn
     * underneath and the padded scroll area on top. layoutHud later sizes both children to the
     * space left above the action grid.
     */
    private void initQuestLog() {
        // Botón fondo
        ImageButton.ImageButtonStyle qStyle = new ImageButton.ImageButtonStyle();
        NinePatchDrawable questBg = new NinePatchDrawable(Assets.QuestLog);
        qStyle.up = questBg;
        qStyle.down = questBg;
        questLogButton = new ImageButton(qStyle);

        // Label con el texto del registro de misiones
        questLabel = LayoutUtils.createLabel("", Color.BLACK, true, Align.center);

        // ScrollPane sin barra
        ScrollPane.ScrollPaneStyle spStyle = new ScrollPane.ScrollPaneStyle();
        spStyle.background = null;
        spStyle.vScroll = null;
        spStyle.vScrollKnob = null;
        listScroll = new ScrollPane(questLabel, spStyle);
        // Horizontal scrolling is disabled and vertical scrolling stays on, so long text scrolls
        // only up and down; with no scroll bar drawables, scrolling works by dragging.
        listScroll.setScrollingDisabled(true, false);
        listScroll.setOverscroll(false, false);

        // ¡Aquí el padding en px!
        final float PAD = 4f;

        // Container que rellena todo el Stack y aplica padding
        listContainer = new Container<>(listScroll);
        // fill() stretches the scroll pane to the container size minus the 4 px padding on every
        // side.
        listContainer.pad(PAD);
        listContainer.fill();  // rellena tanto ancho como alto

        // Any click inside the text area sends connection.sendAction(0, 18); the listener sits on
        // the container, so clicks on its padding count too.
        listContainer.addListener(new com.badlogic.gdx.scenes.scene2d.utils.ClickListener() {
            @Override
            public void clicked(InputEvent e, float x, float y) {
                connection.sendAction(0, 18);
            }
        });

        // Stack que solapa fondo y texto
        questLogStack = new Stack();
        // Adding questLogStack to the stage here means layoutHud can only set its bounds after
        // initQuestLog has run.
        questLogStack.add(questLogButton);
        questLogStack.add(listContainer);
        stage.addActor(questLogStack);
    }

    /**
     * Null becomes an empty string, so the label is always reset. The font is picked from the text
     * itself by Assets.fontFor, and the label style is replaced only when that font differs from
     * the current one.
     */
    public void setQuestText(String questLog) {
        if (questLog == null) {
            questLog = "";
        }

        BitmapFont correctFont = Assets.fontFor(questLog);

        if (questLabel != null) {
            Label.LabelStyle currentStyle = questLabel.getStyle();
            if (currentStyle == null || currentStyle.font != correctFont) {
                // A new LabelStyle is built instead of changing the label's current style object
                // in place; the colour is forced to black in both branches.
                Label.LabelStyle newStyle = currentStyle != null
                        ? new Label.LabelStyle(currentStyle)
                        : new Label.LabelStyle(correctFont, Color.BLACK);
                newStyle.font = correctFont;
                if (newStyle.fontColor == null) {
                    newStyle.fontColor = new Color(Color.BLACK);
                } else {
                    newStyle.fontColor.set(Color.BLACK);
                }
                questLabel.setStyle(newStyle);
            }
            questLabel.setText(questLog);
            // The label and the scroll pane are invalidated and laid out before scrolling, so the
            // scroll range reflects the new text height; scroll percent 0 then shows the top of
            // the text.
            questLabel.invalidateHierarchy();
        }
        if (listScroll != null) {
            listScroll.invalidateHierarchy();
            listScroll.layout();
            listScroll.setScrollPercentY(0);
        }
    }
    private Image secondaryFrame;

    /**
     * Recomputes the whole HUD from stage width sw and height sh in bottom-up stage coordinates,
     * with px (player.getPixelSize()) as the cell size for slots and buttons. Later blocks depend
     * on positions set by earlier ones, such as the backdrop before the slots and minimapContainer
     * before the quest area, so the order of steps matters.
     */
    private void layoutHud(float sw, float sh) {
        final int PADDING = 10;
        int px = player.getPixelSize();

        int cols = 3;
        int rows = 3;
        // anchorButton en la esquina superior izquierda
        anchorButton.setSize(buttonWidth, buttonHeight);
        // Y grows upward, so the top-left corner with a 10 px margin is sh - 10 - height.
        anchorButton.setPosition(PADDING, sh - PADDING - buttonHeight);

        // El perfil sigue justo después
        profileImage.setPosition(anchorButton.getX() + buttonWidth + 5, sh - PADDING - profileImage.getHeight());

        if (highlightImage != null) {
            float bw = player.getPixelSize();
            float bh = bw;
            // Centres a px-sized square on anchorButton and then moves it 2 px down; for example,
            // with px 40 and a 32 px button, it starts 4 px left of the button and 6 px below it.
            float centeredX = anchorButton.getX() - (bw - anchorButton.getWidth()) / 2f;
            float centeredY = anchorButton.getY() - (bh - anchorButton.getHeight()) / 2f;
            centeredY -= 2f;
            highlightImage.setSize(bw, bh);
            highlightImage.setPosition(Math.round(centeredX), Math.round(centeredY));
            // One z-index below the button so that it draws behind it; Math.max keeps the index
            // from going negative when the button is at index 0.
            highlightImage.setZIndex(Math.max(0, anchorButton.getZIndex() - 1));
        }

        layoutMiniBars();

        // The health, mana and XP rows sit 30 px right of the profile image at 45, 25 and 5 px
        // above its bottom, and each label takes its bar's size so its text is drawn over the bar.
        greyBarImage.setSize(Assets.statusbarGrey.getWidth(), Assets.statusbarGrey.getHeight());
        greyBarImage.setPosition(profileImage.getX() + 30, profileImage.getY() + 45);
        healthBar.setPosition(greyBarImage.getX(), greyBarImage.getY());
        hpLabel.setSize(greyBarImage.getWidth(), greyBarImage.getHeight());
        hpLabel.setPosition(greyBarImage.getX(), greyBarImage.getY());

        manaBar.setPosition(profileImage.getX() + 30, profileImage.getY() + 25);

        manaLabel.setSize(manaBarWidth, manaBarHeight);
        manaLabel.setPosition(profileImage.getX() + 30, profileImage.getY() + 25);

        xpBar.setPosition(profileImage.getX() + 30, profileImage.getY() + 5);
        // XP debajo
        xpLabel.setSize(xpBarWidth, xpBarHeight);
        xpLabel.setPosition(
                profileImage.getX() + 30,
                profileImage.getY() + 5
        );

        // The level label sits 1.3 XP-bar widths past the XP bar and is centred on it vertically;
        // for example, a 12 px bar and a 16 px label give gy = barY - 2.
        float gx = xpBar.getX() + xpBarWidth * 1.3f;
        float gy = xpBar.getY() + (xpBarHeight - levelLabel.getHeight()) * 0.5f;
        levelLabel.setPosition(gx, gy);

        // ─── Layout de botones HUD ───
        layoutStatusBar(sw, sh);

        // The column is three cells plus 2 px on each side, full height, flush with the right
        // edge; for example, px 32 gives a 100 px column at x = sw - 100.
        float wrapperW = cols * px + 0f + 4f;
        float wrapperH = sh;
        backdrop.setSize(wrapperW, wrapperH);
        backdrop.setPosition(sw - wrapperW, 0);

        float baseX = backdrop.getX() + 2;
        float baseY = backdrop.getY() + 2;
        // Celda (columna, fila) de cada ranura de equipo
        int[][] positions = {{1, 2}, {0, 2}, {2, 1}, {0, 0}, {2, 2}, {0, 1}, {2, 0}};
        // Each entry is the (column, row) cell of slot i, counted from the backdrop's bottom-left;
        // slot 0 goes to (1, 2), that is baseX + px, baseY + 2px. Cells (1, 0) and (1, 1) are left
        // out for the extra button and the player icon.
        for (int i = 0; i < positions.length; i++) {
            int cx = positions[i][0], cy = positions[i][1];
            Stack wrap = slotStacks[i];
            wrap.setSize(px, px);
            wrap.setPosition(
                    baseX + cx * (px + 0f),
                    baseY + cy * (px + 0f)
            );
        }

        inventoryButton.setSize(px, px);
        inventoryButton.setPosition(
                baseX + px + 0f,
                baseY
        );

        // The skill row starts 2 px above the three-cell equipment block: baseY + 3px + 2.
        float skillRowY = baseY + 2 * (px + 0f) + px + 2f;
        // Centres two cells inside three by moving them half a cell in; with px 32 they start 16
        // px from the column's inner edge.
        float skillStartX = backdrop.getX() + 2 + (cols * px + 0f - (2 * px + 0f)) / 2f;
        for (int i = 0; i < 2; i++) {
            skillButtons[i].setSize(px, px);
            skillButtons[i].setPosition(skillStartX + i * (px + 0f), skillRowY);
        }

        playerIcon.setSize(px, px);
        playerIcon.setPosition(baseX + px + 0f, baseY + px + 0f);

        // The action grid starts 2 px above the skill row, and (2 - row) puts indices 0 to 2 in
        // its top row, from left to right.
        float startY = skillRowY + px + 2f;
        float x0 = backdrop.getX() + 2;
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                int ai = row * 3 + col;
                actionButtons[ai].setSize(px, px);
                actionButtons[ai].setPosition(x0 + col * (px + 0f), startY + (2 - row) * (px + 0f));
            }
        }

        // The minimap box is two cells plus 2 px high; the minimap image is square, so its side is
        // that height minus the container's top and bottom padding.
        float canvasH = 2 * px + 2f;

        float minimapSize = canvasH - minimapContainer.getPadTop() - minimapContainer.getPadBottom();
        minimapImage.setSize(minimapSize, minimapSize);

        // ─── Calcular tamaño del contenedor incluyendo padding ───
        float containerWidth = minimapSize + minimapContainer.getPadLeft() + minimapContainer.getPadRight();
        float containerHeight = canvasH;

        // ─── Posición del contenedor en el HUD ───
        float mmCanvasX = backdrop.getX() + wrapperW - 2 - containerWidth;
        float mmCanvasY = sh - 2 - containerHeight;
        // The container width is the minimap image plus its left and right padding, and the
        // container is placed 2 px in from the stage's top-right corner, inside the backdrop column.
        minimapContainer.setSize(containerWidth, containerHeight);
        minimapContainer.setPosition(mmCanvasX, mmCanvasY);

        // ─── Centrar cornerImage dinámicamente usando las nuevas posiciones ───
        float cornerX = minimapContainer.getX() + minimapContainer.getPadLeft() + (minimapSize - cornerImage.getWidth()) * 0.5f;
        float cornerY = minimapContainer.getY() + minimapContainer.getPadBottom() + (minimapSize - cornerImage.getHeight()) * 0.5f;
        // cornerImage is centred on the minimap area inside the container's padding, whatever its
        // own size.
        cornerImage.setPosition(cornerX, cornerY);

        // ─── Menu and marketplace buttons ───
        float btnSize = px;
        // The menu and marketplace buttons sit one cell left of the container with a 2 px gap,
        // stacked downward from its top edge with another 2 px gap between them.
        float zx = minimapContainer.getX() - 2f - btnSize;
        float zy_top = minimapContainer.getY() + containerHeight;
        menuButton.setPosition(zx, zy_top - btnSize);
        marketButton.setPosition(zx, zy_top - 2 * btnSize - 2f);

        // ─── Layout del estado del monstruo ───
        float monsterW = monsterBackdrop.getWidth();
        // The monster status group sits just left of the backdrop, 10 px below the top, and takes
        // its size from monsterBackdrop.
        float monsterH = monsterBackdrop.getHeight();
        float panelX = backdrop.getX() - 2 - monsterW;
        float panelY = sh - 10 - monsterH;
        monsterStatusGroup.setPosition(panelX, panelY);

        monsterHealthBar.setPosition(20, 8);

        // The name label is placed 10 px above the top of the monster bar, which starts at y = 8,
        // and spans the full backdrop width with its text centred.
        float monY = 8 + monsterBarHeight + 10;
        monsterNameLabel.setSize(monsterBackdrop.getWidth(), monsterNameLabel.getPrefHeight());
        monsterNameLabel.setPosition(0, monY);
        monsterNameLabel.setAlignment(Align.center);

        // altura disponible hasta el minimap
        float areaH = rows * px + 0f;
        // The quest area fills the column width from the top of the action grid (startY + 3px) up
        // to 2 px below the minimap container.
        float areaW = cols * px + 0f;
        float areaY = startY + areaH;
        // If the minimap leaves no room, as on a short screen, the quest panel is hidden instead
        // of being given a zero or negative height.
        float availH = minimapContainer.getY() - 2f - areaY;
        if (availH > 0) {
            float areaX = backdrop.getX() + 2;
            questLogStack.setVisible(true);
            questLogStack.setBounds(areaX, areaY, areaW, availH);
            questLogButton.setSize(areaW, availH);
            listContainer.setSize(areaW, availH);
            listScroll.layout();
        } else {
            questLogStack.setVisible(false);
        }

        // Tamaño de celda para los botones del chat
        float s2 = px;
        // Padding desde el borde izquierdo/inferior
        float pad2 = 10;

        chatToggleButton.setPosition(
                pad2,
                pad2
        );

        chatToggleButton.setPosition(pad2, pad2);

        float gap1 = 2;
        // The chat group begins one cell plus 2 px right of the toggle button at (10, 10) and
        // stretches to 10 px left of the backdrop.
        float groupX = chatToggleButton.getX() + s2 + gap1;

        // 2) Anchura: hasta 10 px de la backdrop
        float groupRight = backdrop.getX() - pad2;      // 10 px de margen
        float groupW = groupRight - groupX;

        // 3) Altura: tres celdas más separaciones
        float groupH = 3 * s2 + 4 * gap1;
        // The height is three cells plus four 2 px gaps, starting 2 px below the toggle; with px
        // 32 that is 104 px.
        float groupY = chatToggleButton.getY() - gap1;

        chatGroup.setBounds(groupX, groupY, groupW, groupH);
        chatBackdrop.setSize(groupW, groupH);
        chatBackdrop.setPosition(0, 0);

        // Panel de pestañas con 2px de separación
        float tabGap = 2;
        float tabX = tabGap;
        float tabY = tabGap;
        // The three tab buttons are stacked upward from the bottom: guild, private, then local, each
        // one cell plus 2 px above the last.
        guildChannelButton.setSize(s2, s2);
        guildChannelButton.setPosition(tabX, tabY);
        privateChannelButton.setSize(s2, s2);
        privateChannelButton.setPosition(tabX, tabY + s2 + tabGap);
        localChannelButton.setSize(s2, s2);
        localChannelButton.setPosition(tabX, tabY + 2 * (s2 + tabGap));

        chatGroup.setBounds(groupX, groupY, groupW, groupH);

        // Zona de scroll junto a las pestañas
        float chatAreaX = s2 + tabGap * 2;
        // The scroll area takes everything right of the tab column, with 2 px margins: x = px + 4,
        // width groupW - x - 2, height groupH - 4.
        float chatAreaY = tabGap;
        float chatAreaW = groupW - chatAreaX - tabGap;
        float chatAreaH = groupH - tabGap * 2;

        chatScroll.setBounds(chatAreaX, chatAreaY, chatAreaW, chatAreaH);

        // The input row is 0.7 of a cell high, 22.4 px with px 32. Since the scroll area already
        // fills the group's height, the row sits above the group's top edge.
        float inputH = s2 * 0.7f;
        inputStack.setSize(chatAreaW, inputH);
        // justo encima del scroll + 2px de gap
        inputStack.setPosition(
                chatAreaX,
                chatAreaY
                + chatAreaH
                + tabGap
        );
        chatInput.setBounds(
                0, 0,
                chatAreaW,
                inputH
        );

        placeholderContainer.setSize(chatAreaW, inputH);

        // pack() gives the header its preferred size, which is then raised to at least two cells
        // wide and one input row high. The header is right-aligned to the chat area above the
        // input row, and its z-index is one higher so it draws over inputStack.
        channelHeader.pack();
        float headW = channelHeader.getWidth();
        float headH = channelHeader.getHeight();
        headW = Math.max(headW, s2 * 2);
        headH = Math.max(headH, inputH);

        float headX = chatAreaX + chatAreaW - headW;
        float headY = inputStack.getY() + inputH + tabGap;

        channelHeader.setSize(headW, headH);
        channelHeader.setPosition(headX, headY);
        channelHeader.setZIndex(inputStack.getZIndex() + 1);

        // Status icons start 29 px (27 + 2) below the profile image's bottom, level with the bar
        // rows' left edge.
        float yStat = profileImage.getY() - 27 - 2;
        float xStat = profileImage.getX() + 30;
        for (Container<Image> c : statusIconContainers) {
            if (c.isVisible()) {
                c.setPosition(xStat, yStat);

                xStat += 27 + 2;
            }
        }

        layoutWindow(sw, sh);
        layoutMinimap(sw, sh);
    }

    /**
     * An itemID of 0 empties the slot through clearSkillIcon. Otherwise the icon's frame 0
     * replaces the button's image drawables, falling back to the defaults if the load returns
     * null, and a positive durationMs keeps the button disabled for that long.
     */
    public void setSkillIcon(int slotId, int itemID, int animationId, int durationMs) {
        // 1) Si llega 0, limpiamos todo igual que clearSkillIcon:
        if (itemID == 0) {
            clearSkillIcon(slotId);
            return;
        }

        // 101 becomes 0 and 102 becomes 1; any other id is ignored.
        int idx = slotId - 101;
        // solo permitimos los slots válidos
        if (idx < 0 || idx >= skillButtons.length) {

            return;
        }

        // Records which item occupies each skill slot; clearSkillIcon resets the entry to 0.
        skillIds[idx] = itemID;
        ImageButton btn = skillButtons[idx];

        // 2) Obtén el ImageButtonStyle actual
        ImageButton.ImageButtonStyle style = btn.getStyle();

        // Scaling.none with an expanded, centred cell draws the icon at its own pixel size in the
        // middle of the button.
        btn.getImage().setScaling(Scaling.none);
        btn.getImageCell().expand().center();

        // 3) Sustituye solo el imageUp / imageDown por tu icono de habilidad
        if (itemID != 0) {
            // carga el icono de la habilidad
            TintedAnimation anim = Assets.iconLoader.getIcon(itemID);
            // The icon comes from Assets.iconLoader, and only frame 0 is shown even when the icon
            // is animated.
            if (anim != null) {
                TextureRegion frame = anim.isAnimated()
                        ? anim.getFrame(0f)
                        : anim.getFrame(0f);
                TextureRegionDrawable nd = new TextureRegionDrawable(frame);
                style.imageUp = nd;
                style.imageDown = nd;
            } else {
                // si no pudo cargarse, vuelve al default
                style.imageUp = defaultSkillUp[idx];
                style.imageDown = defaultSkillDown[idx];
            }
        } else {
            // 0 → restaurar default
            style.imageUp = defaultSkillUp[idx];
            style.imageDown = defaultSkillDown[idx];
        }

        // 4) Reasigna el nuevo style al botón
        btn.setStyle(style);
        // The image is sized to the button and moved to its origin after the style is reapplied.
        btn.getImage().setSize(btn.getWidth(), btn.getHeight());
        btn.getImage().setPosition(0, 0);

        // 5) Bloquearlo durante durationMs
        if (durationMs > 0) {
            // The delay is given in seconds, so 1500 ms becomes 1.5 s before the queued action
            // enables the button again.
            btn.setDisabled(true);
            btn.addAction(
                    Actions.delay(durationMs / 1000f,
                            Actions.run(() -> btn.setDisabled(false))
                    )
            );
        } else {
            btn.setDisabled(false);
        }

    }

    /**
     * Quita el efecto de cooldown activo sobre la ranura de habilidad y la vuelve a habilitar.
     */
    public void clearCooldown(int slotId) {
        int idx = slotId - 101;
        if (idx < 0 || idx >= skillButtons.length) {
            return;
        }
        // Removing the actor detaches it from its button, and nulling the entry keeps a later call
        // from removing it twice.
        if (buttonEffects[idx] != null) {
            buttonEffects[idx].remove();
            buttonEffects[idx] = null;
        }
        skillButtons[idx].setDisabled(false);
    }

    /**
     * Any existing overlay is cleared first. Type 1 shows a red loading effect, type 4 a green
     * decrease, type 5 a fixed green decrease, and type 2 only clears; other types are logged and
     * nothing more is done.
     */
    public void startCooldown(int slotId, int cooldownType, int amount) {
        clearCooldown(slotId);
        switch (cooldownType) {
            case 1:
                showLoadingCooldown(slotId, Color.RED, amount);
                break;
            case 2:
                break;
            case 4:
                showDecreaseCooldown(slotId, Color.GREEN, amount);
                break;
            case 5: {
                // el valor llega en porcentaje (0-100)
                float pct = MathUtils.clamp(amount / 100f, 0f, 1f);
                // Type 5 sends a percentage, so amount 40 becomes 0.4 and 250 is clamped to 1.0.
                showFixedDecreaseCooldown(slotId, Color.GREEN, pct);
                break;
            }
            default:
                Gdx.app.error("GameUI", "CooldownType inv\u00e1lido: " + cooldownType);
                break;
        }
    }

    /**
     * slotId must be 101 or 102, because the index is used without a range check. The button stays
     * disabled until clearCooldown runs.
     */
    public void showLoadingCooldown(int slotId, Color color, float amount) {
        int idx = slotId - 101;
        clearCooldown(slotId);
        ImageButton btn = skillButtons[idx];
        btn.setDisabled(true);
        LoadingActor effect = new LoadingActor(idx, color, amount);
        // A non-touchable effect receives no hits, so touches still go to the button underneath.
        effect.setTouchable(Touchable.disabled);
        btn.addActor(effect);
        effect.toFront();
        // Storing the effect lets the next clearCooldown remove it, which keeps one effect per
        // skill slot.
        buttonEffects[idx] = effect;
    }

    public void showDecreaseCooldown(int slotId, Color color, float amount) {
        int idx = slotId - 101;
        clearCooldown(slotId);
        ImageButton btn = skillButtons[idx];
        btn.setDisabled(true);
        DecreaseActor effect = new DecreaseActor(idx, color, amount);
        effect.setTouchable(Touchable.disabled);
        btn.addActor(effect);
        effect.toFront();
        buttonEffects[idx] = effect;
    }

    public void showFixedDecreaseCooldown(int slotId, Color color, float amount) {
        int idx = slotId - 101;
        clearCooldown(slotId);
        ImageButton btn = skillButtons[idx];
        // Unlike the loading and decrease effects, this one leaves the button enabled.
        btn.setDisabled(false);
        FixedDecreaseActor effect = new FixedDecreaseActor(idx, color, amount);
        effect.setTouchable(Touchable.disabled);
        btn.addActor(effect);
        effect.toFront();
        buttonEffects[idx] = effect;
    }

    /**
     * Borra la skill y vuelve al drawable por defecto, y limpia cualquier
     * cooldown pendiente sobre esa ranura.
     */
    public void clearSkillIcon(int slotId) {
        int idx = slotId - 101;
        if (idx < 0 || idx >= skillButtons.length) {
            return;
        }

        skillIds[idx] = 0;
        ImageButton btn = skillButtons[idx];

        // 1) Restaurar el icono por defecto
        ImageButton.ImageButtonStyle st = btn.getStyle();
        st.imageUp = defaultSkillUp[idx];
        st.imageDown = defaultSkillDown[idx];
        // Reapplying the style restores the default skill drawables; the later clearActions drops
        // any delayed re-enable that setSkillIcon queued.
        btn.setStyle(st);
        btn.getImage().setDrawable(null);
        btn.getImage().setSize(btn.getWidth(), btn.getHeight());
        btn.getImage().setPosition(0, 0);

        // 2) Quitar cualquier cooldown visual activo sobre ESTA ranura
        clearCooldown(slotId); // ya resetea buttonEffects[idx] internamente

        // 3) Limpiar cualquier acción de delay y volver a habilitar el botón
        btn.clearActions();
        btn.setDisabled(false);
    }

    /**
     * Maps slot ids to buttons: 1 to 9 are action buttons, 10 to 16 are equipment stacks and 101
     * to 102 are skill buttons. Every other id, and any stack without an ImageButton child, gives
     * null.
     */
    private ImageButton getSlotButton(int slotId) {
        if (slotId >= 1 && slotId <= 9) {
            // botones normales
            return actionButtons[slotId - 1];
        } else if (slotId >= 10 && slotId <= 16) {
            // slots de equipo
            int idx = slotId - 10;
            if (idx >= 0 && idx < slotStacks.length) {
                for (Actor a : slotStacks[idx].getChildren()) {
                    if (a instanceof ImageButton) {
                        return (ImageButton) a;
                    }
                }
            }
            return null;
        } else if (slotId >= 101 && slotId <= 102) {
            // skills
            int idx = slotId - 101;
            if (idx >= 0 && idx < skillButtons.length) {
                return skillButtons[idx];
            }
            return null;
        }
        return null;
    }

    /**
     * Moves the active-background highlight onto the button for slotId, so that only one button is
     * highlighted at a time.
     */
    private void selectSlot(int slotId) {
        // The previous button is restored before the new one is looked up, so selecting the same
        // slot twice still saves its original drawables and not the active background.
        if (selectedSlotButton != null) {
            ImageButton prev = selectedSlotButton;
            prev.getStyle().up = savedUpDrawable;
            prev.getStyle().down = savedDownDrawable;
            selectedSlotButton = null;
            savedUpDrawable = null;
            savedDownDrawable = null;
        }

        // Obtén el botón adecuado según tu método existente
        ImageButton btn = getSlotButton(slotId);
        // On an unknown id the old selection has already been undone, so no button is left
        // highlighted.
        if (btn == null) {
            return;
        }

        // 3) Guardamos el nuevo botón y sus drawables
        selectedSlotButton = btn;
        // The drawables saved here are the ones selectSlot puts back on the next selection.
        savedUpDrawable = btn.getStyle().up;
        savedDownDrawable = btn.getStyle().down;

        // 4) Cambiamos el style para mostrar que está seleccionado
        btn.getStyle().up = Assets.grid_background_active;
        btn.getStyle().down = Assets.grid_background_active;
    }

    /**
     * Takes exactly 16 ids and ignores any other length: 0 to 8 for action buttons and 9 to 15 for
     * equipment images, where 0 means empty.
     */
    public void setSlots(int[] slots) {
        if (slots == null || slots.length != 16) {
            return;
        }

        // The raw ids are kept in slotIds as well as being turned into drawables below.
        System.arraycopy(slots, 0, slotIds, 0, 16);

        for (int i = 0; i < 9; i++) {
            int id = slots[i];
            ImageButton b = actionButtons[i];
            ImageButton.ImageButtonStyle st = b.getStyle();

            if (id != 0) {
                LitAnimation anim = Assets.itemLoader.getItem(id);
                if (anim != null) {
                    // si es animado, coge siempre frame 0
                    TextureRegion frame0 = anim.isAnimated()
                            ? anim.getFrame(0f)
                            : anim.getFrame(0f);
                    TextureRegionDrawable nd = new TextureRegionDrawable(frame0);
                    st.imageUp = nd;
                    st.imageDown = nd;
                } else {
                    // si no pudo cargarlo, usa el default
                    st.imageUp = defaultUpDrawables[i];
                    st.imageDown = defaultDownDrawables[i];
                }
            } else {
                // slot vacío → default
                st.imageUp = defaultUpDrawables[i];
                st.imageDown = defaultDownDrawables[i];
            }

            b.setStyle(st);
        }

        float px = player.getPixelSize();
        // Equipment icons are drawn at frame 0's own size and centred in a px cell; for example,
        // px 32 and a 24x20 frame give an offset of (4, 6). An empty slot or a failed load clears
        // the image.
        for (int slotIndex = 0; slotIndex < MAX_SLOTS; slotIndex++) {
            int id = slots[9 + slotIndex];
            Image img = slotImages[slotIndex];
            if (id != 0) {
                LitAnimation anim = Assets.itemLoader.getItem(id);
                if (anim != null) {
                    TextureRegion frame = anim.isAnimated()
                            ? anim.getFrame(0f)
                            : anim.getFrame(0f);
                    img.setDrawable(new TextureRegionDrawable(frame));
                    float w = frame.getRegionWidth();
                    float h = frame.getRegionHeight();
                    img.setSize(w, h);
                    img.setScaling(Scaling.none);
                    float offsetX = (px - w) / 2f;
                    float offsetY = (px - h) / 2f;
                    img.setPosition(offsetX, offsetY);
                } else {
                    img.setDrawable(null);
                }
            } else {
                img.setDrawable(null);
            }
        }
    }

    /**
     * Refresca el “player icon” en el HUD según la apariencia actual.
     */
    public void updatePlayerIcon(int bodyId, int headId, int feetId, int leftHandId,
            int rightHandId, int helmetId, int chestId, int pantsId,
            int amuletId, int ringId, int bootsId) {

        // 1) Delegar en Assets.updatePlayerIcon, que regenera Assets.playerIconTexture
        Assets.updatePlayerIcon(
                player,
                bodyId,
                headId,
                feetId,
                leftHandId,
                rightHandId,
                helmetId,
                chestId,
                pantsId,
                amuletId,
                ringId,
                bootsId
        );

        // 2) Actualizar Image del HUD (playerIcon) con la nueva textura
        Texture newTex = Assets.playerIconTexture;
        // If Assets produced no texture, the icon keeps its previous drawable; otherwise a fresh
        // drawable wraps the whole texture.
        if (newTex != null) {
            playerIcon.setDrawable(new TextureRegionDrawable(new TextureRegion(newTex)));
        }
    }

    /*
     * Builds and drives the in-game HUD on a scene2d Stage: a nine-button action bar (slots 1–9),
     * seven inventory images (slots 10–16), two skill slots (101–102), a gold/platinum status bar and
     * a timed monster health bar. Slot contents live in slotIds and skillIds, where 0 means empty;
     * setSlotItem and clearSlot keep those arrays and the drawn icons in step. Clicking or pressing a
     * slot key opens a context menu or sends a request through NetworkClient: use, look, drop, or take
     * when the slot is empty and the player stands on a tile found in groundItems. Only one context
     * menu exists at a time, and hideContextMenu must run before a new one is built. The status bar is
     * positioned relative to profileImage, so layout has to run again after resizes and after label
     * text changes.
     */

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

        // Slots 101–102 are skills backed by skillIds; every other number indexes slotIds. For
        // example, 101 becomes index 0 and 5 becomes index 4.
        boolean isSkill = (slotNumber >= 101 && slotNumber <= 102);
        int index = isSkill
            ? slotNumber - 101
            : slotNumber - 1;
        if (index < 0 || index >= (isSkill ? skillIds.length : slotIds.length)) {
            Gdx.app.error("GameUI", "slotNumber inválido: " + slotNumber);
            return;
        }

        // checa o array correspondente
        boolean isEmpty = isSkill
            ? (skillIds[index] == 0)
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
                int skillId = skillIds[index];
                TintedAnimation tintAnim = Assets.iconLoader.getIcon(skillId);
                if (tintAnim != null) {
                    TextureRegion frame = tintAnim.getFrame(0f);
                    img = new TextureRegionDrawable(frame);
                }
            } else {
                int itemId = slotIds[index];
                LitAnimation litAnim = Assets.itemLoader.getItem(itemId);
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

        // The fade removes the menu it started on; the fields are cleared only while they still
        // hold it, since a menu opened meanwhile replaces them.
        final Group fading = contextMenu;
        fading.addAction(Actions.sequence(
            Actions.fadeOut(0.2f),
            Actions.run(() -> {
                fading.remove();
                if (contextMenu != fading) return;
                contextMenu = null;
                contextMenuSlot = 0;
            })
        ));

        // Restores the saved up/down drawables of the highlighted slot button, then drops the
        // references so the restore runs only once.
        if (selectedSlotButton != null) {
            selectedSlotButton.getStyle().up = savedUpDrawable;
            selectedSlotButton.getStyle().down = savedDownDrawable;
            selectedSlotButton = null;
            savedUpDrawable = null;
            savedDownDrawable = null;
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

            LitAnimation la = Assets.itemLoader.getItem(itemId);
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
            LitAnimation la = Assets.itemLoader.getItem(itemId);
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
        return groundItems.containsKey(pos);
    }


    /**
     * Builds a three-panel bar (gold amount | empty icon box | platinum amount) inside statusBarTable
     * and adds it to the stage.
     */
    private void buildStatusBar() {
        TextureRegion gold = Assets.iconRegions[13];
        TextureRegion platinum = Assets.iconRegions[17];


        // 1) gold[index] no container esquerdo
        goldIcon = new Image(new TextureRegionDrawable(gold));


        goldLabel = LayoutUtils.createLabel("0", Color.WHITE, false, Align.right);

        // 2) platinum[index] no container direito
        platinumIcon = new Image(new TextureRegionDrawable(platinum));


        platinumLabel = LayoutUtils.createLabel("0", Color.WHITE, false, Align.right);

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

        goldIcon.setSize(ICON_SZ, ICON_SZ);
        platinumIcon.setSize(ICON_SZ, ICON_SZ);
        goldIcon.setScaling(Scaling.fit);
        platinumIcon.setScaling(Scaling.fit);

        Table left = new Table();
        left.setBackground(statusPanel);
        left.pad(PAD_V, PAD_H, PAD_V, PAD_H);
        left.add(goldIcon).size(ICON_SZ, ICON_SZ).padRight(GAP);
        // The amount label takes the remaining width and is right-aligned, so numbers line up
        // against the panel's right padding.
        left.add(goldLabel).expandX().right();
        left.setSize(W_SIDE, H);
        left.setWidth(W_SIDE);
        left.setHeight(H);
        left.setTransform(false);

        // The middle icon stays hidden, so the centre panel shows only its background at size H ×
        // H.
        adminIcon = new Image();
        adminIcon.setSize(ICON_SZ, ICON_SZ);
        adminIcon.setScaling(Scaling.fit);
        adminIcon.setVisible(false);

        iconTable = new Table();
        iconTable.setBackground(statusPanel);
        iconTable.pad(PAD_V);
        iconTable.add(adminIcon).size(ICON_SZ, ICON_SZ);
        iconTable.setSize(H, H);
        iconTable.setWidth(H);
        iconTable.setHeight(H);
        iconTable.setTransform(false);

        Table right = new Table();
        right.setBackground(statusPanel);
        right.pad(PAD_V, PAD_H, PAD_V, PAD_H);
        right.add(platinumIcon).size(ICON_SZ, ICON_SZ).padRight(GAP);
        right.add(platinumLabel).expandX().right();
        right.setSize(W_SIDE, H);
        right.setWidth(W_SIDE);
        right.setHeight(H);
        right.setTransform(false);


        statusBarTable = new Table();
        // The bar ignores touches, so clicks pass through to the actors underneath.
        statusBarTable.setTouchable(Touchable.disabled);
        statusBarTable.top().left();

        statusBarTable.add(left).size(W_SIDE, H).padRight(STEP);
        statusBarTable.add(iconTable).size(H, H).padRight(STEP);
        statusBarTable.add(right).size(W_SIDE, H);
        statusBarTable.pack();
        stage.addActor(statusBarTable);


        // 4) posiciona ao topo central
        layoutStatusBar(stage.getWidth(), stage.getHeight());


    }


    /**
     * The text is shown in compact form, and layout runs again because the packed width, and with
     * it the centred x, can change.
     */
    public void setGold(long newGold) {
        goldLabel.setText(LayoutUtils.formatCompact(newGold));
        layoutStatusBar(stage.getWidth(), stage.getHeight());
    }

    public void setPlatinum(long newPlatinum) {
        platinumLabel.setText(LayoutUtils.formatCompact(newPlatinum));
        layoutStatusBar(stage.getWidth(), stage.getHeight());
    }


    /**
     * Status bar layout runs after layoutHud because its y is taken from profileImage's position
     * and height.
     */
    public void resize(int w, int h) {
        layoutHud(w, h);
        layoutStatusBar(w, h);
    }

    private void layoutStatusBar(float screenW, float screenH) {
        // Does nothing until buildStatusBar has created statusBarTable.
        if (statusBarTable == null) return;
        // Repacks so the width reflects the current label text before centring.
        statusBarTable.pack();

        // The bar's top is aligned 2 px below profileImage's top edge; without an anchor it sits 10
        // px below the screen top.
        float statusY = (profileImage != null)
            ? profileImage.getY() + profileImage.getHeight() - statusBarTable.getHeight() - 2f
            : screenH - statusBarTable.getHeight() - 10f;

        float margin = 10f;
        float centered = (screenW - statusBarTable.getWidth()) / 2f;
        // Centred horizontally but kept at least 10 px from both edges. For example, screenW 800
        // and width 145 give 327.5, which is within bounds and rounds to 328.
        float clampedX = Math.max(margin, Math.min(centered, screenW - margin - statusBarTable.getWidth()));
        // Rounding to whole pixels keeps the nine-patch and text from being drawn at fractional
        // positions.
        float x = Math.round(clampedX);
        float y = Math.round(statusY);
        statusBarTable.setPosition(x, y);

        // Moves the bar just above the anchor in draw order, but only when both share the same
        // parent, since z-indices are only compared among siblings.
        if (profileImage != null && statusBarTable.getParent() == profileImage.getParent()) {
            statusBarTable.setZIndex(profileImage.getZIndex() + 1);
        }
    }

    private void buildMonsterStatus() {


        // Stacks backdrop, health bar and name label in a hidden group, drawn in the order they
        // are added; setMonsterHealth shows it.
        monsterStatusGroup = new Group();
        monsterStatusGroup.addActor(
            monsterBackdrop = new Image(
                new TextureRegionDrawable(new TextureRegion(Assets.backdrop_monsterstatus))
            )
        );
        monsterStatusGroup.addActor(
            monsterHealthBar = new Image(
                new TextureRegionDrawable(new TextureRegion(Assets.statusbarMonster))
            )
        );

        monsterNameLabel = LayoutUtils.createLabel("", Color.WHITE, false, Align.center);
        monsterStatusGroup.addActor(monsterNameLabel);

        monsterStatusGroup.setVisible(false);
        stage.addActor(monsterStatusGroup);
    }

    /**
     * Define a “saúde” do monstro id com pct em [0f,1f].
     */
    public void setMonsterHealth(int id, float pct) {
        // Unknown ids are ignored and leave the current display as it is.
        Avatar a = creatures.get(id);
        if (a == null) return;

        monsterNameLabel.setText(a.getName());

        // Health is clamped to 0–1 and turned into a pixel width. For example, a bar 100 px wide
        // at pct 0.456 rounds to 46 px.
        float clamp = MathUtils.clamp(pct, 0f, 1f);
        int w = MathUtils.round(monsterBarWidth * clamp);
        // The region is cropped from the texture's left edge rather than scaled, so the bar
        // empties from right to left without distorting.
        TextureRegion reg = new TextureRegion(
            Assets.statusbarMonster, 0, 0, w, (int) monsterBarHeight
        );
        monsterHealthBar.setDrawable(new TextureRegionDrawable(reg));
        monsterHealthBar.setSize(w, monsterBarHeight);

        // Clearing pending actions restarts the 5 s hide timer on every update, so the bar stays
        // up while health keeps changing.
        monsterStatusGroup.clearActions();
        monsterStatusGroup.setVisible(true);
        monsterStatusGroup.addAction(
            Actions.sequence(
                Actions.delay(5f),
                Actions.run(() -> monsterStatusGroup.setVisible(false))
            )
        );
    }

    /*
     * Builds and updates a libGDX scene2d overlay: a heads-up display with a status portrait, a
     * command button, HP, mana and experience bars with their labels, and a paged depot grid panel.
     * Actors are created once and added to the shared Stage, and later updates only swap drawables,
     * resize images or set label text. initHud must therefore run before any status update, and
     * buildDepotPanel must run before buildSlots or refreshItems. Depot paging and item transfers go
     * out through the NetworkClient connection. The refreshPending flag blocks further page requests until
     * the server's next showWithItems, or the failure path of a request, resets it.
     */

    /**
     * The order of addActor calls sets draw order on the stage: later actors draw over earlier
     * ones, so the health and mana fill images cover greyBarImage and each label sits above its bar.
     * highlightImage goes in first, hidden and untouchable, so it can act as a press highlight
     * without taking touches from anchorButton.
     */
    private void initHud() {
        highlightImage = new Image(Assets.grid_background_active);
        highlightImage.setVisible(false);
        highlightImage.setTouchable(Touchable.disabled);
        stage.addActor(highlightImage);

        barGroup = new Group();
        barGroup.setTouchable(Touchable.disabled);
        stage.addActor(barGroup);

        // The first frame of icon 528 gives the button its starting image, and its region size
        // becomes the button size.
        TintedAnimation anim = Assets.iconLoader.getIcon(528);
        TextureRegion region = anim.isAnimated() ? anim.getFrame(0f) : anim.getFrame(0f);
        buttonWidth = region.getRegionWidth();
        buttonHeight = region.getRegionHeight();

        TextureRegionDrawable drawable = new TextureRegionDrawable(region);
        ImageButton.ImageButtonStyle style = new ImageButton.ImageButtonStyle();
        // With no up or down background, only the icon is drawn in either state.
        style.up = null;
        style.down = null;
        style.imageUp = drawable;
        style.imageDown = drawable;

        anchorButton = new ImageButton(style);
        anchorButton.setSize(buttonWidth, buttonHeight);
        stage.addActor(anchorButton);
        anchorButton.addListener(new ClickListener() {
            // Cancels any running action on the highlight, shows it at 85% alpha one z step under
            // the button, then brings the button to the front so the icon stays above it.
            private void showHighlight() {
                if (highlightImage == null) return;
                highlightImage.clearActions();
                highlightImage.getColor().a = 0.85f;
                highlightImage.setVisible(true);
                // Math.max keeps the index from going negative when the button is already at index
                // 0.
                highlightImage.setZIndex(Math.max(0, anchorButton.getZIndex() - 1));
                anchorButton.toFront();
            }

            private void hideHighlight() {
                if (highlightImage == null) return;
                highlightImage.clearActions();
                highlightImage.setVisible(false);
                // Alpha goes back to 1 so the image is no longer left at the highlight's reduced
                // opacity.
                highlightImage.getColor().a = 1f;
            }

            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                showHighlight();
                // Passing through to ClickListener keeps its pressed tracking, which clicked
                // relies on, and its return value decides whether this listener receives the
                // matching touchUp.
                return super.touchDown(event, x, y, pointer, button);
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                hideHighlight();
                super.touchUp(event, x, y, pointer, button);
            }

            @Override
            public void touchDragged(InputEvent event, float x, float y, int pointer) {
                if (highlightImage == null) return;
                // x and y are local to the button, so the highlight follows whether the pointer is
                // still over it; dragging to x = -3, for example, hides it until the pointer comes
                // back inside.
                boolean inside = x >= 0 && x <= anchorButton.getWidth() && y >= 0 && y <= anchorButton.getHeight();
                highlightImage.setVisible(inside);
            }

            @Override
            public void clicked(InputEvent event, float x, float y) {
                // ClickListener calls this only when the touch is released over the button, so a
                // press that is dragged off and released sends nothing.
                connection.sendCommand(0, 14);
            }
        });

        profileImage = new Image(new TextureRegionDrawable(new TextureRegion(Assets.background_playerstatus)));
        stage.addActor(profileImage);

        greyBarImage = new Image(new TextureRegionDrawable(new TextureRegion(Assets.statusbarGrey)));
        stage.addActor(greyBarImage);
        // Starts hidden; the health and mana images added after it would draw over it anyway.
        greyBarImage.setVisible(false);

        healthBar = new Image(new TextureRegionDrawable(new TextureRegion(Assets.statusbarHealth)));
        stage.addActor(healthBar);

        manaBar = new Image(new TextureRegionDrawable(new TextureRegion(Assets.statusbarMana)));
        stage.addActor(manaBar);

        Label.LabelStyle hpStyle = new Label.LabelStyle(Assets.font, Color.WHITE);
        hpLabel = new Label("0/0", hpStyle);
        hpLabel.setAlignment(Align.center);
        stage.addActor(hpLabel);

        Label.LabelStyle manaStyle = new Label.LabelStyle(Assets.font, Color.WHITE);
        manaLabel = new Label("0/0", manaStyle);
        manaLabel.setAlignment(Align.center);
        stage.addActor(manaLabel);

        xpBar = new Image(new TextureRegionDrawable(new TextureRegion(Assets.statusbarXp)));
        stage.addActor(xpBar);

        Label.LabelStyle xpStyle = new Label.LabelStyle(Assets.font, Color.WHITE);
        xpLabel = new Label("0/0", xpStyle);
        xpLabel.setAlignment(Align.center);
        stage.addActor(xpLabel);

        Label.LabelStyle levelStyle = new Label.LabelStyle(Assets.font, Color.WHITE);
        // The level number, starting at 1.
        levelLabel = new Label("1", levelStyle);
        levelLabel.setAlignment(Align.left);
        stage.addActor(levelLabel);

    }

    /**
     * Applies the avatar style for the slot before checking the icon id, so the style changes even
     * when no icon is found. A non-positive id or an unknown animation leaves the current image
     * and size unchanged. Otherwise frame 0 becomes the button image, the button takes the
     * region's size, and layoutHud runs with the stage size because the button's size may have
     * changed.
     */
    public void updateButtonIcon(int slot) {
        int iconId = LayoutUtils.resolveIconId(player.getUsername(), player.getWorldNr(), slot);

        LayoutUtils.applyAvatarStyle(slot, player);

        if (iconId <= 0) return;

        TintedAnimation anim = Assets.iconLoader.getIcon(iconId);
        if (anim == null) return;

        TextureRegion region = anim.isAnimated()
                ? anim.getFrame(0f)
                : anim.getFrame(0f);

        TextureRegionDrawable drawable = new TextureRegionDrawable(region);
        // Reuses the existing style object, so the null up and down backgrounds stay; setStyle
        // makes the button pick up the new image.
        ImageButton.ImageButtonStyle style = anchorButton.getStyle();
        style.imageUp = drawable;
        style.imageDown = drawable;
        anchorButton.setStyle(style);

        buttonWidth = region.getRegionWidth();
        buttonHeight = region.getRegionHeight();

        anchorButton.setSize(buttonWidth, buttonHeight);

        layoutHud(stage.getWidth(), stage.getHeight());
    }

    /**
     * Stores the raw values, then shows each bar by cropping its texture from the left edge rather
     * than scaling it. For example, hp 30 of maxHp 120 on a 200-pixel bar gives ratio 0.25, a
     * 50-pixel region and a 50-pixel image. The clamp turns hp above maxHp into a full bar and
     * negative hp into zero width. Sizes change at once, with no tween, and the label, experience,
     * level text and status icons are then refreshed from the other arguments.
     */
    public void updateStatusBars(int hp, int maxHp, int mana, int maxMana, int expLevel, long expCur, long expMax, long expDelta, int greyMana, int statusFlags) {
        this.lastCurrentHp = hp;
        this.lastMaxHp = maxHp;
        this.currentMana = mana;
        this.maxMana = maxMana;

        // --- HP ---
        float hpRatio = MathUtils.clamp((float) hp / maxHp, 0f, 1f);
        int hpWidth = Math.round(Assets.statusbarHealth.getWidth() * hpRatio);
        TextureRegion hpRegion = new TextureRegion(Assets.statusbarHealth, 0, 0, hpWidth, Assets.statusbarHealth.getHeight());
        healthBar.setDrawable(new TextureRegionDrawable(hpRegion));
        healthBar.setSize(hpWidth, Assets.statusbarHealth.getHeight());

        // --- MANA ---
        float manaRatio = MathUtils.clamp((float) mana / maxMana, 0f, 1f);
        // A positive greyMana crops the grey texture instead, with the width taken from the grey
        // texture; the height always comes from the mana texture.
        int manaWidth = Math.round((greyMana > 0 ? Assets.statusbarGrey.getWidth() : Assets.statusbarMana.getWidth()) * manaRatio);
        int manaHeight = Assets.statusbarMana.getHeight();
        Texture baseMana = greyMana > 0 ? Assets.statusbarGrey : Assets.statusbarMana;
        TextureRegion manaRegion = new TextureRegion(baseMana, 0, 0, manaWidth, manaHeight);
        manaBar.setDrawable(new TextureRegionDrawable(manaRegion));
        manaBar.setSize(manaWidth, manaHeight);

        // --- Labels ---
        hpLabel.setText(hp + "/" + lastMaxHp);
        manaLabel.setText(this.currentMana + "/" + this.maxMana);
        setLevel(expLevel);
        updateExperience(expCur, expMax);
        setGold(expDelta);

        // --- Status Icons ---
        updateStatusIcons(statusFlags);
    }

    /**
     * Writes the level into levelLabel, the only label this class uses for it.
     */
    public void setLevel(int level) {
        levelLabel.setText(Integer.toString(level));
    }

    /**
     * Animates the width over 0.1 seconds against the maxHp stored by the last updateStatusBars.
     * clearActions first stops an earlier tween, so rapid updates end at the newest width instead
     * of competing.
     */
    public void setHealth(int hp) {
        float perc = MathUtils.clamp((float) hp / lastMaxHp, 0f, 1f);
        int hpWidth = Math.round(healthBarWidth * perc);

        healthBar.clearActions();
        healthBar.addAction(Actions.sizeTo(hpWidth, healthBarHeight, 0.1f));

        this.lastCurrentHp = hp;
        hpLabel.setText(hp + "/" + lastMaxHp);
    }

    /**
     * Unlike setHealth, the mana width changes at once; clearActions still stops any size action
     * that might override it. The divisor is the maxMana last given to updateStatusBars.
     */
    public void setMana(int mp) {
        this.currentMana = mp;
        float perc = MathUtils.clamp((float) mp / maxMana, 0f, 1f);
        int manaWidth = Math.round(manaBarWidth * perc);

        manaBar.clearActions();
        manaBar.setSize(manaWidth, manaBarHeight);

        manaLabel.setText(currentMana + "/" + maxMana);
    }

    /**
     * Swaps the full texture in, then resizes to the stored ratio; for example, mana 40 of 80 on a
     * 120-pixel bar gives a 60-pixel image.
     */
    public void setUseGreyBar(int flag) {
        greyManaBar = flag > 0;
        Texture manaTexture = greyManaBar ? Assets.statusbarGrey : Assets.statusbarMana;
        manaBar.setDrawable(new TextureRegionDrawable(new TextureRegion(manaTexture)));

        float perc = MathUtils.clamp((float) currentMana / maxMana, 0f, 1f);
        int manaWidth = Math.round(manaBarWidth * perc);
        manaBar.setSize(manaWidth, manaBarHeight);
    }

    // Binary search for the highest level whose total experience does not exceed exp.
    private static int findLevel(long exp, int max) {
        // A max below 1 is raised to 1, and exp below level 2's total returns 1. The search relies
        // on totalExpForLevel never decreasing as the level rises.
        int low = 1, high = Math.max(1, max);

        while (low < high) {
            // Rounding the midpoint up makes low = mid always advance; with low 1 and high 2, mid
            // is 2, so the loop cannot stall. The unsigned shift keeps the halving non-negative
            // even if the sum overflows int.
            int mid = (low + high + 1) >>> 1;
            if (exp >= LayoutUtils.ExpCurve.totalExpForLevel(mid)) {
                low = mid;
            } else {
                high = mid - 1;
            }
        }
        return low;
    }

    /**
     * Derives the level from total experience, then fills the bar between that level's total and
     * the next threshold. The threshold is expMax when it is above the base, otherwise the next
     * level's total. For example, base 1000, next 1500 and current 1200 give 200 of 500, so 0.4 of
     * the bar width, and the label shows the 300 still needed in compact form. A span of zero or
     * less shows a full bar.
     */
    public void updateExperience(long expCur, long expMax) {
        int MAX_LEVEL = 9999;
        int current = findLevel(expCur, MAX_LEVEL);

        long baseXp = LayoutUtils.ExpCurve.totalExpForLevel(current);
        long nextXp = (expMax > baseXp) ? expMax : LayoutUtils.ExpCurve.totalExpForLevel(current + 1);

        long doneXp = Math.max(0L, expCur - baseXp);
        long xpSpan = nextXp - baseXp;
        float perc = (xpSpan <= 0) ? 1f : MathUtils.clamp((float) doneXp / xpSpan, 0f, 1f);
        int width = Math.round(xpBarWidth * perc);

        float before = xpBar.getWidth();
        xpBar.clearActions();
        // Growth tweens over 0.1 seconds, while a shrink, such as the reset after a level up,
        // snaps at once; an equal width leaves the image alone.
        if (width > before) {
            xpBar.addAction(Actions.sizeTo(width, xpBarHeight, 0.1f));
        } else if (width < before) {
            xpBar.setSize(width, xpBarHeight);
        }

        long toShow = Math.max(0L, nextXp - expCur);
        xpLabel.setText(LayoutUtils.formatCompact(toShow));
    }

    /* ============================================================
       DEPOT UI
       ============================================================ */

    private TextureRegionDrawable createColorDrawable(float r, float g, float b, float a) {
        // Draws one solid 1x1 pixel and uploads it as a texture. The Pixmap can be disposed right
        // after the Texture is built; the Texture is not disposed here and lives on with the
        // returned drawable.
        Pixmap pix = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        pix.setColor(r, g, b, a);
        pix.fill();
        Texture tex = new Texture(pix);
        TextureRegionDrawable drawable = new TextureRegionDrawable(new TextureRegion(tex));
        pix.dispose();
        return drawable;
    }

    /**
     * A null texture yields one shared, fully transparent drawable, created on first need and
     * reused after that.
     */
    private TextureRegionDrawable textureDrawable(Texture tex) {
        if (tex != null) return new TextureRegionDrawable(new TextureRegion(tex));
        if (emptyDrawable == null) emptyDrawable = createColorDrawable(0f, 0f, 0f, 0f);
        return emptyDrawable;
    }

    /**
     * The same icon shows in both states; only the background switches from upDrawable to
     * overDrawable while pressed.
     */
    private ImageButton createButton(Drawable upDrawable, Drawable overDrawable, Drawable drawable) {
        ImageButton.ImageButtonStyle style = new ImageButton.ImageButtonStyle();
        style.up = upDrawable;
        style.down = overDrawable;
        style.imageUp = drawable;
        style.imageDown = drawable;
        return new ImageButton(style);
    }

    private Drawable pickDrawable(Drawable preferred, Drawable fallback) {
        return (preferred != null) ? preferred : fallback;
    }

    public boolean isDepotShown() {
        // Both the flag and the actor's own visibility must hold, and the panel must already be
        // built, or this returns false.
        return depotVisible && depotPanel != null && depotPanel.isVisible();
    }

    /**
     * Fecha o painel de depósito e desassocia o scroll da cena.
     * Notifica o servidor para encerrar a sessão de loja (depot).
     */
    void closeDepot() {
        if (depotPanel != null) depotPanel.setVisible(false);
        depotVisible = false;

        // Scroll focus is released only when the depot's scroll pane holds it, so focus held by
        // any other actor is kept.
        if (stage != null && stage.getScrollFocus() == depotScroll) {
            stage.setScrollFocus(null);
        }

        // prepareLeave runs before the leave request. A failing request is only logged, so the
        // panel stays closed locally either way.
        connection.prepareLeave();

        try {
            if (connection != null) connection.requestLeaveShop();
        } catch (Exception e) {
            Gdx.app.error("Depot", "RequestLeaveShop", e);
        }
    }

    /**
     * Retorna o primeiro slot livre no personagem (1..9) ou 0 se inexistente.
     */
    int findFreeSlot() {
        // Slot n maps to slotIds[n - 1]; if slotIds[0] to slotIds[2] are non-zero and slotIds[3]
        // is 0, the result is 4.
        for (int slot = 1; slot <= 9; slot++) {
            if (slotIds[slot - 1] == 0) return slot;
        }
        return 0;
    }

    /**
     * Retorna o primeiro índice de depósito vazio (1..N) ou 0 se inexistente.
     */
    int findEmptyDepotSlot() {
        if (depotItems == null || depotItems.length == 0) return 0;
        for (int i = 0, n = depotItems.length; i < n; i++) {
            // A slotDisabled array shorter than depotItems leaves the extra indices enabled. With
            // enabledCount 5 and indices 0 to 4 all filled, this returns 0 even when index 5 is
            // empty.
            boolean unavailable = (slotDisabled != null && i < slotDisabled.length && slotDisabled[i])
                    || (enabledCount > 0 && i >= enabledCount);
            if (unavailable) continue;
            if (depotItems[i] == 0) return i + 1;
        }
        return 0;
    }

    /**
     * Constrói o painel de depósito (grupo, fundo, botões e tabela).
     * Evita recriação quando já existe.
     */
    private void buildDepotPanel() {
        // Starts the panel hidden with zero-length slot arrays, so refreshItems does nothing and
        // findEmptyDepotSlot returns 0 until buildSlots sizes them.
        if (depotPanel != null) return;

        if (emptyDrawable == null) emptyDrawable = createColorDrawable(0f, 0f, 0f, 0f);

        // Missing grid textures fall back to a dark grey solid, and the pressed background falls
        // back to the idle one, so depot buttons always get some background.
        idleBackground = pickDrawable(Assets.grid_background_idle, createColorDrawable(0.18f, 0.18f, 0.18f, 0.95f));
        activeBackground = pickDrawable(Assets.grid_background_active, idleBackground);

        lockDrawable = textureDrawable(Assets.lock_idleTexture);

        TextureRegion backRegion = new TextureRegion(Assets.backTexture);
        TextureRegion backActiveRegion = new TextureRegion(Assets.backTextureActive);
        backDrawable = new TextureRegionDrawable(backRegion);
        backActiveDrawable = new TextureRegionDrawable(backActiveRegion);

        // These are separate TextureRegion objects, so flipping them horizontally mirrors only the
        // next-page images and leaves backDrawable and backActiveDrawable as they were.
        TextureRegion nextRegion = new TextureRegion(Assets.backTexture);
        TextureRegion nextActiveRegion = new TextureRegion(Assets.backTextureActive);
        nextRegion.flip(true, false);
        nextActiveRegion.flip(true, false);
        nextDrawable = new TextureRegionDrawable(nextRegion);
        nextActiveDrawable = new TextureRegionDrawable(nextActiveRegion);

        depotPanel = new Group();
        depotPanel.setVisible(false);
        depotPanel.setTouchable(Touchable.enabled);
        stage.addActor(depotPanel);

        panelPatch = new NinePatchDrawable(Assets.panelPatch);
        headerPatch = new NinePatchDrawable(Assets.headerPatch);

        depotPanelImage = new Image(panelPatch);
        depotPanel.addActor(depotPanelImage);

        depotHeaderImage = new Image(headerPatch);
        depotPanel.addActor(depotHeaderImage);

        /* OK: navega para depósito anterior (página anterior na lista) */
        ImageButton.ImageButtonStyle okStyle = new ImageButton.ImageButtonStyle();
        okStyle.up = idleBackground;
        okStyle.down = activeBackground;
        okStyle.imageUp = backDrawable;
        okStyle.imageDown = backActiveDrawable;
        prevPageButton = new ImageButton(okStyle);
        prevPageButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Clicks are ignored while the panel is hidden, while a request is pending, or on
                // page 0.
                if (!isDepotShown()) return;
                if (refreshPending) {
                    System.out.println("[DEPOT] Prev ignorado: aguardando página.");
                    return;
                }
                if (depotPage <= 0) {
                    System.out.println("[DEPOT] Já está na primeira página.");
                    return;
                }

                int prevSw = (depotPage - 1);

                // The flag is set before the request so a second click during it is ignored; the
                // catch clears it so a failed request does not lock both buttons.
                refreshPending = true;
                try {
                    connection.requestDepotPage(prevSw);
                } catch (Exception e) {
                    refreshPending = false;
                    Gdx.app.error("Depot", "RequestSwitchDepotPage (prev)", e);
                }
            }
        });
        depotPanel.addActor(prevPageButton);

        depotTitleLabel = new Label("", new Label.LabelStyle(Assets.font, Color.WHITE));
        depotTitleLabel.setAlignment(Align.center);
        depotTitleLabel.setEllipsis(true);
        depotPanel.addActor(depotTitleLabel);

        /* CANCEL: navega para o próximo depósito (página seguinte) */
        ImageButton.ImageButtonStyle cancelStyle = new ImageButton.ImageButtonStyle();
        cancelStyle.up = idleBackground;
        cancelStyle.down = activeBackground;
        cancelStyle.imageUp = nextDrawable;
        cancelStyle.imageDown = nextActiveDrawable;
        nextPageButton = new ImageButton(cancelStyle);
        nextPageButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (!isDepotShown()) return;
                if (refreshPending) {
                    System.out.println("[DEPOT] Next ignorado: aguardando página.");
                    return;
                }

                // No upper bound is checked here: the request is for depotPage + 1 whatever the
                // number of pages.
                int nextSw = (depotPage + 1);
                refreshPending = true;
                try {
                    connection.requestDepotPage(nextSw);
                } catch (Exception e) {
                    refreshPending = false;
                    Gdx.app.error("Depot", "RequestSwitchDepotPage (next)", e);
                }
            }
        });
        depotPanel.addActor(nextPageButton);

        /* CLOSE: fecha painel e encerra sessão de loja no servidor */
        TextureRegionDrawable closeDrawable = textureDrawable(Assets.closeTexture);
        depotCloseButton = createButton(emptyDrawable, emptyDrawable, closeDrawable);
        depotCloseButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                depotPanel.setVisible(false);
                depotVisible = false;
                closeDepot();
            }
        });
        depotPanel.addActor(depotCloseButton);

        contentTable = new Table();
        contentTable.top().left();
        // Zero padding and spacing make the slot cells sit flush at exactly the cell size given in
        // buildSlots.
        contentTable.defaults().pad(0f).space(0f);

        ScrollPane.ScrollPaneStyle style = new ScrollPane.ScrollPaneStyle();
        style.background = null;
        depotScroll = new ScrollPane(contentTable, style);
        depotScroll.setTouchable(Touchable.enabled);
        // Only vertical scrolling is allowed.
        depotScroll.setScrollingDisabled(true, false);
        depotScroll.setFadeScrollBars(false);
        depotScroll.setForceScroll(false, false);
        depotScroll.setFlickScroll(true);
        // A touch that moves less than 20 pixels still counts as a tap, so slot clicks register
        // inside the flick-scrolling pane.
        depotScroll.setFlickScrollTapSquareSize(20f);
        // Once a drag turns into a scroll, touch focus on the slot buttons is cancelled, so the
        // drag does not end as a click.
        depotScroll.setCancelTouchFocus(true);
        depotScroll.setOverscroll(false, false);
        depotPanel.addActor(depotScroll);

        // Zero-length placeholders let loops over these arrays run without null checks before the
        // first buildSlots.
        depotSlotButtons = new ImageButton[0];
        depotItems = new int[0];
        depotSlotOverlays = new Image[0];
        slotDisabled = new boolean[0];
    }

    /**
     * Recria a tabela de slots com o total informado, configurando eventos de clique e layout.
     */
    private void buildSlots(int totalSlots) {
        // Every slot array is replaced, so all earlier item ids are lost and the grid shows no
        // icons until depotItems is refilled and refreshItems runs. Slots fill rows of seven, so
        // 20 slots make ceil(20 / 7) = 3 rows of 7, 7 and 6.
        contentTable.clearChildren();
        depotSlotButtons = new ImageButton[totalSlots];
        depotItems = new int[totalSlots];
        depotSlotOverlays = new Image[totalSlots];
        slotDisabled = new boolean[totalSlots];
        final int columns = 7;
        final int rows = (int) Math.ceil(totalSlots / (float) columns);

        final float cell = player.getPixelSize();

        int slot = 0;
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns && slot < totalSlots; column++, slot++) {
                ImageButton.ImageButtonStyle style = new ImageButton.ImageButtonStyle();
                style.up = idleBackground;
                style.down = activeBackground;
                ImageButton button = new ImageButton(style);
                // Scaling.none draws the item icon at its own pixel size, centred in the expanded
                // image cell.
                button.getImage().setScaling(Scaling.none);
                button.getImageCell().expand().center();
                // The listener captures this copy because slot keeps changing as the loop runs.
                final int fixedSlot = slot;

                Image overlay = new Image();
                // The overlay sits above the button in the Stack but is untouchable, so clicks
                // pass through to the button.
                overlay.setTouchable(Touchable.disabled);
                overlay.setVisible(false);
                overlay.setSize(cell, cell);
                overlay.setPosition(0f, 0f);
                overlay.setScaling(Scaling.stretch);
                depotSlotOverlays[fixedSlot] = overlay;

                Stack stack = new Stack();
                stack.setTransform(false);
                stack.add(button);
                stack.add(overlay);

                button.addListener(new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        // Only a left click on an enabled, filled slot takes an item. Depot slots
                        // are sent 1-based; clicking index 4 while backpack slots 1 and 2 are
                        // filled requests depot slot 5 into backpack slot 3.
                        if (slotDisabled[fixedSlot]) return;
                        if (depotItems[fixedSlot] == 0) return;
                        if (event.getButton() != Buttons.LEFT) return;

                        int freeSlot = findFreeSlot();
                        if (freeSlot == 0) {
                            connection.showMessage(Assets.translate(player.getLanguage(), "id_no_free_backpack_position_found"));
                            return;
                        }

                        try {
                            connection.requestTakeDepotItem(fixedSlot + 1, freeSlot);
                        } catch (Exception e) {
                            Gdx.app.error("Depot", "RequestTakeDepotItem", e);
                        }
                    }
                });

                depotSlotButtons[slot] = button;
                contentTable.add(stack).size(cell, cell);
            }
            contentTable.row();
        }

        // An invisible actor spanning all seven columns adds one cell of empty height below the
        // last row of slots.
        Actor bottomSpacer = new Actor();
        bottomSpacer.setVisible(false);
        bottomSpacer.setSize(1, player.getPixelSize());

        contentTable.add(bottomSpacer)
                .colspan(columns)
                .height(player.getPixelSize())
                .width(1f)
                .row();

        // Laying out now, instead of on the next frame, gives the scroll pane the new content
        // height at once. bindDragAndDrop runs only after the new buttons are in place.
        contentTable.invalidateHierarchy();
        contentTable.layout();
        depotScroll.invalidate();
        depotScroll.layout();
        bindDragAndDrop();
    }

    /**
     * Atualiza visualmente os ícones do grid a partir de depotItems.
     */
    private void refreshItems() {
        // Each button got its own style object in buildSlots, so changing one here does not affect
        // the others. An id of 0, or one the item loader does not know, clears the icon; otherwise
        // the first animation frame is shown, and setStyle makes the button redraw with it.
        for (int slot = 0; slot < depotSlotButtons.length; slot++) {
            ImageButton button = depotSlotButtons[slot];
            if (button == null) continue;

            int objectId = depotItems[slot];
            ImageButton.ImageButtonStyle style = button.getStyle();

            if (objectId != 0) {
                LitAnimation anim = Assets.itemLoader.getItem(objectId);
                if (anim != null) {
                    TextureRegion region = anim.getFrame(0f);
                    TextureRegionDrawable drawable = new TextureRegionDrawable(region);
                    style.imageUp = drawable;
                    style.imageDown = drawable;
                } else {
                    style.imageUp = null;
                    style.imageDown = null;
                }
            } else {
                style.imageUp = null;
                style.imageDown = null;
            }
            button.setStyle(style);
        }
    }

    /*
     * Runs the depot (storage chest) window and the drag-and-drop wiring between the player's item
     * slots and the depot grid. showWithItems rebuilds the grid from counts and item ids, locks every
     * slot past enabledCount, rebinds drag-and-drop and shows depotPanel; setDepotItem and the
     * slot-lock setters then patch single slots. Drops never change the grids locally: they only send
     * requestTakeDepotItem or requestStoreDepotItem through connection, and the displayed contents
     * change only through setDepotItem or another showWithItems call. A separate toggled panel,
     * mapPanel with its overlay, is opened at the player's current x, y and z and is unrelated to
     * depotPanel's visibility.
     */
	private int depotSlotCount = 0;

	boolean overlayVisible = false;
	boolean refreshing = false;
	
	public void showWithItems(String title, int page, int enabledItems, int slotCount, int[] items) {
	    // A second call while the overlay is up is ignored unless refreshing was set, which allows
	    // a server refresh to rebuild an open window; refreshing is cleared right away so it
	    // applies to one call only.
	    if (overlayVisible && !refreshing)
	    	return;
		
        refreshing = false;
        // The server's answer to a page request: the page buttons work again.
        refreshPending = false;
		
		buildDepotPanel();
		
		overlayShown = false;
		
		this.depotTitle = (title != null ? title : "");
		// Shown in the title as "title (n)"; a value of 0 or less greys out the OK button in
		// layoutWindow.
		this.depotPage = page;
		// Negative counts are clamped to 0, so enabledItems = -3 locks every slot and slotCount =
		// -1 builds an empty grid.
		this.enabledCount = Math.max(0, enabledItems);
		this.depotSlotCount = Math.max(0, slotCount);

		// The grid is rebuilt only when the size changes; with the same size the previous item ids
		// stay in place unless items replaces them below.
		if (depotItems == null || depotItems.length != depotSlotCount) {
			buildSlots(depotSlotCount);
		}

		// Se veio lista de items do servidor, copia para o grid
		if (items != null && items.length == depotSlotCount) {
		    // The copy happens only on an exact length match, so a list of 20 ids for a 30-slot
		    // depot is ignored entirely rather than partly applied.
		    System.arraycopy(items, 0, depotItems, 0, depotSlotCount);
		}

		// Preenche com items do servidor
		refreshItems();
		
		// Liga drag&drop e desabilita slots básicos
		bindDragAndDrop();
	    // Must follow buildSlots and bindDragAndDrop so the locks and overlays act on the final
	    // button arrays.
	    updateSlotLocks();
	    final String line = depotTitle + " (" + depotPage + ")";
	    Assets.setLabelText(depotTitleLabel, line);
	    setOverlayVisible(false);
	    
	    depotPanel.setVisible(true);
	    depotVisible = true;
	    // Raised above other actors so the window is drawn and hit-tested on top.
	    depotPanel.toFront();
	    layoutHud(stage.getWidth(), stage.getHeight());
	    if (stage != null)
	    	stage.setScrollFocus(depotScroll);
	}
	
	/**
	 * Locks every slot from index enabledCount onward and unlocks the ones before it; e.g. 30
	 * slots with enabledCount 12 leaves indices 0..11 usable and 12..29 locked.
	 */
	private void updateSlotLocks() {
		if (slotDisabled == null) return;
		final int n = slotDisabled.length;
		// Clamped to 0..n so an enabledCount larger than the grid unlocks everything instead of
		// indexing past the end.
		final int enableFrom = Math.max(0, Math.min(enabledCount, n));
		
		for (int i = 0; i < n; i++) {
			setSlotDisabled(i, i >= enableFrom);
		}
	}
	
	/**
	 * Only depotPanel is hidden; mapPanel and its overlay are left as they are and are closed
	 * by hideMapPanel.
	 */
	public void hide() {
		// Somente o depot fecha (HUD fixo permanece)
		if (depotPanel != null) {
			depotPanel.setVisible(false);
		}
		this.depotVisible = false;

		// Scroll focus is released only if the grid still holds it, so focus given to another
		// actor meanwhile is not taken away.
		if (stage != null && stage.getScrollFocus() == depotScroll)
			stage.setScrollFocus(null);
	}
	
	/**
	 * slot is 1-based: slot 1 writes depotItems[0]; 0 or anything past the grid size is ignored
	 * without error, as is any call before the grid exists.
	 */
	public void setDepotItem(int slot, int itemId) {
		if (depotItems == null || depotItems.length == 0)
			return; // ainda não criou grid
		int idx = slot - 1;
		if (idx < 0 || idx >= depotItems.length)
			return;
		depotItems[idx] = itemId;
		refreshItems();
	}
	
	/**
	 * Sizes every window part from the current cell size so the grid stays exactly seven cells
	 * wide. Example with cell 48 and h 720: header, buttons and OK row are max(28.8, 32) = 32,
	 * rows = floor(432 / 48) = 9, grid 336x432, panel height 32+6+432+6+32+16 = 524.
	 */
	private void layoutWindow(float w, float h) {
	    // Só faz layout com a janela visível
		if (depotPanel == null || !depotPanel.isVisible()) return;

	    // --- Métricas adaptadas ao zoom atual ---
	    final int cell = player.getPixelSize();         // célula atual

	    final float HEADER_H = Math.max(cell * 0.60f, 32f);
	    final float BTN_SIZE = Math.max(cell * 0.60f, 32f);
	    final float OK_H = Math.max(cell * 0.60f, 32f);
	    final float GAP = 6f;
	    final float INNER = 8f;

	    // Quantidade de linhas do grid conforme a altura da tela
	    final int MIN_ROWS = 6;
	    final int MAX_ROWS = 10;
	    // Rows follow 60% of the screen height in cells, held between 6 and 10; e.g. h 400 with
	    // cell 48 gives floor(5) = 5, raised to 6.
	    int rowsVisible = MathUtils.clamp(Math.max(MIN_ROWS, Math.min(MAX_ROWS, (int) Math.floor(h * 0.6f / cell))), MIN_ROWS, MAX_ROWS);

	    // Largura do grid = 7 colunas * célula (precisa ser múltiplo exato)
	    final float GRID_W = 7f * cell;
	    final float GRID_H = rowsVisible * cell;

	    depotTitleLabel.pack(); // calcula largura do texto
	    float hintTextW = depotTitleLabel.getWidth(); // << largura renderizada real
	    // The panel must fit the title plus an OK and close button with margins on each side; a
	    // 300 px title gives 380, wider than the 352 px a 336 px grid needs, so the panel widens.
	    final float MIN_W = hintTextW + 2f * (BTN_SIZE + INNER); // ok + close + margens

	    // Altura do painel conforme zoom
	    final float PANEL_H = HEADER_H + GAP + GRID_H + GAP + OK_H + INNER * 2f;

	    float panelW = GRID_W + INNER * 2f;
	    if (panelW < MIN_W)
	    	panelW = MIN_W;

	    // Centres the window on the screen.
	    depotPanel.setBounds((w - panelW) * 0.5f, (h - PANEL_H) * 0.5f, panelW, PANEL_H);

	    // Fundo do painel cobre a janela inteira
	    depotPanelImage.setBounds(0f, 0f, panelW, PANEL_H);

	    // Header (no topo da janela)
	    float headerY = PANEL_H - INNER - HEADER_H;

	    final float HEADER_W = panelW - INNER * 2f;

	    depotHeaderImage.setBounds(INNER, headerY, HEADER_W, HEADER_H);

	    // Close à direita
	    depotCloseButton.setSize(BTN_SIZE, BTN_SIZE);
	    depotCloseButton.setPosition(panelW - INNER - BTN_SIZE, headerY + (HEADER_H - BTN_SIZE) * 0.5f);

	    // Título centralizado entre botões
	    float hintW = HEADER_W - (BTN_SIZE + 6f) - (BTN_SIZE + 6f);

	    // The title gets the space between the two header buttons, never more than its text width
	    // and never under 40; e.g. header 336 leaves 336 - 76 = 260.
	    hintW = Math.max(40f, Math.min(hintTextW, hintW));

	    // centraliza o label no header
	    depotTitleLabel.setSize(hintW, HEADER_H);
	    depotTitleLabel.setPosition(INNER + (HEADER_W - hintW) * 0.5f, headerY);

	    // --- Botões inferiores (OK/Cancel) alinhados às bordas do painel ---
	    float okY = INNER;

	    // OK à esquerda, colado na borda
	    prevPageButton.setSize(BTN_SIZE, OK_H);
	    prevPageButton.setPosition(INNER, okY);

	    // Uses the same depotPage that showWithItems puts in the title.
	    if (depotPage <= 0) {
	        prevPageButton.setTouchable(Touchable.disabled);
	        prevPageButton.getColor().a = 0.35f;
	    } else {
	        prevPageButton.setTouchable(Touchable.enabled);
	        prevPageButton.getColor().a = 1f;
	    }

	    // CANCEL à direita, colado na borda
	    nextPageButton.setSize(BTN_SIZE, OK_H);
	    // Equals panelW - INNER - BTN_SIZE, so Cancel sits against the right inner margin whatever
	    // the panel width.
	    nextPageButton.setPosition(INNER + (HEADER_W - BTN_SIZE), okY);

	    // --- ScrollPane central (grid) ---
	    final float SCROLL_W = GRID_W;
	    // Centres the grid when the title made the panel wider than the grid; when not, this
	    // reduces to INNER.
	    final float SCROLL_X = INNER + (HEADER_W - SCROLL_W) * 0.5f;

	    final float GRID_Y = okY + OK_H + GAP;
	    
	    depotScroll.setBounds(SCROLL_X, GRID_Y, SCROLL_W, GRID_H);
	    
	    // The pane and table are laid out at once so the new size applies in this same frame and
	    // not on the next stage layout pass.
	    depotScroll.invalidate();
	    depotScroll.layout();

	    // invalidar hierarchy e reforçar layout do table
	    contentTable.invalidateHierarchy();
	    contentTable.layout();
	    
	    // The header actors are raised last so the background and grid never cover them.
	    depotHeaderImage.toFront();
	    depotTitleLabel.toFront();
	    depotCloseButton.toFront();
	}

	/**
	 * Out-of-range indexes are ignored. Locking shows the overlay over the button, and unlocking
	 * hides it and drops its drawable; the button is disabled too, and every drag source and
	 * target also checks slotDisabled.
	 */
	private void setSlotDisabled(int slot, boolean disabledSlot) {
		if (slotDisabled == null || slot < 0 || slot >= slotDisabled.length) { return; }
		 
		slotDisabled[slot] = disabledSlot;
		
		final ImageButton button = depotSlotButtons[slot];
		final Image ov = depotSlotOverlays[slot];
		
		if (ov != null) {
	        if (disabledSlot) {
	            // Falls back to a 45% black tint when lockDrawable is not set.
	            ov.setDrawable(lockDrawable != null ? lockDrawable : createColorDrawable(0f, 0f, 0f, 0.45f));
	            ov.setVisible(true);
	            ov.setColor(1f, 1f, 1f, 1f);
	            ov.toFront(); // overlay por cima do botão
	        } else {
	            ov.setVisible(false);
	            ov.setDrawable(null);
	        }
	    }
		
		if (button != null) {
			button.setDisabled(disabledSlot);
		}
	}
	
	/**
	 * 1-based wrapper: slot 1 is index 0; numbers outside the grid are ignored.
	 */
	public void setSlotDisabledByNumber(int slotNumber1Based, boolean disabled) {
		if (slotDisabled == null) return;
	    int slot = slotNumber1Based - 1;
	    if (slot >= 0 && slot < slotDisabled.length) {
	        setSlotDisabled(slot, disabled);
	    }
	}
		
	/**
	 * Both ends are 1-based and included; indexes below 0 are skipped and the loop stops at the
	 * grid end. For example (0, 3) visits -1, 0, 1 and 2 and changes only indexes 0..2; start >
	 * end changes nothing.
	 */
	public void setSlotsDisabledRange(int startSlot1Based, int endSlot1Based, boolean disabled) {
		if (slotDisabled == null) return;
	    for (int i = startSlot1Based - 1; i <= endSlot1Based - 1 && i < slotDisabled.length; i++) {
	        if (i >= 0) setSlotDisabled(i, disabled);
	    }
	}
	
	/**
	 * Clears all earlier sources and targets and registers them again against the current arrays,
	 * so it must run after any grid rebuild. While dragActive is false it only clears, leaving
	 * no drag-and-drop at all.
	 */
	private void bindDragAndDrop() {
	    if (dragAndDrop == null || depotSlotButtons == null || depotSlotButtons.length == 0) return;
	    
	    if (!dragActive) {
	    	dragAndDrop.clear();
	    	return;
	    }
	    
	    dragAndDrop.clear(); // limpa wiring anterior
	    
	    // ---- Targets: botões de ação (depot → jogador)
	    for (int b = 0; b < actionButtons.length; b++) {
	        final int btnIndex = b;
	        final int slot = b + 1;
	        // A player slot accepts a drop only while the depot is shown, the slot is empty, and
	        // the payload names an unlocked, non-empty depot slot (1..D).
	        dragAndDrop.addTarget(new DragAndDrop.Target(actionButtons[btnIndex]) {
	            @Override
	            public boolean drag(Source source, Payload payload, float x, float y, int pointer) {
	            	if (!isDepotShown()) return false;
	            	
	            	int currentItems = slotIds[slot - 1];

	            	final boolean currentlyEmpty = (currentItems == 0);

	                if (payload == null) return false;
	                final Object obj = payload.getObject();
	                Integer from = null;
	                
	                if (obj instanceof Integer) {
	                    from = (Integer) obj;
	                } else if (obj instanceof BoolIntPair) {
	                    final BoolIntPair p = (BoolIntPair) obj;
	                    // Só aceita ORIGEM = DEPOSITO (fromDepot=true)
	                    if (!p.fromDepot) return false;
	                    from = p.slot; // 1..D
	                }

	                // Player-origin pairs were rejected above, so only a plain Integer or a
	                // depot-origin pair reaches here; the range check comes before the array
	                // reads.
	                boolean validNumber = (from != null && from > 0 && from <= depotSlotButtons.length && !slotDisabled[from - 1] && depotItems[from - 1] != 0);
	                
	                return currentlyEmpty && validNumber;
	            }

	            @Override
	            public void drop(Source source, Payload payload, float x, float y, int pointer) {
	            	if (payload == null) return;
	                		
	            	final Object obj = payload.getObject();
	                int from;
	                
	            	if (obj instanceof Integer) {
	                    from = (Integer) obj;
	                } else if (obj instanceof BoolIntPair) {
	                	final BoolIntPair p = (BoolIntPair) obj;
	                	
	                	from = p.slot;
	                } else {
	                	return;
	                }
	            	
	                try {
	                    // Request failures are only logged; nothing is rolled back, since nothing
	                    // changed locally.
	                    connection.requestTakeDepotItem(from, slot);
	                } catch (Exception ex) {
	                    Gdx.app.error("Depot/DnD", "RequestTakeDepotItem falhou", ex);
	                }
	            }
	        });
	    }

	    // Sources das colunas laterais
	    {
	    	// Side columns are drag sources only; no target is registered for them here.
	    	final int[] slots = {10,11,12,13,14,15,16};
	        for (int i = 0; i < slots.length; i++) {
	            final int slot = slots[i];
	            final Stack cellStack = slotStacks[slot - 10];
	            
	            dragAndDrop.addSource(new DragAndDrop.Source(cellStack) {
	                @Override
	                public Payload dragStart(InputEvent event, float x, float y, int pointer) {
	                	if (!isDepotShown()) return null;
	                	
	                    int itemId = slotIds[slot - 1];
	                    if (itemId == 0) return null;

	                    final Payload payload = new Payload();
	                    
	                    // Marked as player origin (false), like the action buttons, so depot slots
	                    // accept it and player slots refuse it.
	                    payload.setObject(new BoolIntPair(false, slot));
	                    final float slotPx = player.getPixelSize();
	                    
	                    final LitAnimation item = Assets.itemLoader.getItem(itemId);
	                    
	                    // usa o primeiro frame; se não existir, caia para slotPx
	                    final TextureRegion fr = (item != null) ? item.getFrame(0f) : null;
	                    final float regionWidth  = (fr != null) ? fr.getRegionWidth()  : slotPx;
	                    final float regionHeight = (fr != null) ? fr.getRegionHeight() : slotPx;

	                    final Image dragActor = new Image(fr != null ? new TextureRegionDrawable(fr) : idleBackground);

	                    dragActor.setScaling(Scaling.none); // <- evita upscale automático
	                    dragActor.setSize(regionWidth, regionHeight); // mantém o tamanho da arte

	                    payload.setDragActor(dragActor);
	                    
	                    // The item art is drawn centred in its cell, so the pointer offset is
	                    // moved by half the free space: with slotPx 48 and a 32 px frame, a grab
	                    // at x = 20 gives 20 - 8 = 12, keeping the dragged image where it sat in
	                    // the cell.
	                    final float offSetX = x - (slotPx - regionWidth) * 0.5f;
	                    final float offSetY = y - (slotPx - regionHeight) * 0.5f;
	                    dragAndDrop.setDragActorPosition(-offSetX, -offSetY);
	                    
	                    return payload;
	                }
	            });
	        }
	    }

	    // === Sources: botões de ação (jogador → depot)
	    for (int g = 0; g < actionButtons.length; g++) {
	        final int btnIndex = g;
	        final int slot = g + 1;
	        dragAndDrop.addSource(new DragAndDrop.Source(actionButtons[btnIndex]) {
	            @Override
	            public Payload dragStart(InputEvent event, float x, float y, int pointer) {
	            	if (!isDepotShown()) return null;
	            	
	                final int itemId = slotIds[slot - 1];
	                if (itemId == 0) return null;
	                
	                final Payload payload = new Payload();
	                // slot is the player slot number (1..9 here), which requestStoreDepotItem
	                // receives as its source.
	                payload.setObject(new BoolIntPair(false, slot)); // false = veio do jogador
	                
	                /* Image */
	                final float slotPx = player.getPixelSize();
	                final LitAnimation item = Assets.itemLoader.getItem(itemId);
	                // usa o primeiro frame; se não existir, caia para slotPx
	                final TextureRegion fr = (item != null) ? item.getFrame(0f) : null;
	                final float regionWidth  = (fr != null) ? fr.getRegionWidth()  : slotPx;
	                final float regionHeight = (fr != null) ? fr.getRegionHeight() : slotPx;
	                
	                final Image dragActor = new Image(fr != null ? new TextureRegionDrawable(fr) : idleBackground);
	                
	                dragActor.setScaling(Scaling.none); // evita upscale automático
	                dragActor.setSize(regionWidth, regionHeight);   // mantém o tamanho da arte
	                payload.setDragActor(dragActor);
	                
	                final float offSetX = x - (slotPx - regionWidth ) * 0.5f;
	                final float offSetY = y - (slotPx - regionHeight) * 0.5f;
	                dragAndDrop.setDragActorPosition(-offSetX, -offSetY);
	                // Set for the whole drag from an action button and cleared in dragStop whether
	                // or not the drop hit a target.
	                actionLocked = true;
		            
	                return payload;
	            }
				
	            @Override
	            public void dragStop(InputEvent event, float x, float y, int pointer, Payload payload, Target target) {
		        	// Quando o arrasto termina
	            	actionLocked = false;
	            }
	        });
	    }

	    // Targets: slots do depot (soltar para guardar no baú)
	    for (int i = 0; i < depotSlotButtons.length; i++) {
	        // Each depot slot is both a target for player items and a source toward player slots.
	        final int idx = i;
	        final int depotSlot1Based = i + 1; // destino no baú (1..D)
	        dragAndDrop.addTarget(new DragAndDrop.Target(depotSlotButtons[idx]) {
	            @Override
	            public boolean drag(Source source, Payload payload, float x, float y, int pointer) {
	            	if (!isDepotShown()) return false;	            	
	            
	            	if (payload == null) return false;
	                
	            	final Object obj = payload.getObject();
	                
	                if (!(obj instanceof BoolIntPair)) return false;
	            	// Precisa ser origem = jogador (fromDepot=false)
	                final BoolIntPair p = (BoolIntPair) obj;
	                if (p.fromDepot) return false;
	                
	                // A missing array counts as unlocked, but a missing depotItems counts as
	                // occupied, so the drop is refused.
	                final boolean notDisabled = (slotDisabled == null || !slotDisabled[idx]);
	                final boolean destinationEmpty = (depotItems != null && depotItems[idx] == 0);
	                
	                return notDisabled && destinationEmpty;

	            }
	            @Override
	            public void drop(Source source, Payload payload, float x, float y, int pointer) {
	                final BoolIntPair p = (BoolIntPair) payload.getObject();
	                
	                try {
	                    // Source is the player slot in p.slot and destination the 1-based depot
	                    // slot; the grid itself is updated later through setDepotItem.
	                    connection.requestStoreDepotItem(p.slot, depotSlot1Based);
	                
	                } catch (Exception ex) {
	                    Gdx.app.error("Depot/DnD", "RequestStoreDepotItem falhou", ex);
	                }
	            }
	        });

	        // SOURCE (depot → jogador): arrastar do baú
	        dragAndDrop.addSource(new DragAndDrop.Source(depotSlotButtons[idx]) {
	            @Override
	            public Payload dragStart(InputEvent event, float x, float y, int pointer) {
	            	if (!isDepotShown()) return null;	               
	            
	            	// não permite arrastar algo bloqueado
	                if (slotDisabled != null && slotDisabled[idx]) return null;
	                // Locked slots cannot be dragged even when they hold an item.
	                final int itemId = (depotItems != null) ? depotItems[idx] : 0;
	                
	                if (itemId == 0) return null;

	                final Payload payload = new Payload();
	                
	                // true marks depot origin; slot is the 1-based depot slot that
	                // requestTakeDepotItem gets as its source.
	                payload.setObject(new BoolIntPair(true, depotSlot1Based));
	                final float slotPx = player.getPixelSize();
	                
	                final LitAnimation item = Assets.itemLoader.getItem(itemId);
	                // usa o primeiro frame; se não existir, caia para slotPx
	                final TextureRegion fr = (item != null) ? item.getFrame(0f) : null;
	                final float regionWidth = (fr != null) ? fr.getRegionWidth() : slotPx;
	                final float regionHeight = (fr != null) ? fr.getRegionHeight() : slotPx;

	                final Image dragActor = new Image(fr != null ? new TextureRegionDrawable(fr) : idleBackground);
	                
	                dragActor.setScaling(Scaling.none); // evita upscale automático
	                dragActor.setSize(regionWidth, regionHeight);   // mantém o tamanho da arte
	                payload.setDragActor(dragActor);
	                
	                final float offSetX = x - (slotPx - regionWidth) * 0.5f;
	                final float offSetY = y - (slotPx - regionHeight) * 0.5f;
	                dragAndDrop.setDragActorPosition(-offSetX, -offSetY);

	                return payload;
	            }
	        });
	    }
	}
	
	/**
	 * Refers only to mapPanel, not to the depot grid window depotPanel.
	 */
	boolean isMapPanelShown() {
		return mapPanel != null && mapPanel.isVisible();
	}

	public void toggleMapPanel() {
		if (isMapPanelShown()) {
			hideMapPanel();
		} else {
			showMapPanel();
		}
	}

	/**
	 * buildMapPanel runs on every open, before the actors are shown.
	 */
	private void showMapPanel() {
		buildMapPanel();

		// Mostra overlay + painel
		mapOverlay.setVisible(true);
		mapPanel.setVisible(true);

		// "Grudar" no topo da UI
		mapOverlay.toFront();
		mapPanel.toFront();

		// Janela abre na posição atual do jogador
		viewPlane = player.getCurrentZ();
		// The panel is centred on the player's position at the moment it opens, and later movement
		// does not update it.
		centerX   = player.getCurrentX();
		centerY   = player.getCurrentY();

		// Entries are collected for viewPlane before the grid is drawn from them.
		collectEntries(viewPlane);
		redrawGrid();
		// Garante layout inicial imediato
		layoutHud(stage.getWidth(), stage.getHeight());
	}

	/**
	 * Each actor is null-checked, so this is harmless before the first open.
	 */
	void hideMapPanel() {
		if (mapPanel != null) mapPanel.setVisible(false);
		if (mapOverlay != null) mapOverlay.setVisible(false);
	}

	// -------------------- Tipo auxiliar p/ DnD --------------------
	static class BoolIntPair {
	    /**
	     * true means the drag came from a depot slot and slot is its 1-based number; false means
	     * a player slot and slot is that slot number (1..16).
	     */
	    final boolean fromDepot;
	    final int slot;

	    BoolIntPair(boolean fromDepot, int slot) {
	    	this.fromDepot = fromDepot;
	    	this.slot   = slot; }
	}

    /*
     * Builds and drives a modal minimap panel on a scene2d Stage, plus a set of named timed mini-bars.
     * A full-screen overlay actor swallows touches and scrolls, and a panel group above it holds a
     * header, a title label, a close button, a zoom-cycle button and the map image. collectEntries
     * filters knownTiles by plane into three parallel IntArrays. redrawGrid then paints those tiles
     * into a 2-pixel-per-tile Pixmap around (centerX, centerY), uploads it to gridTexture and places
     * the player marker and the range circle. Dragging shifts the center by whole tiles, a left click
     * without a drag selects an in-range tile and reports it through onTileClicked, and a middle click
     * recenters on the player. A radius change must go through resizeGridTexture before the next
     * redraw.
     */
    private final Drawable[] drawables = new Drawable[2];

    /**
     * Read only by nearestZoomIndex.
     */
    private static final int[] zoomLevels = {25, 40, 60};
    String currentText = null;
    // Movement range circle drawn over the map grid
    private Image rangeCircle;

    /**
     * Builds the panel only once: the mapPanel check makes later calls no-ops. The order
     * matters: the drawables must exist before the buttons use them, and resizeGridTexture must
     * allocate gridTexture before gridDrawable wraps it.
     */
    private void buildMapPanel() {
        if (mapPanel != null) return;

        // Fully transparent, so the close button shows only its icon in both states.
        if (emptyDrawable == null) emptyDrawable = createColorDrawable(0,0,0,0);
        if (idleBackground == null) {
            idleBackground = pickDrawable(Assets.grid_background_idle, createColorDrawable(0.18f,0.18f,0.18f,0.95f));
            activeBackground = pickDrawable(Assets.grid_background_active, idleBackground);
        }

        if (panelPatch == null) panelPatch = new NinePatchDrawable(Assets.panelPatch);
        if (headerPatch == null) headerPatch = new NinePatchDrawable(Assets.headerPatch);

        // Both listeners return true, so touch-downs and scroll events are consumed and never
        // reach actors beneath the overlay while it is visible. It is added to the stage before
        // mapPanel so the panel draws and hit-tests above it.
        mapOverlay = new Actor();
        mapOverlay.setTouchable(Touchable.enabled);
        mapOverlay.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) { return true; }
            @Override
            public boolean scrolled(InputEvent event, float x, float y, float amountX, float amountY) { return true; }
        });
        mapOverlay.setVisible(false);
        stage.addActor(mapOverlay);

        mapPanel = new Group();
        mapPanel.setVisible(false);
        mapPanel.setTouchable(Touchable.enabled);
        stage.addActor(mapPanel);

        panelImage = new Image(panelPatch);
        mapPanel.addActor(panelImage);

        mapHeaderImage = new Image(headerPatch);
        mapPanel.addActor(mapHeaderImage);

        infoLabel = new Label(Assets.translate(player.getLanguage(), "id_minimap"),
                new Label.LabelStyle(Assets.font, Color.WHITE));
        infoLabel.setAlignment(Align.center);
        mapPanel.addActor(infoLabel);


        // Initial zoom
        int MINZOOM = 25;
        int MIDZOOM = 40;
        int MAXZOOM = 60;
        // Clamping 40 into 5..60 leaves 40, and the default radius 35 is already inside the range,
        // so only an out-of-range radius is replaced.
        int startZoom = MathUtils.clamp(MIDZOOM, 5, 60);
        if (radius < 5 || radius > 60) radius = startZoom;

        mapGroup = new Group();
        mapPanel.addActor(mapGroup);

        // On this first call gridDrawable is still null, so the method only allocates the pixmap
        // and texture; the drawable is created just below.
        resizeGridTexture();

        if (gridDrawable == null) {
            TextureRegion texRegion = new TextureRegion(gridTexture);
            // The vertical flip, combined with flippedY in redrawGrid, puts the first row of the
            // view (startY) at the top of the map with larger y further down. This matches the
            // banner and circle placement, which use (viewH-1-py)*cellPx in y-up actor space.
            texRegion.flip(false, true);
            gridDrawable = new TextureRegionDrawable(texRegion);
        }
        // This image shows the grid texture and is also the actor that receives all map input.
        gridImage = new Image(gridDrawable);
        gridImage.setScaling(Scaling.fill);
        mapGroup.addActor(gridImage);

        buttonGroup = new Group();
        buttonGroup.setTouchable(Touchable.enabled);
        mapGroup.addActor(buttonGroup);

        final TextureRegionDrawable closeDrawable = textureDrawable(Assets.closeTexture);
        mapPanelCloseButton = createButton(emptyDrawable, emptyDrawable, closeDrawable);
        mapPanelCloseButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                hideMapPanel();
            }
        });
        mapPanel.addActor(mapPanelCloseButton);

        Texture atlasTexture = Assets.iconLook;
        // When Assets.iconLook is null the zoom button gets no icon at all.
        TextureRegion zoomRegion = atlasTexture != null ? new TextureRegion(atlasTexture) : null;
        if (zoomRegion != null) {
            // Evite le rognage en réduisant légèrement la zone sourcée
            if (zoomRegion.getRegionWidth() > 2 && zoomRegion.getRegionHeight() > 2) {
                // Trims one pixel from each side, so a 32x32 region becomes 30x30 starting at
                // (1,1). Regions of 2 pixels or less are skipped because they would become empty.
                zoomRegion.setRegion(
                        zoomRegion.getRegionX() + 1,
                        zoomRegion.getRegionY() + 1,
                        zoomRegion.getRegionWidth() - 2,
                        zoomRegion.getRegionHeight() - 2
                );
            }
        }
        TextureRegionDrawable zoomDrawable = zoomRegion != null ? new TextureRegionDrawable(zoomRegion) : null;
        zoomButton = createButton(idleBackground, activeBackground, zoomDrawable);
        zoomButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // The bounds are clamped and forced non-decreasing; with 25/40/60 they stay as
                // given. Starting from radius 35, successive presses give 25, 60, 40, 25 and so
                // on.
                int low = MathUtils.clamp(MINZOOM, 5, 60);
                int mid = MathUtils.clamp(MIDZOOM, 5, 60);
                int high = MathUtils.clamp(MAXZOOM, 5, 60);
                if (mid < low) mid = low;
                if (high < mid) high = mid;
                int current = radius;
                // current <= 25 -> 60 ; current <= 40 -> 25 ; otherwise 40
                int nextValue;
                if (current <= low) nextValue = high;
                else if (current <= mid) nextValue = low;
                else nextValue = mid;
                setZoomLevel(nextValue);
            }
        });
        buttonGroup.addActor(zoomButton);


        // A 7x7 image with a one-pixel black border around a 5x5 white square. Nearest filtering
        // keeps its edges sharp when layoutMinimap scales it to 7..12 pixels.
        Pixmap markerPixmap = new Pixmap(7, 7, Pixmap.Format.RGBA8888);
        // fond noir opaque, centre carré blanc
        markerPixmap.setColor(0f, 0f, 0f, 1f);
        markerPixmap.fill();
        markerPixmap.setColor(1f, 1f, 1f, 1f);
        markerPixmap.fillRectangle(1, 1, 5, 5);
        Texture markerTexture = new Texture(markerPixmap);
        markerTexture.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        markerPixmap.dispose();
        playerMarker = new Image(new TextureRegionDrawable(new TextureRegion(markerTexture)));
        mapGroup.addActor(playerMarker);

        // Overlay flash pour le curseur de déplacement
        if (rangeCircle == null) {
            // Faint circle that positionRangeCircle sizes to the movement range around the player.
            rangeCircle = new Image(createCircleDrawable());
            rangeCircle.setVisible(false);
            rangeCircle.setTouchable(Touchable.disabled);
            mapGroup.addActor(rangeCircle);
            // Sits just above the grid image, below the other actors.
            rangeCircle.toBack();
            // Sending the grid to the back after the circle leaves the order grid, then circle,
            // then the other actors.
            gridImage.toBack();
        }

        gridImage.setTouchable(Touchable.enabled);
        gridImage.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                // A left press starts what is still treated as a click; pendingClick stays true
                // until the pointer moves more than 8 pixels on either axis.
                if (button == Buttons.LEFT) {
                    dragging = true;
                    pendingClick = true;
                    dragStartX = x;
                    dragStartY = y;
                    return true;
                }

                // A middle press recenters the view on the player's current tile and plane.
                if (button == Buttons.MIDDLE) {
                    viewPlane = player.getCurrentZ();
                    centerX = player.getCurrentX();
                    centerY = player.getCurrentY();
                    collectEntries(viewPlane);
                    redrawGrid();
                    return true;
                }

                // Returning false means this listener gets no drag or touch-up events for other
                // buttons.
                return false;
            }
            @Override
            public void touchDragged(InputEvent event, float x, float y, int pointer) {
                if (!dragging) return;
                // The whole map width, not one cell; the handler stops while the map has not been
                // laid out yet.
                float cellW = mapGroup.getWidth();
                if (cellW <= 1f) return;
                // For example, a 568-pixel map at radius 35 gives 568/71 = 8 pixels per tile.
                float pixelsPerTile = cellW / (radius * 2 + 1);
                float dx = x - dragStartX;
                float dy = y - dragStartY;
                if (pendingClick && (Math.abs(dx) > 8 || Math.abs(dy) > 8)) {
                    pendingClick = false;
                }
                // The content follows the pointer. With 8 px per tile, dx = -18 gives tilesX =
                // round(2.25) = 2, so centerX rises by 2 and dragStartX shifts by -16, leaving -2
                // px for the next event. Upward drags (positive dy) increase centerY.
                int tilesX = MathUtils.round(-dx / pixelsPerTile);
                int tilesY = MathUtils.round(dy / pixelsPerTile);
                if (tilesX == 0 && tilesY == 0) return;
                // The view moved, so the release is no click, however small the tiles are.
                pendingClick = false;
                centerX += tilesX;
                centerY += tilesY;
                dragStartX += -tilesX * pixelsPerTile;
                dragStartY += tilesY * pixelsPerTile;
                redrawGrid();
            }
            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                // Middle presses also reach this handler, but only a left release ends a drag or a
                // click.
                if (button != Buttons.LEFT) return;
                boolean wasClick = pendingClick;
                pendingClick = false;
                dragging = false;
                if (!wasClick) return; // seulement si pas de drag
                TilePos pos = screenToTile(x, y);
                if (pos == null) return;
                // An out-of-range click is not selected; the view recenters on the player and the
                // range circle flashes instead.
                if (isOutOfRange(pos)) {
                    pulseRangeCircle();
                    return;
                }
                setCenterTile(pos);
                if (onTileClicked != null) onTileClicked.accept(pos);
            }
        });

        // This first paint skips the banner and the circle, because mapGroup still has zero width.
        redrawGrid();

    }

    /**
     * Range is the Manhattan distance on the player's plane, and any other plane is always out of
     * range; rangeLimit <= 0 turns the check off. With the player at (100,100) and a target at
     * (120,111), the distance is 20+11 = 31, which exceeds 30.
     */
    boolean isOutOfRange(TilePos p) {
        if (rangeLimit <= 0) return false;
        if (p.getZ() != player.getCurrentZ()) return true;
        int dist = Math.abs(p.getX() - player.getCurrentX()) + Math.abs(p.getY() - player.getCurrentY());
        return dist > rangeLimit;
    }

    /**
     * The view recenters on the player first, so the circle lands on the player's cell.
     * clearActions makes a repeated pulse restart the 0.64-second fade sequence instead of
     * stacking a second one.
     */
    void pulseRangeCircle() {
        if (rangeCircle == null) return;
        // Reset display for range: re-capture center so grid isn't empty.
        viewPlane = player.getCurrentZ();
        centerX = player.getCurrentX();
        centerY = player.getCurrentY();
        collectEntries(viewPlane);
        redrawGrid();   // rebuild grid with correct center so tiles appear
        rangeCircle.clearActions();
        rangeCircle.setVisible(true);
        rangeCircle.getColor().a = 0f; // start invisible
        rangeCircle.addAction(Actions.sequence(
                Actions.fadeIn(0.08f),
                Actions.delay(0.28f),
                Actions.fadeOut(0.28f),
                Actions.visible(false)
        ));
    }

    /**
     * A 128-pixel texture with a transparent background, a faint filled disc (alpha 0.12) and a
     * stronger rim (alpha 0.35) of radius 62. Linear filtering suits it because it is scaled to
     * the range diameter.
     */
    private Drawable createCircleDrawable() {
        int size = 128;
        Pixmap pm = new Pixmap(size, size, Pixmap.Format.RGBA8888);
        pm.setColor(1f, 1f, 1f, 0f);
        pm.fill();
        int cx = size / 2;
        int cy = size / 2;
        pm.setColor(1f, 1f, 1f, 0.12f);
        pm.fillCircle(cx, cy, size / 2 - 2);
        pm.setColor(1f, 1f, 1f, 0.35f);
        pm.drawCircle(cx, cy, size / 2 - 2);
        Texture tex = new Texture(pm);
        tex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        pm.dispose();
        return new TextureRegionDrawable(new TextureRegion(tex));
    }

    /**
     * The overlay always tracks the viewport, but the panel is measured only while visible. For
     * 1280x720 with pixel size 32, the header is 28 and mapSize is min(944, 488) = 488, so the
     * panel is 504x532 placed at (388, 94).
     */
    private void layoutMinimap(float vw, float vh) {
        if (mapOverlay == null || mapPanel == null) return;
        mapOverlay.setBounds(0, 0, vw, vh);
        if (!mapPanel.isVisible()) return;

        // Taille finale de 3/4 pour la carte seule
        float padding = 8f;
        float headerHeight = Math.max(28f, player.getPixelSize() * 0.75f);
        float mapSize = Math.max(200f, Math.min(vw * 0.75f - padding * 2f, vh * 0.75f - headerHeight - padding * 3f));
        float panelWidth = mapSize + padding * 2f;
        float panelHeight = mapSize + headerHeight + padding * 3f;
        float panelX = MathUtils.round((vw - panelWidth) * 0.5f);
        float panelY = MathUtils.round((vh - panelHeight) * 0.5f);
        mapPanel.setPosition(panelX, panelY);
        mapPanel.setSize(panelWidth, panelHeight);
        panelImage.setBounds(0, 0, panelWidth, panelHeight);

        float headerY = panelHeight - padding - headerHeight;
        mapHeaderImage.setBounds(padding, headerY, panelWidth - padding * 2f, headerHeight);
        infoLabel.pack();
        infoLabel.setAlignment(Align.center);
        infoLabel.setPosition(
                MathUtils.round(mapHeaderImage.getX() + (mapHeaderImage.getWidth() - infoLabel.getWidth()) * 0.5f),
                MathUtils.round(headerY + (headerHeight - infoLabel.getHeight()) * 0.5f)
        );
        // In the example above closeSize is max(22, 22) = 22, vertically centred in the header and
        // 4 px from its right edge.
        float closeSize = Math.max(22f, headerHeight - 6f);
        mapPanelCloseButton.setSize(closeSize, closeSize);
        mapPanelCloseButton.setPosition(
                MathUtils.round(mapHeaderImage.getX() + mapHeaderImage.getWidth() - closeSize - 4f),
                MathUtils.round(headerY + (headerHeight - closeSize) * 0.5f)
        );

        float mapX = padding;
        float mapY = padding;
        mapGroup.setPosition(mapX, mapY);
        mapGroup.setSize(mapSize, mapSize);

        gridImage.setBounds(0, 0, mapSize, mapSize);

        // The zoom button sits in the map's top-right corner.
        float buttonSize = Math.max(30f, player.getPixelSize() * 0.95f); // 95% of a tile
        float buttonInset = 6f; // distance to the map border
        if (zoomButton != null) {
            zoomButton.setSize(buttonSize, buttonSize);
            zoomButton.setPosition(
                    MathUtils.round(mapSize - buttonInset - buttonSize),
                    MathUtils.round(mapSize - buttonInset - buttonSize)
            );
        }
        if (playerMarker != null) {
            // With a 488-pixel map at radius 35 a cell is about 6.87 px, so 0.45 of it (3.1) is
            // clamped up to 7.
            float cellPx = mapSize / (radius * 2f + 1f);
            float bsize = MathUtils.clamp(cellPx * 0.45f, 7f, 12f); // taille de la bannière
            playerMarker.setSize(bsize, bsize);
        }

        // z-order par défaut
        panelImage.toBack();
        // The map draws above the panel background, and the header, its label and the buttons draw
        // above the map.
        mapGroup.toFront();
        mapHeaderImage.toFront();
        infoLabel.toFront();
        mapPanelCloseButton.toFront();
        if (zoomButton != null) zoomButton.toFront();
        if (playerMarker != null) playerMarker.toFront();
    }

    /**
     * The texture is (radius*2+1)*2 pixels square, so radius 60 gives 242. An unchanged size
     * returns early and keeps the current texture. Otherwise the old texture and pixmap are
     * disposed before being replaced, and gridDrawable's region is updated in place so gridImage
     * picks up the new texture.
     */
    private void resizeGridTexture() {
        int viewW = radius * 2 + 1;
        int viewH = radius * 2 + 1;
        int cellSize = 2; // pixels per tile
        int texW = viewW * cellSize;
        int texH = viewH * cellSize;
        if (gridPixmap != null && gridPixmap.getWidth() == texW && gridPixmap.getHeight() == texH) return;
        if (gridTexture != null) gridTexture.dispose();
        if (gridPixmap != null) gridPixmap.dispose();
        gridPixmap = new Pixmap(texW, texH, Pixmap.Format.RGBA8888);
        gridPixmap.setColor(palette[0]); // background color
        gridPixmap.fill();
        gridTexture = new Texture(gridPixmap);
        gridTexture.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        if (gridDrawable != null) {
            TextureRegion texRegion = new TextureRegion(gridTexture);
            texRegion.flip(false, true);
            gridDrawable.setRegion(texRegion);
        }
    }

    /**
     * An equal radius returns before any reallocation. The resize must come before redrawGrid,
     * because redrawGrid derives the cell size from the pixmap width.
     */
    void setZoomLevel(int newRadius) {
        newRadius = MathUtils.clamp(newRadius, 5, 60);
        if (newRadius == radius) return;
        radius = newRadius;
        // result is not used
        nearestZoomIndex(radius);
        resizeGridTexture();
        collectEntries(viewPlane);
        redrawGrid();
    }

    /**
     * The strict comparison keeps the lower index on ties: 50 is 10 away from both 40 and 60, so
     * it returns index 1.
     */
    private int nearestZoomIndex(int value) {
        int bestIdx = 0;
        int bestDiff = Integer.MAX_VALUE;
        for (int i = 0; i < zoomLevels.length; i++) {
            int diff = Math.abs(value - zoomLevels[i]);
            if (diff < bestDiff) {
                bestDiff = diff;
                bestIdx = i;
            }
        }
        return bestIdx;
    }

    /**
     * Rebuilds the parallel arrays only when the cache is dirty or the plane differs from
     * cachedPlane; otherwise the previous plane's entries are reused as they are.
     */
    void collectEntries(int z) {
        if (!entriesDirty && cachedPlane == z) return;
        tileXs.clear(); tileYs.clear(); colorIndices.clear();
        for (Map.Entry<TilePos, Integer> e : knownTiles.entrySet()) {
            TilePos k = e.getKey();
            if (k.getZ() != z) continue;
            int x = k.getX();
            int y = k.getY();
            tileXs.add(x);
            tileYs.add(y);
            colorIndices.add(e.getValue());
        }
        cachedPlane = z;
        entriesDirty = false;
    }


    /**
     * Each call clears the whole pixmap and repaints it: tiles first, then the highlight and
     * outline overlays, then uploads the result. After that it places the banner and the range
     * circle from the same view origin.
     */
    void redrawGrid() {
        if (gridPixmap == null || gridTexture == null) return;
        // Sync viewPlane with current player plane if it changed
        int planeZ = player.getCurrentZ();
        if (planeZ != viewPlane) {
            viewPlane = planeZ;
            centerX = player.getCurrentX();
            centerY = player.getCurrentY();
            collectEntries(viewPlane);
        }
        // The second call is a cache hit unless the plane or the dirty flag changed.
        collectEntries(viewPlane);
        gridPixmap.setColor(palette[0]);
        gridPixmap.fill();
        int viewW = radius * 2 + 1;
        int viewH = radius * 2 + 1;

        // viewW is 2*radius+1 and therefore odd, so this reduces to centerX - radius: a center of
        // 100 at radius 35 covers x 65..135.
        int startX = (centerX - (viewW / 2 - (viewW % 2 == 0 ? 1 : 0)));
        int startY = (centerY - (viewH / 2 - (viewH % 2 == 0 ? 1 : 0)));

        // Always 2 here, since resizeGridTexture sizes the pixmap at two pixels per tile.
        int cellSize = gridPixmap.getWidth() / viewW;
        for (int i = 0; i < tileXs.size; i++) {
            int globalX = tileXs.get(i);
            int globalY = tileYs.get(i);
            int ci = colorIndices.get(i);

            int wx = globalX - startX;
            int wy = globalY - startY;
            int flippedY = viewH - 1 - wy;
            if (wx < 0 || wx >= viewW || wy < 0 || wy >= viewH) continue;
            // Index 0 and indices outside the palette draw in the background colour.
            Color c = ci >= 1 && ci < palette.length ? palette[ci] : palette[0];
            gridPixmap.setColor(c);
            gridPixmap.fillRectangle(wx * cellSize, flippedY * cellSize, cellSize, cellSize);
        }

        // Selection overlay
        drawTargetHighlight(startX, startY, viewW, viewH, cellSize);

        // Affichage permanent du clic (centre + 1 case)
        drawTargetOutline(startX, startY, viewW, viewH, cellSize);
        // Uploads the pixmap into the existing texture instead of creating a new one.
        gridTexture.draw(gridPixmap, 0, 0);

        // Positionner la bannière noire sur la case du joueur
        if (playerMarker != null && mapGroup != null) {
            float w = mapGroup.getWidth();
            if (w > 1f) {
                // The banner is centred on the player's cell and hidden when the player is outside
                // the view. Before layout (width 1 or less) it is left as it was.
                int plx = player.getCurrentX() - startX;
                int ply = player.getCurrentY() - startY;
                if (plx >= 0 && plx < viewW && ply >= 0 && ply < viewH) {
                    playerMarker.setVisible(true);
                    int viewHFlip = viewH - 1 - ply;
                    float cellPx = w / viewW;
                    float bx = plx * cellPx;
                    float by = viewHFlip * cellPx;
                    float bw = playerMarker.getWidth();
                    playerMarker.setPosition((float) Math.floor(bx + cellPx * 0.5f - bw * 0.5f), (float) Math.floor(by + cellPx * 0.5f - bw * 0.5f));
                    playerMarker.toFront();
                } else {
                    playerMarker.setVisible(false);
                }
            }
        }
        positionRangeCircle(startX, startY, viewW, viewH);
    }

    /**
     * Centres a circle of radius rangeLimit cells on the player's cell, so 8 px cells and a limit
     * of 30 give a 480-pixel circle. The circle is hidden when the player is outside the view. The
     * z-order is reset on every call so the circle stays just above the grid and the banner on
     * top.
     */
    private void positionRangeCircle(int startX, int startY, int viewW, int viewH) {
        if (rangeCircle == null || mapGroup == null) return;
        float w = mapGroup.getWidth();
        if (w <= 1f) return;

        float cellPx = w / viewW;
        int px = player.getCurrentX() - startX;
        int py = player.getCurrentY() - startY;
        if (py < 0 || py >= viewH || px < 0 || px >= viewW) {
            rangeCircle.setVisible(false);
            return;
        }

        int viewHFlip = viewH - 1 - py;
        float flx = px * cellPx;
        float fly = viewHFlip * cellPx;
        float fcx = flx + cellPx * 0.5f;
        float fcy = fly + cellPx * 0.5f;

        // Cercle rayon = rangeLimit cases (diamètre = 2*rangeLimit*cellPx)
        float fr = rangeLimit * cellPx;
        rangeCircle.setSize(fr * 2f, fr * 2f);
        rangeCircle.setPosition(MathUtils.floor(fcx - fr), MathUtils.floor(fcy - fr));
        rangeCircle.toBack();
        gridImage.toBack();
        if (playerMarker != null) playerMarker.toFront();
    }

    /**
     * A null target clears the highlight; drawTargetOutline reads the field on each redrawGrid.
     */
    public void setHighlight(TilePos global) {
        highlightTarget = global;
        refreshNearby(Collections.emptyMap());
    }

    /**
     * Paints the same five-cell plus shape into mapPixmap, sized by gridWidth and gridHeight
     * rather than radius, and without flipping rows.
     */
    private void drawSelectionOnOverlay(int centerTileX, int centerTileY, int plane) {
        if (highlightTarget == null) return;
        if (highlightTarget.getZ() != plane) return;
        int startX = centerTileX - (gridWidth / 2 - (gridWidth % 2 == 0 ? 1 : 0));
        int startY = centerTileY - (gridHeight / 2 - (gridHeight % 2 == 0 ? 1 : 0));
        int wx = highlightTarget.getX() - startX;
        int wy = highlightTarget.getY() - startY;
        if (wx < 0 || wx >= gridWidth || wy < 0 || wy >= gridHeight) return;
        int cellSize = mapPixmap.getWidth() / gridWidth;
        mapPixmap.setColor(Color.RED);
        int[][] offs = new int[][]{{0, 0}, {-1, 0}, {1, 0}, {0, -1}, {0, 1}};
        for (int[] o : offs) {
            int nx = wx + o[0];
            int ny = wy + o[1];
            if (nx < 0 || nx >= gridWidth || ny < 0 || ny >= gridHeight) continue;
            mapPixmap.fillRectangle(nx * cellSize, ny * cellSize, cellSize, cellSize);
        }
    }

    /**
     * Paints a red plus of five cells on the target, clipping each cell on its own, so a target at
     * the view's edge still shows its in-view arms. It runs after the tiles, so it overwrites
     * them, and skips targets on other planes.
     */
    private void drawTargetOutline(int startX, int startY, int viewW, int viewH, int cellSize) {
        if (highlightTarget == null) return;
        if (highlightTarget.getZ() != viewPlane) return;
        gridPixmap.setColor(Color.RED);
        int[][] offs = new int[][]{{0, 0}, {-1, 0}, {1, 0}, {0, -1}, {0, 1}};
        for (int[] o : offs) {
            int gx = highlightTarget.getX() + o[0];
            int gy = highlightTarget.getY() + o[1];
            int wx = gx - startX;
            int wy = gy - startY;
            if (wx < 0 || wx >= viewW || wy < 0 || wy >= viewH) continue;
            int flippedY = viewH - 1 - wy;
            gridPixmap.fillRectangle(wx * cellSize, flippedY * cellSize, cellSize, cellSize);
        }
    }

    // =========================
    // Mini-bars (TimedMiniBar)
    // =========================

    /** Removes the mini-bar with the given name. */
    public void removeBar(String name) {
        // Removes the name from both collections; the mini-bars are laid out again even when no
        // bar had that name.
        TimedMiniBar bar = barsByName.remove(name);
        barNames.remove(name);
        if (bar != null) bar.remove();
        layoutMiniBars();
    }

    public void clearBars() {
        // Detaches every bar from its parent before emptying both collections.
        for (TimedMiniBar b : barsByName.values()) if (b != null) b.remove();
        barsByName.clear();
        barNames.clear();
        layoutMiniBars();
    }

    public void showBar(String name, float currentTime, float maxTime, Color tint) {
        showBar(name, currentTime, maxTime, tint, null);
    }

    /**
     * Null or empty names are ignored, and a non-positive time removes the named bar. An existing
     * bar is reset in place and keeps its position in barNames. A new one is appended, and is
     * added to barGroup only when that group exists.
     */
    public void showBar(String name, float currentTime, float maxTime, Color tint, TextureRegion iconRegion) {
        if (name == null || name.isEmpty()) return;
        if (maxTime <= 0f || currentTime <= 0f) { removeBar(name); return; }

        TimedMiniBar bar = barsByName.get(name);
        if (bar == null) {
            bar = new TimedMiniBar(name, this);
            barsByName.put(name, bar);
            barNames.add(name);
            if (barGroup != null) barGroup.addActor(bar);
        }
        bar.reset(maxTime, currentTime, tint, iconRegion);
        layoutMiniBars();
    }

    /*
     * Draws the in-game HUD overlays: progress bars over two action buttons and a stack of countdown
     * mini-bars under an anchor button. Each button effect reads its button through a shared index
     * into skillButtons and, when it finishes, re-enables that button and clears the matching
     * buttonEffects slot. TimedMiniBar instances live in barsByName, in the order kept by barNames.
     * layoutMiniBars reads that order and stacks the bars inside barGroup. Every rectangle is the one
     * shared texture, stretched and tinted with the batch color. A mini-bar counts itself down in act
     * and calls removeBar with its own key once it runs out.
     */

    /**
     * Sizes and positions barGroup and every listed bar. It must run again after bars are added or
     * removed, or after the anchor button moves, because positions are computed once here and not
     * tracked.
     */
    private void layoutMiniBars() {
        // Nothing can be placed until both the group and the anchor exist, so the call is a no-op
        // before setup.
        if (barGroup == null || anchorButton == null) return;
        // With no bars, the group is hidden and shrunk to zero so it neither draws nor takes
        // space.
        if (barNames.isEmpty()) {
            barGroup.setVisible(false);
            barGroup.setSize(0f, 0f);
            return;
        }
        barGroup.setVisible(true);

        // Nếu bất kỳ bar nào có icon => cả nhóm dịch phải 1 ô để thẳng hàng
        boolean anyIcon = false;
        // One bar with an icon is enough to reserve the icon column for every row, so all bar
        // fills start at the same x.
        for (int i = 0; i < barNames.size(); i++) {
            TimedMiniBar b = barsByName.get(barNames.get(i));
            if (b != null && b.hasIcon()) { anyIcon = true; break; }
        }

        final float iconSize = 20f;
        final float iconGap  = 1f;

        // Độ dày 1 dòng bar: nếu có icon thì cho cao bằng icon, còn không thì 10
        final float rowH = anyIcon ? Math.max(10f, iconSize) : 10f;
        final float spacing = 1f;

        // Bar width follows the player's value but is never below 8.
        float barW = Math.max(8f, player.getBarWidth());
        float w = barW + (anyIcon ? (iconSize + iconGap) : 0f);
        // Example: 3 bars with an icon give h = 3*20 + 2*1 = 62, and w = barW + 21.
        float h = barNames.size() * rowH + (barNames.size() - 1) * spacing;

        float px = anchorButton.getX();
        // The stack's top edge sits 50 below the anchor's y, so the group grows downward as bars
        // are added.
        float py = anchorButton.getY() - 50f - h;

        // The position is rounded to whole pixels to keep the 1-pixel lines sharp.
        barGroup.setPosition(Math.round(px), Math.round(py));
        barGroup.setSize(w, h);

        for (int i = 0; i < barNames.size(); i++) {
            String name = barNames.get(i);
            TimedMiniBar b = barsByName.get(name);
            if (b != null) {
                // Nếu nhóm có icon thì bar phải dịch ngay cho thẳng hàng
                b.setIconLayout(anyIcon, iconSize, iconGap);
                b.setSize(w, rowH);
                // Rows are counted from the bottom. With 3 icon rows, i=0 lands at y=42, i=1 at 21
                // and i=2 at 0, so the first name appears on top.
                b.setPosition(0f, (barNames.size() - 1 - i) * (rowH + spacing));
            }
        }

        // Đặt nhóm bar nổi trên anchorButton
        try { barGroup.setZIndex(anchorButton.getZIndex() + 2); } catch (Exception ignored) { }
    }
        /**
         * Picks icon number which from Assets.othersIcon and falls back to no icon when the array
         * is missing or which is out of range; the bar itself is built by showBar.
         */
        public void showFloatingText(String text, float currentTime, float maxTime, Color color,int which) {
    	showBar(text, currentTime, maxTime, color, (Assets.othersIcon != null && which >= 0 && which < Assets.othersIcon.length) ? Assets.othersIcon[which] : null);
    }        	

    /**
     * A bar that fills from empty to full over duration seconds along the bottom of a button; it
     * ends by removing itself and re-enabling its button.
     */
    class LoadingActor extends Actor {
        final int index;
        final float duration;
        float elapsed = 0f;
        final com.badlogic.gdx.graphics.Color fillColor;
        final Color borderColor = new Color(0.5f, 0.5f, 0.5f, 1f); 
        final float padding = 2f;
        float barHeight;
        
        public LoadingActor(int index, com.badlogic.gdx.graphics.Color color, float duration) {
            this.index = index;
            this.fillColor = color;
            this.duration = duration;
            // The button at index must already exist and be sized, since the bar's size is taken
            // from it here and not updated later.
            ImageButton btn = skillButtons[index];
            float btnWidth = btn.getWidth();
            float btnHeight = btn.getHeight();
            // The height is 8% of the button, capped at 6: a 50-high button gives 4, a 100-high
            // one gives 6.
            barHeight = Math.min(6f, btnHeight * 0.08f);
            this.setSize(btnWidth - padding * 2, barHeight);
            this.setPosition(padding, padding);
        }

        @Override
        public void act(float delta) {
            super.act(delta);
            // delta is the frame time in seconds, so elapsed and duration share that unit.
            elapsed += delta;
            // Clamping elapsed to duration keeps the fill at exactly full on the last frame, and
            // the button is re-enabled in the same step.
            if (elapsed >= duration) {
                elapsed = duration;
                this.remove();
                skillButtons[index].setDisabled(false);
                buttonEffects[index] = null;
            }
        }

        @Override
        public void draw(com.badlogic.gdx.graphics.g2d.Batch batch, float parentAlpha) {
            float x = this.getX();
            float y = this.getY();
            float w = this.getWidth();
            float h = this.getHeight();
            float borderW = 1f;
            
            batch.setColor(Color.BLACK);
            batch.draw(texture, x - borderW, y - borderW, w + borderW * 2,borderW);
            batch.draw(texture, x - borderW, y + h, w + borderW * 2,borderW);
            batch.draw(texture, x - borderW, y, borderW,h);
            batch.draw(texture, x + w, y, borderW, h);
            
            batch.setColor(borderColor.r, borderColor.g, borderColor.b, borderColor.a * parentAlpha);
            batch.draw(texture, x, y, w, h);
            
            // Example: w=46, elapsed 0.5 of duration 2 fills 11.5 pixels from the left.
            float currentWidth = w * (elapsed / duration);
            
            batch.setColor(fillColor.r, fillColor.g, fillColor.b, parentAlpha);
            batch.draw(texture, x, y, currentWidth, h);

            batch.setColor(Color.WHITE);
        }
    }

    /**
     * Same layout and finish behaviour as LoadingActor, but it starts full and drains to empty
     * over duration.
     */
    class DecreaseActor extends Actor {
        final int index;
        final float duration;
        float elapsed = 0f;
        final Color fillColor;
        final Color borderColor = new Color(0.5f, 0.5f, 0.5f, 1f);
        final float padding = 2f;
        float barHeight;

        public DecreaseActor(int index, com.badlogic.gdx.graphics.Color color, float duration) {
            this.index = index;
            this.fillColor = color;
            this.duration = duration;
            ImageButton btn = skillButtons[index];
            float btnWidth = btn.getWidth();
            float btnHeight = btn.getHeight();
            barHeight = Math.min(6f, btnHeight * 0.08f);
            this.setSize(btnWidth - padding * 2f, barHeight);
            this.setPosition(padding, padding);
        }

        @Override
        public void act(float delta) {
            super.act(delta);
            elapsed += delta;
            if (elapsed >= duration) {
                elapsed = duration;
                this.remove();
                skillButtons[index].setDisabled(false);
                buttonEffects[index] = null;
            }
        }

        @Override
        public void draw(com.badlogic.gdx.graphics.g2d.Batch batch, float parentAlpha) {
            float x = this.getX();
            float y = this.getY();
            float w = this.getWidth();
            float h = this.getHeight();
            float borderW = 1f;
            batch.setColor(Color.BLACK);
            batch.draw(texture, x - borderW, y - borderW, w + borderW * 2f,borderW);
            batch.draw(texture, x - borderW, y + h, w + borderW * 2f,borderW);
            batch.draw(texture, x - borderW, y, borderW,h);
            batch.draw(texture, x + w, y, borderW, h);
            batch.setColor(borderColor.r, borderColor.g, borderColor.b, borderColor.a * parentAlpha);
            batch.draw(texture, x, y, w, h);
            // The fill is the remaining fraction: at elapsed 0.5 of 2 it still covers 75% of w.
            float currentWidth = w * (1f - (elapsed / duration));
            batch.setColor(fillColor.r, fillColor.g, fillColor.b, parentAlpha);
            batch.draw(texture, x, y, currentWidth, h);
            batch.setColor(Color.WHITE);
        }
    }
    
    /**
     * A static bar showing a fixed fraction on a button. It has no act override, so it neither
     * ends nor re-enables the button by itself.
     */
    class FixedDecreaseActor extends Actor {
        final Color fillColor;
        final Color borderColor = new Color(0.5f, 0.5f, 0.5f, 1f);
        final float padding = 2f;
        float barHeight;
        /**
         * The fill width is w * fraction with no clamping, so the caller is expected to pass a
         * value from 0 to 1.
         */
        final float fraction;

        public FixedDecreaseActor(int index, Color color, float fraction) {
            this.fillColor = color;
            this.fraction = fraction;
            ImageButton btn = skillButtons[index];
            float btnWidth = btn.getWidth();
            float btnHeight = btn.getHeight();
            barHeight = Math.min(6f, btnHeight * 0.08f);
            this.setSize(btnWidth - padding * 2f, barHeight);
            this.setPosition(padding, padding);
        }
        
        @Override
        public void draw(com.badlogic.gdx.graphics.g2d.Batch batch, float parentAlpha) {
            float x = this.getX();
            float y = this.getY();
            float w = this.getWidth();
            float h = this.getHeight();
            float borderW = 1f;
            batch.setColor(Color.BLACK);
            batch.draw(texture, x - borderW, y - borderW, w + borderW * 2f,borderW);
            batch.draw(texture, x - borderW, y + h, w + borderW * 2f,borderW);
            batch.draw(texture, x - borderW, y, borderW,h);
            batch.draw(texture, x + w, y, borderW, h);
            batch.setColor(borderColor.r, borderColor.g, borderColor.b, borderColor.a * parentAlpha);
            batch.draw(texture, x, y, w, h);
            float currentWidth = w * fraction;
            batch.setColor(fillColor.r, fillColor.g, fillColor.b, parentAlpha);
            batch.draw(texture, x, y, currentWidth, h);
            batch.setColor(Color.WHITE);
        }
    }

    /**
     * A countdown bar whose value drops by one per second of frame time. When the value reaches
     * zero it calls removeBar with its key; it is laid out by layoutMiniBars.
     */
    static final class TimedMiniBar extends Actor {
        private final String barKey;
        private final GameUI gameUi;

        /**
         * maxValue and value are set by reset; the fill ratio is value / maxValue.
         */
        private float maxValue = 1f;
        private float value = 1f;

        private final Color fillColor = new Color(1f, 1f, 1f, 1f);
        private final Color shadowColor = new Color(0f, 0f, 0f, 0.55f);
        private final Color highlightColor = new Color(1f, 1f, 1f, 0.25f);

        /**
         * Set on expiry so removeBar is called only once, even if the actor is still acted on
         * later frames.
         */
        private boolean expired = false;

        private TextureRegion iconRegion = null;
        private boolean offsetEnabled = false;
        private float iconSize = 0f;
        private float iconGap = 0f;

        boolean hasIcon() { return iconRegion != null; }

        /**
         * Called from layoutMiniBars. enabled shifts the bar right by iconSize + gap even when
         * this bar has no icon, which keeps the row aligned with bars that do.
         */
        void setIconLayout(boolean enabled, float iconSize, float gap) {
            this.offsetEnabled = enabled;
            this.iconSize = iconSize;
            this.iconGap = gap;
        }

        TimedMiniBar(String barKey, GameUI gameUi) {
            this.barKey = barKey;
            this.gameUi = gameUi;
            setTouchable(Touchable.disabled);
        }

        /**
         * Re-arms a bar for reuse. A null fillColor keeps the previous color, and a null icon
         * removes the icon.
         */
        void reset(float maxValue, float value, Color fillColor, TextureRegion iconRegion) {
            // The lower bound keeps maxValue positive so value / maxValue in draw never divides by
            // zero. Example: reset(5, 8, ...) gives maxValue 5 and value 5, and reset(5, -1, ...)
            // gives value 0.001.
            this.maxValue = Math.max(0.001f, maxValue);
            this.value = Math.min(Math.max(0.001f, value), this.maxValue);
            if (fillColor != null) this.fillColor.set(fillColor);
            this.iconRegion = iconRegion;
            this.expired = false;
        }

        @Override
        public void act(float delta) {
            super.act(delta);
            // Once expired, the countdown stops, so value is never decremented further.
            if (expired) return;
            value -= delta;
            if (value <= 0f) {
                expired = true;
                // Removal is left to GameUI using barKey, which has to match the key this bar is
                // stored under in barsByName.
                gameUi.removeBar(barKey);
            }
        }

        @Override
        public void draw(Batch batch, float parentAlpha) {
            // Safety: nếu texture chưa init xong thì không vẽ gì
            if (gameUi.texture == null) return;

            float x = getX();
            float y = getY();
            float w = getWidth();
            float h = getHeight();

            // The ratio is clamped to 0..1, so a value that went below zero on the final frame
            // draws as empty, not as a negative width.
            float ratio = Math.max(0f, Math.min(1f, value / maxValue));

            // A copy: getColor returns the batch's own colour, which the setColor calls below change.
            com.badlogic.gdx.graphics.Color old = batch.getColor().cpy();

            // The offset comes from setIconLayout, not from this bar's own icon, so a bar without
            // an icon still leaves the column empty.
            float left = offsetEnabled ? (iconSize + iconGap) : 0f;

            // The icon is drawn at the actor's left edge and centred vertically in the row.
            if (iconRegion != null) {
                float iconY = y + (h - iconSize) / 2f;
                batch.setColor(1f, 1f, 1f, 1f * parentAlpha);
                batch.draw(iconRegion, x, iconY, iconSize, iconSize);
            }

            float barX = x + left;
            float barW = Math.max(1f, w - left);

            // The bar is always 10 high and centred in the row: in a 20-high row, barY = y + 5.
            float barH = 10f;
            float barY = y + (h - barH) / 2f;

            batch.setColor(shadowColor.r, shadowColor.g, shadowColor.b, shadowColor.a * parentAlpha);
            batch.draw(gameUi.texture, barX, barY, barW, barH);

            batch.setColor(highlightColor.r, highlightColor.g, highlightColor.b, highlightColor.a * parentAlpha);
            batch.draw(gameUi.texture, barX, barY, barW, 1f);
            batch.draw(gameUi.texture, barX, barY + barH - 1f, barW, 1f);

            // The fill is inset by 1 pixel on each side, so a 10-high bar has an 8-high fill
            // between the two highlight lines.
            float innerX = barX + 1f;
            float innerY = barY + 1f;
            float innerW = Math.max(0f, barW - 2f);
            float innerH = Math.max(1f, barH - 2f);

            batch.setColor(fillColor.r, fillColor.g, fillColor.b, fillColor.a * parentAlpha);
            // Example: innerW 60 at ratio 0.25 draws a 15-pixel fill.
            batch.draw(gameUi.texture, innerX, innerY, innerW * ratio, innerH);

            batch.setColor(old);
        }
    }
}
