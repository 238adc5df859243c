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
package jtme.game.screens;

import app.Assets;
import app.GameSettings;
import app.TilePos;
import com.badlogic.gdx.Input.Buttons;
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
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.IntArray;
import com.badlogic.gdx.utils.Scaling;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

public class GameUI {
    /**
     * Source of language, pixel size and the current x/y/z; every recenter and range check reads
     * from it.
     */
    final GameSettings player;

    final Stage stage;

    Group mapGroup;
    Image headerImage;
    /**
     * Half-width of the view in tiles, so the view is radius*2+1 tiles square: 35 gives 71 tiles
     * and a 142-pixel texture. setZoomLevel keeps it within 5..60.
     */
    int radius = 35;
    final int[] cooldownIds = new int[2];
    private final Drawable[] drawables = new Drawable[2];
    /**
     * Tile shown at the middle of the view; drags, accepted clicks and recenters move it.
     */
    int centerX, centerY;
    /**
     * Plane (z) being shown. redrawGrid resets it, together with the center, whenever the player's
     * plane differs.
     */
    int activeTab;

    // Drag
    boolean dragging = false;
    /**
     * Pointer position in map-group coordinates; each drag step advances it by the whole tiles
     * consumed, so the leftover pixels carry into the next drag event.
     */
    float dragStartX, dragStartY;
    boolean clickLocked = false; // if a drag occurred, click is blocked

    // movement range circle
    private int rangeLimit = 30;

    Drawable idleBackground;
    private Drawable activeBackground;

    private final Image backdrop;

    /**
     * Read only by nearestZoomIndex.
     */
    private static final int[] zoomLevels = {25, 40, 60};


    // minimap panel
    private Actor depotOverlay;
    private Group depotPanel;
    private Image panelImage;
    private Image headerImage2;
    private Label infoLabel;
    private ImageButton closeButton2;

    private ImageButton nextButton;
    private Image cursorImage;
    private Group buttonGroup;
    private TextureRegionDrawable gridDrawable;
    final Texture texture;
    private Image frameImage;
    private Group barGroup;
    // replaces/stacks minibars
    private final HashMap<String, TimedMiniBar> barsByName = new HashMap<>();
    /**
     * Keeps the insertion order of bar names, which the HashMap does not; showBar, removeBar and
     * clearBars update both collections together.
     */
    private final ArrayList<String> barNames = new ArrayList<>();

    // Minimap state
    private Image bottomFrame;
    private Pixmap mapPixmap;
    private Color[] palette = new Color[10];
    private int gridWidth, gridHeight;
    /**
     * Tile position to palette index; collectEntries reads it one plane at a time.
     */
    private final Map<TilePos, Integer> knownTiles = new HashMap<>();
    /**
     * With cachedPlane this forms the cache key for collectEntries; MIN_VALUE guarantees the first
     * call rebuilds.
     */
    private boolean entriesDirty = true;
    private int cachedPlane = Integer.MIN_VALUE;
    /**
     * Parallel arrays: index i holds the x, the y and the palette index of one tile on
     * cachedPlane.
     */
    private IntArray visibleIds = new IntArray(64 * 64);
    private IntArray visibleLayers = new IntArray(64 * 64);
    private IntArray colorIndices = new IntArray(64 * 64);
    // Persistent grid pixmap and texture
    private Pixmap gridPixmap;
    private Texture gridTexture;
    /**
     * Called with the tile after an accepted click; while null, clicks still recenter but notify
     * no one.
     */
    Consumer<TilePos> onTileClicked = null;
    ImageButton centerButton;
    String currentText = null;
    // Visual cursor overlay
    private Image flashImage;
    private NinePatchDrawable panelPatch;

    private NinePatchDrawable headerPatch;

    private TextureRegionDrawable emptyDrawable;

    /**
     * Immutable holder for a flag and a count.
     */
    static class BoolIntPair { final boolean enabled; final int count; BoolIntPair(boolean e, int c){ enabled=e; count=c; } }


    private Image bannerImage;

    /**
     * Builds the panel only once: the depotPanel check makes later calls no-ops. The order
     * matters: the drawables must exist before the buttons use them, and resizeGridTexture must
     * allocate gridTexture before gridDrawable wraps it.
     */
    private void createLayout() {
        if (depotPanel != null) return;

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
        // depotPanel so the panel draws and hit-tests above it.
        depotOverlay = new Actor();
        depotOverlay.setTouchable(Touchable.enabled);
        depotOverlay.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) { return true; }
            @Override
            public boolean scrolled(InputEvent event, float x, float y, float amountX, float amountY) { return true; }
        });
        depotOverlay.setVisible(false);
        stage.addActor(depotOverlay);

        depotPanel = new Group();
        depotPanel.setVisible(false);
        depotPanel.setTouchable(Touchable.enabled);
        stage.addActor(depotPanel);

        panelImage = new Image(panelPatch);
        depotPanel.addActor(panelImage);

        headerImage2 = new Image(headerPatch);
        depotPanel.addActor(headerImage2);

        infoLabel = new Label(Assets.translate(player.getLanguage(), "id_minimap"),
                new Label.LabelStyle(Assets.font, Color.WHITE));
        infoLabel.setAlignment(Align.center);
        depotPanel.addActor(infoLabel);


        // Initial zoom
        int MINZOOM = 25;
        int MIDZOOM = 40;
        int MAXZOOM = 60;
        // Clamping 40 into 5..60 leaves 40, and the default radius 35 is already inside the range,
        // so only an out-of-range radius is replaced.
        int startZoom = MathUtils.clamp(MIDZOOM, 5, 60);
        if (radius < 5 || radius > 60) radius = startZoom;

        mapGroup = new Group();
        depotPanel.addActor(mapGroup);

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
        cursorImage = new Image(gridDrawable);
        cursorImage.setScaling(Scaling.fill);
        mapGroup.addActor(cursorImage);

        buttonGroup = new Group();
        buttonGroup.setTouchable(Touchable.enabled);
        mapGroup.addActor(buttonGroup);

        final TextureRegionDrawable closeDrawable = createTextureDrawable(Assets.closeTexture);
        closeButton2 = createButton(emptyDrawable, emptyDrawable, closeDrawable);
        closeButton2.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                hideDepotPanel();
            }
        });
        depotPanel.addActor(closeButton2);

        Texture atlasTexture = Assets.iconLook;
        // When Assets.iconLook is null the zoom button gets no icon at all.
        TextureRegion nextRegion = atlasTexture != null ? new TextureRegion(atlasTexture) : null;
        if (nextRegion != null) {
            // Evite le rognage en réduisant légèrement la zone sourcée
            if (nextRegion.getRegionWidth() > 2 && nextRegion.getRegionHeight() > 2) {
                // Trims one pixel from each side, so a 32x32 region becomes 30x30 starting at
                // (1,1). Regions of 2 pixels or less are skipped because they would become empty.
                nextRegion.setRegion(
                        nextRegion.getRegionX() + 1,
                        nextRegion.getRegionY() + 1,
                        nextRegion.getRegionWidth() - 2,
                        nextRegion.getRegionHeight() - 2
                );
            }
        }
        TextureRegionDrawable resetDrawable = nextRegion != null ? new TextureRegionDrawable(nextRegion) : null;
        nextButton = createButton(idleBackground, activeBackground, resetDrawable);
        nextButton.addListener(new ClickListener() {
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
        buttonGroup.addActor(nextButton);


        // A 7x7 image with a one-pixel black border around a 5x5 white square. Nearest filtering
        // keeps its edges sharp when layoutMinimap scales it to 7..12 pixels.
        Pixmap redPixmap = new Pixmap(7, 7, Pixmap.Format.RGBA8888);
        // fond noir opaque, centre carré blanc
        redPixmap.setColor(0f, 0f, 0f, 1f);
        redPixmap.fill();
        redPixmap.setColor(1f, 1f, 1f, 1f);
        redPixmap.fillRectangle(1, 1, 5, 5);
        Texture redTexture = new Texture(redPixmap);
        redTexture.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        redPixmap.dispose();
        bannerImage = new Image(new TextureRegionDrawable(new TextureRegion(redTexture)));
        mapGroup.addActor(bannerImage);

        // Overlay flash pour le curseur de déplacement
        if (flashImage == null) {
            // Faint circle that positionCursor sizes to the movement range around the player.
            flashImage = new Image(createCircleDrawable());
            flashImage.setVisible(false);
            flashImage.setTouchable(Touchable.disabled);
            mapGroup.addActor(flashImage);
            // Sits just above the grid image, below the other actors.
            flashImage.toBack();
            // Sending the grid to the back after the circle leaves the order grid, then circle,
            // then the other actors.
            cursorImage.toBack();
        }

        cursorImage.setTouchable(Touchable.enabled);
        cursorImage.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                // A left press starts what is still treated as a click; clickLocked stays true
                // until the pointer moves more than 8 pixels on either axis.
                if (button == Buttons.LEFT) {
                    dragging = true;
                    clickLocked = true;
                    dragStartX = x;
                    dragStartY = y;
                    return true;
                }

                // A middle press recenters the view on the player's current tile and plane.
                if (button == Buttons.MIDDLE) {
                    activeTab = player.getCurrentZ();
                    centerX = player.getCurrentX();
                    centerY = player.getCurrentY();
                    collectEntries(activeTab);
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
                if (clickLocked && (Math.abs(dx) > 8 || Math.abs(dy) > 8)) {
                    clickLocked = false;
                }
                // The content follows the pointer. With 8 px per tile, dx = -18 gives tilesX =
                // round(2.25) = 2, so centerX rises by 2 and dragStartX shifts by -16, leaving -2
                // px for the next event. Upward drags (positive dy) increase centerY.
                int tilesX = MathUtils.round(-dx / pixelsPerTile);
                int tilesY = MathUtils.round(dy / pixelsPerTile);
                if (tilesX == 0 && tilesY == 0) return;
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
                boolean wasClick = clickLocked;
                clickLocked = false;
                dragging = false;
                if (!wasClick) return; // seulement si pas de drag
                TilePos pos = screenToTile(x, y);
                if (pos == null) return;
                // An out-of-range click is not selected; the view recenters on the player and the
                // range circle flashes instead.
                if (isOutOfRange(pos)) {
                    pulseCursor();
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
    void pulseCursor() {
        if (flashImage == null) return;
        // Reset display for range: re-capture center so grid isn't empty.
        activeTab = player.getCurrentZ();
        centerX = player.getCurrentX();
        centerY = player.getCurrentY();
        collectEntries(activeTab);
        redrawGrid();   // rebuild grid with correct center so tiles appear
        flashImage.clearActions();
        flashImage.setVisible(true);
        flashImage.getColor().a = 0f; // start invisible
        flashImage.addAction(Actions.sequence(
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
        if (depotOverlay == null || depotPanel == null) return;
        depotOverlay.setBounds(0, 0, vw, vh);
        if (!depotPanel.isVisible()) return;

        // Taille finale de 3/4 pour la carte seule
        float padding = 8f;
        float headerHeight = Math.max(28f, player.getPixelSize() * 0.75f);
        float mapSize = Math.max(200f, Math.min(vw * 0.75f - padding * 2f, vh * 0.75f - headerHeight - padding * 3f));
        float panelWidth = mapSize + padding * 2f;
        float panelHeight = mapSize + headerHeight + padding * 3f;
        float panelX = MathUtils.round((vw - panelWidth) * 0.5f);
        float panelY = MathUtils.round((vh - panelHeight) * 0.5f);
        depotPanel.setPosition(panelX, panelY);
        depotPanel.setSize(panelWidth, panelHeight);
        panelImage.setBounds(0, 0, panelWidth, panelHeight);

        float headerY = panelHeight - padding - headerHeight;
        headerImage2.setBounds(padding, headerY, panelWidth - padding * 2f, headerHeight);
        infoLabel.pack();
        infoLabel.setAlignment(Align.center);
        infoLabel.setPosition(
                MathUtils.round(headerImage2.getX() + (headerImage2.getWidth() - infoLabel.getWidth()) * 0.5f),
                MathUtils.round(headerY + (headerHeight - infoLabel.getHeight()) * 0.5f)
        );
        // In the example above closeSize is max(22, 22) = 22, vertically centred in the header and
        // 4 px from its right edge.
        float closeSize = Math.max(22f, headerHeight - 6f);
        closeButton2.setSize(closeSize, closeSize);
        closeButton2.setPosition(
                MathUtils.round(headerImage2.getX() + headerImage2.getWidth() - closeSize - 4f),
                MathUtils.round(headerY + (headerHeight - closeSize) * 0.5f)
        );

        float mapX = padding;
        float mapY = padding;
        mapGroup.setPosition(mapX, mapY);
        mapGroup.setSize(mapSize, mapSize);

        cursorImage.setBounds(0, 0, mapSize, mapSize);

        // The zoom button sits in the map's top-right corner.
        float buttonSize = Math.max(30f, player.getPixelSize() * 0.95f); // 95% of a tile
        float buttonInset = 6f; // distance to the map border
        if (nextButton != null) {
            nextButton.setSize(buttonSize, buttonSize);
            nextButton.setPosition(
                    MathUtils.round((float) mapSize - buttonInset - buttonSize),
                    MathUtils.round((float) mapSize - buttonInset - buttonSize)
            );
        }
        if (bannerImage != null) {
            // With a 488-pixel map at radius 35 a cell is about 6.87 px, so 0.45 of it (3.1) is
            // clamped up to 7.
            float cellPx = mapSize / (radius * 2f + 1f);
            float bsize = MathUtils.clamp(cellPx * 0.45f, 7f, 12f); // taille de la bannière
            bannerImage.setSize(bsize, bsize);
        }

        // z-order par défaut
        panelImage.toBack();
        // The map draws above the panel background, and the header, its label and the buttons draw
        // above the map.
        mapGroup.toFront();
        headerImage2.toFront();
        infoLabel.toFront();
        closeButton2.toFront();
        if (nextButton != null) nextButton.toFront();
        if (bannerImage != null) bannerImage.toFront();
    }

    /**
     * The texture is (radius*2+1)*2 pixels square, so radius 60 gives 242. An unchanged size
     * returns early and keeps the current texture. Otherwise the old texture and pixmap are
     * disposed before being replaced, and gridDrawable's region is updated in place so cursorImage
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
        collectEntries(activeTab);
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
        visibleIds.clear(); visibleLayers.clear(); colorIndices.clear();
        for (Map.Entry<TilePos, Integer> e : knownTiles.entrySet()) {
            TilePos k = e.getKey();
            if (k.getZ() != z) continue;
            int g = k.getX();
            int l = k.getY();
            visibleIds.add(g);
            visibleLayers.add(l);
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
        // Sync activeTab with current player plane if it changed
        int planeZ = player.getCurrentZ();
        if (planeZ != activeTab) {
            activeTab = planeZ;
            centerX = player.getCurrentX();
            centerY = player.getCurrentY();
            collectEntries(activeTab);
        }
        // The second call is a cache hit unless the plane or the dirty flag changed.
        collectEntries(activeTab);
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
        for (int i = 0; i < visibleIds.size; i++) {
            int globalX = visibleIds.get(i);
            int layer = visibleLayers.get(i);
            int ci = colorIndices.get(i);

            int wx = globalX - startX;
            int wy = layer - startY;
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
        if (bannerImage != null && mapGroup != null) {
            float w = mapGroup.getWidth();
            if (w > 1f) {
                // The banner is centred on the player's cell and hidden when the player is outside
                // the view. Before layout (width 1 or less) it is left as it was.
                int plx = player.getCurrentX() - startX;
                int ply = player.getCurrentY() - startY;
                if (plx >= 0 && plx < viewW && ply >= 0 && ply < viewH) {
                    bannerImage.setVisible(true);
                    int viewHFlip = viewH - 1 - ply;
                    float cellPx = w / viewW;
                    float bx = plx * cellPx;
                    float by = viewHFlip * cellPx;
                    float bw = bannerImage.getWidth();
                    bannerImage.setPosition((float) Math.floor(bx + cellPx * 0.5f - bw * 0.5f), (float) Math.floor(by + cellPx * 0.5f - bw * 0.5f));
                    bannerImage.toFront();
                } else {
                    bannerImage.setVisible(false);
                }
            }
        }
        positionCursor(startX, startY, viewW, viewH);
    }

    /**
     * Centres a circle of radius rangeLimit cells on the player's cell, so 8 px cells and a limit
     * of 30 give a 480-pixel circle. The circle is hidden when the player is outside the view. The
     * z-order is reset on every call so the circle stays just above the grid and the banner on
     * top.
     */
    private void positionCursor(int startX, int startY, int viewW, int viewH) {
        if (flashImage == null || mapGroup == null) return;
        float w = mapGroup.getWidth();
        if (w <= 1f) return;

        float cellPx = w / viewW;
        int px = player.getCurrentX() - startX;
        int py = player.getCurrentY() - startY;
        if (py < 0 || py >= viewH || px < 0 || px >= viewW) {
            flashImage.setVisible(false);
            return;
        }

        int viewHFlip = viewH - 1 - py;
        float flx = px * cellPx;
        float fly = viewHFlip * cellPx;
        float fcx = flx + cellPx * 0.5f;
        float fcy = fly + cellPx * 0.5f;

        // Cercle rayon = rangeLimit cases (diamètre = 2*rangeLimit*cellPx)
        float fr = rangeLimit * cellPx;
        flashImage.setSize(fr * 2f, fr * 2f);
        flashImage.setPosition(MathUtils.floor(fcx - fr), MathUtils.floor(fcy - fr));
        flashImage.toBack();
        cursorImage.toBack();
        if (bannerImage != null) bannerImage.toFront();
    }

    private TilePos highlightTarget = null;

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
    private void drawSelectionOnOverlay(int centerTileX, int centerTileY, int layer) {
        if (highlightTarget == null) return;
        if (highlightTarget.getZ() != layer) return;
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
        if (highlightTarget.getZ() != activeTab) return;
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

}
