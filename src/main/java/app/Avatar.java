package app;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Align;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Animated entity sprite. Position is tile based; rendering uses
 * pixel offsets inside SpriteBatch coordinates.
 */
public class Avatar {

    // ================= Core =================
    public final int uid;
    private TilePos position;

    private float drawX, drawY;

    // ================= Movement =================
    private float moveStartX, moveStartY;
    private float moveTargetX, moveTargetY;
    private float moveProgress;
    private float moveDuration;
    private boolean moving;

    private int moveDx, moveDy;

    // ================= Animation =================
    private int baseAnim;
    // Current animation being played (animation id)
    private int currentAnim;
    private float animTime;

    private int tag = 0; // icon shown above the name

    // ================= Entity =================
    private final int type;
    private final int subOutfitFlag;

    // ================= Appearance =================
    private int mobId;

    // Appearance layers (outfit IDs)
    private int hair, skin, body, misc;

    // Tint colors (0xRRGGBB)
    private int hairColor, skinColor;
    private int bodyColorOne, bodyColorTwo;
    private int miscColor;

    // Stack count, shown next to the name in debug mode
    private int stackCount = 0;

    // Direction overlay sub-outfit; null when the flag maps to none.
    private AnimatedFrames subOutfit = null;

    private String name;
    private boolean visible = true;
    private boolean blending = false;

    private float blendDuration = 0.4f; // seconds
    private float blendTime = 0f;

    // ================= Speed =================
    private static final float SPEECH_DURATION = 8f; // seconds to show speech before auto-clearing
    private static final float BASE_DURATION = 700f;
    private int stepDurationMs = 700;
    private float speed = 1.0f;

    // ================= Bar =================
    private boolean singleBar = false;
    private boolean doubleBar = false;
    private float barValue = 1f;
    private float secondBarValue = 1f;
    private boolean tripleBar = false;
    private float thirdBarValue = 0f;
    private int markValue = -1;
    // ================= Icon =================
    private boolean showIcon = false;
    private TintedAnimation icon = null;
    // ================= Rendering Buffers =================
    private static final List<DrawPart> drawParts = new ArrayList<>(16);
    private static final Matrix4 textMatrix = new Matrix4();
    private static final Matrix4 savedProjection = new Matrix4();
    private static final GlyphLayout glyphLayout = new GlyphLayout();
    private static final Comparator<DrawPart> LAYER_ORDER = new Comparator<DrawPart>() {
        @Override
        public int compare(DrawPart a, DrawPart b) {
            // draw-order index first, outfit layer breaks ties
            if (a.order != b.order) {
                return Integer.compare(a.order, b.order);
            }

            return Integer.compare(a.layer, b.layer);
        }
    };

    public void setShowIcon(boolean show) {
        this.showIcon = show;
        if (show && this.icon == null) {
            // The icon is fetched once on first show and reused; hiding it does not release it.
            this.icon = Assets.iconLoader.getIcon(STATUS_ICON_ID);
        }
    }

    public Avatar(
            int uid,
            int mobId,
            String name,
            int type,
            int animIndex,
            TilePos position,
            float pixelSize,
            int subOutfitFlag,
            int hair,
            int skin,
            int body,
            int misc,
            int hairColor,
            int skinColor,
            int bodyColorOne,
            int bodyColorTwo,
            int miscColor,
            int stackCount,
            int tag) {
        this.uid = uid;
        this.mobId = mobId;
        this.name = name;
        this.type = type;
        this.subOutfitFlag = subOutfitFlag;

        // store appearance
        this.hair = hair;
        this.skin = skin;
        this.body = body;
        this.misc = misc;
        this.hairColor = hairColor;
        this.skinColor = skinColor;
        this.bodyColorOne = bodyColorOne;
        this.bodyColorTwo = bodyColorTwo;
        this.miscColor = miscColor;
        this.stackCount = stackCount;
        this.tag = tag;

        this.position = position;

        this.baseAnim = mapAnim(animIndex);
        this.currentAnim = baseAnim;
        this.animTime = 0f;

        // Tile to pixel: tile (3, 5) at pixelSize 32 starts at (96, 160).
        this.drawX = position.getX() * pixelSize;
        this.drawY = position.getY() * pixelSize;

        this.moving = false;

        // Flags 0 and 1 mean no direction overlay.
        if (subOutfitFlag != 0 && subOutfitFlag != 1) {
            setSubOutfit(subOutfitFlag);
        }
    }

    // Returns the playback duration of a mob animation so startMove can calculate
    // how fast to play it given the actual move time.
    private float lookupDuration(int anim) {
        // For mob ids passing LayoutUtils.isMobLook, the mob's own animation gives the duration.
        // Otherwise body, skin and then hair outfits are checked in that order, with 0.4 s as the
        // fallback.
        if (LayoutUtils.isMobLook(this.mobId)) {
            Mob mob = Assets.mobLoader.getMob(this.mobId);
            if (mob != null) {
                Mob.Animation2 mobAnim = mob.animations.get(anim);
                if (mobAnim != null)
                    return mobAnim.getTotalDuration();
            }
            return 0.4f;
        }
        OutfitAnimations body = (this.body != 0) ? Assets.outfitLoader.getOutfit(this.body) : null;
        if (body != null && body.animations.containsKey(anim))
            return body.animations.get(anim).getTotalDuration();
        OutfitAnimations skin = (this.skin != 0) ? Assets.outfitLoader.getOutfit(this.skin) : null;
        if (skin != null && skin.animations.containsKey(anim))
            return skin.animations.get(anim).getTotalDuration();
        OutfitAnimations hair = (this.hair != 0) ? Assets.outfitLoader.getOutfit(this.hair) : null;
        if (hair != null && hair.animations.containsKey(anim))
            return hair.animations.get(anim).getTotalDuration();
        return 0.4f;
    }

    private void updateSpeed(int anim, float moveDuration) {
        float animDur = lookupDuration(anim);
        if (moveDuration <= 0 || animDur <= 0) {
            this.speed = 1f;
            return;
        }
        // Scales playback so one full animation cycle spans the move; a 0.6 s animation over a 0.3
        // s move gives speed 2. Zero or negative durations fall back to 1 to avoid dividing by
        // zero.
        this.speed = 1.0f * animDur / moveDuration;
    }

    public void setSingleBar(float health) {
        barValue = MathUtils.clamp(health, 0f, 1f);
        singleBar = true;
        doubleBar = false;
        tripleBar = false;
    }

    /**
     * Show two stacked bars: green (healthFraction) and blue (manaFraction).
     * Both fractions are 0–1. Clears any existing single or triple bar.
     */
    public void setDoubleBar(float healthFraction, float manaFraction) {
        barValue = MathUtils.clamp(healthFraction, 0f, 1f);
        secondBarValue = MathUtils.clamp(manaFraction, 0f, 1f);
        doubleBar = true;
        singleBar = false;
        tripleBar = false;
    }

    /**
     * Show two stacked bars: green (hpFraction) and yellow (foodFraction).
     * markValue selects the mark level returned by locateBarMark; pass -1 if unknown.
     */
    public void setTripleBar(float hpFraction, float foodFraction, int markValue) {
        barValue = MathUtils.clamp(hpFraction, 0f, 1f);
        thirdBarValue = MathUtils.clamp(foodFraction, 0f, 1f);
        this.markValue = markValue;
        tripleBar = true;
        doubleBar = false;
        singleBar = false;
    }

    // Maps movement/facing/idle states.
    private int mapAnim(int animState) {
        switch (animState) {
            case 0:
                return 2;
            case 1:
                return 5;
            case 2:
                return 3;
            case 3:
                return 4;
            default:
                return 1;
        }
    }

    // Maps action states.
    private int mapAltAnim(int animState) {
        switch (animState) {
            case 10:
                return 10;
            case 11:
                return 11;
            case 12:
                return 12;
            case 13:
                return 13;
            default:
                return 1;
        }
    }

    // ================= Speed =================

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    /**
     * Set the step duration in milliseconds for this avatar.
     * Can be called mid-movement; the speed is then recalculated for the running move, whose
     * duration stays as startMove set it.
     */
    public void setStepDurationMs(int stepDurationMs) {
        this.stepDurationMs = stepDurationMs;
        // Recalculate speed if we're currently mid-move.
        if (this.moving && this.pendingAnim != -1) {
            updateSpeed(this.pendingAnim, this.moveDuration);
        }
    }

    public int getStepDurationMs() {
        return stepDurationMs;
    }

    // ================= Animation Control =================

    // Plays a one-shot action animation and blends back to idle.
    public void playAction(int animState) {
        // Ignored while a previous action is still blending or during a move. Unknown states map
        // to animation 1.
        if (blending || moving)
            return;

        currentAnim = mapAltAnim(animState);
        animTime = 0f;

        blending = true;
        blendTime = 0f;
        // The action lasts one pass of its animation, or 0.4 s when no mob or outfit supplies one.
        blendDuration = findAnimDuration(currentAnim);
    }

    private float findAnimDuration(int anim) {
        if (LayoutUtils.isMobLook(this.mobId)) {
            Mob mob = Assets.mobLoader.getMob(this.mobId);
            if (mob != null) {
                Mob.Animation2 a = mob.animations.get(anim);
                if (a != null)
                    return a.getTotalDuration();
            }
            return 0.4f; // fallback for a mob look
        }
        // Check body, skin, hair, then misc outfits
        OutfitAnimations body = (this.body != 0) ? Assets.outfitLoader.getOutfit(this.body) : null;
        if (body != null && body.animations.containsKey(anim))
            return body.animations.get(anim).getTotalDuration();
        OutfitAnimations skin = (this.skin != 0) ? Assets.outfitLoader.getOutfit(this.skin) : null;
        if (skin != null && skin.animations.containsKey(anim))
            return skin.animations.get(anim).getTotalDuration();
        OutfitAnimations hair = (this.hair != 0) ? Assets.outfitLoader.getOutfit(this.hair) : null;
        if (hair != null && hair.animations.containsKey(anim))
            return hair.animations.get(anim).getTotalDuration();
        OutfitAnimations misc = (this.misc != 0) ? Assets.outfitLoader.getOutfit(this.misc) : null;
        if (misc != null && misc.animations.containsKey(anim))
            return misc.animations.get(anim).getTotalDuration();
        return 0.4f; // safe fallback
    }

    // ================= Movement =================

    private int pendingAnim = -1;

    // Starts one tile move in the direction
    public void startMove(int dir, float pixelSize, float duration) {
        if (blending) {
            // Movement cancels a running one-shot action; playAction in turn is ignored while
            // moving.
            blending = false;
            blendTime = 0f;
        }

        // Snap any in-progress move to its target before starting the next.
        if (moving) {
            drawX = moveTargetX;
            drawY = moveTargetY;
            // Committing the pending step here keeps back-to-back moves from losing a tile when a
            // new move arrives before the old one finishes.
            position = new TilePos(position.getX() + moveDx, position.getY() + moveDy, position.getZ());
            moving = false;
        }

        // baseAnim is set before the switch, so a dir outside 0–3 moves nowhere. It still plays
        // animation 1 and keeps moving true for the full duration.
        baseAnim = mapAnim(dir);

        // Pick the move animation and tile step for the direction.
        int moveAnim;
        switch (dir) {
            case 0:
                moveAnim = 6;
                moveDx = 0;
                moveDy = -1;
                break;
            case 1:
                moveAnim = 9;
                moveDx = 1;
                moveDy = 0;
                break;
            case 2:
                moveAnim = 7;
                moveDx = 0;
                moveDy = 1;
                break;
            case 3:
                moveAnim = 8;
                moveDx = -1;
                moveDy = 0;
                break;
            default:
                moveAnim = baseAnim;
                moveDx = 0;
                moveDy = 0;
                break;
        }
        // Restart the animation only when it changes.
        if (currentAnim != moveAnim) {
            animTime = 0f;
        }
        // Keeping animTime when the same walk animation repeats lets consecutive steps continue
        // one cycle instead of restarting it.
        currentAnim = moveAnim;
        pendingAnim = moveAnim;
        moveDuration = duration; // store so setStepDurationMs() can recalculate mid-move
        updateSpeed(moveAnim, moveDuration);
        moveStartX = drawX;
        moveStartY = drawY;
        moveTargetX = moveStartX + moveDx * pixelSize;
        moveTargetY = moveStartY + moveDy * pixelSize;
        moveProgress = 0f;
        moving = true;
    }

    // ================= Update =================

    // Advances animation and movement by delta time.
    private void advance(float delta) {
        // animTime follows the move-scaled speed, while the speech, blend and move timers below
        // use raw delta.
        animTime += delta * speed;

        // Tick down speech timer and auto-clear when done.
        if (speech != null) {
            // Counts raw seconds, and only while visible, since advance runs from render.
            speechTimer += delta;
            if (speechTimer >= SPEECH_DURATION) {
                speech = null;
                speechTimer = 0f;
            }
        }

        // One-shot action blends back to base after duration.
        if (blending) {
            blendTime += delta;

            // The blend ends on raw time, not animTime, so speed changes do not lengthen the
            // action.
            if (blendTime >= blendDuration) {
                blending = false;
                currentAnim = baseAnim;
                animTime = 0f;
            }
        }

        if (!moving)
            return;

        moveProgress += delta;
        // Clamping stops overshoot on a long frame, so movePercent never exceeds 1.
        moveProgress = Math.min(moveProgress, moveDuration);

        // With a zero duration this is 0/0, but the check below still passes (0 >= 0) and snaps to
        // the target, so the move completes in one tick.
        float movePercent = moveProgress / moveDuration;

        drawX = MathUtils.lerp(moveStartX, moveTargetX, movePercent);
        drawY = MathUtils.lerp(moveStartY, moveTargetY, movePercent);

        if (moveProgress >= moveDuration) {
            drawX = moveTargetX;
            drawY = moveTargetY;

            // The tile position is committed only when the move finishes; until then getPosition
            // still reports the starting tile.
            position = new TilePos(
                    position.getX() + moveDx,
                    position.getY() + moveDy,
                    position.getZ());

            moving = false;
            currentAnim = baseAnim;
            animTime = 0f;

        }
    }

    // ================= Render =================

    // Renders the avatar with tiled layers and optional sub-outfit.
    public void render(SpriteBatch batch, OrthographicCamera cam,
            GameSettings settings,
            float delta) {
        if (!visible) {
            return; // hidden avatars skip updates too
        }
        // advance runs only from here, so hidden avatars freeze movement, action blends and the
        // speech timer until shown again.
        advance(delta);

        TextureRegion frame = getMobData().getFrame(currentAnim, animTime);

        Vector2 offset = getMobData().getOffset(currentAnim, animTime);

        if (LayoutUtils.isMobLook(this.mobId)) {
            // Mob look: drawn as a single frame, no layer stacking.
            if (frame == null)
                return;
            // Drawing at y + height with a negative height flips the region vertically within the
            // box from y to y + height; every sprite draw here uses this form.
            batch.draw(
                    frame,
                    drawX + offset.x,
                    drawY + offset.y + frame.getRegionHeight(),
                    frame.getRegionWidth(),
                    -frame.getRegionHeight());
        } else {
            // Computed once per frame and shared by every part, so all three layers sort against
            // the same order.
            int[] layerOrder = layerOrder(currentAnim);

            // Gather frames from each layer, tagged with its draw-order index and color slot.
            drawParts.clear();
            // drawParts is a static buffer shared by all avatars, so rendering must stay on one
            // thread and must not re-enter render while the buffer is in use.
            if (body != 0) {
                OutfitAnimations outfit = Assets.outfitLoader.getOutfit(body);
                if (outfit != null && outfit.hasAnimation(currentAnim)) {
                    OutfitAnimations.Animation2 oa = outfit.animations.get(currentAnim);
                    if (oa != null) {
                        TextureRegion[] regions = oa.getRegions(animTime);
                        Vector2[] offsets = oa.getOffsets(animTime);
                        int[] modes = oa.getModes(animTime);
                        int[] ids = oa.getIds(animTime);

                        for (int i = 0; i < regions.length; i++) {
                            if (regions[i] != null)
                                drawParts.add(new DrawPart(regions[i], offsets[i], modes[i], ids[i], 0, layerOrder));
                        }
                    }
                }

            }
            if (skin != 0) {
                OutfitAnimations outfit = Assets.outfitLoader.getOutfit(skin);
                if (outfit != null && outfit.hasAnimation(currentAnim)) {
                    OutfitAnimations.Animation2 oa = outfit.animations.get(currentAnim);
                    if (oa != null) {
                        TextureRegion[] regions = oa.getRegions(animTime);
                        Vector2[] offsets = oa.getOffsets(animTime);
                        int[] modes = oa.getModes(animTime);
                        int[] ids = oa.getIds(animTime);

                        for (int i = 0; i < regions.length; i++) {
                            if (regions[i] != null)
                                drawParts.add(new DrawPart(regions[i], offsets[i], modes[i], ids[i], 1, layerOrder));
                        }
                    }
                }
            }
            if (hair != 0) {
                OutfitAnimations outfit = Assets.outfitLoader.getOutfit(hair);
                if (outfit != null && outfit.hasAnimation(currentAnim)) {
                    OutfitAnimations.Animation2 oa = outfit.animations.get(currentAnim);
                    if (oa != null) {
                        TextureRegion[] regions = oa.getRegions(animTime);
                        Vector2[] offsets = oa.getOffsets(animTime);
                        int[] modes = oa.getModes(animTime);
                        int[] ids = oa.getIds(animTime);

                        for (int i = 0; i < regions.length; i++) {
                            if (regions[i] != null)
                                drawParts.add(new DrawPart(regions[i], offsets[i], modes[i], ids[i], 2, layerOrder));
                        }

                    }
                }
            }

            // Sort by draw-order index, then by outfit layer.
            drawParts.sort(LAYER_ORDER);

            // Render in the computed z-order, applying the tint of each color slot.
            for (int i = 0; i < drawParts.size(); i++) {
                DrawPart dp = drawParts.get(i);
                switch (dp.colorSlot) {
                    case 1: {
                        int c = skinColor;
                        // Unpacks 0xRRGGBB into 0–1 channels; 0xFF8000 gives (1, 0.502, 0). Alpha
                        // is always 1.
                        batch.setColor(((c >> 16) & 0xFF) / 255f, ((c >> 8) & 0xFF) / 255f, (c & 0xFF) / 255f, 1f);
                        break;
                    }
                    case 2: {
                        int c = hairColor;
                        batch.setColor(((c >> 16) & 0xFF) / 255f, ((c >> 8) & 0xFF) / 255f, (c & 0xFF) / 255f, 1f);
                        break;
                    }
                    case 3: {
                        int c = bodyColorOne;
                        batch.setColor(((c >> 16) & 0xFF) / 255f, ((c >> 8) & 0xFF) / 255f, (c & 0xFF) / 255f, 1f);
                        break;
                    }
                    case 4: {
                        int c = bodyColorTwo;
                        batch.setColor(((c >> 16) & 0xFF) / 255f, ((c >> 8) & 0xFF) / 255f, (c & 0xFF) / 255f, 1f);
                        break;
                    }
                    default:
                        // Slot 0 and any other unlisted slot draw untinted.
                        batch.setColor(Color.WHITE);
                        break;
                }
                float px = drawX + dp.offset.x;
                float py = drawY + dp.offset.y;
                batch.draw(dp.region, px, py + dp.region.getRegionHeight(),
                        dp.region.getRegionWidth(), -dp.region.getRegionHeight());
            }
        }
        // Resets the tint so the sub-outfit, icon and light draws are not colored by the last
        // part.
        batch.setColor(Color.WHITE);

        // Sub-outfit direction overlay, rendered on top of the character layers.
        AnimatedFrames subOut = subOutfit;
        if (subOut != null) {
            TextureRegion subFrame = subOut.getFrame(animTime);
            Vector2 subOffset = subOut.getOffset(animTime);
            if (subFrame != null && subOffset != null) {
                batch.draw(
                        subFrame,
                        drawX + subOffset.x,
                        drawY + subOffset.y + subFrame.getRegionHeight(),
                        subFrame.getRegionWidth(),
                        -subFrame.getRegionHeight());
            }
        }

        // Status icon
        drawIcon(batch, settings);

        // Ambient light glow — drawn on top of the avatar with additive blending,
        // first from the current mob animation, then from the sub-outfit.
        Mob.Animation2 curAnim = getMobData().animations.get(currentAnim);
        if (curAnim != null && curAnim.getLightId() > 0) {
            // The light id picks the glow; 0 or less means none.
            drawLight(batch, settings, curAnim.getLightId(), curAnim.getLightColor(), 0, 0);
        }
        if (subOutfit != null && subOutfit.getLightId() > 0) {
            // The sub-outfit's own light id; 0 or less means no glow.
            drawLight(batch, settings, subOutfit.getLightId(), subOutfit.getTint(), 0, 0);
        }
    }

    // Renders a light texture at the avatar position with a color tint.
    private void drawLight(SpriteBatch batch, GameSettings settings, int lightIndex, Color color, float ox, float oy) {
        FrameAnimation light = Assets.lightLoader.getLight(lightIndex);
        if (light == null)
            return;
        TextureRegion lf = light.getFrame(animTime);
        Vector2 lo = light.getOffset(animTime);
        float px = settings.getPixelSize();
        float centerX = drawX + px / 2f;
        float centerY = drawY + px / 2f;
        // The half tile added above is subtracted again, so lx is just drawX + lo.x + ox.
        float lx = centerX - px / 2f + lo.x + ox;
        float ly = centerY - px / 2f + lo.y + oy;
        // Flushing first makes sprites already batched use normal blending. Only the light draw is
        // additive (SRC_ALPHA, ONE), which brightens whatever lies beneath it.
        batch.flush();
        Gdx.gl.glEnable(GL20.GL_BLEND);
        batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE);
        batch.setColor(color);
        batch.draw(lf, lx, ly);
        batch.setColor(Color.WHITE);
        // Restores the standard alpha blend that later draws in this batch rely on.
        batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
    }

    private static final int STATUS_ICON_ID = 593;

    // Draws the status icon above the avatar's head.
    private void drawIcon(SpriteBatch batch, GameSettings settings) {
        if (!showIcon)
            return;
        // Falls back to a fresh lookup when setShowIcon has not cached one; a null result skips
        // the icon.
        TintedAnimation anim = icon != null ? icon : Assets.iconLoader.getIcon(STATUS_ICON_ID);
        if (anim == null)
            return;
        TextureRegion frame = anim.getFrame(animTime);
        if (frame == null)
            return;
        Vector2 offset = anim.getOffset(animTime);
        float px = settings.getPixelSize();
        // Right-aligned to the avatar's tile
        float iconX = drawX + px - frame.getRegionWidth();
        float iconY = drawY + offset.y;
        batch.draw(frame,
                MathUtils.round(iconX),
                MathUtils.round(iconY + frame.getRegionHeight()),
                frame.getRegionWidth(),
                -frame.getRegionHeight());
        // Icon light glow
        if (anim.getLightId() > 0) {
            // The icon's own light id.
            drawLight(batch, settings, anim.getLightId(), anim.getTint(), 0, 0);
        }
    }

    // Draws health and extra bars above the avatar.
    private void drawBars(SpriteBatch batch, OrthographicCamera cam, GameSettings settings) {
        float roundedX = MathUtils.round(drawX);
        float roundedY = MathUtils.round(drawY);

        // When tripleBar is set it takes precedence, and the single and double flags are not
        // consulted.
        if (tripleBar) {
            if (shapeRenderer == null)
                shapeRenderer = new ShapeRenderer();

            // With pixelSize 32: barWidth 22, barHeight 2, barX = roundedX + 5, innerY = roundedY
            // - 3, outerY = roundedY - 6.
            float barWidth = MathUtils.round(settings.getPixelSize() * 0.7f);
            float barHeight = MathUtils.round(settings.getPixelSize() * 0.07f);
            float gap = 1;
            float border = 1f;
            float px = settings.getPixelSize() - barWidth;
            float barX = MathUtils.round(roundedX + px * 0.5f);
            float innerY = MathUtils.round(roundedY - barHeight - gap);
            float outerY = MathUtils.round(innerY - (barHeight + gap));

            // ShapeRenderer cannot draw while the SpriteBatch is active, so the batch is ended
            // here and begun again before returning. Callers must have the batch begun.
            batch.end();
            shapeRenderer.setProjectionMatrix(cam.combined);
            shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);

            // Outer bar — green (hp)
            shapeRenderer.setColor(Color.BLACK);
            shapeRenderer.rect(barX - border, outerY - border, barWidth + border * 2, barHeight + border * 2);
            shapeRenderer.setColor(0.5f, 0.5f, 0.5f, 1f);
            shapeRenderer.rect(barX, outerY, barWidth, barHeight);
            shapeRenderer.setColor(Color.GREEN);
            // The setters clamp barValue to 0–1, so the fill never exceeds the grey track.
            shapeRenderer.rect(barX, outerY, barWidth * barValue, barHeight);

            // Inner bar — yellow (food)
            shapeRenderer.setColor(Color.BLACK);
            shapeRenderer.rect(barX - border, innerY - border, barWidth + border * 2, barHeight + border * 2);
            shapeRenderer.setColor(0.5f, 0.5f, 0.5f, 1f);
            shapeRenderer.rect(barX, innerY, barWidth, barHeight);
            shapeRenderer.setColor(Color.YELLOW);
            shapeRenderer.rect(barX, innerY, barWidth * thirdBarValue, barHeight);

            shapeRenderer.end();
            batch.begin();
            return;
        }

        // Health bar (and optional second bar for doubleBar mode)
        if (!singleBar && !doubleBar)
            return;

        if (shapeRenderer == null) {
            shapeRenderer = new ShapeRenderer();
        }

        float barWidth = MathUtils.round(settings.getPixelSize() * 0.7f);
        float barHeight = MathUtils.round(settings.getPixelSize() * 0.07f);
        float gap = 1;
        float border = 1f;
        float px = settings.getPixelSize() - barWidth;
        float hx = MathUtils.round(roundedX + px * 0.5f);
        float barY = MathUtils.round(roundedY - barHeight - gap);

        batch.end();
        shapeRenderer.setProjectionMatrix(cam.combined);
        shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);

        // In double mode the blue bar sits at barY, next to the avatar. The green bar sits one bar
        // height plus gap further out.
        if (doubleBar) {
            float outerY = MathUtils.round(barY - (barHeight + gap));

            // Inner bar — blue (mana)
            shapeRenderer.setColor(Color.BLACK);
            shapeRenderer.rect(hx - border, barY - border, barWidth + border * 2, barHeight + border * 2);
            shapeRenderer.setColor(0.5f, 0.5f, 0.5f, 1f);
            shapeRenderer.rect(hx, barY, barWidth, barHeight);
            shapeRenderer.setColor(Color.BLUE);
            shapeRenderer.rect(hx, barY, barWidth * secondBarValue, barHeight);

            // Outer bar — green (health)
            shapeRenderer.setColor(Color.BLACK);
            shapeRenderer.rect(hx - border, outerY - border, barWidth + border * 2,
                    barHeight + border * 2);
            shapeRenderer.setColor(0.5f, 0.5f, 0.5f, 1f);
            shapeRenderer.rect(hx, outerY, barWidth, barHeight);
            shapeRenderer.setColor(Color.GREEN);
            shapeRenderer.rect(hx, outerY, barWidth * barValue, barHeight);
        } else {
            // singleBar — color based on avatar type
            Color barColor;
            switch (type) {
                case 3:
                    barColor = Color.YELLOW;
                    break;
                case 4:
                    barColor = Color.RED;
                    break;
                default:
                    barColor = Color.GREEN;
                    break;
            }
            shapeRenderer.setColor(Color.BLACK);
            shapeRenderer.rect(hx - border, barY - border, barWidth + border * 2, barHeight + border * 2);
            shapeRenderer.setColor(0.5f, 0.5f, 0.5f, 1f);
            shapeRenderer.rect(hx, barY, barWidth, barHeight);
            shapeRenderer.setColor(barColor);
            shapeRenderer.rect(hx, barY, barWidth * barValue, barHeight);
        }

        shapeRenderer.end();
        batch.begin();
    }

    // Writes the position of the bar mark (world coords) into out and its
    // Assets.othersIcon index into markIcon[0]; returns false if no mark is shown.
    // Mark level: below 25 = 8, 25-59 = 9, 60-76 = 10, 77+ = 11
    public boolean locateBarMark(GameSettings settings, Vector2 out, int[] markIcon) {
        // Only triple-bar avatars with a known markValue (0 or more) get a mark; out and markIcon
        // are left untouched otherwise.
        if (!tripleBar)
            return false;
        if (this.markValue < 0)
            return false;
        // For example, markValue 24 gives 8, 25 and 59 give 9, 60 gives 10, and 77 or more gives
        // 11.
        int markIndex
                = (this.markValue >= 77) ? 11
                        : (this.markValue >= 60) ? 10
                                : (this.markValue >= 25) ? 9 : 8;
        // Repeats the triple-bar geometry from drawBars; both must change together or the mark
        // drifts off the bar.
        float barWidth = MathUtils.round(settings.getPixelSize() * 0.7f);
        float barHeight = MathUtils.round(settings.getPixelSize() * 0.07f);
        float gap = 1f;
        float roundedX = MathUtils.round(drawX);
        float roundedY = MathUtils.round(drawY);
        float px = settings.getPixelSize() - barWidth;
        float hx = MathUtils.round(roundedX + px * 0.5f);
        float innerY = MathUtils.round(roundedY - barHeight - gap);
        float outerY = MathUtils.round(innerY - (barHeight + gap));
        // Mark starts just right of the outer bar
        float markW = MathUtils.round(settings.getPixelSize() * 0.2f);
        // With pixelSize 32 the mark lands at (roundedX + 28, roundedY): x = 5 inset + 22 width +
        // 1 gap, y = outer bar at -6 plus markW 6.
        out.set(MathUtils.round(hx + barWidth + gap),
                MathUtils.round(outerY + markW));
        markIcon[0] = markIndex;
        return true;
    }

    public void renderBars(SpriteBatch batch, OrthographicCamera cam, GameSettings settings) {
        // Type 2 avatars never show bars, names or speech.
        if (!visible || type == 2)
            return;
        drawBars(batch, cam, settings);

    }

    public void renderLabel(SpriteBatch batch, GameSettings settings) {
        if (!visible || type == 2)
            return;
        // Any non-null speech replaces the name, so an empty string hides both until the speech
        // timer clears it.
        if (speech != null) {
            drawSpeechBubble(batch, settings, speech);
        } else {
            drawName(batch, settings);
        }
    }

    /**
     * Returns the draw-order index array for the given animation.
     * Values are matched against the {@code getModes} values of each part;
     * later in the array = drawn on top.
     */
    private int[] layerOrder(int anim) {
        return switch (anim) {
            // Later entries draw on top. The groups differ mainly in where modes 4 and 5 fall
            // relative to the rest. A new array is built on each call.
            case 5, 9, 13 ->
                new int[]{4, 3, 0, 6, 8, 9, 2, 5};
            case 4, 8, 12, 2, 6 ->
                new int[]{5, 3, 0, 6, 8, 9, 2, 4};
            default ->
                new int[]{3, 0, 6, 8, 9, 2, 4, 5};
        };
    }

    // ================= Name =================

    private float speechTimer = 0f; // counts up when speech is set, auto-clears after SPEECH_DURATION

    /**
     * Set a speech/label string to display above the avatar.
     * Call with null to clear.
     */
    public void setSpeech(String text) {
        this.speech = text;
        // Resetting the timer restarts the 8-second display even when the text is unchanged.
        this.speechTimer = 0f;
    }

    private String speech = null; // optional temporary speech line

    private String getDisplayName(GameSettings s) {
        if (s == null || !s.isShowCreatureLevels()) {
            return name;
        }

        // Debug mode appends the stack count, for example "name [3]"; zero or negative counts are
        // left off.
        if (stackCount > 0) {
            return name + " [" + stackCount + "]";
        }

        return name;
    }

    public void drawName(SpriteBatch batch, GameSettings settings) {
        if (type == 2) return;

        String displayName = getDisplayName(settings);
        BitmapFont dialogFont = Assets.fontFor(displayName);
        glyphLayout.setText(dialogFont, displayName);

        float nameWidth = glyphLayout.width;
        float pixelSize = settings.getPixelSize();
        float centerX = drawX + (pixelSize - nameWidth) / 2f;

        // Draw the tag icon above the name
        TextureRegion tagFrame = Assets.getIconFrame(getTag(), animTime);
        if (tagFrame != null) {
            // With any bar shown the icon sits 10 pixels further from drawY. At pixelSize 32 with
            // bars, iconY = round(drawY - 30 - 32 - 3.2).
            float iconSize = Math.round(settings.getPixelSize());
            float iconX = Math.round(drawX + (pixelSize - iconSize) * 0.5f);
            float iconY = Math.round(((singleBar || doubleBar || tripleBar) ? drawY - 30 : drawY - 20)
                    - iconSize - pixelSize * 0.1f);
            batch.draw(tagFrame, iconX, iconY, iconSize, iconSize);
        }

        Color nameColor;
        switch (type) {
            case 1:
                nameColor = Color.GREEN;
                break;
            case 3:
                nameColor = Color.YELLOW;
                break;
            case 4:
                nameColor = Color.RED;
                break;
            case 5:
                nameColor = Color.GREEN;
                break;
            case 6:
                nameColor = Color.GREEN;
                break;
            default:
                nameColor = Color.WHITE;
                break;
        }
        // Override player name color based on account prefix
        if (type == 1 && name != null) {
            // Case-insensitive prefix check; a GM- or PM- name overrides the green used for type
            // 1.
            if (name.regionMatches(true, 0, "GM-", 0, 3)) {
                nameColor = Color.RED;
            } else if (name.regionMatches(true, 0, "PM-", 0, 3)) {
                nameColor = Color.BLUE;
            }
        }

        float baseY = (singleBar || doubleBar || tripleBar) ? drawY - 30 : drawY - 20;
        float shadowOffset = pixelSize * 0.04f;
        // Round to whole pixels before flipping.
        float nx = Math.round(centerX);
        float ny = Math.round(baseY - shadowOffset);

        // Flip Y around the text origin so the glyphs render upright, then draw
        // 4 outline passes and 1 fill pass.
        // Flush before swapping matrices so sprites already queued keep the old projection.
        batch.flush();
        savedProjection.set(batch.getProjectionMatrix());
        textMatrix.set(savedProjection);
        // Translate, scale(1, -1), translate back mirrors Y about ny only. Text drawn at ny keeps
        // its place but renders upright. textMatrix and savedProjection are static and shared like
        // drawParts.
        textMatrix.translate(nx, ny, 0f);
        textMatrix.scale(1f, -1f, 1f);
        textMatrix.translate(-nx, -ny, 0f);
        batch.setProjectionMatrix(textMatrix);

        dialogFont.setColor(Color.BLACK);
        // Four one-pixel offsets in black form the outline; the colored pass drawn last covers the
        // middle.
        dialogFont.draw(batch, displayName, nx - 1f, ny);
        dialogFont.draw(batch, displayName, nx + 1f, ny);
        dialogFont.draw(batch, displayName, nx, ny - 1f);
        dialogFont.draw(batch, displayName, nx, ny + 1f);

        dialogFont.setColor(nameColor);
        dialogFont.draw(batch, displayName, nx, ny);

        // Projection and font color are restored so later draws and other users of the shared font
        // are unaffected.
        batch.setProjectionMatrix(savedProjection);
        dialogFont.setColor(Color.WHITE);
    }

    public void drawSpeechBubble(SpriteBatch batch, GameSettings settings, String speech) {
        if (speech == null || speech.isEmpty())
            return;

        // Prefix with player name
        String prefix = (name != null ? name : "") + ":";
        String fullText = prefix + " " + speech;

        BitmapFont dialogFont = Assets.fontFor(fullText);
        float pixelSize = settings.getPixelSize();
        float wrapWidth = pixelSize * 5f;
        float savedLineHeight = dialogFont.getData().lineHeight;
        dialogFont.getData().setLineHeight(savedLineHeight * 1.0f);
        // Only the body is measured, not the prefix, so its wrapped height decides where the
        // prefix line goes.
        glyphLayout.setText(dialogFont, speech, Color.YELLOW, wrapWidth, Align.center, true);
        dialogFont.getData().setLineHeight(savedLineHeight);

        float baseY = (singleBar || doubleBar || tripleBar) ? drawY - pixelSize * 0.35f : drawY - pixelSize * 0.3f;
        float bodyTopAscY = baseY + glyphLayout.height;   // Y-up, body glyph top
        // The prefix sits one font line beyond the top of the body text, so the two stay together
        // however many lines the body wraps to.
        float prefixAscY = bodyTopAscY + dialogFont.getLineHeight();  // Y-up, prefix (one line above body)
        // Centers the 5-tile wrap box on the tile center; at pixelSize 32 the box is 160 wide and
        // starts at drawX - 64.
        float bubbleX = Math.round((drawX + pixelSize / 2f) - wrapWidth / 2f);
        float bubbleY = Math.round(baseY);   // pivot for the Y flip

        // Flip Y around the bubble origin so the glyphs render upright.
        batch.flush();
        savedProjection.set(batch.getProjectionMatrix());
        textMatrix.set(savedProjection);
        textMatrix.translate(bubbleX, bubbleY, 0f);
        textMatrix.scale(1f, -1f, 1f);
        textMatrix.translate(-bubbleX, -bubbleY, 0f);
        batch.setProjectionMatrix(textMatrix);

        dialogFont.setColor(Color.BLACK);
        float bodyY = bodyTopAscY;
        dialogFont.draw(batch, speech, bubbleX - 1f, bodyY, wrapWidth, Align.center, true);
        dialogFont.draw(batch, speech, bubbleX + 1f, bodyY, wrapWidth, Align.center, true);
        dialogFont.draw(batch, speech, bubbleX, bodyY - 1f, wrapWidth, Align.center, true);
        dialogFont.draw(batch, speech, bubbleX, bodyY + 1f, wrapWidth, Align.center, true);
        dialogFont.setColor(Color.YELLOW);
        dialogFont.draw(batch, speech, bubbleX, bodyY, wrapWidth, Align.center, true);

        // Name prefix one line above the body text
        dialogFont.setColor(Color.BLACK);
        float nameY = prefixAscY;
        // The prefix draws with wrapping off, so a long name stays on one line.
        dialogFont.draw(batch, prefix, bubbleX - 1f, nameY, wrapWidth, Align.center, false);
        dialogFont.draw(batch, prefix, bubbleX + 1f, nameY, wrapWidth, Align.center, false);
        dialogFont.draw(batch, prefix, bubbleX, nameY - 1f, wrapWidth, Align.center, false);
        dialogFont.draw(batch, prefix, bubbleX, nameY + 1f, wrapWidth, Align.center, false);
        dialogFont.setColor(Color.YELLOW);
        dialogFont.draw(batch, prefix, bubbleX, nameY, wrapWidth, Align.center, false);

        batch.setProjectionMatrix(savedProjection);
        dialogFont.setColor(Color.WHITE);
    }

    // ================= Sync =================

    // Snaps avatar to position (used for server updates).
    public void setPosition(TilePos pos, float pixelSize) {
        this.position = pos;
        this.drawX = pos.getX() * pixelSize;
        this.drawY = pos.getY() * pixelSize;

        // Cancels any move in progress without taking its step; blending is left as it is.
        moving = false;
        currentAnim = baseAnim;
        animTime = 0f;
    }

    public void setBaseAnim(int animState) {
        // Ignored while moving; when the move ends, the avatar switches to the baseAnim chosen by
        // startMove.
        if (moving)
            return;
        baseAnim = mapAnim(animState);
        currentAnim = baseAnim;
        animTime = 0f;
    }

    /**
     * Shared by all avatars and created lazily on the first bar draw.
     */
    private static ShapeRenderer shapeRenderer = null;

    /**
     * Load and attach a direction sub-outfit overlay for the given flag.
     * Flag pairs 2-3 through 14-15 map to sub-outfits 1-7; anything else clears it.
     *
     * @param flag the direction overlay flag
     */
    public void setSubOutfit(int flag) {
        // For flags 2–15 this equals flag / 2; both 6 and 7 give 3.
        int effectiveId;
        switch (flag) {
            case 0:
            case 1:
                subOutfit = null;
                return; // no direction overlay
            case 2:
            case 3:
                effectiveId = 1;
                break;
            case 4:
            case 5:
                effectiveId = 2;
                break;
            case 6:
            case 7:
                effectiveId = 3;
                break;
            case 8:
            case 9:
                effectiveId = 4;
                break;
            case 10:
            case 11:
                effectiveId = 5;
                break;
            case 12:
            case 13:
                effectiveId = 6;
                break;
            case 14:
            case 15:
                effectiveId = 7;
                break;
            default:
                subOutfit = null;
                return;
        }
        // render skips the overlay whenever subOutfit is null.
        subOutfit = Assets.suboutfitLoader.getSubOutfit(effectiveId);
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public TilePos getPosition() {
        return position;
    }

    public int getType() {
        return type;
    }

    public Mob getMobData() {
        return Assets.mobLoader.getMob(this.mobId);
    }

    public int getSubOutfitFlag() {
        return subOutfitFlag;
    }

    public int getHair() {
        return hair;
    }

    public int getSkin() {
        return skin;
    }

    public int getBody() {
        return body;
    }

    public int getMisc() {
        return misc;
    }

    public int getHairColor() {
        return hairColor;
    }

    public int getSkinColor() {
        return skinColor;
    }

    public int getBodyColorOne() {
        return bodyColorOne;
    }

    public int getBodyColorTwo() {
        return bodyColorTwo;
    }

    public int getMiscColor() {
        return miscColor;
    }

    public int getStackCount() {
        return stackCount;
    }

    public String getName() {
        return name;
    }

    public int getUid() {
        return uid;
    }

    public int getTag() {
        return tag;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }

    public void setOutfit(int mob, int hair, int skin, int body, int misc,
            int hc, int sc, int bc1, int bc2, int mc) {
        // Takes effect on the next render, since every frame looks outfits up by id. Animation
        // state and subOutfit are kept. Changing mobId can switch between the single-frame path
        // and the layered path.
        this.mobId = mob;
        this.hair = hair;
        this.skin = skin;
        this.body = body;
        this.misc = misc;
        this.hairColor = hc;
        this.skinColor = sc;
        this.bodyColorOne = bc1;
        this.bodyColorTwo = bc2;
        this.miscColor = mc;
    }

    // Slot for multi-layer sort + draw.
    // order     = index of the part's mode in the layer-order array (primary sort key)
    // layer     = outfit layer (0=body, 1=skin, 2=hair), secondary sort key
    // colorSlot = tint slot (1=skin, 2=hair, 3=bodyColorOne, 4=bodyColorTwo, other=none)
    static class DrawPart {

        final TextureRegion region;
        final Vector2 offset;
        final int colorSlot;
        final int layer;
        final int order;      // index in the layer-order array

        /**
         * The third argument is the part's mode, which is looked up in the layer-order array to
         * give order. The fifth is the outfit layer and is stored as layer. The fourth becomes
         * colorSlot.
         */
        DrawPart(TextureRegion region, Vector2 offset, int mode, int colorSlot, int layer, int[] layerOrder) {
            this.region = region;
            this.offset = offset;
            this.colorSlot = colorSlot;
            this.layer = layer;
            this.order = index(mode, layerOrder);
        }

        /**
         * Linear search, so if a mode appears twice the first position wins.
         */
        private static int index(int mode, int[] order) {
            for (int i = 0; i < order.length; i++) {
                if (order[i] == mode) {
                    return i;
                }
            }
            // A mode missing from the order array gets length + 1 (9 for the 8-entry arrays). It
            // therefore sorts after every listed mode and is drawn on top.
            return order.length + 1;
        }
    }
}
