/*
 * Draws one still, front-facing portrait of a character, either as a mob look or as a stack of
 * dyed outfit layers, and can bake that picture into a texture. setAppearance only stores look and
 * dye values in fields, and draw reads them on every call with the frame time fixed at 0. For a
 * mob look, draw shows the mob frame, its optional additive light and an optional sub-outfit with
 * its own light, then returns. Otherwise it gathers body, skin and hair pieces from the shared
 * static loaders in Assets, sorts them by a per-direction layer order, tints each with its dye and
 * puts the sub-outfit on top. renderToTexture runs draw into an offscreen framebuffer with its own
 * SpriteBatch.
 */
package jtme.client;

import app.AnimatedFrames;
import app.Assets;
import app.FrameAnimation;
import app.GameSettings;
import app.LayoutUtils;
import app.Mob;
import app.OutfitAnimations;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Actor that draws a player's outfit layers, or a mob look, as a portrait icon. */
public class PlayerIconActor extends Actor {

    /**
     * When LayoutUtils.isMobLook accepts this value, it is the mob loader key and no outfit layers
     * are drawn.
     */
    private int lookType;
    /**
     * 0 and 1 both mean no sub-outfit. Any other value is mapped by LayoutUtils.toPairIndex, where
     * -1 also means none.
     */
    private int subOutfitFlag;

    // Layer IDs
    public int hairId;
    public int skinId;
    public int bodyId;
    public int miscId;

    // Dye colors (packed RGB ints)
    public int hairColor;
    public int skinColor;
    public int bodyColorOne;
    public int bodyColorTwo;
    public int miscColor;

    private final GameSettings settings;

    /**
     * The actor starts as a square of the configured pixel size, which is the same size
     * renderToTexture gives its framebuffer.
     */
    public PlayerIconActor(GameSettings settings) {
        this.settings = settings;
        this.lookType = 0;
        this.subOutfitFlag = 0;
        this.hairId = 0; this.skinId = 0; this.bodyId = 0; this.miscId = 0;
        this.hairColor = 0; this.skinColor = 0; this.bodyColorOne = 0; this.bodyColorTwo = 0; this.miscColor = 0;
        float size = settings.getPixelSize();
        setSize(size, size);
    }

    /**
     * Note the parameter order: subOutfitFlag comes before lookType. Nothing is cached, so the
     * next draw shows the new values.
     */
    public void setAppearance(int subOutfitFlag, int lookType,
                              int hairId, int skinId, int bodyId, int miscId,
                              int hairColor, int skinColor, int bodyColorOne, int bodyColorTwo, int miscColor) {
        this.subOutfitFlag = subOutfitFlag;
        this.lookType = lookType;
        this.hairId = hairId;
        this.skinId = skinId;
        this.bodyId = bodyId;
        this.miscId = miscId;
        this.hairColor = hairColor;
        this.skinColor = skinColor;
        this.bodyColorOne = bodyColorOne;
        this.bodyColorTwo = bodyColorTwo;
        this.miscColor = miscColor;
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        // Any Batch that is not a SpriteBatch draws nothing.
        if (!(batch instanceof SpriteBatch)) return;
        SpriteBatch spriteBatch = (SpriteBatch) batch;
        // Time 0 and the front direction pick the first frame facing front for every animation
        // below, so the icon never animates.
        final float time = 0f;
        final int dir = OutfitAnimations.FRONT; // default
        float drawX = getX();
        float drawY = getY();

        if (LayoutUtils.isMobLook(lookType)) {
            Mob mob = Assets.mobLoader.getMob(lookType);
            if (mob == null) return;
            TextureRegion region = mob.getFrame(dir, time);
            Vector2 offset = mob.getOffset(dir, time);
            if (region == null) return;
            float ox = drawX + offset.x;
            float oy = drawY + offset.y;
            // The negative height flips the frame vertically. Starting at oy plus the region
            // height keeps the flipped image in the box from oy to oy + height. Rounding snaps it
            // to whole pixels.
            spriteBatch.draw(region,
                    com.badlogic.gdx.math.MathUtils.round(ox),
                    com.badlogic.gdx.math.MathUtils.round(oy + region.getRegionHeight()),
                    region.getRegionWidth(),
                    -region.getRegionHeight());

            // The light belongs to the front-facing animation, and only ids above zero fetch one.
            Mob.Animation2 anim = mob.animations.get(dir);
            if (anim != null && anim.getLightId() > 0) {
                FrameAnimation lightFrames = Assets.lightLoader.getLight(anim.getLightId());
                if (lightFrames != null) {
                    TextureRegion lr = lightFrames.getFrame(time);
                    Vector2 lo = lightFrames.getOffset(time);
                    float tileSize = settings.getPixelSize();
                    // The light is shifted back by half a pixel size to center it. Example: with
                    // size 32, it moves 16 units left and 16 down from the offset.
                    float lx = drawX + lo.x - tileSize / 2.0f;
                    float ly = drawY + lo.y - tileSize / 2.0f;
                    // The flush draws the sprites already queued under normal blending. After
                    // that, (SRC_ALPHA, ONE) adds the light's color onto what lies below instead
                    // of covering it.
                    spriteBatch.flush();
                    com.badlogic.gdx.Gdx.gl.glEnable(com.badlogic.gdx.graphics.GL20.GL_BLEND);
                    spriteBatch.setBlendFunction(com.badlogic.gdx.graphics.GL20.GL_SRC_ALPHA, com.badlogic.gdx.graphics.GL20.GL_ONE);
                    spriteBatch.setColor(anim.getLightColor());
                    // Unlike the mob frame, the light is drawn upright with positive height,
                    // tinted by the animation's light color.
                    spriteBatch.draw(lr,
                            com.badlogic.gdx.math.MathUtils.round(lx),
                            com.badlogic.gdx.math.MathUtils.round(ly),
                            lr.getRegionWidth(),
                            lr.getRegionHeight());
                    spriteBatch.setColor(com.badlogic.gdx.graphics.Color.WHITE);
                    // Back to normal alpha blending for what is drawn next.
                    spriteBatch.setBlendFunction(com.badlogic.gdx.graphics.GL20.GL_SRC_ALPHA, com.badlogic.gdx.graphics.GL20.GL_ONE_MINUS_SRC_ALPHA);
                    com.badlogic.gdx.Gdx.gl.glDisable(com.badlogic.gdx.graphics.GL20.GL_BLEND);
                }
            }

            if (subOutfitFlag != 0 && subOutfitFlag != 1) {
                int idx = LayoutUtils.toPairIndex(subOutfitFlag);
                if (idx != -1) {
                    AnimatedFrames subframes = Assets.suboutfitLoader.getSubOutfit(idx);
                    if (subframes != null) {
                        TextureRegion sr = subframes.getFrame(time);
                        Vector2 so = subframes.getOffset(time);
                        if (sr != null) {
                            float sx = drawX + so.x;
                            float sy = drawY + so.y;
                            // The sub-outfit frame gets the same vertical flip as the mob frame.
                            spriteBatch.draw(sr,
                                    com.badlogic.gdx.math.MathUtils.round(sx),
                                    com.badlogic.gdx.math.MathUtils.round(sy + sr.getRegionHeight()),
                                    sr.getRegionWidth(),
                                    -sr.getRegionHeight());
                            // The getLightId() value is used as the light loader key. Zero or
                            // below means no light.
                            if (subframes.getLightId() > 0) {
                                FrameAnimation lf = Assets.lightLoader.getLight(subframes.getLightId());
                                if (lf != null) {
                                    TextureRegion lr = lf.getFrame(time);
                                    Vector2 lo = lf.getOffset(time);
                                    float tileSize = settings.getPixelSize();
                                    float lx = drawX + lo.x - tileSize / 2.0f;
                                    float ly = drawY + lo.y - tileSize / 2.0f;
                                    spriteBatch.flush();
                                    com.badlogic.gdx.Gdx.gl.glEnable(com.badlogic.gdx.graphics.GL20.GL_BLEND);
                                    spriteBatch.setBlendFunction(com.badlogic.gdx.graphics.GL20.GL_SRC_ALPHA, com.badlogic.gdx.graphics.GL20.GL_ONE);
                                    spriteBatch.setColor(subframes.getTint());
                                    // This form draws the light at the region's own width and
                                    // height.
                                    spriteBatch.draw(lr,
                                            com.badlogic.gdx.math.MathUtils.round(lx),
                                            com.badlogic.gdx.math.MathUtils.round(ly));
                                    spriteBatch.setColor(com.badlogic.gdx.graphics.Color.WHITE);
                                    // Back to normal alpha blending for what is drawn next.
                                    spriteBatch.setBlendFunction(com.badlogic.gdx.graphics.GL20.GL_SRC_ALPHA, com.badlogic.gdx.graphics.GL20.GL_ONE_MINUS_SRC_ALPHA);
                                    com.badlogic.gdx.Gdx.gl.glDisable(com.badlogic.gdx.graphics.GL20.GL_BLEND);
                                }
                            }
                        }
                    }
                }
            }
            // Mob looks stop here, so neither the outfit layers nor the sub-outfit block at the
            // end is drawn for them.
            return;
        }

        // The order array lists sort keys from bottom to top for the front direction.
        int[] order = layerOrder(dir);

        // One textured piece, with its sort key, dye selector and the layer it came from.
        class LayerPart {
            final TextureRegion region;
            final Vector2 offset;
            final int orderId;
            final int colorId;
            final int stableIndex;
            LayerPart(TextureRegion region,
                      Vector2 offset,
                      int orderId,
                      int colorId,
                      int stableIndex) {
                this.region = region;
                this.offset = offset;
                this.orderId = orderId;
                this.colorId = colorId;
                this.stableIndex = stableIndex;
            }
            /**
             * Returns the key's position in order. Keys that are not listed get order.length + 1,
             * which is 9 for an 8-entry array, so they are drawn after every listed key.
             */
            int orderIndex(int[] order) {
                for (int i = 0; i < order.length; i++) {
                    if (order[i] == orderId) return i;
                }
                return order.length + 1;
            }
        }

        List<LayerPart> parts = new ArrayList<>();
        // Body pieces get stableIndex 0, so they go under skin and hair pieces that share a sort
        // key.
        if (bodyId != 0) {
            OutfitAnimations body = Assets.outfitLoader.getOutfit(bodyId);
            if (body != null && body.hasAnimation(dir)) {
                OutfitAnimations.Animation2 a = body.animations.get(dir);
                TextureRegion[] regions = a.getRegions(time);
                Vector2[] offsets = a.getOffsets(time);
                int[] modes = a.getModes(time);
                int[] ids = a.getIds(time);
                for (int i = 0; i < regions.length; i++) {
                    if (regions[i] != null) {
                        // The mode value becomes the sort key and the id value selects the dye.
                        // offsets, modes and ids are read at the same index as regions, so they
                        // must be at least as long. Null regions are skipped.
                        parts.add(new LayerPart(regions[i], offsets[i], modes[i], ids[i], 0));
                    }
                }
            }
        }
        // Skin pieces get stableIndex 1.
        if (skinId != 0) {
            OutfitAnimations skin = Assets.outfitLoader.getOutfit(skinId);
            if (skin != null && skin.hasAnimation(dir)) {
                OutfitAnimations.Animation2 a = skin.animations.get(dir);
                TextureRegion[] regions = a.getRegions(time);
                Vector2[] offsets = a.getOffsets(time);
                int[] modes = a.getModes(time);
                int[] ids = a.getIds(time);
                for (int i = 0; i < regions.length; i++) {
                    if (regions[i] != null) {
                        parts.add(new LayerPart(regions[i], offsets[i], modes[i], ids[i], 1));
                    }
                }
            }
        }
        // Hair pieces get stableIndex 2, so they go above body and skin pieces with the same sort
        // key.
        if (hairId != 0) {
            OutfitAnimations hair = Assets.outfitLoader.getOutfit(hairId);
            if (hair != null && hair.hasAnimation(dir)) {
                OutfitAnimations.Animation2 a = hair.animations.get(dir);
                TextureRegion[] regions = a.getRegions(time);
                Vector2[] offsets = a.getOffsets(time);
                int[] modes = a.getModes(time);
                int[] ids = a.getIds(time);
                for (int i = 0; i < regions.length; i++) {
                    if (regions[i] != null) {
                        parts.add(new LayerPart(regions[i], offsets[i], modes[i], ids[i], 2));
                    }
                }
            }
        }

        // Pieces are sorted by position in order, then by source layer. List.sort is stable, so
        // pieces equal on both keys keep their frame-array order. Example: a body piece and a hair
        // piece both with key 3 draw body first and hair over it.
        parts.sort(new Comparator<LayerPart>() {
            private int compareLayers(LayerPart a, LayerPart b) {
                int ao = a.orderIndex(order);
                int bo = b.orderIndex(order);
                if (ao != bo) return Integer.compare(ao, bo);
                return Integer.compare(a.stableIndex, b.stableIndex);
            }

            @Override
            public int compare(LayerPart left, LayerPart right) {
                return compareLayers(left, right);
            }
        });

        for (LayerPart part : parts) {
            // Dye 1 is skin, 2 hair, 3 the first body color and 4 the second. Any other value
            // draws untinted white. The batch color multiplies the texture's colors.
            switch (part.colorId) {
                case 1:
                    // Example: 0xFF8000 becomes (1.0, about 0.502, 0.0). Alpha is always 1 here.
                    spriteBatch.setColor(((skinColor >> 16) & 0xFF) / 255f,
                            ((skinColor >> 8) & 0xFF) / 255f,
                            (skinColor & 0xFF) / 255f, 1f);
                    break;
                case 2:
                    spriteBatch.setColor(((hairColor >> 16) & 0xFF) / 255f,
                            ((hairColor >> 8) & 0xFF) / 255f,
                            (hairColor & 0xFF) / 255f, 1f);
                    break;
                case 3:
                    spriteBatch.setColor(((bodyColorOne >> 16) & 0xFF) / 255f,
                            ((bodyColorOne >> 8) & 0xFF) / 255f,
                            (bodyColorOne & 0xFF) / 255f, 1f);
                    break;
                case 4:
                    spriteBatch.setColor(((bodyColorTwo >> 16) & 0xFF) / 255f,
                            ((bodyColorTwo >> 8) & 0xFF) / 255f,
                            (bodyColorTwo & 0xFF) / 255f, 1f);
                    break;
                default:
                    spriteBatch.setColor(Color.WHITE);
                    break;
            }
            float ox = drawX + part.offset.x;
            float oy = drawY + part.offset.y;
            // Each layer piece gets the same vertical flip and pixel rounding as the mob frame.
            spriteBatch.draw(part.region,
                    com.badlogic.gdx.math.MathUtils.round(ox),
                    com.badlogic.gdx.math.MathUtils.round(oy + part.region.getRegionHeight()),
                    part.region.getRegionWidth(),
                    -part.region.getRegionHeight());
        }
        // Resetting to white keeps the sub-outfit, and whatever the batch draws next, from taking
        // the last dye.
        spriteBatch.setColor(com.badlogic.gdx.graphics.Color.WHITE);

        // This is drawn after all layers, so the sub-outfit sits on top. It repeats the mob
        // branch's flip and additive light steps.
        if (subOutfitFlag != 0 && subOutfitFlag != 1) {
            int idx = LayoutUtils.toPairIndex(subOutfitFlag);
            if (idx != -1) {
                AnimatedFrames subframes = Assets.suboutfitLoader.getSubOutfit(idx);
                if (subframes != null) {
                    TextureRegion sr = subframes.getFrame(time);
                    Vector2 so = subframes.getOffset(time);
                    if (sr != null) {
                        float sx = drawX + so.x;
                        float sy = drawY + so.y;
                        spriteBatch.draw(sr,
                                com.badlogic.gdx.math.MathUtils.round(sx),
                                com.badlogic.gdx.math.MathUtils.round(sy + sr.getRegionHeight()),
                                sr.getRegionWidth(),
                                -sr.getRegionHeight());
                        if (subframes.getLightId() > 0) {
                            FrameAnimation lf = Assets.lightLoader.getLight(subframes.getLightId());
                            if (lf != null) {
                                TextureRegion lr = lf.getFrame(time);
                                Vector2 lo = lf.getOffset(time);
                                float lx = drawX + lo.x - settings.getPixelSize() / 2.0f;
                                float ly = drawY + lo.y - settings.getPixelSize() / 2.0f;
                                spriteBatch.flush();
                                com.badlogic.gdx.Gdx.gl.glEnable(com.badlogic.gdx.graphics.GL20.GL_BLEND);
                                spriteBatch.setBlendFunction(com.badlogic.gdx.graphics.GL20.GL_SRC_ALPHA, com.badlogic.gdx.graphics.GL20.GL_ONE);
                                spriteBatch.setColor(subframes.getTint());
                                spriteBatch.draw(lr,
                                        com.badlogic.gdx.math.MathUtils.round(lx),
                                        com.badlogic.gdx.math.MathUtils.round(ly));
                                spriteBatch.setColor(com.badlogic.gdx.graphics.Color.WHITE);
                                // Back to normal alpha blending for what is drawn next.
                                spriteBatch.setBlendFunction(com.badlogic.gdx.graphics.GL20.GL_SRC_ALPHA, com.badlogic.gdx.graphics.GL20.GL_ONE_MINUS_SRC_ALPHA);
                                com.badlogic.gdx.Gdx.gl.glDisable(com.badlogic.gdx.graphics.GL20.GL_BLEND);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Each call builds a new framebuffer and SpriteBatch and must run on the thread that owns the
     * GL context. The caller owns the returned texture and has to dispose it.
     */
    public Texture renderToTexture() {
        int width = settings.getPixelSize();
        int height = settings.getPixelSize();

        FrameBuffer fbo = new FrameBuffer(
            com.badlogic.gdx.graphics.Pixmap.Format.RGBA8888,
            width,
            height,
            false
        );

        fbo.begin();
        // Clearing to transparent black leaves every pixel that no sprite covers at alpha 0.
        com.badlogic.gdx.Gdx.gl.glClearColor(0, 0, 0, 0);
        com.badlogic.gdx.Gdx.gl.glClear(com.badlogic.gdx.graphics.GL20.GL_COLOR_BUFFER_BIT);

        OrthographicCamera camera = new OrthographicCamera(width, height);
        // A y-up camera maps one unit to one framebuffer pixel.
        camera.setToOrtho(false, width, height);
        camera.update();

        SpriteBatch batch = new SpriteBatch();
        batch.setProjectionMatrix(camera.combined);
        batch.begin();

        // This centers the actor in the framebuffer. At the default size it lands at (0, 0), and a
        // 24-unit actor in a 32-pixel buffer lands at (4, 4). The actor's position is changed and
        // not restored.
        setPosition(width / 2f - getWidth() / 2f, height / 2f - getHeight() / 2f);

        draw(batch, 1f);

        // end() flushes the queued sprites into the framebuffer before the pixels are read.
        batch.end();

        // The read happens while the framebuffer is still bound, which is why it comes before
        // fbo.end().
        com.badlogic.gdx.graphics.Pixmap pixmap = com.badlogic.gdx.graphics.Pixmap.createFromFrameBuffer(0, 0, width, height);
        // The texture takes its pixels from the pixmap when it is created, so the pixmap can be
        // disposed right away.
        Texture texture = new Texture(pixmap);
        pixmap.dispose();

        fbo.end();

        // Only the returned texture outlives this call.
        batch.dispose();
        fbo.dispose();

        return texture;
    }

    /**
     * Each call returns a new array of sort keys, bottom layer first. Switching on the string form
     * of dir matches the same values as switching on the int.
     */
    private static int[] layerOrder(int dir) {
        switch (String.valueOf(dir)) {
            case "5":
            case "9":
            case "13":
                // This group puts key 4 at the bottom and key 5 at the top. The next group swaps
                // the two, and the default puts both above every other key, 4 before 5.
                return new int[] { 4, 3, 0, 6, 8, 9, 2, 5 };
            case "4":
            case "8":
            case "12":
            case "2":
            case "6":
                return new int[] { 5, 3, 0, 6, 8, 9, 2, 4 };
            default:
                return new int[] { 3, 0, 6, 8, 9, 2, 4, 5 };
        }
    }
}
