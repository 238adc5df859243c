/*
 * Builds and drives a scene2d HUD made of two parts. The first is a minimap drawn into a Pixmap
 * and uploaded to a Texture from a growing cache of seen tiles, keyed by global position and saved
 * to a small binary file. The second is nine item buttons, two skill buttons, seven equipment slot
 * stacks and an inventory button, whose listeners turn clicks into NetworkClient requests. What
 * each click does depends on shared state: slotIds and cooldownIds (nonzero means occupied), the
 * open contextMenu and whether the depot is shown. initMinimap must run before reset, the refresh
 * methods or paintTile, because they all use mapPixmap, palette and gridWidth; loadProgress
 * returns early if it has not run.
 */
package jtme.game.screens;
import app.Assets;
import app.Avatar;
import app.Creature;
import app.NetworkClient;
import app.TileFrames;
import app.TilePos;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Scaling;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public class GameUI {

   
    final Avatar player;
    final Stage stage;
    final NetworkClient connection;
    private final Image backdrop;
    private final Map<TilePos, Integer> indexByKey;
    /**
     * Item buttons for slots 1..9: element i stands for slot i+1 and reads its state from
     * slotIds[i].
     */
    final ImageButton[] actionButtons = new ImageButton[9];
    final ImageButton[] actionButtons2 = new ImageButton[2];
    /**
     * One Stack per equipment slot 10..16, each holding a button under a non-touchable overlay
     * image; context and take menus are placed at the stack's position.
     */
    final Stack[] slotStacks = new Stack[7];
    private final Image[] slotImages = new Image[7];
    private ImageButton extraButton;
    /**
     * Each item button's imageUp and imageDown as they were right after creation, indexed like
     * actionButtons.
     */
    private final Drawable[] defaultUpDrawables = new Drawable[9];
    private final Drawable[] defaultDownDrawables = new Drawable[9];
    /**
     * Indexed by slot minus one for slots 1..16; 0 means the slot is empty. Listeners use it to
     * choose between use or context menu and take.
     */
    final int[] slotIds = new int[16];
    /**
     * State of skill slots 101 and 102 at indices 0 and 1; 0 means free, so a left click asks to
     * take instead of use.
     */
    final int[] cooldownIds = new int[2];
    private final Drawable[] defaultSkillUp = new Drawable[2];
    private final Drawable[] defaultSkillDown = new Drawable[2];
    Group contextMenu;
    private Image playerIcon;
    private Image borderImage;
    private boolean dirty = false;
    private Image frameImage2;
    private Image borderImage2;
    private Image bottomFrame;
    private Image borderImage3;
    private Pixmap mapPixmap;
    private Texture mapTexture;
    private Image compassImage;
    /**
     * The initial ten empty entries are replaced in initMinimap by twelve parsed colors, so valid
     * indices become 0..11; index 0 is the empty background.
     */
    private Color[] palette = new Color[10];
    private Image cornerImage;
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
    private int minimapScale = 4;
    /**
     * Half-width of the area that is drawn. It fixes gridWidth and the pixmap size in initMinimap,
     * so changing it later no longer matches the pixmap.
     */
    private int minimapRadius = 20;
    private Container<Image> minimapContainer;
    /**
     * Resolved with Gdx.files.local, so it is relative to the app's local storage directory.
     */
    private static final String PROGRESS_PATH = "JTME/map/minimap_progress.dat";
    private Group depotPanel;
    private Image bannerImage;
    int activeTab;
    float panelScroll;
    private static final float PANEL_PAD = 8.0F;
    private static final float PANEL_MARGIN = 0.08F;
    private static final float PANEL_WIDTH_FRACTION = 0.28F;
    private static final float PANEL_HEIGHT_FRACTION = 0.28F;
    /**
     * Set whenever knownTiles gains entries or is reloaded from disk.
     */
    private boolean entriesDirty = true;
    private float panelAlpha;
    private Image overlayImage;
ImageButton centerButton;
	String lastMessage = null;
      /**
       * While true, clicks on item buttons in depot mode send nothing.
       */
      boolean actionLocked = false;
	  /**
	   * While true, the inventory button ignores clicks.
	   */
	  boolean busy = false;
    boolean refreshPending = false;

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
    public void refreshNearby(Map<TilePos, Creature> map) {
        // Captures unseen tiles on the player's floor that lie within minimapScale of the player,
        // repaints every cached tile within minimapRadius, saves the cache, and refreshes the
        // depot grid if it is open. Example: player at (100,50,7) with scale 4 captures
        // (103,46,7), since dx 3 and dy 4 are both at most 4, but skips (105,50,7), since dx is 5.
        int cx = player.getCurrentX();
        int cy = player.getCurrentY();
        int cz = player.getCurrentZ();
        boolean addedAny = false;

        // acumula tiles nos caches com base no "scale" atual (pequena vizinhança)
        for (Map.Entry<TilePos, Creature> e : map.entrySet()) {
            TilePos k = e.getKey();
            if (k.getZ() != cz) continue;
            int dx = Math.abs(k.getX() - cx);
            int dy = Math.abs(k.getY() - cy);
            if (dx <= this.minimapScale && dy <= this.minimapScale) {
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
        if (this.depotPanel != null && this.depotPanel.isVisible()) {
            collectEntries(this.activeTab);
            redrawGrid();
        }
    }

    /**
     * Redesenha o mapa baseado nos caches já acumulados.
     */
    public void refreshAll(Map<TilePos, Creature> map) {
        // Works like refreshNearby but walks every position in the capture square and looks it up
        // in the map, instead of iterating the map's entries. Positions missing from the map stay
        // unknown, so they can be captured on a later call.
        int cx = player.getCurrentX();
        int cy = player.getCurrentY();
        int cz = player.getCurrentZ();
        // (re)preenche caches com base no scale (quadrado) ao seu redor caso algo novo venha aqui
        boolean addedAny = false;
        for (int dx = -this.minimapScale; dx <= this.minimapScale; dx++) {
            for (int dy = -this.minimapScale; dy <= this.minimapScale; dy++) {
                TilePos p = new TilePos(cx + dx, cy + dy, cz);
                if (!knownTiles.containsKey(p)) {
                    Creature tc = map.get(p);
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
        int tileSize2 = mapPixmap.getWidth() / gridWidth;
        int R = this.minimapRadius;
        // Visits all (2R+1)^2 positions, 1681 for R = 20, and draws each known one at
        // ((dx+R)*tileSize2, (dy+R)*tileSize2). The player's own cell is (20,20), which covers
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
                    mapPixmap.fillRectangle((dx + R) * tileSize2, (dy + R) * tileSize2, tileSize2, tileSize2);
                }
            }
        }
        drawSelectionOnOverlay(cx, cy, cz);
        drawCenterHighlight(cx, cy, cz);
        mapTexture.draw(mapPixmap, 0, 0);

        // Se o painel está visível, a grade deve refletir imediatamente a nova área visível.
        if (isDepotPanelShown()) {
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

    private int tileColor(Creature c) {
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
        this.minimapScale = nearRadius;
    }

    /**
     * Parses the palette, sizes the pixmap from minimapRadius at 2 pixels per cell, wraps its
     * texture in an Image inside a nine-patch Container, and adds a small white corner image and a
     * click listener that toggles the depot panel.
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

        compassImage = new Image(new TextureRegionDrawable(new TextureRegion(mapTexture)));
        // Scaling.fill stretches the small texture to whatever size the container is given.
        compassImage.setScaling(Scaling.fill);

        NinePatchDrawable mapBackground = new NinePatchDrawable(Assets.goldplatinum_status);

        minimapContainer = new Container<>(compassImage);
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
        compassImage.setTouchable(Touchable.enabled);
        // The same listener instance is attached to both the container and the image inside it.
        ClickListener cl = new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // apenas botão esquerdo
                if (event.getButton() != Input.Buttons.LEFT) return;
                toggleDepotPanel();
            }
        };
        minimapContainer.addListener(cl);
        compassImage.addListener(cl);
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
     * Creates every HUD button and adds it to the stage. Its listeners read slotIds, cooldownIds,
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
            // cooldownIds[index].
            final int buttonSlot = 101 + i;
            actionButtons2[i] = createActionButton.get();
            // Definir imagens específicas por índice: índice 0 (101) usa as imagens de ataque, índice 1 (102) usa as de defesa
            ImageButton btn = actionButtons2[i];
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
            defaultSkillUp[i] = actionButtons2[i].getStyle().imageUp;
            defaultSkillDown[i] = actionButtons2[i].getStyle().imageDown;
            actionButtons2[i].addListener(new ClickListener() {
                @Override
                public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                    // Se painel de depósito aberto, não abrir context menus
                    if (isDepotShown()) return super.touchDown(event, x, y, pointer, button);
                    if (contextMenu != null) {
                        hideContextMenu();
                        return true;
                    }
                    // verifica se o slot está livre
                    boolean isAvailable = cooldownIds[index] == 0;

                    // posição do botão para o menu
                    float btnX = actionButtons2[index].getX();
                    float btnY = actionButtons2[index].getY();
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
                    if (event.getButton() == Input.Buttons.LEFT && cooldownIds[index] != 0) {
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
        extraButton = createActionButton.get();
        // ajustar imagem do botão (Inventory_idle -> Inventory_active)
        ImageButton.ImageButtonStyle eb = extraButton.getStyle();
        eb.imageUp = new TextureRegionDrawable(new TextureRegion(Assets.Inventory_idle));
        eb.imageDown = new TextureRegionDrawable(new TextureRegion(Assets.Inventory_active));
        extraButton.setStyle(eb);
        // tocar no extra button fecha o menu de contexto aberto
        extraButton.addListener(new ClickListener() {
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
                // Nothing is sent while busy is set or the depot is shown.
                if (busy || isDepotShown()) return; // ignora clique enquanto ocupado ou com depósito aberto
                // enviar ActionRequest(0, 118)
                connection.requestAction(0, 118);
            }
        });
        stage.addActor(extraButton);
    }

    /**
     * Immutable pair of a flag and an int.
     */
    static class BoolIntPair {
        final boolean flag;
        final int value;

        BoolIntPair(boolean flag, int value) {
            this.flag = flag;
            this.value = value;
        }
    }

}
