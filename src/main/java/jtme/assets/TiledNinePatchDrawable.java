/*
 * Draws a scene2d Drawable from a whole texture cut into nine parts. The four corners are drawn at
 * their texture size and the four edges are stretched to fill the space between them. The center
 * is repeated at its natural size, with cropped tiles at the far end of each axis (greatest x and
 * greatest y). The constructor cuts the nine regions once from the patch insets. draw only does
 * layout math and batch calls, and it reuses one scratch region for every partial tile.
 */
package jtme.assets;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;

/**
 * Nine-patch drawable that tiles its center patch instead of scaling it.
 */
public class TiledNinePatchDrawable implements Drawable {

    /**
     * The constructor sets this texture's wrap mode to Repeat on both axes, which changes it for
     * every other user of the same Texture object.
     */
    public final Texture texture;
    /**
     * Insets in texture pixels. draw also uses them unchanged as on-screen sizes, so one texture
     * pixel becomes one drawing unit.
     */
    private final int patchLeft;
    private final int patchRight;
    private final int patchTop;
    private final int patchBottom;

    private final TextureRegion bottomLeftRegion;
    private final TextureRegion bottomRightRegion;
    private final TextureRegion topLeftRegion;
    private final TextureRegion topRightRegion;
    private final TextureRegion bottomCenterRegion;
    private final TextureRegion topCenterRegion;
    private final TextureRegion middleLeftRegion;
    private final TextureRegion middleRightRegion;
    private final TextureRegion middleCenterRegion;
    // The part of the center that fits a last, partial column or row: cropped, not squeezed.
    private final TextureRegion partialCenterRegion = new TextureRegion();

    /**
     * These start equal to the patch sizes. The setters only change what the getters report,
     * because draw lays everything out from the patch fields.
     */
    private float leftWidth;
    private float rightWidth;
    private float topHeight;
    private float bottomHeight;
    private float minWidth;
    private float minHeight;

    public TiledNinePatchDrawable(Texture texture, int patchLeft, int patchRight, int patchTop, int patchBottom) {
        this.texture = texture;
        this.patchLeft = patchLeft;
        this.patchRight = patchRight;
        this.patchTop = patchTop;
        this.patchBottom = patchBottom;

        texture.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.Repeat);

        // Regions are cut in texture pixels. The texture must be wider than patchLeft + patchRight
        // and taller than patchTop + patchBottom, or the edge and center regions get zero or
        // negative size. Example: a 32x32 texture with 8 on every side gives a 16x16 center at (8,
        // 8).
        int w = texture.getWidth();
        int h = texture.getHeight();

        bottomLeftRegion = new TextureRegion(texture, 0, h - patchBottom, patchLeft, patchBottom);
        bottomRightRegion = new TextureRegion(texture, w - patchRight, h - patchBottom, patchRight, patchBottom);
        topLeftRegion = new TextureRegion(texture, 0, 0, patchLeft, patchTop);
        topRightRegion = new TextureRegion(texture, w - patchRight, 0, patchRight, patchTop);
        bottomCenterRegion = new TextureRegion(texture, patchLeft, h - patchBottom, w - patchLeft - patchRight, patchBottom);
        topCenterRegion = new TextureRegion(texture, patchLeft, 0, w - patchLeft - patchRight, patchTop);
        middleLeftRegion = new TextureRegion(texture, 0, patchTop, patchLeft, h - patchTop - patchBottom);
        middleRightRegion = new TextureRegion(texture, w - patchRight, patchTop, patchRight, h - patchTop - patchBottom);
        middleCenterRegion = new TextureRegion(texture, patchLeft, patchTop, w - patchLeft - patchRight, h - patchTop - patchBottom);

        leftWidth = patchLeft;
        rightWidth = patchRight;
        topHeight = patchTop;
        bottomHeight = patchBottom;
        minWidth = patchLeft + patchRight;
        minHeight = patchTop + patchBottom;
    }

    @Override public float getLeftWidth() { return leftWidth; }
    @Override public void setLeftWidth(float width) { leftWidth = width; }
    @Override public float getRightWidth() { return rightWidth; }
    @Override public void setRightWidth(float width) { rightWidth = width; }
    @Override public float getTopHeight() { return topHeight; }
    @Override public void setTopHeight(float height) { topHeight = height; }
    @Override public float getBottomHeight() { return bottomHeight; }
    @Override public void setBottomHeight(float height) { bottomHeight = height; }
    @Override public float getMinWidth() { return minWidth; }
    @Override public void setMinWidth(float width) { minWidth = width; }
    @Override public float getMinHeight() { return minHeight; }
    @Override public void setMinHeight(float height) { minHeight = height; }

    @Override
    public void draw(Batch batch, float x, float y, float width, float height) {
        // Corners always keep their exact patch size. If width is below patchLeft + patchRight,
        // they overlap instead of shrinking.
        batch.draw(bottomLeftRegion, x, y, patchLeft, patchBottom);
        batch.draw(bottomRightRegion, x + width - patchRight, y, patchRight, patchBottom);
        batch.draw(topLeftRegion, x, y + height - patchTop, patchLeft, patchTop);
        batch.draw(topRightRegion, x + width - patchRight, y + height - patchTop, patchRight, patchTop);

        // Example: width 100 with insets 8 and 8 gives 84. The top and bottom edge strips are
        // stretched to this length, not tiled.
        float horizontalWidth = width - patchLeft - patchRight;
        batch.draw(bottomCenterRegion, x + patchLeft, y, horizontalWidth, patchBottom);
        batch.draw(topCenterRegion, x + patchLeft, y + height - patchTop, horizontalWidth, patchTop);

        float verticalHeight = height - patchTop - patchBottom;
        batch.draw(middleLeftRegion, x, y + patchBottom, patchLeft, verticalHeight);
        batch.draw(middleRightRegion, x + width - patchRight, y + patchBottom, patchRight, verticalHeight);

        // One tile is the center region at 1:1 size. In the 32x32 example it is 16x16.
        int tileWidth = middleCenterRegion.getRegionWidth();
        int tileHeight = middleCenterRegion.getRegionHeight();
        // Example: 84 / 16 gives 5 full tiles and 84 % 16 leaves 4. The int casts drop fractions,
        // so 84.5 still leaves 4 and the last half unit stays uncovered. A negative span gives 0
        // tiles and a remainder of 0 or less, so no center is drawn.
        int tilesX = (int) (horizontalWidth / tileWidth);
        int remainderX = (int) (horizontalWidth % tileWidth);
        int tilesY = (int) (verticalHeight / tileHeight);
        int remainderY = (int) (verticalHeight % tileHeight);

        float startX = x + patchLeft;
        float startY = y + patchBottom;
        // Rows are filled from startY upward. Each row gets its full tiles and then, if needed,
        // one cropped tile at its end.
        for (int row = 0; row < tilesY; row++) {
            float drawY = startY + row * tileHeight;
            for (int column = 0; column < tilesX; column++) {
                batch.draw(middleCenterRegion, startX + column * tileWidth, drawY, tileWidth, tileHeight);
            }
            if (remainderX > 0) {
                // The crop is relative to the center region and starts at its top-left texture
                // corner. It keeps the first remainderX columns and draws them at 1:1, so the tile
                // is cut rather than squeezed. Continuing the example, a 4x16 piece goes at startX
                // + 80.
                partialCenterRegion.setRegion(middleCenterRegion, 0, 0, remainderX, tileHeight);
                batch.draw(partialCenterRegion, startX + tilesX * tileWidth, drawY, remainderX, tileHeight);
            }
        }

        // The last, short row lies above the full rows. The shared region is first set to a
        // full-width, remainderY-tall crop for every column. It is then overwritten for the corner
        // piece, so the column loop must finish before that reset.
        if (remainderY > 0) {
            float drawY = startY + tilesY * tileHeight;
            partialCenterRegion.setRegion(middleCenterRegion, 0, 0, tileWidth, remainderY);
            for (int column = 0; column < tilesX; column++) {
                batch.draw(partialCenterRegion, startX + column * tileWidth, drawY, tileWidth, remainderY);
            }
            if (remainderX > 0) {
                // The corner piece exists only when both remainders are positive. In the example
                // with a 4-unit vertical remainder it is a 4x4 crop.
                partialCenterRegion.setRegion(middleCenterRegion, 0, 0, remainderX, remainderY);
                batch.draw(partialCenterRegion, startX + tilesX * tileWidth, drawY, remainderX, remainderY);
            }
        }
    }
}
